package com.brilabex.things;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.PersistentPropertyStreamEntryMessage;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.thinggroups.ThingGroupUtilities;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventType;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.valuestreams.IValueStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.cache.Cache;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Base entity for things. The annotations declare the built-in metadata properties, which are
 * local, read-only and not persisted. They also declare the data-change, lifecycle, alert and
 * anomaly events, the service handlers, and the property-history service mapping.
 */
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
        @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false","isReadOnly:true","tagType:ModelTags","isBuiltIn:true"})
})
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" }),
        @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@BrilabexHandlerDefinitions(handlers = {
        @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})
@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")
})
@BrilabexExtensionApiClass(since={6,6}, canExtendOrImplement=true)
public class Thing extends RootEntity implements IServiceProvider,IPropertyProvider,IEventProvider,IEventMetadataProvider,IServiceMetadataProvider,IShapeProvider,IAlertProvider,IEventProcessor,IHierarchicalEntity {

    // Built-in property names are collected here. clearBuiltinPropertiesFromCache removes exactly
    // these keys.
    public static final PropertyDefinitionCollection BUILT_IN_PROPERTY_DEFINITIONS = new PropertyDefinitionCollection();
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
    // This store is static and shared by all things, so every access is keyed by the thing name.
    private static PropertyValueCache _propertyValueCache;
    private static Cache<String, VTQ> _propertyLastValueCache;

    // This map is per instance, holds local property values and keeps insertion order. It starts
    // sized for one entry and grows as needed.
    private Map<String, VTQ> _localPropertyValues = new LinkedHashMap<>(1);
    private Map<String, VTQ> _localLastPropertyValues = new LinkedHashMap<>(1);
    /**
     * Stores a property value either in the local cache or in the shared property value cache.
     * A local value is only replaced when an older value already exists.
     * @param propertyDefinition defn of a property
     * @param newValue the value to store
     * @param forceOverwriteCurrentValue passed on to the shared cache
     * @return the old VTQ for the property, null if none exists
     */
    private VTQ setPropertyValueInCacheAndReturnOldValue(PropertyDefinition propertyDefinition, VTQ newValue, boolean forceOverwriteCurrentValue) {

        if(this.shouldGoToLocalCache(propertyDefinition)) {
            VTQ oldValue = _localPropertyValues.get(propertyDefinition.getName());

            // The entry is replaced only when the stored time is strictly earlier, so a value with
            // an equal timestamp keeps the existing entry. The old value is returned whether or
            // not it was replaced.
            if (oldValue != null && oldValue.getTime().compareTo(newValue.getTime()) < 0) {
                _localPropertyValues.put(propertyDefinition.getName(), newValue);
            }
            return oldValue;
        }

        // Properties that are not local go through the shared cache, keyed by this thing's name
        // plus the property name.
        return _propertyValueCache.setAndGetPropertyValue(this.getName(), propertyDefinition.getName(), newValue, forceOverwriteCurrentValue);

    }

    // Local and shared properties are told apart using this thing's instance property definitions.
    public void setPropertyValuesInCache(Map<String, VTQ> vtqs){
        PropertyDefinitionCollection propertyDefinitions = getInstancePropertyDefinitions();
        setPropertyValuesInCache(propertyDefinitions, vtqs);
    }

