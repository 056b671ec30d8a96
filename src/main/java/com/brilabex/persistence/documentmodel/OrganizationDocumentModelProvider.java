/*
 * Persists organizations through a document model driver. fromStorage and toStorage go through a
 * full OrganizationDocumentModel and read or write every property. The set and remove methods
 * instead change one property of the stored record directly through the driver, without loading
 * the entity. These single-property writers use the same keys and JSON forms as
 * OrganizationDocumentModel, so a later full read parses what they wrote.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.provider.IOrganizationModelProvider;
import com.brilabex.security.organizations.OUConnectionCollection;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnitCollection;
import com.brilabex.types.primitives.StringPrimitive;

public class OrganizationDocumentModelProvider extends RootEntityDocumentModelProvider<Organization> implements IOrganizationModelProvider 
{
	public OrganizationDocumentModelProvider(IDocumentModelDriver driver) 
	{
		super(driver);
	}

	@Override
	public Organization fromStorage(String id) throws Exception 
	{
		// The cast relies on getDocumentModel returning an OrganizationDocumentModel for the
		// Organization class.
		OrganizationDocumentModel dm = (OrganizationDocumentModel) getDocumentModel(id, Organization.class);
		
		dm.readEntity();
				
		return dm.getEntityObject();
	}

	@Override
	public String toStorage(Organization organization) throws Exception 
	{
		OrganizationDocumentModel doModel = (OrganizationDocumentModel) getDocumentModel(organization.getID(), organization);
		
		doModel.writeEntity();
		// writeEntity only fills the property map and toStorage then saves it, so the two calls
		// must run in this order.
		doModel.toStorage();		
		
		return doModel.getId();
	}

	@Override
	public void setConnections(String id, OUConnectionCollection ouConnectionCollection) throws Exception {
		// Connections are stored as a JSON array string and units as a JSON object string, the two
		// forms buildModel parses for these keys.
		getDriver().setProperty(id, "connections", new StringPrimitive(JSONUtilities.writeJSONArray(ouConnectionCollection.toJSON())));
	}

	@Override
	public void setOrganizationalUnits(String id, OrganizationalUnitCollection organizationalUnitCollection) throws Exception {
		getDriver().setProperty(id, "organizationalUnits", new StringPrimitive(JSONUtilities.writeJSON(organizationalUnitCollection.toJSON())));
	}

	@Override
	public void setMobileMashup(String id, String mashup) throws Exception {
		getDriver().setProperty(id, "mobileMashup", new StringPrimitive(mashup));
	}

	@Override
	public void removeMobileMashup(String id) throws Exception {
		// With the key gone, buildModel skips mobileMashup and leaves the entity's value as it is.
		getDriver().removeProperty(id, "mobileMashup");
	}
	
}
