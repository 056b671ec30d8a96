/*
 * Extends the base subscription with the service implementation to run when the event is raised,
 * an owning entity reference and a last-modified date. It also converts subscriptions to and from
 * XML, JSON and InfoTable form. fromXML and fromJSON fill a fresh instance field by field, read
 * its aspects, and finally call setImplementationName, which renames the implementation after the
 * subscription except for Reflection and Extension handlers. The JSON form also carries trigger
 * and alertName, which the XML form neither writes nor reads. Diffing adds an implementation
 * comparison on top of the base diff.
 */
package com.brilabex.subscriptions;

import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class Subscription extends BaseSubscription implements ICharacteristic, Cloneable {
    // This logger is separate from the base class logger and is used only for the name-mismatch
    // warning in setImplementationName.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Subscription.class);
    
    // Every instance starts with a non-null default implementation, which fromXML and fromJSON
    // keep when their input has none; toValueCollection and toXML call it without a null check.
    private ServiceImplementation _serviceImplementation = new ServiceImplementation();
    // May remain null, in which case getSourceName returns null.
    private EntityReference _owner = null;
    // Set only through setLastModifiedDate; it is not copied by clone or written to the value
    // collection, XML or JSON.
    private DateTime _lastModifiedDate = null;

    public Subscription() {
    }

    public Subscription(String name, String description) {
        super(name, description);
    }
    
    /**
     * The service implementation to be executed when the subscription event is raised.
     * @param value The service implementation to be executed
     * @category Accessors
     */
    public void setServiceImplementation(ServiceImplementation value) {
        _serviceImplementation = value;
    }
    
    /**
     * The service implementation to be executed when the subscription event is raised
     * @return implementation
     */
    public ServiceImplementation getServiceImplementation() {
        return _serviceImplementation;
    }
    
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6}, deprecatedSince = {8,0})
    public String getSourceName() {
    	return _owner != null ? _owner.getEntityName() : null;
    }
    
    @BrilabexExtensionApiMethod(since = {8,0})
    public EntityReference getOwner() {
    	return _owner;
    }

    /**
     * Sets the <code>EntityReference</code> that this subscription is attached to
     * @param value the <code>EntityReference</code> to set
     */
    public void setOwner(EntityReference value) {
    	_owner = value;
    }    
    
    
    /**
     * Indicates when this subscription was last edited
     * @param value The last modified date
     */
    public void setLastModifiedDate(DateTime value) {
        _lastModifiedDate = value;
    }
    
    /**
     * Gets the last modified date for this subscription
     * @return the last modified date for this subscription
     */
    public DateTime getLastModifiedDate() {
        return _lastModifiedDate;
    }
    
    /**
     * Converts a subscription to a ValueCollection that includes the name, source, event, enabled and service implementation
     * @return A ValueCollection that contains the source, event, name, enabled and service implementation
     */
    public ValueCollection toValueCollection() {
    	// Adds the implementation to the base row as a nested InfoTable.
    	ValueCollection values = super.toValueCollection();
        values.put("serviceImplementation", new InfoTablePrimitive(getServiceImplementation().toInfoTable()));
        return values;
    }

    // Returns null on any failure, including one raised while converting the nested service
    // implementation.
    public InfoTable toInfoTable() {
        try {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Subscription);
            it.addRow(toValueCollection());
            return it;
        } catch (Exception ex) {
            return null;
        }
    }
    
    // The owner reference and service implementation are assigned, not copied, so the clone shares
    // those objects with this one. Trigger and alertName are copied here, unlike in the base
    // clone, but aspects and the last-modified date are not.
    public Subscription clone() {
        Subscription newSubscription = new Subscription();
        newSubscription.setName(getName());
        newSubscription.setDescription(getDescription());
        newSubscription.setEventName(getEventName());
        newSubscription.setSource(getSource());
        newSubscription.setSourceType(getSourceType());
        newSubscription.setEnabled(isEnabled());
        newSubscription.setSourceProperty(getSourceProperty());
        newSubscription.setOwner(getOwner());
        newSubscription.setServiceImplementation(getServiceImplementation());
        newSubscription.setTrigger(getTrigger());
        newSubscription.setAlertName(getAlertName());
        return newSubscription;
    }
    
    // Throws on an unknown sourceType or a failing implementation parse. A missing name or
    // description keeps the default empty value, and a missing name then falls back to the event
    // descriptor in getName.
    public static Subscription fromXML(Element element, SerializationOptions options) throws Exception {
        Subscription subscription = new Subscription();
        if (element.hasAttribute("name")) {
            subscription.setName(element.getAttribute("name"));
        }
        if (element.hasAttribute("description")) {
            subscription.setDescription(element.getAttribute("description"));
        }        
        try {
        	// If parsing throws, the subscription is enabled rather than left at the base default
        	// of false.
        	subscription.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
        }
        catch (Exception eParse) {
        	subscription.setEnabled(true);
        }
        subscription.setEventName(element.getAttribute("eventName"));
        subscription.setSource(element.getAttribute("source"));
        // valueOf throws IllegalArgumentException for an unknown name, and that exception leaves
        // fromXML; an absent attribute keeps the inherited default source type.
        if (element.hasAttribute("sourceType")) {
        	subscription.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.valueOf(element.getAttribute("sourceType")));
        }
        // DOM getAttribute returns an empty string, not null, for a missing attribute, so this
        // check always passes and an absent sourceProperty becomes "".
        String sSourceProperty = element.getAttribute("sourceProperty");
        if (sSourceProperty != null) {
            subscription.setSourceProperty(element.getAttribute("sourceProperty"));
        }

        // The child tag is the same enum name that toXML writes, so written output reads back.
        Element elementServiceImplementation = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation.name());
        if (elementServiceImplementation != null) {
            subscription.setServiceImplementation(ServiceImplementation.fromXML(elementServiceImplementation, options));
        }

        SerializationUtilities.readAspectsFromXML(element, subscription, BaseTypes.STRING, options);
        
        // Must run after both the name and the implementation are set, because it copies the
        // subscription name into the implementation.
        setImplementationName(subscription);
        
        return subscription;
    }


    // Every attribute is always written, with enabled as "true" or "false", and
    // getSourceType().name() throws NullPointerException when no source type is set.
    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        Element element = doc.createElement(name);
        element.setAttribute("name", getName());
        element.setAttribute("description", getDescription());
        element.setAttribute("enabled", Boolean.toString(isEnabled()));
        element.setAttribute("eventName", getEventName());
        element.setAttribute("source", getSource());
        element.setAttribute("sourceType", getSourceType().name());
        element.setAttribute("sourceProperty", getSourceProperty());

        // The implementation is always serialized here; unlike toJSON, there is no definition-only
        // or null check.
        Element elementServiceImplementation = getServiceImplementation().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation.name(), options);
        element.appendChild(elementServiceImplementation);
        
        SerializationUtilities.writeAspectsToXML(element, this, options);
        
        return element;
    }
    
    // Example: subscription "OnAlarm" with a "Script" handler implementation named "Handler1" logs
    // a warning and renames the implementation to "OnAlarm"; with a "Reflection" handler, nothing
    // changes.
    private static void setImplementationName(Subscription subscription) {
        // Set the name of the service implementation to the name of the subscription,
        // except for Reflection and Extension handlers.
        ServiceImplementation impl = subscription.getServiceImplementation();
        if (impl != null && 
            (!impl.getHandlerName().equals("Reflection") &&
             !impl.getHandlerName().equals("Extension"))) {
                // The warning fires only when the implementation already had a different non-blank
                // name; a blank implementation name is replaced without a warning.
                if (StringUtils.isNotBlank(impl.getName())) {
                    if (!impl.getName().equals(subscription.getName())) {
                        _logger.warn("Service Implementation name did not match Subscription name. Setting implementation name to : " + subscription.getName());
                    }
                }
                impl.setName(subscription.getName());
            }
    }

    // optString yields "" for a missing name or description. getBoolean and getString throw
    // JSONException when enabled or eventName is missing, which makes those two keys mandatory.
    public static Subscription fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        Subscription subscription = new Subscription();
        subscription.setName(jsonObject.optString("name"));
        subscription.setDescription(jsonObject.optString("description"));
        
        subscription.setEnabled(jsonObject.getBoolean("enabled"));
        subscription.setEventName(jsonObject.getString("eventName"));

        // Absent optional text fields are set to "" explicitly; sourceType is the exception,
        // keeping its inherited default when absent and throwing through valueOf when unknown.
        if (jsonObject.has("source"))
            subscription.setSource(jsonObject.getString("source"));
        else
            subscription.setSource("");
        
        if (jsonObject.has("sourceType"))
            subscription.setSourceType(RelationshipTypes.BrilabexRelationshipTypes.valueOf(jsonObject.getString("sourceType")));

        if (jsonObject.has("sourceProperty"))
            subscription.setSourceProperty(jsonObject.getString("sourceProperty"));
        else
        	subscription.setSourceProperty("");

        if (jsonObject.has("alertName"))
            subscription.setAlertName(jsonObject.getString("alertName"));
        else
        	subscription.setAlertName("");

        if (jsonObject.has("trigger"))
            subscription.setTrigger(jsonObject.getString("trigger"));
        else
        	subscription.setTrigger("");
        
        // Without this key, the default implementation from the field initializer is kept, and
        // setImplementationName then renames it.
        if (jsonObject.has("serviceImplementation")) {
            JSONObject serviceImplementation = jsonObject.getJSONObject("serviceImplementation");
            subscription.setServiceImplementation(ServiceImplementation.fromJSON(serviceImplementation, options));
        }

        SerializationUtilities.readAspectsFromJSON(jsonObject, subscription, BaseTypes.STRING, options);
        
        setImplementationName(subscription);
        
        return subscription;
    }
    
    // Only options is validated, and getSourceType().name() throws NullPointerException when no
    // source type is set.
    public final JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        JSONObject jsonObject = JSONUtilities.createJSON();
        jsonObject.put("name", getName());
        jsonObject.put("description", getDescription());
        jsonObject.put("enabled", isEnabled());
        jsonObject.put("eventName", getEventName());

        jsonObject.put("source", getSource());
        
        jsonObject.put("sourceType", getSourceType().name());
        jsonObject.put("sourceProperty", getSourceProperty());
        jsonObject.put("trigger", getTrigger());
        jsonObject.put("alertName", getAlertName());
        
        // Definition-only output, or a null implementation, omits the key; reading it back through
        // fromJSON then yields the default implementation.
        if (!options.isDefinitionOnly() && getServiceImplementation() != null)
            jsonObject.put("serviceImplementation", getServiceImplementation().toJSON(options));
        
        SerializationUtilities.writeAspectsToJSON(jsonObject, this, options);
        return jsonObject;
    }
    
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // The implementation comparison runs only when other is also a Subscription, and it passes
        // this subscription's event name and simple class name as context.
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof Subscription) {
            Subscription otherSub = (Subscription) other;
            difference.checkCollectionDifference(getServiceImplementation(), otherSub.getServiceImplementation(),
                    "serviceImplementation", this.getEventName(), this.getClass().getSimpleName());
        }
        return difference;
    }
}
