/*
 * Concurrent String-to-Node map; as a ConcurrentHashMap it rejects null keys and values.
 */
package com.brilabex.persistence.neo4j.factories.data;

import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.graphdb.Node;

public class NamedNodeCollection extends ConcurrentHashMap<String, Node> {

	public NamedNodeCollection() {
		super();
	}
}
