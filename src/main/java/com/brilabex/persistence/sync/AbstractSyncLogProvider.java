package com.brilabex.persistence.sync;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceNameMap;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public abstract class AbstractSyncLogProvider implements ISyncLogProvider {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AbstractSyncLogProvider.class);

	private static final Set<String> PERMISSION_SET = Collections.singleton(SyncLogEntry.PERMISSIONS);

	/**
	 * In order to insert changes into the sync log, this method will lock the appropriate table (dependent on underlying implementation lock mechanism), and query for concurrent modifications against 
	 * this transaction. If no conflicts are found, the changes are inserted into the sync log. The result object contains the version number applied by the insertion
	 * + whether or not the operation was concurrent with another transaction.
	 * 
	 * @param connection a database connection to be used for both locking the sync log table, as well as inserting into the sync log table.
	 * @param previousModelVersion the current model version of the brilabex server as seen at the beginning of the transaction.
	 * @param syncLog the log of changes being inserted into the sync log.
	 * @return result object containing the version number applied along with a boolean indicating whether the operation was concurrent with another transaction.
	 * @throws Exception
	 */
	@Override
	public SyncLogInsertResult writeSyncLog(Connection connection, int previousModelVersion, List<SyncLogEntry> syncLog) throws Exception {
		// An empty log returns version -1 and skips the lock and the concurrency check, so nothing
		// is written.
		if(syncLog.isEmpty()) {
			return new SyncLogInsertResult(-1,false);
		}
		
		boolean isConcurrent = false;
		
		// Next we do a delta over the given sync log to determine which entities were affected by this sequence of changes, and which entities this transaction depends upon.
		Map<EntityReference, SyncLogEntry> dirtyEntities = new HashMap<>();
		Set<EntityReference> dependencies = new HashSet<>();
		
		// If a reference appears more than once, the first entry is kept and the later change names
		// are added to it, so all of them are checked and written.
		for(SyncLogEntry mod : syncLog) {
			EntityReference ref = mod.getReference();
			dirtyEntities.merge(ref, mod, (oldEntry, newEntry) -> {
				oldEntry.addChanges(newEntry.getChanges());
				return oldEntry;
			});
			// Changes that only touch permissions add no dependencies, so they can't collide with
			// remote changes through dependencies.
			if(!mod.getChanges().equals(PERMISSION_SET)) {
				// The method is public and can be overridden, so a null result is tolerated and
				// simply adds nothing.
				Optional.ofNullable(getOutgoingDependenciesForEntity(ref))
						.map(this::erTypeMapToChangeSet)
						.ifPresent(dependencies::addAll);
			} 
		}
		
		
		String query=getQueryForLock();
		
		// This try statement actually sends a query to lock the sync records table(s) relegated to the transaction safety mechanism.
		try (PreparedStatement ps=connection.prepareStatement(query)) {
			// The lock is taken before reading concurrent changes, so the check below and the
			// insert run under it on the same connection.
			ps.execute();

			// We use the known version of the server in order to get all of the changes that we may be concurrent with.
			ChangeSet concurrentChanges =  getChangesSince(connection,previousModelVersion);

			// Any change after previousModelVersion marks the result as concurrent, even when no
			// violation is found and the insert goes ahead.
			isConcurrent = !concurrentChanges.getChanges().isEmpty();
			if(isConcurrent) {
				// Perform analysis to determine if there actually is a concurrent modification based on the changes/dependencies of this transaction versus those that it is concurrent with. 
				Map<EntityReference, SyncLogEntry> remoteChanges = concurrentChanges.getChanges();
				Set<EntityReference> remoteDependencies =  concurrentChanges.getDependencies();

				if(isConcurrentViolation(dirtyEntities, dependencies, remoteChanges, remoteDependencies) ) {
					_logger.error("concurrent modification, remote changes: {},{}",concurrentChanges.getChanges(), concurrentChanges.getDependencies());
					_logger.error("concurrent modification, local changes: {}, {}",dirtyEntities, dependencies);
					// Thrown before the insert, so a conflicting transaction writes nothing to the
					// sync log.
					throw new ConcurrentModificationException("Potential Concurrent Modification Detected: Please try again.");
				}
			}

			int newVersion=insertIntoSyncLog(connection,SyncLogHelper.changesToJSON(dirtyEntities).toString(),SyncLogHelper.dependenciesToJSON(dependencies).toString());
			return new SyncLogInsertResult(newVersion,isConcurrent);
		} 
	}
	/**
	 * 
	 * Analyze the changes of both this transaction, and those that it is concurrent with, to determine if there is violation. A violation consists of the following cases:
	 * 
	 * 1. The local dependencies and the non-permission remote changes are intersected and determined to not be the empty set.
	 * 2. A local and a remote change to the same entity conflict with each other.
	 * 3. The remote dependencies and the non-permission local changes are intersected and determined to not be the empty set.
	 * 
	 * @param localChanges the changes for the local transaction
	 * @param localDependencies the dependencies for the local transaction
	 * @param remoteChanges the changes for the transactions concurrent with this one
	 * @param remoteDependencies the dependencies for the transactions concurrent with this one
	 * 
	 * @return true if concurrent violation occurred, false otherwise 
	 */
	private boolean isConcurrentViolation(Map<EntityReference, SyncLogEntry> localChanges, Set<EntityReference> localDependencies, Map<EntityReference, SyncLogEntry> remoteChanges, Set<EntityReference> remoteDependencies) {
		// A non-permission local change to something a remote transaction depends on is a
		// violation. Otherwise, a remote change to the same entity goes to the pairwise check.
		for(SyncLogEntry entry : localChanges.values()) {
			if(!entry.getChanges().equals(PERMISSION_SET) && remoteDependencies.contains(entry.getReference())) {
				return true;
			} else if(remoteChanges.containsKey(entry.getReference())) {
				if(isConcurrentViolation(entry,remoteChanges.get(entry.getReference()))) {
					return true;
				}
			}
		}

		// This is the mirror case: a non-permission remote change to something this transaction
		// depends on.
		for(SyncLogEntry entry : remoteChanges.values()) {
			if(!entry.getChanges().equals(PERMISSION_SET) && localDependencies.contains(entry.getReference())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determine whether a local and a remote change to the same entity conflict. Changes that only
	 * touch permissions don't conflict with changes that touch neither permissions nor deletion.
	 * 
	 * @param local the local entry
	 * @param remote the remote entry
	 * 
	 * @return true if the changes conflict, false otherwise
	 */
	private boolean isConcurrentViolation(SyncLogEntry local, SyncLogEntry remote) {
		Set<String> localChanges = local.getChanges();
		Set<String> remoteChanges = remote.getChanges();
		// For example, local {permissions} against remote {updateEntity} is no conflict. Local
		// {permissions} against remote {permissions} or {deleteEntity} is a conflict, and so is
		// any pair where neither side is permissions-only.
		if((localChanges.equals(PERMISSION_SET) && !(remoteChanges.contains(SyncLogEntry.PERMISSIONS) || remoteChanges.contains(SyncLogEntry.DELETE_ENTITY))) ||
				(remoteChanges.equals(PERMISSION_SET) && !(localChanges.contains(SyncLogEntry.PERMISSIONS) || localChanges.contains(SyncLogEntry.DELETE_ENTITY)))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Converts an EntityReferenceTypeMap to a set of EntityReferences
	 * 
	 * @param erTypeMap
	 * @return a set of Entity references.
	 */
	private Set<EntityReference> erTypeMapToChangeSet(EntityReferenceTypeMap erTypeMap){
		// Each key is an entity type and each value holds names of that type. Null values are
		// skipped, and every non-null value must be an EntityReferenceNameMap or the cast fails.
		return erTypeMap.entrySet().stream()
				.filter(e->e.getValue()!=null)
				.flatMap(
						entry -> entry.getValue().stream().map(
								name-> new EntityReference(name,entry.getKey())
								)
						)
				.collect(Collectors.toSet());
	}

	public EntityReferenceTypeMap getOutgoingDependenciesForEntity(EntityReference ref) {
		try {
			EntityReferenceTypeMap map = EntityUtilities.getOutgoingDependenciesForEntity(ref); 
			// A null map or a NullPointerException from the lookup both give an empty map, so this
			// never returns null.
			return map == null ? new EntityReferenceTypeMap() : map;
		} catch (NullPointerException e) {
			return new EntityReferenceTypeMap();
		}
	}
	
	/**
	 * The query is run once with execute() and its result is ignored; it must take the lock as a
	 * side effect.
	 */
	public abstract String getQueryForLock();
	
	/**
	 * Must return the model version assigned to the inserted row, which writeSyncLog reports.
	 */
	public abstract int insertIntoSyncLog(Connection connection, String changes, String dependencies) throws SQLException;
	
	@Override
	public abstract ChangeSet getChangesSince(Connection connection, int previousModelVersion) throws Exception;
	
	
}
