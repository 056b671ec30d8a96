/*
 * Holds the 5.2.1 alert clean-up that its subclasses share; each subclass only sets its version
 * pair. doMigration runs eight passes over imported categories: things, templates, shapes, data
 * tables, streams, value streams, blogs and wikis. For each entity of the expected type, a pass
 * hands the entity's alert configurations to one routine. That routine rebuilds every alert
 * definition collection without its ChangeAbove and ChangeBelow alerts and logs a warning for each
 * alert it drops.
 */
package com.brilabex.migration;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.system.subsystems.alerts.data.AlertDefinition;
import com.brilabex.system.subsystems.alerts.data.AlertDefinitionCollection;
import com.brilabex.system.subsystems.alerts.data.AlertTypes;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.valuestreams.ValueStreamThing;

import java.util.Set;

public abstract class Migrator_521Base extends MigratorBase {
	
    /**
     * These are protected and start as null; subclasses assign both in their constructors, and the
     * getters return null until that happens.
     */
    protected Version _fromVersion = null;
    protected Version _toVersion = null;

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
        // Each pass reads a different category of the import, and a pass whose category is missing
        // does nothing.
        migrateThingAlerts(importedEntityCollection);
        migrateThingTemplateAlerts(importedEntityCollection);
        migrateThingShapesAlerts(importedEntityCollection);
        migrateDataTableAlerts(importedEntityCollection);
        migrateStreamThingAlerts(importedEntityCollection);
        migrateValueStreamThingAlerts(importedEntityCollection);
        migrateBlogThingAlerts(importedEntityCollection);
        migrateWikiThingAlerts(importedEntityCollection);
    }

    
    /* Alerts on change weren't valid,
     * so just remove them when migrating
     */
    
    private void migrateThingAlerts(ImportedEntityCollection importedEntityCollection) {
        // get returns null when the import holds no Things, and the pass then does nothing.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Things);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		// Entries of any other type in the collection are skipped instead of being cast.
        		if (entity instanceof Thing) {
        			Thing t = (Thing)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			// The entity type and name are used only to build the warning message.
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateThingTemplateAlerts(ImportedEntityCollection importedEntityCollection) {
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof ThingTemplate) {
        			ThingTemplate t = (ThingTemplate)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateThingShapesAlerts(ImportedEntityCollection importedEntityCollection) {
        // Shapes come from the ThingShapes category and must be ThingShape instances to be
        // processed.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof ThingShape) {
        			ThingShape t = (ThingShape)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateDataTableAlerts(ImportedEntityCollection importedEntityCollection) {
        // Data tables come from the DataTables category and must be DataTableThing instances.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.DataTables);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof DataTableThing) {
        			DataTableThing t = (DataTableThing)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateStreamThingAlerts(ImportedEntityCollection importedEntityCollection) {
        // Streams come from the Streams category and must be StreamThing instances.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Streams);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof StreamThing) {
        			StreamThing t = (StreamThing)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateValueStreamThingAlerts(ImportedEntityCollection importedEntityCollection) {
        // Value streams come from the ValueStreams category and must be ValueStreamThing
        // instances.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ValueStreams);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof ValueStreamThing) {
        			ValueStreamThing t = (ValueStreamThing)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateBlogThingAlerts(ImportedEntityCollection importedEntityCollection) {
        // Blogs come from the Blogs category and must be BlogThing instances.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Blogs);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof BlogThing) {
        			BlogThing t = (BlogThing)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    private void migrateWikiThingAlerts(ImportedEntityCollection importedEntityCollection) {
        // Wikis come from the Wikis category and must be WikiThing instances; this is the last of
        // the eight passes.
        RootEntityCollection entities = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Wikis);
        if (entities != null) {
        	for (RootEntity entity : entities.values()) {
        		if (entity instanceof WikiThing) {
        			WikiThing t = (WikiThing)entity;
        			AlertConfigurationCollection acc = t.getAlertConfigurations();
        			migrateAlertConfigurationCollection(t.getEntityTypeAsString(), t.getName(), acc);
        		}
        	}
        }
        
    }

    
    private void migrateAlertConfigurationCollection(String entityType, String entityName, AlertConfigurationCollection acc) {
		Set<String> ackeys = acc.keySet();
		for (String ackey: ackeys){
			// A new collection is built for each alert configuration key, filled with the
			// definitions that are kept, and then swapped in, instead of removing entries from the
			// collection being iterated.
			AlertDefinitionCollection newadc = new AlertDefinitionCollection();
			AlertDefinitionCollection oldadc = acc.get(ackey);
			Set<String> adckeys = oldadc.keySet();
			// Each inner key is reported as the property name in the warning.
			for (String adckey: adckeys) {
				AlertDefinition ad = oldadc.get(adckey);
				AlertTypes.AlertType at = ad.getAlertType();
				// Example: a key holding Temp with an Above alert and Pressure with a ChangeBelow
				// alert ends up holding only Temp, and one warning names ChangeBelow, Pressure and
				// the entity.
				if (at.equals(AlertTypes.AlertType.ChangeAbove) || at.equals(AlertTypes.AlertType.ChangeBelow)) {
					_logger.warn("Migration: Unsupported AlertType[ " + at.name() + " ] removed for Property[ " + adckey + " ] on " + entityType + "[ " + entityName + " ]");
				} else {
					newadc.put(adckey, ad);
				}
			}
			// Every key is replaced even when nothing was dropped, and a key whose definitions
			// were all ChangeAbove or ChangeBelow is left with an empty collection instead of
			// being removed.
			acc.put(ackey, newadc);
		}
	}

}
