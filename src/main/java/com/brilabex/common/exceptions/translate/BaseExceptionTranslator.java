package com.brilabex.common.exceptions.translate;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a base implementation of the ExceptionTranslator interface. 
 * 
 */
public abstract class BaseExceptionTranslator implements ExceptionTranslator
{
	// Static mapping of repository error codes (stored locally) to REST status codes
	private static Map<ErrorCode, StatusCode> ERRORCODE_TO_RESTSTATUS = new HashMap<ErrorCode, StatusCode>();

	// Mapping of Java exception objects to a BrilaBex error code
	private static Map<String, ErrorCode> EXCEPTION_TO_ERRORCODE = new HashMap<String, ErrorCode>();
	
	/**
	 * Constant kept for subclasses, which inherit it as protected.
	 */
	protected static final String EXCEPTION_NAME = "Exception";
	
	// Singleton instance of the class
	protected static ExceptionTranslator INSTANCE = null;
	
	/**
	 * This constructor is disallowed from public visibility.
	 */
	protected BaseExceptionTranslator()
	{
		// Add mappings from error codes to http statuses here.
		mapErrorCodesToHttpStatusCodes();
		
		// Concrete classes implement this method to add mappings from Java exceptions to BrilaBex error
		// codes.
		populateExceptionsToErrorCodesMap();
	}
	
