/*
 * Serves where-used requests by delegating to the shared EntityDependencyManager instance and
 * formatting its answer through EntityRelationshipReport. Both initialization and lookup check the
 * referenced-by setting on every call. When that setting is off, lookups still return a report,
 * built from an empty set and carrying an explanatory message. Clearing is not gated, so
 * relationships can be removed even while the feature is off.
 */
package com.brilabex.system.subsystems.relationships.entity.provider;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.relationships.entity.EntityRelationshipConfiguration;
import com.brilabex.system.subsystems.relationships.entity.manager.EntityDependencyManager;
import com.brilabex.system.subsystems.relationships.entity.manager.IEntityRelationshipManager;
import com.brilabex.system.subsystems.relationships.entity.manager.data.IEntityRelationship;
import com.brilabex.system.subsystems.relationships.entity.report.EntityRelationshipReport;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Handles where used information in-memory.
 */
public class InMemoryEntityRelationshipProvider implements IEntityRelationshipProvider
{
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(InMemoryEntityRelationshipProvider.class);
    private final IEntityRelationshipManager manager;

    public InMemoryEntityRelationshipProvider()
    {
        // Every provider instance works against the same manager singleton, so relationships
        // initialized through one instance are visible through any other.
        this.manager = EntityDependencyManager.getInstance();
    }

    @Override
    public void initializeRelationshipsForEntity(final RootEntity entity)
    {
        // Checked on each call rather than cached, so toggling the configuration affects the next
        // entity initialized.
        if (EntityRelationshipConfiguration.isReferencedByEnabled())
        {
            manager.initializeRelationshipsForEntity(entity);
        }
    }

    @Override
    public JSONObject getWhereUsed(final EntityReference entity, final JSONObject query, final String characteristicType, final String characteristicName) throws Exception {
        // Starts empty so that a disabled feature still yields a well-formed report with zero
        // rows.
        Set<IEntityRelationship> relationships = Collections.emptySet();
        String message = "";

        if (EntityRelationshipConfiguration.isReferencedByEnabled()) {
            // Lookup goes through getUsedBy, so report rows come from the used-by relationships
            // the manager returns.
            relationships = manager.getUsedBy(entity);
        } else {
            message = "Referenced By is disabled. Enable in the Relationship Subsystem.";
            logger.warn("Referenced By is disabled. Enable in the Relationship Subsystem.");
        }
        // The message is empty when the feature is enabled; the report builder replaces any null
        // argument with its own default.
        EntityRelationshipReport report = new EntityRelationshipReport.Builder(relationships)
                .query(query)
                .characteristicType(characteristicType)
                .characteristicName(characteristicName)
                .message(message)
                .build();
        return report.getReport();
    }

    @Override
    public void clearRelationshipsForEntity(final RootEntity entity)
    {
        // Runs regardless of the referenced-by setting.
        manager.clearRelationshipsForEntity(entity);
    }
}
