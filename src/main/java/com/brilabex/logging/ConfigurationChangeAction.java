package com.brilabex.logging;

/**
 * The kinds of action a ConfigurationChange can record.
 */
public enum ConfigurationChangeAction {
	/**
	 * The three BLOCK_CHANGE values mark block boundaries. toString prints them without a reason.
	 */
	CREATE, MODIFY, DELETE, BEGIN_BLOCK_CHANGE, END_BLOCK_CHANGE, ABORT_BLOCK_CHANGE, FORCEEDIT, UNKNOWN
}
