package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingUtilities;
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
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.collections.ThingPropertyCollection;
import com.brilabex.things.events.QueuedEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.Property;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;

/**
 * Base class for all things
 */
@BrilabexPropertyDefinitions(properties = {
    @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
    @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})})
@BrilabexEventDefinitions(events = {
    @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = {"auditCategoryKey:audit.AuditCategory.Lifecycle"}),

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
@BrilabexExtensionApiClass(since={6,6},canExtendOrImplement=true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

  public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
 
  
  /**
   * Sets a Set of properties for this Thing
   *
   * @param pendingWrites - Properties to set
   */
  @Override
  public void forcePropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
    // Every named property is checked for PropertyWrite before any value is written, so one denied
    // property fails the whole call with nothing changed.
    if (pendingWrites.size() > 0) {
      for (String propName : pendingWrites.keySet()) {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
      }
    }
    boolean forceOverwriteCurrentValue = false;

    // Values are written one at a time in list order. An exception part way through leaves the
    // earlier values already written.
    for (String propertyName : pendingWrites.keySet()) {
      for (VTQ value : pendingWrites.get(propertyName)) {
        // A forced write skips the read-only check (bypassReadOnly true) and passes withUpdate
        // false. Preprocessing and bindings still run because rawSet is false.
        this.setPropertyVTQ(propertyName, value, false, false, true, false, forceOverwriteCurrentValue);
      }
    }
  }

  /**
   * Set property VTQ's
   */
  private QueuedEvent setPropertyVTQs(List<Property> propertyValues, Map<String, PropertyDefinition> propMap, boolean withUpdate, boolean deferNotifications, boolean bypassReadOnly, boolean rawSet, boolean forceOverwriteCurrentValue) throws Exception {
    // Only the event from the last value written locally is returned. Events from earlier values
    // are overwritten, and bound writes never set this.
    QueuedEvent dataChangeEvent = null;

    if (isRunning()) {
      Map<String, LocalPropertyBinding> cachedPropertyBindings = new HashMap<String, LocalPropertyBinding>();
      // Before we start setting values, make sure we can set them, so we don't 
      // make any changes in case we get an authorization error or
      // cannot write one of the property values..
      for (PropertyDefinition propertyDefinition : propMap.values()) {
        String propertyName = propertyDefinition.getName();
        // This rejects the built-in properties declared on this class: name, description,
        // thingTemplate and tags.
        if (isBuiltInProperty(propertyName)) {
          throw new InvalidRequestException("Built-In Properties Are Not Writeable", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }

        this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), false);
        this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), true);

        // check if readonly and that readonly should be bypassed
        if (propertyDefinition.isReadOnly() && !bypassReadOnly) {
            throw new InvalidRequestException("Property [" + propertyName + "] in ["+this.getName()+"] is read only", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // The binding found during validation is cached and reused by the write loop, so both
        // passes act on the same binding.
        LocalPropertyBinding propertyBinding = PropertyBindingManager.getInstance().getPropertyBinding(this.getEntityReference(), propertyName);
        cachedPropertyBindings.put(propertyName, propertyBinding);
      }

      //if we need to order the batch of properties by time, lets do it here
      if(PlatformSettings.getInstance().isOrderBatches())
      {
        // This sorts the caller's list in place, oldest time first. List.sort is stable, so values
        // with equal times keep their given order.
        propertyValues.sort((Property a, Property b) -> a.getTime().compareTo(b.getTime()));
      }
      
      // Set the properties that we validated.
      for (Property propertyValue : propertyValues) {
        // Ensure requested Thing is running
        if (!isRunning()) {
          String message = "Attempt To Write Properties Failed - Thing Not Running";
          LogUtilities.logInstanceError(this.getName(), _logger, message);
          throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
        }

        String propertyName = propertyValue.getPropertyDefinition().getName();
        // The write target is a fresh ThingProperty built from the definition, not the Thing's
        // stored property instance.
        ThingProperty property = new ThingProperty();
        // Initialize the property with its definition metadata
        property.setPropertyDefinition(propertyValue.getPropertyDefinition());
        initializePropertyValue(property, null, null, true);
        if (property.getValue() == null) {
          // If the default initialization was marked transient and was dropped, the value will be null here
          // so we'll still need to use the default again.
          if (!propertyValue.getPropertyDefinition().isPersistent()) {
            this.initializePropertyWithDefaults(property);
          }
        }

        // Preprocessing runs on every value before the binding branch, so it also sees values that
        // are forwarded to a bound thing.
        if (!rawSet) {
          preprocessSetPropertyVTQ(property, propertyValue, withUpdate);
        }

        LocalPropertyBinding propertyBinding = cachedPropertyBindings.get(propertyName);
        if (!rawSet && propertyBinding != null) {
          Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
          if (boundThing != null) {
            // The bound thing gets a copy, so changing it for the password case never touches the
            // caller's value.
            VTQ newValue = propertyValue.clone();

            if (this.validateBaseTypeIsPasswordPrimitive(newValue)) {
              // Pass password values on to the bound thing as their encrypted string form
              StringPrimitive newValuePrimitive = new StringPrimitive(((PasswordPrimitive) newValue.getValue()).getEncryptedValue());
              newValue = newValue.clone();
              newValue.setValue(newValuePrimitive);
            }
            // The bound write always uses withUpdate true and deferNotifications false, whatever
            // the caller asked for. This Thing's own value is not set here.
            boundThing.setPropertyVTQ(propertyBinding.getSourceName(), newValue, true, false, bypassReadOnly, rawSet, forceOverwriteCurrentValue);
          } else {
            String message = "Thing [" + propertyBinding.getSourceThingName() + "] for bound property [" + propertyName + "] in " + this.getName() + " does not exist";
            _logger.error(message);
            throw new Exception(message);
          }
        } else {
          dataChangeEvent = internalSetPropertyVTQ(property, propertyValue, withUpdate, deferNotifications, forceOverwriteCurrentValue);
        }
      }
      return dataChangeEvent;
    } else {
      String message = "Attempt To Write Properties Failed - Thing Not Running";
      LogUtilities.logInstanceError(this.getName(), _logger, message);
      throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
  }
  
  
  /*
   * Writes every value of each VTQList in pendingWrites, one at a time.
   */
  @Override
  public void setPropertiesVTQ(HashMap<String, VTQList> pendingWrites) throws Exception {
    // Every named property is checked for PropertyWrite before any value is written, so one denied
    // property fails the whole call with nothing changed.
    if (pendingWrites.size() > 0) {
      for (String propName : pendingWrites.keySet()) {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, ThreadLocalContext.getSecurityContext(), false);
      }
    }
    boolean forceOverwriteCurrentValue = false;

    for (String propertyName : pendingWrites.keySet()) {
      for (VTQ value : pendingWrites.get(propertyName)) {
        // This is a normal write: withUpdate is on and read-only properties are rejected. Values
        // are written in list order, so a failure leaves earlier ones applied.
        this.setPropertyVTQ(propertyName, value, true, false, false, false, forceOverwriteCurrentValue);
      }
    }
  }

  @Override
  @BrilabexExtensionApiMethod(since={6,6})
  public void setPropertyValue(String propertyName, IPrimitiveType newValue) throws Exception {

    boolean forceOverwriteCurrentValue = false;
    // This honours read-only, runs preprocessing and bindings, and returns no event.
    this.setPropertyVTQ(propertyName, new VTQ(newValue), true, false, false, false, forceOverwriteCurrentValue);
  }

  @BrilabexExtensionApiMethod(since={6,6})
  public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate) throws Exception {
    boolean forceOverwriteCurrentValue = false;
    // Read-only is always enforced here, and notifications are not deferred.
    return this.setPropertyVTQ(propertyName, newValue, withUpdate, false, false, false, forceOverwriteCurrentValue);
  }
  
  // Writes with update enabled.
  @BrilabexExtensionApiMethod(since={6,6})
  public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean deferNotifications, boolean bypassReadOnly, boolean bypassHooksAndBindings) throws Exception {
    boolean forceOverwriteCurrentValue = false;
    return this.setPropertyVTQ(propertyName, newValue, true, deferNotifications, bypassReadOnly, bypassHooksAndBindings, forceOverwriteCurrentValue);
  }

  public QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean deferNotifications, boolean bypassReadOnly, boolean bypassHooksAndBindings, boolean forceOverwriteCurrentValue) throws Exception {
    // This differs from the private overload only in having no withUpdate argument, which is fixed
    // to true. Adding a boolean parameter to either one would make calls resolve to the other.
    return this.setPropertyVTQ(propertyName, newValue, true, deferNotifications, bypassReadOnly, bypassHooksAndBindings, forceOverwriteCurrentValue);
  }

  private QueuedEvent setPropertyVTQ(String propertyName, VTQ newValue, boolean withUpdate, boolean deferNotifications, boolean bypassReadOnly, boolean rawSet, boolean forceOverwriteCurrentValue) throws Exception {
    QueuedEvent dataChangeEvent = null;

    if (isRunning()) {
      // Checks run in this order: property exists (404), write permission, preprocessing, then
      // read-only (406). Preprocessing therefore runs even for a write that is then rejected as
      // read-only.
      ThingProperty property = getProperty(propertyName);
      if (property == null) {
        throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }

      this.checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(), true);

      if (!rawSet) {
        preprocessSetPropertyVTQ(property, newValue, withUpdate);
      }

      // check if readonly
      if (property.getPropertyDefinition().isReadOnly() && !bypassReadOnly) {
          throw new InvalidRequestException("Property [" + propertyName + "] in ["+this.getName()+"] is read only", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
      }
      
      // A bound property forwards the write to its source property and returns null. If the source
      // is also bound, the forward repeats down the chain.
      LocalPropertyBinding propertyBinding = PropertyBindingManager.getInstance().getPropertyBinding(this.getEntityReference(), propertyName);
      if (!rawSet && propertyBinding != null) {
        Thing boundThing = ThingUtilities.findThingDirect(propertyBinding.getSourceThingName());
        // A binding to a thing that cannot be found is an error, not a local write.
        if (boundThing == null) {
          String message = "Thing [" + propertyBinding.getSourceThingName() + "] for bound property [" + propertyName + "] in " + this.getName() + " does not exist";
          _logger.error(message);
          throw new Exception(message);
        }

        // Pass password values on to the bound thing as their encrypted string form
        if (this.validateBaseTypeIsPasswordPrimitive(newValue)) {
            // The bound thing receives the encrypted string form, not the PasswordPrimitive.
            // setValue is applied to the clone, so the caller's VTQ keeps its password value.
            StringPrimitive newValuePrimitive = new StringPrimitive(((PasswordPrimitive) newValue.getValue()).getEncryptedValue());
            newValue = newValue.clone();
            newValue.setValue(newValuePrimitive);
        }
        boundThing.setPropertyVTQ(propertyBinding.getSourceName(), newValue, true, false, bypassReadOnly, rawSet, forceOverwriteCurrentValue);
      } else {
        dataChangeEvent = internalSetPropertyVTQ(property, newValue, withUpdate, deferNotifications, forceOverwriteCurrentValue);
      }
      return dataChangeEvent;
    } else {
      String message = "Attempt To Write Property [" + propertyName + "] Failed - Thing Not Running";
      LogUtilities.logInstanceError(this.getName(), _logger, message);
      throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }
  }

  /**
   * Convenience Method for validating if the VTQ primitive Has a base type of BaseTypes.PASSWORD
   */
  private final boolean validateBaseTypeIsPasswordPrimitive(VTQ vtq) {
    // This returns false for a null VTQ, a null value or a null base type, so callers need no null
    // checks of their own.
    if (vtq != null && vtq.getValue() != null && vtq.getValue().getBaseType() != null && BaseTypes.PASSWORD.equals(vtq.getValue().getBaseType())) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns a ValueCollection with all local property values
   *
   * @return A ValueCollection with all local property values
   */
  @BrilabexExtensionApiMethod(since={6,6})
  public ValueCollection getPropertyValues() throws Exception {
    ValueCollection values = new ValueCollection();
    ThingPropertyCollection thingPropertyCollection = this.getProperties();

    ThingProperty property = null;
    // Properties the caller may not read are left out silently. Any other InvalidRequestException,
    // such as a demand-read failure, aborts the whole read.
    Iterator<String> it = thingPropertyCollection.keySet().iterator();
    while (it.hasNext()) {
      String name = it.next();
      try {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), true);
        property = (ThingProperty) thingPropertyCollection.get(name);
        checkDemandRead(property);
        // This returns a clone, so callers can change the result without changing the stored
        // value.
        values.put(name, property.getValue().clone());
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    return values;
  }

  /**
   * Returns a ValueCollection with select local property values
   *
   * @param propertyNames collection containing the names of all properties to be included
   * @return A ValueCollection with selected local property values
   */
  public ValueCollection getPropertyValues(Collection<String> propertyNames) throws Exception {
    // A null collection means all properties. An empty collection gives an empty result.
    if(propertyNames == null) {
      return getPropertyValues();
    }
    // Names are de-duplicated only for the cache prefetch. The loop below walks the original
    // collection, so a repeated name is read twice into the same key.
    Set<String> props = new HashSet<String>(propertyNames);
    Map<String,VTQ> propCacheValues = getPropertyValuesInCache(props);
    return getPropertyValuesWithPrefetch(propertyNames, propCacheValues);
  }

  /**
   * Returns a ValueCollection with select local property values
   *
   * @param propertyNames collection containing the names of all properties to be included
   * @param prefetchValues A map of property values that have been prefetched.
   * @return A ValueCollection with selected local property values
   */
  public ValueCollection getPropertyValuesWithPrefetch(Collection<String> propertyNames, Map<String,VTQ> prefetchValues) throws Exception {
    if(propertyNames == null) {
      return getPropertyValues();
    }
    ValueCollection values = new ValueCollection();
    for (String propName : propertyNames){
      try {
        // Unknown names are skipped without error here. The InfoTable variant throws 404 for them
        // instead.
        ThingProperty prop = getProperty(propName, prefetchValues);
        if(prop != null) {
          this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propName, ThreadLocalContext.getSecurityContext(), true);
          checkDemandRead(prop);
          values.put(propName, prop.getValue().clone());
        }
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    return values;
  }

  public InfoTable getNamedPropertyValuesAsInfoTable(HashSet<String> names) throws Exception {
    Map<String, VTQ> prefetchValues = getPropertyValuesInCache(names);
    return getNamedPropertyValuesAsInfoTableWithPrefetch(names, prefetchValues);
  }

  public InfoTable getNamedPropertyValuesAsInfoTableWithPrefetch(Set<String> names, Map<String, VTQ> prefetchValues) throws Exception {
    InfoTable it = new InfoTable();
    ValueCollection values = new ValueCollection();
    // A field is added only after all checks pass, so the field list and the row stay paired.
    // Unauthorized properties are missing from both.
    for (String propertyName : names){
      try {
        ThingProperty prop = getProperty(propertyName, prefetchValues);
        if(prop != null) {
          this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, ThreadLocalContext.getSecurityContext(), false);
          checkDemandRead(prop);
          it.addField(prop.getPropertyDefinition());
          values.put(propertyName, prop.getValue().clone());
        } else {
          // This NOT_FOUND is rethrown by the catch below because only UNAUTHORIZED is swallowed.
          // One unknown name fails the whole call.
          throw new InvalidRequestException("Property [" + propertyName + "] not found in [" + this.getName() + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    // There is always exactly one row, even when no property could be read. In that case it is a
    // row with no fields.
    it.addRow(values);
    return it;
  }

  /**
   * Returns the local property values as an InfoTable
   *
   * @return the local property values as an InfoTable
   */
  @Override
  @BrilabexExtensionApiMethod(since={6,6})
  public InfoTable getPropertyValuesAsInfoTable() throws Exception {
    InfoTable it = new InfoTable();
    ValueCollection values = new ValueCollection();
    ThingPropertyCollection thingPropertyCollection = this.getProperties();

    // Every property is included except those the caller may not read. Fields are added only after
    // the checks pass, so each field has a value in the single row.
    Iterator<String> it2 = thingPropertyCollection.keySet().iterator();
    while (it2.hasNext()) {
      String name = it2.next();
      ThingProperty property = (ThingProperty) thingPropertyCollection.get(name);
      try {
        this.checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), false);
        checkDemandRead(property);
        it.addField(property.getPropertyDefinition());
        values.put(name, property.getValue().clone());
      } catch (InvalidRequestException ex) {
        if (ex.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED) {
          throw ex;
        }
      }
    }
    it.addRow(values);
    return it;
  }

}
