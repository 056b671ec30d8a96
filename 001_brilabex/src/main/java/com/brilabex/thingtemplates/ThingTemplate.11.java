package com.brilabex.thingtemplates;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.helpers.AlertDefinitionHelper;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * This template entity publishes alert parameter and binding services. Every service here is
 * declared isLocalOnly=true and hands this template to AlertDefinitionHelper or ShapeHelper, so
 * the storage and resolution rules live in those helpers. The typed alert setters and getters rely
 * on matching primitive and base type pairs.
 */
@BrilabexExtensionApiClass (since={6,6}, canInstantiate=true)
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity
{

	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetAlertDefinition", description="Get alert definition for a property", category="Alerts")
	@BrilabexServiceResult(
            name="AlertDefinitions", 
            description="Alert definition", 
            baseType="INFOTABLE", 
            aspects={"dataShape:AlertDefinition"}
        )
	public InfoTable GetAlertDefinition(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName) throws Exception {
		// The effective definition is returned as an InfoTable with the AlertDefinition data shape
		// declared in the result aspects. It uses the same effective resolution as HasAlert, so
		// the two agree for a given property and alert name.
		return AlertDefinitionHelper.getEffectiveAlertDefinitionAsInfoTable(this, property, alertName);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="HasAlert", description="Check to see if an alert is defined for a property", category="Alerts")
	@BrilabexServiceResult(
            name="result", 
            description="Has alert definition", 
            baseType="BOOLEAN"
        )
	public Boolean HasAlert(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName) throws Exception {
		// This runs the same effective lookup that the typed getters below dereference. A true
		// result means, at the moment of the call, that those getters will find a definition for
		// this property and alert name. A false result means they would throw.
		return getEffectiveAlertDefinition(property, alertName) != null;
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetNumberAlertParameter", description="Set a numeric alert parameter", category="Alerts")
	public void SetNumberAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "NUMBER" 
            ) 
            Double value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// The Double is wrapped in a NumberPrimitive so it is stored under the NUMBER base type
		// that GetNumberAlertParameter asks for. Wrapping it in another primitive would pair it
		// with a different getter. The persistent default of false comes from the parameter
		// aspect, so it applies only to service calls. A Java caller's value is passed on
		// unchanged.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new NumberPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetNumberAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="NUMBER"
        )
	public Double GetNumberAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// The definition is dereferenced with no null check, so a property or alert name with no
		// effective definition ends in an exception, not a null result. Call HasAlert first when
		// the alert may be absent. The Double cast holds only because BaseTypes.NUMBER is
		// requested, so change the cast and the base type together.
		return (Double) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.NUMBER).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetIntegerAlertParameter", description="Set a numeric alert parameter", category="Alerts")
	public void SetIntegerAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "INTEGER" 
            ) 
            Integer value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// IntegerPrimitive pairs this setter with the BaseTypes.INTEGER request in
		// GetIntegerAlertParameter. The value and the persistent flag are passed on unchanged.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new IntegerPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetIntegerAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="INTEGER"
        )
	public Integer GetIntegerAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// This has the same precondition as GetNumberAlertParameter: the alert must have an
		// effective definition. The Integer cast is paired with the BaseTypes.INTEGER request, and
		// the two must stay in step.
		return (Integer) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.INTEGER).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetLongAlertParameter", description="Get a numeric alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="LONG"
        )
	public Long GetLongAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// The Long cast is paired with the BaseTypes.LONG request. A missing effective definition
		// throws here as in the other getters.
		return (Long) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LONG).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetBooleanAlertParameter", description="Set a boolean alert parameter", category="Alerts")
	public void SetBooleanAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "BOOLEAN" 
            ) 
            Boolean value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// BooleanPrimitive pairs this setter with the BaseTypes.BOOLEAN request in
		// GetBooleanAlertParameter.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new BooleanPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetBooleanAlertParameter", description="Get a boolean alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="BOOLEAN"
        )
	public Boolean GetBooleanAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// The Boolean cast is paired with the BaseTypes.BOOLEAN request. A missing effective
		// definition throws rather than returning null.
		return (Boolean) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.BOOLEAN).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetDateTimeAlertParameter", description="Set a date alert parameter", category="Alerts")
	public void SetDateTimeAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "DATETIME" 
            ) 
            DateTime value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// DatetimePrimitive pairs this setter with the BaseTypes.DATETIME request in
		// GetDateTimeAlertParameter.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new DatetimePrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetDateTimeAlertParameter", description="Get a date alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="DATETIME"
        )
	public DateTime GetDateTimeAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// The DateTime cast is paired with the BaseTypes.DATETIME request, so the value comes back
		// as a Joda DateTime. A missing effective definition throws.
		return (DateTime) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.DATETIME).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetLocationAlertParameter", description="Set a location alert parameter", category="Alerts")
	public void SetLocationAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "LOCATION" 
            ) 
            Location value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// LocationPrimitive pairs this setter with the BaseTypes.LOCATION request in
		// GetLocationAlertParameter.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new LocationPrimitive(value), persistent);
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="GetLocationAlertParameter", description="Get a location alert parameter", category="Alerts")
	@BrilabexServiceResult(
            name="value", 
            description="Alert parameter value", 
            baseType="LOCATION"
        )
	public Location GetLocationAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName) throws Exception {
		// The Location cast is paired with the BaseTypes.LOCATION request. A missing effective
		// definition throws.
		return (Location) getEffectiveAlertDefinition(property, alertName).getTypedAttribute(parameterName, BaseTypes.LOCATION).getValue();
	}
	
	@BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true, name="SetStringAlertParameter", description="Set a string alert parameter", category="Alerts")
	public void SetStringAlertParameter(
            @BrilabexServiceParameter( 
                    name = "property", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String property,
            @BrilabexServiceParameter( 
                    name = "alertName", 
                    description = "Alert name", 
                    baseType = "STRING" 
            ) 
            String alertName,
            @BrilabexServiceParameter( 
                    name = "parameterName", 
                    description = "Parameter name", 
                    baseType = "STRING" 
            ) 
            String parameterName,
            @BrilabexServiceParameter( 
                    name = "value", 
                    description = "Parameter value", 
                    baseType = "STRING" 
            ) 
            String value,
            @BrilabexServiceParameter( 
                    name = "persistent", 
                    description = "Make it persistent", 
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}
            ) 
            Boolean persistent) throws Exception {
		// The value is stored as a StringPrimitive and the persistent flag is passed on unchanged.
		AlertDefinitionHelper.setAlertParameter(this, property, alertName, parameterName, new StringPrimitive(value), persistent);
	}
    
    /******************************************************************************************************************/
	/*************************************************** Shape APIs ******************************************************/
	/******************************************************************************************************************/
	
    /**
	 * Gets the property binding for the specified property
	 * @param propertyName The name of the property to check
	 * @return A property binding InfoTable
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetLocalPropertyBinding", description="Get the property binding for a property", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:LocalPropertyBinding"}
        )
	public InfoTable GetLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// The binding for one property is returned with the LocalPropertyBinding data shape
		// declared in the result aspects.
		return ShapeHelper.GetLocalPropertyBinding(this, propertyName);
	}

	/**
	 * Gets the effective property bindings
	 * @return An Infotable with the effective property bindings
	 */
    @BrilabexExtensionApiMethod (since={7,3})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetEffectiveLocalPropertyBindings", description="Get the effective local property bindings", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:LocalPropertyBinding"}
        )
	public InfoTable GetEffectiveLocalPropertyBindings() throws Exception {
		// All effective local bindings come back in one table with the LocalPropertyBinding data
		// shape. The single-property forms use that same shape, so their rows can be handled
		// alike.
		return ShapeHelper.GetEffectiveLocalPropertyBindings(this);
	}
	
	/**
	 * Gets the effective property binding for the property specified
	 * @param propertyName The name of the property which we will be 
	 * 					   resolving the binding for
	 * @return An Infotable with the effective property binding
	 */
    @BrilabexExtensionApiMethod (since={7,3})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetEffectiveLocalPropertyBinding", description="Get the effective local property binding for a property", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:LocalPropertyBinding"}
        )
	public InfoTable GetEffectiveLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// This returns the same LocalPropertyBinding shape as GetLocalPropertyBinding. The two
		// differ only in which ShapeHelper lookup resolves the binding.
		return ShapeHelper.GetEffectiveLocalPropertyBinding(this, propertyName);
	}

	/**
	 * Removes the property binding for the specified property
	 * @param propertyName The name of the property to clear the binding for
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="RemoveLocalPropertyBinding", description="Remove the local property binding for a property", category="Bindings")
	public void RemoveLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// This clears only the local binding. A remote binding on the same property is removed
		// through RemoveRemotePropertyBinding.
		ShapeHelper.RemoveLocalPropertyBinding(this, propertyName);
	}

	// This overload keeps existing Java callers working. It carries no BrilabexServiceDefinition,
	// so it is not published as a service. The service named SetLocalPropertyBinding is the
	// four-argument overload below.
	@BrilabexExtensionApiMethod(since={6,6})
	@Deprecated
	public void SetLocalPropertyBinding(String propertyName, String sourceThingName, String sourcePropertyName) throws Exception {
		// Null stands for the aspects argument that the four-argument form adds.
		SetLocalPropertyBinding(propertyName, sourceThingName, sourcePropertyName, null);
	}

	/**
	 * Set the property binding for this property
	 * @param propertyName The name of the property to bind
	 * @param sourceThingName The name of the source Thing
	 * @param sourcePropertyName The name of the source property
	 * @param aspects Aspects for the local binding
	 */
    @BrilabexExtensionApiMethod (since={8,1,0})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="SetLocalPropertyBinding", description="Set the property binding for a property", category="Bindings")
	public void SetLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName,
            @BrilabexServiceParameter( 
                    name = "sourceThingName", 
                    description = "Thing name to bind to", 
                    baseType = "STRING" 
            ) 
            String sourceThingName,
            @BrilabexServiceParameter( 
                    name = "sourcePropertyName", 
                    description = "Source property name", 
                    baseType = "STRING" 
            ) 
            String sourcePropertyName,
            @BrilabexServiceParameter( 
                    name = "aspects", 
                    description = "Aspects for the local binding", 
                    baseType = "JSON" 
            ) 
            JSONObject aspects) throws Exception {
		// Aspects arrive as null from the deprecated three-argument overload. ShapeHelper
		// therefore has to accept a missing aspects object. The other arguments pass through in
		// signature order.
		ShapeHelper.SetLocalPropertyBinding(this, propertyName, sourceThingName, sourcePropertyName, aspects);
	}
	
	/**
	 * Gets the remote property binding information for the specified property
	 * @param propertyName The name of the property to check
	 * @return A remote property binding InfoTable
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetRemotePropertyBinding", description="Get the remote property binding for a property", category="Bindings")
	@BrilabexServiceResult(
            name="result", 
            description="Property binding", 
            baseType="INFOTABLE", 
            aspects={"dataShape:RemotePropertyBinding"}
        )
	public InfoTable GetRemotePropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// The result uses the RemotePropertyBinding data shape, which differs from the local
		// binding shape, so callers cannot mix rows from the two.
		return ShapeHelper.GetRemotePropertyBinding(this, propertyName);
	}
	
	/**
	 * Removes the remote property binding for the specified property
	 * @param propertyName The name of the Property to clear the binding for
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="RemoveRemotePropertyBinding", description="Remove the remote property binding for a property", category="Bindings")
	public void RemoveRemotePropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName) throws Exception {
		// This clears only the remote binding. A local binding on the same property is removed
		// through RemoveLocalPropertyBinding.
		ShapeHelper.RemoveRemotePropertyBinding(this, propertyName);
	}
	
	// This overload is kept for Java callers only and has no service definition. The
	// eight-argument form below is the published SetRemotePropertyBinding service.
	@Deprecated
	@BrilabexExtensionApiMethod (since={6,6}, deprecatedSince={8,0})
	public void SetRemotePropertyBinding(String propertyName, String sourcePropertyName, Integer timeout, String pushType, Double pushThreshold) throws Exception {
		// Null is passed for aspects, cacheTime and foldType, the three parameters the
		// eight-argument form adds after pushThreshold. The argument order must follow that
		// signature.
		SetRemotePropertyBinding(propertyName, sourcePropertyName, timeout, pushType, pushThreshold, null, null, null);
	}
	
	/**
	 * Sets the remote property binding for the specified property
	 * @param propertyName The name of the property to bind
	 * @param sourcePropertyName The name of the remote property to bind to
	 * @param timeout The request timeout
	 * @param pushType The type of push
	 * @param pushThreshold The push threshold value.
	 * @param aspects overriding aspects for the remote binding
	 * @param cacheTime Property's cache time value at the server
	 * @param foldType How a remote property's value should be handled by the server when a connection is lost. 
	 */
    @BrilabexExtensionApiMethod (since={8,0})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="SetRemotePropertyBinding", description="Set the remote property binding for a property", category="Bindings")
	public void SetRemotePropertyBinding(   
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING" 
            ) 
            String propertyName,
            @BrilabexServiceParameter( 
                    name = "sourcePropertyName", 
                    description = "Source property name", 
                    baseType = "STRING" 
            ) 
            String sourcePropertyName,
            @BrilabexServiceParameter( 
                    name = "timeout", 
                    description = "Request timeout", 
                    baseType = "INTEGER",
                    aspects = {"defaultValue:0"}
            ) 
            Integer timeout,
            @BrilabexServiceParameter( 
                    name = "pushType", 
                    description = "Push type", 
                    baseType = "STRING" 
            ) 
            String pushType,
            @BrilabexServiceParameter( 
                    name = "pushThreshold", 
                    description = "Push threshold", 
                    baseType = "NUMBER" 
            ) 
            Double pushThreshold,
            @BrilabexServiceParameter( 
                    name = "aspects", 
                    description = "Aspects for the remote binding", 
                    baseType = "JSON" 
            ) 
            JSONObject aspects,
            @BrilabexServiceParameter( 
                    name = "cacheTime", 
                    description = "Property's cache time value at the server", 
                    baseType = "INTEGER" 
            ) 
            Integer cacheTime,
            @BrilabexServiceParameter( 
                    name = "foldType", 
                    description = "How a remote property's value should be handled by the server when a connection is lost", 
                    baseType = "STRING" 
            ) 
            String foldType) throws Exception {

		// Every argument passes straight through in signature order. The timeout default of 0
		// lives in the parameter aspect, so it applies only when the service is invoked without a
		// timeout. A Java caller that passes null forwards null, and so do the deprecated
		// overload's nulls for aspects, cacheTime and foldType.
		ShapeHelper.SetRemotePropertyBinding(this, propertyName, sourcePropertyName, timeout, pushType, pushThreshold, aspects, cacheTime, foldType);
	}
	
	/**
	 * Gets the remote service binding information for the specified service
	 * @param serviceName The name of the service to check
	 * @return A remote service binding InfoTable
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="GetRemoteServiceBinding", description="Get the remote service binding for a service", category="Bindings")
	@BrilabexServiceResult(
        name="result", 
        description="Service binding", 
        baseType="INFOTABLE", 
        aspects={"dataShape:RemoteServiceBinding"}
    )
	public InfoTable GetRemoteServiceBinding(
            @BrilabexServiceParameter( 
                    name = "serviceName", 
                    description = "Service name", 
                    baseType = "STRING",
                    aspects = {"isRequired:true"}
            ) 
            String serviceName) throws Exception {
		// Unlike the property binding services, serviceName is declared isRequired in its aspect.
		// The value is still passed on unchanged, so a direct Java call with null reaches
		// ShapeHelper as null.
		return ShapeHelper.GetRemoteServiceBinding(this, serviceName);
	}
	
	/**
	 * Removes the remote service binding for the specified service
	 * @param serviceName The name of the service to clear the binding for
	 */
    @BrilabexExtensionApiMethod (since={6,6})
	@BrilabexServiceDefinition(isLocalOnly=true,  name="RemoveRemoteServiceBinding", description="Remove the remote service binding for a service", category="Bindings")
	public void RemoveRemoteServiceBinding(
            @BrilabexServiceParameter( 
                    name = "serviceName", 
                    description = "Service name", 
                    baseType = "STRING",
                    aspects = {"isRequired:true"}
            ) 
            String serviceName) throws Exception {
		// serviceName is declared isRequired as in GetRemoteServiceBinding. A direct Java call
		// passes its value through unchanged.
		ShapeHelper.RemoveRemoteServiceBinding(this, serviceName);
	}
	
}
