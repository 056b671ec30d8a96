/*
 * Serves a client's file transfer services over a set of named virtual directories. Each service
 * first maps its virtual path through resolve to a VirtualPath, and checks that the path stays
 * inside that virtual directory before any file is touched. The browsing services build InfoTables
 * with the FileSystemFile or FileSystemDirectory columns and fill their rows through getFileInfo
 * and getDirectoryInfo. The reading and writing services act on whole files or on byte ranges and
 * keep no state between calls. The require helpers turn a missing path, the wrong kind of entry or
 * a bad offset into an InvalidRequestException carrying a status code. ReadFromBinaryFile and the
 * services that write, move or delete are synchronized on the instance, so those calls run one at
 * a time.
 */
package com.brilabex.communications.client.things.filetransfer;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.client.utilities.FileUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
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

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Answers the file transfer services of a client over its virtual directories, each a name mapped
 * to a local directory.
 * <p>
 * Paths are virtual: "/" lists the virtual directories, and "/logs/a/b.txt" is the file a/b.txt
 * below the local directory of the virtual directory "logs". A path that leads outside its virtual
 * directory is refused.
 */
public class FileTransferManager extends VirtualThing
{
	/** Constant name of the FileTransferManager Thing */
	public static final String ThingName = "_FileTransferManager_";

	/** Bytes per block offered to the server, so that a block with its header fits one message. */
	public static final int DEFAULT_BLOCK_SIZE = 8000;

	/**
	 * This value is reported by GetTransferInfo; nothing in this class checks a file's size
	 * against it.
	 */
	public static final long DEFAULT_MAX_FILE_SIZE = Long.MAX_VALUE;

	/**
	 * Keys are virtual directory names and values are their local roots. The roots are made
	 * absolute and normalized only when a path is resolved, not when they are stored.
	 */
	private Map<String, Path> _virtualDirectories = new HashMap<String, Path>();

	public FileTransferManager(ConnectedThingClient client, Map<String, Path> virtualDirectories)
	{
		super(ThingName, "File transfer manager", client);
		setVirtualDirectories(virtualDirectories);
		super.initializeFromAnnotations();
	}

	/**
	 * Replaces the virtual directories; null leaves none.
	 */
	public void setVirtualDirectories(Map<String, Path> virtualDirectories)
	{
		// The map is copied, so later changes to the caller's map do not reach this instance.
		_virtualDirectories = (virtualDirectories == null) ? new HashMap<String, Path>() : new HashMap<String, Path>(virtualDirectories);
	}

	//------------------------------------------------------------------------------
	//-------------- Transfer lifecycle ---------------
	//------------------------------------------------------------------------------

	@BrilabexServiceDefinition(name = "GetTransferInfo", description = "Get file transfer settings", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Transfer settings", baseType = "INFOTABLE", aspects = { "dataShape:GetTransferInfoResult" })
	public InfoTable GetTransferInfo() throws Exception
	{
		// The result is a single row with blockSize and maxFileSize, using the constants above.
		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(new FieldDefinition("blockSize", BaseTypes.INTEGER));
		it.getDataShape().addFieldDefinition(new FieldDefinition("maxFileSize", BaseTypes.LONG));

		ValueCollection values = new ValueCollection();
		values.put("blockSize", new IntegerPrimitive(DEFAULT_BLOCK_SIZE));
		values.put("maxFileSize", new LongPrimitive(DEFAULT_MAX_FILE_SIZE));
		it.addRow(values);
		return it;
	}

	/**
	 * Each block is read or written by a call of its own, so a transfer holds nothing open; this
	 * only checks that the path lies in a virtual directory.
	 */
	@BrilabexServiceDefinition(name = "StartFileTransfer", description = "Begin a file transfer to or from this client", isPrivate = true, category = "FileTransfer")
	public void StartFileTransfer(
		@BrilabexServiceParameter(name = "tid", description = "Transfer Id", baseType = "STRING") String tid,
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "mode", description = "Indicates if the file will be open in 'read' or 'write' mode", baseType = "STRING") String mode)
		throws Exception
	{
		// The call fails for the root, for an unknown virtual directory and for a path that leads
		// outside its directory. The file itself need not exist yet, so a write transfer can start
		// before the file is created.
		resolve(path).requireLocal();
	}

