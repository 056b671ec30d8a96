package com.brilabex.security.permissions;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Keeps permissions for principals the current user cannot see when an entity is saved with edited
 * permissions. Entries whose principals no longer exist are dropped.
 */
public final class PermissionCollectionUtilities {

	private static Logger _logger = LogUtilities.getInstance()
			.getApplicationLogger(PermissionCollectionUtilities.class);

	/**
	 * Filters out permissions assigned to principals that are not visible.
	 * 
	 * @param originalCollection Permission collection containing entity permissions
	 * @return {@link AssignedPermissionMap} Filtered collection
	 */
	public static <T extends AssignedPermissionMap> T filterPermissionsCollection(T originalCollection) {
		if (originalCollection != null) {
			// Only the exact class VisibilityPermissionCollection selects the visibility types.
			// Any other class, including a subclass, is filtered by the design-time types.
			PermissionTypes[] types = originalCollection.getClass().equals(VisibilityPermissionCollection.class)
					? PermissionTypes.VISIBILITY_PERMISSIONS
					: PermissionTypes.DESIGNTIME_PERMISSIONS;
			try {
				// This needs a no-argument constructor the caller can reach. If there is none, the
				// catch below returns the original collection unfiltered.
				AssignedPermissionMap filteredCollection = originalCollection.getClass().newInstance();
				Arrays.stream(types).forEach(type -> {
					AssignedPermissionCollection assignedPermissionCollection = originalCollection
							.getAssignedPermissionCollection(type);
					// An empty or absent collection for a type adds nothing, so that type is
					// simply missing from the result.
					if (assignedPermissionCollection != null && assignedPermissionCollection.entrySet().size() != 0) {
						assignedPermissionCollection.entrySet().stream()// Get entries from design/visibility permission
																		// collection
								.map(row -> row.getValue())// Get current assigned permission
								.filter(permission -> isEntityVisible(permission.getPrincipal()))// Filter out hidden
																									// entities
								.forEach(permission -> filteredCollection.addPermission(type, permission));// Add to the
																											// filtered
																											// collection
					}
				});
				// The result has the caller's concrete class, so this cast holds.
				return (T) filteredCollection;
			} catch (IllegalAccessException | InstantiationException ex) {
				_logger.error("Could not create instance of collection class: {}",
						originalCollection.getClass().getName());
			} catch (Exception ex) {
				_logger.error("Could not filter permission collection: {}, {}", originalCollection.getClass().getName(),
						ex.getMessage());
			}
			return originalCollection;
		} else {
			return originalCollection;
		}
	}

	/**
	 * Filters out permissions assigned to principals that are not visible.
	 * 
	 * @param originalCollection Permission collection containing entity permissions
	 * @return {@link RunTimePermissionCollection} Filtered collection
	 */
	public static RunTimePermissionCollection filterPermissionsCollection(RunTimePermissionCollection originalCollection) {
		if (originalCollection != null) {
			PermissionTypes[] types = PermissionTypes.RUNTIME_PERMISSIONS;
			try {
				RunTimePermissionCollection filteredCollection = new RunTimePermissionCollection();
				// Only resources present in the original are visited, so the result never gains a
				// resource.
				originalCollection.getResourcePermissionCollection().entrySet().stream()// Get entries from runtime
																						// permission collection
						.map(entry -> entry.getKey())// Get the resource name
						.forEach(resourceName -> {
							Arrays.stream(types).forEach(type -> {
								AssignedPermissionCollection assignedPermissionCollection = originalCollection
										.getAssignedPermissionCollection(type, resourceName);// Get run time permissions
								// Filter permission collection
								if (assignedPermissionCollection != null
										&& assignedPermissionCollection.entrySet().size() != 0) {
									assignedPermissionCollection.entrySet().stream()// Get entries from runtime permission
																					// collection
											.map(row -> row.getValue())// Get current assigned permission
											.filter(permission -> permission != null
													&& permission.getPrincipal() != null)// Filter out uninitialized permissions
											.filter(permission -> isEntityVisible(permission.getPrincipal()))// Filter out hidden
																												// entities
											.forEach(permission -> filteredCollection.addPermission(type, resourceName,
													permission));// Add to the filtered collection
								}
							});
						});
				// Resources whose entries were all hidden do not appear in the result.
				return filteredCollection;
			} catch (Exception ex) {
				_logger.error("Could not filter permission collection: {}, {}",
						RunTimePermissionCollection.class.getName(), ex.getMessage());
			}
			// On any failure the original is returned as is, not a partly filtered copy.
			return originalCollection;
		} else {
			return originalCollection;
		}
	}

