package com.brilabex.system.subsystems.solutioncentral.solutions;

// enum to list down the possible anticipated actions for a solution dependency

public enum AnticipatedAction {
	/**
	 * Upgrade actions apply only to a solution that is already deployed; a solution that is not
	 * deployed gets DEPLOY instead.
	 */
	DEPLOY("deployAction", "DEPLOY"), //solution available in repository and not deployed
	UPGRADE("upgradeAction", "UPGRADE"), // remote solution is higher version as compared to deployed version
	UPGRADE_DUE_TO_MAJOR_VERSION_CHANGE("upgradeWithWarningAction", "UPGRADE_DUE_TO_MAJOR_VERSION_CHANGE"), // upgrading because of major version change
	UPGRADE_DUE_TO_MINOR_VERSION_CHANGE("upgradeWithWarningAction", "UPGRADE_DUE_TO_MINOR_VERSION_CHANGE"), // upgrading because of minor version change
	UPGRADE_DUE_TO_PATCH_VERSION_CHANGE("upgradeWithWarningAction", "UPGRADE_DUE_TO_PATCH_VERSION_CHANGE"), // upgrading due to patch version change
	NO_ACTION("noChangeAction", "NO_ACTION"), // nothing to be done installed version of solution matches the remote solution
	NO_ACTION_WITH_WARNINGS("noChangeWithWarningAction", "NO_ACTION_WITH_WARNINGS"), // Installed version is greater than the remote solution
	/**
	 * This is the only constant whose reason differs from its constant name, because its reason
	 * adds a "_DEPENDENCY" suffix.
	 */
	CANNOT_PROCEED_DUE_TO_CYCLIC("cannotProceedAction", "CANNOT_PROCEED_DUE_TO_CYCLIC_DEPENDENCY"), // cannot proceed due to cyclic dependency
	CANNOT_PROCEED("cannotProceedAction", "CANNOT_PROCEED"); // cannot proceed
	
	private String name; // action name, shared by several constants
	private String reason; // reason is more friendly readable format

	private AnticipatedAction(String name, String reason) {
		this.name = name;
		this.reason = reason;
	}
	
	public String getName() {
		return name;
	}
	/**
	 * Callers that need to know which of the upgrade-with-warning cases applies must read the
	 * reason, because all three share one name.
	 */
	public String getReason() {
		return reason;
	}
}
