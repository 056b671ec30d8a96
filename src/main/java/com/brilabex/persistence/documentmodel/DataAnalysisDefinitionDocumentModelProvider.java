/*
 * Stores and loads DataAnalysisDefinition entities through a document driver. A full load asks the
 * base provider for a document model by id, has it read the stored values into the entity and
 * returns that entity. A full save has the model write the entity into its property map, persist
 * it, and then returns the id. The shared table and permission setters do not build a document
 * model. Each instead writes one named property straight through the driver as a JSON primitive.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.dataanalysis.DataAnalysisDefinition;
import com.brilabex.persistence.provider.IDataAnalysisDefinitionModelProvider;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.JSONPrimitive;

public class DataAnalysisDefinitionDocumentModelProvider extends RootEntityDocumentModelProvider<DataAnalysisDefinition> implements IDataAnalysisDefinitionModelProvider {
    public DataAnalysisDefinitionDocumentModelProvider(IDocumentModelDriver driver) {
        super(driver);
    }

    @Override
    public DataAnalysisDefinition fromStorage(String id) throws Exception {
        DataAnalysisDefinitionDocumentModel model = (DataAnalysisDefinitionDocumentModel) getDocumentModel(id, DataAnalysisDefinition.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(DataAnalysisDefinition entity) throws Exception {
        // The model is created from the entity's current id. The id returned at the end is the one
        // the model reports after persisting.
        DataAnalysisDefinitionDocumentModel model = (DataAnalysisDefinitionDocumentModel) getDocumentModel(entity.getID(), entity);
        // writeEntity only fills the property map; the toStorage call after it is what persists
        // that map, so both calls are needed and in this order.
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }

    @Override
    public void setSharedConfigurationTables(String id, ConfigurationTableCollection sharedConfigurationData) throws Exception {
        // No serialization options are passed, so the tables' toJSON runs with an empty option
        // set.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        getDriver().setProperty(id, "sharedConfigurationTables", (IPrimitiveType)new JSONPrimitive(sharedConfigurationData.toJSON(options)));
    }

    @Override
    public void setInstanceRunTimePermissions(String id, RunTimePermissionCollection permissions) throws Exception {
        getDriver().setProperty(id, "instanceRunTimePermissions", (IPrimitiveType) new JSONPrimitive(permissions.toJSON()));
    }

    @Override
    public void setInstanceDesignTimePermissions(String id, DesignTimePermissionCollection permissions) throws Exception {
        getDriver().setProperty(id, "instanceDesignTimePermissions", (IPrimitiveType) new JSONPrimitive(permissions.toJSON()));
    }

    @Override
    public void setInstanceVisibilityPermissions(String id, VisibilityPermissionCollection permissions) throws Exception {
        getDriver().setProperty(id, "instanceVisibilityPermissions", (IPrimitiveType) new JSONPrimitive(permissions.toJSON()));
    }
}
