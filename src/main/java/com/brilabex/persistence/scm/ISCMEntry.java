/*
 * Defines the contract for SCM entries whose data lives in a ValueCollection returned by
 * getEntryValues. The default methods read and write one field at a time, keyed by the name and
 * base type of an SCMFieldDefinition. Reads turn any conversion or cast failure into a debug log
 * and a null result. Writes change only keys that already exist in the collection and skip null
 * values. The static helpers wrap failed writes in SCMDataValueException and can convert a stored
 * value in place to its field's declared type.
 */
package com.brilabex.persistence.scm;

import com.brilabex.datastorage.IEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.scm.SCMEnums.SCMFieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;

import org.slf4j.Logger;

/**
 * This interface must be implemented by any class that is looking to implement an SCM Entry (e.g. Software Delivery Targets, SoftwareDelivery Campaigns, etc.)
 */
public interface ISCMEntry extends IEntry {

    public static final Logger APPLICATION_LOGGER = LogUtilities.getInstance().getApplicationLogger(ISCMEntry.class);

    public void setSource(String source);

    public ValueCollection toValueCollection() throws Exception;

    public void fromValueCollection(ValueCollection tableRow);

    public ValueCollection getEntryValues();

    /**
     * Converts the raw stored value to the field's base type and then casts it to T. A cast or
     * conversion failure, including a missing collection, is logged and yields null, so a null
     * result can mean absent, null or unconvertible.
     */
    public default <T> T getValueFromEntryValues(SCMFieldDefinition keyDef, Class<T> type) {
        T result = null;
        try {
            result = type.cast(BaseTypes.ConvertToObject(this.getEntryValues().getValue(keyDef.getFieldName()), keyDef.getType()));
        } catch (ClassCastException classCastException) {
            ISCMEntry.APPLICATION_LOGGER.debug("Could not cast the value to given type {}", type.getName());
        } catch (Exception e) {
            ISCMEntry.APPLICATION_LOGGER.debug("Could not convert the value to given BaseType {}", keyDef.getType());
        }
        return result;
    }

    /**
     * Does nothing when the key is not already in the entry values, so this path can never add a
     * new field to the collection.
     */
    public default void setValueInEntryValues(SCMFieldDefinition keyDef, Object value) throws Exception, SCMDataValueException {
        if (this.getEntryValues().containsKey(keyDef.getFieldName())) {
            setValueInValueCollection(this.getEntryValues(), keyDef, value);
        }
    }

    public default boolean doesFieldExist(String key)
    {
        return this.getEntryValues().containsKey(key);
    }

    /**
     * A null collection or a null value is silently skipped, so passing null never clears a field.
     * Any other failure from SetValue is rethrown as SCMDataValueException.
     */
    public static void setValueInValueCollection(ValueCollection values, SCMFieldDefinition keyDef, Object value) throws SCMDataValueException
    {
        try
        {
            if(values != null && value != null)
            {
                values.SetValue(keyDef.getFieldName(), value, keyDef.getType());
            }
        }
        catch (Exception e)
        {
            throw new SCMDataValueException(values, value, e);
        }
    }

    static void adjustValueByBaseType(ValueCollection entryValues, SCMFieldDefinition field) throws Exception{
        String fieldName = field.getFieldName();
        // If the stored primitive's base type differs from the field's declared type, the value is
        // removed and set again with the declared type. This converts it in place, for example
        // turning a stored value into the LONG-typed ID.
        if(!field.getType().equals(entryValues.getPrimitive(fieldName).getBaseType()))
        {
            ISCMEntry.setValueInValueCollection(entryValues, field, entryValues.remove(fieldName));
        }
    }

}
