/*
 * Exposes a connected remote thing's file system and file-transfer operations as platform
 * services, alongside the tunnel support inherited from RemoteThingWithTunnels. Most services
 * follow one pattern: call checkConnection, pack the Java arguments into a ValueCollection of
 * typed primitives keyed by parameter name, and forward it through callService under a remote
 * service name, returning the InfoTable or NOTHING result unchanged. The three transfer-control
 * services instead pass their own instance service definition to executeRemoteService.
 * GetTransferInfo rewrites one field of the remote reply. GetSupportedFileChecksumAlgorithms is
 * answered locally without contacting the device.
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
 * Declares the FileTransfer, FileSystemServices and Tunneling shapes and two audited events,
 * FileTransfer and TunnelSession, whose payloads use the FileTransferJob and TunnelSession data
 * shapes; the base template is RemoteThing.
 */
@BrilabexImplementedShapeDefinitions(shapes = { //
		@BrilabexImplementedShapeDefinition(name = "FileTransfer"), //
		@BrilabexImplementedShapeDefinition(name = "FileSystemServices"), //
		@BrilabexImplementedShapeDefinition(name = "Tunneling") //
})	
@BrilabexEventDefinitions(events = { //
                @BrilabexEventDefinition(name = "FileTransfer", description = "File transfer notification", dataShape = "FileTransferJob", category = "FileTransfer",aspects={"auditCategoryKey:audit.AuditCategory.FileTransfer","auditMessageKey:com.brilabex.things.connected.RemoteThingWithFileTransfer.FileTransfer.Audit"}), //
                @BrilabexEventDefinition(name = "TunnelSession", description = "Tunnel notification", dataShape = "TunnelSession", category = "Tunneling",aspects={"auditCategoryKey:audit.AuditCategory.RemoteAccess","auditMessageKey:com.brilabex.things.connected.RemoteThingWithTunnels.TunnelSession.Audit"}) //
})
@BrilabexBaseTemplateDefinition(name = "RemoteThing")
@BrilabexExtensionApiClass(since = { 7, 4 })
public class RemoteThingWithTunnelsAndFileTransfer extends RemoteThingWithTunnels {

	////////////////////////////////////////////////////////
	///////////// Constructor for object ///////////////////
	////////////////////////////////////////////////////////
    /**
     * Constructor for object 
     */
	@BrilabexExtensionApiMethod(since = { 7, 4 })
    public RemoteThingWithTunnelsAndFileTransfer()
    {
    }
	
	////////////////////////////////////////////////////////
	/////////////////// Service Methods ////////////////////
	////////////////////////////////////////////////////////

