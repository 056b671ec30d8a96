/*
 * Writes or deletes a batch of queued stream entries in a Neo4j graph database inside one
 * transaction, running under a super-user security context. The initialize method reads the queue
 * settings from the subsystem configuration and creates the bounded deque. The processEntries
 * method then finds each message's stream by name and passes the entry to that stream's engine.
 * Entries for a stream that is disabled or not running go back on the head of the same deque while
 * their retry count stays below five. A failed write or delete is logged and the batch continues;
 * any other failure is wrapped and rethrown, and the thread context is always cleared.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.datastorage.DataThing;
import com.brilabex.datastorage.IEntry;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.StreamServiceProvider;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryMessage;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamEntryProcessor;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;

public class NeoStreamEntryProcessor<T extends IEntry> extends StreamEntryProcessor<T> {
    /**
     * One logger is shared by every instance of this processor.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NeoStreamEntryProcessor.class);
    
    /**
     * These three counters are set back to zero at the start of each batch.
     */
    private long writeTime = 0;
    private long relateTime = 0;
    private long indexTime = 0;

    /**
     * Settings are read in order; if one read throws, the later fields keep their earlier values,
     * the error is logged, and the deque is still built from whatever _maxQueueSize holds at that
     * point.
     */
    public void initialize(Subsystem subsystem, String processorSettings)
    {
        // Initialize the queue characteristics from the configuration file
        try
        {
            this._subsystem = subsystem;
            this._maxWaitTime = subsystem.getIntegerConfigurationSetting(processorSettings, "maximumWaitTime");
            this._eventBlockSize = subsystem.getIntegerConfigurationSetting(processorSettings, "sizeThreshold");
            this._scanRate = subsystem.getIntegerConfigurationSetting(processorSettings, "scanRate");
            this._maxBlockSize = subsystem.getIntegerConfigurationSetting(processorSettings, "maximumBlockSize");
            this._maxQueueSize = subsystem.getIntegerConfigurationSetting(processorSettings, "maximumQueueSize");
        } 
        catch (Exception eParameters)
        {
            _logger.error("Unable to Initialize Stream Entry Processor Parameters: " + eParameters.getMessage());
        }
        
        try
        {
            // The capacity bounds the deque, so offerFirst in processEntries returns false once it
            // is full.
            this._streamWriteQueue = new LinkedBlockingDeque<>(this._maxQueueSize);
        } 
        catch (Exception eInitialize)
        {
            _logger.error("Unable to Initialize Stream Entry Processor: " + eInitialize.getMessage());
        }
    }

    public void processEntries(ArrayList<StreamEntryMessage<T>> entries) throws Exception
    {
    	long start = System.nanoTime();
        // The super-user context is cleared on both exit paths: the rethrow below and the finally
        // block.
        ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
        
        // The transaction is declared outside both try blocks so the finally block can finish it.
        // If beginning it fails, the context is cleared and the exception rethrown before the
        // second try is entered, so finish is never reached with an unassigned transaction.
        Transaction tx;
        try
        {
            GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
            
            //send all entries off to neo
            tx = neo.beginTx();
        }
        catch (Exception eBegin)
        {
            ThreadLocalContext.cleanupContext();
            throw eBegin;
        }
        try
        {
            this.writeTime = 0;
        	this.relateTime = 0;
        	this.indexTime = 0;
        	for (StreamEntryMessage<T> message : entries) {
            	// A null result means no stream has that name, and the entry is logged as not
            	// found.
            	DataThing<StreamServiceProvider> stream = (DataThing<StreamServiceProvider>)ThingUtilities.findThingDirect(message.getStreamName());
            	IEntry se = message.getStreamEntry();
                if (stream != null) {
                	if(stream.isEnabled() && stream.isRunning()) {
	                    // The delete flag on the message chooses between deleting and writing the
	                    // entry through the same engine.
	                    if (message.isDelete()) {
	                        try 
	                        {
	                            StreamServiceProvider ssp = stream.getEngine();
	                            ssp.deleteStreamEntry(se);
	                        }
	                        catch (Exception deleteException)
	                        {
	                            // Catching the error here keeps one failed entry from aborting the
	                            // batch, and the transaction is still marked successful.
	                            _logger.error("Unable to delete entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [" + deleteException.getMessage() + "]");
	                        }
	                    } 
	                    else 
	                    {
	                        try 
	                        {
	                            StreamServiceProvider ssp = stream.getEngine();
	                            ssp.writeStreamEntry(se);
	                        } 
	                        catch (Exception writeException)
	                        {
	                            _logger.error("Unable to write entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [" + writeException.getMessage() + "]");
	                        }
	                    }
                	}
                	else
                	{
                		_logger.warn("Temporarily unable to process entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ Thing was disabled ]");
                		// For example, a message arriving with a retry count of 3 is raised to 4
                		// and requeued. One arriving with 4 is raised to 5, is not requeued, and
                		// is logged as exceeding the maximum retry count.
                		message.incrementRetryCount();
                		if(message.getRetryCount() < 5)
                		{
                			// Requeued at the head so the entry is retried before newer ones;
                			// if the bounded deque is full the entry is logged and dropped.
                			if(!this._streamWriteQueue.offerFirst(message))
                			{
                				_logger.error("Unable to requeue entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ Queue Full ]");
                			}
                		}
                		else
                		{
                			_logger.error("Unable to process entry in stream [" + stream.getName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ Maximum Retry Count Exceeded ]");
                		}
                	}
                } 
                else 
                {
                    _logger.error("Unable to process entry in stream [" + message.getStreamName() + "] from source [" + se.getSource() + "] at " + DateUtilities.formatDateTime(se.getTimestamp()) + " [ THING NOT FOUND]");
                }
            }
            
            // The check skips building the timing string when debug logging is off.
            if(_logger.isDebugEnabled())
            {
            	_logger.debug("Local Processing Of " + entries.size() + " Stream Entries on Thread " + Thread.currentThread().getId() + " took " + (System.nanoTime() - start) + " nanoseconds");
            }
            // Marking success lets finish commit the transaction. An exception from the loop skips
            // this line, so finish rolls the work back instead.
            tx.success();
        }
        catch(Exception eExecute)
        {
	        // The thread id in the message ties the failure to the worker thread whose batch
	        // failed.
	        String msg = "ERROR writing stream entries on thread: " + Thread.currentThread().getId();
	        throw new Exception(msg, eExecute);
        }
        finally
        {
	    	ThreadLocalContext.cleanupContext();
	        tx.finish();
        }
    }
}