	// Nothing is held open between calls, so there is nothing to release.
	@BrilabexServiceDefinition(name = "CompleteFileTransfer", description = "Successfully complete a file transfer", isPrivate = true, category = "FileTransfer")
	public void CompleteFileTransfer(
		@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = { "dataShape:FileTransferJob" }) InfoTable job)
		throws Exception
	{
	}

	// Nothing is held open between calls, so there is nothing to release.
	@BrilabexServiceDefinition(name = "CancelFileTransfer", description = "Cancel a file transfer to or from this client", isPrivate = true, category = "FileTransfer")
	public void CancelFileTransfer(
		@BrilabexServiceParameter(name = "job", description = "The transfer job being cancelled", baseType = "INFOTABLE", aspects = { "dataShape:FileTransferJob" }) InfoTable job)
		throws Exception
	{
	}

	/**
	 * Fails unless the MD5 checksum of the received file equals the given one.
	 */
	@BrilabexServiceDefinition(name = "ValidateFileTransfer", description = "Validate the file transfer based on the validation signature", category = "FileTransfer")
	public void ValidateFileTransfer(
		@BrilabexServiceParameter(name = "sid", description = "File transfer Job ID", baseType = "STRING") String sid,
		@BrilabexServiceParameter(name = "toUri", description = "File destination uri", baseType = "STRING") String toUri,
		@BrilabexServiceParameter(name = "fromUri", description = "File source uri", baseType = "STRING", aspects = { "defaultValue:" }) String fromUri,
		@BrilabexServiceParameter(name = "md5", description = "Checksum signature used for validation", baseType = "STRING") String md5)
		throws Exception
	{
		// toUri is a virtual path and must name an existing regular file. A null md5 never
		// matches, so the call then fails with a conflict status.
		String checksum = GetFileChecksum(toUri, "MD5");
		// Case is ignored because the computed checksum is lower-case hex, while the given one may
		// be upper case.
		if (!checksum.equalsIgnoreCase(md5))
		{
			throw new InvalidRequestException("File transfer [" + sid + "] failed validation: checksum of [" + toUri + "] does not match", StatusCode.STATUS_CONFLICT);
		}
	}

	//------------------------------------------------------------------------------
	//-------------- Browsing ---------------
	//------------------------------------------------------------------------------

	/**
	 * The files and directories directly in a directory. As on a file repository, the path column
	 * of a file holds its directory, and that of a directory the directory itself.
	 */
	@BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	public InfoTable BrowseDirectory(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
		throws Exception
	{
		// At the root there is one row per virtual directory. Each row's path is "/name", which is
		// both its own path and, for a directory, the directory itself.
		InfoTable it = new InfoTable(createFileShape());
		VirtualPath directory = resolve(path);
		if (directory.isRoot())
		{
			// These are HashMap keys, so the order of the rows is not defined.
			for (String name : _virtualDirectories.keySet())
			{
				VirtualPath child = virtualDirectory(name);
				it.addRow(getFileInfo(child.local, child.toString(), name));
			}
			return it;
		}

		// Below the root, the path must be an existing directory. A missing path gives a not-found
		// status and a file gives a not-acceptable status.
		requireDirectory(directory);
		for (Path entry : listEntries(directory.local))
		{
			boolean isDirectory = Files.isDirectory(entry);
			// Browsing "/logs/a" with a subdirectory b and a file x.txt gives b the path
			// "/logs/a/b" and x.txt the path "/logs/a".
			String entryPath = isDirectory ? directory.below(entry).toString() : directory.toString();
			it.addRow(getFileInfo(entry, entryPath, entry.getFileName().toString()));
		}
		return it;
	}

	@BrilabexServiceDefinition(name = "ListFiles", description = "Get file system listing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	public InfoTable ListFiles(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
		throws Exception
	{
		InfoTable it = new InfoTable(createFileShape());

		// the same name mask as on a file repository
		LikeFilter nameFilter = null;
		// A null or empty mask sets no filter, so every file in the directory is listed.
		if (StringUtilities.isNonEmpty(nameMask))
		{
			// The mask is escaped and then matched against the name column. resolveFields binds
			// the filter to this table's shape so that evaluateFilter can read a row's name.
			nameFilter = new LikeFilter("name", StringUtilities.escapeSpecialCharactersForGetFileListing(nameMask), true, true, false);
			nameFilter.resolveFields(it.getDataShape());
		}

		VirtualPath directory = resolve(path);
		// the root holds virtual directories only
		if (directory.isRoot())
		{
			// The root holds no files, so it returns an empty table whatever the mask is.
			return it;
		}

		requireDirectory(directory);
		for (Path entry : listEntries(directory.local))
		{
			// Directories and other entries that are not regular files are skipped.
			if (!Files.isRegularFile(entry))
			{
				continue;
			}
			// Unlike BrowseDirectory, the path column here holds the file's own virtual path, so
			// x.txt in "/logs/a" gets "/logs/a/x.txt". The row is built first because the filter
			// evaluates its values.
			ValueCollection values = getFileInfo(entry, directory.below(entry).toString(), entry.getFileName().toString());
			if (nameFilter == null || nameFilter.evaluateFilter(values))
			{
				it.addRow(values);
			}
		}
		return it;
	}

	@BrilabexServiceDefinition(name = "ListDirectories", description = "Get listing of directories", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Directory Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemDirectory" })
	public InfoTable ListDirectories(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
		throws Exception
	{
		InfoTable it = new InfoTable(createDirectoryShape());
		VirtualPath directory = resolve(path);
		if (directory.isRoot())
		{
			for (String name : _virtualDirectories.keySet())
			{
				// At the root each virtual directory gets parentPath "/" and path "/name".
				it.addRow(getDirectoryInfo(name, directory.toString(), virtualDirectory(name).toString()));
			}
			return it;
		}

		requireDirectory(directory);
		for (Path entry : listEntries(directory.local))
		{
			if (Files.isDirectory(entry))
			{
				// Only the entries directly in the directory are listed; it does not recurse.
				it.addRow(getDirectoryInfo(entry.getFileName().toString(), directory.toString(), directory.below(entry).toString()));
			}
		}
		return it;
	}

	/**
	 * The root, each virtual directory and every directory below them. Symbolic links are not
	 * followed.
	 */
	@BrilabexServiceDefinition(name = "GetDirectoryStructure", description = "Get directory structure", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The directory structure", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemDirectory" })
	public InfoTable GetDirectoryStructure() throws Exception
	{
		InfoTable it = new InfoTable(createDirectoryShape());
		// resolve("/") gives the root, whose row has an empty parentPath.
		VirtualPath root = resolve("/");
		it.addRow(getDirectoryInfo("/", "", root.toString()));

		for (String name : _virtualDirectories.keySet())
		{
			VirtualPath directory = virtualDirectory(name);
			it.addRow(getDirectoryInfo(name, root.toString(), directory.toString()));
			// A virtual directory whose local directory is missing, or is not a directory, keeps
			// its row but contributes no subtree. Files.walk would throw on a missing start.
			if (!Files.isDirectory(directory.local))
			{
				continue;
			}
			// The walk stream is closed after use. Without FOLLOW_LINKS the walk does not enter
			// linked directories, and it visits a parent before its children.
			try (Stream<Path> tree = Files.walk(directory.local))
			{
				// The start directory is excluded because its row was added just above.
				tree.filter(p -> !p.equals(directory.local) && Files.isDirectory(p)).forEach(p -> {
					VirtualPath sub = directory.below(p);
					// With root /data/logs, the directory /data/logs/a/b gets name b, parentPath
					// "/logs/a" and path "/logs/a/b". A top-level child's parent is the root
					// itself, which gives "/logs".
					it.addRow(getDirectoryInfo(p.getFileName().toString(), directory.below(p.getParent()).toString(), sub.toString()));
				});
			}
		}
		return it;
	}

	@BrilabexServiceDefinition(name = "GetFileInfo", description = "Get file info", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	public InfoTable GetFileInfo(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
		throws Exception
	{
		VirtualPath file = resolve(path);
		// Only existence is checked, so a directory is accepted too. The root fails with a
		// bad-request status.
		requireExists(file);

		InfoTable it = new InfoTable(createFileShape());
		// getName yields the virtual directory's name when the path names the virtual directory
		// itself.
		it.addRow(getFileInfo(file.local, file.toString(), file.getName()));
		return it;
	}

	/**
	 * The checksum as lower case hex; the algorithms are those of a file repository: SHA512,
	 * SHA256 and MD5, in any case.
	 */
	@BrilabexServiceDefinition(name = "GetFileChecksum", description = "Get file checksum", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The checksum of the file using the given algorithm", baseType = "STRING")
	public String GetFileChecksum(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "checksumAlgorithm", description = "Cryptographic algorithm to use", baseType = "STRING", aspects = { "defaultValue:MD5" }) String checksumAlgorithm)
		throws Exception
	{
		VirtualPath file = resolve(path);
		requireFile(file);

		// The name is upper-cased so that "sha256" also works. A null becomes an empty string,
		// which reaches the default branch and fails.
		String algorithm = (checksumAlgorithm == null) ? "" : checksumAlgorithm.toUpperCase();
		// The stream is opened before the algorithm is checked, and it is closed even when the
		// default branch throws.
		try (InputStream in = Files.newInputStream(file.local))
		{
			switch (algorithm)
			{
				case "SHA512":
					return DigestUtils.sha512Hex(in);
				case "SHA256":
					return DigestUtils.sha256Hex(in);
				case "MD5":
					return DigestUtils.md5Hex(in);
				default:
					throw new InvalidRequestException("Checksum algorithm [" + checksumAlgorithm + "] is not supported", StatusCode.STATUS_BAD_REQUEST);
			}
		}
	}

	//------------------------------------------------------------------------------
	//-------------- Reading and writing ---------------
	//------------------------------------------------------------------------------

	/**
	 * Up to count bytes from the offset on. eof tells whether the requested range reaches the end
	 * of the file.
	 */
	@BrilabexServiceDefinition(name = "ReadFromBinaryFile", description = "Read from a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Read Results", baseType = "INFOTABLE", aspects = { "dataShape:ReadFromBinaryFileResult" })
	public synchronized InfoTable ReadFromBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
		@BrilabexServiceParameter(name = "count", description = "Number of bytes to read", baseType = "INTEGER") Integer count)
		throws Exception
	{
		// A count of 0 is allowed and gives an empty data blob.
		if (count == null || count < 0)
		{
			throw new InvalidRequestException("Invalid count specified", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// The offset and count are checked before the path is resolved, so bad numbers are
		// reported ahead of path errors.
		requireOffset(offset);
		VirtualPath file = resolve(path);
		requireFile(file);

		// The buffer is sized by the requested count and trimmed below to the bytes actually read.
		byte[] bytes = new byte[count];
		int readBytes;
		long length;
		try (RandomAccessFile in = new RandomAccessFile(file.local.toFile(), "r"))
		{
			length = in.length();
			// The offset is truncated to a long, so 10.7 seeks to byte 10. Seeking past the end is
			// allowed, and the read then returns -1.
			in.seek(offset.longValue());
			// The -1 that RandomAccessFile.read returns at end of file is clamped to 0 bytes.
			readBytes = Math.max(in.read(bytes, 0, count), 0);
		}
		if (readBytes != count)
		{
			bytes = Arrays.copyOf(bytes, readBytes);
		}

		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(new FieldDefinition("eof", BaseTypes.BOOLEAN));
		it.getDataShape().addFieldDefinition(new FieldDefinition("data", BaseTypes.BLOB));
		it.getDataShape().addFieldDefinition(new FieldDefinition("count", BaseTypes.INTEGER));

		ValueCollection values = new ValueCollection();
		values.put("count", new IntegerPrimitive(readBytes));
		// eof compares the requested end with the length. For a 20000-byte file, offset 16000 with
		// count 8000 gives 24000 ≥ 20000, so eof is true and count is 4000. Offset 8000 gives
		// 16000, so eof is false. A block that ends exactly at the length also reports eof.
		values.put("eof", new BooleanPrimitive(offset.longValue() + count.longValue() >= length));
		values.put("data", new BlobPrimitive(bytes));
		it.addRow(values);
		return it;
	}

	/**
	 * Writes a new file, creating missing directories below the virtual directory.
	 */
	@BrilabexServiceDefinition(name = "CreateBinaryFile", description = "Create a new file from binary data", isPrivate = true, category = "FileTransfer")
	public synchronized void CreateBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "data", description = "The data to write to the file", baseType = "BLOB") byte[] data,
		@BrilabexServiceParameter(name = "overwrite", description = "Overwrite the file if it already exists", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean overwrite)
		throws Exception
	{
		VirtualPath file = resolve(path);
		file.requireLocal();
		// A null overwrite counts as false. This check comes first, so an existing file is refused
		// even when data is null.
		if (!Boolean.TRUE.equals(overwrite) && Files.exists(file.local))
		{
			throw new InvalidRequestException("File [" + path + "] already exists", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if (data == null)
		{
			throw new InvalidRequestException("No data provided", StatusCode.STATUS_NO_CONTENT);
		}
		// With overwrite set, a path that names a directory reaches this check and is refused.
		if (Files.isDirectory(file.local))
		{
			throw new InvalidRequestException("File path [" + path + "] is a directory", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		// This creates every missing directory between the virtual directory and the file, and
		// does nothing for those that already exist.
		Files.createDirectories(file.local.getParent());
		// TRUNCATE_EXISTING makes sure that overwriting a longer file leaves none of its old tail.
		Files.write(file.local, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}

	/**
	 * Writes data into an existing file at the offset; bytes outside the written range are kept.
	 */
	@BrilabexServiceDefinition(name = "WriteToBinaryFile", description = "Write to a binary file", isPrivate = true, category = "FileTransfer")
	public synchronized void WriteToBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
		@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data)
		throws Exception
	{
		VirtualPath file = resolve(path);
		requireFile(file);
		requireOffset(offset);
		if (data == null)
		{
			throw new InvalidRequestException("No data provided", StatusCode.STATUS_NO_CONTENT);
		}

		// Mode "rw" keeps the file's length. In a 10-byte file, 3 bytes at offset 4 replace bytes
		// 4 to 6 and the length stays 10. Four bytes at offset 8 extend the file to 12 bytes.
		try (RandomAccessFile out = new RandomAccessFile(file.local.toFile(), "rw"))
		{
			out.seek(offset.longValue());
			out.write(data);
		}
	}

	@BrilabexServiceDefinition(name = "AppendToBinaryFile", description = "Append to a binary file", isPrivate = true, category = "FileTransfer")
	public synchronized void AppendToBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data)
		throws Exception
	{
		VirtualPath file = resolve(path);
		requireFile(file);
		if (data == null)
		{
			throw new InvalidRequestException("No data provided", StatusCode.STATUS_NO_CONTENT);
		}

		// APPEND without CREATE relies on requireFile above, which has already ensured that the
		// file exists.
		Files.write(file.local, data, StandardOpenOption.APPEND);
	}

	/**
	 * Moves a file, also from one virtual directory to another, creating missing directories at
	 * the target.
	 */
	@BrilabexServiceDefinition(name = "MoveFile", description = "Move a file", category = "FileTransfer")
	public synchronized void MoveFile(
		@BrilabexServiceParameter(name = "sourcePath", description = "Path of file to move", baseType = "STRING") String sourcePath,
		@BrilabexServiceParameter(name = "targetPath", description = "Target path", baseType = "STRING") String targetPath,
		@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean overwrite)
		throws Exception
	{
		VirtualPath source = resolve(sourcePath);
		// The source must be an existing regular file. The target only has to name a virtual
		// directory, which is what allows a move between two virtual directories.
		requireFile(source);
		VirtualPath target = resolve(targetPath);
		target.requireLocal();

		// The target's parent directories are created before the move and stay in place if the
		// move then fails.
		Files.createDirectories(target.local.getParent());
		try
		{
			if (Boolean.TRUE.equals(overwrite))
			{
				Files.move(source.local, target.local, StandardCopyOption.REPLACE_EXISTING);
			}
			else
			{
				// Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException when the
				// target exists, and that exception becomes a forbidden status below.
				Files.move(source.local, target.local);
			}
		}
		catch (FileAlreadyExistsException e)
		{
			throw new InvalidRequestException("File [" + targetPath + "] already exists", StatusCode.STATUS_FORBIDDEN);
		}
	}

	@BrilabexServiceDefinition(name = "DeleteFile", description = "Delete a file", category = "FileTransfer")
	public synchronized void DeleteFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
		throws Exception
	{
		VirtualPath file = resolve(path);
		requireFile(file);
		// Only regular files get this far; requireFile has already refused directories.
		Files.delete(file.local);
	}

	//------------------------------------------------------------------------------
	//-------------- Paths and rows ---------------
	//------------------------------------------------------------------------------

	/**
	 * A virtual path: the root (no directory), or a virtual directory with the local path below it.
	 */
	private static final class VirtualPath
	{
		/**
		 * directory, root and local are all null for the root, and all set otherwise.
		 */
		final String directory;
		final Path root;
		final Path local;

		VirtualPath(String directory, Path root, Path local)
		{
			this.directory = directory;
			this.root = root;
			this.local = local;
		}

		boolean isRoot()
		{
			return directory == null;
		}

		void requireLocal() throws InvalidRequestException
		{
			if (isRoot())
			{
				throw new InvalidRequestException("No file or directory is given: the path names no virtual directory", StatusCode.STATUS_BAD_REQUEST);
			}
		}

		String getName()
		{
			// local equals root when the path names the virtual directory itself, whose local
			// folder name can differ from its virtual name.
			return local.equals(root) ? directory : local.getFileName().toString();
		}

		/** Another local path below the same virtual directory. */
		VirtualPath below(Path path)
		{
			// The path must lie under root, because toString relativizes it against root.
			return new VirtualPath(directory, root, path);
		}

		@Override
		public String toString()
		{
			if (isRoot())
			{
				return "/";
			}
			// With root /data/logs, local /data/logs/a/b.txt gives "/logs/a/b.txt". When local
			// equals root, relative is empty and the result is "/logs".
			String relative = FileUtilities.separatorsToUnix(root.relativize(local).toString());
			return relative.isEmpty() ? "/" + directory : "/" + directory + "/" + relative;
		}
	}

	/**
	 * Splits "/name/rest" into the virtual directory "name" and rest below its local directory.
	 * Backslashes count as separators. The resolved path must stay inside that directory.
	 */
	private VirtualPath resolve(String path) throws InvalidRequestException
	{
		// A null or blank path becomes the root. Backslashes are turned into forward slashes
		// before the path is split.
		String relative = FileUtilities.separatorsToUnix(path == null ? "" : path.trim());
		// Leading and trailing slashes are stripped, so "//logs/" resolves like "/logs".
		while (relative.startsWith("/"))
		{
			relative = relative.substring(1);
		}
		while (relative.endsWith("/"))
		{
			relative = relative.substring(0, relative.length() - 1);
		}
		if (relative.isEmpty())
		{
			return new VirtualPath(null, null, null);
		}

		// The first segment is the virtual directory name: "/logs/a/../b.txt" gives name "logs"
		// and rest "a/../b.txt".
		int slash = relative.indexOf('/');
		String name = (slash < 0) ? relative : relative.substring(0, slash);
		String rest = (slash < 0) ? "" : relative.substring(slash + 1);

		Path root = _virtualDirectories.get(name);
		if (root == null)
		{
			throw new InvalidRequestException("Virtual directory [" + name + "] does not exist", StatusCode.STATUS_NOT_FOUND);
		}
		// Both sides are made absolute and normalized so that the containment check compares paths
		// in the same form.
		root = root.toAbsolutePath().normalize();
		// Normalizing removes the "..". With root /data/logs, rest "../x" becomes /data/x and is
		// refused. Path.startsWith compares whole name elements, so /data/logs2 is not inside
		// /data/logs.
		Path local = root.resolve(rest).normalize();
		if (!local.startsWith(root))
		{
			throw new InvalidRequestException("Path [" + path + "] leads outside of virtual directory [" + name + "]", StatusCode.STATUS_FORBIDDEN);
		}
		return new VirtualPath(name, root, local);
	}

	private VirtualPath virtualDirectory(String name) throws InvalidRequestException
	{
		// Going through resolve gives a virtual directory the same normalized root as every other
		// path in that directory.
		return resolve("/" + name);
	}

	/**
	 * The root fails first, with a bad-request status, because it has no local path to test.
	 */
	private static void requireExists(VirtualPath path) throws InvalidRequestException
	{
		path.requireLocal();
		if (!Files.exists(path.local))
		{
			throw new InvalidRequestException("File [" + path + "] does not exist", StatusCode.STATUS_NOT_FOUND);
		}
	}

	private static void requireFile(VirtualPath path) throws InvalidRequestException
	{
		requireExists(path);
		if (!Files.isRegularFile(path.local))
		{
			throw new InvalidRequestException("[" + path + "] is not a file", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	private static void requireDirectory(VirtualPath path) throws InvalidRequestException
	{
		requireExists(path);
		if (!Files.isDirectory(path.local))
		{
			throw new InvalidRequestException("[" + path + "] is not a directory", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	private static void requireOffset(Double offset) throws InvalidRequestException
	{
		// Fractions pass this check and are truncated where the offset is used.
		if (offset == null || offset < 0)
		{
			throw new InvalidRequestException("Invalid offset specified", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	private static List<Path> listEntries(Path directory) throws Exception
	{
		List<Path> entries = new ArrayList<Path>();
		// The listing is copied into a list so that the directory stream is closed before any rows
		// are built. The order is the one Files.list yields.
		try (Stream<Path> list = Files.list(directory))
		{
			list.forEach(entries::add);
		}
		return entries;
	}

	/** Columns of the FileSystemFile shape. */
	private static DataShapeDefinition createFileShape()
	{
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("path", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("size", BaseTypes.NUMBER));
		shape.addFieldDefinition(new FieldDefinition("lastModifiedDate", BaseTypes.DATETIME));
		shape.addFieldDefinition(new FieldDefinition("fileType", BaseTypes.STRING));
		return shape;
	}

	/** Columns of the FileSystemDirectory shape. */
	private static DataShapeDefinition createDirectoryShape()
	{
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("parentPath", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("path", BaseTypes.STRING));
		return shape;
	}

	/** fileType is D for a directory, F for a file; a directory has size 0. */
	private static ValueCollection getFileInfo(Path local, String path, String name)
	{
		File file = local.toFile();
		boolean isDirectory = file.isDirectory();
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(name));
		values.put("path", new StringPrimitive(path));
		// A directory always reports size 0, and a file reports its length in bytes.
		values.put("size", new NumberPrimitive(Long.valueOf(isDirectory ? 0L : file.length())));
		// The time is File.lastModified, in milliseconds since the epoch.
		values.put("lastModifiedDate", new DatetimePrimitive(Long.valueOf(file.lastModified())));
		values.put("fileType", new StringPrimitive(isDirectory ? "D" : "F"));
		return values;
	}

	private static ValueCollection getDirectoryInfo(String name, String parentPath, String path)
	{
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(name));
		values.put("parentPath", new StringPrimitive(parentPath));
		values.put("path", new StringPrimitive(path));
		return values;
	}
}
