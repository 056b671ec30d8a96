package com.brilabex.contentmanagement;

import com.brilabex.logging.LogUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * This files provides the utility to hand off the files to TW core for splitting and processing them
 * This class also understands the structure of the input json files and therefore keeps track of individual
 * data points. It also will presplit large collaboration files into individual directories based on their entity
 * 
 *
 */
public class EntityBasedFileSplitter implements IFileSplitter {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityBasedFileSplitter.class);
	
	/**
	 * All four prefixes are 7 bytes long, so one 7-byte peek can be compared against any of them.
	 */
	protected static final byte[] ENTITY_START_BYTES = "{\"name\"".getBytes();
	protected static final byte[] HEADER_START_BYTES1 = "{\"revis".getBytes();
	protected static final byte[] HEADER_START_BYTES2 = "{\"schem".getBytes();
	protected static final byte[] FOOTER_START_BYTES = "{\"end\":".getBytes();
	
	protected static final byte[] ENTITY_START_FULL_BYTES = "{\"name\":\"".getBytes();
	protected static final byte[] TYPE_START_FULL_BYTES = ",\"type\":\"".getBytes();
		
	
	private static final int ENTITY_TYPE_LENGTH = 50;
	private static final int ENTITY_NAME_LENGTH = 50;
	private static final int ENTITY_LINE_LENGTH = 200;
	
	public static final String ENTITY_FILE_NAME = "data-0.json";
	public static final String ENTITY_FILE_NAME_SEQ_FMT = "data-%s.json";
	
	private static final String TARGET_DIRECTORY_FMT = "%s%s%s-split%s";
	
	protected static final int MAX_BUFFER_SIZE = 4096;
	/**
	 * 2500 blocks of at most 4096 bytes gives 10,240,000 bytes, which is this value. A split file
	 * can run slightly past it, because it is closed only at the next newline.
	 */
	public static final int MAX_SPLIT_FILE_SIZE = 10240000;
	
	// number of written output blocks after which a split file is closed
	private static final int MAX_SIZE_FACTOR = 2500;
	
	
	protected DataImportProcessor.FileHandler _fileHandler;
	
	protected EntityBasedImportTracker.ImportSummaryCallback _summaryCallBack;
	
	
	/**
	 * Constructor
	 * @param fileHandler
	 * @param summaryCallBack
	 */
	public EntityBasedFileSplitter (DataImportProcessor.FileHandler fileHandler,
								    EntityBasedImportTracker.ImportSummaryCallback summaryCallBack) {
		_fileHandler = fileHandler;
		_summaryCallBack = summaryCallBack;
	}
	
	/**
	 * splits the input file into multiple files depending on size
	 * by default splits within {source_file_dir}/{source_file_prefix}-split
	 * Note: This method assumes the JSON file has some preset format
	 * @param sourceFile
	 * @throws Exception
	 */
	@Override
	public File split(File sourceFile) throws Exception {
		// A missing or empty source has length 0 and yields null without creating a directory.
		if (sourceFile == null || sourceFile.length() == 0) {
			return null;
		}		

		File topDir = createTopLevelDirectory(sourceFile);
		internalSplit(sourceFile, topDir);
		
		return topDir;		
	}

	/**
	 * 
	 * @param sourceFile
	 * @param targetDir
	 * @throws Exception
	 */
	public void split(File sourceFile, File targetDir) throws Exception{
		if (sourceFile == null || sourceFile.length() == 0) {
			return;
		}
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		internalSplit(sourceFile, targetDir);
	}
	
	/**
	 * internal split method. does the actual splitting
	 * @param sourceFile
	 * @param topDir
	 * @throws Exception
	 */
	protected void internalSplit(File sourceFile, File topDir) throws Exception{
		
		/*
		 * Open the source file and skip the header
		 * 
		 * Read the entity to know which directory to save to. create if necessary
		 * 
		 * Break up the file into smaller files and save to the directory. keep the entity line
		 * on all the files
		 */
		
		boolean entityDone = false;
		boolean fileDone = false;
		boolean reachedSize = false;
		int outputBlockCount = 0;
		
		try (
				FileInputStream fis = new FileInputStream(sourceFile);
				FileChannel inputChannel = fis.getChannel()
		) {
			// skip the header line if present
			ByteBuffer inputBuffer = ByteBuffer.allocate(HEADER_START_BYTES1.length);
			// The first 7 bytes decide whether there is a header line to skip.
			inputChannel.read(inputBuffer);
			inputBuffer.flip();
			byte[] prefix = inputBuffer.array();
			
			// we found a header. skip until the first new line
			if (Arrays.equals(prefix, HEADER_START_BYTES1) || Arrays.equals(prefix, HEADER_START_BYTES2)) {
				inputBuffer.clear();
				inputBuffer = ByteBuffer.allocate(1);
				
				// skip till after the newline
				do {					
					inputBuffer.clear();
					inputChannel.read(inputBuffer);
					inputBuffer.flip();					
				} while (inputBuffer.get() != 0x0A);
			} else {
				inputChannel.position(0);
			}
				
			inputBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
			inputChannel.read(inputBuffer);
			inputBuffer.flip();
			
			byte[] peekBytes = new byte[FOOTER_START_BYTES.length];
			inputBuffer.get(peekBytes);	
			
			String[] typeAndName = new String[2];
			
			// A file that holds only the footer after the header produces no split files.
			if (Arrays.equals(peekBytes, FOOTER_START_BYTES)) {
				// this is the end of file
				return;
			}
			inputBuffer.position(inputBuffer.position() - FOOTER_START_BYTES.length);
			
			byte currentByte = -1;
			ByteBuffer outputBuffer = null;
			ByteBuffer entityPrefix = null;
			File splitFile = null;
			int splitIndex = 0;
			
			EntityBasedImportTracker tracker = null;
			do {
				// copy over a file
				// close the file
				// check if there are more entries, if yes, create a new directory and round the loop, if not, break out of the loop
				
				outputBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
				
				// refill buffer if necessary
				if (inputBuffer.remaining() < ENTITY_LINE_LENGTH) { // entity line + potential new line
					// pull in more data
					inputBuffer.compact();
					inputChannel.read(inputBuffer);
					inputBuffer.flip();
				}
				
				// previous file completed, figure out what to send back
				// only if splitFile is not null
				if (splitFile != null) {
					if (tracker.previousAttemptSuccessful(splitFile.getAbsolutePath())) {
						tracker.summarize(splitFile.getAbsolutePath(), _summaryCallBack);		
					} else {
						_fileHandler.fileReady(splitFile.getAbsolutePath());
					}
				}
				
				// This is true on the first pass and after an entity boundary. When only the size
				// limit was hit, the same entity continues in data-1.json, data-2.json and so on,
				// under the same directory and tracker.
				if (!reachedSize || entityDone) {					
					splitIndex = 0;
					entityPrefix  = ByteBuffer.allocate(ENTITY_LINE_LENGTH); // entity line + potential new line
					typeAndName = getEntityTypeAndName(inputBuffer, entityPrefix);
					entityPrefix.flip();
					
					File dir = createDataDirectories(topDir, typeAndName[0].trim(), typeAndName[1].trim());
					
					tracker = new EntityBasedImportTracker(dir.getAbsolutePath());
					_fileHandler.newEntity(typeAndName[1].trim(), typeAndName[0].trim(), tracker);
					
					splitFile = new File(dir, String.format(ENTITY_FILE_NAME_SEQ_FMT, splitIndex++));
				} else {
					// file has reached its limit. continue the same entity in the next file
					splitFile = new File(splitFile.getParentFile(), String.format(ENTITY_FILE_NAME_SEQ_FMT, splitIndex++));
				}
				
				// recreate the file
				Files.deleteIfExists(splitFile.toPath());
				splitFile.createNewFile();
				
				// entry prefix
				outputBuffer.put(entityPrefix);
				entityPrefix.position(0); //reset
				
				try (
						FileOutputStream fileOut = new FileOutputStream(splitFile);
						FileChannel outChannel = fileOut.getChannel()
				) {
					entityDone = false;
					reachedSize = false;
					outputBlockCount = 0;
					do {								
						// One pass adds at most 8 bytes to the output: the current byte plus a
						// 7-byte peek. The buffer is therefore flushed before fewer than 8 bytes
						// remain.
						if ((outputBuffer.remaining() < ENTITY_START_BYTES.length + 1) && (outputBuffer.position() != 0)) { // 1 is for next line char
							// write out the buffer
							outputBuffer.flip();
							outChannel.write(outputBuffer);
							outputBuffer.clear();
							++outputBlockCount;
						}
						
						// The same 8 bytes must be readable from the input before the byte is
						// taken and the peek is made.
						if (inputBuffer.remaining() < ENTITY_START_BYTES.length + 1) { // 1 is for next line char
							// compact and read in more
							inputBuffer.compact();
							inputChannel.read(inputBuffer);
							inputBuffer.flip();
						}
						
						currentByte = inputBuffer.get();											
						if (currentByte == -1) {
							entityDone = true;
							fileDone = true;
						} else  {
							outputBuffer.put(currentByte);
							if (currentByte == 0x0A) { // new line, check for the end
								
								// Size is checked only at a newline, so files always split between
								// lines. The peek here only detects an entity or footer boundary
								// and is rewound, so the next file begins with the following line.
								if (outputBlockCount >= MAX_SIZE_FACTOR) {
									reachedSize = true;
									peekBytes = new byte[ENTITY_START_BYTES.length];
									inputBuffer.get(peekBytes);
									inputBuffer.position(inputBuffer.position() - ENTITY_START_BYTES.length);
									if (Arrays.equals(peekBytes, ENTITY_START_BYTES)) {
										entityDone = true;
									} else if (Arrays.equals(peekBytes, FOOTER_START_BYTES)) {
										entityDone = true;
										fileDone = true;
									}
								} else {
									// we read \n
									// lets check the next set of bytes to know if this is the end of the entity 
									// and that there is a new entity next, or its the end of file
									peekBytes = new byte[ENTITY_START_BYTES.length];
									inputBuffer.get(peekBytes);
									
									if (Arrays.equals(peekBytes, ENTITY_START_BYTES)) {
										// we arrived at the next entity.
										// close up shop and dump what we have
										
										entityDone = true;
										// Rewind so the next pass parses the entity line from its
										// opening brace.
										inputBuffer.position(inputBuffer.position() - ENTITY_START_BYTES.length);
										
									} else if (Arrays.equals(peekBytes, FOOTER_START_BYTES)) {
										// we are at the end of the file
										peekBytes  = null; // just to make sure we get GCed 
										// The footer bytes are not copied to the output.
										entityDone = true;
										fileDone = true;
									} else {
										// not the end, add it to and continue
										outputBuffer.put(peekBytes);
										peekBytes = null; // just to make sure we get GCed
									}								
								}
							}							
						}
						
						if (fileDone || entityDone || reachedSize) {
							outputBuffer.flip();
							outChannel.write(outputBuffer);
							outputBuffer.clear();
						}
					} while (!entityDone && !reachedSize);
				} // end of the output stream. this writes out a single split file
			} while (!fileDone); // we will keep looping over the file till we reach the end 
			// last file completed, figure out what to send back
			if (splitFile != null) {
				if (tracker.previousAttemptSuccessful(splitFile.getAbsolutePath())) {
					tracker.summarize(splitFile.getAbsolutePath(), _summaryCallBack);
				} else {
					_fileHandler.fileReady(splitFile.getAbsolutePath());
				}
			}
		}//end of the source file stream
		
		//after splitting is done, call the done method on the _fileHandler
		_fileHandler.done();
	}
	
	/* HELPERS */
	
	
	/**
	 * gets or creates the top level directory
	 * 
	 * @param sourceFile
	 * @return
	 */
	private File createTopLevelDirectory(File sourceFile) {
		String path = getDefaultTargetDirName(sourceFile);
		
		File targetDir = new File(path);
		
		if (!targetDir.exists() || !targetDir.isDirectory()) {
			// mkdir does not create parents, so the source file's directory must exist. It is
			// retried once after 5 seconds, and then a RuntimeException is thrown.
			if (!targetDir.mkdir()) {
				_logger.debug("target dir could not be created, trying again in 5 seconds");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// awaken
				}

				//try again
				if (!targetDir.mkdir()) {
					//well, we simply cant do anything about it.
					// log it
					_logger.error("Target directory for splitter could not be created. Import File {}", sourceFile);
					throw new RuntimeException("Target directory for file splitter could not be created. File " + sourceFile);
				}
			}
		}
		
		return targetDir;
	}
	
	/**
	 * gets the default target directory name based on the source file name
	 * 
	 * @param sourceFile
	 * @return
	 */
	public static String getDefaultTargetDirName(File sourceFile) {
		//sourcefile e.g. name is importTest1.json. need to know its parent.
		//contruct the source string by placing -split*, e.g. /original/dir/importTest1-split/
		//all files generated will be in this directory		
		
		String fileName = sourceFile.getName();
		// Only the text before the first dot is used, so /data/a.b.json gives /data/a-split/. A
		// file name without a dot throws.
		return String.format(TARGET_DIRECTORY_FMT,
				sourceFile.getParent(),
				File.separator,
				fileName.substring(0, fileName.indexOf(".")),
				File.separator);
	}
	
	/**
	 * creates the right data directory
	 * returns this directory as the json file needs to go here
	 * @param topDir
	 * @param type
	 * @param name
	 * @return
	 */
	protected File createDataDirectories(File topDir, String type, String name){		
		// create directory structure
		File dir = new File(topDir.getPath() + File.separator +
				type+File.separator+
				name);
		Path basePath = topDir.toPath().toAbsolutePath().normalize();
		Path dirPath = dir.toPath().toAbsolutePath().normalize();
		// The normalized comparison rejects names or types such as ".." that would lead outside
		// topDir, and it does so before anything is created. Path.startsWith compares whole path
		// components, not text.
		if (!dirPath.startsWith(basePath)) {
			_logger.error("Directory for splitter is outside of the target directory for name {}, type {}.", name, type);
			throw new RuntimeException("Structural problems with the input file: invalid entity name=" + name + " type=" + type);
		}
		if (!dir.exists() || !dir.isDirectory()) {
			if (!dir.mkdirs()) { // this will create everything in between
				//try again after 5 secs
				_logger.debug("Directory for entity name {}, type {} could not be created, trying again in 5 seconds", name, type);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// awaken
				}
				
				//try again
				if (!dir.mkdirs()) {
					//well, we simply cant do anything about it.
					// log it
					_logger.error("Directory for splitter could not be created for name {}, type {}.", name, type);
					throw new RuntimeException("Directory for file splitter could not be created for name=" + name + " type=" + type);
				} 
			}
		}
		
		return dir;
	}
	
	private String[] getEntityTypeAndName(ByteBuffer readFrom, ByteBuffer writeTo) throws Exception{		
		
		byte[] name = new byte[ENTITY_NAME_LENGTH];
		byte[] type = new byte[ENTITY_TYPE_LENGTH];
		byte[] entityStartBytes = new byte[ENTITY_START_FULL_BYTES.length];
		
		readFrom.get(entityStartBytes);	
		if (!Arrays.equals(entityStartBytes, ENTITY_START_FULL_BYTES)) {
			throw new RuntimeException("Structural problems with the input file");
		}		
		writeTo.put(entityStartBytes);
		
		int count = 0;
		byte byteRead = 0;
		
		// This reads up to the next quote with no escape handling, so the name must not contain a
		// quote character.
		while ((byteRead = readFrom.get()) != '"') {
			writeTo.put(byteRead);
			name[count++] = byteRead;
		}
		
		writeTo.put(byteRead); // for the "
		byte[] typeStartBytes = new byte[TYPE_START_FULL_BYTES.length];
		readFrom.get(typeStartBytes);
		
		if (!Arrays.equals(typeStartBytes, TYPE_START_FULL_BYTES)) {
			throw new RuntimeException("Structural problems with the input file " + new String(typeStartBytes));
		}		
		
		writeTo.put(typeStartBytes);
		
		count = 0;
		while ((byteRead = readFrom.get()) != '"') {
			writeTo.put(byteRead);
			type[count++] = byteRead;
		}
		writeTo.put(byteRead); // for the "
		
		// we are almost at the end of the entity line, we need to position to the \n
		while ((byteRead = readFrom.get()) != 0x0A) {
			writeTo.put(byteRead);
		}
		
		// now position before the \n
		readFrom.position(readFrom.position() - 1);
		
		String[] returnVals = new String[2];
		// Both arrays are 50 bytes and zero-padded, which is why callers trim the results. A name
		// or type must be at most 50 bytes.
		returnVals[0] = new String(type);
		returnVals[1] = new String(name);
		return  returnVals;
	}
	
}
