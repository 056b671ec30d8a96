/*
 * Converts NotificationContent to and from a stored document. On top of the shared root-entity
 * properties it keeps a handler id, a handler entity reference stored in its string form, and
 * service definitions and implementations stored as JSON object text. There are two read paths:
 * buildModel uses SERIALIZATION_DEFAULT, while buildPrePPBMigratedModel uses the pre-PPB-migrated
 * root reader and SERIALIZATION_PSWD_MIGRATE for both service collections. writeEntity always
 * writes with SERIALIZATION_DEFAULT, so a document read through the migrated path and saved again
 * is written back in the default form.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.types.primitives.StringPrimitive;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NotificationContentDocumentModel extends DocumentModel {

    public NotificationContentDocumentModel(String id, Class<? extends RootEntity> pWrapEntity) throws Exception {
        super(id, pWrapEntity);
    }

    public NotificationContentDocumentModel(String id, RootEntity pWrappedEntity) {
        super(id, pWrappedEntity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection pProps, boolean checkSafeFields) throws Exception {
        super.buildModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        NotificationContent entity = (NotificationContent) getEntity();
        entity.setID(getId());
        readRootEntityProperties(pProps, entity);
        
        // writeEntity leaves these keys out when the handler id is blank or the handler entity is
        // null, so they may be absent from pProps here.
        String handlerID = pProps.getStringValue("handlerID");
        entity.setHandlerID(handlerID);
        
        String handlerEntity = pProps.getStringValue("handlerEntity");            
        // Reverses the toString form that writeEntity stores for the handler entity.
        entity.setHandlerEntity(EntityReference.fromString(handlerEntity));

        JSONObject serviceDefs = JSONUtilities.getJSONObjectValue(pProps.getPrimitive("serviceDefinitions"), false);
        // A null result leaves the entity's instance service definitions untouched, because the
        // setter is not called.
        if (serviceDefs != null) {
            entity.setInstanceServiceDefinitions(ServiceDefinitionCollection.fromJSON(serviceDefs, SERIALIZATION_DEFAULT));
        } 
        
        JSONObject serviceImpls = JSONUtilities.getJSONObjectValue(pProps.getPrimitive("serviceImplementations"), false);
        if (serviceImpls != null) {
            entity.setInstanceServiceImplementations(ServiceImplementationCollection.fromJSON(serviceImpls, SERIALIZATION_DEFAULT));
        }
        
        return this;
    }

    @Override
    public DocumentModel buildPrePPBMigratedModel(EntityValueCollection pProps, boolean checkSafeFields)
            throws Exception {
        super.buildPrePPBMigratedModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        NotificationContent entity = (NotificationContent) getEntity();
        entity.setID(getId());
        readPrePPBMigratedRootEntityProperties(pProps, entity);

        String handlerID = pProps.getStringValue("handlerID");
        entity.setHandlerID(handlerID);

        String handlerEntity = pProps.getStringValue("handlerEntity");
        entity.setHandlerEntity(EntityReference.fromString(handlerEntity));

        // Reads the same keys as buildModel, but both service collections are decoded with
        // SERIALIZATION_PSWD_MIGRATE.
        JSONObject serviceDefs = JSONUtilities.getJSONObjectValue(pProps.getPrimitive("serviceDefinitions"), false);
        if (serviceDefs != null) {
            entity.setInstanceServiceDefinitions(
                    ServiceDefinitionCollection.fromJSON(serviceDefs, SERIALIZATION_PSWD_MIGRATE));
        }

        JSONObject serviceImpls = JSONUtilities.getJSONObjectValue(pProps.getPrimitive("serviceImplementations"),
                                                                   false);
        if (serviceImpls != null) {
            entity.setInstanceServiceImplementations(
                    ServiceImplementationCollection.fromJSON(serviceImpls, SERIALIZATION_PSWD_MIGRATE));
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
        NotificationContent entity = (NotificationContent) _entity;
        // A blank handler id is not written at all, rather than stored as an empty value.
        if (StringUtils.isNotBlank(entity.getHandlerID()))
            _propMap.add("handlerID", new StringPrimitive(entity.getHandlerID()));
        if (entity.getHandlerEntity()!=null)
            _propMap.add("handlerEntity", new StringPrimitive(entity.getHandlerEntity().toString()));

        // This key is written only when instance service definitions are set. On read, buildModel
        // calls the setter only if the key yields a JSON object.
        if (entity.getInstanceServiceDefinitions() != null) {
            _propMap.add("serviceDefinitions",  
                    JSONUtilities.writeJSON(entity.getTokenDefinitions().toJSON(SERIALIZATION_DEFAULT)));
        }
        
     
        if (entity.getInstanceServiceImplementations() != null) {
            _propMap.add("serviceImplementations", 
                    JSONUtilities.writeJSON(entity.getTokenImplementations().toJSON(SERIALIZATION_DEFAULT)));
        }

        return this;
    }

    @Override
    public NotificationContent getEntityObject() {
        _entity.setID(this.getId());
        return (NotificationContent) _entity;
    }
}
