/*
 * Gives model data-access classes shared helpers: a JDBC Connection taken from the current
 * model-provider transaction, the document-model metadata container and a per-type model table
 * name.
 */
package com.brilabex.persistence.common.dao;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataContainer;
import com.brilabex.persistence.documentmodel.DocumentModelMetadataFactory;
import com.brilabex.relationships.RelationshipTypes;

import java.sql.Connection;

public abstract class BaseModelDao {
	protected static final String ENTITY_ID = "entity_id";
	protected static final SerializationOptions SERIALIZATION_OPTS = new SerializationOptions(new SerializationOption[0]);

	protected Connection getConnection() throws Exception {
		ITransactionState state = TransactionFactory.getModelProviderTransaction();
		// The transaction object is cast to Connection, so a transaction holding any other kind of
		// object fails here with ClassCastException.
		return (Connection) state.getTransactionObject();
	}

	protected DocumentModelMetadataContainer getMetadataContainer() {
		return DocumentModelMetadataFactory.getInstance().getContainer();
	}

	/**
	 * Always true here; subclasses may override it.
	 */
	protected boolean hasEntityId() {
		return true;
	}

	/**
	 * Appends "_model" to the type's string form, so a type whose toString is "Thing" gives
	 * "Thing_model".
	 */
	protected String getModelTableName(RelationshipTypes.BrilabexRelationshipTypes type) {
		return type.toString() + "_model";
	}
}
