package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.SQLStatementUtilities;
import com.brilabex.persistence.migration.BaseJavaMigrator;
import com.brilabex.persistence.migration.IMigratorTask;
import com.brilabex.persistence.migration.JavaTask;
import com.brilabex.persistence.migrators.support.V920PermissionPrincipal;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.AssignedPermissionMap;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.ResourcePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * 
 * This class has all required functionalities to migrates the Permission
 * details of any collection class into new tables.
 * 
 * 
 */
public abstract class V920PermissionMigrator extends BaseJavaMigrator {

	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(V920PermissionMigrator.class);
	private static final Logger SECURITY_LOGGER = LogUtilities.getInstance().getSecurityLogger(V920PermissionMigrator.class);

	private static final String TASK_NAME = "Permissions Migrator V9.2.0";
	private static final String TASK_DETAIL = "Copy Permissions to new tables";

	private static final int FETCH_SIZE = 1000;
	private static final int STATUS_LOG_INTERVAL_COUNT = 200_000;

	// Permission Categories
	private static final String VISIBILITY = "Visibility";
	private static final String DESIGN_TIME = "Designtime";
	private static final String RUNTIME = "Runtime";
	private static final String INSTANCE_VISIBILITY = "Instance Visibility";
	private static final String INSTANCE_DESIGN_TIME = "Instance Designtime";
	private static final String INSTANCE_RUNTIME = "Instance Runtime";

	// Permission Category to Table Names mapping
	private static final String TABLE_NAME_VISIBILITY = "visibilitypermissions";
	private static final String TABLE_NAME_DESIGNTIME = "designtimepermissions";

	private int fetchSize = FETCH_SIZE;
	private int progressLogInterval = STATUS_LOG_INTERVAL_COUNT;

	private int currentInsertCount;
	private int totalInsertCount;

	private final HashMap<String, V920PermissionPrincipal> orgPrincipals = new HashMap<>();
	private final HashMap<String, V920PermissionPrincipal> orgUnitPrincipals = new HashMap<>();
	private final HashMap<String, V920PermissionPrincipal> userPrincipals = new HashMap<>();
	private final HashMap<String, V920PermissionPrincipal> userGroupPrincipals = new HashMap<>();

	// Permission Data values read from database
	private String permissionCategory;
	private boolean instance;
	private long entityId;
	private String entityName;
	private int typeCode;
	private String jsonText;

	@Override
	public String getMigratorName() {
		return TASK_NAME;
	}

	@Override
	public Collection<? extends IMigratorTask<Consumer<Connection>>> prepareMigration(final Connection conn) {
		final JavaTask task = new JavaTask(TASK_DETAIL, this::migratePermissions);
		return Collections.singletonList(task);
	}

	/**
	 * The order matters. Principals must be loaded before any copy step, because getPermission
	 * drops every permission whose principal is not found in the maps.
	 */
	private void migratePermissions(final Connection conn) {
		preDataMigration(conn);

		readPrincipals(conn);
		copyAllPermissions(conn);

		postDataMigration(conn);

		// The principal maps are only needed during the copy, so they are emptied once the copy
		// and post steps have finished.
		orgPrincipals.clear();
		orgUnitPrincipals.clear();
		userPrincipals.clear();
		userGroupPrincipals.clear();

		LOGGER.info("Total inserted permissions count: {}", totalInsertCount);
	}

	protected void preDataMigration(final Connection conn) {}

	/**
	 * Copies all types of permissions into new permission tables
	 * 
	 * @param conn database connection
	 */
	protected abstract void copyAllPermissions(final Connection conn);

	protected void postDataMigration(final Connection conn) {}

	/**
	 * Gets SQL statement to read permission principals from database
	 * 
	 * @return SQL statement
	 */
	protected abstract String getPrincipalSql();

	/**
	 * Gets SQL statement to read Organization Units from database
	 * 
	 * @return SQL statement
	 */
	protected abstract String getOrganizationUnitPrincipalSql();

	/**
	 * Gets SQL statement to insert Visibility permissions into new table
	 * 
	 * @return SQL statement
	 */
	protected abstract String getVisibilityPermissionInsertSql();

	/**
	 * Gets SQL statement to insert Designtime permissions into new table
	 * 
	 * @return SQL statement
	 */
	protected abstract String getDesignTimePermissionInsertSql();

