/*
 * Runs file transfer tasks on a named thread pool and keeps the shared TransferTracker in step
 * with them. Before a task runs, its job is registered with the tracker under the task's own
 * security context. A failed registration marks the job as a conflict error, and a successful one
 * marks it accepted and starts the task. After a task runs, a job in a terminal state is removed
 * from the tracker and its task completed, and the tracker is stopped when the pool terminates.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.ApproximatelyBoundedLinkedTransferQueue;
import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TransferExecutor extends MonitoredThreadPoolExecutor {

    private static Logger LOG = LoggerFactory.getLogger(TransferExecutor.class);

    public static final String THREAD_NAME_PREFIX = "FileTransfer";

    private TransferTracker tracker;

    public TransferExecutor(int minPoolSize, int maxPoolSize, int queueSize, long keepAlive, TransferTracker tracker) {
        // keepAlive is read in seconds, and the queue is only approximately bounded by queueSize.
        super(THREAD_NAME_PREFIX, minPoolSize, maxPoolSize, keepAlive, TimeUnit.SECONDS, new ApproximatelyBoundedLinkedTransferQueue<>(queueSize));
        this.tracker = tracker;
    }

    @Override
    public void execute(Runnable command) {
        super.execute(command);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        // Assumes every submitted Runnable is a TransferTask; anything else fails here with
        // ClassCastException.
        TransferTask task = (TransferTask) runnable;
        TransferJob job = task.getJob();
        ThreadLocalContext.setSecurityContext(task.getSecurityContext());
        try {
            boolean success = this.tracker.insert(job);
            if (!success) {
                job.setCode(RESTAPIConstants.StatusCode.STATUS_CONFLICT);
                job.setMessage(String.format("Transfer to thing: %s path: %s already in progress", job.getTargetRepo(), job.getTargetPath()));
                job.setState(TransferJob.JobState.ERROR);
            } else {
                job.setCode(RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
                job.setMessage("Transfer request accepted");
                task.start();
            }
        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
        super.beforeExecute(thread, runnable);
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        TransferTask task = (TransferTask) runnable;
        TransferJob job = task.getJob();
        // Non-terminal jobs stay in the tracker after their task ends.
        if (job.isTerminal()) {
            tracker.remove(job);
            task.complete();
        }
    }

    @Override
    protected void terminated() {
        LOG.info("Terminating File Transfer Executor");
        super.terminated();
        tracker.stop();
    }
}
