/*
 * Models notification content bound to one notification handler, identified by a handler ID plus a
 * reference to the handler entity, with a single "Content" configuration table whose data shape
 * comes from that handler. On initialization it resolves the handler's configuration data shape,
 * checks or creates the Content table when the context type is NONE, and retypes GetContent's
 * output and SetContent's content parameter to that shape. Validation confirms the handler exists
 * and carries the ID, either among registered handler entries or in an imported handler's Handlers
 * table, and then checks every service definition as a token service. The XML and JSON readers and
 * writers carry the handler ID, the handler reference and the service definitions and
 * implementations; token services are those whose names start with "token_".
 */
package com.brilabex.notificationcontent;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ModeledServiceProviderEntity;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.notifications.NotificationHandler;
import com.brilabex.notifications.NotificationHandlerEntry;
import com.brilabex.notifications.NotificationUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Content table is declared single-row with no fields; initializeEntity installs a table built
 * from the handler's data shape when fetching it raises InvalidRequestException.
 */
@BrilabexConfigurationTableDefinitions(
    tables = { @BrilabexConfigurationTableDefinition(
        name = "Content",
        description = "The content configuration for the notification handler",
        ordinal = 1,
        isMultiRow = false,
        dataShape = @BrilabexDataShapeDefinition(
            fields = {})) })
public final class NotificationContent extends ModeledServiceProviderEntity {
    // Handler ID matched against registered handler entries and against the "handlerID" column of
    // a handler's Handlers table.
    @ModelProperty(dbtype = BaseTypes.STRING, key = "handlerID")
    private String _handlerID;

    // Must be non-null before validation; validateConfiguration rejects null, and the lookups here
    // dereference or compare against it.
    @ModelProperty(dbtype = BaseTypes.STRING, key = "handlerEntity")
    private EntityReference _handlerEntity;

    // Must equal the SetContent parameter name "content", since initializeEntity looks up that
    // parameter by this constant to set its dataShape aspect.
    public static final String CONTENT_FIELD = "content";

    // Tag of the child element that toXML writes and fromXML requires for the handler reference.
    private static final String HANDLER_ENTITY_XML = "HandlerEntity";

    // Parameter list describing a custom token service's inputs: the raised event as an infotable
    // and the target user name.
    public static final FieldDefinitionCollection CUSTOM_TOKEN_PARAMS = generateCustomTokenParameters();

    public static final FieldDefinition CUSTOM_TOKEN_RESULT = generateCustomTokenResult();

    // Ordinals 1 and 2 fix the order as event first, then user.
    private static FieldDefinitionCollection generateCustomTokenParameters() {
        AspectCollection eventAspects = new AspectCollection();
        // The "dataShape" aspect ties the event infotable to the "Event" data shape.
        eventAspects.put("dataShape", new StringPrimitive("Event"));
        FieldDefinition event =
            new FieldDefinition(
                "event",
                "The event raised at the time of notification",
                BaseTypes.INFOTABLE,
                eventAspects);
        event.setOrdinal(1);
        FieldDefinition user =
            new FieldDefinition(
                "user",
                "The name of the user the notification will be sent to",
                BaseTypes.USERNAME);
        user.setOrdinal(2);
        FieldDefinitionCollection result = new FieldDefinitionCollection();
        result.addFieldDefinition(event);
        result.addFieldDefinition(user);
        return result;
    }

    // A single STRING field named "result" with an empty aspect collection.
    private static FieldDefinition generateCustomTokenResult() {
        return new FieldDefinition(
            "result",
            "The output of the token",
            BaseTypes.STRING,
            new AspectCollection());
    }

    public EntityReference getHandlerEntity() {
        return _handlerEntity;
    }

    public void setHandlerEntity(EntityReference handlerEntity) {
        _handlerEntity = handlerEntity;
    }

