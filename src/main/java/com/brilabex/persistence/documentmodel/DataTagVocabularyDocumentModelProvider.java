/*
 * Loads DataTagVocabulary entities through the shared vocabulary provider. The constructor
 * installs a converter that turns each stored entry of id and property map into a vocabulary
 * document model, and fromStorage loads one vocabulary by name.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.vocabularies.DataTagVocabulary;
import com.brilabex.vocabularies.Vocabulary;

import java.util.Map;
import java.util.function.Function;

public class DataTagVocabularyDocumentModelProvider extends VocabularyDocumentModelProvider {

	public DataTagVocabularyDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
		
		setDocumentModelConverterFunction(new Function<Map.Entry<String,EntityValueCollection>, DocumentModel>() {
			public DocumentModel apply(Map.Entry<String, EntityValueCollection> entry) {
				VocabularyDocumentModel model = null;
				try {
					// A new DataTagVocabulary is created for each entry, so no two models share an
					// entity instance.
					Vocabulary vocabulary = new DataTagVocabulary();
					model = (VocabularyDocumentModel)getDocumentModel(entry.getKey(), vocabulary);
				} catch (Exception e) {
					// Failures are logged under the entry's "name" value, and the converter then
					// returns null, so consumers must handle null models.
					RootEntityDocumentModelProvider._logger.error("Error building a model for entry {}", entry.getValue().getStringValue("name"), e);
				}
				
				return model;
			}
		});
	}

	@Override
	public Vocabulary fromStorage(String name) throws Exception {
		Vocabulary vocabulary = new DataTagVocabulary();
		VocabularyDocumentModel model = (VocabularyDocumentModel) getDocumentModel(name, vocabulary);
		// readEntity must run before getEntityObject so that the entity is filled from storage.
		model.readEntity();
		return model.getEntityObject();
	}

}
