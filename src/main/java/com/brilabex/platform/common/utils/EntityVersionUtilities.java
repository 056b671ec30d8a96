package com.brilabex.platform.common.utils;

import ch.qos.logback.classic.Logger;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensibilityException;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.ExtensionPackageManagementPhase;
import com.brilabex.extensibility.ExtensionReport;
import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.system.managers.ExtensionPackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that parse "name:major.minor.patch" strings into EntityVersion objects and check
 * them against the ExtensionPackage entities already installed.
 */
public final class EntityVersionUtilities {
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityVersionUtilities.class);

	// -----------------------------------
	// Extension Dependency Version Parsing
	// -----------------------------------

	/**
	 * Parse a string to extract an entity name and version information.  String
	 * should be formatted as <name:major.minor.patch>; a string without a version
	 * is taken as the name only.
	 * @param dependencyString
	 * @exception IllegalArgumentException
	 * Exception thrown when versioning format is incorrect.
	 */
	public static EntityVersion decomposeDependencyString(String dependencyString) {
		EntityVersion extensionInfo;
		// A null or blank input returns this empty-name version instead of throwing.
		extensionInfo = new EntityVersion("");
		if (StringUtils.isNotBlank(dependencyString)) {
			int nameVersionBoundary = dependencyString.indexOf(":");
			// A colon at index 0 does not count as a separator. For example, ":1.0.0" becomes a
			// name-only entry and logs a warning.
			if (nameVersionBoundary > 0) {
				// split drops trailing empty parts, so "foo:" gives one part. "a:b:c" gives three.
				// Both throw below.
				String[] nameVersion = dependencyString.split(":");

				if (nameVersion.length != 2) {
					throw new IllegalArgumentException("Illegal version string: " + dependencyString + ". Versioning must be of format <name:major.minor.patch> where major, minor, and patch are integers.");
				}

				String name = nameVersion[0].trim();
				String version = nameVersion[1];
				extensionInfo = EntityVersionUtilities.decomposeVersionString(version, name);
				extensionInfo.setEntityName(name);

			} else {
                _logger.warn("Extension dependency: " + dependencyString + " does not use versioning. All versions should use the format \"name:major.minor.patch\", where major, minor, and patch are integers.");
				extensionInfo = new EntityVersion(dependencyString.trim());
			}
		}

		return extensionInfo;
	}

	/**
	 * Parse a string to extract an entity major, minor, and patch versions.
	 * String should be formatted as major.minor.patch.
	 * @param versionString
	 * @param optionalExtensionName
	 * Optional parameter typically used to aid in supplying detail error messages, or warnings.
	 * @exception IllegalArgumentException
	 * Exception thrown when versioning format is incorrect.
	 */

	public static EntityVersion decomposeVersionString(String versionString, String optionalExtensionName) {
		final String[] majorMinorPatch;
		final EntityVersion entityVersion;
		final String name, message;
		final int major, minor, patch;
		// The -1 limit keeps trailing empty parts. "1.2." yields three parts, and its empty patch
		// parses to 0 with a warning rather than being read as "1.2".
		majorMinorPatch = versionString.split("\\.", -1);
		name = StringUtils.isEmpty(optionalExtensionName) ? " "
				: " '" + optionalExtensionName + "' ";
		message = "The extension " + name + " version "
				+ "[" + versionString + "]"
				+" must match the \"major.minor.patch\" pattern containing only integer values.";
		if (majorMinorPatch.length >= 2 && majorMinorPatch.length < 4) {
			try {
				major = parseVersion(majorMinorPatch[0], message , "major");
				minor = parseVersion(majorMinorPatch[1], message, "minor");
				if (majorMinorPatch.length > 2) {
					patch = parseVersion(majorMinorPatch[2], message, "patch");
				}
				else {
					_logger.warn(message + " Assuming a zero value for patch number." +
							" Please fix this in the metadata.xml file of the extension."  );
					patch = 0;
				}
			}
			catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(message, nfe);
			}
			entityVersion = new EntityVersion(StringUtils.isEmpty(optionalExtensionName) ? "" : optionalExtensionName, major, minor, patch);
		} else {
			throw new IllegalArgumentException(message);
		}

		return entityVersion;
	}

	/**
	 * Takes a string representation of a semantic version entry. Tries to parse it
	 * to a int, if the string is non compliant it will keep only its leading digits. If nothing
	 * numerical found, returns zero. A warning is logged whenever the string is non compliant.
	 * @param versionString
	 * @param message
	 * @param whichVersion
	 * @return
	 * Integer version value
	 */
	private static int parseVersion(String versionString, String message, String whichVersion) {
		int version;
		// Input is trimmed first. "3-beta" becomes 3 and "beta" becomes 0, both with a warning.
		// Only pure digits are parsed silently.
		if(versionString.trim().matches("^[0-9]+$")) {
			// A number parse it straight up.
			version = Integer.parseInt(versionString.trim());
		}
		else {
			// Can't be parsed directly.
			// Try to truncate the string.
			final Matcher matcher = Pattern.compile("^(\\d+)").matcher(versionString.trim());
			final boolean matched = matcher.find();
			if(matched && matcher.groupCount() > 0) {
				version = Integer.valueOf(matcher.group());
			}
			else {
				// We couldn't find anything. Set zero.
				version = 0;
			}
			_logger.warn(message + " Setting " + whichVersion + " number to " + version + " from original " + whichVersion + " number "
					+ versionString.trim());
		}

		return version;
	}



	/**
	 * Checks whether the given version, or a higher one, of the extension is installed.
	 * @param extensionInfo
	 */
	public static boolean isExtensionInfoVersionOrHigherInstalled(EntityVersion extensionInfo) {
		ExtensionPackage installedExtension = null;
		if (EntityVersionUtilities.isExtensionNameFoundInSystem(extensionInfo)) {
			installedExtension = (ExtensionPackage) getAllExtensionPackages().get(extensionInfo.getEntityName());
		}

		// Returns false when the name is not installed, because installedExtension stays null.
		return evaluateIfExtensionInfoVersionOrHigherInstalled(extensionInfo, installedExtension);
	}
	public static boolean evaluateIfExtensionInfoVersionOrHigherInstalled(EntityVersion extensionInfo, ExtensionPackage installedExtension) {

		// True when the installed package version compares equal to or greater than the requested
		// one.
		return installedExtension != null && installedExtension.getPackageVersion().compareTo(extensionInfo) >= 0;
	}

	public static boolean isExtensionInfoInstalled(EntityVersion extensionInfo) {
		if (EntityVersionUtilities.isExtensionNameFoundInSystem(extensionInfo)) {
			ExtensionPackage installedExtension = (ExtensionPackage) getAllExtensionPackages().get(extensionInfo.getEntityName());
			if (installedExtension != null && installedExtension.getPackageVersion().equals(extensionInfo)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Validates the extension version against the currently installed version of the same extension.
	 * @param extensionInfo
	 * @return null if valid, otherwise a report.
	 */
	public static ExtensionReport validateExtensionValidWithVersioningRules(EntityVersion extensionInfo) throws ExtensibilityException {
		// Stays null when the name is not installed or the version is acceptable. Callers treat
		// null as no objection.
		ExtensionReport report = null;
		if (extensionInfo == null) {
			throw new NullPointerException();
		}

		String extensionName = extensionInfo.getEntityName();

		if (EntityVersionUtilities.isExtensionNameFoundInSystem(extensionInfo)) {
			ExtensionPackage installedExtension = (ExtensionPackage) getAllExtensionPackages().get(extensionName);

			// Reached when containsName reports the name but an exact lookup finds nothing. A key
			// that differs only in case gets the more specific message.
			if (null == installedExtension) {
				// Entity name exists in the system, but entity object could not be found.

				String actualExtensionName = null;
				for (String key : getAllExtensionPackages().keySet()) {
					if (key.equalsIgnoreCase(extensionName)) {
						actualExtensionName = key;
						break;
					}
				}

				if (null != actualExtensionName) {
					throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension: " + extensionName +
							" entity name has different character casing from what is currently installed. Cannot reinstall unless the " + "extension's EntityPackage casing matches " + actualExtensionName + ".");
				} else {
					throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension: " + extensionName +
							" entity name exists in the system, but entity could not be found. Please ensure the character casing of the ExtensionPackage entity is correct.");
				}

			}


			EntityVersion installedExtensionVersion = installedExtension.getPackageVersion();

			// This is an exact, case-sensitive name comparison.
			int nameResult = extensionName.compareTo(installedExtensionVersion.getEntityName());

			// Same name and same major: a lower minor, or the same minor with a lower patch, is
			// rejected, and equal or higher versions pass with a null report. A lower major is
			// rejected. Every other case, including a higher major, gets a WARNING report.
			if (nameResult == 0 && extensionInfo.getEntityMajor() == installedExtensionVersion.getEntityMajor()) {

				if (extensionInfo.getEntityMinor() < installedExtensionVersion.getEntityMinor()) {
					throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension : A newer version of " + extensionName + " is already installed: " + extensionInfo.toString() );
				} else if (extensionInfo.getEntityMinor() == installedExtensionVersion.getEntityMinor() && extensionInfo.getEntityPatch() < installedExtensionVersion.getEntityPatch()) {
					throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE, "Extension : A newer version of " + extensionName + " is already installed: " + extensionInfo.toString() );
				}
			} else if (extensionInfo.getEntityMajor() < installedExtensionVersion.getEntityMajor()) {
				//Cannot install a new older major version of an extension.
				throw new ExtensibilityException(ExtensionPackageManagementPhase.VALIDATE,
											     "Extension : " + extensionName + " is already installed. " + extensionInfo.toString() + " is not compatible, you must remove " + installedExtensionVersion.toString() + " first." );
			} else {
				String message = "A major version change is detected for extension " + extensionName + ". Check extensions and entities that depend on it for compatibility.";
				report = new ExtensionReport(installedExtension, new ArrayList<>(), null, message, ExtensionReport.ExtensionReportStatus.WARNING );
			}
		}

		return report;

	}

	/**
	 * Check if the extension is in the system
	 * @param extensionInfo the extension that needs to be checked
	 * @return
	 * Whether or not the extension name exists in the system
	 */
	private static boolean isExtensionNameFoundInSystem(EntityVersion extensionInfo) {
		return EntityVersionUtilities.getAllExtensionPackages().containsName(extensionInfo.getEntityName());
	}

	private static RootEntityCollection getAllExtensionPackages()
	{
		final ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
		return manager.getEntityCollection();
	}

	/**
	 * Versions are collapsed by EntityVersion equality into an unmodifiable set. Callers cannot
	 * change it.
	 */
	public static synchronized Collection<EntityVersion> getInstalledExtensionEntityVersions() {
		Collection<RootEntity> entities  = EntityVersionUtilities.getAllExtensionPackages().values();
		return Collections.unmodifiableSet(entities.parallelStream()
				.map(entity -> {
					return ((ExtensionPackage) entity).getPackageVersion();
				}).collect(Collectors.toSet()));
	}

	/**
	 * Split the string into list of dependencies with versions
	 * @param dependsOnString String ','delimited Extension Dependencies i.e. foo:1.0.0, bar:2.0.0
	 * @return List of EntityVersions.
	 */
	public static ArrayList<EntityVersion> getDependsOn(String dependsOnString) {
		// can be a string comma delimited
		String[] dependsOnStringArray = dependsOnString.split(",");
		// Blank entries are skipped, so "foo:1.0.0,,bar:2.0.0" yields two versions. A null
		// argument is not accepted, because split is called on it.
		ArrayList<EntityVersion> dependsOnList = new ArrayList<>(dependsOnStringArray.length);
		for (String tempDependsOn : dependsOnStringArray) {
			if (StringUtils.isNotBlank(tempDependsOn)) {
				dependsOnList.add(EntityVersionUtilities.decomposeDependencyString(tempDependsOn));
			}
		}
		return dependsOnList;
	}
}
