/*
 * Carries a non-null name mask with its hints; clone rebuilds it from the same mask and hints and
 * copies the support state.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;

import java.util.List;

public class NameMaskInstruction extends Instruction {
	
	private final String nameMask;
	
	/**
	 * Constructor, takes a nameMask as a parameter.
	 * 
	 * @param nameMask
	 */
	public NameMaskInstruction(String nameMask, List<IHint> hints){
		super(hints);
		
		// Only null is rejected here; an empty mask is accepted unchanged.
		ArgumentValidator.validateNotNull(nameMask, "Argument [nameMask] can not be null.");		
		
		this.nameMask = nameMask;
	}

	/**
	 * @return the nameMask
	 */
	public String getNameMask() {
		return this.nameMask;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		NameMaskInstruction nameMaskInstruction = new NameMaskInstruction(this.getNameMask(), this.getHints());
		// Without this the copy would report INITIALIZED instead of the original's state.
		nameMaskInstruction.setSupportState(getSupportState());
		return nameMaskInstruction;
	}
}
