/*
 * Maps string keys to AssignedPermissionMap values, adding no behavior beyond HashMap.
 */
package com.brilabex.security.permissions;

import java.util.HashMap;

/**
 * Final, so no subclass can alter the inherited map behavior.
 */
public final class ResourcePermissionCollection extends HashMap<String, AssignedPermissionMap> {

}
