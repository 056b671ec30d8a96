/*
 * Moves imported content from 4.2.0 to 5.0.0 in four passes: it removes the XmppSubsystemAdmin
 * thing, template and package; deletes the ConnectionList configuration table from each imported
 * user that has one; copies settings from running subsystems onto imported subsystems of the same
 * name; and drops imported subsystems that have no running counterpart. Each pass skips its
 * category when the import does not contain it.
 */
package com.brilabex.migration;

import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.types.ConfigurationTable;

import java.util.ArrayList;
import java.util.Map;

public final class Migrator_420 extends MigratorBase {

    private Version _fromVersion = null;
    private Version _toVersion = null;
    private Map<String,String> _templateRenameMap = null;
    private Map<String,String> _edgeTemplateMap = null;
    
    Migrator_420() {
        _fromVersion = new Version(4,2,0);
        _toVersion = new Version(5,0,0);
    }
	
    @Override
    public Version getFromVersion() {
        return _fromVersion;
    }

    @Override
    public Version getToVersion() {
        return _toVersion;
    }
 
    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {
		
		// as part of a migration task remove XmppSubsystemAdmin
        //Remove Thing
        RootEntityCollection things = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        // Each category can be absent from the import, so every lookup is null-checked before it
        // is used.
        if (things != null) {
        	things.remove("XmppSubsystemAdmin");
        }

        //Remove Template
        RootEntityCollection thingTemplates = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        if (thingTemplates != null) {
        	thingTemplates.remove("XmppSubsystemAdmin");
        }

        //Remove Package

        RootEntityCollection thingPackages = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ThingPackages);
        if (thingPackages != null) {
        	// The package entry is named XmppSubsystemAdminThing, unlike the thing and template
        	// entries above.
        	thingPackages.remove("XmppSubsystemAdminThing");
        }

        //Remove configuration tables from imported entities

        RootEntityCollection users = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
        if (users != null) {
        	for (RootEntity entity : users.values()) {
        		if (entity instanceof User) {
        			User user = (User)entity;
        			ConfigurationTable connectionList = null;
        			// A failed lookup counts the same as a missing table, so one user without the
        			// table does not stop the whole migration.
        			try {
        				connectionList = user.getConfigurationTable("ConnectionList");
        			} catch (Exception e) {
        				connectionList = null;
        			}
        			if (connectionList != null) {
        				user.DeleteConfigurationTable("ConnectionList", true);
        			}
        		}

        	}
        }
        
        //Copy settings from the running subsystems, drop imported subsystems that are not present
        RootEntityCollection subsystems = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Subsystems);
        // Names are collected during the loop and removed only afterwards, so the subsystems
        // collection is not changed while its values are being iterated.
        ArrayList<String> subsystemsToIgnore = new ArrayList<String>();

        if (subsystems != null) {
        	for (RootEntity entity : subsystems.values()) {
        		if (entity instanceof Subsystem) {
                	Subsystem importedSubsystem = (Subsystem)entity;
                	// The running subsystem is looked up by the imported subsystem's name; a null
                	// result means this server does not have it.
                	Subsystem inMemorySubsystem = SubsystemManager.getInstance().getEntity(importedSubsystem.getName());

                	if (inMemorySubsystem != null) {
                		// Only these seven settings come from the running subsystem; every other
                		// field keeps its imported value.
                		importedSubsystem.setAutoStart(inMemorySubsystem.isAutoStart());
                		importedSubsystem.setEnabled(inMemorySubsystem.isEnabled());
                		importedSubsystem.setHomeMashup(inMemorySubsystem.getHomeMashup());
                		importedSubsystem.setTags(inMemorySubsystem.getTags());
                		importedSubsystem.SetAvatar(inMemorySubsystem.getAvatarContent());
                		importedSubsystem.setDescription(inMemorySubsystem.getDescription());
                		importedSubsystem.setFriendlyName(inMemorySubsystem.getFriendlyName());
                	} else {
                		subsystemsToIgnore.add(importedSubsystem.getName());
                	}
                }
        	}

        }

        // The list can be non-empty only when subsystems was non-null. Example: an import with
        // subsystems A and B, where only A is running, keeps A with A's running settings and drops
        // B.
        if (subsystemsToIgnore.size() > 0) {
        	for (String subsystemName:subsystemsToIgnore) {
        		subsystems.remove(subsystemName);
        	}
        }
       
    }
	
}
