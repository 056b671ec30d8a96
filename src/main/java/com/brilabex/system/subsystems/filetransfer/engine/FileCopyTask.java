package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.slf4j.Logger;

/**
 * This class handles file transfer.
 */
public final class FileCopyTask extends FileTransferTask {

  private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(FileCopyTask.class);

  public FileCopyTask(TransferJob job, ITransferService transferService, ITransferJobOfflineQueueService transferJobOfflineQueueService) {
    super(job, transferService,transferJobOfflineQueueService);
  }

  public FileCopyTask(TransferJob job, ITransferService transferService, ITransferJobOfflineQueueService transferJobOfflineQueueService, boolean validateReservation) {
    super(job, transferService, transferJobOfflineQueueService, validateReservation);
  }

  /**
   * Performs file transfer of the source file to the target file.
   */
  @Override
  protected void execute(TransferJob job, Thing sourceThing, Thing targetThing) throws Exception {
    LOG.debug("Getting transfer info from repository. {}", job);
    info(sourceThing, targetThing);

    // Determine file sizes
    LOG.debug("Querying source and target files. {}", job);
    // filesize() returns -1 whenever GetFileInfo fails for any reason. A missing source and a
    // failed lookup are therefore both reported as not found.
    long sourceSize = this.filesize(sourceThing, job.getSourcePath());
    if (sourceSize == -1) {
      throw new TransferException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
          "Source file '" + job.getSourcePath() + "' not found.");
    } else {
      // we found it, lets set that size now
      job.setSize(sourceSize);
    }

    LOG.debug("Negotiating checksum algorithm. {}", job);
    // The checksum algorithm is negotiated before any data moves, so a source and target with no
    // common algorithm fail before a part file is written.
    String negotiatedChecksum = this.getNegotiatedChecksum(sourceThing, targetThing);

    LOG.debug("Getting source file checksum. {}", job);
    // The source checksum is taken before copying. If the source changes during the copy, the
    // comparison after the copy fails.
    String sourceChecksum = this.checksum(sourceThing, job.getSourcePath(), negotiatedChecksum);
    job.setSourceChecksum(sourceChecksum);
    
    // ensure file is not too large for receive
    if (sourceSize > job.getMaxSize()) {
      throw new TransferException(RESTAPIConstants.StatusCode.STATUS_SERVER_REFUSED,
          String.format("Size of source file (%d) exceeds allowed maximum of %d", sourceSize, job.getMaxSize()));
    }

    LOG.debug("Starting data transfer. {}", job);
    job.setMessage("Starting transfer");

    // allocate byte buffer as requested
    byte[] data = new byte[job.getBlockSize()];
    int readCount = 0;

    // A part file no larger than the source is treated as an already-copied prefix. Its length
    // becomes the resume offset. Example: source 10000, part 4096, block 1024 gives reads at 4096,
    // 5120, 6144, 7168, 8192 and 9216, and the last read returns 784 bytes.
    long targetSize = this.filesize(targetThing, job.getPartPath());
    // A part file larger than the source cannot be a prefix of it, so it is discarded.
    if (targetSize > sourceSize) { // part file is larger than source file, needs to be clobbered
      LOG.debug("Part file found that was larger than source file. Deleting part file and transferring. {}", job);
      this.delete(targetThing, job.getPartPath());
      // -1 sends the next step down the create path, which makes a fresh part file from offset 0.
      targetSize = -1L;
    }

    if (targetSize < 0) { // target .part file is not found, need to create it
      LOG.debug("No part file found. Creating new part file at target. {}", job);
      job.setMessage("Target file created: " + job.getPartPath());

      // Grab the first block from the source file.
      byte[] buffer;
      // A zero-byte source still gets an empty part file, so the checksum and move below have a
      // file to act on. The copy loop then does not run because 0 < 0 is false.
      if (sourceSize == 0) {
        // The source is zero bytes in size, so the part file is created empty.
        buffer = new byte[0];

      } else {
        // create() adds readCount to bytesTransferred, so the loop below continues after this
        // first block.
        readCount = this.read(sourceThing, job.getSourcePath(), 0, data);


        // trim data
        buffer = Arrays.copyOf(data, readCount);
      }

      // now, create the part file at the target
      this.create(targetThing, job.getPartPath(), buffer);

    } else {
      // Bytes already in the part file count as transferred, but the block count is not advanced
      // for them.
      job.setBytesTransferred(targetSize);
    }

