package com.brilabex.persistence.provider;

import com.brilabex.thinggroups.ThingGroup;

/**
 * Provides access to methods for saving and loading thing group objects. Members are stored
 * through {@link IThingGroupMembersModelProvider}.
 */
public interface IThingGroupModelProvider extends IRootEntityModelProvider<ThingGroup> {

}
