/*
 * Base for search instructions. It holds a support state that starts at INITIALIZED and a
 * read-only list of hints. Subclasses supply clone, usually by rebuilding through their
 * constructor and copying the support state.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;

import java.util.Collections;
import java.util.List;

/**
 * Parent class for instructions.
 *
 */
public abstract class Instruction implements Cloneable {
	
	private SupportState supportState;
	private List<IHint> hints;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param hints
	 * 
	 * @throws IllegalArgumentException
	 */
	public Instruction(List<IHint> hints) {
		this.supportState = SupportState.INITIALIZED;
		
		ArgumentValidator.validateNotNull(hints, "Argument [hints] can not be null.");		
		
		// Wrapped so callers cannot modify hints through getHints; the wrapper is a view of the
		// caller's list, not a copy.
		this.hints = Collections.unmodifiableList(hints);
	}
	
	/**
	 * Clones an instruction.
	 * 
	 * @param instruction
	 */
	public Instruction(Instruction instruction) {
		ArgumentValidator.validateNotNull(instruction, "Argument [instruction] can not be null.");		
		
		this.hints = instruction.getHints();
		this.supportState = instruction.getSupportState();
	}
	
	public SupportState getSupportState() {
		return supportState;
	}

	/**
	 * Null is rejected, so the state always holds one of the SupportState values.
	 */
	public void setSupportState(SupportState supportState) {
		
		ArgumentValidator.validateNotNull(supportState, "Argument [supportState] can not be null.");
		
		this.supportState = supportState;
	}
	
	public List<IHint> getHints() {
		return this.hints;
	}
	
	@Override
	public abstract Object clone() throws CloneNotSupportedException;
}
