/*
 * Writes one batch of audit entries as a numbered zip chunk in the configured archive file
 * repository. executeArchive is the entry point for subclasses. It makes sure a per-day folder
 * named after the batch end date exists, lists the existing chunks to pick the next number, and
 * serializes the rows to JSON. It then writes them to a temporary .json file, zips that file and
 * deletes the temporary file. Subclasses implement archiveDataForDay and use the helpers here to
 * bound a day's range, detect empty results and record the last archived timestamp.
 */
package com.brilabex.system.subsystems.audit;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.things.scheduler.SchedulerThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.LongPrimitive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.slf4j.Logger;

abstract class DayArchiver {
    private static final Logger APPLICATION_LOGGER = LogUtilities.getInstance().getApplicationLogger(DayArchiver.class);

    private static final int ONE_DAY = 1;
    private static final int ONE_MILLISECOND = 1;
    private static final int INVALID_CHUNK_VALUE = -1;
    /**
     * Read once per instance from AuditSettings, defaulting to 50000 rows per chunk; callers use
     * intValue, so a fractional setting is truncated.
     */
    private Double chunkSize = (Double) AuditSubsystem.getSubsystemInstance().getConfigurationData().getValueWithDefault("AuditSettings", "offlineAuditArchiveChunkSize", 50000.0D);
    private FileRepositoryThing fileRepositoryThing;

