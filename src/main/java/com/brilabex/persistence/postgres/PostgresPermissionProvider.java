/*
 * Every public method runs its SQL through inTransaction, which uses the Connection of the
 * thread's model provider transaction. Reads go through readCategory or getEntityPermissions into
 * deliverRows, which turns each row into a FlattenedAssignedPermission and hands it to a consumer.
 * The get methods use such a consumer to fill a new collection. Writes go through replaceCategory:
 * it deletes the rows of the entity, instance flag and permission-type code range, then
 * batch-inserts the new set in the same transaction. The categories are told apart only by the
 * range that permission_type falls in.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IPermissionProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.AssignedPermissionMap;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.FlattenedAssignedPermission;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionEntityReference;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Keeps permissions in the entity_permissions table, one row per entity (or collection), instance
 * flag, permission type, resource and principal. Permission types are stored by code; the
 * resource is set for run-time permissions only. Every call runs in the model provider
 * transaction of the calling thread.
 */
public class PostgresPermissionProvider implements IPermissionProvider {

	/**
	 * inTransaction uses it to rethrow any failure of the work in translated form.
	 */
	private static final PostgresDataExceptionTranslator EXCEPTION_TRANSLATOR = PostgresDataExceptionTranslator.getInstance();

	/**
	 * The columns are read back by name in deliverRows; their order here matches INSERT.
	 */
	private static final String SELECT_COLUMNS = "SELECT entity_name, entity_type, is_instance, permission_type, resource, principal_name, principal_type, permitted FROM entity_permissions";
	private static final String SELECT_FOR_ENTITY = SELECT_COLUMNS + " WHERE entity_name = ? AND entity_type = ?";
	/**
	 * BETWEEN includes both ends, for example 2000 and 2999 for design-time permissions.
	 */
	private static final String SELECT_FOR_ENTITY_CATEGORY = SELECT_COLUMNS + " WHERE entity_name = ? AND entity_type = ? AND is_instance = ? AND permission_type BETWEEN ? AND ?";
	/**
	 * It uses the same filter as the category select, so a replace removes exactly the rows that
	 * readCategory would return.
	 */
	private static final String DELETE_FOR_ENTITY_CATEGORY = "DELETE FROM entity_permissions WHERE entity_name = ? AND entity_type = ? AND is_instance = ? AND permission_type BETWEEN ? AND ?";
	private static final String INSERT = "INSERT INTO entity_permissions (entity_name, entity_type, is_instance, permission_type, resource, principal_name, principal_type, permitted) VALUES (?,?,?,?,?,?,?,?)";
	/**
	 * One statement removes the rows of all listed principals; an empty array matches nothing.
	 */
	private static final String DELETE_FOR_PRINCIPALS = "DELETE FROM entity_permissions WHERE principal_type = ? AND principal_name = ANY(?::TEXT[])";

	// Code ranges of the three categories (see PermissionTypes)
	private static final int RUNTIME_FIRST = 1000;
	private static final int RUNTIME_LAST = 1999;
	/**
	 * A code outside all three ranges is never read or replaced by the category methods, but
	 * getEntityPermissions, which has no range filter, still delivers it.
	 */
	private static final int DESIGNTIME_FIRST = 2000;
	private static final int DESIGNTIME_LAST = 2999;
	private static final int VISIBILITY_FIRST = 3000;
	private static final int VISIBILITY_LAST = 3999;

	@FunctionalInterface
	private interface SqlWork<R> {
		/**
		 * It lets the lambdas throw checked SQL exceptions, which inTransaction then catches and
		 * translates.
		 */
		R run(Connection connection) throws Exception;
	}

	/** Adds the rows of one permission set to the insert batch and returns how many. */
	@FunctionalInterface
	private interface RowAdder {
		/**
		 * replaceCategory uses the returned count to skip executeBatch when no row was added.
		 */
		int add(PreparedStatement insert) throws Exception;
	}

	private <R> R inTransaction(SqlWork<R> work) throws DataAccessException {
		R result = null;
		try {
			// Each begin is matched by the end call in the finally block, whether the work
			// succeeds or fails.
			TransactionFactory.beginTransactionRequired();
			ITransactionState transaction = TransactionFactory.getModelProviderTransaction();
			// The transaction object is used as a JDBC Connection, and the statements below are
			// opened on it.
			result = work.run((Connection) transaction.getTransactionObject());
		} catch (Exception ex) {
			try {
				// The transaction is marked failed before the rethrow; the inner finally still
				// rethrows the translated exception if failure() itself throws.
				TransactionFactory.failure();
			} finally {
				EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
			}
		} finally {
			TransactionFactory.endTransactionRequired();
		}
		return result;
	}

