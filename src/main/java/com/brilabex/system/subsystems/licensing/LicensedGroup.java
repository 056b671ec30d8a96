/*
 * Tracks license use for one named or concurrent group. Checked-out users are kept with their
 * checkout times in a cache-backed map tied to the group name. checkoutGroupLicense decides each
 * request. For a named group whose recorded size exceeds the license count, it first admits users
 * into a local set up to that count. It then passes the request to checkoutGroupLicenseFromMap,
 * which returns existing for known users and otherwise applies a per-type capacity test. When the
 * feature's IsEnforced flag is false, users over capacity are still recorded, with a distinct
 * result. For named groups the size stays -1 until setBrilabexGroupSize is called.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.logging.LogUtilities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Class to represent a Licensed Group
 */
public class LicensedGroup {

    protected static Logger LOG = LogUtilities.getInstance().getApplicationLogger(LicensedGroup.class);

    /**
     * Two possible licensed group types: named, concurrent
     */
    public enum LicensedGroupType {named, concurrent}

    /**
     * Licensed group name
     */
    private final String name;

    /**
     * Licensed group type
     */
    private LicensedGroupType type;

    /**
     * The number of licenses associated with this licensed group
     */
    private final long licenseCount;


    /**
     * This value should only be changed when the named group's underlying brilabex group size is modified
     */
    private int brilabexGroupSize = -1;

    /**
     * Defaults to true and is only read and written through isShutDownEnforced and
     * setShutDownEnforced in this class.
     */
    private boolean shutDownEnforced = true;


    /**
     * Obtained from CacheProvider in the constructor using this class, a fixed map name and the
     * group name as keys.
     */
    SharedValueMap<String, DateTime> userMap;

    /**
     * If the brilabex group size is greater than the licenseCount, the named group is too small.
     * This set contains the first n users when the set is too small
     */
    private Set<String> namedGroupTooSmallSet = new HashSet<>();

    /**
     * Possible result types returned from checkoutGroupLicense which indicates result of checkout attempt.
     */
    public enum CheckoutResult {newUser, newUserDueToNotEnforcedFeature, licenseGroupCapacityExceeded, existing}

    /**
     * Built in the constructor as licenseName, an underscore and the type, e.g. license A with
     * type named gives "A_named"; also the key used to read the IsEnforced value.
     */
    private String featureName;
    /**
     * Stays true when reading the flag throws, so a lookup failure keeps the group enforced.
     */
    private boolean isFeatureEnforced = true;

    private final String licenseName;

    public LicensedGroup(String licenseName, String name, LicensedGroupType type) {
        // A license count of 0 means a concurrent group built this way admits no new user through
        // the capacity test (0 > 0 is false) unless IsEnforced is false.
        this(licenseName, name, type, 0);
    }

    public LicensedGroup(String licenseName, String name, LicensedGroupType type, long licenseCount) {
        this.licenseName = licenseName;
        this.name = name;
        this.type = type;
        this.licenseCount = licenseCount;
        this.userMap = CacheProvider.getInstance().getSharedValueMap(this.getClass(), "LicensedGroupUserMap", this.name);
        this.featureName = licenseName + "_" + type;
        try {
            String isEnforcedFeatureAsString = LicensingSubsystem.getSubsystemInstance().getCurrentLicenseInfoFieldValue(featureName, "IsEnforced");
            // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
            // so a missing value that does not throw turns enforcement off.
            this.isFeatureEnforced = Boolean.parseBoolean(isEnforcedFeatureAsString);
        } catch (Exception e) {
            LOG.warn("Could not read the {} flag for licensing feature {}. So setting it to true.", "IsEnforced", featureName);
            this.isFeatureEnforced = true;
        }
    }

    public String getName() {
        return name;
    }

    public LicensedGroupType getType() {
        return type;
    }

    public long getLicenseCount() {
        return licenseCount;
    }

    public int getBrilabexGroupSize() {
        return brilabexGroupSize;
    }

    public void setBrilabexGroupSize(int brilabexGroupSize) {
        // Calls on concurrent groups are ignored, so their size stays -1 and getInUseLicenses
        // counts map entries instead.
        if (this.type == LicensedGroupType.named) {
            this.brilabexGroupSize = brilabexGroupSize;
        }
    }

    public boolean isNamedGroupTooSmall() {
        // Example: 10 licenses and a group size of 12 is too small; a size of 10 is not.
        return this.type == LicensedGroupType.named && this.brilabexGroupSize > this.licenseCount;
    }

    public void setNamedGroupTooSmallSet(Collection<String> usernames) {
        // Adds to the existing set instead of replacing it; repeated names collapse because the
        // set is a HashSet.
        this.namedGroupTooSmallSet.addAll(usernames);
    }

