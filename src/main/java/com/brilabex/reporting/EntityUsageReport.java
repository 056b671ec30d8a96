/*
 * Builds a usage report of users, mashups and things grouped by their thing template, and carries
 * it between live platform data, JSON, and table rows. generate() is the only step that reads the
 * platform: it records who ran it, when, and on which host, then fills three name-keyed count
 * maps. The mashup counts are folded into the template map there. toValueMap() and toInfoTable()
 * flatten the maps into rows through aggregatedEntities(), which also sums their counts. toJSON()
 * and fromJSON() carry the report and its filter flags across a round trip, so a stored report can
 * be re-rendered without calling generate() again.
 */
package com.brilabex.reporting;

import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityUsageReport extends EncryptedJSONReport {
    private static final String INCLUDE_SYSTEM_USERS_KEY = "includeSystemUsers";
    private static final String INCLUDE_SYSTEM_MASHUPS_KEY = "includeSystemMashups";
    private static final String SYSTEM_TEMPLATES_ONLY_KEY = "systemTemplatesOnly";
    private static final String USER_NAME_KEY = "userName";
    private static final String DATE_GENERATED_KEY = "dateGenerated";
    private static final String LOCALHOST_NAME_KEY = "localHostName";
    private static final String LOCAL_HARDWARE_ADDRESS_KEY = "localHardwareAddress";
    private static final String BRILABEX_VERSION_KEY = "brilabexVersion";
    private static final String USER_ENTITY_SUM_KEY = "userEntitySum";
    private static final String ENTITY_IMPLEMENTATION_SUM_KEY = "entityImplementationSum";

    /**
     * Filter flags read by generate(); the constructor sets all three to false, so they stay off
     * unless a setter or fromJSON() changes them before generate() runs.
     */
    private Boolean includeSystemUsers;
    private Boolean includeSystemMashups;

    private Boolean systemTemplatesOnly;

    private String userName;
    private DateTime dateGenerated;
    private String localHostName;
    private String localHardwareAddress;
    private String brilabexVersion;

    /**
     * Each map is keyed by entity type or template name; TreeMap keeps keys sorted, so every table
     * built from these maps lists rows alphabetically. They stay empty until generate() or a
     * setter replaces them.
     */
    private TreeMap<String, EntityNameAggregate> userEntitySum = new TreeMap<>();
    private TreeMap<String, EntityNameAggregate> mashupEntitySum = new TreeMap<>();
    private TreeMap<String, EntityNameAggregate> entityImplementationSum = new TreeMap<>();

    public EntityUsageReport() {
        // The superclass receives the simple class name, which is "EntityUsageReport".
        super(EntityUsageReport.class.getSimpleName());

        this.includeSystemUsers = false;
        this.includeSystemMashups = false;
        this.systemTemplatesOnly = false;
    }

    private TreeMap<String, EntityNameAggregate> getUserAggregateMap(boolean includeSystemUsers) {
        // The returned map has exactly one key, the enum constant name of the User relationship
        // type, holding the counts for every user kept by the filter.
        return getEntityTypeAggregateMap(RelationshipTypes.BrilabexRelationshipTypes.User, UserManager.getInstance(), includeSystemUsers);
    }

    private TreeMap<String, EntityNameAggregate> getMashupAggregateMap(boolean includeSystemMashups) {
        return getEntityTypeAggregateMap(RelationshipTypes.BrilabexRelationshipTypes.Mashup, MashupManager.getInstance(), includeSystemMashups);
    }

    /**
     * Creates an aggregating map for the provided entity type. Includes the total, enabled, and disabled entity count.
     * @return TreeMap<String, EntityNameAggregate> An aggregating map detailing the total number, enabled and disabled status of the entities.
     */
    private TreeMap<String, EntityNameAggregate> getEntityTypeAggregateMap(RelationshipTypes.BrilabexRelationshipTypes brilabexRelationshipType, BaseManager baseManager, boolean includeSystemEntities) {
        // Seeded with a single aggregate, so the result always holds exactly one key, even when no
        // entity passes the filter; that key then reports zeros.
        TreeMap<String, EntityNameAggregate> entitySum = new TreeMap<>();

        RootEntityCollection userEntityCollection = baseManager.getEntityCollection();

        String entityTypeName = brilabexRelationshipType.name();

        // Aggregate entity name before summing totals
        entitySum.put(entityTypeName, new EntityNameAggregate());

        // Every entity that passes the system filter adds one to the total and one to either
        // enabled or disabled. For example, with 5 users of which 1 is a system object, 3 are
        // enabled and 1 is disabled, and includeSystemEntities false, the counts come out total 4,
        // enabled 3, disabled 1.
        for (RootEntity rootEntity : userEntityCollection.values()) {
            // System objects are skipped only when the caller asked to exclude them; otherwise
            // they are counted like any other entity.
            if (includeSystemEntities == false && rootEntity.isSystemObject()) {
                continue;
            }
            EntityNameAggregate entityNameAggregate = entitySum.get(entityTypeName);

            entityNameAggregate.getTotalSum().incrementAndGet();

            // Only Thing and User expose an enabled state here, and each is checked through its
            // own type because the shared RootEntity type is not asked for one.
            if (rootEntity instanceof Thing) {
                if (((Thing) rootEntity).isEnabled()) {
                    entityNameAggregate.getEnabledSum().incrementAndGet();
                } else {
                    entityNameAggregate.getDisabledSum().incrementAndGet();
                }
            } else if (rootEntity instanceof User) {
                if (((User) rootEntity).isEnabled()) {
                    entityNameAggregate.getEnabledSum().incrementAndGet();
                } else {
                    entityNameAggregate.getDisabledSum().incrementAndGet();
                }
            } else {
                // Any other entity type, such as a mashup, counts as enabled, so its disabled
                // count stays at 0 and enabled always equals total.
                entityNameAggregate.getEnabledSum().incrementAndGet();
            }
        }

        return entitySum;
    }

    /**
     * Creates an aggregating map for Thing Implementation. Includes the total, enabled, and disabled entity count.
     * @return TreeMap An aggregating map detailing the total number, enabled and disabled status of the entities.
     */
    private TreeMap<String, EntityNameAggregate> getThingImplementationAggregateMap(boolean systemTemplatesOnly) throws Exception {
        // Rows are keyed by the template each thing is counted under, which
        // getImmediateThingTemplateName() picks; things with no qualifying template are left out
        // entirely.
        TreeMap<String, EntityNameAggregate> entityImplementationSum = new TreeMap<>();

        RootEntityCollection thingEntityCollection = ThingManager.getInstance().getEntityCollection();

        // Thing templates are entities, but it's the thing instances that indicate real entity usage.
        // Therefore, using the thing instances to build the report map. Additionally, this helps account for newly created
        // thing templates that have not yet been made into thing instances.

        for (String thingTemplateName : getThingTemplateNames(systemTemplatesOnly)) {
            // Pre-seeding one empty aggregate per template makes templates that have no things yet
            // still show up, with all three counts at 0.
            entityImplementationSum.put(thingTemplateName, new EntityNameAggregate());
        }

        for (RootEntity rootEntity : thingEntityCollection.values()) {
            // The cast relies on every entry of the thing manager's collection being a Thing.
            Thing thing = (Thing)rootEntity;
            String immediateTemplateName = getImmediateThingTemplateName(thing, systemTemplatesOnly);

            // A null name means no template in the thing's chain qualified, as when
            // systemTemplatesOnly is true and no ancestor is a system template, so the thing is
            // not counted.
            if (immediateTemplateName == null) {
                continue;
            }

            // Adds a row for any template name the seeding step did not produce, so the get below
            // never returns null.
            if (immediateTemplateName != null && !entityImplementationSum.containsKey(immediateTemplateName)) {
                entityImplementationSum.put(immediateTemplateName, new EntityNameAggregate());
            }

            EntityNameAggregate entityNameAggregate = entityImplementationSum.get(immediateTemplateName);

            entityNameAggregate.getTotalSum().incrementAndGet();

            // Each counted thing lands in exactly one of enabled or disabled, so for every
            // template row total equals enabled plus disabled.
            if (thing.IsEnabled()) {
                entityNameAggregate.getEnabledSum().incrementAndGet();
            } else {
                entityNameAggregate.getDisabledSum().incrementAndGet();
            }
        }

        return entityImplementationSum;
    }

    /**
     * Returns a set of thing template names. This set is filtered by single custom or single system template only if the system templates only flag is true.
     * @return Set of thing template names.
     */
    private Set<String> getThingTemplateNames(boolean systemTemplatesOnly) {
        // With systemTemplatesOnly true only system templates are collected; with it false every
        // template name is. The set's order does not matter because callers put the names into a
        // TreeMap.
        RootEntityCollection thingTemplateEntityCollection = ThingTemplateManager.getInstance().getEntityCollection();

        Set<String> thingTemplateNames = new HashSet<>();

        for (String thingTemplateName : thingTemplateEntityCollection.keySet()) {
            RootEntity rootEntity = thingTemplateEntityCollection.get(thingTemplateName);

            // The two branches together mean a custom template is dropped only when the flag is
            // true.
            if (systemTemplatesOnly && rootEntity.isSystemObject()) {
                thingTemplateNames.add(thingTemplateName);
            } else if(!systemTemplatesOnly) {
                thingTemplateNames.add(thingTemplateName);
            }
        }

        return thingTemplateNames;
    }

    /**
     * Returns the first template name found within a thing template hierarchy. This can be filtered by single custom or single system template only if the system templates only flag is true.
     * @return Immediate thing template name.
     */
    private String getImmediateThingTemplateName(Thing thing, boolean systemTemplatesOnly) {

        // With the flag false, the thing's direct template is returned at once. With it true, the
        // loop climbs base templates to the nearest system one. For example, a thing built on
        // custom template C whose base is system template S is counted under C when the flag is
        // false and under S when it is true.
        ThingTemplate thingTemplate = thing.getThingTemplate();

        while (thingTemplate != null) {
            if (systemTemplatesOnly && thingTemplate.isSystemObject()) {
                return thingTemplate.getName();
            } else if (!systemTemplatesOnly) {
                return thingTemplate.getName();
            } else {
                // This step is reached only when the flag is true and the current template is not
                // a system object, so the walk moves one level up the template chain.
                thingTemplate = thingTemplate.getBaseThingTemplate();
            }
        }

        // Reached when the thing has no template, or when the chain runs out without a system
        // template while the flag is true.
        return null;
    }

    @Override
    public void generate() throws Exception {
        // The name comes from the security context bound to the calling thread, so it records
        // whoever triggered generation.
        this.userName = ThreadLocalContext.getSecurityContext().getName();
        this.dateGenerated = new DateTime();
        // super is used because this class overrides getLocalHostName() and
        // getLocalHardwareAddress() to return the stored fields, which would still be unset at
        // this point; the superclass call does the real lookup.
        this.localHostName = super.getLocalHostName();
        this.localHardwareAddress = super.getLocalHardwareAddress();
        this.brilabexVersion = PlatformSubsystem.getSubsystemInstance().GetBrilabexVersion();
        // Each map is built from the flag values current at this moment, so setters must be called
        // before generate() to change the filtering.
        this.userEntitySum = getUserAggregateMap(this.includeSystemUsers);
        this.mashupEntitySum = getMashupAggregateMap(this.includeSystemMashups);
        // This call replaces the implementation map, so the mashup merge below must come after it
        // or the merged entry would be lost.
        this.entityImplementationSum = getThingImplementationAggregateMap(this.systemTemplatesOnly);

        // Combine Implementation with Mashup to obtain Entity Counts
        for (String key : this.mashupEntitySum.keySet()) {
            // The mashup map has a single key, the Mashup type name, so this adds one row to the
            // implementation map. put replaces any template entry that already uses the same key.
            this.entityImplementationSum.put(key, this.mashupEntitySum.get(key));
        }
    }

    public Map<String, IPrimitiveType> toValueMap() {
        // Depends on the maps filled by generate() or set from fromJSON(); each
        // aggregatedEntities() call reads the data shape named EntityUsage.
        Map<String, IPrimitiveType> valueMap = new HashMap<>();

        // Both aggregatedEntities() calls add into these same counters, so the three thing metrics
        // cover the user rows plus every implementation row, mashups included.
        AtomicInteger totalThings = new AtomicInteger();
        AtomicInteger enabledThings = new AtomicInteger();
        AtomicInteger disabledThings = new AtomicInteger();

        // Create the aggregated user entities map
        InfoTable aggregatedEntitiesTable = aggregatedEntities(this.userEntitySum, totalThings, enabledThings, disabledThings);

        // Create the aggregated implementation entities map
        InfoTable aggregatedImplementationTable = aggregatedEntities(this.entityImplementationSum, totalThings, enabledThings, disabledThings);

        // Write out the counts to the map
        valueMap.put(MetricInfo.ENTITY_USAGE_TOTAL_THINGS.getRegisteredName(), new IntegerPrimitive((Number) totalThings.get()));
        // Casting the int to Number selects the IntegerPrimitive constructor that takes a Number.
        valueMap.put(MetricInfo.ENTITY_USAGE_ENABLED_THINGS.getRegisteredName(), new IntegerPrimitive((Number) enabledThings.get()));
        valueMap.put(MetricInfo.ENTITY_USAGE_DISABLED_THINGS.getRegisteredName(), new IntegerPrimitive((Number) disabledThings.get()));
        // Reads the total of the first row only; after generate() the user map has one key, so
        // this is the user count. The call expects the table to have at least one row.
        valueMap.put(MetricInfo.ENTITY_USAGE_USER.getRegisteredName(), aggregatedEntitiesTable.getFirstRow().get("total"));
        valueMap.put(MetricInfo.ENTITY_USAGE_ENTITIES.getRegisteredName(), new InfoTablePrimitive(aggregatedImplementationTable));

        return valueMap;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Flags and metadata are written first, then the two count maps; the separate mashup map
        // is not written because generate() already merged it into the implementation map.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(INCLUDE_SYSTEM_USERS_KEY, this.includeSystemUsers);
        jsonObject.put(INCLUDE_SYSTEM_MASHUPS_KEY, this.includeSystemMashups);
        jsonObject.put(SYSTEM_TEMPLATES_ONLY_KEY, this.systemTemplatesOnly);
        jsonObject.put(USER_NAME_KEY, this.userName);
        // Joda DateTime.toString() yields ISO-8601 text, which fromJSON() parses back through the
        // DateTime constructor.
        jsonObject.put(DATE_GENERATED_KEY, this.dateGenerated.toString());
        jsonObject.put(LOCALHOST_NAME_KEY, this.localHostName);
        jsonObject.put(LOCAL_HARDWARE_ADDRESS_KEY, this.localHardwareAddress);
        jsonObject.put(BRILABEX_VERSION_KEY, this.brilabexVersion);

        jsonObject.put(USER_ENTITY_SUM_KEY, this.userEntitySum);


        // Each implementation aggregate is converted with its own toJSON() and nested under its
        // template name.
        JSONObject entityImplementationSumJSONObject = new JSONObject();

        for (String entityName : this.entityImplementationSum.keySet()) {
            entityImplementationSumJSONObject.put(entityName, this.entityImplementationSum.get(entityName).toJSON());
        }

        jsonObject.put(ENTITY_IMPLEMENTATION_SUM_KEY, entityImplementationSumJSONObject);

        return jsonObject;
    }

    public static EntityUsageReport fromJSON(JSONObject jsonObject) {
        // Starts from the constructor defaults, so any flag whose key is missing or skipped stays
        // false.
        EntityUsageReport entityUsageReport = new EntityUsageReport();

        // org.json getters throw JSONException when a key is missing or has the wrong type, so
        // every key read this way is required; only the mashup flag is optional.
        entityUsageReport.setIncludeSystemUsers(jsonObject.getBoolean(INCLUDE_SYSTEM_USERS_KEY));

        // The mashup flag is read only when present, so JSON without this key still loads, with
        // the flag left at false.
        if (jsonObject.has(INCLUDE_SYSTEM_MASHUPS_KEY)) {
            entityUsageReport.setIncludeSystemMashups(jsonObject.getBoolean(INCLUDE_SYSTEM_MASHUPS_KEY));
        }

        entityUsageReport.setSystemTemplatesOnly(jsonObject.getBoolean(SYSTEM_TEMPLATES_ONLY_KEY));
        entityUsageReport.setUserName(jsonObject.getString(USER_NAME_KEY));
        // Parses the ISO-8601 text written by toJSON() back into a DateTime.
        entityUsageReport.setDateGenerated(new DateTime(jsonObject.getString(DATE_GENERATED_KEY)));
        entityUsageReport.setLocalHostName(jsonObject.getString(LOCALHOST_NAME_KEY));
        entityUsageReport.setLocalHardwareAddress(jsonObject.getString(LOCAL_HARDWARE_ADDRESS_KEY));
        entityUsageReport.setBrilabexVersion(jsonObject.getString(BRILABEX_VERSION_KEY));

        // Each nested object under the user map is rebuilt through EntityNameAggregate.fromJSON()
        // and put into a fresh TreeMap, restoring sorted order whatever order the JSON keys come
        // in.
        JSONObject userEntitySumJSONObject = jsonObject.getJSONObject(USER_ENTITY_SUM_KEY);

        TreeMap<String, EntityNameAggregate> userEntitySum = new TreeMap<>();

        Iterator<String> keyIterator = userEntitySumJSONObject.keys();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            JSONObject entityNameAggregateObj = userEntitySumJSONObject.getJSONObject(key);

            EntityNameAggregate entityNameAggregate = EntityNameAggregate.fromJSON(entityNameAggregateObj);

            userEntitySum.put(key, entityNameAggregate);
        }

        entityUsageReport.setUserEntitySum(userEntitySum);

        // Rebuilt the same way as the user map; the mashup counts come back only as the merged
        // entry inside this map, and the separate mashup map is left empty.
        JSONObject entityImplementationSumJSONObject = jsonObject.getJSONObject(ENTITY_IMPLEMENTATION_SUM_KEY);

        TreeMap<String, EntityNameAggregate> entityImplementationSum = new TreeMap<>();

        Iterator<String> keyIterator1 = entityImplementationSumJSONObject.keys();

        while (keyIterator1.hasNext()) {
            String key = keyIterator1.next();
            JSONObject entityNameAggregateObj = entityImplementationSumJSONObject.getJSONObject(key);

            EntityNameAggregate entityNameAggregate = EntityNameAggregate.fromJSON(entityNameAggregateObj);

            entityImplementationSum.put(key, entityNameAggregate);
        }

        entityUsageReport.setEntityImplementationSum(entityImplementationSum);

        return entityUsageReport;
    }

    @Override
    public InfoTable toInfoTable() {

        // Produces one row shaped by the data shape named EntityUsageReport, with the user and
        // implementation tables nested as InfoTable values alongside scalar totals.
        DataShape ds = DataShapeManager.getInstance().getEntityDirect("EntityUsageReport");
        InfoTable infoTable = new InfoTable(ds.getDataShape());

        ValueCollection values = new ValueCollection();

        values.put(INCLUDE_SYSTEM_USERS_KEY, new BooleanPrimitive(this.includeSystemUsers));
        values.put(INCLUDE_SYSTEM_MASHUPS_KEY, new BooleanPrimitive(this.includeSystemMashups));
        values.put(SYSTEM_TEMPLATES_ONLY_KEY, new BooleanPrimitive(this.systemTemplatesOnly));
        values.put(USER_NAME_KEY, new StringPrimitive(this.userName));
        values.put(DATE_GENERATED_KEY, new DatetimePrimitive(this.dateGenerated));
        values.put(LOCALHOST_NAME_KEY, new StringPrimitive(this.localHostName));
        values.put(LOCAL_HARDWARE_ADDRESS_KEY, new StringPrimitive(this.localHardwareAddress));
        values.put(BRILABEX_VERSION_KEY, new StringPrimitive(this.brilabexVersion));

        // As in toValueMap(), both nested tables add into these shared counters, so the totals
        // here cover users plus all implementation rows.
        AtomicInteger totalThings = new AtomicInteger();
        AtomicInteger enabledThings = new AtomicInteger();
        AtomicInteger disabledThings = new AtomicInteger();

        // Create the aggregated user entities map and set to values collection
        values.put("userEntities", new InfoTablePrimitive(aggregatedEntities(this.userEntitySum, totalThings, enabledThings, disabledThings)));

        // Create the aggregated implementation entities map and set to values collection.
        values.put("entities", new InfoTablePrimitive(aggregatedEntities(this.entityImplementationSum, totalThings, enabledThings, disabledThings)));

        // Write out the counts to the values collection.
        values.put("totalThings", new IntegerPrimitive(totalThings.get()));
        values.put("enabledThings", new IntegerPrimitive(enabledThings.get()));
        values.put("disabledThings", new IntegerPrimitive(disabledThings.get()));

        // The whole report becomes this single row.
        infoTable.addRow(values);

        return infoTable;
    }

    public Boolean getIncludeSystemUsers() {
        return includeSystemUsers;
    }

    public void setIncludeSystemUsers(Boolean includeSystemUsers) {
        this.includeSystemUsers = includeSystemUsers;
    }

    public Boolean getIncludeSystemMashups() {
        return includeSystemMashups;
    }

    public void setIncludeSystemMashups(Boolean includeSystemMashups) {
        this.includeSystemMashups = includeSystemMashups;
    }

    public Boolean getSystemTemplatesOnly() {
        return systemTemplatesOnly;
    }

    public void setSystemTemplatesOnly(Boolean systemTemplatesOnly) {
        this.systemTemplatesOnly = systemTemplatesOnly;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public DateTime getDateGenerated() {
        return dateGenerated;
    }

    public void setDateGenerated(DateTime dateGenerated) {
        this.dateGenerated = dateGenerated;
    }

    @Override
    public String getLocalHostName() {
        return localHostName;
    }

    public void setLocalHostName(String localHostName) {
        this.localHostName = localHostName;
    }

    @Override
    public String getLocalHardwareAddress() {
        return localHardwareAddress;
    }

    public void setLocalHardwareAddress(String localHardwareAddress) {
        this.localHardwareAddress = localHardwareAddress;
    }

    public String getBrilabexVersion() {
        return brilabexVersion;
    }

    public void setBrilabexVersion(String brilabexVersion) {
        this.brilabexVersion = brilabexVersion;
    }

    public TreeMap<String, EntityNameAggregate> getUserEntitySum() {
        return userEntitySum;
    }

    public void setUserEntitySum(TreeMap<String, EntityNameAggregate> userEntitySum) {
        // Stores the given map itself, so later changes the caller makes to it show in this
        // report.
        this.userEntitySum = userEntitySum;
    }

    public TreeMap<String, EntityNameAggregate> getMashupEntitySum() {
        return mashupEntitySum;
    }

    public void setMashupEntitySum(TreeMap<String, EntityNameAggregate> mashupEntitySum) {
        this.mashupEntitySum = mashupEntitySum;
    }

    public TreeMap<String, EntityNameAggregate> getEntityImplementationSum() {
        return entityImplementationSum;
    }

    public void setEntityImplementationSum(TreeMap<String, EntityNameAggregate> entityImplementationSum) {
        this.entityImplementationSum = entityImplementationSum;
    }

    /**
     * The AtomicInteger parameters act as mutable out-arguments: each row's counts are added to
     * them, letting callers sum across several maps. For example, a user row of total 4 and
     * template rows of totals 2 and 3 leave totalThings at 9.
     */
    private InfoTable aggregatedEntities(TreeMap<String, EntityNameAggregate> entityUsage, AtomicInteger totalThings, AtomicInteger enabledThings, AtomicInteger disabledThings) {

        DataShape ds = DataShapeManager.getInstance().getEntityDirect("EntityUsage");
        InfoTable infoTable = new InfoTable(ds.getDataShape());

        // Iterates the TreeMap's keys in sorted order, producing one row per name in that order.
        for (String entityName : entityUsage.keySet()) {
            EntityNameAggregate counts = entityUsage.get(entityName);

            int total = counts.getTotalSum().get();
            int enabled = counts.getEnabledSum().get();
            int disabled = counts.getDisabledSum().get();

            // Counts are added before the row is built, so the running totals include every row in
            // this table.
            totalThings.addAndGet(total);
            enabledThings.addAndGet(enabled);
            disabledThings.addAndGet(disabled);

            ValueCollection values = new ValueCollection();

            values.put("name", new StringPrimitive(entityName));
            values.put("total", new IntegerPrimitive((Number) total));
            values.put("enabled", new IntegerPrimitive((Number) enabled));
            values.put("disabled", new IntegerPrimitive((Number) disabled));

            infoTable.addRow(values);
        }

        return infoTable;
    }
}
