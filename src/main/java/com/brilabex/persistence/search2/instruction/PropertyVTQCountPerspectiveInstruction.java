package com.brilabex.persistence.search2.instruction;

import com.brilabex.persistence.search2.hint.IHint;

import java.util.Collections;
import java.util.List;

/**
 * Perspective instruction for property VTQ counts.
 *
 */
public class PropertyVTQCountPerspectiveInstruction extends PerspectiveInstruction {
	
	/**
	 * Constructor, initializes the instruction with no hints.
	 */
	public PropertyVTQCountPerspectiveInstruction() throws Exception{
		super(Collections.emptyList());
	}
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param hints
	 */
	public PropertyVTQCountPerspectiveInstruction(List<IHint> hints) throws Exception{
		super(hints);
	}
	
	/**
	 * Clone constructor.
	 * 
	 * @param instruction
	 * @throws Exception
	 */
	public PropertyVTQCountPerspectiveInstruction(PropertyVTQCountPerspectiveInstruction instruction) throws Exception{
		// Only the hints are taken, and the support state is set separately by clone. A null
		// argument throws NullPointerException.
		super(instruction.getHints());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PropertyVTQCountPerspectiveInstruction instruction = null;
		try {
			// The constructors declare Exception, so clone reports any failure as
			// CloneNotSupportedException.
			instruction = new PropertyVTQCountPerspectiveInstruction(this);
			instruction.setSupportState(getSupportState());
			return instruction;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}
}
