package com.brilabex.webservices;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.platform.common.async.TaskAggregatorCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class having common functions related to task/export cache/status map.
 */
public class ExportImportServiceHelper {

   protected static final String PARAM_REPOSITORY_NAME = "repositoryName";   
   protected static final String PARAM_PATH = "path";
   protected static final String HEADER_UNIVERSAL = "universal";
   protected static final String TRACK_TASK_PROGRESS_PARAM = "trackTaskProgress";
   protected static final String TASK_CACHE_KEY = "taskCacheKey";
   protected static final String TASK_PREFIX = "Task-";
   
   /**
    * Enum to track task status of export or migration which in turn is used to track task aggregator complete status.
    *
    */
   protected enum TaskStatus {
      
      /* When task is registered */ 
      REGISTERED,
      
      /* if export or migration task is not found in the status map */
      UNREGISTERED,
      
      /* When task is still in progress */
      INPROGRESS, 
      
      /* when task is successful */
      SUCCESSFUL,
      
      /* Task may partially succeed */
      PARTIAL_SUCCESSFUL,
      
      /* when task is not successful */
      FAILURE;
   }
   
   /**
    * All requests share this map, capped at 100 entries. Once an entry is evicted, a lookup for
    * that task reports UNREGISTERED.
    */
   private static Map<String, TaskStatus> exportStatusCache = Collections.synchronizedMap(new ExportImportStatusMap(100));
   
   /**
    * Helper method to check if task status is being requested i.e requester passed a non-empty taskCacheKey
    * param
    * 
    * @param request Http request
    * @return true if task status is requested else false
    */
   public static boolean isCheckingTaskProgressStatus(HttpServletRequest request) {
      // A null request counts as not tracking.
      boolean isTrackingProgress = false;
      if (request != null) {
         String exportCacheKey = request.getParameter(TASK_CACHE_KEY);
         isTrackingProgress = !StringUtilities.isNullOrEmpty(exportCacheKey);
      }
      return isTrackingProgress;
   }

   /**
    * Returns the tracked status of the migration or export task, or UNREGISTERED if the task is unknown.
    * 
    * @param request HttpServletRequest object
    * @return String having export/migration progress or complete message
    * @throws IOException
    */
   public static String getTaskProgressMessage(HttpServletRequest request) throws IOException {
      // A null request yields an empty string rather than UNREGISTERED.
      String progressMessage = "";
      if (request != null) {
         String exportCacheKey = request.getParameter(TASK_CACHE_KEY);
         // The key must be the task id in decimal form, as written by updateStatus. An unknown or
         // evicted key falls through to UNREGISTERED.
         TaskStatus taskProgressStatus = getStatusMap().get(exportCacheKey);
         if (taskProgressStatus != null) {
            progressMessage = taskProgressStatus.toString();
         } else {
            progressMessage = TaskStatus.UNREGISTERED.toString();
         }
      }
      return progressMessage;
   }
   
   /**
    * Return ExportImportTaskAggregatorCallback object with status tracking enabled if requested
    * 
    * @param request
    * @param jobName
    * @return ExportImportTaskAggregatorCallback object with status tracking enabled
    */
   public static ExportImportTaskAggregatorCallback getExportImportProcessingCallback(HttpServletRequest request, String jobName) {
      // Any non-empty value enables tracking, including "false". A null request is not handled
      // here.
      String trackTaskProgress = request.getParameter(TRACK_TASK_PROGRESS_PARAM);
      return new ExportImportTaskAggregatorCallback(jobName , !StringUtilities.isNullOrEmpty(trackTaskProgress));
   }
   
   private static Map<String, TaskStatus> getStatusMap() {
      return ExportImportServiceHelper.exportStatusCache;
   }
   
   static class ExportImportStatusMap extends LinkedHashMap<String, TaskStatus> {

      private static final long serialVersionUID = 5306502411891127506L;
      /**
       * The same value also serves as the map's initial capacity.
       */
      private int MAX_CAPACITY; 
      
      public ExportImportStatusMap(int capacity) {
         super(capacity);
         MAX_CAPACITY = capacity;
      }
      
      @Override
      protected boolean removeEldestEntry(final Map.Entry<String, TaskStatus> eldest) {
         // This runs after each put. Once size exceeds the cap, the eldest entry is dropped, so at
         // most capacity entries remain. With a cap of 100, the 101st distinct task removes the
         // first. Insertion order is kept, so updating an existing task does not make it younger.
         return this.size() > getMaximumCapacity();
      }

      public int getMaximumCapacity(){
         return MAX_CAPACITY;
      }
   }
   
   static class ExportImportTaskAggregatorCallback extends TaskAggregatorCallback {
      
      private boolean isTrackTaskProgress = false;
      
      public ExportImportTaskAggregatorCallback(String jobName, boolean isTrackProgress) {
         super(jobName);
         isTrackTaskProgress = isTrackProgress;
      }
      
      /**
       * All actions(tasks) are completed successfully
       */
      @Override
      protected void postSuccessProcess() {
         updateStatus(TaskStatus.SUCCESSFUL);
      }
   
      @Override
      protected void postPartialSuccessProcess() {
         updateStatus(TaskStatus.PARTIAL_SUCCESSFUL);
      }

      @Override
      protected void postAllTaskFailureProcess() {
         updateStatus(TaskStatus.FAILURE);
      }

      @Override
      protected void postInProgressProcess() {
         updateStatus(TaskStatus.INPROGRESS);
      }
      
      /**
       * Adding taskId to help find the completion status of import/export task
       */
      @Override
      public void setTaskId(long taskId) {
         super.setTaskId(taskId);
         // The id is set before the status is recorded, because the map key is derived from
         // getTaskId().
         updateStatus(TaskStatus.REGISTERED);
      }

      /**
       * Updates the task status map with taskId and its completion status. It will be used for tracking the completion
       * status on client side
       */
      private void updateStatus(TaskStatus taskStatus) {
         // Without tracking, the shared map is never written.
         if (this.isTrackTaskProgress) {
            // A task id of 42 is stored under "42", which is the value clients pass as
            // taskCacheKey. Each later status for the same task overwrites the earlier one.
            getStatusMap().put(Long.toString(getTaskId()), taskStatus);
         }
      }
   }
}
