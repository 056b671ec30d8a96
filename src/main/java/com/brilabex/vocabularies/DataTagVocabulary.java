/*
 * A final Vocabulary subclass that adds no state and differs from its parent only in the
 * relationship type it reports.
 */
package com.brilabex.vocabularies;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public final class DataTagVocabulary extends Vocabulary {

	/**
	 * Any DataAccessException thrown by the parent constructor propagates unchanged to the caller.
	 */
	public DataTagVocabulary() throws DataAccessException {
		super();
	}

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.DataTagVocabulary;
    }
}
