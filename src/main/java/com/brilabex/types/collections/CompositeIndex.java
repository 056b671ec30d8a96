package com.brilabex.types.collections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.util.ValueCollectionSerializer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class CompositeIndex.
 *
 * Maps the serialized values of the ordered fields of a row to the indices of
 * the rows holding those values.
 */
public final class CompositeIndex extends HashMap<ByteArrayWrapper, RowIndices> {

    /**
     * Returned by findIndex when no row holds the given key values.
     */
    private static final Integer NO_MATCH = -1;

    /**
     * Gets the fields.
     *
     * @return the fields
     */
    public ArrayList<FieldDefinition> getFields() {
        return _fields;
    }

    /**
     * Sets the fields.
     *
     * @param value the ordered fields
     */
    public void setFields(ArrayList<FieldDefinition> value) {
        // Existing keys were built from the old fields, so they are dropped and the table must be
        // indexed again.
        _fields = value;
        this.clear();
    }

    private ArrayList<FieldDefinition> _fields = new ArrayList<FieldDefinition>();

    /*
     * ===================================================================================================
     * Constructors
     * ===================================================================================================
     */

    public CompositeIndex() {
    }

    /**
     * Instantiates a new composite index.
     *
     * @param orderedFields the ordered fields
     */
    public CompositeIndex(ArrayList<FieldDefinition> orderedFields) {
        // Indexes nothing; call indexTable or addIndex afterwards.
        _fields = orderedFields;
    }

    /**
     * Instantiates a new composite index.
     *
     * @param table         the table
     * @param orderedFields the ordered fields
     * @throws Exception the exception
     */
    public CompositeIndex(InfoTable table, ArrayList<FieldDefinition> orderedFields) throws Exception {
        _fields = orderedFields;
        this.indexTable(table);
    }

    /**
     * Index table.
     *
     * @param table the table
     * @throws Exception the exception
     */
    public void indexTable(InfoTable table) throws Exception {
        // Indices are row positions at indexing time, so inserting or deleting table rows leaves
        // them stale until the table is reindexed.
        this.clear();
        int nRows = table.getRowCount();
        for (int row = 0; row < nRows; row++) {
            this.addIndex(table.getRow(row), row);
        }
    }

    /**
     * Adds the index.
     *
     * @param row   the row
     * @param index the index
     * @throws Exception the exception
     */
    public void addIndex(ValueCollection row, Integer index) throws Exception {
        this.addIndex(toBytes(row), index);
    }

    /**
     * Adds the index.
     *
     * @param rowData the row data
     * @param index   the index
     */
    public void addIndex(byte[] rowData, Integer index) {
        // Rows with equal values in the indexed fields share one key, and each row's index is
        // added to that key's RowIndices.
        RowIndices indices = findIndexes(rowData);

        if (indices == null) {
            indices = new RowIndices();
            this.put(new ByteArrayWrapper(rowData), indices);
        }


        indices.add(index);
    }

    /**
     * Removes the index.
     *
     * @param row   the row
     * @param index the index
     * @throws Exception the exception
     */
    public void removeIndex(ValueCollection row, Integer index) throws Exception {
        this.removeIndex(toBytes(row), index);
    }

    /**
     * Removes the index.
     *
     * @param rowData the row data
     * @param index   the index
     */
    public void removeIndex(byte[] rowData, Integer index) {
        RowIndices indices = findIndexes(rowData);
        if (indices != null) {
            indices.remove(index);

            // Empty entries are removed so that findIndexes returns null, not an empty set, for
            // values no row holds.
            if (indices.size() == 0) {
                this.remove(new ByteArrayWrapper(rowData));
            }
        }
    }

    /**
     * To bytes.
     *
     * @param row the row
     * @return the byte[]
     * @throws Exception the exception
     */
    public byte[] toBytes(ValueCollection row) throws Exception {
        // Only the fields in _fields are serialized, in their order. Two rows that differ only in
        // other fields give the same key.
        return ValueCollectionSerializer.toByteArray(row, _fields);
    }

    /**
     * Find index.
     *
     * @param row the row
     * @return the integer
     * @throws Exception the exception
     */
    public Integer findIndex(ValueCollection row) throws Exception {
        return this.findIndex(this.toBytes(row));
    }

    /**
     * Returns the first index RowIndices yields, or -1 when there is none.
     */
    public Integer findIndex(byte[] value) {
        RowIndices indices = this.findIndexes(value);
        if (indices == null) {
            return NO_MATCH;
        }
        if (indices.size() == 0) {
            return NO_MATCH;
        }
        return (Integer) indices.toArray()[0];
    }

    /**
     * Find indexes.
     *
     * @param row the row
     * @return the row indices
     * @throws Exception the exception
     */
    public RowIndices findIndexes(ValueCollection row) throws Exception {
        return this.findIndexes(this.toBytes(row));
    }

    /**
     * Find indexes.
     *
     * @param value the value
     * @return the row indices
     */
    public RowIndices findIndexes(byte[] value) {
        // A null key returns null rather than being looked up.
        if (value == null) {
            return null;
        }
        return this.get(new ByteArrayWrapper(value));
    }
}
