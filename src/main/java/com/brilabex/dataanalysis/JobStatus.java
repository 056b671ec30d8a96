package com.brilabex.dataanalysis;

/**
 * Enum listing of job statuses.
 *
 */
public enum JobStatus {

    /**
     *  If the job is not found
     */
    NOT_FOUND,

    /**
     * When the job has been started and is being set up
     */
    PROCESSING,

    /**
     * When performing Ephemeral jobs, it is possible for jobs to be queued because there are a large number of jobs
     * and all the resources are being used. This status means, job is yet to be taking off the queue and execution.
     */
    QUEUED,

    /**
     * If the job has been sent to the server
     */
    RUNNING,

    /**
     * If the job has been completed successfully
     */
    COMPLETED,

    /**
     * If the job has failed
     */
    FAILED;

    /**
     * Returns the enum that matches the status name
     *
     * @param name the name of the field to retrieve
     * @return the associated {@link JobStatus}
     */
    public static JobStatus fromName(String name) {
        // Matching is exact and case-sensitive.
        for (JobStatus status : JobStatus.values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }

        // Unknown or null names map to NOT_FOUND rather than null.
        return JobStatus.NOT_FOUND;
    }
}
