/*
 * Declares the aspect names used as metadata keys and records, in static maps, which BaseTypes
 * value each aspect carries. The static block runs once when the class initializes. It first gives
 * every BaseTypes constant an empty map in ASPECTS_BY_BASETYPE, then fills ALL_ASPECTS, the
 * per-base-type maps and the per-definition-kind maps. getAspectType reads only ALL_ASPECTS, while
 * isTypeSpecific checks a fixed list of three names. createQualifiedName joins names with the dot
 * delimiter, and splitQualifiedName splits them back on it.
 */
package com.brilabex.types.constants;

import com.brilabex.types.BaseTypes;

import java.util.HashMap;

/**
 * Holds only static members, and the private constructor below keeps it from being instantiated.
 */
public final class Aspects {

    //
    // Constants...
    //

    public static final String ASPECT_PREFIX = "aspect";
    /**
     * createQualifiedName joins parts with this constant, but splitQualifiedName matches the dot
     * through its own escaped regex rather than reading this field.
     */
    public static final String ASPECT_DELIMITER = ".";
    public static final String ASPECT_DATASHAPE = "dataShape";
    public static final String ASPECT_LOCALDATASHAPE = "localDataShape";
    public static final String ASPECT_ISNULLABLE = "isNullable";
    public static final String ASPECT_ISDELETED = "isDeleted";
    public static final String ASPECT_TOOLTIP = "tooltip";
    public static final String ASPECT_FRIENDLYNAME = "friendlyName";
    public static final String ASPECT_PATTERN = "pattern";
    public static final String ASPECT_MINIMUMVALUE = "minimumValue";
    public static final String ASPECT_MAXIMUMVALUE = "maximumValue";
    public static final String ASPECT_DEFAULTVALUE = "defaultValue";
    public static final String ASPECT_SELECTOPTIONS = "selectOptions";
    public static final String ASPECT_UNITS = "units";
    public static final String ASPECT_CACHETIME = "cacheTime";
    public static final String ASPECT_THINGSHAPE = "thingShape";
    public static final String ASPECT_THINGTEMPLATE = "thingTemplate";
    /**
     * mashupType, tagType, expression, isPrivate and isFolded appear only in ALL_ASPECTS and in no
     * type-specific or kind-specific map.
     */
    public static final String ASPECT_MASHUPTYPE = "mashupType";
    public static final String ASPECT_TAGTYPE = "tagType";
    public static final String ASPECT_ISPRIMARYKEY = "isPrimaryKey";
    public static final String ASPECT_ISREQUIRED = "isRequired";
    public static final String ASPECT_ISENTITYDATASHAPE = "isEntityDataShape";
    public static final String ASPECT_ISPRIVATE = "isPrivate";
    public static final String ASPECT_ISSTREAMENTRY = "isStreamEntry";
    public static final String ASPECT_ISDATATABLEENTRY = "isDataTableEntry";
    public static final String ASPECT_ISCONTENTCRAWLERENTRY = "isContentCrawlerEntry";
    public static final String ASPECT_ISASYNC = "isAsync";
    public static final String ASPECT_ISADMIN = "isAdmin";
    public static final String ASPECT_ISREMOTE = "isRemote";
    public static final String ASPECT_EXPRESSION = "expression";
    public static final String ASPECT_ISSYSTEMSHAPE = "isSystemShape";
    public static final String ASPECT_ISEDITABLE = "isEditable";
    /**
     * This name is put into no map in this class, so getAspectType("enabled") returns the STRING
     * fallback.
     */
    public static final String ASPECT_ENABLED = "enabled";
    public static final String ASPECT_ISPERSISTENT = "isPersistent";
    public static final String ASPECT_ISBUILTIN = "isBuiltIn";
    public static final String ASPECT_ISREADONLY = "isReadOnly";
    public static final String ASPECT_ISLOGGED = "isLogged";
    public static final String ASPECT_DATACHANGETYPE = "dataChangeType";
    public static final String ASPECT_DATACHANGETHRESHOLD = "dataChangeThreshold";
    public static final String ASPECT_ISFOLDED = "isFolded";
    public static final String ASPECT_ISSYSTEMOBJECT = "isSystemObject";
    public static final String ASPECT_ISEDITABLESYSTEMOBJECT = "isEditableSystemObject";
    public static final String ASPECT_ISEDITABLEEXTENSIONOBJECT = "isEditableExtensionObject";
    public static final String ASPECT_ISTHEMEOBJECT = "isThemeObject";
    public static final String ASPECT_ISEXTENSION = "isExtension";

