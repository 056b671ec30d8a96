package com.brilabex.things;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.common.FlattenInfoTableUtility;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.bindings.IBindingTarget;
import com.brilabex.things.bindings.IncomingLocalPropertyBinding;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.valuestreams.IValueStream;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = {"isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"})
})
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
@BrilabexServiceMappings(mappings = { @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory") })
@BrilabexExtensionApiClass(since = {6, 6}, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

	// Static Variables
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
	// A single static cache shared by all things. Entries are keyed by thing name plus property
	// name, so two things with the same name would share entries.
	private static PropertyValueCache _propertyValueCache;

	// Instance Variables
	private Map<String, VTQ> _localPropertyValues = new LinkedHashMap<>(1);

	/**
	 * Depth-first traversal of this thing, its implemented ThingShapes and its ThingTemplate. Shapes and the template are reached
	 * through EntityReferences.
	 */
	@Override
	public com.brilabex.entities.utils.VisitResult walkHierarchy(IEntityNodeVisitor visitor, boolean skipEntity, boolean skipLeafEntities) throws Exception {
		if (visitor == null) {
			throw new IllegalArgumentException("visitor cannot be null");
		}

		// Copied so that a SkipLeafEntities answer from the visitor can widen the skip without
		// changing the caller's flag.
		boolean skipLeafs = skipLeafEntities;

		if (!skipEntity) {
			VisitResult result = visitor.visitEntity(this);

			// SkipLeafEntities suppresses only the walk over the implemented shapes. The template
			// below is still visited.
			if (result == VisitResult.SkipLeafEntities) {
				skipLeafs = true;
			} else if (result == VisitResult.Terminate) {
				return result;
			}
		}

		if (!skipLeafs) {
			for (EntityReference shapeRef : this.getImplementedThingShapes()) {
				// The pre-visit answer for each shape becomes that shape's skipEntity /
				// skipLeafEntities flags for its own walk.
				VisitResult result = visitor.preVisitEntity(shapeRef);

				if (result == VisitResult.Terminate) {
					return result;
				}

				IHierarchicalEntity shape = (IHierarchicalEntity) shapeRef.getReferenceDirect();

				// A reference that no longer resolves is passed over, and the loop goes on with
				// the next shape.
				if (shape != null) {
					// result now holds the sub-walk's outcome. Only Terminate ends this walk; any
					// other value lets it continue.
					result = shape.walkHierarchy(visitor, result == VisitResult.SkipEntity, result == VisitResult.SkipLeafEntities);
				}

				if (result == VisitResult.Terminate) {
					return result;
				}
			}
		}

		// The template is walked after all shapes, and it is walked even when the shapes were
		// skipped.
		String templateName = this.getThingTemplateName();

		if (templateName != null) {
			EntityReference templateRef = new EntityReference(templateName, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
			VisitResult result = visitor.preVisitEntity(templateRef);

			if (result == VisitResult.Terminate) {
				return result;
			}

			IHierarchicalEntity template = (IHierarchicalEntity) templateRef.getReferenceDirect();

			if (template != null) {
				result = template.walkHierarchy(visitor, result == VisitResult.SkipEntity, result == VisitResult.SkipLeafEntities);
			}

			if (result == VisitResult.Terminate) {
				return result;
			}
		}

		// Returned whenever nothing answered Terminate, including when parts were skipped.
		return VisitResult.Continue;
	}

	/**
	 * Given query parameters, queries the stream entries for a set of properties or a single property.
	 * 
	 * @param maxItems
	 *            maximum # of items allowed to query
	 * @param propertyDefinitions
	 *            collection of the property definitions to query stream entries for
	 * @param startDate
	 *            start date for query
	 * @param endDate
	 *            end date for the query
	 * @param oldestFirst
	 *            orders ascending by date, defaults to false when null
	 * @param query
	 *            a query that contains filters to the property history request
	 * @param forceType
	 *            forces incoming values into given BaseType, may be null
	 * @param multiProperty
	 *            whether to query all given properties or only the first one
	 * @return InfoTable with query results
	 * @throws Exception
	 */
	private InfoTable doQueryPropertyHistory(Double maxItems, PropertyDefinitionCollection propertyDefinitions, DateTime startDate,
			DateTime endDate, Boolean oldestFirst, JSONObject query, BaseTypes forceType, boolean multiProperty) throws Exception {

		IValueStream valueStreamThing = getValueStream();

		// A disabled value stream is rejected with 400 before any query runs.
		if (!valueStreamThing.isEnabled()) {
			throw new InvalidRequestException("The Value Stream [" + getName() + "] is not enabled", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// With no ordering given, results come newest first.
		if (oldestFirst == null) {
			oldestFirst = false;
		}

		String thingName = this.getName();

		return this.doQueryPropertyHistoryLocal(oldestFirst, maxItems, thingName, propertyDefinitions, startDate, endDate, query, forceType, multiProperty);
	}

	private InfoTable doQueryPropertyHistoryLocal(boolean oldestFirst, Double maxItems, String thingName,
			PropertyDefinitionCollection propertyDefinitions, DateTime startDate, DateTime endDate, JSONObject query, BaseTypes forceType,
			boolean multiProperty) throws Exception {

		InfoTable result;
		if (!multiProperty) {
			// In single-property mode only the first name is queried. Any further definitions are
			// ignored.
			String propertyName = propertyDefinitions.getNames().get(0);
			// Without an explicit type, values are read as the property's own base type.
			if (forceType == null) {
				forceType = propertyDefinitions.get(propertyName).getBaseType();
			}
			result = this.getValueStream().queryStreamEntries(maxItems, thingName, propertyName, startDate, endDate, oldestFirst, query, forceType);
		} else {

			// With no properties, an empty multi-property table comes back without querying the
			// stream.
			if (propertyDefinitions.isEmpty()) {
				return FlattenInfoTableUtility.buildEmptyMultipropertyResultInfoTable(propertyDefinitions);
			}
			// The multi-property path takes no forceType; each property keeps its definition's
			// type.
			result = this.getValueStream().queryMultiPropertyStreamEntries(maxItems, thingName, propertyDefinitions, startDate, endDate,
					oldestFirst, query);
		}
		return result;
	}

	/**
	 * Switches the current thread to the SuperUser security context if the calling user is not an administrative account. This method
	 * should be paired with resetUserSecurityContext()
	 *
	 * @return the security context that was current before the call
	 */

	SecurityContext changeUserSecurityContextToSuperUser() {
		// The returned context must be handed to resetUserSecurityContext, so that both calls see
		// the same isAdministrativeAccount answer.
		SecurityContext userSecurityContext = ThreadLocalContext.getSecurityContext();
		// Administrative callers keep their own context, and nothing is swapped.
		if (!userSecurityContext.isAdministrativeAccount()) {
			ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		}
		return userSecurityContext;

	}

	void resetUserSecurityContext(SecurityContext userSecurityContext) {
		// This only clears the context when the swap actually happened. After it runs, the thread
		// has no context set, rather than the saved one.
		if (!userSecurityContext.isAdministrativeAccount()) {
			ThreadLocalContext.clearSecurityContext();
		}
	}

	/**
	 * Creates a collection of property definitions for query based on a single property name.
	 *
	 * @param propertyName
	 *            name of the property
	 * @return the created property collection for the query service
	 * @throws Exception
	 */
	PropertyDefinitionCollection getQueryPropertyDefinitionCollection(String propertyName) throws Exception {
		// The single name is wrapped as a one-row table with a "name" field. That way it goes
		// through the same lookup and read check as the table overload.
		InfoTable propertyNames = new InfoTable();
		try {
			ValueCollection propertyNameRow = new ValueCollection();
			propertyNameRow.SetStringValue("name", propertyName);
			propertyNames.addRow(propertyNameRow);
		} catch (Exception e) {
			// A failure to build the row is reported as 500, not as a bad request.
			throw new InvalidRequestException("Could not add [" + propertyName + "] to info table of property names",
					RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, e);
		}
		return getQueryPropertyDefinitionCollection(propertyNames);
	}

	/**
	 * Creates a collection of property definitions for query based on a list of property names as an InfoTable.
	 *
	 * @param propertyNames
	 *            InfoTable with a "name" field of property names
	 * @return the created property collection for the query service
	 * @throws Exception
	 */
	PropertyDefinitionCollection getQueryPropertyDefinitionCollection(InfoTable propertyNames) throws Exception {
		PropertyDefinitionCollection propertyDefinitions = new PropertyDefinitionCollection();

		// A null table gives an empty collection, not an error.
		if (propertyNames != null) {
			for (ValueCollection row : propertyNames.getRows()) {
				String name = row.getStringValue("name");
				PropertyDefinition propertyDefinition = getInstancePropertyDefinition(name);

				// One unknown name fails the whole request with 404. No partial collection is
				// returned.
				if (propertyDefinition == null) {
					throw new InvalidRequestException("Property [" + name + "] not found in [" + getName() + "]",
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}

				// Read authorization is checked for each property before it is added. A repeated
				// name is checked again and then overwrites its earlier entry.
				SecurityUtilities.checkPropertyReadAuthorization(this, propertyDefinition, ThreadLocalContext.getSecurityContext(), false);
				propertyDefinitions.put(name, propertyDefinition);
			}
		}
		return propertyDefinitions;
	}

	/**
	 * Creates a collection of property definitions for query based on all logged properties of the thing
	 *
	 * @return the created property collection for the query service
	 * @throws Exception
	 */
	PropertyDefinitionCollection getQueryPropertyDefinitionCollection() throws Exception {
		PropertyDefinitionCollection propertyDefinitions = this.getInstancePropertyDefinitions();
		PropertyDefinitionCollection queryPropertyDefinitionCollection = new PropertyDefinitionCollection();

		for (Map.Entry<String, PropertyDefinition> entry : propertyDefinitions.entrySet()) {
			PropertyDefinition propertyDefinition = entry.getValue();
			// Only logged properties take part. Each one passes the read check before it is
			// included.
			if (propertyDefinition.isLogged()) {
				SecurityUtilities.checkPropertyReadAuthorization(this, propertyDefinition, ThreadLocalContext.getSecurityContext(), false);
				queryPropertyDefinitionCollection.put(entry.getKey(), propertyDefinition);
			}
		}
		return queryPropertyDefinitionCollection;
	}

	/**
	 * Sets the local data shape of a property from the data shape it names
	 * 
	 * @param propertyDefinition
	 *            the property to update
	 * @throws InvalidRequestException
	 */
	void setPropertyDataShapeDefinition(PropertyDefinition propertyDefinition) throws InvalidRequestException {

		String propertyDataShapeName = propertyDefinition.getDataShapeName();

		// A property without a data shape name is reported as 404, the same as a name that does
		// not resolve.
		if (propertyDataShapeName == null) {
			throw new InvalidRequestException("Invalid Data Shape for property: " + propertyDefinition.getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		DataShape ds = DataShapeManager.getInstance().getEntity(propertyDataShapeName);

		if (ds == null) {
			throw new InvalidRequestException("Invalid Data Shape [" + propertyDataShapeName + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// The property receives the shape's definition as its local data shape.
		propertyDefinition.setLocalDataShape(ds.getDataShape());
	}


	@Override
	public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() {
		// Initialize the configuration table definitions collection
		ConfigurationTableDefinitionCollection collection = new ConfigurationTableDefinitionCollection();

		// First add in the shape table definitions
		for (EntityReference shape : this.getImplementedThingShapes()) {
			// Shapes are looked up by name. One that cannot be found adds nothing. For the same
			// key, a later shape overrides an earlier one.
			ThingShape shapeObj = ThingShapeManager.getInstance().getEntityDirect(shape.getEntityName());
			if(shapeObj != null) {
				collection.putAll(shapeObj.getEffectiveConfigurationTableDefinitions());
			}
		}

		// Next add in the thing template table definitions, that may override the thing shape definitions
		collection.putAll(this.getThingTemplate().getEffectiveConfigurationTableDefinitions());

		// Finally add in the thing's table definitions, that may override the shape and thing template definitions
		collection.putAll(this.getConfigurationTableDefinitions());


		// Return the complete set of definitions
		return collection;
	}

	// Removes every local binding registered under this thing's entity reference.
	public void deactivatePropertyBindings() {
		PropertyBindingManager.getInstance().removeLocalPropertyBindings(this.getEntityReference());
	}

	public void activatePropertyBindings() {

		// Get the property bindings manager and add the local bindings
		PropertyBindingManager.getInstance().getLocalPropertyBindings(this.getEntityReference()).putAll(this.getLocalPropertyBindings());

		if (this.isEnabled() && this.isRunning()) {
			// Add any calculated property bindings
			for (LocalPropertyBinding propertyBinding : PropertyBindingManager.getInstance().getCalculatedPropertyBindings(this.getEntityReference()).values()) {
				this.activatePropertyBinding(propertyBinding);
			}
		}
	}

	private void activatePropertyBinding(LocalPropertyBinding propertyBinding) {
		String destinationThingName = this.getName();
		String destinationPropertyName = propertyBinding.getDestinationPropertyName();

		String sourceThingName = propertyBinding.getSourceThingName();
		String sourcePropertyName = propertyBinding.getSourceName();

		if (_logger.isDebugEnabled()) {
			_logger.debug("Activating propertyBinding for " + propertyBinding.getName());
		}
		// A thing bound to itself is only logged. No value is copied.
		if (sourceThingName.equals(destinationThingName)) {
			_logger.warn("PropertyBinding for source property {} in source thing {} with destination property {} : is bound to itself."
					+ "This may cause circular binding issues.", sourcePropertyName, sourceThingName, destinationPropertyName);
			return;
		}

		Thing sourceThing = ThingUtilities.findThingDirect(sourceThingName);

		if (sourceThing != null) {
			// A value is copied only when both ends are enabled and running. Otherwise the failing
			// side is logged and nothing changes.
			if (sourceThing.isEnabled() && this.isEnabled() && sourceThing.isRunning() && this.isRunning()) {
				try {
					ThingProperty sourceProperty = sourceThing.getProperties().get(sourcePropertyName);
					if (sourceProperty != null) {
						// The destination property must exist on this thing and be visible. The
						// source property only has to exist.
						if (this.hasPropertyAndIsVisible(destinationPropertyName)) {

							// This copies the source's current value once at activation. A null
							// value leaves the destination as it was.
							VTQ tempVTQ = sourceThing.internalGetProperty(sourcePropertyName);
							if (tempVTQ != null) {
								// Set the value into the value cache
								boolean forceOverwriteCurrentValue = true;
								// The overwrite flag makes the source value replace whatever the
								// destination holds now.
								this.setPropertyVTQ(destinationPropertyName, tempVTQ, false, true, true, forceOverwriteCurrentValue);
							}
						} else {
							_logger.error("Invalid Target Property For Binding: " + destinationThingName + ":" + destinationPropertyName);
						}
					} else {
						_logger.error("Invalid Source Property For Binding: " + sourceThingName + ":" + sourcePropertyName);
					}

				} catch (Exception ex) {
					// Failures are logged and never thrown, so one bad binding does not stop the
					// remaining ones from activating.
					_logger.error("Error notifying things of propertyBinding changes on activate: " + destinationThingName + " property "
							+ sourcePropertyName);
				}
			} else {
				if (sourceThing.isEnabled() && sourceThing.isRunning()) {
					if (!this.isEnabled()) {
						_logger.warn("Destination Thing in PropertyBinding Was Not Enabled: " + destinationThingName);
					} else {
						_logger.warn("Destination Thing in PropertyBinding Was Not Running: " + destinationThingName);
					}
				} else {
					if (!sourceThing.isEnabled()) {
						_logger.warn("Thing in PropertyBinding Was Not Enabled: " + sourceThingName);
					} else {
						_logger.warn("Thing in PropertyBinding Was Not Running: " + sourceThingName);
					}
				}
			}
		} else {
			// An unknown source thing is logged as an error, and nothing is thrown.
			_logger.error("Invalid Thing in PropertyBinding: " + sourceThingName);
		}
	}

	// This pushes this thing's current values to every thing bound to it. Each incoming entry is
	// turned into a transient binding, with this thing as the source and the map key as the source
	// property.
	private void activatePropertyBinders() {

		for (Map.Entry<String, Set<IBindingTarget>> entry : getIncomingLocalPropertyBindings().entrySet()) {
			for (IBindingTarget incomingBinding : entry.getValue()) {

				// Only incoming local property bindings are handled here. Other binding targets
				// are passed over.
				if (incomingBinding instanceof IncomingLocalPropertyBinding) {
					IncomingLocalPropertyBinding incomingLocalPropertyBinding = (IncomingLocalPropertyBinding) incomingBinding;

					Thing thing = (Thing) BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(RelationshipTypes.BrilabexRelationshipTypes.Thing,
							incomingLocalPropertyBinding.getIncomingThingName());

					// A destination thing that cannot be found is skipped without logging.
					if (thing != null) {
						LocalPropertyBinding binding = new LocalPropertyBinding();
						binding.setDestinationPropertyName(incomingLocalPropertyBinding.getIncomingPropertyName());
						binding.setSourceThingName(this.getName());
						binding.setSourcePropertyName(entry.getKey());

						thing.activatePropertyBinding(binding);
					}
				}
			}
		}
	}

	private boolean shouldGoToLocalCache(PropertyDefinition propertyDefinition) {
		// && binds tighter than ||, so this is true for a local property, and also whenever
		// cacheReady is false, whatever the definition. Until the shared cache is ready, every
		// value goes to the per-instance map.
		return (propertyDefinition != null) && propertyDefinition.isLocalProperty() || !cacheReady;
	}

	/**
	 * Sets the value of a property in the cache without changing the state of the thing or firing any events. Do not use this method unless
	 * you know exactly what repercussions there are when altering the cache without performing traditional property requests.
	 *
	 * @param propertyName
	 *            name of property
	 * @param value
	 *            value for property to be set to in the cache
	 * @throws Exception
	 */
	@Override
	public void setPropertyValueInCache(String propertyName, IPrimitiveType value) throws Exception {
		PropertyDefinition propertyDefinition = this.getInstancePropertyDefinition(propertyName);
		this.setPropertyValueInCache(propertyDefinition, new VTQ(value).clone());
	}

	// The destination store is chosen by shouldGoToLocalCache. An existing value for the same
	// property is replaced.
	private void setPropertyValueInCache(PropertyDefinition propertyDefinition, VTQ vtq) {
		if (this.shouldGoToLocalCache(propertyDefinition)) {
			this._localPropertyValues.put(propertyDefinition.getName(), vtq);
		} else {
			_propertyValueCache.put(this.getName(), propertyDefinition.getName(), vtq);
		}
	}

	private void setPropertyValueInCacheIfAbsent(PropertyDefinition propertyDefinition, VTQ vtq) {
		if (this.shouldGoToLocalCache(propertyDefinition)) {
			// The lock makes the containsKey/put pair one step for any other code that also locks
			// on this Thing. The plain put in setPropertyValueInCache does not take this lock.
			synchronized (this) {
				if (!this._localPropertyValues.containsKey(propertyDefinition.getName())) {
					this._localPropertyValues.put(propertyDefinition.getName(), vtq);
				}
			}
		} else {
			// The shared cache does its own if-absent check, keyed by thing name and property
			// name.
			_propertyValueCache.setPropertyValueIfAbsent(this.getName(), propertyDefinition.getName(), vtq);
		}
	}
}
