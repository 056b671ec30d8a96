/*
 * Provides script function libraries. The constructor replaces the converter so that bulk loads
 * build each model around a fresh ScriptFunctionLibrary. fromStorage reads a single library
 * through its document model, and toStorage writes one back and returns the model's ID.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IScriptFunctionLibraryModelProvider;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;

import java.util.Map;
import java.util.function.Function;

public class ScriptFunctionLibraryDocumentModelProvider extends RootEntityDocumentModelProvider<ScriptFunctionLibrary> implements IScriptFunctionLibraryModelProvider
{
    
    public ScriptFunctionLibraryDocumentModelProvider(IDocumentModelDriver driver)
    {
        super(driver);
        
        // The converter is installed in the constructor, so it is in place before any
        // getAllEntities call.
        setDocumentModelConverterFunction(new Function<Map.Entry<String, EntityValueCollection>,DocumentModel>()
        {
            @Override
            public DocumentModel apply(Map.Entry<String, EntityValueCollection> entry)
            {
                return getDocumentModel(entry.getKey(), new ScriptFunctionLibrary());
            }
        });
    }

    @Override
    public ScriptFunctionLibrary fromStorage(String id) throws Exception
    {
        ScriptFunctionLibrary scriptFunctionLibrary = new ScriptFunctionLibrary();
        // The cast relies on getDocumentModel returning a ScriptFunctionLibraryDocumentModel for a
        // ScriptFunctionLibrary.
        ScriptFunctionLibraryDocumentModel model = (ScriptFunctionLibraryDocumentModel)getDocumentModel(id, scriptFunctionLibrary);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(ScriptFunctionLibrary entity) throws Exception
    {
        ScriptFunctionLibraryDocumentModel model = (ScriptFunctionLibraryDocumentModel)getDocumentModel(entity);
        // writeEntity must run before model.toStorage, so that the property map is already
        // populated when it is persisted.
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }
    
}