	@Override
	@BrilabexServiceDefinition(isLocalOnly = true, name = "IsDerivedFromTemplate", description = "Check to see if a thing is derived from a particular thing template", category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Is Derived From Template", baseType = "BOOLEAN")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public Boolean IsDerivedFromTemplate(@BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception
	{
		// Two template names are answered directly as true; any other name, including null, is
		// passed to this thing's template. For example, "RemoteThingWithTunnels" returns true
		// without a lookup, while "SomeOtherTemplate" returns whatever
		// getThingTemplate().isDerivedFromTemplate reports. The null check must stay ahead of the
		// equals calls, or a null name would throw NullPointerException instead of reaching the
		// template.
		Boolean result = false;
		
		// Check if the base template is one that we derive from
		if (thingTemplateName != null && (thingTemplateName.equals("RemoteThing") || thingTemplateName.equals("RemoteThingWithTunnels")))
		{
			result = true;
		}
		else
		{
			// Check with the parent to see if it is derived from its base template
			result = this.getThingTemplate().isDerivedFromTemplate(thingTemplateName);
		}
		return result;
	}

	// Unlike the file system services below, the three transfer control services do not call
	// checkConnection. They look up this instance's own service definition and pass it to
	// executeRemoteService. The service name looked up must match the @BrilabexServiceDefinition
	// name exactly.
	@BrilabexServiceDefinition(name = "StartFileTransfer", description = "Begin a file transfer to or from this repository", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void StartFileTransfer(
			@BrilabexServiceParameter(name = "tid", description = "Transfer Id", baseType = "STRING") String tid, @BrilabexServiceParameter(name = "path",
					description = "File path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "mode", description = "Indicates if the file will be open in 'read' or 'write' mode",
					baseType = "STRING") String mode) throws Exception
	{

		// The keys tid, path and mode become the parameter names of the remote call, so they must
		// match the names declared on the service; mode is sent as given, with no check that it is
		// read or write.
		ValueCollection params = new ValueCollection();
		params.put("tid", new StringPrimitive(tid));
		params.put("path", new StringPrimitive(path));
		params.put("mode", new StringPrimitive(mode));
		// The definition is looked up by name at call time, so renaming the service in its
		// annotation without changing this string breaks the lookup.
		ServiceDefinition def = this.getInstanceServiceDefinition("StartFileTransfer");
		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "CompleteFileTransfer", description = "Successfully complete a file transfer", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void CompleteFileTransfer(
			@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = { "dataShape:FileTransferJob" }) InfoTable job) throws Exception
	{

		// The job InfoTable is wrapped as-is in an InfoTablePrimitive; its FileTransferJob shape
		// is declared only by the parameter aspect and is not checked here.
		ServiceDefinition def = this.getInstanceServiceDefinition("CompleteFileTransfer");
		ValueCollection params = new ValueCollection();
		params.put("job", new InfoTablePrimitive(job));
		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "CancelFileTransfer", description = "Cancel a file transfer to or from this repository", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void CancelFileTransfer(
			@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType = "INFOTABLE", aspects = { "dataShape:FileTransferJob" }) InfoTable job) throws Exception
	{

		// Cancel builds exactly the same single job parameter as CompleteFileTransfer; only the
		// service definition name differs, and that name is what routes the request.
		ServiceDefinition def = this.getInstanceServiceDefinition("CancelFileTransfer");
		ValueCollection params = new ValueCollection();
		params.put("job", new InfoTablePrimitive(job));
		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "GetTransferInfo", description = "Get transfer settings from remote thing", isPrivate = true)
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:GetTransferInfoResult" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetTransferInfo() throws Exception
	{
		// This is the only service here that alters the remote reply before returning it.
		this.checkConnection();
		// A null parameter collection is passed because the remote service takes no arguments; the
		// reply is expected to be an InfoTable carrying a blockSize column.
		InfoTable it = this.callService("GetTransferInfo", null, BaseTypes.INFOTABLE);
		
		// Store blockSize back into the first row as an integer primitive
		int blocksize = (Integer) it.getRowValue("blockSize").getValue();
		// The value read above is written back into the first row through SetIntegerValue, so
		// callers receive blockSize stored as an IntegerPrimitive. The preceding cast requires the
		// stored value to already be a java.lang.Integer: a different numeric type throws
		// ClassCastException, and a null value throws NullPointerException when it is unboxed into
		// the int.
		it.getFirstRow().SetIntegerValue("blockSize", new IntegerPrimitive(blocksize));
		return it;
	}
	
	@BrilabexServiceDefinition(name = "GetFileInfo", description = "Get file info", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetFileInfo(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path) throws Exception
	{
		// The single path argument is sent unchanged, and the result is returned as the InfoTable
		// produced by the remote GetFileInfo service.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		return this.callService("GetFileInfo", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "GetSupportedFileChecksumAlgorithms", description = "Get a list of the cryptographic algorithms the calling Thing supports for file transfers",
					isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "List of cryptographic algorithms this Thing supports for file transfers", baseType = "INFOTABLE",
					aspects = { "dataShape:ChecksumAlgorithmList" })
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public InfoTable GetSupportedFileChecksumAlgorithms() throws Exception
	{
		// The list is built locally from the ChecksumAlgorithmList data shape, with no
		// checkConnection and no remote call, so it is returned even when the device is offline.
		InfoTable supportedAlgorithms = InfoTableInstanceFactory.createInfoTableFromDataShape("ChecksumAlgorithmList");
		
		////Add the default row (MD5).
		ValueCollection md5Row = new ValueCollection();
		// MD5 is the only row added, so the result always holds exactly one row with
		// checksumAlgorithm = "MD5". MD5 is also the algorithm the deprecated one-argument
		// GetFileChecksum passes.
		md5Row.put("checksumAlgorithm", new StringPrimitive("MD5"));
		supportedAlgorithms.addRow(md5Row);

		return supportedAlgorithms;
	}

	// This overload carries no service annotation, so it can only be called from Java. It is
	// equivalent to calling the two-argument form with checksumAlgorithm "MD5".
	@Deprecated
	@BrilabexExtensionApiMethod(since = { 7, 4 }, deprecatedSince = { 8, 4, 0 })
	public String GetFileChecksum(
			String path) throws Exception
	{
		return RemoteThingWithFileTransfer.callRemoteGetFileChecksumService(path, "MD5", this);
	}

	@BrilabexServiceDefinition(name = "GetFileChecksum", description = "Get file checksum", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The checksum of the file using the given algorithm", baseType = "STRING")
	@BrilabexExtensionApiMethod(since = { 8, 4 })
	public String GetFileChecksum(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "checksumAlgorithm", description = "cryptographic algorithm to use", baseType = "STRING", aspects = {"defaultValue:MD5"}) String checksumAlgorithm) throws Exception
	{
		// Both overloads delegate to the same static helper on RemoteThingWithFileTransfer and
		// pass this thing as the target, so the checksum logic is shared with that class. The
		// algorithm string is forwarded unchanged, with no check against the list returned by
		// GetSupportedFileChecksumAlgorithms.
		return RemoteThingWithFileTransfer.callRemoteGetFileChecksumService(path, checksumAlgorithm, this);
	}

	@BrilabexServiceDefinition(name = "BrowseFileSystem", description = "Get a list of files and/or directories on the Edge Thing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable BrowseFileSystem(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path) throws Exception
	{
		// BrowseFileSystem and BrowseDirectory send an identical request to the remote
		// BrowseDirectory service, so both names give the same result for the same path.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		return this.callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories on the Edge Thing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable BrowseDirectory(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path) throws Exception
	{
		// checkConnection runs before any parameters are built, so its check happens before
		// anything is sent to the device.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		return this.callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "GetFileListing", description = "Get file system listing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetFileListing(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "nameMask", description = "Name mask",
					baseType = "STRING") String nameMask) throws Exception
	{
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The nameMask parameter is only included when StringUtilities.isNonEmpty accepts it;
		// otherwise the remote ListFiles call receives path alone. For example, path "/logs" with
		// mask "*.txt" sends both keys, while path "/logs" with an empty mask sends only path.
		if (StringUtilities.isNonEmpty(nameMask))
		{
			params.put("nameMask", new StringPrimitive(nameMask));
		}
		// GetFileListing forwards to the remote ListFiles service rather than one with its own
		// name, so it behaves exactly like ListFiles below.
		return this.callService("ListFiles", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "ListFiles", description = "Get file system listing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemFile" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable ListFiles(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "nameMask", description = "Name mask",
					baseType = "STRING") String nameMask) throws Exception
	{
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// The same optional-mask rule as in GetFileListing applies; keep the two in step if either
		// one changes.
		if (StringUtilities.isNonEmpty(nameMask))
		{
			params.put("nameMask", new StringPrimitive(nameMask));
		}
		return this.callService("ListFiles", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "ListDirectories", description = "Get listing of directories", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemDirectory" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable ListDirectories(
			@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path) throws Exception
	{
		// The result is declared with the FileSystemDirectory shape rather than FileSystemFile,
		// matching GetDirectoryStructure.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		return this.callService("ListDirectories", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "CreateBinaryFile", description = "Create a new file from binary data", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void CreateBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "data", description = "The data to write to the file",
			baseType = "BLOB") byte[] data, @BrilabexServiceParameter(name = "overwrite", description = "Overwrite the file if it already exists", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean overwrite) throws Exception
	{
		// The whole byte array is sent in one BlobPrimitive with a single remote call; this
		// service does not split large data into chunks.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		// The overwrite flag is wrapped as given; its declared default of false comes from the
		// parameter aspect and is not applied here.
		params.put("overwrite", new BooleanPrimitive(overwrite));
		this.callService("CreateBinaryFile", params, BaseTypes.NOTHING);
	}
	
	
	@BrilabexServiceDefinition(name = "ReadFromBinaryFile", description = "Read from a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Read Results", baseType = "INFOTABLE", aspects = { "dataShape:ReadFromBinaryFileResult" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "offset", description = "File offset in bytes",
					baseType = "NUMBER") Double offset, @BrilabexServiceParameter(name = "count", description = "Number of bytes to read", baseType = "INTEGER") Integer count) throws Exception
	{
		// The offset is a Double because it is declared as NUMBER, while count is declared as
		// INTEGER. The request asks for count bytes starting at offset in the file at path, and
		// the reply uses the ReadFromBinaryFileResult shape.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("offset", new NumberPrimitive(offset));
		params.put("count", new IntegerPrimitive(count));
		return this.callService("ReadFromBinaryFile", params, BaseTypes.INFOTABLE);
	}

	@BrilabexServiceDefinition(name = "WriteToBinaryFile", description = "Write to a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public synchronized void WriteToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "offset", description = "File offset in bytes",
					baseType = "NUMBER") Double offset, @BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data) throws Exception
	{
		// This method is synchronized, as is MoveFile, so on one instance a write cannot overlap a
		// move or another write. The other file services on this class are not synchronized and
		// can run at the same time as either of them.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("offset", new NumberPrimitive(offset));
		params.put("data", new BlobPrimitive(data));

		this.callService("WriteToBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "AppendToBinaryFile", description = "Append to a binary file", isPrivate = true, category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void AppendToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path, @BrilabexServiceParameter(name = "data", description = "Initial data",
					baseType = "BLOB") byte[] data) throws Exception
	{
		// No offset is sent, unlike WriteToBinaryFile; where the data lands is decided by the
		// remote AppendToBinaryFile service.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		this.callService("AppendToBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "MoveFile", description = "Move a file", category = "FileSystemServices")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public synchronized void MoveFile(
			@BrilabexServiceParameter(name = "sourcePath", description = "Path of file to move", baseType = "STRING") String sourcePath, @BrilabexServiceParameter(name = "targetPath", description = "Target path",
					baseType = "STRING") String targetPath,
			@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean overwrite) throws Exception
	{
		// The three parameters are sent together in one remote MoveFile call, and the result is
		// requested as NOTHING, so nothing is returned to the caller.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("sourcePath", new StringPrimitive(sourcePath));
		params.put("targetPath", new StringPrimitive(targetPath));
		params.put("overwrite", new BooleanPrimitive(overwrite));
		this.callService("MoveFile", params, BaseTypes.NOTHING);
		
	}

	@BrilabexServiceDefinition(name = "DeleteFile", description = "Delete a file", category = "FileSystemServices")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void DeleteFile(
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path) throws Exception
	{
		// Only the path is sent; the remote DeleteFile call returns NOTHING, so a failure can only
		// reach the caller as an exception.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		this.callService("DeleteFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "GetDirectoryStructure", description = "Get directory structure", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The directory structure at the edge", baseType = "INFOTABLE", aspects = { "dataShape:FileSystemDirectory" })
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public InfoTable GetDirectoryStructure() throws Exception
	{
		// The call takes no parameters, so null is passed in place of a ValueCollection, as in
		// GetTransferInfo.
		this.checkConnection();
		return this.callService("GetDirectoryStructure", null, BaseTypes.INFOTABLE);
	}


	@BrilabexServiceDefinition(name = "ValidateFileTransfer", description = "validate the file transfer based on the validation signature", category = "FileTransfer")
	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public void ValidateFileTransfer(
			@BrilabexServiceParameter(name = "sid", description = "File transfer Job ID", baseType = "STRING") String sid, @BrilabexServiceParameter(name = "toUri",
					description = "File destination uri", baseType = "STRING") String toUri, @BrilabexServiceParameter(name = "fromUri",
					description = "File source uri", baseType = "STRING", aspects = { "defaultValue:" }) String fromUri, @BrilabexServiceParameter(name = "md5",
					description = "Checksum signature used for validation", baseType = "STRING") String md5) throws Exception
	{
		// The four values are forwarded unchanged as string parameters; this service computes no
		// checksum itself and leaves the comparison to the remote ValidateFileTransfer.
		this.checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("sid", new StringPrimitive(sid));
		params.put("toUri", new StringPrimitive(toUri));
		params.put("fromUri", new StringPrimitive(fromUri));
		// The md5 argument is sent under the key md5 whatever algorithm produced the signature, so
		// that key name must match what the remote service expects.
		params.put("md5", new StringPrimitive(md5));
		this.callService("ValidateFileTransfer", params, BaseTypes.NOTHING);

	}
	
}