    /**
     * Construction fails with STATUS_NOT_FOUND when no archive file repository is configured, so
     * every instance holds a non-null repository.
     */
    DayArchiver() throws InvalidRequestException {
        FileRepositoryThing configuredArchiveFileRepository = AuditSubsystem.getSubsystemInstance().getConfiguredArchiveFileRepository();
        if (configuredArchiveFileRepository == null) {
            APPLICATION_LOGGER.error("Could not create DayArchiver");
            throw new InvalidRequestException("No file repository thing found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        fileRepositoryThing = configuredArchiveFileRepository;
    }

    Double getChunkSize() {
        return this.chunkSize;
    }

    abstract boolean archiveDataForDay(Query query, DateTime olderThanDate, SchedulerThing auditArchiveSchedulerThing, String lastArchivedTimePropertyName) throws Exception;

    void executeArchive(DateTime endDate, InfoTable auditEntriesInfoTable, String folderName) throws Exception {
        // Names come from the end date's day, e.g. folder "<folderName>/<yyyy-MM-dd>" holding
        // "<yyyy-MM-dd>-chunk0.zip", "-chunk1.zip" and so on.
        String dateString = endDate.toString("yyyy-MM-dd");
        String repositoryPathForDay = folderName + "/" + dateString;
        String zipFileName = dateString + "-chunk";

        createFolder(repositoryPathForDay);

        InfoTable alreadyArchivedFiles = getAlreadyArchivedFiles(repositoryPathForDay, zipFileName);
        int maxChunk = findChunk(alreadyArchivedFiles);

        String oldEntries = convertInfoTableIntoJSONString(auditEntriesInfoTable);

        createZipFile(repositoryPathForDay, zipFileName, maxChunk, oldEntries);
    }

    void createFolder(String dateFolderPath) throws InvalidRequestException {
        boolean createFolderSuccess;

        try {
            // A false return without an exception counts as failure; only an exception leads to
            // the existence check below.
            createFolderSuccess = this.fileRepositoryThing.CreateFolder(dateFolderPath);
        } catch (Exception e) {
            try {
                // If GetFileInfo succeeds, the folder already exists and the CreateFolder error is
                // ignored; if it also fails, the caller gets a single STATUS_INTERNAL_ERROR.
                fileRepositoryThing.GetFileInfo(dateFolderPath);
                // Folder exists. No need for us to re-create.
                createFolderSuccess = true;
            } catch (Exception exception) {
                createFolderSuccess = false;
            }
        }

        if (!createFolderSuccess) {
            throw new InvalidRequestException(
                    "Could not create folder for AuditArchive or the Archive date. Have an administrator check the Audit Archive FileRepository permissions and available space.",
                    RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }
    }

    InfoTable getAlreadyArchivedFiles(String dateFolderPath, String archiveNameStart) throws Exception {
        return fileRepositoryThing.ListFiles(dateFolderPath, archiveNameStart + "%");
    }

    void createZipFile(String dateFolderPath, String archiveNameStart, int maxChunk, String oldEntries) throws Exception {
        // Computed up front with the same formula compressAuditRecords uses, so the finally block
        // can still target the temporary JSON file when compression throws before returning.
        String tempFilePath = dateFolderPath + "/" + archiveNameStart + maxChunk + ".json";

        try {
            tempFilePath = compressAuditRecords(fileRepositoryThing, oldEntries, dateFolderPath, archiveNameStart, maxChunk);
        } finally {
            deleteFile(fileRepositoryThing, tempFilePath);
        }
    }

    /**
     * Returns one more than the highest chunk number listed, or 0 for an empty listing; e.g. names
     * ending chunk0.zip and chunk3.zip give 4, so gaps are not refilled.
     */
    int findChunk(InfoTable archivedFiles) throws InvalidRequestException {
        int nextChunkValue = 0;

        if (archivedFiles.getRowCount() > 0) {
            for (ValueCollection archivedFileRow : archivedFiles.getRows()) {
                String chunkFileName = archivedFileRow.getStringValue("name");
                int currentChunk = getChunkNumberFromArchivePath(chunkFileName);

                // Any listed name without a chunk<digits>.zip part aborts the archive rather than
                // being skipped.
                if (currentChunk == INVALID_CHUNK_VALUE) {
                    throw new InvalidRequestException("Unexpected archive result when finding latest chunk file. Archive was aborted.", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
                } else {
                    nextChunkValue = Math.max(nextChunkValue, currentChunk + 1);
                }
            }
        }

        return nextChunkValue;
    }

    private int getChunkNumberFromArchivePath(String fileName) {
        // The first "chunk" followed by digits and ".zip" supplies the number, e.g.
        // "day-chunk12.zip" gives 12; a digit run too long for an int makes parseInt throw
        // NumberFormatException.
        Pattern pattern = Pattern.compile(".*?chunk(\\d+)\\.zip");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        APPLICATION_LOGGER.error("Unexpected result when searching for Audit Archive Offline chunk file number.");
        return INVALID_CHUNK_VALUE;
    }

    private String compressAuditRecords(FileRepositoryThing fileRepository, String oldEntries, String dateFolderPath, String archiveNameStart, int maxChunk) throws Exception {
        String tempFilePath = dateFolderPath + "/" + archiveNameStart + maxChunk + ".json";
        // CreateZipArchive below is given this JSON file's path and the day folder as the location
        // of "<prefix><n>.zip".
        fileRepository.CreateTextFile(tempFilePath, oldEntries, false);

        String zipName = archiveNameStart + maxChunk + ".zip";
        boolean chunkZipCreationSuccess = fileRepository.CreateZipArchive(zipName, dateFolderPath, tempFilePath);

        // A false result becomes STATUS_INTERNAL_ERROR; createZipFile's finally block still
        // removes the temporary JSON file.
        if (!chunkZipCreationSuccess) {
            APPLICATION_LOGGER.error(
                    "Could not create Offline Archive chunk at: " + dateFolderPath + "/" + zipName + " in FileRepository: " + fileRepository.getName());
            throw new InvalidRequestException("Could not create final zip archive for AuditArchive. Check available space and permissions on the repository.",
                    RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        } else {
            APPLICATION_LOGGER.debug(
                    "Created Offline Archive file chunk created at: " + dateFolderPath + "/" + zipName + " in FileRepository: " + fileRepository.getName());
        }

        return tempFilePath;
    }

    private void deleteFile(FileRepositoryThing fileRepository, String tempFilePath) throws Exception {
        try {
            fileRepository.DeleteFile(tempFilePath);
        } catch (InvalidRequestException ire) {
            // STATUS_NOT_FOUND is ignored, which covers a temporary file that was never created.
            // Any other status is logged and rethrown as STATUS_INTERNAL_ERROR carrying the
            // original message and cause. Exceptions of other types pass through unchanged.
            if (ire.getStatusCode() != RESTAPIConstants.StatusCode.STATUS_NOT_FOUND) {
                APPLICATION_LOGGER.error("Unable to delete Temp Audit Archive file.", ire);
                throw new InvalidRequestException(
                        "An error was encountered when deleting Audit Archive temp file on the Audit Archive FileRepository. "
                                + "Make sure there is sufficient space (at least the size of two unzipped archives for temp work) and proper permissions (create, edit, delete) on the repository. "
                                + "Original error message: {" + ire.getMessage() + "} Original Status Code: {" + ire.getStatusCode().getStatusMessage() + "}",
                        RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ire);
            }
        }
    }

    /**
     * Stores milliseconds on the scheduler thing's property that
     * AuditArchiver.getLastArchiveTimestamp reads back; failures become STATUS_NOT_ACCEPTABLE.
     */
    void setLastArchiveTimestamp(SchedulerThing auditArchiveSchedulerThing, Long lastArchiveTimestamp, String lastArchivedTimePropertyName)
            throws InvalidRequestException {
        try {
            auditArchiveSchedulerThing.setPropertyValue(lastArchivedTimePropertyName, new LongPrimitive(lastArchiveTimestamp));
        } catch (Exception ex) {
            throw new InvalidRequestException("Error in setting the lastArchivedTime." + ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    boolean noMoreRecordsToArchive(InfoTable auditEntries) {
        return (auditEntries.getRowCount() == 0);
    }

    /**
     * Returns the earlier of olderThanDate and the last millisecond of startDate's day (midnight
     * taken in startDate's zone), so one batch stays within one day. E.g. a start at 10:15 with a
     * cutoff two days later gives 23:59:59.999 that day, while a cutoff at 18:00 the same day is
     * returned unchanged.
     */
    DateTime prepareEndDateToCoverEntriesForEntireDay(DateTime olderThanDate, DateTime startDate) {
        return (olderThanDate.isAfter(startDate.plusDays(ONE_DAY).withTimeAtStartOfDay().minusMillis(ONE_MILLISECOND))) ?
                startDate.plusDays(ONE_DAY).withTimeAtStartOfDay().minusMillis(ONE_MILLISECOND) :
                olderThanDate;
    }

    String convertInfoTableIntoJSONString(InfoTable auditEntriesInfoTable) throws Exception {
        // Uses default SerializationOptions; the resulting string becomes the content of the
        // temporary .json file.
        return auditEntriesInfoTable.toJSON(new SerializationOptions()).toString();
    }
}
