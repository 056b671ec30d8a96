/*
 * Converts an ExtensionPackage entity to and from a graph node. fromStorage finds the node by ID
 * and fills in the shared root-entity properties through the base class. It then reads the vendor
 * and version strings, an optional JSON manifest and the permissions. toStorage finds or creates
 * the node and writes the same properties under the same keys, so a key renamed on one side must
 * be renamed on the other. deleteFromStorage hands removal to the package uninstall routine, while
 * deleteMetadata strips extension metadata, name and model tags before deleting the node.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

public class ExtensionPackageFactory extends RootEntityFactory<ExtensionPackage> {

    @Override
    public ExtensionPackage fromStorage(String id) throws Exception {

        // Create our entity instance
        ExtensionPackage entity = new ExtensionPackage();
        Node node = NodeUtilities.getNodeFromID(id);
        // The ID is read back from the node rather than copied from the argument.
        entity.setID(NodeUtilities.getIDFromNode(node));

        // Read in the base root entity properties
        readRootEntityFromNeo(node, entity);

        // read vendor
        entity.setVendor((String) node.getProperty("vendor"));
        // getProperty without a default throws when the key is absent, so a node lacking vendor,
        // packageVersion or the minimum version fails the whole load.
        entity.setPackageVersion((String) node.getProperty("packageVersion"));
        entity.setMinimumBrilabexVersion((String) node.getProperty("minimumBrilaBexVersion"));

        // load the manifest
        String manifestJson = (String) node.getProperty("extensionPackageManifest", null);
        // A missing property yields null through the default above; null and empty text both skip
        // parsing and leave the manifest unset.
        if (StringUtilities.isNonEmpty(manifestJson)) {
            ExtensionPackageManifest manifest = ExtensionPackageManifest.fromJSON(JSONUtilities.readJSON(manifestJson));
            entity.setManifest(manifest);
        }

        // Retrieve the effective permission java script objects if they have not yet
        // been loaded
        readPermissionsFromNeo(node, entity);

        return entity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toStorage(ExtensionPackage entity) throws Exception {
        // Create a node if one does not exist
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage);
        }

        // Write out the base root entity properties
        writeRootEntityToNeo(node, entity);

        // Write out vendor and update min version
        node.setProperty("vendor", entity.getVendor());
        node.setProperty("packageVersion", entity.getPackageVersion());
        // The key spelling here matches the one read in fromStorage, including its capitalization.
        node.setProperty("minimumBrilaBexVersion", entity.getMinimumBrilabexVersion());

        // With no manifest the property is not touched, so a manifest stored earlier stays on the
        // node.
        if (entity.getManifest() != null) {
            node.setProperty("extensionPackageManifest", JSONUtilities.writeJSON(entity.getManifest().toJSON()));
        }

        return entity.getID();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deleteFromStorage(ExtensionPackage entity) throws Exception {
        ExtensionPackageUtilities.uninstallExtensionPackage(entity);
    }

    public void deleteMetadata(ExtensionPackage entity) throws Exception {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Deleting ExtensionPackage [{}] metadata from Neo...", entity.getName());
        }

        Node entityNode = NodeUtilities.getNodeFromID(entity.getID());

        ExtensionPackageUtilities.deleteExtensionsMetadata(entity);
        deleteNameFromNeo(entityNode, entity);
        deleteModelTagsFromNeo(entityNode, entity);
        // The node is deleted last because the helpers before it are given that node to work on.
        deleteNode(entityNode);
    }
}
