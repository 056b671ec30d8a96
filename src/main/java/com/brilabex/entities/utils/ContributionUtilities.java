/*
 * Resolves a source identifier to an entity by checking things first, then users.
 */
package com.brilabex.entities.utils;

import com.brilabex.entities.RootEntity;
import com.brilabex.system.managers.UserManager;

public final class ContributionUtilities {
	private ContributionUtilities() {
		//no op
	}
	
	public static RootEntity findSource(String source) {
		RootEntity sourceEntity = ThingUtilities.findThingDirect(source);
		// The user manager is consulted only when no thing matched this identifier.
		if (sourceEntity == null) {
			sourceEntity = UserManager.getInstance().getEntityDirect(source);
		}
		return sourceEntity;
	}
}
