package com.brilabex.webservices.utils;

import com.brilabex.common.RESTAPIConstants;

import javax.servlet.http.HttpServletRequest;

/**
 * This class contains various utility functions 
 */
public final class ServletUtilities {

    // Prevent instantiation
    private ServletUtilities() {}

    /**
     * Parse the request headers or query parameters to determine which type of data the user
     * wants to receive.
     *
     * @param request  The request object from the servlet
     * @return a string representation of the MIME type.
     */
	public static String getResponseMIMEType(HttpServletRequest request) {

      // Determine what the server should return based on what types the client support.
      if (request.getParameter("Accept") != null) {	// check query parameter foremost
        String contentType = request.getParameter("Accept");
        // A query parameter that is present but unsupported does not fall back to the header. The
        // method returns "text/html" instead.
        String supportedType = RESTAPIConstants.getSupportedAcceptType(contentType);
        if (supportedType != null) {
          return supportedType;
        }
      }
      else {	// check header for accepted types, in order of preference
        String requestedType = request.getHeader("Accept");
        if(requestedType != null) {
          // Entries are tried in the order the client listed them, and the first supported one
          // wins. Quality values are not weighed, and each entry goes in untrimmed with any
          // parameters attached, e.g. " application/json;q=0.9".
          String[] requestedTypes = requestedType.split(",");
          for (int type = 0; type < requestedTypes.length; type++) {
            String supportedType = RESTAPIConstants.getSupportedAcceptType(requestedTypes[type]);
            if (supportedType != null) {
              return supportedType;
            }
          }
        }
      }
      // If we get this far, we couldn't find a type we like. Return the default.
      return "text/html";
    }

    /**
     * Parse the request headers or query parameters to determine which type of data the user
     * has sent.
     *
     * @param request  The request object from the servlet
     * @return a string representation of the MIME type.
     */
	public static String getRequestMIMEType(HttpServletRequest request) {
      // The query parameter overrides the request's own Content-Type, even when its value is
      // unsupported.
      if (request.getParameter("Content-Type") != null) {
        String rawContentType = request.getParameter("Content-Type");
        // Only the media type before the first ";" is kept, e.g. "application/json; charset=UTF-8"
        // becomes "application/json".
        String contentType = rawContentType.split(";")[0];
        String supportedType = RESTAPIConstants.getSupportedContentType(contentType);
        if (supportedType != null) {
          return supportedType;
        }
      }
      else {
        String rawContentType = request.getContentType();
        if (rawContentType != null) {
          String contentType = rawContentType.split(";")[0];
          String supportedType = RESTAPIConstants.getSupportedContentType(contentType);
          if (supportedType != null) {
            return supportedType;
          }
        }
      }

      // If we get this far, we couldn't find a type we like. Return the default.
      return "text/html";
    }
  
    /**
     * Splits the URI of an HTTP request into its component parts.
     * 
     * @param request         - The HTTP request that came in from the servlet
     * @param servletName     - The ID of the servlet receiving the request
     * @return                - An array containing a text representation of each section of the URI
     */
    public static String[] splitURL(HttpServletRequest request, String servletName) {
        // The URI excludes the query string and is not decoded.
        String sURI = request.getRequestURI();
        return RESTAPIConstants.splitURL(sURI, servletName);
    }
  
}
