package com.brilabex.logging;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * A logback conversion word that customizes the application of a logback message.
 * Specifically, this message replaces carriage returns and newlines with underscores.
 * This helps avoid log injection vulnerabilities
 */
public class BrilaBexMessageConverter extends MessageConverter {

	public String convert(ILoggingEvent event) {
		String convertedString = super.convert(event);

		if (convertedString != null) {
			// Each CR or LF becomes one underscore, so one event stays on one line. Example:
			// "a\r\nb" becomes "a__b".
			convertedString = convertedString.replaceAll("[\n\r]", "_");
		}

		return convertedString;
	}
}
