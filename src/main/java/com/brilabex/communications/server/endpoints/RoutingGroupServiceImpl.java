/*
 * Keeps the in-memory routing group endpoints in endpointsByGlobalId in step with the membership
 * stored in RoutingGroupRegistry. Bind and unbind events update both the group endpoint and the
 * registry. Cleanup paths drop groups with no bindings and unregister children that are no longer
 * present. syncRoutingGroups compares the registry version with the last version synced. When the
 * version has moved, executeSync recreates each group named in the registry and reconciles each
 * group's members with the registry. The clustered flag decides whether local removals also edit
 * the registry and bindings.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.common.util.Pair;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.endpoints.EndpointCloseObserver;
import com.brilabex.communications.endpoints.RoutingGroupCommunicationEndpoint;
import com.brilabex.communications.platform.modules.IDispatchingServerCommunicationModule;
import com.brilabex.logging.LogUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class RoutingGroupServiceImpl implements RoutingGroupService {
    private static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(RoutingGroupServiceImpl.class);

    /**
     * Registry version seen at the last sync. AtomicLong starts at 0, so any positive registry
     * version triggers the first sync.
     */
    private AtomicLong lastRoutingGroupSyncVersion = new AtomicLong();

    private static final String GLOBAL_ROUTING_GROUP_PREFIX = "global-router-";
    private static final String THING_ROUTING_GROUP_PREFIX = "thing-router-";

    private RoutingGroupRegistry routingGroupRegistry;

    /**
     * When true, removing an endpoint or closing a group leaves registry entries and bindings
     * alone.
     */
    private boolean clustered;

    private IDispatchingServerCommunicationModule communicationModule;

    private Map<UUID, CommunicationEndpoint> endpointsByGlobalId;

    private EndpointBindingRegistry endpointBindingRegistry;

    public RoutingGroupServiceImpl(boolean clustered, Map<UUID, CommunicationEndpoint> endpointsByGlobalId, EndpointBindingRegistry endpointBindingRegistry, IDispatchingServerCommunicationModule communicationModule) {
        routingGroupRegistry = new RoutingGroupRegistry();
        this.clustered = clustered;
        this.endpointsByGlobalId = endpointsByGlobalId;
        this.endpointBindingRegistry = endpointBindingRegistry;
        this.communicationModule = communicationModule;
    }

    public RoutingGroupCommunicationEndpoint getOrCreateGroup(String routingGroup, String thingName) {
        return doGetOrCreateGroup(getRoutingGroupName(routingGroup, thingName));
    }

    /**
     * The child is added before the binding change is checked. A binding counts as changed only
     * when oldBinding is non-null and its global id differs from newBinding's, which must then be
     * non-null. The sweep runs only if either side is a routing group. For example, a client
     * moving from group G1 to group G2 triggers it, while rebinding to G1 again does not.
     */
    public void processBind(CommunicationEndpoint oldBinding, CommunicationEndpoint newBinding, CommunicationEndpoint bindRequestEndpoint) throws Exception {
        if (isRoutingGroupEndpoint(newBinding)) {
            LOGGER.debug("processBind: Adding child {} to group {}", bindRequestEndpoint, newBinding);
            addEndpointToGroup(bindRequestEndpoint, (RoutingGroupCommunicationEndpoint) newBinding);
        }

        if (oldBinding != null && !oldBinding.getGlobalId().equals(newBinding.getGlobalId())) {
            if (isRoutingGroupEndpoint(oldBinding) || isRoutingGroupEndpoint(newBinding)) {
                LOGGER.debug("Detected a bind steal involving a routing group oldBinding={} newBinding={}", oldBinding, newBinding);
                removeRoutingGroupsThatHaveNoBindings();
                removeUnassociatedEndpoints();
            }
        }
    }

    public void processUnbind(CommunicationEndpoint currentBinding, CommunicationEndpoint bindRequestEndpoint) throws Exception {
        if (isRoutingGroupEndpoint(currentBinding)) {
            LOGGER.debug("processUnbind: Removing child {} from group {}", bindRequestEndpoint, currentBinding);
            removeEndpointFromGroup(bindRequestEndpoint, (RoutingGroupCommunicationEndpoint) currentBinding);
        }
    }

    /**
     * Removes the group only when it has no bindings left; endpoints that are not routing groups
     * are ignored.
     */
    public void cleanupEndpointDueToBindConflict(CommunicationEndpoint endpoint) {
        if (isRoutingGroupEndpoint(endpoint)) {
            LOGGER.debug("Executing cleanup of routing group due to bind conflict on group={}", endpoint);
            final RoutingGroupCommunicationEndpoint groupEndpoint = (RoutingGroupCommunicationEndpoint) endpoint;
            removeRoutingGroupIfNoBindings(groupEndpoint.getName(), groupEndpoint.getGlobalId());
        }
    }

    public void cleanupRoutingGroups() {
        try {
            removeRoutingGroupsThatHaveNoBindings();
            removeUnassociatedEndpoints();
        } catch (Exception e) {
            LOGGER.error("Error executing cleanupRoutingGroup", e);
        }
    }

    /**
     * Worked case: with registry version 5 and last synced version 4, executeSync runs and 5 is
     * then recorded; equal versions skip the work. Because of the finally, the version is recorded
     * even if executeSync throws, so a failed sync is not repeated until the registry changes
     * again. The outer catch logs the error and swallows it.
     */
    public void syncRoutingGroups() {
        try {
            long registryVersion = routingGroupRegistry.getVersion();
            if (registryVersion > lastRoutingGroupSyncVersion.get()) {
                try {
                    LOGGER.debug("Starting syncRoutingGroups() registryVersion={}", registryVersion);
                    executeSync();
                } finally {
                    lastRoutingGroupSyncVersion.set(registryVersion);
                    LOGGER.debug("Completed syncRoutingGroups() registryVersion={}", registryVersion);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error executing syncRoutingGroups", e);
        }
    }

    public boolean isRoutingGroupEndpoint(CommunicationEndpoint endpoint) {
        return endpoint instanceof RoutingGroupCommunicationEndpoint;
    }

    public Map<String, Map<String, List<String>>> getRoutingGroupRegistryMap() {
        return routingGroupRegistry.getRoutingGroupMap();
    }

    public void removeExpiredChildren(Set<UUID> globalEndpointIds) {
        LOGGER.debug("removeExpiredChildren() called with globalEndpointIds={}", globalEndpointIds);
        routingGroupRegistry.removeChildren(globalEndpointIds);
    }

    /**
     * A new endpoint that the registry already lists as a child can now be attached to its groups.
     * A full sync therefore runs straight away, without the version check.
     */
    public void processAddEndpoint(CommunicationEndpoint endpoint) {
        if (routingGroupRegistry.isChild(endpoint)) {
            LOGGER.debug("Syncing routing groups since new endpoint={} was added", endpoint.getGlobalId());
            executeSync();
        }
    }

    /**
     * Non-clustered servers drop the endpoint from every group at once, including the empty-group
     * cleanup.
     */
    public void processRemoveEndpoint(CommunicationEndpoint endpoint) {
        if (!clustered) {
            routingGroupRegistry.removeChildren(Collections.singleton(endpoint.getGlobalId()));
        }
    }

    protected RoutingGroupRegistry getRoutingGroupRegistry() {
        return routingGroupRegistry;
    }

    /**
     * The in-memory endpoint is removed only if the id maps to a routing group endpoint. A missing
     * id gives null, which fails instanceof, but the registry entry is still dropped.
     */
    private void removeGroup(String groupName, UUID groupId) {
        final CommunicationEndpoint endpoint = endpointsByGlobalId.get(groupId);
        if (isRoutingGroupEndpoint(endpoint)) {
            removeInMemoryEndpoint(endpoint);
        }
        routingGroupRegistry.removeGroup(groupName);
    }

    /**
     * Errors are logged and swallowed, so one failed removal does not stop a sweep or a close
     * handler.
     */
    private void removeInMemoryEndpoint(CommunicationEndpoint endpoint) {
        try {
            communicationModule.removeEndpoint(endpoint);
        } catch (Exception e) {
            LOGGER.error("Error removing endpoint {}", endpoint, e);
        }
    }

    private void removeRoutingGroupsThatHaveNoBindings() {
        for (Pair<String, UUID> group : routingGroupRegistry.getGroups()) {
            removeRoutingGroupIfNoBindings(group.left(), group.right());
        }
    }

    /**
     * A group counts as unused when the binding registry lists no bindings for its id.
     */
    private void removeRoutingGroupIfNoBindings(String routingGroupName, UUID groupId) {
        if (endpointBindingRegistry.getEndpointBindings(groupId).isEmpty()) {
            LOGGER.debug("Removing group {} since no things are bound to it", routingGroupName);
            removeGroup(routingGroupName, groupId);
        }
    }

    /**
     * Only in-memory groups are examined: a child whose global id is no longer a key of
     * endpointsByGlobalId is unregistered from its group. The registry is not touched here.
     */
    private void removeUnassociatedEndpoints() {
        endpointsByGlobalId
                .values()
                .stream()
                .filter((endpoint) -> isRoutingGroupEndpoint(endpoint))
                .map((endpoint) -> RoutingGroupCommunicationEndpoint.class.cast(endpoint))
                .forEach((group) -> {
                    for (CommunicationEndpoint child : group.getEndpoints()) {
                        if (!endpointsByGlobalId.containsKey(child.getGlobalId())) {
                            try {
                                group.unregisterEndpoint(child);
                            } catch (Exception e) {
                                LOGGER.error("Error removing child {} from group {}",  child, group, e);
                            }
                        }
                    }
                });
    }

    /**
     * The in-memory group is updated first, so if that throws the registry stays unchanged.
     */
    private void addEndpointToGroup(CommunicationEndpoint endpoint, RoutingGroupCommunicationEndpoint group) throws Exception {
        group.addEndpointToGroup(endpoint);
        routingGroupRegistry.addChildToGroup(endpoint, group);
    }

    /**
     * The registry is changed only when the endpoint really was a member. If that removal also
     * emptied and dropped the registry group, the in-memory group endpoint and all its bindings
     * are removed too.
     */
    private void removeEndpointFromGroup(CommunicationEndpoint endpoint, RoutingGroupCommunicationEndpoint group) throws Exception {
        if (!group.unregisterEndpoint(endpoint)) {
            LOGGER.warn("Endpoint {} attempted to unjoin routing group {}, but was not a member", endpoint, group);
        } else {
            if (routingGroupRegistry.removeChildFromGroup(endpoint, group)) {
                removeInMemoryEndpoint(group);
                try {
                    communicationModule.removeAllEndpointBindings(group.getGlobalId());
                } catch (Exception e) {
                    LOGGER.error("Error removing all endpoint bindings for group={}", group, e);
                }
            }
        }
    }

    /**
     * compute reuses an endpoint already stored under the group's id and builds a new one only
     * when none is there. A new group gets a close observer that removes it from memory; on
     * non-clustered servers the observer also removes the registry entry and the bindings.
     * addCommunicationEndpoint is called on every call, for new and reused groups alike.
     */
    private RoutingGroupCommunicationEndpoint doGetOrCreateGroup(String routingGroupName) {
        final UUID globalEndpointId = routingGroupRegistry.getGroupEndpointId(routingGroupName);
        final RoutingGroupCommunicationEndpoint routingGroupEndpoint =
                (RoutingGroupCommunicationEndpoint) endpointsByGlobalId.compute(globalEndpointId, (key, current) -> {
                    if (current == null) {
                        final RoutingGroupCommunicationEndpoint newGroup = new RoutingGroupCommunicationEndpoint(routingGroupName, globalEndpointId);
                        EndpointCloseObserver observer = new EndpointCloseObserver(endpoint -> {
                            LOGGER.info("Removing in-memory routing group {}. Closing.", newGroup);
                            removeInMemoryEndpoint(newGroup);
                            if (!clustered) {
                                routingGroupRegistry.removeGroup(newGroup.getName());
                                communicationModule.removeAllEndpointBindings(newGroup.getGlobalId());
                            }
                        });
                        newGroup.registerEndpointObserver(observer);
                        LOGGER.info("Created routing group {}", newGroup);
                        return newGroup;
                    } else {
                        return current;
                    }
                });

        communicationModule.addCommunicationEndpoint(routingGroupEndpoint);

        return routingGroupEndpoint;
    }

    /**
     * A non-null group name takes precedence over the thing name. For example, group "sales" gives
     * "global-router-sales", while a null group with thing "pump1" gives "thing-router-pump1". The
     * prefixes keep the two kinds of names apart.
     */
    private String getRoutingGroupName(String routingGroup, String thingName) {
        if (routingGroup != null) {
            return GLOBAL_ROUTING_GROUP_PREFIX + routingGroup;
        } else {
            return THING_ROUTING_GROUP_PREFIX + thingName;
        }
    }

    /**
     * synchronized, so syncs started from syncRoutingGroups and processAddEndpoint do not overlap
     * on this instance. First every registry group gets an in-memory endpoint. Then each in-memory
     * group is either removed, when the registry lists no children for its name and id, or has its
     * members reconciled.
     */
    private synchronized void executeSync() {
        for(String routingGroupName : routingGroupRegistry.getGroupNames()) {
            doGetOrCreateGroup(routingGroupName);
        }

        endpointsByGlobalId
                .values()
                .stream()
                .filter((endpoint) -> isRoutingGroupEndpoint(endpoint))
                .map((endpoint) -> RoutingGroupCommunicationEndpoint.class.cast(endpoint))
                .forEach((group) -> {
                    if (!routingGroupRegistry.containsChildren(group)) {
                        LOGGER.debug("Removing endpoint {} since it does not exist in routing group registry", group);
                        removeInMemoryEndpoint(group);
                    } else {
                        final List<UUID> registryChildren = routingGroupRegistry.getChildEndpointIds(group);
                        // add clients to the routing group that are in the registry, but not the group
                        for (UUID registryChild : registryChildren) {
                            // Registry children with no local endpoint are skipped; once such an
                            // endpoint is added, processAddEndpoint triggers another sync.
                            final CommunicationEndpoint childEndpoint = endpointsByGlobalId.get(registryChild);
                            if (childEndpoint != null) {
                                if (!group.containsEndpoint(childEndpoint)) {
                                    try {
                                        group.addEndpointToGroup(childEndpoint);
                                    } catch (Exception e) {
                                        LOGGER.error("syncRoutingGroups error adding endpoint={} to group={}",
                                                childEndpoint, group, e);
                                    }
                                }
                            }
                        }
                        // remove clients that are not in the registry from the group
                        for (CommunicationEndpoint childEndpoint : group.getEndpoints()) {
                            // A current member that the registry does not list for this group is
                            // unregistered; failures are logged per child, so the remaining
                            // children are still processed.
                            if (!registryChildren.contains(childEndpoint.getGlobalId())) {
                                try {
                                    group.unregisterEndpoint(childEndpoint);
                                } catch (Exception e) {
                                    LOGGER.error("syncRoutingGroups error removing endpoint={} from group={} routingGroup={}",
                                            childEndpoint, group, e);
                                }
                            }
                        }
                    }
                });
    }
}
