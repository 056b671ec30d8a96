package com.brilabex.dataanalysis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple data tracker that tracks the jobs currently running
 * Has methods for adding and removing Jobs from the tracker,
 * retrieving the jobs currently being tracked
 *
 */
class DataAnalysisJobTracker {
    /**
     * Keyed by job name, so two jobs with the same name cannot be tracked at once, whatever their
     * ids.
     */
    private static Map<String, DataAnalysisJob> _tracker = new ConcurrentHashMap<>(5);;
 
    /**
     * Adds a new job to the tracker, and returns true if it was not already being tracked.
     * Otherwise this is returns false.
     * @param job the job to track
     * @return true if the job was added to the tracker, false if it was not
     */
    public static synchronized boolean addJob(DataAnalysisJob job) {
        String jobName = job.getJobName();
        if (_tracker.containsKey(jobName)) {
            return false;
        } else {
            _tracker.put(jobName, job);
            return true;
        }
    }

    /**
     * Returns the specified job, or null if it was not found
     * @param jobName the name of the job to return
     * @return the job that was requested, or null if it is not found
     */
    public static DataAnalysisJob getJob(String jobName) {
        // Not synchronized; the concurrent map alone makes this read consistent.
        return _tracker.get(jobName);
    }

    /**
     * Removes a job from the tracker. Returns true if the job was successfully
     * removed, false otherwise (Non-existent job)
     * @param jobName the name of the job to remove
     * @return true if the job was successfully removed, false otherwise
     */
    public static synchronized boolean deleteJob(String jobName) {
        if (_tracker.containsKey(jobName)) {
            _tracker.remove(jobName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the keys maintained by the job tracker
     */
    @Override
    public String toString() {
        return _tracker.keySet().toString();
    }

    /**
     * Deletes all jobs from the tracker.
     */
    protected static synchronized void deleteAllJobs() {
        // Removing during key iteration is allowed on a ConcurrentHashMap and throws no
        // ConcurrentModificationException.
        for (String key : _tracker.keySet()) {
            _tracker.remove(key);
        }
    }
}
