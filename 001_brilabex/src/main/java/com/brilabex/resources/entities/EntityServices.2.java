package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.networks.Network;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.vocabularies.DataTagVocabulary;
import com.brilabex.vocabularies.ModelTagVocabulary;
import com.brilabex.vocabularies.Vocabulary;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Resource whose services create groups, data shapes, vocabularies, networks and organizations by
 * building one entity, placing it in an otherwise empty import set and running processImport. Each
 * create service rejects a name already in use with STATUS_NOT_ACCEPTABLE.
 */
@BrilabexExtensionApiClass(since={6, 6}, canInstantiate = true)
public class EntityServices extends Resource
{

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);

    // Returns an empty collection when the runTimePermissions value is absent or not an info
    // table; otherwise the nested table is converted to JSON with default serialization options
    // and parsed. userOptions must not be null.
    private RunTimePermissionCollection buildUserRunTimePermissionCollection(InfoTable userOptions) throws Exception {
        Object object = userOptions.getRowValue("runTimePermissions");
        RunTimePermissionCollection result = new RunTimePermissionCollection();
        if (object instanceof InfoTablePrimitive) {
            InfoTable permissionsInfoTable = ((InfoTablePrimitive)object).getValue();
            SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
            JSONObject permissionsJson = permissionsInfoTable.toJSON(options);
            _logger.debug("run time permissionsJson = [{}]", permissionsInfoTable);
            result = RunTimePermissionCollection.fromJSON(permissionsJson);
        }
        return result;
    }

    // Returns an empty collection when the visibilityPermissions value is absent or not an info
    // table; otherwise the nested table is converted to JSON with default serialization options
    // and parsed. userOptions must not be null.
    private VisibilityPermissionCollection buildUserVisibilityPermissionCollection(InfoTable userOptions) throws Exception {
        Object object = userOptions.getRowValue("visibilityPermissions");
        VisibilityPermissionCollection result = new VisibilityPermissionCollection();
        if (object instanceof InfoTablePrimitive) {
            InfoTable permissionsInfoTable = ((InfoTablePrimitive)object).getValue();
            SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
            JSONObject permissionsJson = permissionsInfoTable.toJSON(options);
            _logger.debug("visibility permissionsJson = [{}]", permissionsInfoTable);
            result = VisibilityPermissionCollection.fromJSON(permissionsJson);
        }
        return result;
    }

    // Returns null for a null or empty table; otherwise only the first row is read.
    private String getFieldStringValue(InfoTable userOptions, String fieldName) {
        if (userOptions == null || userOptions.getLength().intValue() < 1) {
            return null;
        }
        return userOptions.getFirstRow().getStringValue(fieldName);
    }

    // Collects subFieldName from every row of the info table nested in fieldName, skipping rows
    // where it is null. Example: values "a", null, "b" give ["a", "b"]. Returns an empty array
    // when the field is not an info table or the nested table is null or empty. Unlike
    // getFieldStringValue, userOptions must not be null.
    private String[] getFieldStringArrayValue(InfoTable userOptions, String fieldName, String subFieldName) {
        Object object = userOptions.getRowValue(fieldName);
        if (object instanceof InfoTablePrimitive) {
            InfoTable infoTable = ((InfoTablePrimitive)object).getValue();
            if (infoTable != null && infoTable.getLength().intValue() > 0) {
                final List<String> list = new ArrayList<>();
                infoTable.getRows().stream().filter(r -> r.getStringValue(subFieldName) != null).forEach(r -> list.add(r.getStringValue(subFieldName)));
                return list.toArray(new String[list.size()]);
            }
            return new String[0];
        }
        return new String[0];
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    public void CreateGroup(String name, String description, TagCollection tags) throws Exception {
        this.CreateGroup(name, description, tags, null);
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateGroup", description = "Create a new group", category = "Groups")
    public void CreateGroup(
            @BrilabexServiceParameter(name = "name", description = "New group name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New group description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName) throws Exception {
        // The duplicate check runs before name validation, so a name already in use is rejected
        // with STATUS_NOT_ACCEPTABLE whether or not it would pass validation.
        Group existingGroup = GroupManager.getInstance().getEntity(name);
        if (existingGroup != null) {
            throw new InvalidRequestException("Group [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Group names are validated against the Group relationship type, not with the plain check
        // the other create services use.
        EntityUtilities.validateEntityName(name, RelationshipTypes.BrilabexRelationshipTypes.Group);
        Group group = new Group();
        group.setName(name);
        group.initializeEntity(ContextType.NONE);
        // A null description is stored as an empty string, never as null.
        if (description == null) {
            description = "";
        }
        group.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            group.setTags(tags);
        }
        // The stored project name is whatever validateProjectName returns for the given value; the
        // deprecated overload passes null here.
        group.setProjectName(group.validateProjectName(projectName));

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // Builds one empty collection per entity type, in the managers' order, so the import
        // receives every type and only the collection filled below carries an entity.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        // This lookup depends on the loop above having registered a collection for the Groups
        // type.
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Groups);
        updatedEntityCollection.put(group.getName(), group);
        // The new entity is stored by running it through the import path, with this fixed label
        // passed along.
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateDataShape(String name, String description, TagCollection tags, InfoTable fields) throws Exception {
        this.CreateDataShape(name, description, tags, null, fields);
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateDataShape", description = "Create a new data shape", category = "DataShapes")
    public void CreateDataShape(
            @BrilabexServiceParameter(name = "name", description = "New data shape name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New data shape description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "fields", description = "Info table with field definitions", baseType = "INFOTABLE") 
                    InfoTable fields) throws Exception {
        // Null or empty names are rejected before the lookup by name.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        DataShape existingDataShape = DataShapeManager.getInstance().getEntity(name);
        if (existingDataShape != null) {
            throw new InvalidRequestException("Data Shape [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);
        if (description == null) {
            description = "";
        }

        DataShape dataShape = new DataShape();
        dataShape.setName(name);
        dataShape.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            dataShape.setTags(tags);
        }
        dataShape.setProjectName(dataShape.validateProjectName(projectName));
        // Only the field definitions of the table's data shape are taken and any rows in the table
        // are ignored; a null table skips setting fields.
        if (fields != null) {
            dataShape.setFields(fields.getDataShape().getFields().clone());
        }
        // Unlike the other create services, initialization here comes after name, description,
        // tags, project and fields are all set.
        dataShape.initializeEntity(ContextType.NONE);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes);
        updatedEntityCollection.put(dataShape.getName(), dataShape);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateDataTagVocabulary(String name, String description, TagCollection tags, Boolean dynamic)
            throws Exception {
        this.CreateDataTagVocabulary(name, description, tags, null, dynamic);
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateDataTagVocabulary", description = "Create a new data tag vocabulary", category = "DataTags")
    public void CreateDataTagVocabulary(
            @BrilabexServiceParameter(name = "name", description = "New vocabulary name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New vocabulary description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "dynamic", description = "Make the vocabulary dynamic", baseType = "BOOLEAN") 
                    Boolean dynamic) throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // The duplicate check consults only the data tag vocabularies.
        Vocabulary existingVocabulary = DataTagManager.getInstance().getEntity(name);
        if (existingVocabulary != null) {
            throw new InvalidRequestException("Data Tag Vocabulary [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);

        DataTagVocabulary vocabulary = new DataTagVocabulary();
        vocabulary.setName(name);
        vocabulary.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        vocabulary.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            vocabulary.setTags(tags);
        }
        vocabulary.setProjectName(vocabulary.validateProjectName(projectName));
        // A missing dynamic flag makes the vocabulary dynamic.
        if (dynamic == null) {
            dynamic = true;
        }
        vocabulary.setDynamic(dynamic);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataTags);
        updatedEntityCollection.put(vocabulary.getName(), vocabulary);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateModelTagVocabulary(String name, String description, TagCollection tags, Boolean dynamic)
            throws Exception {
        this.CreateModelTagVocabulary(name, description, tags, null, dynamic);
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateModelTagVocabulary", description = "Create a new model tag vocabulary", category = "ModelTags")
    public void CreateModelTagVocabulary(
            @BrilabexServiceParameter(name = "name", description = "New vocabulary name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New vocabulary description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "dynamic", description = "Make the vocabulary dynamic", baseType = "BOOLEAN") 
                    Boolean dynamic) throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // The duplicate check consults only the model tag vocabularies.
        Vocabulary existingVocabulary = ModelTagManager.getInstance().getEntity(name);
        if (existingVocabulary != null) {
            throw new InvalidRequestException("Model Tag Vocabulary [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);

        ModelTagVocabulary vocabulary = new ModelTagVocabulary();
        vocabulary.setName(name);
        vocabulary.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        vocabulary.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            vocabulary.setTags(tags);
        }
        vocabulary.setProjectName(vocabulary.validateProjectName(projectName));
        if (dynamic == null) {
            dynamic = true;
        }
        vocabulary.setDynamic(dynamic);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.ModelTags);
        updatedEntityCollection.put(vocabulary.getName(), vocabulary);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateNetwork(String name, String description, TagCollection tags, InfoTable connections)
            throws Exception {
        this.CreateNetwork(name, description, tags, null, connections);
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateNetwork", description = "Create a new network", category = "Networks")
    public void CreateNetwork(
            @BrilabexServiceParameter(name = "name", description = "New network name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New network description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "connections", description = "Connections", baseType = "INFOTABLE", aspects = { "dataShape:NetworkConnection" }) 
                    InfoTable connections) throws Exception {
        // The network is looked up by name before anything is built, so an existing network is
        // never overwritten here.
        Network existingNetwork = NetworkManager.getInstance().getEntity(name);
        if (existingNetwork != null) {
            throw new InvalidRequestException("Network [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);

        Network network = new Network();
        network.setName(name);
        network.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        network.setDescription(description);
        // Tags are checked with validateTags only when the collection is non-empty; null or empty
        // tags leave the entity untagged.
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            network.setTags(tags);
        }
        network.setProjectName(network.validateProjectName(projectName));

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Networks);
        updatedEntityCollection.put(network.getName(), network);
        processImport(importedEntityCollections, "Created Programmatically");

        // Connections are applied only after processImport has stored the network, so a failure
        // here would leave a network without its connections; the catch below deletes it again
        // before rethrowing.
        if (connections != null) {
            try {
                network.SetConnections(connections);
            } catch (Exception ex) {
                // A failure while deleting is swallowed so the caller receives the exception from
                // SetConnections, not one from the cleanup.
                try {
                    NetworkManager.getInstance().deleteEntity(network.getName(), "Deleting network on failed connections", true);
                } catch (Exception e2) {
                    // do nothing
                }
                throw ex;
            }
        }
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateOrganization(String name, String description, TagCollection tags, String topOUName,
                                                    String topOUDescription) throws Exception {
        this.CreateOrganization(name, description, tags, null, topOUName, topOUDescription);
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateOrganization", description = "Create a new organization", category = "Organizations")
    public void CreateOrganization(
            @BrilabexServiceParameter(name = "name", description = "New organization name", baseType = "STRING") 
                    String name,
            @BrilabexServiceParameter(name = "description", description = "New organization description", baseType = "STRING") 
                    String description,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) 
                    TagCollection tags,
            @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") 
                    String projectName,
            @BrilabexServiceParameter(name = "topOUName", description = "Top level organizational unit in the Organization", baseType = "STRING") 
                    String topOUName,
            @BrilabexServiceParameter(name = "topOUDescription", description = "Description for the top level organizational unit", baseType = "STRING") 
                    String topOUDescription) throws Exception {
        Organization existingOrg = OrganizationManager.getInstance().getEntity(name);
        if (existingOrg != null) {
            throw new InvalidRequestException("Organization [" + name + "] already exists",
                                              RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        EntityUtilities.validateEntityName(name);
        // The top organizational unit name goes through the same entity name validation as the
        // organization name, so both must be valid before anything is built.
        EntityUtilities.validateEntityName(topOUName);
        OrganizationalUnit ouNew = new OrganizationalUnit();
        ouNew.setName(topOUName);
        // A null unit description is stored as an empty string.
        if (topOUDescription == null) {
            topOUDescription = "";
        }
        ouNew.setDescription(topOUDescription);

        Organization org = new Organization();
        // The root unit is attached before initializeEntity, so initialization sees the
        // organization with its top unit in place.
        org.setRootOrgUnit(ouNew);
        org.setName(name);
        org.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        org.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            this.validateTags(tags);
            org.setTags(tags);
        }
        org.setProjectName(org.validateProjectName(projectName));

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Organizations);
        updatedEntityCollection.put(org.getName(), org);
        processImport(importedEntityCollections, "Created Programmatically");
    }

    // Kept for callers without a project name; delegates with a null projectName.
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateLocalizationTable(String name, String description, TagCollection tags) throws Exception {
        this.CreateLocalizationTable(name, description, tags, null);
    }

}
