/*
 * Passes rows whose tag-collection field matches a set of tags, or, when not inclusive, rows whose
 * field does not match. resolveFields accepts the field only if it exists and has the TAGS base
 * type, and evaluateFilter rejects every row until that holds.
 */
package com.brilabex.types.data.filters;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.TagCollectionPrimitive;

public final class TagFilter implements IFilter {
    private TagCollection _tags = new TagCollection();
    private String _fieldName = "";
    private boolean _isValidfield = false;
    private boolean _inclusive = true;

    public TagFilter(String fieldName, TagCollection tags, boolean inclusive) {
        this._fieldName = fieldName;
        this._tags = tags;
        this._inclusive = inclusive;
    }

    public void resolveFields(DataShapeDefinition metadata) {
        this._isValidfield = metadata.getFields().containsEntity(this._fieldName);
        if(this._isValidfield) {
            // The definition is fetched only after containsEntity has confirmed the field exists.
            this._isValidfield = metadata.getFields().getFieldDefinition(this._fieldName).getBaseType() == BaseTypes.TAGS;
        }
    }

    public String getFieldName() {
        return this._fieldName;
    }

    public void setFieldName(String value) {
        this._fieldName = value;
    }

    public void setFilterExpression(String value) {
        // Any exception while parsing leaves an empty tag collection instead of propagating.
        try {
            this._tags = TagCollection.fromString(value);
        } catch (Exception e) {
            this._tags = new TagCollection();
        }

    }

    public String getFilterExpression() {
        return this._tags.toString();
    }

    public boolean evaluateValue(IPrimitiveType value) {
        if(value == null) {
            return false;
        } else {
            // The cast requires a TagCollectionPrimitive; the TAGS check in resolveFields is what
            // restricts evaluateFilter to such fields.
            TagCollection values = ((TagCollectionPrimitive)value).getValue();
            boolean bIsMatch = values.matches(this._tags);
            // An exclusive filter inverts the match.
            if(this._inclusive) {
                return bIsMatch;
            } else {
                return !bIsMatch;
            }
        }
    }

    public boolean evaluateFilter(ValueCollection row) {
        // An unresolved field gives false whether or not the filter is inclusive.
        return !this._isValidfield?false:this.evaluateValue(row.getPrimitive(this._fieldName));
    }

    public <T> T transform(FilterTransformer<T> transformer) {
        return transformer.tag(this._fieldName, this._tags, this._inclusive);
    }
}
