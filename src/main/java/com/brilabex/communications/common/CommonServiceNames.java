package com.brilabex.communications.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the services an edge client answers itself rather than passing them to the addressed
 * thing: file transfer, tunneling and content loading.
 */
public final class CommonServiceNames {

	/**
	 * There are no instances. Each set is wrapped unmodifiable, so add or remove throws. Lookups
	 * in a HashSet of strings match names exactly, letter case included, so "listfiles" is not a
	 * transfer service.
	 */
	private CommonServiceNames() {
	}

	/**
	 * Services the server calls on a thing with file transfer.
	 */
	public static final Set<String> TransferServices = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"BrowseDirectory",
			"ListDirectories",
			"ListFiles",
			"GetDirectoryStructure",
			"GetFileInfo",
			"GetFileChecksum",
			"CreateBinaryFile",
			"ReadFromBinaryFile",
			"WriteToBinaryFile",
			"AppendToBinaryFile",
			"DeleteFile",
			"MoveFile",
			"StartFileTransfer",
			"CompleteFileTransfer",
			"CancelFileTransfer",
			"GetTransferInfo",
			"ValidateFileTransfer")));

	/**
	 * Services the server calls on a thing with tunnels.
	 */
	public static final Set<String> TunnelServices = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"StartTunnel",
			"CompleteTunnel")));

	/**
	 * Services of the edge content loader.
	 */
	public static final Set<String> ContentLoaderServices = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"LoadText",
			"LoadJSON")));
}
