package com.brilabex.security.permissions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Entries are keyed by the principal's toString(), as AssignedPermissionMap.addPermission puts
 * them, so each principal has at most one allow or deny here.
 */
@SuppressWarnings("serial")
public final class AssignedPermissionCollection extends HashMap<String, Permission>  {
    

    /**
     * Default constructor for AssignedPermissionCollection. The default initial capacity of
     * HashMap will be used.
     */
    public AssignedPermissionCollection() {
        super();
    }

    /**
     * Constructor for AssignedPermissionCollection with explicitly set initial capacity
     *
     * @param initialCapacity the initial capacity of the HashMap
     */
    public AssignedPermissionCollection(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Check each permission in a collection to determine if the current user is authorized
     * 
     * @param context the context of the current user whose permissions are being checked
     * 
     * @return true if an explicit allow exists for the current user or for a group to which
     * the current user belongs, false if not
     * 
     * @throws Exception if an explicit deny exists for the current user or for a group to which
     * the current user belongs
     */
    public boolean checkPermissions(SecurityContext context) throws Exception {
        Iterator<Permission> p1, p2;

        /*
         * First check to see if any explicit deny exists. If there is an explicit deny, AccessDenied(UnAuthorizedAccess 401) should show up.
         */
        p1 = this.values().iterator();
        // The deny pass must finish before any allow is looked at. A deny for the user or any of
        // their groups then wins even when an allow also matches. Merging the two loops would let
        // HashMap iteration order decide the outcome.
        while (p1.hasNext()) {
            Permission perm = p1.next();
            if (!perm.isPermitted()) {
                // Only User and Group principals count in either pass; any other principal type is
                // ignored.
                if (perm.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
                    if (perm.getPrincipal().matches(context)) {
                        // Throws rather than returning false so callers can tell an explicit deny
                        // from "no grant". An empty collection reaches neither throw nor return
                        // true and gives false.
                        throw new InvalidRequestException("Access Denied ", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
                    }
                }
                else if (perm.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.Group) {
                    if (context.getGroups().containsMember(perm.getPrincipal())) {
                        throw new InvalidRequestException("Access Denied ", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
                    }
                }
            }
        }

        /*
         * Second check to see is there exists an explicit or implied allow? If there is a way it is allowed then return true
         */
        p2 = this.values().iterator();
        while (p2.hasNext()) {
            Permission perm = p2.next();
            if (perm.isPermitted()) {
                if (perm.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
                    if (perm.getPrincipal().matches(context)) {
                        return true;
                    }
                }
                else if (perm.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.Group) {
                    if (context.getGroups().containsMember(perm.getPrincipal())) {
                        return true;
                    }
                }
            }
        }
        
        /*
         * if there wasn't allow explicit or implied at this point then default to un-authorized
         */

        return false;
    }
    
    /**
     * Builds one row per permission with name, type and isPermitted columns in the Permissions
     * data shape. An empty collection gives an empty table. Any exception gives null rather than a
     * partial table, so callers must check for null.
     */
    public InfoTable toInfoTable() {
        
        InfoTable it;
        try {
            it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Permissions);
        
            for (Permission assignedPermission : this.values()) {
                
                ValueCollection values = new ValueCollection();
                values.put("name",new StringPrimitive(assignedPermission.getPrincipal().getName()));
                values.put("type",new StringPrimitive(assignedPermission.getPrincipal().getType().name()));
                values.put("isPermitted",new BooleanPrimitive(assignedPermission.isPermitted()));
        
                it.addRow(values);
            }
        } catch (Exception ex) {
            return null;
        }
        
        return it;
    }

}
