package com.brilabex.persistence.scm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The SQL table mapper resolves a field name shared by both tables the same way on every run.
 */
public class SCMFieldDefinitionMapperTest {

	@Test
	public void sharedFieldNamesGiveTheDeliveryTargetColumns() {
		SCMFieldDefinitionToSQLTableMapper mapper = new SCMFieldDefinitionToSQLTableMapper();
		for (String name : new String[] { "ID", "Name", "Status", "DefinitionID", "timestamp" }) {
			assertEquals(name, SCMEnums.SCMTable.SCM_DELIVERY_TARGET, mapper.getTo(name).getTable());
		}
	}
}
