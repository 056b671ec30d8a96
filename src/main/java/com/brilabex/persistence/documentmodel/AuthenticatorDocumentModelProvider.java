/*
 * Loads and saves Authenticator entities through document models from the inherited
 * getDocumentModel. Loading reads the model into an entity; saving writes the entity into the
 * model and then stores it.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IAuthenticatorModelProvider;
import com.brilabex.security.authentication.Authenticator;

public class AuthenticatorDocumentModelProvider extends RootEntityDocumentModelProvider<Authenticator> implements IAuthenticatorModelProvider {

	public AuthenticatorDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	@Override
	public Authenticator fromStorage(String id) throws Exception{
		AuthenticatorDocumentModel docModel = (AuthenticatorDocumentModel) getDocumentModel(id, Authenticator.class);
		docModel.readEntity();
		return docModel.getEntityObject();
	}

	@Override
	public String toStorage(Authenticator entityObject) throws Exception{
		// The model is looked up by the entity's own ID, but the returned ID is the model's, read
		// after writeEntity and the model's toStorage have run.
		AuthenticatorDocumentModel docModel = (AuthenticatorDocumentModel) this.getDocumentModel(entityObject.getID(), entityObject);
		docModel.writeEntity();
		docModel.toStorage();
		return docModel.getId();
	}
}
