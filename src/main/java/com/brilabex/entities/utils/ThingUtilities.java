package com.brilabex.entities.utils;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for looking up things, building thing instances from definitions, and moving
 * initializer values between JSON or XML and typed primitives.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class ThingUtilities {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingUtilities.class);
    private static ThingShapeInstance _defaultThingShape = null;

    /**
     * Private constructor
     */
    private ThingUtilities() {
    }

    // The shape is built on the first call and the same instance is returned on every later call.
    public static ThingShapeInstance getDefaultThingShape() throws Exception {
        if (_defaultThingShape == null) {
            _defaultThingShape = new ThingShapeInstance(AnnotationParser.createInternalShape(Thing.class));
        }
        return _defaultThingShape;
    }

    /**
     * Tests for whether a thing with the given name exists.
     * 
     * @param thingName thing name
     * @return true / false value indicating whether thing exists or not.
     */
    public static boolean thingExists(String thingName) {
        // Uses the direct lookup, so the answer is the same as findThingDirect returning non-null.
        return findThingDirect(thingName) != null;
    }

    /**
     * Find a thing by name.
     * 
     * @param thingName thing name
     * @return thing object
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public static Thing findThing(String thingName) {
        return ThingManager.getInstance().getEntity(thingName);
    }

    /**
     * Find a thing directly by name.
     * 
     * @param thingName thing name
     * @return thing object
     */
    public static Thing findThingDirect(String thingName) {
        return ThingManager.getInstance().getEntityDirect(thingName);
    }

    /**
     * Get a thing name from the identifier of a thing
     * 
     * @param identifier identifier of a thing
     * @return name of the thing
     */
    public static String getActualThingName(String identifier) {
        return ThingManager.getInstance().getActualThingName(identifier);
    }

    /**
     * Assign the appropriate thing definition according to the thing template, etc.
     * 
     * @param from thing to be converted
     * @param to thing instance
     */
    private static void assignThingDefinition(Thing from, Thing to) {
        // Shared entity content is transferred first, and the thing-specific fields below are then
        // set from the definition's getters.
        EntityUtilities.transferEntityContent(from, to);

        to.setInitialValues(from.getInitialValues());
        to.setLocalPropertyBindings(from.getLocalPropertyBindings());
        to.setRemotePropertyBindings(from.getRemotePropertyBindings());
        to.setRemoteServiceBindings(from.getRemoteServiceBindings());
        to.setRemoteEventBindings(from.getRemoteEventBindings());
        to.setAlertConfigurations(from.getAlertConfigurations());

        to.setThingTemplateName(from.getThingTemplateName());
        to.setIdentifier(from.getIdentifier());
        to.setValueStreamName(from.getValueStreamName());
        to.setInstanceShape(from.getInstanceShape());

        to.setImplementedThingShapes(from.getImplementedThingShapes());
        to.setEnabled(from.isEnabled());
        to.setPublished(from.isPublished());
        to.setIdentifier(from.getIdentifier());
        to.setConfigurationTableDefinitions(from.getConfigurationTableDefinitions());
    }

    /**
     * Converts a thing definition into a proper instance of a thing
     * 
     * @param thingDefinition
     * @return thing instance
     * @throws Exception
     */
    public static Thing createThingInstance(Thing thingDefinition) throws Exception {
        // Fails with an exception when the template name is empty, the template cannot be found,
        // or the template has no package. No partially built thing is returned.
        ThingTemplate thingTemplate = null;
        ThingPackage thingPackage = null;
        if (StringUtilities.isNonEmpty(thingDefinition.getThingTemplateName())) {
            thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingDefinition.getThingTemplateName());
            if (thingTemplate == null) {
                throw new Exception("Thing " + thingDefinition.getName() + " has an invalid thing template [" + thingDefinition.getThingTemplateName() + "]");
            }

            // Get the thing package, which contains the thing class to instantiate
            thingPackage = thingTemplate.getThingPackage();
            if (thingPackage == null) {
                throw new Exception("ThingTemplate " + thingTemplate.getName() + " has an invalid thing package [" + thingTemplate.getThingPackageName() + "]");
            }

            // Instantiate the thing from the definition and assign the proper thing definition
            Thing thing = thingPackage.createThingInstance();
            // The template object and reference key are set after the definition transfer, so the
            // transfer cannot overwrite them.
            ThingUtilities.assignThingDefinition(thingDefinition, thing);
            thing.setThingTemplate(thingTemplate);
            thing.setReferenceKey(thingDefinition.getReferenceKey());

            return thing;
        } else {
            throw new Exception("Thing " + thingDefinition.getName() + " did not have a Thing Template assigned");
        }
    }

    // Versions for the new typed Initializer
    @BrilabexExtensionApiMethod(since = { 7, 2, 0 })
    public static Map<String, IPrimitiveType> getInitializedProperties(Thing thing) throws Exception {
        // Stays empty when there are no initial values or they are neither JSON nor an XML
        // element. Values are only collected here and never written onto the thing.
        Map<String, IPrimitiveType> thingPropertiesMap = new HashMap<String, IPrimitiveType>();

        Object initialValues = thing.getInitialValues();
        if (initialValues != null) {
            if (initialValues instanceof JSONObject) {
                thingPropertiesMap = ThingUtilities.convertJSONToPropertyValues((JSONObject) initialValues, thing, false, null);
            } else if (initialValues instanceof Element) {
                thingPropertiesMap = ThingUtilities.convertXMLToPropertyValues((Element) initialValues, thing, false, null);
            }
        }
        return thingPropertiesMap;
    }

    @BrilabexExtensionApiMethod(since = { 7, 2, 0 })
    public static void setInitializedProperties(Thing thing, Map<String, IPrimitiveType> properties) throws Exception {
        // Replaces the thing's initial values with one ThingProperties element that has a child
        // per map entry, named by the key. A key that is not a valid XML element name makes DOM
        // createElement throw.
        Document doc = XMLUtilities.createDocument();
        Element eThingProperties = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingProperties.name());
        // An empty option set is used, so values are written with default serialization.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        for (Map.Entry<String, IPrimitiveType> entry : properties.entrySet()) {
            Element eThingProperty = doc.createElement(entry.getKey());
            // A null value still produces a child element, but that element is empty.
            if (entry.getValue() != null) {
                Node eContent = entry.getValue().toXML(eThingProperty, options);
                if (eContent != null) {
                    eThingProperty.appendChild(eContent);
                }
            }
            eThingProperties.appendChild(eThingProperty);
        }
        thing.setInitialValues(eThingProperties);
    }

    /**
     * Load any initialized properties into the thing.
     * 
     * @param thing
     * @throws Exception
     */
    public static void transferInitializedProperties(Thing thing) throws Exception {
        // Passes null options, so overwrite is always on and values are written onto the thing.
        Object initialValues = thing.getInitialValues();
        if (initialValues != null) {
            if (initialValues instanceof JSONObject) {
                convertJSONToPropertyValues((JSONObject) initialValues, thing, true, null);
            } else if (initialValues instanceof Element) {
                convertXMLToPropertyValues((Element) initialValues, thing, true, null);
            }
        }
    }

    /**
     * Load any initialized properties into the thing.
     * 
     * @param thing
     * @throws Exception
     */
    public static void transferInitializedPropertiesForImport(Thing thing, SerializationOptions options) throws Exception {
        // Here the options decide whether values land on the thing. With overwrite off, nothing is
        // written and the returned map is discarded.
        Object initialValues = thing.getInitialValues();
        if (initialValues != null) {
            if (initialValues instanceof JSONObject) {
                convertJSONToPropertyValues((JSONObject) initialValues, thing, true, options);
            } else if (initialValues instanceof Element) {
                convertXMLToPropertyValues((Element) initialValues, thing, true, options);
            }
        }
    }

    /**
     * This will copy the values that are in the initialized properties of a thing and convert them to
     * Primitive types based on the properties defined.
     * 
     * @param jsonThingProperties some JSON
     * @param thing a thing instance
     * @throws Exception
     */
    private static Map<String, IPrimitiveType> convertJSONToPropertyValues(JSONObject jsonThingProperties, Thing thing, boolean setOntoThing, SerializationOptions options) throws Exception {
        // A null result is handled below, so the loop simply does not run.
        String[] propertyNames = JSONObject.getNames(jsonThingProperties);
        Map<String, IPrimitiveType> mapOfProperties = new HashMap<String, IPrimitiveType>();

        // Overwrite defaults to true when no options are given.
        boolean overwritePropertyValues = true;
        if (options != null) {
            overwritePropertyValues = options.isOverwritePropertyValues();
        }

        if (propertyNames != null) {
            for (String propertyName : propertyNames) {
                // Names without a matching property on the thing are skipped after a debug log.
                ThingProperty property = thing.internalGetProperty(propertyName);
                if (property != null) {
                    Object propValue = jsonThingProperties.get(propertyName);

                    // If there are three fields in this, then it must be extended and contain a pure JSON VTQ
                    if (propValue instanceof JSONObject && CollectionUtilities.isEqual(JSONObject.getNames((JSONObject) propValue), new String[] { "value", "timestamp", "quality" }, true)) {
                        JSONObject serializedProp = (JSONObject) propValue;
                        IPrimitiveType value = convertToPrimitiveForImport(thing, propertyName, serializedProp.get("value"), property.getPropertyDefinition().getBaseType(), options, false);
                        // A null value means a password was dropped during import. The timestamp
                        // and quality are then never parsed and the property is left untouched.
                        if (value != null) {
                            DateTime timestamp = DatetimePrimitive.convertFromObject(serializedProp.get("timestamp")).getValue();
                            // The quality text is parsed by name, and a failure propagates to the
                            // caller.
                            QualityStatus quality = QualityStatus.valueOf(serializedProp.getString("quality"));
                            if (setOntoThing && overwritePropertyValues) {
                                VTQ vtq = new VTQ(value, timestamp, quality);
                                // Make sure the VTQ holds a valid value, since one wasn't set here
                                if (vtq.isDefaultValue() && (!property.getPropertyDefinition().hasDefaultValue() ||
                                        !value.equals(property.getPropertyDefinition().getDefaultValue()))) {
                                    vtq.setQuality(QualityStatus.GOOD);
                                    vtq.setTime(DateTime.now());
                                }
                                // Bypass any existing property value, since this one is being explicitly set
                                boolean forceOverwriteCurrentValue = true;
                                // Forced overwrite makes this value replace whatever the property
                                // currently holds.
                                thing.rawSetPropertyVTQ(property, vtq, true, forceOverwriteCurrentValue);
                            } else {
                                // Reached when setOntoThing is false or overwrite is disabled, so
                                // the value is only returned.
                                mapOfProperties.put(propertyName, value);
                            }
                        }
                    } else {
                        IPrimitiveType value = convertToPrimitiveForImport(thing, propertyName, propValue, property.getPropertyDefinition().getBaseType(), options, false);
                        if (value != null) {
                            if (setOntoThing && overwritePropertyValues) {
                                // Bypass any existing property value, since this one is being explicitly set
                                boolean forceOverwriteCurrentValue = true;
                                // Plain values carry no timestamp or quality, so they get the
                                // current time and UNKNOWN quality.
                                thing.rawSetPropertyVTQ(property, new VTQ(value, new DateTime(), QualityStatus.UNKNOWN), true, forceOverwriteCurrentValue);
                            } else {
                                mapOfProperties.put(propertyName, value);
                            }
                        }
                    }
                } else {
                    _logger.debug("Invalid Property Name in Initializer : {}", propertyName);

                }
            }
        }
        return mapOfProperties;
    }

    /**
     * Convert a JSON or XML property value into a primitive of the given type. During an import, a
     * password value that fails to convert is logged and dropped (null is returned).
     * 
     * @param thing the thing owning the property
     * @param propertyName property name
     * @param propValue the raw value (an XML element when isXMLFormat is set)
     * @param propertyType base type of the property
     * @param options serialization options
     * @param isXMLFormat whether the value is XML
     * @return the converted value, or null if it was skipped
     * @throws Exception
     */
    private static IPrimitiveType convertToPrimitiveForImport(Thing thing, String propertyName, Object propValue, BaseTypes propertyType, SerializationOptions options, boolean isXMLFormat) throws Exception {
        IPrimitiveType value = null;
        try {
            // In XML mode, propValue must be an Element, or the cast throws before any conversion.
            value = isXMLFormat ? BaseTypes.ConvertXMLToPrimitive((Element) propValue, propertyType, options) : BaseTypes.ConvertToPrimitive(propValue, propertyType, options);
        } catch (Exception e) {
            // if import and encrypted, suppress exception and drop the value
            if (ThreadLocalContext.isImportActive() && propertyType.equals(BaseTypes.PASSWORD)) {
                _logger.error("During import property [{}] on thing [{}] initialization error occured, skipping property initialization. Error message [{}] ",
                        propertyName,
                        thing.getName(),
                        e.getMessage());
            } else {
                throw e;
            }
        }
        return value;
    }

    /**
     * This will copy the values that are in the initialized properties of a thing and convert them to
     * Primitive types based on the properties defined.
     * 
     * @param elementProperties some XML
     * @param thing a thing instance
     * @throws Exception
     */
    private static Map<String, IPrimitiveType> convertXMLToPropertyValues(Element elementProperties, Thing thing, boolean setOntoThing, SerializationOptions options) throws Exception {
        // Each child element's node name is taken as the property name. Unlike the JSON path,
        // unknown names are skipped without logging.
        ArrayList<Element> alProperties = XMLUtilities.getChildElements(elementProperties);
        Map<String, IPrimitiveType> mapOfProperties = new HashMap<String, IPrimitiveType>();

        boolean overwritePropertyValues = true;
        if (options != null) {
            overwritePropertyValues = options.isOverwritePropertyValues();
        }

        for (int i = 0; i < alProperties.size(); i++) {
            Element eThingProperty = alProperties.get(i);
            String propertyName = eThingProperty.getNodeName();
            ThingProperty property = thing.internalGetProperty(propertyName);
            if (property != null) {
                // If this is a VTQ, we need to be smart to extract the appropriate data
                if (CollectionUtilities.isEqual(XMLUtilities.getChildElements(eThingProperty).stream().map(element -> element.getNodeName()).collect(Collectors.toList()), Arrays.asList("Value", "Timestamp", "Quality"), true)) {
                    // The VTQ form converts only the Value child, while the plain form below
                    // converts the whole property element.
                    IPrimitiveType value = convertToPrimitiveForImport(thing, propertyName, XMLUtilities.getChildElementByTagName(eThingProperty, "Value"), property.getPropertyDefinition().getBaseType(), options, true);
                    if (value != null) {
                        // The timestamp is parsed with the caller's options, which may be null.
                        DateTime timestamp = DatetimePrimitive.convertFromXML(XMLUtilities.getChildElementByTagName(eThingProperty, "Timestamp"), options).getValue();
                        QualityStatus quality = QualityStatus.valueOf(XMLUtilities.getChildElementValueByTagName(eThingProperty, "Quality"));
                        if (setOntoThing && overwritePropertyValues) {
                            VTQ vtq = new VTQ(value, timestamp, quality);
                            // Make sure the VTQ holds a valid value, since one wasn't set here
                            if (vtq.isDefaultValue() && (!property.getPropertyDefinition().hasDefaultValue() || !value.equals(property.getPropertyDefinition().getDefaultValue()))) {
                                vtq.setQuality(QualityStatus.GOOD);
                                vtq.setTime(DateTime.now());
                            }
                            // Bypass any existing property value, since this one is being explicitly set
                            boolean forceOverwriteCurrentValue = true;
                            thing.rawSetPropertyVTQ(property, vtq, true, forceOverwriteCurrentValue);
                        } else {
                            mapOfProperties.put(propertyName, value);
                        }
                    }
                } else {
                    IPrimitiveType value = convertToPrimitiveForImport(thing, propertyName, eThingProperty, property.getPropertyDefinition().getBaseType(), options, true);
                    if (value != null) {
                        if (setOntoThing && overwritePropertyValues) {
                            // Bypass any existing property value, since this one is being explicitly set
                            boolean forceOverwriteCurrentValue = true;
                            thing.rawSetPropertyVTQ(property, new VTQ(value, new DateTime(), QualityStatus.UNKNOWN), true, forceOverwriteCurrentValue);
                        } else {
                            mapOfProperties.put(propertyName, value);
                        }
                    }
                }
            }
        }
        return mapOfProperties;
    }

    /**
     * Create a name for a persistent property, joining the persistent property name with the property
     * name.
     * 
     * @param propertyName
     * @param attributeName
     * @return
     */
    public static String createPersistentPropertyName(String propertyName, String attributeName) {
        // For example, ("temp", "min") gives "temp.min".
        StringBuilder sbName = new StringBuilder(propertyName);
        sbName.append('.');
        sbName.append(attributeName);
        return sbName.toString();
    }

    /**
     * Determine if a property name is persistent or not.
     * 
     * @param name
     * @return
     */
    public static boolean isPersistentPropertyName(String name) {
        // If no dot is present, its not persistent
        if (name.indexOf('.') < 0) {
            return false;
        }

        // Extract the property name and check for the special aspect case
        if (extractPropertyName(name).equals("aspect")) {
            return false;
        }

        // The persistent names have a dot in them but should not be rejected
        return true;
    }

    /**
     * Extract the property name from a persistent name.
     * 
     * @param name
     * @return
     */
    public static String extractPropertyName(String name) {
        // The name is split on a literal dot, and the text before the first dot is returned. For
        // example, "a.b.c" gives "a", and a name without a dot is returned whole.
        String[] names = name.split("\\.");
        return names[0];
    }

    /**
     * Get a boolean setting from a configuration table cell.
     * 
     * @param thing
     * @param sharedName
     * @param name
     * @param sharedTable
     * @param table
     * @return
     */
    public static Boolean getSharedBooleanSetting(Thing thing, String sharedName, String name, String sharedTable, String table) {
        // Starts at false, then takes the template's shared value, and a per-thing table value
        // overrides it. Any exception is swallowed and the last value assigned is returned.
        Boolean setting = false;
        try {
            setting = thing.getThingTemplate().getSharedBooleanConfigurationSetting(sharedTable, sharedName);
            setting = (Boolean) thing.getConfigurationData().getValueWithDefault(table, name, setting);
        } catch (Exception sink) {
        }
        return setting;
    }

    /**
     * Get a String setting from the configuration table cell or shared configuration setting.
     * 
     * @param thing
     * @param sharedName
     * @param name
     * @param sharedTable
     * @param table
     * @return
     */
    public static String getSharedStringSetting(Thing thing, String sharedName, String name, String sharedTable, String table) {
        // The lookup order is the reverse of the boolean case. The per-thing value comes first,
        // and the shared value is used only when it is null or empty. On an exception, the last
        // value assigned is returned, "" if nothing succeeded.
        String setting = "";
        try {
            setting = (String) thing.getConfigurationData().getValue(table, name);
            if (StringUtilities.isNullOrEmpty(setting)) {
                setting = thing.getThingTemplate().getSharedStringConfigurationSetting(sharedTable, sharedName);
            }
        } catch (Exception sink) {
        }
        return setting;
    }

    /**
     * Perform an operation on implementing things (thing shape / template)
     * 
     * @param entityReference reference to thing shape or template
     * @param filter filter applied to the implementing things
     * @param operation operation to run
     * 
     */
    @BrilabexExtensionApiMethod(since = { 7, 2 })
    public static void operateOnImplementingThings(EntityReference entityReference, Predicate<Thing> filter, Consumer<Thing> operation) {
        // References of any other type are ignored without error.
        if (entityReference.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape ||
                entityReference.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
            // Only Thing implementations are requested, which makes the cast safe within this
            // call. The filter runs before the operation on each thing.
            BrilaBexEntityManager.getInstance().getImplementationRelationships()
                    .getEntityReferenceCollection(entityReference, Optional.of(RelationshipTypes.BrilabexRelationshipTypes.Thing)).stream()
                    .map(reference -> (Thing) reference.getReference())
                    .filter(filter)
                    .forEach(operation);
        }
    }
}
