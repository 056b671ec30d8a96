/*
 * Stores and loads Log entities: reads go through LogDocumentModel.readEntity, writes through
 * writeEntity and toStorage, and setLogLevel writes one property directly.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.logging.Log;
import com.brilabex.persistence.provider.ILogModelProvider;
import com.brilabex.types.primitives.StringPrimitive;

public class LogDocumentModelProvider extends RootEntityDocumentModelProvider<Log> implements ILogModelProvider{

	/**
	 * @param driver
	 */
	public LogDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.ILogModelProvider#fromStorage(java.lang.String)
	 */
	@Override
	public Log fromStorage(String id) throws Exception  {
		LogDocumentModel dmodel = (LogDocumentModel)getDocumentModel(id, Log.class);
		dmodel.readEntity();
		return dmodel.getEntityObject();
	}

	/* (non-Javadoc)
	 * @see com.brilabex.persistence.provider.ILogModelProvider#toStorage(com.brilabex.logging.Log)
	 */
	@Override
	public String toStorage(Log log) throws Exception  {
		// Uses the single-argument getDocumentModel, which takes the id from the log itself.
		LogDocumentModel dmodel =  (LogDocumentModel)getDocumentModel(log);
		dmodel.writeEntity();
		dmodel.toStorage();
		return dmodel.getId();
	}

	@Override
	public void setLogLevel(String logName, String logLevel) throws Exception {
		// Only the stored value changes; applyLogLevel runs in LogDocumentModel.buildModel when
		// the log is next read.
		getDriver().setProperty(logName, "logLevel", new StringPrimitive(logLevel));
	}	
}
