/*
 * Holds one named alert configuration: its alert type, the base type of the property it watches,
 * an enabled flag, a priority, and an InfoTable whose data shape defines the allowed parameters
 * and whose first row holds their values. Parameter accessors check names against the data shape
 * before they read or write that first row, and setAttribute converts incoming values to the
 * declared field type. Paired fromJSON/toJSON and fromXML/toXML methods round-trip every field and
 * fill defaults for missing entries. For Anomaly alerts with a non-empty model id, they also carry
 * a training model. clone, toValueCollection and getDifferences expose the same fields for
 * copying, tabular output and change detection.
 */
package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.subsystems.alerts.anomalyalert.PmmlModelImportExportUtilities;
import com.brilabex.system.subsystems.alerts.data.AlertTypes.AlertType;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class is final and Cloneable, but clone builds a new instance through setters instead of
 * calling Object.clone, so every field is copied explicitly and any new field has to be added
 * there as well.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class AlertDefinition extends NamedObject implements Cloneable{

    private static final long serialVersionUID = 1L;

    // Shared by all instances; within this class only setEnabled writes to it, to report null
    // assignments.
    private static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(AlertDefinition.class);
    
    /**
     * The type of alert to alert on.
     */
    private AlertType _alertType = AlertTypes.AlertType.Unknown;
    
    /**
     * The property base type to alert on.
     */
    private BaseTypes _propertyBaseType = BaseTypes.NOTHING;
    
    /**
     * The configuration for the alert.
     */
    private InfoTable _attributes = new InfoTable();

    /**
     * If the alert (or property in the case of property based alerts) should be generated when a threshold is crossed.
     */
    private Boolean _enabled = false;

    /**
     * The priority assigned with this alert.
     */
    private Integer _priority = 0;
    
    // Leaves the field defaults in place: Unknown type, NOTHING property type, an empty InfoTable,
    // disabled, and priority 0. The deserializers use AlertConstants.DEFAULT_PRIORITY instead when
    // no priority is given.
    public AlertDefinition(){

    }

    // Accepts any value, including null, without checks.
    public void setPriority(Integer value){
        this._priority = value;
    }
    
    /**
     * Returns the priority of the alert
     * @return priority of the alert
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public Integer getPriority(){
        return this._priority;
    }

    // A null argument leaves the current flag unchanged instead of clearing it, and is reported
    // through the error log rather than thrown.
    public void setEnabled(Boolean value){
        if(null != value) {
            this._enabled = value;
        }
        else if(_errorLogger.isErrorEnabled()) {
            // The message is only built when error logging is on, so the definition is not
            // serialized for nothing otherwise.
            StringBuilder sb = new StringBuilder("Attempt made to set [enabled] flag to [null] on AlertDefintion");
            try {
                // An empty option set is enough here, because toJSON only requires non-null
                // options and leaves out the training model unless export is requested.
                SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
                sb.append(" [").append(this.toJSON(options).toString()).append("].");
            }
            catch(Exception consume) {
                // A serialization failure must not escape the setter, so the message simply ends
                // without the JSON dump.
                sb.append('.');
            }
            _errorLogger.error(sb.toString());
        }
    }
    
    /**
     * Returns if the alert is enabled
     * @return true if the alert is enabled, otherwise false
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public Boolean isEnabled(){
        return this._enabled;
    }
    
    // Accepts null, which fromJSON and fromXML pass when the input has no attribute table.
    public void setAttributes(InfoTable values){
        this._attributes = values;
    }
    
    public InfoTable getAttributes(){
        return this._attributes;
    }
    
    public ValueCollection getAttributeValues(){
        // Values live in the first row of the attribute table, while parameter definitions live in
        // its data shape, so the two can differ.
        return this.getAttributes().getFirstRow();
    }
    
    /**
     * Returns true if the alert contains a given configuration parameter
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public Boolean hasAttribute(String parameterName){
        // Looks at the stored row, not the data shape.
        return this.getAttributeValues().containsKey(parameterName);
    }

    /**
     * Returns true if the alert defines a given configuration parameter
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public Boolean hasAttributeDefinition(String parameterName){
        InfoTable configDefinition = this.getAttributes();
        // Looks at the data shape only, so this is true even when the row holds no value under
        // that name.
        return configDefinition.hasField(parameterName);
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public BaseTypes getAttributeType(String parameterName){
        
        InfoTable configDefinition = this.getAttributes();
        FieldDefinition fieldDefinition = configDefinition.getField(parameterName);
        if(fieldDefinition != null){
            return fieldDefinition.getBaseType();
        }
        
        // Names not defined in the data shape fall back to NOTHING rather than failing.
        return BaseTypes.NOTHING;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public IPrimitiveType getAttribute(String parameterName) throws Exception {

        // The gate is the data shape, not the stored row; an undefined name raises
        // STATUS_NOT_FOUND.
        if(hasAttributeDefinition(parameterName)){
            return this.getAttributeValues().get(parameterName);
        }
        else{
            throw new InvalidRequestException("Alert [" + getName() + "] does not have a parameter named [" + parameterName + "]", StatusCode.STATUS_NOT_FOUND );
        }
    }
    
    /**
     * Convenience method to get an attribute by name. The passed in base type is currently not used;
     * the stored value is returned as is.
     * 
     * @throws Exception
     */
    public IPrimitiveType getTypedAttribute(String parameterName, BaseTypes baseType) throws Exception {
        // Same lookup and same not-found error as getAttribute.
        if(hasAttributeDefinition(parameterName)){
            return this.getAttributeValues().get(parameterName);
        }
        else{
            throw new InvalidRequestException("Alert [" + getName() + "] does not have a parameter named [" + parameterName + "]", StatusCode.STATUS_NOT_FOUND );
        }
    }
    
    public void setAttribute(String parameterName, IPrimitiveType value) throws Exception {
        // The checks run in order. An undefined name gives STATUS_NOT_FOUND first; then a null or
        // incompatible value gives STATUS_CONFLICT. Only after both is the value written into the
        // first row, replacing any earlier value.
        if(hasAttributeDefinition(parameterName)){
            BaseTypes baseType = this.getAttributeType(parameterName);
            if(null != value && BaseTypes.areCompatible(baseType, value.getBaseType())){
                // What gets stored is the result of ConvertToPrimitive for the declared field
                // type, so later reads see that type.
                this.getAttributeValues().put(parameterName, BaseTypes.ConvertToPrimitive(value, this.getAttributeType(parameterName)));
            }
            else{
                throw new InvalidRequestException("Value Was Incompatible With The Base Type For Parameter [" + parameterName + "] : " + baseType.name(), StatusCode.STATUS_CONFLICT );
            }
        }
        else{
            throw new InvalidRequestException("Alert [" + getName() + "] does not have a parameter named [" + parameterName + "]", StatusCode.STATUS_NOT_FOUND);
        }
    }
    
    public BaseTypes getPropertyBaseType(){
        return this._propertyBaseType;
    }
    
    public void setPropertyBaseType(BaseTypes propertyBaseType){
        this._propertyBaseType = propertyBaseType;
    }
    
    /**
     * Sets the type of this alert
     * @param value
     */
    public void setAlertType(AlertType value){
        this._alertType = value;
    }
    
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public AlertType getAlertType(){
        return this._alertType;
    }

    /**
     * Used to instantiate an alert definition from a JSON object
     */
    public static AlertDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception{
        AlertDefinition alertDefinition = new AlertDefinition();
        SerializationUtilities.readNameFromJSON(jsonObject, alertDefinition);
        
        // A missing key falls back to the default name. A present alertType or propertyBaseType
        // that names no enum constant makes valueOf throw IllegalArgumentException.
        alertDefinition.setAlertType(AlertType.valueOf(jsonObject.optString("alertType",  AlertType.Unknown.name())));
        alertDefinition.setPropertyBaseType(BaseTypes.valueOf(jsonObject.optString("propertyBaseType", BaseTypes.NOTHING.name())));
        // optBoolean yields a primitive boolean, so setEnabled never receives null here.
        alertDefinition.setEnabled(jsonObject.optBoolean("enabled", false));
        alertDefinition.setPriority(jsonObject.optInt("priority", AlertConstants.DEFAULT_PRIORITY));
        
        InfoTable configuration = null;
        // Without an alertAttributes object the attribute table is set to null, replacing the
        // constructor's empty table.
        JSONObject jsonConfiguration = jsonObject.optJSONObject("alertAttributes");
        if( jsonConfiguration != null ) {
            configuration = InfoTable.fromJSON(jsonConfiguration, options);
        }
        alertDefinition.setAttributes(configuration);

        // The attributes must be set before this check because the model id is read from them. The
        // JSON object, the trainingModel key and the model id are handed to
        // PmmlModelImportExportUtilities, and its return value is not used.
        if ( alertDefinition.getAlertType() == AlertType.Anomaly && alertDefinition.hasAttribute(AlertConstants.MODEL_ID)) {
            String modelID = alertDefinition.getAttribute(AlertConstants.MODEL_ID).getStringValue();
            if( StringUtilities.isNonEmpty(modelID) ) {
                PmmlModelImportExportUtilities.fromJSON(jsonObject,"trainingModel",modelID);
            }
        }

        
        return alertDefinition;
    }

    /**
     * Converts a alert to a JSON Element.
     */
    public final JSONObject toJSON(SerializationOptions options) throws Exception {

        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        JSONObject jsonObject = JSONUtilities.createJSON();

        SerializationUtilities.writeNameToJSON(jsonObject, this);
        // Enum names are written so that valueOf in fromJSON can read them back.
        jsonObject.put("alertType", this.getAlertType().name());
        jsonObject.put("propertyBaseType", this.getPropertyBaseType().name());    
        jsonObject.put("enabled", this.isEnabled()); 
        jsonObject.put("priority", this.getPriority()); 

        InfoTable infoTable = this.getAttributes();

        // A null table omits alertAttributes entirely, and fromJSON in turn reads that absence
        // back as a null table.
        if (infoTable != null) {
            JSONObject jsonInfoTable = infoTable.toJSON(options);
            jsonObject.put ("alertAttributes", jsonInfoTable);
        }

        //Pmml only need for export not with default serialization options
        if (options.isExport()) {
            // The model content is embedded only for exports; other serializations carry just the
            // attribute table, where the model id is stored.
            if (this.getAlertType() == AlertTypes.AlertType.Anomaly && this.hasAttribute(AlertConstants.MODEL_ID)) {
                String modelID = this.getAttribute(AlertConstants.MODEL_ID).getStringValue();
                if (StringUtilities.isNonEmpty(modelID)) {
                    String model = PmmlModelImportExportUtilities.getPmmlContent(modelID);
                    jsonObject.put("trainingModel", model);
                }
            }
        }

        return jsonObject;
    }
    
    public static AlertDefinition fromXML(Element element, SerializationOptions options) throws Exception {
        
        AlertDefinition alertDefinition = new AlertDefinition();
    
        SerializationUtilities.readNameFromXML(element, alertDefinition);

        // DOM getAttribute returns an empty string for a missing attribute, so the empty check
        // supplies the default. An unrecognised name still makes valueOf throw.
        String alertType = element.getAttribute("alertType");
        if(StringUtilities.isNullOrEmpty(alertType)) {
            alertType = AlertType.Unknown.name();
        }
        alertDefinition.setAlertType(AlertType.valueOf( alertType ));

        String baseType = element.getAttribute("propertyBaseType");
        if(StringUtilities.isNullOrEmpty(baseType)) {
            baseType = BaseTypes.NOTHING.name();
        }
        alertDefinition.setPropertyBaseType(BaseTypes.valueOf(baseType));

        try {
            // parseBoolean ignores case and returns false for missing text or anything other than
            // "true". For example, "TRUE" gives true and "yes" gives false.
            alertDefinition.setEnabled(Boolean.parseBoolean( element.getAttribute("enabled") ));
        }
        catch (Exception eParse) {
            alertDefinition.setEnabled(false);
        }
        
        try {
            // parseInt throws on a missing or non-numeric attribute, such as priority="" or
            // "high", and the catch then substitutes DEFAULT_PRIORITY.
            alertDefinition.setPriority(Integer.parseInt( element.getAttribute("priority") ));
        }
        catch (Exception eParse) {
            alertDefinition.setPriority(AlertConstants.DEFAULT_PRIORITY);
        }

        InfoTable configuration = null;
        // The attribute table is read from the child element named after the AlertAttributes
        // relationship type, the same name toXML writes.
        Element eConfiguration = XMLUtilities.getChildElementByTagName( element, BrilabexRelationshipTypes.AlertAttributes.name() );
        if( eConfiguration != null ) {
            configuration = InfoTable.fromXML(eConfiguration, options);
        }
        alertDefinition.setAttributes(configuration);

        // As in fromJSON, this runs after the attributes are set, and the training model is handed
        // over together with the XML element.
        if ( alertDefinition.getAlertType() == AlertType.Anomaly && alertDefinition.hasAttribute(AlertConstants.MODEL_ID)) {
            String modelID = alertDefinition.getAttribute(AlertConstants.MODEL_ID).getStringValue();
            if( StringUtilities.isNonEmpty(modelID) ) {
                PmmlModelImportExportUtilities.fromXML(element,"trainingModel",modelID);
            }
        }

        return alertDefinition;
    }

    /**
     * Converts a alert to a xml Element.
     */
    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        Element element = doc.createElement(name);

        SerializationUtilities.writeNameToXML(element, this);

        element.setAttribute("alertType", this.getAlertType().name());
        element.setAttribute("propertyBaseType", this.getPropertyBaseType().name());
        element.setAttribute("enabled", Boolean.toString(this.isEnabled()));
        // For example, priority 5 is written as "5", which fromXML parses back with parseInt.
        element.setAttribute("priority", this.getPriority().toString());

        InfoTable infoTable = this.getAttributes();
        if (infoTable != null) {
            Element eConfiguration = infoTable.toXML(doc, BrilabexRelationshipTypes.AlertAttributes.name(), options);
            element.appendChild(eConfiguration);
        }

        //Training model for anomaly alerts
        if (this.getAlertType() == AlertType.Anomaly && this.hasAttribute(AlertConstants.MODEL_ID)) {
            // Unlike toJSON, this block does not consult options.isExport(), so every XML form of
            // an Anomaly alert with a model id carries the training model element.
            String modelID = this.getAttribute(AlertConstants.MODEL_ID).getStringValue();
            if (StringUtilities.isNonEmpty(modelID)) {
                Element tmElement = PmmlModelImportExportUtilities.toXML(doc,"trainingModel",modelID);
                element.appendChild(tmElement);
            }
        }

        return element;
    }

    /**
     * Returns a copy of the alert definition.
     * 
     * @return a new alert definition based on an existing definition.
    */
    @Override
    public AlertDefinition clone(){
        
        AlertDefinition alertDefinition = new AlertDefinition();
        alertDefinition.setName(this.getName());
        alertDefinition.setDescription(this.getDescription());
        alertDefinition.setAlertType(this.getAlertType());
        alertDefinition.setPropertyBaseType(this.getPropertyBaseType());
        alertDefinition.setEnabled(this.isEnabled());
        alertDefinition.setPriority(this.getPriority());
        // The attribute table comes from InfoTable.clone rather than reusing the reference, so the
        // copy does not hold the original's table object.
        alertDefinition.setAttributes(this.getAttributes().clone());
        return alertDefinition;
        
    }
    
    @Override
    public ValueCollection toValueCollection(){
        // The keys mirror the serialized field names plus name and description, and the whole
        // attribute table is wrapped as a single InfoTablePrimitive.
        ValueCollection values = new ValueCollection();    
        values.put("alertType", new StringPrimitive(this.getAlertType().name()));
        values.put("propertyBaseType", new StringPrimitive(this.getPropertyBaseType().name()));
        values.put("name", new StringPrimitive(this.getName()));
        values.put("description", new StringPrimitive(this.getDescription()));
        values.put("priority", new IntegerPrimitive((Number) this.getPriority()));
        values.put("enabled", new BooleanPrimitive(this.isEnabled()));
        values.put("alertAttributes", new InfoTablePrimitive(this.getAttributes()));
        return values;
    }
    
    /**
     * Converts this object into a single row info table
     */
    public InfoTable toInfoTable() {
        InfoTable infoTable;
        try {
            infoTable = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.AlertDefinition);
        }
        catch(Exception ignored) {
           // If the factory cannot build the AlertDefinition-shaped table, an empty InfoTable
           // without that shape is used, and the row is still added to it.
           infoTable = new InfoTable();
        }
        infoTable.addRow( this.toValueCollection() );
        return infoTable;
    }
    
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other){
        // Starts from the base NamedObject differences. Field checks are added only when other is
        // also an AlertDefinition; otherwise only the base differences are returned.
        DifferenceCollection difference = super.getDifferences(other);

        if(other instanceof AlertDefinition){
            AlertDefinition otherAlert = (AlertDefinition)other;

            //Check alert type of the alert
            difference.checkDifference(this.getAlertType(), otherAlert.getAlertType(), "alertType", this);
            difference.checkDifference(this.getPropertyBaseType(), otherAlert.getPropertyBaseType(), "propertyBaseType", this);
            difference.checkDifference(this.isEnabled(), otherAlert.isEnabled(), "enabled", this);
            difference.checkDifference(this.getPriority(), otherAlert.getPriority(), "priority", this);
            
            // The attribute tables are compared as collections under the alertAttributes key,
            // which matches the serialized name.
            difference.checkCollectionDifference(this.getAttributes(), otherAlert.getAttributes(), "alertAttributes", this);
    
        }
        
        return difference;
    }


}
