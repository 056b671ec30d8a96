package com.brilabex.communications.client.processor;

import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.IResponseHandler;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IMessageProcessor;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message processor's job is to hand off messages to be processed asynchronously.
 * Handlers for request and response messages are registered with the ClientMessageProcessor.
 */
public final class ClientMessageProcessor implements IMessageProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(ClientMessageProcessor.class);
	
    /** Needed to generate unique thread names for the Client Processor thread pool. */    
    private static AtomicInteger LAST_THREAD_ID = new AtomicInteger( );
    
    
    /** Request handler registered with this ClientMessageProcessor. */
    private IRequestHandler _requestHandler = null;
    
    /** Response handler registered with this ClientMessageProcessor. */
    private IResponseHandler _responseHandler = null;
    
    /** Thread pool for asynchronous processing of request and response messages. */
    private ExecutorService _processor = null;

    /** The bounded work queue of the thread pool. */
    private ArrayBlockingQueue<Runnable> _queue = null;
    
    /** The minimum number of worker threads to keep open for processing client (response and request) messages. */
    private int _minPoolSize;
    
    /** The maximum number of worker threads to keep open for processing client (response and request) messages. */
    private int _maxPoolSize;
    
    /**
     * Keep alive time for idle threads used to process messages awaiting immediate execution and are in excess
     * of the minimum pool size.
     */
    private int _maxThreadLife;
    
    /** The upper limit of items to keep in memory awaiting execution (response and request messages). */
    private int _maxQueueSize;
    
    /**
     * Constructor. 
     * 
     * @param minThreads The minimum number of worker threads to keep open for processing client (response and request) messages.
     * @param maxThreads The maximum number of worker threads to keep open for processing client (response and request) messages. 
     * @param threadTimeout Keep alive time for idle threads used to process messages awaiting immediate execution and are in excess of the minimum pool size (in milliseconds).
     * @param queueSize The upper limit of items to keep in memory awaiting execution (response and request messages).
     */
    public ClientMessageProcessor(int minThreads, int maxThreads, int threadTimeout, int queueSize)
    {
        // ThreadPoolExecutor rejects minThreads below 0, maxThreads of 0 or less, maxThreads below
        // minThreads, or a negative timeout, and ArrayBlockingQueue rejects a queueSize below 1,
        // so bad values fail here with IllegalArgumentException.
        _minPoolSize = minThreads;
        _maxPoolSize = maxThreads;
        _maxThreadLife = threadTimeout;
        _maxQueueSize = queueSize;
        
        initializeExecutor();
        
        LOG.info("Created new " + this);
    }

    /** Create the executor service if it doesn't already exist. */
    private void initializeExecutor() 
    {
        // The null check makes start() a no-op while the pool exists and lets it build a fresh
        // pool after shutdown().
        if(_processor == null)
        {
	        // Threads beyond the minimum are created only once this queue is full. With min 4, max
	        // 8 and queue 100, about 108 tasks can be in flight before submit throws
	        // RejectedExecutionException.
	        _queue = new ArrayBlockingQueue<Runnable>(_maxQueueSize, true);
	
	        // Create a thread pool to process request and response messages.
	        _processor = new ThreadPoolExecutor(_minPoolSize, 
												_maxPoolSize, 
												_maxThreadLife, TimeUnit.MILLISECONDS, 
												_queue, 
												new ClientThreadFactory());
        }
    	
    }
    /**
     * Register the client request handler.
     * @param handler The client request handler.
     */
    public void registerRequestHandler(IRequestHandler handler)
    {
        this._requestHandler = handler;
    }
    
    /**
     * Register the client response handler.
     * @param handler The client response handler.
     */
    public void registerResponseHandler(IResponseHandler handler)
    {
        this._responseHandler = handler;
    }
    
    /**
     * Manually start this instance.
     */
    public void start()
    {
        initializeExecutor();
    }
    
    /**
     * Complements the start method, which gracefully terminates this instance.
     */
    public void shutdown()
    {
        _processor.shutdown();

        try
        {
            // The pool stops taking tasks, queued tasks get 10 seconds to finish, then running
            // tasks are interrupted and get up to 60 more seconds.
            if (!_processor.awaitTermination(10, TimeUnit.SECONDS))
            {
                _processor.shutdownNow();

                if (!_processor.awaitTermination(60, TimeUnit.SECONDS))
                {
                    LOG.warn("ClientMessageProcessor's Executor did not shut down within 60 seconds.");
                }
            }
        }
        catch (InterruptedException e)
        {
            _processor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        
        // Clearing the field lets a later start() create a new pool.
        _processor = null;
    }        
    
	
    /**
     * Handle request and response messages using the thread pool.
     */
    @Override
    public void process(BrilabexMessage message, CommunicationEndpoint endpoint) throws Exception 
    {
    	// Both handlers are required whatever the message type, and the check runs before submit,
    	// so nothing is queued without them.
    	if(_requestHandler == null)
    		throw new Exception("Request handler has not been registered.");
    	if(_responseHandler == null)
    		throw new Exception("Response handler has not been registered.");
    	
        ClientProcessorTask task = new ClientProcessorTask(message, endpoint, _requestHandler, _responseHandler);
        
        // The returned Future is dropped, so an exception thrown inside the task stays in it and
        // is not reported here. A full pool and queue make this call throw.
        _processor.submit(task);
    }

    @Override
    public String toString()
    {
        ObjectToString buf = new ObjectToString(this);
        
        buf.append("minPoolSize", _minPoolSize);
        buf.append("maxPoolSize", _maxPoolSize);
        buf.append("maxThreadLife", _maxThreadLife);
        buf.append("maxQueueSize", _maxQueueSize);
        
        return(buf.toString());
    }
                
    /**
     * Build thread factory for the client message processor.
     */
    private class ClientThreadFactory implements ThreadFactory 
    {
    	
        @Override
        public Thread newThread(Runnable r) 
        {
            Thread thread = new Thread(r);
            // Names run ClientProcessor-1, -2, and so on, because incrementAndGet starts from 0.
            thread.setName("ClientProcessor-" + Integer.toString(LAST_THREAD_ID.incrementAndGet()));
            // Daemon threads do not keep the JVM alive, so queued messages can be lost at exit
            // unless shutdown() runs first.
            thread.setDaemon(true);
            return thread;
        }
    }

}
