/*
 * Reads and writes ApplicationKey entities through document models, and updates single properties
 * through the driver. fromStorage fetches a model for the id, reads it and returns the entity.
 * toStorage wraps the entity in a model, writes its fields, saves it and returns the model id. The
 * setters bypass the model and write one wrapped primitive under the same property names that
 * ApplicationKeyDocumentModel uses.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IApplicationKeyModelProvider;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

class ApplicationKeyDocumentModelProvider extends RootEntityDocumentModelProvider<ApplicationKey> implements IApplicationKeyModelProvider {

        ApplicationKeyDocumentModelProvider(IDocumentModelDriver driver) {
                super(driver);
        }

        @Override
        public ApplicationKey fromStorage(String id) throws Exception {
                // The cast expects getDocumentModel to return an ApplicationKeyDocumentModel for
                // ApplicationKey; readEntity fills the entity before getEntityObject hands it out.
                ApplicationKeyDocumentModel applicationKeyModel = (ApplicationKeyDocumentModel) getDocumentModel(id, ApplicationKey.class);
                applicationKeyModel.readEntity();
                return applicationKeyModel.getEntityObject();
        }

        @Override
        public String toStorage(ApplicationKey applicationKey) throws Exception {
                // writeEntity must run before model.toStorage so that the builder holds the key's
                // fields when it is saved.
                ApplicationKeyDocumentModel model = (ApplicationKeyDocumentModel) getDocumentModel(applicationKey.getID(), applicationKey);
                model.writeEntity();
                model.toStorage();
                return model.getId();
        }

        @Override
        public void setClientName(String id, String clientName) throws Exception {
                // Each setter wraps the value in a primitive and casts it to the raw
                // IPrimitiveType that setProperty takes; the property names must stay in step with
                // those read in ApplicationKeyDocumentModel.buildModel.
                getDriver().setProperty(id, "clientName", (IPrimitiveType) new StringPrimitive(clientName));
        }

        @Override
        public void setUserNameReference(String id, String userNameReference) throws Exception {
                getDriver().setProperty(id, "userNameReference", (IPrimitiveType) new StringPrimitive(userNameReference));
        }

        @Override
        public void setIPWhitelist(String id, String ipWhitelist) throws Exception {
                getDriver().setProperty(id, "ipWhitelist", (IPrimitiveType) new StringPrimitive(ipWhitelist));
        }
        
        @Override
		public void setExpirationDate(String id, DateTime expirationDate) throws Exception {
                // The expiration date goes to the driver wrapped in a DatetimePrimitive.
                getDriver().setProperty(id, "expirationDate", (IPrimitiveType) new DatetimePrimitive(expirationDate));			
		}

        @Override
        public void setKeyId(String id, String keyId) throws Exception {
                // Writes the keyId string as passed in; this method applies no encoding.
                getDriver().setProperty(id, "keyId", (IPrimitiveType) new StringPrimitive(keyId));
        }

}
