/*
 * Exposes a remote thing's file system and file-transfer operations as platform services, each of
 * which packs its arguments into a ValueCollection and forwards them to the connected remote side.
 * Most services first call checkConnection and then callService with a remote service name and an
 * expected result type. The three transfer-lifecycle services (start, complete and cancel) instead
 * look up this instance's own service definition and pass it to executeRemoteService. Some
 * services (checksum algorithms and template checks) are answered wholly or partly on this side.
 * The class keeps no fields of its own, so any shared state comes from the inherited RemoteThing.
 */
package com.brilabex.things.connected;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * The declared shapes and the FileTransfer event, whose payload uses the FileTransferJob data
 * shape, are attached as metadata, while the base template is named RemoteThing;
 * IsDerivedFromTemplate below relies on that name.
 */
@BrilabexImplementedShapeDefinitions(shapes = {

		@BrilabexImplementedShapeDefinition(name = "FileTransfer"),

		@BrilabexImplementedShapeDefinition(name = "FileSystemServices"), })
@BrilabexEventDefinitions(events = {

		@BrilabexEventDefinition(name = "FileTransfer", description = "File transfer notification", dataShape = "FileTransferJob", category = "FileTransfer", aspects = {
				"auditCategoryKey:audit.AuditCategory.FileTransfer" }) })
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
@BrilabexExtensionApiClass(since = { 7, 4 })
public class RemoteThingWithFileTransfer extends RemoteThing {

	// Empty constructor: the class adds no fields, so construction is entirely the inherited
	// RemoteThing's.
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public RemoteThingWithFileTransfer() {
	}

	@Override
	@BrilabexServiceDefinition(isLocalOnly = true, name = "IsDerivedFromTemplate", description = "Check to see if a thing is derived from a particular thing template", category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Is Derived From Template", baseType = "BOOLEAN")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public Boolean IsDerivedFromTemplate(
			@BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName)
			throws Exception {
		// Answers true at once for the literal name RemoteThing, matching the base template
		// declared on the class, without consulting the thing template; a null name skips this
		// shortcut and goes to the template lookup below.
		if(thingTemplateName!=null && thingTemplateName.equals("RemoteThing")) return true;
		// Every other name, null included, is decided by the thing template's own derivation
		// check.
		return this.getThingTemplate().isDerivedFromTemplate(thingTemplateName);
	}
	
	@BrilabexServiceDefinition(name = "StartFileTransfer", description = "Begin a file transfer to or from this repository", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void StartFileTransfer(
			@BrilabexServiceParameter(name = "tid", description = "Transfer Id", baseType = "STRING") String tid,
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "mode", description = "Indicates if the file will be open in 'read' or 'write' mode", baseType = "STRING") String mode)
			throws Exception {
		// No checkConnection call here, unlike the file-system services; the three values are sent
		// as string primitives under the same names the service declares.
		ValueCollection params = new ValueCollection();
		params.put("tid", new StringPrimitive(tid));
		params.put("path", new StringPrimitive(path));
		params.put("mode", new StringPrimitive(mode));

		// The definition is fetched by this service's own name, so the remote call is described by
		// the same metadata that the annotations register; the third argument to
		// executeRemoteService is true in all three transfer-lifecycle services.
		ServiceDefinition def = getInstanceServiceDefinition("StartFileTransfer");
		executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "CompleteFileTransfer", description = "Successfully complete a file transfer", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void CompleteFileTransfer(@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = {
			"dataShape:FileTransferJob" }) InfoTable job) throws Exception {
		// Completion forwards the whole FileTransferJob table unchanged, wrapped as a single
		// InfoTable parameter named job.
		ServiceDefinition def = getInstanceServiceDefinition("CompleteFileTransfer");
		ValueCollection params = new ValueCollection();
		params.put("job", new InfoTablePrimitive(job));
		executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "CancelFileTransfer", description = "Cancel a file transfer to or from this repository", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void CancelFileTransfer(@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = {
			"dataShape:FileTransferJob" }) InfoTable job) throws Exception {
		// Mirrors CompleteFileTransfer exactly except for the service name looked up, so the
		// remote side tells completion and cancellation apart only by which service is invoked.
		ServiceDefinition def = getInstanceServiceDefinition("CancelFileTransfer");
		ValueCollection params = new ValueCollection();
		params.put("job", new InfoTablePrimitive(job));
		executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "GetTransferInfo", description = "Get transfer settings from remote thing", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = "dataShape:GetTransferInfoResult")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetTransferInfo() throws Exception {
		checkConnection();

		// The remote GetTransferInfo takes no parameters, hence the null collection.
		InfoTable it = callService("GetTransferInfo", null, BaseTypes.INFOTABLE);

		// The cast assumes the remote table holds blockSize as an Integer; any other stored type
		// makes this cast throw ClassCastException, and a null value would fail on unboxing.
		int blocksize = (Integer) it.getRowValue("blockSize").getValue();

		// The number read above is written back into the first row wrapped as an IntegerPrimitive,
		// so callers receive blockSize as an integer primitive whatever wrapper the remote table
		// used.
		it.getFirstRow().SetIntegerValue("blockSize", new IntegerPrimitive(blocksize));

		return it;
	}

