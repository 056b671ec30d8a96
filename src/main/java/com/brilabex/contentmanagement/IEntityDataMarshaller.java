package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.io.Closeable;

/**
 * Interface definition for the serialization of BrilaBex data entities
 * @see com.brilabex.datastorage.BasicEntry
 * @see com.brilabex.datatables.DataTableEntry
 * @see com.brilabex.streams.StreamEntry
 * @see com.brilabex.valuestreams.ValueStreamEntry
 */
public interface IEntityDataMarshaller extends Closeable
{
    /**
     * Serialization options in effect for this marshaller; writers consult them so every entry of
     * one export follows the same rules.
     */
    SerializationOptions getSerializationOptions();

    /**
     * Opens a new entity section. The write overloads below all target the "current entity/table",
     * so this must be called before them and again for each entity.
     */
    void writeEntity(String entityName, String entityType) throws Exception;

    /** Writes foundation entries to the current entity/table */
    public void write(InfoTable infoTable) throws Exception;

    /** Writes a single foundation entry to the marshaller where column names are known */
    public void write(BasicEntry entry) throws Exception;

    /** Writes a Value Stream entry to the current entity/table */
    public void write(ValueStreamEntry entry) throws Exception;

    /** Writes a single DataTable entry to the current data shape */
    public void write(DataTableEntry entry, DataShapeDefinition dataShape) throws Exception;

    /** Writes a single Stream entry to the current data shape */
    public void write(StreamEntry entry, DataShapeDefinition dataShape) throws Exception;

}
