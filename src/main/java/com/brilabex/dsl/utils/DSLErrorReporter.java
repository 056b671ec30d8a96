/*
 * Logs Rhino script warnings and errors through the script logger and, for errors, also produces
 * an EvaluatorException. One shared instance is handed out by getInstance. Every callback passes
 * its arguments through getMessage, which adds the source name and position to the message when a
 * line number is known. A warning is only logged. An error is logged and then thrown. A runtime
 * error is logged and the exception is returned to Rhino rather than thrown.
 */
package com.brilabex.dsl.utils;

import com.brilabex.logging.LogUtilities;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;

/**
 * The error reporter for dsl errors. This class will log all errors
 */
public class DSLErrorReporter implements ErrorReporter
{
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLErrorReporter.class);
	private static final DSLErrorReporter INSTANCE = new DSLErrorReporter();
	
    public static DSLErrorReporter getInstance() {
		return INSTANCE;
	}

	protected String getMessage(String message, String sourceName,
			int line, int lineOffset) 
	{
		String formattedMessage = message;
		
		if (line > 0 ) {
			
			if (sourceName != null) {
				formattedMessage = String.format("Execution error in service script [%s] :: %s (%s#%s#%s)", sourceName, message, sourceName, line, lineOffset);
			}
			else {
				formattedMessage = String.format("%s (Line#%s)", message, line);
			}
		}
		return formattedMessage;
	}


	/**
	 * {@inheritDoc}
	 */
    public void warning(String message, String sourceName, int line,
        String lineSource, int lineOffset)
    {
    	_logger.warn(getMessage(message, sourceName, line, lineOffset));
    }

	/**
	 * {@inheritDoc}
	 */
    public void error(String message, String sourceName, int line,
        String lineSource, int lineOffset)
    {
    	_logger.error(getMessage(message, sourceName, line, lineOffset));
        // The exception carries the raw message, not the formatted one; the location travels in
        // its own fields.
        throw new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }

	/**
	 * {@inheritDoc}
	 */
    public EvaluatorException runtimeError(String message, String sourceName, int line,
        String lineSource, int lineOffset)
    {
    	_logger.error(getMessage(message, sourceName, line, lineOffset));
        // Under Rhino's ErrorReporter contract this exception is returned, and the caller decides
        // when to throw it.
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }
}
