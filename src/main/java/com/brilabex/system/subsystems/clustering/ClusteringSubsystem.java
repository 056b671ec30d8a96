/*
 * Exposes cluster administration as annotated services and registers two clustering gauges when
 * the subsystem initializes. Every service first calls UserUtilities.validateAdminMembership. It
 * then reads or changes state through the BrilaBexServer singleton, ThingManager or CacheProvider.
 * Failures inside each guarded block are rethrown as InvalidRequestException with an
 * internal-error status. The toggle-singleton flag lives as a cached property: ToggleSingleton
 * writes it before the server stands down, and isToggleSingleton reads it back.
 */
package com.brilabex.system.subsystems.clustering;

import com.brilabex.cache.CacheProvider;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.UnStoppableSubsystem;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.Iterator;

import javax.cache.Cache;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A subsystem that cannot be stopped; callers reach the shared instance through
 * getSubsystemInstance, which delegates to the static SubsystemSingleton.
 */
public class ClusteringSubsystem extends Subsystem implements UnStoppableSubsystem {
	private static final long serialVersionUID = 6901602659202673045L;

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ClusteringSubsystem.class);

    private static final SubsystemSingleton<ClusteringSubsystem> singleton = new SubsystemSingleton<>(ClusteringSubsystem.class);

	/**
	 * Property key under which the toggle-singleton flag is stored in the subsystem's property
	 * cache.
	 */
	private static final String TOGGLE_SINGLETON = "toggleSingleton";

    public static ClusteringSubsystem getSubsystemInstance() {
    	return singleton.getInstance();
    }

	@Override
	protected void initializeSubsystem() throws Exception {
        LOG.debug("Initializing Clustering Subsystem");

		// Base initialization has to finish before the gauges are registered on top of it.
		super.initializeSubsystem();

		registerMetrics();
	}

	/**
	 * Each gauge is a supplier, so every read queries BrilaBexServer again rather than keeping a
	 * value from start-up.
	 */
	private void registerMetrics() {
		MetricsStateManager.registerGauge(
			MetricInfo.CLUSTERING_SINGLE_SERVER,
			() -> BrilaBexServer.getInstance().isSingletonServer()
		);
		// The active-server count adds one to the peer list so this server is counted too; with
		// two peers the gauge reads 3.
		MetricsStateManager.registerGauge(
			MetricInfo.CLUSTERING_ACTIVE_SERVERS,
			() -> BrilaBexServer.getInstance().getPeers(false).size() + 1
		);
	}

	@BrilabexServiceDefinition(
			name = "GetClusterStatus",
			description = "Return status of the cluster.",
			category = "Cluster")
	@BrilabexServiceResult(
			name = "result",
			description = "Cluster Status",
			baseType = "JSON")
	public JSONObject GetClusterStatus() throws Exception {
		UserUtilities.validateAdminMembership();

		JSONObject info = new JSONObject();
		info.put("mode", BrilaBexServer.getInstance().getServerMode());
		// isSingletonServer and isOnline are added only in clustered mode, and isHALeader only
		// under HA, so callers must treat those keys as optional; mode and servers are always
		// present.
		if(BrilaBexServer.getInstance().isClusteredMode())
			info.put("isSingletonServer", BrilaBexServer.getInstance().isSingletonServer());
		// Uses getPeers(true), unlike the gauge's getPeers(false), and adds one for this server.
		info.put("servers", BrilaBexServer.getInstance().getPeers(true).size() + 1);
		if(BrilaBexServer.getInstance().isHA())
			info.put("isHALeader", BrilaBexServer.getInstance().isHALeader());
		if (BrilaBexServer.getInstance().isClusteredMode())
			info.put("isOnline", BrilaBexServer.getInstance().isReady());
		return info;
	}

	@BrilabexServiceDefinition( name = "ClusterRecovery",
								 description = "It reprocesses all things.",
								 category = "Cluster")
    @BrilabexServiceResult(name = "result", baseType = "BOOLEAN")
    public Boolean ClusterRecovery() throws Exception {
    	UserUtilities.validateAdminMembership();

		// Any exception from reprocessing is replaced by a fixed message with internal-error
		// status, and the original exception is not attached.
		try {
			ThingManager.getInstance().reprocessAllThings();
		}catch(Exception e) {
			throw new InvalidRequestException("Error attempting to recovery",StatusCode.STATUS_INTERNAL_ERROR );	
		}

        return true;
    }

	@BrilabexServiceDefinition( name = "ToggleOnlineState",
			 description = "It toggles the server online state on and off",
			 category = "Cluster")
	@BrilabexServiceResult(name = "result", baseType = "BOOLEAN")
	public Boolean ToggleOnlineState(
			@BrilabexServiceParameter( name = "shouldBeOnline",
										description = "Should platform be online or offline",
										baseType = "BOOLEAN")
			Boolean shouldBeOnline) throws Exception {
		UserUtilities.validateAdminMembership();
		try {
			// True connects the platform and false calls disconnectPlatform(false); the catch
			// picks the error message that matches the requested direction.
			if (shouldBeOnline) {
				BrilaBexServer.getInstance().connectPlatform();
			} else {
				BrilaBexServer.getInstance().disconnectPlatform(false);
			}
		} catch (Exception e) {
			String errorMessage = null;

			if (shouldBeOnline) {
				errorMessage = "Error attempting to move platform online";
			} else {
				errorMessage = "Error attempting to move platform offline";
			}

			throw new InvalidRequestException(errorMessage, StatusCode.STATUS_INTERNAL_ERROR);
		}

		return true;
	}

	@BrilabexServiceDefinition( name = "ToggleSingleton",
			 description = "Releases the single lock and a new server will get it",
			 category = "Cluster")
	@BrilabexServiceResult(name = "result", baseType = "BOOLEAN")
	public Boolean ToggleSingleton() throws Exception {
		UserUtilities.validateAdminMembership();

		try {
			// The flag is stored before standDown, so it is already in the cache while the server
			// stands down; if standDown throws, the flag stays true.
			setToggleSingleton(true);
			BrilaBexServer.getInstance().standDown();
		} catch (Exception e) {
			throw new InvalidRequestException("Error attempting to reacquire singleton role",StatusCode.STATUS_INTERNAL_ERROR );
		}

		return true;
	}

	@BrilabexServiceDefinition(
			name = "GetCacheContent",
			description = "Returns content of a given cache",
			category = "Cluster",
			isPrivate = true)
	@BrilabexServiceResult(
			name = "result",
			description = "Cache Content",
			baseType = "JSON")
	public JSONObject GetCacheContent(
			@BrilabexServiceParameter(
					name = "cacheName",
					description = "Name of a cache",
					baseType = "STRING")
			String cacheName) throws Exception {

		UserUtilities.validateAdminMembership();

		JSONObject cacheContent = new JSONObject();
		try {
			Cache<Object, Object> cache = CacheProvider.getInstance().getCache(cacheName);
			// Besides being non-null, the returned cache's own name must equal the requested name
			// exactly, or the not-found branch is taken.
			if (cache != null && cache.getName().equals(cacheName)) {

				Iterator<Cache.Entry<Object, Object>> itr = cache.iterator();
				while (itr.hasNext()) {
					Cache.Entry<Object, Object> cacheEntry = itr.next();
					// Keys become strings through toString, so two keys with the same string form
					// collapse into one JSON entry, with the later one kept.
					cacheContent.put(cacheEntry.getKey().toString(), cacheEntry.getValue());
				}
			} else {
				throw new InvalidRequestException("Cache with name " + cacheName + " not found.", StatusCode.STATUS_NOT_FOUND);
			}

		} catch (Exception e) {
			// This catch also receives the not-found exception thrown above, so that case leaves
			// with its message but the internal-error status.
			throw new InvalidRequestException(e.getMessage(), StatusCode.STATUS_INTERNAL_ERROR);
		}

		return cacheContent;
	}

	/**
	 * Returns false when nothing is cached under the key or the cached value is null; otherwise it
	 * returns the stored BooleanPrimitive's value. The cast relies on the cached value having been
	 * written by setToggleSingleton.
	 */
	public boolean isToggleSingleton() {
		VTQ propertyValueInCache = getPropertyValueInCache(TOGGLE_SINGLETON);
		if (propertyValueInCache != null) {
			BooleanPrimitive value = (BooleanPrimitive) propertyValueInCache.getValue();
			if (value != null) {
				return value.getValue();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Wraps the flag as a VTQ around a BooleanPrimitive, the same shape isToggleSingleton casts
	 * back.
	 */
	public void setToggleSingleton(boolean value) {
		setPropertyValueInCache(TOGGLE_SINGLETON, new VTQ(new BooleanPrimitive(value)));
	}
}
