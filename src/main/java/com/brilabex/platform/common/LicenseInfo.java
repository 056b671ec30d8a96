package com.brilabex.platform.common;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.encryption.SecureData;
import com.brilabex.system.BrilaBexServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * This class provides access to the Platform's embedded license information.
 */
public class LicenseInfo {
	/**
	 * Both constants are passed only to SecureData.decryptBase64 in the constructor, and the
	 * result must parse as the license JSON.
	 */
	private static final String LICENSE_IMAGE = "a4a19123a9b90a41cd82a325432acad366990d1b3b41012e4f2cacf2";
	private static final String LICENSE_LEVEL = "mjNs7/xwYJIkJd8DNSuDfB758I9PCkUHZIrApMs5CNM=";

	private static final LicenseInfo singleton = new LicenseInfo();

	public static final LicenseInfo getInstance() {
		return singleton;
	}

	private final boolean evaluation;
	private final int daysBeforeExpiry;
	private final Map<RelationshipTypes.BrilabexRelationshipTypes, Integer> maxEntities;

	/**
	 * Private constructor to ensure Singleton instance of this class.
	 */
	private LicenseInfo() {
		try {
			final JSONObject jsonLicense = JSONUtilities
					.readJSON(SecureData.decryptBase64(LICENSE_IMAGE, LICENSE_LEVEL));
			this.evaluation = jsonLicense.getBoolean("evaluation");
			// Non-evaluation licenses never read daysBeforeExpiry; Integer.MAX_VALUE keeps the
			// field set on every path.
			this.daysBeforeExpiry = (this.evaluation ? jsonLicense.getInt("daysBeforeExpiry") : Integer.MAX_VALUE);

			final Map<RelationshipTypes.BrilabexRelationshipTypes, Integer> map = new HashMap<>();
			// Only entity types present as JSON keys get a limit, so absent keys fall back to the
			// default in getMaxEntities.
			for (final RelationshipTypes.BrilabexEntityTypes entityType : RelationshipTypes.BrilabexEntityTypes
					.values()) {
				final String entityName = entityType.name();
				if (jsonLicense.has(entityName)) {
					final int count = jsonLicense.getInt(entityName);
					// valueOf throws if an entity type name has no matching relationship type,
					// which reaches the catch and shuts the platform down.
					map.put(RelationshipTypes.BrilabexRelationshipTypes.valueOf(entityName), Integer.valueOf(count));
				}
			}
			// The map is wrapped so callers of this singleton cannot change the limits after
			// loading.
			this.maxEntities = Collections.unmodifiableMap(map);
		} catch (final Throwable ignored) {
			final Logger logger = LogUtilities.getInstance().getApplicationLogger(LicenseInfo.class);
			logger.error("======================================================");
			logger.error("Brilabex Platform failed to load License information!");
			logger.error("======================================================");
			BrilaBexServer.getInstance().shutDownPlatform(1);

			/* Needed to compile: the final fields are not assigned on this path. */
			throw new IllegalStateException();
		}
	}

	/**
	 * Returns whether the server license is for Evaluation or not.
	 * 
	 * @return true if server license is evaluation; false otherwise
	 */
	public final boolean isEvaluation() {
		return this.evaluation;
	}

	/**
	 * Returns the maximum number of entities for the specified relationship type.
	 * 
	 * @param relationshipType
	 *            the relationship type for which to retrieve the max entities.
	 * @return the maximum number of entities for the specified relationship type.
	 */
	public final int getMaxEntities(final RelationshipTypes.BrilabexRelationshipTypes relationshipType) {
		if (null == relationshipType) {
			throw new IllegalArgumentException("Parameter [relationshipType] can not be null.");
		}
		// A type with no configured limit is unlimited, reported as Integer.MAX_VALUE.
		return this.maxEntities.getOrDefault(relationshipType, Integer.MAX_VALUE).intValue();
	}

	/**
	 * Calculates whether the Platform's license is valid.
	 * 
	 * @param systemInstallationDate
	 *            the timestamp (in milliseconds) indicating when the system was installed.
	 * @return true if the Platform's license is not expired; false otherwise.
	 */
	public final boolean isLicenseValid(final long systemInstallationDate) {
		boolean valid = true;
		// The flag starts true and is AND-ed, so further conditions can be added without changing
		// the result shape.
		valid &= (!this.hasLicenseExpired(systemInstallationDate));
		return valid;
	}

	/**
	 * Calculates if the license has expired based on the specified installation date. While the installation date is persisted
	 * initially, it is up to the caller to manage (i.e. change) the date if needed (i.e. can be augmented during date/time changes).
	 * 
	 * @param systemInstallationDate
	 *            the timestamp (in milliseconds) indicating when the system was installed.
	 * @return true if the license has expired; false otherwise.
	 */
	private final boolean hasLicenseExpired(final long systemInstallationDate) {
		boolean hasExpired = true;

		final long now = System.currentTimeMillis();
		// An installation date in the future, for example after the clock is set back, counts as
		// expired for every license type.
		if (now >= systemInstallationDate) {
			if (!this.isEvaluation()) {
				hasExpired = false;
			} else {
				final long durationOfLicense = TimeUnit.DAYS.toMillis(this.daysBeforeExpiry);
				// Subtracting the duration from now avoids adding it to the installation date. For
				// example, 30 days is 2,592,000,000 ms, so an installation at most that far before
				// now is still valid.
				final long latestPossibleValidSystemInstallationDate = now - durationOfLicense;
				// The comparison is inclusive, so the license is still valid at exactly the last
				// millisecond.
				if (systemInstallationDate >= latestPossibleValidSystemInstallationDate) {
					hasExpired = false;
				}
			}
		}

		return hasExpired;
	}

	/**
	 * Calculates the number of days remaining in the license's evaluation period.
	 * 
	 * @param systemInstallationDate
	 *            the timestamp (in milliseconds) indicating when the system was installed.
	 * @return For Evaluation licenses, returns the number of days remaining in the evaluation period; MAX for any non-Evaluation
	 *         licenses.
	 */
	public final long getDaysRemainingForEvaluation(final long systemInstallationDate) {
		long daysRemainingForEval = 0;
		if (!this.isEvaluation()) {
			// A non-evaluation license reports Integer.MAX_VALUE days, widened to long.
			daysRemainingForEval = Integer.MAX_VALUE;
		} else {
			final long now = System.currentTimeMillis();
			final long durationOfLicense = TimeUnit.DAYS.toMillis(this.daysBeforeExpiry);
			final long systemExpirationDate = systemInstallationDate + durationOfLicense;

			// toDays truncates toward zero and the +1 counts the current partial day. For example,
			// 36 hours left gives 1 + 1 = 2 days. Once expired by less than a day, truncation
			// still gives 1. The result reaches 0 or below only after a full day past expiry.
			daysRemainingForEval = TimeUnit.MILLISECONDS.toDays(systemExpirationDate - now) + 1;
		}
		return daysRemainingForEval;
	}
}
