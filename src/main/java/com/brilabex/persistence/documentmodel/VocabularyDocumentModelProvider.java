/*
 * Persists vocabularies and their terms by handing most work to the document-model driver, keyed
 * by the vocabulary id or entity. Storing runs a vocabulary document model through write, store
 * and index steps, and deleting goes through the same model. The "isDynamic" and "className"
 * properties are read and written directly on the driver by id. Tagged-entity lookups come back
 * from the driver as entity descriptors and are turned into InfoTables of the "EntityDescriptor"
 * data shape. For a given term, they are first narrowed in memory by relationship type and by a
 * name pattern.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.provider.IVocabularyModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VocabularyDocumentModelProvider extends RootEntityDocumentModelProvider<Vocabulary>
                                             implements IVocabularyModelProvider {
		
	public VocabularyDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	@Override
	public String toStorage(Vocabulary entity) throws Exception {
		// The cast needs getDocumentModel to return a VocabularyDocumentModel for this provider;
		// any other model type fails here with ClassCastException.
		VocabularyDocumentModel model = (VocabularyDocumentModel) getDocumentModel(entity.getID(), entity);
		// The entity is written into the model before the model is stored, and the index operation
		// runs last; the id returned is the model's.
		model.writeEntity();
		model.toStorage();
		model.indexOperation();
		return model.getId();
	}

	@Override
	public void deleteFromStorage(Vocabulary entity) throws Exception {
		VocabularyDocumentModel model = (VocabularyDocumentModel) getDocumentModel(entity.getID(), entity);
		model.deleteEntity();
	}

	@Override
	public void setIsDynamic(String id, boolean isDynamic) throws Exception {
		getDriver().setProperty(id, "isDynamic", (IPrimitiveType) new BooleanPrimitive(Boolean.valueOf(isDynamic)));
	}
	
	@Override
	public boolean getIsDynamic(String id) throws Exception {
		// The Boolean result is unboxed, so a null value from the driver would throw
		// NullPointerException.
		return (Boolean)getDriver().getPropertyValue(id, "isDynamic", null, BaseTypes.BOOLEAN);
	}

	@Override
	public void setClassName(String id, String className) throws Exception {
		getDriver().setProperty(id, "className", (IPrimitiveType) new StringPrimitive(className));
	}
	
	@Override
	public String getClassName(String id) throws Exception {
		return (String)getDriver().getPropertyValue(id, "className", null, BaseTypes.STRING);
	}


	@Override
	public VocabularyTerm getTerm(Vocabulary vocabulary, String vocabularyTerm) throws Exception {
		return getDriver().getTerm(vocabulary, vocabularyTerm);
	}

	@Override
	public int getLinkCount(RelationshipTypes.BrilabexRelationshipTypes vocabularyType, String vocabularyName, String vocabularyTermName) throws Exception {
		return getDriver().getLinkCount(vocabularyType, vocabularyName, vocabularyTermName);
	}

	@Override
	public void addTerm(Vocabulary vocabulary, VocabularyTerm term) throws Exception {
		getDriver().addTerm(vocabulary, term);
	}

	@Override
	public void deleteTerm(Vocabulary vocabulary, VocabularyTerm term)
			throws Exception {
		getDriver().deleteTerm(vocabulary, term);
	}
	
	@Override
	public InfoTable getTaggedEntities(Vocabulary vocabulary, String term, int maxItems, JSONObject types, String filter) throws Exception{
		// A null filter leaves nameFilter null, which turns off name filtering below.
		LikeFilter nameFilter = null;
		if(filter != null) {
			nameFilter = new LikeFilter("name", filter, true, true, false);
		}
		LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
		// Null types leave entityTypes null, and an empty set has the same effect, since the check
		// below needs a non-empty set.
		if(types != null){
			entityTypes = new LinkedHashSet<>();
			// If an item is not an enum constant name, valueOf throws and the catch ends parsing,
			// so only earlier types are kept; with items [X, unknown, Y] only X is used.
			try{
				JSONArray typeNames = types.optJSONArray("items");
				if(typeNames != null) {
					for (int i = 0; i < typeNames.length(); i++) {
						entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
					}
				}
			}catch(Exception e){}
		}
		
		// The term is fetched, then given a reference built from the vocabulary's name and type,
		// so the term passed to the driver carries its vocabulary.
		VocabularyTerm vocabularyTerm = getDriver().getTerm(vocabulary, term);
		EntityReference vocabularyReference = new EntityReference(vocabulary.getName(), vocabulary.getVocabularyType());
		vocabularyTerm.setVocabulary(vocabularyReference);

		// maxItems is applied by the driver before the in-memory filters, so the result can hold
		// fewer rows than maxItems.
		List<EntityDescriptor> documents = getDriver().getTaggedEntities(vocabularyTerm, maxItems);
		// Removal goes through the ListIterator so rows can be dropped while walking the list;
		// this needs the driver's list to support remove.
		ListIterator<EntityDescriptor> iter = documents.listIterator();
		while (iter.hasNext()){

			EntityDescriptor document = iter.next();
			if(CollectionUtilities.isNonEmpty(entityTypes) && !entityTypes.contains(document.getType())) {
				iter.remove();
				// continue is needed because a second remove on the same element would throw
				// IllegalStateException.
				continue;
			}
			if(nameFilter != null && !nameFilter.evaluateValue((IPrimitiveType) new StringPrimitive(document.getName()))) {
				iter.remove();
			}
		}
		return convertEntityDescriptorsToInfoTable(documents);
	}
	
	/**
	 * Unlike the overload above, this one applies no type or name filtering and passes the
	 * driver's list straight to conversion.
	 */
	@Override
	public InfoTable getTaggedEntities(Vocabulary vocabulary, int maxItems) throws Exception {
		return convertEntityDescriptorsToInfoTable(getDriver().getTaggedEntities(vocabulary, maxItems));
	}
	
	/**
	 * Each descriptor becomes one row from its value collection; an empty list yields an empty
	 * table that still has the data shape.
	 */
	private InfoTable convertEntityDescriptorsToInfoTable(List<EntityDescriptor> entityDescriptors) throws Exception {
		InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityDescriptor");
		for(EntityDescriptor entityDescriptor : entityDescriptors){
			infoTable.addRow(entityDescriptor.toValueCollection());
		}
		return infoTable;
	}

	@Override
	public VocabularyTermCollection getTerms(Vocabulary vocabulary) throws Exception {
		return getDriver().getTerms(vocabulary);
	}

	@Override
	public void updateTerm(Vocabulary vocabulary, VocabularyTerm term) throws Exception {
		getDriver().updateTerm(vocabulary, term);
	}
}
