/*
 * Runs one web-service request as a Runnable. It puts the caller's security context in the
 * thread-local and dispatches the request through APIProcessor with the session cache entry and
 * the global endpoint id. It then records on the shared response context either the result with a
 * success code or the error. Whatever the outcome, the thread-local is cleared and the response is
 * committed, with one retry if the first commit fails with an IOException.
 */
package com.brilabex.system.subsystems.wsexecution.processor;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.platform.security.BrilabexSessionCacheEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.context.WSExecutionContext;
import com.brilabex.webservices.processors.APIProcessor;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;

public final class WSExecutionInstance implements Runnable {
	
	// === private members ===
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(WSExecutionInstance.class);
    /**
     * Set once by the constructor; the execution context carries both the request context read
     * here and the response context written here.
     */
    private WSExecutionContext _executionContext = null;
    private SecurityContext _securityContext = null;
    private BrilabexSessionCacheEntry _sessionCacheEntry = null;
    private UUID _globalEndpointId = null;
	
	// === constructors ==
    public WSExecutionInstance(WSExecutionContext executionContext,SecurityContext securityContext,BrilabexSessionCacheEntry sessionCacheEntry,UUID globalEndpointId)
	{
		_executionContext = executionContext;
		_securityContext = securityContext;
		_sessionCacheEntry = sessionCacheEntry;
		_globalEndpointId = globalEndpointId;
	}
	
	// === public methods ===
	public SecurityContext getSecurityContext()
	{
		return _securityContext;
	}
	
	public WSExecutionContext getExecutionContext()
	{
		return _executionContext;
	}
	
	@Override
	public void run()
	{
        // The debug guard avoids building the request id and URI string when debug logging is off.
        if(_logger.isDebugEnabled())
            _logger.debug("Starting execution processing for request : " + _executionContext.getRequestContext().getRequestId() + " on " + _executionContext.getRequestContext().toURI());
        
		try
		{
			// add the security context to the thread local
			ThreadLocalContext.setSecurityContext(getSecurityContext());

			// initialize the response context
			_executionContext.getResponseContext().setRequestId(_executionContext.getRequestContext().getRequestId());
			_executionContext.getResponseContext().setEndpointId(_executionContext.getRequestContext().getEndpointId());
			
			// process request, store result
			_executionContext.getResponseContext().setResult(APIProcessor.dispatchRequest(_executionContext,_sessionCacheEntry,_globalEndpointId));
    		// The success code and empty message are set only after dispatchRequest returns
    		// without throwing; any exception skips them and goes to the catch.
    		_executionContext.getResponseContext().setResultCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS);
    		_executionContext.getResponseContext().setResultMessage("");
		}
		catch (Exception ex)
		{
			_logger.error("error executing APIRequest Message: {}, sending ERROR ResponseMessage to caller!",ex.getMessage(),ex);
			
			// handle the error
			_executionContext.getResponseContext().setRequestId(_executionContext.getRequestContext().getRequestId());
			// The request and endpoint ids are set again here because the exception may have been
			// thrown before the try block set them, for example while installing the security
			// context.
			_executionContext.getResponseContext().setEndpointId(_executionContext.getRequestContext().getEndpointId());
			_executionContext.getResponseContext().applyError(ex);
		}
		finally 
		{
			// clear the security context from the thread local
			ThreadLocalContext.cleanupContext();
			
			// send the response
			try
			{
				// The thread-local is cleared before this commit, so the response is sent without
				// the caller's security context in place.
				_executionContext.commitResponse();
			}
			catch(IOException x)
			{
				if(_logger.isWarnEnabled())
	              _logger.warn("ERROR sending initial response: {}.  Preparing to re-send response for request {} on {}",new Object[]{x.getMessage(),_executionContext.getRequestContext().getRequestId(),_executionContext.getRequestContext().toURI()});
				
				// The commit is retried exactly once; no further attempts follow a second
				// IOException.
				try
				{
					// retry sending the response
					_executionContext.commitResponse();
				}
				catch(IOException e)
				{
					// A second failure is only logged; nothing is rethrown from run.
					if(_logger.isErrorEnabled())
						_logger.error("Could NOT send response for request {} on {} [{}]",new Object[]{_executionContext.getRequestContext().getRequestId(),_executionContext.getRequestContext().toURI(),e.getMessage()});
				}
			}
		}

	}
}
