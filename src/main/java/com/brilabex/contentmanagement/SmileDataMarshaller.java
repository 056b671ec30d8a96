/*
 * Writes entity export data as a stream of Smile-encoded JSON values compressed in LZ4 blocks.
 * Construction wraps the target stream in an LZ4 block stream and a Jackson generator, then writes
 * a start object and an entity object. Each write method appends one record as a single value, and
 * writeEntity opens another entity section in the same stream. close() writes the end object, then
 * flushes and closes the generator and the compressed stream; without it the end marker and the
 * last buffered block are not written.
 */
package com.brilabex.contentmanagement;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SmileUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Factory;

import org.json.JSONObject;
import org.slf4j.Logger;

public class SmileDataMarshaller extends DataMarshallerBase
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SmileDataMarshaller.class);
    private static final LZ4Factory _lz4Factory = LZ4Factory.fastestInstance();
    /**
     * 4 * 1024 * 1024 = 4194304 bytes of uncompressed data are buffered before each block is
     * compressed.
     */
    private static final int DEFAULT_LZ4_BLOCK_SIZE = 4 * 1024 * 1024; //4MB
    private int _lz4BlockSize = DEFAULT_LZ4_BLOCK_SIZE;
    JsonGenerator _jsonGenerator;
    OutputStream _lz4SmileoutputStream;
    
    /**
     * Writes to a file with the default block size.
     */
    public SmileDataMarshaller(String exportFile, String type, String entityName, SerializationOptions options) throws Exception
    {
        super(options);
        createNewWriter(type, entityName, new FileOutputStream(exportFile));
    }
    
    public SmileDataMarshaller(OutputStream stream, String type, String entityName, SerializationOptions options) throws Exception {
        this(stream,type, entityName, -1, options);
    }
    
    /**
     * A blockSize of zero or below keeps the default; the shorter stream constructor passes -1 for
     * this.
     */
    public SmileDataMarshaller(OutputStream stream, String type, String entityName, int blockSize, SerializationOptions options) throws Exception {
        super(options);
        if(blockSize > 0) {
            _lz4BlockSize = blockSize;
        }
        createNewWriter(type, entityName, stream);
    }

    private void createNewWriter(String type, String entityName, OutputStream outputStream) throws Exception
    {
        // The fast compressor is used, and the block size is set before this call because the LZ4
        // stream takes it here.
        _lz4SmileoutputStream = new LZ4BlockOutputStream(outputStream, _lz4BlockSize, _lz4Factory.fastCompressor());
        _jsonGenerator = SmileUtilities.createGenerator(_lz4SmileoutputStream);
        JSONObject jsonObject = SmileUtilities.createJSON();
        SmileUtilities.writeJSON(createStartObject(jsonObject), _jsonGenerator);
        SmileUtilities.writeJSON(createEntityObject(type, entityName, SmileUtilities.createJSON()), _jsonGenerator);
    }
    
    /**
     * The end object is written first, then the generator is flushed into the LZ4 stream and that
     * stream is flushed so the final block is emitted before both are closed.
     */
    private void closeJsonGenerator(JsonGenerator generator) throws Exception {
        SmileUtilities.writeJSON(createEndObject(SmileUtilities.createJSON()), generator);
        generator.flush();
        _lz4SmileoutputStream.flush();
        generator.close();
        _lz4SmileoutputStream.close();
    }

    @Override
    public final void write(InfoTable infoTable) throws Exception {
        SerializationOptions options = getSerializationOptions();
        SmileUtilities.writeInfoTableToGenerator(infoTable, _jsonGenerator, options);
    }

    @Override
    public void write(BasicEntry entry) throws Exception
    {
        JSONObject jsonObject = entry.toJSON();
        SmileUtilities.writeJSON(jsonObject, _jsonGenerator);
    }

    @Override
    public void write(DataTableEntry entry, DataShapeDefinition ds) throws Exception
    {
        // Both arguments are checked first because the conversion needs the data shape.
        ArgumentValidator.validateNotNull(entry, "Argument [entry] can not be null.");
        ArgumentValidator.validateNotNull(ds, "Argument [ds] can not be null.");
        SerializationOptions options = getSerializationOptions();
        JSONObject jsonObject = entry.toJSON(ds, options);
        SmileUtilities.writeJSON(jsonObject, _jsonGenerator);
    }
    
    @Override
    public void write(StreamEntry entry, DataShapeDefinition ds) throws Exception
    {
        ArgumentValidator.validateNotNull(entry, "Argument [entry] can not be null.");
        ArgumentValidator.validateNotNull(ds, "Argument [ds] can not be null.");
        SerializationOptions options = getSerializationOptions();
        JSONObject jsonObject = entry.toJSON(ds, options);
        SmileUtilities.writeJSON(jsonObject, _jsonGenerator);
    }

    @Override
    public void write(ValueStreamEntry entry) throws Exception
    {
        SerializationOptions options = getSerializationOptions();
        JSONObject jsonObject = entry.toJSON(options);
        SmileUtilities.writeJSON(jsonObject, _jsonGenerator);
    }
    
    @Override
    public void close()
    {
        try
        {
            closeJsonGenerator(_jsonGenerator);
        } 
        catch (Exception e)
        {
            // Close failures are rethrown unchecked, so callers can close without declaring exceptions
            // but still learn that the export is incomplete.
            _logger.error("Failed to close JsonGenerator: {}", e.getMessage());
            throw new RuntimeException("Failed to close JsonGenerator", e);
        }
    }
    
    @Override
    public void writeEntity(String entityType, String entityName) throws Exception {
        SmileUtilities.writeJSON(createEntityObject(entityType, entityName, SmileUtilities.createJSON()), _jsonGenerator);
    }
}
