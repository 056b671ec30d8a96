/*
 * Maps an Organization entity to and from the flat property map held by the document model.
 * buildModel runs the base build, marks the build state, stamps the model id on the entity and
 * reads the root properties. It then copies each login, reset-mail, image and mobile mashup value
 * only when its key is present, and parses the unit and connection collections from JSON last.
 * writeEntity goes the other way: it adds the root properties and then every organization field,
 * with both collections turned into JSON text.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.security.organizations.OUConnectionCollection;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnitCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public class OrganizationDocumentModel extends DocumentModel 
{
	
    public OrganizationDocumentModel(String id, Class<? extends RootEntity> cEntity) throws Exception {
        super(id, cEntity);
    }

    public OrganizationDocumentModel(String id, RootEntity entity) {
    	super(id, entity);
    }
    
	/**
	 * @see DocumentModel#buildModel(EntityValueCollection, boolean)
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection vc, boolean bModel) throws Exception 
	{
		super.buildModel(vc, bModel);
		
		setBuildModelInitialized(bModel);
		
		Organization org = (Organization)getEntity();
		org.setID(this._id);
		
		readRootEntityProperties(vc, org);
		
		if(vc.containsKey("mobileMashup")) {
			org.setMobileMashup(vc.getStringValue("mobileMashup"));
		}
		
		if(vc.containsKey("loginPrompt")) {
			org.setLoginPrompt(vc.getStringValue("loginPrompt"));
		}
		
		if(vc.containsKey("loginStyle")) {
			org.setLoginStyleName(vc.getStringValue("loginStyle"));
		}
		
		if(vc.containsKey("loginButtonStyle")) {
			org.setLoginButtonStyleName(vc.getStringValue("loginButtonStyle"));
		}
		if(vc.containsKey("loginResetPassword")) {
			// Boolean.parseBoolean turns the stored text into a flag; any text other than "true"
			// in any case, including null, gives false.
			org.setLoginResetPassword(Boolean.parseBoolean(vc.getStringValue("loginResetPassword")));
		}
		if(vc.containsKey("resetMailServer")) {
			org.setResetMailServer(vc.getStringValue("resetMailServer"));
		}
		// The subject and content are also skipped when the key is present with a null value, so a
		// null never replaces what the entity already holds; the keys above are copied even when
		// their value is null.
		if(vc.containsKey("resetMailSubject") && vc.getStringValue("resetMailSubject")!=null) {
			org.setResetMailSubject(vc.getStringValue("resetMailSubject"));
		}
		if(vc.containsKey("resetMailContent") && vc.getStringValue("resetMailContent")!=null) {
			org.setResetMailContent(vc.getStringValue("resetMailContent"));
		}
		
		if(vc.containsKey("loginImage")) {
			// The cast expects the stored value to be a raw byte array; any other type throws
			// ClassCastException, which nothing here catches.
			org.setLoginImage((byte[])vc.getValue("loginImage"));
		}
		
		// Parse errors in either collection are logged and swallowed, so the organization still
		// loads with its other properties; the two share one try, so a failure on the units means
		// the connections are never read.
		try {
			if(vc.containsKey("organizationalUnits")) {
				// Units come from the raw value through vc.get and are parsed as a JSON object,
				// while connections below are read as a JSON array string; writeEntity writes them
				// in the same two forms.
				OrganizationalUnitCollection ous = OrganizationalUnitCollection.fromJSON(JSONUtilities.getJSONObjectValue(vc.get("organizationalUnits"), true));
				org.setOrganizationalUnits(ous);
			}
			
			if(vc.containsKey("connections")) {
				OUConnectionCollection connections = OUConnectionCollection.fromJSON(JSONUtilities.readJSONArray(vc.getStringValue("connections")));
				org.setConnections(connections);
			}	
		} catch(Exception eLoad) {
			LOG.warn("Unable To Load Organization Unit Connections For " + org.getName() + " : " + eLoad.getMessage(), eLoad);
		}
		
		return this;
	}

	/**
	 * @see DocumentModel#readEntity()
	 */
	@Override
	public DocumentModel readEntity() throws Exception 
	{		
		// Builds from the stored value collection with bModel set to false.
		return buildModel(getValueCollection(), false);
	}

	/**
	 * @see DocumentModel#writeEntity()
	 */
	@Override
	public DocumentModel writeEntity() throws Exception 
	{		
		writeRootEntity();
		
		Organization entity = (Organization)getEntity();
		
		_propMap.add("loginPrompt", entity.getLoginPrompt());
		_propMap.add("loginStyle", entity.getLoginStyleName());
		_propMap.add("loginButtonStyle", entity.getLoginButtonStyleName());
		_propMap.add("loginResetPassword", entity.isLoginResetPassword());
		_propMap.add("resetMailServer", entity.getResetMailServer());
		_propMap.add("resetMailSubject", entity.getResetMailSubject());
		_propMap.add("resetMailContent", entity.getResetMailContent());
		_propMap.add("loginImage", entity.getLoginImage());
		_propMap.add("mobileMashup", entity.getMobileMashup());
		// getConnections and getOrganizationalUnits are used without null checks, so both must be
		// non-null when writing.
		_propMap.add("connections", JSONUtilities.writeJSONArray(entity.getConnections().toJSON()));
		_propMap.add("organizationalUnits", JSONUtilities.writeJSON(entity.getOrganizationalUnits().toJSON()));
		
		return this;
	}
		
	/**
	 * @see DocumentModel#getEntityObject()
	 */
	@Override
	public Organization getEntityObject() 
	{		
		// Puts the model id back on the entity so the returned object always carries the id it was
		// stored under.
		this._entity.setID(this.getId());
	
		return (Organization) this._entity;
	}
}