	/**
	 * Appends the current permissions of an entity to the updated permissions of
	 * the same entity.
	 * 
	 * @param originalCollection Permission collection with old permission entries
	 * @param updatedCollection  Permission collection with new permission entries
	 * @return Appended permission collection
	 */
	public static <T extends AssignedPermissionMap> T appendPermissionsCollection(T originalCollection,
			T updatedCollection) {
		// With no updated collection there is nothing to merge, and the original is returned as it
		// is (see the final return).
		if (updatedCollection != null) {
			try {
				AssignedPermissionMap appendedCollection = updatedCollection.getClass().newInstance();
				// Add updated permissions to new collection, filter out bad entries
				appendedCollection.mergePermissions(filterPermissionsCollection(updatedCollection));
				if (originalCollection != null) {
					PermissionTypes[] types = originalCollection.getClass().equals(VisibilityPermissionCollection.class)
							? PermissionTypes.VISIBILITY_PERMISSIONS
							: PermissionTypes.DESIGNTIME_PERMISSIONS;
					// Copy hidden entries from original collection to appended collection
					Arrays.stream(types).forEach(type -> {
						AssignedPermissionCollection assignedPermissionCollection = originalCollection
								.getAssignedPermissionCollection(type);
						if (assignedPermissionCollection != null && assignedPermissionCollection.entrySet().size() != 0) {
							assignedPermissionCollection.entrySet().stream()// Get entries from design/visibility permission
																			// collection
									.map(row -> row.getValue())// Get current assigned permission
									.filter(permission -> !isEntityVisible(permission.getPrincipal()))// Only use hidden
																										// entities
									.filter(permission -> !isEntityNull(permission.getPrincipal()))// Filter out deleted
																									// entities
									.forEach(permission -> appendedCollection.addPermission(type, permission));// Add to the
																												// appended
																												// collection
						}
					});
				}
				return (T) appendedCollection;
			} catch (IllegalAccessException | InstantiationException ex) {
				_logger.error("Could not create instance of permission collection class: {}",
						updatedCollection.getClass().getName());
			} catch (Exception ex) {
				_logger.error("Could not append to permission collection: {}, {}",
						updatedCollection.getClass().getName(), ex.getMessage());
			}
		}
		// If creating or merging fails, the update is returned unfiltered and the hidden original
		// entries are lost. A null update keeps the original.
		return updatedCollection != null ? updatedCollection : originalCollection;
	}

	/**
	 * Appends the current permissions of an entity to the updated permissions of
	 * the same entity.
	 * 
	 * @param originalCollection Permission collection with old permission entries
	 * @param updatedCollection  Permission collection with new permission entries
	 * @return Appended permission collection
	 */
	public static RunTimePermissionCollection appendPermissionsCollection(RunTimePermissionCollection originalCollection,
			RunTimePermissionCollection updatedCollection) {
		if (updatedCollection != null) {
			try {
				RunTimePermissionCollection appendedCollection = new RunTimePermissionCollection();
				// Add updated permissions to new collection, filter out bad entries
				appendedCollection.mergePermissions(filterPermissionsCollection(updatedCollection));
				if (originalCollection != null) {
					PermissionTypes[] types = PermissionTypes.RUNTIME_PERMISSIONS;
					// Copy hidden entries from original collection to appended collection
					originalCollection.getResourcePermissionCollection().entrySet().stream().map(entry -> entry.getKey())
							.forEach(resourceName -> {
								Arrays.stream(types).forEach(type -> {
									AssignedPermissionCollection assignedPermissionCollection = originalCollection
											.getAssignedPermissionCollection(type, resourceName);// Get run time permissions
									// Filter permission collection
									if (assignedPermissionCollection != null && assignedPermissionCollection.entrySet().size()
											!= 0) {
										assignedPermissionCollection.entrySet().stream()// Get entries from runtime
																						// permission collection
												.map(row -> row.getValue())// Get current assigned permission
												.filter(permission -> !isEntityVisible(permission.getPrincipal()))// Only use hidden
																													// entities
												.filter(permission -> !isEntityNull(permission.getPrincipal()))// Filter out deleted
																												// entities
												.forEach(
														permission -> appendedCollection.addPermission(type, resourceName, permission));// Add
																																				// to
																																				// appended
																																				// collection
									}
								});
							});
				}
				return appendedCollection;
			} catch (Exception ex) {
				_logger.error("Could not append to permission collection: {}, {}",
						ResourcePermissionCollection.class.getName(), ex.getMessage());
			}
		}
		// The fallback is the same as in the design-time overload: the update, or the original if
		// the update is null.
		return updatedCollection != null ? updatedCollection : originalCollection;
	}

