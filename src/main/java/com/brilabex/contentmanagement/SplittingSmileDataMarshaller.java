/*
 * Writes entity data across a series of numbered files, each produced by its own
 * SmileDataMarshaller over a byte-counting stream. Before every write the current file's byte
 * count is checked, and once it exceeds fileSize the current file is closed and the next one
 * opened. Because the check runs only before a write, a file can grow past fileSize.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.output.CountingOutputStream;

public class SplittingSmileDataMarshaller implements IEntityDataMarshaller
{
	public final static String FILE_EXTENSION = ".twx";

	private int fileSize;
	private SmileDataMarshaller marshaller;
	private CountingOutputStream stream;
	private String type;
	private String entityName;
	private String exportPathPrefix;
	/**
	 * Suffix for the next file; the first file is prefix-0.twx and the next prefix-1.twx.
	 */
	private int _fileCounter = 0;
	private final SerializationOptions options;
	
	public SplittingSmileDataMarshaller(String exportPath, String namePrefix, String type, String entityName, int fileSize, SerializationOptions options) throws Exception
	{
		// Paths take the form exportPath, platform separator, namePrefix, then "-N.twx".
		this.exportPathPrefix = exportPath + File.separator + namePrefix;
		this.fileSize = fileSize;
		this.entityName = entityName;
		this.type = type;
		this.options = options;
		
		newMarshaller();
	}

	protected void newMarshaller() throws FileNotFoundException, Exception
	{
		// Each call after the first finishes the previous file before opening the next.
		if (marshaller != null)
			close();

		stream = new CountingOutputStream(new FileOutputStream(new SafeFile(exportPathPrefix + "-" + _fileCounter + FILE_EXTENSION, new ValidationOption[0])));
		// The size passed on is fileSize * 10 up to a fileSize of 12800 and 0 above it, e.g. 1000
		// gives 10000 and 20000 gives 0.
		marshaller = new SmileDataMarshaller(stream, type, entityName, fileSize > 128*100 ? 0 : fileSize * 10, options);
		_fileCounter++;
	}

	@Override
	public void close() throws IOException
	{
		// Flushes, lets the inner marshaller finish, then closes the counted file stream.
		stream.flush();
		marshaller.close();
		stream.close();
	}

	private void checkSize() throws Exception
	{
		// The comparison is strict, so a file holding exactly fileSize bytes still takes one more
		// write.
		if (stream.getByteCount() > fileSize)
		{
			newMarshaller();
		}
	}

	@Override
	public final SerializationOptions getSerializationOptions()
	{
	    return this.options;
	}
	
	@Override
	public final void write(InfoTable infoTable) throws Exception
	{
		checkSize();
		marshaller.write(infoTable);
	}

	@Override
	public void write(BasicEntry entry) throws Exception
	{
		checkSize();
		marshaller.write(entry);
	}

	@Override
	public void write(ValueStreamEntry entry) throws Exception
	{
		checkSize();
		marshaller.write(entry);
	}

	@Override
	public void write(DataTableEntry entry, DataShapeDefinition ds) throws Exception
	{
		checkSize();
		marshaller.write(entry, ds);
	}

	@Override
	public void write(StreamEntry entry, DataShapeDefinition ds) throws Exception
	{
		checkSize();
		marshaller.write(entry, ds);
	}

	@Override
	public void writeEntity(String entityType, String entityName) throws Exception
	{
		checkSize();
		marshaller.writeEntity(entityType, entityName);
	}
}
