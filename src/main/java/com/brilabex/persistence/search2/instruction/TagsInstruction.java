/*
 * Holds a non-null tag collection with hints; clone gives the copy a cloned tag collection rather
 * than the same object.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.types.TagCollection;

import java.util.List;

/**
 * Tags for filtering
 *
 */
public class TagsInstruction extends Instruction {
	private final TagCollection tags;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param tags
	 * @param hints
	 * 
	 * @throws IllegalArgumentException
	 */
	public TagsInstruction(TagCollection tags, List<IHint> hints) {
		super(hints);
		
		ArgumentValidator.validateNotNull(tags, "Argument [tags] can not be null.");		
		
		this.tags = tags;
	}

	public TagCollection getTags() {
		return this.tags;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		TagsInstruction tagsInstruction = new TagsInstruction(this.getTags().clone(), this.getHints());
		// The support state is copied separately because the constructor starts every instruction
		// at INITIALIZED.
		tagsInstruction.setSupportState(getSupportState());
		return tagsInstruction;
	}
}
