package com.flexnet.licensing.exceptions;

import com.flexnet.lm.FlxException;

/**
 * Stand-in for the FlexNet licensing client's exception raised when a trial was loaded before.
 */
public class TrialAlreadyLoadedException extends FlxException {
	private static final long serialVersionUID = 1L;

	public TrialAlreadyLoadedException(String message) {
		super(message);
	}
}
