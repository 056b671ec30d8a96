/*
 * Wraps a standard thread pool so that its worker threads share a name prefix and its usage can be
 * read back as a metrics table. Threads come from a nested factory that names each one with the
 * pool name, a dash and a counter value, and marks it as a daemon. getBrilabexMetrics takes a
 * snapshot of the executor's live counts and adds the growth in its submitted and completed task
 * counts to running totals. resetBrilabexMetrics zeroes only those totals, so the next snapshot
 * reports only the tasks counted since the reset.
 */
package com.brilabex.common.utils;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A thread pool executor that reports metrics about its usage */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor
{
    /**
     * Totals are built from deltas against the last executor counts read, so resetBrilabexMetrics
     * can zero them without touching the executor's own counters, which cannot be reset.
     */
    private long _totalSubmittedTasks = 0;
    private long _totalCompletedTasks = 0;
    private long _lastTotalSubmittedTasks = 0;
    /**
     * The executor counts as of the previous getBrilabexMetrics call, used as the baseline for the
     * next delta.
     */
    private long _lastTotalCompletedTasks = 0;

    public MonitoredThreadPoolExecutor(
        String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue )
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(name));
    }

    public MonitoredThreadPoolExecutor(
        String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler )
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(name), handler);
    }

    /** The thread factory that names the threads */
    private static class NamedThreadFactory implements ThreadFactory
    {
        private String name;
        private UniqueID counter;
        public NamedThreadFactory(String name)
        {
            this.name = name + "-";
            this.counter = new UniqueID();
            // The first counter value is taken here and discarded, so thread names start from the
            // value after it.
            this.counter.counter();
        }
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r);
            thread.setName(name + counter.counter());
            // Daemon threads do not keep the JVM running, so an idle pool never blocks shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }

    /** Get metrics about the use/performance of this thread pool */
    public InfoTable getBrilabexMetrics()
        throws Exception
    {
        InfoTable it = new InfoTable();

        FieldDefinition name        = new FieldDefinition("name",      "The name of the metric",        BaseTypes.STRING);
        FieldDefinition description = new FieldDefinition("description", "A description of the metric", BaseTypes.STRING);
        FieldDefinition value       = new FieldDefinition("value",     "The value of the metric",       BaseTypes.NUMBER);

        it.addField(name);
        it.addField(description);
        it.addField(value);

        int corePoolSize = getCorePoolSize();
        int maxPoolSize = getMaximumPoolSize();
        int poolSize = getPoolSize();
        int activeCount = getActiveCount();
        // Counts only tasks still waiting in the queue, not the ones currently running.
        int queueSize = getQueue().size();
        int largestPoolSize = getLargestPoolSize();
        long currentSubmittedTasks = getTaskCount();
        long currentComplettedTasks = getCompletedTaskCount();

        // For example, if the last read saw 10 submitted tasks and the executor now reports 15,
        // the total grows by 5.
        _totalSubmittedTasks += currentSubmittedTasks - _lastTotalSubmittedTasks;
        _totalCompletedTasks += currentComplettedTasks - _lastTotalCompletedTasks;
        // The baselines must be updated after both deltas are taken, or the next call would count
        // the same tasks again.
        _lastTotalSubmittedTasks = currentSubmittedTasks;
        _lastTotalCompletedTasks = currentComplettedTasks;

        it.addRow(BrilabexMetric.create("corePoolSize", "Core pool size",corePoolSize));
        it.addRow(BrilabexMetric.create("maxPoolSize", "Max threads that will be created",maxPoolSize));
        it.addRow(BrilabexMetric.create("curentPoolSize", "Threads currently in pool", poolSize));
        it.addRow(BrilabexMetric.create("activeThreads", "Active threads", activeCount));
        it.addRow(BrilabexMetric.create("queueSize", "Tasks awaiting execution", queueSize));
        it.addRow(BrilabexMetric.create("largestPoolSize", "Max number of threads that existed at one time", largestPoolSize));
        it.addRow(BrilabexMetric.create("submitedTaskCount", "Total number of tasks submitted", _totalSubmittedTasks));
        it.addRow(BrilabexMetric.create("completedTaskCount", "Total number of tasks completed", _totalCompletedTasks));


        return it;
    }

    /** Reset any resettable metrics */
    public void resetBrilabexMetrics()
    {
        // The baselines are left alone, so if the executor reports 18 tasks after a reset taken at
        // 15, the next read gives a total of 3.
        _totalSubmittedTasks = 0;
        _totalCompletedTasks = 0;
    }
}
