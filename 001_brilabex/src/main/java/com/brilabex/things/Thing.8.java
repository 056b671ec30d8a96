package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.handlers.RealTimeStreamProcessingMessageHandler;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.reporting.PropertyWriteReport;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.federation.FederationSubsystem;
import com.brilabex.things.bindings.IBindingTarget;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.events.AnyDataChangeEvent;
import com.brilabex.things.events.DataChangeEvent;
import com.brilabex.things.events.HistoricalDataLoggedEvent;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.valuestreams.IValueStream;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;

/**
 * Built-in metadata properties are read-only and not persisted, and rawSetPropertyVTQ refuses to
 * write them.
 */
@BrilabexPropertyDefinitions(properties =
    {
       @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
       @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
       @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
       @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category="Metadata", isLocalOnly = true, aspects={"isPersistent:false","isReadOnly:true","tagType:ModelTags","isBuiltIn:true"})
    }
   )

@BrilabexEventDefinitions(events = {@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category="Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
       @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category="Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category="Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
       @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category="Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects="auditCategoryKey:audit.AuditCategory.Lifecycle"),
       @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category="Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape = "AnyAnomalyMonitorStatusEvent", category="Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
       @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category="Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
     }
)

@BrilabexHandlerDefinitions(handlers = {@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
          @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
          @BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
          @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
         }
)

@BrilabexServiceMappings(mappings = {@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history",
       listService = "QueryPropertyHistory"
      )
 }
)