    // Resolves the data shape name in two stages: first the registered entries with this handler
    // ID whose handler equals _handlerEntity, then the referenced entity's Handlers table,
    // throwing if neither yields a name.
    private String getDataShapeName() throws Exception {
        String dataShapeName = null;

        Set<NotificationHandlerEntry> handlerEntries =
            NotificationUtilities.getNotificationHandlerEntriesWithID(_handlerID);

        // An empty set throws here, so the Handlers-table fallback runs only when some handler has
        // this ID but none is this entity.
        if (handlerEntries.isEmpty()) {
            throw new Exception(
                "There are no Notification Handlers with a handler ID of " + _handlerID);
        }

        for (NotificationHandlerEntry entry : handlerEntries) {
            if (entry.getNotificationHandler().equals(_handlerEntity)) {
                dataShapeName = entry.getConfigurationDataShapeName();
                // Stops at the first matching entry, so with duplicates the earliest in iteration
                // order wins.
                break;
            }
        }

        if (dataShapeName == null) {
            ConfigurationTable table =
                _handlerEntity.getReferenceDirect().getConfigurationTable(
                    "Handlers");
            // There is no break, so if rows "a" and "b" both carry this handler ID, the
            // configuration from "b", the later row, is used.
            for (ValueCollection row : table.getRows()) {
                if (StringUtils.equals(row.getStringValue("handlerID"), _handlerID)) {
                    dataShapeName = row.getStringValue("configuration");
                }
            }
        }

        // Also reached when a matching row's "configuration" value is null.
        if (dataShapeName == null) {
            throw new Exception(
                "The Handlers configuration for "
                    + _handlerEntity.getEntityName()
                    + " has not been set");
        }
        return dataShapeName;
    }

    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        // The base entity is initialized first; any exception from the data shape lookup below
        // then propagates and aborts initialization.
        super.initializeEntity(contextType);

        String dataShapeName = getDataShapeName();

        DataShapeDefinition def =
            DataShapeManager.getInstance().getDataShapeDefinition(dataShapeName);

        // The Content table is checked or created only for the NONE context; the service retyping
        // below runs in every context.
        if (contextType == ContextType.NONE) {
            try {
                ConfigurationTable table = getConfigurationTable("Content");
                // A table with no fields or no rows skips the shape check, so only populated
                // content with a mismatched shape is rejected.
                if (table.getFieldCount() > 0 && table.getRowCount() > 0) {
                    if (!table.getDataShape().matches(def)) {
                        // This plain Exception is not an InvalidRequestException, so the catch
                        // below does not handle it and it propagates.
                        throw new Exception(
                            "The datashape for the Content configuration table is not applicable for the handler with ID "
                                + _handlerID);
                    }
                }
            } catch (InvalidRequestException e) {
                // The replacement table is built from the handler's data shape and persisted
                // immediately so later reads find it.
                getConfigurationData().put(
                    "Content",
                    ConfigurationTable.createFromDataShape("Content", def, false, 1));
                persistConfigurationTables();
            }
        }

        ServiceDefinition getContentDef = getInstanceServiceDefinition("GetContent");
        // Gives GetContent's result the handler's data shape so callers see the real content
        // columns.
        getContentDef.setOutputDataShape(def);

