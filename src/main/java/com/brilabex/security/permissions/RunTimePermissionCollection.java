package com.brilabex.security.permissions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class RunTimePermissionCollection
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class RunTimePermissionCollection implements IDiffableObject, Cloneable {

    // Maps each resource name to its assigned permissions; the key "*" is the wildcard resource
    // that the checks below consult for every resource.
    private ResourcePermissionCollection _resourcePermissionCollection = new ResourcePermissionCollection();

    // JSON form used when the collection holds no resources: a wildcard resource with empty permission lists
    JSONArray EMPTY_RUNTIME_PERMISSION_ARRAY = new JSONArray()
            .put(new JSONObject().put("EventSubscribe", new JSONArray()).put("PropertyWrite", new JSONArray())
            .put("PropertyRead", new JSONArray()).put("ServiceInvoke", new JSONArray()).put("resourceName", "*")
            .put("EventInvoke", new JSONArray()));

    // Checks in a fixed order: the entity's own context, then the runtime permissions for the
    // entity reference, then one retry as the system user if the call is programmatic. Any step
    // returning true grants access.
    public static boolean checkEntityPermissions(EntityReference entityReference, IRunTimeSecurable entity,
                                                 PermissionTypes permission, String resourceName, SecurityContext context, boolean isProgrammatic) throws Exception {

        //Entity should be checked against this concrete context
        if (AssignedPermissionMap.checkEntityContext(entity, context)) {
            return true;
        }

        RunTimePermissionCollection runTimePermissionCollection = AuthorizationManager.getInstance().getRunTimePermissionsForEntity(entityReference, false);
        if (checkResourceLevelPermissionsOnCollection(runTimePermissionCollection, resourceName, permission, context)) {
            return true;
        }

        // The retry passes isProgrammatic as false, so the recursion stops after one extra level.
        if (isProgrammatic && checkEntityPermissions(entityReference, entity, permission, resourceName,
                UserUtilities.getSystemUser().getSecurityContext(), false)) {
            return true;
        }
        return false;
    }

    // Same order as checkEntityPermissions, but it looks up the shape's permissions with the
    // instance flag set to true.
    public static boolean checkInstancePermissions(EntityReference shapeEntity, IRunTimeSecurable entity, PermissionTypes permission, String resourceName, SecurityContext context, boolean isProgrammatic) throws Exception {

        //Entity should be checked against this concrete context
        if (AssignedPermissionMap.checkEntityContext(entity, context)) {
            return true;
        }

        RunTimePermissionCollection runTimePermissionCollection = AuthorizationManager.getInstance().getRunTimePermissionsForEntity(shapeEntity, true);
        if (checkResourceLevelPermissionsOnCollection(runTimePermissionCollection, resourceName, permission, context)) {
            return true;
        }

        if (isProgrammatic && checkInstancePermissions(shapeEntity, entity, permission, resourceName,
                UserUtilities.getSystemUser().getSecurityContext(), false)) {
            return true;
        }
        return false;
    }

    // Same order as checkEntityPermissions, using the permissions held for the whole collection
    // type rather than for one entity.
    public static boolean checkCollectionPermissions(BrilabexRelationshipTypes collectionType, ISecurable entity,
                                                     PermissionTypes permission, String resourceName, SecurityContext context, boolean isProgrammatic) throws Exception {

        //Entity should be checked against this concrete context
        if (AssignedPermissionMap.checkEntityContext(entity, context)) {
            return true;
        }

        RunTimePermissionCollection runTimePermissionCollection = AuthorizationManager.getInstance().getRunTimePermissionsForEntityCollection(collectionType);
        if (checkResourceLevelPermissionsOnCollection(runTimePermissionCollection, resourceName, permission, context)) {
            return true;
        }

        if (isProgrammatic && checkCollectionPermissions(collectionType, entity, permission, resourceName,
                UserUtilities.getSystemUser().getSecurityContext(), false)) {
            return true;
        }
        return false;
    }

    // A null collection, or a resource with no entry, simply grants nothing. A false result for
    // the named resource does not stop the "*" entry from granting, because the two results are
    // ORed.
    private static boolean checkResourceLevelPermissionsOnCollection(RunTimePermissionCollection runtimePermissionCollection, String resourceName, PermissionTypes permission, SecurityContext context) throws Exception {
        ResourcePermissionCollection resourcePermissionCollection = (runtimePermissionCollection == null ? null
                : runtimePermissionCollection.getResourcePermissionCollection());

        AssignedPermissionMap _resourcePermissions = ((resourcePermissionCollection == null) ? null
                : resourcePermissionCollection.get(resourceName));
        if (_resourcePermissions != null
                && checkAssignedPermissionCollectionPermission(
                _resourcePermissions.getAssignedPermissionCollection(permission), context)) {
            return true;
        }

        // Now check the wildcard resource "*", which applies to every resource
        _resourcePermissions = (resourcePermissionCollection == null ? null : resourcePermissionCollection.get("*"));
        if (_resourcePermissions != null
                && checkAssignedPermissionCollectionPermission(
                _resourcePermissions.getAssignedPermissionCollection(permission), context)) {
            return true;
        }

        return false;

    }

    /**
     * Performs the permission check given an APC and a context.
     * If the APC is null or the APC check fails, then the method will return false.
     *
     * @param apc     the APC to check the context against.
     * @param context the context to check against the APC.
     * @return true if the APC is found and the context matches the APC principals, false otherwise.
     * @throws Exception thrown when an error occurs validating a user.
     */
    private static boolean checkAssignedPermissionCollectionPermission(AssignedPermissionCollection apc,
                                                                       SecurityContext context) throws Exception {
        // A null APC counts as not permitted rather than throwing.
        if (apc != null && apc.checkPermissions(context)) {
            return true;
        }
        return false;
    }

    /**
     * Merges the input RunTimePermissionCollection into this instance of the RunTimePermissionCollection.
     *
     * @param permissions the permissions to merge into this instance.
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void mergePermissions(RunTimePermissionCollection permissions) {
        // Walks only the incoming collection's resources. Resources present only here are left
        // untouched. A null argument throws.
        for (String resourceName : permissions.getResourcePermissionCollection()
                .keySet()) {

            AssignedPermissionMap resourcePermissions = permissions.getResourcePermissions(resourceName);
            AssignedPermissionMap existingResourcePermissions = getResourcePermissions(resourceName);

            // If the matching resource exists, merge the two sets of resource
            // permissions together by using the assigned permission map.
            if (existingResourcePermissions != null) {
                // Modifies this collection's existing map in place.
                existingResourcePermissions.mergePermissions(resourcePermissions);
            }
            // Otherwise, just add the resource permission in
            else {
                // Stores the incoming map object itself, so afterwards both collections hold the
                // same AssignedPermissionMap for this resource. Later edits through either one
                // show up in both.
                getResourcePermissionCollection().put(resourceName, resourcePermissions);
            }
        }
    }

    /**
     * Checks permissions with respect to an entity for the particular permission type
     * and the resource targeted by the permission
     *
     * @param entity            the target entity
     * @param permission        the permission
     * @param resourceName      the name of the resource targeted by the permission
     * @param context           the security context to check permissions against
     * @param isProgrammatic    true if this is a programmatic invocation
     * @return                  true if the operation may proceed
     * @throws Exception        if the operation fails
     */
    @Deprecated
    public boolean checkPermissions(IRunTimeSecurable entity, PermissionTypes permission, String resourceName, SecurityContext context, boolean isProgrammatic) throws Exception {

        // entity should be checked against this concrete context
        if (AssignedPermissionMap.checkEntityContext(entity, context)) {
            return true;
        }

        // Same lookup order as the static checks: named resource first, then "*", then the
        // system-user retry.
        AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);
        if (_resourcePermissions != null
                && _resourcePermissions.checkPermissions(entity, permission, context, isProgrammatic)) {
            return true;
        }

        // Now check the wildcard resource "*", which applies to every resource
        _resourcePermissions = _resourcePermissionCollection.get("*");
        if (_resourcePermissions != null
                && _resourcePermissions.checkPermissions(entity, permission, context, isProgrammatic)) {
            return true;
        }

        if (isProgrammatic && checkPermissions(entity, permission, resourceName,
                UserUtilities.getSystemUser().getSecurityContext(), false)) {
            return true;
        }
        return false;

    }

    public AssignedPermissionMap getResourcePermissions(String resourceName) {
        return _resourcePermissionCollection.get(resourceName);
    }

    public ResourcePermissionCollection getResourcePermissionCollection() {
        return _resourcePermissionCollection;
    }

    // Never returns null. When the resource or type is absent, it returns a new empty collection
    // that is not attached to this object, so adding to it changes nothing here.
    public AssignedPermissionCollection getAssignedPermissionCollection(PermissionTypes permissionType,
                                                                        String resourceName) {
        AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);
        if (_resourcePermissions != null) {
            AssignedPermissionCollection permissions = _resourcePermissions
                    .getAssignedPermissionCollection(permissionType);
            if (permissions != null)
                return permissions;
            else
                return new AssignedPermissionCollection();
        } else
            return new AssignedPermissionCollection();
    }

    /**
     * Add permissions for a resource.
     *
     * @param permissionType the general permission type
     * @param resourceName   the resource name
     * @param permission     the permission to add
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addPermission(PermissionTypes permissionType, String resourceName, Permission permission) {

        // Creates the resource entry on first use, always as a RunTimeResourcePermissions.
        AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);
        if (_resourcePermissions == null) {
            _resourcePermissions = new RunTimeResourcePermissions();
            _resourcePermissionCollection.put(resourceName, _resourcePermissions);
        }

        _resourcePermissions.addPermission(permissionType, permission);

    }

    /**
     * Delete permissions for a resource.
     *
     * @param permissionType the general permission type
     * @param resourceName   the resource name
     * @param permission     the permission to delete
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void deletePermission(PermissionTypes permissionType, String resourceName, Permission permission) {
        AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);

        // Deleting from an unknown resource does nothing and does not create an entry.
        if (_resourcePermissions != null) {
            _resourcePermissions.deletePermission(permissionType, permission);
        }
    }

    /**
     * Delete the permissions for a given resource and permission type.
     *
     * @param permissionType the general permission type
     * @param resourceName   the resource name
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void deleteAllPermissions(PermissionTypes permissionType, String resourceName) {

        AssignedPermissionMap _resourcePermissions = _resourcePermissionCollection.get(resourceName);

        if (_resourcePermissions != null) {
            _resourcePermissions.deleteAllPermissions(permissionType);
        }

    }

    /**
     * Checks for the existence of a principal across all resources in the runtime permissions
     *
     * @param principal ER representing the potential principal to search for
     * @return true if the principal is part of the permissions for any resource in this collection
     */
    public boolean containsPrincipal(EntityReference principal) {
        // Returns true if any resource's map reports the principal.
        return (_resourcePermissionCollection==null)? false :
                _resourcePermissionCollection.values().stream().anyMatch(apm -> apm.containsPrincipal(principal));
    }

    // Totals the principal entries over every resource and permission type. For example, "*" with
    // two PropertyRead principals and one ServiceInvoke principal gives 3.
    public int countPermissionsInCollection() {
        return getResourcePermissionCollection().values().stream()
                .mapToInt(r -> r.getPermissions().values().stream().mapToInt(HashMap::size).sum())
                .sum();
    }

    // Produces one row per resource, permission type and principal. Any exception makes this
    // return null instead of a partial table, so callers must handle null.
    public InfoTable toInfoTable() {

        try {

            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.RunTimePermissions);

            for (String resourceName : _resourcePermissionCollection.keySet()) {

                AssignedPermissionMap resourcePermissions = _resourcePermissionCollection.get(resourceName);

                for (PermissionTypes permission : resourcePermissions.getPermissions().keySet()) {
                    String permissionName = permission.name();

                    AssignedPermissionCollection principals = resourcePermissions.getAssignedPermissionCollection(permission);

                    for (Permission assignedPermission : principals.values()) {
                        ValueCollection values = new ValueCollection();
                        values.put("resourceName", new StringPrimitive(resourceName));
                        values.put("permissionName", new StringPrimitive(permissionName));
                        values.put("name", new StringPrimitive(assignedPermission.getPrincipal().getName()));
                        values.put("type", new StringPrimitive(assignedPermission.getPrincipal().getType().name()));
                        values.put("isPermitted", new BooleanPrimitive(assignedPermission.isPermitted()));
                        it.addRow(values);
                    }
                }
            }
            return it;
        } catch (Exception ex) {
            return null;
        }

    }

    // getElementsByTagName searches all descendants, not only direct children. Permission types
    // outside RUNTIME_PERMISSIONS are ignored.
    public static RunTimePermissionCollection fromXML(Element element) throws Exception {

        RunTimePermissionCollection permissions = new RunTimePermissionCollection();

        // now get all resource permissions
        NodeList nlPermissions = element.getElementsByTagName(BrilabexRelationshipTypes.Permissions.name());

        // loop through each resource permission of this type
        for (int i = 0; i < nlPermissions.getLength(); i++) {

            Element ePermission = (Element) nlPermissions.item(i);
            String resourceName = ePermission.getAttribute("resourceName");

            // now loop through the permission types
            for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {

                // now get permission type
                NodeList nlSubPermissions = ePermission.getElementsByTagName(permissionType.name());
                if (nlSubPermissions.getLength() > 0) {

                    // Only the first element of each permission type inside a Permissions element
                    // is read; any further ones are skipped.
                    Element eSubPermissions = (Element) nlSubPermissions.item(0);

                    // now get all subjects
                    NodeList nlSubjects = eSubPermissions
                            .getElementsByTagName(BrilabexRelationshipTypes.Principal.name());

                    // loop through each subjects
                    for (int j = 0; j < nlSubjects.getLength(); j++) {

                        Element eSubject = (Element) nlSubjects.item(j);
                        Permission permission = Permission.fromXML(eSubject);
                        // Goes through addPermission, so repeated Permissions elements for one
                        // resource accumulate into the same entry.
                        permissions.addPermission(permissionType, resourceName, permission);

                    }
                }
            }
        }

        return permissions;
    }

    // Writes an element for every runtime permission type, even an empty one. Resources follow the
    // map's iteration order.
    public Element toXML(Document doc, String name) throws Exception {

        Element eRoot = doc.createElement(name);

        for (String resourceName : getResourcePermissionCollection().keySet()) {

            AssignedPermissionMap resourcePermissions = getResourcePermissions(resourceName);

            Element ePermissions = doc.createElement(BrilabexRelationshipTypes.Permissions.name());
            ePermissions.setAttribute("resourceName", resourceName);

            for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {

                Element ePermissionType = doc.createElement(permissionType.name());
                AssignedPermissionCollection permissions = resourcePermissions
                        .getAssignedPermissionCollection(permissionType);

                if (permissions != null) {

                    // sort all permissions
                    ArrayList<String> keys = new ArrayList<String>(permissions.keySet());
                    // Sorting keys case-insensitively makes the principal order in the XML stable
                    // across runs.
                    Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());

                    for (String key : keys) {

                        Permission permission = permissions.get(key);
                        Element ePermission = permission.toXML(doc, BrilabexRelationshipTypes.Principal.name());
                        ePermissionType.appendChild(ePermission);
                    }
                }

                ePermissions.appendChild(ePermissionType);

            }

            eRoot.appendChild(ePermissions);
        }

        return eRoot;

    }

    /**
     * Serialize this instance to JSON.
     *
     * @return the JSON representation of this instance.
     * @throws Exception thrown when an error occurs with processing the JSON.
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = new JSONObject();

        // An empty collection is serialized as a wildcard resource with empty permission lists
        // rather than an empty array.
        Set<String> resourcePermissionCollection = getResourcePermissionCollection().keySet();

        JSONArray jsonPermissions;

        if (resourcePermissionCollection.isEmpty()) {
            // The returned JSON holds this instance's own array object, not a copy. Changing that
            // array through the result changes what later calls on this instance return.
            jsonPermissions = EMPTY_RUNTIME_PERMISSION_ARRAY;
        } else {
            // Unlike toXML, principals here follow the collection's iteration order and are not
            // sorted.
            jsonPermissions = createJSONPermissionArray(resourcePermissionCollection);
        }

        return jsonObject.put("permissions", jsonPermissions);
    }

    @NotNull
    private JSONArray createJSONPermissionArray(Set<String> resourcePermissionCollection) throws Exception {
        JSONArray jsonPermissions = new JSONArray();

        for (String resourceName : resourcePermissionCollection) {
            AssignedPermissionMap resourcePermissions = getResourcePermissions(resourceName);

            JSONObject jsonResourcePermissions = JSONUtilities.createJSON();
            jsonResourcePermissions.put("resourceName", resourceName);

            for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
                JSONArray jsonDetailedPermissions = JSONUtilities.createJSONArray();
                AssignedPermissionCollection permissions = resourcePermissions.getAssignedPermissionCollection(permissionType);

                if (permissions != null) {
                    for (Permission permission : permissions.values()) {
                        JSONObject jsonPermission = permission.toJSON();
                        jsonDetailedPermissions.put(jsonPermission);
                    }
                }

                jsonResourcePermissions.put(permissionType.name(), jsonDetailedPermissions);
            }

            jsonPermissions.put(jsonResourcePermissions);
        }
        return jsonPermissions;
    }

    /**
     * Deserialize a RunTimePermissionCollection object from JSON.
     *
     * @param jsonObject the JSONObject to deserialize.
     * @return the deserialized RunTimePermissionCollection object.
     * @throws Exception thrown when an error occurs deserializing the object from JSON.
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static RunTimePermissionCollection fromJSON(JSONObject jsonObject) throws Exception {
        // A missing "permissions" array yields an empty collection. Each entry must have a
        // "resourceName" string, or getString throws. The empty form from toJSON ("*" with empty
        // lists) adds no permissions, so it reads back as an empty collection again.
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();

        // Get the root permissions JSONArray.
        JSONArray jsonPermissions = jsonObject.optJSONArray("permissions");

        if (jsonPermissions != null) {
            // Loop through all elements in the permissions array.
            int nRows = jsonPermissions.length();
            for (int rowNo = 0; rowNo < nRows; rowNo++) {
                JSONObject jsonPermission = jsonPermissions.getJSONObject(rowNo);
                String resourceName = jsonPermission.getString("resourceName");

                // Iterate through the runtime permission types.
                for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
                    // A missing permission-type array is skipped rather than treated as an error.
                    JSONArray jsonDetailedPermissions = jsonPermission.optJSONArray(permissionType.name());

                    if (jsonDetailedPermissions != null) {
                        // Iterate through all detailed permissions.
                        int nPermissions = jsonDetailedPermissions.length();
                        for (int permissionNo = 0; permissionNo < nPermissions; permissionNo++) {
                            JSONObject jsonDetailedPermission = jsonDetailedPermissions.getJSONObject(permissionNo);
                            Permission permission = Permission.fromJSON(jsonDetailedPermission);
                            permissions.addPermission(permissionType, resourceName, permission);
                        }
                    }
                }
            }
        }

        return permissions;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {

        DifferenceCollection difference = new DifferenceCollection();

        // Comparing against any other type yields an empty, no-difference result.
        if( other instanceof RunTimePermissionCollection) {

            RunTimePermissionCollection otherCollection = (RunTimePermissionCollection) other;

            // Union the resource names from both sides
            Set<String> resourceNames = new HashSet<>(getResourcePermissionCollection().keySet());
            resourceNames.addAll(otherCollection.getResourcePermissionCollection().keySet());

            for (String resourceName : resourceNames) {

                // Get each set of resources, defaulting to an empty set for the resource if the resource does
                // not exist on a side.
                AssignedPermissionMap otherResourcePermissions = otherCollection.getResourcePermissions(resourceName);
                AssignedPermissionMap existingResourcePermissions = getResourcePermissions(resourceName);

                // A resource missing on one side is compared against an empty map, so all of its
                // permissions show up as differences.
                if( otherResourcePermissions == null ) {
                    otherResourcePermissions = new AssignedPermissionMap();
                }

                if( existingResourcePermissions == null ) {
                    existingResourcePermissions = new AssignedPermissionMap();
                }

                DifferenceCollection resourceDifference = existingResourcePermissions.getDifferences(otherResourcePermissions);

                // If there is a difference, update the name to include which resource we were comparing.
                for(Difference resourceDiff : resourceDifference) {
                    // Appends ":" and the resource name. A difference named N for resource "*"
                    // becomes "N:*", which keeps entries from different resources apart.
                    resourceDiff.getDiffObject().setName(resourceDiff.getDiffObject().getName() + ":" + resourceName);
                    difference.add(resourceDiff);
                }
            }
        }

        return difference;
    }

    @Override
    public RunTimePermissionCollection clone() {
        RunTimePermissionCollection clone = new RunTimePermissionCollection();
        // Rebuilds every entry through addPermission instead of sharing this object's maps. As a
        // result, each resource map in the clone is a RunTimeResourcePermissions, and a resource
        // whose map holds no permissions at all does not appear in the clone.
        this._resourcePermissionCollection.entrySet().stream().forEach(
                resourceEntry      -> resourceEntry.getValue().getPermissions().entrySet().stream().forEach(
                        apcEntry     -> apcEntry.getValue().values().forEach(
                                perm           -> clone.addPermission(apcEntry.getKey(), resourceEntry.getKey(), perm))));
        return clone;
    }
}
