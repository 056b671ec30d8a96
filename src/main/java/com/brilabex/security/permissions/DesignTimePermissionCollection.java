/*
 * Stores, for each design-time permission type, an AssignedPermissionCollection of principal
 * grants, and uses stored collections to decide design-time access to entities, instances and
 * relationship collections. The three static checks share one path. A true checkEntityContext
 * result grants at once. Otherwise they fetch the stored collection from AuthorizationManager and
 * test the caller's SecurityContext against the entry for the requested type. A programmatic
 * caller that is still refused gets one retry as the system user. Serialisation to and from XML
 * and JSON writes one group per type of Principal entries built by Permission, and clone rebuilds
 * a copy by re-adding each permission.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@BrilabexExtensionApiClass (since={6,6}, canInstantiate=true)
public class DesignTimePermissionCollection extends AssignedPermissionMap implements Cloneable
{
    // Seeds an empty AssignedPermissionCollection for every type in DESIGNTIME_PERMISSIONS, so
    // each design-time type has a map entry before any permission is added.
    public DesignTimePermissionCollection() 
    {
        for (PermissionTypes permission : PermissionTypes.DESIGNTIME_PERMISSIONS) 
            getPermissions().put(permission, new AssignedPermissionCollection());
    }

    /**
     * Check permissions for a given security context
     * 
     * @param entityReference
     * @param entity
     * @param permission
     * @param context
     * @param isProgrammatic
     * @throws Exception
     */
    public static boolean checkEntityPermissions(EntityReference entityReference, ISecurable entity, PermissionTypes permission, SecurityContext context, boolean isProgrammatic) throws Exception 
    {
        // A true result grants access without consulting stored permissions, and it also wins
        // before the system-user retry.
        if (checkEntityContext(entity, context)) 
            return true;

        // Looks up the entity's design-time permissions with the flag false;
        // checkInstancePermissions makes the same lookup with true for the shape entity.
        DesignTimePermissionCollection permissionCollection = AuthorizationManager.getInstance().getDesignTimePermissionsForEntity(entityReference, false);
        // A missing collection and a missing entry for the type both leave permissions null, so
        // the context test is skipped and only the programmatic retry can still grant.
        AssignedPermissionCollection permissions = permissionCollection == null ? null : permissionCollection.getAssignedPermissionCollection(permission);

        if (permissions != null) 
        {
            // A failed context test does not deny outright; control falls through to the
            // programmatic retry.
            if (permissions.checkPermissions(context)) 
                return true;
        }
        
        // If programmatic, we can try again as System context
        if (isProgrammatic && checkEntityPermissions(entityReference, entity, permission, UserUtilities.getSystemUser().getSecurityContext(), false))
            return true;

        // Reached when nothing granted access. The retry passes isProgrammatic as false, so the
        // recursion goes at most one level deep.
        return false;
    }
    
    /**
     * Check instance permissions for a given security context
     * 
     * @param shapeEntity
     * @param entity
     * @param permission
     * @param context
     * @param isProgrammatic
     * @throws Exception
     */
    public static boolean checkInstancePermissions(EntityReference shapeEntity, ISecurable entity, PermissionTypes permission, SecurityContext context, boolean isProgrammatic) throws Exception 
    {
        // Same short-circuit as checkEntityPermissions; what follows differs only in the lookup.
        if (checkEntityContext(entity, context)) 
            return true;

        // The flag true selects the instance design-time permissions of the shape entity rather
        // than the entity's own.
        DesignTimePermissionCollection permissionCollection = AuthorizationManager.getInstance().getDesignTimePermissionsForEntity(shapeEntity, true);
        AssignedPermissionCollection permissions = permissionCollection == null ? null : permissionCollection.getAssignedPermissionCollection(permission);
        if (permissions != null) 
        {
            if (permissions.checkPermissions(context)) 
                return true;
        }
        // If programmatic, we can try again as System context
        if (isProgrammatic && checkInstancePermissions(shapeEntity, entity, permission, UserUtilities.getSystemUser().getSecurityContext(), false)) 
            return true;
        
        // Denied after the stored permissions and any system-user retry both failed.
        return false;
    }
    
    /**
     * Check collection permissions for a given security context
     * 
     * @param collectionType
     * @param entity
     * @param permission
     * @param context
     * @param isProgrammatic
     * @throws Exception
     */
    public static boolean checkCollectionPermissions(RelationshipTypes.BrilabexRelationshipTypes collectionType, ISecurable entity, PermissionTypes permission, SecurityContext context, boolean isProgrammatic) throws Exception 
    {
        // Same short-circuit as the other two checks.
        if (checkEntityContext(entity, context)) 
            return true;

        // Permissions here are keyed by relationship type, not by an entity reference.
        DesignTimePermissionCollection permissionCollection = AuthorizationManager.getInstance().getDesignTimePermissionsForEntityCollection(collectionType);
        AssignedPermissionCollection permissions = permissionCollection == null ? null : permissionCollection.getAssignedPermissionCollection(permission);
        if (permissions != null) 
        {
            if (permissions.checkPermissions(context)) 
                return true;
        }
        // If programmatic, we can try again as System context
        if (isProgrammatic && checkCollectionPermissions(collectionType, entity, permission, UserUtilities.getSystemUser().getSecurityContext(), false)) 
            return true;
        
        // Denied after the one-level system-user retry also failed.
        return false;
    }

    // Delegates to AssignedPermissionMap's merge; this overload only narrows the argument to
    // another design-time collection.
    @BrilabexExtensionApiMethod (since={6,6})
    public void mergePermissions(DesignTimePermissionCollection permissions) 
    {
        super.mergePermissions(permissions);
    }

    // Reads, for each design-time type, every descendant element named after that type and every
    // Principal element beneath it. Several same-named elements all add to the one type. Types
    // with no element keep their empty seeded collection. For example, an element holding one type
    // element with two Principal children yields two permissions for that type.
    public static DesignTimePermissionCollection fromXML(Element element) throws Exception 
    {
        PermissionTypes permissionType;
        Element ePermissions;
        Permission permission;
        NodeList nlPrincipals;
        Element ePrincipal;
        int i;
        int j;

        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        NodeList nlPermissions;
        for( PermissionTypes designTimePermissionType : PermissionTypes.DESIGNTIME_PERMISSIONS )
        {
            permissionType = designTimePermissionType;
            // The tag is the enum constant's name(), so renaming a constant changes the XML format
            // that fromXML and toXML agree on.
            nlPermissions = element.getElementsByTagName(permissionType.name());
            for (i = 0; i < nlPermissions.getLength(); i++) 
            {
                ePermissions = (Element) nlPermissions.item(i);
                nlPrincipals = ePermissions.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Principal.name());
                for (j = 0; j < nlPrincipals.getLength(); j++) 
                {
                    ePrincipal = (Element) nlPrincipals.item(j);
                    permission = Permission.fromXML(ePrincipal);
                    permissions.addPermission(permissionType, permission);
                }
            }
        }
        return permissions;
    }

    // Writes one child per design-time type, even an empty one, so fromXML sees the same shape it
    // reads.
    public Element toXML(Document doc, String name) throws Exception 
    {
        Element ePermission;
        PermissionTypes permissionType;
        AssignedPermissionCollection permissions;
        Element ePermissions;
        ArrayList<String> keys;
        Permission permission;
        Element eRoot = doc.createElement(name);
        for( PermissionTypes designTimePermissionType : PermissionTypes.DESIGNTIME_PERMISSIONS )
        {
            permissionType = designTimePermissionType;
            ePermissions = doc.createElement(permissionType.name());
            permissions = getAssignedPermissionCollection(permissionType);
            if (permissions != null) 
            {
                // Sort keys case-insensitively
                keys = new ArrayList<String>(permissions.keySet());
                // Sorting gives stable output whatever the map's iteration order; keys "bob" and
                // "Alice" are written as Alice, then bob.
                Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());

                for (String key : keys) 
                {
                    permission = permissions.get(key);
                    // Each entry becomes a Principal element, the tag fromXML looks for.
                    ePermission = permission.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Principal.name());
                    ePermissions.appendChild(ePermission);
                }
            }
            eRoot.appendChild(ePermissions);
        }
        return eRoot;
    }
    
    // Every design-time type gets an array property, empty if it has no permissions; unlike toXML,
    // the order follows values() with no sorting.
    @BrilabexExtensionApiMethod (since={6,6})
    public JSONObject toJSON() throws Exception 
    {
        JSONObject jsonObject = JSONUtilities.createJSON();
        for( PermissionTypes designTimePermissionType : PermissionTypes.DESIGNTIME_PERMISSIONS )
        {
            PermissionTypes permissionType = designTimePermissionType;
            JSONArray jsonPermissions = JSONUtilities.createJSONArray();
            AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
            if (permissions != null) 
            {
                for (Permission permission : permissions.values()) 
                {
                    JSONObject jsonPermission = permission.toJSON();
                    jsonPermissions.put(jsonPermission);
                }
            }
            jsonObject.put(permissionType.name(), jsonPermissions);
        }
        return jsonObject;
    }
    
    // optJSONArray gives null for a missing or non-array property, so that type is skipped.
    // getJSONObject throws if an array item is not an object.
    @BrilabexExtensionApiMethod (since={6,6})
    public static DesignTimePermissionCollection fromJSON(JSONObject jsonObject) throws Exception 
    {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        for( PermissionTypes designTimePermissionType : PermissionTypes.DESIGNTIME_PERMISSIONS )
        {
            PermissionTypes permissionType = designTimePermissionType;
            JSONArray jsonPermissions = jsonObject.optJSONArray(permissionType.name());
            if (jsonPermissions != null) 
            {
                int nPermissions = jsonPermissions.length();
                for (int permissionNo = 0; permissionNo < nPermissions; permissionNo++) 
                {
                    JSONObject jsonPermission = jsonPermissions.getJSONObject(permissionNo);
                    Permission permission = Permission.fromJSON(jsonPermission);
                    permissions.addPermission(permissionType, permission);
                }
            }
        }
        return permissions;
    }

    // The clone starts from its own freshly seeded collections; each stored permission is then
    // re-added under its type through addPermission.
    @Override
    public DesignTimePermissionCollection clone() 
    {
        DesignTimePermissionCollection clone = new DesignTimePermissionCollection();
        EnumMap<PermissionTypes, AssignedPermissionCollection> permissions = getPermissions();
        if(permissions != null) 
            permissions.entrySet().stream().forEach(entry -> entry.getValue().values().forEach(perm -> clone.addPermission(entry.getKey(), perm)));
        
        return clone;
    }
    
}
