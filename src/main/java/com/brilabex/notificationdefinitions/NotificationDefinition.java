/*
 * Keeps a notification definition entity, which links notification contents to applicable source
 * events and to recipients. Each content carries a handler ID. Recipients are stored per event
 * descriptor and then per handler ID. When a subscribed event arrives, processEvent finds the
 * content whose handler matches, delivers through a NotificationDeliveryAdapter and publishes
 * NotificationSent or NotificationFailed. fromXML and fromJSON only stage contents, events and
 * recipients in the imported* fields. validateConfiguration checks and prunes that staged data, so
 * it has an effect only before initializeEntity replays the data through the normal add paths and
 * clears it. Adding the first recipient for an event and handler creates a subscription, and
 * removing the last one removes it.
 */
package com.brilabex.notificationdefinitions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.EventUtilities;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notifications.NotificationDeliveryAdapter;
import com.brilabex.notifications.NotificationEvent;
import com.brilabex.notifications.NotificationHandler;
import com.brilabex.notifications.NotificationHandlerEntry;
import com.brilabex.notifications.NotificationUtilities;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * These two events are the ones initializeEntity loads into the event definition collection. After
 * that, hasEventDefinition reports true for them, and both processEvent and validateConfiguration
 * use that check to stop a notification event from triggering further notifications.
 */
@BrilabexEventDefinitions(
        events = {@BrilabexEventDefinition(
                name = "NotificationSent",
                description = "Notification Sent Event",
                dataShape = "NotificationEvent",
                category = "Notifications",
                isInvocable = false,
                isLocalOnly = true)
          , @BrilabexEventDefinition(
                name = "NotificationFailed",
                description = "Notification Failed Event",
                dataShape = "NotificationEvent",
                category = "Notifications",
                isInvocable = false,
                isLocalOnly = true)
        }
)
public class NotificationDefinition extends ServiceProviderEntity implements IEventProcessor, IEventMetadataProvider {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(NotificationDefinition.class);
    // The three element names are shared by toXML, which writes them, and fromXML, which looks
    // them up. Changing one of them changes the serialized format on both sides.
    private static final String RECIPIENTS_ELEMENT = "Recipients";
    private static final String EVENTS_ELEMENT = "Events";
    private static final String CONTENTS_ELEMENT = "Contents";
    // This is a process-wide registry keyed by event descriptor. initializeEvents and
    // addToApplicableEvents register this definition under each applicable event, and
    // disposeEvents and removeFromApplicableEvents unregister it. Any mutation of applicableEvents
    // has to keep that registry in step.
    private static final NotificationDefinitionManager notificationDefinitionManager =  NotificationDefinitionManager.getInstance();
    // Holds event descriptors staged by fromXML or fromJSON. initializeEntity replays them through
    // addApplicableEvent, and its finally block empties this set. validateConfiguration may drop
    // entries whose source does not implement the event during an import.
    private final Set<EventDescriptor> importedEvents = new HashSet<>();
    // Holds recipients staged by the import methods, with the same shape as recipients:
    // descriptor, then handler ID, then recipient set. Plain HashMap and HashSet are enough here
    // because only deserialization, validation and initialization touch it before it is cleared.
    private final Map<EventDescriptor, Map<String, Set<EntityReference>>> importedRecipients = new HashMap<>();
    // Maps a handler ID to the content that owns it. It is filled by validateConfiguration and
    // addToContents, and entries are dropped by removeFromContents. It is used to refuse a second
    // content with the same handler and to reject staged recipients whose handler has no content.
    private final Map<String, NotificationContent> handlerToContentMap = new HashMap<>();

    // Lists the events this definition reacts to, persisted under the "events" key. Membership is
    // by EventDescriptor equality. isApplicableEvent also treats an event as applicable when the
    // same event on an entity reached in the source's hierarchy is in this set.
    @ModelProperty(dbtype = BaseTypes.STRING, key = "events")
    private final Set<EventDescriptor> applicableEvents = new HashSet<>();

    // Maps event descriptor to handler ID to recipient references. addToRecipients creates
    // ConcurrentHashMap and ConcurrentSkipListSet containers. Their weakly consistent iterators
    // let the removal methods delete entries while they walk the structure. Each top-level key
    // with at least one handler stands for one store subscription per handler.
    @ModelProperty(dbtype = BaseTypes.JSON, key = "recipients")
    private final ConcurrentHashMap<EventDescriptor, Map<String, Set<EntityReference>>> recipients = new ConcurrentHashMap<>();

    @ModelProperty(dbtype = BaseTypes.STRING, key = "contents")
    private EntityReferenceCollection notificationContents = new EntityReferenceCollection();
    // Holds content references staged by importContents. Each import call replaces the whole
    // collection rather than merging into it, and initializeEntity clears it after adding each
    // reference through addToContents.
    private EntityReferenceCollection importedContents = new EntityReferenceCollection();

    // Starts as null. It is either set from JSON by fromJSON or created empty on first access by
    // getEventDefinitions.
    private EventDefinitionCollection eventDefinitionCollection;

    public void setEventDefinitions(EventDefinitionCollection collection){
    eventDefinitionCollection = collection;
  }
  // Uses double-checked creation under the instance monitor so callers get a collection instead of
  // null. removeFromRecipients is also synchronized and shares the same monitor.
  public EventDefinitionCollection getEventDefinitions(){
    if (eventDefinitionCollection == null) {
      synchronized(this){
        if (eventDefinitionCollection == null) {
            eventDefinitionCollection = new EventDefinitionCollection();
        }
      }
    }
    return eventDefinitionCollection;
  }

    // Replays each staged triple of event, handler and recipient through addAsRecipient.
    // convertToEntityType accepts only Thing, ThingTemplate, ThingShape and User types. Any other
    // recipient or source type throws a RuntimeException and aborts initialization. In the NONE
    // context the passed reference is re-resolved from its type and name. In other contexts it is
    // stored as is.
    private void addImportedRecipients(ContextType contextType) throws Exception {
        for (EventDescriptor event : importedRecipients.keySet()) {
            Map<String,Set<EntityReference>> handlerRecipients = importedRecipients.get(event);
            for (String handler : handlerRecipients.keySet()) {
                for (EntityReference recipient : handlerRecipients.get(handler)) {
                    addAsRecipient(recipient, convertToEntityType(recipient.getType()), recipient.getEntityName(),
                                   handler, convertToEntityType(event.getSourceType()), event.getSource(),
                                   event.getEventName(), event.getSourceProperty(), event.getAlertName(), contextType);
                }
            }
        }
    }

    // Passes each staged descriptor's parts to addApplicableEvent with the caller's context. Only
    // the NONE context re-checks that the source exists and implements the event. Other contexts
    // add the descriptor without those checks.
    private void addImportedEvents(ContextType contextType) throws Exception {
        for (EventDescriptor event : importedEvents) {
            addApplicableEvent(event.getSourceType(), event.getSource(), event.getEventName(), event.getSourceProperty(), event.getAlertName(), contextType);
        }
    }

    // The order of steps matters. Contents go first because validateHandler, reached from
    // addToRecipients in the NONE context, looks for a content with the recipient's handler.
    // Events go before recipients because addToRecipients rejects any descriptor that
    // isApplicableEvent cannot find.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        try {
            super.initializeEntity(contextType);

            for (EntityReference contentRef : importedContents) {
                addToContents(contentRef, contextType);
            }

            addImportedEvents(contextType);

            addImportedRecipients(contextType);

            // Registers every applicable event with the manager. This includes events already
            // present from the persisted model property, not only the ones just replayed.
            initializeEvents();

