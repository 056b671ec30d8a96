/*
 * Streams every exported thing into one caller-supplied OutputStream through a single shared
 * marshaller instead of per-entity directories. The first exported thing creates the marshaller on
 * the stream; each later thing first writes an entity header with writeEntity and then appends its
 * data. Each overridden public entry point runs the inherited export and then closes the
 * marshaller, so the stream output is finished once all things are written. The export file path
 * is ignored here and no checksum is written.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datastorage.DataThing;
import com.brilabex.platform.common.async.TaskAggregatorCallback;
import com.brilabex.types.TagCollection;
import com.brilabex.webservices.BaseExportService.ModelTagsMatchingMode;

import java.io.OutputStream;

import org.joda.time.DateTime;

public class DataExportProcessorSingleFile extends DataExportProcessor
{
	/**
	 * The caller supplies the stream; this class writes to it only through the marshaller.
	 */
	private OutputStream stream;
	/**
	 * Null until the first thing is exported, and then shared by every later thing in the same
	 * export.
	 */
	private IEntityDataMarshaller marshaller;

	public DataExportProcessorSingleFile(OutputStream stream, SerializationOptions options)
	{
	    super(options);
		ArgumentValidator.validateNotNull(stream, "Argument [stream] can not be null.");
		this.stream = stream;
	}

	@Override
	public void exportAllDataObjects(String exportPath, TagCollection searchTags, DateTime startDate, DateTime endDate, ModelTagsMatchingMode modelTagsMatchingMode) throws Exception
	{
		super.exportAllDataObjects(exportPath, searchTags, startDate, endDate, modelTagsMatchingMode);
		close();
	}

	@Override
	public void exportAllDataObjects(String exportPath, TagCollection searchTags, DateTime startDate, DateTime endDate, Scheduler scheduler, ModelTagsMatchingMode modelTagsMatchingMode, TaskAggregatorCallback callback) throws Exception
	{
		super.exportAllDataObjects(exportPath, searchTags, startDate, endDate, scheduler, modelTagsMatchingMode, callback);
		close();
	}

	@Override
	public void exportCollection(String exportPath, String collectionName, TagCollection searchTags, DateTime startDate, DateTime endDate, ModelTagsMatchingMode modelTagsMatchingMode) throws Exception
	{
		super.exportCollection(exportPath, collectionName, searchTags, startDate, endDate, modelTagsMatchingMode);
		close();
	}

	@Override
	public void exportEntity(String exportPath, String collectionName, String entityName, DateTime startDate, DateTime endDate) throws Exception
	{
		super.exportEntity(exportPath, collectionName, entityName, startDate, endDate);
		close();
	}

	/**
	 * When no thing was exported the marshaller was never created, so nothing is closed.
	 */
	private void close() throws Exception
	{
		if (marshaller != null)
		{
			marshaller.close();
		}
	}

	@Override
	protected void exportDataThing(DataThing dataThing, DateTime start, DateTime end, DataExportImportHelper exporter, String exportFilePath) throws Exception
	{
		// The first thing creates the marshaller on the stream, passing its type and name and no
		// file size limit.
		if (marshaller == null)
		{
		    SerializationOptions options = getSerializationOptions();
			marshaller = _dataMarshallerFactory.getEntityMarshaller(stream, exporter.getType(), dataThing.getName(), options);
		}
		else
		{
			// Each later thing writes its type name and thing name into the shared marshaller
			// before its data.
			marshaller.writeEntity(exporter.getType().name(), dataThing.getName());
		}

		exporter.export(marshaller, dataThing, start, end);
	}
}
