/*
 * An immutable record holding one Permission together with the entity reference, permission type
 * and resource string it was assigned under. It lets a single assignment be handled as one flat
 * value. All four fields are final and set only by the constructor, and the class has getters and
 * no setters.
 */
package com.brilabex.security.permissions;

/**
 * Utility class for flattening an assigned permission.
 *
 */
public class FlattenedAssignedPermission 
{

    private final PermissionEntityReference entityReference;
    private final PermissionTypes permissionType;
    private final String resource;
    private final Permission permission;
    
    public FlattenedAssignedPermission( PermissionEntityReference entityReference, PermissionTypes permissionType, String resource, Permission permission )
    {
        this.entityReference = entityReference;
        this.permissionType = permissionType;
        this.resource = resource;
        this.permission = permission;
    }
    
    public PermissionEntityReference getPermissionEntityReference() { return entityReference; }
    
    public PermissionTypes getPermissionType() { return permissionType; }
    
    public String getResource() { return resource; }
    
    public Permission getPermission() { return permission; }

}