    if (targetSize <= sourceSize) { // part file exists. starting to write
      LOG.debug("Part file found at target. Resuming transfer. {}", job);
      job.setMessage("Partial target file found: " + job.getPartPath());

      // Now begin moving bytes from source to target
      while (job.getBytesTransferred() < sourceSize) {
        // The offset is bytesTransferred, which write() advances by the buffer length. Each read
        // therefore starts where the previous write ended.
        readCount = this.read(sourceThing, job.getSourcePath(), job.getBytesTransferred(), data);

        // trim data
        byte[] buffer = Arrays.copyOf(data, readCount);

        this.write(targetThing, job.getPartPath(), job.getBytesTransferred(), buffer);
      }
    }

    // All data has been copied...
    job.setMessage(String.format("Transfer complete. bytes: %d, blocks: %d", job.getBytesTransferred(), job
        .getBlockCount()));

    LOG.debug("Transfer completed. Validating. {}", this.getJob());
    // The checksum is taken on the part path before the move, so a copy that does not match never
    // appears at the target path.
    String partChecksum = this.checksum(targetThing, job.getPartPath(), negotiatedChecksum);
    job.setTargetChecksum(partChecksum);

    // Compare checksums to validate
    if (!StringUtilities.areEquivalent(sourceChecksum, partChecksum)) {
      LOG.error("File validation failed. Moving {}", job.getPartPath());
      // Rename the corrupted file with a .checksum_mismatch extension
      this.move(targetThing, job.getPartPath(), job.getTargetPath() + ".checksum_mismatch");
      // The mismatched copy is left under the .checksum_mismatch name. runImpl then marks the job
      // ERROR and cancels at both ends.
      throw new TransferException(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, String.format(
          "Source file checksum [%s] did not match target file checksum [%s]", job.getSourceChecksum(), job
              .getTargetChecksum()));
    }

    // MoveFile is called with overwrite=true, so an existing file at the target path is replaced.
    LOG.debug("Transfer validated. Moving .part file to final location. {}", this.getJob());
    // now that we know that we have a validated copy, lets move the file to the final location
    this.move(targetThing, job.getPartPath(), job.getTargetPath());
    job.setMessage(String
        .format("Target file moved from %s to %s", job.getPartPath(), job.getTargetPath()));

  }

  /**
   * Gets supported checksums from both source and target, and picks the best match.
   */
  private String getNegotiatedChecksum(Thing sourceThing, Thing targetThing)
      throws Exception {

    // Get checksums supported by the both source and target thing
    InfoTable sourceChecksumAlgorithms = this.getSupportedChecksums(sourceThing);
    InfoTable targetChecksumAlgorithms = this.getSupportedChecksums(targetThing);

    // Compare the values to determine proper checksum
    LinkedHashSet<String> matchingAlgorithms = new LinkedHashSet<String>();
    LinkedHashSet<String> targetAlgorithmsList = new LinkedHashSet<String>();

    // Names are upper-cased on both sides so matching ignores case. The sets also drop duplicate
    // rows.
    sourceChecksumAlgorithms.getRows().forEach(
        algorithmRow -> matchingAlgorithms.add(algorithmRow.getStringValue("checksumAlgorithm")
            .toUpperCase()));
    targetChecksumAlgorithms.getRows().forEach(
        algorithmRow -> targetAlgorithmsList.add(algorithmRow.getStringValue("checksumAlgorithm")
            .toUpperCase()));

    matchingAlgorithms.retainAll(targetAlgorithmsList); // only retain algorithms common to source and target

    String negotiatedChecksum = "";
    // The preference order is SHA512, then SHA256, then MD5. Any other common algorithm is
    // ignored, and a pair sharing none of these three is refused.
    if (matchingAlgorithms.contains("SHA512")) {
      negotiatedChecksum = "SHA512";
    } else if (matchingAlgorithms.contains("SHA256")) {
      negotiatedChecksum = "SHA256";
    } else if (matchingAlgorithms.contains("MD5")) {
      negotiatedChecksum = "MD5";
    }else {
      throw new TransferException(RESTAPIConstants.StatusCode.STATUS_SERVER_REFUSED, String.format(
      "Source [%s] and target [%s] could not negotiate a checksum algorithm for file transfer, could not find any matching algorithms.", sourceThing.getName(), targetThing.getName()));
    }

    getJob().touch();
    return negotiatedChecksum;
  }

  /**
   * Fetch the supported checksum algorithms for the specified repository.
   */
  private InfoTable getSupportedChecksums(Thing thing)
      throws Exception {

    this.checkState();
    InfoTable result = null;
    try {
      // Only GenericHTTPException is logged, with its status code, before being rethrown. Other
      // exceptions pass through unlogged.
      result = thing.processServiceRequest("GetSupportedFileChecksumAlgorithms", new ValueCollection());
    } catch (GenericHTTPException e) {
      LOG.error("GetSupportedFileChecksumAlgorithms service execution failed with status code : {}",
          e.getStatusCode());
      throw e;
    }
    getJob().touch();
    return result;
  }

}
