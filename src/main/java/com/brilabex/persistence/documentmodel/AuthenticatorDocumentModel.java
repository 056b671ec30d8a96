/*
 * Maps an Authenticator entity to and from a property collection, adding className, enabled and
 * priority to the root entity properties. There are two read paths: buildModel and
 * buildPrePPBMigratedModel, which differ only in the base build and root-entity reader they call.
 * readEntity takes the buildModel path, and writeEntity adds the three fields after
 * writeRootEntity.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.security.authentication.Authenticator;

public class AuthenticatorDocumentModel extends DocumentModel
{
	public AuthenticatorDocumentModel(String id, Class<? extends RootEntity> klass) throws Exception
	{
		super(id, klass);
	}

	public AuthenticatorDocumentModel(String id, RootEntity entity)
	{
		super(id, entity);
	}

	@Override
	public DocumentModel buildModel(EntityValueCollection vtqMap, boolean noCache) throws Exception
	{
		super.buildModel(vtqMap, noCache);
		setBuildModelInitialized(noCache);
		Authenticator authenticator = (Authenticator)getEntity();
		authenticator.setID(_id);

		readRootEntityProperties(vtqMap, authenticator);

		authenticator.setClassName(vtqMap.getStringValue("className"));
		// enabled and priority are cast straight to Boolean and Integer; a stored value of any
		// other type throws ClassCastException and aborts the build.
		authenticator.setEnabled((Boolean)vtqMap.getValue("enabled"));
		authenticator.setPriority((Integer)vtqMap.getValue("priority"));
		
		return this;
	}

	@Override
	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection vtqMap, boolean noCache) throws Exception
	{
		// Same steps as buildModel, but with the pre-PPB base build and root-entity reader; keep
		// the two methods in step when adding fields.
		super.buildPrePPBMigratedModel(vtqMap, noCache);
		setBuildModelInitialized(noCache);
		Authenticator authenticator = (Authenticator)getEntity();
		authenticator.setID(_id);

		readPrePPBMigratedRootEntityProperties(vtqMap, authenticator);

		authenticator.setClassName(vtqMap.getStringValue("className"));
		authenticator.setEnabled((Boolean)vtqMap.getValue("enabled"));
		authenticator.setPriority((Integer)vtqMap.getValue("priority"));

		return this;
	}

	@Override
	public DocumentModel readEntity() throws Exception
	{
		return buildModel(getValueCollection(), false);
	}

	@Override
	public DocumentModel writeEntity() throws Exception
	{
		writeRootEntity();

		_propMap.add("className", ((Authenticator)_entity).getClassName());
		_propMap.add("enabled", ((Authenticator)_entity).getEnabled());		
		_propMap.add("priority", ((Authenticator)_entity).getPriority());

		return this;
	}

	@Override
	public Authenticator getEntityObject()
	{
		// Copies the model id onto the entity before returning it, as ApplicationKeyDocumentModel
		// does.
		_entity.setID(getId());
		return (Authenticator)this._entity;
	}
}
