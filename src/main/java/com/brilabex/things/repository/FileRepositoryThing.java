/*
 * Exposes a directory on disk, one per repository Thing, as platform services for listing,
 * reading, writing, moving, checksumming, archiving and extracting files. Services turn a caller's
 * relative path into a File by calling getRootPath and then SafeFile.getChild, usually after
 * PathUtilities.validatePath. The root, computed from the repository directory and the encoded
 * Thing name, is therefore the state the services share. Listing services build InfoTables row by
 * row from ValueCollections, while file services share helpers such as openFileForWrite and
 * checkFileExists. Archive creation first collects absolute file names and then streams them into
 * a zip or tar.gz; extraction walks archive entries and hands directory handling and name encoding
 * to two small strategy interfaces. An LRU cache keyed by algorithm, modification time and path
 * avoids hashing an unchanged file twice.
 */
package com.brilabex.things.repository;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IRepository;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathComponentEncoder;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.platform.common.utils.LruCache;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationException;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.system.ApplicationContext;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.Exporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Declares the implemented FileSystemServices shape and a FileTransfer event whose data uses the
 * FileTransferJob shape; the service annotations on the methods below give each service its
 * published name and category.
 */
@BrilabexImplementedShapeDefinitions (shapes = {
		@BrilabexImplementedShapeDefinition(name = "FileSystemServices")
})
@BrilabexEventDefinitions(events = {
		@BrilabexEventDefinition(name = "FileTransfer", description = "File transfer notification", dataShape = "FileTransferJob", category="FileTransfer", 
				aspects={
						"auditCategoryKey:audit.AuditCategory.FileTransfer", "auditMessageKey:com.brilabex.things.connected.RemoteThingWithFileTransfer.FileTransfer.Audit"})
})
@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class FileRepositoryThing extends Thing implements IRepository {
	// DIRECTORY_DATASHAPE rows carry name, parentPath and path. FILE_DATASHAPE rows carry name,
	// size, lastModifiedDate, fileType and path, and the WITH_LINKS variant adds downloadLink, as
	// filled in by the listing methods below.
	public static final String DIRECTORY_DATASHAPE = "FileSystemDirectory";
	public static final String FILE_DATASHAPE = "FileSystemFile";
	public static final String FILE_DATASHAPE_WITH_LINKS = "FileSystemFileWithLinks";
	// Charset used to reopen a zip when ZipFile's default name decoding fails; see
	// extractZipArchive.
	public static final String IBM_ENCODING = "IBM437";
	// Read buffer for copying zip entries during extraction; tar extraction uses a 10240-byte
	// buffer and archive creation uses ARCHIVE_BUFFER_SIZE.
	public static final int BUFFER_SIZE = 1024;
	// Held as doubles and handed to the primitive constructors in GetTransferInfo: 1.024E06 is
	// 1,024,000 bytes per block, and the maximum file size is close to but below Long.MAX_VALUE.
	public static final double DEFAULT_TRANSFER_BLOCK_SIZE = 1.024E06;
	public static final double DEFAULT_MAX_FILE_SIZE = 9.223372036854775E18;
	private static final int ARCHIVE_BUFFER_SIZE = 8192;

	// Only APPEND changes behaviour in openFileForWrite; READ and WRITE both open the file for
	// replacement there.
	@BrilabexExtensionApiClass(since={6,6})
	public static enum FileMode {
		READ,
		WRITE,
		APPEND
	}

	// Archive formats handled by createArchive and the extraction methods; each constant carries
	// the lower-case aliases that fromString matches after it strips separators.
	@BrilabexExtensionApiClass(since={7,3})
	public static enum CompressionType {
		ZIP("zip"),
		TARGZ("targz", "tgz");

		private final Set<String> aliases;

		// Copies the varargs into an unmodifiable set, so getArchiveAliases can hand the set out
		// without callers being able to change it.
		private CompressionType(String... archiveAliases) {
			Set<String> aliases = new HashSet<String>();
			for (String alias : archiveAliases) {
				aliases.add(alias);
			}
			this.aliases = Collections.unmodifiableSet(aliases);
		}

		final Set<String> getArchiveAliases() {
			return this.aliases;
		}

		// Normalises the name by removing '.', '-' and '_', then matches it against each
		// constant's name ignoring case or against its aliases exactly. For example, 'tar.gz' and
		// 'tar_gz' both become 'targz' and match TARGZ, and 'ZIP' matches ZIP by name. Alias
		// matching is case-sensitive, so 'TGZ' finds no match while 'tgz' does.
		public static final CompressionType fromString(String compressionType) throws Exception {
			CompressionType result = null;
			if (compressionType != null) {
				String type = compressionType.replace(".", "");
				type = type.replace("-", "");
				type = type.replace("_", "");
				for (CompressionType compType : CompressionType.values()) {
					if (compType.name().equalsIgnoreCase(type) || compType.getArchiveAliases().contains(type)) {
						result = compType;
						break;
					}
				}
			}
			// Null input and unknown names both end here; the message lists every constant through
			// EnumSet's toString, giving [ZIP, TARGZ].
			if (result == null) {
				EnumSet<CompressionType> types = EnumSet.allOf(CompressionType.class);
				throw new IllegalArgumentException("Specified compressionType '" + compressionType + "' not supported, valid types are " + types);
			}
			return result;
		}
	}

	// Shared by all checksum calls on this Thing. Keys embed the file's modification time, so a
	// changed file maps to a new key rather than needing invalidation; old keys are left for the
	// LRU to evict.
	private LruCache<String, String> _checksumCache = new LruCache<String, String>(100, 1000, 1);

	// Export listing errors; getExportListing and its helpers raise all of them with
	// STATUS_ACCEPTED.
	protected static final String ERR_101 = "Invalid path. Given path does not exist";

	protected static final String ERR_103 = "Invalid file type. Given path points to a file with unsupported content type";

	protected static final String ERR_104 = "Invalid path. Given path points to a file. Specify path to a directory for data import";

	protected static final String ERR_106 = "Invalid path. There are invalid directories in the given path directory";


	protected static final String ERR_107 = "Invalid path. No valid import directory found in the given path directory";


	protected static final String ERR_108 = "Invalid path. No valid import file found in the given path directory";


	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetDirectoryStructure", description = "Get directory structure",
			category = "Directories")
	@BrilabexServiceResult(name = "result", description = "Directory Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.DIRECTORY_DATASHAPE })
	public InfoTable GetDirectoryStructure() throws Exception {
		// get the starting directory
		File startingDirectory = new SafeFile(getRootPath());
		// A missing root is created on demand, so a new repository lists as just '/'; mkdir
		// creates only the last path level.
		if (!startingDirectory.exists()) {
			startingDirectory.mkdir();
		}

		// create an infotable and add the root dir
		ValueCollection values = new ValueCollection();
		// The root row is added by hand because getDirectoryListing adds rows only for the
		// subdirectories of the directory it is given.
		values.put("name", new StringPrimitive("/"));
		values.put("parentPath", new StringPrimitive(""));
		values.put("path", new StringPrimitive("/"));
		InfoTable it = InfoTableInstanceFactory
				.createInfoTableFromDataShape(FileRepositoryThing.DIRECTORY_DATASHAPE);
		// Depth -1 is decremented on each recursion and never reaches 0, so the whole tree is
		// walked. Rows come out parent before children: for example '/', then '/a' with parentPath
		// '/', then '/a/b' with parentPath '/a'.
		it.addRow(values);

		// start getting the sub directories for that dir

		getDirectoryListing(startingDirectory, "/", null, it, -1);

		// return the info table
		return it;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetTransferInfo", description = "Get file transfer info", isPrivate=true,
			category = "Transfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:GetTransferInfoResult" })
	public InfoTable GetTransferInfo() throws Exception {
		// The result shape is built inline with two fields instead of coming from a named data
		// shape, so the keys put into values below must match these field names.
		InfoTable it = new InfoTable();		
		it.getDataShape().addFieldDefinition(new FieldDefinition("blockSize",BaseTypes.INTEGER));
		it.getDataShape().addFieldDefinition(new FieldDefinition("maxFileSize",BaseTypes.LONG));

		
		ValueCollection values = new ValueCollection();
		// With the constants above this reports a blockSize of 1,024,000 and a maxFileSize close
		// to Long.MAX_VALUE.
		values.put("blockSize", new IntegerPrimitive(DEFAULT_TRANSFER_BLOCK_SIZE));
		values.put("maxFileSize", new LongPrimitive(DEFAULT_MAX_FILE_SIZE));
		it.addRow(values);
		return it;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetFileInfo", description = "Get file info", category = "Files")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.FILE_DATASHAPE })
	public InfoTable GetFileInfo(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path
			)
					throws Exception {
		// validate the path
		PathUtilities.validatePath(path);
		
		// The path is resolved under the repository root, and checkFileExists turns a missing
		// target into STATUS_NOT_FOUND before any metadata is read.
		SafeFile rootDir = new SafeFile(getRootPath());

		File file = rootDir.getChild(path);
		checkFileExists(file);

		// create an infotable and add the files
		InfoTable it = InfoTableInstanceFactory
				.createInfoTableFromDataShape(FILE_DATASHAPE);

		// getFileInfoForFile has already set path from URI relativisation. It is replaced with the
		// caller's own path, forced to start with '/', so a request for 'a/b.txt' is reported as
		// '/a/b.txt'.
		ValueCollection values = getFileInfoForFile(rootDir, file, false);
		if(!path.startsWith("/")) { path = "/" + path; }
		values.put("path", new StringPrimitive(path));

		it.addRow(values);


		// return the info table
		return it;
	}


	/**
	 * Get the MD5 checksum of the specified file.
	 * 
	 * @param path. File relative path.
	 * @return MD5 checksum as a 32 character hex String.
	 * @throws Exception If file does not exist or path is null or empty
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={ 8, 4, 0 })
	public String GetFileChecksum(String path) throws Exception {
		// Delegates with MD5, so the result uses the algorithm-prefixed cache keys of
		// computeChecksum(path, algorithm), not the MD5-only keys of computeChecksum(path).
		return GetFileChecksum(path, "MD5");
	}

	/**
	 * Get the checksum of the specified file using the given algorithm.
	 * 
	 * @param path. File relative path.
	 * @param checksumAlgorithm. Algorithm used to compute the checksum.
	 * @return checksum as a hex String.
	 * @throws Exception If file does not exist or path is null or empty
	 */
	@BrilabexExtensionApiMethod(since={8,4})
	@BrilabexServiceDefinition(name = "GetFileChecksum", description = "Get file checksum", isPrivate=true, category = "Files")
	@BrilabexServiceResult(name = "result", description = "The checksum of the file using the given algorithm", baseType = "STRING")
	public String GetFileChecksum(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "checksumAlgorithm", description = "Cryptographic algorithm to use to compute checksum", baseType = "STRING", aspects="defaultValue:MD5") String checksumAlgorithm
			)			
					throws Exception{
		// Not synchronized itself; the lock is taken inside computeChecksum.
		return computeChecksum(path, checksumAlgorithm);
	}

	/**
	 * Lists the supported algorithms for computing file checksums. 
	 * The InfoTable returned has one column, checksumAlgorithm, and one row for each checksum algorithm supported by this Thing.
	 * 
	 * @return InfoTable with info about supported checksum algorithms.
	 * @throws Exception In case of errors.
	 */
	@BrilabexExtensionApiMethod(since={8,4})
	@BrilabexServiceDefinition(name = "GetSupportedFileChecksumAlgorithms", description = "Gets file checksum algorithms that this Thing supports", isPrivate=true, category = "Files")
	@BrilabexServiceResult(name = "result", description = "The checksum of the file using the given algorithm", baseType = "INFOTABLE", aspects = { "dataShape:ChecksumAlgorithmList" })
	public InfoTable GetSupportedFileChecksumAlgorithms() throws Exception {
		// The rows name the three algorithms that computeChecksum(path, algorithm) accepts, so
		// adding an algorithm means changing both places.
		InfoTable supportedAlgorithms = InfoTableInstanceFactory.createInfoTableFromDataShape("ChecksumAlgorithmList");

		ValueCollection sha512Row = new ValueCollection();
		sha512Row.put("checksumAlgorithm", new StringPrimitive("SHA512"));
		supportedAlgorithms.addRow(sha512Row);

		ValueCollection sha256Row = new ValueCollection();
		sha256Row.put("checksumAlgorithm", new StringPrimitive("SHA256"));
		supportedAlgorithms.addRow(sha256Row);

		ValueCollection md5Row = new ValueCollection();
		md5Row.put("checksumAlgorithm", new StringPrimitive("MD5"));
		supportedAlgorithms.addRow(md5Row);

		return supportedAlgorithms;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetFileListing", description = "Get file system listing", category = "Files")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.FILE_DATASHAPE })
	public InfoTable GetFileListing(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
					throws Exception {
		// get the directory
		File startingDirectory = new SafeFile(getRootPath());
		// The root is created here rather than in getFileListing, so GetFileListingWithLinks
		// repeats the same step.
		if (!startingDirectory.exists()) {
			startingDirectory.mkdir();
		}

		// return the info table
		return getFileListing(path, nameMask, false);
	}

	// Same listing as GetFileListing, published under the Transfers category: it creates the root
	// and returns a non-recursive listing of files only.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "ListFiles", description = "Get file system listing", category = "Transfers")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.FILE_DATASHAPE })
	public InfoTable ListFiles(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
					throws Exception {
		// return the info table
		return GetFileListing(path,nameMask);

	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "ListDirectories", description = "Get list of directories", category = "Transfers")
	@BrilabexServiceResult(name = "result", description = "Directory Results", baseType = "INFOTABLE", aspects = {"dataShape:" + FileRepositoryThing.DIRECTORY_DATASHAPE })
	public InfoTable ListDirectories(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
					throws Exception {
		// The path is validated before the root is created, so an invalid path fails without
		// touching the disk.
		PathUtilities.validatePath(path);

		File repoStartDirectory = new SafeFile(getRootPath());
		if (!repoStartDirectory.exists()) {
			// A failed mkdir is only logged; validateDirectory below then reports the missing
			// directory.
			if (!repoStartDirectory.mkdir()) {
				_logger.warn("Root directory could not created for [{}]", repoStartDirectory.getName());
			}
		}

		// Depth 1 in getDirectoryListing lists only the immediate subdirectories. parentPath is
		// the path exactly as the caller gave it, so a request for 'docs' yields rows such as
		// 'docs/x'.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(DIRECTORY_DATASHAPE);
		File startingDirectory = new SafeFile(getRootPath()).getChild(path);
		// validateDirectory's generic messages are rethrown with the caller's path, so the error
		// names the directory that was asked for.
		try {
			validateDirectory(startingDirectory);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Directory does not exist: " + path);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Not a directory or directory cannot be read: " + path);
		}
		// process the directories
		getDirectoryListing(startingDirectory, path, nameMask, it, 1);

		// return the info table
		return it;
	}

	
	/**
	 * Browses a file system at the given path and returns the list of files and directories.
	 * The returned list will not be recursive.
	 * Sub directories are not scanned for more files.
	 * If path given is null or an empty string, then the root directory of the file repository is used.
	 * Path specified is relative to the file repository root.
	 * 
	 * @param path Path in the file system to scan.
	 * @return InfoTable containing the list files and directories in the given directory.
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "BrowseFileSystem", description = "Browse file system for directories and files", category = "Files")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.FILE_DATASHAPE })
	public InfoTable BrowseFileSystem(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
					throws Exception {
		File fileDirectory = null;

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(FileRepositoryThing.FILE_DATASHAPE);
		File rootDirectory = new SafeFile(getRootPath());
		// The absolute root string fixes how many leading characters are cut from each entry's
		// path below. Replacing '\\' with '/' keeps the length unchanged, so the same offset still
		// applies after the replacement.
		String rootPath = rootDirectory.getAbsolutePath();
		int rootPathLen = rootPath.length();	//used later
		// Null or empty means the root itself and skips validatePath; any other path is validated
		// before it is resolved.
		if (StringUtilities.isNullOrEmpty(path)) {
			fileDirectory = new SafeFile(rootPath);
		}
		else
		{
			PathUtilities.validatePath(path); // will throw Exception if not valid
			fileDirectory = new SafeFile(rootPath).getChild(path);
		}

		// A missing directory yields an empty table rather than an error. A path that is a plain
		// file does the same, because listFiles returns null for it.
		if (fileDirectory.exists()) {
			File[] filesAndDirs = fileDirectory.listFiles();
			if (filesAndDirs != null) {
				List<File> fileList = Arrays.asList(filesAndDirs);
				for (File file : fileList) {
					ValueCollection values = new ValueCollection();

					// define these here and reinitialize if directory
					long fileLength = 0L;
					// Directories report size 0 and their own path, while files report their
					// length and the directory that holds them. For root /r, the file /r/a/b.txt
					// gets path '/a', and so does the directory /r/a.
					String fileType = "F";
					String filePath = file.getAbsolutePath();
					if (file.isDirectory()) {
						fileType = "D";
					}
					else
					{
						fileLength = file.length();
						filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));
					}
					values.put("name", new StringPrimitive(file.getName()));
					values.put("lastModifiedDate",
							new DatetimePrimitive(Long.valueOf(file.lastModified())));
					values.put("size", new NumberPrimitive(Long.valueOf(fileLength)));
					filePath = filePath.replace('\\', '/');
					// need to make path relative to repository starting directory not absolute
					filePath = filePath.substring(rootPathLen);
					// An entry directly under the root cuts down to an empty string, which is
					// reported as '/'.
					if (filePath.length() < 1)
					{
						filePath = "/";
					}
					values.put("path", new StringPrimitive(filePath));
					
					//fileType D=Directory, F=File
					values.put("fileType", new StringPrimitive(fileType));
					it.addRow(values);
				}
			}
		}
		// return the info table
		return it;
	}

	/**
	 * Browses a file system at the given path and returns the list of files and directories.
	 * The returned list will not be recursive.
	 * If path given is null or an empty string, then the root directory of the file repository is used.
	 * Path specified is relative to the file repository root.
	 * 
	 * @param path Path in the file system to scan.
	 * @return InfoTable containing the list files and directories in the given directory.
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories on the Edge Thing", category = "Transfers")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.FILE_DATASHAPE })
	public InfoTable BrowseDirectory(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
					throws Exception {
		
		// Returns the same result as BrowseFileSystem, published under the Transfers category.
		return BrowseFileSystem(path);	

	}






	// Same as GetFileListing, except that each row also gets the downloadLink built in
	// getFileInfoForFile.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetFileListingWithLinks", description = "Get file system listing with download links", category = "Files")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:" + FileRepositoryThing.FILE_DATASHAPE_WITH_LINKS })
	public InfoTable GetFileListingWithLinks(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
					throws Exception {
		// get the starting directory
		File startingDirectory = new SafeFile(getRootPath());
		if (!startingDirectory.exists()) {
			startingDirectory.mkdir();
		}

		// return the info table
		return getFileListing(path, nameMask, true);
	}

	private InfoTable getFileListing(
			String path,
			String nameMask,
			boolean withLinks)
					throws Exception {

		// A null path lists the repository root.
		if (path == null) path = "";
		InfoTable it;
		if (withLinks) {
			it = InfoTableInstanceFactory
					.createInfoTableFromDataShape(FileRepositoryThing.FILE_DATASHAPE_WITH_LINKS);

		} else {
			it = InfoTableInstanceFactory
					.createInfoTableFromDataShape(FILE_DATASHAPE);

		}

		// create the name mask filter
		LikeFilter nameFilter = null;
		// The mask is escaped before it reaches LikeFilter. resolveFields binds the filter's
		// 'name' column to this table's shape, so evaluateFilter can read rows built for the same
		// shape.
		if (StringUtilities.isNonEmpty(nameMask)) {
			nameMask = StringUtilities.escapeSpecialCharactersForGetFileListing(nameMask);
			nameFilter = new LikeFilter("name", nameMask, true, true, false);
			nameFilter.resolveFields(it.getDataShape());
		}

		// Any '..' substring is rejected, including one inside a file name such as 'v1..2'.
		if(path.indexOf("..") >= 0) {
			throw new Exception("No Relative Paths Are permitted");
		}

		SafeFile rootDir = new SafeFile(getRootPath());

		File fileDirectory = rootDir.getChild(path);
		// make sure the directory is valid
		try {
			validateDirectory(fileDirectory);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Directory does not exist: " + path);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Not a directory or directory cannot be read: " + path);
		}



		// process the directories
		File[] filesAndDirs = fileDirectory.listFiles();
		if (filesAndDirs != null) {
			List<File> filesDirs = Arrays.asList(filesAndDirs);
			for (File file : filesDirs) {
				// Only regular files become rows; subdirectories are skipped and are not descended
				// into.
				if (!file.isFile()) continue;
				ValueCollection values = getFileInfoForFile(rootDir, file, withLinks);

				// apply name mask
				if (nameFilter == null || nameFilter.evaluateFilter(values)) {
					// Each row is built before it is tested, because the filter reads the 'name'
					// value from the same ValueCollection that would be added.
					it.addRow(values);
				}
			}
		}

		// return the info table
		return it;

	}

	// Builds one row for a file or directory, taking the path from URI relativisation: with root
	// /r and file /r/a/b.txt the relative path is 'a/b.txt', which is prefixed to '/a/b.txt'. An
	// entry that is neither a file nor a directory, such as a missing path, gets no fileType
	// value.
	protected ValueCollection getFileInfoForFile(File rootDir, File file, boolean withLinks) throws Exception {
		ValueCollection values = new ValueCollection();

		values.put("name", new StringPrimitive(file.getName()));
		values.put("size", new NumberPrimitive(Long.valueOf(file.length())));
		values.put("lastModifiedDate",
				new DatetimePrimitive(Long.valueOf(file.lastModified())));
		if(file.isFile())
			values.put("fileType", new StringPrimitive("F"));
		if(file.isDirectory())
			values.put("fileType", new StringPrimitive("D"));

		//Find full path and make it relative to FileRepositoryThing root dir
		String fullPath = rootDir.toURI().relativize(file.toURI()).getPath();
		if(!fullPath.startsWith("/")) { fullPath = "/" + fullPath; }
		values.put("path", new StringPrimitive(fullPath));

		if (withLinks) {
			// The multi-argument URI constructor quotes characters that are not allowed in a path,
			// so 'my file.txt' appears as 'my%20file.txt' in the link while the path column keeps
			// the raw name.
			String resource = "/Brilabex/FileRepositories/" + getName() + fullPath;
			URI uri = new URI(null,null,null,-1,resource,null,null);
			values.put("downloadLink", new StringPrimitive(uri.toString()));
		}
		return values;
	}


	// Nothing to do for a file repository
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "StartFileTransfer", description = "Begin a file transfer to or from this repository", isPrivate = true,
			category = "Transfers")
	public void StartFileTransfer(
			@BrilabexServiceParameter(name = "tid", description = "Transfer Id", baseType = "STRING") String tid,
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "mode", description = "Indicates if the file will be open in 'read' or 'write' mode", baseType = "STRING") String mode)
					throws Exception {


	}

	// Nothing to do for a file repository
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CompleteFileTransfer", description = "Successfully complete a file transfer", isPrivate = true,
			category = "Transfers")
	public void CompleteFileTransfer(@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = {"dataShape:FileTransferJob"}) InfoTable job)
			throws Exception {


	}

	// Nothing to do for a file repository
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CancelFileTransfer", description = "Cancel a file transfer to or from this repository", isPrivate = true,
			category = "Transfers")
	public void CancelFileTransfer(@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = {"dataShape:FileTransferJob"}) InfoTable job)
			throws Exception {


	}

	// Synchronized wrapper around createBinaryFile. CreateTextFile calls it while already holding
	// the same monitor, which Java allows because the monitor is re-entrant.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CreateBinaryFile", description = "Create a binary file", isPrivate = true,
			category = "Files")
	public synchronized void CreateBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data,
			@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean overwrite)
					throws Exception {
		createBinaryFile(path, data, overwrite);
	}

	// Unlike the service wrapper, this method is not synchronized. With overwrite false, an
	// existing file fails with STATUS_NOT_ACCEPTABLE before the data check runs. overwrite must
	// not be null, because it is unboxed.
	public void createBinaryFile(
			String path,
			byte[] data,
			Boolean overwrite) throws Exception {
		PathUtilities.validatePath(path);

		if (!overwrite) {
			checkFileAlreadyExists(new SafeFile(getRootPath()).getChild(path));
		}
		if (data == null) {
			throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);
		}

		FileOutputStream fos = null;
		try {
			// WRITE mode makes openFileForWrite create any missing parent directories and delete
			// an existing file. Any failure while opening or writing is replaced by a generic
			// message naming the path, and the stream is closed in finally with close errors
			// ignored.
			fos = openFileForWrite(path, FileMode.WRITE);

			fos.write(data);					
		} catch (Exception ex) {
			throw new Exception("Unable to Create File [" + path + "]");
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Exception ignore) { }
			}
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CreateTextFile", description = "Create a text file", category = "Files")
	public synchronized void CreateTextFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "STRING") String data,
			@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean overwrite)
					throws Exception {
		// String.getBytes() uses the platform default charset, so the same text can produce
		// different bytes on hosts whose defaults differ.
		CreateBinaryFile(path, data.getBytes(), overwrite);			

	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "ReadFromBinaryFile", description = "Read from a binary file", isPrivate = true, 
			category = "Files")
	@BrilabexServiceResult(name = "result", description = "File Read Results", baseType = "INFOTABLE", aspects = { "dataShape:ReadFromBinaryFileResult" })
	public synchronized InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "count", description = "Number of bytes to read", baseType = "INTEGER") Integer count)
					throws Exception {

		// count and offset are checked before the path, so bad numbers fail with
		// STATUS_NOT_ACCEPTABLE even for a missing file. A count of 0 is allowed and returns empty
		// data.
		if (count == null || count < 0) {
			throw new InvalidRequestException("Invalid count specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		if (offset == null || offset < 0) {
			throw new InvalidRequestException("Invalid offset specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);		
		}

		PathUtilities.validatePath(path);
		checkFileExists(new SafeFile(getRootPath()).getChild(path));


		RandomAccessFile fis = null;
		InfoTable it = new InfoTable();		


		it.getDataShape().addFieldDefinition(new FieldDefinition("eof", BaseTypes.BOOLEAN));
		it.getDataShape().addFieldDefinition(new FieldDefinition("data", BaseTypes.BLOB));
		// The result shape is built inline with eof, data and count columns, matching the keys put
		// into values below.
		it.getDataShape().addFieldDefinition(new FieldDefinition("count", BaseTypes.INTEGER));


		try {
			File file = new SafeFile(getRootPath()).getChild(path);
			fis = new RandomAccessFile(file,"r");
			fis.seek(offset.longValue());
			// The buffer is allocated at the requested size up front, so count sets how much
			// memory each call uses.
			byte[] bytes = new byte[count];
			// A single read can return fewer bytes than asked for near the end of the file. At or
			// past the end it returns -1; the copy below then fails, and the caller sees the
			// generic read error.
			int readBytes = fis.read(bytes, 0, bytes.length);
			
			// A short read trims the array, so data holds only the bytes actually read, while
			// count reports that number.
			if(readBytes != count) {
				byte[] oldBytes = bytes;
				bytes = Arrays.copyOf(oldBytes,readBytes);
			}
			
			// eof is judged from the requested range, not from the bytes read. For a 250-byte
			// file, offset 0 with count 100 gives false, while offset 200 with count 100 reads 50
			// bytes and gives true.
			boolean eof = (offset.longValue() + count.longValue() >= file.length());
			
			ValueCollection values = new ValueCollection();
			values.put("count", new IntegerPrimitive(readBytes));
			values.put("eof", new BooleanPrimitive(eof));
			values.put("data", new BlobPrimitive(bytes));

			it.addRow(values);
		} catch (Exception ex) {
			throw new Exception("Unable to read from file [" + path + "]");
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception ignore) { }
			}
		}

		return it;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "AppendToBinaryFile", description = "Append to a binary file", isPrivate = true, 
			category = "Files")
	public synchronized void AppendToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data)
					throws Exception {

		// The file must already exist, because appending never creates one, unlike
		// createBinaryFile.
		PathUtilities.validatePath(path);
		checkFileExists(new SafeFile(getRootPath()).getChild(path));
		if (data == null) {
			throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);
		}

		FileOutputStream fos = null;
		try {
			// APPEND mode keeps the existing contents and opens the stream at the end of the file.
			fos = openFileForWrite(path, FileMode.APPEND);								


			fos.write(data);					
		} catch (Exception ex) {
			throw new Exception("Unable to append to file [" + path + "]");
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Exception ignore) { }
			}
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "WriteToBinaryFile", description = "Write to a binary file", isPrivate = true, 
			category = "Files")
	public synchronized void WriteToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data)
					throws Exception {
		// Existence is checked before the offset and the data, so a missing file reports
		// STATUS_NOT_FOUND first.
		PathUtilities.validatePath(path);
		checkFileExists(new SafeFile(getRootPath()).getChild(path));
		if (offset == null || offset < 0) {
			throw new InvalidRequestException("Invalid offset specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if (data == null) {
			throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);
		}

		RandomAccessFile fos = null;
		try {
			File file = new SafeFile(getRootPath()).getChild(path);
			// Mode 'rw' writes in place without truncating: bytes after offset plus data.length
			// keep their old values, and an offset past the end extends the file.
			fos = new RandomAccessFile(file,"rw");
			fos.seek(offset.longValue());
			fos.write(data);					
		} catch (Exception ex) {
			throw new Exception("Unable to Write To Binary File [" + path + "]");
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (Exception ignore) { }
			}
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "WriteToTextFile", description = "Write to a text file", category = "Files")
	public synchronized void WriteToTextFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "STRING") String data)
					throws Exception {
		// The text is converted with the platform default charset, and offset stays a byte offset,
		// so multi-byte characters shift the positions that follow.
		WriteToBinaryFile(path, offset, data.getBytes());
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "AppendToTextFile", description = "Append to a text file", category = "Files")
	public synchronized void AppendToTextFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "STRING") String data)
					throws Exception {
		// Uses the same default-charset conversion as CreateTextFile.
		AppendToBinaryFile(path, data.getBytes());
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "RenameFile", description = "Rename a file", category = "Files")
	public synchronized void RenameFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "name", description = "New file name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean overwrite)
					throws Exception {
		// name is validated as a path too, and it is resolved relative to the source's directory.
		PathUtilities.validatePath(path);
		PathUtilities.validatePath(name);


		File file = new SafeFile(getRootPath()).getChild(path);
		checkFileExists(file);
		String filePath = "";
		// The directory part is split on File.separator, so only that character counts as a
		// boundary. With no separator the directory is '', which becomes '/', and the file is
		// renamed into the repository root. With a '/' separator, renaming 'a/b.txt' to 'c.txt'
		// gives 'a/c.txt'.
		if(path.lastIndexOf(File.separator) >= 0) {
			filePath = path.substring(0,path.lastIndexOf(File.separator));
		}
		if(!filePath.endsWith("/")) {
			filePath += "/";
		}
		File newFile = new SafeFile(getRootPath()).getChild(filePath).getChild(name);
		if (file.isFile()) {
			// Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException for an
			// existing target, and that is reported as STATUS_FORBIDDEN.
			CopyOption[] options = overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING } : new CopyOption[] { };
			try {
				Files.move(file.toPath(), newFile.toPath(), options);
			} catch (FileAlreadyExistsException exc) {
				throw new InvalidRequestException("File [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		} else {
			// A directory cannot be renamed through this service.
			throw new Exception("A valid file name was not specified");
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "MoveFile", description = "Move a file", category = "Files")
	public synchronized void MoveFile(
			@BrilabexServiceParameter(name = "sourcePath", description = "Path of file to move", baseType = "STRING") String sourcePath,
			@BrilabexServiceParameter(name = "targetPath", description = "Path of target file", baseType = "STRING") String targetPath,
			@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects={"defaultValue:false"}) Boolean overwrite)
					throws Exception {

		// Only an explicit false triggers the existence check; for null or true, moveFile later
		// deletes any existing target. Moving a file onto itself skips the check, and moveFile
		// then treats the call as a no-op.
		if (Boolean.FALSE.equals(overwrite)) {
			PathUtilities.validatePath(targetPath);
			File targetFile = new SafeFile(getRootPath()).getChild(targetPath);
			if (!targetFile.equals(new SafeFile(getRootPath()).getChild(sourcePath))) {
				checkFileAlreadyExists(targetFile);
			}
		}
		moveFile(sourcePath, targetPath);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "DeleteFile", description = "Delete a file", category = "Files")
	public synchronized Boolean DeleteFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
					throws Exception {
		PathUtilities.validatePath(path);

		File file = new SafeFile(getRootPath()).getChild(path);
		checkFileExists(file);
		// Returns true even when File.delete fails, because that failure is only logged.
		if (file.isFile()) {
			boolean deleted = file.delete();
			if (!deleted) {
				_logger.warn("Could not delete Repository file [{}]", file.getAbsoluteFile());
			}
		} else {
			throw new Exception("A valid file was not specified");
		}

		return true;
	}

	// Joins parent and name with '/', so an empty parent gives '/name'. Errors are rethrown as a
	// plain Exception carrying only the message, so the original type, such as
	// InvalidRequestException, and its status code do not reach the caller.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CreateFolderInParent", description = "Create a folder in a specific location", category = "Directories")
	public Boolean CreateFolderInParent(
			@BrilabexServiceParameter(name = "parentFolderPath", description = "Parent folder full path", baseType = "STRING") String parentFolderPath,
			@BrilabexServiceParameter(name = "folderName", description = "New Folder to be created", baseType = "STRING") String folderName
			)
					throws Exception {
		try {
			return internalCreateFolder(parentFolderPath + "/" + folderName);
		} catch (Exception exc) {
			throw new Exception(exc.getMessage());
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CreateFolder", description = "Create a folder", category = "Directories")
	public Boolean CreateFolder(
			@BrilabexServiceParameter(name = "path", description = "Folder path", baseType = "STRING") String path)
					throws Exception {
		try {
			return internalCreateFolder(path);
		} catch (Exception exc) {
			throw new Exception(exc.getMessage());
		}
	}

	// An existing file or folder at the path fails with STATUS_NOT_ACCEPTABLE. Otherwise mkdirs
	// creates every missing level and its result is returned, so false means the folder was not
	// created.
	private Boolean internalCreateFolder(String path) throws Exception {
		boolean success = false;
		PathUtilities.validatePath(path);

		File file = new SafeFile(getRootPath()).getChild(path);
		checkFileAlreadyExists(file);

		success = file.mkdirs(); //throws SecurityException
		return success;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "DeleteFolder", description = "Delete a folder", category = "Directories")
	public Boolean DeleteFolder(
			@BrilabexServiceParameter(name = "path", description = "Folder path", baseType = "STRING") String path)
					throws Exception {
		PathUtilities.validatePath(path);

		File file = new SafeFile(getRootPath()).getChild(path); //throws IOException, ValidationException
		checkFileExists(file);
		// The contents are removed first because File.delete removes only empty directories. The
		// returned true shows only that the path was a directory, not whether the final delete
		// succeeded.
		if (file.isDirectory()) {
			deleteFolderContents(file);
			file.delete(); //Throws SecurityException
		} else {
			throw new Exception("A valid folder was not specified");
		}

		return true;
	}

	/**
	 * Recursively delete contents of a directory (not the directory 
	 * itself).
	 * @param file
	 * @throws Exception 
	 */
	private void deleteFolderContents(File file) throws Exception {
		// Depth-first: the recursive call empties each subdirectory before that subdirectory is
		// deleted, because File.delete fails on a directory that is not empty. The directory
		// passed in is left in place, and the results of individual deletes are ignored.
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(int fileCount = 0; fileCount < files.length; fileCount++) {
				if(files[fileCount].isFile()) {
					files[fileCount].delete();
				}else {	
					deleteFolderContents(files[fileCount]);
					files[fileCount].delete();
				}
			}
		}

	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "SaveJSON", description = "Save JSON to a file", category = "Files")
	public Boolean SaveJSON(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "content", description = "JSON content", baseType = "JSON") JSONObject content)
					throws Exception {

		// Unlike CreateTextFile, the Save services create missing parent directories and replace
		// an existing file without an overwrite flag.
		PathUtilities.validatePath(path);
		if (content == null) {
			throw new Exception("No JSON content specified.");
		}

		File file = new SafeFile(getRootPath()).getChild(path);
		File directory = file.getParentFile();
		if(!directory.exists()) {
			directory.mkdirs();
		}
		// FileWriter uses the platform default charset; LoadJSON reads the file back through
		// StringUtilities.readFromFile.
		FileWriter fw = new FileWriter(file);
		JSONUtilities.writeJSON(content,fw);
		fw.flush();
		fw.close();

		return true;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "LoadJSON", description = "Load JSON from a file", category = "Files")
	@BrilabexServiceResult(name = "Content", description = "Content", baseType = "JSON")
	public JSONObject LoadJSON(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
					throws Exception {
		// After the existence check, a path that names a directory is rejected with
		// STATUS_NOT_ACCEPTABLE; LoadXML, LoadText and LoadBinary follow the same order.
		PathUtilities.validatePath(path);


		File file = new SafeFile(getRootPath()).getChild(path);
		checkFileExists(file);
		checkFileIsNotADirectory(file);

		return JSONUtilities.readJSON(StringUtilities.readFromFile(file));
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "SaveXML", description = "Save XML to a file", category = "Files")
	public Boolean SaveXML(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "content", description = "XML content", baseType = "XML") Document content)
					throws Exception {

		PathUtilities.validatePath(path);
		if (content == null) {
			throw new Exception("No XML content specified.");
		}

		File file = new SafeFile(getRootPath()).getChild(path);
		File directory = file.getParentFile();
		if(!directory.exists()) {
			directory.mkdirs();
		}

		// Flush and close run in finally, so the file is closed even if writing out the document
		// fails.
		FileOutputStream fout = new FileOutputStream(file);
		try {
			XMLUtilities.outputXMLDoc(content,fout);
		} finally
		{
			fout.flush();
			fout.close();
		}


		return true;

	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "LoadXML", description = "Load XML from a file", category = "Files")
	@BrilabexServiceResult(name = "Content", description = "Content", baseType = "XML")
	public Document LoadXML(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
					throws Exception {
		PathUtilities.validatePath(path);

		File file = new SafeFile(getRootPath()).getChild(path);
		checkFileExists(file);
		checkFileIsNotADirectory(file);

		FileInputStream fis = new FileInputStream(file);
		Document doc = XMLUtilities.getDocument(fis);
		fis.close();
		return doc;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "SaveText", description = "Save text to a file", category = "Files")
	public Boolean SaveText(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "content", description = "Text content", baseType = "STRING") String content)
					throws Exception {
		PathUtilities.validatePath(path);
		// Null and empty content are both rejected, so this service cannot write an empty text
		// file.
		if (StringUtilities.isNullOrEmpty(content)) {
			throw new Exception("No Text content specified.");
		}
		File file = new SafeFile(getRootPath()).getChild(path);
		File directory = file.getParentFile();
		if(!directory.exists()) {
			directory.mkdirs();
		}
		FileWriter fw = new FileWriter(file);
		fw.write(content);
		fw.flush();
		fw.close();

		return true;

	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "LoadText", description = "Load Text from a file", category = "Files")
	@BrilabexServiceResult(name = "Content", description = "Content", baseType = "STRING")
	public String LoadText(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
					throws Exception {
		PathUtilities.validatePath(path);
		File file = new SafeFile(getRootPath()).getChild(path);

		checkFileExists(file);
		checkFileIsNotADirectory(file);

		return StringUtilities.readFromFile(file);
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "SaveBinary", description = "Save binary data to a file", category = "Files")
	public Boolean SaveBinary(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "content", description = "Binary content", baseType = "BLOB") byte[] content)
					throws Exception {

		PathUtilities.validatePath(path);

		// A zero-length array is rejected like null, so neither SaveBinary nor SaveImage can
		// create an empty file.
		if (content == null || content.length <= 0) {
			throw new Exception("No Binary content specified.");
		}

		File file = new SafeFile(getRootPath()).getChild(path);
		File directory = file.getParentFile();
		if(!directory.exists()) {
			directory.mkdirs();
		}


		// If the parent directories could not be created, the creation of the
		// FileOutputStream below throws a FileNotFoundException whose message
		// holds the full destination path. Replace that interior path with the
		// user-provided path in such a case.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(content);

			return true;
		} catch (FileNotFoundException fnfe) {
			if (fnfe.getMessage() != null) {
				// Replaces interior destination (full) path with user-provided
				// destination (partial) path.
				throw new FileNotFoundException(fnfe.getMessage().replace(file.getAbsolutePath(), path));
			} else {
				throw fnfe;
			}
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "LoadBinary", description = "Load binary content from a file", category = "Files")
	@BrilabexServiceResult(name = "Content", description = "Content", baseType = "BLOB")
	public byte[] LoadBinary(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
					throws Exception {
		PathUtilities.validatePath(path);


		File file = new SafeFile(getRootPath()).getChild(path);
		checkFileExists(file);
		checkFileIsNotADirectory(file);
		FileInputStream fis = new FileInputStream(file);
		// The whole file is read into memory before it is returned.
		byte[] result = StreamUtilities.readStreamToByteArray(fis);
		fis.close();

		return result;

	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "SaveImage", description = "Save image data to a file", category = "Files")
	public Boolean SaveImage(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "content", description = "Binary content", baseType = "IMAGE") byte[] content)
					throws Exception {
		// IMAGE content is stored exactly like binary content.
		return SaveBinary(path,content);
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "LoadImage", description = "Load image content from a file",category = "Files")
	@BrilabexServiceResult(name = "Content", description = "Content", baseType = "IMAGE")
	public byte[] LoadImage(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
					throws Exception {
		return LoadBinary(path);
	}

	// Adds one row for each subdirectory of parent and recurses according to depth. Depth 0 stops,
	// 1 lists one level and 2 lists two levels; a negative depth keeps decreasing and never
	// reaches 0, so it walks the whole tree. Unlike in getFileListing, the name mask reaches
	// LikeFilter unescaped.
	private void getDirectoryListing(
			File parent,
			String parentPath,
			String nameMask,
			InfoTable it,
			int depth)
	{
		File[] filesAndDirs = parent.listFiles();

		// The check comes after listFiles but before any row is added, so depth 0 adds nothing.
		if (depth == 0) {
			return;
		}
		// create the name mask filter
		LikeFilter nameFilter = null;
		if (StringUtilities.isNonEmpty(nameMask)) {
			nameFilter = new LikeFilter("name", nameMask, true, true, false);
			nameFilter.resolveFields(it.getDataShape());
		}


		if (filesAndDirs != null) {
			List<File> filesDirs = Arrays.asList(filesAndDirs);
			for (File file : filesDirs) {
				if (file.isFile()) continue;

				ValueCollection values = new ValueCollection();
				String path = parentPath;

				// Avoids a double slash when parentPath is '/': '/' plus 'a' gives '/a', while
				// '/a' plus 'b' gives '/a/b'.
				if(!parentPath.endsWith("/")) {
					path += "/";
				}
				path += file.getName();
				values.put("name", new StringPrimitive(file.getName()));
				values.put("parentPath", new StringPrimitive(parentPath));
				values.put("path", new StringPrimitive(path));

				// apply name mask; filtered directories are not descended into
				if (nameFilter != null && !nameFilter.evaluateFilter(values)) continue;

				it.addRow(values);
				// Depth 1 stops here. Depth -1, and depth 2 or more, fall through and recurse.
				if (depth >= 0 && depth <= 1) continue;

				// depth is lowered for the child call and restored afterwards, so every sibling
				// recurses with the same depth.
				depth--;
				getDirectoryListing(file, path, nameMask, it, depth);
				depth++;
			}
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "CreateZipArchive", description = "Create a zip file archive within this File Repository.  If specified path does not exist, it will be created inside the File Repository.", category = "Compression")
	@BrilabexServiceResult(name = "result", description = "success or failure of the archive creation", baseType = "BOOLEAN")
	public Boolean CreateZipArchive(
			@BrilabexServiceParameter(name = "newFileName", description = "Name of zip file to be created", baseType = "STRING") String newFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to create the zip file", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "files", description = "Comma separated list of full path names for files in the repository to add to the archive", baseType = "STRING") String files
			) throws Exception {

		// Same check as in createArchive; files is the comma-separated list of repository paths
		// described there.
		if (StringUtilities.isNullOrEmpty(newFileName) || StringUtilities.isNullOrEmpty(path) || StringUtilities.isNullOrEmpty(files)) {
			throw new Exception("files, newFileName and path must be specified");
		}

		return createArchive(newFileName, path, files, CompressionType.ZIP);
	}

	@BrilabexExtensionApiMethod(since={7,3})
	@BrilabexServiceDefinition(name = "CreateArchive", description = "Create an archive/compressed file within this File Repository. If specified path does not exist, it will be created inside the File Repository.", category = "Compression")
	@BrilabexServiceResult(name = "result", description = "success or failure of the archive creation", baseType = "BOOLEAN")
	public Boolean CreateArchive(
			@BrilabexServiceParameter(name = "newFileName", description = "Name of file to be created", baseType = "STRING") String newFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to create the file", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "compressionType", description = "Compression type of archive file (valid types are zip and targz). If not provided, it will default to 'zip'", baseType = "STRING", aspects={"defaultValue:zip"}) String compressionType,
			@BrilabexServiceParameter(name = "files", description = "Comma separated list of full path names for files in the repository to add to the archive", baseType = "STRING") String files
			) throws Exception {

		// A null name defaults to ZIP; an empty or unknown name makes fromString throw
		// IllegalArgumentException.
		CompressionType compType = compressionType == null ? CompressionType.ZIP : CompressionType.fromString(compressionType);
		return createArchive(newFileName, path, files, compType);
	}

	// Checks every listed node for readability before anything is created, then creates the target
	// directory if it is missing; a path that exists as a file is refused. Each node is expanded
	// through generateFileList into absolute file names, so a directory contributes every regular
	// file beneath it.
	private ArrayList<String> createArchiveFileList(String path, String files, String rootPath) throws Exception {

		String[] nodes = StringUtilities.stringToList(files);
		List<String> badFiles = PathUtilities.getFilesNotReadable(rootPath, nodes);

		if (badFiles != null && badFiles.size() != 0) {
			throw new Exception("Some files listed are not readable: " + Arrays.toString(badFiles.toArray()));
		}

		PathUtilities.validatePath(path);

		File archiveRoot = new SafeFile(rootPath).getChild(path);
		if (!archiveRoot.exists()) {
			archiveRoot.mkdirs();
		} else if (!archiveRoot.isDirectory()){
			throw new Exception("Speficied path '" + path + "' exists but not a directory");
		}

		ArrayList<String> fileList = new ArrayList<>();
		for (String node : nodes) {
			// trim drops spaces around each listed name, so a list such as 'a.txt, b.txt' resolves
			// both names.
			generateFileList(new SafeFile(getRootPath()).getChild(node.trim()), fileList);
		}
		return fileList;
	}

	/**
	 * Traverse a directory and get all files,
	 * and add the file into fileList  
	 * @param node file or directory
	 * @param fileList the list of all the file names 
	 */
	private void generateFileList(File node, ArrayList<String> fileList){
		//add file only
		if(node.isFile()){
			// Only regular files are added and directories never become entries themselves, so
			// empty directories do not appear in the archive.
			fileList.add(new String(node.toString()));
		}

		if(node.isDirectory()){
			// Children are visited recursively in list() order. A file named directly and also
			// through its directory is added twice, and ZipOutputStream rejects the second entry
			// with a ZipException.
			String[] subNote = node.list();
			for(String filename : subNote){
				generateFileList(new File(node, filename), fileList);
			}
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "ExtractZipArchive", description = "Extract the contents of a zip file archive within this File Repository.  If specified path does not exist, it will be created.", category = "Compression")
	@BrilabexServiceResult(name = "result", description = "success or failure of the extraction", baseType = "BOOLEAN")
	public Boolean ExtractZipArchive(
			@BrilabexServiceParameter(name = "zipFileName", description = "Full path of zip file within the File Repository", baseType = "STRING") String zipFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to extract the zip file contents to", baseType = "STRING") String path
			) throws Exception {

		// Always treats the archive as ZIP, whatever the file's extension.
		return extractArchive(zipFileName, path, "zip");
	}

	@BrilabexExtensionApiMethod(since={7,3})
	@BrilabexServiceDefinition(name = "ExtractArchive", description = "Extract the contents of an archive within this File Repository.  If specified path does not exist, it will be created.", category = "Compression")
	@BrilabexServiceResult(name = "result", description = "success or failure of the extraction", baseType = "BOOLEAN")
	public Boolean ExtractArchive(
			@BrilabexServiceParameter(name = "archiveFileName", description = "Full path of archive file within the File Repository", baseType = "STRING") String archiveFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to extract the archive file contents to", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "compressionType", description = "Compression type of archive file (valid types are zip and targz). If not provided, it will be derived from newFileName if possible", baseType = "STRING", aspects={"defaultValue:zip"}) String compressionType
			) throws Exception {
		// Only a null compressionType defaults to ZIP; any other value is parsed by fromString.
		return extractArchive(archiveFileName, path, compressionType);
	}

	// Keeps the archive's directory layout: directory entries are created with mkdirs, and entry
	// names pass through an identity encoder unchanged. The output directory is created, if
	// missing, before the archive is opened.
	private boolean extractArchive(String archiveFilePath, String outputPath, String compressionTypeName) throws Exception {
		if (StringUtilities.isNullOrEmpty(archiveFilePath) || StringUtilities.isNullOrEmpty(outputPath)) {
			throw new InvalidRequestException("Archive file name and path must be specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Only outputPath goes through validatePath here; the format-specific method resolves the
		// archive path with getChild.
		PathUtilities.validatePath(outputPath);
		CompressionType compressionType = compressionTypeName == null ? CompressionType.ZIP : CompressionType.fromString(compressionTypeName);
		String rootPath = getRootPath();

		SafeFile outputDirectory = new SafeFile(rootPath).getChild(outputPath);
		if (!outputDirectory.exists()) {
			outputDirectory.mkdirs();
		}

		switch (compressionType) {
		case ZIP:
			extractZipArchive(archiveFilePath, outputDirectory, File::mkdirs, (inputToEncode,archiveName)->inputToEncode);
			break;
		case TARGZ:
			extractTarGZArchive(archiveFilePath, outputDirectory, File::mkdirs, (inputToEncode,archiveName)->inputToEncode);
			break;
		default:
			return false;
		}
		return true;
	}

	// ZipFile(File) decodes entry names as UTF-8. If opening or extracting fails with
	// IllegalArgumentException or ZipException, the archive is reopened with IBM437 and extracted
	// again from the first entry, overwriting whatever the first pass wrote. If the retry also
	// fails, the first exception is rethrown as it was; because it comes from a catch clause, the
	// generic catch below does not wrap it. Any other failure becomes a 'Cannot extract' message
	// naming both files.
	private void extractZipArchive(String archiveFilePath, SafeFile outputDirectory, DirectoryAction directoryAction, Encoder encoder) throws Exception {
		File zipFileToExtract = new SafeFile(getRootPath()).getChild(archiveFilePath);
		try (ZipFile zipFile = new ZipFile(zipFileToExtract)) {
			extractZipFile(zipFile,outputDirectory,directoryAction,encoder);
		}
		catch (IllegalArgumentException | ZipException iae) {
			try (ZipFile zipFile = new ZipFile(zipFileToExtract, Charset.forName(IBM_ENCODING))) {
				extractZipFile(zipFile,outputDirectory,directoryAction,encoder);
			}
			catch (Exception consumedException) {
				throw iae;
			}
		}
		catch (Exception e) {
			throw new Exception("Cannot extract file \"" + zipFileToExtract.getName() + "\" to target directory \"" + outputDirectory.getName() + "\"");
		}
	}

	private void extractZipFile(ZipFile zipFile, SafeFile outputDirectory, DirectoryAction directoryAction, Encoder encoder) throws Exception {
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			// Every entry, directory or not, is passed through the encoder and resolved by
			// getChild under outputDirectory before it is used.
			SafeFile entryFile = outputDirectory.getChild(encoder.encode(zipEntry.getName(), zipFile.getName()));
			if (zipEntry.isDirectory()) {
				directoryAction.act(entryFile);
			} else {
				try (InputStream zipInputStream = zipFile.getInputStream(zipEntry)) {
					// Each entry's stream is closed after copying, and zip copies use BUFFER_SIZE.
					extractArchiveEntry(entryFile, zipInputStream, BUFFER_SIZE);
				}
			}
		}
	}

	// The stream chain runs file, buffer, gzip, tar, and try-with-resources closes the streams in
	// reverse order. Any failure is reported as the same 'Cannot extract' message, and files
	// already written stay in place.
	private void extractTarGZArchive(String archiveFilePath, SafeFile outputDirectory, DirectoryAction directoryAction, Encoder encoder) throws Exception {
		File targzFile = new SafeFile(getRootPath()).getChild(archiveFilePath);
		try (FileInputStream fin = new FileInputStream(targzFile);
				BufferedInputStream in = new BufferedInputStream(fin);
				GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);
				TarArchiveInputStream tarInputStream = new TarArchiveInputStream(gzIn)) {
			TarArchiveEntry tarEntry = null;
			while ((tarEntry = tarInputStream.getNextEntry()) != null) {
				SafeFile entryFile = outputDirectory.getChild(encoder.encode(tarEntry.getName(), targzFile.getName()));
				if (tarEntry.isDirectory()) {
					directoryAction.act(entryFile);
				} else {
					// Reading from the tar stream returns -1 at the end of the current entry, so
					// extractArchiveEntry copies exactly one entry before getNextEntry moves on.
					extractArchiveEntry(entryFile, tarInputStream, 10240);
				}
			}
		} catch (Exception e) {
			throw new Exception("Cannot extract file \"" + targzFile.getName() + "\" to target directory \"" + outputDirectory.getName() + "\"");
		}

	}

	// Parent directories are created first, because an archive may list a file without its
	// directory entry and flat mode ignores directory entries. An existing file at the target is
	// truncated and overwritten.
	private void extractArchiveEntry(SafeFile outputFile, InputStream archiveInputStream, int bufferSize) throws Exception {
		outputFile.getParentFile().mkdirs();
		try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			byte[] buffer = new byte[bufferSize];
			int bytesRead = 0;
			while ((bytesRead = archiveInputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		}
	}


	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name = "FlatExtractArchive", description = "Extract all contents of an archive into the specified path within this File Repository. If the specified path does not exist, it will be created.", category = "Services")
	@BrilabexServiceResult(name = "result", description = "success or failure of the extraction", baseType = "BOOLEAN")
	public Boolean FlatExtractArchive(
			@BrilabexServiceParameter(name = "archiveFileName", description = "Full path of archive file within the File Repository", baseType = "STRING") String archiveFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to extract the archive file contents to", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "compressionType", description = "Compression type of archive file (valid types are zip and targz). If not provided, it will be derived from newFileName if possible", baseType = "STRING", aspects={"defaultValue:zip"}) String compressionType
			) throws Exception {
		return flatExtractArchive(archiveFileName, path, compressionType);

	}

	// Same as extractArchive, except that directory entries are ignored and every entry name
	// passes through encodePathName before getChild, so files land under the names
	// PathComponentEncoder produces.
	private boolean flatExtractArchive(String archiveFilePath, String outputPath, String compressionTypeName) throws Exception {
		if (StringUtilities.isNullOrEmpty(archiveFilePath) || StringUtilities.isNullOrEmpty(outputPath)) {
			throw new InvalidRequestException("Archive file name and path must be specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		PathUtilities.validatePath(outputPath);
		CompressionType compressionType = compressionTypeName == null ? CompressionType.ZIP : CompressionType.fromString(compressionTypeName);
		String rootPath = getRootPath();
		SafeFile outputDirectory = new SafeFile(rootPath).getChild(outputPath);
		if (!outputDirectory.exists()) {
			outputDirectory.mkdirs();
		}

		switch (compressionType) {
		case ZIP:
			extractZipArchive(archiveFilePath, outputDirectory, file->{}, FileRepositoryThing::encodePathName);
			break;
		case TARGZ:
			extractTarGZArchive(archiveFilePath, outputDirectory, file->{}, FileRepositoryThing::encodePathName);
			break;
		default:
			return false;
		}
		return true;
	}

	// Logs at info only when encoding changed the name; the null check guards only the comparison
	// made for logging.
	private static String encodePathName(String unencodedPath, String archiveName) {
		String encodedPath = PathComponentEncoder.encode(unencodedPath, StandardCharsets.UTF_8.toString());
		if (_logger.isInfoEnabled() && unencodedPath != null && !unencodedPath.equals(encodedPath)) {
			_logger.info("Filename [{}] encoded to [{}] during extraction of archive [{}].", unencodedPath, encodedPath, archiveName);
		}
		return encodedPath;
	}

	// Checks run in the order null, existence, type, readability. Only a missing directory raises
	// FileNotFoundException and the others raise IllegalArgumentException, which is how callers
	// map them onto their two messages.
	private static void validateDirectory(File theDirectory) throws FileNotFoundException {
		if (theDirectory == null) {
			throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!theDirectory.exists()) {
			throw new FileNotFoundException("Directory does not exist.");
		}
		if (!theDirectory.isDirectory()) {
			throw new IllegalArgumentException("Not a directory.");
		}
		if (!theDirectory.canRead()) {
			throw new IllegalArgumentException("Directory cannot be read.");
		}
	}

	// Checks existence only, so directories count too; unlike most services, it does not call
	// validatePath first.
	public boolean fileExists(String relativeFilePath) throws ValidationException, IOException {
		boolean exists = false;
		File f = new SafeFile(this.getRootPath()).getChild(relativeFilePath);
		if (f.exists()) {
			exists = true;
		}
		return exists;
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	// get the path in the filesystem associated with this resource
	public String getRootPath() {
		// The root is the repository directory plus the Thing name encoded by
		// PathComponentEncoder, canonicalised so that symbolic links and '.' or '..' segments are
		// resolved. It is recomputed on every call, and checked failures become a
		// RuntimeException, so every caller depends on ApplicationContext being available.
		try {
			SafeFile repositoryParentDirectory = new SafeFile(ApplicationContext.getInstance().getRepositoryDirectory());
			File repositoryRootDirectory = repositoryParentDirectory.getChild(PathComponentEncoder.encode(getName(), "UTF8"));
			return repositoryRootDirectory.getCanonicalPath();
		} catch (ValidationException | IOException e) {
				throw new RuntimeException("Unable to determine file repository root path",e);
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public Long getFileSize(String path) {
		try {
			Long fileSize = 0L;
			File file = new SafeFile(getRootPath()).getChild(path);
			fileSize = file.length();
			return fileSize;
		} catch (ValidationException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the MD5 checksum of the specified file.
	 * 
	 * @param path. File relative path.
	 * @return MD5 checksum as a 32 character hex String.
	 * @throws Exception If file does not exist or path is null or empty
	 */
	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={ 8, 4, 0 })
	public synchronized String computeChecksum(String path) throws Exception{	
		// MD5-only variant. Its key is 'lastModified|path' with no algorithm prefix, so its
		// entries never collide with those of computeChecksum(path, algorithm).
		PathUtilities.validatePath(path);

		String checksum = "";
		File file = new SafeFile(getRootPath()).getChild(path);

		// construct cache key using file modification time
		String cacheKey = file.lastModified() + "|" + file.toString();

		String cacheEntry = _checksumCache.getEntry(cacheKey);
		if (cacheEntry != null) {		
			// file is present in the cache based on path and last update time, return cache entry
			return cacheEntry;
		}

		// lastModified is 0 for a missing file, and FileInputStream then throws
		// FileNotFoundException. A zero timestamp is never cached, so an unknown modification time
		// cannot pin a checksum.
		try(InputStream in = new FileInputStream(file)) {
			checksum = DigestUtils.md5Hex(in);
			if (file.lastModified() != 0) {
				_checksumCache.putEntry(cacheKey, checksum);
			}
		}

		return checksum;

	}

	/**
	 * Computes the checksum of the file referenced at the given path, using the specified algorithm.
	 * The algorithms supported include MD5, SHA512, and SHA256
	 * 
	 * @param path Relative path (using the file repository as the root) to the file for which the checksum is to be computed.
	 * @param checksumAlgorithm The algorithm to use for the checksum.
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(since={8,4})
	public synchronized String computeChecksum(String path, String checksumAlgorithm) throws Exception{	
		// Synchronized on the Thing, so concurrent checksum requests run one at a time.
		PathUtilities.validatePath(path);

		ArgumentValidator.validateNotNullOrEmpty(checksumAlgorithm, "Checksum provided cannot be null or empty");
		// Case is folded before the key is built, so 'md5' and 'MD5' share cache entries; a file
		// at /r/a.txt with modification time 12345 uses the key 'MD5|12345|/r/a.txt'. Only SHA512,
		// SHA256 and MD5, in any case, are accepted, so 'SHA-256' is rejected.
		String checksumAlgorithmUpperCase = checksumAlgorithm.toUpperCase();

		String checksum = "";
		File file = new SafeFile(getRootPath()).getChild(path);

		// construct cache key using algorithm and file modification time
		String cacheKey = checksumAlgorithmUpperCase + "|" + file.lastModified() + "|" + file.toString();

		String cacheEntry = _checksumCache.getEntry(cacheKey);
		if (cacheEntry != null) {		
			// file is present in the cache based on path and last update time, return cache entry
			return cacheEntry;
		}

		try(InputStream in = new FileInputStream(file)) {
			// The stream is opened before the algorithm is checked, so an unsupported algorithm on
			// a missing file reports 'not found' rather than the illegal algorithm.
			if ("SHA512".equalsIgnoreCase(checksumAlgorithmUpperCase)) {
				checksum = DigestUtils.sha512Hex(in);
			}
			else if ("SHA256".equalsIgnoreCase(checksumAlgorithmUpperCase)) {
				checksum = DigestUtils.sha256Hex(in);
			}
			else if ("MD5".equalsIgnoreCase(checksumAlgorithmUpperCase)) {
				checksum = DigestUtils.md5Hex(in);
			}
			else {
				throw new IllegalArgumentException("Checksum provided is not a legal value or is not supported by the platform");
			}

			if (file.lastModified() != 0) {
				_checksumCache.putEntry(cacheKey, checksum);
			}
		} catch ( FileNotFoundException e ) {
			// The message is rebuilt with the caller's relative path instead of the absolute one.
			throw new FileNotFoundException ("File not found at path: " + path);
		}

		return checksum;

	}

	// The caller owns the returned stream and must close it, for example with closeInputStream;
	// the lock is released as soon as the method returns.
	@BrilabexExtensionApiMethod(since={6,6})
	public synchronized FileInputStream openFileForRead(String path) throws Exception {
		PathUtilities.validatePath(path);

		FileInputStream fileStream = null;
		File file = new SafeFile(getRootPath()).getChild(path);
		fileStream = new FileInputStream(file);

		return fileStream;
	}

	// Any mode other than APPEND replaces the file, and an existing file is deleted before the
	// stream opens. When the parent directory is missing, it is created and there is no old file
	// to delete. A failure to create the directories or delete the old file throws with the path.
	@BrilabexExtensionApiMethod(since={6,6})
	public synchronized FileOutputStream openFileForWrite(String path, FileMode mode) throws Exception {
		PathUtilities.validatePath(path);

		FileOutputStream fileStream = null;
		boolean append = (mode == FileMode.APPEND);
		File file = new SafeFile(getRootPath()).getChild(path);
		File directory = file.getParentFile();
		if(!directory.exists()) {
			boolean created = directory.mkdirs();
			if (!created) {
				throw new Exception("failed to make parent directory structure [path: " + path + "]");
			}
		} else if (!append) if (file.exists()) {
			boolean deleted = file.delete();
			if (!deleted) {
				throw new Exception("failed to delete existing file before write [path: " + path + "]");
			}
		}

		// The caller owns the stream and should close it, for example with closeOutputStream.
		fileStream = new FileOutputStream(file,append);

		return fileStream;
	}

	// Takes no overwrite flag: an existing target is force-deleted before the move. A move onto
	// the same File returns early, which is what makes MoveFile's same-path case a no-op.
	public synchronized void moveFile(String fromPath, String toPath) throws Exception {
		PathUtilities.validatePath(fromPath);
		PathUtilities.validatePath(toPath);

		File fromFile = new SafeFile(getRootPath()).getChild(fromPath);
		File toFile = new SafeFile(getRootPath()).getChild(toPath);

		if (!fromFile.exists()) {
			throw new Exception("fromFile does not exist [file: " + fromPath + "]");
		}
		if (fromFile.equals(toFile)) {
			_logger.info("Source file and destination file are same, no action needed!");
			return;
		}
		if (toFile.exists()) {
			FileUtils.forceDelete(toFile);
		}
		FileUtils.moveFile(fromFile, toFile);
	}

	// Flushes before closing, so any buffered wrapper passed in writes out its data.
	public void closeOutputStream(OutputStream fileStream) throws IOException {
		fileStream.flush();
		fileStream.close();
	}

	public void closeInputStream(InputStream fileStream) throws IOException {
		fileStream.close();
	}


	@Override
	public void dispose() throws Exception {
		// The parent's dispose runs first; then the repository directory and everything in it are
		// removed. Any failure, including a missing root, is logged as a warning and not
		// propagated.
		super.dispose();
		File file = new SafeFile(getRootPath());
		try {
			if (!file.isDirectory()) {
				throw new Exception("A valid folder was not specified");
			}
			deleteFolderContents(file);
			file.delete(); //Throws SecurityException
		}
		catch (Exception e) {
			_logger.warn("When disposing file repository " +this.getName()+ " the directory could not be deleted or was empty.");
		}
	}

	// Maps a missing path to STATUS_NOT_FOUND; a directory counts as existing.
	protected void checkFileExists(File file) throws Exception {
		if (!file.exists()) {
			throw new InvalidRequestException("File Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
	}

	protected void checkFileIsNotADirectory(File file) throws Exception {
		if (file.isDirectory()) {
			throw new InvalidRequestException("File Path is a directory", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	// Raises STATUS_NOT_ACCEPTABLE when either a file or a directory already exists at the path.
	protected void checkFileAlreadyExists(File file) throws Exception {
		if (file.exists()) {
			throw new InvalidRequestException("File Already Exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetDataExportListing", description = "Lists exported data directories on the given path", category = "Exports")
	@BrilabexServiceResult(name = "result", description = "Returns lists of exported data directories on the given path", baseType = "INFOTABLE", aspects = { "dataShape:ExportFile" })
	public InfoTable GetDataExportListing(
			@BrilabexServiceParameter(name = "path", description = "File Repository Relative Path", baseType = "STRING") String path
			) throws Exception {

		// listingType selects the branch taken in getExportListing.
		return getExportListing(path, "data");
	}
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name = "GetEntityExportListing", description = "Lists exported entity files on the given path", category = "Exports")
	@BrilabexServiceResult(name = "result", description = "Returns list of exported entity files on the given path", baseType = "INFOTABLE", aspects = { "dataShape:ExportFile" })
	public InfoTable GetEntityExportListing(
			@BrilabexServiceParameter(name = "path", description = "File Repository Relative Path", baseType = "STRING") String path
			) throws Exception {
		return getExportListing(path, "entity");
	}
	// An empty or null path lists the root and skips validatePath, and a missing target raises
	// ERR_101. For 'entity', a plain file whose name ends in an export extension yields an empty
	// table and any other file raises ERR_103. For 'data', a plain file raises ERR_104. Any other
	// listingType returns an empty table.
	public InfoTable getExportListing( String path, String listingType) throws Exception {

		SafeFile exportRoot = new SafeFile(getRootPath());
		File exportDir = exportRoot;
		if (StringUtilities.isNonEmpty(path)) {
			PathUtilities.validatePath(path);
			exportDir = exportRoot.getChild(path);
		}
		Path exportPath = exportDir.toPath();

		if (!Files.exists(exportPath)) {
			throw new InvalidRequestException(ERR_101, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
		}

		InfoTable emptyTable = InfoTableInstanceFactory.createInfoTableFromDataShape("ExportFile");
		if ("entity".equals(listingType)) {
			if (!Files.isDirectory(exportPath)) {
				for (Exporter.EntityExportContentType type : Exporter.EntityExportContentType.values()) {
					// StringUtils.endsWith is null-safe and compares case-sensitively.
					if (StringUtils.endsWith(path, type.getExtension())) {
						return emptyTable;
					}
				}
				throw new InvalidRequestException(ERR_103, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
			} else {
				return getEntityExportListing(exportPath);
			}
		} else if ("data".equals(listingType)) {
			if (!Files.isDirectory(exportPath)) {
				throw new InvalidRequestException(ERR_104, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
			} else {
				return getDataExportListing(exportPath);
			}
		}
		return emptyTable;
	}

	// Lists entries whose names end in any export extension, without recursion; a directory with a
	// matching name is listed as well. No match raises ERR_108, so an empty directory is an error
	// here.
	public InfoTable getEntityExportListing(Path exportPath) throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ExportFile");
		FilenameFilter entityFilenameFilter = new FilenameFilter() {  
			@Override
			public boolean accept(File dir, String name) {  
				for (Exporter.EntityExportContentType val : Exporter.EntityExportContentType.values()) {
					if (StringUtils.endsWith(name, val.getExtension())) {
						return true;  
					}
				}
				return false;  
			}  
		};

		File fileDirectory = exportPath.toFile();
		// process the directories
		File[] filesAndDirs = fileDirectory.listFiles(entityFilenameFilter);

		if ( (filesAndDirs != null) && (filesAndDirs.length > 0) ) {
			List<File> filesDirs = Arrays.asList(filesAndDirs);
			populateRows(filesDirs, it);
		} else {
			throw new InvalidRequestException(ERR_108, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
		}

		// return the info table

		return it;

	}

	public InfoTable getDataExportListing(Path exportPath) throws Exception {

		// The filter rejects every entry, so the result of listFiles is unused; the call is made
		// only so that DataDirectoryFilter sorts the entries into its three lists.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ExportFile");
		DataDirectoryFilter dataDirfilter = new DataDirectoryFilter();

		exportPath.toFile().listFiles(dataDirfilter);

		List<File> invalidDirs = dataDirfilter.getInvalidDirs();
		List<File> exportSubDirs = dataDirfilter.getSubDirs();
		List<File> exportTopDirs = dataDirfilter.getExportDirs();


		// handle situation where top directory is in the format of an export file name.
		boolean validExportDirName = false;
		try {
			// A directory whose own name parses as a long, such as '1617' or even '-5', is treated
			// as an export directory in its own right.
			Long.valueOf(exportPath.getFileName().toString());
			validExportDirName = true;
		} catch (NumberFormatException e) {
		}

		// For a numeric directory, numeric children are listed if there are any. Otherwise,
		// invalid entries give ERR_106 when known subdirectories are also present and ERR_107 when
		// they are not. Known subdirectories alone give an empty table, and an empty directory
		// gives ERR_107. For example, 'exports/1617' holding only DataTables and Streams returns
		// an empty table.
		if (validExportDirName) {
			if (exportTopDirs.size() <= 0) {
				if (invalidDirs.size() > 0) {
					if (exportSubDirs.size() > 0) {
						throw new InvalidRequestException(ERR_106, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
					} else {
						throw new InvalidRequestException(ERR_107, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
					}
				} 
				else if (exportSubDirs.size() > 0) {
					return it;
				} 
				else {
					throw new InvalidRequestException(ERR_107, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
				}
			} else {
				populateRows(exportTopDirs, it);
			}
		} else {
			// A non-numeric directory must contain at least one valid export directory, and its
			// other entries are ignored. 'exports' holding '1617' with a DataTables folder inside
			// yields one row named 1617.
			if (exportTopDirs.size() > 0) {
				populateRows(exportTopDirs, it);
			} else {
				throw new InvalidRequestException(ERR_107, RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
			}

		}

		// return the info table

		return it;

	}

	// Rows carry only name, size and modification time; for a directory, File.length is
	// unspecified, so the size can be any value.
	private void populateRows(List<File> exportDirs, InfoTable it) {
		for (File file : exportDirs) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(file.getName()));
			values.put("size", new NumberPrimitive(Long.valueOf(file.length())));
			values.put("lastModifiedDate",
					new DatetimePrimitive(Long.valueOf(file.lastModified())));

			it.addRow(values);
		}

	}

	// Utility method for archive creation.  files contains a comma separated list of full pathnames for files in the
	// repository to add to the archive with name newFileName under the specified "path" in the repository.  All paths
	// given must be relative to the root of the repository.

	private Boolean createArchive(String newFileName, String path, String files, CompressionType compressionType) throws Exception {
		// The file list is built before the archive is opened, so every listed file is checked and
		// expanded first. Entry names are relative to the repository root, not to path: with root
		// /r, the file /r/logs/a.txt becomes entry 'logs/a.txt' even when the archive is written
		// to /r/backup. An existing archive with the same name is overwritten.
		boolean bSuccess = false;
		if (StringUtilities.isNullOrEmpty(newFileName) || StringUtilities.isNullOrEmpty(path) || StringUtilities.isNullOrEmpty(files)) {
			throw new Exception("files, newFileName and path must be specified");
		}
		String rootPath = getRootPath();
		ArrayList<String> fileList = createArchiveFileList(path, files, rootPath);
		File rootDir = new SafeFile(rootPath);
		if (CompressionType.ZIP == compressionType) {
			File zipFile = new SafeFile(rootPath).getChild(path).getChild(newFileName);
			try (FileOutputStream zipTarget = new FileOutputStream(zipFile)) {
				try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(zipTarget))) {
					ZipEntry entry;
					// DEFLATED compresses entries without needing each entry's size and CRC in
					// advance, which the STORED method would require.
					out.setMethod(ZipOutputStream.DEFLATED);
					byte data[] = new byte[ARCHIVE_BUFFER_SIZE];
					int count;
					for (String fName : fileList) {
						File newFile = new SafeFile(fName);
						String relativePath = rootDir.toURI().relativize(newFile.toURI()).getPath();
						// Each source is copied in ARCHIVE_BUFFER_SIZE chunks, and the next
						// putNextEntry closes the previous entry.
						FileInputStream fis = new FileInputStream(newFile);
						try (BufferedInputStream bis = new BufferedInputStream(fis)) {
							entry = new ZipEntry(relativePath);
							out.putNextEntry(entry);
							while ((count = bis.read(data, 0, ARCHIVE_BUFFER_SIZE)) != -1) {
								out.write(data, 0, count);
							}
						}
					}
					bSuccess = true;
				}
			} catch (Exception e) {
				// Only the message survives; the exception's type and cause are replaced.
				throw new Exception(e.getMessage());
			}
		} else if (CompressionType.TARGZ == compressionType) {
			File targzFile = new SafeFile(rootPath).getChild(path).getChild(newFileName);
			try (FileOutputStream fileOutputStream = new FileOutputStream(targzFile);
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
						GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
							TarArchiveOutputStream tarArchiveOutputStream = new TarArchiveOutputStream(gzipOutputStream)) {
				// POSIX big-number mode writes PAX headers for values that do not fit the classic
				// tar fields, such as sizes of 8 GiB and more. GNU long-file mode stores names
				// longer than 100 characters.
				tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
				tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
				for (String fileName : fileList) {
					File newFile = new SafeFile(fileName);
					String relativePath = rootDir.toURI().relativize(newFile.toURI()).getPath();
					try (FileInputStream fileInputStream = new FileInputStream(newFile)) {
						TarArchiveEntry tarEntry = new TarArchiveEntry(newFile, relativePath);
						// The header size must match the bytes written, because closeArchiveEntry
						// checks it. IOUtils.toByteArray reads each file fully into memory, so
						// each file costs its full size in heap.
						tarEntry.setSize(newFile.length());
						tarArchiveOutputStream.putArchiveEntry(tarEntry);
						tarArchiveOutputStream.write(IOUtils.toByteArray(fileInputStream));
						tarArchiveOutputStream.closeArchiveEntry();
					}
				}
				bSuccess = true;
			}
		}
		// False is returned only when compressionType is neither ZIP nor TARGZ. TARGZ failures
		// propagate unwrapped, unlike ZIP failures.
		return bSuccess;
	}

	// Used for its side effects: accept always returns false and instead sorts each entry into
	// invalid entries, known subdirectories or export directories. The lists grow with every
	// listFiles call, so one instance serves one listing.
	protected static class DataDirectoryFilter implements FilenameFilter {

		/**
		 * A valid export directory contains only entries with these names, compared
		 * case-sensitively.
		 */
		private static final String[] validSubDirectoryNames = {"Blogs", "DataTables", "Streams", "Wikis", "ValueStreams"};

		private List<File> _invalidDirs;
		private List<File> _exportSubDirs;
		private List<File> _exportDirs;

		public DataDirectoryFilter() {
			super();
			_invalidDirs = new ArrayList<File>();
			_exportSubDirs = new ArrayList<File>();
			_exportDirs = new ArrayList<File>();
		}

		@Override
		public boolean accept(File dir, String name) {

			File exportDir = new File(dir, name);

			// is it a directory
			if (!exportDir.isDirectory()) {
				// if it is not a directory, and it is not hidden, add to list
				if (!exportDir.isHidden()) {
					// Plain files that are not hidden count as invalid, while hidden files are
					// ignored.
					_invalidDirs.add(exportDir);
				}
				return false;
			}

			// is it a valid sub directory
			if (isValidSubDirName(name)) {
				// A known subdirectory name is matched before the numeric check.
				_exportSubDirs.add(exportDir);
				return false;
			}

			// is it a valid export dir name
			if (isValidExportDirName(name)) {
				// A numeric name whose contents are invalid falls through and is recorded as
				// invalid.
				if (isValidExportDir(exportDir)) {
					_exportDirs.add(exportDir);
					return false;
				}
			} 

			_invalidDirs.add(exportDir);

			return false;
		}

		/**
		 * Accepts anything Long.valueOf parses, including '-5' and '007', but not '1.5' or a value
		 * outside the long range.
		 */
		private boolean isValidExportDirName(String name) {
			try {
				Long.valueOf(name);
				return true;
			} catch (NumberFormatException exp) {
				return false;
			}
		}

		private boolean isValidSubDirName(String name) {

			return ArrayUtils.contains(validSubDirectoryNames,name);
		}

		/**
		 * Valid when the directory holds between one and five entries, all named from
		 * validSubDirectoryNames; only names are checked, so a plain file named DataTables also
		 * passes. Names in a directory are unique, so more than five entries can never all be
		 * valid, and the length test catches that case early. For example {DataTables, Streams} is
		 * valid, while {DataTables, notes.txt} and an empty directory are not.
		 */
		private boolean isValidExportDir(File exportDir) {
			boolean valid = true;
			String[] innerFiles = exportDir.list();

			if ((innerFiles.length <= 0) || (innerFiles.length > validSubDirectoryNames.length)) {
				// if the directory is empty or has more files in it than would
				// ever be needed.
				valid = false;
			} else {
				for (String nm : innerFiles) {
					if (!isValidSubDirName(nm)) {
						valid = false;
						break;
					}
				}
			}
			return valid;
		}

		public List<File> getInvalidDirs() {
			return _invalidDirs;
		}

		public List<File> getSubDirs() {
			return _exportSubDirs;
		}

		public List<File> getExportDirs() {
			return _exportDirs;
		}
	}

	// Strategy that turns an archive entry name into the name passed to getChild: extractArchive
	// passes an identity lambda and flatExtractArchive passes encodePathName.
	private interface Encoder {

		/**
		 * Encodes path component from a zip entry, tar GZ entry, etc.
		 *
		 * @param unencodedPath path component of a zip entry, tar GZ entry, etc.
		 * @param archiveName Name of the containing archive.
		 * @return encoded path
		 */
		String encode(String unencodedPath, String archiveName);
	}

	// Strategy for directory entries: File::mkdirs in extractArchive and a no-op in
	// flatExtractArchive.
	private interface DirectoryAction {
		/**
		 * Takes action on a directory entry in a zip archive, tar GZ archive, etc.
		 */
		void act(SafeFile entryFile);
	}

}
