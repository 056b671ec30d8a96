/*
 * Turns a data table thing into a table that outside callers cannot change, while keeping two
 * entry points through which other code can still add and delete rows. Every overridden service
 * except validateConfiguration throws as soon as it is called, so calls resolved against this
 * class never reach the parent. The lower-case methods deleteOnlineAuditData and addDataTableEntry
 * are separate methods, because Java names are case-sensitive, and they call the parent's versions
 * through super. The blocking overrides share one private helper that reads the calling method's
 * name from the stack to build the error text. Import validation also refuses any non-system
 * instance of this class.
 */
package com.brilabex.system.subsystems.audit.data;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Final, so no subclass can override the blocking methods and reopen a service. The only state is
 * the message-suffix constant, so instances hold nothing extra of their own.
 */
public final class AuditDataTableThing extends DataTableThing
{

    /**
     * Appended directly to a method name, and the leading space separates the two, so a blocked
     * PurgeDataTableEntries call reports "PurgeDataTableEntries Service not available".
     */
    private static final String SERVICE_NOT_AVAILABLE = " Service not available";

    /**
     * Validates the imported entity. If any non-system instance of audit data table is found it will
     * fail the import.
     *
     * @param importedEntityCollections entities to be imported
     *
     */
    @Override
    public void validateConfiguration(final ImportedEntityCollection importedEntityCollections) throws Exception
    {
        // The parent's checks run first, so if they throw, the audit-specific check below never
        // runs and the caller sees the parent's error instead.
        super.validateConfiguration(importedEntityCollections);
        // Keeps only the Things entries whose value is an AuditDataTableThing and is not a system
        // object, and collects their map keys. For example, an import holding non-system audit
        // table "A", system audit table "B" and an ordinary thing "C" yields ["A"].
        final List<String> invalidThings = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things).entrySet()
                .stream().filter((entry) -> !entry.getValue().isSystemObject() && entry.getValue() instanceof AuditDataTableThing)
                .map((e) -> e.getKey()).collect(Collectors.toList());
        // An empty list means every audit data table in the import is a system object, or there
        // are none, so the import goes on.
        if (invalidThings != null && !invalidThings.isEmpty())
        {
            // Any one offending entry fails the whole import with a not-acceptable status, and the
            // message does not list which entries were found.
            throw new InvalidRequestException(
                    "Cannot import entity with AuditDataTableThing as ThingTemplate",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteDataTableEntriesWithQuery(TagCollection tags, Location location,
            String source, String sourceType, InfoTable values, JSONObject query)
            throws Exception
    {
        // Throws before any argument is read, so callers get the same error with null or valid
        // arguments. deleteOnlineAuditData still reaches the parent's query delete through super.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteDataTableEntry(InfoTable values) throws Exception
    {
        // Single-row deletes are refused too, so the only row removal left on this class is the
        // query delete in deleteOnlineAuditData.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    @Deprecated
    public void DeleteDataTableEntries(InfoTable values) throws Exception
    {
        // Both DeleteDataTableEntries overloads are overridden, so neither signature can reach the
        // parent's bulk delete.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteDataTableEntries(InfoTable values, Double maxItems) throws Exception
    {
        // The maxItems limit is never checked, because the helper throws first, so even zero or
        // negative counts give the same error.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void PurgeDataTableEntries() throws Exception
    {
        // Purging every row is refused, so removing all rows has to go through
        // deleteOnlineAuditData with a query that matches them.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteDataTableEntryByKey(String key) throws Exception
    {
        // Key-based deletion is refused as well, which leaves no delete path on this class that
        // takes an entry key.
        throwServiceNotAvailableException();
    }

    /**
     * Deletes audit data matching the given query.
     */
    public void deleteOnlineAuditData(JSONObject query) throws Exception
    {
        // Calls the parent directly, which skips the throwing override above. Only the query is
        // passed, and tags, location, source, sourceType and values are all null, so which rows
        // are deleted depends only on how the parent handles the query and those nulls.
        super.DeleteDataTableEntriesWithQuery(null, null, null, null, null, query);
    }

    /**
     * Disabling service.
     */
    @Override
    public void UpdateDataTableEntriesWithQuery(TagCollection tags, Location location,
            String source, String sourceType, InfoTable values, JSONObject query, InfoTable updateValues)
            throws Exception
    {
        // Query updates throw, and this class offers no unblocked update path, so rows that were
        // added cannot be edited through it.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void UpdateDataTableEntries(TagCollection tags, Location location, String source,
            String sourceType, InfoTable values) throws Exception
    {
        // Multi-row updates are refused on the same terms as query updates.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void UpdateDataTableEntry(TagCollection tags, Location location, String source,
            String sourceType, InfoTable values) throws Exception
    {
        // The single-row update is refused, so the error text names UpdateDataTableEntry.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public String AddOrUpdateDataTableEntry(TagCollection tags, Location location,
            String source, String sourceType, InfoTable values) throws Exception
    {
        // Throws before the upsert can either add or update a row, so neither branch of the
        // parent's logic runs.
        throwServiceNotAvailableException();
        // Never reached, because the helper always throws. It is there only because the helper is
        // declared void, and the compiler still needs a String return on this path.
        return "";
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddOrUpdateDataTableEntries(TagCollection tags, Location location,
            String source, String sourceType, InfoTable values) throws Exception
    {
        // The multi-row upsert is refused in the same way as the single-row one.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddDataTableEntries(TagCollection tags, Location location, String source,
            String sourceType, InfoTable values) throws Exception
    {
        // Bulk adds are refused, so rows can only be added one at a time through
        // addDataTableEntry.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public String AddDataTableEntry(TagCollection tags, Location location, String source,
            String sourceType, InfoTable values) throws Exception
    {
        // This upper-case override throws. The lower-case addDataTableEntry below passes the same
        // arguments to the parent instead.
        throwServiceNotAvailableException();
        // Unreachable, like the other placeholder returns here, and kept only to satisfy the
        // String return type.
        return "";
    }

    /**
     * Disabling service.
     */
    @Override
    public void AssignDataTableEntries(TagCollection tags, Location location, String source,
            String sourceType, InfoTable values) throws Exception
    {
        // Assigning entries is refused along with the other write services.
        throwServiceNotAvailableException();
    }

    /**
     * Add Entry to datatable.
     *
     */
    public String addDataTableEntry(TagCollection tags, Location location, String source,
            String sourceType, InfoTable values) throws Exception
    {
        // Going through super is required, because a call to this.AddDataTableEntry would dispatch
        // to the override above and throw. The key the parent returns is passed back unchanged.
        return super.AddDataTableEntry(tags, location, source, sourceType, values);
    }

    /**
     * Disabling service.
     */
    @Override
    public InfoTable CreateValues() throws Exception
    {
        // Blocking value creation means callers of this class cannot get an empty values table
        // from it to fill in for addDataTableEntry.
        throwServiceNotAvailableException();
        // Unreachable null, present only because the helper's void signature leaves the compiler
        // needing a return.
        return null;
    }

    /**
     * Disabling service.
     */
    @Override
    public InfoTable CreateValuesWithData(JSONObject values) throws Exception
    {
        // Building values from JSON is refused, so the values argument fails before its content is
        // looked at.
        throwServiceNotAvailableException();
        return null;
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetDataShape(String name) throws Exception
    {
        // The data shape cannot be changed through this class, so the row layout stays whatever
        // the table already has.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void Reindex() throws Exception
    {
        // Reindexing throws, so this class offers no way to rebuild indexes.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetPersistenceProvider(String name) throws Exception
    {
        // The persistence provider cannot be switched through this class.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetValueStream(String name) throws Exception
    {
        // The value stream cannot be reassigned, and every Add...ValueStreamEntry method further
        // down is refused too.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DisableThing() throws Exception
    {
        // Disabling is refused, so this thing cannot be switched off through its own services.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void EnableThing() throws Exception
    {
        // Enabling is refused as well, so neither direction of the enable state can be changed
        // here.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveLocalPropertyBinding(String propertyName) throws Exception
    {
        // Removing local property bindings throws, and so does every binding method from here
        // through SetRemoteEventBinding.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetLocalPropertyBinding(String propertyName, String sourceThingName,
            String sourcePropertyName, JSONObject aspects) throws Exception
    {
        // The aspects JSON is never parsed, because the helper throws first.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveRemotePropertyBinding(String propertyName) throws Exception
    {
        // Removing remote property bindings is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetRemotePropertyBinding(String propertyName, String sourcePropertyName,
            Integer timeout, String pushType, Double pushThreshold, JSONObject aspects, Integer cacheTime,
            String foldType) throws Exception
    {
        // None of the remote-binding tuning values, such as timeout, push threshold, cache time or
        // fold type, are range-checked, because the call fails first.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveRemoteServiceBinding(String serviceName) throws Exception
    {
        // Removing remote service bindings is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetRemoteServiceBinding(String serviceName, String sourceServiceName,
            Integer timeout) throws Exception
    {
        // The timeout is not validated, because the call throws before looking at it.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveRemoteEventBinding(String eventName) throws Exception
    {
        // Removing remote event bindings is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetRemoteEventBinding(String eventName, String sourceEventName) throws Exception
    {
        // Remote event bindings cannot be set, which completes the blocked binding group.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void UpdatePropertyValues(InfoTable values) throws Exception
    {
        // Property values cannot be updated through this service.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetPropertyValues(InfoTable values) throws Exception
    {
        // Setting property values is refused the same way as updating them.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AcknowledgeAllAlerts(String message) throws Exception
    {
        // Alert acknowledgement throws, and every alert-related method through
        // SetStringAlertParameter does the same.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AcknowledgeAlert(String property, String message) throws Exception
    {
        // A single alert cannot be acknowledged either.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DisableAllAlerts(Boolean persistent) throws Exception
    {
        // The persistent flag is ignored, so true, false and null all produce the same error.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void EnableAllAlerts(Boolean persistent) throws Exception
    {
        // Enabling all alerts is refused on the same terms.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DisableAlertsForProperty(String property, String alertName, Boolean persistent)
            throws Exception
    {
        // Per-property alert disabling is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void EnableAlertsForProperty(String property, String alertName, Boolean persistent)
            throws Exception
    {
        // Per-property alert enabling is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetPropertyLogging(String propertyName, Boolean enabled) throws Exception
    {
        // Property logging cannot be toggled through this class.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddPropertyDefinition(String name, String description, String type, String category,
            String dataShape, Boolean readOnly, Boolean persistent, Boolean logged,
            String dataChangeType, Double dataChangeThreshold, Boolean remote, String remotePropertyName, Integer timeout,
            String pushType, Double pushThreshold, String defaultValue, JSONObject remoteBindingAspects)
            throws Exception
    {
        // Both AddPropertyDefinition overloads throw, the one without indexed and the one with it,
        // so no property can be added whatever arguments are passed.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddPropertyDefinition(String name, String description, String type, String category,
            String dataShape, Boolean readOnly, Boolean persistent, Boolean logged,
            Boolean indexed, String dataChangeType, Double dataChangeThreshold, Boolean remote, String remotePropertyName, Integer timeout,
            String pushType, Double pushThreshold, String defaultValue, JSONObject remoteBindingAspects)
            throws Exception
    {
        // Same refusal for the overload that also takes indexed.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public InfoTable AddPropertyDefinitions(InfoTable values, Boolean ignoreInvalidDefinitions) throws Exception
    {
        // The definitions in values are never looked at, and ignoreInvalidDefinitions has no
        // effect.
        throwServiceNotAvailableException();
        // Never reached. Returning the argument only satisfies the InfoTable return type.
        return values;
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddServiceDefinition(String name, String description, String category,
            InfoTable parameters, InfoTable resultType, Boolean remote, String remoteServiceName,
            Integer timeout) throws Exception
    {
        // Services cannot be defined on this thing through this method.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddEventDefinition(String name, String description, String category,
            String dataShape, Boolean remote, String remoteEventName) throws Exception
    {
        // Events cannot be defined on this thing through this method.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DisableSubscription(String subscriptionName) throws Exception
    {
        // Subscriptions cannot be disabled.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void EnableSubscription(String subscriptionName) throws Exception
    {
        // Subscriptions cannot be enabled.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemovePropertyDefinition(String name) throws Exception
    {
        // Removing definitions is refused, so properties, services and events cannot be removed
        // through these methods.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveServiceDefinition(String name) throws Exception
    {
        // Same refusal for service definitions.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveEventDefinition(String name) throws Exception
    {
        // Same refusal for event definitions.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddOrUpdateAlert(String property, String alertType, String alertName,
            String description, Boolean enabled, Integer priority, InfoTable attributes, Boolean persistent) throws Exception
    {
        // Alert creation and update throw, so priority and attributes are not validated.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void PromoteAlert(String propertyName, String alertName) throws Exception
    {
        // Promoting an alert is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RetrainAlert(String propertyName, String alertName) throws Exception
    {
        // Retraining an alert is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveAlert(String property, String alertName, Boolean persistent) throws Exception
    {
        // Removing an alert is refused whatever the persistent flag is.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetNumberAlertParameter(String property, String alertName, String parameterName,
            Double value, Boolean persistent) throws Exception
    {
        // Every typed alert-parameter setter, from number through string, is refused the same way.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetIntegerAlertParameter(String property, String alertName, String parameterName,
            Integer value, Boolean persistent) throws Exception
    {
        // Integer alert parameters cannot be set.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetBooleanAlertParameter(String property, String alertName, String parameterName,
            Boolean value, Boolean persistent) throws Exception
    {
        // Boolean alert parameters cannot be set.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetDateTimeAlertParameter(String property, String alertName, String parameterName,
            DateTime value, Boolean persistent) throws Exception
    {
        // DateTime alert parameters cannot be set.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetLocationAlertParameter(String property, String alertName, String parameterName,
            com.brilabex.types.primitives.structs.Location value, Boolean persistent)
            throws Exception
    {
        // The parameter type is written out in full but is the same Location imported at the top,
        // so this still matches the parent's signature.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetStringAlertParameter(String property, String alertName, String parameterName,
            String value, Boolean persistent) throws Exception
    {
        // String alert parameters cannot be set, which is the last of the typed setters.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddDynamicSubscription(String thingName, String eventName,
            String propertyName, String serviceName) throws Exception
    {
        // Dynamic subscriptions cannot be added.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RemoveDynamicSubscription(String thingName, String eventName,
            String propertyName, String serviceName) throws Exception
    {
        // Dynamic subscriptions cannot be removed.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetPublished(Boolean publish) throws Exception
    {
        // The published flag cannot be changed.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetDescription(String description) throws Exception
    {
        // The description cannot be changed through this service.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void PurgePropertyHistory(String propertyName, DateTime startDate, DateTime endDate,
            Boolean immediate) throws Exception
    {
        // Purging property history throws before the date range is looked at, so an end date
        // earlier than the start date gives the same error.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void PurgeAllPropertyHistory(DateTime startDate, DateTime endDate) throws Exception
    {
        // Purging history for every property is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void PurgeSelectedPropertyHistory(DateTime startDate, DateTime endDate,
            InfoTable propertiesToPurge) throws Exception
    {
        // Purging history for selected properties is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void WritePropertiesToStream(String name, TagCollection tags) throws Exception
    {
        // Writing properties to a stream is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteValueStreamEntry(String id) throws Exception
    {
        // Value-stream entries cannot be deleted by id.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddIntegerValueStreamEntry(DateTime timestamp, String propertyName, Integer value)
            throws Exception
    {
        // Value-stream adds are refused for every value type, down to AddDateTimeValueStreamEntry.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddLongValueStreamEntry(DateTime timestamp, String propertyName, Long value)
            throws Exception
    {
        // Long entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddNumberValueStreamEntry(DateTime timestamp, String propertyName, Double value)
            throws Exception
    {
        // Number entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddBooleanValueStreamEntry(DateTime timestamp, String propertyName, Boolean value)
            throws Exception
    {
        // Boolean entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddLocationValueStreamEntry(DateTime timestamp, String propertyName, Location value)
            throws Exception
    {
        // Location entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddVec2ValueStreamEntry(DateTime timestamp, String propertyName, Vec2 value)
            throws Exception
    {
        // Vec2 entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddVec3ValueStreamEntry(DateTime timestamp, String propertyName, Vec3 value)
            throws Exception
    {
        // Vec3 entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddVec4ValueStreamEntry(DateTime timestamp, String propertyName, Vec4 value)
            throws Exception
    {
        // Vec4 entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddThingCodeValueStreamEntry(DateTime timestamp, String propertyName, ThingCode value)
            throws Exception
    {
        // ThingCode entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddStringValueStreamEntry(DateTime timestamp, String propertyName, String value)
            throws Exception
    {
        // String entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddInfoTableValueStreamEntry(DateTime timestamp, String propertyName, InfoTable value)
            throws Exception
    {
        // InfoTable entries are refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddImageValueStreamEntry(DateTime timestamp, String propertyName, byte[] value)
            throws Exception
    {
        // Image bytes are never read, so an empty or null array gives the same error.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddDateTimeValueStreamEntry(DateTime timestamp, String propertyName, DateTime value)
            throws Exception
    {
        // DateTime entries are refused, the last of the value-stream adds.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetOwner(String name) throws Exception
    {
        // Ownership cannot be changed through this service.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddRunTimePermission(String type, String resource,
            String principal, String principalType, Boolean allow) throws Exception
    {
        // Run-time permissions cannot be added. Every permission method through
        // SetVisibilityPermissionsAsJSON is refused the same way.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteRunTimePermission(String type, String resource,
            String principal, String principalType) throws Exception
    {
        // Run-time permissions cannot be deleted.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetRunTimePermissionsAsJSON(JSONObject permissions) throws Exception
    {
        // Run-time permissions cannot be replaced from JSON.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddDesignTimePermission(String type,
            String principal, String principalType, Boolean allow) throws Exception
    {
        // Design-time permissions cannot be added.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteDesignTimePermission(String type,
            String principal, String principalType) throws Exception
    {
        // Design-time permissions cannot be deleted.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetDesignTimePermissionsAsJSON(JSONObject permissions) throws Exception
    {
        // Design-time permissions cannot be replaced from JSON.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void AddVisibilityPermission(String principal, String principalType) throws Exception
    {
        // Visibility permissions cannot be added.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteVisibilityPermission(String principal, String principalType) throws Exception
    {
        // Visibility permissions cannot be deleted.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetVisibilityPermissionsAsJSON(JSONObject permissions) throws Exception
    {
        // Visibility permissions cannot be replaced from JSON.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void RequestEdit() throws Exception
    {
        // Requesting an edit is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void ForceEdit() throws Exception
    {
        // Forcing an edit is refused the same way.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetHomeMashup(String name) throws Exception
    {
        // The home mashup cannot be set.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetAvatar(byte[] content)
    {
        // This override has no throws clause, so it uses the helper that throws a plain
        // RuntimeException, and the caller gets no service-unavailable status code.
        throwRuntimeServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetConfigurationTable(String tableName, InfoTable configurationTable,
            Boolean persistent) throws Exception
    {
        // Configuration-table writes throw, and this holds for every method through
        // SaveConfigurationTables, whatever the persistent flag is.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetMultiRowConfigurationTable(String tableName, InfoTable configurationTable,
            Boolean persistent) throws Exception
    {
        // Multi-row configuration tables cannot be set.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetConfigurationTableRows(String tableName, InfoTable values,
            Boolean persistent) throws Exception
    {
        // Configuration-table rows cannot be set.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteConfigurationTable(String tableName, Boolean persistent) throws Exception
    {
        // Configuration tables cannot be deleted.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteConfigurationTableRows(String tableName, InfoTable values,
            Boolean persistent) throws Exception
    {
        // Configuration-table rows cannot be deleted.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void DeleteAllConfigurationTableRows(String tableName,
            Boolean persistent) throws Exception
    {
        // All rows of a configuration table cannot be deleted.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SaveConfigurationTables() throws Exception
    {
        // Saving configuration tables is refused.
        throwServiceNotAvailableException();
    }

    /**
     * Disabling service.
     */
    @Override
    public void SetProjectName(String projectName) throws Exception
    {
        // The project assignment cannot be changed through this service.
        throwServiceNotAvailableException();
    }

    // Index 2 of the stack trace is the service method that called this helper.
    private void throwServiceNotAvailableException() throws InvalidRequestException
    {
        // The caller's frame is at index 2 only when this helper is called directly from the
        // service method. If another method sat in between, the message would name that method
        // instead, for example turning "SetOwner Service not available" into the helper's own
        // name.
        final String notAvailable = Thread.currentThread().getStackTrace()[2].getMethodName() + SERVICE_NOT_AVAILABLE;
        // The service-unavailable status keeps these refusals apart from the not-acceptable status
        // used when an import is rejected.
        throw new InvalidRequestException(notAvailable, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }

    /**
     * Same stack-based message as the checked helper, but it throws RuntimeException so it can be
     * used by overrides that declare no exceptions, and it carries no status code.
     */
    private void throwRuntimeServiceNotAvailableException()
    {
        // Index 2 is again the direct caller, so SetAvatar produces "SetAvatar Service not
        // available".
        final String notAvailable = Thread.currentThread().getStackTrace()[2].getMethodName() + SERVICE_NOT_AVAILABLE;
        throw new RuntimeException(notAvailable);
    }

}