    public CheckoutResult checkoutGroupLicense(String username) {
        if (isNamedGroupTooSmall()) {
            if (namedGroupTooSmallSet.contains(username)) {
                return checkoutGroupLicenseFromMap(username);
            } else {
                // The set fills up to the license count: with 10 licenses and 9 names remembered,
                // the next new user is added and the one after falls through. The map check that
                // follows still decides the returned result.
                if (licenseCount > namedGroupTooSmallSet.size()) {
                    namedGroupTooSmallSet.add(username);
                    return checkoutGroupLicenseFromMap(username);
                } else if (!isFeatureEnforced) {
                    LOG.warn("Allowable limit for licensed feature {} is reached. Still allowing feature creation as it is not enforced.", featureName);
                    namedGroupTooSmallSet.add(username);
                    return checkoutGroupLicenseFromMap(username);
                } else {
                    // Enforced and the set is full, so the request is refused without touching the
                    // user map.
                    LOG.warn(licenseName + "_" + name + " is a named group but the " + licenseCount + " the number of licenses is less than the size of the brilabex group");
                    return CheckoutResult.licenseGroupCapacityExceeded;
                }
            }
        } else {
            return checkoutGroupLicenseFromMap(username);
        }
    }

    public void addUser(String userName, DateTime dateTime) {
        // No capacity test is made, and any earlier time stored for the same user is overwritten.
        userMap.put(userName, dateTime);
    }

    private CheckoutResult checkoutGroupLicenseFromMap(String userName) {
        // A known user returns existing without refreshing the stored time.
        if (null != userMap.get(userName)) {
            return CheckoutResult.existing;
        }

        if (this.type == LicensedGroupType.concurrent) {
            // Strict comparison: with 5 licenses and 4 entries the next user is admitted, and with
            // 5 entries the user is not.
            if (licenseCount > userMap.size()) {
                userMap.put(userName, new DateTime());
                return CheckoutResult.newUser;
            }
        } else if (this.type == LicensedGroupType.named) {
            // Named groups compare the count with the group size rather than the map size: 10
            // licenses and size 10 passes, while size 11 fails however few users are in the map.
            if (licenseCount >= brilabexGroupSize) {
                userMap.put(userName, new DateTime());
                return CheckoutResult.newUser;
            }
        }
        if (!isFeatureEnforced) {
            userMap.put(userName, new DateTime());
            return CheckoutResult.newUserDueToNotEnforcedFeature;
        }
        return CheckoutResult.licenseGroupCapacityExceeded;
    }


    public int purgeConcurrentUsers(long purgePeriod) {
        int retValue = 0;
        Iterator<Map.Entry<String, DateTime>> iterator = userMap.toMap().entrySet().iterator();

        // purgePeriod is in milliseconds, e.g. 60000 removes entries more than a minute old.
        // isBefore is strict, so an entry exactly at the cutoff stays. No type check is made, so
        // named groups are purged too.
        long cutoffTime = System.currentTimeMillis() - purgePeriod;
        while (iterator.hasNext()) {
            Map.Entry<String, DateTime> entry = iterator.next();
            if (entry.getValue().isBefore(cutoffTime)) {
                userMap.remove(entry.getKey());
                retValue++;
            }
        }
        return retValue;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public long getAvailableLicenses() {
        // Can go negative for a named group larger than its count: 10 licenses and size 12 give
        // -2.
        return licenseCount - getInUseLicenses();
    }

    public long getInUseLicenses() {
        if (this.type == LicensedGroupType.concurrent) {
            return userMap.size();
        } else {
            // An unset size (-1) reports 0 in use rather than a negative number.
            if (brilabexGroupSize < 0) {
                return 0;
            } else {
                return brilabexGroupSize;
            }
        }
    }

    public String getFeatureName() {
        return featureName;
    }

    public boolean isShutDownEnforced() {
        return shutDownEnforced;
    }

    public void setShutDownEnforced(boolean shutDownEnforced) {
        this.shutDownEnforced = shutDownEnforced;
    }

    public static LicensedGroup fromJSON(JSONObject jsonLicensedGroup) {
        // Only three fields are read, so the group has a license count of 0. getString throws
        // JSONException for a missing key, and valueOf throws IllegalArgumentException for a type
        // other than named or concurrent.
        return new LicensedGroup(jsonLicensedGroup.getString("licenseName"), jsonLicensedGroup.getString("name"),
                LicensedGroupType.valueOf(jsonLicensedGroup.getString("type")));
    }

    /**
     * Writes just the fields fromJSON reads; license count, group size, shutdown flag and
     * remembered users are not included.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("licenseName", licenseName);
        jsonObject.put("name", name);
        jsonObject.put("type", type.toString());
        return jsonObject;
    }

    public boolean isLicensingFeatureEnforced() {
        return isFeatureEnforced;
    }
}
