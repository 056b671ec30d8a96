/*
 * Declares storage for the design-time, run-time and visibility permission collections attached to
 * a parent entity reference, each kind saved and read by its own pair of methods.
 * cleanupSubEntityPrincipalPermissions works on one entity and a set of sub-entity names. Every
 * method reports failure as DataAccessException.
 */
package com.brilabex.persistence.common.dao;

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

public interface IPermissionDao {
	boolean saveDesignTimePermissions(PermissionEntityReference parent, DesignTimePermissionCollection designTimePermissions) throws DataAccessException;

	boolean saveVisibilityPermissions(PermissionEntityReference parent, VisibilityPermissionCollection visibilityPermissions) throws DataAccessException;
	
	boolean saveRunTimePermissions(PermissionEntityReference parent, RunTimePermissionCollection runTimePermissions) throws DataAccessException;

	DesignTimePermissionCollection getDesignTimePermissions(PermissionEntityReference parent) throws DataAccessException;
	
	RunTimePermissionCollection getRunTimePermissions(PermissionEntityReference parent) throws DataAccessException;
	
	VisibilityPermissionCollection getVisibilityPermissions(PermissionEntityReference parent) throws DataAccessException;

	/**
	 * Results reach the caller one flattened permission at a time through the consumer, not as a
	 * returned list, so the caller chooses how to collect or stream them.
	 */
	void getEntityPermissions(List<EntityReference> entityIds, Consumer<FlattenedAssignedPermission> processPermission) throws DataAccessException;

	void cleanupSubEntityPrincipalPermissions(EntityReference entityReference, Set<String> namesOfSubentities) throws DataAccessException;
}
