package com.brilabex.system.subsystems.alerts;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.QueryCriteriaProcessor;
import com.brilabex.cache.QueryableCache;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.cache.values.Tuple3;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.anomalyalert.Anomaly;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyFactory;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitor;
import com.brilabex.system.subsystems.alerts.anomalyalert.ThingWatcherId;
import com.brilabex.system.subsystems.alerts.data.Alert;
import com.brilabex.system.subsystems.alerts.data.AlertCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertEvent;
import com.brilabex.system.subsystems.alerts.data.AlertList;
import com.brilabex.system.subsystems.alerts.data.AlertRecord;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.alerts.history.AlertHistoryManager;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryEntry;
import com.brilabex.system.subsystems.alerts.summary.AlertSummaryManager;
import com.brilabex.system.subsystems.alerts.utils.AlertUtilities;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.cache.Cache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * AlertManager is the access point to interact with AlertStore. It acts as the broker/orchestrator interface for the alert management sub-system.
 * It supports adding, removing, querying and updating Alerts in AlertStore, and keeps the alert records of triggered alerts.
 * 
 */
public class AlertManager
{
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(AlertManager.class);
    /**
     * volatile is needed for the double-checked locking in getInstance. Without it, another thread
     * could see a partly constructed instance.
     */
    private static volatile AlertManager singleton = null;

    /**
     * Both handles open the same named cache. This one is used for key lookups, puts and removals.
     * The queryable one is used only for the batch query in getAllRecords.
     */
    private Cache<String, AlertRecord> alertRecordsCache = CacheProvider.getInstance().getCache("alertManager_alertRecords");
    private QueryableCache<String, AlertRecord> alertRecordsCacheWithBinary = CacheProvider.getInstance().getQueryableCache("alertManager_alertRecords");

    /**
     * The alert store instance used by alert manager. It holds and maintains the alerts on each alert providing entity.
     */
    private AlertStore alertStore;

