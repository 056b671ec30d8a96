package com.brilabex.persistence.documentmodel;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.provider.IDataTableModelProvider;
import com.brilabex.persistence.provider.IStreamModelProvider;

/**
 * Contains functionality to support reading and writing of DataThings to the document model driver
 */
class DataThingDocumentModelProvider extends ThingDocumentModelProvider implements IDataTableModelProvider, IStreamModelProvider {
    /**
     * Constructs a new DataThingDocumentModelProvider
     * @param driver the document model driver used by this provider
     */
    DataThingDocumentModelProvider(final IDocumentModelDriver driver) {
        super(driver);
    }

    /**
     * Not supported by this provider.
     *
     * @return never returns
     * @throws Exception always, as a RuntimeException
     */
    public DataShapeDefinition getAccumulatedDataShape(final String name) throws Exception {
        // This provider keeps no accumulated data shapes. Both accessors throw unconditionally, so
        // callers must not ask it for them.
        throw new RuntimeException("Not supported");
    }

    /**
     * Not supported by this provider.
     *
     * @param name                     Unique entity name
     * @param accumulatedDataShape Unique shape name
     * @throws Exception always, as a RuntimeException
     */
    public void setAccumulatedDataShape(final String name, final DataShapeDefinition accumulatedDataShape) throws Exception {
        // Throws unconditionally; nothing is stored.
        throw new RuntimeException("Not supported");
    }


}