            // Loads the annotation-declared events, NotificationSent and NotificationFailed, into
            // the same collection that fromJSON may already have filled. Every definition is then
            // stamped with this entity's name and type as its source.
            getEventDefinitions().putAll(AnnotationParser.getEventDefinitions(this.getClass()) );
            getEventDefinitions().values().forEach(definition -> {
                definition.setSourceName(getName());
                definition.setSourceType(getEntityType());
            });
        }
        finally {
            // Runs on success and on failure, so the staged data never survives an initialization
            // attempt. It also means validateConfiguration sees nothing if it runs after this
            // point.
            importedContents.clear();
            importedEvents.clear();
            importedRecipients.clear();
        }
    }

    @Override
    public void dispose() throws Exception {
        logger.trace("Removing subscriptions for NotificationDefinition " + this.getName());
        disposeEvents();
        super.dispose();
    }

    private void initializeEvents() {
        // Registers with the manager only. Subscriptions for recipients are created separately by
        // addToRecipients.
        if (applicableEvents != null) {
            for (EventDescriptor descriptor : applicableEvents) {
                notificationDefinitionManager.addNotificationDefinition(descriptor, this);
            }
        }
    }

    // Removes one store subscription for each event and handler pair in recipients, always in
    // ContextType.NONE. It then unregisters every applicable event from the manager. Neither
    // recipients nor applicableEvents is emptied, so the in-memory configuration remains as it
    // was.
    public void disposeEvents() {
        recipients.forEach((descriptor1, value) -> {
            // Builds the publisher straight from the descriptor without an existence check.
            // Disposal therefore still works when the source entity has already been deleted.
            EntityReference publisher = new EntityReference(descriptor1.getSource(), descriptor1.getSourceType());
            value.keySet().forEach(handler -> {
                IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore().
                                            removeSubscription(publisher, new SubscriberReference(this,handler,false) ,
                                            descriptor1.getEventDescriptor(), ContextType.NONE);
            });
        });

        for (EventDescriptor descriptor : applicableEvents) {
            notificationDefinitionManager.removeNotificationDefinition(descriptor, this);
        }
    }

    // Reads the root entity fields and then stages recipients, contents and events without
    // validating or subscribing anything. Any exception becomes a failed future rather than being
    // thrown to the caller.
    public static CompletableFuture<NotificationDefinition> fromXML(Element xml, SerializationOptions options) {
        try {
            NotificationDefinition entity = new NotificationDefinition();
            entity.readRootEntityFromXML(xml, options);

            entity.importRecipients( XMLUtilities.getChildElementByTagName(xml, RECIPIENTS_ELEMENT));
            entity.importContents(XMLUtilities.getChildElementByTagName(xml, CONTENTS_ELEMENT));
            entity.importApplicableEvents(XMLUtilities.getChildElementByTagName(xml, EVENTS_ELEMENT));
            return CompletableFuture.completedFuture(entity);
        }
        catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Uses getJSONObject and getJSONArray for "recipients" and "contents", which throw
    // JSONException when either key is missing, so both are required. "events" is read with
    // optJSONArray. Every exception, including those from the import helpers, becomes a failed
    // future.
    public static CompletableFuture<NotificationDefinition> fromJSON(final JSONObject json, final SerializationOptions options) {
        try {
            NotificationDefinition entity = new NotificationDefinition();
            entity.readRootEntityFromJSON(json, options);

            entity.importRecipients(json.getJSONObject("recipients"));
            entity.importContents(json.getJSONArray("contents"));
            entity.importApplicableEvents(json.optJSONArray("events"));

            // "eventDefinitions" is optional. When it is present, it replaces the lazily created
            // collection, and initializeEntity later adds the annotation-declared events to it.
            JSONObject jsonEventDefinitions = json.optJSONObject("eventDefinitions");
            if (jsonEventDefinitions != null) {
                EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(jsonEventDefinitions, options);
                entity.setEventDefinitions(thingEventDefinitions);
            }

            return CompletableFuture.completedFuture(entity);
        }
        catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // The null check sits outside the try block. A null options argument therefore throws
        // directly instead of producing a failed future like the other errors.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);
            // Writes the same four keys that fromJSON reads: contents, recipients, events and
            // eventDefinitions. The live collections are serialized, not the staged ones.
            jsonObject.put("contents", getNotificationContents().toJSON());
            jsonObject.put("recipients", exportRecipients());
            jsonObject.put("events", exportApplicableEvents());
            jsonObject.put("eventDefinitions", exportEventDefinitions(options));

            // Configuration changes are written only for an export, not for ordinary
            // serialization.
            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.<JSONObject>completedFuture(jsonObject);
        }
        catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        // These argument checks also run outside the try block, so invalid arguments throw rather
        // than returning a failed future.
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);
            // Writes contents, recipients and events as child elements named by the shared
            // constants that fromXML reads back. Event definitions are not written to XML,
            // although toJSON writes them.
            element.appendChild(exportNotificationContents(doc, CONTENTS_ELEMENT));
            element.appendChild(exportRecipients(doc, RECIPIENTS_ELEMENT));
            element.appendChild(exportApplicableEvents(doc, EVENTS_ELEMENT));

            if (options.isExport()) {
                writeConfigurationChangesToXML(element);
            }

            return CompletableFuture.<Element>completedFuture(element);
        }
        catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Replaces the collection reference outright. handlerToContentMap, dependencies and
    // persistence are not updated the way addToContents updates them.
    public void setNotificationContents(EntityReferenceCollection notificationContents) {
        this.notificationContents = notificationContents;
    }

    public EntityReferenceCollection getNotificationContents() {
        return notificationContents;
    }

    // Expects Event elements, each holding Handler elements that carry an id attribute and nested
    // recipient references. A descriptor is rebuilt for every Handler. When the same descriptor or
    // handler appears again, putIfAbsent reuses the existing map and set, so the duplicates are
    // merged into one set.
    private void importRecipients(Element el) throws Exception {
        for (Element event : XMLUtilities.getChildElementsByTagName(el, "Event")) {

            for (Element handlerEl : XMLUtilities.getChildElementsByTagName(event, "Handler")) {
                // The DOM getAttribute call returns an empty string when the attribute is missing.
                // A Handler without an id is staged under the key "".
                String handler = handlerEl.getAttribute("id");

                EventDescriptor descriptor = importEventDescriptor(event);

                EntityReferenceCollection recipients = EntityReferenceCollection.fromXML(handlerEl);
                importedRecipients.putIfAbsent(descriptor, new HashMap<>());
                Map<String,Set<EntityReference>> handlers = importedRecipients.get(descriptor);
                handlers.putIfAbsent(handler, new HashSet<>());
                Set<EntityReference> storedRecipients = handlers.get(handler);
                storedRecipients.addAll(recipients);
            }
        }
    }

    // Expects the JSON shape {"<external descriptor>": {"<handler id>": [recipient references]}}.
    // The length checks guard the org.json getNames calls, which return null for an empty object.
    // Descriptors are parsed from the key strings that exportRecipients writes.
    public void importRecipients(final JSONObject json) throws Exception {
        if (json.length() > 0) {
            for (String event : JSONObject.getNames(json)) {
                final JSONObject handlers = json.getJSONObject(event);
                if (handlers.length() > 0) {
                    for (final String handler : JSONObject.getNames(handlers)) {
                        EventDescriptor descriptor = EventDescriptor.fromExternalDescriptor(event);
                        // Looks the event object up again by name instead of reusing handlers. It
                        // is the same object.
                        JSONArray recipientArray = json.getJSONObject(event).getJSONArray(handler);
                        EntityReferenceCollection recipients = EntityReferenceCollection.fromJSON(recipientArray);
                        importedRecipients.putIfAbsent(descriptor, new HashMap<>());
                        Map<String, Set<EntityReference>> storedHandlers = importedRecipients.get(descriptor);
                        storedHandlers.putIfAbsent(handler, new HashSet<>());
                        Set<EntityReference> storedRecipients = storedHandlers.get(handler);
                        storedRecipients.addAll(recipients);
                    }
                }
            }
        }
    }

    private void importContents(Element xml) throws Exception {
        // Overwrites any previously staged contents. References that do not state a relationship
        // type default to NotificationContent.
        importedContents = EntityReferenceCollection.fromXMLWithDefault(xml, BrilabexRelationshipTypes.NotificationContent);
    }

    public void importContents(final JSONArray json) throws Exception {
        importedContents = EntityReferenceCollection.fromJSONWithDefault(json, BrilabexRelationshipTypes.NotificationContent);
    }

    // Each Event child becomes one staged descriptor. Equal descriptors collapse in the set.
    private void importApplicableEvents(Element eventsEl) {
        for (Element event : XMLUtilities.getChildElementsByTagName(eventsEl, "Event")) {
            importedEvents.add(importEventDescriptor(event));
        }
    }

    // Every array element must be a String holding an external descriptor. Any other element type
    // fails the cast with a ClassCastException, which fromJSON turns into a failed future.
    public void importApplicableEvents(final JSONArray json) throws JSONException {
        if (json.length() > 0) {
            for (int i=0; i<json.length(); i++) {
                String  descriptorStr = (String) json.get(i);
                EventDescriptor descriptor = EventDescriptor.fromExternalDescriptor(descriptorStr);
                importedEvents.add(descriptor);
            }
        }
    }

    // Rebuilds a descriptor from the attributes that exportEventDescriptor writes. A missing
    // attribute comes back from getAttribute as an empty string, not null. For example, an Event
    // without propertyName yields sourceProperty "". valueOf throws IllegalArgumentException when
    // sourceType is missing or is not a BrilabexRelationshipTypes constant.
    private EventDescriptor importEventDescriptor(Element eventEl) {
        String sourceType  = eventEl.getAttribute("sourceType");
        String source = eventEl.getAttribute("source");
        String eventName = eventEl.getAttribute("eventName");
        String propertyName = eventEl.getAttribute("propertyName");
        String alertName = eventEl.getAttribute("alertName");

        BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(sourceType);

        EventDescriptor eDescriptor = new EventDescriptor();
        eDescriptor.setSourceType(type);
        eDescriptor.setSource(source);
        eDescriptor.setEventName(eventName);
        eDescriptor.setSourceProperty(propertyName);
        eDescriptor.setAlertName(alertName);
        return eDescriptor;
    }

    // Produces one Event element per descriptor and one Handler child per handler, with its id
    // attribute set. This mirrors what importRecipients reads. The local recipients variable
    // inside the loop shadows the field and holds only one handler's set.
    private Element exportRecipients(Document doc, String elementName) throws Exception {
        Element result = doc.createElement(elementName);
        for (EventDescriptor event : recipients.keySet()) {
            Map<String, Set<EntityReference>> handlerRecipients = recipients.get(event);
            Element descriptorEl = exportEventDescriptor(doc, event);
            for (String handler : handlerRecipients.keySet()) {
                Set<EntityReference> recipients = handlerRecipients.get(handler);
                EntityReferenceCollection serializableCollection = new EntityReferenceCollection();
                serializableCollection.addAll(recipients);
                Element handlerEl = serializableCollection.toXMLNested(doc, "Handler");
                handlerEl.setAttribute("id", handler);
                descriptorEl.appendChild(handlerEl);
            }
            result.appendChild(descriptorEl);
        }

        return result;
    }

    // Keys each entry by the descriptor's external string and each inner entry by handler ID, with
    // the recipients as a JSON array. This object is both the "recipients" value of toJSON and the
    // value written by every persistence call to setRecipients.
    public JSONObject exportRecipients() throws org.json.JSONException, Exception {
        JSONObject result = new JSONObject();
        for (EventDescriptor event : recipients.keySet()) {
            Map<String, Set<EntityReference>> handlerRecipients = recipients.get(event);
            JSONObject descriptorObject = new JSONObject();
            for (String handler : handlerRecipients.keySet()) {
                Set<EntityReference> recipients = handlerRecipients.get(handler);
                EntityReferenceCollection serializableCollection = new EntityReferenceCollection();
                serializableCollection.addAll(recipients);
                descriptorObject.put(handler, serializableCollection.toJSON());
            }
            result.put(event.getEventDescriptor(), descriptorObject);
        }
        return result;
    }

    private Element exportApplicableEvents(Document doc, String elementName) {
        Element result = doc.createElement(elementName);
        // Writes one Event element per applicable event, using the same attribute layout that
        // importApplicableEvents reads back.
        for (EventDescriptor event : applicableEvents) {
            result.appendChild(exportEventDescriptor(doc, event));
        }
        return result;
    }

    // Writes each applicable event as its external descriptor string. fromJSON parses the strings
    // back with EventDescriptor.fromExternalDescriptor, and setApplicableEvents persists this same
    // array.
    public JSONArray exportApplicableEvents() {
        JSONArray jsonMembers = JSONUtilities.createJSONArray();
        for (EventDescriptor event : applicableEvents) {
            jsonMembers.put(event.getEventDescriptor());
        }
        return jsonMembers;
    }

    public JSONObject exportEventDefinitions(SerializationOptions options)throws Exception{
        // Goes through getEventDefinitions, so a definition that has never been initialized
        // serializes an empty collection rather than failing on null.
        EventDefinitionCollection eventDefinitions = getEventDefinitions();
        return eventDefinitions.toJSON(options);
    }

    // Always writes sourceType, source and eventName. propertyName and alertName are written only
    // when non-blank. For example, a descriptor with alertName " " exports no alertName attribute
    // and reimports with alertName "".
    private Element exportEventDescriptor(Document doc, EventDescriptor event) {
        Element result = doc.createElement("Event");
        result.setAttribute("sourceType",event.getSourceType().toString());
        result.setAttribute("source",event.getSource());
        result.setAttribute("eventName", event.getEventName());
        if (StringUtils.isNotBlank(event.getSourceProperty())) {
            result.setAttribute("propertyName", event.getSourceProperty());
        }
        if (StringUtils.isNotBlank(event.getAlertName())) {
            result.setAttribute("alertName", event.getAlertName());
        }
        return result;
    }

    // Each content reference becomes a child element named after the Member relationship type.
    private Element exportNotificationContents(Document doc, String elementName) {
        Element result = doc.createElement(elementName);
        for (EntityReference content : notificationContents){
            result.appendChild(content.toXML(doc, BrilabexRelationshipTypes.Member.name(), false));
        }
        return result;
    }

    public JSONArray exportNotificationContents() throws Exception{
        return notificationContents.toJSON();
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection imported) throws Exception {
        super.validateConfiguration(imported);

        for (EntityReference contentRef : importedContents) {
            if (contentRef == null) {
                throw new InvalidRequestException(getName() + " does not have content.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            // Resolves the content directly. A reference that does not resolve to an existing
            // content rejects the whole configuration with a bad-request error.
            NotificationContent content = (NotificationContent)contentRef.getReferenceDirect();
            if (content == null) {
                throw new InvalidRequestException("Content [" + contentRef.getEntityName() + "] not found.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            String handlerId = content.getHandlerID();
            // Rejects two staged contents that share one handler ID. For example, contents A and B
            // both with handler H: A is mapped first, then B throws.
            if (!handlerToContentMap.containsKey(handlerId)) {
                handlerToContentMap.put(handlerId, content);
            } else {
                throw new InvalidRequestException("The handler of the content " + content + " is used by a different content.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }

        Set<EventDescriptor> invalidEvents = new HashSet<>();
        for (EventDescriptor descriptor : importedEvents) {
            String source = descriptor.getSource();
            BrilabexRelationshipTypes sourceType = descriptor.getSourceType();
            String eventName = descriptor.getEventName();
            String propertyName = descriptor.getSourceProperty();
            String alertName = descriptor.getAlertName();

            // During an import, a source that does not implement the event is collected and
            // skipped with a warning. Outside an import it is a hard error. The continue statement
            // also skips the self-trigger check for descriptors that are being dropped.
            if (!EventUtilities.doesEntityImplementEvent(new EntityReference(source, sourceType), eventName, propertyName, alertName)) {
                if (ThreadLocalContext.isImportActive()) {
                    invalidEvents.add(descriptor);
                    logger.warn("Removing invalid event [{}] during import for notification {}", descriptor.getEventDescriptor(), this.getName());
                    continue;
                } else {
                    throw new InvalidRequestException("The entity " + source + " doesn't implement event.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            }
            // Refuses any event whose name matches one of this definition's own event definitions.
            // Only the definitions present at validation time are consulted, and the
            // annotation-declared ones are added in initializeEntity.
            if (this.hasEventDefinition(eventName)) {
                throw new InvalidRequestException("Notifications are not allowed be triggered from Notification events.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }
        // Removal happens after the loop so the set is not modified while it is being iterated.
        importedEvents.removeAll(invalidEvents);

        // Loops over a copy of the keys so that importedRecipients.remove can run inside the loop.
        for (EventDescriptor event : new HashSet<>(importedRecipients.keySet())) {
            // This is a shallow copy. The sets inside are still the staged sets, so removing a
            // recipient from them changes importedRecipients.
            Map<String, Set<EntityReference>> handlerRecipients = new HashMap<>(importedRecipients.get(event));

            // An event is dropped only when its source does not exist now, the import batch has a
            // collection for that source type, and that collection lacks the source name. For
            // example, a missing Thing T1 with no Things in the batch keeps its recipients. The
            // same Thing is dropped if the batch has Things but not T1.
            if (EntityUtilities.findEntityDirect(event.getSource(), event.getSourceType()) == null &&
                    (imported.get(event.getSourceType()) != null && !imported.get(event.getSourceType()).containsEntity(event.getSource()))) {
                importedRecipients.remove(event);
                continue;
            }

            for (String handler : new HashSet<>(handlerRecipients.keySet())) {
                // Every staged handler must belong to one of the contents checked in the first
                // pass. Otherwise no content could deliver to those recipients.
                if (!handlerToContentMap.containsKey(handler)) {
                    throw new InvalidRequestException("Recipient registered for handler " + handler +
                            ", but none of the contents implement this handler.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }

                // Iterate over a copy since unresolved recipients are removed from the stored set
                for (EntityReference recipient : new HashSet<>(handlerRecipients.get(handler))) {
                    // Uses the same existence rule as for sources. An unresolved recipient is
                    // removed only when the batch carries that recipient type and lacks its name.
                    if ( recipient.getReferenceDirect() == null && imported.get(recipient.getType())!= null
                            && !imported.get(recipient.getType()).containsEntity(recipient.getEntityName())) {
                        handlerRecipients.get(handler).remove(recipient);
                        // When computeIfPresent returns null, the handler key is removed from the
                        // map once its set has become empty.
                        handlerRecipients.computeIfPresent(handler, (key, recipients) -> {
                            if (recipients.isEmpty()) {
                                return null;
                            }
                            return recipients;
                        });
                    }
                }
            }
        }
    }

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.NotificationDefinition;
    }

    @Override
    public void processEvent(BrilabexEvent event, SubscriberReference handler) throws Exception {
        logger.trace("Entered processEvent for event " + event.getEventDescriptor() + " in Notification Definition " + this.getName());
        if (this.hasEventDefinition(event.getEventName())) {
            logger.error("Notifications are not allowed be triggered from Notification events");
            return;
        }
        createContentAndSendNotification(event, handler);
    }

    // Considers each content whose handler ID equals the subscriber's handler. A content whose
    // handler entity no longer resolves is logged and skipped. A delivery exception is logged and
    // turned into a NotificationFailed event instead of propagating, so the remaining matching
    // contents are still tried.
    private void createContentAndSendNotification(BrilabexEvent event, SubscriberReference handler) throws Exception {
        logger.trace("Sending notification to {}", handler.getHandler());
        for (EntityReference contentRef : notificationContents) {
            // Resolves each content without a null check. Every stored content reference is
            // assumed to resolve at delivery time.
            NotificationContent content = (NotificationContent)contentRef.getReferenceDirect();
            if (content.getHandlerID() != null && content.getHandlerID().equals(handler.getHandler())) {

                EntityReference entityRef = content.getHandlerEntity();
                NotificationHandler notificationHandler = (NotificationHandler) entityRef.getReferenceDirect();
                if (notificationHandler == null) {
                    logger.error("The notification handler {} used by {} doesn't exist.",
                                 entityRef, content.getName());
                } else {
                    NotificationDeliveryAdapter adapter = new NotificationDeliveryAdapter(this, event, content,
                                                                                          notificationHandler, handler.getHandler());

                    try {
                        adapter.sendNotifications();
                        fireNotificationEvent(NotificationEvent.NotificationEventType.SENT, content.getName(), event);
                    }
                    catch (Exception e) {
                        logger.error("Error sending notification for Notification Handler " + notificationHandler.getName(), e);
                        fireNotificationEvent(NotificationEvent.NotificationEventType.FAILED, content.getName(), event);
                    }
                }
            }
        }
    }

    // Builds a NotificationEvent carrying the content name and the triggering event. It is
    // published through the subscription store with this definition as the publisher, so
    // subscribers to this definition receive it.
    private void fireNotificationEvent(NotificationEvent.NotificationEventType notificationEventType,
                                       String notificationContentName, BrilabexEvent triggerEvent) throws Exception {
        BrilabexEvent notificationSentEvent = NotificationEvent.createNotificationEvent(notificationEventType, this,
                                                                                         notificationContentName, triggerEvent);
        EntityReference er = new EntityReference(this.getName(), BrilabexRelationshipTypes.NotificationDefinition);
        IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore().fireEvent(er, notificationSentEvent);
    }

    // Requires that the descriptor is applicable, either directly or through the source's
    // hierarchy, and that a content owns the handler. The whole recipients map is persisted after
    // each add. This path is reached only from the NONE context, so no secondary-operation check
    // is made.
    private void addToRecipients(EventDescriptor descriptor, String handler, EntityReference recipient) throws Exception
    {
        logger.trace("Entered addToRecipients for event " + descriptor.getEventDescriptor() +
                     " and recipient " + recipient.getName() + " in Notification Definition " + this.getName());

        // Make sure descriptor exists in our applicable events
        if (!isApplicableEvent(descriptor)) {
            throw new InvalidRequestException("The event " + descriptor.getEventDescriptor() +
                                              " is not applicable for NotificationDefinition " + this.getName(),
                                              RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        validateHandler(handler);

        // putIfAbsent on the ConcurrentHashMap is atomic, so concurrent adds for the same
        // descriptor or handler end up sharing one container.
        recipients.putIfAbsent(descriptor, new ConcurrentHashMap<>());
        Map<String, Set<EntityReference>> handlerRecipients = recipients.get(descriptor);
        handlerRecipients.putIfAbsent(handler, new ConcurrentSkipListSet<>());
        Set<EntityReference> recipients = handlerRecipients.get(handler);
        // The empty state is read before the add, so only the first recipient for this event and
        // handler subscribes. For example, adding user A to an empty set gives true and
        // subscribes. Adding user B afterwards gives false and only stores the recipient.
        boolean subscriptionRequired = recipients.isEmpty();
        recipients.add(recipient);
        logger.info("Storing the recipient " + recipient.getName() + " in Notification Definition " + this.getName());
        PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setRecipients(this.getID(), exportRecipients());

        if (subscriptionRequired) {
            logger.debug("Calling createSubscription for publisher " + descriptor.getSource() + " and event " + descriptor.getEventDescriptor() +
                         " for Notification Definition " + this.getName());
            // The publisher must exist and, under a security context, be visible. Otherwise the
            // recipient has already been stored and persisted, but no subscription is created
            // because this call throws.
            EntityReference publisher = resolveEntityReference(descriptor.getSourceType(), descriptor.getSource(), true);
            SubscriberReference subscriber = new SubscriberReference(this, handler,false);
            createSubscription( publisher, subscriber, descriptor.getEventDescriptor());
        }
    }

    // Stores the recipient without applicability or handler checks, without persisting and without
    // subscribing. addAsRecipient uses it for any context other than NONE.
    private void addToRecipientsPatch(EventDescriptor descriptor, String handler, EntityReference recipient)
    {
        logger.trace("Entered addToRecipientsPatch for event " + descriptor.getEventDescriptor() +
                     " and recipient " + recipient.getName() + " in Notification Definition " + this.getName());
        recipients.putIfAbsent(descriptor, new ConcurrentHashMap<>());
        Map<String, Set<EntityReference>> handlerRecipients = recipients.get(descriptor);
        handlerRecipients.putIfAbsent(handler, new ConcurrentSkipListSet<>());
        Set<EntityReference> recipients = handlerRecipients.get( handler);
        recipients.add(recipient);
    }

    // Removes a recipient only where it equals the given reference and its entity no longer
    // resolves, which means the recipient has been deleted. The concurrent containers created by
    // addToRecipients let removeFromRecipients delete entries, and even whole events, during this
    // walk without a ConcurrentModificationException.
    public void removeDeletedRecipientsFromNotificationDefinitions(EntityReference recipientToRemove, ContextType contextType) throws Exception
    {
        for (Iterator<EventDescriptor> eventDescriptors = recipients.keySet().iterator(); eventDescriptors.hasNext(); ) {
            EventDescriptor descriptor = eventDescriptors.next();
            Map<String, Set<EntityReference>> recipientsForEvent = recipients.get(descriptor);
            if (recipientsForEvent != null) {
                for (Iterator<String> handlers = recipientsForEvent.keySet().iterator(); handlers.hasNext(); ) {
                    String handler = handlers.next();
                    Set<EntityReference> recipientsForHandlerSet = recipientsForEvent.get(handler);
                    if (recipientsForHandlerSet != null) {
                        for (Iterator<EntityReference> recipientsForHandler = recipientsForHandlerSet.iterator(); recipientsForHandler.hasNext(); ) {
                            EntityReference recipient = recipientsForHandler.next();
                            if (recipientToRemove.equals(recipient) && recipient.getReferenceDirect() == null) {
                                removeFromRecipients(recipientsForHandlerSet, recipientsForEvent, descriptor, handler, recipient, contextType);
                            }
                        }
                    }
                }
            }
        }
    }

    // Synchronized on this instance. It removes one recipient, then dismantles empty levels: the
    // handler key, its subscription and finally the event key. Persistence is skipped for
    // secondary operations. Any failure is rethrown wrapped with the recipient, event and handler
    // named in the message.
    private synchronized void removeFromRecipients(Set<EntityReference> recipientsForHandlerSet, Map<String,
                              Set<EntityReference>> recipientsForEvent, EventDescriptor descriptor, String handler,
                              EntityReference recipient, ContextType contextType) throws Exception
    {
        try {
            recipientsForHandlerSet.remove(recipient);

            // doesEventHaveRecipients looks the handler set up again in recipients, so an event
            // key must still be present when this check runs.
            if (!doesEventHaveRecipients(handler, descriptor)) {
                logger.debug("There are no longer any recipients for event " + descriptor.getEventDescriptor() +
                             " and handler " + handler + " in Notification Definition " + this.getName() +
                             " so the event handler will be removed");
                recipientsForEvent.remove(handler);
                // Resolves the publisher with an existence check. If the source entity no longer
                // exists, this throws and the wrapper exception is raised after the handler key
                // has already been dropped.
                EntityReference publisher = resolveEntityReference(descriptor.getSourceType(), descriptor.getSource(), true);
                SubscriberReference subscriber = new SubscriberReference(this, handler,false);
                removeSubscription(publisher, subscriber, descriptor.getEventDescriptor(), ContextType.NONE);

                if (recipientsForEvent.isEmpty()) {
                    logger.debug("There are no longer any recipients for event " + descriptor.getEventDescriptor() +
                                 "in Notification Definition " + this.getName() + " so the subscription will be removed");
                    recipients.remove( descriptor);
                }
            }

            if (!contextType.isSecondaryOperation()) {
                logger.info("Persisting updated recipients after removal for Notification Definition " + this.getName());
                PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setRecipients(this.getID(), exportRecipients());
            }
        }
        catch (Exception e) {
            throw new Exception("Error removing user: " + recipient.getName() + " from recipients for event " + descriptor.getEventDescriptor() +
                                " and handler " + handler + " in Notification Definition " + this.getName(), e);
        }
    }

    // Drops the handler from every event, and removes the subscription for handlerID on each
    // event that had it.
    private void removeFromRecipients(String handlerID, ContextType contextType) throws Exception{
        // Iterates the ConcurrentHashMap entries, so removing handler keys from each entry's map
        // does not disturb the loop. Subscriptions are removed with the caller's context rather
        // than ContextType.NONE.
        for (Map.Entry<EventDescriptor, Map<String, Set<EntityReference>>> entry : recipients.entrySet()) {
            EventDescriptor descriptor = entry.getKey();
            Map<String, Set<EntityReference>> handlersToRecipients = entry.getValue();
            if (handlersToRecipients.containsKey(handlerID)) {
                handlersToRecipients.remove(handlerID);

                EntityReference publisher = resolveEntityReference(descriptor.getSourceType(), descriptor.getSource(), true);
                SubscriberReference subscriber = new SubscriberReference(this, handlerID,false);
                removeSubscription(publisher, subscriber, descriptor.getEventDescriptor(), contextType);
            }
        }
        // Runs after the loop so that events left with no handler at all are dropped in one pass.
        recipients.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        logger.info("Persisting updated recipients after removal for Notification Definition " + this.getName());
        // The log line above is written even when persistence is then skipped for a secondary
        // operation.
        if (!contextType.isSecondaryOperation()) {
            PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setRecipients(this.getID(), exportRecipients());
        }
    }

    // Adding is idempotent: a descriptor already present only logs. A new descriptor is registered
    // with the manager in every context, but persisted only when the operation is not secondary.
    private void addToApplicableEvents(EventDescriptor descriptor, ContextType contextType) throws Exception
    {
        logger.trace("Entered addToApplicableEvents for event " + descriptor.getEventDescriptor() + " in Notification Definition " + this.getName());
        if (!applicableEvents.contains(descriptor)) {
            applicableEvents.add(descriptor);
            notificationDefinitionManager.addNotificationDefinition(descriptor, this);
            if (!contextType.isSecondaryOperation()) {
                logger.info("Persisting updated events after addition for Notification Definition " + this.getName());
                PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setApplicableEvents(this.getID(), exportApplicableEvents());
            }
        }
        else {
            logger.debug("Event " + descriptor.getEventDescriptor() + " already exists in Notification Definition " + this.getName());
        }
    }

    // Unregisters from the manager and persists the events without checking the context. Related
    // recipients are cleaned up by removeApplicableEvent, not here.
    private void removeFromApplicableEvents(EventDescriptor descriptor) throws Exception {
        logger.trace("Entered removeFromApplicableEvents for event " + descriptor.getEventDescriptor() + " in Notification Definition " + this.getName());
        if (applicableEvents.contains(descriptor)) {
            applicableEvents.remove(descriptor);
            notificationDefinitionManager.removeNotificationDefinition(descriptor, this);
            logger.info("Persisting updated events after removal for Notification Definition " + this.getName());
            PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setApplicableEvents(this.getID(), exportApplicableEvents());
        }
        else {
            logger.debug("Event " + descriptor.getEventDescriptor() + " does not exist in Notification Definition " + this.getName());
        }
    }

    // Accepts only the type strings that getEntityTypeFromString maps, and requires the source to
    // implement the event. After the descriptor is removed, each recipient event that
    // isApplicableEvent no longer finds through the hierarchy is dropped and its subscriptions
    // removed. For example, removing T1:Alert drops the recipients stored under T1:Alert, unless a
    // hierarchy ancestor of T1 still lists Alert.
    private void removeApplicableEvent(String sourceType, String source,
            String eventName, String propertyName, String alert, ContextType contextType) throws Exception {
        EntityUtilities.validateEntityName(source);
        BrilabexEntityTypes theSourceType = getEntityTypeFromString(sourceType);
        if (!EventUtilities.doesEntityImplementEvent(new EntityReference(source, sourceType), eventName, propertyName, alert)) {
            throw new InvalidRequestException(String.format("%s %s does not specify the %s event%s%s", sourceType, source, eventName,
                                                            (propertyName != null) ? String.format(" on the %s property", propertyName) : "",
                                                            (alert != null) ? String.format(" with the %s alert", alert) : ""),
                                              RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setSource(source);
        descriptor.setSourceType(theSourceType.getRelationshipType());
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propertyName);
        descriptor.setAlertName(alert);

        removeFromApplicableEvents(descriptor);
        // Removing keys while iterating the keySet of a ConcurrentHashMap is allowed. The null
        // check covers a key removed concurrently between the iteration and the remove call.
        for(EventDescriptor eventDesc : recipients.keySet()) {
            if (!isApplicableEvent(eventDesc)) {
                Map<String, Set<EntityReference>> removedHandlers = recipients.remove(eventDesc);
                if (removedHandlers != null) {
                    EntityReference publisher = new EntityReference(eventDesc.getSource(), eventDesc.getSourceType());
                    for (String handler : removedHandlers.keySet()) {
                        removeSubscription(publisher, new SubscriberReference(this, handler, false), eventDesc.getEventDescriptor(), contextType);
                    }
                }
            }
        }
        // The applicable events were already persisted inside removeFromApplicableEvents. This
        // call persists the pruned recipients, and only for operations that are not secondary.
        if (!contextType.isSecondaryOperation()) {
            PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setRecipients(this.getID(), exportRecipients());
        }
    }

    // Skips references already present. A content that does not resolve is logged together with a
    // freshly created exception, so the log carries the stack of the caller, and nothing is added.
    // A resolved content is mapped by handler, dependency and relationship links are rebuilt, and
    // the contents are persisted unless the operation is secondary.
    private void addToContents(EntityReference content, ContextType contextType) throws Exception
    {
        if (!notificationContents.contains(content)) {
            NotificationContent notifContent = (NotificationContent)content.getReferenceDirect();
            if (notifContent == null) {
                Exception e = new Exception();
                e.fillInStackTrace();
                logger.error("Trying to add null notification Content " + content.getEntityName() + " to Notification Definition "
                             + this.getName(), e);
                return;
            }
            notificationContents.add(content);
            logger.info("Added Notification Content " + content.getEntityName() + " to Notification Definition " + this.getName());
            // put overwrites an existing entry for the same handler. AddApplicableContent and
            // validateConfiguration check for a clash before reaching here.
            handlerToContentMap.put(notifContent.getHandlerID(), notifContent);

            BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);

            RelationshipSubsystem.initializeRelationshipsForEntity(this);
            if (!contextType.isSecondaryOperation()) {
                PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setNotificationContents(this.getID(), exportNotificationContents());
            }
        }
        else {
            logger.debug("Notification Content " + content.getEntityName() + " already exists in Notification Definition " + this.getName());
        }
    }

    // Removes the handler mapping and rebuilds dependency and relationship links only when the
    // collection really removed the reference. The content entity is resolved after removal, so it
    // must still exist for its handler ID to be read.
    private void removeFromContents(EntityReference content, ContextType contextType) throws Exception {
        if (notificationContents.contains(content)) {
            boolean removed = notificationContents.remove(content);
            if (removed) {
                logger.info("Removed Notification Content " + content.getEntityName() + " to Notification Definition " + this.getName());
                NotificationContent contentEntity = (NotificationContent)content.getReferenceDirect();
                handlerToContentMap.remove(contentEntity.getHandlerID());
                BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
                RelationshipSubsystem.initializeRelationshipsForEntity(this);
            }
            if (!contextType.isSecondaryOperation()) {
                PlatformSubsystem.getModelProvider().getNotificationDefinitionModelProvider().setNotificationContents(this.getID(), exportNotificationContents());
            }
        }
    }

    // Rejects a null type or a blank name with a bad-request error. With checkExists set, a
    // security context makes a missing or invisible entity a bad-request error. Without a security
    // context, only a missing entity fails, with a plain Exception. With checkExists false, no
    // lookup is done.
    private EntityReference resolveEntityReference(BrilabexRelationshipTypes type, String name, boolean checkExists) throws Exception {
        if (type == null) {
            throw new InvalidRequestException("Entity type not specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        if (StringUtils.isBlank(name)) {
            throw new InvalidRequestException("Entity name not specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        EntityReference entityRef = new EntityReference(name, type);

        if (checkExists) {
            if (ThreadLocalContext.getSecurityContext() != null) {
                RootEntity entity = entityRef.getReferenceDirect();
                if (entity == null || !entity.isVisible()) {
                    throw new InvalidRequestException(String.format("%s [ %s ] does not exist", type, name), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            }
            else {
                if (entityRef.getReferenceDirect() == null) {
                    throw new Exception(String.format("%s %s does not exist", type, name));
                }
            }
        }

        return entityRef;
    }

    // Maps a relationship type to the plural entity type used by the service paths. For example,
    // ThingTemplate becomes ThingTemplates.
    private BrilabexEntityTypes convertToEntityType(BrilabexRelationshipTypes type) {
        switch (type) {
            case Thing:
                return BrilabexEntityTypes.Things;
            case ThingTemplate:
                return BrilabexEntityTypes.ThingTemplates;
            case ThingShape:
                return BrilabexEntityTypes.ThingShapes;
            case User:
                return BrilabexEntityTypes.Users;
            default:
                throw new RuntimeException("Invalid entity type: " + type);
        }
    }

    // In the NONE context the incoming recipient is ignored and resolved again from its type and
    // name. During an import, an unresolved recipient or an unimplemented event is only logged,
    // and the recipient is stored only when both checks pass. A missing source still throws, even
    // during an import. In any other context the given reference is stored unchecked.
    private void addAsRecipient(EntityReference recipient, BrilabexEntityTypes recipientType, String recipientName,
                                String handler, BrilabexEntityTypes entityType, String entityName,
                                String eventName, String propName, String alertName,  ContextType contextType) throws Exception {
        if (StringUtils.isEmpty(handler)) {
            throw new InvalidRequestException("Notification handler must be specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setSourceType(entityType.getRelationshipType());
        descriptor.setSource(entityName);
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propName);
        descriptor.setAlertName(alertName);

        // The handler check above runs in every context. Name, existence and event checks run only
        // in the NONE context.
        if(contextType == ContextType.NONE)
        {
            boolean isImportActive = ThreadLocalContext.isImportActive();
            EntityUtilities.validateEntityName(entityName);
            try{
                recipient = resolveEntityReference(recipientType.getRelationshipType(), recipientName, true);
            }catch (InvalidRequestException ex){
                if(!isImportActive)
                {
                    throw ex;
                }
                else
                {
                    logger.warn("Ignoring addition of {} [ {} ] to the event {} for notification [{}] during import.", recipientName, recipientType, descriptor.getEventDescriptor(),this.getName(), ex);
                    recipient = null;
                }
            }
            // The source's existence check is outside the try block, so a missing source fails
            // even while an import is active.
            EntityReference entity = resolveEntityReference(entityType.getRelationshipType(), entityName, true);
            boolean doesEntityImplementEvent = EventUtilities.doesEntityImplementEvent(entity, eventName, propName, alertName);
            if (!doesEntityImplementEvent && !isImportActive) {
                throw new InvalidRequestException(String.format("%s %s does not specify the %s event%s%s", entityType.getRelationshipType().toString(), entityName, eventName,
                        (propName != null) ? String.format(" on the %s property", propName) : "",
                        (alertName != null) ? String.format(" with the %s alert", alertName) : ""), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            } else if ( !doesEntityImplementEvent && isImportActive){
                logger.warn("Ignoring addition of {} [ {} ] to the invalid event {} for notification [{}] during import.", recipientName, recipientType, descriptor.getEventDescriptor(), this.getName());
            }

            if(recipient != null &&  doesEntityImplementEvent)
            {
                addToRecipients(descriptor, handler, recipient);
            }
        }
        else
        {
            addToRecipientsPatch(descriptor,handler, recipient);
        }

    }

    // The recipient does not have to exist. A missing or invisible entity only logs a warning, so
    // references to deleted users can still be removed. The descriptor is matched exactly, with no
    // hierarchy walk. A descriptor or handler without stored recipients only logs.
    private void removeRecipient(BrilabexEntityTypes recipientType, String recipientName, String handler,
                                 BrilabexEntityTypes entityType, String entityName,
                                 String eventName, String propName, String alertName, ContextType contextType) throws Exception {

        EntityUtilities.validateEntityName(entityName);

        if (StringUtils.isEmpty(eventName)) {
            throw new InvalidRequestException("Event name must be specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        if (StringUtils.isEmpty(handler)) {
            throw new InvalidRequestException("Notification handler must be specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        EntityReference recipient = resolveEntityReference(recipientType.getRelationshipType(), recipientName, false);
        RootEntity entity = recipient.getReferenceDirect();

        if (entity == null || !entity.isVisible()) {
            logger.warn("{} [ {} ] does not exist", recipientType, recipientName);
        }

        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setSourceType(entityType.getRelationshipType());
        descriptor.setSource(entityName);
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propName);
        descriptor.setAlertName(alertName);

        Map<String, Set<EntityReference>> recipientsForEvent = recipients.get(descriptor);
        if (recipientsForEvent != null) {
            Set<EntityReference> recipientsForHandlerSet = recipientsForEvent.get(handler);
            if (recipientsForHandlerSet != null) {
                removeFromRecipients(recipientsForHandlerSet, recipientsForEvent, descriptor, handler, recipient, contextType);
            }
            else {
                logger.info("There are no recipients for event " + descriptor.getEventDescriptor() + " and handler " + handler + " in Notification Definition " + this.getName());
            }
        }
        else {
            logger.info("There are no recipients for event " + descriptor.getEventDescriptor() + " in Notification Definition " + this.getName());
        }
    }

    // The old recipient is removed and persisted before the new one is added. When the old
    // recipient is not stored, removal only logs and the new recipient is still added. If the add
    // fails, the removal is not undone.
    private void replaceRecipients(BrilabexEntityTypes entityType, String entityName,
                                String eventName, String propName, String alertName, String handler,
                                BrilabexEntityTypes recipientType,
                                String oldRecipient, String newRecipient,  ContextType contextType) throws Exception {
        logger.info("Removing old recipient " + oldRecipient + " in Notification Definition " + this.getName());
        removeRecipient(recipientType, oldRecipient, handler, entityType, entityName, eventName, propName, alertName, contextType);

        logger.info("Adding new recipient " + newRecipient + " in Notification Definition " + this.getName());
        addAsRecipient(null, recipientType, newRecipient, handler, entityType, entityName, eventName, propName, alertName, contextType);
    }

    // The recipient must exist. A non-blank handler restricts the match to that handler's set. A
    // blank handler matches the recipient under any handler. Matches are then narrowed to
    // descriptors whose source type equals the requested type, when one is given.
    private Collection<EventDescriptor> getEventsForRecipient(String handler, BrilabexEntityTypes recipientType,
                                    String recipientName, BrilabexEntityTypes sourceType) throws Exception {
        logger.trace("Entered getEventsForRecipient in Notification Definition " + this.getName());
        EntityReference recipient = resolveEntityReference(recipientType.getRelationshipType(), recipientName, true);
        Set<EventDescriptor> descriptors = new HashSet<EventDescriptor>();
        if (recipients.isEmpty()) {
            logger.debug("There are no recipients for Notification Definition " + this.getName());
        }
        for (Map.Entry<EventDescriptor, Map<String, Set<EntityReference>>> entry : recipients.entrySet()) {
            Map<String, Set<EntityReference>> handlerRecipients = entry.getValue();
            if (handlerRecipients.isEmpty()) {
                logger.debug("There are no recipients for event " + entry.getKey().getEventDescriptor() + " in Notification Definition " + this.getName());
            }
             if (!StringUtils.isEmpty(handler)) {
                 Set<EntityReference> recipients = handlerRecipients.get(handler);
                 if (recipients != null && recipients.contains(recipient)) {
                     descriptors.add(entry.getKey());
                 }
                 else {
                     logger.debug("There are no events for the handler with ID " + handler + " and recipient " + recipient + " in Notification Definition " + this.getName());
                }
            }
            else {
                for (Set<EntityReference> recipients : handlerRecipients.values()) {
                    if (recipients.contains(recipient)) {
                        descriptors.add(entry.getKey());
                    }
                }
                // The check covers all descriptors collected so far, not just this entry's. The
                // message is therefore logged only while nothing has matched yet.
                if (descriptors.isEmpty()) {
                    logger.debug("There are no events for recipient " + recipient + " in Notification Definition " + this.getName());
                }
            }
        }
        Collection<EventDescriptor> filteredEvents = descriptors.stream().filter(descriptor -> {
          if (sourceType != null) {
            return descriptor.getSourceType() == sourceType.getRelationshipType();
          }
          else {
            return true;
          }
        }).collect(Collectors.toList());

        // The log is written only when the type filter removed everything that matched the
        // recipient.
        if (filteredEvents.isEmpty() && !descriptors.isEmpty()) {
            logger.debug("There are no events for source type " + sourceType.toString() + " for recipient " + recipient + " in Notification Definition " + this.getName());
        }
        return filteredEvents;
    }

    // The handler must belong to a content and the event name must not be blank. The descriptor is
    // rebuilt from its external string in the same way importRecipients builds its keys, and
    // looked up exactly. Recipients that no longer resolve are left out, as are recipients of a
    // type other than the filter when a filter is given.
    private Collection<EntityReference> getRecipientsOfEvent(String handler, BrilabexEntityTypes entityType,
            String entityName, String eventName, String propName, String alertName,
            BrilabexEntityTypes recipientTypeFilter) throws Exception {
        logger.trace("Entered getRecipientsOfEvent in Notification Definition " + this.getName());

        validateHandler(handler);
        EntityUtilities.validateEntityName(entityName);

        if (StringUtils.isBlank(eventName)) {
            throw new InvalidRequestException("An event name must be provided.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setSourceType(entityType.getRelationshipType());
        descriptor.setSource(entityName);
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propName);
        descriptor.setAlertName(alertName);
        descriptor = EventDescriptor.fromExternalDescriptor(descriptor.getEventDescriptor());
        Map<String, Set<EntityReference>> handlerRecipients = recipients.get(descriptor);
        if (handlerRecipients != null) {
            Set<EntityReference> recipients = handlerRecipients.get(handler);
            if (recipients != null){
                Collection<EntityReference> filteredRecipients = recipients.stream().filter(reference -> {
                    if (reference.getReferenceDirect() == null) {
                        return false;
                    }
                    else if (recipientTypeFilter != null) {
                        return reference.getType() == recipientTypeFilter.getRelationshipType();
                    }
                    else {
                        return true;
                    }
                }).collect(Collectors.toList());

                if (filteredRecipients.isEmpty() && !recipients.isEmpty()) {
                    logger.debug("There are no recipients of type " + recipientTypeFilter.getRelationshipType().toString() + " for event " + descriptor.getEventDescriptor() + " and handler " + handler + " in Notification Definition " + this.getName());
                }
                if (!filteredRecipients.isEmpty()) {
                    logger.info("Found recipients for event " + descriptor.getEventDescriptor() + " in NotificationDefinition " + this.getName() );
                }
                return filteredRecipients;
            }
            else {
                logger.debug("There are no recipients for event " + descriptor.getEventDescriptor() + " and handler " + handler + " in Notification Definition " + this.getName());
            }
        }
        else {
            logger.debug("There are no recipients for event " + descriptor.getEventDescriptor() + " in Notification Definition " + this.getName());
        }

        return Collections.<EntityReference>emptyList();
    }


    // For a Thing source, the hierarchy from that Thing is walked. Each visited entity contributes
    // its recipients for the same event name, handler, property and alert, limited to users. The
    // result is a HashSet, so a user listed on several levels appears once. The local
    // applicableEvents set shadows the field and is filled only inside preVisitEntity. When no
    // check there succeeds, the method throws after collecting.
    private Collection<EntityReference> getRecipientsOfDispatchedEvent(String handler, BrilabexEntityTypes sourceType,
                String sourceName, String eventName, String propName, String alertName) throws Exception {
        logger.trace("Entered getRecipientsOfDispatchedEvent in Notification Definition " + this.getName());
        final Collection<EntityReference> result = new HashSet<EntityReference>();

        if (StringUtils.isBlank(eventName)) {
            throw new InvalidRequestException("An event name must be specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        Set<EventDescriptor> applicableEvents = new HashSet<EventDescriptor>();
        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setSourceType(sourceType.getRelationshipType());
        descriptor.setSource(sourceName);
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propName);
        descriptor.setAlertName(alertName);
        if (sourceType == BrilabexEntityTypes.Things) {
            EntityReference sourceRef = resolveEntityReference(sourceType.getRelationshipType(), sourceName, true);
            if (!EventUtilities.doesEntityImplementEvent(sourceRef, eventName, propName, alertName)) {
                throw new InvalidRequestException(
                    String.format("%s %s does not specify the %s event%s%s", sourceType.getRelationshipType().toString(), sourceName, eventName,
                                  (propName != null) ? String.format(" on the %s property", propName) : "",
                                  (alertName != null) ? String.format(" with the %s alert", alertName) : ""), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }

            // Walk the Entity Hierarchy at the reference and find all ancestors that implement this event and add the users to the result set.
            EntityUtilities.walkHierarchy(sourceRef, new IEntityNodeVisitor() {
                @Override
                public VisitResult visitEntityFailed(EntityReference entity, Exception error) throws Exception {
                    throw error;
                }

                @Override
                public VisitResult visitEntity(IHierarchicalEntity entity) throws Exception {
                    RootEntity hydratedEntity = (RootEntity) entity;
                    // Hierarchy entities must be a Thing, ThingTemplate, ThingShape or User. Any
                    // other type throws a RuntimeException out of the walk.
                    BrilabexEntityTypes type = convertToEntityType(entity.getEntityType());
                    logger.info("Retrieving the recipients of event " + eventName + " for source " + hydratedEntity.getName() + " and type " + type.getRelationshipType().toString());
                    result.addAll(NotificationDefinition.this.getRecipientsOfEvent(handler, type, hydratedEntity.getName(), eventName, propName, alertName, BrilabexEntityTypes.Users));
                    return VisitResult.Continue;
                }


                @Override
                public VisitResult preVisitEntity(EntityReference entity) {
                    try {
                        // Until one check succeeds, the descriptor as it stood before this visit
                        // is tested, which on the first visit is the dispatched Thing. The shared
                        // descriptor is then moved to the current entity for the next visit.
                        if (applicableEvents.isEmpty()) {
                            EventDescriptor newDescriptor = EventDescriptor.fromExternalDescriptor(descriptor.getEventDescriptor());
                            descriptor.setSourceType(entity.getType());
                            descriptor.setSource(entity.getEntityName());
                            if (NotificationDefinition.this.isApplicableEvent(newDescriptor)) {
                                applicableEvents.add(newDescriptor);
                            }
                        }
                        // An entity implementing the event is visited. An entity that does not is
                        // skipped, unless it is a ThingTemplate, in which case the walk stops. An
                        // exception in this method is logged and only skips the entity.
                        if (EventUtilities.doesEntityImplementEvent(entity, eventName, propName, alertName)) {
                            logger.info("Entity " + entity.getEntityName() + " implements event " + eventName + " so entity will be visited to retrieve the recipients");
                            return VisitResult.Continue;
                        }
                        else if (entity.getType() != RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
                            logger.debug("Entity " + entity.getEntityName() + " does not implement event " + eventName + " and is not valid for visiting, it will be skipped");
                            return VisitResult.SkipEntity;
                        }
                        else {
                            logger.debug("Entity " + entity.getEntityName() + " does not implement event " + eventName + " and will not be visited");
                            return VisitResult.Terminate;
                        }
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        return VisitResult.SkipEntity;
                    }
                }
            });
        }
        else {
            logger.debug("Source type " + sourceType + " is invalid for checking the hierarchy so retrieving recipients for the specified event only in Notification Definition " + this.getName());
            result.addAll(getRecipientsOfEvent(handler, sourceType, sourceName, eventName, propName, alertName, BrilabexEntityTypes.Users));
        }

        if (applicableEvents.isEmpty()) {
            throw new InvalidRequestException("Event " + descriptor.getEventDescriptor() + " is not applicable for Notification Definition " + this.getName(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        return result;
    }

    // The recipient must exist. The descriptor is matched exactly, without a hierarchy walk. A
    // blank handler returns true if the recipient is stored under any handler. Otherwise only that
    // handler's set is checked.
    private boolean isUserRecipientOfEvent(BrilabexEntityTypes recipientType, String recipientName, String handler,
            BrilabexEntityTypes type, String entityName, String eventName, String propName, String alertName
    ) throws Exception{
        logger.trace("Entered isUserRecipientOfEvent in Notification Definition " + this.getName());
        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setSourceType(type.getRelationshipType());
        descriptor.setSource(entityName);
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propName);
        descriptor.setAlertName(alertName);

        EntityReference recipient = resolveEntityReference(recipientType.getRelationshipType(), recipientName, true);

        if (StringUtils.isEmpty(handler)) {
            Map<String, Set<EntityReference>> eventRecipients = recipients.get(descriptor);
            if (eventRecipients != null) {
                for (Set<EntityReference> set : eventRecipients.values()) {
                    if (set.contains(recipient)) {
                        return true;
                    }
                }
            }
            logger.debug("There are no recipients for event " + descriptor.getEventDescriptor() + " in Notification Definition " + this.getName());
            return false;
        }
        else {
            Map<String, Set<EntityReference>> handlerRecipients = recipients.get( descriptor);
            if (handlerRecipients != null) {
                Set<EntityReference> recipients = handlerRecipients.get(handler);
                if (recipients != null) {
                    return recipients.contains(recipient);
                }
                else {
                    logger.debug("There are no recipients for event " + descriptor.getEventDescriptor() + " and handler " + handler + " in Notification Definition " + this.getName());
                }
            }
            return false;
        }
    }

    // Returns false when the event has no handler map at all. A handler missing from an existing
    // map is not guarded before isEmpty is called.
    private boolean doesEventHaveRecipients(String handlerName, EventDescriptor descriptor) {
        logger.trace("Entered doesEventHaveRecipients in Notification Definition " + this.getName());
        Map<String, Set<EntityReference>> handlerRecipients = recipients.get(descriptor);
        if (handlerRecipients == null) {
            logger.debug("There are no recipients for event " + descriptor.getEventDescriptor() + " in Notification Definition " + this.getName());
            return false;
        }
        Set<EntityReference> recipients = handlerRecipients.get(handlerName);
        if(recipients.isEmpty())
        {
            logger.debug("There are no recipients for event " + descriptor.getEventDescriptor() + " and handler " + handlerName + " in Notification Definition " + this.getName());
            return false;
        }
        return true;
    }

    // Create infotable of recipients
    private InfoTable recipientsToInfoTable(Collection<EntityReference> recipients) throws Exception {
        // Builds one row per recipient with only the "name" column, in iteration order. If setting
        // the value fails, the error is logged and the row is still added.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("Recipient");
        recipients.stream().forEachOrdered(recipient -> {
            ValueCollection row = new ValueCollection();
            try {
                row.setValue("name", new StringPrimitive(recipient.getName()));
            } catch (Exception e) {
                LogUtilities.logExceptionDetails(this.getClass(), e);
            }
            result.addRow(row);
        });
        return result;
    }

    private InfoTable descriptorsToInfoTable(Collection<EventDescriptor> descriptors) throws Exception {
        // Fills the EventDescriptor data shape with one row per descriptor, using the same five
        // columns as loadEventDescriptors. A row whose values fail is logged and still added.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EventDescriptor");
        descriptors.stream().forEachOrdered(descriptor -> {
            ValueCollection row = new ValueCollection();
            try
            {
                row.setValue("entityType", new StringPrimitive(descriptor.getSourceType().name()));
                row.setValue("entityName", new StringPrimitive(descriptor.getSource()));
                row.setValue("eventName", new StringPrimitive(descriptor.getEventName()));
                row.setValue("propertyName", new StringPrimitive(descriptor.getSourceProperty()));
                row.setValue("alertName", new StringPrimitive(descriptor.getAlertName()));
            } catch (Exception e) {
                LogUtilities.logExceptionDetails(this.getClass(), e);
            }
            result.addRow(row);
        });
        return result;
    }

    // In the NONE context the source name is validated, the entity must exist and it must
    // implement the event. Each failure is a bad-request error. Other contexts, such as the replay
    // in initializeEntity, add the descriptor without these checks.
    private void addApplicableEvent(BrilabexRelationshipTypes entityType,
                                    String entityName, String eventName,
                                    String propertyName, String alertName, ContextType contextType ) throws Exception {
        logger.trace("Entered addApplicableEvent in Notification Definition " + this.getName());
        EventDescriptor descriptor  = new EventDescriptor();
        descriptor.setSource(entityName);
        descriptor.setSourceType(entityType);
        descriptor.setEventName(eventName);
        descriptor.setSourceProperty(propertyName);
        descriptor.setAlertName(alertName);

        if(contextType == ContextType.NONE) {
            EntityUtilities.validateEntityName(entityName);
            RootEntity theEntity = EntityUtilities.findEntity(entityName, entityType);
            if (theEntity == null) {
                throw new InvalidRequestException(entityName + " can't be found.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            if (!EventUtilities.doesEntityImplementEvent(new EntityReference(entityName, entityType), eventName, propertyName, alertName)) {

                throw new InvalidRequestException(String.format("%s %s does not specify the %s event%s%s", entityType.toString(), entityName, eventName,
                                (propertyName != null) ? String.format(" on the %s property", propertyName) : "",
                                (alertName != null) ? String.format(" with the %s alert", alertName) : ""), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        }
        addToApplicableEvents(descriptor, contextType);
    }

    private InfoTable loadEventDescriptors() throws Exception {
        // Reads applicableEvents directly, so only events stored on this definition appear, not
        // events reached through a hierarchy.
        InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("EventDescriptor");
        for (EventDescriptor descriptor : applicableEvents) {
            ValueCollection row = new ValueCollection();
            try
            {
                row.setValue("entityType", new StringPrimitive(descriptor.getSourceType().name()));
                row.setValue("entityName", new StringPrimitive(descriptor.getSource()));
                row.setValue("eventName", new StringPrimitive(descriptor.getEventName()));
                row.setValue("propertyName", new StringPrimitive(descriptor.getSourceProperty()));
                row.setValue("alertName", new StringPrimitive(descriptor.getAlertName()));
            } catch (Exception e) {
                LogUtilities.logExceptionDetails(this.getClass(), e);
            }
            results.addRow(row);
        }
        return results;
    }

    // Walks the hierarchy starting at the descriptor's source. At each entity it retargets a copy
    // of the descriptor to that entity and checks the applicableEvents field, stopping at the
    // first hit. For example, if Alert is stored for ThingTemplate TT1 and the walk from Thing T1
    // reaches TT1, the result is true. The local set only records the hit.
    private boolean isApplicableEvent(EventDescriptor descriptor) throws Exception {
        logger.trace("Entered isApplicableEvent in Notification Definition " + this.getName());
        Set<EventDescriptor> applicableEvents = new HashSet<EventDescriptor>();
        EntityUtilities.walkHierarchy(new EntityReference(descriptor.getSource(), descriptor.getSourceType()), new IEntityNodeVisitor() {
              @Override
              public VisitResult visitEntityFailed(EntityReference entity, Exception error) throws Exception {
                  throw error;
              }

              @Override
              public VisitResult visitEntity(IHierarchicalEntity entity) {
                  EventDescriptor entityEventDescriptor = EventDescriptor.fromExternalDescriptor(descriptor.getEventDescriptor());
                  entityEventDescriptor.setSourceType(entity.getEntityType());
                  entityEventDescriptor.setSource(entity.getName());
                  if (NotificationDefinition.this.applicableEvents.contains(entityEventDescriptor)) {
                      logger.info(entityEventDescriptor.getEventDescriptor() + " is an applicable event for the Notification Definition");
                      applicableEvents.add(entityEventDescriptor);
                      return VisitResult.Terminate;
                  }
                  logger.debug(entityEventDescriptor.getEventDescriptor() + " is not an applicable event for the Notification Definition, checking the entity's hierarchy");
                  return VisitResult.Continue;
              }

              @Override
              public VisitResult preVisitEntity(EntityReference entity) {
                  return VisitResult.Continue;
              }
        });
        return !applicableEvents.isEmpty();
    }

    // The source name must be valid and the entity must exist, and a null event name is rejected.
    // The check then follows the same hierarchy rule as isApplicableEvent(EventDescriptor).
    private boolean isApplicableEvent(BrilabexRelationshipTypes sourceType, String sourceName, String eventName, String propertyName, String alertName) throws Exception {
        EntityUtilities.validateEntityName(sourceName);
        RootEntity theEntity = EntityUtilities.findEntity(sourceName, sourceType);
        if(theEntity == null) {
            throw new InvalidRequestException(sourceName + " can't be found.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        } else if (eventName == null) {
            throw new InvalidRequestException("The event name can't be null or empty", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        } else {
            EventDescriptor descriptor = new EventDescriptor();
            descriptor.setSource(sourceName);
            descriptor.setSourceType(sourceType);
            descriptor.setEventName(eventName);
            descriptor.setSourceProperty(propertyName);
            descriptor.setAlertName(alertName);
            return isApplicableEvent(descriptor);
        }
    }

    @BrilabexServiceDefinition(
            name = "AddCurrentUserAsRecipientToEvent",
            description = "Adds the current user as a recipient of the notification for a specific entity event. The type of entity is Thing, ThingTemplate or ThingShape in string.",
            category = "Recipients"
    )
    public void AddCurrentUserAsRecipientToEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                                 @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                                 @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                                 @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                                 @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                                 @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Resolves the current user's name and goes through the full NONE-context validation in
        // addAsRecipient. The null recipient argument is replaced by the resolved user.
        addAsRecipient(null, BrilabexEntityTypes.Users, UserUtilities.getCurrentUser(), handler, getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName, ContextType.NONE);
    }

    /**
     * Subscribes to the publisher's event unless a subscription already exists
     * @param publisher 	The publisher of the event
     * @param subscriber 	The subscriber to register
     * @param eventDescriptor	The descriptor of the event to subscribe to
     * @throws Exception	If the subscription cannot be created
     */
    private void createSubscription(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor) throws Exception {
        logger.trace("Entered createSubscription for publisher " + publisher.getEntityName() + " and event " + eventDescriptor + " in Notification Definition " + getName());
        ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
        // Checking first avoids a duplicate subscription when the same publisher, subscriber and
        // event already exist in the store.
        if(!store.isEventSubscribedTo(publisher, subscriber, eventDescriptor)) {
            logger.info("Adding subscription for publisher " + publisher.getEntityName() + " and subscriber "
                        + this.getName() + " to event " + eventDescriptor);
            store.addSubscription(publisher, subscriber, eventDescriptor,true, ContextType.NONE);
        }
        else {
            logger.debug("There is already a subscription for publisher " + publisher.getEntityName() + " to event " + eventDescriptor + " for subscriber " + this.getName());
        }
    }

    /**
     * The process that removes the previously created subscription
     * @param publisher 	The publisher needed to unsubscribe
     * @param subscriber 	The subscriber needed to unsubscribe
     * @param eventDescriptor	The eventDescriptor needed for unsubscription
     */
    private void removeSubscription(EntityReference publisher, SubscriberReference subscriber, String eventDescriptor, ContextType contextType){
        logger.debug("Removing subscription for publisher " + publisher.getEntityName() + " and subscriber " + this.getName() + " to event " + eventDescriptor);
        ISubscriptionStore store = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
        // A non-null subscriber removes only that subscriber's subscription. A null subscriber
        // removes the store's subscriptions for the publisher and event without naming a
        // subscriber.
        if (Objects.nonNull(subscriber)) {
            store.removeSubscription(publisher, subscriber, eventDescriptor, contextType);
        } else {
            store.removeSubscription(publisher, eventDescriptor, contextType);
        }
    }

    @BrilabexServiceDefinition(
            name = "AddUserAsRecipientToEvent",
            description = "Adds the specified user as a recipient of the notification for an entity event." +
                          "The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Recipients"
    )
    public void AddUserAsRecipientToEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                          @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                          @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                          @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                          @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                          @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
                                          @BrilabexServiceParameter(name = "user", description = "User name", baseType = "USERNAME") String user) throws Exception {
        // Same path as AddCurrentUserAsRecipientToEvent, but with an explicit user name. The user
        // must exist unless an import is active.
        addAsRecipient(null, BrilabexEntityTypes.Users, user, handler, getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName, ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "RemoveCurrentUserFromRecipientsOfEvent",
            description = "Removes the current user from the list of recipients of the notification for an entity event. The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Recipients"
    )
    public void RemoveCurrentUserFromRecipientsOfEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                                       @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                                       @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                                       @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                                       @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                                       @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {

        // Removes the current user for the exact descriptor. Missing recipients, handlers or
        // events only log.
        removeRecipient(BrilabexEntityTypes.Users, UserUtilities.getCurrentUser(), handler, getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName, ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "RemoveUserFromRecipientsOfEvent",
            description = "Removes the specified user from the list of recipients of the notification for an entity event. The type of entity is Thing, ThingTemplate or ThingShape as a string.",
            category = "Recipients"
    )
    public void RemoveUserFromRecipientsOfEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                                @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                                @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                                @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                                @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                                @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
                                                @BrilabexServiceParameter(name = "user", description = "User name", baseType = "USERNAME") String user) throws Exception {

        // Same as the current-user variant, for a named user who may already have been deleted.
        removeRecipient(BrilabexEntityTypes.Users, user, handler, getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName, ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "ReplaceUserRecipientOfEvent",
            description = "Replaces one of the recipients of the notification for an entity event. The type of entity is Thing, ThingTemplate or ThingShape as a string. " +
                          "If the existing user is not a recipient, the new user will still be added",
            category = "Recipients"
    )
    public void ReplaceUserRecipientOfEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                            @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                            @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                            @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName,
                                            @BrilabexServiceParameter(name = "oldUser", description = "The user to be replaced", baseType = "USERNAME") String oldUser,
                                            @BrilabexServiceParameter(name = "newUser", description = "The new user", baseType = "USERNAME") String newUser) throws Exception {
        // Follows the remove-then-add order of replaceRecipients. The new user is added even when
        // the old user was not a recipient.
        replaceRecipients(getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName, handler, BrilabexEntityTypes.Users, oldUser, newUser, ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "GetUserRecipientsOfEvent",
            description = "Returns the users that are recipients of the notification for an entity event. The type of entity is Thing, ThingTemplate or ThingShape as a string.",
            category = "Recipients"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Recipient users",
            baseType = "INFOTABLE",
            aspects = {"dataShape:Recipient"}
    )
    public InfoTable GetUserRecipientsOfEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                              @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                              @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                              @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                              @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                              @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Uses the exact descriptor with no hierarchy, returns users only, and omits users that no
        // longer resolve.
        return recipientsToInfoTable(getRecipientsOfEvent(handler,
                getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName, BrilabexEntityTypes.Users));
    }

    @BrilabexServiceDefinition(
            name = "GetUserRecipientsForDispatchedEvent",
            description = "Returns the users that are recipients of the notification for an event on a Thing, ThingTemplate or ThingShape",
            category = "Recipients"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Recipient users",
            baseType = "INFOTABLE",
            aspects = {"dataShape:Recipient"}
    )

    public InfoTable GetUserRecipientsForDispatchedEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                                         @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "THINGNAME") String entityName,
                                                         @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                                         @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                                         @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Always treats the source as a Thing, so the hierarchy walk in
        // getRecipientsOfDispatchedEvent runs and also collects recipients set on ancestors that
        // implement the event.
        return recipientsToInfoTable(getRecipientsOfDispatchedEvent(handler, BrilabexEntityTypes.Things, entityName, eventName, propertyName, alertName));
    }

    @BrilabexServiceDefinition(
            name = "GetEventsNotifiableToCurrentUser",
            description = "Returns the entity events for which the current user will be notified. " +
                          "The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Recipients"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Thing events",
            baseType = "INFOTABLE",
            aspects = {"dataShape:NotificationEvent"}
    )
    public InfoTable GetEventsNotifiableToCurrentUser(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                                      @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType) throws Exception {
        // The handler must be non-blank and owned by one of this definition's contents, otherwise
        // a bad-request error is thrown before any lookup.
        validateHandler(handler);
        return descriptorsToInfoTable(getEventsForRecipient(handler, BrilabexEntityTypes.Users, UserUtilities.getCurrentUser(), getEntityTypeFromString(entityType)));
    }

    @BrilabexServiceDefinition(
            name = "GetEventsNotifiableToUser",
            description = "Returns the entity events for which a specified user will be notified. " +
                          "The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Recipients"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Thing events",
            baseType = "INFOTABLE",
            aspects = {"dataShape:NotificationEvent"}
    )

    public InfoTable GetEventsNotifiableToUser(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                               @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                               @BrilabexServiceParameter(name = "user", description = "User name", baseType = "USERNAME") String user) throws Exception {
        validateHandler(handler);
        // Same as the current-user variant, but the named user must exist.
        return descriptorsToInfoTable(getEventsForRecipient(handler, BrilabexEntityTypes.Users, user, getEntityTypeFromString(entityType)));
    }

    @BrilabexServiceDefinition(
            name = "IsCurrentUserRecipientOfEvent",
            description = "Returns true if the current user receives a notification for a specified entity event. The type of entity is Thing, ThingTemplate or ThingShape"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Boolean result",
            baseType = "BOOLEAN"
    )
    public boolean IsCurrentUserRecipientOfEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                                 @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                                 @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                                 @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                                 @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                                 @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Matches the exact descriptor only. Recipients registered on ancestors of the entity are
        // not counted.
        return isUserRecipientOfEvent(BrilabexEntityTypes.Users, UserUtilities.getCurrentUser(), handler, getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName);
    }

    @BrilabexServiceDefinition(
            name = "IsUserRecipientOfEvent",
            description = "Returns true if the user receives a notification for a specified entity event. The type of entity is Thing, ThingTemplate or ThingShape"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Boolean result",
            baseType = "BOOLEAN"
    )

    public boolean IsUserRecipientOfEvent(@BrilabexServiceParameter(name = "handler", description = "Notification handler name", baseType = "STRING") String handler,
                                          @BrilabexServiceParameter(name = "user", description = "User name", baseType = "USERNAME") String user,
                                          @BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                          @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                          @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                          @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                          @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        return isUserRecipientOfEvent(BrilabexEntityTypes.Users, user, handler, getEntityTypeFromString(entityType), entityName, eventName, propertyName, alertName);
    }

    @BrilabexServiceDefinition(
            name = "AddApplicableEvent",
            description = "Adds an applicable entity event to notification definition. The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Events"
    )
    public void AddApplicableEvent(@BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                   @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                   @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                   @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                   @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Converts the type string first, so a type other than Thing, ThingTemplate or ThingShape
        // is rejected before any entity lookup.
        addApplicableEvent(getEntityTypeFromString(entityType).getRelationshipType(), entityName, eventName, propertyName, alertName, ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "RemoveApplicableEvent",
            description = "Removes an applicable entity event from notification definition. The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Events"
    )
    public void RemoveApplicableEvent(@BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                      @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                      @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                      @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                      @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Passes the raw type string. removeApplicableEvent converts and validates it.
        removeApplicableEvent( entityType,  entityName,  eventName,  propertyName,  alertName, ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "GetApplicableEvents",
            description = "Get Applicable Events for the notification definition",
            category = "Events"
    )
    @BrilabexServiceResult(
            name = "ApplicableEvents",
            description = "Applicable Events",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EventDescriptor"}
    )
    public InfoTable GetApplicableEvents() throws Exception
    {
        // Returns only the events stored on this definition.
        return loadEventDescriptors();
    }

    @BrilabexServiceDefinition(
            name = "IsEventAnApplicableEvent",
            description = "Returns true if the event is an applicable entity event for the notification definition. The type of entity is Thing, ThingTemplate or ThingShape as a string."
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Boolean result",
            baseType = "BOOLEAN"
    )
    public boolean IsEventAnApplicableEvent(@BrilabexServiceParameter(name = "entityType", description = "Entity type", baseType = "STRING") String entityType,
                                            @BrilabexServiceParameter(name = "entityName", description = "Entity name", baseType = "STRING") String entityName,
                                            @BrilabexServiceParameter(name = "eventName", description = "Event name", baseType = "STRING") String eventName,
                                            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
                                            @BrilabexServiceParameter(name = "alertName", description = "Alert name", baseType = "STRING") String alertName) throws Exception {
        // Unlike GetApplicableEvents, this check also accepts events listed for an entity reached
        // in the hierarchy of the given source.
        return isApplicableEvent(getEntityTypeFromString(entityType).getRelationshipType(), entityName, eventName, propertyName, alertName);
    }

    // The match is exact and case-sensitive. For example, "Thing" maps to Things, while "thing",
    // "Things" or "User" are rejected with a bad-request error, as are null and empty strings.
    private BrilabexEntityTypes getEntityTypeFromString(String entityType)
            throws InvalidRequestException{
        if (StringUtilities.isNullOrEmpty(entityType)) {
                throw new InvalidRequestException("The entity type is not provided",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        BrilabexEntityTypes type;
        switch (entityType) {
            case "Thing":
                type = BrilabexEntityTypes.Things;
                break;
            case "ThingTemplate":
                type = BrilabexEntityTypes.ThingTemplates;
                break;
            case "ThingShape":
                type = BrilabexEntityTypes.ThingShapes;
                break;
            default:
                throw new InvalidRequestException("The entityType can be only Thing, ThingTemplate or ThingShape",
                                                  RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return type;
    }

    @BrilabexServiceDefinition(
            name = "AddApplicableContent",
            description = "Adds an applicable NotificationContent for the notification to the definition",
            category = "NotificationContents"
    )
    public void AddApplicableContent(@BrilabexServiceParameter(name = "notificationContent",
                                                                description = "Notification content for the definition",
                                                                baseType = "NOTIFICATIONCONTENTNAME") String notificationContent) throws Exception {
        logger.trace("Entered AddApplicableContent for NotificationContent {} in Notification Definition {}", notificationContent, this.getName());
        // The content must exist and be visible. A content is accepted when its handler ID is
        // free, or already mapped to this same content, which makes re-adding a no-op. For
        // example, adding C2 with handler H while C1 holds H is rejected.
        EntityReference contentRef = resolveEntityReference(BrilabexRelationshipTypes.NotificationContent, notificationContent, true);
        NotificationContent content = (NotificationContent)contentRef.getReference();
        String handlerId = content.getHandlerID();
        if (!handlerToContentMap.containsKey(handlerId) || handlerToContentMap.get(handlerId).equals(content)) {
            addToContents(contentRef, ContextType.NONE);
        } else {
            throw new InvalidRequestException("The handler of the content " + content + " is used by a different content.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
    }

    @BrilabexServiceDefinition(
            name = "RemoveApplicableContent",
            description = "Removes the specified NotificationContent from the definition",
            category = "NotificationContents"
    )
    public void RemoveApplicableContent(@BrilabexServiceParameter(name = "notificationContent",
                                                                   description = "Notification content for the definition",
                                                                   baseType = "NOTIFICATIONCONTENTNAME") String notificationContent) throws Exception {
        logger.trace("Entered RemoveApplicableContent for NotificationContent " + notificationContent + " in Notification Definition " + this.getName());
        // The content must still exist, because its handler ID is read from the resolved entity
        // after it has been taken out of the contents.
        EntityReference contentRef = resolveEntityReference(BrilabexRelationshipTypes.NotificationContent,
                                                            notificationContent, true);

        // The content is removed first. Then every recipient registered under its handler ID is
        // removed, along with its subscription on each event.
        removeFromContents(contentRef, ContextType.NONE);
        removeFromRecipients(((NotificationContent)contentRef.getReference()).getHandlerID(), ContextType.NONE);
    }

    @BrilabexServiceDefinition(
            name = "GetNotificationContents",
            description = "Gets the NotificationContents for the definition",
            category = "NotificationContents"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Notification Contents",
            baseType = "INFOTABLE",
            aspects = {"dataShape:EntityReference"}
    )
    public InfoTable GetNotificationContents() {
        // Returns the raw references, without checking that they still resolve.
        return notificationContents.toInfoTable();
    }

    @BrilabexServiceDefinition(
            name = "GetAvailableHandlers",
            description = "Gets the NotificationHandler details for all the associated NotificationContents",
            category = "NotificationHandlers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "INFOTABLE",
            aspects = {"dataShape:NotificationHandlerDetails"}
    )
    public InfoTable GetAvailableHandlers() throws Exception {
        // Adds at most one row per content: the first registered handler entry with the content's
        // handler ID whose handler entity equals the content's. Contents without such an entry
        // produce no row.
        logger.trace("Entered GetAvailableHandlers in Notification Definition " + this.getName());
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("NotificationHandlerDetails");

        if (notificationContents.isEmpty()) {
            logger.debug("There are no Notification Contents for Notification Definition " + this.getName());
        }

        for (EntityReference contentRef : notificationContents) {
            NotificationContent content = (NotificationContent)contentRef.getReference();
            ValueCollection vc = new ValueCollection();
            String handlerId = content.getHandlerID();
            Set<NotificationHandlerEntry> handlerEntries = NotificationUtilities.getNotificationHandlerEntriesWithID(handlerId);
            if (handlerEntries.isEmpty()) {
                logger.debug("There are no Notification Handlers with an ID of " + handlerId);
            }
            for (NotificationHandlerEntry entry : handlerEntries) {
                if (entry.getNotificationHandler().equals(content.getHandlerEntity())) {
                    vc.put("handlerID", new GUIDPrimitive(handlerId));
                    vc.put("localizedName", new StringPrimitive(entry.getLocalizedName()));
                    vc.put("contentName", new StringPrimitive(content.getName()));
                    result.addRow(vc);
                    break;
                }
            }
        }
        if (result.isEmpty()) {
            logger.debug("There are no Notification Handlers for the Notification Definition " + this.getName());
        }
        return result;
    }

    // A blank ID is a bad-request error. Otherwise the ID is accepted when any content resolving
    // directly has that handler ID. Contents are resolved without a null check.
    private void validateHandler(String handlerId) throws InvalidRequestException {
        if (StringUtils.isBlank(handlerId)) {
            throw new InvalidRequestException("Handler must be specified", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        for (EntityReference contentRef : notificationContents) {
            NotificationContent content = (NotificationContent)contentRef.getReferenceDirect();
            if (StringUtils.equals(content.getHandlerID(), handlerId)) {
                return;
            }

        }
        throw new InvalidRequestException("There is no Notification Content with a handler ID of " + handlerId + " for Notification Definition " + this.getName(),
                                          RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    @Override
    public EntityReferenceTypeMap getDependencies() {
      EntityReferenceTypeMap dependencies = super.getDependencies();
      // Contents become dependencies of this definition. The event sources and recipients are not
      // added here.
      dependencies.addMembers(notificationContents);
      return dependencies;
    }

  @Override
  public EventDefinition getEffectiveEventDefinition(String eventName) {
    // Looks the name up in this definition's own event collection only. That collection holds
    // NotificationSent and NotificationFailed once initializeEntity has run.
    return  getEventDefinitions().get(eventName);
  }

  public boolean hasEventDefinition(String eventName){
    return getEffectiveEventDefinition(eventName) != null;
  }

    /**
     * Perform a comparison of the current entity and a second of the same type. Any differences are return in the DifferenceCollection.
     *
     * @param obj The object to perform a difference on.
     * @return Returns a collection of differences
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject obj) {
        DifferenceCollection result = super.getDifferences(obj);
        if (obj instanceof NotificationDefinition) {
            NotificationDefinition other = (NotificationDefinition) obj;

            // Add unique contents to all contents
            EntityReferenceCollection thisContents = new EntityReferenceCollection();
            // Staged and live data are combined, so the comparison works both before
            // initialization, when data sits in the imported fields, and after it, when data sits
            // in the live ones. addUniqueMembers keeps each reference once.
            thisContents.addUniqueMembers(this.importedContents);
            thisContents.addUniqueMembers(this.notificationContents);

            EntityReferenceCollection otherContents = new EntityReferenceCollection();
            otherContents.addUniqueMembers(other.importedContents);
            otherContents.addUniqueMembers(other.notificationContents);

            // Compare content collection
            result.checkCollectionDifference(thisContents, otherContents, "contents", this);

            // Merge events
            Set<EventDescriptor> thisEvents = new HashSet<>();
            // A descriptor that is both staged and applicable appears once in the set.
            thisEvents.addAll(this.importedEvents);
            thisEvents.addAll(this.applicableEvents);

            Set<EventDescriptor> otherEvents = new HashSet<>();
            otherEvents.addAll(other.importedEvents);
            otherEvents.addAll(other.applicableEvents);

            // Compare events
            result.checkDifference(thisEvents, otherEvents, "events", this);

            // Merge recipients
            Map<EventDescriptor, Map<String, Set<EntityReference>>> thisRecipients = new HashMap<>();
            thisRecipients.putAll(this.importedRecipients);
            // putAll runs after the staged entries, so live recipients replace staged ones for the
            // same descriptor instead of being merged with them.
            thisRecipients.putAll(this.recipients);

            Map<EventDescriptor, Map<String, Set<EntityReference>>> otherRecipients = new HashMap<>();
            otherRecipients.putAll(other.importedRecipients);
            otherRecipients.putAll(other.recipients);

            // Compare recipient mapping table
            result.checkDifference(thisRecipients, otherRecipients, "recipients", this);
        }
        return result;
    }


    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        // After the superclass scan, the helper scans this definition's own references into the
        // same context.
        EntityDependencyHelper.scanNotificationDefinition(this, entityDependencyContext);
    }
}
