package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.organizations.OUConnectionCollection;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnitCollection;

import org.neo4j.graphdb.Node;

/**
 * Factory class that provides serialization and deserialization of configuration data used by the
 * {@link com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes#Organization} entity.
 * 
 */
public class OrganizationFactory extends RootEntityFactory<Organization> {

	@Override
	public Organization fromStorage(String id) throws Exception {
		// Create our entity instance
		Organization organization = new Organization();
		Node node = NodeUtilities.getNodeFromID(id);
		organization.setID(id);

		// Read in the base root entity properties
		readRootEntityFromNeo(node, organization);

		// Retrieve the Organization login prompt content
		organization.setMobileMashup((String) node.getProperty("mobileMashup", ""));
		organization.setLoginPrompt((String) node.getProperty("loginPrompt", ""));
		organization.setLoginStyleName((String) node.getProperty("loginStyle", ""));
		organization.setLoginButtonStyleName((String) node.getProperty("loginButtonStyle", ""));
		// An absent image reads as a zero-length byte array, not null.
		organization.setLoginImage((byte[]) node.getProperty("loginImage", new byte[0]));

		// Units and connections share one try block, so if units fail to read, connections are
		// skipped too.
		try {

			// Process Organization Units
			OrganizationalUnitCollection ouCollection = OrganizationalUnitCollection.fromJSON(
					JSONUtilities.readJSON((String) node.getProperty("organizationalUnits")));
			organization.setOrganizationalUnits(ouCollection);

			// Process Organizational Unit Connections
			OUConnectionCollection connections = OUConnectionCollection
					.fromJSON(JSONUtilities.readJSONArray((String) node.getProperty("connections")));
			organization.setConnections(connections);
		} catch (Exception eLoad) {
			System.out.println(
					"Unable To Load Organization Unit Connections For " + organization.getName() + " : " + eLoad.getMessage());
		}

		// Retrieve the effective permission java script objects if they have not yet
		// been loaded
		readPermissionsFromNeo(node, organization);

		return organization;
	}

	@Override
	public String toStorage(Organization entity) throws Exception {
		// Fetch node if it exists
		Node node = NodeUtilities.getNodeFromID(entity.getID());

		// Create if needed
		if (node == null) {
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Organization);
		}

		// Store Organization
		writeRootEntityToNeo(node, entity);
		// Each property is overwritten on every save; all of these getters must return non-null
		// values because the node cannot store null.
		node.setProperty("loginPrompt", entity.getLoginPrompt());
		node.setProperty("loginStyle", entity.getLoginStyleName());
		node.setProperty("loginButtonStyle", entity.getLoginButtonStyleName());
		node.setProperty("loginImage", entity.getLoginImage());
		node.setProperty("mobileMashup", entity.getMobileMashup());
		node.setProperty("connections", JSONUtilities.writeJSONArray(entity.getConnections().toJSON()));
		node.setProperty("organizationalUnits", JSONUtilities.writeJSON(entity.getOrganizationalUnits().toJSON()));

		return entity.getID();
	}

}
