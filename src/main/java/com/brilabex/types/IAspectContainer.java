package com.brilabex.types;

import com.brilabex.types.collections.AspectCollection;

/**
 * An object that carries an AspectCollection.
 */
public interface IAspectContainer {
	public AspectCollection getAspects();

	public void setAspects(AspectCollection value);
}
