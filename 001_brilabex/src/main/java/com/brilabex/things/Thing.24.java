package com.brilabex.things;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.implementation.ThingShapeImplementation;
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
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The built-in metadata properties are non-persistent. The persistent-only property loops in
 * toJSON and toXML therefore never write them as thing properties.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true" }),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true, aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true" }) })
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
		@BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape = "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true) })
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
		@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")

})
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory") })
@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true)
@SuppressWarnings("unchecked")
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {
	/**
	 * Generates and returns a JSONObject representation of this Thing
	 *
	 * @param options
	 *            - An options object that controls what to write
	 * @return A future that completes with the JSON representation of this Thing
	 */
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// Checked before any future is created, so a null argument fails at once rather than
		// inside the returned future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// Created outside the lambda and filled once both shapes are ready. This same object is
		// what the future yields.
		JSONObject jsonObject = JSONUtilities.createJSON();

		CompletableFuture<JSONObject> extendedShapeFuture;

		if (!options.isExport()) {
			// Don't serialize services if options say so
			final ThingShapeImplementation extendedShapeImpl = this.getExtendedShape();
			// Clearing service implementations and mappings acts on the object that
			// getExtendedShape returns. It has to happen before toJSON is called on it, so the
			// effective shape JSON leaves them out.
			if (options.isDefinitionOnly()) {
				extendedShapeImpl.getServiceImplementations().clear();
				extendedShapeImpl.getServiceMappings().clear();
			}

			// Get the extended shape json.

			extendedShapeFuture = extendedShapeImpl.toJSON(options);
		} else {
			// Export still supplies a completed future so thenCombine always has two stages. Its
			// null value is never written, because effectiveShape is only added when not
			// exporting.
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}
		/*
		 * Gets the instance shape for this particular thing.
		 */

		CompletableFuture<JSONObject> instanceShapeFuture = this.getInstanceShape().toJSON(options);

		// The lambda runs only after both shape futures succeed. If either fails, the combined
		// future fails and nothing is written.
		return instanceShapeFuture.thenCombine(extendedShapeFuture, (jsonInstanceShape, jsonExtendedShape) -> {
			try {

				this.writeRootEntityToJSON(jsonObject, options);

				jsonObject.put("thingTemplate", getThingTemplateName());
				jsonObject.put("identifier", getIdentifier());
				jsonObject.put("effectiveThingPackage", getThingTemplate().getEffectiveThingPackageName());
				jsonObject.put("published", this.isPublished());
				jsonObject.put("valueStream", this.getValueStreamName());
				// defaultString turns a null effective value stream name into "". This keeps the
				// key present, since org.json drops a key put with a null value.
				jsonObject.put("inheritedValueStream", StringUtils.defaultString(getThingTemplate().getEffectiveValueStreamName()));

				jsonObject.put("thingShape", jsonInstanceShape);

				// write implemented shapes to the JSON
				JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
				for (EntityReference implementedShape : getImplementedThingShapes()) {
					JSONObject jsonImplementedShape = implementedShape.toJSON();
					// Keyed by shape name, so a second reference with the same name replaces the
					// first.
					jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
				}
				jsonObject.put("implementedShapes", jsonImplementedShapes);

				// write local property bindings
				JSONObject jsonLocalPropertyBindings = getLocalPropertyBindings().toJSON(options);
				jsonObject.put("propertyBindings", jsonLocalPropertyBindings);

				// write remote property bindings
				JSONObject jsonRemotePropertyBindings = getRemotePropertyBindings().toJSON(options);
				jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);

				// write remote service bindings
				JSONObject jsonRemoteServiceBindings = getRemoteServiceBindings().toJSON();
				jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);

				// write remote event bindings
				JSONObject jsonRemoteEventBindings = getRemoteEventBindings().toJSON();
				jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);

				JSONObject jsonAlertConfigurationSettings = getAlertConfigurations().toJSON(options);
				jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);

				// Written as the string "true" or "false", whereas published above is a JSON
				// boolean. Consumers must read the two differently.
				jsonObject.put("enabled", Boolean.toString(isEnabled()));

				// The effective (inherited and merged) views are written only outside export.
				// Export carries only what is defined on this thing itself.
				if (!options.isExport()) {
					// MAPPED SHAPE -------------------------------------------
					// Add the implementation of the thing template

					jsonObject.put("effectiveShape", jsonExtendedShape);

					// write the effective alert configuration settings
					JSONObject jsonEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toJSON(options);
					jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);

					// write effective local property bindings
					JSONObject jsonEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toJSON(options);
					jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);

					// write effective remote property bindings
					JSONObject jsonEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toJSON(options);
					jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);

					// write effective remote service bindings
					JSONObject jsonEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toJSON();
					jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);

					// write effective remote event bindings
					JSONObject jsonEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toJSON();
					jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);

					// write all effective implemented shapes
					JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
					for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
						JSONObject jsonImplementedShape = implementedShape.toJSON();
						jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
					}
					jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);
				}

				if (!options.isDefinitionOnly()) {
					// write thing properties
					JSONObject jsonThingProperties = JSONUtilities.createJSON();
					for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
						// Only persistent properties are serialized; all others are skipped
						// silently.
						if (propertyDefinition.isPersistent()) {
							try {
								JSONObject propertyJson = new JSONObject();
								ThingProperty prop = this.getProperty(propertyDefinition.getName());
								IPrimitiveType<?, ?> propValue = prop.getValue();
								if (propValue != null) {

									Object value = propValue.toJSON(options);
									// A property whose value or JSON form is null gets no entry at
									// all, not an entry with an empty value.
									if (value != null) {
										propertyJson.put("value", value);

										propertyJson.put("timestamp",
												prop.getTime() != null ? new DatetimePrimitive(prop.getTime()).toJSON(options) : new DatetimePrimitive(new DateTime(0L)).toJSON(options));
										propertyJson.put("quality",
												prop.getQuality() != null ? prop.getQuality().toString() : QualityStatus.UNKNOWN.toString());
										jsonThingProperties.put(propertyDefinition.getName(), propertyJson);
									}
								}
							} catch (InvalidRequestException propertyException) {
								// properties the caller may not read are skipped
								if (!propertyException.getStatusCode().equals(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)) {
									// Only unauthorized reads are skipped. Any other request
									// failure aborts the whole serialization through the wrapper
									// below.
									throw propertyException;
								}
							}
						}
					}

					jsonObject.put("thingProperties", jsonThingProperties);
				}

				// Only exports carry the persisted configuration changes.
				if (options.isExport()) {
					// write all the persisted configuration changes.
					writeConfigurationChangesToJSON(jsonObject);
				}


			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so anything thrown is wrapped. This
				// makes the returned future complete exceptionally instead of yielding a partial
				// object.
				throw new UncheckedExecutionException(e);
			}
			return jsonObject;
		});
	}

	/**
	 * Generates and returns an XML representation of this Thing
	 *
	 * @param doc
	 *            - The XML document that will contain this entity's XML
	 *            representation
	 * @param name
	 *            - The name of the XML element to generate
	 * @param options
	 *            - The options to use when serializing
	 * @return A future that completes with the XML element of this Thing
	 */
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		// The name becomes the element tag, so it must be non-empty.
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		CompletableFuture<Element> extendedShapeFuture;
		if (!options.isExport()) {
			// The extended shape XML is named effectiveShape here. It is only attached below when
			// not exporting.
			extendedShapeFuture = this.getExtendedShape().toXML(doc, "effectiveShape", options);
		} else {
			// If we are doing an export, then we don't serialize the extended shape information.
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}

		// The instance shape element is named after the ThingShape relationship type.
		CompletableFuture<Element> instanceShapeFuture = getInstanceShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name(), options);



		return instanceShapeFuture.thenCombine(extendedShapeFuture, (eThingShape, eEffectiveShape) -> {
			try {
				// Create the node
				Element element = doc.createElement(name);

				this.writeRootEntityToXML(element, options);

				element.setAttribute("thingTemplate", getThingTemplateName());
				element.setAttribute("identifier", getIdentifier());
				element.setAttribute("effectiveThingPackage", getThingTemplate().getEffectiveThingPackageName());
				element.setAttribute("published", Boolean.toString(this.isPublished()));
				element.setAttribute("valueStream", this.getValueStreamName());
				element.setAttribute("inheritedValueStream", StringUtils.defaultString(getThingTemplate().getEffectiveValueStreamName()));

				element.appendChild(eThingShape);

				// write property bindings
				Element eLocalPropertyBindings = getLocalPropertyBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyBindings.name(), options);
				element.appendChild(eLocalPropertyBindings);

				// write remote property bindings
				Element eRemotePropertyBindings = getRemotePropertyBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name(), options);
				element.appendChild(eRemotePropertyBindings);

				// write remote service bindings
				Element eRemoteServiceBindings = getRemoteServiceBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBindings.name());
				element.appendChild(eRemoteServiceBindings);

				// write remote event bindings
				Element eRemoteEventBindings = getRemoteEventBindings()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBindings.name());
				element.appendChild(eRemoteEventBindings);

				Element eAlertConfigurationSettings = getAlertConfigurations()
						.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertConfigurations.name(), options);
				element.appendChild(eAlertConfigurationSettings);

				// Appended even when the thing implements no shapes, so the element is always
				// present.
				Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
				element.appendChild(eImplementedShapes);
				for (EntityReference implementedShape : getImplementedThingShapes()) {
					Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
					eImplementedShapes.appendChild(eImplementedShape);
				}

				element.setAttribute("enabled", Boolean.toString(isEnabled()));
				if (!options.isExport()) {
					// MAPPED SHAPE -------------------------------------------
					element.appendChild(eEffectiveShape);

					// write the effective alert configuration settings
					Element eEffectiveAlertConfigurations = this.getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration", options);
					element.appendChild(eEffectiveAlertConfigurations);

					// write effective local property bindings
					Element eEffectiveLocalPropertyBindings = this.getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings", options);
					element.appendChild(eEffectiveLocalPropertyBindings);

					// write effective remote property bindings
					Element eEffectiveRemotePropertyBindings = this.getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings", options);
					element.appendChild(eEffectiveRemotePropertyBindings);

					// write effective remote service bindings
					Element eEffectiveRemoteServiceBindings = this.getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
					element.appendChild(eEffectiveRemoteServiceBindings);

					// write effective remote event bindings
					Element eEffectiveRemoteEventBindings = this.getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
					element.appendChild(eEffectiveRemoteEventBindings);

					// write effective implemented shapes
					Element eEffectiveImplementedShapes = doc.createElement("Effective" + RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
					element.appendChild(eEffectiveImplementedShapes);
					for (EntityReference implementedShape : this.getAllImplementedThingShapes()) {
						Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
						eEffectiveImplementedShapes.appendChild(eImplementedShape);
					}

				}                        // write thing properties
				// Unlike toJSON, properties are written whether or not the options are
				// definition-only. The ThingProperties element is present even when no property
				// qualifies.
				Element eThingProperties = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingProperties.name());
				element.appendChild(eThingProperties);
				for (PropertyDefinition propertyDefinition : getInstancePropertyDefinitions().values()) {
					if (propertyDefinition.isPersistent()) {
						try {
							ThingProperty prop = this.getProperty(propertyDefinition.getName());
							// The property element is appended even when the value or its XML
							// content is null, which leaves an empty element. The JSON form omits
							// such properties entirely.
							Element eThingProperty = doc.createElement(propertyDefinition.getName());

							IPrimitiveType<?, ?> propValue = prop.getValue();

							if (propValue != null) {
								// The property element is passed as context. The returned node is
								// then wrapped in Value, not appended directly.
								Node eContent = propValue.toXML(eThingProperty, options);
								if (eContent != null) {
									Element valueEl = doc.createElement("Value");
									valueEl.appendChild(eContent);

									DateTime dateTime;
									if (prop.getTime() != null) {
										dateTime = prop.getTime();

									} else {
										// As in JSON, a missing time falls back to epoch
										// millisecond 0.
										dateTime = new DateTime(0L);
									}
									Element timestampEl = doc.createElement("Timestamp");
									timestampEl.appendChild(new DatetimePrimitive(dateTime).toXML(timestampEl, options));

									QualityStatus propertyQualityStatus = prop.getQuality();
									final QualityStatus textContentQualityStatus = (null != propertyQualityStatus) ? propertyQualityStatus : QualityStatus.UNKNOWN;
									Element qualityEl = doc.createElement("Quality");
									qualityEl.setTextContent(textContentQualityStatus.toString());

									// Children are always in the order Value, Timestamp, Quality.
									eThingProperty.appendChild(valueEl);
									eThingProperty.appendChild(timestampEl);
									eThingProperty.appendChild(qualityEl);

								}
							}

							eThingProperties.appendChild(eThingProperty);
						} catch (InvalidRequestException propertyException) {
							// properties the caller may not read are skipped
							if (!propertyException.getStatusCode().equals(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED)) {
								throw propertyException;
							}
						}
					}
				}

				// Configuration changes are written last and only for export.
				if (options.isExport()) {
					// write all the persisted configuration changes.
					writeConfigurationChangesToXML(element);
				}

				return element;
			} catch (Exception e) {
				throw new UncheckedExecutionException(e);
			}
		});
	}

	@BrilabexServiceDefinition(name = "DeleteValueStreamEntry", description = "Delete a specific stream entry given a stream entry ID", category = "StreamEntries", isPrivate = true)
	public void DeleteValueStreamEntry(@BrilabexServiceParameter(name = "id", description = "Stream entry ID", baseType = "STRING") final String id) throws Exception {
		// The checks run before the stream is touched, so a failing check removes nothing.
		this.checkValueStream();
		this.getValueStream().deleteStreamEntry(id);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddIntegerValueStreamEntry", description = "Add a new stream entry", category = "StreamEntries")
	public void AddIntegerValueStreamEntry(@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
										   @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
										   @BrilabexServiceParameter(name = "value", description = "Data value", baseType = "INTEGER") Integer value) throws Exception {
		// A null timestamp means "now", taken when the service is called.
		if (timestamp == null) {
			timestamp = DateTime.now();
		}

		// Both checks run before the entry is added, so a failed check leaves the stream
		// unchanged.
		this.checkValueStream();
		this.checkPropertyName(propertyName);
		// The entry is recorded against this thing's name and the given property name.
		this.getValueStream().addStreamEntry(timestamp, this.getName(), propertyName, new IntegerPrimitive(value));
	}
}
