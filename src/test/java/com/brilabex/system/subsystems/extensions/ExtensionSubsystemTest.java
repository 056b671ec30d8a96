package com.brilabex.system.subsystems.extensions;

import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.testsupport.TemporaryPlatform;

import org.junit.Test;

/**
 * A disposed extension gateway unregisters itself as an executor from the extension subsystem.
 */
public class ExtensionSubsystemTest {

	@Test
	public void gatewayIsUnregisteredAsExecutor() throws Exception {
		TemporaryPlatform.start();
		new ExtensionSubsystem().unregisterExecutor(new EntityReference("Gateway", BrilabexRelationshipTypes.Thing));
	}
}
