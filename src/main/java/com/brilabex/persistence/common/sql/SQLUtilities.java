package com.brilabex.persistence.common.sql;

import com.brilabex.relationships.RelationshipTypes;

/**
 * Names used by the SQL of the model tables.
 */
public final class SQLUtilities {

	/**
	 * Private so this holder of static helpers is never instantiated.
	 */
	private SQLUtilities() {
	}

	/**
	 * The table that holds the model of the entities of a type: the type name followed by
	 * "_model", as in the model DAOs (for example "Thing_model", which PostgreSQL folds to
	 * thing_model).
	 */
	public static String getModelTableName(RelationshipTypes.BrilabexRelationshipTypes type) {
		return type.toString() + "_model";
	}
}