	/**
	 * Appends the current permissions of an entity to the updated permissions of
	 * the same entity. The original entity and updated entity must have the same
	 * name and entity type.
	 * 
	 * @param originalEntity Entity with old permission entries
	 * @param updatedEntity  Entity with new permission entries
	 * 
	 * @throws IllegalArgumentException if either entity is null or both entities
	 *                                  do not have the same type or name
	 */
	public static void appendEntityPermissions(RootEntity originalEntity, RootEntity updatedEntity)
			throws IllegalArgumentException {
		// The name and type must match so that permissions are never carried over from a different
		// entity.
		if (originalEntity == null || updatedEntity == null || !updatedEntity.getName().equals(originalEntity.getName())
				|| !updatedEntity.getEntityType().equals(originalEntity.getEntityType())) {
			throw new IllegalArgumentException(
					"Original and updated entity cannot be null, must have same name and base type.");
		}

		// Merge visibility permissions
		updatedEntity.setVisibilityPermissions(appendPermissionsCollection(originalEntity.getVisibilityPermissions(),
				updatedEntity.getVisibilityPermissions()));

		// Merge design time and run time permission collections
		updatedEntity.setDesignTimePermissions(appendPermissionsCollection(originalEntity.getDesignTimePermissions(),
				updatedEntity.getDesignTimePermissions()));

		updatedEntity.setRunTimePermissions(appendPermissionsCollection(originalEntity.getRunTimePermissions(),
				updatedEntity.getRunTimePermissions()));

		// Merge thing template instance permission collections
		if (updatedEntity instanceof ThingTemplate) {
			((ThingTemplate) updatedEntity).setInstanceVisibilityPermissions(appendPermissionsCollection(
					((ThingTemplate) originalEntity).getInstanceVisibilityPermissions(),
					((ThingTemplate) updatedEntity).getInstanceVisibilityPermissions()));

			((ThingTemplate) updatedEntity).setInstanceDesignTimePermissions(appendPermissionsCollection(
					((ThingTemplate) originalEntity).getInstanceDesignTimePermissions(),
					((ThingTemplate) updatedEntity).getInstanceDesignTimePermissions()));

			((ThingTemplate) updatedEntity).setInstanceRunTimePermissions(appendPermissionsCollection(
					((ThingTemplate) originalEntity).getInstanceRunTimePermissions(),
					((ThingTemplate) updatedEntity).getInstanceRunTimePermissions()));
		}
	}

	/**
	 * @param entityReference entity to check
	 * @return true if the entity is visible to the current user, false otherwise
	 */
	private static boolean isEntityVisible(EntityReference entityReference) {
		switch (entityReference.getType()) {
		// Organizational units are checked through their organization
		case OrganizationalUnit:
			// Organizational unit names are split on ':' and only the first part is checked as an
			// Organization. For example, "Sales:East" is checked as "Sales", and a name without
			// ':' is checked whole.
			return EntityUtilities.isVisible(entityReference.getName().split(":")[0],
					BrilabexRelationshipTypes.Organization);
		default:
			return EntityUtilities.isVisible(entityReference.getName(), entityReference.getType());
		}
	}

	/**
	 * @param entityReference entity to check
	 * @return true if the entity does not exist, false otherwise
	 */
	private static boolean isEntityNull(EntityReference entityReference) {
		switch (entityReference.getType()) {
		// Organizational units are checked through their organization
		case OrganizationalUnit:
			// A unit counts as existing whenever its organization exists, whether or not the unit
			// itself does.
			return EntityUtilities.findEntityDirect(entityReference.getName().split(":")[0],
					BrilabexRelationshipTypes.Organization) == null;
		default:
			return EntityUtilities.findEntityDirect(entityReference.getName(), entityReference.getType()) == null;
		}
	}

}
