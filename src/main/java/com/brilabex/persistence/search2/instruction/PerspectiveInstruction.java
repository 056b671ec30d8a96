package com.brilabex.persistence.search2.instruction;

import com.brilabex.persistence.search2.hint.IHint;

import java.util.List;

/**
 * Base for perspective instructions. It adds nothing to Instruction but the type.
 */
public abstract class PerspectiveInstruction extends Instruction {
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param hints
	 */
	public PerspectiveInstruction(List<IHint> hints) {
		super(hints);
	}
}
