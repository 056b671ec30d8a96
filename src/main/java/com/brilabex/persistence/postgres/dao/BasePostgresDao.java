/*
 * Shared base for the PostgreSQL data-access classes. Each helper gets its Connection from the
 * current transaction through TransactionFactory, runs the JDBC work, and sends any exception
 * through the shared translator so that callers see a DataAccessException. Subclasses do their
 * setup by overriding init, which the constructor calls. getSQLTypeName maps platform base types
 * to PostgreSQL column type names.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.postgres.PostgresDataExceptionTranslator;
import com.brilabex.types.BaseTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class BasePostgresDao {
    public static final String TYPE_JSONB = "jsonb";
    /**
     * Used by the helpers here and by subclasses to turn JDBC and other exceptions into
     * DataAccessException through rethrowTranslated.
     */
    protected static PostgresDataExceptionTranslator EXCEPTION_TRANSLATOR = PostgresDataExceptionTranslator.getInstance();

    public BasePostgresDao() throws Exception {
        // init runs before any subclass constructor body or field initializer, so an override
        // cannot rely on subclass fields being set yet.
        this.init();
    }

    /**
     * Called from the constructor; subclasses may override #init() to perform their setup.
     */
    protected void init() throws Exception {
    }

    protected int executeUpdate(PreparedStatement ps) throws DataAccessException {
        try {
            return ps.executeUpdate();
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        // Reached only if rethrowTranslated returns without throwing.
        return 0;
    }

    protected int executeUpdate(String updateStatement) throws DataAccessException {
        try {
            Connection conn = getConnection();
            // Try-with-resources closes the statement, but the connection stays open because it
            // belongs to the current transaction.
            try (PreparedStatement ps = conn.prepareStatement(updateStatement)) {
                return ps.executeUpdate();
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return 0;
    }

    protected PreparedStatement getPreparedStatement(String statement) throws DataAccessException {
        return getPreparedStatement(statement, false);
    }

    /**
     * When callable is set, prepareCall is used so call syntax for stored procedures can run; the
     * caller must close the returned statement, for example with closeStatement.
     */
    protected PreparedStatement getPreparedStatement(String statement, boolean callable) throws DataAccessException {
        try {
            Connection conn = getConnection();
            if (callable) {
                return conn.prepareCall(statement);
            } else {
                return conn.prepareStatement(statement);
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    protected ResultSet executeQuery(PreparedStatement ps) throws DataAccessException {
        try {
            return ps.executeQuery();
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    /**
     * The statement created here is not closed by this method; closing the returned ResultSet
     * also closes it.
     */
    protected ResultSet executeQuery(String query) throws DataAccessException {
        try {
            Connection conn = getConnection();
            PreparedStatement ps = conn.prepareStatement(query);
            ps.closeOnCompletion();
            return ps.executeQuery();
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    protected Connection getConnection() throws Exception {
        // The transaction object is cast to a JDBC Connection; any other type fails here with
        // ClassCastException, which the callers in this class translate.
        ITransactionState state = TransactionFactory.getCurrentTransaction();
        return (Connection) state.getTransactionObject();
    }

    protected void closeStatement(PreparedStatement ps) throws DataAccessException {
        try {
            // Accepts null, so it can be called from a finally block even when preparing the
            // statement failed.
            if (ps != null)
                ps.close();
        } catch (SQLException e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    /**
     * INTEGER and LONG both map to bigint, and DATETIME maps to timestamp; every other type,
     * including any type not listed, falls back to text, e.g. XML gives "text".
     */
    public static String getSQLTypeName(BaseTypes baseType) {
        switch (baseType) {
            case NUMBER:
                return "numeric";
            case INTEGER:
                return "bigint";
            case LONG:
                return "bigint";
            case BOOLEAN:
                return "boolean";
            case DATETIME:
                return "timestamp";
            case IMAGE:
                return "text";
            case BLOB:
                return "text";
            case INFOTABLE:
                return "text";
            case VARIANT:
                return "text";
            case QUERY:
            case JSON:
            case XML:
                return "text";
            default:
                return "text";
        }
    }
}
