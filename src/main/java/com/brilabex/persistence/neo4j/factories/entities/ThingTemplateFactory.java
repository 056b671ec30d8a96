/*
 * Converts a ThingTemplate to and from one Neo4j node, keeping its nested collections (instance
 * shape, implemented shapes, bindings, alert configurations and shared configuration tables) as
 * JSON text in node properties. fromStorage finds the node by ID and parses each property, falling
 * back to an empty collection where one is absent. It then fills a new template, using inherited
 * helpers for the root fields, configuration data and permissions. toStorage reuses the node for
 * the entity's ID or creates one, then writes the properties under the same keys fromStorage
 * reads, so renaming a key on one side stops it from round-tripping.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.provider.IThingTemplateModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.collections.ConfigurationTableCollection;

import org.neo4j.graphdb.Node;

public class ThingTemplateFactory extends RootEntityFactory<ThingTemplate> implements IThingTemplateModelProvider {

    /**
     * Package-private, so only classes in this package can create the factory.
     */
    ThingTemplateFactory() {
    }

    @Override
    public ThingTemplate fromStorage(String id) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);

        EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
        // Any failure here leaves the empty collection; for example, a node with no
        // "implementedShapes" key makes getProperty throw, and the template is loaded with no
        // implemented shapes.
        try {
            implementedShapes = EntityReferenceCollection.fromJSONWithDefault(JSONUtilities.readJSONArray((String) node.getProperty("implementedShapes")), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
        } catch (Exception eLoad) {
            // Missing or unreadable implemented shapes: keep the empty collection
        }
        // Unlike the other collections, this read has no default or catch, so a missing or
        // unparsable "thingShape" makes the whole load throw.
        ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON(JSONUtilities.readJSON((String) node.getProperty("thingShape")));

        LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
        // The null default makes an absent key yield null rather than throw, so the collection
        // stays empty; the next four blocks use the same pattern.
        String localPropertyBindingJSON = (String) node.getProperty("propertyBindings", null);
        if(localPropertyBindingJSON != null) {
            localPropertyBindings = LocalPropertyBindingCollection.fromJSON(JSONUtilities.readJSON(localPropertyBindingJSON));
        }
        
        RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
        String remotePropertyBindingJSON = (String) node.getProperty("remotePropertyBindings", null);
        if(remotePropertyBindingJSON != null) {
            remotePropertyBindings = RemotePropertyBindingCollection.fromJSON(JSONUtilities.readJSON(remotePropertyBindingJSON));
        }
        
        RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
        String remoteServiceBindingJSON = (String) node.getProperty("remoteServiceBindings", null);
        if(remoteServiceBindingJSON != null) {
            remoteServiceBindings = RemoteServiceBindingCollection.fromJSON(JSONUtilities.readJSON(remoteServiceBindingJSON));
        }
        
        RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
        String remoteEventBindingJSON = (String) node.getProperty("remoteEventBindings", null);
        if(remoteEventBindingJSON != null) {
            remoteEventBindings = RemoteEventBindingCollection.fromJSON(JSONUtilities.readJSON(remoteEventBindingJSON));
        }
        
        AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
        String alertConfigurationSettingsJSON = (String) node.getProperty("alertConfigurations", null);
        if(alertConfigurationSettingsJSON != null) {
        	alertConfigurationSettings = AlertConfigurationCollection.fromJSON(JSONUtilities.readJSON(alertConfigurationSettingsJSON));
        }
        
        ThingTemplate thingTemplate = new ThingTemplate();
        // The setters below run after this helper, so they win over any value it sets on the same
        // fields.
        readRootEntityFromNeo(node, thingTemplate);

        thingTemplate.setInstanceShape(new ThingShapeInstance(thingShape));
        thingTemplate.setImplementedThingShapes(implementedShapes);
        // The template takes the requested ID rather than one read back from the node.
        thingTemplate.setID(id);
        thingTemplate.setLocalPropertyBindings(localPropertyBindings);
        thingTemplate.setRemotePropertyBindings(remotePropertyBindings);
        thingTemplate.setRemoteServiceBindings(remoteServiceBindings);
        thingTemplate.setRemoteEventBindings(remoteEventBindings);
        thingTemplate.setAlertConfigurations(alertConfigurationSettings);
        // Absent name properties load as empty strings, not null.
        thingTemplate.setThingPackageName((String) node.getProperty("thingPackage", ""));
        thingTemplate.setBaseThingTemplateName((String) node.getProperty("baseThingTemplate", ""));
        thingTemplate.setValueStreamName((String) node.getProperty("valueStream", ""));

        // Set up the shared config data if it exists on the entity
        ConfigurationTableCollection sharedConfigurationData = new ConfigurationTableCollection();
        String jsonContent = (String) node.getProperty("sharedConfigurationTables", null);
        if(jsonContent != null) {
            sharedConfigurationData = ConfigurationTableCollection.fromJSON(JSONUtilities.readJSON(jsonContent));
        }
        thingTemplate.setSharedConfigurationData(sharedConfigurationData);

        readConfigurationDataFromNeo(node, thingTemplate);
        readPermissionsFromNeo(node, thingTemplate);
        readInstancePermissionsFromNeo(node, thingTemplate);
        return thingTemplate;
    }

    @Override
    public String toStorage(ThingTemplate entity) throws Exception {
        // A null node means the entity has not been stored yet, so a new node typed ThingTemplate
        // is created.
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
        }
        // Copies the node's ID back onto the entity, which gives a newly created template its ID
        // and is the value returned at the end.
        entity.setID(NodeUtilities.getIDFromNode(node));

        writeRootEntityToNeo(node, entity);

        // Written through toJSONExport, and read back through ThingShapeImplementation.fromJSON
        // wrapped in a ThingShapeInstance.
        node.setProperty("thingShape", JSONUtilities.writeJSON(entity.getInstanceShape().toJSONExport()));
        node.setProperty("thingPackage", entity.getThingPackageName());
        node.setProperty("baseThingTemplate", entity.getBaseThingTemplateName());
        node.setProperty("valueStream", entity.getValueStreamName());
        // Local bindings go under the key "propertyBindings", the one fromStorage reads for them.
        node.setProperty("propertyBindings", JSONUtilities.writeJSON(entity.getLocalPropertyBindings().toJSON()));
        node.setProperty("remotePropertyBindings", JSONUtilities.writeJSON(entity.getRemotePropertyBindings().toJSON()));
        node.setProperty("remoteServiceBindings", JSONUtilities.writeJSON(entity.getRemoteServiceBindings().toJSON()));
        node.setProperty("remoteEventBindings", JSONUtilities.writeJSON(entity.getRemoteEventBindings().toJSON()));
        node.setProperty("alertConfigurations", JSONUtilities.writeJSON(entity.getAlertConfigurations().toJSON()));

        writeConfigurationDataToNeo(node, entity);

        // Stored as a JSON array, to match readJSONArray on load.
        node.setProperty("implementedShapes", JSONUtilities.writeJSONArray(entity.getImplementedThingShapes().toJSON()));

        writeInstancePermissionsToNeo(node, entity);
        // Written on every save, so later loads take the parse branch instead of the empty
        // default.
        node.setProperty("sharedConfigurationTables", JSONUtilities.writeJSON(entity.getSharedConfigurationData().toJSON()));
        return entity.getID();
    }
}
