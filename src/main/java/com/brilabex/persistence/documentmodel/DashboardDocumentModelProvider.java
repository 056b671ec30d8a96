/*
 * Loads and saves Dashboard entities through document models from the inherited getDocumentModel,
 * using the driver passed to the package-private constructor.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IDashboardModelProvider;
import com.brilabex.ux.dashboards.Dashboard;

class DashboardDocumentModelProvider extends RootEntityDocumentModelProvider<Dashboard> implements IDashboardModelProvider {

	DashboardDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	@Override
	public Dashboard fromStorage(String id) throws Exception{
		// If the model found for this ID is not a DashboardDocumentModel, the cast throws
		// ClassCastException before readEntity runs.
		DashboardDocumentModel docModel = (DashboardDocumentModel) getDocumentModel(id, Dashboard.class);
		docModel.readEntity();
		return docModel.getEntityObject();
	}

	@Override
	public String toStorage(Dashboard entityObject) throws Exception{
		DashboardDocumentModel docModel = (DashboardDocumentModel) getDocumentModel(entityObject.getID(), entityObject);
		docModel.writeEntity();
		docModel.toStorage();
		return docModel.getId();
	}
}
