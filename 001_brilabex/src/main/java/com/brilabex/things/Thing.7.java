package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ConfigurationTableUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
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
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.provider.PersistencePropertyEntry;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(properties = { 
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }), 
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" })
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
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement=true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
{
	
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
			
	private ThingPropertyCollection buildThingProperties(PropertyDefinitionCollection propertyDefinitions)
    {
        ThingPropertyCollection propertyCollection = new ThingPropertyCollection(propertyDefinitions.size());
        for (PropertyDefinition propertyDefinition : propertyDefinitions.values())
        {
            ThingProperty prop = buildThingProperty(propertyDefinition);
            propertyCollection.put(propertyDefinition.getName(), prop);
        }
        return propertyCollection;
    }
	
	@Override
	public InfoTable getPropertyValueAsInfoTable(String propertyName) throws Exception
	{
		// Builds a one-row table whose single field is the property's own definition, so the
		// column keeps its base type and aspects.
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);
		if (prop == null)
		{
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		it.addField(prop.getPropertyDefinition());
		ValueCollection values = new ValueCollection();
		// Runs after the not-found check, so an unknown name is reported as not found before any
		// subclass read check is applied.
		this.checkDemandRead(prop);
		// Hands out a clone so a caller editing the returned table cannot change the value held by
		// the property.
		values.put(propertyName, prop.getValue().clone());
		it.addRow(values);
		return it;
	}

	@Override
	public InfoTable getPropertyValueAsVTQInfoTable(String propertyName) throws Exception
	{
		InfoTable it = new InfoTable();
		ThingProperty prop = this.getProperty(propertyName);
		if (prop == null)
		{
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// The outer field is always INFOTABLE whatever the property's base type, because the cell
		// holds a nested table built from the value, time and quality.
		it.addField(new FieldDefinition(propertyName, prop.getPropertyDefinition().getDescription(), BaseTypes.INFOTABLE));
		ValueCollection values = new ValueCollection();
		this.checkDemandRead(prop);
		values.put(propertyName, new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromVTQ(prop)));
		it.addRow(values);
		return it;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public ThingProperty addProperty(PropertyDefinition propertyDefinition) throws Exception
	{
		ThingProperty prop = new ThingProperty(propertyDefinition);
		// Non-persistent properties start from their defaults; persistent ones are loaded from the
		// property provider and only fall back to defaults when loading fails.
		if(!propertyDefinition.isPersistent())
		{
			this.initializePropertyWithDefaults(prop);
		}
		else
		{
			getAndinitializePersistentProperty(prop);
		}
		return prop;
	}
	
	private void getAndinitializePersistentProperty(ThingProperty prop) {
		PropertyDefinition propertyDefinition = prop.getPropertyDefinition();
		// Without an ID there is no stored row to look up, so the property is left as built and
		// neither loaded nor defaulted.
		if (this.hasID()) 
		{
			try
			{
				PersistencePropertyEntry propVal = PlatformSubsystem.getDefaultPropertyProvider().getPropertyVTQ(this.getID(), propertyDefinition);
				this.initializePersistentProperty(prop, propertyDefinition, propVal, true);
			}
			catch(Exception exp)
			{
				Thing._logger.debug("Exception while initializing property ({}) : {}. Initializing property with defaults", propertyDefinition.getName(), exp.getMessage());
				this.initializePropertyWithDefaults(prop);
			}
		}
	}
	
	// Any failure in conversion or state setup falls through to the outer catch and the property
	// gets its defaults instead of a partial value.
	private void initializePersistentProperty(ThingProperty prop, PropertyDefinition propertyDefinition, PersistencePropertyEntry propVal, boolean enforceDataShape ) {
		if(this.hasID()) 
		{
			try
			{
				Object value = propVal.getValue();
				long time = propVal.getTime();
				QualityStatus quality = propVal.getQuality();
				
				if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE) 
				{
					String infoTableDataShape = propertyDefinition.getDataShapeName();
					// The stored table is reshaped to the data shape only when a shape is named
					// and enforcement is requested; otherwise it is converted as stored.
					if(infoTableDataShape != null && enforceDataShape == true) 
					{
						try
						{
							InfoTablePrimitive infoTable = (InfoTablePrimitive)BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType());
							ConfigurationTableUtilities.reconfigureInfoTable(infoTable.getValue(), MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), propertyDefinition));
							prop.initializeState(infoTable, new DateTime(time), quality);
						}
						catch(Exception e)
						{
							Thing._logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
							prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
						}
					}
					else 
					{
						prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
					}
				}
				else 
				{
					prop.initializeState(BaseTypes.ConvertToPrimitive(value, propertyDefinition.getBaseType()), new DateTime(time), quality);
				}
			}
			catch(Exception eInitialize)
			{
				Thing._logger.debug("Exception while initializing property ({}) : {}. Initializing property with defaults", propertyDefinition.getName(), eInitialize.getMessage());
				this.initializePropertyWithDefaults(prop);
			}	
		}
	}

	public ThingProperty initializePropertyWithDefaults(PropertyDefinition propertyDefinition) {
		ThingProperty thingProperty = buildThingProperty(propertyDefinition);
		initializePropertyWithDefaults(thingProperty);
		return thingProperty;
	}

	// Default values are stamped with time 0 and UNKNOWN quality, which marks them as never having
	// been set by a real write.
	private void initializePropertyWithDefaults(ThingProperty prop) {
		PropertyDefinition propertyDefinition = prop.getPropertyDefinition();
		IPrimitiveType<?,?> defaultValue = propertyDefinition.getDefaultValue();
		if (defaultValue != null)
		{
			if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE)
			{
				String infoTableDataShape = propertyDefinition.getDataShapeName();
				if(infoTableDataShape != null)
				{
					try
					{
						// Reshapes the default table before it is cloned below, so the copy given
						// to the property carries the data shape's fields; a failure only logs and
						// the default is used as it is.
						ConfigurationTableUtilities.reconfigureInfoTable(((InfoTablePrimitive)defaultValue).getValue(), MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), propertyDefinition));
					}
					catch(Exception e)
					{
						Thing._logger.warn("Unable To Initialize Default Value for InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
					}
				}

			}
			prop.initializeState(defaultValue.clone(), new DateTime(0L), QualityStatus.UNKNOWN);
		}
		else
		{
			// With no default, an INFOTABLE property gets an empty table built from its data
			// shape, or a plain empty table when no shape is named or the shape cannot be built.
			if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE)
			{
				String infoTableDataShape = propertyDefinition.getDataShapeName();
				if(infoTableDataShape != null)
				{
					try 
					{
						prop.initializeState(new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(infoTableDataShape)), new DateTime(0L), QualityStatus.UNKNOWN);
					}
					catch(Exception e)
					{
						Thing._logger.warn("Unable To Initialize InfoTable Property " + propertyDefinition.getDataShapeName() + " : DataShape Not Found [" + infoTableDataShape + "]");
						prop.initializeState(new InfoTablePrimitive(), new DateTime(0L), QualityStatus.UNKNOWN);
					}
				}
				else 
				{
					prop.initializeState(new InfoTablePrimitive(), new DateTime(0L), QualityStatus.UNKNOWN);
				}
			}
			else 
			{
				prop.initializeState(BaseTypes.GetDefault(propertyDefinition.getBaseType()), new DateTime(0L), QualityStatus.UNKNOWN);
			}
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isLocalProperty(String property)
	{
		// Only properties defined on this thing's own instance shape count; inherited ones return
		// false.
		return getInstanceShape().getPropertyDefinition(property) != null;
	}
	
	private void initializeAlertStates()
	{
		// Alert states are only set up for things with an ID, and only for persistent properties
		// whose values are not yet initialized.
		if (this.getID() != null)
		{
			for (ThingProperty property : this.getPropertiesWithoutInitializedValues().values())
			{
				if (!property.getPropertyDefinition().isPersistent())
				{
					continue;
				}
	
				String name = property.getPropertyDefinition().getName();
				AlertManager.getInstance().initializeAlertStates(this, name);
			}
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public ThingProperty getProperty(String propertyName) throws Exception
	{
		// Read permission is checked before the lookup, so an unauthorized caller gets the
		// authorization failure even for a name that does not exist.
		this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		// Returns null when the thing has no such property.
		return internalGetProperty(propertyName);
	}

	public ThingProperty getProperty(String propertyName, Map<String, VTQ> prefetchValues) throws Exception
	{
		this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		return internalGetProperty(propertyName, prefetchValues);
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public IPrimitiveType getPropertyValue(String propertyName) throws Exception
	{
		ThingProperty prop = this.getProperty(propertyName);
		if (prop == null)
		{
			throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Subclass hook runs only after the property is known to exist.
		this.checkDemandRead(prop);
		return prop.getValue();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public IPrimitiveType getPropertyValue(ThingProperty property) throws Exception
	{
		this.checkDemandRead(property);
		return property.getValue();
	}
	
	public Object getPropertyValue(String propertyName, BaseTypes type) throws Exception
	{
		IPrimitiveType<?,?> propertyValue = this.getPropertyValue(propertyName);
		// Password values are converted from their encrypted form, so the requested type receives
		// the encrypted text rather than the clear text.
		if(propertyValue != null && BaseTypes.PASSWORD.equals(propertyValue.getBaseType()))
		{
			propertyValue = new StringPrimitive(((PasswordPrimitive)propertyValue).getEncryptedValue());
		}
		return BaseTypes.ConvertToPrimitive(propertyValue, type).getValue();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public DateTime getPropertyTime(String propertyName)
	{
		// Any failure, including a missing property, a refused read or an error while loading the
		// value, yields time 0, the same time a defaulted value carries.
		try
		{
			return this.getProperty(propertyName).getTime();
		}
		catch (Exception eGet)
		{
			return new DateTime(0L);
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public QualityStatus getPropertyQuality(String propertyName)
	{
		// Any failure, including a missing property, a refused read or an error while loading the
		// value, yields UNKNOWN, the same quality a defaulted value carries.
		try
		{
			return this.getProperty(propertyName).getQuality();
		}
		catch (Exception eGet)
		{
			return QualityStatus.UNKNOWN;
		}
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean hasProperty(String propertyName)
	{
		// Checks only the definition and applies no permission check; use hasPropertyAndIsVisible
		// where read access matters.
		return (getInstancePropertyDefinition(propertyName) != null);
	}

	@Override
	@BrilabexExtensionApiMethod(since={9,0})
	public boolean hasPropertyAndIsVisible(String propertyName) throws Exception
	{
		// Throws when the caller lacks read permission instead of returning false.
		this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);
		return (getInstancePropertyDefinition(propertyName) != null);
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public BaseTypes getPropertyType(String propertyName)
	{
		PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
		if (propertyDefinition != null)
		{
			return propertyDefinition.getBaseType();
		}
		else
		{
			// Unknown names map to NOTHING rather than null, so callers can compare the result
			// without a null check.
			return BaseTypes.NOTHING;
		}
	}
	
    public ThingProperty internalGetProperty(String propertyName)
    {
        return this.internalGetProperty(propertyName, null);
    }

    public ThingProperty internalGetProperty(String propertyName,  Map<String, VTQ> prefetchValues)
    {
    	return internalGetProperty(propertyName, prefetchValues, true);
    }
    
    // Builds a new property object on every call; callers get no shared instance to hold on to.
    public ThingProperty internalGetProperty(String propertyName,  Map<String, VTQ> prefetchValues, boolean setInCache)
    {
        ThingProperty thingProperty;
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null)
        {
            return null;
        }

        thingProperty = buildThingProperty(propertyDefinition);
        // Built-in metadata properties are returned without loading a value.
        if(!isBuiltInProperty(propertyName))
        {
            // A null prefetch map means the value is initialized without prefetched values.
            this.initializePropertyValue(thingProperty, prefetchValues, null);
        }
        return thingProperty;
    }
    
    // Skips both the permission check and value initialization; the returned property has only its
    // definition.
    public ThingProperty internalGetPropertyDirect(String propertyName)
    {
        ThingProperty thingProperty;
        PropertyDefinition propertyDefinition = getInstancePropertyDefinition(propertyName);
        if (propertyDefinition == null)
        {
            return null;
        }

        thingProperty = buildThingProperty(propertyDefinition);
        return thingProperty;
    }

	// Empty by default; subclasses may override it to refuse or prepare a read, and it is called
	// on every value read path in this class.
	@BrilabexExtensionApiMethod(since={6,6},canOverride=true)
	public void checkDemandRead(ThingProperty property) throws Exception
	{
	}

	public QueuedEvent rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean deferNotifications) throws Exception
	{
		// By default an incoming value does not force overwriting the current one.
		boolean forceOverwriteCurrentValue = false;
		return this.rawSetPropertyVTQ(property, value, deferNotifications, forceOverwriteCurrentValue);
	}

	/**
	 * Sets the property value without any-data-change event queuing.
	 * @return the first queued event, or null if none was queued
	 */
	public QueuedEvent rawSetPropertyVTQ(ThingProperty property, VTQ value, boolean deferNotifications, boolean forceOverwriteCurrentValue) throws Exception
	{
		// The false argument turns off any-data-change event queuing, as the method comment
		// states; only the first of the queued events is returned.
		List<QueuedEvent> queuedEvents = this.rawSetPropertyVTQ(property, value, deferNotifications, false, forceOverwriteCurrentValue);
		return queuedEvents.isEmpty() ? null : queuedEvents.get(0);
	}

}
