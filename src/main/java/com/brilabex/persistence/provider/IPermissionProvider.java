/*
 * Reads and writes three kinds of permission for an entity: design-time, run-time and visibility.
 * Each kind has a get and persist pair keyed by PermissionEntityReference. Other methods stream
 * flattened permissions for many entities to a callback and clean up principals' permissions on
 * sub-entities, and every method reports failure as DataAccessException.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.entities.EntityReference;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.FlattenedAssignedPermission;
import com.brilabex.security.permissions.PermissionEntityReference;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public interface IPermissionProvider {
  DesignTimePermissionCollection getDesignTimePermissions(PermissionEntityReference entityReference)
      throws DataAccessException;
  
  /**
   * Each persist method returns a collection of the same type it was given, so callers can take
   * the stored result from the return value.
   */
  DesignTimePermissionCollection persistDesignTimePermissions(PermissionEntityReference entityReference,
      DesignTimePermissionCollection permissions) throws DataAccessException;
  
  RunTimePermissionCollection getRunTimePermissions(PermissionEntityReference entityReference)
      throws DataAccessException;

  RunTimePermissionCollection persistRunTimePermissions(PermissionEntityReference entityReference,
      RunTimePermissionCollection permissions) throws DataAccessException;
  
  VisibilityPermissionCollection getVisibilityPermissions(PermissionEntityReference entityReference)
      throws DataAccessException;
  
  VisibilityPermissionCollection persistVisibilityPermissions(PermissionEntityReference entityReference,
      VisibilityPermissionCollection permissions) throws DataAccessException;
  
  /**
   * Results go to the consumer, one FlattenedAssignedPermission per call, rather than coming back
   * as a return value, so a caller can process them without building a list.
   */
  void getEntityPermissions(List<EntityReference> entityReferences, Consumer<FlattenedAssignedPermission> consumer)
      throws DataAccessException;
  
  /**
   * Principals arrive as a Set of names, so each principal appears at most once.
   */
  void cleanupSubEntityPrincipalPermissions(EntityReference entityReference, Set<String> principals)
      throws DataAccessException;
}