    /**
     * Returns the singleton instance for AlertManager
     * 
     * @return AlertManager
     */
    public static AlertManager getInstance()
    {
        if (null == singleton)
        {
            synchronized (AlertManager.class)
            {
                // A second check inside the lock ensures that two threads racing past the first
                // check create only one instance.
                if (null == singleton)
                {
                    singleton = new AlertManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Default private constructor.
     */
    private AlertManager()
    {
        this.alertStore = AlertStore.getInstance();
    }

    /**
     * Updates the Alert to the AlertStore. If an alert with the same name and defined on the same property exist in AlertStore, the existing alert
     * will be updated. If an alert with the same name and defined on the same property does not exist, a new alert is added to the AlertStore.
     * 
     * @param alertProvider
     *            Alert provider
     * @param propertyName
     *            The propertyName that this alert is defined on.
     * @param alertDefinition
     *            Alert definition
     * @throws Exception
     */
    @SuppressWarnings("cast")
    public void updateAlert(IAlertProvider alertProvider, String propertyName, AlertDefinition alertDefinition) throws Exception
    {
        // All arguments are required
        if (alertProvider == null || propertyName == null || alertDefinition == null)
        {
            logger.debug("Alert is not added or updated; alertProvider, propertyName and alertDefinition are required");
            throw new IllegalArgumentException("Parameters [alertProvider], [propertyDefinition], [alertDefinition] cannot be null.");
        }

        Alert existingEffectiveAlert = getEffectiveAlert(alertProvider, propertyName, alertDefinition.getName());
        boolean isOverride = false;
        if (existingEffectiveAlert != null) {
            /*
             * If the current entity explicitly defines the alert, we can just update it in place.
             * Otherwise, it is overriding a parent's alert. Still, we need to add the new alert and
             * also update all the states for all the things that were using the parent's alert.
             */
            isOverride = !alertProvider.getID().equals(existingEffectiveAlert.getEntityReference().getID());
            // Only for a locally defined alert is the old entry removed before re-adding. Removing
            // by provider, property and name touches this entity only and never an ancestor's
            // alert of the same name.
            if (!isOverride) {
                /*
                 * We can't just query on the alert-id since that will include all the ancestors that
                 * could also have the same alert, so we just update the alert in place, if existing.
                 */
                this.alertStore.removeAlert(alertProvider.getID(), propertyName, alertDefinition.getName());
            }
        }
        
        // Add the alert to the alert store. If isOverride is true, this will explicitly override any parent's alert. 
        addAlert(alertProvider, propertyName, alertDefinition);
        
        // handleOverride must run after addAlert. It looks up the effective alert again and
        // expects to find the new one stored on alertProvider, not the parent's.
        if (isOverride) {
            // Update the states for all the things that were using the parent's alert since they now use the new overriding alert.
            handleOverride(existingEffectiveAlert, alertProvider);
        }
    }
    
    /* Reset the existing parent's alert state and update the things that were using the parent's alert to now use the new overriding alert. */
    private void handleOverride(Alert existingEffectiveAlert, IAlertProvider alertProvider)
    {
        logger.debug("handling overridden alert: {}", existingEffectiveAlert.getAlertName());
        
        Alert newAlert = getEffectiveAlert(alertProvider, existingEffectiveAlert.getPropertyName(), existingEffectiveAlert.getAlertName());
        if (alertProvider instanceof Thing)
            override(((Thing) alertProvider), existingEffectiveAlert, newAlert);
        else
        {
            // For a template or shape, every implementing thing has its records moved to the new
            // alert.
            EntityReferenceCollection entityRefs = BrilaBexEntityManager.getInstance().getImplementingEntities(new EntityReference((RootEntity) alertProvider), RelationshipTypes.BrilabexRelationshipTypes.Thing);
            entityRefs.forEach(ref -> {
                Thing thing = (Thing) ref.getReferenceDirect();
                override(thing, existingEffectiveAlert, newAlert);
            });
        }
    }
    
    /**
     * Only active records are migrated; inactive or missing records are left as they are. The
     * record keeps its trigger source, message, active time, acknowledgement and history flag, but
     * is re-keyed under the overriding alert's id.
     */
    private void override(Thing thing, Alert existingAlert, Alert overridingAlert)
    {
        // Remove existing records and add overriding alert records
        AlertRecord alertRecord = getAlertRecord(getCompositeAlertRecordId(existingAlert, thing));
        if (alertRecord != null && alertRecord.isActive())
        {
            // deleteAlertRecord removes the old summary entry as well as the cache entry. The
            // summary entry added below is the only one left for this thing.
            deleteAlertRecord(alertRecord);
            
            // The trigger thing is looked up again by the name stored in the record.
            AlertRecord newAlertRecord = new AlertRecord(ThingManager.getInstance().getEntity(alertRecord.getTriggerSourceName()), alertRecord.getMessage(), alertRecord.getActiveTime(), overridingAlert);
            newAlertRecord.setAcknowledged(alertRecord.isAcknowledged());
            newAlertRecord.setAcknowledgedBy(alertRecord.getAcknowledgedBy());
            newAlertRecord.setAcknowledgedTime(alertRecord.getAcknowledgedTime());
            newAlertRecord.setAddedToAlertHistory(alertRecord.getIsAddedToAlertHistory());
            setAlertRecord(newAlertRecord);
            
            AlertSummaryEntry entry = new AlertSummaryEntry(new AlertEvent(newAlertRecord));
            AlertSummaryManager.getInstance().addEntry(entry);
        }
    }

    /**
     * Helper method to create an alert based on <code>alertDefinition</code> and checking if it is valid for provided property on
     * <code>alertProvider</code>
     *
     * @param alertProvider The entity supporting alerts. This is the reference entity for this alert.
     * @param propertyName The property on which alert will listen for changes. This property gets added to the source entity attribute on the alert at
     *            initialization time.
     * @param alertDefinition Defines the criteria type to generate alerts based on property changes. <code>AlertManager</code> uses the alert
     *            definition to dynamically create <code>Alert</code> using <code>AlertUtilities.createAlertFromDefinition</code>. Then
     *            <code>AlertManager</code> initializes the alert's property.
     * @throws Exception
     * @see AlertUtilities#createAlertFromDefinition(AlertDefinition)
     */
    private Alert createAlert(IAlertProvider alertProvider, String propertyName, AlertDefinition alertDefinition, ContextType contextType) throws Exception
    {
        // Validates the alert definition and persists its base type
        AlertDefinitionHelper.validateAndPersistBaseType(alertProvider, propertyName, alertDefinition);

        // Creates the alert for the given alert definition
        Alert alert = AlertUtilities.createAlertFromDefinition(alertDefinition);
        if (alert != null)
        {
            // Set and initializes alert metadata
            alert.initialize(alertProvider, propertyName, contextType);
        }
        return alert;
    }

    /**
     * Helper method to add a new alert to the alert store.
     *
     * @param alertProvider The entity supporting alerts. This is the reference entity for this alert.
     * @param propertyName The property on which alert will listen for changes. This property gets added to the source entity attribute on the alert at
     *            initialization time.
     * @param alertDefinition Defines the criteria type to generate alerts based on property changes. <code>AlertManager</code> uses the alert
     *            definition to dynamically create <code>Alert</code> using <code>AlertUtilities.createAlertFromDefinition</code>. Then
     *            <code>AlertManager</code> initializes the alert's property and then persists the alert in alert store.
     * @throws Exception
     * @see AlertUtilities#createAlertFromDefinition(AlertDefinition)
     */
    private void addAlert(IAlertProvider alertProvider, String propertyName, AlertDefinition alertDefinition) throws Exception
    {
        // Creates the alert for the given alert definition
        Alert alert = createAlert(alertProvider, propertyName, alertDefinition, ContextType.NONE);

        if (alert != null)
        {
            // Add the alert to the Alert Store
            alertStore.addOrUpdateAlert(alertProvider.getID(), propertyName, alert);
            logger.debug("Added alert {} on {}:{} to the alert store.", alertDefinition.getName(), alertProvider.getID(), propertyName);

            // initialize the anomaly
            alert.initializeAnomaly(alertProvider, ContextType.NONE);
        }
    }

    private void initializeAlertStatesForThing(Thing thing, String propertyName)
    {
        AlertList alertList = getEffectiveAlertsForProperty(thing, propertyName);
        // Only enabled alerts get their state initialized.
        alertList.values().stream()
                .filter(Alert::isEnabled)
                .forEach((alert) -> this.initializeAlarm(thing.internalGetProperty(propertyName), getInitializationConsumer(alert), alert, thing));
    }

    private void initializeAlertStatesForThingTemplate(ThingTemplate thingTemplate, String propertyName)
    {
        try
        {
            EntityReferenceCollection things = ThingTemplateUtilities.getAllImplementingThings(thingTemplate);
            things.forEach((t) -> this.initializeAlertStatesForThing((Thing) t.getReferenceDirect(), propertyName));
        }
        catch (Exception e)
        {
            logger.error("Failed to initialize alert states for things implementing ThingTemplate {}", thingTemplate.getID());
            // Rethrown unchecked; a failure on one implementing thing stops initialization of the
            // remaining ones.
            throw new RuntimeException(e);
        }
    }

    private void initializeAlertStatesForThingShape(ThingShape thingShape, String propertyName)
    {
        try
        {
            EntityReferenceCollection things = ThingShapeUtilities.getImplementingThings(thingShape);
            things.forEach((t) -> this.initializeAlertStatesForThing((Thing) t.getReferenceDirect(), propertyName));
        }
        catch (Exception e)
        {
            logger.error("Failed to initialize alert states for things implementing ThingShape {}", thingShape.getID());
            throw new RuntimeException(e);
        }
    }

    public void initializeAlertStates(RootEntity entity, String propertyName)
    {
        // Entity types other than thing, template or shape are ignored.
        if (entity.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.Thing))
        {
            this.initializeAlertStatesForThing((Thing) entity, propertyName);
        }
        else if (entity.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate))
        {
            this.initializeAlertStatesForThingTemplate((ThingTemplate) entity, propertyName);
        }
        else if (entity.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.ThingShape))
        {
            this.initializeAlertStatesForThingShape((ThingShape) entity, propertyName);
        }
    }


    /**
     * Adds or updates the existing alert store with the alert configurations of the provided entity.
     * 
     * @param entity
     *            the alert provider whose alert configurations are loaded
     * @param contextType
     *            internal context of the invocation; secondary operations skip the cleanup of existing records
     * @throws Exception
     */
    public void initializeAlertStore(IAlertProvider entity, ContextType contextType) throws Exception
    {
        // first remove any existing alerts from the Alert Store, including runtime information
        AlertConfigurationCollection alertConfig = entity.getAlertConfigurations();

        Set<Alert> deleteAlertSet = new HashSet<>();
        // Secondary operations keep existing records and summary entries. Otherwise the effective
        // alerts, including inherited ones, of every configured property are collected and their
        // records cleaned up before the store is rebuilt.
        if (!contextType.isSecondaryOperation())
        {
            alertConfig.keySet().forEach((property) -> deleteAlertSet.addAll(getEffectiveAlertsForProperty(entity, property).values()));

            // cleanup the summary cache entries before doing any updates
            cleanupSummaryCacheEntries(entity, deleteAlertSet);
        }

        // iterate through the alert configurations
        AlertCollection alertCollection = new AlertCollection();
        for (Map.Entry<String, AlertDefinitionCollection> entry : alertConfig.entrySet())
        {
            alertCollection.put(entry.getKey(), initializeAlertList(entity, entry.getKey(), entry.getValue(), contextType));
        }
        alertStore.addOrUpdateAlerts(entity.getID(), alertCollection);

        // initialize all anomaly alerts
        initializeAnomalyAlerts(entity, contextType);
    }

    private AlertList initializeAlertList(IAlertProvider entity, String propertyName, AlertDefinitionCollection alertDefinitionCollection, ContextType contextType) throws Exception
    {
        AlertList list = new AlertList();
        for (AlertDefinition aDef : alertDefinitionCollection.values())
        {
            Alert alert = createAlert(entity, propertyName, aDef, contextType);
            if (alert != null)
            {
                list.put(alert.getAlertName(), alert);
            }
        }
        return list;
    }

    private void initializeAnomalyAlerts(IAlertProvider anomalyProvider, ContextType contextType)
    {
        AlertCollection alertCollection = getEffectiveAlertCollection(anomalyProvider);
        for (Map.Entry<String, AlertList> entry : alertCollection.entrySet())
        {
            AlertList alertList = entry.getValue();
            for (Alert alert : alertList.values())
            {
                alert.initializeAnomaly(anomalyProvider, contextType);
            }
        }
    }

    /**
     * Retrieves the effective alert for the provided alertprovider, by searching all ancestors of the provider for the alert.
     * 
     * @param alertProvider
     *            The entity supporting alerts.
     * @param propertyName
     *            The property on the entity.
     * @param alertName
     *            The name of the alert.
     * @return Effective Alert instance for the provider entity if found; null otherwise.
     */
    public final Alert getEffectiveAlert(IAlertProvider alertProvider, String propertyName, String alertName)
    {
        if (alertProvider == null)
        {
            logger.warn("Arguments alertProvider is required.");
            return null;
        }
        // Ancestors are searched in the order getAncestors returns them, and the first entity that
        // holds an alert of this name wins.
        for (String entityId : EntityUtilities.getAncestors((RootEntity) alertProvider))
        {
            Alert alert = this.alertStore.getAlert(entityId, propertyName, alertName);
            if (alert != null)
            {
                return alert;
            }
        }

        return null;
    }

    /**
     * Retrieves the alert instance from AlertStore.
     * 
     * @param providerEntityId
     *            name of the Alert provider
     * @param propertyName
     *            property on which the alert is set
     * @param alertName
     *            name of the alert
     * @return returns the alert instance
     */
    public final Alert getAlertFromStore(String providerEntityId, String propertyName, String alertName)
    {
        return this.alertStore.getAlert(providerEntityId, propertyName, alertName);
    }

    /**
     * Gets the effective alerts for all ancestor entities of the provided alertprovider.
     * 
     * @param alertProvider
     *            The entity supporting alerts.
     * @param propertyName
     *            The property on the entity.
     * @return List of effective Alerts for the provider entity; an empty list if none are found or the arguments are missing.
     */
    public final AlertList getEffectiveAlertsForProperty(IAlertProvider alertProvider, String propertyName)
    {
        AlertList alertList = new AlertList();
        if (alertProvider == null || StringUtils.isBlank(propertyName))
        {
            logger.warn("Arguments alertProvider and propertyName are required.");
            return alertList;
        }
        // Alerts from every ancestor are merged into one list; blank property names or a null
        // provider yield an empty list.
        EntityUtilities.getAncestors((RootEntity) alertProvider).forEach(entityId -> alertList.mergeAlertList(alertStore.getAlerts(entityId, propertyName)));
        return alertList;
    }

    /**
     * Retrieves the merged alert collection from AlertStore for the provided alert provider and all its ancestors.
     *
     * @param entity the alert provider
     */
    public AlertCollection getEffectiveAlertCollection(IAlertProvider entity)
    {
        AlertCollection alertCollection = new AlertCollection();
        EntityUtilities.getAncestors((RootEntity) entity).forEach(entityId -> alertCollection.mergeAlertCollection(alertStore.getAlerts(entityId)));
        return alertCollection;
    }

    /**
     * Remove all alerts defined on a alertProvider from AlertStore if present. The alert provider alert collection is a read-only property; can not
     * simply update to remove the alert as in the case of property update.
     * 
     * @param alertProvider
     *            Remove alert collection for this alert provider
     */
    public void removeAlertCollection(IAlertProvider alertProvider)
    {
        if (alertProvider == null)
        {
            logger.warn("Argument alertProviderName is required.");
            throw new IllegalArgumentException("Parameters [alertProvider] cannot be null.");
        }

        Set<Alert> alertSet = new HashSet<>();
        // record the set of effectiveAlerts in the alertCollection
        for (AlertList alertList : getEffectiveAlertCollection(alertProvider).values())
        {
            for (Alert effectiveAlert : alertList.values())
            {
                alertSet.add(effectiveAlert);
            }
        }

        // Cleanup must run before the store removal, since it needs the alerts to find their
        // records.
        cleanupSummaryCacheEntries(alertProvider, alertSet);

        // Only the alerts stored under this provider's own ID are removed; alerts of ancestors
        // stay in the store.
        alertStore.removeAlerts(alertProvider.getID());
        logger.debug("All alerts on {} have been removed from alert store.", alertProvider.getID());
    }

    /**
     * Remove effective alerts defined on a provided property from the AlertStore for a alert provider if present. That is, removes the alert list for
     * the provided property from AlertStore for the provider if present.
     * 
     * @param alertProvider
     *            Alert provider
     * @param propertyName
     *            The propertyName.
     */
    public void removeAlertList(IAlertProvider alertProvider, String propertyName)
    {
        if (alertProvider == null || StringUtils.isBlank(propertyName))
        {
            logger.warn("Arguments alertPalertProvider and propertyName are required.");
            throw new IllegalArgumentException("Parameter [alertProvider] cannot be null. Parameter [propertyName] cannot be null or empty.");
        }

        AlertList alertList = getEffectiveAlertsForProperty(alertProvider, propertyName);

        // Records are cleaned up for all effective alerts of the property, but only the alerts
        // stored on this provider are removed from the store.
        cleanupSummaryCacheEntries(alertProvider, alertList.values());
        alertStore.removeAlerts(alertProvider.getID(), propertyName);
        logger.debug("Alerts on {}:{} have been removed from alert store.", alertProvider.getID(), propertyName);
    }

    /**
     * Remove an alert definition from a property on a alertProvider if present. This will remove the alert definition from the alert store for
     * alertProvider. The alert provider's alert configuration is a read-only property to update through API, as in the case of property update.
     *
     * @param alertProvider Alert provider
     * @param propertyName The propertyName.
     * @param alertName The name of the alert.
     */
    public void removeAlertDefinition(IAlertProvider alertProvider, String propertyName, String alertName, Boolean persistent) throws Exception
    {
        // validate if the attribute exists on the alert provider
        if (alertProvider.getEffectivePropertyDefinition(propertyName) == null)
        {
            throw new InvalidRequestException("Property [" + propertyName + "] does not exist on Entity [" + alertProvider.getID() + "].",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Only alerts defined locally on the provider can be removed. An inherited alert gives a
        // not-found error, as does an unknown property.
        if (alertProvider.hasLocalAlertDefinition(propertyName, alertName))
        {
            AlertDefinitionHelper.removeAlertDefinition(alertProvider, propertyName, alertName, persistent);
            removeAlert(alertProvider, propertyName, alertName);
        }
        else
        {
            throw new InvalidRequestException("Alert [" + alertName + "] does not exist or is not a local alert on property [" + propertyName + "].", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
    }

    /* 
     * Remove the specified Alert from the alert-store and from the alert-summary.
     */
    public final void removeAlert(Alert alert) throws InvalidRequestException
    {
        if (alert == null || alert.getEntityReference() == null || alert.getPropertyName() == null 
                || alert.getAlertDefinition() == null)
        {
            throw new InvalidRequestException("Argument alert, alert entity reference and alert property reference and alert definition reference cannot be null.", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        String alertName = alert.getAlertDefinition().getName();
        String alertProviderID = alert.getEntityReference().getID();
        String propertyName = alert.getPropertyName();
        
        // Passing the defining entity as the source makes the name check in
        // cleanupSummaryCacheEntries match. All records of this alert on every thing are then
        // removed.
        cleanupSummaryCacheEntries(alert.getEntityReference(), Collections.singleton(alert));
        alertStore.removeAlert(alertProviderID, propertyName, alertName);
        logger.debug("Alert {} on {}:{} has been removed from alert store.", alertName, alertProviderID, propertyName);
    }

    /**
     * Remove a alert defined on a property of the alertProvider from AlertStore if present.
     * 
     * @param alertProvider
     *            Alert provider
     * @param propertyName
     *            The propertyName.
     * @param alertName
     *            The name of the alert.
     */
    public final void removeAlert(IAlertProvider alertProvider, String propertyName, String alertName) throws InvalidRequestException
    {
        if (alertProvider == null || StringUtils.isBlank(propertyName) || StringUtils.isBlank(alertName))
        {
            throw new InvalidRequestException("Arguments alertProvider, propertyName and alertName are required.", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // The effective alert may be defined on an ancestor; removeAlert(Alert) then removes it
        // from that ancestor's store entry. A missing alert gives a not-found error.
        Alert effectiveAlert = getEffectiveAlert(alertProvider, propertyName, alertName);
        removeAlert(effectiveAlert);
    }

    /*
     * for this entity, search for any alert records for all implementing things
     */
    private void cleanupSummaryCacheEntries(IAlertProvider source, Collection<Alert> alertsCollection)
    {
        if (alertsCollection == null || alertsCollection.isEmpty())
        {
            return;
        }

        // for this entity, search for this alert in the alert summary
        // construct the summary record and do removeAlertRecord for this entity or all implementing things
        Set<Alert> deleteAlertSet = new HashSet();
        Set<AlertRecord> recordsToDelete = new HashSet<>();
        for (Alert effectiveAlert : alertsCollection)
        {
            IAlertProvider whereDefinedOfEffectiveAlert = effectiveAlert.getEntityReference();
            // Alerts are matched to the source by entity name, not ID. A name match means the
            // alert is defined on the source itself, so every record of that alert on every thing
            // is removed through the batch query below.
            if (whereDefinedOfEffectiveAlert.getName().equals(source.getName()))
            {
                deleteAlertSet.add(effectiveAlert);
            }
            else
            {
                // The alert is inherited from a parent. Only records of things under this source
                // are removed, so things that reach the same parent alert through other entities
                // keep their records.
                EntityReferenceCollection collection = new EntityReferenceCollection();
                // it came from a parent!
                if (source instanceof ThingTemplate)
                {
                    collection = ThingTemplateUtilities.getAllImplementingThings((ThingTemplate) source);
                }
                else if (source instanceof ThingShape)
                {
                    collection = ThingShapeUtilities.getImplementingThings((ThingShape) source);
                }
                else if (source instanceof Thing)
                {
                    collection.add(new EntityReference((Thing) source));
                }
                else
                {
                    // Any provider that is not a template, shape or thing aborts the whole cleanup
                    // before any record is deleted.
                    throw new RuntimeException("Unknown Type of AlertProvider - " + source.getID());
                }

                // Things without a record for this alert yield null, and addIgnoreNull drops it.
                // The set also removes duplicates when an alert reaches a thing by several paths.
                collection.forEach((t) -> CollectionUtils.addIgnoreNull(recordsToDelete, getAlertRecord(
                        getCompositeAlertRecordId(effectiveAlert, (Thing) t.getReferenceDirect()))));
            }
        }

        recordsToDelete.addAll(getAllRecords(deleteAlertSet));

        deleteAllAlertRecords(recordsToDelete);
    }

    /**
     * Removes one alert summary for a given thing, property name, and alert name.
     *
     * @param sourceThing
     * @param propertyName
     * @param alertName
     * @throws InvalidRequestException
     */
    public void removeAlertSummaryEntry(Thing sourceThing, String propertyName, String alertName) throws InvalidRequestException
    {
        PropertyDefinition propertyDef = sourceThing.getEffectivePropertyDefinition(propertyName);
        if (propertyDef == null)
        {
            throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + sourceThing.getID() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        Alert existAlert = getEffectiveAlert(sourceThing, propertyName, alertName);
        if (existAlert == null)
        {
            throw new InvalidRequestException("Alert [" + alertName + "] for Property [" + propertyName + "] not found in [" + sourceThing.getID() + "]",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        removeAlertSummaryEntryImpl(sourceThing, existAlert);

    }

    /**
     * Removes all alert summary entries for a given thing and property name and any acknowledgements.
     *
     * @param sourceThing
     * @param propertyName
     */
    public void removeAlertSummaryEntries(Thing sourceThing, String propertyName)
    {
        AlertList existingAlerts = getEffectiveAlertsForProperty(sourceThing, propertyName);
        for (Alert alert : existingAlerts.values())
        {
            removeAlertSummaryEntryImpl(sourceThing, alert);
        }

    }

    /**
     * Removes all alert summary entries for a given thing and any acknowledgments.
     *
     * @param sourceThing
     */
    public void removeAlertSummaryEntries(Thing sourceThing)
    {
        AlertCollection existingAlerts = getEffectiveAlertCollection(sourceThing);
        for (AlertList alertList : existingAlerts.values())
        {
            for (Alert alert : alertList.values())
            {
                removeAlertSummaryEntryImpl(sourceThing, alert);
            }
        }
    }

    private void removeAlertSummaryEntryImpl(Thing sourceThing, Alert existAlert)
    {
        AlertRecord record = getAlertRecord(getCompositeAlertRecordId(existAlert, sourceThing));
        if (record != null)
            record.removeSummaryEntry();
    }

    /**
     * Removes the reference to the alert from the anomaly monitor if it was an anomaly alert.
     * 
     * @param alertProvider
     *            Alert provider.
     * @param propertyName
     *            The propertyName.
     * @param alertName
     *            The name of the alert.
     */
    public void removeAnomalyMonitor(IAlertProvider alertProvider, String propertyName, String alertName)
    {
        // Only an alert stored on this provider itself is checked, not an inherited one.
        Alert alert = alertStore.getAlert(alertProvider.getID(), propertyName, alertName);
        if ((alert != null) && (alert.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)))
        {
            AnomalyMonitor.getInstance().deleteAnomalyWatcher(alertProvider, propertyName, alert.getAlertDefinition().getName());
        }
    }

    /**
     * Processing (or executing) the alert criteria for each alert defined on a property having change events. The processor does routine alert
     * criteria processing, identifies alert transition state changes and handles the resulting alert actions.
     * 
     * @param sourceThing
     *            thing with the property
     * @param propertyName
     *            the propertyName having the change event
     * @param newValue
     *            the new/current property value for the property
     * @param oldValue
     *            previous/old property value for the property
     */
    public void processAlerts(Thing sourceThing, String propertyName, VTQ newValue, VTQ oldValue)
    {
        AlertList alertList = getEffectiveAlertsForProperty(sourceThing, propertyName);

        // we will aggregate all records of disabled alerts
        Set<AlertRecord> resetRecords = new HashSet<>();

        for (Alert alert : alertList.values())
        {
            // Disabled alerts are not evaluated. Their existing records are gathered and reset
            // together after the loop, so disabling an alert clears its active state on the next
            // property change.
            if (alert.getAlertDefinition().isEnabled()) {
                alert.evaluateAlarm(newValue, oldValue, this.getEvaluationConsumer(alert), sourceThing);
            }
            else {
                CollectionUtils.addIgnoreNull(resetRecords,
                        getAlertRecord(getCompositeAlertRecordId(alert, sourceThing)));
            }
        }

        handleResetAlerts(sourceThing, resetRecords);
    }

    /**
     * Checks if an alert has been acknowledged by a thing/user.
     * 
     * @param alert
     *            The alert definition instance.
     * @param triggerSource
     *            The thing instance that triggered the alert.
     * @return true if alert is acknowledged; false otherwise.
     */
    public boolean isAcknowledged(Alert alert, Thing triggerSource)
    {
        AlertRecord alertRecord = getAlertRecord(getCompositeAlertRecordId(alert, triggerSource));
        // Acknowledgement counts only for an active record; a missing or inactive record returns
        // false.
        if (isAlertRecordActive(alertRecord))
        {
            return alertRecord.isAcknowledged();
        }
        return false;
    }

    /**
     * Checks if at least one alert is active and acknowledged for the thing it has triggered the alert
     *
     * @param sourceThing
     * @return true only when at least one alert is active and acknowledged for the thing or one of its implemented entities, otherwise false
     */
    public Boolean isAcknowledged(Thing sourceThing)
    {
        AlertCollection alerts = sourceThing.getAlerts();
        boolean isAcknowledged = false;
        for (String propertyWithAlert : alerts.keySet())
        {
            AlertList alertList = alerts.getAlertsForProperty(propertyWithAlert);
            // if there are no alerts, this will return false

            isAcknowledged = alertList.values().stream()
                    .anyMatch(alert -> isAcknowledged(alert, sourceThing));

            // Stops at the first property with an acknowledged active alert.
            if (isAcknowledged)
            {
                break;
            }
        }
        return isAcknowledged;
    }

    /**
     * Acknowledges safely alert, sets acknowledged flag to true to avoid triggering more than once acknowledgement events
     * 
     * @param alert
     *            AlertDefinition bound to the Alert. Must not be null
     * @param ackBy
     *            Acknowledger name
     * @param message
     *            Alert acknowledgement message
     * @param triggerSource
     *            The thing that triggered the alert. Must not be null.
     */
    public void acknowledgeAlert(Alert alert, String ackBy, String message, Thing triggerSource)
    {
        // validate input parameters
        if (alert == null || triggerSource == null)
        {
            throw new IllegalArgumentException("Parameters [alert], [source] cannot be null.");
        }

        // acknowledge the alert and fire the related alert acknowledged event
        AlertRecord alertRecord = getAlertRecord(getCompositeAlertRecordId(alert, triggerSource));
        // Only an active, not yet acknowledged record is acknowledged. Repeated calls are no-ops,
        // so the ack events fire once per activation.
        if (isAlertRecordActive(alertRecord) && !alertRecord.isAcknowledged())
        {
            String propertyName = alert.getPropertyName();
            if (logger.isDebugEnabled())
            {
                logger.debug("Alert [{}] for Property [{}]", alert.getAlertDefinition().getName(), propertyName);
            }
            logger.debug("processing alert acknowledgement");
            acknowledge(ackBy, alertRecord);

            // publish the acknowledge event our own particular property
            AlertEvent ackEvent = AlertEvent.createAlertAckEvent(AlertConstants.ALERTACK_EVENT, alertRecord, ackBy, message);
            // Order: history first, then the summary entry, the property-specific event, and
            // finally the 'any' ack event.
            AlertHistoryManager.getInstance().recordAlertHistoryEvent(ackEvent);

            AlertEvent event = AlertEvent.createAlertEvent(AlertConstants.ALERTACK_EVENT, alertRecord);
            AlertSummaryEntry entry = new AlertSummaryEntry(event);
            AlertSummaryManager.getInstance().addEntry(entry);
            triggerSource.publishPropertyEvent(ackEvent);

            // publish the acknowledge 'any' event
            AlertEvent anyAckEvent = AlertEvent.createAnyAlertAckEvent(AlertConstants.ANY_ALERTACK_EVENT, alertRecord, ackBy, message);
            triggerSource.dispatchEvent(anyAckEvent);
        }
        else
        {
            logger.debug("The alert is not active and should no longer be displaying on the alert summary or be required to be acknowledged.");
        }
    }

    /*
     * Performs actual in-memory state change of alert record
     */
    private void acknowledge(String ackBy, AlertRecord alertRecord)
    {
        if (alertRecord != null)
        {
            alertRecord.setAcknowledged(true);
            alertRecord.setAcknowledgedBy(ackBy);
            alertRecord.setAcknowledgedTime(DateTime.now());
            setAlertRecord(alertRecord);
        }
    }

    /**
     * Checks if at least one alert is 'Active' for the thing or one of it's implemented entities.
     *
     * @param sourceThing
     * @return true only when at least one alert is 'Active' for the thing or one of it's implemented entities, otherwise false
     */
    public boolean isActive(Thing sourceThing)
    {
        AlertCollection alerts = sourceThing.getAlerts();
        boolean isActive = false;
        for (String propertyWithAlert : alerts.keySet())
        {
            AlertList alertList = alerts.getAlertsForProperty(propertyWithAlert);
            // if there are no alerts, this will return false
            isActive = alertList.values().stream()
                    .anyMatch(alert -> isAlertRecordActive(alert, sourceThing));

            if (isActive)
            {
                break;
            }
        }
        return isActive;
    }

    /**
     * Create or update alert.
     *
     * @param entity A alert provider entity.
     * @param propertyName The property on which the alert applies.
     * @param alertType The alert type.
     * @param alertName The unique name to represent the alert.
     * @param description A description to associate with the alert.
     * @param enabled True if the alert is enabled; false otherwise.
     * @param priority Priority of the alert.
     * @param attributes The actual alert attributes, which varies depending on the alert type.
     * @throws Exception
     */
    public void createOrUpdateAlert(IAlertProvider entity, String propertyName, String alertType, String alertName, String description, Boolean enabled, Integer priority, InfoTable attributes, Boolean persistent) throws Exception
    {
        // validate if the attribute exists on the alert provider
        PropertyDefinition propertyDefinition = entity.getEffectivePropertyDefinition(propertyName);
        if (propertyDefinition == null)
        {
            logger.error("Alert is not added or updated; invalid property name specified, no effective property definition found for entity");
            throw new IllegalArgumentException("Parameter [propertyName] must be valid");
        }

        if(alertType.equals(AlertTypes.AlertType.Anomaly.name())){
            // The anomaly detection configuration is checked only when the anomaly alert is new on
            // this entity, not when an existing local one is updated.
            if(!entity.hasLocalAlertDefinition(propertyName, alertName)){
                AnomalyMonitor.checkAnomalyDetectionConfiguration();
            }
        }

        // add or update the alert definition on the attribute provider entity
        AlertDefinitionHelper.addOrUpdateAlert(entity, propertyName, propertyDefinition.getBaseType(), alertType, alertName, description, enabled, priority, attributes, persistent);

        // get the local alert definition, since it must be defined at the target entity
        AlertDefinition alertDefinition = AlertDefinitionHelper.getLocalAlertDefinition(entity, propertyName, alertName);

        // add or update the alert on the attribute provider entity
        updateAlert(entity, propertyName, alertDefinition);
    }

    /*
     * Builds an info table listing every alert in the alert store together with its alert records.
     */
    public InfoTable queryAlertStore() throws Exception
    {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("AlertStore");

        // create a set so we can generate an alert collection with all alerts without duplicates
        Set<Alert> alertSet = new HashSet<>();

        // have a local hash for all records per alert
        Map<Tuple3<String, String, String>, Set<AlertRecord>> alertToRecordMap = new HashMap<>();

        // to do the best we can, we must visit all things and determine existing alerts for each
        for (String alertStoreEntityId : alertStore.getAlertStoreEntities())
        {
            // This gives us all alerts for this provider entity and all its parents, let's get it.
            IAlertProvider alertProvider = (IAlertProvider) BrilaBexEntityManager.getInstance().getEntityByEntityType(EntityIdHelper.getTypeFromId(alertStoreEntityId), EntityIdHelper.getNameFromId(alertStoreEntityId));
            AlertCollection effectiveAlertCollection = getEffectiveAlertCollection(alertProvider);

            // populate the set
            effectiveAlertCollection.forEach((property, alertList) -> {
                alertList.forEach((alertName, alert) -> {
                    alertSet.add(alert);
                });
            });
        }

        // now, organize the records per alert id, we do this single batch call
        getAllRecords(alertSet).forEach((record) -> {
            // Records are grouped by their alert id tuple so each alert's row lists only its own
            // records.
            alertToRecordMap.computeIfAbsent(record.getAlertId(), key -> new HashSet<>()).add(record);
        });

        // now generate the result
        alertSet.forEach((alert) -> {
            ValueCollection values = new ValueCollection();
            // The row is added before its values are set. If a value fails, the row stays partly
            // filled and the error is logged.
            it.addRow(values);
            try
            {
                values.SetStringValue("entity", alert.getEntityReference().getID());
                // Both columns hold the ID of the entity where the alert is defined.
                values.SetStringValue("source", alert.getEntityReference().getID());
                values.SetStringValue("sourceProperty", alert.getPropertyName());
                values.SetStringValue("name", alert.getAlertName());
                values.SetStringValue("alertType", alert.getAlertDefinition().getAlertType());
                values.SetBooleanValue("isEnabled", alert.getAlertDefinition().isEnabled());
                values.SetStringValue("message", alert.getAlertDefinition().getAttributeValues().toJSON(new SerializationOptions(new SerializationOption[0])));

                StringBuilder records = new StringBuilder();
                alertToRecordMap.getOrDefault(alert.getAlertId(), Collections.emptySet()).forEach(record -> {
                    records.append("Source:").append(record.getTriggerSourceName()).append(", Active: ").append(record.isActive()).append(",When:").append(record.getActiveTime().toDateTime()).append("\n");
                });
                values.SetStringValue("records", records.toString());
            }
            catch (Exception e)
            {
                logger.error("Error Querying Alert Store for {}", alert.getEntityReference().getID(), e);
            }
        });

        return it;
    }

    //
    // AlertRecord Handling - accessor methods, thread-safe, instance in memory and in cache
    //

    /**
     * Returns composite alert record id.
     * @param alert alert to get id for.
     * @param triggerSource alert source to get id for.
     * @return created id.
     */
    public Tuple2<Tuple3<String,String,String>, String> getCompositeAlertRecordId(Alert alert, Thing triggerSource) {
        // The record id pairs the alert's three-part id with the trigger thing's ID.
        return new Tuple2(alert.getAlertId(), triggerSource.getID());
    }

    public AlertRecord getAlertRecord(Tuple2<Tuple3<String,String,String>, String> alertInfo) {
        // Cache Access time logging
        long beginTime = System.currentTimeMillis();
        // The key must match convertToString(Tuple2), which setAlertRecord and deleteAlertRecord
        // use. Alert id parts and thing ID are joined with commas in that order, e.g.
        // ("A","B","C") and "T" give "A,B,C,T".
        AlertRecord record = alertRecordsCache.get(StringUtilities.join(",", alertInfo._1._1, alertInfo._1._2, alertInfo._1._3, alertInfo._2));
        logger.trace("AlertManager.getAlertRecord(ms), One entry :" + (System.currentTimeMillis()-beginTime));
        return record;
    }

    /**
     * A null record is ignored.
     */
    public void setAlertRecord(AlertRecord alertRecord) {
        // Cache Access time logging
        if (alertRecord != null) {            
            long beginTime = System.currentTimeMillis();
            alertRecordsCache.put(convertToString(alertRecord.getCompositeAlertRecordId()), alertRecord);
            logger.trace("AlertManager.setAlertRecord(ms): " + (System.currentTimeMillis()-beginTime));   
        }
    }

    /*
     * A method to obtain all alert records given list of alerts. Does one cache call for all alerts
     */
    private Collection<AlertRecord> getAllRecords(Set<Alert> alerts)
    {
        // Cache Access time logging
        List<AlertRecord> results = new ArrayList<>();

        // An empty or null alert set returns an empty list without querying the cache.
        if (CollectionUtils.isEmpty(alerts))
        {
            return results;
        }

     // Build a list of keys, this could be large so we should try to use the minimal keyspace possible. Following a key simple string conversion
                Set<String> alertIdAsStringSet = new HashSet<>();
                alerts.forEach((alert) -> {
                    alertIdAsStringSet.add(convertToString(alert.getAlertId()));
                 });
                long beginTime = System.currentTimeMillis();
                // One CONTAINS query on the alertIdAsString field returns the records of every
                // listed alert, whichever thing triggered them. The strings are built with
                // convertToString(Tuple3).
                results = alertRecordsCacheWithBinary.queryByCriteria(new Object[] {QueryCriteriaProcessor.QueryOps.CONTAINS, "alertIdAsString", alertIdAsStringSet});
                logger.trace("AlertManager.getAllRecords(ms):" + (System.currentTimeMillis() - beginTime) + "& Records size:" + results.size());
        return results;
    }

    public Collection<AlertRecord> getAllRecords(Alert a)
    {
        return getAllRecords(Collections.singleton(a));
    }
    
    /**
     * The summary entry is removed before the cache entry; null is ignored.
     */
    public void deleteAlertRecord(AlertRecord alertRecord) {
        if (alertRecord != null) {
            alertRecord.removeSummaryEntry();
            long beginTime = System.currentTimeMillis();
            alertRecordsCache.remove(convertToString(alertRecord.getCompositeAlertRecordId()));
            logger.trace("AlertManager.deleteAlertRecord(ms), One entry :" + (System.currentTimeMillis()-beginTime));
        }
    }

    private void deleteAllAlertRecords(Collection<AlertRecord> alertRecords)
    {
        // Summary entries are dropped before the cache entries, while the records are still in
        // hand. The cache removal is then a single removeAll call.
        alertRecords.forEach((record) -> record.removeSummaryEntry());
        removeAlertRecordCacheEntries(alertRecords);
    }

    /*
     * A cache optimization helper method: Removes all records from the cache with one single call
     */
    private void removeAlertRecordCacheEntries(Collection<AlertRecord> deleteRecords)
    {
        if (CollectionUtils.isEmpty(deleteRecords))
        {
            return;
        }

        Set<String> keysToDelete = new HashSet<>();
        deleteRecords.forEach((AlertRecord record) ->
        {
            keysToDelete.add(convertToString(record.getCompositeAlertRecordId()));
        });        
        
        long beginTime = System.currentTimeMillis();
        alertRecordsCache.removeAll(keysToDelete);
        logger.trace("AlertManager.removeAlertRecordCacheEntries(ms):"+ (System.currentTimeMillis() - beginTime) + "& Records size:" + keysToDelete.size());
    }

    public boolean isAlertRecordActive(Alert alert, Thing triggerSource)
    {
        AlertRecord alertRecord = getAlertRecord(getCompositeAlertRecordId(alert, triggerSource));
        return isAlertRecordActive(alertRecord);
    }
    private boolean isAlertRecordActive(AlertRecord alertRecord)
    {
        return alertRecord != null && alertRecord.isActive();
    }
    
    //
    // Non-instance methods used to handle initialization, addition and resetting of alerts, thread-safe
    //

    public static String convertToString(Tuple3<String,String,String> tuple3) {
        return StringUtilities.join(",", tuple3._1, tuple3._2, tuple3._3);
    }
    
    /**
     * This is the cache key format for a record. The Tuple3 form below it, "A,B,C", is its prefix
     * and is the value matched against alertIdAsString in the batch query.
     */
    public static String convertToString(Tuple2<Tuple3<String,String,String>, String> tuple2) {
        return StringUtilities.join(",", tuple2._1._1, tuple2._1._2, tuple2._1._3, tuple2._2);
    }
    
    
    /**
     * handles state initialization when an alert's inner consumer determines that it is already in alerted mode.
     *
     * @param alertConsumerDetails
     */
    public void handleInitializeAlert(AlertConsumerDetails alertConsumerDetails)
    {
        // Initialization only creates a record when the alert is already alerted. It never resets,
        // writes no history and publishes no events; only the summary is populated.
        if (alertConsumerDetails.isAlerted())
        {
            // generate alert record
            AlertRecord alertRecord = new AlertRecord(alertConsumerDetails.getTriggerSource(),
                    alertConsumerDetails.getMessage(),
                    alertConsumerDetails.getAlertedTime(),
                    alertConsumerDetails.getAlert());
            setAlertRecord(alertRecord);

            // fire & forget, we just need to add it to the summary manager to initialize in memory instance
            initializeNewAlertEvents(alertRecord);
        }
    }

    /**
     * This is a helper for anomaly alerts only
     */
    public void handleInitializeAnomalyAlert(String message, Alert alert, DateTime date, Thing triggerSource)
    {
        // The anomaly is keyed by the trigger thing's name, the alert's property and the
        // definition name.
        Anomaly anomaly = AnomalyFactory.get(new ThingWatcherId(triggerSource.getName(), alert.getPropertyName(), alert.getAlertDefinition().getName()));

        if (anomaly != null){
            // The alerted state comes from the anomaly's buffer average, not from the details
            // passed in. If AnomalyFactory has no anomaly for this thing, property and alert name,
            // nothing is initialized.
            handleInitializeAlert(new AlertConsumerDetails(alert, triggerSource, anomaly.isBufferAverageAnomalous(), message, date));
        }
    }

    /**
     * Handles results from an alert's evaluation consumer
     *
     */
    public void handleEvaluation(AlertConsumerDetails alertConsumerDetails)
    {
        // Three outcomes. If the alert fires and there is no record, a new record is created with
        // full history, summary and events. If it fires and the record exists but is not yet in
        // history, only a history entry is added. If it does not fire, the record is reset. A
        // record that is already in history therefore produces no new events on repeated
        // evaluations.
        AlertRecord alertRecord = getAlertRecord(getCompositeAlertRecordId(alertConsumerDetails.getAlert(), alertConsumerDetails.getTriggerSource()));
        if (alertConsumerDetails.isAlerted())
        {
            if (alertRecord == null)
            {
                // create a new alert and a new alert record
                alertRecord = new AlertRecord(alertConsumerDetails.getTriggerSource(), alertConsumerDetails.getMessage(), alertConsumerDetails.getAlertedTime(), alertConsumerDetails.getAlert());
                alertRecord.resetAcknowledgeState(alertConsumerDetails.getMessage());
                alertRecord.setActiveTime(alertConsumerDetails.getAlertedTime());
                handleNewAlertEvents(alertConsumerDetails.getTriggerSource(), alertRecord);
            }
            else if (!alertRecord.getIsAddedToAlertHistory()) {
                // We must add this existing active alert to alert history
                addAlertHistoryEventRecord(alertRecord);
            }
        }
        else
        {
            // alertRecord may be null here, since Collections.singleton accepts null.
            // handleResetAlerts passes each record through isAlertRecordActive, which treats null
            // as inactive, so nothing is reset.
            handleResetAlerts(alertConsumerDetails.getTriggerSource(), Collections.singleton(alertRecord));
        }
    }

    private AlertEvent addAlertHistoryEventRecord(AlertRecord alertRecord)
    {
        alertRecord.setAddedToAlertHistory(true);
        setAlertRecord(alertRecord);

        // track this in the alert history
        AlertEvent event = AlertEvent.createAlertEvent(AlertConstants.ALERT_EVENT, alertRecord);
        AlertHistoryManager.getInstance().recordAlertHistoryEvent(event);
        return event;
    }

    /**
     * This can be used for coming out of an active state to resetting the alert to not alerted.
     *
     * @param triggerSource
     */
    public void handleResetAlert(Thing triggerSource, AlertRecord alertRecord) {
        // Only active records are reset; the events are published before the record and its
        // summary entry are deleted.
        if (isAlertRecordActive(alertRecord))
        {
            handleResetAlertEvent(triggerSource, alertRecord);
            deleteAlertRecord(alertRecord);
        }
    }
    
    /**
     * This is for registering multiple alerts' states as inactive.
     *
     * @param triggerSource
     */
    public void handleResetAlerts(Thing triggerSource, Set<AlertRecord> alertRecords)
    {
        // Inactive or null records are skipped; all active ones are deleted in one batch after
        // their reset events.
        Set<AlertRecord> recordsToDelete = new HashSet<>();
        alertRecords.forEach((AlertRecord alertRecord) ->
        {
            if (isAlertRecordActive(alertRecord))
            {
                handleResetAlertEvent(triggerSource, alertRecord);
                recordsToDelete.add(alertRecord);
            }
        });

        deleteAllAlertRecords(recordsToDelete);
    }

    //
    // private methods to support:
    //      initializing an alert.
    //      Getting the consumers for initialize/evaluation, consumer invokes either a normal 'add' or initialization.
    //      updating the summary and publishing events
    //      handling 'reset'
    //

    /**
     * Initialize the alarm, which will fire - and forget.
     * @param value
     * @param resultConsumer
     * @param alert
     * @param source
     */
    private void initializeAlarm(VTQ value, Consumer<AlertConsumerDetails> resultConsumer, Alert alert, Thing source) {
        // Anomaly alerts are not evaluated on initialization. The consumer receives whether a
        // record is already active, with an empty message and the value's time.
        if (alert.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
            resultConsumer.accept(new AlertConsumerDetails(alert, source, isAlertRecordActive(alert, source), "", value.getTime()));
        }
        else {
            // The current value is passed as both new and old value, so initialization evaluates
            // the present state without a transition.
            alert.evaluateAlarm(value, value, resultConsumer, source);
        }

    }


    /*
     * Returns the initialization consumer for the specific alert type
     */
    private Consumer<AlertConsumerDetails> getInitializationConsumer(Alert alert) {
        if (alert.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
            return d -> handleInitializeAnomalyAlert(d.getMessage(), d.getAlert(), d.getAlertedTime(), d.getTriggerSource());
        }
        return this::handleInitializeAlert;
    }

    /*
     * Returns the evaluation consumer for the specific alert type
     */
    private Consumer<AlertConsumerDetails> getEvaluationConsumer(Alert alert) {
        if (alert.getAlertDefinition().getAlertType().equals(AlertTypes.AlertType.Anomaly)) {
            // Anomaly alerts get a no-op evaluation consumer. Their records are not created or
            // reset by processAlerts evaluations.
            return d -> {};
        }
        return this::handleEvaluation;
    }

    /*
     * this is to update the AlertSummaryManager's 'in-memory' instance cache for the alert including in-memory acknowledged state
     */
    private void initializeNewAlertEvents(AlertRecord alertRecord) {

        // update the alert summary manager
        AlertEvent event = AlertEvent.createAlertEvent(AlertConstants.ALERT_EVENT, alertRecord);
        AlertSummaryEntry entry = new AlertSummaryEntry(event);
        AlertSummaryManager.getInstance().addEntry(entry);
    }
    
    
    /*
     * This proprietary event fires if there is a new alert or an underlying alert is not in sync with the alert record as handled above
     */
    private void handleNewAlertEvents(Thing triggerSource, AlertRecord alertRecord) {

        String propertyName = alertRecord.getPropertyName();
        // The history flag is set and the record stored before any event is published. A failure
        // while publishing cannot cause history to be recorded twice.
        AlertEvent event = addAlertHistoryEventRecord(alertRecord);

        AlertSummaryEntry entry = new AlertSummaryEntry(event);
        // update the alert summary manager
        AlertSummaryManager.getInstance().addEntry(entry);

        // publish the alert event our own particular property
        try {
            // A failed property publish is logged but does not stop the 'any' event below or the
            // summary update above.
            triggerSource.publishPropertyEvent(event);
        }
        catch(Exception e)
        {
            logger.error("Unable to find ThingProperty with a property '{}', not publishing AlertEvent", propertyName, e);
        }

        // publish the 'any' event after the specific event has been fired.
        AlertEvent anyAlertEvent = AlertEvent.createAnyAlertEvent(AlertConstants.ANY_ALERT_EVENT, alertRecord);
        triggerSource.dispatchEvent(anyAlertEvent);
    }
    
    
    /*
     * This proprietary event fires if there is a 'reset' of an existing alert record, which means it is to no longer alert
     */
    private void handleResetAlertEvent(Thing triggerSource, AlertRecord alertRecord) {
        String propertyName = alertRecord.getPropertyName();
        // tracks the alert event being reset, in the alert history
        AlertEvent event = AlertEvent.createAlertEvent(AlertConstants.ALERTRESET_EVENT, alertRecord);
        // History and summary are updated before events are published. The caller deletes the
        // record only after this method returns.
        AlertHistoryManager.getInstance().recordAlertHistoryEvent(event);

        // update the alert summary manager
        AlertSummaryEntry entry = new AlertSummaryEntry(event);
        AlertSummaryManager.getInstance().removeEntry(entry);

        // publish the alert reset event on our own particular property
        try {
            triggerSource.publishPropertyEvent(event);
        }
        catch(Exception e)
        {
            logger.error("Unable to find ThingProperty with a property '{}', not publishing AlertResetEvent", propertyName, e);
        }

        // publish the 'any' alert reset event.
        AlertEvent anyAlertEvent = AlertEvent.createAnyAlertEvent(AlertConstants.ANY_ALERTRESET_EVENT, alertRecord);
        triggerSource.dispatchEvent(anyAlertEvent);
    }
}
