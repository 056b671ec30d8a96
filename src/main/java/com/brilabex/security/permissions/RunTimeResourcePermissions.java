package com.brilabex.security.permissions;

/**
 * The run-time permissions assigned for one resource (a property, service or event name, or "*")
 * of a RunTimePermissionCollection.
 */
public class RunTimeResourcePermissions extends AssignedPermissionMap {

}
