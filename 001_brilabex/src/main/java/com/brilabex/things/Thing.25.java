package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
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
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.connected.RemoteValueStream;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.events.EventType;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.ThingCodePrimitive;
import com.brilabex.types.primitives.Vec2Primitive;
import com.brilabex.types.primitives.Vec3Primitive;
import com.brilabex.types.primitives.Vec4Primitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.ThingCode;
import com.brilabex.types.primitives.structs.Vec2;
import com.brilabex.types.primitives.structs.Vec3;
import com.brilabex.types.primitives.structs.Vec4;
import com.brilabex.valuestreams.IValueStream;
import com.brilabex.webservices.context.ThreadLocalContext;
import org.joda.time.DateTime;

/**
 * The four metadata properties are local-only, read-only built-ins with isPersistent false, so
 * they are never stored or set as ordinary property values. Events marked isPropertyEvent are tied
 * to a single property, while the Any variants are not property events and cover every property.
 * No event here can be invoked as a service. Only the Script and Workflow handlers are
 * user-definable; Reflection and Extension are not.
 */
@BrilabexPropertyDefinitions(properties = {

		@BrilabexPropertyDefinition(
				name = "name",
				description = "Thing name",
				baseType = "STRING",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
		),
		@BrilabexPropertyDefinition(
				name = "description",
				description = "Thing description",
				baseType = "STRING",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
		),
		@BrilabexPropertyDefinition(
				name = "thingTemplate",
				description = "Thing Template",
				baseType = "THINGTEMPLATENAME",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
		),
		@BrilabexPropertyDefinition(
				name = "tags",
				description = "Thing Tags",
				baseType = "TAGS",
				category = "Metadata",
				isLocalOnly = true,
				aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"}
		)
})
@BrilabexEventDefinitions(events = {

		@BrilabexEventDefinition(
				name = "DataChange",
				description = "Data change event",
				dataShape = "DataChangeEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "HistoricalDataLogged",
				description = "Historical Data Logged event",
				dataShape = "HistoricalDataLoggedEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnyDataChange",
				description = "Data change event for any property",
				dataShape = "AnyDataChangeEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "ThingStart",
				description = "Thing start event",
				dataShape = "ThingStartEvent",
				category = "Lifecycle",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true,
				aspects = {"auditCategoryKey:audit.AuditCategory.Lifecycle"}
		),
		@BrilabexEventDefinition(
				name = "Alert",
				description = "Alert event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AlertReset",
				description = "Alert reset event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AlertAck",
				description = "Alert acknowledge event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnyAlert",
				description = "Alert event for any property",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnyAlertReset",
				description = "Alert reset event for any property",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnyAlertAck",
				description = "Alert acknowledge event for any property",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnyAnomalyMonitorStatus",
				description = "Anomaly Monitor Status event for any property",
				dataShape = "AnyAnomalyMonitorStatusEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		),
		@BrilabexEventDefinition(
				name = "AnomalyMonitorStatus",
				description = "Anomaly Monitor Status",
				dataShape = "AnomalyMonitorStatusEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		)
})
@BrilabexHandlerDefinitions(handlers = {

		@BrilabexHandlerDefinition(
				name = "Script",
				description = "Script handler",
				isUserDefinable = true,
				className = "com.brilabex.dsl.DSLServiceHandler"
		),
		@BrilabexHandlerDefinition(
				name = "Reflection",
				description = "Reflection handler",
				isUserDefinable = false,
				className = "com.brilabex.handlers.ReflectionServiceHandler"
		),
		@BrilabexHandlerDefinition(
				name = "Extension",
				description = "Extension handler",
				isUserDefinable = false,
				className = "com.brilabex.handlers.ExtensionServiceHandler"
		),
		@BrilabexHandlerDefinition(
				name = "Workflow",
				description = "Workflow handler",
				isUserDefinable = true,
				className = "com.brilabex.handlers.WorkflowServiceHandler"
		)
})
@BrilabexServiceMappings(mappings = {

		@BrilabexServiceMapping(
				name = "PropertyHistory",
				description = "Mapped services for property history",
				listService = "QueryPropertyHistory"
		)
})
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider,
		IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor,
		IHierarchicalEntity {

	/*****************************************************************************************************************
	 * Thing: AddLongValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new long value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddLongValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddLongValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "LONG") Long value
	)
			throws Exception {
		// A null timestamp becomes the current time in the default zone. It is taken before the
		// checks run, so it marks when the call started, not when the entry was written.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		// Both checks throw before anything is written, so a disabled stream or an unknown
		// property leaves the stream unchanged.
		checkValueStream();

		checkPropertyName(propertyName);

		// The entry is keyed by this thing's name plus the property name, and the value is wrapped
		// in the primitive for the LONG base type.
		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new LongPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddNumberValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new number value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddNumberValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddNumberValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "NUMBER") Double value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new NumberPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddBooleanValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new Boolean value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddBooleanValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddBooleanValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "BOOLEAN") Boolean value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new BooleanPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddLocationValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new location value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddLocationValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddLocationValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "LOCATION") Location value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new LocationPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddVec2ValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new 2D vector value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddVec2ValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddVec2ValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC2") Vec2 value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new Vec2Primitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddVec3ValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new 3D vector value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddVec3ValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddVec3ValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC3") Vec3 value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new Vec3Primitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddVec4ValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new 4D vector value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddVec4ValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddVec4ValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "VEC4") Vec4 value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new Vec4Primitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddThingCodeValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new ThingCode value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {7, 1})
	@BrilabexServiceDefinition(
			name = "AddThingCodeValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddThingCodeValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "THINGCODE") ThingCode value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new ThingCodePrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddStringValueStreamEntry 
	 * Service_Definition: 
	 * Service_ReturnType: None 
	 * Service_Params: timestamp, propertyName, value 
	 * Service_Description: Add a new string value to the stream.  If timestamp is null, the current time will be used. 
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddStringValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddStringValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "STRING") String value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new StringPrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddInfoTableValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new infotable value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddInfoTableValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddInfoTableValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "INFOTABLE") InfoTable value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new InfoTablePrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddImageValueStreamEntry
	 * Service_Definition:
	 * Service_ReturnType: None
	 * Service_Params: timestamp, propertyName, value
	 * Service_Description: Add a new image value to the stream.  If timestamp is null, the current time will be used.
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddImageValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddImageValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "IMAGE") byte[] value
	)
			throws Exception {
		// Same order as the long variant: default the timestamp, check the stream, check the
		// property, then write.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new ImagePrimitive(value));
	}

	/*****************************************************************************************************************
	 * Thing: AddDateTimeValueStreamEntry 
	 * Service_Definition: 
	 * Service_ReturnType: None 
	 * Service_Params: timestamp, propertyName, value 
	 * Service_Description: Add a new datetime value to the stream.  If timestamp is null, the current time will be used. 
	 *****************************************************************************************************************/
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(
			name = "AddDateTimeValueStreamEntry",
			description = "Add a new stream entry",
			category = "StreamEntries"
	)
	public void AddDateTimeValueStreamEntry(
			@BrilabexServiceParameter(
					name = "timestamp",
					description = "Event time (optional)",
					baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(
					name = "propertyName",
					description = "Property name",
					baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(
					name = "value",
					description = "Data value",
					baseType = "DATETIME") DateTime value
	)
			throws Exception {
		// Only timestamp is given a default here; the separate value parameter is never replaced
		// with the current time.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		checkValueStream();

		checkPropertyName(propertyName);

		// A null value is handed to the primitive as it stands, whatever timestamp was resolved
		// to.
		getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new DatetimePrimitive(value));
	}

	// Shared by every Add*ValueStreamEntry service, and it must run before any entry is written.
	// Subclasses may override it.
	@BrilabexExtensionApiMethod(since = {6, 6})
	protected void checkValueStream()
			throws Exception {
		// Callers rely on a value stream being assigned to this thing, since isEnabled is called
		// directly on the result.
		IValueStream valueStreamThing = getValueStream();
		// A RemoteValueStream passes even when it reports not enabled; any other stream must be
		// enabled, or the write is refused.
		if (!valueStreamThing.isEnabled() && !(valueStreamThing instanceof RemoteValueStream)) {
			throw new Exception("Thing [" + this.getName() + "] has a value stream assigned that is not enabled");
		}
	}

	// Shared by every Add*ValueStreamEntry service to reject names that are not defined on this
	// thing.
	@BrilabexExtensionApiMethod(since = {6, 6})
	protected void checkPropertyName(String propertyName)
			throws Exception {
		// Only the existence of a property definition is tested. Its base type is not compared
		// with the type of the value being logged.
		if (!hasPropertyDefinition(propertyName)) {
			throw new Exception("Thing [" + this.getName() + "] does not have a property named [" + propertyName + "]");
		}
	}

	// The annotation requires overrides to call super; an override that skips it means the event
	// is never validated or queued.
	@BrilabexExtensionApiMethod(
		since = { 9, 0 },
		canOverride = true,
		requiresSuper = true
			)
	@BrilabexServiceDefinition(
			name = "QueuePostCommitEvent",
			description = "Queue events to be executed in a post commit action",
			category = "Queueing")
	public void QueuePostCommitEvent(
			@BrilabexServiceParameter(
					name = "eventName",
					description = "Event Name",
					baseType = "STRING") String eventName)
					throws Exception {
		// The event carries an empty InfoTable as its data, so only the event name affects what
		// happens after commit.
		BrilabexEvent event = new BrilabexEvent();
		event.setSource(this.getName());
		event.setEventName(eventName);
		event.setEventData(new InfoTable());

		// The check runs on the fully built event because isPostCommitEvent reads from it. Names
		// that are not post-commit events are rejected with a bad request status instead of being
		// queued.
		if (!event.isPostCommitEvent()) {
			throw new InvalidRequestException("Event [" + eventName + "] cannot be handled in post commit step.",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The event is queued on the calling thread's context, not raised immediately, so nothing
		// fires during this call.
		ThreadLocalContext.queuePostCommitEvent(event);
	}

	// Names are compared ignoring case. Any post-commit event other than PostCommitPropertyChange
	// is accepted and does nothing.
	public void handlePostCommitEvent(BrilabexEvent event) {
		if (EventType.PostCommitPropertyChange.toString().equalsIgnoreCase(event.getEventName())) {
			// Only this event type triggers notifyPropertyUpdate from the post-commit step.
			this.notifyPropertyUpdate();
		}
	}

	// Adds thing-specific fields to the differences collected by the base entity comparison.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// When other is not a Thing, only the base class differences are returned.
		if (other instanceof Thing) {
			Thing otherThing = (Thing) other;
			// The string argument is the label recorded with each difference, so renaming one
			// changes what consumers of the collection see.
			difference.checkStringDifference(this.getThingTemplateName(), otherThing.getThingTemplateName(),
					"thingTemplate", this);
			difference.checkDifference(this.getIdentifier(), otherThing.getIdentifier(), "identifier", this);
			difference.checkStringDifference(this.getValueStreamName(), otherThing.getValueStreamName(), "valueStream",
					this);
			difference.checkDifference(this.isPublished(), otherThing.isPublished(), "published", this);

			// The instance shape is reported under the label thingShape; implemented shapes are
			// compared separately under implementedShapes.
			difference.checkCollectionDifference(this.getInstanceShape(), otherThing.getInstanceShape(), "thingShape", this);
			difference.checkCollectionDifference(this.getImplementedThingShapes(), otherThing.getImplementedThingShapes(),
					"implementedShapes", this);

			// Local and remote property bindings are compared as separate collections with
			// separate labels.
			difference.checkCollectionDifference(this.getLocalPropertyBindings(), otherThing.getLocalPropertyBindings(),
					"propertyBindings", this);

			difference.checkCollectionDifference(this.getRemotePropertyBindings(),
					otherThing.getRemotePropertyBindings(), "remotePropertyBindings", this);

			difference.checkCollectionDifference(this.getRemoteServiceBindings(),
					otherThing.getRemoteServiceBindings(), "remoteServiceBindings", this);

			difference.checkCollectionDifference(this.getRemoteEventBindings(), otherThing.getRemoteEventBindings(),
					"remoteEventBindings", this);

			difference.checkCollectionDifference(this.getAlertConfigurations(), otherThing.getAlertConfigurations(),
					"alertConfigurations", this);
			difference.checkDifference(this.isEnabled(), otherThing.isEnabled(), "enabled", this);
		}
		return difference;
	}

}
