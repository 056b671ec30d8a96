package com.brilabex.persistence.provider;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.streams.StreamEntry;
import com.brilabex.valuestreams.ValueStreamEntry;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;

/**
 * Controls activities surrounding persistence stream entry processing
 *
 */
public class StreamEntryProcessorSuspendHelper {
	/**
	 * Singleton that suspends and resumes stream and value stream processing for a named
	 * persistence provider.
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamEntryProcessorSuspendHelper.class.getName());

	/**
	 * The number of milliseconds to wait before attempting to resume processing
	 */
	private static final int RESUME_WAIT_TIME = 1000;
	
	private static StreamEntryProcessorSuspendHelper _instance;
	
	private StreamEntryProcessorSuspendHelper() {}
	
	/**
	 * Created lazily on the first call.
	 */
	public static StreamEntryProcessorSuspendHelper getInstance() {
		if(_instance == null) {
			synchronized(StreamEntryProcessorSuspendHelper.class) {
				if(_instance == null) {
					_instance = new StreamEntryProcessorSuspendHelper();
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Finds the PersistenceProvider
	 * 
	 * @param dataProviderName
	 * 		the name of the provider
	 * @return the {@link PersistenceProvider}
	 */
	private PersistenceProvider getPersistenceProvider(String dataProviderName) {
		// An unknown provider name gives IllegalArgumentException.
		PersistenceProvider persistenceProvider = PersistenceProviderManager.getInstance().getEntity(
		        dataProviderName);
		if (persistenceProvider == null) {
			throw new IllegalArgumentException("Persistence provider " + dataProviderName + " not found", null);
		}
		return persistenceProvider;
	}
	
	/**
	 * Suspends stream processing for a persistence provider.
	 * 
	 * @param dataProviderName
	 *        the name of the provider
	 * @throws Exception 
	 */
	public synchronized void suspendStreamProcessing(String dataProviderName) throws Exception {
		PersistenceProvider pp = getPersistenceProvider(dataProviderName);
		
		if(pp.isStreamDataProcessingSupported()) {
			pp.getStreamDataProcessor().suspendProcessing();
		}
	}

	/**
	 * Resumes processing of the value stream entries
	 * 
	 * @param dataProviderName
	 * 		the name of the provider
	 *
	 * @return true if processing is no longer suspended
	 * @throws Exception 
	 */
	public synchronized boolean resumeValueStreamProcessing(String dataProviderName) throws Exception {
		PersistenceProvider pp = getPersistenceProvider(dataProviderName);
		// The processor is fetched before the support check, so the result reflects its current
		// state even when resume is not attempted.
		IStreamEntryDataProcessor<ValueStreamEntry, StreamEntryMessage<ValueStreamEntry>> processor =  pp.getValueStreamDataProcessor();
		
		if(pp.isValueStreamDataProcessingSupported()) {
			processor.resumeProcessing();
		}
		return !processor.isProcessingSuspended();
	}

	/**
	 * Schedules an asynchronous resume of the stream entry processing
	 * @param dataProviderName
	 * 		the name of the provider
	 * @return a future that completes once the resume attempt has finished
	 * @throws Exception
	 */
	public Future<Void> scheduleResumeStreamProcessing(String dataProviderName) throws Exception {
		// The caller's security context is captured here, because thread-local context does not
		// follow the task to the pool thread running it.
		return CompletableFuture.runAsync(new ResumeProcessingTask(ThreadLocalContext.getSecurityContext()) {
            void resume() throws Exception {
                resumeStreamProcessing(dataProviderName);
            }
		});
	}

	/**
	 * Resumes processing of the stream entries
	 * 
	 * @param dataProviderName
	 * 		the name of the provider
	 *
	 * @return true if processing is no longer suspended
	 * @throws Exception 
	 */
	public synchronized boolean resumeStreamProcessing(String dataProviderName) throws Exception {
		PersistenceProvider pp = getPersistenceProvider(dataProviderName);
		// The processor is fetched before the support check, so the result reflects its current
		// state even when resume is not attempted.
		IStreamEntryDataProcessor<StreamEntry, StreamEntryMessage<StreamEntry>> processor =  pp.getStreamDataProcessor();
		
		if(pp.isStreamDataProcessingSupported()) {
			processor.resumeProcessing();
		}
		return !processor.isProcessingSuspended();
	}

	/**
	 * Suspends value stream processing for a persistence provider.
	 * 
	 * @param dataProviderName
	 * 		the name of the provider
	 * @throws Exception 
	 */
	public synchronized void suspendValueStreamProcessing(String dataProviderName) throws Exception {
		PersistenceProvider pp = getPersistenceProvider(dataProviderName);
        
        if(pp.isValueStreamDataProcessingSupported()) {
        	pp.getValueStreamDataProcessor().suspendProcessing();
        }
	}

	/**
	 * Schedules an asynchronous resume of the value stream entry processing
	 * 
	 * @param dataProviderName
	 * 		the name of the provider
	 *
	 * @return a future that completes once the resume attempt has finished
	 * @throws Exception 
	 */
	public Future<Void> scheduleResumeValueStreamProcessing(String dataProviderName) throws Exception {
		return CompletableFuture.runAsync(new ResumeProcessingTask(ThreadLocalContext.getSecurityContext()) {
			void resume() throws Exception {
				resumeValueStreamProcessing(dataProviderName);
			}
		});
	}

	/**
	 * Runs resume on another thread under the captured security context, after a delay of
	 * RESUME_WAIT_TIME.
	 */
	private abstract class ResumeProcessingTask implements Runnable {

		SecurityContext _context;
		public ResumeProcessingTask(SecurityContext context) {
            _context = context;
        }

		abstract void resume() throws Exception;

		@Override
		public void run() {
			ThreadLocalContext.setSecurityContext(_context);
			try {
				// Wait 1000 ms before attempting the resume.
				Thread.sleep(RESUME_WAIT_TIME);
				resume();
			} catch(Exception e) {
				_logger.error("Resume processing failed", e);
			} finally {
				// Cleared so the pool thread does not keep this security context for later tasks.
				ThreadLocalContext.cleanupContext();
			}
		}
	}
}
