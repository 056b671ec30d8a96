package com.brilabex.things;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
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
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.metadata.ServiceDefinition;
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
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.utils.HandleBindingUtils;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Base entity for things. The annotations declare the built-in metadata properties (read-only, not
 * persisted, local only), the data, lifecycle and alert events, the service handlers, and the
 * PropertyHistory mapping that lists through QueryPropertyHistory.
 */
@BrilabexPropertyDefinitions(properties = {
		@BrilabexPropertyDefinition(
				name = "name",
				description = "Thing name",
				baseType = "STRING",
				category = "Metadata",
				isLocalOnly = true,
                aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
		)
		,
		@BrilabexPropertyDefinition(
				name = "description",
				description = "Thing description",
				baseType = "STRING",
				category ="Metadata", 
				isLocalOnly = true,
                aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
		)
		,
		@BrilabexPropertyDefinition(
				name = "thingTemplate",
				description = "Thing Template",
				baseType = "THINGTEMPLATENAME",
				category = "Metadata",
                isLocalOnly = true,
                aspects = { "isPersistent:false", "isReadOnly:true", "isBuiltIn:true"}
		)
		,
		@BrilabexPropertyDefinition(
				name = "tags",
				description = "Thing Tags",
				baseType = "TAGS",
				category = "Metadata",
				isLocalOnly = true,
				aspects = { "isPersistent:false", "isReadOnly:true", "tagType:ModelTags", "isBuiltIn:true"}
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
		)
		,
		@BrilabexEventDefinition(
				name = "HistoricalDataLogged",
				description = "Historical Data Logged event",
				dataShape = "HistoricalDataLoggedEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		)
		,
		@BrilabexEventDefinition(
				name = "AnyDataChange",
				description = "Data change event for any property",
				dataShape = "AnyDataChangeEvent",
				category = "Data",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		)
		,
		@BrilabexEventDefinition(
				name = "ThingStart",
				description = "Thing start event",
				dataShape = "ThingStartEvent",
				category = "Lifecycle",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true,
                aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" }
		)
		,
		@BrilabexEventDefinition(
				name = "Alert",
				description = "Alert event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		)
		,
		@BrilabexEventDefinition(
				name = "AlertReset",
				description = "Alert reset event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		)
		,
		@BrilabexEventDefinition(
				name = "AlertAck",
				description = "Alert acknowledge event",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = true,
				isLocalOnly = true
		)
		,
		@BrilabexEventDefinition(
				name = "AnyAlert",
				description = "Alert event for any property",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		)
		,
		@BrilabexEventDefinition(
				name = "AnyAlertReset",
				description = "Alert reset event for any property",
				dataShape = "AlertEvent",
				category = "Alerts",
				isInvocable = false,
				isPropertyEvent = false,
				isLocalOnly = true
		)
		,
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
	@BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
	@BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
	@BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
	@BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})

@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(
        	name = "PropertyHistory", 
        	description = "Mapped services for property history",
        	listService = "QueryPropertyHistory"
        )
})
@BrilabexExtensionApiClass(since = { 6, 6 },canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity
{
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetHomeMashup", description = "Get home mashup", category = "Mashups")
    @BrilabexServiceResult(name = "HomeMashup", description = "Home mashup", baseType = "MASHUPNAME")
    public String GetHomeMashup()
    {
        // The thing's own home mashup wins over the template's.
        String homeMashup = this.getHomeMashup();

        // Fall back to the thing template's home mashup
        if (StringUtilities.isNullOrEmpty(homeMashup))
        {
            homeMashup = this.getThingTemplate().getHomeMashup();
            if (StringUtilities.isNullOrEmpty(homeMashup))
            {
                // Guarantees the result is never null. An empty string means neither the thing nor
                // its template names a home mashup.
                homeMashup = "";
            }
        }

        return homeMashup;
    }

	@Override
	public ValueCollection toValueCollection()
	{
		// Extends the root entity fields. The keys added here match the columns expected by the
		// "Thing" data shape used in toInfoTable.
		ValueCollection values = super.toValueCollection();
		values.put("thingTemplate", new StringPrimitive(this.getThingTemplate().getName()));
        values.put("valueStream", new StringPrimitive(this.getValueStreamName()));
        values.put("enabled", new BooleanPrimitive(this.isEnabled()));

        try
        {
            // If reading the implemented shapes throws, this key is left out, and the other values
            // are still returned.
            values.put("implementedShapes", new InfoTablePrimitive(GetImplementedShapes()));
        }
        catch (Exception e) {}
		
		return values;
	}

	@Override
	public InfoTable toInfoTable()
	{
		
		try
		{
			// Any failure here, including a missing "Thing" data shape, makes this method return
			// null, so callers must check for it.
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
			it.addRow(toValueCollection());
			return it;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public static CompletableFuture<Thing> fromXML(Element element, SerializationOptions options)
	{
		final Thing entity = new Thing();

		// Only the first ThingShape child is read as the shape implementation.
		Element elementShapeImpl = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());

		CompletableFuture<ThingShapeImplementation> implFuture;
		if (elementShapeImpl != null) {
			implFuture = ThingShapeImplementation.fromXML(elementShapeImpl, options);
		} else {
			implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
		}

		// Both branches end in a future, so this continuation always runs. A missing ThingShape
		// element gives an empty implementation rather than skipping the rest of the read.
		return implFuture.thenApply((thingShape) -> {
			try {
				// Must run first, because the audit tokens below take the thing's name from
				// entity.getName(), and that name is only set once the root entity fields are
				// read.
				entity.readRootEntityFromXML(element, options);

				// DOM getAttribute returns an empty string, not null, when the attribute is
				// absent, so a missing template name arrives here as "".
				String thingTemplateName = element.getAttribute("thingTemplate");
				String thingPackageName = "";

				// Published state is read before the template check and does not depend on it.
				entity.setPublished(StringUtilities.parseBoolean( element.getAttribute("published") ));

				if (StringUtilities.isNullOrEmpty(thingTemplateName))
				{
					thingTemplateName = "";
					thingPackageName = element.getAttribute("thingPackage");

					if (StringUtilities.isNullOrEmpty(thingPackageName))
					{
						thingPackageName = "";
					}
				}

				EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
				Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.ImplementedShapes.name());
				if (eImplementedShapes != null)
				{
					ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes,
							BrilabexRelationshipTypes.ImplementedShape.name());

					// Shapes are added in document order. Each reference defaults its type to
					// ThingShape when the element does not give one.
					for (int i=0; i<nlImplementedShapes.size(); i++)
					{
						Element eShape = nlImplementedShapes.get(i);

						// Each reference's type defaults to ThingShape when the element itself
						// does not set one.
						EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape,
								BrilabexRelationshipTypes.ThingShape);
						implementedShapes.addMember(implementedShape);
					}
				}

				// Add specific audit description key/values for Thing Events in case audit is triggered
				thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(Thing.class, entity.getName());

				LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
				Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.PropertyBindings.name());
				if (eLocalPropertyBindings != null)
				{
					localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings, options);
				}

				// Legacy remote bindings can sit inside the PropertyBindings element. They are
				// read from the same element as the local bindings.
				RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
				if (eLocalPropertyBindings != null)
				{
					oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);
				}

				RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
				Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.RemotePropertyBindings.name());
				if (eRemotePropertyBindings != null)
				{
					remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings, options);
				}

				// Runs after the RemotePropertyBindings element is read, so the legacy entries are
				// merged into that set, not replaced by it.
				remotePropertyBindings.putAll(oldRemotePropertyBindings);

				RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
				Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.RemoteServiceBindings.name());
				if (eRemoteServiceBindings != null)
				{
					remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);
				}

				RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
				Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.RemoteEventBindings.name());
				if (eRemoteEventBindings != null)
				{
					remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);
				}

				AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
				Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.AlertConfigurations.name());
				if (eAlertConfigurationSettings != null)
				{
					alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings, options);
				}

				entity.setLocalPropertyBindings(localPropertyBindings);
				entity.setRemotePropertyBindings(remotePropertyBindings);
				entity.setRemoteServiceBindings(remoteServiceBindings);
				entity.setRemoteEventBindings(remoteEventBindings);
				entity.setAlertConfigurations(alertConfigurationSettings);

				entity.setThingTemplateName(thingTemplateName);

				String valueStreamName = element.getAttribute("valueStream");
				String identifier = element.getAttribute("identifier");
				entity.setValueStreamName(valueStreamName);
				entity.setIdentifier(identifier);
				// The instance shape wraps the implementation resolved by the future above.
				entity.setInstanceShape(new ThingShapeInstance(thingShape));
				entity.setImplementedThingShapes(implementedShapes);
				// The ID is always cleared on import, whatever the source carried.
				entity.setID(null);
				// Unlike the JSON path, which defaults to true when the key is absent, this takes
				// whatever parseBoolean makes of the attribute text.
				entity.setEnabled(StringUtilities.parseBoolean( element.getAttribute("enabled") ));

				Element elementProperties = XMLUtilities.getChildElementByTagName(element,
						BrilabexRelationshipTypes.ThingProperties.name());
				if (elementProperties != null)
				{
					// Initial property values are applied only when a ThingProperties element
					// exists. Otherwise the shape's own defaults stand.
					entity.setInitialValues(elementProperties);
				}


			} catch (Exception e) {
				// The lambda cannot throw checked exceptions. Wrapping makes the returned future
				// complete exceptionally, so callers see the failure when they join or get.
				throw new UncheckedExecutionException(e);
			}

			return entity;
		});
	}

	public static CompletableFuture<Thing> fromJSON(JSONObject jsonObject, SerializationOptions options)
	{
		final Thing entity = new Thing();

		JSONObject jsonThingShape = jsonObject.optJSONObject("thingShape");

		CompletableFuture<ThingShapeImplementation> implFuture;

		if (jsonThingShape != null) {
			implFuture = ThingShapeImplementation.fromJSON(jsonThingShape, options);
		} else {
			implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
		}

		// Runs after the shape implementation resolves. The entity is created outside the lambda
		// and filled in here.
		return implFuture.thenApply((thingShape) -> {
			try {
				// Must precede the audit tokens and the service source fix-up below, since both
				// read entity.getName().
				entity.readRootEntityFromJSON(jsonObject, options);

				// A missing template key yields an empty string through the default given here.
				String thingTemplateName = jsonObject.optString("thingTemplate", "");
				String thingPackageName = "";

				entity.setPublished(jsonObject.optBoolean("published", false));

				if (StringUtilities.isNullOrEmpty(thingTemplateName))
				{
					thingTemplateName = "";
					thingPackageName = jsonObject.optString("thingPackage");

					if (StringUtilities.isNullOrEmpty(thingPackageName))
					{
						thingPackageName = "";
					}
				}

				EntityReferenceCollection implementedShapes = new EntityReferenceCollection();

				JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
				if (jsonImplementedShapes != null)
				{
					// org.json returns null for an object with no keys, hence the null check. Key
					// order is not guaranteed, and the keys themselves are not used; only the
					// values are read.
					String[] keyNames = JSONObject.getNames(jsonImplementedShapes);

	                if (keyNames != null) {
	                    for (String name : keyNames) {
	                        // Every value must itself be a JSON object. Anything else throws, and
	                        // the throw is wrapped below.
	                        JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
	                        EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, BrilabexRelationshipTypes.ThingShape);
	                        implementedShapes.addMember(implementedShape);
	                    }
	                }
				}

				// Add specific audit description key/values for Thing Events in case audit is triggered
				thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(Thing.class, entity.getName());

				LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
				JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
				if (jsonLocalPropertyBindings != null)
				{
					localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings, options);
				}

				RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
				JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
				if (jsonRemotePropertyBindings != null)
				{
					remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings, options);
				}

				RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
				JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
				if (jsonRemoteServiceBindings != null)
				{
					remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);
				}

				// Only the JSON path passes service bindings through HandleBindingUtils, checked
				// against the shape's service definitions. The XML path stores them as read.
				remoteServiceBindingCollection = HandleBindingUtils.handleRemoteServiceBindings(remoteServiceBindingCollection, thingShape.getServiceDefinitions());

				RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
				JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
				if (jsonRemoteEventBindings != null)
				{
					remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);
				}

                // Likewise for event bindings, against the shape's event definitions.
                remoteEventBindingCollection = HandleBindingUtils.handleRemoteEventBindings(remoteEventBindingCollection, thingShape.getEventDefinitions());

				AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
				JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
				if (jsonAlertConfigurationSettings != null)
				{
					alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings, options);
				}

				entity.setLocalPropertyBindings(localPropertyBindingCollection);
				entity.setRemotePropertyBindings(remotePropertyBindingCollection);
				entity.setRemoteServiceBindings(remoteServiceBindingCollection);
				entity.setRemoteEventBindings(remoteEventBindingCollection);
				entity.setAlertConfigurations(alertConfigurationSettings);

				String valueStreamName = jsonObject.optString("valueStream", "");
				String identifier = jsonObject.optString("identifier", "");

				entity.setThingTemplateName(thingTemplateName);
				entity.setValueStreamName(valueStreamName);
				entity.setIdentifier(identifier);
				// Uses the implementation parsed from "thingShape", or an empty one when that key
				// is absent.
				entity.setInstanceShape(new ThingShapeInstance(thingShape));
				entity.setImplementedThingShapes(implementedShapes);
				entity.setID(null);
				// An absent "enabled" key yields an enabled thing. An absent "published" key above
				// yields unpublished.
				entity.setEnabled(jsonObject.optBoolean("enabled", true));

				JSONObject jsonThingProperties = jsonObject.optJSONObject("thingProperties");
				if (jsonThingProperties != null)
				{
					entity.setInitialValues(jsonThingProperties);
				}

				// Service definitions with no source name take this thing's name. Those with an
				// Unknown source type take this entity's type. Values already present are kept.
				for(ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values())
				{
					if(StringUtilities.isNullOrEmpty(serviceDefinition.getSourceName()))
					{
						serviceDefinition.setSourceName(entity.getName());
					}
					if(serviceDefinition.getSourceType() == BrilabexRelationshipTypes.Unknown)
					{
						serviceDefinition.setSourceType(entity.getEntityType());
					}
				}

			}catch(Exception e){
				throw new UncheckedExecutionException(e);
			}

			return entity;
		});
	}
}
