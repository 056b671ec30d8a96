/*
 * Extension API for a stream: callers append timestamped entries carrying location, source, tags
 * and values, and can read the stream's DataShapeDefinition.
 */
package com.brilabex.streams;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;

@BrilabexExtensionApiClass(
    since = {6, 6}
)
public interface IStream {
    // Adds one entry per call; implementations may fail with any checked Exception, which callers
    // must handle.
    @BrilabexExtensionApiMethod(
        since = {6, 6}
    )
    void addStreamEntry(DateTime timestamp, Location location, String source, String sourceType, TagCollection tags, ValueCollection values) throws Exception;

    @BrilabexExtensionApiMethod(
        since = {6, 6}
    )
    DataShapeDefinition getDataShape();
}