	/**
	 * Maps the BrilaBex error codes to HTTP status codes
	 */
	private static void mapErrorCodesToHttpStatusCodes()
	{
		// Both maps are static and shared by every subclass instance. Each constructor call puts
		// the same keys again, so the contents do not grow. An error code left out here gets a
		// null status from get.
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_SYNTAX, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_TRANSACTION, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_COMMUNICATION, StatusCode.STATUS_COMM_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INVALID_KEY, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INVALID_RESULTSET, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INVALID_SESSION, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_LOCK_ACQUIRE, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_NOT_IMPLEMENTED, StatusCode.STATUS_NOT_IMPLEMENTED);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED, StatusCode.STATUS_UNAUTHORIZED);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_RESOURCE_FAILURE, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_TIMEOUT, StatusCode.STATUS_COMM_TIMEOUT);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_REMOTE_SOLR_SERVER, StatusCode.STATUS_INTERNAL_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_SOLR_SERVER_CONFIG, StatusCode.STATUS_COMM_ERROR);
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_UNKOWN, StatusCode.STATUS_INTERNAL_ERROR);
	}

	/**
	 * Implementing classes must add to this map. The key is the fully qualified class name of the Java exception and 
	 * the value is the corresponding BrilaBex ErrorCode
	 */
	protected abstract void populateExceptionsToErrorCodesMap();

	/**
	 * Call this method from your implementing classes to add entries to the map between Java exceptions and 
	 * their corresponding BrilaBex error codes. The fully qualified class name should be used as the key and 
	 * the BrilaBex error code should be the value
	 * @param className
	 * @param errorCode
	 */
	protected void addToExceptionsToErrorCodesMap(String className, ErrorCode errorCode)
	{
		// Keys must match Class.getName(), for example "java.sql.SQLException". A later put for
		// the same name replaces the earlier code, across all subclasses.
		EXCEPTION_TO_ERRORCODE.put(className, errorCode);
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#isTranslationAvailable(java.lang.Exception)
	 */
	public boolean isTranslationAvailable(Exception exception)
	{
		// Lookup is by exact class name, so a subclass of a mapped exception is not matched. A
		// null exception gives false.
		if(exception != null && EXCEPTION_TO_ERRORCODE.containsKey(exception.getClass().getName()))
		{
			return true;
		}
		
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#isTranslationAvailable(java.lang.String)
	 */
	public boolean isTranslationAvailable(String exceptionName)
	{
		// A null name gives false instead of reaching the map.
		if(exceptionName != null && EXCEPTION_TO_ERRORCODE.containsKey(exceptionName))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Throws the exception translated into a DataAccessException, as rethrowTranslated(false,
	 * originalException) does. Translators for a particular store override this to throw their
	 * own exception type.
	 */
	public void rethrowTranslated(Exception originalException) throws Exception
	{
		rethrowTranslated(false, originalException);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#rethrowTranslated(boolean, java.lang.Exception)
	 */
	public void rethrowTranslated(boolean isRuntime, Exception originalException) throws DataAccessException, BrilabexRuntimeException
	{
		rethrowTranslated(isRuntime, null, null, null, originalException);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#rethrowTranslated(boolean, java.lang.String, java.lang.Exception)
	 */
	public void rethrowTranslated(boolean isRuntime, String message, Exception originalException) throws DataAccessException, BrilabexRuntimeException
	{
		rethrowTranslated(isRuntime, message, null, null, originalException);
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#rethrowTranslated(boolean, java.lang.String, java.lang.String, com.brilabex.common.RESTAPIConstants.StatusCode, java.lang.Exception)
	 */
	public void rethrowTranslated(boolean isRuntime, String message, String webStatusMessage, StatusCode statsCode, Exception originalException) throws DataAccessException, BrilabexRuntimeException
	{
		// Combine the original exception's message with the given message
		if(originalException != null)
		{
			message = getErrorMessage(originalException, message);
		}

		// It doesn't make sense to throw with an exceptions that already exists
		if(originalException instanceof DataAccessException)
		{
			// Exceptions that are already BrilaBex types are rethrown unchanged and unlogged,
			// whatever isRuntime says.
			throw (DataAccessException)originalException;
		}
		
		if(originalException instanceof BrilabexRuntimeException)
		{
			throw (BrilabexRuntimeException)originalException;
		}

		// Throw a new data access exception based on the old exception
		ErrorCode errorCode = getErrorCode(originalException);
		// The message given to the new exception is the formatted text of the error code.
		message = getErrorMessage(errorCode);
		if(isRuntime)
		{
			BrilabexRuntimeException exception = new BrilabexRuntimeException(getErrorCode(originalException), message, webStatusMessage, statsCode, originalException);
			// Every newly built exception is logged here once before it is thrown.
			LogUtilities.logExceptionDetails(getClass(), exception);
			throw exception;
		}
		else
		{
			DataAccessException exception = new DataAccessException(getErrorCode(originalException), message, webStatusMessage, statsCode, originalException);
			LogUtilities.logExceptionDetails(getClass(), exception);
			throw exception;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#toServiceException(com.brilabex.common.exceptions.DataAccessException)
	 */
	public InvalidRequestException toServiceException(DataAccessException twxException)
	{
		// Make sure we really got a BrilabexException...
		if(twxException == null)
		{
			return null;
		}
		
		// Pull the message out of the exception and include the formatted error code
		String message = getErrorMessage(twxException);
		// With no web status message, the client text falls back to the formatted error-code
		// message.
		String webStatusMessage = twxException.getWebStatusMessage() == null ? message : twxException.getWebStatusMessage();
		// A status set on the exception wins. Otherwise the error code is looked up, and a code
		// absent from the map yields a null status.
		StatusCode statusCode = twxException.getStatusCode() == null ? ERRORCODE_TO_RESTSTATUS.get(twxException.getErrorCode()) : twxException.getStatusCode();

		// Create a new InvalidRequestException to propogate to the client
        return new InvalidRequestException(message, webStatusMessage, statusCode, twxException);
	}

	/*
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#toServiceException(com.brilabex.common.exceptions.BrilabexRuntimeException)
	 */
	public InvalidRequestException toServiceException(BrilabexRuntimeException twxException)
	{
		// Make sure we really got a BrilabexException...
		if(twxException == null)
		{
			return null;
		}

		// Pull the message out of the exception and include the formatted error code
		String message = getErrorMessage(twxException);
		// Same fallback rules as the DataAccessException overload.
		String webStatusMessage = twxException.getWebStatusMessage() == null ? message : twxException.getWebStatusMessage();
		StatusCode statusCode = twxException.getStatusCode() == null ? ERRORCODE_TO_RESTSTATUS.get(twxException.getErrorCode()) : twxException.getStatusCode();
		
		// Create a new InvalidRequestException to propogate to the client
		return new InvalidRequestException(message, webStatusMessage, statusCode, twxException);
	}

	/**
	 * Given an exception class name, return the corresponding ErrorCode for a BrilaBex exception. If no mapping 
	 * exists, return the generic data access error (ErrorCode.ERROR_DATAACCESS_UNKOWN)
	 * @param exceptionName
	 * @return
	 */
	protected ErrorCode getErrorCode(String exceptionName)
	{
		// If we didn't establish some valid mappings, return the generic code
		ErrorCode errorCode = ErrorCode.ERROR_DATAACCESS_UNKOWN;
		// Any failure during lookup leaves the generic code in place.
		try
		{
			if(isTranslationAvailable(exceptionName))
			{
				// A name mapped to a null code returns null, not the generic code.
				errorCode = EXCEPTION_TO_ERRORCODE.get(exceptionName);
			}
		}
		catch (Exception e)
		{
			// Ignore this and return the generic error
		}

		return errorCode;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.brilabex.common.exceptions.translate.ExceptionTranslator#getErrorMessage(java.lang.Exception, java.lang.String)
	 */
	public String getErrorMessage(Exception originalException, String customMessage)
	{
		String message = customMessage;
		
		// If a custom message was provided, append the original exeptions message
		if(!StringUtilities.isNullOrEmpty(customMessage))
		{
			// Example: message "timeout" with custom text "saving" gives "timeout : saving". A
			// null original message gives "null : saving".
			message = originalException != null ? originalException.getMessage() + " : " + customMessage : customMessage; 
		}
		else
		{
			// Otherwise use the exception's message if the exception exists
			message = originalException != null ? originalException.getMessage() : "Message was null";
		}

		return message;
	}
	
	
	/**
	 * Helper method to take a DataAccessException and format an error message from its error code
	 * @param exception
	 * @return DataAccessException message
	 */
	protected String getErrorMessage(DataAccessException exception)
	{
		if(exception == null)
		{
			// Returns the text "null" rather than a null reference, so callers always get a
			// string.
			return "null";
		}

		return getErrorMessage(exception.getErrorCode());
	}
	
	/**
	 * Convenience Helper method to take a BrilabexRuntimeException and format an error message from its error code
	 * @param exception
	 * @return
	 */
	protected String getErrorMessage(BrilabexRuntimeException exception)
	{
		if(exception == null)
		{
			return "null";
		}

		return getErrorMessage(exception.getErrorCode());
	}

	/**
	 * Convenience Helper method to take a ErrorCode and format an error message using its message format
	 * @param errorCode
	 * @return
	 */
	protected String getErrorMessage(ErrorCode errorCode)
	{
		if(errorCode == null)
		{
			return "null";
		}
		
		String message = "Unrecoverable data access error. Please contact the administrator";
		// The format receives the code value as argument 0 and the default text as argument 1.
		Object [] errorMessageArgs = new Object[] { errorCode.errorCode(), message };
		
		try
		{
			// If formatting throws, the default text above is returned.
			message = errorCode.messageFormat().format(errorMessageArgs);
		}
		catch (Exception e)
		{
			// Keep the default message if formatting fails
		}

		return message;
	}
}
