/*
 * Base class for Postgres document-model drivers. It gives subclasses the shared metadata
 * container, the JDBC connection held by the current model-provider transaction, and a way to
 * close statements that sends SQL errors through one shared translator.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataContainer;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataFactory;
import com.brilabex.persistence.documentmodel.IDocumentModelDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class DocumentDriverSupport implements IDocumentModelDriver, PostgresQueryContainer {
    public static final String COL_MODEL_VALUES = "model_values";
    public static final String COL_ENTITY_TYPE = "entity_type";

    /**
     * Shared by every driver subclass; closeStatement sends its SQL errors through this
     * translator.
     */
    protected static PostgresModelExceptionTranslator EXCEPTION_TRANSLATOR = PostgresModelExceptionTranslator.getInstance();

    protected DocumentModelMetadataContainer getMetadataContainer() {
        return DocumentModelMetadataFactory.getInstance().getContainer();
    }

    /**
     * Works only inside a model-provider transaction whose transaction object is a JDBC
     * Connection; any other object fails the cast with a ClassCastException.
     */
    protected Connection getConnection() throws Exception {
        ITransactionState state = TransactionFactory.getModelProviderTransaction();
        return (Connection) state.getTransactionObject();
    }

    /**
     * A null statement is ignored, so callers can close in a finally block even when preparing the
     * statement failed.
     */
    protected void closeStatement(PreparedStatement ps) throws ModelAccessException {
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }
}
