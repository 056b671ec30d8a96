/*
 * Converts a NotificationDefinition to and from a stored document. Contents and applicable events
 * are stored as JSON array text in string primitives, while recipients are stored as a JSON object
 * primitive. buildModel parses the two strings back into arrays and casts the recipients value to
 * a JSON object before handing each one to the entity's import methods.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationDefinitionDocumentModel extends DocumentModel {
    public NotificationDefinitionDocumentModel(String id, Class<? extends RootEntity> pWrapEntity) throws Exception {
        super(id, pWrapEntity);
    }

    public NotificationDefinitionDocumentModel(String id, RootEntity pWrappedEntity) {
        super(id, pWrappedEntity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection pProps, boolean checkSafeFields) throws Exception {
        super.buildModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        NotificationDefinition entity = (NotificationDefinition) getEntity();
        entity.setID(this.getId());
        readRootEntityProperties(pProps, entity); 
        // The JSONArray constructor throws on text that is not a JSON array, so a malformed
        // contents or events value fails the whole build.
        entity.importContents(new JSONArray(pProps.getStringValue("contents")));
        entity.importApplicableEvents(new JSONArray(pProps.getStringValue("events")));
        // The cast expects recipients to be held as a JSON object value, which is the form
        // writeEntity stores through JSONPrimitive.
        entity.importRecipients((JSONObject) pProps.getValue("recipients"));
        
        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception {
        return buildModel(getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception {
        writeRootEntity();
        NotificationDefinition entity = (NotificationDefinition) _entity;
        // The arrays are written through toString so they round-trip as text, while recipients
        // keep their object form.
        _propMap.add("contents", StringPrimitive.convertFromObject(entity.exportNotificationContents().toString(), new SerializationOptions()));
        _propMap.add("recipients", JSONPrimitive.convertFromObject(entity.exportRecipients(),  new SerializationOptions()));
        _propMap.add("events", StringPrimitive.convertFromObject(entity.exportApplicableEvents().toString(), new SerializationOptions()));
        
        return this;
    }

    @Override
    public NotificationDefinition getEntityObject() {
        _entity.setID(this.getId());
        return (NotificationDefinition) _entity;
    }
}
