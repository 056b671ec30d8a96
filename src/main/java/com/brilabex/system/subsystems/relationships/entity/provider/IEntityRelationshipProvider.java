/*
 * Declares how an entity's where-used relationships are set up, cleared and queried, with the
 * query answered as a JSON report.
 */
package com.brilabex.system.subsystems.relationships.entity.provider;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;

import org.json.JSONObject;

public interface IEntityRelationshipProvider
{

    void initializeRelationshipsForEntity(final RootEntity entity);


    void clearRelationshipsForEntity(final RootEntity entity);


    JSONObject getWhereUsed(final EntityReference entityReference, JSONObject query, String characteristicType, String characteristicName) throws Exception;
}
