/*
 * Defines the contract for turning an InfoTable into output, either as characters on a Writer or
 * as bytes on an OutputStream, using caller parameters and serialization options. Implementations
 * may throw any exception.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.Writer;

@BrilabexExtensionApiClass(since = {6, 6})
public interface IInfoTableSerializer {
    public abstract void toWriter(Writer writer, InfoTable it, NamedValueCollection parameters, 
    							  SerializationOptions options) throws Exception;

    public abstract void toStream(OutputStream stream, InfoTable it, NamedValueCollection parameters, 
    							  SerializationOptions options) throws Exception;
}
