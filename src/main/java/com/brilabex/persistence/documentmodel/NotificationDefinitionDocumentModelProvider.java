/*
 * Storage provider for NotificationDefinition. Besides loading and saving whole definitions
 * through NotificationDefinitionDocumentModel, it offers three setters that each overwrite one
 * stored property (recipients, events or contents) through the driver without loading the
 * definition. The setters use the same keys and primitive forms as
 * NotificationDefinitionDocumentModel.writeEntity, so buildModel can read values written either
 * way.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.logging.LogUtilities;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.persistence.provider.INotificationDefinitionModelProvider;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class NotificationDefinitionDocumentModelProvider extends RootEntityDocumentModelProvider<NotificationDefinition>
        implements
        INotificationDefinitionModelProvider {
    /**
     * Static logger shared by all instances and used only for the null-id reports in the setters.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NotificationDefinitionDocumentModelProvider.class);

    public NotificationDefinitionDocumentModelProvider(IDocumentModelDriver pDriver) {
        super(pDriver);
    }

    @Override
    public NotificationDefinition fromStorage(String pId) throws Exception {
        NotificationDefinitionDocumentModel model =
                (NotificationDefinitionDocumentModel) getDocumentModel(pId, NotificationDefinition.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(NotificationDefinition pEntity) throws Exception {
        NotificationDefinitionDocumentModel model =
                (NotificationDefinitionDocumentModel) getDocumentModel(pEntity.getID(), pEntity);
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }

    @Override
    public void setRecipients(String id, JSONObject recipients) throws Exception {
        // A null id is logged, and the call returns without writing or throwing, so the caller
        // gets no signal other than the log entry.
        if (id != null) {
            getDriver().setProperty(id, "recipients", JSONPrimitive.convertFromObject(recipients, new SerializationOptions()));
        } else {
            _logger.error("Encountered null id storing recipients");
        }
    }

    @Override
    public void setApplicableEvents(String id, JSONArray events) throws Exception {
        if (id != null) {
            // Stored as the array's text in a string primitive, matching how writeEntity stores
            // events and how buildModel parses them.
            getDriver().setProperty(id, "events", StringPrimitive.convertFromObject(events.toString(), new SerializationOptions()));
        } else {
            _logger.error("Encountered null id storing events");
        }
    }

    @Override
    public void setNotificationContents(String id, JSONArray notificationContents) throws Exception {
        if (id != null) {
            getDriver().setProperty(id, "contents", StringPrimitive.convertFromObject(notificationContents.toString(), new SerializationOptions()));
        } else {
            _logger.error("Encountered null id storing contents");
        }
    }

}
