/*
 * Checks the Thing, ThingTemplate and ThingShape model tables for entities whose stored thingShape
 * text contains one of three reporting property names. Each table gets its own task, and each task
 * runs one LIKE query. Every matching entity name is logged as an error, and nothing is changed.
 * Any failure is logged and rethrown as a BrilabexRuntimeException, stopping the task.
 */
package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.SQLStatementUtilities;
import com.brilabex.persistence.migration.BaseJavaMigrator;
import com.brilabex.persistence.migration.IMigratorTask;
import com.brilabex.persistence.migration.JavaTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class BaseReportingMigrator extends BaseJavaMigrator {

	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(BaseReportingMigrator.class);

	/**
	 * Searched case-insensitively. Each name is lowercased and wrapped in quotes and wildcards, so
	 * isReporting becomes %"isreporting"%.
	 */
	static List<String> reportingPropList = Arrays.asList("isReporting", 
														  "reportingLastChange", 
														  "reportingLastEvaluation");
	
	/**
	 * Maps each checked entity type to the model table it is stored in.
	 */
	public enum ReportingMigratorType
	{
		Thing ("thing_model"),
		ThingTemplate ("thingtemplate_model"),
		ThingShape ("thingshape_model");

		String tableName;
		ReportingMigratorType (String tableName){
			this.tableName = tableName;
		}
		public String getTableName()
		{
			return tableName;
		}

	}
	
	@Override
	public String getMigratorName() {
		return "Validate reporting properties";
	}
	
	@Override
	public Collection<? extends IMigratorTask<Consumer<Connection>>> prepareMigration(Connection conn) {
		
		List<JavaTask> tasks = new ArrayList<>();
		tasks.add(new JavaTask("Validate reporting properties on RemoteThings", this::validateRemoteThings));		
		tasks.add(new JavaTask("Validate reporting properties on ThingTemplates", this::validateThingTemplates));		
		tasks.add(new JavaTask("Validate reporting properties on ThingShapes", this::validateThingShapes));
		
		return tasks;
	}

	private void validateRemoteThings(Connection conn) {
		query (ReportingMigratorType.Thing, conn);
	}
	
	private void validateThingTemplates(Connection conn) {
		query (ReportingMigratorType.ThingTemplate, conn);
	}
	
	private void validateThingShapes(Connection conn) {
		query (ReportingMigratorType.ThingShape, conn);
	}
	
	/**
	 * Query tries to get the names of all entities with the presence of
	 * system keys, this does not validate the property values.
	 */
	void query (ReportingMigratorType type, Connection conn)
	{
		LOG.info("Verifying duplication of reporting properties for {} entities", type.name());
		// The table name comes only from the enum constants, while the property patterns are bound
		// as parameters.
		String sql = "SELECT \"name\" FROM " + this.getTableName(type) + " WHERE ";

		try (PreparedStatement st = conn.prepareStatement(getQuery(sql))) {
			// JDBC parameters are 1-based, and getQuery emits exactly one placeholder per list
			// entry, in the same order.
			int idx = 1;
			for(String prop : reportingPropList)
			{
				st.setString(idx, "%\"" + prop.toLowerCase() + "\"%");
				idx++;
			}

			ResultSet results = SQLStatementUtilities.executeQuery(dbLogger, st);
			// Each row is the name of one conflicting entity, and each is logged as its own error.
			while (results.next()) {
				LOG.error("{}: {}, has a property which conflicts with one of the following system properties: {}. Please refer to the BrilaBex Platform 8.4 documentation on how to resolve this problem.", type.name(), results.getString(1), String.join(",", reportingPropList));
			}
		} catch (Exception e) {
			LOG.error("Error running BaseReportingMigrator for {}: {}", type.name(), e.getMessage());
			throw new BrilabexRuntimeException(e);
		}

	}

	private static String getQuery(String sql)
	{
		String querySuffix = "lower(\"thingShape\") LIKE ? ";

		StringBuilder builder = new StringBuilder();
		builder.append(sql);
		int i = 1;
		// The loop runs size minus one times, each time appending a clause followed by OR. With
		// three names it adds two "LIKE ? OR" clauses, and the final clause then completes the
		// WHERE with three placeholders.
		while (i < reportingPropList.size())
		{
			builder.append("lower(\"thingShape\") LIKE ? ");
			builder.append("OR ");
			i++;
		}

		builder.append("lower(\"thingShape\") LIKE ? ");

		return builder.toString();
	}

	public String getTableName(ReportingMigratorType type)
	{
		return type.getTableName();
	}
}
