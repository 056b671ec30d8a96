/*
 * Hands compressed-JSON output of an InfoTable entirely to JSONUtilities, with the caller's
 * options passed through and parameters ignored.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the InfoTable in the compressed JSON layout from JSONUtilities. The stream form wraps os
 * in a UTF-8 writer.
 */
public final class InfoTableCompressedJSONConverter implements IInfoTableSerializer {

    @Override
    public final void toStream(OutputStream os, InfoTable it, NamedValueCollection parameters, SerializationOptions options) throws Exception {
    	// The encoding is fixed at UTF-8 whatever the options say, and the stream form reaches the
    	// output through the same writer path.
    	OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    	toWriter(writer, it, parameters, options);
    }

    @Override
    public final void toWriter(Writer writer, InfoTable it, NamedValueCollection parameters, SerializationOptions options) throws Exception {
    	// The layout and all option handling come from JSONUtilities, so this class adds no
    	// formatting of its own.
    	JSONUtilities.writeCompressedInfoTableToWriter(writer, it, options);
    }

}
