/*
 * Stores routing group membership in a shared cache. Each group name maps to an inner map keyed by
 * the group endpoint's id string, and each key holds a list of child endpoint id strings. Ids are
 * kept as strings in the cache and parsed back into UUIDs on read. Membership changes bump a
 * shared version counter, so callers can use getVersion to tell whether the cache moved since they
 * last looked. Child removal paths finish with an empty-group check that may drop the whole group
 * entry.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedLongCounter;
import com.brilabex.cache.SharedValueMapOfMap;
import com.brilabex.cache.functions.AutoGenerateInnerMapFunction;
import com.brilabex.common.util.Pair;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.endpoints.RoutingGroupCommunicationEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of which things have been added to a given routing group
 */
public final class RoutingGroupRegistry {

    private static Logger _logger = LoggerFactory.getLogger(RoutingGroupRegistry.class);

    //map of routingGroupName to a map of routingGroupEndpointId to childEndpointIds
    private SharedValueMapOfMap<Map<String,List<String>>> routingGroupsCache;

    /**
     * Shared change counter: adds, removals and empty-group removals increment it, so a reader
     * that kept the last value it saw can detect any change since.
     */
    private SharedLongCounter cacheVersion;

    private AutoGenerateInnerMapFunction<Map<String,List<String>>> autoGenerateInnerMapFunction;

    public RoutingGroupRegistry() {
        routingGroupsCache = CacheProvider.getInstance().getSharedValueMapOfMap(getClass(),
                "routingGroupsCache", "routingGroupsCache");

        cacheVersion = CacheProvider.getInstance().getSharedLongCounter(getClass(),
                "routingGroupsCacheVersion", 1L, 1L, Long.MAX_VALUE);

        autoGenerateInnerMapFunction = new AutoGenerateInnerMapFunction<>();
    }

    public UUID getGroupEndpointId(String routingGroupName) {
        // The first key of the group's inner map is parsed as the group endpoint id, so that map
        // must hold at least one key that is a valid UUID string; an empty inner map makes
        // getFirstKey throw NoSuchElementException.
        Map<String, List<String>> parentChildMap = routingGroupsCache.computeIfAbsent(routingGroupName, autoGenerateInnerMapFunction);
        return toUUID(getFirstKey(parentChildMap));
    }

    public long getVersion() {
        return cacheVersion.get();
    }

    /**
     * The membership check runs first, so a child already listed is not added twice and the
     * version is not bumped for a no-op.
     */
    public void addChildToGroup(CommunicationEndpoint child, RoutingGroupCommunicationEndpoint group) {
        if (!containsChild(child, group)) {
            _logger.debug("adding child {} to group {} ", child, group);
            routingGroupsCache.add(group.getName(), fromUUID(group.getGlobalId()), fromUUID(child.getGlobalId()));
            cacheVersion.incrementAndGet();
        }
    }

    /**
     * Returns true only when this removal left the group empty and the whole group entry was
     * dropped, not merely when the child was removed.
     */
    public boolean removeChildFromGroup(CommunicationEndpoint child, RoutingGroupCommunicationEndpoint group) {
        _logger.debug("removing child {} from group endpoint {} ", child, group);
        return removeChild(group.getName(), fromUUID(group.getGlobalId()), fromUUID(child.getGlobalId()));
    }

    /**
     * The version is bumped even if the name was not present.
     */
    public void removeGroup(String routingGroupName) {
        _logger.debug("removing group {} from regisitry", routingGroupName);
        routingGroupsCache.remove(routingGroupName);
        cacheVersion.incrementAndGet();
    }

