/*
 * Maps a Dashboard to and from a stored property collection. Both build methods run the base
 * build, set the id, fill the shared root-entity fields and then parse the optional "dashboard"
 * JSON into the dashboard content. The migrated variant differs only in using the pre-PPB root
 * reader and the migration serialization constant. writeEntity goes the other way, writing the
 * root fields and then the content as JSON under the same key, and readEntity rebuilds the model
 * from the stored value collection.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.ux.dashboards.Dashboard;

public class DashboardDocumentModel extends DocumentModel {

	public DashboardDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}
	
	public DashboardDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildModel(propertyMap, buildModel);

		setBuildModelInitialized(buildModel);

		Dashboard dashboard = (Dashboard) getEntity();
		dashboard.setID(_id);
		readRootEntityProperties(propertyMap, dashboard);

		// When the key is absent, the content is not touched and keeps whatever the entity already
		// held.
		if (propertyMap.containsKey("dashboard")) {
			dashboard.setDashboardContent(InfoTable.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("dashboard"), true), SERIALIZATION_DEFAULT));
		}

		return this;
	}

	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception {
		super.buildPrePPBMigratedModel(propertyMap, buildModel);

		setBuildModelInitialized(buildModel);

		Dashboard dashboard = (Dashboard) getEntity();
		dashboard.setID(_id);
		readPrePPBMigratedRootEntityProperties(propertyMap, dashboard);
		if (propertyMap.containsKey("dashboard")) {
			// Same parse as in buildModel, but with SERIALIZATION_PSWD_MIGRATE in place of
			// SERIALIZATION_DEFAULT.
			dashboard.setDashboardContent(InfoTable.fromJSON(JSONUtilities.getJSONObjectValue(propertyMap.get("dashboard"), true), SERIALIZATION_PSWD_MIGRATE));
		}
		return this;
	}

	@Override
	public DocumentModel readEntity() throws Exception {
		return buildModel(getValueCollection(), false);
	}

	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity();

		SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
		// getDashboardContent must not be null here, or the toJSON call throws a
		// NullPointerException.
		_propMap.add("dashboard", JSONUtilities.writeJSON(((Dashboard) _entity).getDashboardContent().toJSON(options)));

		return this;
	}

	@Override
	public Dashboard getEntityObject() {
		// Overwrites the entity's ID with this model's id before returning it.
		_entity.setID(getId());
		return (Dashboard) _entity;
	}
}
