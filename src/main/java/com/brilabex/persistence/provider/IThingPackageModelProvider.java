package com.brilabex.persistence.provider;

import com.brilabex.thingpackages.ThingPackage;

/**
 * Provides access to methods which read, update, and delete thing package
 * objects
 */
public interface IThingPackageModelProvider extends IRootEntityModelProvider<ThingPackage> {

}
