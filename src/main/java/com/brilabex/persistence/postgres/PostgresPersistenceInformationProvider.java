/*
 * Reports which providers the Postgres store supports and its schema versions by reading the
 * system_version table. Every getter calls loadData first, so each call runs the query again
 * inside its own required transaction, and the fields only hold the latest read. The storage
 * methods exists, fromStorage, toStorage and deleteFromStorage each throw
 * UnsupportedOperationException.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IPersistenceInformationProvider;
import com.brilabex.types.collections.ValueCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PostgresPersistenceInformationProvider implements IPersistenceInformationProvider
{
    /**
     * Columns are read by position in loadData, so their order here must match indexes 1 to 6
     * there.
     */
    private static final String SQL = "SELECT is_model_provider_supported, is_data_provider_supported, model_schema_version, data_schema_version, is_property_provider_supported, property_schema_version FROM system_version";

    /**
     * Name used to look up or create the model transaction that supplies the connection.
     */
    private final String _persistenceProviderName;
    private boolean isModelProviderSupported;
    private boolean isDataProviderSupported;
    private boolean isPropertyProviderSupported;
    private String modelSchemaVersion;
    private String dataSchemaVersion;
    private String propertySchemaVersion;

    public PostgresPersistenceInformationProvider(String persistenceProviderName)
    {
        _persistenceProviderName = persistenceProviderName;
    }

    public boolean exists()
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public void deleteFromStorage(ValueCollection values) throws Exception
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public ValueCollection fromStorage() throws Exception
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public void toStorage(ValueCollection values) throws Exception
    {
        throw new UnsupportedOperationException("Not yet implemented.");
    }

    public String getDataSchemaVersion() throws Exception
    {
        loadData();
        return dataSchemaVersion;
    }

    public String getModelSchemaVersion() throws Exception
    {
        loadData();
        return modelSchemaVersion;
    }

    public String getPropertySchemaVersion() throws Exception
    {
        loadData();
        return propertySchemaVersion;
    }

    public boolean isDataProviderSupported() throws Exception
    {
        loadData();
        return isDataProviderSupported;
    }

    public boolean isModelProviderSupported() throws Exception
    {
        loadData();
        return isModelProviderSupported;
    }

    public boolean isPropertyProviderSupported() throws Exception
    {
        loadData();
        return isPropertyProviderSupported;
    }

    /**
     * Opens a required-transaction scope, starts the model transaction, reads the first row of
     * system_version into the fields and marks the transaction successful. On error it marks
     * failure and rethrows through the data exception translator, and the finally block ends the
     * scope either way.
     */
    private void loadData() throws Exception
    {
        try
        {
            TransactionFactory.beginTransactionRequired();
            ITransactionState transaction = TransactionFactory.getOrCreateTransaction(_persistenceProviderName, ITransactionState.TransactionType.MODEL);
            transaction.start();
            Connection connection = (Connection)transaction.getTransactionObject();
            try (PreparedStatement ps = connection.prepareStatement(SQL))
            {
                ResultSet rs = ps.executeQuery();
                // If system_version has no row, the reads below run without a current row and
                // throw, which lands in the catch; any rows after the first are ignored.
                rs.next();
                isModelProviderSupported = rs.getBoolean(1);
                isDataProviderSupported = rs.getBoolean(2);
                modelSchemaVersion = rs.getString(3);
                dataSchemaVersion = rs.getString(4);
                isPropertyProviderSupported = rs.getBoolean(5);
                propertySchemaVersion = rs.getString(6);
                transaction.success();
            }
            catch (Exception e)
            {
                if (transaction != null)
                {
                    transaction.failure();
                }
                PostgresDataExceptionTranslator.getInstance().rethrowTranslated(e);
            }
        }
        finally
        {
            TransactionFactory.endTransactionRequired();
        }
    }
}
