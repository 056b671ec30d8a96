/*
 * A string-keyed map of typed primitive values, called aspects, built on ValueCollection. Typed
 * getters look a name up and return the value only when the stored primitive is of the expected
 * kind; otherwise they return a default. Setters wrap plain values in primitives. Collections are
 * read from JSON, from a semicolon-separated "name:value" string, or from an array of such pairs.
 * Each value's type comes from Aspects, except for type-specific aspects read with a
 * caller-supplied base type, which use that base type. Collections are written back out as JSON,
 * to a Jackson generator, or in the string form, compared with getDifferences, and used as filters
 * by matches.
 */
package com.brilabex.types.collections;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.common.utils.SerializationOptions;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The Class AspectCollection.
 */
public final class AspectCollection extends ValueCollection implements IDiffableObject {
    /**
     * Prefix on a criterion value in matches that turns its equality test into an inequality test,
     * e.g. "!red" passes when the value is not "red".
     */
    private static final String NOT_OPERATOR = "!";

    public IPrimitiveType getAspect(String aspectName) {
        return this.getPrimitive(aspectName);
    }

    /**
     * Uses containsKey and get directly rather than getAspect, and returns null when the key is
     * absent.
     */
    public IPrimitiveType getDefaultValueAspect() {
        if (this.containsKey("defaultValue"))
            return this.get("defaultValue");
        else
            return null;
    }

    public Boolean getBooleanAspect(String aspectName) {
        return getBooleanAspect(aspectName, Boolean.FALSE);
    }

