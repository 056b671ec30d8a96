/*
 * Compares two rows by the value of one named field, ascending or descending, with missing values
 * first or last and optional case-insensitive comparison for string fields. resolveFields binds it
 * to a data shape by recording whether the field exists and its base type. transform hands the
 * field, direction and case flag to a SortTransformer.
 */
package com.brilabex.types.data.sorters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public final class GenericSorter implements ISort {

    public static final boolean ASCENDING = true;
    public static final boolean DESCENDING = false;

    private String _fieldName = "";
    private boolean _isAscending = ASCENDING;
    /**
     * False until resolveFields finds the field in the shape; while it is false, compare treats
     * every pair of rows as equal.
     */
    private boolean _isValidField = false;
    private boolean _isCaseSensitive = true;
    private BaseTypes _baseType = BaseTypes.NOTHING;

    public GenericSorter(String fieldName, boolean isAscending) {

        _fieldName = fieldName;
        _isAscending = isAscending;
    }

    public GenericSorter(String fieldName, boolean isAscending, boolean isCaseSensistive){
        _fieldName = fieldName;
        _isAscending = isAscending;
        _isCaseSensitive = isCaseSensistive;
    }

    public GenericSorter() {
    }

    public String getFieldName() {
        return _fieldName;
    }

    public void setFieldName(String value) {
        _fieldName = value;
    }

    public boolean isAscending() {
        return _isAscending;
    }

    public void setAscending(boolean value) {
        _isAscending = value;
    }

    @Override
    public void resolveFields(DataShapeDefinition metadata) {

        FieldDefinition field = metadata.getFieldDefinition(_fieldName);
        _isValidField = (field != null);

        // For a field the shape lacks, the flag goes false but _baseType keeps its earlier value.
        if (field != null) {
            _baseType = field.getBaseType();
        }
    }

    public int compare(ValueCollection r1, ValueCollection r2) {

        if (!_isValidField) {
            return 0;
        }

        IPrimitiveType v1 = r1.getPrimitive(_fieldName);
        IPrimitiveType v2 = r2.getPrimitive(_fieldName);

        // Missing values sort before present ones when ascending and after them when descending.
        // For example, ascending with v1 null and v2 set gives -1.
        if ((v1 == null) && (v2 == null)) {
            return 0;
        }

        if (v1 == null) {
            return (_isAscending ? -1 : 1);
        }

        if (v2 == null) {
            return (_isAscending ? 1 : -1);
        }

        // Only string base types use the case flag. Lower-casing both strings makes "Apple" and
        // "apple" compare equal.
        if (BaseTypes.isStringBaseType(_baseType)) {
            if (_isCaseSensitive) {
                return (_isAscending ? 1 : -1) * v1.compareTo(v2.getValue());
            } else {
                return (_isAscending ? 1 : -1) * v1.getStringValue().toLowerCase().compareTo(v2.getStringValue().toLowerCase());
            }
        }
        // Multiplying by -1 reverses the order for a descending sort.
        return (_isAscending ? 1 : -1) * v1.compareTo(v2.getValue());
    }

    @Override
    public boolean isCaseSensitive() {
        return _isCaseSensitive;
    }

    @Override
    public <T> T transform(SortTransformer<T> transformer) {
        return transformer.generic(_fieldName, _isAscending, _isCaseSensitive);
    }
}
