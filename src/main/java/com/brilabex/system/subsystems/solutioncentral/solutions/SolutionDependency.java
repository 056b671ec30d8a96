/*
 * Holds one solution dependency read from a JSON object: its group/artifact/version identity,
 * display metadata taken from a nested "solution" object, and deployment state that callers set
 * afterwards. toValueCollection flattens identity, metadata, deploy state and the anticipated
 * action into one row, and toInfoTable wraps that row in a table built from the
 * "SolutionDependency" data shape. Equality and hashing use only the "groupId:artifactId:version"
 * id, so two instances with the same id but different metadata count as the same dependency.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SolutionDependency {

    private SolutionIdentity solutionIdentity;
    private String              displayName          = "";
    private String              description          = "";
    private String              downloadURL          = "";
    /**
     * Null means the JSON had no usable date; toValueCollection then leaves the lastModifiedDate
     * column out.
     */
    private String              lastModifiedDate     = null;
    private String              href                 = "";
    private boolean             deployStatus;
    private String              usedBy               = "";
    private String              deployedVersion      = "";
    /**
     * Stays CANNOT_PROCEED until setAnticipatedAction replaces it; toValueCollection reads its
     * name and reason, so it must not be set to null before that call.
     */
    private AnticipatedAction   anticipatedAction    = AnticipatedAction.CANNOT_PROCEED;
    private boolean             cyclic               = false;

    public SolutionDependency(JSONObject solutionDependencyJSON) throws Exception {
        // The identity constructor throws when groupId, artifactId or version is missing or blank,
        // so such JSON fails construction here before any other field is read.
        solutionIdentity = new SolutionIdentity(solutionDependencyJSON);
        // optString returns an empty string for a missing key, so the non-empty check keeps the
        // throwing getString from running on absent fields.
        if (StringUtilities.isNonEmpty(solutionDependencyJSON.optString("lastModifiedDate"))) {
            this.lastModifiedDate = solutionDependencyJSON.getString("lastModifiedDate");
        }
        // The flag is read only when the key has a non-empty value; getBoolean throws if that
        // value is not a boolean.
        if (StringUtilities.isNonEmpty(solutionDependencyJSON.optString("cyclic"))) {
            this.cyclic = solutionDependencyJSON.getBoolean("cyclic");
        }
        // A present object gives non-empty text from optString, so this test means "key present";
        // the cast then requires the value to be a JSON object.
        if (StringUtilities.isNonEmpty(solutionDependencyJSON.optString("solution"))) {
            JSONObject solution = (JSONObject) solutionDependencyJSON.get("solution");
            if (StringUtilities.isNonEmpty(solution.optString("displayName"))) {
                this.displayName = solution.getString("displayName");
            }
            if (StringUtilities.isNonEmpty(solution.optString("description"))) {
                this.description = solution.getString("description");
            }
            if (StringUtilities.isNonEmpty(solution.optString("downloadURL"))) {
                this.downloadURL = solution.getString("downloadURL");
            }
            if (StringUtilities.isNonEmpty(solution.optString("href"))) {
                this.href = solution.getString("href");
            }
            this.deployStatus = false;
        }
    }

    public SolutionIdentity getSolutionIdentity() {
        return solutionIdentity;
    }

    public String getSolutionIdVersion() {
        return solutionIdentity.getVersion();
    }

    public String getSolutionId() {
        return solutionIdentity.getSolutionId();
    }

    public String getArtifactId() {
        return solutionIdentity.getArtifactId();
    }

    public void setDeployStatus(boolean deployStatus) {
        this.deployStatus = deployStatus;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public boolean getDeployStatus() {
        return deployStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getName() {
        // Falls back to the artifact id when the display name is null, empty or whitespace, e.g.
        // displayName "  " with artifactId "core" gives "core".
        return !StringUtils.isBlank(getDisplayName()) ? getDisplayName() : solutionIdentity.getArtifactId();
    }

    public void setUsedBy(String usedBy) {
        this.usedBy = usedBy;
    }

    public String getUsedBy() {
        return usedBy;
    }

    public String getDeployedVersion() {
        return deployedVersion;
    }

    public void setDeployedVersion(String deployedVersion) {
        this.deployedVersion = deployedVersion;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * Builds one row whose keys must match the column names of the "SolutionDependency" data shape
     * used by toInfoTable; usedBy is written under the key "alsoUsedBy".
     */
    public ValueCollection toValueCollection() throws Exception {

        ValueCollection dependenciesVC = new ValueCollection();
        dependenciesVC.SetValue("groupId", solutionIdentity.getGroupId(), BaseTypes.STRING);
        dependenciesVC.SetValue("artifactId", solutionIdentity.getArtifactId(), BaseTypes.STRING);
        dependenciesVC.SetValue("version", solutionIdentity.getVersion(), BaseTypes.STRING);

        dependenciesVC.SetValue("displayName", displayName, BaseTypes.STRING);
        dependenciesVC.SetValue("description", description, BaseTypes.STRING);
        dependenciesVC.SetValue("downloadURL", downloadURL, BaseTypes.STRING);
        dependenciesVC.SetValue("href", href, BaseTypes.STRING);
        dependenciesVC.SetValue("solutionId", solutionIdentity.getSolutionId(), BaseTypes.STRING);

        dependenciesVC.SetValue("deployStatus", deployStatus, BaseTypes.BOOLEAN);
        dependenciesVC.SetValue("deployedVersion", getDeployedVersion(), BaseTypes.STRING);
        dependenciesVC.SetValue("alsoUsedBy", getUsedBy(), BaseTypes.STRING);
        dependenciesVC.SetValue("anticipatedAction", getAnticipatedAction().getName(), BaseTypes.STRING);
        dependenciesVC.SetValue("reason", getAnticipatedAction().getReason(), BaseTypes.STRING);

        // Only a date that was present in the JSON is added, so the row has one column fewer when
        // it is absent.
        if (lastModifiedDate != null) {
            dependenciesVC.SetValue("lastModifiedDate", lastModifiedDate, BaseTypes.DATETIME);
        }
        return dependenciesVC;

    }

    public AnticipatedAction getAnticipatedAction() {
        return anticipatedAction;
    }

    public void setAnticipatedAction(AnticipatedAction anticipatedAction) {
        this.anticipatedAction = anticipatedAction;
    }

    /**
     * Tests the anticipated-action predicates against this dependency in order,
     * stopping at the first one that matches.
     */
    public void evaluateAnticipatedAction() {
        if (AnticipatedActionPredicates.cannotProceedDueToCyclicDependencies.test(this)) {

        } else if (AnticipatedActionPredicates.deployable.test(this)) {

        } else if (AnticipatedActionPredicates.upgradable.test(this)) {

        } else if (AnticipatedActionPredicates.upgradableWithWarnings.test(this)) {

        } else if (AnticipatedActionPredicates.noActionRequired.test(this)) {

        } else if (AnticipatedActionPredicates.noActionRequiredWithWarnings.test(this)) {

        } else {
            // none of the predicates match.
        }
    }

    public InfoTable toInfoTable() throws Exception {
        ValueCollection dependenciesVC = toValueCollection();
        // The table gets exactly one row, built from this instance alone.
        InfoTable dependenciesInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionDependency");
        dependenciesInfoTable.addRow(dependenciesVC);
        return dependenciesInfoTable;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the solution id, so "g:a:1.0" and "g:a:2.0" differ while two copies of
        // "g:a:1.0" with different display names are equal; hashCode follows the same id.
        return obj instanceof SolutionDependency && this.getSolutionId().equals(((SolutionDependency) obj).getSolutionId());
    }

    @Override
    public int hashCode() {
        return this.getSolutionId().hashCode();
    }
}
