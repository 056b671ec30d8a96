package com.brilabex.thingtemplates;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.utils.HandleBindingUtils;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A template entity carrying an instance shape, implemented shapes, bindings, alert configurations
 * and shared configuration tables. It serializes them to JSON or XML either as an export or
 * together with the effective values merged from base templates.
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class ThingTemplate extends ServiceProviderEntity
	implements 		IRunTimeSecurable,
					IInstanceSecurable,
					IImplementableEntity,
					IEventMetadataProvider,
					IServiceMetadataProvider,
					IShapeProvider,
					IAlertProvider,
					IHierarchicalEntity
{		
	/**
	 * Deserialization
	 */
	public static CompletableFuture<ThingTemplate> fromJSON(JSONObject jsonObject, SerializationOptions options) 
	{
		// The entity is created up front but only populated once the shape future completes, so
		// callers must use the returned future, not this object.
		ThingTemplate entity = new ThingTemplate();
		JSONObject jsonObjectInstanceShape = jsonObject.optJSONObject("thingShape");
		
		CompletableFuture<ThingShapeImplementation> implFuture;
		// A missing "thingShape" key yields an empty implementation rather than null, so the shape
		// is always non-null below.
		if(jsonObjectInstanceShape != null)
			implFuture = ThingShapeImplementation.fromJSON(jsonObjectInstanceShape, options);
		else
			implFuture = CompletableFuture.completedFuture(new ThingShapeImplementation());
		
		return implFuture.thenApply(thingShape->{
			
			try
			{
				// A non-empty baseThingTemplate takes precedence, and thingPackage is then never
				// read, so at most one of the two ends up non-empty. For example,
				// {"baseThingTemplate":"A","thingPackage":"P"} yields base "A" and package "".
				// With neither key present, both are set to "".
				String thingTemplateName = jsonObject.optString("baseThingTemplate");				
				String thingPackageName = ""; 
				if( StringUtilities.isNullOrEmpty(thingTemplateName) )
				{
					thingTemplateName = "";
					thingPackageName = jsonObject.optString("thingPackage");				
					if( StringUtilities.isNullOrEmpty(thingPackageName) )
					{
						thingPackageName = "";
					}			
				}
				
				entity.setThingPackageName(thingPackageName);
				entity.setBaseThingTemplateName(thingTemplateName);
				// This must run before the audit tokens and the service source-name defaults
				// below, because both read entity.getName(), which is filled in here.
				entity.readRootEntityFromJSON(jsonObject, options);
				
				RemotePropertyBindingCollection remotePropertyBindingCollection = new RemotePropertyBindingCollection();
				JSONObject jsonRemotePropertyBindings = jsonObject.optJSONObject("remotePropertyBindings");
				if(jsonRemotePropertyBindings != null)
					remotePropertyBindingCollection = RemotePropertyBindingCollection.fromJSON(jsonRemotePropertyBindings, options);				
				
				// Audit message localization tokens are generated per event definition and keyed
				// by this class and the template name.
				thingShape.getEventDefinitions().generateAuditMessageLocalizationTokens(ThingTemplate.class, entity.getName());
				
				EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
				JSONObject jsonImplementedShapes = jsonObject.optJSONObject("implementedShapes");
				if(jsonImplementedShapes != null) 
				{
					// org.json returns null rather than an empty array for an object with no keys.
					// The key names themselves are ignored; each value is parsed as a reference
					// that defaults to the ThingShape relationship type.
					String[] keyNames = JSONObject.getNames(jsonImplementedShapes);
					if (keyNames != null)
					{
						for (String name : keyNames) 
						{
							JSONObject jsonImplementedShape = jsonImplementedShapes.getJSONObject(name);
							EntityReference implementedShape = EntityReference.fromJSONWithDefault(jsonImplementedShape, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
							implementedShapes.addMember(implementedShape);
						}
					}
				}
				
				LocalPropertyBindingCollection localPropertyBindingCollection = new LocalPropertyBindingCollection();
				JSONObject jsonLocalPropertyBindings = jsonObject.optJSONObject("propertyBindings");
				if(jsonLocalPropertyBindings != null)
					localPropertyBindingCollection = LocalPropertyBindingCollection.fromJSON(jsonLocalPropertyBindings, options);				
				
				RemoteServiceBindingCollection remoteServiceBindingCollection = new RemoteServiceBindingCollection();
				JSONObject jsonRemoteServiceBindings = jsonObject.optJSONObject("remoteServiceBindings");
				if(jsonRemoteServiceBindings != null)
					remoteServiceBindingCollection = RemoteServiceBindingCollection.fromJSON(jsonRemoteServiceBindings);				
				
				// Remote service bindings are reconciled against the service definitions of the
				// deserialized shape. The shape future must therefore have completed, which is
				// guaranteed inside thenApply.
				remoteServiceBindingCollection = HandleBindingUtils.handleRemoteServiceBindings(remoteServiceBindingCollection, thingShape.getServiceDefinitions());
				
				RemoteEventBindingCollection remoteEventBindingCollection = new RemoteEventBindingCollection();
				JSONObject jsonRemoteEventBindings = jsonObject.optJSONObject("remoteEventBindings");
				if(jsonRemoteEventBindings != null)
					remoteEventBindingCollection = RemoteEventBindingCollection.fromJSON(jsonRemoteEventBindings);				
				// Remote event bindings are reconciled against the shape's event definitions, in
				// the same way as the service bindings.
				remoteEventBindingCollection = HandleBindingUtils.handleRemoteEventBindings(remoteEventBindingCollection, thingShape.getEventDefinitions());	
				
				AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
				JSONObject jsonAlertConfigurationSettings = jsonObject.optJSONObject("alertConfigurations");
				if(jsonAlertConfigurationSettings != null)		
					alertConfigurationSettings = AlertConfigurationCollection.fromJSON(jsonAlertConfigurationSettings, options);	
				
				// An absent valueStream becomes "", never null.
				String valueStreamName = jsonObject.optString("valueStream", "");
				entity.setValueStreamName(valueStreamName);
					
				entity.setInstanceShape(new ThingShapeInstance(thingShape));
				entity.setImplementedThingShapes(implementedShapes);				
				// The ID is always cleared on deserialization and is never read from the JSON.
				entity.setID(null);
				entity.setLocalPropertyBindings(localPropertyBindingCollection);			
				entity.setRemotePropertyBindings(remotePropertyBindingCollection);
				entity.setRemoteServiceBindings(remoteServiceBindingCollection);
				entity.setRemoteEventBindings(remoteEventBindingCollection);
				entity.setAlertConfigurations(alertConfigurationSettings);

                //  Shared configuration tables
                JSONObject jsonSharedTables = jsonObject.optJSONObject("sharedConfigurationTables");
				// A missing "sharedConfigurationTables" key still yields an empty collection, so
				// shared configuration data is never left null.
				if(jsonSharedTables != null)
				{
                    ConfigurationTableCollection tables = new ConfigurationTableCollection();
                    tables = ConfigurationTableCollection.fromJSON(jsonSharedTables, options);

                    entity.setSharedConfigurationData(tables);
				}
				else
				{
					entity.setSharedConfigurationData(new ConfigurationTableCollection());
				}					
				
				readInstancePermissionsFromJSON(jsonObject, entity);
				
				// Service definitions that arrive without a source are stamped with this
				// template's name and entity type. Definitions that already carry a source name or
				// a known source type keep it. This depends on readRootEntityFromJSON having set
				// the name.
				for (ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values()) 
				{
					if (StringUtilities.isNullOrEmpty(serviceDefinition.getSourceName())) 
					{
						serviceDefinition.setSourceName(entity.getName());
					}
					if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.Unknown) 
					{
						serviceDefinition.setSourceType(entity.getEntityType());
					}
				}
				
				return entity;
			}
			catch(Exception e)
			{
				// Any failure while populating the entity is rethrown unchecked, so the returned
				// future completes exceptionally instead of yielding a partially filled template.
				throw new UncheckedExecutionException(e);
			}
			
		});
	}

	/**
	 * Serialization
	 */
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// The options decide between export and full output, so they are required.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		/*
		 * Extended Shape
		 */
		CompletableFuture<JSONObject> extendedShapeFuture;
		if(!options.isExport())
		{
			ThingShapeImplementation extendedShapeImpl = getExtendedShape();
			// For definition-only output, service implementations and mappings are cleared on the
			// extended shape before it is serialized, so only definitions reach the JSON.
			if(options.isDefinitionOnly()) 
			{
				extendedShapeImpl.getServiceImplementations().clear();
				extendedShapeImpl.getServiceMappings().clear();
			}
			extendedShapeFuture = extendedShapeImpl.toJSON(options);
		}
		else // No extended shape in an export
		{
			// Exports carry no extended shape. A completed null future still lets thenCombine
			// below run, and the null value is never written because the effective section is
			// skipped for exports.
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}
		
		CompletableFuture<JSONObject> instanceShapeFuture = this.getInstanceShape().toJSON(options);
		
		// The JSON is assembled only after both the instance shape and the extended shape have
		// been serialized.
		return instanceShapeFuture.thenCombine(extendedShapeFuture,(jsonInstanceShape,extendedShape)->{					
		
			try			
			{					
				// Root entity fields are written first, and the keys below are added to the same
				// object.
				writeRootEntityToJSON(jsonObject, options);
				
				//  Thing package and base template
				jsonObject.put("thingPackage", getThingPackageName());
				jsonObject.put("baseThingTemplate", getBaseThingTemplateName());			
				jsonObject.put("effectiveThingPackage", getEffectiveThingPackageName());	
				
				// Value Stream bindings
				String valueStreamName = getValueStreamName();
				jsonObject.put("valueStream", valueStreamName);
				
				// Inherited Value Stream bindings
				ThingTemplate parentThingTemplate = getBaseThingTemplate();
				// This holds "" when there is no base template; defaultString also turns a null
				// effective name into "".
				jsonObject.put("inheritedValueStream", StringUtils.defaultString(parentThingTemplate != null ? parentThingTemplate.getEffectiveValueStreamName() : ""));
				
				//  Shape Information
				jsonObject.put("thingShape", jsonInstanceShape);				
				
				//  Local Property Bindings
				JSONObject jsonLocalPropertyBindings	= getLocalPropertyBindings().toJSON(options);
				jsonObject.put("propertyBindings", jsonLocalPropertyBindings);
				
				//  Remote Property Bindings
				JSONObject jsonRemotePropertyBindings = getRemotePropertyBindings().toJSON(options);
				jsonObject.put("remotePropertyBindings", jsonRemotePropertyBindings);				
				
				//  Remote Service Bindings
				JSONObject jsonRemoteServiceBindings = getRemoteServiceBindings().toJSON();
				jsonObject.put("remoteServiceBindings", jsonRemoteServiceBindings);
				
				//  Remote Event Bindings
				JSONObject jsonRemoteEventBindings = getRemoteEventBindings().toJSON();
				jsonObject.put("remoteEventBindings", jsonRemoteEventBindings);
				
				//  Alert Configurations
				JSONObject jsonAlertConfigurationSettings = getAlertConfigurations().toJSON(options);
				jsonObject.put("alertConfigurations", jsonAlertConfigurationSettings);
								
				JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
				for(EntityReference implementedShape : getImplementedThingShapes()) 
				{
					JSONObject jsonImplementedShape = implementedShape.toJSON();
					// Entries are keyed by shape name, so two references with the same name leave
					// only the last one. fromJSON reads the values back without regard to the
					// keys.
					jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);				
				}
				jsonObject.put("implementedShapes", jsonImplementedShapes);								
				
				//  Shared configuration tables
				JSONObject jsonTables = getSharedConfigurationData().toJSON(options);
				jsonObject.put("sharedConfigurationTables", jsonTables);			
				
				writeInstancePermissionsToJSON(jsonObject, this);
				
				/*
				 * Shapes Information
				 */
				if(!options.isExport())
				{				
					/*
					 * Extended Shape
					 */				
					jsonObject.put("effectiveShape", extendedShape);								
					
					/*
					 * Merged Local Alert Configs	
					 */	
					JSONObject jsonEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toJSON(options);
					jsonObject.put("effectiveAlertConfiguration", jsonEffectiveAlertConfigurations);
					
					/*
					 * Merged Local Property Bindings	
					 */	
					JSONObject jsonEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toJSON(options);
					jsonObject.put("effectiveLocalPropertyBindings", jsonEffectiveLocalPropertyBindings);
					
					/*
					 * Merged Remote Property Bindings	
					 */	
					JSONObject jsonEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toJSON(options);
					jsonObject.put("effectiveRemotePropertyBindings", jsonEffectiveRemotePropertyBindings);
					
					/*
					 * Merged Remote Service Bindings	
					 */	
					JSONObject jsonEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toJSON();
					jsonObject.put("effectiveRemoteServiceBindings", jsonEffectiveRemoteServiceBindings);		
					
					/*
					 * Merged Remote Event Bindings	
					 */	
					JSONObject jsonEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toJSON();
					jsonObject.put("effectiveRemoteEventBindings", jsonEffectiveRemoteEventBindings);		
					
					/*
					 * Fully resolved shape names from this and parent Thing Templates
					 */
					JSONObject jsonEffectiveImplementedShapes = JSONUtilities.createJSON();
					for(EntityReference implementedShape : getAllImplementedThingShapes()) 
					{
						JSONObject jsonImplementedShape = implementedShape.toJSON();
						jsonEffectiveImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);				
					}
					jsonObject.put("effectiveImplementedShapes", jsonEffectiveImplementedShapes);			
				}
				// Only exports include the configuration change record.
				if(options.isExport())
				{
					writeConfigurationChangesToJSON(jsonObject);
				}
				
				return jsonObject;
			}
			catch(Exception e)
			{
				throw new UncheckedExecutionException(e);
			}			
		});
	}

	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) 
	{
		// The element name must be non-empty because it becomes the root tag created below.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		CompletableFuture<Element> extendedShapeFuture;
		if(!options.isExport())
		{
			ThingShapeImplementation extendedShape = getExtendedShape();
			extendedShapeFuture = extendedShape.toXML(doc, "effectiveShape", options);
		}
		else // No extended shape in an export
		{
			extendedShapeFuture = CompletableFuture.completedFuture(null);
		}
		
		// The instance shape element is named after the ThingShape relationship type.
		CompletableFuture<Element> instanceShapeFuture = this.getInstanceShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name(), options);
		
		return instanceShapeFuture.thenCombine(extendedShapeFuture,(eThingShape, eEffectiveShape)->{
		
			try
			{		
			
				// The root element is built only after both shape futures have completed, so the
				// child elements can be appended straight away.
				Element element = doc.createElement(name);

				writeRootEntityToXML(element, options);
				
				//  Thing package and base template
				element.setAttribute("thingPackage", getThingPackageName());
				element.setAttribute("baseThingTemplate", getBaseThingTemplateName());
				element.setAttribute("effectiveThingPackage", getEffectiveThingPackageName());	
				
				// Value Stream bindings
				element.setAttribute("valueStream", getValueStreamName());
				
				// Inherited Value Stream bindings
				ThingTemplate parentThingTemplate = getBaseThingTemplate();
				element.setAttribute("inheritedValueStream", StringUtils.defaultString(parentThingTemplate != null ? parentThingTemplate.getEffectiveValueStreamName() : ""));
				
				//  Local Property Bindings
				Element eLocalPropertyBindings = getLocalPropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyBindings.name(), options);
				element.appendChild(eLocalPropertyBindings);
	
				//  Remote Property Bindings
				Element eRemotePropertyBindings = getRemotePropertyBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemotePropertyBindings.name(), options);
				element.appendChild(eRemotePropertyBindings);
				

				//  Remote Service Bindings
				Element eRemoteServiceBindings = getRemoteServiceBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteServiceBindings.name());
				element.appendChild(eRemoteServiceBindings);
				
				//  Remote Event Bindings
				Element eRemoteEventBindings = getRemoteEventBindings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.RemoteEventBindings.name());
				element.appendChild(eRemoteEventBindings);
				
				//  Alert configurations
				Element eAlertConfigurationSettings = getAlertConfigurations().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.AlertConfigurations.name(), options);
				element.appendChild(eAlertConfigurationSettings);
								
				// Shape Information
				element.appendChild(eThingShape);
				
				//  Implemented Shapes
				Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
				// The container is appended even when there are no implemented shapes, so an empty
				// element is still written.
				element.appendChild(eImplementedShapes);
				for(EntityReference implementedShape : getImplementedThingShapes())
				{
					Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
					eImplementedShapes.appendChild(eImplementedShape);
				}				
		
				Element eSharedConfigurationData = getSharedConfigurationData().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.SharedConfigurationTables.name(), options);
				element.appendChild(eSharedConfigurationData);	
				
				writeInstancePermissionsToXML(element, this);
				
				/*
				 * Shapes Information
				 */
				if(!options.isExport())
				{
					/*
					 * Extended Shape
					 */
					element.appendChild(eEffectiveShape);
					
					/*
					 * Merged Local Alert Configurations	
					 */	
					Element eEffectiveAlertConfigurations = getEffectiveAlertConfiguration().toXML(doc, "effectiveAlertConfiguration", options);
					element.appendChild(eEffectiveAlertConfigurations);
					
					/*
					 * Merged Local Property Bindings	
					 */	
					Element eEffectiveLocalPropertyBindings = getEffectiveLocalPropertyBindings().toXML(doc, "effectiveLocalPropertyBindings", options);
					element.appendChild(eEffectiveLocalPropertyBindings);
					
					/*
					 * Merged Remote Property Bindings	
					 */	
					Element eEffectiveRemotePropertyBindings = getEffectiveRemotePropertyBindings().toXML(doc, "effectiveRemotePropertyBindings", options);
					element.appendChild(eEffectiveRemotePropertyBindings);
				
					/*
					 * Merged Remote Service Bindings	
					 */	
					Element eEffectiveRemoteServiceBindings = getEffectiveRemoteServiceBindings().toXML(doc, "effectiveRemoteServiceBindings");
					element.appendChild(eEffectiveRemoteServiceBindings);		
					
					/*
					 * Merged Remote Event Bindings	
					 */	
					Element eEffectiveRemoteEventBindings = getEffectiveRemoteEventBindings().toXML(doc, "effectiveRemoteEventBindings");
					element.appendChild(eEffectiveRemoteEventBindings);		
					
					/*
					 * Fully resolved shape names from this and parent Thing Templates
					 */
					Element eEffectiveImplementedShapes = doc.createElement("Effective" + RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
					element.appendChild(eEffectiveImplementedShapes);
					for(EntityReference implementedShape : getAllImplementedThingShapes())
					{
						Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
						eEffectiveImplementedShapes.appendChild(eImplementedShape);
					}			
				}
				// As in JSON, configuration changes are written only for exports.
				if(options.isExport())
				{
					writeConfigurationChangesToXML(element);
				}
												
				return element;
			}
			catch(Exception e)
			{
				throw new UncheckedExecutionException(e);
			}
			
		});
	}

	/**
	 * Alert Provider Methods
	 */
	public AlertDefinition getEffectiveAlertDefinition(String property, String name)
	{
		// Resolution of the effective definition is delegated to the helper, with this template as
		// the provider.
		return AlertDefinitionHelper.getEffectiveAlertDefinition(this, property, name);
	}	

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "AddOrUpdateAlert", 
			description = "Add or update an alert for a property", 
			category = "Alerts")
	public void AddOrUpdateAlert(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property,
			@BrilabexServiceParameter(
			name = "alertType",
			description = "Alert type",
			baseType = "STRING") String alertType,
			@BrilabexServiceParameter(
			name = "alertName",
			description = "Alert name",
			baseType = "STRING") String alertName,
			@BrilabexServiceParameter(
			name = "description",
			description = "Alert description",
			baseType = "STRING",
			aspects = {"defaultValue:"}) String description,
			@BrilabexServiceParameter(
			name = "enabled",
			description = "Alert enabled",
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) Boolean enabled,
			@BrilabexServiceParameter(
			name = "priority",
			description = "Alert priority",
			baseType = "INTEGER",
			aspects = {"defaultValue:1"}) Integer priority,
			@BrilabexServiceParameter(
			name = "attributes",
			description = "Alert attributes",
			baseType = "INFOTABLE") InfoTable attributes,
			@BrilabexServiceParameter(
			name = "persistent",
			description = "Persist this change",
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) Boolean persistent) throws Exception
	{		
		// All validation and persistence happen in the alert manager. The parameter defaults apply
		// only through the service aspects above, so direct Java callers must pass every argument.
		AlertManager.getInstance().createOrUpdateAlert(this, property, alertType, alertName, description, enabled, priority, attributes, persistent);		
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "RemoveAlert", 
			description = "Remove an alert for a property", 
			category = "Alerts")
	public void RemoveAlert(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property,
			@BrilabexServiceParameter(
			name = "alertName",
			description = "Alert name",
			baseType = "STRING") String alertName,
			@BrilabexServiceParameter(
			name = "persistent",
			description = "Persist this change",
			baseType = "BOOLEAN",
			aspects = {"defaultValue:false"}) Boolean persistent) throws Exception
	{
		// The anomaly monitor for the alert is removed before the definition. The persistent flag
		// reaches only the definition removal.
		AlertManager.getInstance().removeAnomalyMonitor(this, property, alertName);
		AlertManager.getInstance().removeAlertDefinition(this,property,alertName,persistent);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetLocalAlertDefinitions", 
			description = "Get local alert definitions for a property", 
			category = "Alerts")	
	@BrilabexServiceResult(
			name = "AlertDefinitions",
			description = "Alert definition",
			baseType = "INFOTABLE",
			aspects = {"dataShape:AlertDefinition"})
	public InfoTable GetLocalAlertDefinitions(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property) throws Exception
	{		
		// This returns only the definitions stored on this template, not those inherited from base
		// templates.
		return AlertDefinitionHelper.getLocalAlertDefinitions(this, property);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "GetAlertDefinitions", 
			description = "Get effective alert definitions for a property", 
			category = "Alerts")	
	@BrilabexServiceResult(
			name = "AlertDefinitions",
			description = "Alert definition",
			baseType = "INFOTABLE",
			aspects = {"dataShape:AlertDefinition"})
	public InfoTable GetAlertDefinitions(@BrilabexServiceParameter(
			name = "property",
			description = "Property name",
			baseType = "STRING") String property) throws Exception
	{		
		// This returns the effective definitions, which can include ones inherited from base
		// templates, as an infotable.
		return AlertDefinitionHelper.getEffectiveAlertDefinitionsAsInfoTable(this, property);
	}			
}
