/*
 * Acts as the servlet front end for SCIM requests: it builds an inner dispatch servlet through a
 * factory loaded by class name and forwards each allowed request to it. init registers this
 * servlet as an observer of the SCIM subsystem, so a later start notification can create the
 * dispatcher; service also creates it lazily if it is still absent. Requests pass only when the
 * server and the subsystem are running and the thread's security context is an administrative
 * account. Each forwarded request runs inside a required transaction, and queued events are
 * dispatched only after that transaction ends successfully.
 */
package com.brilabex.security.scim;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.sso.ISSOContext;
import com.brilabex.security.sso.SSOException;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.scim.ISCIMSubsystemObserver;
import com.brilabex.system.subsystems.scim.SCIMSubsystem;
import com.brilabex.utils.StopWatch;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public class SCIMProvider extends HttpServlet implements ISCIMSubsystemObserver {
	private static final long serialVersionUID = -6672319580247691568L;
	private static Logger _seclogger = LogUtilities.getInstance().getSecurityLogger(SCIMProvider.class);
	/**
	 * Loaded with Class.forName in createDispatchServlet, so there is no compile-time reference to
	 * it; the class must implement IDispatcherFactory and have a no-argument constructor that
	 * newInstance can call.
	 */
	private static final String SCIM_REQUEST_DISPATCHER_FACTORY_CANONICAL_NAME = "com.brilabex.security.scim.provider.DispatcherFactory";
    private static final String  SERVLET_NAME = "SCIMProvider";
    private static final String SCIM_PROVIDER_TIMER = "SCIMProviderTimer";
    
	/**
	 * Stays null until createDispatchServlet succeeds; init, service and onSCIMSubsystemStart each
	 * check it before trying to create it.
	 */
	private HttpServlet _dispatcher = null;
	/**
	 * Guards creation of _dispatcher so that concurrent first requests or a start notification
	 * build only one dispatcher.
	 */
	private Object _dispatcherLock = new Object();
	
    public SCIMProvider() {
    	super();
    }
	
	/**
	 * getServletName() - Gets the name of this servlet
	 */
	@Override
	public String getServletName() {
		// Fixed name, returned whatever name the servlet configuration gives.
		return SERVLET_NAME;
	}

	/**
	 * init() - Init causes the provider to initialize and register as an observer of the SCIMSubsystem
	 * @precondition the SCIMSubsystem must be instantiated
	 * @postcondition the SCIM dispatch servlet will be created if the SCIMSubsystem is running
	 * @throws ServletException
	 */
    @Override
	public void init(ServletConfig config) throws ServletException {
    	_seclogger.info("Initializing SCIMProvider servlet...");
        // super.init must run first so that getServletConfig, which createDispatchServlet passes
        // to the factory, returns this config.
        super.init(config); 
        
        // When the server is not running, init only logs and returns normally, leaving the servlet
        // with no observer registration and no dispatcher.
        if (BrilaBexServer.getInstance().isRunning()) {
                                
                SCIMSubsystem scimSystem = SCIMSubsystem.getSubsystemInstance();
                if (scimSystem == null) {
                        String message = "The SCIMSubsystem is not instantiated and is null.";
                        _seclogger.error(message);
                        throw new ServletException(message);
                } else {
                        // Registration happens even when the subsystem is stopped, so a later
                        // start notification can still build the dispatcher.
                        scimSystem.registerObserver(this);
                        _seclogger.debug("Registered SCIMProvider as a SCIMSubsystem observer.");
                        if(scimSystem.isRunning()) {
                                _seclogger.info("SCIMSubsystem is running.");
                                // A ServletException from creation propagates and fails servlet
                                // initialization.
                                createDispatchServlet();
                        } else {
                                _seclogger.info("SCIMSubsystem is not running.");
                        }
                }
        } else {
                _seclogger.error("SCIMProvider initialization failure.  Brilabex Server is not running");
        }  
    }
	
	/**
	 * service() - All requests into the servlet come through the service method.
	 * 
	 * If the SCIMSubsystem is running, then continue, otherwise send an error code to the client.
	 * If the request SecurityContext belongs to an administrative account, dispatch the request
	 * to the next handler within a transaction, otherwise send a forbidden error to the client.
	 * @precondition SCIMProvider is initialized and running
	 * @precondition SCIMSubsystem is running
	 * @param httpRequest
	 * @param httpResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws ServletException, IOException {

		// If the server is not running, only an error is logged and no status is set on the
		// response.
		if (BrilaBexServer.getInstance().isRunning()) {
			SCIMSubsystem scimSubsystem = SCIMSubsystem.getSubsystemInstance();
			
			// Make sure the subsystem is running before allowing requests.
			if(scimSubsystem.isRunning()) {
				// Lazy creation covers the case where init or a start notification built no
				// dispatcher, for example because no SSO context was on the thread at that time; a
				// ServletException from creation propagates to the container.
				if(_dispatcher == null) {

					createDispatchServlet();
				}
										
				if(_seclogger.isDebugEnabled()) {
					_seclogger.debug("The http request method is [{}]", httpRequest.getMethod());
				}
				
				SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
				
				// A missing context and a non-administrative one are treated the same: the client
				// gets the forbidden status with the request URI as the message.
				if(securityContext != null && securityContext.isAdministrativeAccount()) {
					if(_dispatcher != null) {
						StopWatch stopWatch =  new StopWatch();
			    		try {
			        		stopWatch.start(SCIM_PROVIDER_TIMER);
			        		// The transaction begins before dispatch so the dispatcher's work runs
			        		// inside it; any exception marks it as failed instead of propagating,
			        		// and the internal-error status is sent only if the response is not
			        		// yet committed.
			        		TransactionFactory.beginTransactionRequired();
			        		_dispatcher.service(httpRequest, httpResponse);
			        		_seclogger.debug("SCIM request has been processed.");
			    		}
			    		catch(Exception e) {
			    			LogUtilities.logExceptionDetails(this.getClass(), e);
			    			TransactionFactory.failure();
			    			_seclogger.warn("Transaction has been marked as a failure for request {}" , httpRequest.getRequestURI());
			    			if (!httpResponse.isCommitted()) {
			    				httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode(), httpRequest.getRequestURI());
			    			}
			    		}
			    		finally {
			    			// This block runs on success and on failure, so the transaction is
			    			// always ended; the two log lines bracket endTransactionRequired with
			    			// timer readings taken before and after it.
			    			_seclogger.debug("[elapsed {}] Ending transaction for request {}" ,  
			    				   stopWatch.elapsedAndReport(SCIM_PROVIDER_TIMER), httpRequest.getRequestURI());
			    			
			    			TransactionFactory.endTransactionRequired();
			    			
			    			_seclogger.debug("[elapsed {}] Transaction was successfully ended for request {}", 
			    				     stopWatch.stopAndReport(SCIM_PROVIDER_TIMER), httpRequest.getRequestURI());
			    			
			    			// Queued events are dispatched only when the thread reports a
			    			// successful transaction after it has ended, so a failed request does
			    			// not dispatch them here; an error while dispatching is logged and
			    			// does not change the response.
			    			if (ThreadLocalContext.getTransactionSuccessStatus()) {             
			    				try {
			    					ThreadLocalContext.dispatchQueuedEvents();  
			    				} catch (Exception ePostProcessEvents) {
			    					_seclogger.error("Unable to post-process events after database commit", ePostProcessEvents);
			    				}
			    			}
			    		}
					} else {
						// Only logged; no error status is set on the response.
						_seclogger.error("SCIM dispatch servlet not enabled");
					}
					
				} else {
					httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN.httpCode(), httpRequest.getRequestURI());
				}
			} else {
				_seclogger.debug("The SCIM Subsystem is not running.");
				// A stopped subsystem is reported to clients with the not-found status, and this
				// check comes before the authorization check.
				httpResponse.sendError(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND.httpCode(), httpRequest.getRequestURI());
			}
		} else {
			_seclogger.error("SCIMProvider service failure.  Brilabex Server is not running");
		}
	}
	
	/**
	 * Builds the dispatcher when the subsystem is running or merely enabled and none exists yet;
	 * when the subsystem is neither, it only logs.
	 */
	@Override
	public void onSCIMSubsystemStart() throws ServletException {
        
        if (BrilaBexServer.getInstance().isRunning()) {
               
	       SCIMSubsystem scimSystem = SCIMSubsystem.getSubsystemInstance();
	        
	       if (scimSystem.isRunning()) {
	        	
	        	if(_dispatcher != null) {	        		
	        		_seclogger.info("The SCIMSubsystem is already running.");
	        		
	        	} else {
	        		_seclogger.info("Recreating dispatch servlet...");
	        		createDispatchServlet();
	        	}
	        
	        } else if (scimSystem.isEnabled()) {
	        	
	        	_seclogger.info("SCIMSubsystem is enabled.");
	        	
	        	if (_dispatcher == null) {
		        	createDispatchServlet();
		        }
	        	
	        } else {
	        	_seclogger.info("SCIMSubsystem is not enabled.");
	        }
        } else {
        	_seclogger.error("SCIMProvider startup failure.  Brilabex Server is not running");
        }
	}

	/**
	 * Only logs; the existing dispatcher is kept, and service stops forwarding because it checks
	 * the subsystem's running state on each request.
	 */
	@Override
	public void onSCIMSubsystemStop() throws ServletException {
        
        if (BrilaBexServer.getInstance().isRunning()) {
        	_seclogger.info("SCIMSubsystem has been stopped.");   	        	
        } else {
        	_seclogger.error("SCIMProvider shutdown failure.  Brilabex Server is not running");
        }
	}
	
	/**
	 * Creates the dispatcher at most once, rechecking for null inside the lock. It returns without
	 * creating anything when the thread has no SSO context, while a context with SSO disabled
	 * raises an SSOException that is wrapped, like the reflective loading errors, in a
	 * ServletException. With SSO enabled, the factory class is loaded, instantiated and asked for
	 * a servlet built from this servlet's config.
	 */
	private void createDispatchServlet() throws ServletException {
		synchronized(_dispatcherLock) {
			if(_dispatcher == null) {
				_seclogger.debug("The dispatcher is null. Creating dispatcher servlet...");
				
				try {
					ISSOContext ssoContext = ThreadLocalContext.getSSOContext();
					
					if(ssoContext != null) {
						if(ssoContext.isSSOEnabled()) {

							Class<?> dispatcherFactoryClass = Class.forName(SCIM_REQUEST_DISPATCHER_FACTORY_CANONICAL_NAME);
							// The factory class must implement IDispatcherFactory for this cast; a
							// ClassCastException is not among the caught types below and
							// propagates as is.
							IDispatcherFactory factory = (IDispatcherFactory) dispatcherFactoryClass.newInstance();
							if(factory != null) {
								
								_dispatcher = factory.createDispatch(getServletConfig());
								
								if(_dispatcher != null) {
									_seclogger.info("Succeeded creating dispatch servlet.");
									
								} else {
									// This ServletException and the one below are not among the
									// caught types, so they leave the method with their own
									// message rather than the generic one.
									String message = "Failed creating dispatch servlet.";
									_seclogger.error(message);
									throw new ServletException(message);
								}
								
							} else {
								String message = "Not able to instantiate IDispatcherFactory instance.";
								_seclogger.error(message);
								throw new ServletException(message);
							}
						} else {
							throw new SSOException("SSO is not enabled.");
						}
					}
				} catch (InstantiationException | IllegalAccessException |
						ClassNotFoundException | SSOException ex) {
					String message = "Failed creating dispatch servlet. " + ex.getMessage();
					_seclogger.error(message);
					// The client-facing message stays generic, while the detail is logged and the
					// original exception is kept as the cause.
					throw new ServletException("SCIM not started.  See logs for details.", ex);
				}
			}
		}
	}
}
