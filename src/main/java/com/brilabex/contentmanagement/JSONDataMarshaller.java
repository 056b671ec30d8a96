/*
 * Writes entity data to a file as a sequence of JSON objects. The constructor opens the file and
 * writes a start object and an entity header, each write method appends one object for an entry or
 * an InfoTable, writeEntity adds another entity header, and close writes the end object. The
 * start, entity and end objects come from the base class's createStartObject, createEntityObject
 * and createEndObject.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONDataMarshaller extends DataMarshallerBase {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(JSONDataMarshaller.class);

	/**
	 * Opened in the constructor and shared by every write until close.
	 */
	private PrintWriter _writer;
	
	public JSONDataMarshaller(String exportFile, String type, String entityName, SerializationOptions options) throws Exception {
		super(options);
		createNewWriter(exportFile, type, entityName);
	}
	
	/**
	 * Order matters: the start object comes first, then the header for the first entity, before
	 * any entries are written.
	 */
	protected void createNewWriter(String path, String type, String entityName) throws Exception {         
        _writer = new PrintWriter(new BufferedWriter(new FileWriter(new SafeFile(path, new ValidationOption[0]))));
        JSONUtilities.printJSON(_writer, createStartObject(JSONUtilities.createJSON()));
        JSONUtilities.printJSON(_writer, createEntityObject(type, entityName, JSONUtilities.createJSON()));
	}
	
	/**
	 * The end object is written before closing; PrintWriter records write errors instead of
	 * throwing them, so checkError after close is what reports a failed export.
	 */
	private void closeWriter(PrintWriter writer) throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		JSONUtilities.printJSON(writer, createEndObject(jsonObject));
		writer.close();
		if (writer.checkError()) {
			throw new Exception("Failed to write export output.");
		}
	}
	
	@Override
	public final void write(InfoTable infoTable) throws Exception {
		// InfoTable output goes through the serialization options, unlike write(BasicEntry), which
		// uses the entry's plain toJSON.
		SerializationOptions options = getSerializationOptions();
		JSONUtilities.printInfoTableToWriter(_writer, infoTable, options);
	}

	@Override
	public void write(BasicEntry entry) throws Exception {
		JSONObject jObject = entry.toJSON();
		JSONUtilities.printJSON(_writer, jObject);
	}

	@Override
	public void write(DataTableEntry entry, DataShapeDefinition ds) throws Exception {
		ArgumentValidator.validateNotNull(entry, "Argument [entry] can not be null.");
		ArgumentValidator.validateNotNull(ds, "Argument [ds] can not be null.");
		SerializationOptions options = getSerializationOptions();
		JSONObject jObject = entry.toJSON(ds, options);
		JSONUtilities.printJSON(_writer, jObject);
	}

	@Override
	public void write(StreamEntry entry, DataShapeDefinition ds) throws Exception {
		ArgumentValidator.validateNotNull(entry, "Argument [entry] can not be null.");
		ArgumentValidator.validateNotNull(ds, "Argument [ds] can not be null.");
		SerializationOptions options = getSerializationOptions();
		JSONObject jObject = entry.toJSON(ds, options);
		JSONUtilities.printJSON(_writer, jObject);
	}

	@Override
	public void write(ValueStreamEntry entry) throws Exception {
		SerializationOptions options = getSerializationOptions();
		JSONObject jObject = entry.toJSON(options);
		JSONUtilities.printJSON(_writer, jObject);
	}

	@Override
	public void close() {
		// Failures here are logged and rethrown unchecked, so callers learn that the export is
		// incomplete.
		try {
			closeWriter(_writer);
		} catch (Exception e) {
			_logger.error("Failed to close writer", e.getMessage());
			throw new RuntimeException("Failed to close writer", e);
		}
	}

	/**
	 * Starts a new entity section in the same file, so entries written after it belong to that
	 * entity.
	 */
	@Override
	public void writeEntity(String entityType, String entityName) throws Exception {
		JSONUtilities.printJSON(_writer, createEntityObject(entityType, entityName, JSONUtilities.createJSON()));
	}
	
}
