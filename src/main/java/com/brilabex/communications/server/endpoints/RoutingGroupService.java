package com.brilabex.communications.server.endpoints;

import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.endpoints.RoutingGroupCommunicationEndpoint;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Routing groups gather several bound endpoints behind one group endpoint. Group names are
 * prefixed, so names given as a routing group and names given as a thing never collide.
 */
public interface RoutingGroupService {
    /**
     * Gets or creates a routing group for the given routing group name and thing name.
     * <p>
     * A non-null routing group name takes precedence over the thing name.
     * <p>
     * If a routing group name is provided and no routing group exists with such a name,
     * a new routing group is returned.
     * <p>
     * Likewise, if the routing group name is null and the thing name is provided,
     * this method will return a routing group that matches the thing name.
     * This can be used
     * to load balance activity against individual things. Like the routing group with a non-null name,
     * if there is no routing group found with the specified thing name, a new routing group endpoint
     * is created and returned.
     *
     * @param routingGroup the routing group name
     * @param thingName null if grouping by RoutingGroup, otherwise the thingName.
     * @return the existing or newly created group
     */
    RoutingGroupCommunicationEndpoint getOrCreateGroup(String routingGroup, String thingName);

    /**
     * To be called after the new bound endpoint is registered.
     *
     * Executes necessary actions when one endpoint binds to another.
     *
     * If newBinding is a routing group endpoint, the bind request endpoint is added
     * to that routing group as a child.
     *
     * If the binding changed from oldBinding to a different newBinding and either of them
     * is a routing group endpoint, routing groups without bindings and children that are
     * no longer registered are cleaned up.
     *
     * @param oldBinding the old binding of the bind request endpoint (null if none)
     * @param newBinding the new binding of the bind request endpoint
     * @param bindRequestEndpoint the bind request endpoint
     * @throws Exception
     */
    void processBind(CommunicationEndpoint oldBinding, CommunicationEndpoint newBinding, CommunicationEndpoint bindRequestEndpoint) throws Exception;

    /**
     * Executes necessary actions when one endpoint unbinds from another.
     *
     * The method checks if the currentBinding was a routing group endpoint. If so, then the
     * routing group will contain a reference to the bindRequestEndpoint that needs to be removed.
     *
     * If removing the client's reference leaves the routing group empty, the server
     * removes the routing group endpoint and its bindings.
     *
     * @param currentBinding the current binding of the bind request endpoint (must be a registered endpoint)
     * @param bindRequestEndpoint the bind request endpoint
     * @throws Exception
     */
    void processUnbind(CommunicationEndpoint currentBinding, CommunicationEndpoint bindRequestEndpoint) throws Exception;

    /**
     * Removes any routing group resources if it was no longer being used.
     *
     * @param endpoint the endpoint that got rejected from a binding
     */
    void cleanupEndpointDueToBindConflict(CommunicationEndpoint endpoint);

    /**
     * Cleans up routing groups that have no bindings to them.
     *
     * Also removes children from routing groups that are no longer registered endpoints.
     */
    void cleanupRoutingGroups();

    /**
     * Rebuilds the in-memory routing group endpoints from the shared registry. The implementation
     * skips the work when the registry version has not moved since the last sync.
     */
    void syncRoutingGroups();

    boolean isRoutingGroupEndpoint(CommunicationEndpoint endpoint);

    /**
     * Routing group name to group endpoint id to child endpoint ids.
     */
    Map<String, Map<String, List<String>>> getRoutingGroupRegistryMap();

    /**
     * Drops the given ids from every group in the registry, then removes any groups left empty.
     */
    void removeExpiredChildren(Set<UUID> globalEndpointIds);

    /**
     * The implementation resyncs only when the added endpoint is already a child in the registry.
     */
    void processAddEndpoint(CommunicationEndpoint endpoint);

    /**
     * The implementation changes the registry only when not clustered.
     */
    void processRemoveEndpoint(CommunicationEndpoint endpoint);
}