@BrilabexExtensionApiClass(since={6,6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
{
	// Shared application logger; rawSetPropertyVTQ uses it for routing warnings and binding
	// failures.
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	// Sets a property from a VTQ, handling validation, base type conversion, the timestamp
	// ordering rule, caching, persistence, change detection, events, bindings and alerts. It
	// returns the events that were deferred, which is an empty list when nothing was deferred.
	// Built-in properties, null values and a THINGNAME pointing at this Thing are rejected before
	// anything is counted or stored.
	public List<QueuedEvent> rawSetPropertyVTQ(ThingProperty property, VTQ vtq, boolean deferNotifications, boolean enableAnyDataChangeEventQueuing, boolean forceOverwriteCurrentValue) throws Exception
	{
		List<QueuedEvent> queuedEvents = new ArrayList<>();
		PropertyDefinition propertyDefinition = property.getPropertyDefinition();
		String propDefName = propertyDefinition.getName();
		if (isBuiltInProperty(propDefName))
		{
			throw new InvalidRequestException("Built-In Properties Are Not Writeable", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		String thingName = getName();
		// The copy keeps base type conversion from altering the caller's VTQ.
		VTQ newVtq = vtq.clone();
		IPrimitiveType newVtqValue = newVtq.getValue();
		if (newVtqValue == null)
		{
			throw new InvalidRequestException(String.format("The new value being set to property [%s] on Thing [%s] cannot be null.", propDefName, thingName), RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		BaseTypes propDefBaseType = propertyDefinition.getBaseType();
		// The self-reference check compares the value's string form before any conversion.
		if (propDefBaseType == BaseTypes.THINGNAME && newVtqValue.getStringValue().equals(thingName))
		{
			throw new InvalidRequestException("You Cannot Assign a Thing As a THINGNAME Property To Itself", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		// This counts every write that passes validation, including ones later rejected as older.
		PropertyWriteReport.PropertyWriteTracker.incrementPropertyWriteCount(getName());
		// Convert the incoming value to the property's base type
		if (newVtqValue.getBaseType() != propDefBaseType)
		{
			newVtq.setValue(BaseTypes.ConvertToPrimitive(newVtqValue.getValue(), propDefBaseType));
			newVtqValue = newVtq.getValue();
		}
		boolean isUpdateCurrentValue = false;
		VTQ oldVtq;
		// The current value is only replaced by a value that is not older, unless overwriting is forced
		synchronized (property)
		{
			// The old value is copied under the same lock that installs the new one, so the
			// old/new pair given to events, thresholds and alerts always matches what the property
			// held.
			oldVtq = property.clone();
			// Equal timestamps count as not older. With a current time of 10, an incoming time of
			// 10 replaces the value, while 9 goes to the history-only branch below.
			if (forceOverwriteCurrentValue || newVtq.getTime().compareTo(oldVtq.getTime()) >= 0)
			{
				isUpdateCurrentValue = true;
				property.setVTQ(newVtq);
				// A default value is removed from the cache instead of being stored there.
				if (!newVtq.isDefaultValue())
				{
					setPropertyValueInCache(propertyDefinition, newVtq);
				}
				else
				{
					removePropertyValueFromCache(propDefName);
				}
			}
		}
		VTQ persistLastChanged = null;
		if (isUpdateCurrentValue)
		{
			// Writes are queued for the database only for an entity with an ID, and only if the
			// property is persistent with a non-default value or is indexed.
			if (hasID() && (propertyDefinition.isPersistent() && !newVtq.isDefaultValue() || propertyDefinition.isIndexed()))
			{
				queuePropertyWriteForDatabase(propertyDefinition, newVtq, forceOverwriteCurrentValue);
			}
			// A Thing that is not running still stores, caches and persists the value, but raises
			// no events, history, bindings or alerts.
			if (isRunning())
			{
				boolean hasChanged = false;
				IPrimitiveType oldVtqValue = oldVtq.getValue();
				switch (propertyDefinition.getDataChangeType())
				{
					case ALWAYS:
						hasChanged = true;
						break;
					case NEVER:
						hasChanged = false;
						break;
					case ON:
						hasChanged = BaseTypes.isTrue(newVtqValue);
						break;
					case OFF:
						hasChanged = !BaseTypes.isTrue(newVtqValue);
						break;
					case VALUE:
						// Numeric types compare against the threshold, measured from the last reported value when one is stored
						if (propDefBaseType == BaseTypes.NUMBER)
						{
							Double lastValue = ((NumberPrimitive) oldVtqValue).getValue();
							Double currentValue = ((NumberPrimitive) newVtqValue).getValue();
							// Double.equals treats two NaNs as equal, so NaN followed by NaN is no
							// change. NaN on only one side skips the threshold and always counts
							// as a change.
							if (!lastValue.equals(currentValue))
							{
								if (!lastValue.isNaN() && !currentValue.isNaN())
								{
									Double limit = propertyDefinition.getDataChangeThreshold();
									// A threshold of zero or less makes any different value a
									// change.
									if (limit > 0.0)
									{
										// The threshold is measured from the stored last reported
										// value when there is one. Otherwise it is measured from
										// the previous current value, which is then kept as the
										// baseline. With threshold 5 and baseline 10, a new 14
										// (difference 4) raises no change, while 16 (difference 6)
										// does and becomes the new baseline.
										VTQ lastCacheValue = getLastPropertyValue(propertyDefinition);
										Double difference;
										if (lastCacheValue != null)
										{
											difference = Math.abs(currentValue.doubleValue() - ((Double) lastCacheValue.getValue().getValue()).doubleValue());
										}
										else
										{
											difference = Math.abs(currentValue.doubleValue() - lastValue.doubleValue());
											persistLastChanged = oldVtq;
										}
										hasChanged = difference > limit;
										if (hasChanged)
										{
											persistLastChanged = newVtq;
										}
										break;
									}
									hasChanged = true;
									break;
								}
								hasChanged = true;
							}
							break;
						}
						if (propDefBaseType == BaseTypes.INTEGER)
						{
							Integer lastValue = ((IntegerPrimitive) oldVtqValue).getValue();
							Integer currentValue = ((IntegerPrimitive) newVtqValue).getValue();
							if (!lastValue.equals(currentValue))
							{
								// The threshold is truncated to whole units, so 2.7 acts as 2 and
								// a difference of 3 is a change.
								Integer limit = propertyDefinition.getDataChangeThreshold().intValue();
								if (limit.intValue() > 0)
								{
									VTQ lastCacheValue = getLastPropertyValue(propertyDefinition);
									Integer difference;
									if (lastCacheValue != null)
									{
										difference = Math.abs(currentValue.intValue() - ((Integer) lastCacheValue.getValue().getValue()).intValue());
									}
									else
									{
										difference = Math.abs(currentValue.intValue() - lastValue.intValue());
										persistLastChanged = oldVtq;
									}
									hasChanged = difference.intValue() > limit.intValue();
									if (hasChanged)
									{
										persistLastChanged = newVtq;
									}
									break;
								}
								hasChanged = true;
							}
							break;
						}
						if (propDefBaseType == BaseTypes.LONG)
						{
							Long lastValue = ((LongPrimitive) oldVtqValue).getValue();
							Long currentValue = ((LongPrimitive) newVtqValue).getValue();
							if (!lastValue.equals(currentValue))
							{
								Long limit = propertyDefinition.getDataChangeThreshold().longValue();
								if (limit > 0L)
								{
									VTQ lastCacheValue = getLastPropertyValue(propertyDefinition);
									Long difference;
									if (lastCacheValue != null)
									{
										difference = Math.abs(currentValue.longValue() - ((Long) lastCacheValue.getValue().getValue()).longValue());
									}
									else
									{
										difference = Math.abs(currentValue.longValue() - lastValue.longValue());
										persistLastChanged = oldVtq;
									}
									hasChanged = difference > limit;
									if (hasChanged)
									{
										persistLastChanged = newVtq;
									}
									break;
								}
								hasChanged = true;
							}
							break;
						}
						// Other base types report a change when there is no old value or the
						// values compare unequal.
						hasChanged = oldVtqValue == null || newVtqValue.compareTo(oldVtqValue.getValue()) != 0;
						break;
					// Any other data change type raises no change event.
					default:
						break;
				}
				if (persistLastChanged != null)
				{
					setLastPropertyValue(propertyDefinition, persistLastChanged);
				}
				if (hasChanged)
				{
					handleLoggingOfProperty(propertyDefinition, newVtq);
					BrilabexEvent dataChangeEvent = DataChangeEvent.createDataChangeEvent(getName(), propertyDefinition, oldVtq, newVtq);
					// Deferred events are returned to the caller instead of being published here.
					if (!deferNotifications)
					{
						publishPropertyEvent(dataChangeEvent);
					}
					else
					{
						queuedEvents.add(new QueuedEvent(property, dataChangeEvent, newVtq));
					}
					BrilabexEvent anyDataChangeEvent = AnyDataChangeEvent.createDataChangeEvent(getName(), propertyDefinition, oldVtq, newVtq);
					// AnyDataChange is queued only when both deferral flags are set. Otherwise it
					// is dispatched immediately, even while DataChange is being deferred.
					if (enableAnyDataChangeEventQueuing && deferNotifications)
					{
						queuedEvents.add(new QueuedEvent(property, anyDataChangeEvent, newVtq));
					}
					else
					{
						dispatchEvent(anyDataChangeEvent);
					}
					// Federation is told only about detected changes.
					if (isPublished())
					{
						FederationSubsystem.getSubsystemInstance().notifyPropertyChanged(getName(), propDefName, newVtq);
					}
				}
				// Externally routed properties are sent on every accepted write while running,
				// whether or not a change was detected.
				if (propertyDefinition.isExternallyRouted())
				{
					RealTimeStreamProcessingMessageHandler realTimeStreamProcessingMessageHandler = EventProcessingSubsystem.getSubsystemInstance().getRealTimeStreamProcessingMessageHandler();
					if (realTimeStreamProcessingMessageHandler != null)
					{
						realTimeStreamProcessingMessageHandler.sendEvent(thingName, propertyDefinition.getName(), newVtq);
					}
					else
					{
						_logger.warn("Unable to send value update for property [{}] to realtime processing.", propDefName);
					}
				}
				// Push the new value to every bound target; the first failure is logged and rethrown
				PropertyBindingManager pbm = PropertyBindingManager.getInstance();
				// The stream is lazy and runs one target at a time, so the first failing write
				// throws from forEach. Targets after it in set order are not written, and alerts
				// below are not processed.
				Set<IBindingTarget> bindings = (Set) pbm.getEffectiveIncomingPropertyBindings(getEntityReference()).get(propDefName);
				if (bindings != null)
				{
					bindings.stream().map(entity -> {
						try
						{
							entity.write(newVtq);
							return Boolean.TRUE;
						}
						catch (Exception e)
						{
							return e;
						}
					}).filter(e -> e instanceof Exception).forEach(e -> {
						StringWriter sw = new StringWriter();
						((Exception) e).printStackTrace(new PrintWriter(sw));
						_logger.error(sw.toString());
						throw new RuntimeException((Exception) e);
					});
				}
				// Alerts see every accepted write while running, even when no data change event
				// was raised.
				AlertManager.getInstance().processAlerts(this, propDefName, newVtq, oldVtq);
			}
		}
		else
		{
			// An older value does not replace the current one but is still logged to history
			handleLoggingOfProperty(propertyDefinition, newVtq);
			// An older value goes to history only. It raises no data change, binding write or
			// alert, and it is logged whether or not the Thing is running.
			BrilabexEvent historicalDataLoggedEvent = HistoricalDataLoggedEvent.createHistoricalDataLoggedEvent(getName(), propertyDefinition, newVtq);
			if (!deferNotifications)
			{
				publishPropertyEvent(historicalDataLoggedEvent);
			}
			else
			{
				queuedEvents.add(new QueuedEvent(property, historicalDataLoggedEvent, newVtq));
			}
		}
		return queuedEvents;
	}

	// Adds the value to the value stream only when the property is logged. Any exception here is
	// discarded, so logging never stops the write.
	private void handleLoggingOfProperty(PropertyDefinition propertyDefinition, VTQ newValue)
	{
		try
		{
			if (propertyDefinition.isLogged())
			{
				IValueStream valueStreamThing = getValueStream();
				// Passwords are logged in their encrypted form only
				if (validateBaseTypeIsPasswordPrimitive(newValue))
				{
					StringPrimitive newValuePrimitive = new StringPrimitive(((PasswordPrimitive) newValue.getValue()).getEncryptedValue());
					VTQ encPwdValue = newValue.clone();
					encPwdValue.setValue(newValuePrimitive);
					valueStreamThing.addStreamEntry(getName(), propertyDefinition.getName(), encPwdValue);
				}
				else
				{
					valueStreamThing.addStreamEntry(getName(), propertyDefinition.getName(), newValue);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

    @BrilabexExtensionApiMethod(since = {6,6})
    public void initializeProperty(String propertyName, IPrimitiveType primitiveValue) throws Exception
    {
        internalSetPropertyVTQ(propertyName, new VTQ(primitiveValue), false);
    }

	/**
	 * Internal property set method that looks the property up by name.
	 * This does not check for read-only, and only overwrites the current value of the property if the new value is not older.
	 *
	 * @param propertyName - name of property to set
	 * @param newValue - Primitive to set property to.
	 * @throws Exception - will throw an exception if the property name is invalid
	 */
	public QueuedEvent internalSetPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception
	{
		ThingProperty property = internalGetProperty(propertyName);
		if (property == null) throw new Exception("Invalid Property Name: ["+propertyName+"]");
		return internalSetPropertyVTQ(property, newValue, withUpdate, false);
	}

	public QueuedEvent internalSetPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate, boolean deferNotifications) throws Exception
	{
		ThingProperty property = internalGetProperty(propertyName);
		if (property == null) throw new Exception("Invalid Property Name: ["+propertyName+"]");
		return internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications);
	}

	/**
	 * Internal property set method.
	 * Note: deferred events will not be queued for processing but returned from this method for the publisher to determine how to process them.
	 *
	 * @param property - Property object to set
	 * @param newValue - Primitive to set property to.
	 */
	public QueuedEvent internalSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate, boolean deferNotifications) throws Exception
	{
       	boolean forceOverwriteCurrentValue = false;
		return internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications, forceOverwriteCurrentValue);
	}

	// The withUpdate flag selects the handler, and the remaining flags are passed on unchanged.
	public QueuedEvent internalSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		if (withUpdate) return handleSetPropertyWithUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
		else return handleSetPropertyWithoutUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	/**
	 * Internal property set method with update.
	 * This does not check for read-only, and only overwrites the current value of the property if the new value is not older.
	 *
	 * @param property - Property object to set
	 * @param newValue - Primitive to set property to.
	 */
	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception
	{
		boolean forceOverwriteCurrentValue = false;
		return handleSetPropertyWithUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	public QueuedEvent handleSetPropertyWithUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		return rawSetPropertyVTQ(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	/**
	 * Internal property set method without update.
	 * This does not check for read-only, and only overwrites the current value of the property if the new value is not older.
	 *
	 * @param property - Property object to set
	 * @param newValue - Primitive to set property to.
	 */
	public QueuedEvent handleSetPropertyWithoutUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications) throws Exception
	{
		boolean forceOverwriteCurrentValue = false;
		return handleSetPropertyWithoutUpdate(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	public QueuedEvent handleSetPropertyWithoutUpdate(ThingProperty property, VTQ newValue, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		return rawSetPropertyVTQ(property, newValue, deferNotifications, forceOverwriteCurrentValue);
	}

	// A null list is rejected before any property is written. Batch writes never force an
	// overwrite of newer current values.
	public void internalHandleBatchWrite(List<Property> values, Map<String, PropertyDefinition> propMap, boolean withUpdate, boolean bypassReadOnly) throws Exception {
		ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
		boolean forceOverwriteCurrentValue = false;
		setPropertyVTQs(values, propMap, withUpdate, false, bypassReadOnly, false, forceOverwriteCurrentValue);
	}
}
