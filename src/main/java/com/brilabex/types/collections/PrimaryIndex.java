/*
 * Maps the serialized bytes of a row's key fields to the set of row numbers whose key matches, so
 * rows of an InfoTable can be found by key. Keys come from toBytes, which serializes only the
 * fields in _fields. The index therefore stays consistent only while that field list and the
 * indexed rows stay as they were. setFields clears the map for this reason, and indexTable
 * rebuilds it from scratch; single rows are kept in step with addIndex and removeIndex.
 */
package com.brilabex.types.collections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.util.ValueCollectionSerializer;

import java.util.ArrayList;
import java.util.HashMap;

public final class PrimaryIndex extends HashMap<ByteArrayWrapper, RowIndices>
{
    /**
     * findIndex returns this both for an unknown key and for a key shared by several rows.
     */
    private static final Integer NO_MATCH = -1;

    /**
     * The fields handed to the serializer to build each key; the no-argument constructor starts
     * with none.
     */
    private ArrayList<FieldDefinition> _fields = new ArrayList<FieldDefinition>();

    public PrimaryIndex()
    {
    }

    public PrimaryIndex(ArrayList<FieldDefinition> orderedFields)
    {
        _fields = orderedFields;
    }

    public PrimaryIndex(InfoTable table, ArrayList<FieldDefinition> orderedFields) throws Exception
    {
        _fields = orderedFields;
        indexTable(table);
    }

    /**
     * Takes only the primary-key fields of the table's shape, in the shape's field order, then
     * indexes every row.
     */
    public PrimaryIndex(InfoTable table) throws Exception
    {
        ArrayList<FieldDefinition> orderedFields = table.getDataShape().getFields().getOrderedFields();

        _fields = new ArrayList<FieldDefinition>();
        for (FieldDefinition field : orderedFields)
        {
            if (field.isPrimaryKey())
            {
                _fields.add(field);
            }
        }
        indexTable(table);
    }

    public ArrayList<FieldDefinition> getFields()
    {
        return _fields;
    }

    public void setFields(ArrayList<FieldDefinition> value)
    {
        this._fields = value;
        this.clear();
    }

    public void indexTable(InfoTable table) throws Exception
    {
        // Row numbers are positions 0 to rowCount-1. Once rows are inserted or removed, they hold
        // only if the index is rebuilt or adjusted with matching addIndex and removeIndex calls.
        this.clear();
        int nRows = table.getRowCount();
        for (int row = 0; row < nRows; row++)
        {
            addIndex(table.getRow(row), row);
        }
    }

    public void addIndex(ValueCollection row, Integer index) throws Exception
    {
        this.addIndex(this.toBytes(row), index);
    }

    /**
     * Duplicate keys are allowed: a row whose key matches an existing entry joins its RowIndices.
     * Adding the same row number twice has no effect, since RowIndices is a set.
     */
    public void addIndex(byte[] rowData, Integer index)
    {
        RowIndices indices = findIndexes(rowData);
        if (indices == null)
        {
            indices = new RowIndices();
            this.put(new ByteArrayWrapper(rowData), indices);
        }
        indices.add(index);
    }

    public void removeIndex(ValueCollection row, Integer index) throws Exception
    {
        this.removeIndex(this.toBytes(row), index);
    }

    /**
     * The map entry is dropped once its last row number goes, so an emptied key does not linger.
     */
    public void removeIndex(byte[] rowData, Integer index)
    {
        RowIndices indices = findIndexes(rowData);
        if (indices != null)
        {
            indices.remove(index);

            if (indices.size() == 0)
            {
                this.remove(new ByteArrayWrapper(rowData));
            }
        }
    }

    public byte[] toBytes(ValueCollection row) throws Exception
    {
        return ValueCollectionSerializer.toByteArray(row, this._fields);
    }

    public Integer findIndex(ValueCollection row) throws Exception
    {
        return findIndex(toBytes(row));
    }

    /**
     * Example: rows 3 and 7 sharing a key give NO_MATCH, as does an unknown key. Only a key held
     * by exactly one row returns that row's number.
     */
    public Integer findIndex(byte[] value)
    {
        RowIndices indices = this.findIndexes(value);
        if (indices == null)
        {
            return NO_MATCH;
        }
        else
        {
            // only a unique match yields an index
            if (indices.size() != 1)
            {
                return NO_MATCH;
            }
            else
            {
                return (Integer) indices.toArray()[0];
            }
        }
    }

    public RowIndices findIndexes(ValueCollection row) throws Exception
    {
        return this.findIndexes(toBytes(row));
    }

    public RowIndices findIndexes(byte[] value)
    {
        return this.get(new ByteArrayWrapper(value));
    }
}
