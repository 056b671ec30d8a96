package com.brilabex.things.async;

import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.sso.SSOException;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

/**
 * Provides the ability to Run a non-blocking thread while the service call runs in the
 * background.
 */
public final class AsyncHandler implements Runnable
{
    private IServiceProvider provider;
	private IServiceHandler handler;
	
	private SecurityContext securityContext;
	private ValueCollection params;
	private Logger logger;
	private HttpSession asyncSession;
	private String resourceProviderId;
	
	/**
	 * @param provider The Service Provider
	 * @param handler The Service Handler
	 * @param securityContext The Current Security Context
	 * @param params Any ValueCollection Parameters
	 * @param logger a Logger
	 * @param session The session used by the background thread
	 * @param resourceProviderId The resource provider whose access token is fetched, or null
	 */
	public AsyncHandler(IServiceProvider provider, IServiceHandler handler, SecurityContext securityContext, ValueCollection params, Logger logger, HttpSession session, String resourceProviderId)
	{
		this.provider = provider;
		this.handler = handler;
		this.securityContext = securityContext;
		this.params = params;
		this.logger = logger;
		this.asyncSession = session;
		this.resourceProviderId = resourceProviderId;
	}
	
	/**
	 * Runs on the calling thread, so the token lookup uses the caller's SSO context. A lookup
	 * failure is only logged, and the service still starts.
	 */
	private void execute()
	{
		if (PlatformSettings.getInstance().isSSOEnabled() && resourceProviderId != null)
		{
			try
			{
				ThreadLocalContext.getSSOContext().getAccessToken(resourceProviderId);
			}
			catch (SSOException e)
			{
				logger.info("AsyncHandler: Cannot getAccessToken(\"" + resourceProviderId + "\") - this is ok unless OAuth access token for this resource should exist.");
			}
		}
		// Daemon thread, so an unfinished call never keeps the JVM alive.
		Thread thread = new Thread(this);
		// Example: provider "Pump1" and service "Restart" give the thread name "Pump1_Restart".
		thread.setName(provider.getName() + "_" + handler.getServiceDefinition().getName());
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Body of the background thread. The order matters: context and session are set before the
	 * transaction begins, the transaction always ends, and queued events are dispatched only once
	 * the call has succeeded.
	 */
	@Override
	public void run()
	{
		// Transaction Stuff
		ThreadLocalContext.setSecurityContext(securityContext);
		
		try
		{
			if (PlatformSettings.getInstance().isSSOEnabled())
			{
				ThreadLocalContext.getSSOContext().setAsyncServiceSession(asyncSession);
			}
			
			// Installed before the transaction begins, so the service and its transaction see the
			// handed-over session and not an empty thread-local one.
			ThreadLocalContext.setSession(asyncSession);
			// Begin a transaction for this thread
			TransactionFactory.beginTransactionRequired();

			handler.processServiceWithMetrics(provider, params);
			
			// Reached only if the handler returned normally. The finally block reads this flag to
			// decide on event dispatch.
			ThreadLocalContext.setTransactionSuccess(true);
		}
		catch (Exception eExecute)
		{
			try
			{
				// Rollback errors are swallowed so the original failure is still logged.
				TransactionFactory.failure();
			} catch (Exception tRollBack) {
				// Ignore rollback failures
			}
			logger.error("Async Execution Failed in " + Thread.currentThread().getName() + " [" + eExecute.getMessage() + "]");
			LogUtilities.logExceptionDetails(provider.getClass(), eExecute);
		}
		finally
		{
			try
			{
				// Always runs, success or failure, so the transaction is closed.
				TransactionFactory.endTransactionRequired();
			}
			catch (Exception eCommit)
			{
				logger.error("Unable to commit transaction : " + eCommit.getMessage());
			}
			
			if(ThreadLocalContext.getTransactionSuccessStatus())
			{
				try
				{
					// Events queued during the call go out only after the commit attempt, and only
					// when the call succeeded.
					ThreadLocalContext.dispatchQueuedEvents();
				}
				catch (Exception ePostProcessEvents)
				{
					logger.error("Unable to post-process events after database commit", ePostProcessEvents);
				}
			}
			
			// Clean up thread-local storage
			ThreadLocalContext.cleanupContext();
		}
	}
	 
	/**
	 * Full form. The other overloads pass a null resource provider, which skips the token lookup.
	 */
	public static void executeNow(IServiceProvider provider, IServiceHandler handler, SecurityContext securityContext, ValueCollection params, Logger logger, HttpSession session, String resourceProviderId)
	{
		new AsyncHandler(provider, handler, securityContext, params, logger, session, resourceProviderId).execute();
	}

	
	 
	/**
	 * Runs with the current thread's session and no resource provider.
	 * 
	 * @param provider
	 * @param handler
	 * @param securityContext
	 * @param params
	 * @param logger
	 */
	public static void executeNow(IServiceProvider provider, IServiceHandler handler, SecurityContext securityContext, ValueCollection params, Logger logger)
	{
		// Reads the session on the caller's thread, before the handover.
		new AsyncHandler(provider, handler, securityContext, params, logger, ThreadLocalContext.getSession(), null).execute();
	}
	
	 
	/**
	 * Runs with the given session and no resource provider.
	 * 
	 * @param provider
	 * @param handler
	 * @param securityContext
	 * @param params
	 * @param logger
	 * @param session
	 */
	public static void executeNow(IServiceProvider provider, IServiceHandler handler, SecurityContext securityContext, ValueCollection params, Logger logger, HttpSession session)
	{
		new AsyncHandler(provider, handler, securityContext, params, logger, session, null).execute();
	}
}
