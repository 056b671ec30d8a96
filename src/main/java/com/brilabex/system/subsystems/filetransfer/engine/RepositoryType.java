/*
 * Selects whether a connection check uses the source or target repository shape; toString returns
 * "Source" or "Target".
 */
package com.brilabex.system.subsystems.filetransfer.engine;

public enum RepositoryType {
	SOURCE("Source"),
	TARGET("Target");

	private String name;

	RepositoryType(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

}
