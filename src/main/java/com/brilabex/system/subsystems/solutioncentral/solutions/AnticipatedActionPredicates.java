/*
 * Decides what should happen to a solution dependency through a set of predicates, each testing
 * one condition on a SolutionDependency. When a test holds, the predicate also records the
 * matching AnticipatedAction on that dependency before returning true, so evaluating a predicate
 * changes its input. Every version comparison first passes both strings through getSafeVersion, so
 * an empty required or deployed version still yields a comparable EntityVersion. Static fields
 * keep one ready-built instance of each predicate.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;

import java.util.function.Predicate;

// List of predicates used to evaluate the anticipated action on solution dependencies.
public final class AnticipatedActionPredicates {
	/**
	 * Built once when the class loads and left package-private, so code in this package can reuse
	 * these instances instead of creating new lambdas.
	 */
	static final Predicate<SolutionDependency> deployable = isDeployable();
	static final Predicate<SolutionDependency> upgradable = isUpgradable();
	static final Predicate<SolutionDependency> upgradableWithWarnings = isUpgradableWithWarnings();
	static final Predicate<SolutionDependency> noActionRequired = noActionRequired();
	static final Predicate<SolutionDependency> noActionRequiredWithWarnings = noActionWithWarnings();
	static final Predicate<SolutionDependency> cannotProceedDueToCyclicDependencies = isCannotProceedDueToCyclicDependencies();

	/**
	 * Private because the class only holds static predicates and is never instantiated.
	 */
	private AnticipatedActionPredicates() {
		super();
	}

	/**
	 * No version comparison here: only "nothing deployed yet, but a download URL exists" qualifies
	 * for DEPLOY.
	 */
	public static Predicate<SolutionDependency> isDeployable() {
		return p -> {
			if (p.getDeployedVersion().isEmpty() && !p.getDownloadURL().isEmpty()) { // check if version is not deployed but it is available on repository
				p.setAnticipatedAction(AnticipatedAction.DEPLOY);
				return true;
			}
			return false;
		};
	}

	public static Predicate<SolutionDependency> isUpgradable() {
		return p -> {
			EntityVersion requiredVersion = getSafeVersion(p.getSolutionIdVersion(), p.getDisplayName());
			EntityVersion installedVersion = getSafeVersion(p.getDeployedVersion(), p.getDisplayName());
			// The plain upgrade applies only when nothing uses the installed solution (usedBy
			// empty); for example, required 2.0.0 against installed 1.4.0 gives compareTo > 0 and
			// UPGRADE.
			if (!p.getDeployedVersion().isEmpty() && !p.getDownloadURL().isEmpty() && p.getUsedBy().isEmpty()
					&& (requiredVersion.compareTo(installedVersion) > 0)) {  // required version is higher than installed version, safe to upgrade
				p.setAnticipatedAction(AnticipatedAction.UPGRADE);
				return true;
			}
			return false;
		};
	}

	public static Predicate<SolutionDependency> isUpgradableWithWarnings() {
		return p -> {
			EntityVersion requiredVersion = getSafeVersion(p.getSolutionIdVersion(), p.getDisplayName());
			EntityVersion installedVersion = getSafeVersion(p.getDeployedVersion(), p.getDisplayName());
			// The counterpart of isUpgradable: something uses the installed solution, and both
			// versions must carry the same entity name before the parts are compared.
			if (!p.getDeployedVersion().isEmpty() && !p.getDownloadURL().isEmpty() && !p.getUsedBy().isEmpty()
					&& requiredVersion.getEntityName().equals(installedVersion.getEntityName())) {
				// Checks run from major to patch and the first match wins. For example, required
				// 1.3.0 against installed 1.2.9 gives MINOR, 1.2.5 against 1.2.3 gives PATCH, and
				// 1.1.9 against 1.2.0 matches nothing.
				if (requiredVersion.getEntityMajor() > installedVersion.getEntityMajor()) { // required major version is higher then installed version
					p.setAnticipatedAction(AnticipatedAction.UPGRADE_DUE_TO_MAJOR_VERSION_CHANGE);
					return true;
				} else if (requiredVersion.getEntityMajor() >= installedVersion.getEntityMajor()
						&& requiredVersion.getEntityMinor() > installedVersion.getEntityMinor()) { // required minor version is higher then installed version
					p.setAnticipatedAction(AnticipatedAction.UPGRADE_DUE_TO_MINOR_VERSION_CHANGE);
					return true;
				} else if (requiredVersion.getEntityMajor() >= installedVersion.getEntityMajor()
						&& requiredVersion.getEntityMinor() >= installedVersion.getEntityMinor()
						&& requiredVersion.getEntityPatch() > installedVersion.getEntityPatch()) { // required patch version is higher then installed version
					p.setAnticipatedAction(AnticipatedAction.UPGRADE_DUE_TO_PATCH_VERSION_CHANGE);
					return true;
				}
			}
			// Also reached when the entity names differ, so such a dependency gets no upgrade
			// action from this predicate.
			return false;
		};
	}

	public static Predicate<SolutionDependency> noActionRequired() {
		return p -> {
			EntityVersion identityVersion = getSafeVersion(p.getSolutionIdVersion(), p.getDisplayName());
			EntityVersion installedVersion = getSafeVersion(p.getDeployedVersion(), p.getDisplayName());
			// Needs both a deployed status and exactly equal versions.
			if (p.getDeployStatus() && (identityVersion.compareTo(installedVersion) == 0)) {
				p.setAnticipatedAction(AnticipatedAction.NO_ACTION);
				return true;
			}
			return false;
		};
	}

	public static Predicate<SolutionDependency> noActionWithWarnings() {
		return p -> {
			EntityVersion identityVersion = getSafeVersion(p.getSolutionIdVersion(), p.getDisplayName());
			EntityVersion installedVersion = getSafeVersion(p.getDeployedVersion(), p.getDisplayName());
			// The installed version is newer than the required one, so nothing is changed but a
			// warning action is recorded.
			if (p.getDeployStatus() && (identityVersion.compareTo(installedVersion) < 0)) {
				p.setAnticipatedAction(AnticipatedAction.NO_ACTION_WITH_WARNINGS);
				return true;
			}
			return false;
		};
	}

	public static Predicate<SolutionDependency> isCannotProceedDueToCyclicDependencies() {
		return p -> {
			// The cyclic flag is set when dependencies are merged in Solution.addDependency.
			if (p.isCyclic()) {
				p.setAnticipatedAction(AnticipatedAction.CANNOT_PROCEED_DUE_TO_CYCLIC);
				return true;
			}
			return false;
		};
	}
	
	/**
	 * Expects a non-null string, because isEmpty is called on it. An empty version becomes an
	 * EntityVersion carrying only the display name; any other value is parsed by
	 * decomposeVersionString.
	 */
	private static EntityVersion getSafeVersion(String version, String displayName) {
		if (version.isEmpty()) {
			return new EntityVersion(displayName);
		} else {
			return EntityVersionUtilities.decomposeVersionString(version, displayName);
		}
	}

}
