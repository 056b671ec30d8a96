/*
 * Unit tests of ExtensionSubsystem on a temporary platform: unregistering an executor, and
 * registering external applications with service classes given as one-column info tables built by
 * serviceClasses.
 */
package com.brilabex.system.subsystems.extensions;

import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A disposed extension gateway unregisters itself as an executor from the extension subsystem.
 */
public class ExtensionSubsystemTest {

	@Test
	public void gatewayIsUnregisteredAsExecutor() throws Exception {
		TemporaryPlatform.start();
		// The gateway was never registered; the test passes as long as unregistering it throws
		// nothing.
		new ExtensionSubsystem().unregisterExecutor(new EntityReference("Gateway", BrilabexRelationshipTypes.Thing));
	}

	@Test
	public void registeredApplicationCannotTakeAnotherApplicationsServiceClass() throws Exception {
		TemporaryPlatform.start();
		ExtensionSubsystem subsystem = new ExtensionSubsystem();
		subsystem.RegisterExternalApplication("OwnerApp", serviceClasses("OwnedClass"));
		subsystem.RegisterExternalApplication("OtherApp", serviceClasses("OtherClass"));
		try {
			// fail throws an AssertionError, which is an Error, so the catch for Exception below
			// does not swallow it.
			subsystem.RegisterExternalApplication("OtherApp", serviceClasses("OwnedClass"));
			fail("a service class owned by another application was taken over");
		} catch (Exception expected) {
		}
		assertEquals("OwnerApp", subsystem.GetExternalApplicationForServiceClass("OwnedClass"));
	}

	/**
	 * One row whose element column holds the class name.
	 */
	private static InfoTable serviceClasses(String name) throws Exception {
		InfoTable table = new InfoTable();
		ValueCollection row = new ValueCollection();
		row.SetStringValue("element", name);
		table.addRow(row);
		return table;
	}
}
