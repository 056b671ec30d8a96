/*
 * Supplies storage for ModelTagVocabulary vocabularies on top of the general vocabulary provider.
 * It installs a converter that turns each stored (id, values) entry into a document model wrapping
 * a fresh ModelTagVocabulary. fromStorage loads one vocabulary by id in the same way.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.vocabularies.ModelTagVocabulary;
import com.brilabex.vocabularies.Vocabulary;

import java.util.Map;
import java.util.function.Function;

public class ModelTagVocabularyDocumentModelProvider extends VocabularyDocumentModelProvider {
    public ModelTagVocabularyDocumentModelProvider(IDocumentModelDriver pDriver) {
        super(pDriver);
        setDocumentModelConverterFunction(new Function<Map.Entry<String, EntityValueCollection>, DocumentModel>() {
            @Override
            public DocumentModel apply(Map.Entry<String, EntityValueCollection> pPrimitiveEntry) {
                try {
                    return getDocumentModel(pPrimitiveEntry.getKey(), new ModelTagVocabulary());
                } catch (Exception ex) {
                    _logger.error("Error building a model for entry " + pPrimitiveEntry.getValue().getStringValue(
                            "name"), ex);
                    return null;
                }
            }
        });
    }

    @Override
    public Vocabulary fromStorage(String pId) throws Exception {
        Vocabulary vocabulary = new ModelTagVocabulary();
        VocabularyDocumentModel model = (VocabularyDocumentModel) getDocumentModel(pId, vocabulary);
        model.readEntity();
        return model.getEntityObject();
    }
}
