/*
 * Converts a Network to and from a stored document: the shared root-entity properties plus a
 * connections property that holds the connection collection as JSON array text. Reading
 * connections is tolerant, because a failure there is logged and the rest of the build still
 * completes.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.networks.Network;

public class NetworkDocumentModel extends DocumentModel {
    public NetworkDocumentModel(String id, Class<? extends RootEntity> pWrapEntity) throws Exception {
        super(id, pWrapEntity);
    }

    public NetworkDocumentModel(String id, RootEntity pWrappedEntity) {
        super(id, pWrappedEntity);
    }

    @Override
    public DocumentModel buildModel(EntityValueCollection pProps, boolean checkSafeFields) throws Exception {
        super.buildModel(pProps, checkSafeFields);
        setBuildModelInitialized(checkSafeFields);
        Network entity = (Network) getEntity();
        entity.setID(_id);
        readRootEntityProperties(pProps, entity);
        // Any exception while parsing or applying the connections is caught and logged as a
        // warning. The build still returns the network with its root properties set instead of
        // failing the whole read.
        try {
            ConnectionCollection connections = ConnectionCollection.fromJSON(
                    JSONUtilities.readJSONArray(pProps.getStringValue("connections")));
            entity.setConnections(connections);
        } catch (Exception eLoad) {
            LOG.warn("Unable To Load Network Connections For " + entity.getName() + " : " + eLoad);
        }
        return this;
    }

    @Override
    public DocumentModel readEntity() throws Exception {
        return buildModel(getValueCollection(), false);
    }

    @Override
    public DocumentModel writeEntity() throws Exception {
        writeRootEntity();
        // Writes the result of getAllConnections under the key that buildModel parses and that the
        // provider's setConnections also writes directly.
        _propMap.add("connections", JSONUtilities.writeJSONArray(((Network) _entity).getAllConnections().toJSON()));
        return this;
    }

    @Override
    public Network getEntityObject() {
        _entity.setID(this.getId());
        return (Network) _entity;
    }
}
