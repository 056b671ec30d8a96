package com.brilabex.common.exceptions.translate;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.InvalidRequestException;

/**
 * Turns exceptions of a storage back end (JDBC and the like) into BrilaBex exceptions with an
 * ErrorCode, and those into exceptions for the REST layer.
 */
public interface ExceptionTranslator
{
	/**
	 * True if the exception's class has an error code mapped.
	 */
	boolean isTranslationAvailable(Exception exception);

	/**
	 * True if the exception name (a class name or a back end's error state) has an error code
	 * mapped.
	 */
	boolean isTranslationAvailable(String exceptionName);

	/**
	 * The error code for an exception of the back end; each back end decides what identifies the
	 * exception (its class, an SQL state, ...).
	 */
	ErrorCode getErrorCode(Exception exception);

	/**
	 * Throws the exception translated: a BrilabexRuntimeException if isRuntime, else a
	 * DataAccessException. One that already is of these types is rethrown unchanged.
	 */
	void rethrowTranslated(boolean isRuntime, Exception originalException) throws DataAccessException, BrilabexRuntimeException;

	/**
	 * As rethrowTranslated(boolean, Exception), with a message added to the original one.
	 */
	void rethrowTranslated(boolean isRuntime, String message, Exception originalException) throws DataAccessException, BrilabexRuntimeException;

	/**
	 * As rethrowTranslated(boolean, Exception), also setting the message for the client and the
	 * HTTP status.
	 */
	void rethrowTranslated(boolean isRuntime, String message, String webStatusMessage, StatusCode statsCode, Exception originalException) throws DataAccessException, BrilabexRuntimeException;

	/**
	 * The exception to report to a REST client for a DataAccessException; null for null.
	 */
	InvalidRequestException toServiceException(DataAccessException twxException);

	/**
	 * The exception to report to a REST client for a BrilabexRuntimeException; null for null.
	 */
	InvalidRequestException toServiceException(BrilabexRuntimeException twxException);

	/**
	 * The original exception's message, followed by " : " and the custom message when one is
	 * given.
	 */
	String getErrorMessage(Exception originalException, String customMessage);
}