	@Override
	public DesignTimePermissionCollection getDesignTimePermissions(PermissionEntityReference entityReference) throws DataAccessException {
		DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
		// The resource column is not used for design-time permissions.
		readCategory(entityReference, DESIGNTIME_FIRST, DESIGNTIME_LAST,
				p -> permissions.addPermission(p.getPermissionType(), p.getPermission()));
		return permissions;
	}

	@Override
	public DesignTimePermissionCollection persistDesignTimePermissions(PermissionEntityReference entityReference,
			DesignTimePermissionCollection permissions) throws DataAccessException {
		// A null resource is stored as SQL NULL; the collection passed in is returned as it is.
		replaceCategory(entityReference, DESIGNTIME_FIRST, DESIGNTIME_LAST, (ps) -> addRows(ps, entityReference, permissions, null));
		return permissions;
	}

	@Override
	public RunTimePermissionCollection getRunTimePermissions(PermissionEntityReference entityReference) throws DataAccessException {
		RunTimePermissionCollection permissions = new RunTimePermissionCollection();
		readCategory(entityReference, RUNTIME_FIRST, RUNTIME_LAST,
				p -> permissions.addPermission(p.getPermissionType(), p.getResource(), p.getPermission()));
		return permissions;
	}

	@Override
	public RunTimePermissionCollection persistRunTimePermissions(PermissionEntityReference entityReference,
			RunTimePermissionCollection permissions) throws DataAccessException {
		// The rows of all resources go into one batch, for example resources with 3 and 2
		// permissions give 5 rows.
		replaceCategory(entityReference, RUNTIME_FIRST, RUNTIME_LAST, (ps) -> {
			int count = 0;
			for (Map.Entry<String, AssignedPermissionMap> resource : permissions.getResourcePermissionCollection().entrySet()) {
				count += addRows(ps, entityReference, resource.getValue(), resource.getKey());
			}
			return count;
		});
		return permissions;
	}

	@Override
	public VisibilityPermissionCollection getVisibilityPermissions(PermissionEntityReference entityReference) throws DataAccessException {
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		readCategory(entityReference, VISIBILITY_FIRST, VISIBILITY_LAST,
				p -> permissions.addPermission(p.getPermissionType(), p.getPermission()));
		return permissions;
	}

	@Override
	public VisibilityPermissionCollection persistVisibilityPermissions(PermissionEntityReference entityReference,
			VisibilityPermissionCollection permissions) throws DataAccessException {
		// It works like the design-time replace, but over the visibility code range.
		replaceCategory(entityReference, VISIBILITY_FIRST, VISIBILITY_LAST, (ps) -> addRows(ps, entityReference, permissions, null));
		return permissions;
	}

	/**
	 * Null entity references deliver every stored permission; otherwise those of the listed
	 * entities (their instance permissions included).
	 */
	@Override
	public void getEntityPermissions(List<EntityReference> entityReferences, Consumer<FlattenedAssignedPermission> consumer)
			throws DataAccessException {
		inTransaction(connection -> {
			if (entityReferences == null) {
				// Without a filter, every row of every category and entity is delivered.
				try (PreparedStatement ps = connection.prepareStatement(SELECT_COLUMNS)) {
					deliverRows(ps, consumer);
				}
			} else {
				// One statement is prepared and re-executed for each reference; it has no instance
				// or range filter, so all categories and both instance flags are delivered, and an
				// empty list delivers nothing.
				try (PreparedStatement ps = connection.prepareStatement(SELECT_FOR_ENTITY)) {
					for (EntityReference entityReference : entityReferences) {
						ps.setString(1, entityReference.getName());
						ps.setInt(2, entityReference.getType().code());
						deliverRows(ps, consumer);
					}
				}
			}
			return null;
		});
	}

	/**
	 * Removes every permission, on any entity, granted to the named organizational units (the
	 * sub-entities of the given organization).
	 */
	@Override
	public void cleanupSubEntityPrincipalPermissions(EntityReference entityReference, Set<String> principals)
			throws DataAccessException {
		inTransaction(connection -> {
			try (PreparedStatement ps = connection.prepareStatement(DELETE_FOR_PRINCIPALS)) {
				// Only rows whose principal type is OrganizationalUnit are removed.
				ps.setInt(1, BrilabexRelationshipTypes.OrganizationalUnit.code());
				// The array element type "text" matches the ::TEXT[] cast in the SQL.
				ps.setArray(2, connection.createArrayOf("text", principals.toArray()));
				ps.execute();
			}
			return null;
		});
	}

