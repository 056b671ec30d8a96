/*
 * Persists a batch of stream entry messages inside one required transaction, running as a super
 * user for the duration. processEntries sets the security context, begins the transaction and
 * calls persistEntries; on error it marks the transaction failed and rethrows, and in every case
 * it ends the transaction and clears the context. persistEntries looks up each message's stream
 * Thing by name and writes or deletes the entry through its engine, logging per-entry failures
 * without stopping the loop. Entries for a disabled or stopped stream are pushed back to the front
 * of the queue for a bounded number of retries.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datastorage.IEntry;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.common.StreamServiceProvider;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * Default behavior when processing stream entries.  
 *
 */
public abstract class DefaultStreamEntryProcessor<T extends IEntry, M extends IStreamEntryMessage<T>> extends StreamEntryProcessor<T, M> {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DefaultStreamEntryProcessor.class);
	
	@Override
	public void processEntries(ArrayList<M> entries) throws Exception {
	    // Set before the try, so the finally block that clears it is reached only once the context
	    // has been set.
	    ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
		try {
		    long start = System.nanoTime();
			TransactionFactory.beginTransactionRequired();
            persistEntries(entries);
            if(_logger.isDebugEnabled()){
                _logger.debug(
                    "Local Processing Of " + entries.size() + " Stream Entries on Thread " + Thread.currentThread().getId() + " took " + (System.nanoTime() - start)
                        + " nanoseconds");
            }
		} catch (Exception e) {
			_logger.error("Failed to persist entries", e);
			try{
				// If marking the rollback itself fails, that exception is thrown in place of the
				// original one.
				TransactionFactory.failure();
			} catch (Exception ex){
				_logger.error("Failed to mark transaction for rollback", ex);
				throw ex;
			}
            throw e;
        }
        finally{
			try{
				// Called after both success and failure, so the transaction begun above is always
				// ended; an exception thrown here replaces any exception already propagating.
				TransactionFactory.endTransactionRequired();
			} catch (Exception ex){
				_logger.error("Failed to end transaction", ex);
                throw ex;
			} finally {
				// Cleared whether or not ending the transaction succeeds.
				ThreadLocalContext.clearSecurityContext();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void persistEntries(ArrayList<M> entries)  {
		for (M message : entries) {
			// A null result means no Thing has that name; the cast assumes any Thing found is a
			// DataThing with a stream engine.
			DataThing<StreamServiceProvider> stream = (DataThing<StreamServiceProvider>) ThingUtilities.findThingDirect(message.getStreamName());
			IEntry se = message.getStreamEntry();
			if (stream != null) {
				if (stream.isEnabled() && stream.isRunning()) {
					if (message.isDelete()) {
						// Write and delete failures are logged and swallowed, so the remaining
						// entries in the batch are still processed and the transaction is not
						// marked failed.
						try {
							StreamServiceProvider ssp = stream.getEngine();
							ssp.deleteStreamEntry(se);
						} catch (Exception deleteException) {
							_logger.error("Unable to delete entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [" + deleteException.getMessage() + "]");
						}
					} else {
						try {
							StreamServiceProvider ssp = stream.getEngine();
							ssp.writeStreamEntry(se);
						} catch (Exception writeException) {
							_logger.error("Unable to write entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [" + writeException.getMessage() + "]");
							
						}
					}
				} else {
					_logger.warn("Temporarily unable to process entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ Thing was disabled ]");
					// Example: a message whose count becomes 5 here is not requeued and is dropped
					// with the error below, while lower counts go back to the head of the queue.
					message.incrementRetryCount();
					// retry up to five times before giving up on the entry
					if (message.getRetryCount() < 5) {
						// If the bounded queue is full the entry is logged and dropped.
						try {
							super.addFirst(message);
						} catch (IllegalStateException eQueueFull) {
							_logger.error("Unable to requeue entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ Queue Full ]");
						}
					} else {
						_logger.error("Unable to process entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ Maximum Retry Count Exceeded ]");
					}
				}
			} else {
				_logger.error("Unable to process entry in stream [" + message.getStreamName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ THING NOT FOUND ]");
			}
		}
	}
}
