/*
 * Drives writeSyncLog with a JDBC Connection and PreparedStatement created by
 * java.lang.reflect.Proxy, and with an anonymous provider whose other abstract methods are stubs.
 * The provider records the changes string passed to insertIntoSyncLog. The test then checks that
 * an update entry and a later permissions entry for the same entity both appear in that string.
 */
package com.brilabex.persistence.sync;

import static org.junit.Assert.assertTrue;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The sync log written for a transaction keeps every change name logged for an entity.
 */
public class AbstractSyncLogProviderTest {

	@Test
	public void laterPermissionsChangeKeepsTheEarlierUpdate() throws Exception {
		// Every call on the proxied statement returns Boolean false, so this stub only suits
		// methods whose return type accepts that value, such as execute.
		PreparedStatement statement = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> false);
		// Every call on the proxied connection, prepareStatement included, hands back the
		// statement stub above.
		Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> statement);
		// A one-element array lets the anonymous provider store the written changes, because a
		// captured local variable must be effectively final.
		String[] written = new String[1];
		AbstractSyncLogProvider provider = new AbstractSyncLogProvider() {
			public String getQueryForLock() { return "LOCK"; }
			public int insertIntoSyncLog(Connection c, String changes, String dependencies) { written[0] = changes; return 1; }
			public ChangeSet getChangesSince(Connection c, int version) throws Exception {
				return ChangeSet.buildChangeSet(version, Collections.emptyList(), Collections.emptyList());
			}
			public EntityReferenceTypeMap getOutgoingDependenciesForEntity(EntityReference ref) { return new EntityReferenceTypeMap(); }
			public void applySnapshotLock(Connection c) { }
			public int getCurrentVersion(Connection c) { return 0; }
		};
		EntityReference pump = new EntityReference("Pump", BrilabexRelationshipTypes.Thing);
		provider.writeSyncLog(connection, 0, Arrays.asList(SyncLogEntry.update(pump), SyncLogEntry.permissions(pump)));
		assertTrue(written[0], written[0].contains(SyncLogEntry.UPDATE_ENTITY) && written[0].contains(SyncLogEntry.PERMISSIONS));
	}
}
