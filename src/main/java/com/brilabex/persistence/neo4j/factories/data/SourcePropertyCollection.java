/*
 * Concurrent map from string keys to NamedNodeCollection values; it adds no members of its own.
 */
package com.brilabex.persistence.neo4j.factories.data;

import java.util.concurrent.ConcurrentHashMap;

public class SourcePropertyCollection extends ConcurrentHashMap<String, NamedNodeCollection> {

}
