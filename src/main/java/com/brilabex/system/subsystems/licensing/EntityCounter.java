/*
 * Keeps per-feature license usage counts as shared integer counters from the cache provider, held
 * in a concurrent map keyed by feature name. initialize, which reset also runs, seeds the composer
 * counter at zero. It then recounts things, users and mashups in the platform, skipping system
 * objects, fixed exclusion names and the entity names found in the given transactions. Next it
 * drops every key not in the basic license manager type list and adds one to each remaining
 * counter whose feature name is also an extension license name. Callers then read, increment or
 * decrement counts by feature name, with updates done inside map compute calls.
 */
package com.brilabex.system.subsystems.licensing;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedIntegerCounter;
import com.brilabex.entities.RootEntity;
import com.brilabex.extensibility.ExtensionLicenseInfo;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class EntityCounter {
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(EntityCounter.class);

    /**
     * Users with these names are left out of the user count whatever transactions are passed.
     */
    private final Set<String> excludedUsers = new HashSet<>(Collections.singletonList("Administrator"));
    /**
     * Things with these names are never counted as licensable things.
     */
    private final Set<String> excludedThings = new HashSet<>(Arrays.asList("SecurityMonitor", "ScheduledSystemBackup"));
    /**
     * Things built on these templates are not counted; the names come from the licensing
     * subsystem's exclusion list.
     */
    private final Set<String> excludedTemplates = new HashSet<>(Arrays.asList(LicensingSubsystem.EXCLUSION_LIST));
    private CacheProvider cacheProvider = CacheProvider.getInstance();
    /**
     * Each counter here is requested with a minimum of 0 and a maximum of Integer.MAX_VALUE.
     */
    private ConcurrentHashMap<String, SharedIntegerCounter> entityCountMapCache = new ConcurrentHashMap<>();

    /**
     * Transactions with a null entity name are ignored. The names of the others are excluded from
     * all three platform counts, so an entity named in any transaction is skipped whatever its
     * kind.
     */
    public void initialize(List<LicenseFeatureSummary.LicenseUsageTransaction> excludedEntityTransactionList) {
        LOG.debug("Initializing EntityCounter");
        // putIfAbsent keeps an existing composer counter when reset runs again; only the first
        // call adds one.
        entityCountMapCache.putIfAbsent("twx_composer",
                cacheProvider.getSharedIntegerCounter(EntityCounter.class,
                        "twx_composer", 0, 0, Integer.MAX_VALUE));

        Set<String> excludedEntityNames = excludedEntityTransactionList.stream()
                .filter(transaction -> transaction.entityName != null).map(transaction -> transaction.entityName)
                .collect(Collectors.toSet());

        // doing this to help seed the license cache with the correct values from the entities in the platform
        updateCountFeature("twx_things",
                countLicensableThingsInPlatform(excludedTemplates, excludedEntityNames));
        updateCountFeature("twx_named_user",
                countLicensableUsersInPlatform(excludedEntityNames));
        updateCountFeature("twx_mashup_builder",
                countLicensableMashupsInPlatform(excludedEntityNames));
        // Removing keys first means the extension step below never bumps counters for features
        // that are being dropped from the map.
        removeOtherBasicTypeLicenseManager();
        // bump the counters of already tracked features that installed extensions are licensed for
        updateCountsLicensableExtensions();
        logMapState();
    }

    /**
     * Always replaces the map entry, whatever it held, with the counter the cache provider returns
     * for this name and initial value.
     */
    protected void updateCountFeature(String featureName, int initialValue) {
        entityCountMapCache.compute(featureName,
                (key, currentValue) -> cacheProvider.getSharedIntegerCounter(EntityCounter.class, featureName,
                        initialValue, 0, Integer.MAX_VALUE));
    }

    /**
     * Adds exactly one to the counter of each distinct extension license name, however many
     * packages name it. Names with no counter in the map stay absent, because a null result from
     * compute stores no entry.
     */
    private void updateCountsLicensableExtensions() {
        Map<String, Integer> allLicenseExtensions = findAlLicensedExtensions();
        for (Map.Entry<String, Integer> entry : allLicenseExtensions.entrySet()) {
            entityCountMapCache.compute(entry.getKey(), (key, currentValue) -> {
                if (currentValue != null) {
                    currentValue.incrementAndGet();
                }
                return currentValue;
            });
        }
    }

    /**
     * removeIf on the key set removes whole entries, so only features in the basic license manager
     * types stay tracked.
     */
    private void removeOtherBasicTypeLicenseManager() {
        entityCountMapCache.keySet().removeIf(key -> !LicenseManagerConstants.BASIC_LICENSE_MANAGER_TYPE.contains(key));
    }

    public void reset(List<LicenseFeatureSummary.LicenseUsageTransaction> transactionList) {
        initialize(transactionList);
    }

    /**
     * The provider counter is fetched even when the map already has an entry. It is stored only
     * when the name is absent, and the result is always the mapped counter's current value.
     */
    public Integer getFeatureCount(String featureName) {
        SharedIntegerCounter counter = cacheProvider.getSharedIntegerCounter(EntityCounter.class, featureName, 0, 0,
                Integer.MAX_VALUE);
        return entityCountMapCache.computeIfAbsent(featureName, key -> counter).get();
    }

    /**
     * Returns null for a null name. Otherwise the increment runs inside compute, so it is atomic
     * with other updates to the same key. For example, a tracked counter at 3 returns 4, and an
     * untracked feature gets a new counter requested with initial value 1.
     */
    public Integer incrementAndGetFeatureCount(String featureName) {
        if (featureName == null) {
            return null;
        }

        return entityCountMapCache.compute(featureName, (key, currentValue) -> {
            if (currentValue != null) {
                currentValue.incrementAndGet();
            } else {
                // feature not tracked yet, start its counter at 1
                currentValue = cacheProvider.getSharedIntegerCounter(EntityCounter.class, featureName, 1, 0,
                        Integer.MAX_VALUE);
            }

            LOG.debug("Incrementing count for feature {} to {}", featureName, currentValue.get());
            return currentValue;
        }).get();
    }

    /**
     * Unlike the increment, this returns the counter itself and never creates one: an untracked
     * name yields null and adds no entry. A value above zero drops by one and a zero stays zero,
     * so 1 becomes 0 and a further call still reports 0.
     */
    public SharedIntegerCounter decrementAndGetFeatureCount(String featureName) {
        if (featureName == null) {
            return null;
        }

        return entityCountMapCache.compute(featureName, (key, currentValue) -> {
            if (currentValue != null && currentValue.get() > 0) {
                currentValue.decrementAndGet();
            } else if (currentValue != null && currentValue.get() == 0) {
                currentValue.set(0);
            }

            logDecrementingMessage(featureName, currentValue);
            return currentValue;
        });
    }

    private void logDecrementingMessage(String featureName, SharedIntegerCounter currentValue) {
        if (currentValue != null) {
            LOG.debug("Decrementing count for feature {} to {}", featureName, currentValue.get());
        }
    }

    /**
     * Each entity from the thing manager is cast to Thing, so any other kind would throw
     * ClassCastException. A thing counts only if it is neither a system nor an editable system
     * object and passes the exclusion checks.
     */
    private int countLicensableThingsInPlatform(Set<String> templatesToExclude, Set<String> thingsToExclude) {

        int licensableEntityCount = 0;

        for (RootEntity rootEntity : ThingManager.getInstance().getEntityCollection().values()) {
            Thing thing = (Thing) rootEntity;
            // only counting things that aren't system objects or editable system objects
            if (isNotSystemObject(rootEntity) && isNotExcludeThings(templatesToExclude, thingsToExclude, rootEntity,
                    thing)) {
                licensableEntityCount++;
            }
        }

        return licensableEntityCount;
    }

    /**
     * A thing is excluded if its name is in the fixed excluded names or in the passed name set, or
     * if its template name is in the passed template set.
     */
    private boolean isNotExcludeThings(Set<String> templatesToExclude, Set<String> thingsToExclude,
            RootEntity rootEntity, Thing thing) {
        return !this.excludedThings.contains(rootEntity.getName())
                && !templatesToExclude.contains(thing.getThingTemplateName())
                && !thingsToExclude.contains(rootEntity.getName());
    }

    private boolean isNotSystemObject(RootEntity rootEntity) {
        return !rootEntity.isSystemObject() && !rootEntity.isEditableSystemObject();
    }

    /**
     * Uses the same system-object filter as things, with fixed user names in place of template
     * checks; for example, a non-system user named Administrator is never counted.
     */
    private int countLicensableUsersInPlatform(Set<String> usersToExclude) {
        int licensableUsers = 0;

        for (RootEntity rootEntity : UserManager.getInstance().getEntityCollection().values()) {
            User user = (User) rootEntity;
            if (!user.isSystemObject() && !rootEntity.isEditableSystemObject() && !this.excludedUsers.contains(
                    user.getName()) && !usersToExclude.contains(rootEntity.getName())) {
                licensableUsers++;
            }
        }

        return licensableUsers;
    }

    /**
     * Mashups have no fixed exclusions; only the system flags and the passed names filter them
     * out.
     */
    private int countLicensableMashupsInPlatform(Set<String> mashupsToExclude) {
        int licensableMashups = 0;

        for (RootEntity rootEntity : MashupManager.getInstance().getEntityCollection().values()) {
            if (!rootEntity.isSystemObject() && !rootEntity.isEditableSystemObject() && !mashupsToExclude.contains(
                    rootEntity.getName())) {
                licensableMashups++;
            }
        }

        return licensableMashups;
    }

    /**
     * Maps each license name to the number of license entries naming it across all extension
     * packages, skipping packages with null license info and entries with null names. For example,
     * package A listing X and Y and package B listing X gives X=2, Y=1.
     */
    private Map<String, Integer> findAlLicensedExtensions() {
        Map<String, Integer> licensedExtensions = new HashMap<>();

        for (RootEntity rootEntity : ExtensionPackageManager.getInstance().getEntityCollection().values()) {
            ExtensionPackage extensionPackage = (ExtensionPackage) rootEntity;
            if (extensionPackage.getLicenseInfo() != null) {
                for (ExtensionLicenseInfo licenseInfo : extensionPackage.getLicenseInfo()) {
                    if (licenseInfo.getLicenseName() != null) {
                        String licenseName = licenseInfo.getLicenseName();
                        if (!licensedExtensions.containsKey(licenseName)) {
                            licensedExtensions.put(licenseName, 0);
                        }
                        licensedExtensions.put(licenseName, licensedExtensions.get(licenseName) + 1);
                    }
                }
            }
        }

        return licensedExtensions;
    }

    /**
     * Builds the line only when debug logging is on, since it walks the whole map; each counter is
     * appended using its string form.
     */
    private void logMapState() {
        if (LOG.isDebugEnabled()) {
            StringBuilder logLine = new StringBuilder("EntityCounter counts: ");
            for (Map.Entry entry : entityCountMapCache.entrySet()) {
                logLine.append(entry.getKey()).append(":").append(entry.getValue()).append(", ");
            }
            LOG.debug(logLine.toString());
        }
    }
}