    public boolean containsChildren(RoutingGroupCommunicationEndpoint group) {
        if (!getChildEndpointIds(group).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * A missing entry yields the immutable Collections.emptyList; otherwise a new list of parsed
     * UUIDs in cache order.
     */
    public List<UUID> getChildEndpointIds(RoutingGroupCommunicationEndpoint group) {
        List<String> childIds = routingGroupsCache.get(group.getName(), fromUUID(group.getGlobalId()));
        if (childIds == null) {
            return Collections.emptyList();
        }
        List<UUID> childUUIDs = new ArrayList<>();
        childIds.forEach((id) -> childUUIDs.add(toUUID(id)));
        return childUUIDs;
    }

    public List<String> getGroupNames() {
        List<String> groupNames = new ArrayList<>();
        for(String groupName : routingGroupsCache.toMap().keySet()) {
            groupNames.add(groupName);
        }
        return groupNames;
    }

    /**
     * Each name is paired with the first key of its inner map; names whose inner map is null at
     * lookup time are skipped.
     */
    public List<Pair<String,UUID>> getGroups() {
        List<Pair<String, UUID>> groups = new ArrayList<>();
        for(String groupName : routingGroupsCache.toMap().keySet()) {
            final String groupId = getFirstKey(routingGroupsCache.get(groupName));
            if (groupId != null) {
                groups.add(new Pair(groupName, UUID.fromString(groupId)));
            }
        }
        return groups;
    }

    public Map<String, Map<String, List<String>>> getRoutingGroupMap() {
        return routingGroupsCache.toMap();
    }

    /**
     * Ids that appear in no group cause no write. Example: with ids {A, B} where only A is a
     * child, there is one remove call, a sweep of every group name for emptiness, and one version
     * bump at the end. If no ids match, the cache and the version stay untouched.
     */
    public void removeChildren(Set<UUID>  globalEndpointIds) {
        boolean childrenRemoved = false;
        final Set<UUID> registryChildren = getAllChildIds();
        for (UUID childId : globalEndpointIds) {
            if (registryChildren.contains(childId)) {
                childrenRemoved = true;
                _logger.debug("Removing childId={} from all groups", childId);
                routingGroupsCache.remove(null, null, childId.toString());
            }
        }
        if (childrenRemoved) {
            for(String routingGroupName : getGroupNames()) {
                removeGroupIfEmpty(routingGroupName);
            }
            cacheVersion.incrementAndGet();
        }
    }

    public boolean isChild(CommunicationEndpoint endpoint) {
        return getAllChildIds().contains(endpoint.getGlobalId());
    }

    public boolean removeGroupIfEmpty(RoutingGroupCommunicationEndpoint group) {
        return removeGroupIfEmpty(group.getName());
    }

    /**
     * Only a successful removal bumps the version, so sweeping groups that still have children
     * leaves it unchanged.
     */
    private boolean removeGroupIfEmpty(String routingGroupName) {
        boolean groupWasRemoved = routingGroupsCache.removeIfEmpty(routingGroupName);
        _logger.debug("removeIfEmpty returned {} when called on group {}", groupWasRemoved, routingGroupName);
        if (groupWasRemoved) {
            cacheVersion.incrementAndGet();
        }
        return groupWasRemoved;
    }

    /**
     * The version is bumped whether or not the child was present, and the empty-group check may
     * bump it again. Removing a group's last child therefore bumps it twice.
     */
    private boolean removeChild(String routingGroupName, String groupId, String childId) {
        _logger.debug("removing childId={} from group={} {}", childId, routingGroupName, groupId);
        routingGroupsCache.remove(routingGroupName, groupId, childId);
        cacheVersion.incrementAndGet();
        return removeGroupIfEmpty(routingGroupName);
    }

    private boolean containsChild(CommunicationEndpoint child, RoutingGroupCommunicationEndpoint group) {
        return getChildEndpointIds(group).contains(child.getGlobalId());
    }

    private UUID toUUID(String uuidString) {
        return UUID.fromString(uuidString);
    }

    private String fromUUID(UUID uuid) {
        return uuid.toString();
    }

    /**
     * Returns null for a null map; which key counts as first depends on the map's iteration order.
     */
    private String getFirstKey(Map<String, List<String>> parentChildMap) {
        if (parentChildMap == null) {
            return null;
        }
        return parentChildMap.keySet().iterator().next();
    }

    /**
     * Flattens every child id across all groups into one set, so an endpoint listed in several
     * groups appears once.
     */
    private Set<UUID> getAllChildIds() {
        final Set<UUID> childIds = new HashSet<>();
        for (Map<String, List<String>> parentChildMap : routingGroupsCache.toMap().values()) {
            for (List<String> children : parentChildMap.values()) {
                for ( String childId : children) {
                    childIds.add(toUUID(childId));
                }
            }
        }
        return childIds;
    }
}
