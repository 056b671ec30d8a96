/*
 * Runs a batch of Callable tasks on a fixed-size thread pool and tracks how many were submitted
 * and how many finished. start() must be called first: it builds the executor, choosing its queue
 * from the capacity given at construction, and records the start time. schedule, shutdown,
 * setNumThreads and the shutdown methods all use that executor and fail with a
 * NullPointerException before it exists. Each task is wrapped so that it counts as completed
 * whether call returns or throws an Exception. shutdownAndAwaitCompletion then waits for the pool
 * to drain, logging progress, and fixes the elapsed time.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.logging.LogUtilities;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class Scheduler {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Scheduler.class);
    
    /**
     * Used when the constructor is given a thread count of zero or below.
     */
    private static final int DEFAULT_NUM_THREADS = 10;
    /**
     * Sentinel capacity that makes start() build an unbounded queue instead of a bounded or
     * handoff queue.
     */
    private static final int UNLIMITED_QUEUE_CAPACITY = -1;
    
    /**
     * Atomic because schedule updates this on the caller's thread while workers update _completed
     * concurrently and progress logging reads both.
     */
    private AtomicInteger _scheduled = new AtomicInteger();
    private AtomicInteger _completed = new AtomicInteger();
    private ThreadPoolExecutor _executorService;
    private int _numThreads = DEFAULT_NUM_THREADS;
    private String _jobName;
    private long _startTime;
    /**
     * Stays 0 until shutdownAndAwaitCompletion finishes or is interrupted; getElapsedTime treats 0
     * as still running.
     */
    private long _elapsedTime;
    private int _taskQueueCapacity = UNLIMITED_QUEUE_CAPACITY;
    
    /**
     * A non-positive count keeps the default, so Scheduler("job", 0) runs 10 threads.
     */
    public Scheduler(String jobName, int numThreads) {
        if(numThreads > 0) {
            _numThreads = numThreads;
        }
        _jobName = jobName;
    }
    
    /**
     * Capacity -1 means unbounded, 0 means direct handoff and a positive value a bounded queue;
     * any other negative value reaches ArrayBlockingQueue in start() and throws
     * IllegalArgumentException there.
     */
    public Scheduler(String jobName, int numThreads, int queueCapacity) {
        this(jobName, numThreads);
        _taskQueueCapacity = queueCapacity;
    }
    
    public void start() {
        _logger.info("Scheduler, job \"" + _jobName + "\", starting with " + _numThreads + " threads");
        if(_taskQueueCapacity ==  UNLIMITED_QUEUE_CAPACITY){
            // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor,
            // backed by an unbounded LinkedBlockingQueue.
            _executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(_numThreads);
        } else if( _taskQueueCapacity == 0) { //TODO: use constant
            // A SynchronousQueue stores nothing, so a submit succeeds only when a worker is free
            // to take the task; otherwise the executor's rejection policy applies.
            _executorService = new MonitoredThreadPoolExecutor("Worker", _numThreads,
                                                                             _numThreads,
                                                                              0L,
                                                                              TimeUnit.MILLISECONDS,
                                                                              new SynchronousQueue<Runnable>());
        } else {
            // Core and maximum are equal, so once every thread is busy and capacity tasks are
            // waiting, further submits hit the rejection policy.
            _executorService = new MonitoredThreadPoolExecutor("Worker", _numThreads,
                    _numThreads,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(_taskQueueCapacity));
        }
        // Elapsed times are measured from here, after the pool exists.
        _startTime = System.currentTimeMillis();
    }
    
    /**
     * Counting before submitting means a fast task can never make _completed exceed _scheduled.
     */
    public void schedule(Callable<?> task) {
        _scheduled.incrementAndGet();
        getExecutorService().submit(new Counter(task));
    }
    
    /**
     * Returns true once every task has finished; on interruption it stops running tasks with
     * shutdownNow, records the elapsed time and returns false.
     */
    public boolean shutdownAndAwaitCompletion() {
        shutdown();
        try {
            // Waits in one-minute slices so progress can be logged each minute; there is no
            // overall limit on the wait.
            while(!getExecutorService().awaitTermination(1, TimeUnit.MINUTES)) {
                if(_logger.isDebugEnabled()) {
                    _logger.debug(_jobName + " progress: " + _completed.get() + " out of " + _scheduled.get() + " completed");    
                }
                
            }
            _elapsedTime = System.currentTimeMillis() - _startTime;
            _logger.warn(_jobName + " completed in " + _elapsedTime + "ms");
            return true;
        } catch(InterruptedException exp) {
            getExecutorService().shutdownNow();
            _elapsedTime = System.currentTimeMillis() - _startTime;
            // Restores the interrupt status so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }
        return false;
    }
    
    public void shutdown() {
        getExecutorService().shutdown();
    }
    
    /**
     * Inner class so it can reach the scheduler's _completed counter; the task's return value is
     * discarded.
     */
    private class Counter implements Runnable {
        
        private Callable<?> _callable;
        
        private Counter(Callable<?> callable) {
            _callable = callable;
        }
        
        @Override
        public void run() {
            try {
                _callable.call();
            } catch(Exception exp) {
                
            }
            _completed.incrementAndGet();
        }
        
    }

    public int getScheduled() {
        return _scheduled.get();
    }

    public int getCompleted() {
        return _completed.get();
    }

    /**
     * While running this is time since start(); after shutdownAndAwaitCompletion it is the fixed
     * duration.
     */
    public long getElapsedTime() {
        if(_elapsedTime > 0) {
            return _elapsedTime;
        }
        return System.currentTimeMillis() - _startTime;
    }

    public int getNumThreads() {
        return _numThreads;
    }

    /**
     * ThreadPoolExecutor requires core to stay at or below maximum, so growing sets maximum first
     * and shrinking sets core first, e.g. 10 to 20 sets max 20 then core 20, while 10 to 4 sets
     * core 4 then max 4.
     */
    public void setNumThreads(int numThreads) {
        _numThreads = numThreads;
        if(numThreads > _executorService.getMaximumPoolSize()) {
            _executorService.setMaximumPoolSize(numThreads);
            _executorService.setCorePoolSize(numThreads);
        } else {
            _executorService.setCorePoolSize(numThreads);
            _executorService.setMaximumPoolSize(numThreads);
        }
    }

    public ExecutorService getExecutorService() {
        return _executorService;
    }

    /**
     * After shutdown, running tasks get waitTimeMs to finish before shutdownNow interrupts them;
     * an interruption during the wait is logged and the pool is left shut down.
     */
    public void forceShutdown(int waitTimeMs) {
        _executorService.shutdown();
        try {
            boolean done = _executorService.awaitTermination(waitTimeMs, 
                                                             TimeUnit.MILLISECONDS);
            if(!done) {
                _logger.warn("Scheduler " + _jobName + " did not complete within alloted time, forcing shutdown");
                _executorService.shutdownNow();
            }
        } catch (InterruptedException exp) {
            _logger.error("Failed to shutdown Scheduler " + _jobName, exp);
        }
    }
    
}
