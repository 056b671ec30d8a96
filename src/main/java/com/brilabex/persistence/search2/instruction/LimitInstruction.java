package com.brilabex.persistence.search2.instruction;

import com.brilabex.persistence.search2.hint.IHint;

import java.util.List;

/**
 * Limits a number of results fetched
 *
 */
public class LimitInstruction extends Instruction {
	/**
	 * Not checked, so zero or negative limits are stored as given.
	 */
	final int limit;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param limit
	 * @param hints
	 */
	public LimitInstruction(int limit, List<IHint> hints) {
		super(hints);
		this.limit = limit;
	}

	public int getLimit(){
		return this.limit;
	}
	
	/**
	 * The copy carries the limit, the shared hint list and the support state.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		LimitInstruction limitInstruction = new LimitInstruction(this.getLimit(), this.getHints());
		limitInstruction.setSupportState(getSupportState());
		return limitInstruction;
	}
}
