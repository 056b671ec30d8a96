/*
 * Perspective base that exposes a property definition collection which subclasses assign
 * themselves.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.persistence.search2.hint.IHint;

import java.util.List;

public abstract class PropertyDefinitionPerspectiveInstruction extends PerspectiveInstruction {
	
	/**
	 * Not set by this constructor, so it stays null until a subclass assigns it.
	 */
	protected PropertyDefinitionCollection propertyDefinitions;
	
	/**
	 * @param hints
	 */
	public PropertyDefinitionPerspectiveInstruction(List<IHint> hints) {
		super(hints);
	}

	public PropertyDefinitionCollection getPropertyDefinitions() {
		return this.propertyDefinitions;
	}
}
