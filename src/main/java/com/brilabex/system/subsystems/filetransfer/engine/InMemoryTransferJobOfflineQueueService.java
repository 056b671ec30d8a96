package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedIntegerCounter;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.cache.SharedValueMap;
import com.brilabex.cache.ignite.impl.SharedValueListImpl;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IFileTransferOfflineQueueModelProvider;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.persistence.provider.QueuedTransferJob;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob.JobState;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.cache.Cache;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.MutableEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InMemoryTransferJobOfflineQueueService keeps track of file transfers that have been queued for offline devices.
 * 
 * The service maintains an in memory queue map for each device, and where each device may have multiple file
 * transfers queued up.  Optionally, queued transfer jobs may be persisted and reloaded on startup.
 * 
 */
public class InMemoryTransferJobOfflineQueueService<V extends Serializable,L extends List<V> & Serializable> implements ITransferJobOfflineQueueService {

	public static final int MILLIS_PER_SECOND = 1000;
	public static final double TTL_THRESHOLD_1_PERCENTAGE = .50; //50%
	public static final double TTL_THRESHOLD_2_PERCENTAGE = .75; //75%
	public static final double TTL_THRESHOLD_3_PERCENTAGE = .875; //87.5%

	private static final int INITIAL_TRANSFER_TIME_TO_LIVE = 24 * 60 * 60;//24 Hours in seconds

	private static final Logger LOG = LoggerFactory.getLogger(InMemoryTransferJobOfflineQueueService.class);

	//the number of tid's to read from the persistence on each iteration when reloading the queue
	private static final int OFFLINE_QUEUE_CHUNK_SIZE = 100;

	/**
	 * Maps the thing name to a collection of file transfer job ids that have been enqueued, and waiting for a device to connect.
	 */
	private TransferIdJobOfflineQueueCache thingToTidQueueCache = new TransferIdJobOfflineQueueCache(CacheProvider.getInstance().getCache("transferJobOfflineQueueCache"));

	/**
	 * Maps the file transfer id to the file transfer job object associated with it.
	 */
	private SharedValueMap<String,TransferJob> idToJobMap = CacheProvider.getInstance().getSharedValueMap(getClass(), "default", "idToJobMap");

	/**
	 * The maximum total number of file transfer jobs that can be queued by the server
	 */
	private SharedIntegerCounter maxQueueSize = CacheProvider.getInstance().getSharedIntegerCounter(getClass(), "maxQueueSize", 50000, 0, Integer.MAX_VALUE);

	/**
	 * The maximum number of file transfer jobs for a given Thing that can be queued by the server
	 */
	private SharedIntegerCounter maxQueuePerThingSize = CacheProvider.getInstance().getSharedIntegerCounter(getClass(), "maxQueuePerThingSize", 10, 0, Integer.MAX_VALUE);

	/**
	 * The maximum time to live for a job that has been queued, counted in TTL buckets.
	 */
	private SharedIntegerCounter transferTimeToLive;
	private SharedLongCounter transferTimeToLiveThreshold1;
	private SharedLongCounter transferTimeToLiveThreshold2;
	private SharedLongCounter transferTimeToLiveThreshold3;

	/**
	 * Handle to ITransferService to issue TTLEvent
	 */
	private ITransferService transferService;

	/**
	 * Maps each TTL bucket (enqueue time divided by <code>ttlBucketSize</code>) to the ids of the jobs enqueued in it.
	 */
	private Cache<Long, ArrayList<String>> transferQueueTTLCache = CacheProvider.getInstance().getCache("inMemoryTransferJobOfflineQueueService_transferQueueTTLCache");

	/**
	 * The last ttl slot evaluation time.
	 */
	private long lastTTLEvaluationTime = 0;

	/**
	 * The size of each slot in the transferQueueTTLCache
	 */
	private int ttlBucketSize;

	/**
	 * Evaluates the transferQueueTTLCache for transfer expiry
	 */
	private TimerTask evaluateTransferJobExpiryTask;

