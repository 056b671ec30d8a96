/*
 * Keeps the cached collection of dashboards in step with storage for BaseManager's create, update
 * and delete hooks, through one lazily built instance. Each hook looks the dashboard up by name in
 * the cache, then writes to or deletes from the model provider, then changes the cache. A failed
 * storage call therefore leaves the cache as it was. Deletion also clears the dashboard's
 * relationships once it has left the cache.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.ux.dashboards.Dashboard;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class DashboardManager extends BaseManager {

	/**
	 * volatile together with the two null checks in getInstance yields one instance, fully built
	 * before other threads see it.
	 */
	private static volatile DashboardManager singleton = null;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DashboardManager.class);

	private DashboardManager(){
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Dashboards;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Dashboard;
		this.initializeAvatar();
	}

	@Override
	public Dashboard getSkeletonInstance() throws Exception {
		return new Dashboard();
	}

	/**
	 * The outer check avoids locking on every call. The inner check, under the class lock, stops
	 * two threads from both constructing.
	 */
	public static DashboardManager getInstance() {
		if ( singleton == null ) {
			synchronized (DashboardManager.class) {
				if ( singleton == null ) {
					singleton = new DashboardManager();
				}
			}
		}
		return singleton;
	}

	@Override
    public CompletableFuture<Dashboard> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return Dashboard.fromJSON(jsonObject, options);
	}

	/**
	 * Creates a dashboard entity from XML
	 */
	@Override
	public CompletableFuture<Dashboard> fromXML(Element element, SerializationOptions options) {
		return Dashboard.fromXML(element, options);
	}

	/**
	 * Obtains a dashboard using its name
	 */
	@Override
	public Dashboard getEntity(String name) {
		return (Dashboard) super.getEntity(name);
	}

	@Override
	public Dashboard getEntityDirect(String name) {
		return (Dashboard) super.getEntityDirect(name);
	}

	@Override
    public IRootEntityModelProvider<Dashboard> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getDashboardModelProvider();
	}

	@Override
	protected void handleDeleteOrPatchRemoveEntity(String dashboardName, ContextType contextType) throws Exception {
		//Obtain dashboard we are deleting
		Dashboard dashboard = (Dashboard) this.getEntityCollection().get(dashboardName);

		//Verify it exists
		if (dashboard == null) throw new Exception("Dashboard " + dashboardName + " Does Not Exist - Cannot Delete" );

		// Any failure here, including in relationship cleanup, is logged, and rethrown while the
		// dashboard is still in the collection. A missing dashboard throws before the try.
		try {
				// Secondary operations skip storage and only remove the cached entry.
				if (!contextType.isSecondaryOperation()) {
					getModelProvider().deleteFromStorage(dashboard);
				}
				this.getEntityCollection().remove(dashboardName);
				// Runs after the cache removal, so if it throws, the name is already gone. The
				// exception is then logged but not rethrown.
				RelationshipSubsystem.clearRelationshipsForEntity(dashboard);
		} catch (Exception ex) {
			_logger.warn("Unable to delete dashboard: [" + dashboardName + "] " + ex.getMessage());
			if (this.getEntityCollection().containsKey(dashboardName)) {
				throw ex;
			}
		}
	}

	/**
	 * Creates a dashboard
	 */
	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		//Get the dashboard candidate
		Dashboard dashboard = (Dashboard) entity;

		//Verify it doesn't already exist
		Dashboard existingNetwork = (Dashboard) this.getEntityCollection().get(dashboard.getName());
		// The duplicate check sits outside the try, so this message does not get the "Unable to
		// create dashboard" prefix.
		if (existingNetwork != null) throw new Exception("Dashboard " + dashboard.getName() + " Already Exists" );
		
		try {
			//Add dashboard to persistence
			this.getModelProvider().toStorage(dashboard);
			//Add dashboard to mapping
			this.getEntityCollection().put(dashboard.getName(), dashboard);
			
			_logger.debug("*** Dashboard added successfully ***..");
		} catch (Exception ex) {
			// Only the storage failure's message is kept. If the write failed, the cache put has
			// not happened.
			throw new Exception("Unable to create dashboard: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		//Obtain new dashboard value
		Dashboard dashboard = (Dashboard) entity;
		
		//Obtain existing dashboard we are updating
		Dashboard existingDashboard = (Dashboard) this.getEntityCollection().get(dashboard.getName());
		// The update is matched by the incoming dashboard's name, so a dashboard whose name is not
		// yet cached is refused here before any write.
		if (existingDashboard == null) throw new Exception("Dashboard " + dashboard.getName() + " Does Not Exist" );
		
		try {
			// Copies the stored ID onto the replacement so it keeps the existing identity after
			// the cache entry is overwritten.
			dashboard.setID(existingDashboard.getID());
			//Update dashboard in persistence
			this.getModelProvider().toStorage(dashboard);
			//Update dashboard in mapping
			this.getEntityCollection().put(dashboard.getName(), dashboard);
			
			_logger.debug("*** Dashboard updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update dashboard: " + ex.getMessage());
		}
	}
}
