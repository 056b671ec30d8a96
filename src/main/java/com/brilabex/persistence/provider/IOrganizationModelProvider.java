/*
 * Extends the organization root-entity provider with name-keyed setters for an organization's
 * connections, organizational units and mobile mashup.
 */
package com.brilabex.persistence.provider;

import com.brilabex.security.organizations.OUConnectionCollection;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnitCollection;

public interface IOrganizationModelProvider extends IRootEntityModelProvider<Organization> {
	
	public void setConnections(String organizationName, OUConnectionCollection value) throws Exception;

	public void setOrganizationalUnits(String organizationName, OrganizationalUnitCollection value) throws Exception;

	public void setMobileMashup(String organizationName, String mashupName) throws Exception;

	/**
	 * Clearing the mobile mashup has its own method, separate from setMobileMashup.
	 */
	public void removeMobileMashup(String organizationName) throws Exception;
}