        ServiceDefinition setContentDef = getInstanceServiceDefinition("SetContent");
        FieldDefinitionCollection params = setContentDef.getParameters();
        FieldDefinition contentField = params.getFieldDefinition(CONTENT_FIELD);
        AspectCollection aspects = contentField.getAspects();
        // The aspect holds the shape name, not the definition, and relies on the "content"
        // parameter existing on SetContent.
        aspects.SetStringValue("dataShape", dataShapeName);
    }

    // Compares in the direction _handlerEntity.equals(entry handler), so _handlerEntity must be
    // non-null; validateConfiguration checks that first.
    protected boolean isHandlerInHandlerEntries(Set<NotificationHandlerEntry> handlerEntries) {
        for (NotificationHandlerEntry entry : handlerEntries) {
            if (_handlerEntity.equals(entry.getNotificationHandler())) {
                return true;
            }
        }
        return false;
    }

    // Returns true at the first row whose "handlerID" value equals this entity's handler ID.
    protected boolean isHandlerIdInHandlerConfiguration(ConfigurationTable table) {
        for (ValueCollection row : table.getRows()) {
            if (row.getStringValue("handlerID").equals(_handlerID)) {
                return true;
            }
        }
        return false;
    }

    // Checks, in order: a handler is set, the referenced entity exists and is visible, the
    // ID/handler pair is known, and each service definition is a valid token service.
    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections)
        throws Exception {
        super.validateConfiguration(importedEntityCollections);
        boolean handlerFound = false;
        boolean handlerIDFound = false;

        if (_handlerEntity == null) {
            throw new Exception("The handler has not been set for the content");
        }

        RootEntity handler = _handlerEntity.getReferenceDirect();
        if (handler == null || !handler.isVisible()) {
            throw new Exception("No NotificationHandler exists with name " + _handlerEntity.getName());
        }

        Set<NotificationHandlerEntry> handlerEntries =
            NotificationUtilities.getNotificationHandlerEntriesWithID(_handlerID);
        // Registered entries take precedence; only when none match is the handler looked for among
        // the Things of the current import.
        handlerFound = isHandlerInHandlerEntries(handlerEntries);
        if (!handlerFound) {
            if (importedEntityCollections.get(BrilabexRelationshipTypes.Things).contains(
                _handlerEntity.getReferenceDirect())) {
                // The cast assumes the imported Thing is a NotificationHandler.
                NotificationHandler notificationHandler =
                    (NotificationHandler) _handlerEntity.getReferenceDirect();

                ConfigurationTable table = notificationHandler.getConfigurationTable("Handlers");
                handlerIDFound = isHandlerIdInHandlerConfiguration(table);
                // The imported handler must list this ID in its Handlers table; otherwise the
                // import is rejected.
                if (!handlerIDFound) {
                    throw new Exception(
                        "There are no imported Notification Handlers with a handler ID of "
                            + _handlerID + " and a name of " + _handlerEntity.getEntityName());
                }
            } else {
                throw new Exception(
                    "There are no existing Notification Handlers with a handler ID of "
                        + _handlerID + " and a name of " + _handlerEntity.getEntityName());
            }
        }

        // Every service definition is validated, not only those with the "token_" prefix.
        for (ServiceDefinition serviceDef : _serviceDefs.values()) {
            NotificationUtilities.validateTokenServiceDefinition(serviceDef);
        }
    }

    // True when any service definition exists, regardless of its name prefix.
    public boolean hasTokenServices() {
        return !_serviceDefs.isEmpty();
    }

    // Keyed by service name; for example "token_subject" is included while "GetContent" is skipped
    // by the prefix test.
    public ServiceDefinitionCollection getTokenDefinitions() {
        ServiceDefinitionCollection result = new ServiceDefinitionCollection();
        for (ServiceDefinition service : getInstanceServiceDefinitions().values()) {
            if (service.getName().startsWith("token_")) {
                result.put(service.getName(), service);
            }
        }
        return result;
    }

    public ServiceImplementationCollection getTokenImplementations() {
        ServiceImplementationCollection result = new ServiceImplementationCollection();
        for (ServiceImplementation impl : getInstanceServiceImplementations().values()) {
            if (impl.getName().startsWith("token_")) {
                result.put(impl.getName(), impl);
            }
        }
        return result;
    }

    // Reads root entity fields first, then the required handlerID attribute and HandlerEntity
    // child, then the optional service collections; any failure is returned as an exceptionally
    // completed future instead of being thrown.
    public static CompletableFuture<NotificationContent> fromXML(
        Element xml,
        SerializationOptions options) {
        try {
            NotificationContent entity = new NotificationContent();

            entity.readRootEntityFromXML(xml, options);

            String handlerID = xml.getAttribute("handlerID");

            // DOM getAttribute returns an empty string for an absent attribute, so this single
            // check covers both missing and empty values.
            if (StringUtils.isEmpty(handlerID)) {
                throw new Exception("Notification handler ID is required");
            }

            entity.setHandlerID(handlerID);

            Element handlerEntityEl = XMLUtilities.getChildElementByTagName(xml, HANDLER_ENTITY_XML);

            if (handlerEntityEl == null) {
                throw new Exception("Notification handler is required");
            }

            entity.setHandlerEntity(EntityReference.fromXML(handlerEntityEl));

            Element serviceDefEl =
                XMLUtilities.getChildElementByTagName(
                    xml,
                    BrilabexRelationshipTypes.ServiceDefinitions.name());
            // When the element is absent the collection keeps whatever the constructor set.
            if (serviceDefEl != null) {
                entity._serviceDefs =
                    ServiceDefinitionCollection.fromXML(serviceDefEl, options);
            }

            Element serviceImplEl =
                XMLUtilities.getChildElementByTagName(
                    xml,
                    BrilabexRelationshipTypes.ServiceImplementations.name());
            if (serviceImplEl != null) {
                entity._serviceImpls =
                    ServiceImplementationCollection.fromXML(serviceImplEl, options);
            }

            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    public static CompletableFuture<NotificationContent> fromJSON(
        JSONObject json,
        SerializationOptions options) {
        try {
            NotificationContent entity = new NotificationContent();

            entity.readRootEntityFromJSON(json, options);

            // optString yields an empty string for a missing key, so the null-or-empty check
            // rejects absent IDs too.
            String handlerID = json.optString("handlerID");
            if (StringUtilities.isNullOrEmpty(handlerID)) {
                throw new Exception("Notification handler ID is required");
            }
            entity.setHandlerID(handlerID);

            // The handler reference is required, while the service collections below stay optional
            // as in fromXML.
            JSONObject handlerEntity = json.optJSONObject("handlerEntity");
            if (handlerEntity == null) {
                throw new Exception("Notification handler is required");
            }
            entity.setHandlerEntity(EntityReference.fromJSON(handlerEntity));

            JSONObject serviceDefs = json.optJSONObject("serviceDefinitions");
            if (serviceDefs != null) {
                entity._serviceDefs =
                    ServiceDefinitionCollection.fromJSON(serviceDefs, options);
            }

            JSONObject serviceImpls = json.optJSONObject("serviceImplementations");
            if (serviceImpls != null) {
                entity._serviceImpls =
                    ServiceImplementationCollection.fromJSON(serviceImpls, options);
            }

            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // This check runs outside the try, so a null options argument is thrown to the caller
        // rather than wrapped in the future.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            this.writeRootEntityToJSON(jsonObject, options);

            jsonObject.put("handlerID", this.getHandlerID());
            // A null handler reference fails here and is returned as an exceptional future by the
            // catch below.
            jsonObject.put("handlerEntity", this.getHandlerEntity().toJSON());
            jsonObject.put("serviceDefinitions", this._serviceDefs.toJSON(options));
            jsonObject.put("serviceImplementations", this._serviceImpls.toJSON(options));

            // Configuration changes are written only for exports.
            if (options.isExport()) {
                this.writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<Element> toXML(
        Document doc,
        String name,
        SerializationOptions options) {
        // These argument checks also run before the try and therefore throw directly.
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            Element element = doc.createElement(name);

            this.writeRootEntityToXML(element, options);

            // Writes the attribute and child element names that fromXML reads back.
            element.setAttribute("handlerID", this.getHandlerID());
            Element entityEl = this.getHandlerEntity().toXML(doc, HANDLER_ENTITY_XML);
            element.appendChild(entityEl);

            // Service collections are always written, under the relationship-type names fromXML
            // looks for.
            element.appendChild(this._serviceDefs.toXML(
                doc,
                BrilabexRelationshipTypes.ServiceDefinitions.name(),
                options));
            element.appendChild(this._serviceImpls.toXML(
                doc,
                BrilabexRelationshipTypes.ServiceImplementations.name(),
                options));

            if (options.isExport()) {
                this.writeConfigurationChangesToXML(element);
            }

            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    public String getHandlerID() {
        return _handlerID;
    }

    public void setHandlerID(String handlerID) {
        this._handlerID = handlerID;
    }

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.NotificationContent;
    }

    @BrilabexServiceDefinition(
        name = "GetContent",
        description = "Get the content specified in the configuration table",
        category = "Notifications")
    @BrilabexServiceResult(baseType = "INFOTABLE")
    public InfoTable GetContent() throws Exception {
        return GetConfigurationTable("Content");
    }

    @BrilabexServiceDefinition(
        name = "SetContent",
        description = "Set the content in the configuration table",
        category = "Notifications")
    public void SetContent(
        @BrilabexServiceParameter(
            name = "content",
            description = "The content for the notification",
            baseType = "INFOTABLE") InfoTable content)
        throws Exception {
        // Replaces the table's rows with the given content's rows and then persists; no shape
        // check is made here.
        ConfigurationTable contentTable = this.getConfigurationTable("Content");
        contentTable.setRows(content.getRows());
        persistConfigurationTables();
    }

    @Override
    public boolean equals(Object event) {
        // Any non-NotificationContent, including null, is unequal.
        if (!(event instanceof NotificationContent)) {
            return false;
        }

        NotificationContent that = (NotificationContent) event;

        // Equality uses only the handler reference, handler ID and name; content and services are
        // ignored. StringUtils.equals treats two nulls as equal.
        return (_handlerEntity.equals(that._handlerEntity)
            && StringUtils.equals(_handlerID, that._handlerID) && StringUtils.equals(getName(),
            that.getName()));
    }

    // Adds handler ID, handler reference and service collection differences to the base
    // differences; for other object types only the base result is returned.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof NotificationContent) {
            NotificationContent otherNotificationContent = (NotificationContent) other;
            difference.checkStringDifference(
                _handlerID,
                otherNotificationContent._handlerID,
                "handlerID",
                this);
            difference.checkDifference(
                _handlerEntity,
                otherNotificationContent._handlerEntity,
                "handlerEntity",
                this);
            difference.checkCollectionDifference(
                this.getInstanceServiceDefinitions(),
                otherNotificationContent.getInstanceServiceDefinitions(),
                "serviceDefinitions",
                this);
            difference.checkCollectionDifference(
                this.getInstanceServiceImplementations(),
                otherNotificationContent.getInstanceServiceImplementations(),
                "serviceImplementations",
                this);
        }
        return difference;
    }
}
