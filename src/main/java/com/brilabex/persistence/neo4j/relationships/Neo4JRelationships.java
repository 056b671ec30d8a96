/*
 * Maps each top-level entity collection type to a Neo4j relationship type of the same name, built
 * once when the class loads.
 */
package com.brilabex.persistence.neo4j.relationships;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.HashMap;

import org.neo4j.graphdb.DynamicRelationshipType;
import org.neo4j.graphdb.RelationshipType;

public final class Neo4JRelationships
{
    private Neo4JRelationships() { }

    /**
     * Keyed by enum name; types that are not top-level entity collections get no entry.
     */
    private static HashMap<String, RelationshipType> ENTITY_RELATIONSHIP_TYPES = new HashMap<String, RelationshipType>();
    static
    {
        for (BrilabexRelationshipTypes type : BrilabexRelationshipTypes.values())
        {
            if (type.isTopLevelEntityCollection())
            {
                ENTITY_RELATIONSHIP_TYPES.put(type.name(), DynamicRelationshipType.withName(type.name()));
            }
        }
    }

    /**
     * Returns null for any type left out of the map by the static block.
     */
    public static RelationshipType getEntityRelationshipType(BrilabexRelationshipTypes type)
    {
        return ENTITY_RELATIONSHIP_TYPES.get(type.name());
    }
}