    //
    // No public constructor...
    //

    private Aspects() {

        //
        // Empty...
        //

    }

    //
    // Aspect maps...
    //

    public static HashMap<String, BaseTypes> ALL_ASPECTS = new HashMap<String, BaseTypes>();
    /**
     * Each definition-kind map holds only what the static block adds, and one name can sit in
     * several maps: isEditable is in the property, service and event maps, and isAsync is in the
     * service and subscription maps.
     */
    public static HashMap<String, BaseTypes> FIELD_DEFINITION_ASPECTS = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> PARAMETER_DEFINITION_ASPECTS = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> PROPERTY_DEFINITION_ASPECTS = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> SERVICE_DEFINITION_ASPECTS = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> SUBSCRIPTION_ASPECTS = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> EVENT_DEFINITION_ASPECTS = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> ROOT_ENTITY_ASPECTS = new HashMap<String, BaseTypes>();
    /**
     * Aspects a remote property binding carries for the edge: startType ("readEdgeValue" reads the
     * edge value when the thing starts), tagAddress, industrialDataType and scanRate (industrial
     * gateways). They are not part of ALL_ASPECTS.
     */
    public static HashMap<String, BaseTypes> REMOTE_PROPERTY_BINDING_ASPECTS = new HashMap<String, BaseTypes>();

    /**
     * Once the first loop of the static block has run, this map has a key for every BaseTypes
     * constant, so get(type) returns a map rather than null. Types given no entries below, such as
     * BOOLEAN, keep an empty map.
     */
    public static HashMap<BaseTypes, HashMap<String, BaseTypes>> ASPECTS_BY_BASETYPE = new HashMap<BaseTypes, HashMap<String, BaseTypes>>();

    static {

        //
        // Static initialization all base types have aspects...
        //

        for (BaseTypes baseType : BaseTypes.values()) {
            //
            // Associate the base type to aspects map for each base type...
            //
            ASPECTS_BY_BASETYPE.put(baseType, new HashMap<String, BaseTypes>());
        }

        //
        // The ALL_ASPECTS is simple the union of all aspects available, including type
        // specific
        // Note that using the same aspect name across types reduces support for certain
        // features within the interface, i.e. cannot enforce types as you can not
        // associate an aspect type with a base type.
        //

        ALL_ASPECTS.put(ASPECT_DATASHAPE, BaseTypes.DATASHAPENAME);
        // ALL_ASPECTS puts each name once, so its value type here is the only one getAspectType
        // can report for that name, whatever base type the aspect is attached to.
        ALL_ASPECTS.put(ASPECT_LOCALDATASHAPE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_THINGSHAPE, BaseTypes.THINGSHAPENAME);
        ALL_ASPECTS.put(ASPECT_THINGTEMPLATE, BaseTypes.THINGTEMPLATENAME);
        ALL_ASPECTS.put(ASPECT_MASHUPTYPE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_TAGTYPE, BaseTypes.STRING);
        // minimumValue and maximumValue are NUMBER here, while the INTEGER and LONG maps below
        // type them as INTEGER and LONG. getAspectType("minimumValue") therefore answers NUMBER
        // even for an integer property.
        ALL_ASPECTS.put(ASPECT_MINIMUMVALUE, BaseTypes.NUMBER);
        ALL_ASPECTS.put(ASPECT_MAXIMUMVALUE, BaseTypes.NUMBER);
        ALL_ASPECTS.put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_UNITS, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_CACHETIME, BaseTypes.NUMBER);
        ALL_ASPECTS.put(ASPECT_PATTERN, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_SELECTOPTIONS, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_EXPRESSION, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_DATACHANGETYPE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_DATACHANGETHRESHOLD, BaseTypes.NUMBER);
        ALL_ASPECTS.put(ASPECT_ISPRIMARYKEY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISPERSISTENT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISLOGGED, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISBUILTIN, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISREADONLY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISREQUIRED, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISPRIVATE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISSYSTEMOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEDITABLESYSTEMOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEDITABLEEXTENSIONOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISTHEMEOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEXTENSION, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISENTITYDATASHAPE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISSTREAMENTRY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISDATATABLEENTRY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISCONTENTCRAWLERENTRY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISNULLABLE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISDELETED, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISSYSTEMSHAPE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISASYNC, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISADMIN, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISREMOTE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISFOLDED, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_TOOLTIP, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_FRIENDLYNAME, BaseTypes.STRING);

