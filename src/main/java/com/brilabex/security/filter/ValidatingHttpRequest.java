package com.brilabex.security.filter;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.utils.ESAPIUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.errors.ValidationException;
import org.slf4j.Logger;

/**
 * Wrapper class to validate the HTTP parameters and header input.
 * 
 */
public class ValidatingHttpRequest extends HttpServletRequestWrapper {

	/** The error logger. */
	private static Logger _errorLogger = LogUtilities.getInstance().getErrorLogger(ValidatingHttpRequest.class);

	/** The _request. */
	private HttpServletRequest _request;

	/** The _parameters cache. */
	private Map<String, String> _parametersCache = new HashMap<String, String>();

	/** The _headers cache. */
	private Map<String, String> _headersCache = new HashMap<String, String>();

	/**
	 * Instantiates a new validating http request.
	 * 
	 * @param request
	 *            the request
	 */
	public ValidatingHttpRequest(HttpServletRequest request) {
		// Every read goes through _request directly, and each wrapper keeps its own caches, so
		// validated values last only as long as this wrapper instance.
		super(request);
		_request = request;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String name) {
		// Only validated results are cached, including null for an absent parameter; a value that
		// fails validation is not cached, so each later call validates and logs again.
		if (_parametersCache.containsKey(name)) {
			return _parametersCache.get(name);
		}
		// On validation failure the caller gets an empty string, neither null nor the raw value.
		String result = "";
		try {
			final String value = _request.getParameter(name);
			result = getValidParameterInput(name, value);
			_parametersCache.put(name, result);
		} catch (ValidationException | IntrusionException e) {
			if (_errorLogger.isErrorEnabled()) {
				_errorLogger.error("Error occurred while validating HTTP parameter: {}. {}", name, e.getMessage());
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
	 */
	@Override
	public String[] getParameterValues(String name) {
		// Values that fail validation are dropped, not replaced, so the array can be shorter than
		// the original; with no such parameter the result is an empty array, never null.
		final String[] values = _request.getParameterValues(name);
		final List<String> validValues = new ArrayList<String>();
		if (values != null) {
			for (String value : values) {
				try {
					String clean = getValidParameterInput(name, value);
					validValues.add(clean);
				} catch (ValidationException | IntrusionException e) {
					if (_errorLogger.isErrorEnabled()) {
						_errorLogger.error("Error occurred while validating HTTP parameter: {}. {}", name,
								e.getMessage());
					}
				}
			}
		}
		return validValues.toArray(new String[validValues.size()]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequestWrapper#getHeader(java.lang.String)
	 */
	@Override
	public String getHeader(String name) {
		// Cached by the name exactly as passed, while the pattern lookup lowercases it, so "Host"
		// and "host" are cached apart but checked against the same pattern.
		if (_headersCache.containsKey(name)) {
			return _headersCache.get(name);
		}
		String result = "";
		try {
			final String value = _request.getHeader(name);
			result = getValidHeaderInput(name, value);
			_headersCache.put(name, result);
		} catch (ValidationException | IntrusionException e) {
			if (_errorLogger.isErrorEnabled()) {
				_errorLogger.error("Error occurred while validating HTTP header: {}. {}", name, e.getMessage());
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequestWrapper#getHeaders(java.lang.String)
	 */
	@Override
	public Enumeration<String> getHeaders(String name) {
		// As in getParameterValues, failing values are left out, and a missing header gives an
		// empty enumeration rather than null.
		final Vector<String> validValues = new Vector<String>();
		Enumeration<String> values = _request.getHeaders(name);
		if (values != null) {
			while (values.hasMoreElements()) {
				try {
					String value = values.nextElement();
					String clean = getValidHeaderInput(name, value);
					validValues.add(clean);
				} catch (ValidationException | IntrusionException e) {
					if (_errorLogger.isErrorEnabled()) {
						_errorLogger.error("Error occurred while validating HTTP header: {}. {}", name, e.getMessage());
					}
				}
			}
		}
		return validValues.elements();
	}

	/**
	 * Gets the valid input.
	 * 
	 * @param context
	 *            the context
	 * @param type
	 *            the type
	 * @param name
	 *            the name
	 * @param defaultPattern
	 *            the default pattern
	 * @param value
	 *            the value
	 * @param maxLength
	 *            the max length
	 * @return the valid input
	 * @throws ValidationException
	 *             the validation exception
	 */
	private String getValidInput(String context, String type, String name, Pattern defaultPattern, String value,
			int maxLength) throws ValidationException {
		// A pattern configured for the specific name wins over the default. For parameter "id" the
		// key is "HTTPParameterValue_id"; for header "Accept" it is "HTTPHeaderValue_accept".
		String typeName = type + "_" + name;
		Pattern p = ESAPIUtilities.getSecurityConfiguration().getValidationPattern(typeName);
		if (p != null) {
			return ESAPIUtilities.getValidator().getValidInput(context + name, value, typeName, p, maxLength, true,
					true);
		}
		return ESAPIUtilities.getValidator().getValidInput(context + name, value, type, defaultPattern, maxLength, true,
				true);
	}

	/**
	 * Gets the valid parameter input.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @return the valid parameter input
	 * @throws ValidationException
	 *             the validation exception
	 * @throws IntrusionException
	 *             the intrusion exception
	 */
	private String getValidParameterInput(String name, String value) throws ValidationException, IntrusionException {
		// Absent values pass through as null without validation.
		if (value == null) {
			return null;
		}
		return getValidInput("HTTP parameter name: ", "HTTPParameterValue", name,
				ESAPIUtilities.getDefaultParameterValuePattern(), value,
				ESAPIUtilities.getHttpRequestParameterMaxLength());
	}

	/**
	 * Gets the valid header input.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @return the valid header input
	 * @throws ValidationException
	 *             the validation exception
	 * @throws IntrusionException
	 *             the intrusion exception
	 */
	private String getValidHeaderInput(String name, String value) throws ValidationException, IntrusionException {
		if (value == null) {
			return null;
		}
		return getValidInput("HTTP header value: ", "HTTPHeaderValue", name.toLowerCase(),
				ESAPIUtilities.getDefaultHeaderValuePattern(), value, ESAPIUtilities.getHttpRequestHeaderMaxLength());
	}

}
