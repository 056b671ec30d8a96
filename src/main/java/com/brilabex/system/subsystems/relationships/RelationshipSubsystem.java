/*
 * Exposes the relationship subsystem as a singleton that owns an entity relationship provider and
 * passes per-entity initialize and clear calls on to it. The static helpers first check that a
 * singleton instance exists, and they log provider failures instead of rethrowing them, so callers
 * are not interrupted. Starting the subsystem registers one usage counter, and resetting its
 * performance metrics brings that counter back to zero.
 */
package com.brilabex.system.subsystems.relationships;

import com.codahale.metrics.Counter;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.relationships.entity.provider.IEntityRelationshipProvider;
import com.brilabex.system.subsystems.relationships.entity.provider.InMemoryEntityRelationshipProvider;

import org.slf4j.Logger;

/**
 * Declares the configuration table that is later read by its name and field key. Its one boolean
 * field, referencedByEnabled, defaults to false, so the feature stays off until someone enables
 * it.
 */
@BrilabexConfigurationTableDefinitions(
    tables = {
        @BrilabexConfigurationTableDefinition(
            name = "Entity Relationship Configuration",
            description = "Entity Relationship Configurations",

            dataShape = @BrilabexDataShapeDefinition(
                fields = {
                    @BrilabexFieldDefinition(
                        name = "referencedByEnabled",
                        description = "Enables Referenced By",
                        baseType = "BOOLEAN",
                        aspects = {
                            "defaultValue:false",
                            "friendlyName:Enable Referenced By"
                        },
                        ordinal = 0
                    )
                })
        )
    }
)
public class RelationshipSubsystem extends Subsystem {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(RelationshipSubsystem.class);
    private static final SubsystemSingleton<RelationshipSubsystem> singleton = new SubsystemSingleton<>(RelationshipSubsystem.class);
    private IEntityRelationshipProvider entityRelationshipProvider;
    private static final String RELATIONSHIP_SUBSYSTEM_LOG_MESSAGE = "Relationship subsystem is not available.";

    public RelationshipSubsystem() {
        // Each instance starts with an in-memory provider. The field is assigned only here, so the
        // provider stays fixed for the lifetime of the instance.
        this.entityRelationshipProvider = new InMemoryEntityRelationshipProvider();
    }

    public static RelationshipSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }

    public IEntityRelationshipProvider getEntityRelationshipProvider() {
        return this.entityRelationshipProvider;
    }

    // Does nothing when no singleton instance exists. Any exception from the provider is logged
    // together with the entity and then swallowed; clearRelationshipsForEntity below follows the
    // same pattern.
    public static void initializeRelationshipsForEntity(RootEntity entity) {
        if (isSubsystemAvailable()) {
            try {
                getSubsystemInstance().getEntityRelationshipProvider().initializeRelationshipsForEntity(entity);
            } catch (Exception e) {
                logger.error("Unable to initialize relationships for {}.", entity, e);
            }
        }
    }

    public static void clearRelationshipsForEntity(RootEntity entity) {
        if (isSubsystemAvailable()) {
            try {
                getSubsystemInstance().getEntityRelationshipProvider().clearRelationshipsForEntity(entity);
            } catch (Exception e) {
                logger.error("Unable to clear relationships for {}.", entity, e);
            }
        }
    }

    // True only when the singleton holder yields an instance. Both static helpers above check this
    // before they touch the provider.
    public static boolean isSubsystemAvailable() {
        return getSubsystemInstance() != null;
    }

    @Override
    public void initializeSubsystem() {
        this.registerMetrics();
    }

    private void registerMetrics() {
        MetricsStateManager.addOrGetCounter(MetricInfo.WHERE_USED_API_COUNT);
    }

    @Override
    public void resetSubsystemPerformanceMetrics() {
        // Only the one counter registered in initializeSubsystem is reset here.
        this.resetCounter(MetricInfo.WHERE_USED_API_COUNT.getRegisteredName());
    }

    // Zeroes the named counter by decrementing it by its current count. For example, a count of 7
    // gets dec(7) and ends at 0. Looking the counter up through the registry creates it if it is
    // not registered yet.
    private void resetCounter(String name) {
        Counter counter = MetricsStateManager.getInstance().getRegistry().counter(name);
        counter.dec(counter.getCount());
    }
}