    /**
     * A value of any other primitive kind gives defaultValue rather than being converted; e.g. an
     * aspect stored as StringPrimitive "true" returns defaultValue. The one-argument form uses
     * Boolean.FALSE.
     */
    public Boolean getBooleanAspect(String aspectName, Boolean defaultValue) {
        IPrimitiveType value = getAspect(aspectName);
        if (value != null)
            if (value instanceof BooleanPrimitive)
                return (Boolean)value.getValue();
            else
                return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Gets the int aspect.
     *
     * @param aspectName the aspect name
     * @return the int aspect
     */
    public Integer getIntegerAspect(String aspectName) {
        return getIntegerAspect(aspectName, null);
    }

    /**
     * Gets the long aspect.
     *
     * @param aspectName the aspect name
     * @return the long aspect
     */
    public Long getLongAspect(String aspectName) {
        return getLongAspect(aspectName, null);
    }

    /**
     * Gets the int aspect.
     *
     * @param aspectName   the aspect name
     * @param defaultValue the default value
     * @return the int aspect
     */
    public Integer getIntegerAspect(String aspectName, Integer defaultValue) {
        // Any Number held by a NumberPrimitive is narrowed with intValue, so a stored 3.9 comes
        // back as 3. A missing aspect or one of another kind gives defaultValue, which is null in
        // the one-argument form.
        IPrimitiveType value = getAspect(aspectName);
        if (value != null)
            if (value instanceof NumberPrimitive)
                return ((Number)value.getValue()).intValue();
            else
                return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Gets the long aspect.
     *
     * @param aspectName   the aspect name
     * @param defaultValue the default value
     * @return the long aspect
     */
    public Long getLongAspect(String aspectName, Long defaultValue) {
        // Narrowed with longValue on the same rules as getIntegerAspect, so a stored 7.5 gives 7.
        IPrimitiveType value = getAspect(aspectName);
        if (value != null)
            if (value instanceof NumberPrimitive)
                return ((Number)value.getValue()).longValue();
            else
                return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Gets the infotable aspect.
     *
     * @param aspectName the aspect name
     * @return the infotable aspect
     */
    public InfoTable getInfoTableAspect(String aspectName) {
        return getInfoTableAspect(aspectName, null);
    }

    /**
     * Gets the infotable aspect.
     *
     * @param aspectName   the aspect name
     * @param defaultValue the default value
     * @return the infotable aspect
     */
    public InfoTable getInfoTableAspect(String aspectName, InfoTable defaultValue) {
        IPrimitiveType value = getAspect(aspectName);
        if (value != null)
            if (value instanceof InfoTablePrimitive)
                return (InfoTable)value.getValue();
            else
                return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Gets the double aspect.
     *
     * @param aspectName the aspect name
     * @return the double aspect
     */
    public Double getDoubleAspect(String aspectName) {
        return getDoubleAspect(aspectName, null);
    }

    /**
     * Gets the double aspect.
     *
     * @param aspectName   the aspect name
     * @param defaultValue the default value
     * @return the double aspect
     */
    public Double getDoubleAspect(String aspectName, Double defaultValue) {
        IPrimitiveType value = getAspect(aspectName);
        if (value != null)
            if (value instanceof NumberPrimitive)
                return (Double)value.getValue();
            else
                return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Checks only for the key, not the value's kind, so it can be true where a typed getter still
     * returns its default.
     */
    public boolean hasAspect(String aspectName) {
        return this.containsKey(aspectName);
    }

    public String getStringAspect(String aspectName) {
        return getStringAspect(aspectName, null);
    }

    public String getStringAspect(String aspectName, String defaultValue) {
        IPrimitiveType value = getAspect(aspectName);
        if (value != null)
            if (value instanceof StringPrimitive)
                return (String)value.getValue();
            else
                return defaultValue;
        else
            return defaultValue;
    }

    /**
     * Like every setter here, this replaces any existing value under the name. Integer and double
     * setters both store a NumberPrimitive, so the number type returned depends on which getter
     * reads it back.
     */
    public void setIntegerAspect(String aspectName, Integer value) {
        this.put(aspectName, new NumberPrimitive(value));
    }

    public void setDoubleAspect(String aspectName, Double value) {
        this.put(aspectName, new NumberPrimitive(value));
    }

    public void setStringAspect(String aspectName, String value) {
        this.put(aspectName, new StringPrimitive(value));
    }

    public void setBooleanAspect(String aspectName, Boolean value) {
        this.put(aspectName, new BooleanPrimitive(value));
    }

    /**
     * The options do not change how aspects are read.
     */
    public static AspectCollection fromJSON(JSONObject jsonAspects, BaseTypes baseType, SerializationOptions options) throws Exception {
        return AspectCollection.fromJSON(jsonAspects, baseType);
    }

    /**
     * From json.
     *
     * @param jsonAspects the json aspects
     * @param baseType    the base type
     * @return the aspect collection
     * @throws Exception the exception
     */
    public static AspectCollection fromJSON(JSONObject jsonAspects, BaseTypes baseType) throws Exception {
        AspectCollection aspects = new AspectCollection();

        Iterator<String> iAspects = jsonAspects.keys();
        while (iAspects.hasNext()) {
            String aspect = iAspects.next();

            // A type-specific aspect is converted to the caller's baseType, and every other aspect
            // to the type that Aspects gives for its name.
            if (Aspects.isTypeSpecific(aspect)) {
                aspects.put(aspect, BaseTypes.ConvertToPrimitive(jsonAspects.get(aspect), baseType));
            } else {
                aspects.put(aspect, BaseTypes.ConvertToPrimitive(jsonAspects.get(aspect), Aspects.getAspectType(aspect)));
            }

        }

        return aspects;
    }

    /**
     * From string.
     *
     * @param serializedAspects the serialized aspects
     * @return the aspect collection
     * @throws Exception the exception
     */
    public static AspectCollection fromString(String serializedAspects) throws Exception {
        AspectCollection aspects = new AspectCollection();
        if (StringUtilities.isNonEmpty(serializedAspects)) {

            // Each part is split at its first colon only, so "fmt:a:b" gives the name "fmt" and
            // the value "a:b". A part with no colon, such as "readOnly", is stored as
            // BooleanPrimitive true.
            String[] sAspects = serializedAspects.split(";");
            for (String sAspect : sAspects) {
                try {
                    String[] sParts = sAspect.trim().split(":", 2);
                    if (sParts.length > 0) {
                        String aspectName = sParts[0].trim();
                        IPrimitiveType value = null;
                        if (sParts.length == 1) {
                            value = new BooleanPrimitive(true);
                        } else {
                            // There is no base type here, so even type-specific aspects are
                            // converted to the type Aspects gives for their name.
                            value = BaseTypes.ConvertToPrimitive(sParts[1].trim(),
                                    Aspects.getAspectType(aspectName));
                        }
                        aspects.put(aspectName, value);
                    }
                } catch (Exception eParse) {
                    // Any conversion failure is rethrown with the failing part in its message, so
                    // one bad part fails the whole string.
                    throw new Exception("Error parsing aspect : " + sAspect);
                }
            }

        }
        return aspects;
    }

    /**
     * From array.
     *
     * @param sAspects the s aspects
     * @param baseType the base type
     * @return the aspect collection
     * @throws Exception the exception
     */
    public static AspectCollection fromArray(String[] sAspects, BaseTypes baseType) throws Exception {
        AspectCollection aspects = new AspectCollection();

        for (String sAspect : sAspects) {
            try {
                String[] sParts = sAspect.trim().split(":", 2);
                if (sParts.length > 0) {
                    String aspectName = sParts[0].trim();
                    IPrimitiveType value = null;
                    // A bare name gets the base type's default value if it is type-specific, and
                    // an empty StringPrimitive otherwise; fromString stores true for a bare name
                    // instead.
                    if (sParts.length == 1) {
                        if (Aspects.isTypeSpecific(aspectName))
                            value = BaseTypes.GetDefault(baseType);
                        else
                            value = new StringPrimitive("");
                    } else {
                        if (Aspects.isTypeSpecific(aspectName))
                            value = BaseTypes.ConvertToPrimitive(sParts[1].trim(), baseType);
                        else
                            value = BaseTypes.ConvertToPrimitive(sParts[1].trim(),
                                    Aspects.getAspectType(aspectName));
                    }
                    aspects.put(aspectName, value);
                }
            } catch (Exception eParse) {
                throw new Exception("Error parsing aspect : " + sAspect);
            }
        }
        return aspects;
    }

    /**
     * Write to generator.
     *
     * @param generator the generator
     * @throws Exception the exception
     */
    public void writeToGenerator(JsonGenerator generator) throws Exception {
        // Jackson only accepts a field name inside an open object, so the caller must have started
        // an object before this call. Each aspect's primitive then writes its own value after its
        // name.
        generator.writeFieldName("aspects");
        generator.writeStartObject();
        for (String sAspectName : this.keySet()) {
            generator.writeFieldName(sAspectName);
            this.getPrimitive(sAspectName).writeToGenerator(generator);
        }
        generator.writeEndObject();

    }

    /**
     * Aspects only here are REMOVE, aspects only in other are ADD, and shared aspects whose
     * string values differ are CHANGE. Anything but an AspectCollection gives no differences.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();
        if (other instanceof AspectCollection) {
            AspectCollection otherAspects = (AspectCollection) other;
            difference.setName("aspects");
            difference.setDescription(this.getClass().getSimpleName());
            for (String aspectName : this.keySet()) {
                IPrimitiveType value = this.get(aspectName);
                if (!otherAspects.containsKey(aspectName)) {
                    difference.add(new Difference(Difference.DiffType.REMOVE, "Aspect", new NamedDifferenceObject(aspectName, "Aspect", value)));
                } else {
                    IPrimitiveType otherValue = otherAspects.get(aspectName);
                    // Shared aspects are compared by string form, with null standing in for a null
                    // value, so primitives of different kinds with the same text count as equal.
                    difference.checkStringDifference(value == null ? null : value.getStringValue(),
                            otherValue == null ? null : otherValue.getStringValue(), aspectName, "aspects", this.getClass().getSimpleName());
                }
            }
            // This second pass only reports names missing from this collection; names present in
            // both were handled in the first loop, so each name is reported once.
            for (String aspectName : otherAspects.keySet()) {
                if (!this.containsKey(aspectName)) {
                    difference.add(new Difference(Difference.DiffType.ADD, "Aspect", new NamedDifferenceObject(aspectName, "Aspect", otherAspects.get(aspectName))));
                }
            }
        }
        return difference;
    }

    public JSONObject toJSON(SerializationOptions options) throws Exception {
        // The options are ignored, so the output is the same as toJSON().
        return this.toJSON();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.brilabex.types.collections.ValueCollection#toJSON()
     */
    @Override
    public JSONObject toJSON() throws Exception {
        // Aspects are serialized with the aspect names as keys
        JSONObject jsonAspects = JSONUtilities.createJSON();
        for (String sAspectName : this.keySet()) {
            // The JSON form of each value comes from the inherited getJSONSerializedValue, under
            // the aspect's name.
            jsonAspects.put(sAspectName, getJSONSerializedValue(sAspectName));
        }
        return jsonAspects;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Writes every aspect as "name:value" joined by ";", in keySet order, the same form
        // fromString reads. A boolean aspect read from a bare name comes back with a colon and the
        // boolean's string value.
        StringBuilder sbAspects = new StringBuilder();

        boolean bFirst = true;
        for (String aspectName : this.keySet()) {
            if (!bFirst) {
                sbAspects.append(";");
            } else {
                bFirst = false;
            }

            sbAspects.append(aspectName);
            sbAspects.append(":");
            sbAspects.append(this.get(aspectName).getStringValue());
        }

        return sbAspects.toString();
    }

    /**
     * Gets the value.
     *
     * @param aspectName        the aspect name
     * @param alternativeType the alternative type
     * @return the value
     */
    public Object getValue(String aspectName, BaseTypes alternativeType) {
        // The type registered in Aspects.ALL_ASPECTS is used when there is one. "defaultValue" and
        // names not registered there use alternativeType instead.
        BaseTypes baseType = Aspects.ALL_ASPECTS.get(aspectName);

        if (baseType == null || (aspectName.equals("defaultValue"))) {
            baseType = alternativeType;
        }

        // Any type other than the four listed falls back to getStringAspect, which returns null
        // unless the value is stored as a StringPrimitive.
        switch (baseType) {
            case BOOLEAN:
                return getBooleanAspect(aspectName);
            case NUMBER:
                return getDoubleAspect(aspectName);
            case INTEGER:
                return getIntegerAspect(aspectName);
            case LONG:
                return getLongAspect(aspectName);
            default:
                return getStringAspect(aspectName);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.brilabex.types.collections.ValueCollection#clone()
     */
    @Override
    public AspectCollection clone() {
        // Builds a new collection holding each value's clone() result rather than the same value
        // objects.
        AspectCollection aspects = new AspectCollection();
        for (String col : this.keySet()) {
            aspects.put(col, this.get(col).clone());
        }

        return aspects;
    }

    /**
     * Matches.
     *
     * @param aspectsToCompare the aspects to compare
     * @return true, if successful
     */
    public boolean matches(AspectCollection aspectsToCompare) {
        // Null or empty criteria match any collection.
        if (aspectsToCompare == null) {
            return true;
        }
        if (aspectsToCompare.size() == 0) {
            return true;
        }
        for (String aspectName : aspectsToCompare.keySet()) {
            String aspectValue = aspectsToCompare.get(aspectName).getStringValue();
            // A criterion's string value lists alternatives separated by ";", and one matching
            // alternative is enough for that name; e.g. "red;blue" passes when this aspect
            // compares equal to "red" or to "blue".
            String[] comparisonValues = aspectValue.split(";");
            boolean bFoundMatch = false;
            for (String valueToCompare : comparisonValues) {
                if (valueToCompare.startsWith(NOT_OPERATOR)) {
                    IPrimitiveType comparisonValue = new StringPrimitive(valueToCompare.substring(1));
                    try {
                        // Any exception thrown while looking up or comparing the value counts as
                        // no match, so a negated alternative also fails in that case.
                        if (comparisonValue.compareTo(this.getValue(aspectName, comparisonValue.getBaseType()).toString()) != 0) {
                            bFoundMatch = true;
                        }
                    } catch (Exception e) { /* values that cannot be compared do not match */ }
                } else {
                    IPrimitiveType comparisonValue = new StringPrimitive(valueToCompare);
                    try {
                        if (comparisonValue.compareTo(this.getValue(aspectName, comparisonValue.getBaseType()).toString()) == 0) {
                            bFoundMatch = true;
                        }
                    } catch (Exception e) { /* values that cannot be compared do not match */ }
                }

            }
            // Every name in the criteria must pass, so names are combined with AND while
            // alternatives within one name are combined with OR.
            if (!bFoundMatch) {
                return false;
            }
        }
        return true;
    }
}
