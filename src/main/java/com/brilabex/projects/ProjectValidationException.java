/*
 * Carries a project validation failure together with a REST status code, passing both unchanged to
 * GenericHTTPException.
 */
package com.brilabex.projects;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;

public class ProjectValidationException extends GenericHTTPException {
	private static final long serialVersionUID = 1L;

	public ProjectValidationException(final String message, final RESTAPIConstants.StatusCode statusCode) {
		super(message, statusCode);
	}
}
