package com.brilabex.system.subsystems.relationships.entity;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;

import org.slf4j.Logger;

public class EntityRelationshipConfiguration {
    public static final String ENTITY_RELATIONSHIP_CONFIG = "Entity Relationship Configuration";
    public static final String REFERENCED_BY_ENABLED = "referencedByEnabled";
    public static final boolean REFERENCED_BY_ENABLED_DEFAULT = false;
    public static final String REFERENCED_BY_IS_DISABLED_MSG = "Referenced By is disabled. Enable in the Relationship Subsystem.";

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityRelationshipConfiguration.class);

    /**
     * Indicates whether Referenced By is enabled in the Relationship Subsystem
     *
     * @return true if enabled, false if disabled or the setting cannot be read
     */
    public static boolean isReferencedByEnabled() {
        // Any failure, including a null subsystem instance, reads as false, which matches the
        // table default.
        try {
            return RelationshipSubsystem.getSubsystemInstance().getBooleanConfigurationSetting(ENTITY_RELATIONSHIP_CONFIG, REFERENCED_BY_ENABLED);
        } catch (Exception e) {
            return false;
        }
    }
}
