package com.brilabex.thinggroups;

import com.brilabex.common.util.StreamUtil;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.SourcedPermission;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.subsystems.utilization.UtilizationStatistics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * A TWX cache of inherited visibility permissions for ThingGroups
 *
 */
public class ThingGroupCacheMapInheritedVisPerm extends ThingGroupCacheMapBase<String, Set<Permission>>
{
	// Loggers
	private static final Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(ThingGroupCacheMapInheritedVisPerm.class);
	private static final Logger _securityLogger = LogUtilities.getInstance().getSecurityLogger(ThingGroupCacheMapInheritedVisPerm.class);
	// The name of the node representing the ThingGroup Inherited Visibility Permissions in the Cache.
	private static final String STAT_NODE_INHERITED = "inherited";
	// The name of the node representing the computation of the Inherited Visibility Permissions.
	private static final String STAT_NODE_COMPUTE = "compute";
	// The name of the node representing the parent expansion steps of the computation of the Inherited Visibility Permissions.
	private static final String STAT_NODE_EXPAND = "expand";
	// The Statistic name to begin and end.
	private static String TGIVP_COMPUTE;
	private static String TGIVP_COMPUTE_EXPAND;
	/**
	 * If building the statistic names fails, the error is logged, the class still loads, and both
	 * names stay null.
	 */
	static
	{
		try {
			TGIVP_COMPUTE = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName(ThingGroupManager.STAT_NODE_TG, ThingGroupManager.STAT_NODE_VPD, STAT_NODE_INHERITED, STAT_NODE_COMPUTE);
			TGIVP_COMPUTE_EXPAND = UtilizationStatistics.VISIBILITYPERMISSIONS.buildStatisticName(ThingGroupManager.STAT_NODE_TG, ThingGroupManager.STAT_NODE_VPD, STAT_NODE_INHERITED, STAT_NODE_COMPUTE, STAT_NODE_EXPAND);
		} catch (Exception e) {
			_errorLogger.error("Failed to initialize ThingGroup statistics", e);
			_securityLogger.warn("Failed to initialize ThingGroup statistics");
		}
	}
	
	// The map of this thing group direct parents
	private ThingGroupCacheMapDirectParents parentsCache;

	/**
	 * Create an in-memory cache of ThingGroup Inherited Visibility Permissions
	 *
	 * @param inheritedVisCacheProvider	the cache provider for this instance
	 * @param parentsCache				a reference to the ThingGroupCacheMapDirectParents used when this cache needs updating
	 */
	ThingGroupCacheMapInheritedVisPerm(IThingGroupCacheProvider<String, Set<Permission>> inheritedVisCacheProvider, ThingGroupCacheMapDirectParents parentsCache)
	{
		/*
		 * The base class will construct an "inherited visibility permission" cache with the given provider
		 */
		super(STAT_NODE_INHERITED, inheritedVisCacheProvider);

		/*
		 * Store the map of thing group parent cache
		 */
		this.parentsCache = parentsCache;
	}
	
	/**
	 * Get the cached permissions for the ThingGroup.
	 *
	 * If we have no cached entry for the ThingGroup, we will compute the permissions then cache before returning
	 *
	 */
	Set<Permission> getInheritedVisibilityPermissions(String thingGroupName) throws ThingGroupGetInheritedVisibilityPermissionsException
	{
		//Validate thingGroupName
		ArgumentValidator.validateNotBlank(thingGroupName, "thingGroupName cannot be null, empty or contain only whitespace.");

		Optional<Set<Permission>> cachedInheritedPermissions = get(thingGroupName);

		// Only a cache miss computes. Empty results are never cached, so a group with no inherited
		// permissions is recomputed on every call.
		return cachedInheritedPermissions.orElseGet(() -> computePermissions(thingGroupName));
	}

