package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.webservices.context.ThreadLocalContext;
import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EntityServices extends Resource {

	// These values select how updateVisibility combines the given organizations with an entity's
	// existing visibility.
	private enum PermissionChange {
		Add,
		Delete,
		Set
	}

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);

	// Lists visible entities of one type whose tags match and whose name matches nameMask, if one
	// is given. The result is capped at maxItems, 500 when null, and sorted by name. An empty type
	// or an unknown type is rejected before the collection is read.
	private InfoTable getEntityList(String type, String nameMask, TagCollection tags, Double maxItems, Boolean isSql) throws Exception {
		if ( StringUtilities.isNullOrEmpty(type) ) {
			throw new InvalidRequestException("You Must Specify An Entity Type", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);				
		}
			
		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type [" + type + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);				
		}

		RootEntityCollection collection = manager.getEntityCollection();
		InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
		
		int nItemCount=0;
		int nMaxItems=500;
		// Truncates toward zero, so 2.9 becomes 2, and null keeps the default of 500. The limit is
		// tested only after a row is added, so a limit of 0 or below still returns one row when
		// anything matches.
		if(maxItems!=null) nMaxItems = (int)maxItems.intValue();
		
		try{
			AndFilterCollection allFilters = null;
			if(StringUtilities.isNonEmpty(nameMask)) {
				allFilters = new AndFilterCollection();
				allFilters.addFilter(new LikeFilter("name", nameMask, isSql, true, false)); 
				// The "name" field must be resolved against the RootEntityList data shape before
				// evaluateFilter can read it from each entry's values.
				allFilters.resolveFields(entries.getDataShape());
			}
			
			// The limit is applied in the collection's iteration order before sorting. With more
			// than maxItems matches, the rows returned are not necessarily the alphabetically
			// first ones.
			for(RootEntity entity : collection.values()) {
				RootEntity rootEntity = (RootEntity)entity;
				
				// make sure the entity is visible and matches the tags passed in
				if(!rootEntity.isVisible() || !rootEntity.getTags().matches(tags))
					continue;
				
				ValueCollection entryValues = rootEntity.toEntityValueCollection();
				if(allFilters!=null) {
					if(allFilters.evaluateFilter(entryValues)) {
						entries.addRow(entryValues);
						++nItemCount;
						if(nItemCount>=nMaxItems) {
							break;
						}
					}
				}
				else {
					entries.addRow(entryValues);
					++nItemCount;
					if(nItemCount>=nMaxItems) {
						break;
					}
				}
			}
		}
		catch(Exception ex){
			throw new Exception("Unable to get entity list : " + ex.getMessage());
		}
		
		// sort by name
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true, false));
		entries.sortRows(sorts);		
		
		return entries;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="GetEntityListWithPermissionMask", description = "Retrieve a list of all model entities for which the current user has a specific permission")
	@BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:RootEntityList"})		
	public InfoTable GetEntityListWithPermissionMask(
			@BrilabexServiceParameter(name = "type", description = "Entity Type (Thing, Mashup, User, etc)", baseType="STRING") String type,
			@BrilabexServiceParameter(name="nameMask", description= "Entity name pattern to match", baseType="STRING") String nameMask,
			@BrilabexServiceParameter(name="permissionType", description= "Permission Type (ServiceInvoke, PropertyRead, PropertyWrite, etc.)", baseType="STRING") String permissionType,
			@BrilabexServiceParameter(name="permissionTarget", description= "Permission target", baseType="STRING") String permissionTarget,
			@BrilabexServiceParameter(name="tags", description= "Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="maxItems", description= "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems)
					throws Exception {
		
		return getEntityListWithPermissionMask(type, nameMask, permissionType, permissionTarget, tags, maxItems, true);
	}

	@BrilabexExtensionApiMethod(since = {9, 0})
	@BrilabexServiceDefinition(name="GetEntityListWithPermissionMaskByRegEx", description = "Retrieve a list of all model entities for which the current user has a specific permission")
	@BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:RootEntityList"})		
	public InfoTable GetEntityListWithPermissionMaskByRegEx(
			@BrilabexServiceParameter(name = "type", description = "Entity Type (Thing, Mashup, User, etc)", baseType="STRING") String type,
			@BrilabexServiceParameter(name="nameMask", description= "Entity name pattern to match", baseType="STRING") String nameMask,
			@BrilabexServiceParameter(name="permissionType", description= "Permission Type (ServiceInvoke, PropertyRead, PropertyWrite, etc.)", baseType="STRING") String permissionType,
			@BrilabexServiceParameter(name="permissionTarget", description= "Permission target", baseType="STRING") String permissionTarget,
			@BrilabexServiceParameter(name="tags", description= "Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="maxItems", description= "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems)
					throws Exception {

		return getEntityListWithPermissionMask(type, nameMask, permissionType, permissionTarget, tags, maxItems, false);
	}

	// This is the shared body of both permission-mask services. isSql is true for
	// GetEntityListWithPermissionMask and false for the RegEx variant; it only changes how
	// LikeFilter reads nameMask. Validation happens in a fixed order: type, manager, permission
	// type, permission target, then parsing the permission name.
	private InfoTable getEntityListWithPermissionMask(String type, String nameMask, String permissionType, String permissionTarget,
													 TagCollection tags, Double maxItems, Boolean isSql) throws Exception {
		if ( StringUtilities.isNullOrEmpty(type) ) {
			throw new InvalidRequestException("You Must Specify An Entity Type", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
		if (manager == null) {
			throw new InvalidRequestException("Invalid Entity Type [" + type + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if( StringUtilities.isNullOrEmpty(permissionType) ) {
			throw new InvalidRequestException("You Must Specify A Permission Type", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if( StringUtilities.isNullOrEmpty(permissionTarget) ) {
			throw new InvalidRequestException("You Must Specify A Permission Target", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		PermissionTypes permission = PermissionTypes.fromString(permissionType);
		if (permission == null) {
			throw new InvalidRequestException("Invalid Permission Type [" + permissionType + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		RootEntityCollection collection = manager.getEntityCollection();
		InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");

		int nItemCount=0;
		int nMaxItems=500;
		// Truncates toward zero, so 2.9 becomes 2. The limit is tested only after a row is
		// counted, so a limit of 0 or below still lets the first match through before the loop
		// stops.
		if(maxItems!=null) nMaxItems = (int)maxItems.intValue();

		try{
			AndFilterCollection allFilters = null;
			if(StringUtilities.isNonEmpty(nameMask)) {
				allFilters = new AndFilterCollection();
				allFilters.addFilter(new LikeFilter("name", nameMask, isSql, true, false));
				allFilters.resolveFields(entries.getDataShape());
			}

			// Rows are taken in the collection's iteration order and only sorted after the loop.
			// The result is therefore the first maxItems matches in that order, not the
			// alphabetically first ones.
			for(RootEntity entity : collection.values()) {
				RootEntity rootEntity = (RootEntity)entity;

				// make sure the entity matches the tags passed in (non-visible entities are not filtered out)
				if(!rootEntity.getTags().matches(tags))
					continue;

				ValueCollection entryValues = rootEntity.toEntityValueCollection();
				if(allFilters!=null) {
					if(allFilters.evaluateFilter(entryValues)) {
						try {
							// checkRunTimeAuthorization signals a denial by throwing. The empty
							// catch turns that into "skip this row", so a denied entity is
							// silently left out instead of failing the call.
							rootEntity.checkRunTimeAuthorization(permission, permissionTarget, ThreadLocalContext.getSecurityContext(), false);
							entries.addRow(entryValues);
						} catch (Exception ignored) {}

						++nItemCount;
						// The counter advances for every name match, whether or not the
						// authorization check passed, so maxItems bounds the entities examined
						// rather than the rows returned. With maxItems 3 and only one of the first
						// three matches authorized, the table holds one row.
						if(nItemCount>=nMaxItems) {
							break;
						}
					}
				}
				else {

					try {
						rootEntity.checkRunTimeAuthorization(permission, permissionTarget, ThreadLocalContext.getSecurityContext(), false);
						entries.addRow(entryValues);
					} catch (Exception ignored) {}

					// The same counting applies here: denied entities still use up the limit.
					++nItemCount;
					if(nItemCount>=nMaxItems) {
						break;
					}
				}
			}
		}
		catch(Exception ex){
			throw new Exception("Unable to get entity list : " + ex.getMessage());
		}

		// sort by name
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("name", true, false));
		entries.sortRows(sorts);

		return entries;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name = "IsRemoteThingBound", description = "Check to see if a remote thing is bound")
	@BrilabexServiceResult(name = "result", description = "Binding status", baseType = "BOOLEAN")
	public Boolean IsRemoteThingBound(
			@BrilabexServiceParameter(name = "name", description = "Thing Name or Identifier", baseType = "STRING") String name)
					throws Exception {
		
		// The name is passed unchanged, so a plain name and a '*'-prefixed identifier are both
		// looked up as given.
		return ThingManager.getInstance().getActualThingName(name) != null;
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name = "GetThingNameForIdentifier", description = "Get the thing name associated with an identifier")
	@BrilabexServiceResult(name = "result", description = "Thing name", baseType = "THINGNAME")
	public String GetThingNameForIdentifier(
			@BrilabexServiceParameter(name = "identifier", description = "Identifier", baseType = "STRING") String identifier)
					throws Exception {
		
		// Identifiers are looked up under the key '*' + identifier. A null identifier becomes the
		// string "*null" rather than throwing. No match yields "" instead of null.
		String thingName = ThingManager.getInstance().getActualThingName('*' + identifier);
		if(thingName == null)
			thingName = "";
		
		return thingName;
	}
	// The checks run before anything is persisted: the target name must be non-empty and unused,
	// and the source user must exist. A missing password is rejected after cloning but before
	// import, so a failure there leaves no new user behind.
	private void internalCloneUser(String sourceUserName, String name, String description,
								   TagCollection tags, String password) throws Exception {
		if(StringUtilities.isNullOrEmpty(name)) {
			throw new Exception("No name provided in CloneUser");
		}

		UserManager userManager = UserManager.getInstance();
		User existingUser = (User)userManager.getEntityDirect(name);
		if(existingUser != null) {
			throw new InvalidRequestException(
					"User [" + name + "] already exists",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		existingUser = (User)userManager.getEntity(sourceUserName);
		if(existingUser == null) {
			throw new InvalidRequestException(
					"User [" + sourceUserName + "] does not exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		SerializationOptions options = new SerializationOptions(new SerializationOption[]{});
		User newUser = (User)EntitySerializationUtilities.cloneEntity(existingUser, options);
		// The name is validated only here, after the duplicate check, so an invalid name that
		// already exists is reported as a duplicate.
		EntityUtilities.validateEntityName(name,
				RelationshipTypes.BrilabexRelationshipTypes.User);
		newUser.setName(name);
		if(description != null) newUser.setDescription(description);
		if(CollectionUtilities.isNonEmpty(tags)) newUser.setTags(tags);

		if (StringUtilities.isNullOrEmpty(password)) {
			// we can't have a username with a blank password
			throw new Exception("No password provided in CloneUser");
		}
		newUser.setPlainTextPassword(password.toCharArray());

		// The clone is initialized with ContextType.NONE before it is handed to processImport.
		newUser.initializeEntity(ContextType.NONE);

		// now invoke the processImport to copy this in
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		// One empty collection is registered for every manager's collection type. Only the Users
		// collection receives the new user.
		for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}

		// add the items to the appropriate collections
		RootEntityCollection updatedEntityCollection =
				importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
		updatedEntityCollection.put(newUser.getName(), newUser);
		processImport(importedEntityCollections, "Created Programmatically");
	}

	// The target user must already exist, since its groups are added directly to the result of
	// findUser.
	private void cloneGroupMemberships(String sourceUserName, String targetUserName) throws Exception {
		// Now we need to copy over all the group memberships from the source user
		User thisUser = UserUtilities.findUser(sourceUserName);
		if (thisUser == null) {
			throw new InvalidRequestException(
					"User [" + sourceUserName + "] does not exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		EntityReferenceCollection  myGroups  = thisUser.getGroups();

		// And add them to our new user if we can
		User targetUser = UserUtilities.findUser(targetUserName);
		for ( EntityReference groupInst : myGroups ) {
			Group myNewGroup = (Group)(groupInst.getReferenceDirect());
			// A group reference that resolves to null is skipped with a warning and the loop
			// continues. The clone can therefore end up with only some of the source user's
			// groups, and no error is raised.
			if (myNewGroup == null) {
				_logger.warn("Warning:  Not all Group Memberships assigned due to security restrictions when cloning user: {}", targetUserName);
			} else {
				targetUser.addGroup(myNewGroup);
			}
		}
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(name = "SetEntityVisibility", description = "Set visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
	public void SetEntityVisibility(@BrilabexServiceParameter(name = "organizationName", description = "Name of the Organization to use for visibility permissions", baseType = "STRING") String organizationName,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		// The single-organization services wrap the one organization in a collection so they can
		// share setEntityVisibility with the multi-organization services.
		EntityReferenceCollection organizationReferences = new EntityReferenceCollection();
		organizationReferences.add(getOrganization(organizationName));
		
		setEntityVisibility(organizationReferences, PermissionChange.Set, tags, projectName, includeDependents);
	}

	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "AddEntityVisibility", description = "Add visibility to a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
	public void AddEntityVisibility(@BrilabexServiceParameter(name = "organizationName", description = "Name of the Organization to use for visibility permissions", baseType = "STRING") String organizationName,
							  @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
							  @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
							  @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
			throws Exception {

		EntityReferenceCollection organizationReferences = new EntityReferenceCollection();
		organizationReferences.add(getOrganization(organizationName));

		setEntityVisibility(organizationReferences, PermissionChange.Add, tags, projectName, includeDependents);
	}
	
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(name = "DeleteEntityVisibility", description = "Delete visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
	public void DeleteEntityVisibility(@BrilabexServiceParameter(name = "organizationName", description = "Name of the Organization to use for visibility permissions", baseType = "STRING") String organizationName,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		EntityReferenceCollection organizationReferences = new EntityReferenceCollection();
		organizationReferences.add(getOrganization(organizationName));
		
		setEntityVisibility(organizationReferences, PermissionChange.Delete, tags, projectName, includeDependents);
	}

	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "SetEntityVisibilities", description = "Set visibility on a set of entities for multiple Organizations/OrganizationalUnits. This replaces all existing visibility for the Entities.", category = "Permissions", aspects = {"isAdmin:true"})
	public void SetEntityVisibilities(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		// Set replaces all existing visibility on each matching entity with the listed
		// organizations, as the service description states.
		setEntityVisibility(getOrganizations(organizationReferences), PermissionChange.Set, tags, projectName, includeDependents);
	}

	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "AddEntityVisibilities", description = "Add visibility on a set of entities for multiple Organizations/OrganizationalUnits", category = "Permissions", aspects = {"isAdmin:true"})
	public void AddEntityVisibilities(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
					throws Exception {

		setEntityVisibility(getOrganizations(organizationReferences), PermissionChange.Add, tags, projectName, includeDependents);

	}

	@BrilabexExtensionApiMethod(since = {7, 2})
	@BrilabexServiceDefinition(name = "DeleteEntityVisibilities", description = "Delete visibility on a set of entities for multiple Organizations/OrganizationalUnits", category = "Permissions", aspects = {"isAdmin:true"})
	public void DeleteEntityVisibilities(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
			@BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean includeDependents)
			throws Exception {

		setEntityVisibility(getOrganizations(organizationReferences), PermissionChange.Delete, tags, projectName, includeDependents);
	}

	// Visibility changes apply to entities in every ordered manager that match both the tags and
	// the project, with dependents included when includeDependents is set. Add, Delete and Set are
	// passed through to updateVisibility unchanged.
	private void setEntityVisibility(EntityReferenceCollection organizationReferences, PermissionChange permissionChange, TagCollection tags, String projectName, Boolean includeDependents)
			throws InvalidRequestException {

		// At least one of tags or projectName must be non-empty. If both are missing, the call
		// fails with 400 before any manager is visited.
		if ((tags != null && !tags.isEmpty()) || !StringUtilities.isNullOrEmpty(projectName)) {
			// iterate over all the managers calling operateOnEntities on them
			// with our filter
			for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
				manager.operateOnEntities(rootEntity -> rootEntity.getTags().matches(tags) && Project.isProjectMatching(rootEntity.getProjectName(), projectName, includeDependents),
						rootEntity -> updateVisibility(permissionChange, organizationReferences ,rootEntity));
			}
		} else {
			throw new InvalidRequestException("Tags or Project Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
	}

}
