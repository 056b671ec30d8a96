/*
 * Contract for writing a transaction's entity changes into a versioned sync log and reading back
 * the changes and dependencies recorded after a given model version.
 */
package com.brilabex.persistence.sync;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ISyncLogProvider {
	public SyncLogInsertResult writeSyncLog(Connection connection, int previousModelVersion, List<SyncLogEntry> syncLog) throws Exception;
	public ChangeSet getChangesSince(Connection connection, int previousModelVersion) throws Exception;
	public void applySnapshotLock(Connection connection) throws Exception;
	public int getCurrentVersion(Connection connection) throws SQLException;
}
