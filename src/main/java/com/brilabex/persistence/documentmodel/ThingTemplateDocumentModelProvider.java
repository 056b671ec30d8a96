/*
 * Loads and saves ThingTemplate entities through ThingTemplateDocumentModel, and lets two
 * properties be changed through the driver without rebuilding the whole document. Loading builds
 * the model, runs readEntity and returns the entity. Saving runs writeEntity and then
 * model.toStorage.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.persistence.provider.IThingTemplateModelProvider;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

public class ThingTemplateDocumentModelProvider extends RootEntityDocumentModelProvider<ThingTemplate> implements
        IThingTemplateModelProvider {
    ThingTemplateDocumentModelProvider(IDocumentModelDriver driver) {
        super(driver);
    }

    /**
     * readEntity must run before getEntityObject, or the returned template would hold no stored
     * properties.
     */
    @Override
    public ThingTemplate fromStorage(String id) throws Exception {
        @SuppressWarnings("unchecked")
        ThingTemplateDocumentModel model = (ThingTemplateDocumentModel) getDocumentModel(id, ThingTemplate.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toStorage(ThingTemplate entity) throws Exception {
        // writeEntity fills the property map first; model.toStorage then persists it, and the
        // model's id is returned.
        ThingTemplateDocumentModel model = (ThingTemplateDocumentModel) getDocumentModel(entity.getID(), entity);
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }

    @Override
    public void setValueStream(String id, String valueStreamName) throws Exception {
        // Uses the same "valueStream" key that the document model reads as a plain string.
        getDriver().setProperty(id, "valueStream", new StringPrimitive(valueStreamName));
    }

    @Override
    public void setSharedConfigurationTables(String id, ConfigurationTableCollection sharedConfigurationData)
            throws Exception {
        // Uses fresh options, the same as buildModel uses when reading this key back.
        SerializationOptions options = new SerializationOptions();
        getDriver().setProperty(id, "sharedConfigurationTables",
                new JSONPrimitive(sharedConfigurationData.toJSON(options)));

    }

}
