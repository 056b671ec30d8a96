/*
 * Pairs a task name with a JDBC Statement whose batch is run by executeBatch, so statements must
 * be added with addBatch before the task executes.
 */
package com.brilabex.persistence.migration;

import java.sql.Statement;

/**
 * Statement batch encapsulating a set of SQL statements
 *
 */
public class SQLTask implements IMigratorTask<Statement> {

	private String name;
	private Statement statementBatch;
	
	public SQLTask(String name, Statement statement) {
		this.name = name;
		this.statementBatch = statement;
	}
	
	@Override
	public String getTaskName() {
		return name;
	}

	@Override
	public Statement get() {
		return statementBatch;
	}

}
