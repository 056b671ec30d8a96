package com.brilabex.persistence.search2.instruction;

import com.brilabex.persistence.search2.hint.IHint;

import java.util.List;

/**
 * Offsets the results by a specific number 
 *
 */
public class OffsetInstruction extends Instruction {
	/**
	 * Not checked, so negative offsets are stored as given.
	 */
	private final int offset;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param offset
	 * @param hints
	 */
	public OffsetInstruction(int offset, List<IHint> hints) {
		super(hints);
		this.offset = offset;
	}

	public int getOffset(){
		return this.offset;
	}

	/**
	 * The copy carries the offset, the shared hint list and the support state.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		OffsetInstruction offsetInstruction = new OffsetInstruction(this.getOffset(), this.getHints());
		offsetInstruction.setSupportState(getSupportState());
		return offsetInstruction;
	}
}
