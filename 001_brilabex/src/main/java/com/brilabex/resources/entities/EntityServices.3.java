package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationOptions.ImportOption;
import com.brilabex.common.utils.SerializationOptions.ModeOption;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.thinggroups.ThingGroupManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.TagCollection;
import com.brilabex.ux.media.MediaEntity;
import com.brilabex.webservices.context.ThreadLocalContext;
import org.slf4j.Logger;

/**
 * Resource exposing services that create or change entities from code. Every create method builds
 * the entity in memory, puts it into an import collection that holds one empty collection per
 * manager, and hands that to processImport. That import step is what stores the entity.
 */
@BrilabexExtensionApiClass(since={6, 6}, canInstantiate=true)
public class EntityServices extends Resource
{
	// Shared application logger
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);
	
	/*
    /*
    / LocalizationTables
    /
    */

    @BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateLocalizationTable", description = "Create a new localization table", category = "LocalizationTables")
	public void CreateLocalizationTable(@BrilabexServiceParameter(name = "name", description = "New localization table name, i.e. language", baseType = "STRING") String name,
			                            @BrilabexServiceParameter(name = "description", description = "New localization table description", baseType = "STRING") String description,
			                            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName) throws Exception
	{
		// The duplicate check comes before name validation. An existing name is therefore reported
		// as "already exists" even if it would fail validation.
		LocalizationTable existingTable = LocalizationTableManager.getInstance().getEntity(name);
		
		if(existingTable != null)
		{
			throw new InvalidRequestException("Localization table [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		EntityUtilities.validateEntityName(name);
		
		LocalizationTable localizationTable = new LocalizationTable();
		localizationTable.setName(name);
		localizationTable.initializeEntity(ContextType.NONE);
		
		if (description == null)
		{
			description = "";
		}
		localizationTable.setDescription(description);
		
		if (CollectionUtilities.isNonEmpty(tags)) {
			// ensure that the tags are valid
			validateTags(tags);
			localizationTable.setTags(tags);
		}
		
		// Whatever validateProjectName returns is stored, not the raw argument.
		localizationTable.setProjectName(localizationTable.validateProjectName(projectName));
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers()) {			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entityCollection;
			entityCollection = new RootEntityCollection(manager.getCollectionType());
			
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		
		// Only the LocalizationTables collection holds an entry. All other collections stay empty,
		// so the import touches just this table.
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables);
		updatedEntityCollection.put(localizationTable.getName(), localizationTable);
		
		processImport(importedEntityCollections, "Created Programmatically");
	}
	
	@BrilabexExtensionApiMethod(since={7, 4})
	@BrilabexServiceDefinition(name = "SetLocalizationTableNames", description = "Update or create a localization table with native and common name", category = "LocalizationTables")
	public void SetLocalizationTableNames(@BrilabexServiceParameter(name = "locale", description = "Localization table name or language", baseType = "STRING") String locale,
			                              @BrilabexServiceParameter(name = "nativeName", description = "Localization table native name or native language", baseType = "STRING") String nativeName,
			                              @BrilabexServiceParameter(name = "commonName", description = "Localization table common name or common language", baseType = "STRING") String commonName,
			                              @BrilabexServiceParameter(name = "description", description = "Localization table description", baseType = "STRING") String description,
			                              @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags) throws Exception
	{
		// Both names must pass entity-name validation. The common name is not validated and may be
		// null, which is stored as an empty string.
		EntityUtilities.validateEntityName(locale);
		EntityUtilities.validateEntityName(nativeName);
		
		// An existing table is changed in place and imported again. A missing one is built new.
		// Both go through the same import below.
		LocalizationTable localizationTable = LocalizationTableManager.getInstance().getEntity(locale);
		
		if(localizationTable == null)
		{
			localizationTable = new LocalizationTable();
			localizationTable.setName(locale);
			localizationTable.initializeEntity(ContextType.NONE);
		}
		else
		{
			localizationTable.setName(locale);
		}
		
		localizationTable.setNativeLanguage(nativeName);
		if (commonName == null)
		{
			commonName = "";
		}
		localizationTable.setCommonLanguage(commonName);
		
		if (description == null)
		{
			description = "";
		}
		localizationTable.setDescription(description);
		
		// Null or empty tags leave the table's current tags unchanged.
		if (CollectionUtilities.isNonEmpty(tags))
		{
			localizationTable.setTags(tags);
		}
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers()) {			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entityCollection;
			entityCollection = new RootEntityCollection(manager.getCollectionType());
			
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		
		// The same single-entry import is used whether the table was found or newly built.
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables);
		updatedEntityCollection.put(localizationTable.getName(), localizationTable);
		
		processImport(importedEntityCollections, "Created Programmatically");
	}
	
	/*
    /*
    / MediaEntities
    /
    */
	
	@BrilabexExtensionApiMethod(since={6, 6}, deprecatedSince = {9, 1})
	@Deprecated
	public void CreateMediaEntity(String name, String description, TagCollection tags, byte[] content) throws Exception
	{
		// Passes null as the project name. The project becomes whatever validateProjectName yields
		// for null.
		CreateMediaEntity(name, description, tags, null, content);
	}
	
	@BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateMediaEntity", description = "Create a new media entity", category = "Media")
	public void CreateMediaEntity(@BrilabexServiceParameter(name = "name", description = "New media name", baseType = "STRING") String name,
			                      @BrilabexServiceParameter(name = "description", description = "New media description", baseType = "STRING") String description,
			                      @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                      @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
			                      @BrilabexServiceParameter(name = "content", description = "Media content", baseType = "IMAGE") byte[] content) throws Exception
	{		
	    MediaEntity entity = MediaEntityManager.getInstance().getEntityDirect(name);
	    
	    if (entity != null)
	    {
	    	// An entity that exists but is not visible to the caller gets a message without its
	    	// name. The caller cannot tell a hidden entity from a failed create.
	    	if (!EntityUtilities.isVisible(name, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity))
	    	{
	    		throw new InvalidRequestException("Could not create media entity", StatusCode.STATUS_NOT_ACCEPTABLE);
	    	}
	    	
	    	throw new InvalidRequestException("Media entity [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	    }
		
		EntityUtilities.validateEntityName(name);
		
		entity = new MediaEntity();
		entity.setName(name);
		entity.initializeEntity(ContextType.NONE);
		// Unlike the other create methods, a null description is not replaced by an empty string.
		// The entity keeps whatever description it starts with.
		if (description != null)
		{
		    entity.setDescription(description);
		}
		
		if (CollectionUtilities.isNonEmpty(tags))
		{
			// ensure that the tags are valid
			validateTags(tags);
			entity.setTags(tags);
		}
		
		entity.setProjectName(entity.validateProjectName(projectName));
		
		byte[] importedContent = content;
		if (content == null)
		{
			// Null content becomes an empty array, so the imported entity always carries a
			// non-null content value.
			importedContent = new byte[0];
		}
		
		entity.setImportedContent(importedContent);
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection newEntities = new ImportedEntityCollection();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers())
		{			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entities;
			entities = new RootEntityCollection(manager.getCollectionType());
			newEntities.put(manager.getCollectionType(), entities);
		}
		
		// Only the MediaEntities collection gets an entry, so the import creates just this one
		// entity.
		RootEntityCollection mediaEntities = newEntities.get(RelationshipTypes.BrilabexRelationshipTypes.MediaEntities);
		mediaEntities.put(entity.getName(), entity);
		
		processImport(newEntities, "Created Programmatically");
	}
	
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name = "UpdateMediaEntity", description = "Update a media entity", category = "Media")
    public void UpdateMediaEntity(@BrilabexServiceParameter(name = "name", description = "Existing media name", baseType = "STRING") String name,
                                  @BrilabexServiceParameter(name = "content", description = "Media content", baseType = "IMAGE") byte[] content) throws Exception
    {
        MediaEntity entity = MediaEntityManager.getInstance().getEntityDirect(name);
        // When no media entity has this name, the method does nothing and raises no error.
        if (entity != null)
        {
            if (!EntityUtilities.isVisible(name, RelationshipTypes.BrilabexRelationshipTypes.MediaEntity))
            {
                throw new InvalidRequestException("Could not update media entity", StatusCode.STATUS_NOT_ACCEPTABLE);
            }
            
            
            byte[] importedContent = content;
            if (content == null)
            {
                // Null content is stored as an empty array, as in CreateMediaEntity.
                importedContent = new byte[0];
            }
            
            entity.setImportedContent(importedContent);
            
            // The content change is recorded with the reason "Updated content". It is marked
            // programmatic and skips permission writes.
            SerializationOptions updateOptions = new SerializationOptions("Updated content", new SerializationOption[] {ModeOption.PROGRAMMATIC, ImportOption.SKIP_PERMISSION_WRITES});
            
            MediaEntityManager.getInstance().updateEntity(entity, updateOptions);
        }
    }
    
	/*
    /*
    / Things
    /
    */
	
	@BrilabexExtensionApiMethod(since={6, 6}, deprecatedSince = {9, 1})
	@Deprecated
	public void CreateThing(String name, String description, TagCollection tags, String thingTemplateName) throws Exception
	{
		// Passes null as the project name, as the other deprecated overloads do.
		CreateThing(name, description, tags, null, thingTemplateName);
	}
	
	@BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateThing", description = "Create a new thing", category = "Things")
	public void CreateThing(@BrilabexServiceParameter(name = "name", description = "New thing name", baseType = "STRING") String name,
			                @BrilabexServiceParameter(name = "description", description = "New thing description", baseType = "STRING") String description,
			                @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
	                        @BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception
	{
        try
        {
            // start by validating tags
            validateTags(tags);

            // create thing from template
            Thing newThing = ThingTemplateUtilities.createThingFromTemplate(thingTemplateName, name, description, true);

            // From here on the thing has already been created by the template call. Any failure
            // below must therefore remove it again.
            try
            {
                if (CollectionUtilities.isNonEmpty(tags))
                {
                    // ensure that the tags are valid
                    validateTags(tags);
                    newThing.SetTags(tags);
                }

                try
                {
                    newThing.setProjectByName(newThing.validateProjectName(projectName));
                }
                catch (InvalidRequestException e)
                {
                    // Only a service-unavailable status is tolerated. The thing is kept without a
                    // project and a warning is logged. Any other status is rethrown and triggers
                    // the cleanup delete.
                    if (e.getStatusCode().equals(StatusCode.STATUS_SERVICE_UNAVAILABLE))
                    {
                        _logger.warn("Project cannot be set on \"{}\"", name);
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            catch (Exception e)
            {
                // Thing creation failed, attempt cleanup
                try
                {
            		this.DeleteThing(name);
                }
                catch (Exception deleteException)
                {
                	// A failed cleanup is only logged, so the caller still receives the original
                	// creation error rather than the delete error.
                	_logger.error("Unable to delete Thing \"{}\" when Thing creation failed: {}", name, deleteException.getMessage());
                }

                // re-throw the exception
                throw e;
            }
        }
        catch (IllegalArgumentException exc)
        {
            // An IllegalArgumentException from anywhere above, including the template call, is
            // reported as a bad request. If it came from the inner block, the cleanup delete has
            // already been attempted.
            throw new InvalidRequestException(exc.getMessage(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
	}
	
    
    @BrilabexExtensionApiMethod(since = {8, 4, 13}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateThingWithOwner(String name, String description, TagCollection tags, String thingTemplateName, String ownerUserName) throws Exception
    {
    	// Passes null as the project name; the ownership rules of the full overload still apply.
    	CreateThingWithOwner(name, description, tags, null, thingTemplateName, ownerUserName);
    }
    
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateThingWithOwner", description = "Create a new thing and set owner if provided", category = "Things")
    public void CreateThingWithOwner(@BrilabexServiceParameter(name = "name", description = "New thing name", baseType = "STRING") String name,
			                         @BrilabexServiceParameter(name = "description", description = "New thing description", baseType = "STRING") String description,
			                         @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                     @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                     @BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName,
                                     @BrilabexServiceParameter(name = "ownerUserName", description = "the user name to set as owner of newly thing", baseType = "USERNAME") String ownerUserName) throws Exception
    {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Checked before any lookup or creation, so a non-administrator changes nothing.
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException("CreateThingWithOwner may only be invoked by members of the Administrators group", StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try 
        {
            // The owner override is set only when an owner is given and it differs from the
            // caller. A null owner, or the caller's own name, leaves the default ownership in
            // place.
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) 
            {
            	User ownerUser = UserUtilities.findUser(ownerUserName);
            	if (ownerUser == null)
            	{
            		throw new InvalidRequestException("User [" + ownerUserName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
            	}
            	
                // The owner is handed over through the thread context rather than as an argument.
                // CreateThing reads no owner parameter, so it must be set before that call.
                ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
            }
            
            CreateThing(name, description, tags, projectName, thingTemplateName);
        } 
        finally 
        {
            // Runs even when the user lookup throws or CreateThing fails. Without it, the owner
            // set above would stay on this thread and be applied to entities created later on it.
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }

    @BrilabexServiceDefinition(name = "CreateThingGroup", description = "Create a new thing group", category = "ThingGroups")
    public void CreateThingGroup(@BrilabexServiceParameter(name = "name", description = "New thing group name", baseType = "STRING") String name,
			                     @BrilabexServiceParameter(name = "description", description = "New thing group description", baseType = "STRING") String description,
			                     @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                     @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName) throws Exception
	{
		// Validate the entity name
		EntityUtilities.validateEntityName(name);
		
		// get manager for Resource ThingGroups
		ThingGroupManager thingGroupManager =  ThingGroupManager.getInstance();
		
		ThingGroup thingGroup = thingGroupManager.getEntity(name);
		
		if(thingGroup != null)
		{
			throw new InvalidRequestException("ThingGroup [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		thingGroup = new ThingGroup();
		thingGroup.setName(name);
		
		if (description == null) {
			description = "";
		}

		thingGroup.setDescription(description);
		
		if (CollectionUtilities.isNonEmpty(tags)) {
			// Ensure that the tags are valid
			validateTags(tags);
			thingGroup.setTags(tags);
		}
		
		thingGroup.setProjectName(thingGroup.validateProjectName(projectName));
		
		// Called after name, description, tags and project are set. The other create methods call
		// it right after setName.
		thingGroup.initializeEntity(ContextType.NONE);
		
		// Create a new import collection we can pass to the entities for safe import
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		BrilaBexEntityManager entityMgr = BrilaBexEntityManager.getInstance();
		
		// Scan all of the managers and attach an entity list for each one
		for(BaseManager manager: entityMgr.getOrderedManagers()) {			
			// Create a temporary collection for the entities to be imported
			RootEntityCollection entityCollection;
			entityCollection = new RootEntityCollection(manager.getCollectionType());
			
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		
		// Only the ThingGroups collection gets an entry before the import.
		RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingGroups);
		updatedEntityCollection.put(thingGroup.getName(), thingGroup);
		
		processImport(importedEntityCollections, "Created Programmatically");
	}
    
    @BrilabexServiceDefinition(name = "DeleteThingGroup", description = "Delete a Thing Group", category = "ThingGroups")
    public void DeleteThingGroup(@BrilabexServiceParameter(name = "name", description = "ThingGroup name", baseType = "THINGGROUPNAME") String name) throws Exception
    {
    	EntityUtilities.validateEntityName(name);
    	
    	ThingGroup existingThingGroup = ThingGroupManager.getInstance().getEntity(name);
    	
    	// A missing group is reported as not found instead of being passed to deleteEntity.
    	if(existingThingGroup == null)
    	{
    		throw new InvalidRequestException("ThingGroup [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
    	}
    	
    	ThingGroupManager.getInstance().deleteEntity(name, "Deleting ThingGroup Programmatically", true);
    }
	
	/*
    /*
    / ThingTemplates
    /
    */
	
	@BrilabexExtensionApiMethod(since={6, 6}, deprecatedSince = {9, 1})
	@Deprecated
	public void CreateThingTemplate(String name, String description, TagCollection tags, String thingTemplateName) throws Exception
	{
		// Passes null as the project name.
		CreateThingTemplate(name, description, tags, null, thingTemplateName);
	}
	
	@BrilabexExtensionApiMethod(since={9, 1})
	@BrilabexServiceDefinition(name = "CreateThingTemplate", description = "Create a new thing template from a base template", category = "ThingTemplates")
	public void CreateThingTemplate(@BrilabexServiceParameter(name = "name", description = "New thing template name", baseType = "STRING") String name,
			                        @BrilabexServiceParameter(name = "description", description = "New thing template description", baseType = "STRING") String description,
  			                        @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
			                        @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
	                                @BrilabexServiceParameter(name = "thingTemplateName", description = "Base thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception
	{
		// A null or empty name is rejected with a plain Exception before entity-name validation
		// runs.
		if (StringUtilities.isNullOrEmpty(name)) {
			throw new Exception("No name provided in CreateThingTemplate");
		}
		
		// Validate the name
		EntityUtilities.validateEntityName(name);
		
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();	    
		ThingTemplate existingThingTemplate =  thingTemplateManager.getEntity(name);
		
		if(existingThingTemplate != null)
		{
			throw new InvalidRequestException("Thing Template [" + name + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// The base template must already exist. This is checked only after the new name is known
		// to be free.
		ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntity(thingTemplateName);
		if (thingTemplate == null)
		{
			throw new InvalidRequestException("Base Thing Template [" + thingTemplateName + "] does not exist", StatusCode.STATUS_NOT_FOUND);
		}
		
		ThingTemplate inputObject = new ThingTemplate();
		inputObject.setName(name);

		if (description == null) {
			description = "";
		}

		inputObject.setDescription(description);
		
		if (CollectionUtilities.isNonEmpty(tags)) {
			// Ensure that the tags are valid
			validateTags(tags);
			inputObject.setTags(tags);
		}
		
		inputObject.setProjectName(inputObject.validateProjectName(projectName));
		
		inputObject.setBaseThingTemplateName(thingTemplateName);
		// Set explicitly so the new template is never flagged as a system object.
		inputObject.getAspects().setBooleanAspect("isSystemObject", false);
		
		// Initialized only after the base template, tags, project and aspect are in place.
		inputObject.initializeEntity(ContextType.NONE);
		
		// Create a new import collection we can pass to the entities for safe import
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        
        // Scan all of the managers and attach an entity list for each one
        for(BaseManager manager: BrilaBexEntityManager.getInstance().getOrderedManagers()) 
        {           
            // Create a temporary collection for the entities to be imported
            RootEntityCollection entityCollection;
            entityCollection = new RootEntityCollection(manager.getCollectionType());
            
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        
        // add the portion of the collection we care about
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        updatedEntityCollection.put(inputObject.getName(), inputObject);

		processImport(importedEntityCollections, "Created Programmatically");
	}

	
}
