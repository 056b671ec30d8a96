/*
 * Declares a persistence connection's lifecycle and capabilities: connect and disconnect with a
 * configuration, check or test connectivity, and hand out the raw connection object. It also
 * creates transactions, reports transaction and parallel-processing support, and gives a fetch
 * size.
 */
package com.brilabex.persistence.provider;

import com.brilabex.persistence.ITransactionState;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ConfigurationTableCollection;

public interface IPersistenceConnection {
	/**
	 * Returns void, so a failed check can only be reported by throwing.
	 */
	void isConnected(ConfigurationTableCollection config, boolean isSupplemental, InfoTable supplementalPropertyEntryTable) throws Exception;

	void connect(ConfigurationTableCollection config) throws Exception;

	void disconnect() throws Exception;

	void testConnectivity(ConfigurationTableCollection config, boolean testAdditionalProperties, InfoTable additionalPropertiesTable) throws Exception;

	/**
	 * Returns a plain Object, so callers must cast it to the concrete driver type.
	 */
	Object getConnection() throws Exception;
	
	boolean supportsTransactions();
	
	ITransactionState createTransaction() throws Exception;
	
	boolean supportsParallelProcessing();

	void shutdown() throws Exception;
	
	int getFetchSize() throws Exception;
}
