/*
 * Builds the configuration tables for a server communication module. These are the common table
 * from the base builder and a multi-row table of server endpoints, each row holding a name and a
 * uri. The setters write thread counts and server flags into the first row of the common table.
 * They skip null and log a warning instead of throwing when a write fails. build() returns both
 * tables keyed by their names.
 */
package com.brilabex.communications.server.modules;

import com.brilabex.communications.common.modules.CommunicationConfigurationBuilderBase;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public final class ServerModuleConfigurationBuilder extends CommunicationConfigurationBuilderBase 
{
	/**
	 * Both the table's name and its key in the collection returned by build().
	 */
	private static final String CONFIG_SERVERENDPOINTS = "ServerEndpointsConfigTable";
	private static final String ACCEPT_THREADS = "acceptThreads";
	private static final String WORKER_THREADS = "workerThreads";
	private static final String ENABLE_NETTY_SERVER = "enableNettyServer";
	private static final String SHARE_NETTY_EVENT_PROCESSOR = "shareNettyEventProcessor";
	
	private ConfigurationTable _serverEndpointsConfig;
	
	private ConfigurationTable getServerEndpointsTable() {return this._serverEndpointsConfig;} 
	
	public ServerModuleConfigurationBuilder()
	{
		super();
		
		this._serverEndpointsConfig = new ConfigurationTable();
		this._serverEndpointsConfig.setName(CONFIG_SERVERENDPOINTS);
		// Multi-row, so each addServerEndpointConfiguration call appends a new row.
		this._serverEndpointsConfig.setMultiRow(true);
	}
	
	
	/**
	 * "CommonConfigTable" matches the table name that initializeModule reads its timeouts from.
	 */
	@Override
	public ConfigurationTableCollection build()
	{
		ConfigurationTableCollection config = new ConfigurationTableCollection();
		config.put("CommonConfigTable", this.getCommonTable());
		config.put(CONFIG_SERVERENDPOINTS, this.getServerEndpointsTable());

		return config;
	}

	
	/**
	 * Rows are appended without checking for a repeated name or uri.
	 */
	public void addServerEndpointConfiguration(String name, String uri)
	{
		ValueCollection vc = new ValueCollection();
		vc.put("name", new StringPrimitive(name));
		vc.put("uri", new StringPrimitive(uri));
		this.getServerEndpointsTable().addRow(vc);
	}
	
	/**
	 * A null value leaves the common table unchanged. A failed write is only logged, so the caller
	 * gets no error.
	 */
	public void setAcceptThreads(Integer value)
	{
		if(value != null)
		{
			try {
				this.getCommonTable().getFirstRow().SetIntegerValue(ACCEPT_THREADS, value);
			}
			catch(Exception e) {
				_logger.warn("Unable to set AcceptThreads [module: {}] {}", this.getClass().getSimpleName(), e.getMessage());
			}	
		}
	}

	public void setWorkerThreads(Integer value)
	{
		if(value != null)
		{
			try {
				this.getCommonTable().getFirstRow().SetIntegerValue(WORKER_THREADS, value);
			}
			catch(Exception e) {
				_logger.warn("Unable to set WorkerThreads [module: {}] {}", this.getClass().getSimpleName(), e.getMessage());
			}	
		}
	}

	/**
	 * Follows the same null and failure handling as setAcceptThreads, but writes a boolean value.
	 */
	public void enableNettyServer(Boolean value)
	{
		if(value != null)
		{
			try {
				this.getCommonTable().getFirstRow().SetBooleanValue(ENABLE_NETTY_SERVER, value);
			}
			catch(Exception e) {
				_logger.warn("Unable to set EnableNettyServer [module: {}] {}", this.getClass().getSimpleName(), e.getMessage());
			}	
		}
	}

	/**
	 * Writes to the first row of the common table with the same null and failure handling.
	 */
	public void shareNettyEventProcessor(Boolean value)
	{
		if(value != null)
		{
			try {
				this.getCommonTable().getFirstRow().SetBooleanValue(SHARE_NETTY_EVENT_PROCESSOR, value);
			}
			catch(Exception e) {
				_logger.warn("Unable to set ShareNettyEventProcessor [module: {}] {}", this.getClass().getSimpleName(), e.getMessage());
			}	
		}
	}


}
