package com.flexnet.lm;

/**
 * Stand-in for the FlexNet licensing client's exception (the client is not served by any
 * registry). The licensing code catches it around every call into the client.
 */
public class FlxException extends Exception {
	private static final long serialVersionUID = 1L;

	public FlxException(String message) {
		super(message);
	}
}
