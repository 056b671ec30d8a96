/*
 * Reapplies two changes to content that is already at 6.5.0. In the imported PlatformSubsystem
 * configuration, a dataPersistenceProvider of NeoPersistenceProvider is replaced with
 * BrilabexPersistenceProvider. Then each imported user is asked to migrate its password. A null
 * import is ignored, and each pass returns early when its category is missing.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;

public final class Migrator_650To650 extends MigratorBase
{
    private final Version _fromVersion = new Version(6,5,0);
    private final Version _toVersion = new Version(6,5,0);

    Migrator_650To650() {}

    @Override
    public Version getFromVersion()
    {
        return _fromVersion;
    }
    @Override
    public Version getToVersion()
    {
        return _toVersion;
    }

    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception 
    {
        if(importedEntityCollection == null)
        {
            return;
        }
        
        
        // The subsystem pass runs before the password pass, and the two read different categories.
        migratePlatformSubsystem(importedEntityCollection);
        migrateUserPasswords(importedEntityCollection);
    }
    /**
     * Replaces a NeoPersistenceProvider data persistence provider in the imported PlatformSubsystem
     * configuration with BrilabexPersistenceProvider.
     * @param importedEntityCollection
     * @throws Exception
     */
    private void migratePlatformSubsystem(final ImportedEntityCollection importedEntityCollection) throws Exception
    {
        final RootEntityCollection subsystemRootEntityCollection = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Subsystems);
        if( subsystemRootEntityCollection == null)
        {
            return;
        }
        
        for(RootEntity subsystemRootEntity : subsystemRootEntityCollection.values())
        {
            // Matching is by exact name, and the loop does not stop at the first match.
            if(subsystemRootEntity.getName().equals("PlatformSubsystem"))
            {
                /* Inside the configuration data, search PlatformInformation/dataPersistenceProvider
                 * for the value NeoPersistenceProvider, if it is NeoPersistenceProvider, set it to BrilabexPersistenceProvider.
                 */
                String dataPersistenceProvider = (String)subsystemRootEntity.getConfigurationData().getValue("PlatformInformation", "dataPersistenceProvider");
                // Calling equals on the literal lets a missing or null value fall through without
                // error; any other value, including BrilabexPersistenceProvider, is left as it is.
                if("NeoPersistenceProvider".equals(dataPersistenceProvider))
                {
                    // Only this one field under PlatformInformation is rewritten; the rest of the
                    // configuration data keeps its imported values.
                    subsystemRootEntity.getConfigurationData().setValue("PlatformInformation", "dataPersistenceProvider", "BrilabexPersistenceProvider");
                }
            }
        }
        
    }
    
    /**
     * Migrates the passwords of the imported users.
     * @param importedEntityCollection
     * @throws Exception
     */
    private void migrateUserPasswords(ImportedEntityCollection importedEntityCollection) throws Exception 
    {
        final RootEntityCollection userRootEntityCollection = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
        if(userRootEntityCollection == null)
        {
            return;
        }
        
        for(RootEntity userRootEntity : userRootEntityCollection.values())
        {
            // Each entry is cast to User without a type check, so the Users category is expected
            // to contain only User entities.
            User user = (User) userRootEntity;
            user.migratePassword(false);
        }
    }

}
