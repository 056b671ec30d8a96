/*
 * Extends a monitored thread pool so that work submitted with the same EntityReference runs
 * strictly one after another in submission order, while work for different entities runs in
 * parallel. A shared map holds, for each entity, the future of its last submitted task. Each keyed
 * submit chains the new task after that future and stores the result as the new tail, and cleanup
 * removes the entry when the tail finishes. Tasks waiting behind another count against a blocked
 * limit, and a submit without a key gets a random one, so it is never ordered against other work.
 */
package com.brilabex.system.subsystems.eventprocessing;

import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Extension of the thread pool executor to allow ordered event processing without impeding
 * execution of other entity thread pools.  The core functionality is accessed through the
 * submit methods that pass a entity as a key.  All work by the entity is guaranteed to be
 * serialized and ordered.
 */
public class OrderedThreadPoolExecutor extends MonitoredThreadPoolExecutor {

    private ConcurrentHashMap<EntityReference, CompletableFuture<?>> futures;
    private AtomicBoolean isShutdown = new AtomicBoolean(false);
    private AtomicLong totalBlockedTasks;
    private int blockedTaskLimit;
    private Supplier<OrderedThreadPoolExecutor> executorSupplier;

    /**
     * A supplied map must be a ConcurrentHashMap, or the cast throws ClassCastException; passing
     * in another pool's map and counter lets this pool continue that pool's per-entity chains. A
     * null supplier makes chained tasks run on this pool.
     */
    public OrderedThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue, int blockedTaskLimit, Map<EntityReference, CompletableFuture<?>> initEntityFuturesMap, AtomicLong initBlockedTaskCount, Supplier<OrderedThreadPoolExecutor> executorSupplier) {
        super(name, corePoolSize, maximumPoolSize, keepAliveTime, unit, queue);
        this.blockedTaskLimit = blockedTaskLimit;
        if(initEntityFuturesMap != null) {
            futures = (ConcurrentHashMap<EntityReference, CompletableFuture<?>>) initEntityFuturesMap;
        }else {
            futures = new ConcurrentHashMap<EntityReference, CompletableFuture<?>>();
        }
        if(initBlockedTaskCount != null) {
            totalBlockedTasks = initBlockedTaskCount;
        }else {
            totalBlockedTasks  = new AtomicLong();
        }
        this.executorSupplier = executorSupplier;
    }

    public OrderedThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue, int blockedTaskLimit) {
        this(name, corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, blockedTaskLimit, null, null, null);
    }

    /**
     * Read-only view of the pending futures by entity.
     */
    Map<Object, CompletableFuture<?>> getTaskMap(){
        return Collections.unmodifiableMap(futures);
    }
    
    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return this.submit(task, null);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return this.submit(task, (EntityReference) null);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return this.submit(task, result, (EntityReference) null);
    }

    /**
     * ConcurrentHashMap.compute runs atomically per key, so two submits for the same entity cannot
     * both see the same tail, and the chain stays in submission order. With no tail, the task
     * starts on this pool right away. With a tail, the task counts as blocked: with a limit of
     * 200000, the submit that would make the count 200001 is rejected and the count restored, and
     * compute leaves the mapping unchanged when it throws.
     */
    public <T> Future<T> submit(Callable<T> task, EntityReference key){
        EntityReference entityReference = key;
        if(isShutdown.get()){
            throw new RejectedExecutionException("This pool is shutdown");
        }
        if(entityReference == null){
            entityReference = new EntityReference(UUID.randomUUID().toString(), RelationshipTypes.BrilabexRelationshipTypes.Unknown);
        }

        CompletableFuture<T> newCompletableFuture = (CompletableFuture<T>) futures.compute(entityReference, (mappedEntityReference,  currentFuture) -> {
            if(currentFuture != null){
                if(totalBlockedTasks.incrementAndGet() > blockedTaskLimit){
                    totalBlockedTasks.decrementAndGet(); 
                    throw new RejectedExecutionException("This task would exceed capacity");
                }
                // handle swallows the previous task's failure, so one failed event does not stop
                // later events for the same entity.
                return currentFuture.handle((previousReturn, previousEx)->{
                    // We dont care about exceptions here.
                    return previousReturn;
                }).thenCompose(previousReturn -> {
                    // The task stops counting as blocked once its predecessor finishes, just
                    // before it is scheduled.
                    totalBlockedTasks.decrementAndGet();
                    Executor executor = this;
                    if(executorSupplier != null)
                    {
                        // Asks for the current pool at the moment the predecessor finishes, so
                        // after a transition the task goes to the replacement pool instead of this
                        // shut-down one.
                        Executor tempExecutor = executorSupplier.get();
                        if(tempExecutor != null) {
                                executor = tempExecutor;
                        }
                    }
	                return CompletableFuture.supplyAsync(()->{
	                    try {
	                        return task.call();
	                    } catch (Exception e) {
	                        // Checked exceptions are wrapped so the returned future completes
	                        // exceptionally with the cause.
	                        throw new CompletionException(e);
	                    }
	                }, executor);
                });
            }else{
                return CompletableFuture.supplyAsync(()-> {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }, this);
            }
        });
        // Registered after compute returns, so cleanup compares against the exact future stored
        // for this key.
        applyCleanup(newCompletableFuture, entityReference);
        return newCompletableFuture;
    }

    public Future<Object> submit(Runnable task, EntityReference key){
        Callable<Object> callable = Executors.callable(task, null);
        return this.submit(callable, key);
    }

    public <T> Future<T> submit(Runnable task, T result, EntityReference key){
        Callable<T> callable = Executors.callable(task, result);
        return this.submit(callable, key);
    }

    @Override
    public void shutdown() {
        // Only the first call proceeds. It makes new submits fail at once, while a background
        // thread waits for every pending entity chain, ignoring failures, before shutting down the
        // underlying pool, so chained tasks can still be scheduled here.
        if(isShutdown.getAndSet(true)){
            return;
        }
        new Thread(()->{
            CompletableFuture<?>[] future = new CompletableFuture[futures.size()];
            int futureIndex = 0;
            for(CompletableFuture<?> futur : futures.values()){
                future[futureIndex] = futur;
                futureIndex++;
            }
            // copyOf trims the array to the futures actually seen, since cleanup may remove
            // entries while the snapshot is taken.
            CompletableFuture.allOf(Arrays.copyOf(future, futureIndex)).exceptionally(e -> null).join();
            super.shutdown();
        }).start();
    }

    /** This differs from shutdown by marking pool as shutdown and shutting down the
     *  underlying executor right away instead of waiting for the pending entity futures.
     */
    void transition() {
        if(isShutdown.getAndSet(true)) {
            return;
        }
        super.shutdown();
    }
    
    @Override
    public InfoTable getBrilabexMetrics() throws Exception {
        InfoTable monitoredStats = super.getBrilabexMetrics();
        monitoredStats.addRow(BrilabexMetric.create("blockedTaskCount", "Number of tasks blocked by in-order requirement", this.getBlockedTaskCount()));
        return monitoredStats;
    }

    public long getBlockedTaskCount(){
        return totalBlockedTasks.get();
    }

    @Override
    public long getTaskCount() {
        // Blocked tasks are not yet in the pool's queue, so they are added to count all accepted
        // work.
        return super.getTaskCount() + this.getBlockedTaskCount();
    }

    /**
     * Removes the entity's entry only if it still points to this future. Example: A runs and B is
     * chained, so the map holds B; when A completes the entry differs and is kept, and when B
     * completes it is removed, so the next submit starts at once.
     */
    private void applyCleanup(CompletableFuture<?> future, EntityReference key){
        future.whenComplete((input, exception)->{
            futures.compute(key, (currentKey, currentFuture) ->{
                if(currentFuture == null || currentFuture == future){
                    return null;
                }else{
                    return currentFuture;
                }
            });
        });
    }

    public void setBlockedTaskLimit(int newBLockedTaskLimit) {
        this.blockedTaskLimit = newBLockedTaskLimit;
    }
}
