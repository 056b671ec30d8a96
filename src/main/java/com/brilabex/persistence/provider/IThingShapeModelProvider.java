package com.brilabex.persistence.provider;

import com.brilabex.thingshape.ThingShape;

/**
 * Provides access to providers which handle CRUD for Thing shapes
 * 
 *
 */
public interface IThingShapeModelProvider extends IRootEntityModelProvider<ThingShape> {
}
