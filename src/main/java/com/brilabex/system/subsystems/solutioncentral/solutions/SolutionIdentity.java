/*
 * Identifies a solution by group id, artifact id and version, built from a "g:a:v" string, from
 * three strings, from a JSON object, or from an installed extension package. The string,
 * three-argument and JSON constructors reject any blank part. The extension constructor instead
 * fills a missing group id with "legacy" and a missing artifact id with the package name.
 * getSolutionId joins the parts with colons, and isExtensionMatch compares group and artifact, not
 * version, against an extension package and also accepts that legacy fallback.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;

import org.json.JSONObject;
import org.slf4j.Logger;

public class SolutionIdentity {
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(SolutionIdentity.class);

    private String groupId;
    private String artifactId;
    private String version;

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public SolutionIdentity(String solutionId) throws Exception {

        ArgumentValidator.validateNotNull(solutionId, "Argument [solutionId] can not be null.");
        // Example: "com.x:core:1.0" splits into three parts; "core:1.0" or "a:b:c:d" fail the
        // length check, and "a:b:" also fails because split drops trailing empty strings and
        // leaves two parts.
        String[] solComp = solutionId.split(":");
        if (solComp.length != 3) {
            throw new IllegalArgumentException("Invalid SolutionId");
        }

        String groupId = solComp[0];
        String artifactId = solComp[1];
        String version = solComp[2];

        validateArgumentsGAV(groupId, artifactId, version);

        this.artifactId = artifactId;
        this.groupId = groupId;
        this.version = version;

    }

    /**
     * Validation runs on the raw values and trimming happens only afterwards, so " g " is stored
     * as "g"; the string and JSON constructors store parts untrimmed.
     */
    public SolutionIdentity(String groupId, String artifactId, String version) throws Exception {

        validateArgumentsGAV(groupId, artifactId, version);
        this.groupId = groupId.trim();
        this.artifactId = artifactId.trim();
        this.version = version.trim();

    }

    public SolutionIdentity(JSONObject solutionIdentityJSON) throws Exception {

        // getString throws when a key is missing, so absent parts fail before validation.
        String groupId = solutionIdentityJSON.getString("groupId");
        String artifactId = solutionIdentityJSON.getString("artifactId");
        String version = solutionIdentityJSON.getString("version");

        validateArgumentsGAV(groupId, artifactId, version);

        this.artifactId = artifactId;
        this.groupId = groupId;
        this.version = version;

    }

    /**
     * No validation runs here; only group and artifact get fallbacks, and the version is taken
     * from the package version as is.
     */
    public SolutionIdentity(ExtensionPackage extension) {
        this.groupId = extension.getGroupId();
        this.artifactId = extension.getArtifactId();
        this.version = extension.getPackageVersion().getVersion();

        String extensionPackageName = extension.getName();

        if (StringUtilities.isNullOrEmpty(this.groupId)) {
            logger.debug("GroupId for extension package [{}] not found, setting groupId = {}", extensionPackageName, "legacy");
            this.groupId = "legacy";
        }

        if (StringUtilities.isNullOrEmpty(this.artifactId)) {
            logger.debug("ArtifactId for extension [{}] not found, setting artifactId = {}", extensionPackageName, extensionPackageName);
            this.artifactId = extensionPackageName;
        }
    }

    private void validateArgumentsGAV(String groupId, String artifactId, String version) {

        ArgumentValidator.validateNotBlank(groupId, "Argument [groupId] can not be blank");
        ArgumentValidator.validateNotBlank(artifactId, "Argument [artifactId] can not be blank");
        ArgumentValidator.validateNotBlank(version, "Argument [version] can not be blank");
    }

    public String getSolutionId() {
        // Example: group "com.x", artifact "core", version "1.0" give "com.x:core:1.0", which is
        // also the toString value and the id used for dependency equality.
        return groupId + ':' + artifactId + ':' + version;
    }

    @Override
    public String toString() {
        return getSolutionId();
    }

    public boolean isExtensionMatch(ExtensionPackage extensionPackage) {
        // A package with no group id matches an identity whose group is "legacy" and whose
        // artifact equals the package name, mirroring the extension constructor; otherwise group
        // and artifact ids must both match.
        return (StringUtilities.isNullOrEmpty(extensionPackage.getGroupId())
                && StringUtilities.areEquivalent(this.groupId, "legacy")
                && StringUtilities.areEquivalent(this.artifactId, extensionPackage.getName()))
            || (StringUtilities.areEquivalent(this.groupId, extensionPackage.getGroupId())
                && StringUtilities.areEquivalent(this.artifactId, extensionPackage.getArtifactId()));
    }

}