        //
        // Setup the INFOTABLE specific aspects...
        //

        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_DATASHAPE, BaseTypes.DATASHAPENAME);
        // These get calls rely on the loop at the top of the block having already created a map
        // for the type. Run before that loop, get would return null and put would throw
        // NullPointerException.
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_LOCALDATASHAPE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISENTITYDATASHAPE, BaseTypes.BOOLEAN);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISSTREAMENTRY, BaseTypes.BOOLEAN);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISDATATABLEENTRY, BaseTypes.BOOLEAN);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISCONTENTCRAWLERENTRY, BaseTypes.BOOLEAN);

        //
        // Setup the THINGNAME specific aspects...
        //

        ASPECTS_BY_BASETYPE.get(BaseTypes.THINGNAME).put(ASPECT_THINGSHAPE, BaseTypes.THINGSHAPENAME);
        // thingShape and thingTemplate carry their own name base types, the same types they have
        // in ALL_ASPECTS.
        ASPECTS_BY_BASETYPE.get(BaseTypes.THINGNAME).put(ASPECT_THINGTEMPLATE, BaseTypes.THINGTEMPLATENAME);

        //
        // Setup the NUMBER specific aspects...
        //

        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_MINIMUMVALUE, BaseTypes.NUMBER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_MAXIMUMVALUE, BaseTypes.NUMBER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_UNITS, BaseTypes.STRING);

        //
        // Setup the INTEGER specific aspects...
        //

        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_MINIMUMVALUE, BaseTypes.INTEGER);
        // INTEGER has the same keys as NUMBER but with INTEGER bounds, so
        // ASPECTS_BY_BASETYPE.get(INTEGER).get("maximumValue") gives INTEGER where ALL_ASPECTS
        // gives NUMBER.
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_MAXIMUMVALUE, BaseTypes.INTEGER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_UNITS, BaseTypes.STRING);

        //
        // Setup the LONG specific aspects...
        //

        ASPECTS_BY_BASETYPE.get(BaseTypes.LONG).put(ASPECT_MINIMUMVALUE, BaseTypes.LONG);
        // LONG mirrors INTEGER with LONG bounds, and defaultValue and units stay STRING in all
        // three numeric maps.
        ASPECTS_BY_BASETYPE.get(BaseTypes.LONG).put(ASPECT_MAXIMUMVALUE, BaseTypes.LONG);
        ASPECTS_BY_BASETYPE.get(BaseTypes.LONG).put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.LONG).put(ASPECT_UNITS, BaseTypes.STRING);

        //
        // Setup the STRING specific aspects...
        //

        ASPECTS_BY_BASETYPE.get(BaseTypes.STRING).put(ASPECT_PATTERN, BaseTypes.STRING);
        // STRING gets only two aspects, pattern and selectOptions, both typed STRING.
        ASPECTS_BY_BASETYPE.get(BaseTypes.STRING).put(ASPECT_SELECTOPTIONS, BaseTypes.STRING);

        //
        // Setup the FIELD_DEFINITION specific aspects...
        //

        FIELD_DEFINITION_ASPECTS.put(ASPECT_ISPRIMARYKEY, BaseTypes.BOOLEAN);
        // Among the definition-kind maps, only field definitions get isPrimaryKey, isNullable,
        // isDeleted, tooltip and friendlyName.
        FIELD_DEFINITION_ASPECTS.put(ASPECT_ISNULLABLE, BaseTypes.BOOLEAN);
        FIELD_DEFINITION_ASPECTS.put(ASPECT_ISDELETED, BaseTypes.BOOLEAN);
        FIELD_DEFINITION_ASPECTS.put(ASPECT_TOOLTIP, BaseTypes.STRING);
        FIELD_DEFINITION_ASPECTS.put(ASPECT_FRIENDLYNAME, BaseTypes.STRING);

        //
        // Setup the PARAMETER_DEFINITION specific aspects...
        //

        PARAMETER_DEFINITION_ASPECTS.put(ASPECT_ISREQUIRED, BaseTypes.BOOLEAN);

        //
        // Setup the PROPERTY_DEFINITION specific aspects...
        //

        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_DATACHANGETYPE, BaseTypes.STRING);
        // Besides dataChangeType, the property map holds two NUMBER aspects, dataChangeThreshold
        // and cacheTime, and five BOOLEAN flags.
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_DATACHANGETHRESHOLD, BaseTypes.NUMBER);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_CACHETIME, BaseTypes.NUMBER);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISPERSISTENT, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISLOGGED, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISBUILTIN, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISREADONLY, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);

        //
        // Setup the ROOT_ENTITY specific aspects...
        //

        ROOT_ENTITY_ASPECTS.put(ASPECT_ISSYSTEMOBJECT, BaseTypes.BOOLEAN);
        // All six root entity aspects are BOOLEAN flags.
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISEDITABLESYSTEMOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISEDITABLEEXTENSIONOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISTHEMEOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISEXTENSION, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISSYSTEMSHAPE, BaseTypes.BOOLEAN);

        //
        // Setup the SERVICE_DEFINITION specific aspects...
        //

        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISASYNC, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISADMIN, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISREMOTE, BaseTypes.BOOLEAN);

        //
        // Setup the SUBSCRIPTION specific aspects...
        //

        SUBSCRIPTION_ASPECTS.put(ASPECT_ISASYNC, BaseTypes.BOOLEAN);

        //
        // Setup the EVENT_DEFINITION specific aspects...
        //

        EVENT_DEFINITION_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);

        //
        // Setup the REMOTE_PROPERTY_BINDING specific aspects...
        //

        REMOTE_PROPERTY_BINDING_ASPECTS.put("startType", BaseTypes.STRING);
        // These keys are literals with no matching constant. Because ALL_ASPECTS lacks them,
        // getAspectType("scanRate") returns the STRING fallback, not the INTEGER recorded here.
        REMOTE_PROPERTY_BINDING_ASPECTS.put("tagAddress", BaseTypes.STRING);
        REMOTE_PROPERTY_BINDING_ASPECTS.put("industrialDataType", BaseTypes.STRING);
        REMOTE_PROPERTY_BINDING_ASPECTS.put("scanRate", BaseTypes.INTEGER);
    }

    //
    // Other public static helper functions for working with Aspects.
    //

    public static String[] splitQualifiedName(String name) {
        // split takes a regular expression, so the dot must be escaped; an unescaped "." would
        // match every character and leave an empty array. "a.b.c" gives three parts, and a name
        // with no dot gives a one-element array.
        return name.split("\\.");
    }

    /**
     * Looks only in ALL_ASPECTS, so unknown names and aspects kept only in other maps come back as
     * STRING.
     */
    public static BaseTypes getAspectType(String name) {
        //
        // Note that it handles null names...
        //

        BaseTypes type = ALL_ASPECTS.get(name);

        // On a HashMap, get(null) returns null when no null key is stored, so a null name also
        // lands here and yields STRING.
        if (type == null) {
            type = BaseTypes.STRING;
        }

        return type;
    }

    /**
     * Unlike getAspectType, a null name throws NullPointerException from equals. units is in the
     * same per-base-type maps yet returns false here, as does every name other than defaultValue,
     * minimumValue and maximumValue.
     */
    public static boolean isTypeSpecific(String name) {
        //
        // These are the only type specific aspects...
        //
        if (name.equals(ASPECT_DEFAULTVALUE)) {
            return true;
        }

        if (name.equals(ASPECT_MINIMUMVALUE)) {
            return true;
        }

        if (name.equals(ASPECT_MAXIMUMVALUE)) {
            return true;
        }

        return false;
    }

    //
    // Methods for building out legal aspect names...
    //

    public static String createQualifiedName(String objectName, String aspectName) {
        // A null objectName throws NullPointerException in the StringBuilder constructor, while a
        // null aspectName is appended as the text "null". For example, ("temp", "units") gives
        // "temp.units".
        StringBuilder sbName = new StringBuilder(objectName);


        sbName.append(ASPECT_DELIMITER);


        sbName.append(aspectName);

        return sbName.toString();
    }

    /**
     * Builds entity.object.aspect, for example ("pump", "temp", "units") gives "pump.temp.units".
     * splitQualifiedName gets the three parts back only when none of them contains a dot, since
     * ("a.b", "c", "d") splits into four.
     */
    public static String createQualifiedName(String entityName, String objectName, String aspectName) {
        StringBuilder sbName = new StringBuilder(entityName);


        sbName.append(ASPECT_DELIMITER);


        sbName.append(objectName);


        sbName.append(ASPECT_DELIMITER);


        sbName.append(aspectName);

        return sbName.toString();
    }

}
