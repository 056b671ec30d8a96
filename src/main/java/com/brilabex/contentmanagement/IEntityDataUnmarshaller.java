package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.io.Closeable;

/**
 * Interface definition for the process of reading BrilaBex data entities
 * @see com.brilabex.datastorage.BasicEntry
 * @see DataTableEntry
 * @see StreamEntry
 * @see ValueStreamEntry
 */
public interface IEntityDataUnmarshaller extends Closeable
{
    /** Returns the current entity's name or null if there are no more entities */
    String getCurrentEntityName() throws Exception;

    /** Returns the current entity's type (infotable, value stream, basic entry, or unknown)*/
    String getCurrentEntityType() throws Exception;

    /** Reads the next entry as an infotable */
    public InfoTable readCollaborationEntry() throws Exception;

    /** Reads the next entry as a DataTable entry */
    public DataTableEntry readDataTableEntry(DataShapeDefinition dataShape, SerializationOptions serializationOptions) throws Exception;

    /** Reads the next entry as a Value Stream entry */
    public ValueStreamEntry readValueStreamEntry() throws Exception;

    /** Reads the next entry as a Stream entry */
    public StreamEntry readStreamEntry(DataShapeDefinition dataShape, SerializationOptions serializationOptions) throws Exception;

    /** Skips to the next entry without parsing the data */
    void skipCurrentEntity() throws Exception;

    /**
     * Header values of the document being read, all returned as strings; any numeric comparison is
     * left to the caller.
     */
    String getSchemaVersion() throws Exception;

    String getBuildVersion() throws Exception;

    String getMajorVersion() throws Exception;

    String getMinorVersion() throws Exception;

    String getRevisionVersion() throws Exception;

    /**
     * Returned as a plain String here, whereas IEntityUnmarshaller.getUniversal returns a set of
     * universal options.
     */
    String getUniversal() throws Exception;
}
