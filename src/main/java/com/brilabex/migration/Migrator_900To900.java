/*
 * Migrates imported subsystems for version 9.0.0, and both the from and to versions are 9.0.0.
 * doMigration ignores a null collection and otherwise passes it to migrateSubsystems, which takes
 * the Subsystems relationship collection and visits every key. Each entry whose stored class name
 * is non-blank and differs from its runtime class is rebuilt through SubsystemUtilities and stored
 * back under the same key. Every entry, rebuilt or not, then has migrateHomeMashup(false) called
 * on it.
 */
package com.brilabex.migration;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.SubsystemUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.Subsystem;

import org.slf4j.Logger;

public final class Migrator_900To900 extends MigratorBase {

    private final Version _fromVersion = new Version(9, 0, 0);
    private final Version _toVersion = new Version(9, 0, 0);

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Migrator_900To900.class.getName());

    Migrator_900To900()
    {
    }

    public Version getFromVersion()
    {
        return _fromVersion;
    }

    public Version getToVersion()
    {
        return _toVersion;
    }

    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception
    {
        if (importedEntityCollection == null)
        {
            return;
        }

        // migrate subsystems
        migrateSubsystems(importedEntityCollection);
    }

    
    private void migrateSubsystems(ImportedEntityCollection importedEntityCollection)  throws Exception
    {        
        // An import without subsystems has nothing to migrate. Every entry found is cast to
        // Subsystem, so any other entity type here throws ClassCastException.
        RootEntityCollection subsystemsRootEntityCollection = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Subsystems);
            
        if (subsystemsRootEntityCollection == null)
        {
            return;
        }
        
         for(String key : subsystemsRootEntityCollection.keySet())
         {
             RootEntity entity = subsystemsRootEntityCollection.get(key);
             
             // If a className is set and differs from the class of the imported entity,
             // recreate the subsystem instance from it
            if(StringUtilities.isNotBlank(((Subsystem)entity).getClassName()) && 
                    !entity.getClass().getName().equals(((Subsystem)entity).getClassName()))
            {
                entity = SubsystemUtilities.createSubsystemInstance((Subsystem)entity);
                // Replace the imported entity with the recreated instance
                subsystemsRootEntityCollection.put(key, entity);
            }
             // The debug line shows the entity after any replacement, which is the instance that
             // migrateHomeMashup runs on next.
             _logger.debug("subsytem entity: {}", entity);
            ((Subsystem)entity).migrateHomeMashup(false);
         }
         
        _logger.debug("Completed migrating subsystems into version 9.0.0");
    }
}
