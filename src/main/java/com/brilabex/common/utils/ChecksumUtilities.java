package com.brilabex.common.utils;

import com.brilabex.logging.LogUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;

public class ChecksumUtilities {

	 public static final String FILE_EXTENSION = ".chk";
	 
	 private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(ChecksumUtilities.class);
	 
	 /**
	  * Read buffer cap, so large files are summed in chunks of at most 2 MB.
	  */
	 private static final int _bufferSize = 2*1024*1024; // 2 MB
	 
	 public static boolean validateExportChecksum(String path) throws IOException{

		 boolean isAllGood = true;
		 // Starts true. Any failed file anywhere in the tree sets it false, and the flag is passed
		 // down the recursion so it is never reset.
		 return validateChecksumForDir(path, isAllGood);
	 }
	 
	 private static boolean validateChecksumForDir(String path, boolean isAllGood) throws IOException{

		 // The path must be an existing readable directory, since File.listFiles returns null
		 // otherwise.
		 File[] files = getFilesList(new File(path));
		 
		 for (File file : files) {
			 
			 if(file.isFile()){
				 
				 // A missing .chk file makes FileInputStream throw FileNotFoundException instead
				 // of returning false.
				 if(validateFileChecksum(file.getAbsolutePath()) == false){
					 isAllGood = false;
					 _logger.error("Checksum validation failed for: " + file.getAbsolutePath());
				 }
			 }else{
				 isAllGood = validateChecksumForDir(file.getAbsolutePath(), isAllGood);
			 }
		 }

		return isAllGood;
	 }
	 
	 private static File[] getFilesList(File dir){

		 // Filter extends FileFilter
			FileFilter twxFileFilter = new FileFilter() {
		    
			    // Accept directories and .twx files
				@Override
			    public boolean accept(File file) {
			      
			        boolean accepted = false;
			 
			        // Only directories and .twx files pass, so .chk files are never summed
			        // themselves.
			        if(file.isDirectory())
			            accepted = true;
			        else if(file.isFile() && file.getName().endsWith(".twx"))
			            accepted = true;
			 
			        return accepted;
			    }
			};
			
		 // Get list of all subdirectories and .twx files in the current directory via filter
			return dir.listFiles(twxFileFilter);
	 }
	 
	 public static long getFileChecksum(String path) throws IOException{
		 // compute the checksum value
		 Checksum checkSum = new Adler32();
		 File sourceFile = new File(path);
		 long fileSize = sourceFile.length ( );
		 // buffer is at most 2 MB and at least one byte, so reads can reach end of file
		 int buffsize = (int) Math.max(1, Math.min(fileSize, _bufferSize));
	 			
		 FileInputStream stream = new FileInputStream( sourceFile );
		 try{
			 FileChannel fc  = stream.getChannel();
			 byte[] byteArray = new byte[buffsize];
			 ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
			 
			 int nRead  = 0;
			 // A read may return 0 bytes. The loop ends only at -1. Clearing resets the position
			 // so each read fills from index 0, matching update(byteArray, 0, nRead).
			 while( ( nRead = fc.read( byteBuffer ) ) != -1 ){
				 checkSum.update( byteArray, 0, nRead );
				 byteBuffer.clear();
			 }
			 fc.close();
			 return checkSum.getValue();
		 }finally{ // close inputstream
			 stream.close();
		 }
	 }
	 
	 public static boolean validateFileChecksum(String filename) throws IOException{
		 
		 boolean isEqual = false;
		 try(InputStream inputStream = new FileInputStream(new File(filename + FILE_EXTENSION))){
			 
			 long currChecksum = getFileChecksum(filename);
			 String currentChecksumText = String.valueOf(currChecksum);
			 byte[] storedChecksumBytes = new byte[currentChecksumText.length()];
			 // The stored value is compared as decimal text, reading as many bytes as the current
			 // value has digits. For example, 12345 reads 5 bytes.
			 inputStream.read(storedChecksumBytes);
			 if(new String(storedChecksumBytes).equals(currentChecksumText)){
				 isEqual = true;
			 }
			 inputStream.close();
		 }
		
		return isEqual;
	 }
	 
	 public static void writeChecksumFile(String filename) throws IOException{
		 
		 // Replaces any existing .chk file with the decimal checksum text.
		 try(Writer writer = new FileWriter(new File(filename + FILE_EXTENSION))){
			 long chk = getFileChecksum(filename);
			 writer.write(String.valueOf(chk));
			 writer.close();
		 }
	 }
	 
	 public static void writeChecksumForDir(String dir) throws IOException{

		 File[] files = getFilesList(new File(dir));
		 
		 // Only entries directly in this directory are processed, unlike validation, which
		 // recurses.
		 for (File file : files) {
			 
			 if(file.isFile()){
				 writeChecksumFile(file.getAbsolutePath());
			 }
		 }
	 }
	 /**
	  * The checksum of a file as decimal text, the form stored in checksum files.
	  */
	 public static String getFileChecksumAsString(String path) throws IOException{
		 return String.valueOf(getFileChecksum(path));
	 }

	 /**
	  * The name of the checksum file for the given file name or prefix (adds the .chk extension).
	  */
	 public static String buildChecksumFilename(String filenamePrefix){
		 return filenamePrefix + FILE_EXTENSION;
	 }

	 /**
	  * Writes a given checksum (decimal text) to the checksum file of the given prefix, replacing
	  * any existing one.
	  * @throws NumberFormatException if the checksum is not a decimal number.
	  */
	 public static void writeChecksumFile(String filenamePrefix, String checksum) throws IOException{
		 long chk = Long.parseLong(checksum.trim());
		 try(Writer writer = new FileWriter(new File(buildChecksumFilename(filenamePrefix)))){
			 writer.write(String.valueOf(chk));
		 }
	 }

	 /**
	  * Reads the checksum stored in a checksum file, as trimmed text.
	  */
	 public static String readChecksumFileAsString(File checksumFile) throws IOException{
		 return new String(java.nio.file.Files.readAllBytes(checksumFile.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
	 }
}
