package com.brilabex.dataanalysis;

import java.time.Instant;

class DataAnalysisJob {
    /**
     * Names match exactly and case-sensitively.
     */
    public enum JobType {
        /**
         * Job reprsenting a Create call
         */
        CREATE,

        /**
         * Job represeting an append call
         */
        APPEND;

        /**
         * Returns a {@link JobType} based on the name of the enum.
         *
         * @param name the name of the enum
         * @return the {@link JobType}
         */
        public static JobType fromName(String name) {
            for (JobType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            // Unknown names yield null here, unlike JobStatus.fromName, which returns NOT_FOUND.
            return null;
        }
    }

    private String _jobName;
    /**
     * -1 marks a job whose id has not been assigned.
     */
    private long _jobId = -1L;
    private JobStatus _status = JobStatus.PROCESSING;
    /**
     * Defaults to construction time unless a constructor or setter supplies one.
     */
    private Instant _startTime = Instant.now();
    /**
     * Jobs default to CREATE unless the five-argument constructor is used.
     */
    private JobType _jobType=JobType.CREATE;

    public JobType getJobType() { return _jobType; }

    /**
     * Constructor.
     * 
     * @param jobName
     *            the user created name of the job
     */
    public DataAnalysisJob(String jobName, long jobId) {
        this._jobName = jobName;
        this._jobId = jobId;
    }

    /**
     * Constructor
     * 
     * @param jobName
     *            the user created name of the job
     * @param status
     *            the status of the Job
     */
    public DataAnalysisJob(String jobName, long jobId, JobStatus status) {
        this(jobName,jobId);
        this._status = status;
    }

    /**
     * Constructor
     * 
     * @param jobName
     *            the user created name of the job
     * @param status
     *            the status of the Job
     * @param startTime
     *            the time that the job starts
     */
    public DataAnalysisJob(String jobName, long jobId, JobStatus status, Instant startTime) {
        this(jobName, jobId, status);
        this._startTime = startTime;
    }
    /**
     * Each constructor chains to the previous one, so only the fields given after name and id
     * replace their defaults.
     */
    public DataAnalysisJob(String jobName, long jobId, JobStatus status, Instant startTime,JobType jobType) {
        this(jobName, jobId, status, startTime);
        this._jobType=jobType;
    }

    public Instant getStartTime() {
        return this._startTime;
    }

    public void setStartTime(Instant startTime) {
        this._startTime = startTime;
    }

    public String getJobName() {
        return this._jobName;
    }

    public void setJobName(String jobName) {
        this._jobName = jobName;
    }

    public long getJobId() { return this._jobId; }

    public void setJobId(long jobId) { this._jobId = jobId; }

    public JobStatus getStatus() {
        return this._status;
    }

    public void setStatus(JobStatus status) {
        this._status = status;
    }
}
