package com.brilabex.security.permissions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.utils.ThreadSafeLazyInitializer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents a set of permissions for allowed principals.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class AssignedPermissionMap implements IDiffableObject {

	/**
	 * 
	 * Test the context and the entity and determine if the user is one of the special users who should not be checked
	 * e.g. SYSTEM, administrator or the owner of the entity
	 * 
	 * @param entity the entity we are checking - can be NULL for external resources
	 * @param context the context of the user
	 * @return true if we should stop processing further checks - false if we should continue processing permissions
	 * 
	 * @throws InvalidRequestException if no security context is available
	 */
	static boolean checkEntityContext(ISecurable entity, SecurityContext context) throws InvalidRequestException {

		// Checked before the shortcuts below, so a missing context is a BAD_REQUEST error, not a
		// silent deny.
		if (context == null) {
			throw new InvalidRequestException("No Security Context Was Available", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// don't check anything inside the superuser context
		if (context.isSuperUserContext()) {
			return true;
		}

		// The entity may be null for external resources. Only the superuser and
		// administrative-account checks then apply.
		if (entity != null) {
			// the owner or administrator can do anything
			if (entity.isOwner(context)) {
				return true;
			}
		}

		// Each true here skips the permission collections entirely, so explicit denies never apply
		// to the superuser context, the owner or an administrative account.
		if (context.isAdministrativeAccount()) {
			return true;
		}

		return false;
	}
	
	/**
     * Merges the permissions of the provided AssignedPermissionMap into this one. 
     * In the case of a collision between a permission that already exists here
     * and it exists in the provided map, the one from the provided map replaces it.
     * 
     * @param permissions - permissions to merge into this map
     */
    public void mergePermissions(AssignedPermissionMap permissions) {
        
        // Walks only the types present in the source map; types only in this map are left
        // untouched. Within a type, a source entry replaces one here with the same principal key.
        // Calling getPermissions() on the source creates its map if it had none.
        for (PermissionTypes permissionType : permissions.getPermissions().keySet()) {
            
            AssignedPermissionCollection permissionList = permissions.getAssignedPermissionCollection(permissionType);
            if (permissionList != null) {
                for (Permission permission : permissionList.values()) {
                    this.addPermission(permissionType, permission);
                }
            }
        }
    }

  /**
   * Map of permission type to the collection of permissions assigned for that type, lazily created
   */
  private volatile EnumMap<PermissionTypes, AssignedPermissionCollection> _permissions;

  /**
   * Get the permissions as a map from the permission type to the collection of assigned permissions,
   * creating the map if it does not exist yet
   * 
   * @return permissions map
   */
  public EnumMap<PermissionTypes, AssignedPermissionCollection> getPermissions() {
      // Lazy creation goes through ThreadSafeLazyInitializer with this object as the lock. The
      // field is volatile so code reading _permissions directly sees either null or a fully built
      // map. Read-only methods read the field directly so that querying never allocates the map.
      return ThreadSafeLazyInitializer.get(
          () -> _permissions,
          () -> new EnumMap<>(PermissionTypes.class),
          lazySetPerms -> _permissions = lazySetPerms,
          this);
  }

  /**
   * Initialize the permissions map with empty assigned permissions for run time permissions only
   * 
   * @return permission mapping with empty values
   */
  public static AssignedPermissionMap createRunTimePermissionMap() {

    // Create new permission map with all permission keys and empty arrays for the values
    AssignedPermissionMap permissionMap = new AssignedPermissionMap();

    // Only runtime types get an empty collection. Other types stay absent, and
    // getAssignedPermissionCollection returns null for them until addPermission creates one.
    for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
      permissionMap.getPermissions().put(permissionType, new AssignedPermissionCollection());
    }
    
    return permissionMap;
  }

  /**
   * Initialize the permission map with empty assigned permissions for design time permissions only
   * 
   * @return permission mapping with empty values
   */
  public static AssignedPermissionMap createDesignTimePermissionMap() {

    // Create new permission map with all permission keys and empty arrays for the values
    AssignedPermissionMap permissionMap = new AssignedPermissionMap();

    // Only design time types get an empty collection; the rest stay absent until added.
    for (PermissionTypes permissionType : PermissionTypes.DESIGNTIME_PERMISSIONS) {
      permissionMap.getPermissions().put(permissionType, new AssignedPermissionCollection());
    }

    return permissionMap;
  }

  /**
   * @deprecated  This method has been deprecated, use DesignTimePermissionCollection or RunTimePermissionCollection to check
   * permissions and VisibilityPermissionCollection to check visibility.
   * 
   * Check permissions for the entity passed against the permission passed. The method needs security context to perform this function.
   * 
   * @param entity the entity that checking permissions should be done on
   * @param permission permission to check
   * @param context context of the user checking permissions
   * @param isProgrammatic is it an internal request - if it is and not authorized then retry against the system context to see if that allows
   * 
   * @return true if authorized, false otherwise
   * 
   * @throws Exception if there is no security context or an explicit deny applies to the user
   */
  @Deprecated
  public boolean checkPermissions(ISecurable entity, PermissionTypes permission, SecurityContext context, boolean isProgrammatic) throws Exception {
      
      /* check to try and eliminate the need to check permissions. */
      if (checkEntityContext(entity,context)) return true;

      // Reads the field directly so a check never allocates the map. A missing map or a missing
      // type gives false, not an exception.
      AssignedPermissionCollection permissions = _permissions == null ? null : _permissions.get(permission);
      if (permissions != null) {

          // An explicit deny throws out of this call, so the system-user retry below is reached
          // only when nothing matched, never after a deny. The retry passes false, so it runs at
          // most once.
          if (permissions.checkPermissions(context)) {
              return true; // Successfully checked permissions - return
          }

          // If it failed and it is an internal call, retry using the system user
          if (isProgrammatic) {
              /* 
               * Check the permissions again via the 'system user' context - internal calls
               * must change the context to the system context and check again.
               */
              if (checkPermissions(entity, permission, UserUtilities.getSystemUser().getSecurityContext(), false /* prevents recursion */)) {
                  return true;
              }
          }

      }
      return false;
  }

  
  /**
   * Generate an exception depending on the permission
   * 
   * @param permission the type of permission to generate an exception for
   * 
   * @throws Exception always throws a failed authorization exception
   */
  public void generateSecurityException(PermissionTypes permission) throws Exception {
      // Always throws. The message carries the enum name, e.g. "Not authorized for " followed by
      // the permission name.
      throw new InvalidRequestException("Not authorized for " + permission.name(), RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
  } 

  /**
   * get all assigned permissions for the permission type
   * 
   * @param permission the permission to get assigned permissions for
   *
   * @return the assigned permissions for the type, or null if there are none
   */
  public AssignedPermissionCollection getAssignedPermissionCollection(PermissionTypes permission) {

      if (_permissions == null) {
          return null;
      }

      return _permissions.get(permission);
  }

  /**
   * Adds a permission for the specified permission type and principals
   * @param permissionType enumerated type of permission
   * @param permission principal for a permission to be added
   */
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void addPermission(PermissionTypes permissionType, Permission permission) {

    // Keyed by the principal's toString(), so a second permission for the same principal and type
    // replaces the first. An allow and a deny cannot coexist for one principal in one type.
    AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
      if (permissions == null)
      {
          permissions = new AssignedPermissionCollection();
          this.getPermissions().put(permissionType, permissions);
      }

      permissions.put(permission.getPrincipal().toString(), permission);
  }
  
  /**
   * Deletes a permission for the given permission type and principal
   * @param permissionType enumerated type of permission
   * @param permission the permission whose principal is removed
   */
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void deletePermission(PermissionTypes permissionType, Permission permission) {
    
    AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
    if (permissions != null) {
        // Only the principal's string key is used; the argument's isPermitted is ignored. Deleting
        // with an allow therefore also removes a stored deny for that principal.
        permissions.remove(permission.getPrincipal().toString());
    }
  }
  
  /**
   * Remove all of the assigned permissions for an assigned permission type
   * @param permissionType the permission type whose permissions are removed
   */
  @BrilabexExtensionApiMethod(since = {6, 6})
  public void deleteAllPermissions(PermissionTypes permissionType) {
    AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
    if (permissions != null) {
      // Empties the collection but keeps the type key in the map.
      permissions.clear();
    }
  }
  
  /**
   * Count the total number of permissions in AssignedPermissionCollection(s) held by this object
   * 
   * @return number of permissions stored in collections within this object
   */
  public int countPermissionsInCollection() {
    // getPermissions() creates the map if absent, so counting on a fresh object allocates it. An
    // empty map sums to 0.
    return getPermissions().values().stream().mapToInt(HashMap::size).sum();
  }
  
  
  // Like the per-collection table, with an extra permissionName column holding the enum name.
  // Gives null on any exception and an empty table when no map exists.
  public InfoTable toInfoTable() {
      
      InfoTable it;
      try {
          it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Permissions);
          
          if (_permissions != null) {
              for (PermissionTypes permission : _permissions.keySet()) {
          
                  String permissionName = permission.name();
                  AssignedPermissionCollection principals = this.getAssignedPermissionCollection(permission);

                  for (Permission assignedPermission : principals.values()) {
                      
                      ValueCollection values = new ValueCollection();
                      values.put("permissionName",new StringPrimitive(permissionName));
                      values.put("name",new StringPrimitive(assignedPermission.getPrincipal().getName()));
                      values.put("type",new StringPrimitive(assignedPermission.getPrincipal().getType().name()));
                      values.put("isPermitted",new BooleanPrimitive(assignedPermission.isPermitted()));
                      
                      it.addRow(values);
                  }
              }
          }
      } catch (Exception ex) {
          return null;
      }
      
      return it;
  }

  @Override
  public DifferenceCollection getDifferences(IDiffableObject other) {
    // Describes how to get from this map to other. Entries only here are REMOVE, entries only in
    // other are ADD, and a changed isPermitted is CHANGE with "true"/"false" as old and new. A
    // null or non-AssignedPermissionMap other yields an empty collection. getPermissions() creates
    // the map on both sides if absent.
    DifferenceCollection difference = new DifferenceCollection();
    // Check to see if we have the same type of object and null check
    if (other instanceof AssignedPermissionMap) {
      for (Map.Entry<PermissionTypes, AssignedPermissionCollection> entry : this.getPermissions().entrySet()) {
        PermissionTypes thisType = entry.getKey();
        AssignedPermissionCollection otherPermission = null;
        if (other != null) {
          otherPermission = ((AssignedPermissionMap) other).getPermissions().get(thisType);
        }
        
        // Other doesn't have any permissions of this type to compare check for removals
        if (otherPermission == null) {
          for (Map.Entry<String, Permission> permissionEntry : entry.getValue().entrySet()) {
            difference.add(new Difference(Difference.DiffType.REMOVE, Permission.class.getSimpleName(),
                new NamedDifferenceObject(thisType.toString(), permissionEntry.getValue().getPrincipal().toString(),
                    permissionEntry.getValue())));
          }
        } else {
          // Otherwise check the contents of that permission
          for (Map.Entry<String, Permission> permissionEntry : entry.getValue().entrySet()) {
            Permission thisPermission = permissionEntry.getValue();
            Permission thatPermission = otherPermission.get(permissionEntry.getKey());
            if (thatPermission == null) {
              difference.add(new Difference(Difference.DiffType.REMOVE, Permission.class.getSimpleName(),
                  new NamedDifferenceObject(thisType.toString(), thisPermission.getPrincipal().toString(), thisPermission)));
            } else {
              // If we have a permission we aren't always guaranteed that it is the same
              // as we can have different users with the same name
              
              if (!thisPermission.getPrincipal().matches(thatPermission.getPrincipal())) {
            
                  // Same key but a non-matching principal is reported as REMOVE plus ADD rather
                  // than CHANGE, so a consumer replaces the whole entry.
                  difference.add(new Difference(Difference.DiffType.REMOVE,Permission.class.getSimpleName(),new NamedDifferenceObject(thisType.toString(),thisPermission.getPrincipal().toString(),thisPermission)));
                  difference.add(new Difference(Difference.DiffType.ADD,Permission.class.getSimpleName(),new NamedDifferenceObject(thisType.toString(),thatPermission.getPrincipal().toString(),thatPermission)));
                  
              } else if (thisPermission.isPermitted() != thatPermission.isPermitted()) {
                difference.add(new Difference(Difference.DiffType.CHANGE, Permission.class.getSimpleName(),
                    new ChangeDifference(thisType.toString(), thisPermission.getPrincipal().toString(),
                        Boolean.toString(thisPermission.isPermitted()), Boolean.toString(thatPermission.isPermitted()))));
              }
            }
          }
          
          // Now check to see if anything is new
          for (Map.Entry<String, Permission> otherPermissionEntry : otherPermission.entrySet()) {
            // Looks up other's key in this map's collection; only keys missing here are additions,
            // since shared keys were handled above.
            Permission thatPermission = entry.getValue().get(otherPermissionEntry.getKey());
            if (thatPermission == null) {
              difference.add(new Difference(Difference.DiffType.ADD, Permission.class.getSimpleName(),
                  new NamedDifferenceObject(thisType.toString(), otherPermissionEntry.getValue().getPrincipal().toString(),
                      otherPermissionEntry.getValue())));
            }
          }
        }
      }

      // Now look at other to see if this has all of the same permission types
      for (Map.Entry<PermissionTypes, AssignedPermissionCollection> otherEntry : ((AssignedPermissionMap) other).getPermissions().entrySet()) {
        PermissionTypes thatType = otherEntry.getKey();
        // Types present in both maps were fully compared in the first loop, so only types missing
        // here are handled.
        if (this.getPermissions().get(thatType) == null) {
          // This map lacks the type, so every permission of it in other is an addition
          for (Map.Entry<String, Permission> permissionEntry : otherEntry.getValue().entrySet()) {
            Permission thatPermission = permissionEntry.getValue();
            difference.add(new Difference(Difference.DiffType.ADD, Permission.class.getSimpleName(),
                new NamedDifferenceObject(thatType.toString(), thatPermission.getPrincipal().toString(), thatPermission)));
          }
        }
      }
    }
    return difference;
  }
  
  /**
   * Returns true if the specified principal has a permission assigned in this map
   * @param principal the principal to look for
   * @return true if any assigned permission belongs to the principal
   */
  public boolean containsPrincipal(EntityReference principal) {
      if(_permissions == null) {
          return false;
      }
      // Uses equals() on the principal, not the matches() used in getDifferences. Returns false
      // without creating the map when none exists.
      return _permissions.values().stream()
              .anyMatch(apc -> apc.values().stream()
                                .anyMatch(p -> p.getPrincipal().equals(principal)));
  }
}