	/**
	 * Gets SQL statement to insert Runtime permissions into new table
	 * 
	 * @return SQL statement
	 */
	protected abstract String getRuntimePermissionInsertSql();

	/**
	 * Sets database fetch size. Sub class might want to update this
	 * value before invoking migrate.
	 * 
	 * @param fetchSize a value greater than zero; other values fall back to the default
	 */
	protected final void setFetchSize(final int fetchSize) {
		// For example, setFetchSize(0) or setFetchSize(-5) leaves the fetch size at 1000.
		this.fetchSize = fetchSize > 0 ? fetchSize : FETCH_SIZE;
	}

	protected final int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Sets progress log interval count.
	 * 
	 * @param progressLogInterval any integer value
	 */
	protected final void setProgressLogInterval(final int progressLogInterval) {
		// A zero or negative interval turns off progress logging, because logProgressMessage
		// checks for a value greater than zero.
		this.progressLogInterval = progressLogInterval;
	}

	private boolean isCollection() {
		// A negative entity id marks a collection-level row rather than a single entity. This
		// decides whether the insert writes the type code or the entity id, and which warning text
		// is logged.
		return entityId < 0;
	}


	// -------------------------------------------------------------------------
	// Reading Permission principals from the database
	// -------------------------------------------------------------------------

	/**
	 * Reads and stores all users, user groups and organizations from the
	 * database.
	 * 
	 * @param conn database connection
	 */
	private void readPrincipals(final Connection conn) {
		LOGGER.info("STARTED: Reading Permission principal details.");

		String sql = getPrincipalSql();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// This only hints to the driver how many rows to fetch per round trip. The whole
			// principal set still ends up in memory in the maps.
			ps.setFetchSize(fetchSize);

			// This result set is not closed by name. JDBC closes it when the prepared statement is
			// closed at the end of the try block.
			ResultSet rs = SQLStatementUtilities.executeQuery(dbLogger, ps);
			while (rs.next()) {
				V920PermissionPrincipal pp = createPermissionPrincipal(rs);
				addPermissionPrincipal(pp);
			}

		} catch (final Throwable e) {
			LOGGER.error("Error in Reading principal details: {}", e.getMessage(), e);
			// Any failure while reading principals aborts the whole migration. Without a complete
			// principal set, every copied permission would be checked against partial maps.
			throw new BrilabexRuntimeException(e);
		}

		LOGGER.info("   Reading Organization Unit details.");
		sql = getOrganizationUnitPrincipalSql();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setFetchSize(fetchSize);

