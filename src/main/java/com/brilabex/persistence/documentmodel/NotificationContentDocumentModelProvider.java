/*
 * Storage provider for NotificationContent. fromStorage builds a NotificationContentDocumentModel
 * for the id and reads the entity from its stored values. toStorage fills the model's property map
 * from the entity, persists it and returns the model's id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.persistence.provider.INotificationContentModelProvider;

public class NotificationContentDocumentModelProvider extends RootEntityDocumentModelProvider<NotificationContent>
        implements
        INotificationContentModelProvider {
    public NotificationContentDocumentModelProvider(IDocumentModelDriver pDriver) {
        super(pDriver);
    }

    @Override
    public NotificationContent fromStorage(String pId) throws Exception {
        NotificationContentDocumentModel model =
                (NotificationContentDocumentModel) getDocumentModel(pId, NotificationContent.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(NotificationContent pEntity) throws Exception {
        NotificationContentDocumentModel model =
                (NotificationContentDocumentModel) getDocumentModel(pEntity.getID(), pEntity);
        // Order matters, because toStorage persists the map that writeEntity has just filled.
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }
}