	@BrilabexServiceDefinition(name = "GetFileInfo", description = "Get file info", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = "dataShape:FileSystemFile")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetFileInfo(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
			throws Exception {
		checkConnection();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The remote service is invoked under the same name, and its table is returned as is, with
		// no reshaping on this side.
		return callService("GetFileInfo", params, BaseTypes.INFOTABLE);
	}

	
	@BrilabexServiceDefinition(name = "GetSupportedFileChecksumAlgorithms", description = "Get a list of "
			+ "the cryptographic algorithms the calling Thing supports for file transfers", isPrivate = true, 
			category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "List of cryptographic algorithms this "
			+ "Thing supports for file transfers", baseType = "INFOTABLE", aspects = "dataShape:ChecksumAlgorithmList")
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public InfoTable GetSupportedFileChecksumAlgorithms() throws Exception {
		// Built locally from the ChecksumAlgorithmList data shape, with no connection check and no
		// remote call.
		InfoTable supportedAlgorithms = InfoTableInstanceFactory.createInfoTableFromDataShape("ChecksumAlgorithmList");
		// Exactly one row is added, so MD5 is the only algorithm ever reported; GetFileChecksum's
		// default and the deprecated overload both use this same name.
		ValueCollection md5Row = new ValueCollection();
		md5Row.put("checksumAlgorithm", new StringPrimitive("MD5"));
		supportedAlgorithms.addRow(md5Row);
		return supportedAlgorithms;
	}
	
	@Deprecated
	@BrilabexExtensionApiMethod(since = { 7, 4 }, deprecatedSince = {8, 4, 0})
	public String GetFileChecksum(String path)
			throws Exception {
		// The one-argument overload pins the algorithm to MD5 and shares the helper with the
		// two-argument service, so both overloads follow the same remote call and null handling.
		return callRemoteGetFileChecksumService(path, "MD5", this);
	}


	@BrilabexServiceDefinition(name = "GetFileChecksum", description = "Get file checksum", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The checksum of the file using the given algorithm", baseType = "STRING")
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public String GetFileChecksum(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "checksumAlgorithm", description = "cryptographic algorithm to use", baseType = "STRING", aspects = { "defaultValue:MD5" }) String checksumAlgorithm)
			throws Exception {
		// The algorithm string is passed through without checking it against the list that
		// GetSupportedFileChecksumAlgorithms returns.
		return callRemoteGetFileChecksumService(path, checksumAlgorithm, this);
	}
	
	// Static and package-private, and taking the RemoteThing to act on as a parameter, so other
	// classes in this package can issue the same checksum call for their own remote things.
	static String callRemoteGetFileChecksumService(String path, String checksumAlgorithm, RemoteThing callingRemoteThing) throws Exception {
		// The connection check runs on the passed thing rather than on this, since the helper is
		// static.
		callingRemoteThing.checkConnection();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
    	params.put("checksumAlgorithm", new StringPrimitive(checksumAlgorithm));
		
		//it should be a single row, single field infotable
		InfoTable result = callingRemoteThing.callService("GetFileChecksum", params, BaseTypes.INFOTABLE);
		// Stays null when the remote call returns no table, so callers must accept a null
		// checksum.
		String checksum = null;
		
		if (result != null){
			// Reads the field named result and casts it to String; a non-string value there would
			// throw ClassCastException.
			checksum = (String)result.getRowValue("result").getValue();
		}
		
		return checksum;
		
	}

	@BrilabexServiceDefinition(name = "BrowseFileSystem", description = "Get a list of files and/or directories on the Edge Thing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects = "dataShape:FileSystemFile")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable BrowseFileSystem(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
			throws Exception {
		checkConnection();

		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The remote service called is BrowseDirectory, not BrowseFileSystem, so this service and
		// BrowseDirectory below send identical requests and return the same result.
		return callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories on the Edge Thing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects = "dataShape:FileSystemFile")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable BrowseDirectory(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
			throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// Same request as BrowseFileSystem: one path parameter sent to the remote BrowseDirectory
		// service.
		return callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "GetFileListing", description = "Get file system listing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = "dataShape:FileSystemFile")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetFileListing(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
			throws Exception

	{
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The mask is sent only when StringUtilities.isNonEmpty accepts it; otherwise the request
		// carries no nameMask key at all, rather than an empty value.
		if (StringUtilities.isNonEmpty(nameMask))
			params.put("nameMask", new StringPrimitive(nameMask));
		// Forwards to the remote ListFiles service, so GetFileListing and ListFiles produce the
		// same remote request for the same arguments.
		return callService("ListFiles", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "ListFiles", description = "Get file system listing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = "dataShape:FileSystemFile")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable ListFiles(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask)
			throws Exception

	{
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// Same optional-mask rule as GetFileListing: the mask is sent only when
		// StringUtilities.isNonEmpty accepts it, and otherwise the key is left out entirely.
		if (StringUtilities.isNonEmpty(nameMask))
			params.put("nameMask", new StringPrimitive(nameMask));
		return callService("ListFiles", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "ListDirectories", description = "Get listing of directories", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = "dataShape:FileSystemDirectory")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable ListDirectories(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path)
			throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The result is declared with the FileSystemDirectory shape rather than FileSystemFile, as
		// the annotation above states.
		return callService("ListDirectories", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "CreateBinaryFile", description = "Create a new file from binary data", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void CreateBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "The data to write to the file", baseType = "BLOB") byte[] data,
			@BrilabexServiceParameter(name = "overwrite", baseType = "BOOLEAN", description = "Overwrite the file if it already exists", aspects = {
					"defaultValue:false" }) Boolean overwrite) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		// The Boolean is wrapped as given; the false default in the annotation is service metadata
		// and is not applied by this method when overwrite is null.
		params.put("overwrite", new BooleanPrimitive(overwrite));
		// NOTHING is requested as the result type because the service declares no result; any
		// return value from the remote side is not used.
		callService("CreateBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "ReadFromBinaryFile", description = "Read from a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Read Results", baseType = "INFOTABLE", aspects = "dataShape:ReadFromBinaryFileResult")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "count", description = "Number of bytes to read", baseType = "INTEGER") Integer count)
			throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The offset is a NUMBER (Double) while count is an INTEGER, so offsets are carried as a
		// floating-point number and the byte count as an integer.
		params.put("offset", new NumberPrimitive(offset));
		params.put("count", new IntegerPrimitive(count));
		return callService("ReadFromBinaryFile", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "WriteToBinaryFile", description = "Write to a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public synchronized void WriteToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data)
			throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The offset is passed to the remote side as a NUMBER primitive and is not checked here
		// against file size or sign.
		params.put("offset", new NumberPrimitive(offset));
		params.put("data", new BlobPrimitive(data));
		callService("WriteToBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "AppendToBinaryFile", description = "Append to a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void AppendToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data)
			throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		// No offset is sent: the append position is chosen by the remote side, so only the path
		// and the data travel with the request.
		callService("AppendToBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "MoveFile", description = "Move a file", category = "FileSystemServices")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public synchronized void MoveFile(
			@BrilabexServiceParameter(name = "sourcePath", description = "Path of file to move", baseType = "STRING") String sourcePath,
			@BrilabexServiceParameter(name = "targetPath", description = "Target path", baseType = "STRING") String targetPath,
			@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects = {
					"defaultValue:false" }) Boolean overwrite) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("sourcePath", new StringPrimitive(sourcePath));
		params.put("targetPath", new StringPrimitive(targetPath));
		// As in CreateBinaryFile, the overwrite flag is forwarded as given; the false default
		// lives only in the service metadata.
		params.put("overwrite", new BooleanPrimitive(overwrite));
		callService("MoveFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "DeleteFile", description = "Delete a file", category = "FileSystemServices")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void DeleteFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path)
			throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// A single path parameter is sent and no result is read, so nothing here reports whether a
		// file was actually removed.
		callService("DeleteFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "GetDirectoryStructure", description = "Get directory structure", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The directory structure at the edge", baseType = "INFOTABLE", aspects = "dataShape:FileSystemDirectory")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetDirectoryStructure() throws Exception {
		checkConnection();
		// Sends no parameters, so the remote side alone decides which root the returned structure
		// starts from.
		return callService("GetDirectoryStructure", null, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "ValidateFileTransfer", description = "validate the file transfer based on the validation signature", category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void ValidateFileTransfer(
			@BrilabexServiceParameter(name = "sid", description = "File transfer Job ID", baseType = "STRING") String sid,
			@BrilabexServiceParameter(name = "toUri", description = "File destination uri", baseType = "STRING") String toUri,
			@BrilabexServiceParameter(name = "fromUri", description = "File source uri", baseType = "STRING", aspects = { "defaultValue:" }) String fromUri,
			@BrilabexServiceParameter(name = "md5", description = "Checksum signature used for validation", baseType = "STRING") String md5)
			throws Exception {
		// All four values are forwarded as string primitives without any comparison on this side;
		// validating the transfer against the md5 signature is left to the remote
		// ValidateFileTransfer service.
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("sid", new StringPrimitive(sid));
		params.put("toUri", new StringPrimitive(toUri));
		params.put("fromUri", new StringPrimitive(fromUri));
		params.put("md5", new StringPrimitive(md5));
		callService("ValidateFileTransfer", params, BaseTypes.NOTHING);
	}

}
