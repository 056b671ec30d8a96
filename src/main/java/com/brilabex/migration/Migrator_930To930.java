package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.NamedObject;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Works in two phases. doMigration only records the names of imported Things. The post migration
 * then looks each one up and rewrites persistent GUID properties that still report their default
 * value.
 */
public final class Migrator_930To930 extends MigratorBase {

    private final Version _fromVersion = new Version(9, 3, 0);
    private final Version _toVersion = new Version(9, 3, 0);

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Migrator_930To930.class);
    
    // list of Thing names that were imported (so we can iterate through them after the import is done to migrate GUID property defaults)
    private List<String> importedThingNames = new ArrayList<String>();

    Migrator_930To930() {
    }

    @Override
    public Version getFromVersion() {
        return _fromVersion;
    }

    @Override
    public Version getToVersion() {
        return _toVersion;
    }
    
    /**
     * Always true, so this migrator asks for the post migration step that consumes the names
     * recorded by doMigration.
     */
    @Override
    boolean getShouldPostMigrate()
    {
        return true;
    }
    
    /**
     * Records the names of the imported Things so they can be processed in the post migration
     */
    private void recordImportedThingNames(ImportedEntityCollection importedEntityCollection) throws Exception {
        RootEntityCollection things = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        if(things == null) {
            return;
        }
        // Names accumulate across doMigration calls until the post migration clears the list. A
        // Thing imported twice is listed twice.
        importedThingNames.addAll((Collection) things.values().stream().map(NamedObject::getName).collect(Collectors.toList()));
    }
    
    /**
     * For every imported Thing, re-sets the persistent GUID properties that still hold their default value
     * when the initialized value is neither the defined default nor the nil UUID.
     */
    private void setPersistentGuidDefaultValues() throws Exception {
        // the nil UUID (all bits zero)
        String nilUuid = new UUID(0, 0).toString();

        final ThingManager thingManager = ThingManager.getInstance();
        for (String thingName : importedThingNames) {
            // The Thing is fetched by name after the import, so the values changed below are those
            // of the Thing held by ThingManager.
            final Thing thing = thingManager.getEntityDirect(thingName);
            if (thing == null) {
                // the Thing is not available (anymore)
                continue;
            }

            Map<String, IPrimitiveType> initialValues = null;
            // Keeps a failed read from being repeated and logged again for every further GUID
            // property of the same Thing.
            boolean attemptedInitialValueRead = false;
            for (ThingProperty property : thing.getProperties().values()) {
                final PropertyDefinition propertyDef = property.getPropertyDefinition();
                // Only persistent GUID properties still at their default qualify. A Thing with
                // none of them never has its initial values read.
                if (propertyDef.getBaseType() != BaseTypes.GUID || !propertyDef.isPersistent() || !property.isDefaultValue()) {
                    continue;
                }

                // if the initial values were not retrieved, then try to retrieve them (only once per Thing)
                try {
                    if (initialValues == null && !attemptedInitialValueRead) {
                        attemptedInitialValueRead = true;
                        // If this throws, initialValues stays null, and the flag skips every
                        // remaining property of this Thing.
                        initialValues = ThingUtilities.getInitializedProperties(thing);
                    }
                } catch (Exception exc) {
                    // log as a warning and continue
                    _logger.warn("Unable to read initial values to migrate GUID default value for thing {}: {}", thingName, exc.getMessage(), exc);
                }
                
                // skip properties without an initialized value
                if (initialValues == null || !initialValues.containsKey(propertyDef.getName())) {
                    // This also covers a failed or empty read: the property is left unchanged.
                    continue;
                }
                
                // the initialized value of the property
                String initialValue = ((GUIDPrimitive)initialValues.get(propertyDef.getName())).getValue();

                // if it differs from the defined default and is not the nil UUID, re-set the value on this Thing
                IPrimitiveType definedDefault = (propertyDef.hasDefaultValue() ? propertyDef.getDefaultValue() : BaseTypes.GetDefault(propertyDef.getBaseType()));
                // A value equal to the defined default (or the base type default when none is
                // defined) is skipped, and so is the nil UUID. Any other GUID is written back.
                if (!definedDefault.getValue().equals(initialValue) && !nilUuid.equals(initialValue)) {
                    // The value is written with the current time and GOOD quality.
                    thing.rawSetPropertyVTQ(
                        thing.internalGetProperty(propertyDef.getName()),
                        new VTQ(new GUIDPrimitive(initialValue), new DateTime(), QualityStatus.GOOD),
                        true, true);
                }
            }
        }
        
        // all names are processed, so make sure they are not used again
        importedThingNames.clear();
    }
    
    @Override
    void doPostMigration() throws Exception {
        // Processes the names recorded by every doMigration call on this instance, then clears
        // them.
        setPersistentGuidDefaultValues();
    }
    
    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {
        // A null collection records nothing, so the post migration has nothing to process.
        if (importedEntityCollection == null) {
            return;
        }
        
        // gather the names of the imported Things (they are processed in the post migration)
        recordImportedThingNames(importedEntityCollection);
    }
}
