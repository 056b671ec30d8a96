/*
 * Routes extension service calls to the external application registered for a service class, and
 * holds the caller's security context while that call runs. Two shared caches index service
 * classes and applications in both directions; the Register and Unregister services maintain them
 * and invokeExtensionService reads them. For each invocation a random request token is created,
 * the caller's security context is cached under it, and it is removed when the call ends;
 * getSecurityContextFromCache exchanges a user name and token for that context meanwhile.
 * initializeSubsystem must run before any of this, and a scheduled sweep started and stopped with
 * the subsystem removes stale contexts.
 */
package com.brilabex.system.subsystems.extensions;

import com.brilabex.cache.CacheProvider;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.exceptions.NoExternalApplicationException;
import com.brilabex.externalapplication.EntityContext;
import com.brilabex.externalapplication.UserContext;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.ExternalApplication;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;

import org.slf4j.Logger;

public class ExtensionSubsystem extends Subsystem
{
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ExtensionSubsystem.class);
    /**
     * Passed to ConcurrentHashMap.forEach in unregisterExecutor: the map is walked in parallel
     * only when it holds about this many entries or more, otherwise on the calling thread.
     */
    private static final long PARALLELISM_THRESHOLD = 30L;
    
    /**
     * Static, so shared by every instance; unregisterExecutor casts it to ConcurrentHashMap, so it
     * must stay that type.
     */
    private static Map<String, Collection<EntityReference>> registeredExtensionExecutors = new ConcurrentHashMap<>();
    
    private static final String USER_CONTEXTS = "userContexts";

    //How often the cache cleanup is checked for, in minutes
    private static final int INITIAL_DELAY = 60;
	/**
	 * With a 60-minute first delay and period, an entry can stay cached for up to about 65
	 * minutes: one stored 4.9 minutes before a sweep is not yet stale then and goes at the next
	 * sweep, 60 minutes later.
	 */
	private static final int MONITOR_FREQUENCY = 60;

    /**
     *  How long cached SecurityContexts are kept before the cleanup monitor removes them.
     */
	private static final long MAX_AGE_MILLIS = 300000L; // 5 minutes

    /**
     * Static JCache caches obtained by name, kept as inverse indexes: each service class maps to
     * one application name, and each application name to the set of its classes.
     * RegisterExternalApplication writes both and UnregisterExternalApplication removes from both.
     */
    private static Cache<String,String> serviceClassToApplicationCache = CacheProvider.getInstance().getCache(ExtensionSubsystem.class.getName() + "_serviceToApplication");
    private static Cache<String,HashSet<String>> applicationToServiceClassCache = CacheProvider.getInstance().getCache(ExtensionSubsystem.class.getName() + "_applicationToService");
	private static final SubsystemSingleton<ExtensionSubsystem> singleton = new SubsystemSingleton<ExtensionSubsystem>(ExtensionSubsystem.class);
	/**
	 * Null until initializeSubsystem runs; every store, lookup and sweep dereferences it, so
	 * initialization must come first.
	 */
	private Cache<String, SecurityContextWithTimestamp> userContextCache = null;
	/**
	 * Written only inside the synchronized start and stop methods; null whenever no executor
	 * exists.
	 */
	private ScheduledExecutorService monitor;
	
    @Override
    protected void initializeSubsystem() {
    	 CacheProvider cacheProvider = CacheProvider.getInstance();
         if (userContextCache == null) {
             // Keyed by Class.toString() plus "userContexts" with no separator. For this class
             // that gives "class
             // com.brilabex.system.subsystems.extensions.ExtensionSubsystemuserContexts". The
             // null guard keeps an existing cache on re-initialization.
             userContextCache = cacheProvider.getCache(this.getClass() + USER_CONTEXTS);
         }
    }
    
    @Override
    protected void startSubsystem(ContextType contextType) {
    	// Start and stop are idempotent: start does nothing when an executor exists and stop does
    	// nothing when none does.
    	startCleanupMonitor();
    }
    
    @Override
    protected void stopSubsystem(ContextType contextType) {
    	stopCleanupMonitor();
    }
    
    public static ExtensionSubsystem getSubsystemInstance()
    {
        return singleton.getInstance();
    }
    
    /**
     * Throws InvalidRequestException when stopped and NoExternalApplicationException when no
     * application resolves, and passes on any exception from building contexts or from the
     * application's request.
     */
    public InfoTable invokeExtensionService(String serviceClassName, EntityReference entityReference, ValueCollection parameters) throws Exception {
    	// Rejects the call with a service-unavailable status before any lookup or cache write.
    	if(!isRunning()) {
    		throw new InvalidRequestException("Extension subsystem is stopped", RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    	}
        ExternalApplication externalApplicationName = null;
        // A failed lookup or reference resolution is logged and swallowed; the null check below
        // then raises NoExternalApplicationException, as it does when no application is
        // registered.
        try {
            externalApplicationName = (ExternalApplication) new EntityReference(
            		this.GetExternalApplicationForServiceClass(serviceClassName),
                    RelationshipTypes.BrilabexRelationshipTypes.Thing)
                    .getReferenceDirect();
        } catch (Exception e) {
        	LOG.error("An exception occurred trying to retrieve an external application for the Service Class {} and service {}",serviceClassName, entityReference, e);                
        }                                                              
        
        if(externalApplicationName == null) {
        	throw new NoExternalApplicationException("No external application available for " + serviceClassName);
        }
        
        EntityContext entityContext = createEntityContext(entityReference.getReference());
        // createUserContext draws a fresh random UUID as the request token, so each call gets its
        // own cache key.
        UserContext userContext = createUserContext(ThreadLocalContext.getSecurityContext());

        // The caller's parameters collection is changed in place, gaining entityContext,
        // userContext and className before it is sent to the application's InvokeService.
        parameters.SetJSONValue("entityContext", entityContext.toJSON(new SerializationOptions(new SerializationOption[0])));
        parameters.SetJSONValue("userContext", userContext.toJSON());
        parameters.SetStringValue("className", serviceClassName);
        try {
        	//Cache the caller's SecurityContext under the request token while the service runs
        	storeSecurityContextForUserContextInCache(userContext);

            return externalApplicationName.processServiceRequestDirect("InvokeService", parameters);
        } finally {
        	// Runs whether the request returns or throws, so the token resolves through
        	// getSecurityContextFromCache only while the request is in progress.
        	this.removeSecurityContextFromCache(userContext);
        }
    }

    @BrilabexServiceDefinition(name="UnregisterExternalApplication", description = "Unregister an External Application", category = "Application")
    @BrilabexServiceResult(name="result", baseType = "NOTHING")
    public void UnregisterExternalApplication(@BrilabexServiceParameter(name="name",baseType="STRING") String name)
    {
        // An unknown name does nothing; otherwise every class of the application leaves the class
        // index, then the application's own entry is removed.
        HashSet<String> serviceClasses = this.applicationToServiceClassCache.get(name);
        if(serviceClasses != null) {
            this.serviceClassToApplicationCache.removeAll(serviceClasses);
            this.applicationToServiceClassCache.remove(name);
        }
    }

    @BrilabexServiceDefinition(name="GetExternalApplicationForServiceClass", description = "Get the External Application responsible for handling services for a service class", category = "Application")
    @BrilabexServiceResult(name="result", description = "The name of the external application", baseType = "STRING")
    public String GetExternalApplicationForServiceClass(@BrilabexServiceParameter(name="serviceClassName",baseType="STRING") String serviceClassName) throws Exception
    {
        // Returns null when no application is registered for the class, logging at debug level in
        // both cases.
        String externalApplicationName = this.serviceClassToApplicationCache.get(serviceClassName);
        if(externalApplicationName != null){
            LOG.debug("Found External Application {} for Service Class {}",externalApplicationName,serviceClassName);
        } else {
            LOG.debug("No externalApplicationName available for {}",serviceClassName);
        }
        return externalApplicationName;
    }

    @BrilabexServiceDefinition(name="GetExternalApplicationServiceClasses", description = "Get a list of service classes registered for the specified external application", category = "Application")
    @BrilabexServiceResult(name="result", description = "The name of the external application", baseType = "INFOTABLE", aspects = {"dataShape:StringArrayElement"})
    public InfoTable GetExternalApplicationServiceClasses(@BrilabexServiceParameter(name="name",baseType="STRING") String name) throws Exception
    {
        // An unknown name yields an empty StringArrayElement table rather than null. Rows follow
        // HashSet order, which is not fixed, and a row that fails to add is logged and skipped
        // while the rest are still added.
        HashSet<String> existingServiceClasses = this.applicationToServiceClassCache.get(name);
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("StringArrayElement");
        if(existingServiceClasses == null){
            return result;
        }
        existingServiceClasses.stream().forEach(className -> {
            try{
                ValueCollection vc = new ValueCollection();
                vc.SetStringValue("element",className);
                result.addRow(vc);
            } catch (Exception e) {
                LOG.error("Unable to add the className to the InfoTable");
            }
        });
        return result;
    }

    @BrilabexServiceDefinition(name="RegisterExternalApplication", description = "Register an external application for service classes", category = "Application")
    @BrilabexServiceResult(name="result", baseType = "NOTHING")
    public void RegisterExternalApplication(@BrilabexServiceParameter(name="name",baseType="STRING") String name, @BrilabexServiceParameter(name="serviceClasses", baseType="INFOTABLE", aspects={"dataShape:StringArrayElement"}) InfoTable serviceClasses) throws Exception
    {
        HashSet<String> existingServiceClasses = this.applicationToServiceClassCache.get(name);
        HashSet<String> newServiceClasses;
        // The duplicate check runs on every registration and skips classes the application already
        // owns. It scans every row before any write, so a conflict leaves both caches unchanged.
        //Test for existing names
        for(ValueCollection row : serviceClasses.getRows()) {
            String serviceClassName = row.getStringValue("element");
            String duplicateExtAppName = this.serviceClassToApplicationCache.get(serviceClassName);
            if(duplicateExtAppName != null && !duplicateExtAppName.equals(name)) {
                LOG.error("An external application {} already exists to handle this Service Class {}",duplicateExtAppName,serviceClassName);
                throw new Exception("An external application " + duplicateExtAppName + " already exists to handle this Service Class " + serviceClassName);
            }
        }
        // Registration only adds: classes not in the new table stay registered. Example: A owns
        // {x}; registering A with {x, y} passes the check because x maps to A, then stores y to A
        // and A to {x, y}; registering B with {x} throws and writes nothing.
        if(existingServiceClasses == null) {
            newServiceClasses = new HashSet<>();
        } else {
            newServiceClasses = existingServiceClasses;
        }
        for(ValueCollection row : serviceClasses.getRows()) {
            String serviceClassName = row.getStringValue("element");
            this.serviceClassToApplicationCache.put(serviceClassName,name);
            newServiceClasses.add(serviceClassName);
        }
        this.applicationToServiceClassCache.put(name,newServiceClasses);
    }
    
	private EntityContext createEntityContext(RootEntity entity) throws Exception {
		EntityContext entityContext = new EntityContext();

		// Name, description, configuration data and entity type come from any entity; property
		// values are added only for a Thing, so other entities send a context without them.
		entityContext.setName(entity.getName());
		entityContext.setDescription(entity.getDescription());
		entityContext.setConfigurationData(entity.getConfigurationData());
		entityContext.setEntityType(entity.getEntityType());
		if (entity instanceof Thing) {
			Thing entityThing = (Thing) entity;
			entityContext.setPropertyValues(entityThing.getPropertyValuesAsInfoTable());
		}
		return entityContext;
	}

	/**
	 * Takes only the user name from the context; the request token is new on each call and, with
	 * the name, forms the lookup key in getSecurityContextFromCache.
	 */
	protected UserContext createUserContext(SecurityContext context) {
		UserContext userContext = new UserContext();
		userContext.setUserName(context.getName());
		userContext.setRequestToken(UUID.randomUUID().toString());
		return userContext;
	}
	
	/**
	 * Stores the security context in the cache using the UserContext request token as the key
	 */
	protected void storeSecurityContextForUserContextInCache(UserContext userContext) {
		// Stores the thread's current security context rather than one taken from userContext;
		// invokeExtensionService builds userContext from that same context, so the cached name
		// matches the token's user. The wrapper also timestamps the entry for the sweep.
		userContextCache.put(userContext.getRequestToken(), new SecurityContextWithTimestamp(ThreadLocalContext.getSecurityContext()));
	}
	
	protected void removeSecurityContextFromCache(UserContext userContext) {
		userContextCache.remove(userContext.getRequestToken());
	}
	
	/**
	 * Returns the {@link SecurityContext} for the given request token
	 * @param userName the name of the user associated with the request token
	 * @param requestToken the UUID string associated with the {@link UserContext}
	 * @return the matching {@link SecurityContext} or null if not found
	 */
	public SecurityContext getSecurityContextFromCache(String userName, String requestToken) {
		//Make sure the passed in token and userName are populated
		if (StringUtilities.isBlank(userName) || StringUtilities.isBlank(requestToken)) {
			return null;
		}
		// Missing, removed and expired tokens all give null, the same as a name mismatch, and the
		// name check uses case-sensitive String.equals, so "Alice" does not match "alice".
		SecurityContextWithTimestamp securityContext = userContextCache.get(requestToken);
		//Verify the userName matches
		if (securityContext != null && securityContext.getSecurityContext().getName().equals(userName)) {
			return securityContext.getSecurityContext();
		}
		return null;
	}
	
	protected void cleanupStaleContext(long oldestAllowedEntry) {
		// Walks the cache and removes each entry created before the cutoff, leaving newer ones.
		// Example: with a cutoff of now minus 300000 ms, an entry stored 6 minutes ago is removed
		// and one stored 2 minutes ago stays.
		Iterator<Cache.Entry<String, SecurityContextWithTimestamp>> iterator = userContextCache.iterator();
		while(iterator.hasNext()) {
			Cache.Entry<String, SecurityContextWithTimestamp> item = iterator.next();
			if(item.getValue().getCreateTime() < oldestAllowedEntry) {
				userContextCache.remove(item.getKey());
			}
		}
	}
	
	/*
	 * 
	 * This is the class that we store in the UserContextCache that has the
	 * SecurityContext along with the time this wrapper was created
	 */
    private static class SecurityContextWithTimestamp {

        /** The base SecurityContext. */
		private final SecurityContext securityContext;
		/** Create time. */
        private final long createTime;

        /**
         * Constructs a {@link SecurityContextWithTimestamp} from a {@link SecurityContext}.
         * Establishes the creation time.
         *
         * @param securityContext - the actual SecurityContext to use
         */
        public SecurityContextWithTimestamp(SecurityContext securityContext) {
        	this.securityContext = securityContext;
        	// Wall-clock time at the moment the context is stored; it is never refreshed, so an
        	// entry's age counts from storage.
        	this.createTime = System.currentTimeMillis();
        }

        /**
         * Returns the wrapped {@link SecurityContext}.
         * @return the wrapped SecurityContext
         */
		public SecurityContext getSecurityContext() {
			return this.securityContext;
		}
        
        /**
         * Provides the time that this entry was created in milliseconds since 1970.
         * 
         * @return The creation time in ms.
         */
        public long getCreateTime() {
            return this.createTime;
        }
    }

    /**
     * Start the cache cleanup monitor thread
     */
    private synchronized void startCleanupMonitor() {
        if (this.monitor == null) {
            LOG.debug("Starting SecurityToken cache cleanup monitor");
            // One thread runs the sweeps, so runs never overlap; under ScheduledExecutorService
            // rules, a run that throws suppresses all later runs.
            this.monitor = Executors.newSingleThreadScheduledExecutor();
            this.monitor.scheduleAtFixedRate(new ExtensionSubsystem.CacheCleanupMonitor(),
                    INITIAL_DELAY,
                    MONITOR_FREQUENCY,
                    TimeUnit.MINUTES);
        }
    }

    /**
     * Stop the cache cleanup monitor thread. Will wait up to 10 seconds for thread termination.
     */
    private synchronized void stopCleanupMonitor() {
        if (this.monitor != null) {
            LOG.debug("Stopping SecurityToken cache cleanup monitor");
            try {
                // shutdown lets a running sweep finish; if it has not ended within 10 seconds,
                // shutdownNow interrupts it. The finally clears monitor in every case, so a later
                // start creates a new executor.
                this.monitor.shutdown();
                if (!this.monitor.awaitTermination(10L, TimeUnit.SECONDS)) {
                    this.monitor.shutdownNow();
                }
            } catch (InterruptedException e) {
                LOG.error("Exception during SecurityToken cache cleanup monitor shutdown.", e);
            }
            finally {
                this.monitor = null;
            }
        }
    }

    /**
     * The runnable {@link Thread} to periodically clean up stale contexts
     */
    private class CacheCleanupMonitor extends Thread {
        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // The cutoff is computed at each run, so an entry goes at the first sweep after it is
            // 5 minutes old. As an inner class it reads the userContextCache of the instance that
            // scheduled it.
            cleanupStaleContext(System.currentTimeMillis() - MAX_AGE_MILLIS);
        }
    }
    
    
    /** Returns {@code true} if, and only if, the cleanup monitor has been started.
     * @return {@code true} if, and only if, the cleanup monitor has been started.
     */
    protected boolean isCleanupMonitorRunning() {
        // True only after startCleanupMonitor has created an executor that has not yet been shut
        // down.
        return ((monitor != null) && (!monitor.isShutdown()));
    }
    
    public void unregisterExecutor(EntityReference executor)
    {
    	ConcurrentHashMap<String, Collection<EntityReference>> registeredExecutors = (ConcurrentHashMap<String, Collection<EntityReference>>)registeredExtensionExecutors;
    	
    	// Removes the executor from each collection in the map; collections left empty stay in the
    	// map. Above the threshold the walk may run on common-pool threads.
    	registeredExecutors.forEach(PARALLELISM_THRESHOLD, (extension, executors) -> {
    		executors.remove(executor);
    	});
    }

}
