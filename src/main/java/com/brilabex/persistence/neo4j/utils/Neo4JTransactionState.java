/*
 * Wraps one Neo4j transaction behind ITransactionState. start opens it, success or failure marks
 * its outcome and records that in a flag, and commit finishes it and drops the reference. Calls go
 * in that order; before start or after commit, the marking calls change only the flag.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.persistence.ITransactionState;
import com.brilabex.system.GraphDatabaseServiceManager;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;

public class Neo4JTransactionState implements ITransactionState 
{
	private GraphDatabaseService neo = null;
	private Transaction tx = null;
	private boolean _success = false;
	
	public Neo4JTransactionState()
	{
		neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
	}
	
	@Override
	public void start() throws Exception 
	{
		tx = neo.beginTx();
	}

	@Override
	public void success() throws Exception 
	{
		if (tx != null)
		{
			tx.success();
		}
		_success = true;
	}

	@Override
	public void failure() throws Exception 
	{
		if (tx != null)
		{
			tx.failure();
		}
		_success = false;
	}

	@Override
	public void commit() throws Exception 
	{
		if (tx != null)
		{
			tx.finish();
		}
		// Cleared so that later success, failure or commit calls no longer touch the finished
		// transaction until start runs again.
		tx = null;
	}

	@Override
	public Object getSessionObject() throws Exception 
	{
		return neo;
	}

	@Override
	public Object getTransactionObject() throws Exception 
	{
		return tx;
	}

	@Override
	public boolean isSuccess() 
	{
		return _success;
	}
	
	@Override
    public boolean isFailure() 
    {
        // Just the negation of the flag, so it reports true before success or failure has been
        // called.
        return !_success;
    }

}
