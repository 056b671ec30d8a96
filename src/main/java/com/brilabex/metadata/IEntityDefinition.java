package com.brilabex.metadata;

import com.brilabex.types.INamedObject;

/**
 * 
 * Represents an entity definition object that exposes its thing shape metadata
 * 
 *
 */
public interface IEntityDefinition extends INamedObject
{
	/**
	 * Declared to throw, so callers must handle a failed metadata lookup.
	 */
	ThingShapeDefinition getMetadata() throws Exception;
}
