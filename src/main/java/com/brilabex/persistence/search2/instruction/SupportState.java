package com.brilabex.persistence.search2.instruction;

/**
 * Support state for an instruction.
 *
 */
public enum SupportState {
	/**
	 * Every newly constructed instruction starts here, while clones keep the source's state.
	 */
	INITIALIZED,
	SUPPORTED,
	PARTIALLY_SUPPORTED, // At least one field modifiers are supported.
	NOT_SUPPORTED
}
