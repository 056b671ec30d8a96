/*
 * Storage provider for Network entities that loads and saves whole networks through
 * NetworkDocumentModel and can also replace a network's connections in place. Saving writes the
 * property map before persisting it and returns the model's id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.networks.Network;
import com.brilabex.persistence.provider.INetworkModelProvider;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;

class NetworkDocumentModelProvider extends RootEntityDocumentModelProvider<Network> implements
        INetworkModelProvider {
    NetworkDocumentModelProvider(IDocumentModelDriver pDriver) {
        super(pDriver);
    }

    @Override
    public Network fromStorage(String pId) throws Exception {
        NetworkDocumentModel model = (NetworkDocumentModel) getDocumentModel(pId, Network.class);
        model.readEntity();
        return model.getEntityObject();
    }

    @Override
    public String toStorage(Network pEntity) throws Exception {
        NetworkDocumentModel model = (NetworkDocumentModel) getDocumentModel(pEntity.getID(), pEntity);
        model.writeEntity();
        model.toStorage();
        return model.getId();
    }

    @Override
    public void setConnections(String pId, ConnectionCollection pConns) throws Exception {
        // Updates only the connections property of the stored document through the driver, without
        // loading the network. The value is the same JSON array text that NetworkDocumentModel
        // writes and reads.
        getDriver().setProperty(pId, "connections",
                                (IPrimitiveType) new StringPrimitive(JSONUtilities.writeJSONArray(pConns.toJSON())));
    }
}