	/**
	 * If no entry is already in the cache, then we will
	 * recursively walk up the parent's to determine the permissions
	 * @param thingGroupName the name of the ThingGroup
	 * @return the set of inherited permissions for the ThingGroup
	 */
	private Set<Permission> computePermissions(String thingGroupName) throws ThingGroupGetInheritedVisibilityPermissionsException {

		Set<Permission> resultPermissions = null;

		try {
			UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(TGIVP_COMPUTE);

			resultPermissions = getVisibilityPermissionSetFromParents(thingGroupName);

			/*
			 * Put non-empty results into the cache prior to returning
			 */
			if (!resultPermissions.isEmpty()) {
				// The cache only ever holds non-empty sets.
				insert(thingGroupName, resultPermissions);
			}
		}
		finally {
			// Ended in finally so the statistic is closed even when the parent walk throws.
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(TGIVP_COMPUTE);
		}

		return resultPermissions;
	}

	private Set<Permission> getVisibilityPermissionSetFromParents(String thingGroupName) {
		Set<Permission> resultPermissions = new HashSet<>();

		//Locking around the parent walk and the permission calculation
		ThingGroupCacheLock.createEntryInLock(TGIVP_COMPUTE, () -> {
			// distinct() reads each group only once, even when several parent paths reach it.
			getThingGroupParentsRecursively(thingGroupName)
					.distinct()
					.forEach(name -> {
						// Get all of the visibility permissions for the parent and place it into the
						// resultPermission set
						ThingGroup tg = ThingGroupManager.getInstance().getEntityDirect(name);

						VisibilityPermissionCollection inheritedPermissions = tg.getVisibilityPermissions();

						//If this particular ThingGroup explicitly declares visibility permissions
						AssignedPermissionCollection vpc = inheritedPermissions.getPermissions().get(PermissionTypes.Visibility);
						// Groups that declare no visibility permissions add nothing to the result.
						if (vpc != null && !vpc.isEmpty()) {
							//Convert all of the explicitly declared visibility permissions into SourcedPermission
							for (Permission permission : vpc.values())
							{
								// Each permission is rewrapped with the declaring group's
								// reference, so the caller can tell which ancestor granted or
								// denied it.
								Permission sourcedPermission = new SourcedPermission(tg.getEntityReference(), permission.getPrincipal(), permission.isPermitted());
								resultPermissions.add(sourcedPermission);
							}
						}
					});

			// The lambda fills the captured set, so the value returned below is the same set the
			// lock body populated.
			return resultPermissions;
		});

		return resultPermissions;
	}

	/**
	 * Walk up the parents of a ThingGroup using the direct parents cache
	 * @param startingThingGroupName the ThingGroup to get parents for
	 * @return a stream of the ThingGroup names reached by recursively expanding direct parents
	 */
	Stream<String> getThingGroupParentsRecursively(String startingThingGroupName) throws ThingGroupGetInheritedVisibilityPermissionsException
	{
		// Per-call set of expanded group names. It is local to this walk, so no state survives
		// between calls.
		Set<String> visited = new HashSet<>();

		// Functions cannot throw checked exceptions, so lookup failures are rethrown as the
		// unchecked ThingGroupGetInheritedVisibilityPermissionsException. A name already visited
		// yields null, which ends expansion on that branch and stops parent cycles from looping
		// forever.
		Function<String, List<String>> expand = tgName -> {
			// Expand each ThingGroup only once; already visited ones yield no further parents
			if (!visited.contains(tgName)) {
				visited.add(tgName);
				try{
					EntityReference entityRef = new EntityReference(tgName,
							RelationshipTypes.BrilabexRelationshipTypes.ThingGroup);

					Set<String> currentThingGroupParents = parentsCache.getThingGroupDirectParentNames(entityRef);
					return new ArrayList<>(currentThingGroupParents);
				} catch (Exception e) {
					throw new ThingGroupGetInheritedVisibilityPermissionsException("Error when trying to get parents of " + tgName, e);
				}
			}

			return null;
		};

		Stream<String> stream = null;
		try {
			// The statistic spans only the expandRecurse call.
			UtilizationStatistics.VISIBILITYPERMISSIONS.beginStatistic(TGIVP_COMPUTE_EXPAND);

			stream = StreamUtil.expandRecurse(expand, startingThingGroupName, false);
		} finally {
			UtilizationStatistics.VISIBILITYPERMISSIONS.endStatistic(TGIVP_COMPUTE_EXPAND);
		}

		return stream;
	}
}
