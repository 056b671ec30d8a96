/*
 * Holds shared string keys for the file transfer engine: service names, request and result
 * parameter names, checksum algorithm names and the field names of a reservation record, plus an
 * enum of transfer modes. Because they sit in an interface, every field is implicitly public,
 * static and final, and the nested enum and class are implicitly public and static.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

public interface TransferConstants {

    /**
     * Service names
     */
    String StartFileTransfer                 = "StartFileTransfer";
    String CompleteFileTransfer              = "CompleteFileTransfer";
    String CancelFileTransfer                = "CancelFileTransfer";
    String GetFileInfo                       = "GetFileInfo";
    String GetTransferInfo                   = "GetTransferInfo";
    String GetSupportedFileChecksumAlgorithms= "GetSupportedFileChecksumAlgorithms";
    String GetFileChecksum                   = "GetFileChecksum";
    String CreateBinaryFile                  = "CreateBinaryFile";
    String WriteToBinaryFile                 = "WriteToBinaryFile";
    String AppendToBinaryFile                = "AppendToBinaryFile";
    String ReadFromBinaryFile                = "ReadFromBinaryFile";
    String RenameFile                        = "RenameFile";
    String MoveFile                          = "MoveFile";
    String DeleteFile                        = "DeleteFile";

    /**
     * Parameters
     */
    String TransferId         = "transferId";
    String SourceRepository   = "sourceRepository";
    String TargetRepository   = "targetRepository";
    String SourcePath         = "sourcePath";
    String TargetPath         = "targetPath";
    String SourceFile         = "sourceFile";
    String TargetFile         = "targetFile";
    String SourceChecksum     = "sourceChecksum";
    String TargetChecksum     = "targetChecksum";
    String IsComplete         = "isComplete";
    String IsAsync            = "isAsync";
    String IsRestartEnabled   = "isRestartEnabled";
    String State              = "state";
    String Code               = "code";
    String Message            = "message";
    String BytesTransferred   = "bytesTransferred";
    String StartPosition      = "startPosition";
    String StartTime          = "startTime";
    String EndTime            = "endTime";
    String Duration           = "duration";
    String BlockSize          = "blockSize";
    String BlockCount         = "blockCount";
    String Size               = "size";
    String MaxSize            = "maxSize";
    String User               = "user";
    String StagingDir         = "stagingDir";
    String Timeout = "timeout";
    String IsQueueable        = "isQueueable";
    String EnqueueTime        = "enqueueTime";
    String EnqueueCount       = "enqueueCount";
    String Metadata           = "metadata";
    String EdgeIdleTimeout    = "edgeIdleTimeout";
    String ReservationId      = "reservationId";
    String TransactionId      = "transactionId";
    String ThingName          = "thingName";
    String TransferControl    = "transferControl";

    /**
     * Checksum algorithms
     */
    String SHA512 = "SHA512";
    String SHA256 = "SHA256";
    String MD5    = "MD5";

    /**
     * Service result parameters
     */
    String CHECKSUM_ALGORITHM_LIST = "ChecksumAlgorithmList";
    String CHECKSUM_ALGORITHM      = "checksumAlgorithm";



    enum Mode {
        Read,
        Write;
        /**
         * Lower-cases the constant name, so Read renders as "read" and Write as "write";
         * Mode.valueOf still expects the capitalised name, so passing "read" to it throws
         * IllegalArgumentException.
         */
        @Override
        public String toString() {
            String result = super.toString();
            return result.toLowerCase();
        }
    }


    class Reservation {
        /**
         * The private constructor stops this holder from being instantiated, so it only carries
         * constants.
         */
        private Reservation() {}

        /**
         * This name hides the outer ReservationId: Reservation.ReservationId is "id" while
         * TransferConstants.ReservationId is "reservationId", so qualify the one you mean.
         */
        public static final String ReservationId = "id";
        public static final String ReservedBy = "reservedBy";
        public static final String ReservedAt = "reservedAt";
    }
}
