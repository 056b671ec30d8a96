/*
 * Carries per-query options for value stream reads: in-memory querying, lazy loading, response
 * type, fetch size and a JavaScript-service flag, plus deprecated file-serialisation roots and
 * flag. Fields are plain mutable values with defaults, set independently in any order; toString
 * renders most of them as one JSON string.
 */
package com.brilabex.valuestreams;

import com.brilabex.types.InfoTable;

import org.json.JSONObject;

public class QueryContext 
{
	private boolean doInMemoryQuery = true;

	private String serialisationFileReadRoot = "./serialisation/";
	private String serialisationFileWriteRoot = "./serialisation/";
	
	private boolean lazy = false;
	private boolean serialiseToFile = false;

	/**
	 * Null until a setter assigns it; toString needs it set, since it calls toString on this
	 * field.
	 */
	private InfoTable.InfoTableResponseType responseType = null;
	private int fetchSize = 0;
	private boolean javaScriptService = false;
	
	public boolean isLazy()
	{
		return lazy;
	}

	public void setLazy(boolean lazy)
	{
		this.lazy = lazy;
	}

	public InfoTable.InfoTableResponseType getResponseType()
	{
		return responseType;
	}

	public void setResponseType(InfoTable.InfoTableResponseType responseType)
	{
		this.responseType = responseType;
	}
	
	public void setResponseType(String responseTypeString)
	{
		// Parses the text through InfoTableResponseType.fromString; what an unrecognised string
		// yields depends on that method.
		this.responseType = InfoTable.InfoTableResponseType.fromString(responseTypeString);
	}


	public boolean doInMemoryQuery() { return doInMemoryQuery; }	
	public void setDoInMemoryQuery(boolean _doInMemoryQuery) 
	{ 
		doInMemoryQuery = _doInMemoryQuery; 
	}

	
	@Deprecated 
	public boolean isSerialiseToFile()
	{
		return serialiseToFile;
	}

	@Deprecated
	public void setSerialiseToFile(boolean serialiseToFile)
	{
		this.serialiseToFile = serialiseToFile;
	}

	@Deprecated
	public String getSerialisationFileReadRoot() 
	{
		return serialisationFileReadRoot;
	}

	@Deprecated
	public void setSerialisationFileReadRoot(String serialisationFileReadRoot) 
	{
		this.serialisationFileReadRoot = serialisationFileReadRoot;
	}

	@Deprecated
	public String getSerialisationFileWriteRoot() 
	{
		return serialisationFileWriteRoot;
	}


	@Deprecated
	public void setSerialisationFileWriteRoot(String serialisationFileWriteRoot) 
	{
		this.serialisationFileWriteRoot = serialisationFileWriteRoot;
	}


	@Override
	public String toString()
	{
		try
		{
			JSONObject json = new JSONObject();
			// The lazy flag is written under the key serialise.
			json.put("serialise", lazy);
			json.put("serialiseToFile", serialiseToFile);
			json.put("serialisationFileWriteRoot", serialisationFileWriteRoot);
			json.put("serialisationFileReadRoot", serialisationFileReadRoot);
			// With responseType still null this call throws, and the catch below returns the fixed
			// text instead of JSON.
			json.put("responseType", responseType.toString());
			json.put("doInMemoryQuery", doInMemoryQuery);
			// The fetch size appears under the key pageSize; the JavaScript-service flag is not
			// included.
			json.put("pageSize", fetchSize);			
			return json.toString();
		}
		catch(Exception e)
		{
			// Any failure while building the JSON yields this fixed text, so toString itself does
			// not throw.
			return "Error converting ValueStreamQueryContext to string";
		}
	}


	public int getFetchSize() {
		return fetchSize;
	}


	public void setFetchSize(int fetchSize) {
		// Negative sizes are ignored and leave the previous value; zero is accepted and is also
		// the default.
		if(fetchSize >= 0)
			this.fetchSize = fetchSize;
	}


	public boolean isJavaScriptService() {
		return javaScriptService;
	}


	public void setJavaScriptService(boolean javaScriptService) {
		this.javaScriptService = javaScriptService;
	}
}
