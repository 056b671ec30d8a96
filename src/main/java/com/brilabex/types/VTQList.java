package com.brilabex.types;

import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

/**
 * Values queued for one property, oldest first.
 */
public class VTQList extends ArrayList<VTQ> {
	/**
	 * ArrayList is Serializable, so a fixed id keeps the stream id stable when this class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;
}
