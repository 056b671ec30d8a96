package com.brilabex.thinggroups;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.SourcedPermission;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Membership and delegated permission helpers shared by Thing, ThingGroup and their managers.
 */
public final class ThingGroupUtilities
{
	private ThingGroupUtilities()
	{
	}

	/**
	 * Removes the entity from every ThingGroup it is a direct member of: from the stored
	 * membership (for groups already stored) and from the group's members. The ThingGroup caches
	 * are cleared when anything was removed. Called when the member itself is deleted.
	 */
	public static void removeAsMemberFromThingGroupDirectParents(EntityReference member) throws Exception
	{
		// Caches are invalidated once after the loop, not per group, and only if some membership
		// was removed.
		boolean removed = false;
		for (RootEntity entity : ThingGroupManager.getInstance().getEntityCollection().values()) {
			ThingGroup thingGroup = (ThingGroup)entity;
			if (thingGroup.getMembers().containsMember(member)) {
				if (thingGroup.hasID()) {
					// The stored membership is deleted before the in-memory removal. If the delete
					// throws, the member stays in memory and no cache is invalidated.
					PlatformSubsystem.getModelProvider().getThingGroupMembersModelProvider()
							.deleteMember(thingGroup.getName(), member.getEntityName(), member.getType().code());
				}
				thingGroup.getMembers().removeMember(member);
				removed = true;
			}
		}

		if (removed) {
			ThingGroupManager.getInstance().invalidateCaches();
		}
	}

	/**
	 * The visibility permissions the entity gets from the ThingGroups it is directly or
	 * indirectly a member of, one row per permission with the group that declares it (source).
	 * Empty when the ThingGroup caches are not available.
	 */
	public static InfoTable getThingGroupDelegatedPermissions(RootEntity entity) throws Exception
	{
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition("name", BaseTypes.STRING));
		result.addField(new FieldDefinition("type", BaseTypes.STRING));
		result.addField(new FieldDefinition("isPermitted", BaseTypes.BOOLEAN));
		result.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
		result.addField(new FieldDefinition("sourceType", BaseTypes.STRING));

		ThingGroupManager manager = ThingGroupManager.getInstance();
		// A null set means the caches are not available. The result is then the table with its
		// fields and no rows.
		Set<String> parentNames = manager.getThingGroupDirectParentsCache(entity.getEntityReference());
		if (parentNames == null) {
			return result;
		}

		// Insertion order is kept: for each direct parent, its own permissions come first, then
		// the ones it inherits.
		Set<Permission> permissions = new LinkedHashSet<>();
		for (String parentName : parentNames) {
			ThingGroup parent = manager.getEntityDirect(parentName);
			if (parent == null) {
				continue;
			}
			AssignedPermissionCollection ownPermissions = parent.getVisibilityPermissions().getPermissions().get(PermissionTypes.Visibility);
			if (ownPermissions != null) {
				for (Permission permission : ownPermissions.values()) {
					// Own permissions are wrapped with the parent as source, the same way the
					// inherited cache tags them, so every row can show the group that declares it.
					permissions.add(new SourcedPermission(parent.getEntityReference(), permission.getPrincipal(), permission.isPermitted()));
				}
			}
			permissions.addAll(manager.getCachedInheritedThingGroupPermissions(parentName));
		}

		for (Permission permission : permissions) {
			ValueCollection row = new ValueCollection();
			row.put("name", new StringPrimitive(permission.getPrincipal().getName()));
			row.put("type", new StringPrimitive(permission.getPrincipal().getType().name()));
			row.put("isPermitted", new BooleanPrimitive(permission.isPermitted()));
			// A permission that is not a SourcedPermission leaves sourceName and sourceType unset
			// in its row.
			if (permission instanceof SourcedPermission) {
				EntityReference source = ((SourcedPermission)permission).getSource();
				row.put("sourceName", new StringPrimitive(source.getName()));
				row.put("sourceType", new StringPrimitive(source.getType().name()));
			}
			result.addRow(row);
		}
		return result;
	}
}
