/*
 * Serializes an InfoTable in two ways: the stream form writes the table's binary encoding through
 * a buffered data stream, and the writer form emits the table's JSON instead. Neither form reads
 * parameters.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.InfoTable;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.json.JSONObject;

public final class InfoTableBinaryConverter implements IInfoTableSerializer {

    @Override
    public final void toStream(OutputStream os, InfoTable it, NamedValueCollection parameters, SerializationOptions options) throws Exception {
        EnhancedDataOutputStream dos = new EnhancedDataOutputStream(new BufferedOutputStream(os, 8192));
        InfoTable.toBinary(dos, it, options);
        // Without this flush, bytes left in the 8192-byte buffer would never reach os, because the
        // wrappers are dropped without being closed.
        dos.flush();
    }

    @Override
    public final void toWriter(Writer writer, InfoTable it, NamedValueCollection parameters, SerializationOptions options) throws Exception {
        JSONObject jo = it.toJSON(options);
        JSONUtilities.writeJSON(jo, writer);
    }

}
