/*
 * Root-entity model provider for Log that can also set a named log's level.
 */
package com.brilabex.persistence.provider;

import com.brilabex.logging.Log;

public interface ILogModelProvider extends IRootEntityModelProvider<Log>
{
	void setLogLevel(String logName, String level) throws Exception;
}
