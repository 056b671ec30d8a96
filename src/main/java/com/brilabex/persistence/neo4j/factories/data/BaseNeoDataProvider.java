/*
 * Base for Neo4j data providers: it shares one graph service reference across all subclasses and
 * offers node helpers, and its three entry operations throw NotImplementedException unless a
 * subclass overrides them.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.PersistableEntity;
import com.brilabex.persistence.provider.IDataProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;

import java.io.Serializable;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;

public abstract class BaseNeoDataProvider<T extends PersistableEntity<I>, I extends Serializable> implements IDataProvider<T,I> {
	/**
	 * The field is static, so the first provider constructed sets it and every instance of every
	 * subclass then reuses it without refreshing it.
	 */
	protected static GraphDatabaseService neo = null;

	public BaseNeoDataProvider() {
		if(neo == null)
			neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
	}

	/**
	 * The data source name is ignored; this behaves exactly like the no-argument constructor.
	 */
	public BaseNeoDataProvider(String dataSourceName) throws DataAccessException {
		if(neo == null)
			neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
	}

	public GraphDatabaseService getDatabaseReference() {
		return neo;
	}
	public void deleteNode(Node node){
		if (node != null) {
			node.delete();
		}
	}
	public void writeTypeToNeo(Node node, BrilabexRelationshipTypes type){
		// Stores the type's code rather than its name; the node must not be null.
		node.setProperty("type", type.code());
	}
	@Override
	public T getEntryById(I id, ExecutionContext context) throws Exception {
		throw new NotImplementedException();
	}
	@Override
	public I addEntry(T entity, ExecutionContext context) throws Exception {
		throw new NotImplementedException();
	}
	@Override
	public void deleteEntry(T entity, ExecutionContext context) throws Exception {
		throw new NotImplementedException();
	}
}
