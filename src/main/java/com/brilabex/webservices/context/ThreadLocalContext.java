package com.brilabex.webservices.context;

import com.brilabex.common.utils.ThreadPoolUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.LoggingContext;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.security.authentication.AuthenticationUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.sso.ISSOContext;
import com.brilabex.security.sso.SSOException;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.INamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.utils.WSSessionId;
import com.brilabex.valuestreams.QueryContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;

/**
 * <p>ThreadLocalContext is used as an aid to access transaction data, user security
 * context information, importation status, and several other pieces of contextual info.
 * Data is stored in a way where many threads can retrieve this data statically without
 * seeing data used by other threads.</p>
 *
 * @see java.lang.ThreadLocal
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate = true)
public final class ThreadLocalContext {

    // Depth at which stack growth is logged as a warning. It is not an upper bound.
    private static int STACK_WARNING_LIMIT=20;

    protected static final String SUPER_USER_AUDIT_KEY = "audit.SecurityContext.SuperUser";
    protected static final String SECURITY_AUDIT_KEY= "audit.SecurityContext.Changed";

    /**
     * Application Logger
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThreadLocalContext.class);

    /**
     * Security Logger
     */
    private static Logger _seclogger = LogUtilities.getInstance().getSecurityLogger(ThreadLocalContext.class);

    /**
     * Queued Events
     */
    private static ThreadLocal<QueuedEvents> _queuedEvents = new ThreadLocal<QueuedEvents>();

    /**
     * Queued PostCommit Events
     */
    private static ThreadLocal<QueuedEvents> _queuedPostCommitEvents = new ThreadLocal<QueuedEvents>();

    /**
     * Determine if we the current Transaction is successful or not.
     */
    private static ThreadLocal<Boolean> _transactionSuccessStatus = new ThreadLocal<Boolean>();

    /**
     * QueryContext object is used for a variety of purposes.
     */
    private static ThreadLocal<QueryContext> queryContextObj = new ThreadLocal<QueryContext>();

    /**
     * Http request object of the incoming HTTP connection.
     */
    private static ThreadLocal<HttpServletRequest> httpRequestObj = new ThreadLocal<HttpServletRequest>();

    /**
     * Flag to indicate that current processing is a trace.
     */
    private static ThreadLocal<Boolean> _traceActive = new ThreadLocal<Boolean>();

    /**
     * Flag to indicate that we are currently in the middle of an import.
     */
    private static ThreadLocal<Boolean> _importActive = new ThreadLocal<Boolean>();

    /**
     * Flag to indicate that we are currently in the middle of an update of security model
     */
    private static ThreadLocal<Boolean> _updatingSecurityModel = new ThreadLocal<Boolean>();

    /**
     * Http session of the incoming HTTP connection.
     */
    private static ThreadLocal<HttpSession> _session = new ThreadLocal<HttpSession>();

    /**
     * Client's IP address
     */
    private static ThreadLocal<String> _clientIP = new ThreadLocal<String>();

    /**
     * Flag to indicate thread is a synchronous thread.
     */
    private static ThreadLocal<Boolean> _syncThread = new ThreadLocal<Boolean>();

    /**
     * Flag to indicate that current processing is updating a Thing Group Cache wide variable
     */
    private static ThreadLocal<Boolean> _updatingThingGroupCache = new ThreadLocal<>();

    /**
     * Map of items kept for the duration of an import.
     */
    private static ThreadLocal<HashMap<String, Object>> _importContext = new ThreadLocal<HashMap<String, Object>>();

    /** Entity which the being created entities should be assigned as their owner **/
    private static ThreadLocal<EntityReference> ownerOfBeingCreatedEntities = new ThreadLocal<EntityReference>();

    /** Stack of SecurityContext for the duration of the thread. */
    private static ThreadLocal<Stack<SecurityContext>> _securityContextStack = new ThreadLocal<Stack<SecurityContext>>();

    /**
     * Stack of INamedObject for the duration of the thread which represents the 'Me' context of the current running code.
     */
    private static ThreadLocal<Stack<INamedObject>> _meContextStack = new ThreadLocal<Stack<INamedObject>>();

    /**
     * WebSocket session id associated with this thread
     */
    private static ThreadLocal<WSSessionId> _wsSessionId = new ThreadLocal<WSSessionId>();

    /**
     * Used to capture statistics timing information by keeping track of the start of an action in this thread
     */
    private static ThreadLocal<HashMap<String,Long>> _statisticToStartTime = new ThreadLocal<HashMap<String, Long>>();
    
    // Loaded by name through reflection in getSSOContext rather than referenced directly.
    private final static String SSOCONTEXT_CANONICAL_NAME="com.brilabex.security.authentication.sso.SSOContext";

    private static ISSOContext ssoContext = null;

    // Creates an empty map for the thread if none exists, even on a read. An unknown key returns
    // null.
    public static Object getImportContextItem(final String key) {
        createImportContextIfAbsent();
        return _importContext.get().get(key);
    }

    public static void setImportContextItem(final String key, final Object value) {
        createImportContextIfAbsent();
        _importContext.get().put(key, value);
    }

    /**
     * Create the import context if it does not exist.
     */
    private static void createImportContextIfAbsent() {
        if (_importContext.get() == null) {
            _importContext.set(new HashMap<String, Object>());
        }
    }

    // ************************************************************************
    /**
     * @return the queryContextObj
     */
    public static QueryContext getQueryContextObj() {
        // Never returns null. After setQueryContextObj(null), the next call installs a fresh
        // QueryContext.
        QueryContext queryContext = queryContextObj.get();
        if (queryContext == null) {
            queryContext = new QueryContext();
            queryContextObj.set(queryContext);
        }
        return queryContext;
    }


    /**
     * @param value the queryContextObj to set
     */
    public static void setQueryContextObj(QueryContext value) {
        queryContextObj.set(value);
    }

    /**
     * @return the httpRequestObj - return null if none is defined
     */
    public static HttpServletRequest getRequestObject() {
        return httpRequestObj.get();
    }

    /**
     * @param request the httpRequestObj to set
     */
    public static void setRequestObject(HttpServletRequest request) {
        httpRequestObj.set(request);
    }

    /**
     * Clear the http request object - if one exists
     */
    public static void clearRequest() {
        if (httpRequestObj.get() != null) {
            httpRequestObj.remove();
        }
    }


    // **************************************************************************
    // ** Security Context
    // **************************************************************************

    /**
     * Gets the current security context.
     *
     * @return The current security context (the item at the top of the stack)
     */
    @BrilabexExtensionApiMethod(since={6,6})
    public static SecurityContext getSecurityContext() {
        SecurityContext currentContext = null;
        final Stack<SecurityContext> stack = getSecurityContextStack();
        // An empty or newly created stack yields null, and callers must handle that.
        if (!stack.isEmpty()) {
            currentContext = stack.peek();
            if(_logger.isTraceEnabled())
            {
                _logger.trace("----> CURRENT security context [user: {}, depth: {}]", currentContext.getName(), stack.size());
            }
        }
        return currentContext;
    }

    /**
     * Pushes the specified security context onto the stack
     *
     * @param value The security context
     */
    @BrilabexExtensionApiMethod(since={6,6})
    public static void setSecurityContext(SecurityContext value) {
        // Read before the push so the previous user can be compared with the new one. The push
        // itself always happens, whether or not an audit entry follows.
        final SecurityContext currentUserContext = getSecurityContext();
        pushSecurityContextEntry(value);

        /**
         * No audit if there was no previous context, it was an administrative account, or the user did not change
         */
        if (currentUserContext == null || currentUserContext.isAdministrativeAccount()||
        		(currentUserContext.getName().equals(value.getName()))) {
          	return;
        }
        // The flag decides which audit key is checked and which audit entry is written.
        boolean isNewValueSuperUserContext = value.isSuperUserContext();

        String auditKey = isNewValueSuperUserContext ? SUPER_USER_AUDIT_KEY : SECURITY_AUDIT_KEY;

        boolean isAuditEntryAllowed = AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.SecurityConfiguration", auditKey);

        if (isAuditEntryAllowed) {
             auditSecurityContextChange(currentUserContext.getName(), isNewValueSuperUserContext);
        }
    }

    /**
     * Removes the current security context from the stack - clearSecurityContext
     *
     * @return The security context removed from the stack
     */
    @BrilabexExtensionApiMethod(since={6,6})
    public static SecurityContext clearSecurityContext() {
        // Sets the logging context from the entry about to be popped. popSecurityContextEntry then
        // replaces it with the new top, or clears it when the stack becomes empty. This value only
        // remains when the stack was already empty.
        final SecurityContext currentUserContext = getSecurityContext();

        // reset the logging context from the current user before popping
        final LoggingContext loggingContext = LoggingContext.fromSecurityContext(currentUserContext);
        LogUtilities.setLoggingContext(loggingContext);
        if(_logger.isTraceEnabled())
        {
            _seclogger.trace("Context is being cleared by " + (currentUserContext == null ? "nullContext" : currentUserContext.getName()));
        }
        return popSecurityContextEntry();
    }

    /**
     * Allows access to the ThreadLocal queued events data
     */
    public static QueuedEvents getQueuedEvents() {
        return _queuedEvents.get();
    }

    /**
     * Allows access to the ThreadLocal queued PostCommit events data
     */
    public static QueuedEvents getQueuedPostCommitEvents() {
        return _queuedPostCommitEvents.get();
    }

    @BrilabexExtensionApiMethod(since={6,6})
    public static Boolean isTraceActive() {
        // An unset flag and a flag explicitly set to null both read as false.
        if (_traceActive.get() == null) {
            return false;
        }
        return _traceActive.get();
    }

    public static void setTraceActive(final Boolean value) {
        _traceActive.set(value);
    }

    public static void clearTraceActive() {
        if (_traceActive.get() != null) {
            _traceActive.remove();
        }
    }

    // **************************************************************************
    // ** Me Context
    // **************************************************************************

    /**
     * Gets the current me context.
     *
     * @return The current me context (the item at the top of the stack)
     */
    @BrilabexExtensionApiMethod(since={6,6})
    public static Object getMeContext() {
        INamedObject currentMe = null;
        final Stack<INamedObject> stack = getMeContextStack();
        if (!stack.isEmpty()) {
            currentMe = stack.peek();
            if(_logger.isTraceEnabled()) {
                _logger.trace("----> CURRENT me context [entity: {}, depth: {}]", currentMe.getName(), stack.size());
            }
        }
        return currentMe;
    }

    /**
     * Pushes the specified me context onto the stack
     *
     * @param value The me context
     */
    public static void pushMeContext(INamedObject value) {
        final Stack<INamedObject> stack = getMeContextStack();
        if(_logger.isWarnEnabled()) {
            // The warning only fires when more than 20 entries are already on the stack, so it
            // starts on the 22nd push. The push always proceeds.
            if(stack.size() > STACK_WARNING_LIMIT) {
                _logger.warn("----> Me context stack is growing large : current size = [depth: {}]", stack.size());
            }
        }
        stack.push(value);
    }

    /**
     * Removes the current me context from the stack
     *
     * @return The me context removed from the stack
     */
    public static INamedObject popMeContext() {
        INamedObject currentMe = null;
        final Stack<INamedObject> stack = getMeContextStack();
        if (!stack.isEmpty()) {
            currentMe = stack.pop();
            if(_logger.isTraceEnabled()) {
                _logger.trace("<---- REMOVE me context [user: {}, depth: {}]", currentMe.getName(), stack.size());
            }
        } else {
            // An empty pop returns null instead of throwing. The new Exception() is used only so
            // the log records the caller's stack.
            _logger.error("<---- Unable to pop me context : me context stack was empty", new Exception());
        }

        return currentMe;
    }

    /**
     * Clear the me context stack
     */
    public static final void clearMeContextStack() {
        _meContextStack.remove();
    }

    /**
     * Retrieve the me stack for this thread. If none existed one will be created.
     */
    private static Stack<INamedObject> getMeContextStack() {
        Stack<INamedObject> stack = _meContextStack.get();
        if (stack == null) {
            stack = new Stack<INamedObject>();
            _meContextStack.set(stack);
        }
        return stack;
    }


    @BrilabexExtensionApiMethod(since={6,6})
    public static Boolean isImportActive() {
        // Unset or null reads as false.
        if (_importActive.get() == null) {
            return false;
        }
        return _importActive.get();
    }

    public static void setImportActive(Boolean value) {
        _importActive.set(value);
    }

    public static void clearImportActive() {
        if (_importActive.get() != null) {
            _importActive.remove();
        }
    }

    public static Boolean isUpdatingSecurityModel() {
        // Unset or null reads as false.
        if (_updatingSecurityModel.get() == null) {
            return false;
        }
        return _updatingSecurityModel.get();
    }

    public static void setUpdatingSecurityModel(Boolean value) {
        _updatingSecurityModel.set(value);
    }

    public static void clearUpdatingSecurityModel() {
        if (_updatingSecurityModel.get() != null) {
            _updatingSecurityModel.remove();
        }
    }

    public static void setWSSessionId(final WSSessionId value) {
        _wsSessionId.set(value);
    }

    public static WSSessionId getWSSessionId() {
        return _wsSessionId.get();
    }

    public static void clearWSSessionId() {
        if (_wsSessionId.get() != null) {
            _wsSessionId.remove();
        }
    }

    @BrilabexExtensionApiMethod(since={6,6})
    public static void setSession(final HttpSession value)
    {
        _session.set(value);
    }

    @BrilabexExtensionApiMethod(since={6,6})
    public static HttpSession getSession()
    {
        return _session.get();
    }

    public static void clearSession() {
        if (_session.get() != null) {
            _session.remove();
        }
    }


    // This is an instance method, unlike the rest of the class. Returns "???" when the thread has
    // no HTTP session.
    @BrilabexExtensionApiMethod(since={6,6})
    public String getSessionId() {
        HttpSession session = getSession();
        if (session == null) {
            return "???";
        }
        return session.getId();
    }

    public static void setClientIP(final String value)
    {
        _clientIP.set(value);
    }

    @BrilabexExtensionApiMethod(since={6,6})
    public static String getClientIP()
    {
        // "???" marks a thread with no client address recorded.
        if (_clientIP.get() != null) {
            return _clientIP.get();
        }
        return "???";
    }

    public static void clearClientIP()
    {
        if (_clientIP.get() != null) {
            _clientIP.remove();
        }
    }

    // The existing queue is emptied and detached before the new one is installed. Anyone still
    // holding the old queue sees it empty. Passing in the queue that is already installed leaves
    // it installed but empty.
    public static void setQueuedEvents(final QueuedEvents value) {
        if (getQueuedEvents() != null) {
            clearQueuedEvents();
        }
        _queuedEvents.set(value);
    }

    @BrilabexExtensionApiMethod(since={7,0,1})
    public static void queueEvent(final BrilabexEvent event){
        // Creates the queue on first use, so callers do not need to call setQueuedEvents first.
        if (getQueuedEvents() == null) {
            _queuedEvents.set(new QueuedEvents());
        }
        getQueuedEvents().add(event);
    }

    @BrilabexExtensionApiMethod(since={9,0})
    public static void queuePostCommitEvent(final BrilabexEvent event){
        // Created on first use. cleanupContext does not clear this queue, so it lasts until
        // clearQueuedPostCommitEvents is called.
        if (getQueuedPostCommitEvents() == null) {
            _queuedPostCommitEvents.set(new QueuedEvents());
        }
        getQueuedPostCommitEvents().add(event);
    }

    // Dispatches only the regular queue. Post-commit events are never sent by either dispatch
    // method.
    public static void dispatchQueuedEventsAsync(final long delay, final TimeUnit unit) throws Exception {
        dispatchQueuedEvents(true, delay, unit);
    }
    @BrilabexExtensionApiMethod(since={6,6})
    public static void dispatchQueuedEvents() throws Exception {
        dispatchQueuedEvents(false, 0, TimeUnit.MILLISECONDS);
    }

    private static void dispatchQueuedEvents(boolean async, long delay, TimeUnit unit) throws Exception {
        QueuedEvents queuedEvents = getQueuedEvents();
        if (queuedEvents != null) {
            // The clone is required because clearQueuedEvents empties the original object as well
            // as detaching it. Without the clone, currentEvents would already be empty when
            // dispatched. Events queued while dispatching go into a new queue and are not part of
            // this round.
            final QueuedEvents currentEvents = queuedEvents.clone();

            clearQueuedEvents();

            if (!async) {
                 currentEvents.dispatchEvents();
            } else {

                // In async mode, a dispatch failure is only logged with its message. The caller of
                // dispatchQueuedEventsAsync never sees the exception. The task works only on the
                // cloned queue, not on this thread's ThreadLocal, because it runs on another
                // thread.
                Runnable asyncTask = () -> {
                    try {
                        currentEvents.dispatchEvents();
                    } catch (Exception e) {
                        _logger.error("Unable to process events due to error: {}.", e.getMessage());
                    }
                };

                WSCommunicationsSubsystem.getSubsystemInstance().dispatchAsyncServiceRun(asyncTask, delay, unit);
            }
        }
    }

    @BrilabexExtensionApiMethod(since={7,0,1})
    public static void clearQueuedEvents() {
        // Empties the queue object, not just the thread's reference to it. This is why
        // dispatchQueuedEvents clones the queue first.
        if (getQueuedEvents() != null) {
            _queuedEvents.get().clear();
            _queuedEvents.remove();
        }
    }

    @BrilabexExtensionApiMethod(since={9,0})
    public static void clearQueuedPostCommitEvents() {
        if (getQueuedPostCommitEvents() != null) {
            _queuedPostCommitEvents.get().clear();
            _queuedPostCommitEvents.remove();
        }
    }

    //
    // methods for manipulating the flag on the _syncThread flag
    //

    public static void setSyncThread(final boolean status) {
        _syncThread.set(status);
    }

    public static boolean isSyncThread() {
        Boolean temp = _syncThread.get();
        // No value recorded means the thread is not treated as synchronous.
        return temp == null ? false : temp.booleanValue();
    }

    public static void clearSyncThread() {
        _syncThread.remove();
    }

    //
    // methods for manipulating the ownerOfBeingCreatedEntity
    //

    public static void setOwnerOfBeingCreatedEntities(EntityReference entitiesOwner) {
        ownerOfBeingCreatedEntities.set(entitiesOwner);
    }

    public static EntityReference getOwnerOfBeingCreatedEntities() {
        return ownerOfBeingCreatedEntities.get();
    }

    public static void clearOwnerOfBeingCreatedEntities() {
        ownerOfBeingCreatedEntities.remove();
    }

    // methods for manipulating the transaction success boolean

    @BrilabexExtensionApiMethod(since={6,6})
    public static void setTransactionSuccess(boolean status) {
        _transactionSuccessStatus.set(status);
    }

    @BrilabexExtensionApiMethod(since={6,6})
    public static Boolean getTransactionSuccessStatus() {
        Boolean status = _transactionSuccessStatus.get();
        // The return type is the boxed Boolean, but the value is never null. Unset reads as false.
        return null != status ? status.booleanValue() : false;
    }

    public static void clearTransactionSuccessStatus() {
        _transactionSuccessStatus.remove();
    }

    // Pops only the top entry through clearSecurityContext, which also resets the logging context.
    // The deeper entries are then dropped in bulk, with no per-entry trace and no audit. The final
    // remove() detaches the stack, so the next access creates a new empty one.
    private static final void clearSecurityContextStack() {
        Stack<SecurityContext> stack = _securityContextStack.get();
        if (null != stack && !stack.isEmpty()) {
            clearSecurityContext();
            stack.clear();
        }
        _securityContextStack.remove();
    }

    // Threads are pooled, so a ThreadLocal value lasts until removed and would otherwise be seen
    // by the next task on the same thread. The query context, post-commit events, sync flag, owner
    // of created entities, import context map and statistic start times are not cleared here. Each
    // has its own clear method.
    @BrilabexExtensionApiMethod(since={6,6})
    public static void cleanupContext() {
    	// Captured before the stack is cleared. Clearing the stack can empty the logging context,
    	// and lines 642-643 set it again from this user. After cleanup, the logging context still
    	// names the last user instead of being blank.
    	SecurityContext currentUserContext = getSecurityContext();
        clearQueuedEvents();
        clearTransactionSuccessStatus();
        clearTraceActive();
        clearImportActive();
        clearUpdatingSecurityModel();
        clearUpdatingThingGroupCache();
        clearSession();
        clearClientIP();
        clearWSSessionId();
        clearRequest();
        clearSecurityContextStack();
        clearMeContextStack();
        //clear sso context
        try{
        	getSSOContext().clearContext();
        }catch(Exception e){
        	// a failure to load or clear the SSO context is ignored
        }
        LoggingContext loggingContext = LoggingContext.fromSecurityContext(currentUserContext);
        LogUtilities.setLoggingContext(loggingContext);
        if(_logger.isTraceEnabled()) {
            _seclogger.trace("Context is being cleared by " + (currentUserContext == null ? "nullContext" : currentUserContext.getName()));
        }
    }

    /**
     * Retrieves the security context stack. Creates a new stack if none existed.
     */
    private static Stack<SecurityContext> getSecurityContextStack() {
        Stack<SecurityContext> stack = _securityContextStack.get();
        if (null == stack) {
            stack = new Stack<SecurityContext>();
            _securityContextStack.set(stack);
        }
        return stack;
    }

    /**
     * Pushes a security context entry onto the context stack.
     *
     * @param context The security context to push onto the stack
     */
    private static void pushSecurityContextEntry(SecurityContext context) {
        Stack<SecurityContext> stack = getSecurityContextStack();
        if(_logger.isWarnEnabled()) {
            // Same threshold as the me-context stack: the warning starts on the 22nd push, and the
            // push is never refused.
            if(stack.size() > STACK_WARNING_LIMIT) {
                _logger.warn("----> Security context stack is growing large : current size = [depth: {}]", stack.size() );
            }
        }
        stack.push(context);
        LoggingContext loggingContext = LoggingContext.fromSecurityContext(context);
        LogUtilities.setLoggingContext(loggingContext);
        if(_logger.isTraceEnabled()) {
            _logger.trace("----> ADD security context [user: {}, depth: {}]", context.getName(), stack.size());

        }

    }

    /**
     * Pops a security context entry from the context stack.
     *
     * @return The security context removed from the stack
     */
    private static SecurityContext popSecurityContextEntry() {
        SecurityContext currentContext = null;
        Stack<SecurityContext> stack = getSecurityContextStack();
        if (!stack.isEmpty()) {
            currentContext = stack.pop();
            if(_logger.isTraceEnabled()) {
                _logger.trace("<---- REMOVE security context [user: {}, depth: {}]", currentContext.getName(), stack.size());
            }

            // Called after the pop, so this is the new top of the stack, or null if the popped
            // entry was the last one.
            SecurityContext previousContext = getSecurityContext();
            if(previousContext != null) {
                LoggingContext loggingContext = LoggingContext.fromSecurityContext(previousContext);
                LogUtilities.setLoggingContext(loggingContext);
                if(_logger.isTraceEnabled()) {
                    _logger.trace("<---- RESTORE security context [user: {}, depth: {}]", previousContext.getName(), stack.size());
                }
            } else {
                // With no context left, the logging context is cleared rather than left naming the
                // popped user.
                LogUtilities.clearLoggingContext();
                _logger.trace("<---- No security context - stack was empty");
            }

        } else {
            if(_logger.isErrorEnabled()) {
                _logger.error("<---- Unable to restore security context : security context stack was empty");
                // The call stack is logged to help find the caller whose pop had no matching push.
                // Nothing is thrown, and null is returned.
                _logger.error(ThreadPoolUtilities.getCurrentThreadCallStack());
            }
        }

        return currentContext;
    }
    
    public static ISSOContext getSSOContext() throws SSOException {
    	// Caches the instance in a static field shared by all threads, unlike the per-thread
    	// fields above. A result that is not an ISSOContext is not cached, so the next call tries
    	// the reflective load again.
    	if( ssoContext == null){
    		Object retObj = null;
    		// Uses the thread's context class loader so the class can be found by name. Falls back
    		// to the loader of AuthenticationUtilities when the thread has none.
    		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
              classLoader = AuthenticationUtilities.class.getClassLoader();
            }
            Class clazz;
    		try {
    			clazz = classLoader.loadClass(SSOCONTEXT_CANONICAL_NAME);
    			Class[] parameterTypes = new Class[0];
    			Method method = clazz.getDeclaredMethod("getInstance", parameterTypes);
    			// Allows the static getInstance to be invoked even if it is not public.
    			method.setAccessible(true);
    			Object[] parameters = new Object[0];
    			retObj = method.invoke(null, parameters);
    			if(retObj instanceof ISSOContext){
    		    	ssoContext = (ISSOContext)retObj;
    			}
    		} catch (Exception e) {
    			String msg = "Failed to retrieve SSOContext";
    			_seclogger.error(msg);
    			throw new SSOException(msg, e);
    		}
    	}
    	return ssoContext;
    }

	public static Boolean isUpdatingThingGroupsCache() {
		// Unset or null reads as false.
		if (_updatingThingGroupCache.get() == null) {
            return false;
        }
        return _updatingThingGroupCache.get();
	}

	public static void setUpdatingThingGroupCache(Boolean updating) {
		_updatingThingGroupCache.set(updating);

	}

    public static void clearUpdatingThingGroupCache() {
        if (_updatingThingGroupCache.get() != null) {
            _updatingThingGroupCache.remove();
        }
    }

    // Any start time still present had no matching end read. The names are logged at debug level
    // before the map is dropped.
    public static void clearRemainingStatisticStartTimes() {
        if (_statisticToStartTime.get() != null) {
            if (!_statisticToStartTime.get().isEmpty()) {
                String statisticNames = _statisticToStartTime.get().keySet().toString();
                _seclogger.debug("There are leftover statistics thread locals that did not have the appropriate end statistic call which include: {}", statisticNames);
            }
            _statisticToStartTime.get().clear();
            _statisticToStartTime.remove();
        }
    }

    private static void createStatisticsToStartTimeIfAbsent() {
        if (_statisticToStartTime.get() == null) {
            _statisticToStartTime.set(new HashMap<String, Long>());
        }
    }

    public static void setStatisticStartTime(String statisticName, long startTime) {
        createStatisticsToStartTimeIfAbsent();
        _statisticToStartTime.get().put(statisticName, startTime);
    }

    // One-shot read: the entry is removed. A second call for the same name returns null. The map
    // is created as a side effect if it is absent.
    public static Long getStatisticStartTime(String statisticName) {
        createStatisticsToStartTimeIfAbsent();
        return  _statisticToStartTime.get().remove(statisticName);
    }

    /* auditSecurityContextChange
     *
     * Very simple audit change method.
     */
    private static void auditSecurityContextChange(String oldContextUser, boolean elevateToSuperUser)
    {
    	AuditEntry audit;
    	ValueCollection messageArgs = new ValueCollection();
    	// Runs after the push, so getSecurityContext() here returns the new context. "username" is
    	// the new user and "currentUser" is the one being replaced.
    	INamedObject entityContext = (INamedObject) ThreadLocalContext.getMeContext();
    	try {
    		messageArgs.SetStringValue("currentUser", oldContextUser);
    		messageArgs.SetStringValue("username", ThreadLocalContext.getSecurityContext().getName());
    		messageArgs.SetStringValue("thingName", entityContext == null ? "null EntityContext" : entityContext.getName());
    	}catch (Exception e) {
    		_logger.warn("Bad string assignment for audit: " + e.getMessage());
    	}
    	// A super-user elevation replaces this entry with one using SUPER_USER_AUDIT_KEY. The key
    	// matches the one checked by isAuditEntryAllowed in setSecurityContext.
    	audit = new AuditEntry("audit.AuditCategory.SecurityConfiguration", SECURITY_AUDIT_KEY, messageArgs);

    	if (elevateToSuperUser) {
    		audit = new AuditEntry("audit.AuditCategory.SecurityConfiguration", SUPER_USER_AUDIT_KEY, messageArgs);
    	}

    	AuditSubsystem.getSubsystemInstance().insertAudit(audit);
    }
    
    public static void clearImportContextMap()
    {
    	// Empties the map object before removing it, so any reference to it held elsewhere also
    	// sees it empty.
    	HashMap<String, Object> map = _importContext.get();
    	if (map != null){
    		_importContext.get().clear();
    		_importContext.remove();
    	}
    }

}
