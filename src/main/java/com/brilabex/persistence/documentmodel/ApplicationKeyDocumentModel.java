/*
 * Maps an ApplicationKey entity to and from a property collection. buildModel, reached through
 * readEntity, fills the entity from stored values and decodes keyId through the security manager.
 * writeEntity adds the root entity properties and then the key's own fields to _propMap, encoding
 * keyId and storing the expiration date as epoch milliseconds. getEntityObject copies the model id
 * onto the entity before handing it out.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.applicationkeys.ApplicationKey;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

public class ApplicationKeyDocumentModel extends DocumentModel {

	public ApplicationKeyDocumentModel(String id, Class<? extends RootEntity> klass) throws Exception {
		super(id, klass);
	}

	public ApplicationKeyDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}

	@Override
	public DocumentModel buildModel(EntityValueCollection vtqMap, boolean noCache) throws Exception {
		super.buildModel(vtqMap, noCache);
		setBuildModelInitialized(noCache);
		ApplicationKey key = (ApplicationKey) getEntity();
		key.setID(this._id);
		
		readRootEntityProperties(vtqMap, key);
		
		// A decode failure does not abort the build: it is recorded on the key and logged, and the
		// still-encoded value is set as the keyId. A null keyId is passed through unchanged.
		String keyId = vtqMap.getStringValue("keyId");
		if (keyId != null) {
			try {
				keyId = SecurityManagerBootstrapper.getInstance().decode(keyId, StandardCharsets.UTF_8);
			} catch (Exception e) {
				key.addPropertyDecodeFailure("keyId");
				LOG.error("Error decoding application key keyId " + this._entity.getName(), e);
			}
		}
		key.setKeyID(keyId);
		
		key.setClientName(vtqMap.getStringValue("clientName"));
		key.setIPWhitelist(vtqMap.getStringValue("ipWhitelist"));
		key.setUserNameReference(vtqMap.getStringValue("userNameReference"));
		// expirationDate is optional; when it is absent the key's expiration date is left
		// untouched. A stored value goes to the Joda DateTime constructor, which accepts the epoch
		// millisecond long that writeEntity stores.
		Object oExpirationDate = vtqMap.getValue("expirationDate");
		if(oExpirationDate != null) {
			key.setExpirationDate(new DateTime(oExpirationDate));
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
		
		this._propMap.add("clientName", ((ApplicationKey) this._entity).getClientName());
		this._propMap.add("userNameReference", ((ApplicationKey) this._entity).getUserNameReference());
		// Encoding mirrors the decode in buildModel; a null keyId is stored as null without
		// encoding.
		String keyId = ((ApplicationKey) this._entity).getKeyID();
		if (keyId != null) {
			keyId = SecurityManagerBootstrapper.getInstance().encode(keyId, StandardCharsets.UTF_8);
		}
		this._propMap.add("keyId", keyId);
		this._propMap.add("ipWhitelist", ((ApplicationKey) this._entity).getIPWhitelist());
		this._propMap.add("expirationDate", ((ApplicationKey) this._entity).getExpirationDate().getMillis());
		return this;
	}

	@Override
	public ApplicationKey getEntityObject() {
		this._entity.setID(getId());
		return (ApplicationKey) this._entity;
	}

	/**
	 * Package-private access to the builder that writeEntity fills.
	 */
	ValueCollectionBuilder getValueCollectionBuilder() {
		return this._propMap;
	}
}
