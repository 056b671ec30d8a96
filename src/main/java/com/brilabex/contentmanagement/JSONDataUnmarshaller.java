/*
 * Reads exported JSON data back, one object per non-empty line, from a file path or an input
 * stream.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.logging.LogUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONDataUnmarshaller extends DataUnmarshallerBase {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(JSONDataUnmarshaller.class);

	private BufferedReader _reader;
	
	public JSONDataUnmarshaller(String exportFilePath) throws Exception {
		_reader = new BufferedReader(new FileReader(exportFilePath));
		// If reading the header entries fails, the reader is closed before the exception is passed
		// on, so a bad file is not left open.
		try {
			initHeaderEntries();
		} catch (Exception e) {
			_reader.close();
			throw e;
		}
	}
	
	public JSONDataUnmarshaller(InputStream stream) throws Exception {
		_reader = new BufferedReader(new InputStreamReader(stream));
		try {
			initHeaderEntries();
		} catch (Exception e) {
			_reader.close();
			throw e;
		}
	}

	@Override
	public void close() {
		try {
			_reader.close();
		} catch (IOException e) {
			_logger.error("Failed to close reader: "+e.getMessage(), e);
		}
	}

	@Override
	public JSONObject getNextEntry() throws Exception {
		String currentLine = "";
		do {
			currentLine = _reader.readLine();
		} while(currentLine != null && currentLine.length() == 0);
		if (currentLine != null) {
			return JSONUtilities.readJSON(currentLine);
		} else {
			return null;
		}
	}

}
