package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.MashupUtilities;
import com.brilabex.entities.utils.NetworkUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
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
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.webservices.context.ThreadLocalContext;
import org.joda.time.DateTime;

// Custom annotation to document this class's default properties
@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
        @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
        @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
        @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {
                "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" })
})
// Custom annotation to document events
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = {
                "auditCategoryKey:audit.AuditCategory.Lifecycle" }),
        @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
        @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true) })
// Custom annotation to document the service handlers for this class
@BrilabexHandlerDefinitions(handlers = {
        @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
        @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
        @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler") })
// Custom annotation to document mapped services for this class
@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory") })
@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider,
IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

    /**
     * Publishes the given property event to the subscription store.
     *
     * @param event the event to publish
     */
    public void publishPropertyEvent(BrilabexEvent event) {
        // The subscription reference is always typed as a Thing and keyed by name, whatever the
        // runtime entity type is.
        EntityReference ed = new EntityReference(getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing);
        ((ISubscriptionStore) IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore()).fireEvent(ed, setSecurityContext(event));
    }

    // Entry point for externally requested events. Authorization runs before the invocable check,
    // so an unauthorized caller is refused before the event kind is considered.
    @Override
    public void fireAPIEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {
        // authorize the event
        SecurityUtilities.checkEventInvokeAuthorization(this, eventDefinition.getName(), ThreadLocalContext.getSecurityContext(), false);
        if(!eventDefinition.isInvocable()) {
            throw new InvalidRequestException("Firing System Event [" + eventDefinition.getName() + "] in Thing: " + getName() + " is not permitted",
                    RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        }
        // The event is always stamped with the current server time. Both checks above must pass
        // first, so even an authorized caller gets method-not-allowed for an event that is not
        // invocable.
        internalFireEvent(eventDefinition, new DateTime(), eventData);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void fireEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {
        // Unlike fireAPIEvent, this path runs no authorization check and no invocable check. It
        // also passes the caller's timestamp through unchanged.
        internalFireEvent(eventDefinition, timestamp, eventData);
    }

    /**
     * Fires an event for this thing with the given eventData
     *
     * @param eventName name of the event to fire
     * @param timestamp timestamp for the event
     * @param eventData data to send for the event
     * @throws Exception
     */
    public void internalFireEvent(String eventName, DateTime timestamp, ValueCollection eventData) throws Exception {
        // Looks the name up among this instance's event definitions. An unknown name fails with a
        // plain Exception rather than an InvalidRequestException.
        EventDefinition eventDefinition = getInstanceEventDefinition(eventName);
        if(eventDefinition == null) {
            throw new Exception("Event [" + eventName + "] does not exist for thing " + getName());
        }
        this.internalFireEvent(eventDefinition, timestamp, eventData);
    }

    /**
     * Fires an event for this thing with the given eventData
     *
     * @param eventDefinition Event Definition of the event to fire
     * @param timestamp timestamp for the event
     * @param eventData data to send for the event
     * @throws Exception
     */
    private void internalFireEvent(EventDefinition eventDefinition, DateTime timestamp, ValueCollection eventData) throws Exception {

        // A disabled or stopped thing drops the event silently, with no exception. Callers cannot
        // tell whether anything was dispatched.
        if(!isEnabled() || !isRunning()) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(this.getName());
        event.setSourceType(this.getEntityType());
        event.setEventName(eventDefinition.getName());

        // A null timestamp leaves the event's own time as the event object set it.
        if(timestamp != null) {
            event.setEventTime(timestamp);
        }

        // An event whose definition has no data shape is dispatched with no event data at all.
        DataShapeDefinition dsd = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition);
        if(dsd != null) {
            InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(dsd);
            ValueCollection values = new ValueCollection();
            // When the event has a data shape, eventData must be non-null, because it is read for
            // every field.
            for(FieldDefinition field : dsd.getFields().values()) {
                // get the data out of the event
                if(eventData.containsKey(field.getName())) {
                    // Only fields declared in the data shape are copied, each converted to that
                    // field's base type. Keys in eventData that the shape does not declare are
                    // dropped. Declared fields missing from eventData are left out of the row.
                    values.put(field.getName(), BaseTypes.ConvertToPrimitive(eventData.get(field.getName()), field.getBaseType()));
                }
            }
            // The event data always carries exactly one row, even when no field matched.
            data.addRow(values);
            event.setEventData(data);
        }

        this.dispatchEvent(event);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetImplementedShapes", description = "Get the implemented thing shapes for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Implemented Shapes", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetImplementedShapes() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        for(EntityReference shape : this.getAllImplementedThingShapes()) {
            // A shape reference that no longer resolves aborts the whole call with an exception.
            // GetMashups instead skips references that do not resolve.
            ThingShape thingShape = (ThingShape) shape.getReferenceDirect();

            if(null == thingShape) {
                // The implemented thing shape is invalid - throw an exception
                throw new BrilabexRuntimeException(String.format("Invalid Implemented ThingShape %s for ThingTemplate %s", shape.getName(), getName()));
            }

            // convert the thing shape into a value collection
            ValueCollection values = thingShape.toEntityValueCollection();
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetLocallyImplementedShapes", description = "Get the locally implemented thing shapes for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Implemented Shapes", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetLocallyImplementedShapes() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // Rows come straight from the references without resolving them. A shape reference that no
        // longer resolves is still listed here and does not cause a failure.
        for(EntityReference shape : this.getImplementedThingShapes()) {
            // convert the shape reference into a value collection
            ValueCollection values = shape.toValueCollection();
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetMashups", description = "Get the mashups related to this thing", category = "Mashups")
    @BrilabexServiceResult(name = "result", description = "Mashups", baseType = "INFOTABLE", aspects = { "dataShape:MashupList" })
    public InfoTable GetMashups() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("MashupList");

        // add mashups based on direct references to this thing
        EntityReferenceCollection mashups = MashupUtilities.getMashups(this.getName(), this.getEntityType());

        // add all of the mashups from the template, if any
        if(getThingTemplate() != null) {
            // Mashups are gathered in order: direct references, then the template's, then each
            // implemented shape's.
            EntityReferenceCollection templateMashups = getThingTemplate().getMashups();
            // addUniqueMembers keeps a mashup reachable from several sources to a single row.
            mashups.addUniqueMembers(templateMashups);
        }

        // add all the mashups from the shapes

        for(ThingShape thingShape : this.getImplementedThingShapeReferences().values()) {
            // Shape mashups are looked up by shape name with the ThingShape relationship type, not
            // through the shape object.
            EntityReferenceCollection shapeMashups = MashupUtilities.getMashups(thingShape.getName(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
            mashups.addUniqueMembers(shapeMashups);
        }

        for(EntityReference mashupReference : mashups) {
            Mashup mashup = (Mashup) mashupReference.getReferenceDirect();

            // if mashup is null, then we found a reference to a deleted mashup - skip it
            if(mashup == null) {
                continue;
            }

            // convert the mashup into a value collection
            ValueCollection values = new ValueCollection();
            // Name and description come from the resolved mashup, so only mashups that still exist
            // reach the table.
            values.put("name", new StringPrimitive(mashup.getName()));
            values.put("description", new StringPrimitive(mashup.getDescription()));
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetThingTemplate", description = "Get the thing template for this thing", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Thing Template", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetThingTemplate() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // A thing with no template yields an empty table rather than an error.
        if(getThingTemplate() != null) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(getThingTemplate().getName()));
            values.put("description", new StringPrimitive(getThingTemplate().getDescription()));
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "ImplementsShape", description = "Check to see if a thing implements a particular thing shape", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Implements Shape", baseType = "BOOLEAN")
    public Boolean ImplementsShape(
            @BrilabexServiceParameter(name = "thingShapeName", description = "Thing shape name", baseType = "THINGSHAPENAME") String thingShapeName)
                    throws Exception {
        return implementsShape(thingShapeName);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "IsDerivedFromTemplate", description = "Check to see if a thing is derived from a particular thing template", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Is Derived From Template", baseType = "BOOLEAN")
    public Boolean IsDerivedFromTemplate(@BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName)
            throws Exception {
        // Delegates to the template, so the check covers the template's own inheritance chain and
        // not just its name.
        return getThingTemplate().isDerivedFromTemplate(thingTemplateName);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetPublished", description = "Set this as a published thing for federation", category = "Federation")
    public void SetPublished(@BrilabexServiceParameter(name = "publish", description = "Publish status (true/false)", baseType = "BOOLEAN") Boolean publish)
            throws Exception {
        // The in-memory flag is set first. It is written to the model provider only when the
        // entity has an ID. The change-history entry is recorded in both cases.
        this.setPublished(publish);

        if(hasID()) {
            // Entities without an ID keep the new publish state in memory only.
            this.getEntityModelProvider().setPublished(getID(), publish);
        }

        // The change history records the requested value, even when nothing was written to the
        // model provider.
        updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, String.format("SetPublished : [%s]", publish), DateTime.now());

    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetPublished", description = "Get published thing for federation", category = "Federation")
    @BrilabexServiceResult(name = "result", description = "Publishing status for this thing", baseType = "BOOLEAN")
    public Boolean GetPublished() throws Exception {
        return this.isPublished();
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetDescription", description = "Overwrite/set the description for an entity", category = "Metadata")
    public void SetDescription(
            @BrilabexServiceParameter(name = "description", description = "Description for an entity", baseType = "STRING") String description)
                    throws Exception {
        super.SetDescription(description);

        // Description is a built-in, non-persistent property. Its cached value must be refreshed
        // here, or reads of the property would keep returning the old description.
        ThingProperty prop = internalGetProperty("description");
        // The value is read back from getDescription() rather than taken from the argument, so the
        // property mirrors whatever the superclass stored.
        prop.setVTQ(new VTQ((IPrimitiveType) new StringPrimitive(getDescription())));
        this.setPropertyValueInCache(prop.getPropertyDefinition(), prop);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "SetTags", description = "Overwrite/set the tags for an entity", category = "Metadata")
    public void SetTags(@BrilabexServiceParameter(name = "tags", description = "Tags for an entity", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags)
            throws Exception {
        super.SetTags(tags);

        ThingProperty prop = internalGetProperty("tags");
        // The property is rebuilt from getTags() after the superclass call, so it reflects the
        // stored tag set.
        prop.setVTQ(new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
        this.setPropertyValueInCache(prop.getPropertyDefinition(), prop);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "AddTags", description = "Append additional tags to an entity", category = "Metadata")
    public void AddTags(@BrilabexServiceParameter(name = "tags", description = "Tags for an entity", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags)
            throws Exception {
        super.AddTags(tags);

        ThingProperty prop = internalGetProperty("tags");
        // After AddTags, getTags() returns the merged set, so the property shows all tags, not
        // just the ones added.
        prop.setVTQ(new VTQ((IPrimitiveType) new TagCollectionPrimitive(getTags())));
        this.setPropertyValueInCache(prop.getPropertyDefinition(), prop);
    }

    /**
     * Method for fetching thing relationships for display by the connection clusters widget
     *
     * @return The thing connections for this thing with the following fields:<br>
     *         from STRING,<br>
     *         to STRING,<br>
     *         name STRING,<br>
     *         thingTemplate STRING,<br>
     *         avatar STRING
     */

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetThingRelationships", description = "Return a list of all the things referenced by this thing", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Thing connections", baseType = "INFOTABLE", aspects = { "dataShape:ThingRelationship" })
    public InfoTable GetThingRelationships(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "INTEGER") Integer maxDepth)
            throws Exception {

        // Null or 0 falls back to a depth of 10. A negative value stops the search at once, so
        // only the root row is returned.
        if(maxDepth == null || maxDepth == 0) {
            maxDepth = 10;
        }

        // root has no parent thing
        ValueCollection values = new ValueCollection();
        // The root row has empty "from" and "name" values because no parent property points to it.
        values.put("from", new StringPrimitive(""));
        values.put("to", new StringPrimitive(this.getName()));
        values.put("name", new StringPrimitive(""));
        values.put("thingTemplate", new StringPrimitive(getThingTemplateName()));
        values.put("avatar", new StringPrimitive(this.GetAvatarURL()));

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ThingRelationship");
        it.addRow(values);
        ThingManager thingManager = ThingManager.getInstance();

        // The search starts at depth 0 with the root already added, so maxDepth 1 adds only the
        // things this thing references directly.
        loadThingRelationships(thingManager, this, 0, maxDepth, it);
        return it;
    }

    // Walks THINGNAME properties depth-first and adds one row per resolved reference. The depth
    // check is the only thing that ends recursion. With maxDepth 2 the table holds the root, its
    // children and its grandchildren, and recursion stops at depth 2.
    private void loadThingRelationships(ThingManager thingManager, Thing thing, int depth, int maxDepth, InfoTable it) {
        /*
         * create a row of data for this connection row should consist of: from - name of parent THING to - name of child
         * THING name - name of element in parent thing property that points to child thing base - name of thing template
         * driving this thing avatar - name of the avatar OR to be used for the thing
         */

        // stop once the maximum search depth is reached
        if(depth >= maxDepth) {
            return;
        }

        // Only properties whose base type is THINGNAME are followed. All other properties are
        // ignored.
        for(ThingProperty property : thing.getProperties().values()) {
            // find the properties referencing other things

            if(property.getPropertyDefinition().getBaseType() == BaseTypes.THINGNAME) {
                // add row
                String thingName = property.getValue().getStringValue();
                // A name that does not resolve to a thing adds no row, and that branch is not
                // searched further.
                Thing childThing = thingManager.getEntity(thingName);
                if(childThing != null) {
                    ValueCollection values = new ValueCollection();
                    values.put("from", new StringPrimitive(thing.getName()));
                    values.put("to", new StringPrimitive(childThing.getName()));
                    // "name" is the parent's property that holds the reference. It lets one parent
                    // show several links to the same child under different property names.
                    values.put("name", new StringPrimitive(property.getPropertyDefinition().getName()));
                    values.put("thingTemplate", new StringPrimitive(childThing.getThingTemplateName()));
                    values.put("avatar", new StringPrimitive(childThing.GetAvatarURL()));
                    it.addRow(values);
                    // Nothing records which things were already visited. A reference cycle such as
                    // A -> B -> A keeps adding rows until the depth limit. A thing reachable by
                    // several paths appears once per path.
                    loadThingRelationships(thingManager, childThing, depth + 1, maxDepth, it);
                }
            }
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetNetworks", description = "Get the networks associated with a thing", category = "Networks")
    @BrilabexServiceResult(name = "networks", description = "Networks", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetNetworks() throws Exception {
        InfoTable result = null;
        // get the InfoTable for the service being returned
        result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // get all the networks associated with this thing
        EntityReferenceCollection networks = NetworkUtilities.getNetworks(this.getName());

        // Rows use the name and description held on each reference. The network entities
        // themselves are not loaded.
        for(EntityReference networkReference : networks) {

            // convert the network into a value collection
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(networkReference.getName()));
            values.put("description", new StringPrimitive(networkReference.getDescription()));
            // add the row of values into the infotable
            result.addRow(values);
        }

        return result;
    }

}
