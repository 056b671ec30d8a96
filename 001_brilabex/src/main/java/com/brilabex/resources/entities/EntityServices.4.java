package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.projects.Project;
import com.brilabex.projects.ProjectType;
import com.brilabex.projects.ProjectValidationException;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EntityServices extends Resource {

    /**
     * Create a new Thing Template from a base Thing Template
     *
     * @param name              - new Thing Template name
     * @param description       - new Thing Template description
     * @param thingTemplateName - The thing template from which to extend
     * @param ownerUserName     - the user name to set as owner of the new Thing Template
     * @throws Exception if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {8, 5, 14})
    @BrilabexServiceDefinition(
            name = "CreateThingTemplateWithOwner",
            description = "Create a new thing template from a base template with Owner",
            category = "ThingTemplates")
    public void CreateThingTemplateWithOwner(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing template name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing template description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Name of the Project to add this entity to",
                    baseType = "PROJECTNAME") String projectName,
            @BrilabexServiceParameter(
                    name = "thingTemplateName",
                    description = "Base thing template name",
                    baseType = "THINGTEMPLATENAME") String thingTemplateName,
            @BrilabexServiceParameter(
                    name = "ownerUserName",
                    description = "the User Name to set as owner of this ThingTemplate",
                    baseType = "USERNAME") String ownerUserName)
            throws Exception {
        // An empty or null name is rejected before the administrator check, so this error takes
        // precedence over the 401.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CreateThingTemplateWithOwner");
        }
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Only administrators may create entities on behalf of another owner. The check runs
        // before any user lookup, so non-administrators get 401 whether or not the named user
        // exists.
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException(
                    "CreateThingTemplateWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try {
            // The override is set only when an owner is given and differs from the caller. A null
            // owner, or the caller's own name, leaves no override in place. The comparison assumes
            // the security context always has an entity name.
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null) {
                    throw new InvalidRequestException(
                            "User [" + ownerUserName + "] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                } else {
                    // Stored in the thread-local context rather than passed along, so the creation
                    // call below runs while this owner is in place.
                    ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
                }
            }
            // Template creation runs inside the try so the finally block clears the owner whether
            // it succeeds or throws.
            CreateThingTemplate(name, description, tags, projectName, thingTemplateName);
        } finally {
            // Runs on every exit path, including the lookup failure above, so an owner override
            // never stays on this thread for later entity creation. Clearing is unconditional and
            // also happens when no override was set.
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }


    /**
     * Create a new Thing Shape
     *
     * @param name        - new thing Shape name
     * @param description - new thing Shape description
     * @throws Exception if an error occurs
     * @see ThingShape
     */
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateThingShape(String name, String description, TagCollection tags)
            throws Exception {

        // The deprecated overload always passes a null project name.
        CreateThingShape(name, description, tags, null);
    }

    /**
     * Create a new Thing Shape
     *
     * @param name        - new thing Shape name
     * @param description - new thing Shape description
     * @throws Exception if an error occurs
     * @see ThingShape
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(
            name = "CreateThingShape",
            description = "Create a new thing shape",
            category = "ThingShape")
    public void CreateThingShape(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing shape name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing shape description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Name of the Project to add this entity to",
                    baseType = "PROJECTNAME") String projectName)
            throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CreateThingShape");
        }

        // Format validation runs only after the null/empty check above.
        EntityUtilities.validateEntityName(name);

        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        ThingShape existingThingShape = thingShapeManager.getEntity(name);

        // A duplicate name is rejected with 406 before any entity is built.
        if (existingThingShape != null) {
            throw new InvalidRequestException(
                    "Thing Shape [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        ThingShape thingShape = new ThingShape();
        thingShape.setName(name);
        // A null description is stored as an empty string.
        if (description == null) {
            description = "";
        }
        thingShape.setDescription(description);
        // Tags are validated and applied only when present. Null or empty tags leave the shape's
        // defaults.
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            thingShape.setTags(tags);
        }
        // Set project if applicable
        thingShape.setProjectName(thingShape.validateProjectName(projectName));

        // The shape is marked as a non-system object before initialization, so initialization sees
        // the flag.
        thingShape.getAspects().setBooleanAspect("isSystemObject", false);
        thingShape.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Every manager's collection type gets an empty collection, in the platform's manager
        // order. The get call below relies on this loop to make the ThingShapes entry exist. Only
        // that one collection receives an entity.
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        updatedEntityCollection.put(thingShape.getName(), thingShape);
        // Persists the shape through the import path, labelled as a programmatic creation, rather
        // than by saving it directly.
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Create a new Thing Shape
     *
     * @param name          - new thing Shape name
     * @param description   - new thing Shape description
     * @param ownerUserName - The user name to set as owner of newly thingShape
     * @throws Exception if an error occurs
     * @see ThingShape
     */
    @BrilabexExtensionApiMethod(since = {8, 5, 14})
    @BrilabexServiceDefinition(
            name = "CreateThingShapeWithOwner",
            description = "Create a new thingShape and set owner if provided",
            category = "ThingShape")
    public void CreateThingShapeWithOwner(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thingShape name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thingShape description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "projectName",
                    description = "Project name",
                    baseType = "PROJECTNAME") String projectName,
            @BrilabexServiceParameter(
                    name = "ownerUserName",
                    description = "the user name to set as owner of newly thingShape",
                    baseType = "USERNAME") String ownerUserName)
            throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // No name check is made here. An empty name reaches CreateThingShape only after the
        // administrator check and owner lookup have passed.
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException(
                    "CreateThingShapeWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try {
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null) {
                    throw new InvalidRequestException(
                            "User [" + ownerUserName + "] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                } else {
                    ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
                }
            }
            // The owner override set above applies while the shape is created. A missing name is
            // reported from CreateThingShape.
            CreateThingShape(name, description, tags, projectName);
        } finally {
            // Runs on every exit path, including a missing user or a failed CreateThingShape, so
            // the owner override never stays on this thread for later creations.
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }

    /**
     * Create a new Project
     *
     * @param name        - new project name
     * @param description - new project description
     * @param dependsOn   - name of the extensions/packages the new project is dependent on
     * @throws Exception
     * @see Project
     */
    @BrilabexExtensionApiMethod(since = {7, 1}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateProject(
            String name, String description, String dependsOn, TagCollection tags) throws Exception {

        // The deprecated overload always creates a Component project.
        CreateProject(name, ProjectType.Component.name(), description, dependsOn, tags);
    }

    /**
     * Create a new Project 
     *
     * @param name        - new project name
     * @param description - new project description
     * @param dependsOn   - name of the extensions/packages the new project is dependent on
     * @throws Exception
     * @see Project
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(
            name = "CreateProject",
            description = "Create a new project",
            category = "Projects")
    public void CreateProject(
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New project name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "type",
                    description = "New project Type",
                    baseType = "STRING") String projectType,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New project description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "dependsOn",
                    description = "New extension description",
                    baseType = "STRING") String dependsOn,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        // The duplicate check runs before name, type and tag validation. An existing project
        // therefore yields 406 even if other inputs are invalid.
        Project existingProject = ProjectManager.getInstance().getEntity(name);

        if (existingProject != null) {
            throw new InvalidRequestException(
                    "Project [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
		// This is a case-insensitive substring test, so any dependsOn text containing the name
		// anywhere is rejected with 403. For example, "MyPTCDefaultProjectV2:1.0.0" is rejected as
		// well as an exact match.
		if(dependsOn!=null && dependsOn.toLowerCase().contains("PTCDefaultProject".toLowerCase())){
            throw new ProjectValidationException("PTCDefaultProject cannot be assigned as a dependency.",
                    RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
        // verify project name
        EntityUtilities.validateEntityName(name);

        // verify project type
        var actualProjectType = ProjectType.validate(projectType);

        // verify tag collection
        validateTags(tags);

        // Create a new project
        Project project = new Project();
        project.setName(name);
        // The project type aspect is set before initializeEntity, so initialization sees the
        // validated type name rather than the raw input string.
        project.getAspects().put("projectType", new StringPrimitive(actualProjectType.name()));
        project.initializeEntity(ContextType.NONE);

        // A null description is stored as an empty string.
        if (description == null) {
            description = "";
        }
        project.setDescription(description);
        // Tags were validated above even when empty. They are applied only when non-empty.
        if (CollectionUtilities.isNonEmpty(tags)) {
            project.setTags(tags);
        }

        // Every project created here starts at version 1.0.0.
        EntityVersion entityVersion =
                EntityVersionUtilities.decomposeVersionString("1.0.0", name);
        // Dependencies are parsed only for non-empty text. A null or empty dependsOn leaves the
        // version without dependencies.
        if (StringUtilities.isNonEmpty(dependsOn)) {
            ArrayList<EntityVersion> dependsOnList = EntityVersionUtilities.getDependsOn(dependsOn);
            entityVersion.setDependencies(dependsOnList);
        }
        project.setEntityVersion(entityVersion);
        // Validated against an empty import collection, since nothing else is imported alongside
        // this project.
        project.validateConfiguration(new ImportedEntityCollection());

        // Initialization runs again now that the description, tags, version and dependencies are
        // in place.
        project.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Every manager's collection type gets an empty collection, in manager order. This
        // guarantees the Projects entry fetched below is present.
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Projects);
        updatedEntityCollection.put(project.getName(), project);
        processImport(importedEntityCollections, "Created Programmatically");
    }


    /**
     * Clone an existing thing.
     *
     * @param sourceThingName - existing Thing name to be cloned
     * @param name            - new thing name
     * @param description     - new thing description
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "CloneThing",
            description = "Clone an existing thing with a new name",
            category = "Things")
    public void CloneThing(
            @BrilabexServiceParameter(
                    name = "sourceThingName",
                    description = "Existing thing name",
                    baseType = "THINGNAME") String sourceThingName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneThing");
        }

        EntityUtilities.validateEntityName(name);

        ThingManager thingManager = ThingManager.getInstance();
        // The target name is checked first. When the target exists and the source is missing, the
        // caller gets 406, not 404.
        Thing existingThing = thingManager.getEntityDirect(name);

        if (existingThing != null) {
            throw new InvalidRequestException(
                    "Thing [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingThing = (Thing) thingManager.readEntity(sourceThingName, true);
        // A missing source is reported with 404 only after the target name is known to be free.
        if (existingThing == null) {
            throw new InvalidRequestException(
                    "Thing [" + sourceThingName + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Cloning runs with no serialization options. The same empty options are reused when
        // transferring properties below.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // Clone existing entity
        Thing inputObject = EntitySerializationUtilities.cloneEntity(existingThing, options);

        // Set name/description/tags
        inputObject.setName(name);
        // A null description is stored as an empty string.
        if (description == null) {
            description = "";
        }
        inputObject.setDescription(description);
        // Tags replace the cloned tags only when non-empty. Otherwise the source thing's tags
        // remain.
        if (CollectionUtilities.isNonEmpty(tags)) {
            inputObject.setTags(tags);
        }

        // initialize the thing
        inputObject.setAspects(new AspectCollection());
        // The instance is built from the clone after its aspects were replaced with an empty
        // collection, so no aspects from the source carry over.
        Thing newThing = ThingUtilities.createThingInstance(inputObject);

        // The clone's initial values are copied onto the new instance before it is initialized.
        newThing.setInitialValues(inputObject.getInitialValues());
        newThing.initializeEntity(ContextType.NONE);
        // Runs after initialization, with the same options as the clone.
        ThingUtilities.transferInitializedPropertiesForImport(newThing, options);
        // The new thing is always imported disabled, whatever the source's enabled state.
        newThing.setEnabled(false);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Every manager's collection type gets an empty collection. This guarantees the Things
        // entry fetched below is present.
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        updatedEntityCollection.put(newThing.getName(), newThing);
        processImport(importedEntityCollections, "Created Programmatically");
        // The thing is initialized a second time, after the import has run.
        newThing.initializeEntity(ContextType.NONE);
    }

    /**
     * Clone an existing ThingTemplate.
     *
     * @param sourceThingTemplateName - existing ThingTemplate name to be cloned
     * @param name                    - new thing name
     * @param description             - new thing description
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "CloneThingTemplate",
            description = "Clone an existing thing template with a new name",
            category = "ThingTemplates")
    public void CloneThingTemplate(
            @BrilabexServiceParameter(
                    name = "sourceThingTemplateName",
                    description = "Existing thing template name",
                    baseType = "THINGTEMPLATENAME") String sourceThingTemplateName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneThingTemplate");
        }

        EntityUtilities.validateEntityName(name);
        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        // The target name is checked first. An existing target yields 406 even when the source is
        // also missing.
        ThingTemplate existingThingTemplate = thingTemplateManager.getEntityDirect(name);

        if (existingThingTemplate != null) {
            throw new InvalidRequestException(
                    "Thing Template [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingThingTemplate =
                (ThingTemplate) thingTemplateManager.readEntity(sourceThingTemplateName, true);
        // A missing source template is reported with 404.
        if (existingThingTemplate == null) {
            throw new InvalidRequestException(
                    "Thing Template [" + sourceThingTemplateName + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // Clone existing entity
        ThingTemplate newThingTemplate = EntitySerializationUtilities.cloneEntity(
                existingThingTemplate, options);

        // Set name/description/tags
        newThingTemplate.setName(name);
        // A null description is stored as an empty string.
        if (description == null) {
            description = "";
        }
        newThingTemplate.setDescription(description);
        // Tags replace the cloned tags only when non-empty. Otherwise the source template's tags
        // remain.
        if (CollectionUtilities.isNonEmpty(tags)) {
            newThingTemplate.setTags(tags);
        }

        // Aspects from the source template are dropped before initialization.
        newThingTemplate.setAspects(new AspectCollection());
        // Initialization runs after the name, description and tags are set.
        newThingTemplate.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Every manager's collection type gets an empty collection. This guarantees the
        // ThingTemplates entry fetched below is present.
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        updatedEntityCollection.put(newThingTemplate.getName(), newThingTemplate);

        // Persisted through the import path, labelled as a programmatic creation.
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Clone an existing ThingTemplate.
     *
     * @param sourceThingTemplateName - existing ThingTemplate name to be cloned
     * @param name                    - new thing name
     * @param description             - new thing description
     * @param tags                    - tags for template
     * @param ownerUserName           - the user name to set As owner of newly cloned thingTemplate.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {8, 5, 14})
    @BrilabexServiceDefinition(
            name = "CloneThingTemplateWithOwner",
            description = "Clone an existing thing template with a new name and ownerName",
            category = "ThingTemplates")
    public void CloneThingTemplateWithOwner(
            @BrilabexServiceParameter(
                    name = "sourceThingTemplateName",
                    description = "Thing template name",
                    baseType = "THINGTEMPLATENAME") String sourceThingTemplateName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags,
            @BrilabexServiceParameter(
                    name = "ownerUserName",
                    description = "the user name to set as owner of newly thing",
                    baseType = "USERNAME") String ownerUserName)
            throws Exception {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Only administrators may clone on behalf of another owner. The check runs before the
        // owner lookup.
        if (!securityContext.isAdministrativeAccount()) {
            throw new InvalidRequestException(
                    "CloneThingTemplateWithOwner may only be invoked by members of the Administrators group",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        String contextUserName = securityContext.getEntityName();
        try {
            if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
                User ownerUser = UserUtilities.findUser(ownerUserName);
                if (ownerUser == null) {
                    throw new InvalidRequestException(
                            "User [" + ownerUserName + "] does not exist",
                            RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                } else {
                    ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
                }
            }
            // The clone runs while the owner override is in place. Name and source checks are done
            // inside CloneThingTemplate, after the administrator check.
            CloneThingTemplate(sourceThingTemplateName, name, description, tags);
        } finally {
            // Runs on every exit path, including a failed clone, so the owner override never stays
            // on this thread for later creations.
            ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
        }
    }

    /**
     * Clone an existing ThingShape.
     *
     * @param sourceThingShapeName - existing ThingShape name to be cloned
     * @param name                 - new thing name
     * @param description          - new thing description
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            name = "CloneThingShape",
            description = "Clone an existing thing shape with a new name",
            category = "ThingShapes")
    public void CloneThingShape(
            @BrilabexServiceParameter(
                    name = "sourceThingShapeName",
                    description = "Existing thing shape name",
                    baseType = "THINGSHAPENAME") String sourceThingShapeName,
            @BrilabexServiceParameter(
                    name = "name",
                    description = "New thing name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "New thing description",
                    baseType = "STRING") String description,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = "tagType:ModelTags") TagCollection tags)
            throws Exception {

        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneThingShape");
        }

        EntityUtilities.validateEntityName(name);
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        // The target name is checked first. An existing target yields 406 even when the source is
        // also missing.
        ThingShape existingThingShape = thingShapeManager.getEntityDirect(name);

        if (existingThingShape != null) {
            throw new InvalidRequestException(
                    "Thing Shape [" + name + "] already exists",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        existingThingShape =
                (ThingShape) thingShapeManager.readEntity(sourceThingShapeName, true);
        // A missing source shape is reported with 404.
        if (existingThingShape == null) {
            throw new InvalidRequestException(
                    "Thing Shape [" + sourceThingShapeName + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);

        // Clone existing entity
        ThingShape newThingShape = EntitySerializationUtilities.cloneEntity(
                existingThingShape, options);

        // Set name/description/tags
        newThingShape.setName(name);
        // A null description is stored as an empty string.
        if (description == null) {
            description = "";
        }
        newThingShape.setDescription(description);
        // Tags replace the cloned tags only when non-empty. Otherwise the source shape's tags
        // remain.
        if (CollectionUtilities.isNonEmpty(tags)) {
            newThingShape.setTags(tags);
        }

        // Aspects from the source shape are dropped before initialization.
        newThingShape.setAspects(new AspectCollection());

        newThingShape.initializeEntity(ContextType.NONE);

        // Hand the new entity to the import process
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Every manager's collection type gets an empty collection. This guarantees the
        // ThingShapes entry fetched below is present.
        for (BaseManager manager :
                BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection =
                    new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection =
                importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        updatedEntityCollection.put(newThingShape.getName(), newThingShape);
        // Persisted through the import path, labelled as a programmatic creation.
        processImport(importedEntityCollections, "Created Programmatically");
    }

}
