/*
 * Reads what SmileDataMarshaller writes: it undoes the LZ4 block compression, parses the Smile
 * content as a sequence of JSONObject values and hands them out one at a time. Both constructors
 * wrap the input, then build the parser and iterator before the base class's initHeaderEntries
 * runs.
 */
package com.brilabex.contentmanagement;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.brilabex.common.utils.SmileUtilities;
import com.brilabex.logging.LogUtilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import net.jpountz.lz4.LZ4BlockInputStream;

import org.json.JSONObject;
import org.slf4j.Logger;

public class SmileDataUnmarshaller extends DataUnmarshallerBase {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SmileDataUnmarshaller.class);
    
    Iterator<JSONObject> _jsonIterator;
    InputStream _inputStream;
    
    public SmileDataUnmarshaller(String exportFilePath) throws Exception
    {
        _inputStream = new LZ4BlockInputStream(new FileInputStream(exportFilePath));
        init(exportFilePath);
    }
    
    public SmileDataUnmarshaller(InputStream stream) throws Exception
    {
        _inputStream = new LZ4BlockInputStream(stream);
        // No path is available for a stream, and init does not use the path.
        init(null);
    }

    private void init(String exportFilePath) throws Exception, IOException, JsonProcessingException
    {
        JsonParser jsonParser = SmileUtilities.createParser(_inputStream);
        // readValuesAs maps each top-level value to a JSONObject as it is requested.
        _jsonIterator = jsonParser.readValuesAs(JSONObject.class);
        initHeaderEntries();
    }
    
    /**
     * A failure to close is logged rather than thrown.
     */
    @Override
    public void close()  {
        try {
            _inputStream.close();
        } catch (IOException e) {
            _logger.error("Failed to close input stream: " + e.getMessage(), e);
        }
    }

    @Override
    public JSONObject getNextEntry() throws Exception
    {
        // Returns null once the stream has no more values, which marks the end for callers.
        if(_jsonIterator.hasNext())
        {
            return _jsonIterator.next();
        }
        return null;
    }
}