	private void readCategory(PermissionEntityReference entityReference, int firstCode, int lastCode,
			Consumer<FlattenedAssignedPermission> consumer) throws DataAccessException {
		inTransaction(connection -> {
			try (PreparedStatement ps = connection.prepareStatement(SELECT_FOR_ENTITY_CATEGORY)) {
				bindCategory(ps, entityReference, firstCode, lastCode);
				deliverRows(ps, consumer);
			}
			return null;
		});
	}

	private void replaceCategory(PermissionEntityReference entityReference, int firstCode, int lastCode,
			RowAdder rowAdder) throws DataAccessException {
		inTransaction(connection -> {
			// Delete and insert run in one transaction, so if the insert fails, failure() is
			// called for the transaction that also holds the delete.
			try (PreparedStatement delete = connection.prepareStatement(DELETE_FOR_ENTITY_CATEGORY)) {
				bindCategory(delete, entityReference, firstCode, lastCode);
				delete.execute();
			}
			try (PreparedStatement insert = connection.prepareStatement(INSERT)) {
				// When no rows were added, only the delete runs, so an empty permission set clears
				// the category.
				if (rowAdder.add(insert) > 0) {
					insert.executeBatch();
				}
			}
			return null;
		});
	}

	/**
	 * Each permission becomes one row, and all eight parameters are bound again before each
	 * addBatch; the entity name, type and instance flag come from the reference, not from the
	 * permission.
	 */
	private static int addRows(PreparedStatement insert, PermissionEntityReference entityReference, AssignedPermissionMap permissions,
			String resource) throws SQLException {
		int count = 0;
		for (Map.Entry<PermissionTypes, AssignedPermissionCollection> typePermissions : permissions.getPermissions().entrySet()) {
			// A permission type mapped to null adds no rows.
			if (typePermissions.getValue() == null) {
				continue;
			}
			for (Permission permission : typePermissions.getValue().values()) {
				insert.setString(1, entityReference.getName());
				insert.setInt(2, entityReference.getType().code());
				insert.setBoolean(3, entityReference.isInstancePermission());
				insert.setInt(4, typePermissions.getKey().code());
				insert.setString(5, resource);
				insert.setString(6, permission.getPrincipal().getName());
				insert.setInt(7, permission.getPrincipal().getType().code());
				insert.setBoolean(8, permission.isPermitted());
				insert.addBatch();
				count++;
			}
		}
		return count;
	}

	/**
	 * The parameter order matches both SELECT_FOR_ENTITY_CATEGORY and DELETE_FOR_ENTITY_CATEGORY.
	 */
	private static void bindCategory(PreparedStatement ps, PermissionEntityReference entityReference, int firstCode, int lastCode)
			throws SQLException {
		ps.setString(1, entityReference.getName());
		ps.setInt(2, entityReference.getType().code());
		ps.setBoolean(3, entityReference.isInstancePermission());
		ps.setInt(4, firstCode);
		ps.setInt(5, lastCode);
	}

	private static void deliverRows(PreparedStatement ps, Consumer<FlattenedAssignedPermission> consumer) throws Exception {
		// The statement runs as the caller bound it, and the result set is closed even if the
		// consumer throws.
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				PermissionEntityReference entity = new PermissionEntityReference(rs.getString("entity_name"),
						BrilabexRelationshipTypes.fromCode((short) rs.getInt("entity_type")), rs.getBoolean("is_instance"));
				PermissionTypes type = fromCode(rs.getInt("permission_type"));
				Permission permission = new Permission(
						new EntityReference(rs.getString("principal_name"), (short) rs.getInt("principal_type")), rs.getBoolean("permitted"));
				// The resource is null for rows stored without one, as design-time and visibility
				// rows are.
				consumer.accept(new FlattenedAssignedPermission(entity, type, rs.getString("resource"), permission));
			}
		}
	}

	private static PermissionTypes fromCode(int code) {
		// It is a linear scan over all permission types; an unknown stored code throws inside the
		// work, so inTransaction marks the transaction failed and translates the exception.
		for (PermissionTypes type : PermissionTypes.values()) {
			if (type.code() == code) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown permission type code " + code);
	}
}
