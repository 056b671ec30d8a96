package com.brilabex.persistence.migration;

import java.sql.Connection;
import java.util.function.Consumer;

/**
 * Migrator task wrapping a Java method that runs against a connection
 *
 */
public class JavaTask implements IMigratorTask<Consumer<Connection>> {
	
	private String name;
	private Consumer<Connection> method;
	
	/**
	 * The name is for tracking only; execution uses the consumer alone. Neither argument is
	 * checked for null.
	 */
	public JavaTask(String name, Consumer<Connection> method) {
		this.name = name;
		this.method = method;
	}

	@Override
	public String getTaskName() {
		return name;
	}

	@Override
	public Consumer<Connection> get() {
		return method;
	}
}
