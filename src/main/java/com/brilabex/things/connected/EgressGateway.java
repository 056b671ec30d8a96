/*
 * Declares a thing shape that is identified by its simple class name.
 */
package com.brilabex.things.connected;

import com.brilabex.thingshape.ThingShape;

public class EgressGateway extends ThingShape
{
	/**
	 * Holds the string "EgressGateway", taken from the class name, so renaming the class also
	 * changes this value.
	 */
	public static final String SHAPE_NAME = EgressGateway.class.getSimpleName();

}
