/*
 * Holds visibility grants grouped by permission type and decides whether a security context may
 * see an entity, an entity instance or a relationship-type collection. The static checks and the
 * deprecated instance check all follow one order: they start timing the success statistic, then
 * try the entity context shortcut, the self bypass, stored grants, a retry as the system user, and
 * thing groups, returning true at the first that passes. A grant matches when its principal is an
 * Organization the context belongs to, or an organizational unit whose vector contains one of the
 * context's unit names. The collection also converts to and from XML and JSON, always walking the
 * types in PermissionTypes.VISIBILITY_PERMISSIONS.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.organizations.OrganizationalUnitVector;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;
import com.brilabex.thinggroups.ThingGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Final and cloneable; exposed to extensions from API level 6.6, which may instantiate it.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class VisibilityPermissionCollection extends AssignedPermissionMap implements Cloneable {
	
	private static final Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(VisibilityPermissionCollection.class);
	private static final Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(VisibilityPermissionCollection.class);
	private static final String STAT_NODE_SUCCESS = "success";
	private static final String STAT_NODE_FAILURE = "failure";
	// Not final because they are assigned inside the guarded static block; if building either name
	// throws, the failure is logged to both loggers, class loading still succeeds, and the field
	// stays null.
	private static String VP_SUCCESS;
	private static String VP_FAILURE;
	static {
		try {
			VP_SUCCESS = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName(STAT_NODE_SUCCESS);
			VP_FAILURE = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName(STAT_NODE_FAILURE);
		}
		catch (Exception e) {
			_errorLogger.error("Failed to initialize visibility permissions success statistics", e);
			_securityLogger.warn("Failed to initialize visibility permissions statistics");
		}
	}
	
	// Each success path ends the success statistic and returns at once, so later and more costly
	// checks are skipped; when every check fails, or any check throws, the failure statistic is
	// ended instead. Passing false to the fetch distinguishes this from checkInstancePermissions,
	// which passes true and a shape entity.
	public static boolean checkEntityPermissions(EntityReference entityReference, ISecurable entity, PermissionTypes permissionType, SecurityContext context, boolean allowSystemUser) throws Exception {
		try {
			UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(VP_SUCCESS);
			if (checkEntityContext(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Allow self to request information about the current context
			if (isRequestingPermissionForSelf(context, entity) && UserManagementSubsystem.getSubsystemInstance().isUserServiceSelfBypass()) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Fetch visibility permission
			VisibilityPermissionCollection permissionCollection = AuthorizationManager.getInstance().getVisibilityPermissionsForEntity(entityReference, false);
			if (checkVisibilityPermission(permissionCollection, permissionType, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Allow system user access
			if (allowSystemUser && checkEntityPermissions(entityReference, entity, permissionType, UserUtilities.getSystemUser().getSecurityContext(), false)) { // Principal system user
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Runs with the caller's original context, not the system user's.
			if (ThingGroupManager.getInstance().checkVisibilityPermissions(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
		}
		catch (Exception e) {
			// The exception is recorded and rethrown unchanged, so callers still see the cause.
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
			throw e;
		}
		
		// Reached only after all five checks returned false.
		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
		
		return false;
	}
	
	// Same sequence as checkEntityPermissions, but grants are looked up from the shape entity with
	// true as the fetch flag, while the entity itself is still used for the context, self and
	// thing group checks.
	public static boolean checkInstancePermissions(EntityReference shapeEntity, ISecurable entity, PermissionTypes permissionType, SecurityContext context, boolean allowSystemUser) throws Exception {
		try {
			UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(VP_SUCCESS);
			if (checkEntityContext(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Allow self to request information about the current context
			if (isRequestingPermissionForSelf(context, entity) && UserManagementSubsystem.getSubsystemInstance().isUserServiceSelfBypass()) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Fetch visibility permission
			VisibilityPermissionCollection permissionCollection = AuthorizationManager.getInstance().getVisibilityPermissionsForEntity(shapeEntity, true);
			if (checkVisibilityPermission(permissionCollection, permissionType, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Allow system user access
			if (allowSystemUser && checkInstancePermissions(shapeEntity, entity, permissionType, UserUtilities.getSystemUser().getSecurityContext(), false)) { // Principal system user
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			if (ThingGroupManager.getInstance().checkVisibilityPermissions(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
		}
		catch (Exception e) {
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
			throw e;
		}
		
		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
		
		return false;
	}
	
	// Unlike the entity and instance checks, there is no self-bypass step; grants come from the
	// collection-level permissions for the given relationship type.
	public static boolean checkCollectionPermissions(RelationshipTypes.BrilabexRelationshipTypes collectionType, ISecurable entity, PermissionTypes permissionType, SecurityContext context, boolean allowSystemUser) throws Exception {
		try {
			UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(VP_SUCCESS);
			if (checkEntityContext(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Fetch visibility permission
			VisibilityPermissionCollection permissionCollection = AuthorizationManager.getInstance().getVisibilityPermissionsForEntityCollection(collectionType);
			if (checkVisibilityPermission(permissionCollection, permissionType, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Allow system user access
			if (allowSystemUser && checkCollectionPermissions(collectionType, entity, permissionType, UserUtilities.getSystemUser().getSecurityContext(), false)) { // Principal system user
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			if (ThingGroupManager.getInstance().checkVisibilityPermissions(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
		}
		catch (Exception e) {
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
			throw e;
		}
		
		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
		
		return false;
	}
	
	// Returns false when the collection is null or has no entry for the type. For an
	// organizational unit principal whose vector contains "Sales", a context holding a unit named
	// "Sales" matches; the first match ends the scan, so grant order does not affect the result.
	private static boolean checkVisibilityPermission(VisibilityPermissionCollection permissionCollection, PermissionTypes permissionType, SecurityContext context) {
		AssignedPermissionCollection permissions = (permissionCollection == null) ? null : permissionCollection.getAssignedPermissionCollection(permissionType);
		if (permissions != null) {
			for (Permission permission : permissions.values()) {
				// Organization grants need only membership of the organization itself, not of any
				// unit under it.
				if ((permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.Organization) && (context.getOrganizations().containsMember(permission.getPrincipal()))) {
					return true;
				}
				
				if (permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit) {
					OrganizationalUnitVector ouVector = getOrganizationalUnitVector(permission.getPrincipal());
					if (ouVector != null) {
						// Compares by unit name only, checking each unit the context holds against
						// the resolved vector.
						for (EntityReference principal : context.getOrganizationalUnits()) {
							if (ouVector.contains(principal.getName())) {
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
    // Delegates entirely to the superclass merge.
    @BrilabexExtensionApiMethod(since = {6, 6})
	public void mergePermissions(VisibilityPermissionCollection permissions) {
		super.mergePermissions(permissions);
	}
	
    // Reads this object's own grants rather than fetching them from AuthorizationManager. The
    // system-user retry sits inside the non-null branch, so when no grant exists for the type the
    // retry is skipped and only the thing group check remains.
    @Override
	@Deprecated
	public boolean checkPermissions(ISecurable entity, PermissionTypes permissionType, SecurityContext context, boolean allowSystemUser) throws Exception {
		try {
			UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(VP_SUCCESS);
			if (checkEntityContext(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// Allow self to request information about the current context
			if (isRequestingPermissionForSelf(context, entity) && UserManagementSubsystem.getSubsystemInstance().isUserServiceSelfBypass()) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
			
			// A direct map read; a missing type yields null rather than an empty collection.
			AssignedPermissionCollection permissions = getPermissions().get(permissionType);
			if (permissions != null) {
				for (Permission permission : permissions.values()) {
					if ((permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.Organization) && (context.getOrganizations().containsMember(permission.getPrincipal()))) {
						UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
						return true;
					}
					
					if (permission.getPrincipal().getType() == RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit) {
						OrganizationalUnitVector ouVector = getOrganizationalUnitVector(permission.getPrincipal());
						if (ouVector != null) {
							for (EntityReference principal : context.getOrganizationalUnits()) {
								if (ouVector.contains(principal.getName())) {
									UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
									return true;
								}
							}
						}
					}
				}
				
				// Allow system user access
				if (allowSystemUser && checkPermissions(entity, permissionType, UserUtilities.getSystemUser().getSecurityContext(), false)) { // Principal system user
					UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
					return true;
				}
			}
			
			// Reached whether or not any grants of this type exist.
			if (ThingGroupManager.getInstance().checkVisibilityPermissions(entity, context)) {
				UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_SUCCESS);
				return true;
			}
		}
		catch (Exception e) {
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
			throw e;
		}
		
		UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(VP_FAILURE);
		
		return false;
	}
	
	// Only RootEntity instances can be the requester themselves; the result rests on how
	// SecurityContext.equals compares against a fresh EntityReference.
	private static boolean isRequestingPermissionForSelf(SecurityContext context, ISecurable entity) {
		return (entity instanceof RootEntity) && (context.equals(new EntityReference((RootEntity)entity)));
	}
	
	// Expects the reference to resolve to an Organization, with the unit named by the sub-entity
	// name; returns null when either the organization or the unit cannot be found, which callers
	// treat as no match.
	protected static OrganizationalUnitVector getOrganizationalUnitVector(EntityReference entity) {
		Organization org = (Organization)entity.getReferenceDirect();
		if (org != null) {
			OrganizationalUnit ou = org.getOrganizationalUnit(entity.getSubEntityName());
			if (ou != null) {
				return ou.getOrganizationalUnitVector();
			}
		}
		
		return null;
	}
	
	// getElementsByTagName searches all descendants, not only direct children, so every element
	// named after a type contributes its Principal descendants, including repeated type elements.
	public static VisibilityPermissionCollection fromXML(Element element) throws Exception {
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		
		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			NodeList nlPermissions = element.getElementsByTagName(permissionType.name());
			for (int i = 0; i < nlPermissions.getLength(); i++) {
				Element ePermissions = (Element)nlPermissions.item(i);
				NodeList nlPrincipals = ePermissions.getElementsByTagName(RelationshipTypes.BrilabexRelationshipTypes.Principal.name());
				for (int j = 0; j < nlPrincipals.getLength(); j++) {
					// Fetch principal
					Element ePrincipal = (Element)nlPrincipals.item(j);
					// Each Principal element becomes one Permission added under the type of the
					// enclosing element.
					Permission permission = Permission.fromXML(ePrincipal);
					permissions.addPermission(permissionType, permission);
				}
			}
		}
		
		return permissions;
	}
	
	// Writes one child per visibility type even when it holds no grants, so readers can expect
	// every type element to exist.
	public Element toXML(Document doc, String name) throws Exception {
		Element eRoot = doc.createElement(name);
		
		// Add permissions of each type to the container
		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			Element ePermissions = doc.createElement(permissionType.name());
			
			AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
			if (permissions != null) {				
				// Keys are copied into a list because the key set cannot be sorted in place;
				// sorting ignores case, so keys "b" and "A" are written as "A" then "b", giving
				// stable output.
				ArrayList<String> keys = new ArrayList<>(permissions.keySet());
				Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());
				
				for (String key : keys) {
					Permission permission = permissions.get(key);
					Element ePermission = permission.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Principal.name());
					ePermissions.appendChild(ePermission);
				}
			}
			
			eRoot.appendChild(ePermissions);
		}
		
		return eRoot;
	}
	
    // Every visibility type appears as a key, with an empty array when there are no grants; unlike
    // toXML, entries follow the collection's own iteration order and are not sorted.
    @BrilabexExtensionApiMethod(since = {6, 6})
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		// Add permissions of each type to the container
		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			JSONArray jsonPermissions = JSONUtilities.createJSONArray();
			AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
			if (permissions != null) {
				for (Permission permission : permissions.values()) {
					JSONObject jsonPermission = permission.toJSON();
					jsonPermissions.put(jsonPermission);
				}
			}
			
			jsonObject.put(permissionType.name(), jsonPermissions);
		}
		
		return jsonObject;
	}
	
    @BrilabexExtensionApiMethod(since = {6, 6})
	public static VisibilityPermissionCollection fromJSON(JSONObject jsonObject) throws Exception {
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		
		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			JSONArray jsonPermissions = jsonObject.optJSONArray(permissionType.name());
			if (jsonPermissions != null) {
				int nPermissions = jsonPermissions.length();
				for (int permissionNo = 0; permissionNo < nPermissions; permissionNo++) {
					JSONObject jsonPermission = jsonPermissions.getJSONObject(permissionNo);
					Permission permission = Permission.fromJSON(jsonPermission);
					// Grants are added through addPermission, the same path fromXML and clone use.
					permissions.addPermission(permissionType, permission);
				}
			}
		}
		
		return permissions;
	}
	
    // Builds a new collection instead of calling super.clone, re-adding each stored Permission
    // under the same type through addPermission.
    @Override
	public VisibilityPermissionCollection clone() {
		VisibilityPermissionCollection clone = new VisibilityPermissionCollection();
		
		EnumMap<PermissionTypes, AssignedPermissionCollection> permissions = this.getPermissions();
		// Guards against a null map so cloning an empty collection still returns a new, empty
		// instance.
		if (permissions != null) {
			permissions.entrySet().stream().forEach(entry -> entry.getValue().values().forEach(perm -> clone.addPermission(entry.getKey(),  perm)));
		}
		
		return clone;
	}
	
}