			ResultSet rs = SQLStatementUtilities.executeQuery(dbLogger, ps);
			while (rs.next()) {
				// The organization unit SQL must return, in this order, the organization id, the
				// organization name and the units JSON text.
				addOrgUnitPrincipals(rs.getLong(1), rs.getString(2), rs.getString(3));
			}

		} catch (final Throwable e) {
			LOGGER.error("Error in Organization Unit details: {}", e.getMessage(), e);
			throw new BrilabexRuntimeException(e);
		}

		LOGGER.info("COMPLETED: Reading Permission principal details.");
	}

	private V920PermissionPrincipal createPermissionPrincipal(final ResultSet rs) throws SQLException {
		V920PermissionPrincipal pp = new V920PermissionPrincipal();
		// The principal SQL must return, in this order, id, name and type id.
		pp.setId(rs.getLong(1));
		pp.setName(rs.getString(2));
		pp.setTypeId(rs.getInt(3));
		return pp;
	}

	/**
	 * Collects organization units from a JSON text. Each unit principal is
	 * named from its organization name and its unit name.
	 * 
	 * @param orgId organization id
	 * @param orgName organization name
	 * @param unitsJsonText units JSON text
	 */
	private void addOrgUnitPrincipals(final long orgId, final String orgName, final String unitsJsonText) {
		// An organization with null or blank units text simply has no unit principals.
		if (StringUtilities.isBlank(unitsJsonText)) {
			return;
		}

		try {
			final JSONObject jsonObject = JSONUtilities.stringToJSON(unitsJsonText);
			if (jsonObject == null) {
				return;
			}

			// getNames returns null for an empty JSON object, so that case is checked along with a
			// zero length.
			final String[] keyNames = JSONObject.getNames(jsonObject);
			if (keyNames == null || keyNames.length < 1) {
				return;
			}

			for (final String key : keyNames) {
				// A unit with no "name" gets an empty unit name, not null, because optString
				// returns an empty string.
				final String unitName = jsonObject.getJSONObject(key).optString("name").trim();

				final V920PermissionPrincipal pp = new V920PermissionPrincipal();
				// Every unit principal reuses its organization's id. Only the name and the type
				// tell units of the same organization apart.
				pp.setId(orgId);
				pp.setTypeId(BrilabexRelationshipTypes.OrganizationalUnit.code());
				pp.setName(orgName, unitName);

				addPermissionPrincipal(pp);
			}

		} catch (Throwable e) {
			// A parse failure here is only a warning. Units added before the failure are kept, and
			// the rest of this organization's units are skipped.
			LOGGER.warn("Failed to parse OrganizationalUnit details {}.", e.getMessage(), e);
		}
	}

	private void addPermissionPrincipal(final V920PermissionPrincipal principal) {
		// Principals are keyed by name within their type, so a duplicate name replaces the earlier
		// principal. Type codes other than these four are dropped silently.
		final int typeCode = principal.getTypeId();
		if (typeCode == BrilabexRelationshipTypes.Organization.code()) {
			orgPrincipals.put(principal.getName(), principal);

		} else if (typeCode == BrilabexRelationshipTypes.OrganizationalUnit.code()) {
			orgUnitPrincipals.put(principal.getName(), principal);

		} else if (typeCode == BrilabexRelationshipTypes.User.code()) {
			userPrincipals.put(principal.getName(), principal);

		} else if (typeCode == BrilabexRelationshipTypes.Group.code()) {
			userGroupPrincipals.put(principal.getName(), principal);
		}
	}


	// -------------------------------------------------------------------------
	// Copies Permissions from Collection Permissions table into new tables
	// -------------------------------------------------------------------------

	private V920PermissionPrincipal getPermissionPrincipal(final Permission permission) {
		EntityReference reference = permission.getPrincipal();
		// The lookup finds a match here only because getPermission created this Permission after
		// it had found the same principal in these maps.
		return getPermissionPrincipal(reference.getName(), reference.getType());
	}

	private V920PermissionPrincipal getPermissionPrincipal(final String principalName, final BrilabexRelationshipTypes type) {
		V920PermissionPrincipal principal = null;
		switch (type) {
			case Organization:
				principal = orgPrincipals.get(principalName);
				break;

			case OrganizationalUnit:
				principal = orgUnitPrincipals.get(principalName);
				break;

			case User:
				principal = userPrincipals.get(principalName);
				break;

			case Group:
				principal = userGroupPrincipals.get(principalName);
				break;

			// Relationship types other than the four principal kinds have no map, so they resolve
			// to null.
			default:
		}

		return principal;
	}

	/**
	 * Copies Visibility permissions from Collection table to new table
	 * 
	 * @param conn database connection
	 * @param rs result set
	 * @throws SQLException on error
	 */
	protected void copyVisibilityPermissions(final Connection conn, final ResultSet rs) throws SQLException {
		// Table field indexes (starts with 1)
		// 1. entityId; 2. name; 3. typeId; 4. visibilityPermissions;
		// 5. designTimePermissions; 6. runTimePermissions;
		// 7. instanceRunTimePermissions; 8. instanceDesignTimePermissions;
		// 9. instanceVisibilityPermissions
		permissionCategory = VISIBILITY;
		// The category and instance flag are stored in fields before copying, because the insert
		// and logging code reads them from there rather than from parameters.
		instance = false;

		String insertSql = getVisibilityPermissionInsertSql();
		// Column 4 holds the visibility JSON. Each copy method reads the given result set to its
		// end, so every call needs its own fresh result set.
		copyToTable(conn, rs, 4, insertSql, true, TABLE_NAME_VISIBILITY);
	}

	/**
	 * Copies Designtime permissions from Collection table to new table
	 * 
	 * @param conn database connection
	 * @param rs result set
	 * @throws SQLException on error
	 */
	protected void copyDesignTimePermissions(final Connection conn, final ResultSet rs) throws SQLException {
		// Table field indexes (starts with 1)
		// 1. entityId; 2. name; 3. typeId; 4. visibilityPermissions;
		// 5. designTimePermissions; 6. runTimePermissions;
		// 7. instanceRunTimePermissions; 8. instanceDesignTimePermissions;
		// 9. instanceVisibilityPermissions
		permissionCategory = DESIGN_TIME;
		instance = false;

		String insertSql = getDesignTimePermissionInsertSql();
		copyToTable(conn, rs, 5, insertSql, false, TABLE_NAME_DESIGNTIME);
	}

	/**
	 * Copies Runtime permissions from Collection table to new table
	 * 
	 * @param conn database connection
	 * @param rs result set
	 * @throws SQLException on error
	 */
	protected void copyRunTimePermissions(final Connection conn, final ResultSet rs) throws SQLException {
		// Table field indexes (starts with 1)
		// 1. entityId; 2. name; 3. typeId; 4. visibilityPermissions;
		// 5. designTimePermissions; 6. runTimePermissions;
		// 7. instanceRunTimePermissions; 8. instanceDesignTimePermissions;
		// 9. instanceVisibilityPermissions
		permissionCategory = RUNTIME;
		instance = false;

		copyToRuntimeTable(conn, rs, 6);
	}

	/**
	 * Copies Instance Runtime permissions from Collection table to new table
	 * 
	 * @param conn database connection
	 * @param rs result set
	 * @throws SQLException on error
	 */
	protected void copyInstanceRunTimePermissions(final Connection conn, final ResultSet rs) throws SQLException {
		// Table field indexes (starts with 1)
		// 1. entityId; 2. name; 3. typeId; 4. visibilityPermissions;
		// 5. designTimePermissions; 6. runTimePermissions;
		// 7. instanceRunTimePermissions; 8. instanceDesignTimePermissions;
		// 9. instanceVisibilityPermissions
		permissionCategory = INSTANCE_RUNTIME;
		instance = true;

		copyToRuntimeTable(conn, rs, 7);
	}

	/**
	 * Copies Instance Designtime permissions from Collection table to new table
	 * 
	 * @param conn database connection
	 * @param rs result set
	 * @throws SQLException on error
	 */
	protected void copyInstanceDesignTimePermissions(final Connection conn, final ResultSet rs) throws SQLException {
		// Table field indexes (starts with 1)
		// 1. entityId; 2. name; 3. typeId; 4. visibilityPermissions;
		// 5. designTimePermissions; 6. runTimePermissions;
		// 7. instanceRunTimePermissions; 8. instanceDesignTimePermissions;
		// 9. instanceVisibilityPermissions
		permissionCategory = INSTANCE_DESIGN_TIME;
		instance = true;

		String insertSql = getDesignTimePermissionInsertSql();
		copyToTable(conn, rs, 8, insertSql, false, TABLE_NAME_DESIGNTIME);
	}

	/**
	 * Copies Instance Visibility permissions from Collection table to new table
	 * 
	 * @param conn database connection
	 * @param rs result set
	 * @throws SQLException on error
	 */
	protected void copyInstanceVisibilityPermissions(final Connection conn, final ResultSet rs) throws SQLException {
		// Table field indexes (starts with 1)
		// 1. entityId; 2. name; 3. typeId; 4. visibilityPermissions;
		// 5. designTimePermissions; 6. runTimePermissions;
		// 7. instanceRunTimePermissions; 8. instanceDesignTimePermissions;
		// 9. instanceVisibilityPermissions
		permissionCategory = INSTANCE_VISIBILITY;
		instance = true;

		String insertSql = getVisibilityPermissionInsertSql();
		copyToTable(conn, rs, 9, insertSql, true, TABLE_NAME_VISIBILITY);
	}

	/**
	 * This method is used to insert into Designtime, and Visibility permissions
	 * tables
	 */
	private void copyToTable(final Connection conn, final ResultSet rs, final int permissionColumn, final String insertSql,
			final boolean visibility, final String toTable) throws SQLException {

		LOGGER.info("   Started: Copy '{}' Permissions to New table.", permissionCategory);
		LOGGER.debug("Copying {} permission to {} Table.", permissionCategory, toTable);
		// The count restarts for each category. The running total is only increased once the
		// category has finished.
		currentInsertCount = 0;

		// Row values will read and store in member variables, to share between
		// methods.
		try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
			// Each row's values are stored in fields by readRow, and the insert code depends on
			// that. readRow must therefore run before insertPermissions for the same row.
			while (rs.next()) {
				readRow(rs, permissionColumn);

				insertPermissions(ps, visibility);
			}

			// All rows of a category go into one batch, which runs once here. The batch is skipped
			// when no permission was added.
			if (currentInsertCount > 0) {
				SQLStatementUtilities.executeBatch(dbLogger, ps);
			}
		}

		LOGGER.info("   Completed: Copy '{}' Permissions to New table.", permissionCategory);
		totalInsertCount += currentInsertCount;
	}

	private void readRow(final ResultSet rs, final int permissionColumn) throws SQLException {
		// Columns 1 to 3 are the same for every category. Only the permission JSON column, 4 to 9,
		// changes.
		entityId = rs.getLong(1);
		entityName = rs.getString(2);
		typeCode = rs.getInt(3);
		jsonText = rs.getString(permissionColumn);
	}

	private void logProgressMessage() {
		// For example, with an interval of 200,000 a message is logged at the 200,000th and
		// 400,000th insert of the current category. The figure shown also includes the totals of
		// earlier categories.
		if (progressLogInterval > 0 && currentInsertCount % progressLogInterval == 0) {
			LOGGER.info("Migration still in-progress. So far {} permissions added into new tables.", (currentInsertCount + totalInsertCount));
		}
	}

	private void insertPermissions(final PreparedStatement ps, final boolean visibility) throws SQLException {
		LOGGER.debug("insertPermissions()");

		// Invalid JSON produces an empty or partially filled map instead of an exception, so one
		// bad row never stops the copy.
		AssignedPermissionMap map = getPermissionCollection(visibility);
		EnumMap<PermissionTypes, AssignedPermissionCollection> permissionMap = map.getPermissions();
		if (permissionMap == null || permissionMap.isEmpty()) {
			return;
		}

		for (PermissionTypes type : permissionMap.keySet()) {
			AssignedPermissionCollection permissions = permissionMap.get(type);
			if (permissions == null || permissions.isEmpty()) {
				continue;
			}

			for (Permission permission : permissions.values()) {
				if (permission == null)
					continue;

				if (visibility) {
					setVisibilityInsertValues(ps, type, permission);
				} else {
					setDesigntimeInsertValues(ps, type, permission);
				}

				ps.addBatch();
				++currentInsertCount;
				logProgressMessage();
			}
		}
	}

	private void setInsertValues(final PreparedStatement ps, final PermissionTypes type, final Permission permission, V920PermissionPrincipal pp)
			throws SQLException {
		// Table field indexes (starts with 1)
		// 1. principal id; 2. typeId; 3. entityId; 4. permission; 5. permitted;
		// 6. instance;
		ps.setLong(1, pp.getId());
		// Type id and entity id are mutually exclusive. A collection row stores its type code with
		// a null entity id, and an entity row stores the reverse.
		if (isCollection()) {
			ps.setInt(2, typeCode);
			ps.setNull(3, java.sql.Types.BIGINT);
		} else {
			ps.setNull(2,   java.sql.Types.INTEGER);
			ps.setLong(3, entityId);
		}

		ps.setInt(4, type.code());
		ps.setBoolean(5, permission.isPermitted());
		ps.setBoolean(6, instance);
	}

	private void setVisibilityInsertValues(final PreparedStatement ps, final PermissionTypes type, final Permission permission)
			throws SQLException {

		V920PermissionPrincipal pp = getPermissionPrincipal(permission);

		// Table field indexes (starts with 1)
		// 1. principal id; 2. typeId; 3. entityId; 4. permission; 5. permitted;
		// 6. instance; 7. name (entity name)
		setInsertValues(ps, type, permission, pp);
		// Column 7 is filled from the principal, not from the entity.
		ps.setString(7, pp.getSubEntityName());
	}

	private void setDesigntimeInsertValues(final PreparedStatement ps, final PermissionTypes type, final Permission permission)
			throws SQLException {

		V920PermissionPrincipal pp = getPermissionPrincipal(permission);

		// Table field indexes (starts with 1)
		// 1. principal id; 2. typeId; 3. entityId; 4. permission; 5. permitted;
		// 6. instance;
		setInsertValues(ps, type, permission, pp);
	}

	/**
	 * This method is used to insert 'Run Time' Permissions.
	 */
	private void copyToRuntimeTable(final Connection conn, final ResultSet rs, final int permissionColumn) throws SQLException {

		LOGGER.info("   Started: Copy '{}' Permissions to New table.", permissionCategory);
		LOGGER.debug("Copying '{}' permissions to 'runtimepermissions' Table.", permissionCategory);
		currentInsertCount = 0;

		String insertSql = getRuntimePermissionInsertSql();
		try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
			while (rs.next()) {
				readRow(rs, permissionColumn);
				insertRuntimePermissions(ps);
			}

			if (currentInsertCount > 0) {
				SQLStatementUtilities.executeBatch(dbLogger, ps);
			}
		}

		LOGGER.info("   Completed: Copy '{}' Permissions to New table.", permissionCategory);
		totalInsertCount += currentInsertCount;
	}

	private void insertRuntimePermissions(final PreparedStatement ps) throws SQLException {
		LOGGER.debug("insertRuntimePermissions()");

		// Runtime permissions are grouped by resource name first, so each insert also carries the
		// resource name in column 7.
		RunTimePermissionCollection rpc = getRunTimePermissions();
		ResourcePermissionCollection resourcePermissions = rpc.getResourcePermissionCollection();
		if (resourcePermissions == null || resourcePermissions.isEmpty()) {
			return;
		}

		for (String resourceName : resourcePermissions.keySet()) {
			AssignedPermissionMap map = resourcePermissions.get(resourceName);
			if (map == null) {
				continue;
			}

			EnumMap<PermissionTypes, AssignedPermissionCollection> permissionMap = map.getPermissions();
			if (permissionMap == null || permissionMap.isEmpty()) {
				continue;
			}

			for (PermissionTypes type : permissionMap.keySet()) {
				AssignedPermissionCollection permissions = permissionMap.get(type);
				if (permissions == null || permissions.isEmpty()) {
					continue;
				}

				for (Permission permission : permissions.values()) {
					if (permission == null)
						continue;

					setRuntimeInsertValues(ps, type, permission, resourceName);

					ps.addBatch();
					++currentInsertCount;
					logProgressMessage();
				}
			}
		}
	}

	private void setRuntimeInsertValues(final PreparedStatement ps, final PermissionTypes type, final Permission permission,
			final String resource) throws SQLException {

		V920PermissionPrincipal pp = getPermissionPrincipal(permission);

		// Table field indexes (starts with 1)
		// 1. principal id; 2. typeId; 3. entityId; 4. permission; 5. permitted;
		// 6. instance; 7. name (ResourceName)
		setInsertValues(ps, type, permission, pp);
		// Column 7 holds the resource name for runtime rows.
		ps.setString(7, resource);
	}

	/**
	 * Creates Permission Collection object using the PermissionJSON text.
	 */
	private AssignedPermissionMap getPermissionCollection(final boolean visibility) {
		LOGGER.debug("createPermissionCollection()");

		AssignedPermissionMap permissionCollection;
		PermissionTypes[] permissionTypes;

		if (visibility) {
			permissionCollection = new VisibilityPermissionCollection();
			permissionTypes = PermissionTypes.VISIBILITY_PERMISSIONS;

		} else {
			permissionCollection = new DesignTimePermissionCollection();
			permissionTypes = PermissionTypes.DESIGNTIME_PERMISSIONS;
		}

		try {
			// Any exception ends parsing for this row, but permissions added before it are kept
			// and returned.
			JSONObject jsonObject = JSONUtilities.stringToJSON(jsonText);
			if (jsonObject == null) {
				return permissionCollection;
			}

			for (PermissionTypes permissionType : permissionTypes) {
				// JSON arrays are looked up by the permission type's enum name. Only the types
				// listed for this category are read.
				JSONArray jsonPermissions = jsonObject.optJSONArray(permissionType.name());
				if (jsonPermissions == null || jsonPermissions.length() < 1) {
					continue;
				}

				for (int i = 0; i < jsonPermissions.length(); ++i) {
					JSONObject jsonPermission = jsonPermissions.getJSONObject(i);
					Permission permission = getPermission(jsonPermission);
					if (permission != null) {
						permissionCollection.addPermission(permissionType, permission);
					}
				}
			}

		} catch (final Throwable e) {
			// Collection and entity rows are logged with different wording. The row is skipped
			// either way.
			if (isCollection()) {
				SECURITY_LOGGER.warn("Migration: Ignored Invalid {} Permission Configuration for {} collection.", permissionCategory, entityName);
			} else {
				SECURITY_LOGGER.warn("Migration: Invalid {} Permission Configuration for {} ", permissionCategory, entityName);
			}

			LOGGER.error("Failed to parse {} Permission JSON text for {}", permissionCategory, entityName, e);
		}

		return permissionCollection;
	}

	/**
	 * Creates 'Run Time' Permission Collection from the PermissionJSON text
	 */
	private RunTimePermissionCollection getRunTimePermissions() {
		LOGGER.debug("getRunTimePermissions()");

		RunTimePermissionCollection permissions = new RunTimePermissionCollection();

		try {
			JSONObject jsonObject = JSONUtilities.stringToJSON(jsonText);
			if (jsonObject == null) {
				return permissions;
			}

			JSONArray jsonPermissions = jsonObject.optJSONArray("permissions");
			if (jsonPermissions == null || jsonPermissions.length() < 1) {
				return permissions;
			}

			for (int i = 0; i < jsonPermissions.length(); ++i) {
				JSONObject jsonPermission = jsonPermissions.getJSONObject(i);
				if (jsonPermission == null)
					continue;

				// getString throws when "resourceName" is missing. That exception is caught below
				// and ends parsing for the rest of this row's JSON.
				String resourceName = jsonPermission.getString("resourceName");
				if (StringUtilities.isBlank(resourceName))
					continue;

				for (PermissionTypes permissionType : PermissionTypes.RUNTIME_PERMISSIONS) {
					JSONArray jsonResourcePermissions = jsonPermission.optJSONArray(permissionType.name());
					if (jsonResourcePermissions == null || jsonResourcePermissions.length() < 1) {
						continue;
					}

					for (int j = 0; j < jsonResourcePermissions.length(); ++j) {
						JSONObject jsonResourcePermission = jsonResourcePermissions.getJSONObject(j);
						Permission permission = getPermission(jsonResourcePermission);
						if (permission != null) {
							permissions.addPermission(permissionType, resourceName, permission);
						}
					}
				}
			}

		} catch (final Throwable e) {
			if (isCollection()) {
				SECURITY_LOGGER.warn("Migration: Ignored Invalid {} Permission Configuration for {} collection.", permissionCategory, entityName);
			} else {
				SECURITY_LOGGER.warn("Migration: Invalid {} Permission Configuration for {} ", permissionCategory, entityName);
			}

			LOGGER.error("Failed to parse RunTime Permission JSON text for {} ", entityName, e);
		}

		return permissions;
	}

	private Permission getPermission(final JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		// The principal name is read from "name", falling back to "principalName"
		String principalName = jsonObject.optString("name");
		if (StringUtilities.isBlank(principalName)) {
			principalName = jsonObject.optString("principalName");
		}

		if (StringUtilities.isBlank(principalName)) {
			return null;
		}

		BrilabexRelationshipTypes principalType = null;
		if (jsonObject.has("type")) {
			// valueOf throws for an unknown type name. The caller's catch then stops parsing this
			// row's remaining permissions.
			principalType = BrilabexRelationshipTypes.valueOf(jsonObject.getString("type"));
		}

		if (principalType == null) {
			return null;
		}

		// Permissions that name a principal not loaded by readPrincipals are dropped with a
		// security warning.
		V920PermissionPrincipal principal = getPermissionPrincipal(principalName, principalType);
		if (principal == null) {
			logInvalidPrincipalMessage(principalName, principalType);
			return null;
		}

		// A permission with no "isPermitted" flag is treated as permitted.
		boolean isPermitted = jsonObject.optBoolean("isPermitted", true);

		EntityReference reference = new EntityReference(principalName, principalType);
		return new Permission(reference, isPermitted);
	}

	private void logInvalidPrincipalMessage(String principalName, BrilabexRelationshipTypes type) {
		// Get full entity name with type - Entity#Type
		String fullEntityName;
		if (isCollection()) {
			fullEntityName = entityName;
		} else {
			// For entity rows the name is logged as the entity name, "#", and the name of its
			// type.
			fullEntityName = entityName + "#" + BrilabexRelationshipTypes.fromCode((short) typeCode).name();
		}

		SECURITY_LOGGER.warn("Migration: Permission principal '{}:{}' does not exist. Ignoring this permission for {}", principalName, type, fullEntityName);
	}
}
