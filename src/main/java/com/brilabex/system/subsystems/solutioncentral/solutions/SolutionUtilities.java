/*
 * Static helpers that derive artifact file names from a solution identity and check whether an
 * installed extension package satisfies a required solution. getSolutionExtension scans the
 * extension package manager's collection using SolutionIdentity.isExtensionMatch.
 * isDependencySatisfied then compares the required version with the matched package through the
 * platform's version utilities.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.system.managers.ExtensionPackageManager;

import java.util.Optional;

public class SolutionUtilities {
    public static String getFileNameWithoutExtension(SolutionIdentity solutionIdentity) {
        // Example: artifact "core", version "1.0" give "core-1.0", hence "core-1.0.zip" and
        // "core-1.0.sha", the same pairing SolutionRepository.checkSumMatch derives from the zip
        // name.
        return solutionIdentity.getArtifactId() + '-' + solutionIdentity.getVersion();
    }

    public static String getArtifactName(SolutionIdentity solutionIdentity) {
        return getFileNameWithoutExtension(solutionIdentity) + ".zip";
    }

    public static String getArtifactSHAName(SolutionIdentity solutionIdentity) {
        return getFileNameWithoutExtension(solutionIdentity) + ".sha";
    }

    public static Optional<ExtensionPackage> getSolutionExtension(SolutionIdentity solution) {
        RootEntityCollection extensionPackages = ExtensionPackageManager.getInstance().getEntityCollection();

        // Matching ignores version, and findAny returns an arbitrary one if several packages
        // match.
        return extensionPackages
                .values()
                .stream()
                .map(ExtensionPackage.class::cast)
                .filter(solution::isExtensionMatch)
                .findAny();
    }

    /**
     * Find the solution extension package and confirm it's the same or higher version as the dependency.
     */
    public static boolean isDependencySatisfied(SolutionIdentity requiredSolution) {

        Optional<ExtensionPackage> found = getSolutionExtension(requiredSolution);

        // Returns false when no installed package matches the group and artifact.
        return found.map(actual -> isDependencySatisfied(requiredSolution, actual))
                .orElse(false);
    }

    public static boolean isDependencySatisfied(SolutionIdentity required, ExtensionPackage actual) {

        // The required version string is decomposed using the installed package's version entity
        // name, and the result is then checked as equal to or lower than what is installed.
        String versionName = actual.getPackageVersion().getEntityName();
        EntityVersion requiredVersion = EntityVersionUtilities.decomposeVersionString(required.getVersion(), versionName);

        return EntityVersionUtilities.evaluateIfExtensionInfoVersionOrHigherInstalled(requiredVersion, actual);
    }

}