	/**
	 * Used to evaluate transfer jobs for expiration
	 */
	private Timer transferJobExpiryCheckTimer = new Timer();

	/**
	 * Creates the service and schedules the periodic transfer job expiry check.
	 */
	public InMemoryTransferJobOfflineQueueService(ITransferService transferService, final long ttlEvaluationFrequency, final int ttlBucketSize) {
		this.transferService = transferService;
		this.ttlBucketSize = ttlBucketSize;

		// The TTL is stored as a number of buckets: seconds * (1000 / ttlBucketSize), using
		// integer division. With ttlBucketSize = 100 that is 10 buckets per second, so 24 hours is
		// 86400 * 10 = 864000 buckets. ttlBucketSize must be non-zero.
		this.transferTimeToLive = CacheProvider.getInstance().getSharedIntegerCounter(getClass(), "transferTimeToLive", INITIAL_TRANSFER_TIME_TO_LIVE * (MILLIS_PER_SECOND / ttlBucketSize), 0, Integer.MAX_VALUE);
		// Thresholds are 50%, 75% and 87.5% of the TTL, also in buckets. With the 864000-bucket
		// example they are 432000, 648000 and 756000.
		this.transferTimeToLiveThreshold1 = CacheProvider.getInstance().getSharedLongCounter(getClass(), "transferTimeToLiveThreshold1", (long)(INITIAL_TRANSFER_TIME_TO_LIVE * (MILLIS_PER_SECOND / ttlBucketSize) * TTL_THRESHOLD_1_PERCENTAGE), 0L, Long.MAX_VALUE);
		this.transferTimeToLiveThreshold2 = CacheProvider.getInstance().getSharedLongCounter(getClass(), "transferTimeToLiveThreshold2", (long)(INITIAL_TRANSFER_TIME_TO_LIVE * (MILLIS_PER_SECOND / ttlBucketSize) * TTL_THRESHOLD_2_PERCENTAGE), 0L, Long.MAX_VALUE);
		this.transferTimeToLiveThreshold3 = CacheProvider.getInstance().getSharedLongCounter(getClass(), "transferTimeToLiveThreshold3", (long)(INITIAL_TRANSFER_TIME_TO_LIVE * (MILLIS_PER_SECOND / ttlBucketSize) * TTL_THRESHOLD_3_PERCENTAGE), 0L, Long.MAX_VALUE);

		this.evaluateTransferJobExpiryTask = new TimerTask() {

			@Override
			public void run() {
				// Only the singleton server evaluates expiry, so each warning and eviction is
				// issued once across the cluster.
				if(BrilaBexServer.getInstance().isSingletonServer()) {
					try {
						// The clock is counted in buckets of ttlBucketSize milliseconds, the same
						// unit as the bucket keys written on enqueue, so time differences here are
						// bucket counts.
						long currentTime = System.currentTimeMillis() / ttlBucketSize;
						// The first run has no previous time and uses ttlEvaluationFrequency as
						// the number of buckets to scan back.
						long timeSinceLastEvaluation = lastTTLEvaluationTime == 0 ? ttlEvaluationFrequency : currentTime - lastTTLEvaluationTime;

						long threshold1Time = currentTime - transferTimeToLiveThreshold1.get();
						Set<Long> threshold1Keys =  new HashSet<Long>();
						// Every bucket that crossed this threshold since the last run is fetched:
						// keys threshold1Time, threshold1Time - 1, and so on for
						// timeSinceLastEvaluation buckets. If 5 buckets have passed, 5 keys are
						// read, so each bucket reaches each threshold in exactly one run.
						for (int i=0; i<timeSinceLastEvaluation; i++) {
							threshold1Keys.add(threshold1Time - i);
						}
						Map<Long,ArrayList<String>> threshold1Entries = transferQueueTTLCache.getAll(threshold1Keys);
						threshold1Entries.forEach((k, v) -> v.forEach(tid -> issueTTLWarning(tid)));


						long threshold2Time = currentTime - transferTimeToLiveThreshold2.get();
						Set<Long> threshold2Keys =  new HashSet<Long>();
						for (int i=0; i<timeSinceLastEvaluation; i++) {
							threshold2Keys.add(threshold2Time - i);
						}
						Map<Long,ArrayList<String>> threshold2Entries = transferQueueTTLCache.getAll(threshold2Keys);
						threshold2Entries.forEach((k, v) -> v.forEach(tid -> issueTTLWarning(tid)));


						long threshold3Time = currentTime - transferTimeToLiveThreshold3.get();
						Set<Long> threshold3Keys =  new HashSet<Long>();
						for (int i=0; i<timeSinceLastEvaluation; i++) {
							threshold3Keys.add(threshold3Time - i);
						}
						Map<Long,ArrayList<String>> threshold3Entries = transferQueueTTLCache.getAll(threshold3Keys);
						threshold3Entries.forEach((k, v) -> v.forEach(tid -> issueTTLWarning(tid)));


						long expiryTime = currentTime - transferTimeToLive.get();
						Set<Long> expiredKeys =  new HashSet<Long>();
						for (int i=0; i<timeSinceLastEvaluation; i++) {
							expiredKeys.add(expiryTime - i);
						}
						Map<Long,ArrayList<String>> expiredEntries = transferQueueTTLCache.getAll(expiredKeys);
						// Expired buckets are read, then removed from the cache, then evicted one
						// tid at a time. A bucket is never read again once it has passed the TTL;
						// the warning thresholds leave their buckets in place.
						transferQueueTTLCache.removeAll(expiredKeys);
						expiredEntries.forEach((k, v) -> v.forEach(tid -> issueTTLEviction(tid)));

						// This is only reached when no exception was thrown. After a failed run,
						// the next run scans back over the buckets it missed.
						lastTTLEvaluationTime = currentTime;
					}
					catch(Exception ex) {
						LOG.error("Error occurred while trying to evaluate trensfer job expiry.", ex);
					}
				}
			}
		};
		transferJobExpiryCheckTimer.scheduleAtFixedRate(evaluateTransferJobExpiryTask, 0, ttlEvaluationFrequency);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TransferJob dequeueTransferJob(Thing thing) {
		if (thing != null) {
			return dequeueTransferJob(thing.getName());
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TransferJob dequeueTransferJob(String thingName) {
		if (thingName != null) {

			TransferJob job = thingToTidQueueCache.removeAndGetValue(thingName);
			if (job != null) {
				try {
					// A persistence failure is logged only. The job is still dequeued and removed
					// from the map and its TTL bucket.
					removePersistedTransferJob(job.getTid());
				}
				catch(Exception e) {
					LOG.error("Error removing queued transfer job from the persistence provider for thingName={} job={}",
							 new Object[]{thingName, job, e});
				}
				LOG.debug("dequeueing file transfer job for thingName={} job={}",thingName, job);
				removeJobFromMap(job.getTid());
				removeJobFromTTLCache(job);
			}
			return job;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TransferJob> getQueuedTransferJobs() {
		List<TransferJob> transferJobList = new ArrayList<>();
		for (TransferJob job: idToJobMap.toMap().values()) {
			transferJobList.add(job);
		}
		return Collections.unmodifiableList(transferJobList);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<TransferJob> getQueuedTransferJobs(String thingName) {
		if (thingName != null) {
			Queue<String> queue = thingToTidQueueCache.get(thingName);
			if (queue != null) {
				List<TransferJob> transferJobList =  new ArrayList<TransferJob>();
				for (String job : queue) {
					// An entry is null when its tid is no longer in idToJobMap.
					transferJobList.add(idToJobMap.get(job));
				}
				return Collections.unmodifiableList(new ArrayList<TransferJob>(transferJobList));
			}
		}
		return Collections.emptyList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TransferJob getQueuedTransferJob(String tid) {
		if (tid == null) {
			return null;
		}
		return idToJobMap.get(tid);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getQueuedTransferJobCount() {
		// Counts a full snapshot of the shared map.
		return idToJobMap.toMap().values().size();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getQueuedTransferJobCount(String thingName) {
		if (thingName != null) {
			Queue<String> queue = thingToTidQueueCache.get(thingName);
			if (queue != null) {
				return queue.size();
			}
		}
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TransferJob removeQueuedTransferJob(String tid) {
		if (tid != null) {
			try {
				// The persisted record is removed even when the tid is not in idToJobMap. In that
				// case the in-memory queues are left untouched and null is returned.
				removePersistedTransferJob(tid);
			}
			catch(Exception e) {
				LOG.error("Error removing queued transfer job from the persistence provider for tid={}",
						new Object[]{tid, e});
			}
			TransferJob job = removeJobFromMap(tid);
			if (job != null) {

				// The queue key is a Thing name. The target repo is tried first, then the source
				// repo, then a scan of every queue. The job's TTL bucket entry is not removed
				// here.
				if (!thingToTidQueueCache.removeJobFromQueue(job.getTargetRepo(), job) 
						&& !thingToTidQueueCache.removeJobFromQueue(job.getSourceRepo(), job))
					thingToTidQueueCache.removeJobFromQueue(job);
				return job;
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize.set(maxQueueSize);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setMaxQueuePerThingSize(int maxQueuePerThingSize) {
		this.maxQueuePerThingSize.set(maxQueuePerThingSize);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTransferTimeToLive(int transferTimeToLive) {
		// Converts seconds to buckets in int arithmetic, so the product must fit in an int. The
		// thresholds below are widened to long before multiplying.
		this.transferTimeToLive.set(transferTimeToLive * (MILLIS_PER_SECOND / ttlBucketSize));

		this.transferTimeToLiveThreshold1.set((long)((long)transferTimeToLive * (MILLIS_PER_SECOND / ttlBucketSize) * TTL_THRESHOLD_1_PERCENTAGE));
		this.transferTimeToLiveThreshold2.set((long)((long)transferTimeToLive * (MILLIS_PER_SECOND / ttlBucketSize) * TTL_THRESHOLD_2_PERCENTAGE));
		this.transferTimeToLiveThreshold3.set((long)((long)transferTimeToLive * (MILLIS_PER_SECOND / ttlBucketSize) * TTL_THRESHOLD_3_PERCENTAGE));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadPersistedQueuedTransferJobs() throws TransferException {
		List<String> enqueueErrors = new ArrayList<>();
		try {
			//read the jobs, chunk by chunk
			QueryCriteria criteria = new QueryCriteria();
			criteria.setMaxItems(OFFLINE_QUEUE_CHUNK_SIZE);//set the max items for this batch
			int firstResult = 0;
			criteria.setFirstResult(firstResult);//the index in the set of tid's to start reading from

			List<QueuedTransferJob> queuedJobs = getFileTransferOfflineQueueModelProvider().getQueuedTransferJobs(criteria);
			// Pages of OFFLINE_QUEUE_CHUNK_SIZE are read until an empty page is returned. A
			// failure on one job is collected and loading continues; any other exception stops the
			// whole load.
			while (!queuedJobs.isEmpty()) {

				for(final QueuedTransferJob queuedJob : queuedJobs) {
					try {
						// persistFlag is false because these jobs already exist in persistence.
						enqueueTransferJob(queuedJob.getThingName(), queuedJob.getTransferJob(), false);
					}
					catch(TransferException e) {
						enqueueErrors.add("job=" + queuedJob + " error=" + e.getMessage());
					}
				}
				firstResult += OFFLINE_QUEUE_CHUNK_SIZE;
				criteria = new QueryCriteria();
				criteria.setMaxItems(OFFLINE_QUEUE_CHUNK_SIZE);//set the max items for this batch
				criteria.setFirstResult(firstResult);//the index in the set of tid's to start reading from
				queuedJobs = getFileTransferOfflineQueueModelProvider().getQueuedTransferJobs(criteria);
			}
		}
		catch(Exception e) {
			throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, "Error loading queued transfer jobs from persistence provider", e);
		}

		// Enqueue failures are reported together, once all pages have been read.
		if(!enqueueErrors.isEmpty()) {
			throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, "Error enqueuing queued transfer job(s) from persistence provider: " + enqueueErrors);
		}
	}

	private TransferJob removeJobFromMap(String tid) {
		return idToJobMap.remove(tid);
	}

	private boolean removeJobFromTTLCache(TransferJob job) {
		long jobTTLCacheBucket = (job.getEnqueueTime() / ttlBucketSize);
		return new SharedValueListImpl(transferQueueTTLCache, jobTTLCacheBucket).remove(job.getTid());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void enqueueTransferJob(Thing thing, TransferJob job) throws TransferException {
		if(thing != null) {
			enqueueTransferJob(thing.getName(), job);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void enqueueTransferJob(String thingName, TransferJob job) throws TransferException {
		enqueueTransferJob(thingName, job, true);
	}

	private void enqueueTransferJob(String thingName, TransferJob job, boolean persistFlag) throws TransferException {
		ArgumentValidator.validateNotNull(thingName, "thingName cannot be null");
		ArgumentValidator.validateNotNull(job, "job cannot be null");

		int maxQueueSizeValue = maxQueueSize.get();
		int maxQueuePerThingSizeValue = maxQueuePerThingSize.get();

		//check the overall queue capacity
		if (idToJobMap.size() >= maxQueueSizeValue) {
			throw new TransferException(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, "Unable to enqueue file transfer since the queue is full maxQueueSize=" + maxQueueSizeValue + ", thingName=" + thingName + ", jobTid=" + job.getTid());
		}

		//check if the job id has already been enqueued
		if (idToJobMap.get(job.getTid()) != null) {
			throw new TransferException(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, "The same file transfer job was enqueued more than once for thingName=" + thingName + ", jobTid=" + job.getTid());
		}

		long currentTime = System.currentTimeMillis();

		if(job.getEnqueueTime() == 0) {
			//set the enqueue time
			job.setEnqueueTime(currentTime);
		}
		else if(job.getEnqueueTime() < (currentTime - ((long)transferTimeToLive.get() * ttlBucketSize)))  {
			//the job has 'expired', and we're not going to enqueue it
			LOG.warn("File transfer has expired and was removed from the queue since its TTL of {} seconds has been reached.  job={}", transferTimeToLive.get(), job);
			return;
		}

		// Must match the bucket computed in removeJobFromTTLCache, or the tid cannot be removed
		// from its bucket later.
		long jobTTLCacheBucket = (job.getEnqueueTime() / ttlBucketSize);

		//store the job id in the TTL cache buckets
		new SharedValueListImpl(transferQueueTTLCache, jobTTLCacheBucket).add(job.getTid());

		Queue<String> queue = thingToTidQueueCache.get(thingName);
		if (queue != null && queue.size() >= maxQueuePerThingSize.get()) {
			throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, "Unable to enqueue file transfer since offline queue for the Thing is full.  maxQueuePerThingSize=" +
					maxQueuePerThingSizeValue +
					", thingName=" + thingName + 
					", jobTid=" + job.getTid());
		}

		long overallTimeInQueue = currentTime - job.getEnqueueTime();
		long evictionDelayMillis = ((transferTimeToLive.get() * 1000) - overallTimeInQueue);

		//capture the state to put back in case of error
		long oldEnqueueCount = job.getEnqueueCount();
		JobState oldState = job.getState();
		String oldMessage = job.getMessage();
		StatusCode oldCode = job.getCode();
		job.incrementEnqueueCount();
		
		//enqueue the job
		job.setState(JobState.QUEUED);
		job.setMessage("File transfer has been queued");
		job.setCode(StatusCode.STATUS_ACCEPTED);

		// Integer.MAX_VALUE disables the size limit inside the entry processor. The per-Thing
		// limit is the check above, so a false result here means the tid was already in this
		// Thing's queue.
		boolean updated = thingToTidQueueCache.add(thingName, job, Integer.MAX_VALUE);
		if (updated) {
			LOG.debug("enqueued file transfer job for thingName={} job={} evictionDelayMillis={}", 
					new Object[]{thingName, job, evictionDelayMillis});
			
			// Also track the job id in the global transfer job map
			idToJobMap.put(job.getTid(), job);

			if(persistFlag) {
				try {
					persistQueuedTransferJob(thingName, job);
				}
				catch(Exception e) {
					//if there's an error persisting, we still enqueued, so have to remove it from the tracking set
					removeQueuedTransferJob(job.getTid());
					throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, "Error adding queued transfer job to the persistence provider for thingName=" + thingName + " job=" + job, e);
				}
			}
		}
		else {
			//there was an error putting the job in the queue, put back the values
			job.setEnqueueCount(oldEnqueueCount);
			job.setState(oldState);
			job.setMessage(oldMessage);
			job.setCode(oldCode);
			throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, "Unable to enqueue file transfer since offline queue for the Thing is full.  maxQueuePerThingSize=" +
					maxQueuePerThingSizeValue +
					", thingName=" + thingName + 
					", jobTid=" + job.getTid());
		}
	}

	/**
	 * Persists the specified transfer job for the given thing name
	 */
	private void persistQueuedTransferJob(final String thingName, final TransferJob transferJob) throws Exception {
		executeWithTransaction(() -> {
			this.getFileTransferOfflineQueueModelProvider().addQueuedTransferJob(new QueuedTransferJob(thingName, transferJob));
		});
	}

	/**
	 * Removes the transfer job with the given id from the persistence provider
	 */
	private void removePersistedTransferJob(final String tid) throws Exception {
		executeWithTransaction(() -> {
			this.getFileTransferOfflineQueueModelProvider().removeQueuedTransferJob(tid);
		});
	}

	/**
	 * Executes the function with a transaction wrapper
	 */
	private void executeWithTransaction(Command command) throws Exception {
		try {
			//mark a transaction boundary
			TransactionFactory.beginTransactionRequired();
			// Persistence runs as the system user. The context is cleared in finally, before the
			// transaction ends, so it never stays on the calling thread.
			ThreadLocalContext.setSecurityContext(SecurityContext.createSystemUserContext());
			command.execute();
			ThreadLocalContext.setTransactionSuccess(true);
		}
		catch(Exception e) {
			// Marks the transaction failed before rethrowing, so endTransactionRequired in finally
			// does not commit the work.
			ThreadLocalContext.setTransactionSuccess(false);
			TransactionFactory.failure();
			throw e;
		}
		finally {
			ThreadLocalContext.clearSecurityContext();
			TransactionFactory.endTransactionRequired();
		}
	}

	private IFileTransferOfflineQueueModelProvider getFileTransferOfflineQueueModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getFileTransferOfflineQueueModelProvider();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		// new Timer() runs on a non-daemon thread, so the timer must be cancelled for that thread
		// to stop.
		this.evaluateTransferJobExpiryTask.cancel();
		this.transferJobExpiryCheckTimer.cancel();
	}

	private void issueTTLWarning(String tid) {
		long currentTime = System.currentTimeMillis();

		TransferJob transferJob = idToJobMap.get(tid);
		// A tid that is no longer tracked gets no message change and no events.
		if (transferJob != null) {
			transferJob.setMessage("File transfer is approaching expiration");
			String logMsg = "File transfer is approaching expiration (TTL) of {} seconds.  It has been in process for {} seconds.  job={}";
			long overallTimeInQueue = currentTime - transferJob.getEnqueueTime();
			if (overallTimeInQueue >= transferTimeToLiveThreshold3.get()) LOG.warn(logMsg, transferTimeToLive.get(), (overallTimeInQueue/MILLIS_PER_SECOND), transferJob);
			else LOG.debug(logMsg, transferTimeToLive.get(), (overallTimeInQueue/MILLIS_PER_SECOND), transferJob);
			transferService.sendFileTransferEvent(transferJob.getSourceRepo(), transferJob);
			transferService.sendFileTransferEvent(transferJob.getTargetRepo(), transferJob);
			if (idToJobMap.get(tid) != null) {
				idToJobMap.put(tid, transferJob);
			}
		}
	}

	private void issueTTLEviction(String tid) {
		// Returns null for a tid that is no longer in idToJobMap, such as an already dequeued job.
		// No expiry event is sent for it.
		TransferJob transferJob = removeQueuedTransferJob(tid);
		if(transferJob != null) {
			transferJob.setState(JobState.EXPIRED);
			transferJob.setMessage("File transfer has expired and was removed from the queue");

			LOG.warn("File transfer has expired and was removed from the queue since its TTL of {} seconds has been reached.  job={}", transferTimeToLive.get(), transferJob);
			transferService.sendFileTransferEvent(transferJob.getSourceRepo(), transferJob);
			transferService.sendFileTransferEvent(transferJob.getTargetRepo(), transferJob);
		}
	}

	/**
	 * Wraps the Thing-name-to-tid-queue cache. Each change runs inside cache.invoke, so reading
	 * and writing one Thing's queue is a single step for that key.
	 */
	class TransferIdJobOfflineQueueCache {

		private final Cache<String, ConcurrentLinkedQueue<String>> cache;		

		public TransferIdJobOfflineQueueCache(Cache<String, ConcurrentLinkedQueue<String>> cache) {
			this.cache = cache;
		}

		/**
		 * Add job if not exists 
		 * @param thingName
		 * @param tJob
		 * @param maxCollectionEntries
		 */
		public boolean add(String thingName, TransferJob tJob, int maxCollectionEntries) {
			boolean isUpdated = cache.invoke( thingName, new CacheEntryProcessor<String, ConcurrentLinkedQueue<String>, Boolean>() {
				@Override
				public Boolean process(MutableEntry<String, ConcurrentLinkedQueue<String>> entry, Object... arguments) throws EntryProcessorException {
					// Only the tid argument is read. The limit comes from the captured
					// maxCollectionEntries.
					String jobIdToAdd = (String) arguments[0];
					ConcurrentLinkedQueue<String> existingQueue = entry.getValue();
					if(existingQueue == null) {
						existingQueue = new ConcurrentLinkedQueue<String>();
					}

					// A tid already in the queue, or a full queue, returns false and leaves the
					// entry unchanged.
					if (!existingQueue.contains(jobIdToAdd) && existingQueue.size() < maxCollectionEntries) {
						existingQueue.add(jobIdToAdd);
						// setValue is required to store the changed queue. Changing the queue
						// object alone is not written back to the cache.
						entry.setValue(existingQueue);

						return true;
					}

					return false;
				}
			}, tJob.getTid(), maxCollectionEntries);
			return isUpdated;
		}

		/**
		 * Returns the associated collection of job ids for the specified thingName.
		 */
		public ConcurrentLinkedQueue<String> get(String thingName) {
			return cache.get(thingName);
		}

		/**
		 * Removes all entries from the cache.
		 */
		public void clear() {
			cache.clear();
		}

		/**
		 * Removes an entry from the given queue
		 * @return true if the job id was removed from the queue
		 */
		public boolean remove(String thingName, TransferJob jobToRemove) {

			boolean isRemoved = cache.invoke(thingName, new CacheEntryProcessor<String, ConcurrentLinkedQueue<String>, Boolean>() {
				@Override
				public Boolean process(MutableEntry<String, ConcurrentLinkedQueue<String>> entry, Object... arguments) throws EntryProcessorException {
					String jobIdToRemove = (String) arguments[0];
					ConcurrentLinkedQueue<String> existingQueue = entry.getValue();
					// An absent queue or an absent tid returns false. A queue left empty stays in
					// the cache.
					if (existingQueue != null) {
						if (existingQueue.contains(jobIdToRemove)) {
							boolean isRemoved = existingQueue.remove(jobIdToRemove);
							entry.setValue(existingQueue);
							return isRemoved;
						}
					}
					return false;
				}
			},
			jobToRemove.getTid());
			return isRemoved;
		}


		/**
		 * Returns and removes the transfer job id at the head of the queue for the given thing name
		 * 
		 * @param thingName identifies the thing
		 */
		public String poll(String thingName) {

			String jobId = cache.invoke(thingName, new CacheEntryProcessor<String, ConcurrentLinkedQueue<String>, String>(){
				@Override
				public String process(MutableEntry<String, ConcurrentLinkedQueue<String>> entry, Object... arguments) throws EntryProcessorException {
					ConcurrentLinkedQueue<String> transferQueue = entry.getValue();
					if (transferQueue != null) {
						String jobId = transferQueue.poll();
						// The entry is only written when a tid was actually taken off the queue.
						if (jobId != null) {
							entry.setValue(transferQueue);
							return jobId;
						}
					}
					return null;
				}
			});
			return jobId;
		}

		/**
		 * Returns and removes the {@link TransferJob} for the specific thing name
		 */
		public TransferJob removeAndGetValue(String thingName) {
			String transferJobID = poll(thingName);
			if(transferJobID != null) {
				// May be null if the tid has already left idToJobMap, even though it was polled.
				TransferJob transferJob = idToJobMap.get(transferJobID);

				//only remove a thing from this cache if there are not more associated jobs for it.
				if(getSize(thingName) == 0 ) {
					removeIfEmpty(thingName);
				}
				return transferJob;
			}
			return null;
		}

		/**
		 * Removes the queue entry for the given thing name only if its queue is still empty.
		 */
		private void removeIfEmpty(String thingName) {
			cache.invoke(thingName, new CacheEntryProcessor<String, ConcurrentLinkedQueue<String>, Boolean>() {
				@Override
				public Boolean process(MutableEntry<String, ConcurrentLinkedQueue<String>> entry, Object... arguments) throws EntryProcessorException {
					ConcurrentLinkedQueue<String> existingQueue = entry.getValue();
					if (existingQueue != null && existingQueue.isEmpty()) {
						entry.remove();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Removes a job with the given id from the queue for specific thing
		 */
		private boolean removeJobFromQueue(String thingName, TransferJob job) {
			// A null or empty name returns false without touching the cache.
			if(!StringUtils.isEmpty(thingName)) {
				return remove(thingName, job);
			}
			return false;
		}

		/**
		 * Iterate through the queue, if there is job exists in one of them, remove & return
		 */
		private boolean removeJobFromQueue(TransferJob job) {
			Iterator<javax.cache.Cache.Entry<String, ConcurrentLinkedQueue<String>>> iterator = this.cache.iterator();
			while(iterator.hasNext()) {
				Cache.Entry<String, ConcurrentLinkedQueue<String>> queueEntry = iterator.next();
				// Stops at the first queue that holds the tid. A tid is expected in at most one
				// queue.
				if(queueEntry != null && queueEntry.getValue() != null && queueEntry.getValue().contains(job.getTid())) {
					boolean isRemoved = this.remove(queueEntry.getKey(), job);
					LOG.debug("Removing job from queue thingName={}, job={}, is Removed ? ={}", queueEntry.getKey(), job, isRemoved);
					return isRemoved;
				}
			}
			return false;
		}

		/**
		 * Returns the size of the queue for the specific thing
		 */
		public int getSize(String thingName) {
			ConcurrentLinkedQueue<String> transferJobQueue = cache.get(thingName);
			if(transferJobQueue != null) {
				return transferJobQueue.size();
			}
			return 0;
		}

	}

	@FunctionalInterface
	public interface Command {
		public void execute() throws Exception;
	}
}
