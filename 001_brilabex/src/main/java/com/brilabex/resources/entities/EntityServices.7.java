package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.cache.PropertyValueCacheFactory;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Admin services that bulk-change visibility and run time permissions, and that read property
 * values for many things in one call.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class EntityServices extends Resource {

    // Set replaces existing permissions, Add merges into them, and Delete removes the given
    // entries.
    private enum PermissionChange {
        Add,
        Delete,
        Set
    }

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "SetThingVisibility", description = "Set visibility on a set of entities. This replaces all existing visibility for the Things.", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetThingVisibility(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
                                   @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                   @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        // The Java arguments are evaluated before the call. Every organization row and the entity
        // type are checked, and can throw a 400, before any thing is touched. An empty
        // organization table clears all visibility under Set.
        updateThingVisibility(getOrganizations(organizationReferences), PermissionChange.Set, getTemplateOrShape(entityName, entityType), query);
    }

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "AddThingVisibility", description = "Add visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void AddThingVisibility(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
                                   @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                   @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                   @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        updateThingVisibility(getOrganizations(organizationReferences), PermissionChange.Add, getTemplateOrShape(entityName, entityType), query);
    }

    @BrilabexServiceDefinition(name = "GetThingPropertyValues", description = "Get Bulk properties for all the things of the datashape properties", category = "Properties")
    @BrilabexServiceResult(name = "result", description = "Property values for the given dataShape on all the things", baseType="INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable GetThingPropertyValues(@BrilabexServiceParameter(name = "thingReferences", description = "List of Things to use when getting properties", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable thingReferences,
                                            @BrilabexServiceParameter(name= "dataShapeName", description="DataShape name", baseType="DATASHAPENAME") String dataShapeName
    ) throws Exception {

        // An unknown data shape name is a 400 rather than an empty result.
        DataShape dataShape = DataShapeManager.getInstance().getEntity(dataShapeName);
        if(dataShape == null) {
            throw new InvalidRequestException("DataShape [" + dataShapeName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        FieldDefinitionCollection fdCollection = dataShape.getEffectiveDataShape().getFields();

        Set<Thing> thingsVisibleSet = getVisibleThings(thingReferences);
        // Names are collected into a Set, so a thing listed twice is fetched from the cache once.
        Set<String> thingNames = thingsVisibleSet.stream().map(Thing::getName).collect(Collectors.toSet());
        Set<String> propertyNames = fdCollection.keySet();

        // The thingName column is added only when the data shape has at least one field. Each row
        // still gets a thingName value at the put below.
        if (propertyNames != null && !propertyNames.isEmpty()) {
            if (!propertyNames.contains("thingName")) {
                dataShape.addFieldDefinition(new FieldDefinition("thingName", BaseTypes.STRING));
            }
        }

        InfoTable infoTable = new InfoTable();
        // This runs after thingName may have been added, so the result's shape carries that
        // column.
        infoTable.setDataShape(dataShape.getDataShape());

        // One bulk cache read covers every visible thing, instead of one read per thing. Each
        // thing's entry is then passed in as its prefetched values.
        Map<String, Map<String, VTQ>> thingPropMap = PropertyValueCacheFactory.getPropertyValueCache().getAll(thingNames, propertyNames);
        for (Thing thing : thingsVisibleSet) {
            Map<String, VTQ> prefetchValues = thingPropMap.get(thing.getName());
            ValueCollection row = thing.getPropertyValuesWithPrefetch(propertyNames, prefetchValues);
            row.put("thingName", new StringPrimitive(thing.getName()));
            infoTable.addRow(row);
        }
        return infoTable;
    }

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "DeleteThingVisibility", description = "Delete visibility on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void DeleteThingVisibility(@BrilabexServiceParameter(name = "organizationReferences", description = "List of Organizations/OrganizationalUnits to use for visibility permissions", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"}) InfoTable organizationReferences,
                                      @BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                      @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                      @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        updateThingVisibility(getOrganizations(organizationReferences), PermissionChange.Delete, getTemplateOrShape(entityName, entityType), query);
    }

    private void updateThingVisibility(EntityReferenceCollection organizationReferences, final PermissionChange permissionChange, EntityReference entityReference, JSONObject queryObj) throws Exception {
        Query query = new Query(queryObj);
        query.parseQuery();
        // The query is built and parsed once, before the walk over implementing things. If the
        // filter throws while evaluating one thing, that thing is excluded rather than aborting
        // the whole run.
        ThingUtilities.operateOnImplementingThings(entityReference, thing -> {
            try {
                ValueCollection values = thing.getPropertyValues();
                return query.getFilters().evaluateFilter(values);
            } catch (Exception e) {
                return false;
            }
        }, thing -> {
            updateVisibility(permissionChange, organizationReferences, thing);
        });
    }

    // Both an empty name and an unknown organization give a 400, never a null reference.
    private EntityReference getOrganization(String organizationName) throws InvalidRequestException {
        if (StringUtilities.isNullOrEmpty(organizationName)) {
            throw new InvalidRequestException("Organization Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        Organization organization = OrganizationManager.getInstance().getEntity(organizationName);
        if (organization == null) {
            throw new InvalidRequestException("Organization does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return new EntityReference(organization);
    }

    // Turns the request table into organization references. Rows are checked one by one, and the
    // first bad row throws, so no partial list is returned. An empty table gives an empty
    // collection.
    private EntityReferenceCollection getOrganizations(InfoTable organizationReferences) throws InvalidRequestException {
        EntityReferenceCollection entityReferences = new EntityReferenceCollection();
        for (ValueCollection orgValues : organizationReferences.getRows()) {
            String entityName = orgValues.getStringValue("name");
            if (StringUtilities.isNullOrEmpty(entityName)) {
                throw new InvalidRequestException("Organization Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            String entityType = orgValues.getStringValue("type");
            // The type must be exactly the string form of Organization or OrganizationalUnit. A
            // missing or different type is a 400.
            if (StringUtilities.isNullOrEmpty(entityType) || !(entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.Organization.toString()) || entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit.toString()))) {
                throw new InvalidRequestException("Organization or OrganizationalUnit Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            EntityReference organizationRef = new EntityReference(entityName, entityType);
            Organization organization = OrganizationManager.getInstance().getEntity(organizationRef.getEntityName());
            if (organization == null) {
                throw new InvalidRequestException("Organization [" + organizationRef.getEntityName() + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            // For an organizational unit, the organization itself is looked up by the entity name
            // part. The unit must then exist under it, looked up by the sub-entity name.
            if (organizationRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit) {
                if (organization.getOrganizationalUnit(organizationRef.getSubEntityName()) == null) {
                    throw new InvalidRequestException("Organization Unit [" + organizationRef.getName() + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            }
            entityReferences.add(organizationRef);
        }
        return entityReferences;
    }

    // Unknown names and things that are not visible are skipped silently, not reported. Only a
    // missing name or a wrong type throws.
    private Set<Thing> getVisibleThings(InfoTable thingReferences) throws InvalidRequestException {
        Set<Thing> things = new HashSet<Thing>();
        for (ValueCollection thingValues : thingReferences.getRows()) {
            String entityName = thingValues.getStringValue("name");
            if (StringUtilities.isNullOrEmpty(entityName)) {
                throw new InvalidRequestException("Thing Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            String entityType = thingValues.getStringValue("type");
            // Only the exact string form of the Thing relationship type is accepted.
            if (StringUtilities.isNullOrEmpty(entityType) || !entityType.equals(RelationshipTypes.BrilabexRelationshipTypes.Thing.toString())) {
                throw new InvalidRequestException("Thing Type Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            Thing thing = ThingManager.getInstance().getEntity(entityName);
            if (thing != null && thing.isVisible()) {
                things.add(thing);
            }
        }
        return things;
    }

    private void updateVisibility(final PermissionChange permissionChange, EntityReferenceCollection organizationReferences, RootEntity rootEntity) {

        VisibilityPermissionCollection visibility;
        // Set starts from an empty collection, so the given organizations become the only
        // visibility entries and all earlier ones are dropped. Add and Delete instead edit the
        // entity's current collection.
        if (permissionChange == PermissionChange.Set) {
            visibility = new VisibilityPermissionCollection();
        } else {
            visibility = rootEntity.getVisibilityPermissions();
        }

        getVisibilityPermissions(permissionChange, organizationReferences, visibility);
        // The new collection is placed on the entity before it is persisted. If persisting throws,
        // the entity still holds the changed collection, and the error is only logged.
        rootEntity.setVisibilityPermissions(visibility);

        try {
            rootEntity.persistVisibilityPermissions();

            // Instance visibility gets the same change, through the same Set, Add or Delete rule,
            // only for entities that implement IInstanceVisibilitySecurable. It is skipped when
            // the first persist throws, because control jumps to the catch.
            if(rootEntity instanceof IInstanceVisibilitySecurable) {
                VisibilityPermissionCollection instanceVisibility;
                if (permissionChange == PermissionChange.Set) {
                    instanceVisibility = new VisibilityPermissionCollection();
                } else {
                    instanceVisibility = ((IInstanceVisibilitySecurable) rootEntity).getInstanceVisibilityPermissions();
                }

                getVisibilityPermissions(permissionChange, organizationReferences, instanceVisibility);
                ((IInstanceVisibilitySecurable) rootEntity).setInstanceVisibilityPermissions(instanceVisibility);
                ((IInstanceVisibilitySecurable) rootEntity).persistInstanceVisibilityPermissions();
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so the calling service still returns normally.
            // A bulk change can therefore succeed on some things and not on others.
            _logger.error("Unable to set visibility on [{}:{}]", rootEntity.getEntityType(), rootEntity.getName(), e);
        }
    }

    // This fills the collection passed in and returns nothing. Every permission is built with
    // allow set to true, and Delete removes the matching Visibility entry instead of adding it.
    private void getVisibilityPermissions(PermissionChange permissionChange, EntityReferenceCollection organizationReferences, VisibilityPermissionCollection visibility) {
        for (EntityReference organizationRef : organizationReferences) {
            Permission permission = new Permission(organizationRef, true);
            if (permissionChange == PermissionChange.Delete) {
                visibility.deletePermission(PermissionTypes.Visibility, permission);
            } else {
                visibility.addPermission(PermissionTypes.Visibility, permission);
            }
        }
    }

    // Accepts only ThingShape or ThingTemplate as parsed by EntityReference. Any other type is
    // rejected with a 400.
    protected EntityReference getTemplateOrShape(String entityName, String entityType) throws InvalidRequestException {
        EntityReference entityRef = new EntityReference(entityName, entityType);
        if (entityRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape || entityRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
            return entityRef;
        }
        throw new InvalidRequestException("Entity type must be ThingShape or ThingTemplate", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    @BrilabexExtensionApiMethod(since = { 7, 1 })
    @BrilabexServiceDefinition(name = "SetEntityPermission", description = "Set run time permissions on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetEntityPermission(@BrilabexServiceParameter(name = "name", description = "Name of the User or Group for run time permissions", baseType = "STRING") String name,
                                    @BrilabexServiceParameter(name = "type", description = "User or Group", baseType = "STRING") String type,
                                    @BrilabexServiceParameter(name = "allow", description = "Is the User or Group allowed run time permission", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean allow,
                                    @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                    @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                    @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents
    ) throws Exception {
        updateEntityPermission(createRunTimePermissions(allow, name, type), PermissionChange.Set, tags, projectName, includeDependents);
    }

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "SetResourceEntityPermission", description = "Set run time permissions for a resource on a set of entities. This replaces all existing permissions for the entities.", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetResourceEntityPermission(@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                            @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                            @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents,
                                            @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions) throws Exception {
        // A null permissions table is rejected up front with a 400, before tags or project are
        // checked.
        if (permissions == null) {
            throw new InvalidRequestException("Permissions InfoTable should not be null", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        updateEntityPermission(permissions, PermissionChange.Set, tags, projectName, includeDependents);
    }

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "AddResourceEntityPermission", description = "Add run time permissions for a resource to a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void AddResourceEntityPermission(@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                            @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                            @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents,
                                            @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions) throws Exception {
        if (permissions == null) {
            throw new InvalidRequestException("Permissions InfoTable should not be null", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        updateEntityPermission(permissions, PermissionChange.Add, tags, projectName, includeDependents);
    }

    @BrilabexExtensionApiMethod(since = { 7, 1 })
    @BrilabexServiceDefinition(name = "DeleteEntityPermission", description = "Delete run time permissions on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void DeleteEntityPermission(@BrilabexServiceParameter(name = "name", description = "Name of the User or Group for run time permissions", baseType = "STRING") String name,
                                       @BrilabexServiceParameter(name = "type", description = "User or Group", baseType = "STRING") String type,
                                       @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                       @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                       @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents
    ) throws Exception {
        // Delete passes false for allow, because the caller gives no allow value for a removal.
        updateEntityPermission(createRunTimePermissions(false, name, type), PermissionChange.Delete, tags, projectName, includeDependents);
    }

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "DeleteResourceEntityPermission", description = "Delete run time permissions for a resource on a set of entities", category = "Permissions", aspects = {"isAdmin:true"})
    public void DeleteResourceEntityPermission(@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                               @BrilabexServiceParameter(name = "projectName", description = "Project name", baseType = "PROJECTNAME") String projectName,
                                               @BrilabexServiceParameter(name = "includeDependents", description = "Include dependent projects", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean includeDependents,
                                               @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions) throws Exception {
        if (permissions == null) {
            throw new InvalidRequestException("Permissions InfoTable should not be null", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        updateEntityPermission(permissions, PermissionChange.Delete, tags, projectName, includeDependents);
    }

    private void updateEntityPermission(InfoTable permissions, PermissionChange permissionChange, TagCollection tags, String projectName, Boolean includeDependents) throws InvalidRequestException {
        // At least one of tags or project name must be given. Otherwise the request is rejected
        // with a 400 before any entity is touched.
        if (tags == null || tags.isEmpty()) {
            if (StringUtilities.isNullOrEmpty(projectName)) {
                throw new InvalidRequestException("Tags or Project Name Must Be Specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }

        // Managers are walked in the order getOrderedManagers returns. Within each manager, an
        // entity is changed only when both its tags and its project match.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            manager.operateOnEntities(rootEntity -> {
                return rootEntity.getTags().matches(tags) && Project.isProjectMatching(rootEntity.getProjectName(), projectName, includeDependents);
            }, rootEntity -> {
                try {
                    setPermission(permissions, permissionChange, rootEntity);
                } catch (Exception e) {
                    // One entity's failure is logged and the walk goes on, so permissions may end
                    // up applied to only part of the matching entities.
                    _logger.error("Error setting permission for Entity [{}]", rootEntity.getName(), e);
                }
            });
        }
    }

    @BrilabexExtensionApiMethod(since = { 7, 2 })
    @BrilabexServiceDefinition(name = "SetThingPermission", description = "Set run time permissions on a set of Things. This replaces all existing permissions for the Things.", category = "Permissions", aspects = {"isAdmin:true"})
    public void SetThingPermission(@BrilabexServiceParameter(name = "entityName", description = "Thing shape or template name", baseType = "STRING") String entityName,
                                             @BrilabexServiceParameter(name = "entityType", description = "ThingShape or ThingTemplate", baseType = "STRING") String entityType,
                                             @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                             @BrilabexServiceParameter(name = "permissions", description = "Resource permissions", baseType = "INFOTABLE", aspects = {"dataShape:RunTimePermissions"}) InfoTable permissions
    ) throws Exception {
        // The entity type is checked before any thing is changed.
        updateThingPermission(permissions, PermissionChange.Set, getTemplateOrShape(entityName, entityType), query);
    }

}
