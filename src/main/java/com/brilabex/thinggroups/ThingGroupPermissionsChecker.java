package com.brilabex.thinggroups;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.organizations.OrganizationalUnitVector;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;

import java.util.Collection;
import java.util.Set;

/**
 * Decides whether an entity is visible through the ThingGroups it belongs to. An entity is
 * visible when a ThingGroup it is a direct member of, or any ancestor of that group, holds a
 * visibility permission for one of the context's organizations or organizational units. The
 * principals match as in VisibilityPermissionCollection.
 */
final class ThingGroupPermissionsChecker
{
	private ThingGroupPermissionsChecker()
	{
	}

	/**
	 * Only things and ThingGroups can be ThingGroup members, so no other entity can be visible
	 * through a ThingGroup. Nothing needs checking while there are no ThingGroups.
	 */
	static boolean shouldCheckPermissions(ISecurable entity, SecurityContext context)
	{
		if (context == null || !(entity instanceof RootEntity)) {
			return false;
		}
		BrilabexRelationshipTypes type = ((RootEntity)entity).getEntityType();
		if (type != BrilabexRelationshipTypes.Thing && type != BrilabexRelationshipTypes.ThingGroup) {
			return false;
		}
		return !ThingGroupManager.getInstance().getEntityCollection().isEmpty();
	}

	/**
	 * Returns false when the caches are missing, so that a broken cache never grants visibility.
	 * The entity's own permissions are not looked at here; the caller has checked them.
	 */
	static boolean checkVisibilityPermissions(ISecurable entity, SecurityContext context,
			ThingGroupCacheMapDirectParents directParentsCache, ThingGroupCacheMapInheritedVisPerm inheritedVisPermCache) throws Exception
	{
		if (directParentsCache == null || inheritedVisPermCache == null) {
			return false;
		}

		// The cast needs a RootEntity, which shouldCheckPermissions tests for.
		EntityReference entityReference = ((RootEntity)entity).getEntityReference();
		// Only direct parents are read here. Their ancestors are covered by each parent's
		// inherited permissions.
		for (String parentName : directParentsCache.getThingGroupDirectParentNames(entityReference)) {
			ThingGroup parent = ThingGroupManager.getInstance().getEntityDirect(parentName);
			// The cache may still name a group that has been deleted since
			if (parent == null) {
				continue;
			}

			// A parent's own permissions are tested before its inherited ones. The first match
			// returns without reading further parents.
			AssignedPermissionCollection ownPermissions = parent.getVisibilityPermissions().getPermissions().get(PermissionTypes.Visibility);
			if (ownPermissions != null && grantsVisibility(ownPermissions.values(), context)) {
				return true;
			}

			// On a cache miss this computes the inherited set, and caches it when it is not empty.
			Set<Permission> inheritedPermissions = inheritedVisPermCache.getInheritedVisibilityPermissions(parentName);
			if (grantsVisibility(inheritedPermissions, context)) {
				return true;
			}
		}

		return false;
	}

	private static boolean grantsVisibility(Collection<Permission> permissions, SecurityContext context)
	{
		for (Permission permission : permissions) {
			EntityReference principal = permission.getPrincipal();
			// An organization principal matches when the context's organizations contain it.
			if (principal.getType() == BrilabexRelationshipTypes.Organization && context.getOrganizations().containsMember(principal)) {
				return true;
			}

			if (principal.getType() == BrilabexRelationshipTypes.OrganizationalUnit) {
				// A unit principal matches when the name of any context unit is in the unit's
				// vector. A null vector, from a missing organization or unit, matches nothing.
				OrganizationalUnitVector ouVector = getOrganizationalUnitVector(principal);
				if (ouVector != null) {
					for (EntityReference unit : context.getOrganizationalUnits()) {
						if (ouVector.contains(unit.getName())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// The unit principal refers to its organization, with the unit as sub-entity name
	private static OrganizationalUnitVector getOrganizationalUnitVector(EntityReference principal)
	{
		// The principal resolves to its organization. A missing organization yields null.
		Organization org = (Organization)principal.getReferenceDirect();
		if (org != null) {
			OrganizationalUnit ou = org.getOrganizationalUnit(principal.getSubEntityName());
			if (ou != null) {
				return ou.getOrganizationalUnitVector();
			}
		}
		return null;
	}
}
