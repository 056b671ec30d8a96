/*
 * Holds a license name that is checked to be non-blank, two optional group names, and a mutable
 * set of licensed entity names. fromJSON reads the three values and toJSON writes them back,
 * leaving out groups that are null; the entity set is not serialized.
 */
package com.brilabex.extensibility;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ExtensionLicenseInfo {
    private final String licenseName;
    private final String namedLicensedGroup;
    private final String concurrentLicensedGroup;

    /**
     * Starts empty, including after fromJSON, and fills only through addLicensedEntity.
     */
    private Set<String> licensedEntitySet = new HashSet<>();

    public ExtensionLicenseInfo(String licenseName, String namedLicensedGroup,
            String concurrentLicensedGroup) throws Exception {
        this.licenseName = licenseName;
        this.namedLicensedGroup = namedLicensedGroup;
        this.concurrentLicensedGroup = concurrentLicensedGroup;
        // Runs after the fields are set, so a null or blank name makes construction throw.
        validate();
    }

    /**
     * @return the licenseName
     */
    public String getLicenseName() {
        return licenseName;
    }

    /**
     * @return the namedLicensedGroup
     */
    public String getNamedLicensedGroup() {
        return namedLicensedGroup;
    }

    /**
     * @return the concurrentLicensedGroup
     */
    public String getConcurrentLicensedGroup() {
        return concurrentLicensedGroup;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("licenseName", licenseName);
        if (this.namedLicensedGroup != null) {
            jsonObject.put("namedLicensedGroup", namedLicensedGroup);
        }
        if (this.concurrentLicensedGroup != null) {
            jsonObject.put("concurrentLicensedGroup", this.concurrentLicensedGroup);
        }
        return jsonObject;
    }

    public static ExtensionLicenseInfo fromJSON(JSONObject jsonObject) throws Exception {
        if (jsonObject == null) {
            return null;
        }

        String name = jsonObject.getString("licenseName");
        // optString gives an empty string for a missing key, so groups read here are never null
        // and toJSON will write them back.
        String namedLicensedGroup = jsonObject.optString("namedLicensedGroup");
        String concurrentLicensedGroup = jsonObject.optString("concurrentLicensedGroup");

        ExtensionLicenseInfo licenseInfo = new ExtensionLicenseInfo(name, namedLicensedGroup, concurrentLicensedGroup);
        licenseInfo.validate();
        return licenseInfo;
    }

    private void validate() throws Exception {
        if (StringUtils.isBlank(licenseName)) {
            throw new java.lang.Exception("License must have a name");
        }
    }

    public void addLicensedEntity(String entityName) {
        // Blank names are ignored; " A " is stored as "A", so containsLicensedEntity(" A ") then
        // returns false.
        if (StringUtils.isNotBlank(entityName)) {
            licensedEntitySet.add(entityName.trim());
        }
    }

    public boolean containsLicensedEntity(String entityName) {
        return licensedEntitySet.contains(entityName);
    }
}
