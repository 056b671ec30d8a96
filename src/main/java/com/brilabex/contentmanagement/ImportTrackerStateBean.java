/*
 * Holds the progress of one file import (attempt number, row count, end-of-file flag and outcome)
 * and converts it to and from a JSONObject so the state can be stored and later restored. The
 * import file name doubles as the identifier returned by getId. toJson expects a status to have
 * been set first.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.JSONUtilities;

import org.json.JSONObject;

/**
 * Worker class to hold in-process import statistics and state
 */
public class ImportTrackerStateBean {
	public enum ImportStatus { success , fail }
	
	/**
	 * Starts at 1 for a freshly built bean, but fromJson overwrites it with 0 when the "attempt"
	 * key is absent, since optInt defaults to 0.
	 */
	private int _attempt = 1;
	private String _importfileName;
	private long _rowCount;
	private boolean _endOfFile = Boolean.FALSE;
	private ImportStatus _status;
	private String _statusMessage;

	public String getId() { return _importfileName; }
	public ImportStatus getStatus() { return _status; }
	public String getStatusMessage() { return _statusMessage; }
	public int getAttempt() { return _attempt; }

	public String getImportfileName() { return _importfileName; }
	public void setImportfileName(String importfileName) { this._importfileName = importfileName; }
	
	public void setRowCount(long rowCount) { _rowCount = rowCount; }
	/**
	 * Adds to the running total so callers can report rows batch by batch; the int count widens to
	 * the long field.
	 */
	public void incrementRowCount(int count) { _rowCount += count; }
	public long getRowCount() { return _rowCount; }
	
	public boolean isEndOfFile() { return _endOfFile; }
	public void setEndOfFile(boolean endOfFile) { this._endOfFile = endOfFile; }

	public void setStatus(ImportStatus status) { this._status = status; }
	public void setStatusMessage(String reasonAsString) { _statusMessage = reasonAsString; }
	public void setAttempt(int attempt) { _attempt = attempt; }
	
	public JSONObject toJson() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("attempt", getAttempt());
		// Throws NullPointerException if no status was set, because toString is called on the
		// field directly.
		jsonObject.put("status", getStatus().toString());
		jsonObject.put("importfileName", getImportfileName());
		jsonObject.put("endOfFile", isEndOfFile());
		jsonObject.put("rows", getRowCount());
		jsonObject.put("statusMessage", getStatusMessage());
		return jsonObject;
	}
	
	public static ImportTrackerStateBean fromJson(JSONObject jsonObject) throws Exception {
		ImportTrackerStateBean infoBean = new ImportTrackerStateBean();
		infoBean.setAttempt(jsonObject.optInt("attempt"));
		// A missing "status" key gives an empty string from optString, which valueOf rejects with
		// IllegalArgumentException; stored text must match a constant name exactly, e.g.
		// "success".
		infoBean.setStatus(ImportStatus.valueOf(jsonObject.optString("status")));
		infoBean.setImportfileName(jsonObject.optString("importfileName"));
		infoBean.setEndOfFile(jsonObject.optBoolean("endOfFile"));
		infoBean.setRowCount(jsonObject.optInt("rows"));
		infoBean.setStatusMessage(jsonObject.optString("statusMessage"));
		return infoBean;
	}

}
