package com.brilabex.persistence.provider;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.SqlResultSetIteratorWithCount;
import com.brilabex.persistence.search.IElement;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.persistence.search.ModelSearchCriteria;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.LinkedHashSet;
import java.util.Set;

public interface IModelSearchProvider {

	/**
	 * Full search. maxResults is a Double. entityTypes and displayEntityTypes are LinkedHashSets,
	 * so they iterate in insertion order. The caller must close the returned iterator.
	 */
	ICloseableIterator<IModelElement> searchModel(Double maxResults, String relationshipType, NamedValueCollection relationshipData, String sortField, LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes, LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> displayEntityTypes, Timespan timeout, Boolean useHashedPermissions, Boolean allowHiddenRelation, String entityName) throws ModelAccessException;

	/**
	 * Searches for a single model entity by name
	 * 
	 * @param entityName		name of the model entity to search for
	 * 
	 * @return IModelElement the model element returned in the search
	 * @throws ModelAccessException on error
	 */
	IModelElement searchModel(String entityName) throws ModelAccessException;

	/**
	 * Returns every element of one entity type as a closeable iterator.
	 */
	ICloseableIterator<IModelElement> searchModel(RelationshipTypes.BrilabexRelationshipTypes entityType) throws ModelAccessException;
	
	/**
	 * Matches elements by tags and returns a closeable iterator.
	 */
	ICloseableIterator<IModelElement> searchModel(TagCollection tags) throws ModelAccessException;
	
	/**
	 * Takes the requested properties as a single string.
	 */
	IElement searchAll(String properties) throws ModelAccessException ;
	
	/**
	 * Searches for characteristics(VTQs) for a model entity based on the specified lookup key
	 * 
	 * @param token The lookup key of the model entity(i.e.,table.name etc.)
	 * @param entityTypes List of model entity types(i.e., Thing, Table, Datashape etc.) to which search should be limited to. For unrestricted search please pass null
	 * @param criteria Optional parameters to restrict the search result(i.e.,property.name, property.type
	 * @param responseDataShape is the new DataShapeDefinition description. This should be with formFieldName, type and description
	 * @param start Optional parameters to restrict the search. Works with maxItems(paging specific).
	 * @param maxItems Optional parameters to restrict the search. Works with start(paging specific).
	 * 
	 * @return an iterator of ValueCollections
	 * @throws ModelAccessException on error
	 */
	 <T extends Comparable<T>> SqlResultSetIteratorWithCount<ValueCollection> searchCharacteristics(BaseIdToken<T> token, Set<RelationshipTypes.BrilabexRelationshipTypes> entityTypes, ModelSearchCriteria criteria, DataShapeDefinition responseDataShape, long start, long maxItems)  throws ModelAccessException;
}
