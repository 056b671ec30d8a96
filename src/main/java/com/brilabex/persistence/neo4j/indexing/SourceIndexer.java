/*
 * Defines two Neo4j relationship types, Source and Name, as an enum.
 */
package com.brilabex.persistence.neo4j.indexing;

import org.neo4j.graphdb.RelationshipType;

public class SourceIndexer
{

    public static enum BrilabexSourceIndexTypes implements RelationshipType
    {
        Source, Name
    }

}