    /**
     * Sets property values in a single bulk call to the cache.  Splits out local properties first
     */
    private void setPropertyValuesInCache(PropertyDefinitionCollection propertyDefinitions, Map<String, VTQ> vtqs) {
        // A TreeMap passes the shared-cache batch in property-name order.
        TreeMap<String, VTQ> map = new TreeMap<>();
        for(Map.Entry<String, VTQ> entry : vtqs.entrySet()) {
            PropertyDefinition propertyDefinition = propertyDefinitions.get(entry.getKey());
            // Names with no instance definition are treated as shared and sent to the shared
            // cache.
            if(propertyDefinition != null && propertyDefinition.isLocalProperty()) {
                // Local values are overwritten here without the timestamp comparison used by the
                // single-value path.
                _localPropertyValues.put(entry.getKey(), entry.getValue());
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // The shared cache gets one bulk call for all non-local values.
        _propertyValueCache.putAll(this.getName(), map);
    }

    private void queuePropertyWriteForDatabase(PropertyDefinition def, VTQ vtq, boolean forceOverwrite) {
        PersistentPropertyEntry p = new PersistentPropertyEntry(this.getName(), this.getID(), def, vtq, forceOverwrite);
        ThingManager.getInstance().getPersistentPropertyDataProcessor().queueEntry(new PersistentPropertyStreamEntryMessage(p, PersistentPropertyStreamEntryMessage.OperationType.UPDATE));
    }

    public Map<String, VTQ> getPropertyValuesInCache(Set<String> propertyNames) {
       Map<String, VTQ> result = new TreeMap<>();
       TreeSet<String> propertyNameSet = new TreeSet<>();
        for(String propertyName: propertyNames) {
            // A name present in the local map counts as local even when it maps to null, so it is
            // never looked up in the shared cache.
            if(!_localPropertyValues.containsKey(propertyName)) {
                propertyNameSet.add(propertyName);
            } else {
                result.put(propertyName, _localPropertyValues.get(propertyName));
            }
        }
        // The shared lookup only covers names missing from the local map, so the two sources never
        // supply the same key.
        result.putAll(_propertyValueCache.getAll(this.getName(), propertyNameSet));
        return result;
    }

    /**
     * Fetches the cached values of all instance properties that satisfy the filter
     */
    public Map<String, VTQ> getPropertyValuesInCache(Predicate<PropertyDefinition> definitionFilter) {
        // Each instance property definition is tested against the filter, and only names that pass
        // are looked up.
        Set<String> propertyNames = getInstancePropertyDefinitions().values().stream().filter(definitionFilter).map(PropertyDefinition::getName).collect(Collectors.toSet());
        return getPropertyValuesInCache(propertyNames);
    }

    protected VTQ getPropertyValueInCache(PropertyDefinition propertyDefinition, Map<String, VTQ> prefetchValues) {

        // The local check comes before the prefetch map, so local properties ignore any prefetched
        // values.
        if(shouldGoToLocalCache(propertyDefinition)) {
            return _localPropertyValues.get(propertyDefinition.getName());
        }

        // A non-null prefetch map is final: a name missing from it returns null and the shared
        // cache is not consulted.
        if(prefetchValues!=null)
        {
            return prefetchValues.get(propertyDefinition.getName());
        }

        return _propertyValueCache.get(this.getName(), propertyDefinition.getName());
    }

    // The name is removed from both stores, because the caller need not know which one holds it.
    public void removePropertyValueFromCache(String name) {
        _localPropertyValues.remove(name);
        _propertyValueCache.remove(this.getName(), name);
    }

    public void removePropertyValuesFromCache(TreeSet<String> propertyNames) {
        // Null or empty input returns early, so the shared cache is not called with an empty
        // batch.
        if(propertyNames == null || propertyNames.isEmpty())
            return;

        for(String propertyName: propertyNames) {
            _localPropertyValues.remove(propertyName);
        }
        _propertyValueCache.removeAll(this.getName(), propertyNames);
    }
    // Non-persistent values and basic properties are removed in one batch after the loop, so the
    // shared cache sees a single call.
    private void clearNonPersistentPropertiesFromCache() {
        TreeSet<String> propertyNames = new TreeSet<>();
        AlertManager alertManager = AlertManager.getInstance();
        // Basic property values are always cleared, whatever their persistence setting.
        propertyNames.addAll(BASIC_PROPERTY_DEFINITIONS.keySet());
        for(PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
            if(!propertyDefinition.isPersistent()) {
                propertyNames.add(propertyDefinition.getName());
                // Alert lists are removed only once this thing has an ID.
                if(getID()!=null)
                alertManager.removeAlertList(this, propertyDefinition.getName());
            }

        }
        removePropertyValuesFromCache(propertyNames);
    }
    
    private void clearBuiltinPropertiesFromCache()
    {
    	// The key set is copied into a TreeSet, because removePropertyValuesFromCache takes a
    	// TreeSet.
    	TreeSet<String> builtinProperties = new TreeSet<>(BUILT_IN_PROPERTY_DEFINITIONS.keySet());
    	removePropertyValuesFromCache(builtinProperties);
    }

    public void clearPersistentPropertiesFromCache() {
        TreeSet<String> propertyNames = new TreeSet<String>();
        for(PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
            // Only persistent properties are cleared; non-persistent values stay in the cache.
            if(propertyDefinition.isPersistent()) {
                propertyNames.add(propertyDefinition.getName());
            }
        }
        removePropertyValuesFromCache(propertyNames);
    }

    private void setLastPropertyValue(PropertyDefinition propertyDefinition, VTQ vtq){
        // Local properties keep their last value per instance, while shared ones go to the static
        // cache under a key prefixed with the thing name.
        if(shouldGoToLocalCache(propertyDefinition))
            _localLastPropertyValues.put(propertyDefinition.getName(), vtq);
        else
            _propertyLastValueCache.put(getLastPropertyValueCacheId(propertyDefinition.getName()), vtq);
    }

    private VTQ getLastPropertyValue(PropertyDefinition propertyDefinition){
        if(shouldGoToLocalCache(propertyDefinition)) {
            return _localLastPropertyValues.get(propertyDefinition.getName());
        }
        return _propertyLastValueCache.get(getLastPropertyValueCacheId(propertyDefinition.getName()));
    }

    // All last values for this thing's instance properties are cleared, in both the local map and
    // the shared cache.
    protected void clearLastPropertyValueCache(){
        TreeSet<String> keys = new TreeSet<String>();
        for(PropertyDefinition propertyDefinition: this.getInstancePropertyDefinitions().values()) {
            // The local entry is removed for every instance property, whether or not it is local;
            // removing a missing key does nothing.
            _localLastPropertyValues.remove(propertyDefinition.getName());
            keys.add(getLastPropertyValueCacheId(propertyDefinition.getName()));
        }
        // With no property definitions the shared cache is not called.
        if(!keys.isEmpty()){
            _propertyLastValueCache.removeAll(keys);
        }
    }

    // The last-value cache is static and shared by all things, so keys carry the thing name. For
    // example, thing "Pump1" and property "temp" give "Pump1_lpv_temp".
    private String getLastPropertyValueCacheId(String name){
        return this.getName() + "_lpv_"+name;
    }

    public void onLoad() {

    }

    // Throws when the effective value stream name is empty or the named entity is not an
    // IValueStream. A warning is logged first.
    private IValueStream getValueStream() throws Exception {
        String effectiveValueStreamName = getEffectiveValueStreamName();
        if(StringUtilities.isNonEmpty(effectiveValueStreamName)) {
            // The thing is fetched directly by name. A missing entity or one of another type falls
            // through to the exception.
            Thing thing = ThingManager.getInstance().getEntityDirect(effectiveValueStreamName);
            if(thing instanceof IValueStream){
                return (IValueStream)thing;
            }
        }
        String errorMsg = "No value stream found for effective value stream name for Thing [" + this.getName() +"].";
        _logger.warn(errorMsg);
        throw new Exception(errorMsg);
    }


    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanThing(this, entityDependencyContext);
    }


    @BrilabexServiceDefinition(name = "QueryAuditHistory", description = "Query the historical audit entries for this Thing only", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Historical Audits for this thing only", baseType = "INFOTABLE", aspects = { "dataShape:AuditHistory" })
    public InfoTable QueryAuditHistory(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
                                       @BrilabexServiceParameter(name = "startDate", description = "The earliest audit date to query", baseType = "DATETIME") DateTime startDate,
                                       @BrilabexServiceParameter(name = "endDate", description = "The latest audit date to query", baseType = "DATETIME") DateTime endDate,
                                       @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
                                       @BrilabexServiceParameter(name = "locale", description = "The localizationTable locale that is used to localize the results", baseType = "STRING") String locale) throws Exception {
        // The query is limited to entries for this thing's name and entity type.
        AuditSubsystem auditSubsystem =
                (AuditSubsystem) SubsystemManager.getInstance().getEntityDirect("AuditSubsystem");
        return auditSubsystem.queryAuditHistoryContextConstrained(maxItems, startDate, endDate, query, locale,
                                                                  this.getName(), this.getEntityTypeAsString(), false);
    }

    @BrilabexExtensionApiMethod(since = {9,2})
    @BrilabexServiceDefinition(name = "GetThingGroupDelegatedVisibilityPermissions", description = "Get the Visibility permissions from all the ThingGroups where this Thing is directly or indirectly a member")
    @BrilabexServiceResult(name = "result", description = "Delegated Permissions", baseType = "INFOTABLE", aspects = {"dataShape:DelegatedVisibilityPermission"})
    public InfoTable GetThingGroupDelegatedVisibilityPermissions() throws Exception
    {
    	return ThingGroupUtilities.getThingGroupDelegatedPermissions(this);
    }

    private void removeRealTimeAspect(ThingShapeDefinition metadata) {
        metadata.getPropertyDefinitions().forEach((name, propertyDefinition) -> propertyDefinition.getAspects().remove("isExternallyRouted"));
    }

    // The ID is the entity type, a dot, then the thing name.
    public String getResourceProviderId() {
        return this.getEntityType() + "." + this.getName();
    }

    public void handlePostCommitPropertyChangeEvent(InfoTable props) throws Exception {
        boolean update = false;
        for (ValueCollection processedProperty : props.getRows()) {
            // Rows whose "success" flag is false are skipped, so only committed properties are
            // added.
            if (((BooleanPrimitive) processedProperty.getPrimitive("success")).getValue()) {
                PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(processedProperty.getStringValue("name"));
                this.addProperty(propertyDefinition);
                update = true;
            }
        }
        String event = EventType.PostCommitPropertyChange.toString();
        // The post-commit event is queued even when no row succeeded.
        QueuePostCommitEvent(event);
        // Model change history is written only if at least one property was added.
        if (update) {
            this.updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY,
                    "AddPropertyDefinitions", DateTime.now());
        }
    }

    private void initializeThingNotifyShape(ContextType contextType, ThingShape ts) throws Exception {
        ThingShapeUtilities.handleInitializeThing(ts, this, contextType);
    }

    private void mergeConfigurationNotifyShape(Thing thing, ThingShape ts) throws Exception {
        ThingShapeUtilities.handleUpdateThing(ts,thing, this);
    }

    private void disposeNotifyShape(ThingShape ts) throws Exception {
        ThingShapeUtilities.handleDisposeThing(ts, this);
    }
}
