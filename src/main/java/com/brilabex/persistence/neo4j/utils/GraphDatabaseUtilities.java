/*
 * Static helpers over the shared graph database service: one starts a backup in a named mode, the
 * other follows a relationship out of the root node.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.GraphDatabaseServiceManager.DatabaseBackupEnum;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

public final class GraphDatabaseUtilities
{
	private GraphDatabaseUtilities() { }

	public static void backup(String mode) throws Exception
	{
	    GraphDatabaseServiceManager manager = GraphDatabaseServiceManager.getInstance();
	    // With no manager instance the call does nothing.
	    if (manager != null)
	    {
	        // valueOf throws for a mode name that is not a DatabaseBackupEnum constant.
	        DatabaseBackupEnum backupMode = DatabaseBackupEnum.valueOf(mode);
	    	manager.backup(backupMode);
	    }
	}

	public static Node getRootNodeForRelationship(RelationshipType relationship)
	{
		// getSingleRelationship throws if more than one such outgoing relationship exists; with
		// none it gives null, so this method returns null.
		Relationship rel = GraphDatabaseServiceManager.getInstance().getRootNode().getSingleRelationship(relationship, Direction.OUTGOING);
		if (rel != null)
		{
			return rel.getEndNode();
		}
		return null;
	}
}
