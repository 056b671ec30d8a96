package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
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
import com.brilabex.metadata.PropertyDefinition;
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
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.system.subsystems.alerts.anomalyalert.Anomaly;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyAlertTrainingStatistics;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyFactory;
import com.brilabex.system.subsystems.alerts.anomalyalert.AnomalyMonitor;
import com.brilabex.system.subsystems.alerts.anomalyalert.ThingWatcherId;
import com.brilabex.system.subsystems.alerts.data.AlertConstants;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import org.joda.time.DateTime;

@BrilabexPropertyDefinitions(properties = {
        @BrilabexPropertyDefinition( name = "name",
                description= "Thing name", baseType = "STRING", category= "Metadata",
                isLocalOnly = true,
                aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"} ),

        @BrilabexPropertyDefinition( name = "description", description= "Thing description",
                baseType = "STRING", category= "Metadata",
                isLocalOnly = true,
                aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"} ),

        @BrilabexPropertyDefinition( name = "thingTemplate", description= "Thing Template",
                baseType = "THINGTEMPLATENAME", category= "Metadata", 
                isLocalOnly = true,
                aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"} ),

        @BrilabexPropertyDefinition( name = "tags", description= "Thing Tags", 
                baseType = "TAGS", category= "Metadata", 
                isLocalOnly = true,
                aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"} ),
} )
@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition( name = "DataChange", description= "Data change event",
                dataShape ="DataChangeEvent", category = "Data",
                isInvocable = false, isPropertyEvent = true,
                isLocalOnly = true),
        @BrilabexEventDefinition( name = "HistoricalDataLogged", description= "Historical Data Logged event",
                dataShape ="HistoricalDataLoggedEvent", category = "Data",
                isInvocable = false, isPropertyEvent = true,
                isLocalOnly = true),
        @BrilabexEventDefinition( name = "AnyDataChange", description= "Data change event for any property",
                dataShape ="AnyDataChangeEvent",category = "Data",
                isInvocable = false,isPropertyEvent = false,
                isLocalOnly = true),
        @BrilabexEventDefinition( name = "ThingStart", description= "Thing start event",
                dataShape ="ThingStartEvent", category = "Lifecycle",
                isInvocable = false, isPropertyEvent = false,
                isLocalOnly = true, aspects = "auditCategoryKey:audit.AuditCategory.Lifecycle"),
        
        @BrilabexEventDefinition( name = "Alert", description= "Alert event",
                dataShape ="AlertEvent", category = "Alerts",
                isInvocable = false, isPropertyEvent = true,
                isLocalOnly = true),

        @BrilabexEventDefinition( name = "AlertReset", description= "Alert reset event",
                dataShape ="AlertEvent", category = "Alerts",
                isInvocable = false, isPropertyEvent = true,
                isLocalOnly = true),

        @BrilabexEventDefinition( name = "AlertAck", description= "Alert acknowledge event",
                dataShape ="AlertEvent", category = "Alerts",
                isInvocable = false, isPropertyEvent = true,
                isLocalOnly = true),

        @BrilabexEventDefinition( name = "AnyAlert", description= "Alert event for any property",
                dataShape ="AlertEvent",category = "Alerts",
                isInvocable = false,isPropertyEvent = false,
                isLocalOnly = true),

        @BrilabexEventDefinition( name = "AnyAlertReset", description= "Alert reset event for any property",
                dataShape ="AlertEvent",category = "Alerts",
                isInvocable = false,isPropertyEvent = false,
                isLocalOnly = true),
        @BrilabexEventDefinition( name = "AnyAlertAck", description= "Alert acknowledge event for any property",
                dataShape ="AlertEvent",category = "Alerts",
                isInvocable = false,isPropertyEvent = false,
                isLocalOnly = true),

        @BrilabexEventDefinition( name = "AnyAnomalyMonitorStatus", description= "Anomaly Monitor Status event for any property",
                dataShape ="AnyAnomalyMonitorStatusEvent",category = "Data",
                isInvocable = false,isPropertyEvent = false,
                isLocalOnly = true),
        @BrilabexEventDefinition( name = "AnomalyMonitorStatus", description= "Anomaly Monitor Status",
                dataShape ="AnomalyMonitorStatusEvent", category = "Data",
                isInvocable = false, isPropertyEvent = true,
                isLocalOnly = true),
})
@BrilabexHandlerDefinitions( handlers = {
        @BrilabexHandlerDefinition(name ="Script", description= "Script handler",
                isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler" ),
        
        @BrilabexHandlerDefinition(name ="Reflection", description= "Reflection handler",
                isUserDefinable = false, className="com.brilabex.handlers.ReflectionServiceHandler" ),
        
        @BrilabexHandlerDefinition(name ="Extension", description= "Extension handler",
                isUserDefinable = false, className="com.brilabex.handlers.ExtensionServiceHandler" ),
        
        @BrilabexHandlerDefinition(name ="Workflow", description= "Workflow handler",
                isUserDefinable = true, className="com.brilabex.handlers.WorkflowServiceHandler" )
        
        
})
@BrilabexServiceMappings(
        mappings = {
                @BrilabexServiceMapping(name ="PropertyHistory", description ="Mapped services for property history", 
                        listService="QueryPropertyHistory") })
@BrilabexExtensionApiClass( since = { 6,6 }, canExtendOrImplement = true)
public class Thing
extends RootEntity
implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider,
IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
		{


	// Events that fire per property. A dynamic subscription binds to a single property only when
	// its event is in this set. For other events, such as AnyDataChange or ThingStart, any
	// propertyName passed in is ignored.
	protected static final HashSet<String> PROPERTY_EVENTS = new HashSet<String>(
		Arrays.asList("DataChange", AlertConstants.ALERT_EVENT, AlertConstants.ALERTACK_EVENT, 
				AlertConstants.ALERTRESET_EVENT, "AnomalyMonitorStatus",
				"HistoricalDataLogged")
	);
	




	// Returns the watcher state of one alert. The result is an empty string when the alert is not
	// an Anomaly alert or when no Anomaly is registered for it.
	@BrilabexExtensionApiMethod(since={7,4})
	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAlertStatus", description="Get the Status of the given Alert",
	category="Alerts")
	@BrilabexServiceResult( name="result", description="Status of Alert", baseType="STRING")
	public String GetAlertStatus(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property,
			@BrilabexServiceParameter( name="alertName", description="Alert name", baseType="STRING") String alertName) throws Exception {
				// An alert missing from the effective configuration is reported as
				// STATUS_FORBIDDEN, not as not-found. GetAnomalyAlertTrainingStatisticsForAlert
				// behaves the same way.
				if (hasEffectiveAlertDefinition(property, alertName)) {
					AlertDefinition alertDef = getEffectiveAlertConfiguration().getAlertDefinition(property, alertName);
				String state = "";
			if (AlertTypes.AlertType.Anomaly.equals(alertDef.getAlertType())) {
	    	// Anomalies are keyed by thing name, property and alert name. Renaming any of the
	    	// three will not find an existing watcher.
	    	Anomaly anomaly = AnomalyFactory.get(new ThingWatcherId(this.getName(), property, alertName));
	    	if (anomaly != null) {
	    	    state = anomaly.getThingWatcherState();
	    	}
			}
			return state;
				} else {
				throw new InvalidRequestException("Alert [" + alertName + "] on property [" + property + "] does not exist", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN );
			}
		}



	@BrilabexExtensionApiMethod(since={7,4})
	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAlertStatuses", description="Get the Statuses of the given Alerts",
    category="Alerts")
	@BrilabexServiceResult( name="result", description="Status of all Alerts on this Thing", baseType="INFOTABLE", aspects={"dataShape:AlertStatus"})
		public InfoTable GetAlertStatuses() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AlertStatus" );
		// The monitor is looked up once here and shared by every property, so the helper does not
		// repeat the lookup on each call.
		AnomalyMonitor monitor = (AnomalyMonitor)AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor();
			// Covers every instance property. A property with no alerts adds no rows, so the table
			// may be empty.
			for (PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
			getAlertStatusesForProperty(it, monitor, propertyDefinition.getName());
			}
		return it;
		}



	@BrilabexExtensionApiMethod(since={7,4})
	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAlertStatusesForProperty", description="Get the Statuses of the given Alerts",
      category="Alerts", aspects={"dataShape:AlertStatus"})
	@BrilabexServiceResult( name="result", description="Status of all Alerts on the Property", baseType="INFOTABLE")
		public InfoTable GetAlertStatusesForProperty(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property) throws Exception {
		// A blank property name is rejected with STATUS_NOT_FOUND before any table is built.
		if (StringUtilities.isBlank(property)) {
		throw new com.brilabex.common.exceptions.InvalidRequestException("No Property Name Provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AlertStatus" );
		// Passing null makes the helper look up the monitor itself.
		getAlertStatusesForProperty(it, null, property);
		return it;
	}



	// Appends one row per alert defined on the property, with columns property, alert and status.
	// The status is empty unless the alert is an Anomaly alert with a registered watcher. A
	// property with no alert collection adds nothing.
	private void getAlertStatusesForProperty(InfoTable it, AnomalyMonitor monitor, String property) {
		if (monitor == null) {
		monitor = (AnomalyMonitor)AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor();
		}
 		AlertDefinitionCollection alerts = getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(property);
		if (alerts != null) {
		for (Map.Entry<String, AlertDefinition> alertConfig : alerts.entrySet()) {
		String alertName = alertConfig.getValue().getName();
		String state = "";
			// Only Anomaly alerts have a watcher state. All other alert types still get a row,
			// with an empty status.
			if (AlertTypes.AlertType.Anomaly.equals(alertConfig.getValue().getAlertType())) {
		 	Anomaly anom = AnomalyFactory.get(new ThingWatcherId(getName(), property, alertName));
			if (anom != null) {
		state = anom.getThingWatcherState();
	}
	}
	ValueCollection vc = new ValueCollection();
	vc.put("property", new StringPrimitive(property) );
	vc.put("alert", new StringPrimitive(alertName) );
	vc.put("status", new StringPrimitive(state) );
	it.addRow(vc);
	}
	}
	}




  	@BrilabexExtensionApiMethod(since={8,0})
  	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAnomalyAlertTrainingStatisticsForAlert", description="Get Training Statistics for given Alert",
    category="Alerts")
  	@BrilabexServiceResult( name="result", description="Anomaly Alert Training Statistics for given Alert", baseType="INFOTABLE", aspects={"dataShape:AnomalyAlertTrainingStatistics"})
	public InfoTable GetAnomalyAlertTrainingStatisticsForAlert(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property,
		  @BrilabexServiceParameter( name="alertName", description="Alert name", baseType="STRING") String alertName) throws Exception {
  		// A non-Anomaly alert that exists returns an empty table rather than an error.
  		if (hasEffectiveAlertDefinition(property, alertName)) {
  			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AnomalyAlertTrainingStatistics" );
  			AlertDefinition alertDef = getEffectiveAlertConfiguration().getAlertDefinition(property, alertName);
  			if (AlertTypes.AlertType.Anomaly.equals(alertDef.getAlertType())) {
  				it.addRow(getAnomalyAlertTrainingStatisticsForAlert(alertName, property));
  			}
  			return it;
  		} else {
  			throw new InvalidRequestException("Alert [" + alertName + "] on property [" + property + "] does not exist", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN );
  		}
  	}



  	@BrilabexExtensionApiMethod(since={8,0})
  	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAllAnomalyAlertTrainingStatistics", description="Get All AnomalyAlert Training Statistics on this Thing",
    category="Alerts")
  	@BrilabexServiceResult( name="result", description="AnomalyAlert Training Statistics on this Thing", baseType="INFOTABLE", aspects={"dataShape:AnomalyAlertTrainingStatistics"})
  	public InfoTable GetAllAnomalyAlertTrainingStatistics() throws Exception {
  		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AnomalyAlertTrainingStatistics" );
  		// Gathers statistics for every instance property. Properties without Anomaly alerts add no
  		// rows.
  		for (PropertyDefinition propertyDefinition : this.getInstancePropertyDefinitions().values()) {
  			getAnomalyAlertTrainingStatisticsForProperty(it, propertyDefinition.getName());
  		}
  		return it;
  	}





  	@BrilabexExtensionApiMethod(since={8,0})
  	@BrilabexServiceDefinition( isLocalOnly = true, name="GetAnomalyAlertTrainingStatisticsForProperty", description="Get AnomalyAlert Training Statistics for given Property",
    category="Alerts")
  	@BrilabexServiceResult( name="result", description="Training Statistics of all AnomalyAlerts on the Property", baseType="INFOTABLE", aspects={"dataShape:AnomalyAlertTrainingStatistics"})

  	public InfoTable GetAnomalyAlertTrainingStatisticsForProperty(@BrilabexServiceParameter( name="property", description="Property name", baseType="STRING") String property) throws Exception {
  		// A blank property name is rejected with STATUS_NOT_FOUND, as in
  		// GetAlertStatusesForProperty.
  		if (StringUtilities.isBlank(property)) {
  			throw new com.brilabex.common.exceptions.InvalidRequestException("No Property Name Provided", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
  		}
  		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape( "AnomalyAlertTrainingStatistics" );
  		getAnomalyAlertTrainingStatisticsForProperty(it, property);
  		return it;
  	}



  	// Adds a row only for Anomaly alerts. Other alert types on the property are skipped silently.
  	private void getAnomalyAlertTrainingStatisticsForProperty(InfoTable it, String propertyName) throws Exception {
  		AlertDefinitionCollection alerts = getEffectiveAlertConfiguration().getAlertDefinitionsForProperty(propertyName);
  		if (alerts != null) {
  			for (Map.Entry<String, AlertDefinition> alertConfig : alerts.entrySet()) {
  				AlertDefinition alertDefinition = alertConfig.getValue();
  				if (AlertTypes.AlertType.Anomaly.equals(alertDefinition.getAlertType())) {
  					it.addRow(getAnomalyAlertTrainingStatisticsForAlert(alertDefinition.getName(), propertyName));
  				}
  			}
  		}
  	}



  	// Builds one statistics row for an alert. The result is null when the alert subsystem has no
  	// anomaly monitor. Each statistic is added only when it is non-null, so columns may be unset
  	// in the row.
  	private ValueCollection getAnomalyAlertTrainingStatisticsForAlert(String alertName, String propertyName) throws Exception {
  		ValueCollection vc = null;
  		AnomalyMonitor monitor = (AnomalyMonitor)AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitor();
  		if (monitor != null) {
  			vc = new ValueCollection();
  			// Statistics are looked up by thing name, property and alert name, the same key used
  			// for Anomaly watchers.
  			AnomalyAlertTrainingStatistics trainingStatistics = monitor.getTrainingStatistics(this.getName(), propertyName, alertName);
  			vc.put("property", new StringPrimitive(propertyName) );
  			vc.put("alert", new StringPrimitive(alertName) );
  			DateTime startTime = trainingStatistics.getTrainingDataCollectionStartTime();
  			// A missing start or stop time leaves that column unset rather than storing a null
  			// datetime.
  			if(startTime != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_TRAINING_STARTTIME, new DatetimePrimitive(startTime));
  			}
  			DateTime stopTime = trainingStatistics.getTrainingDataCollectionStopTime();
  			if (stopTime != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_TRAINING_STOPTTIME, new DatetimePrimitive(stopTime));
  			}
  			// Cycle counts and correlation are boxed Doubles, where null means not available. They
  			// are added only when present.
  			Double trainingCycles = trainingStatistics.getNumberOfTrainingCycles();
  			if (trainingCycles != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_TRAINING_CYCLES, new NumberPrimitive(trainingCycles));
  			}  
  			Double validationCycles = trainingStatistics.getNumberOfValidationCycles();
  			if (validationCycles != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_VALIDATION_CYCLES, new NumberPrimitive(validationCycles));
  			}  
  			Double pearsons = trainingStatistics.getPearsonsCorrelation();
  			if (pearsons != null) {
  				vc.put(AlertConstants.ANOMALY_ALERT_PEARSONS_CORRELATION, new NumberPrimitive(pearsons));
  			}  
  			String watcherStatus = trainingStatistics.getWatcherStatus();		
  			if (watcherStatus != null) {
  				vc.put(AlertConstants.WATCHER_STATUS, new StringPrimitive(watcherStatus));
  			}	
  		}
  		return vc;
  	}







  	// Subscribes a service of this thing to an event on this thing or on another one. Every check
  	// runs before anything is stored, so a failed check leaves no subscription behind.
  	@BrilabexExtensionApiMethod(since={6,6})
  	@BrilabexServiceDefinition( isLocalOnly = true,
  	name="AddDynamicSubscription",
    description="Add a dynamic subscription",
    category="Subscriptions")
  	public void AddDynamicSubscription(
  			@BrilabexServiceParameter(
  			name="thingName", description="Thing name", baseType="THINGNAME") String thingName,
  			@BrilabexServiceParameter(
  			name="eventName", description="Event name", baseType="STRING") String eventName,
  			@BrilabexServiceParameter(
  			name="propertyName", description="Property name", baseType="STRING") String propertyName,
  			@BrilabexServiceParameter(
  			name="serviceName", description="Local service name", baseType="STRING") String serviceName) throws Exception {
  		Subscription subscription = new Subscription();
  		// The subscription is enabled at once and owned by this thing, even when its source is
  		// another thing.
  		subscription.setEnabled(true);
  		subscription.setOwner(new EntityReference(this));
  		Thing thing = this;
  		// An empty thingName, or this thing's own name, means subscribing to this thing's own
  		// events. Only a different name triggers the lookup and the visibility check.
  		if (StringUtilities.isNonEmpty(thingName) && !thingName.equals(this.getName())) {
  			thing = ThingUtilities.findThingDirect(thingName);
  			// An unknown source thing is a BAD_REQUEST, not a not-found.
  			if (thing == null) {
  				throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Thing [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
  			}  			
  			// The caller must have Visibility permission on the other thing. This check runs in
  			// the caller's security context, not as this thing.
  			thing.checkVisibilityAuthorization(PermissionTypes.Visibility, ThreadLocalContext.getSecurityContext(), true);
  		} else {
  			// Replaced so that the subscription source is never empty.
  			thingName = this.getName();
  		}
  		subscription.setSource(thingName);
  		// The property is checked against the source thing, not this thing. It is validated and
  		// recorded only for property events. For other events, or when propertyName is empty, the
  		// subscription covers the whole event.
  		if (PROPERTY_EVENTS.contains(eventName) && StringUtilities.isNonEmpty(propertyName)) {
  			if (!thing.hasPropertyDefinition(propertyName)) {
    				throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Property [" + propertyName + "] on [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
    			}		
    			subscription.setSourceProperty(propertyName);
    		}
    		// The event must exist on the source thing. A property event named with an empty
    		// propertyName passes here and subscribes without a property.
    		if (!thing.hasEventDefinition(eventName)) {
    			throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Event [" + eventName + "] on [" + thingName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
    		}	
    		subscription.setEventName(eventName);
    		// The handling service must exist on this thing, the owner, because that is where it
    		// is invoked.
    		if (!hasServiceDefinition(serviceName)) {
    			throw new InvalidRequestException("Validation Failure: Attempting A Dynamic Subscription To An Invalid Service [" + serviceName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST );
    		}	
    		addDynamicSubscriptionToStore(subscription, serviceName);
    	}
    
    
    
    	// Checks for an existing dynamic subscription with the same four arguments. Nothing is
    	// validated here, so an unknown thing or event simply gives no match.
    	@BrilabexExtensionApiMethod(since={8,5})
    	@BrilabexServiceDefinition( isLocalOnly = true,
    	  	name="IsDynamicSubscriptionCreated",
    	    description="Returns true if given dynamic subscription is present",
    	    category="Subscriptions")
    	@BrilabexServiceResult (
	              name = "result",
	              description = "True/false based on if given dynamic subscription exist or not",
	              baseType = "BOOLEAN"
	           )  	          
    	public boolean IsDynamicSubscriptionCreated(@BrilabexServiceParameter(name = "thingName", description = "Thing name", baseType = "THINGNAME") String thingName,
    			@BrilabexServiceParameter( name = "eventName", description = "Event name", baseType = "STRING") String eventName,
    			@BrilabexServiceParameter( name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
    			@BrilabexServiceParameter( name = "serviceName", description = "Local service name", baseType = "STRING") String serviceName) throws Exception {
    		return isDynamicSubscriptionCreated(thingName, eventName, propertyName, serviceName);
    	}

    
}
