package com.brilabex.security.contenttype;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;

/**
 * This filter checks the POST, PUT and DELETE requests' content types to make sure
 * they are one of {@code application/json}, {@code text/xml}, 
 * {@code application/xml}, {@code application/x-www-form-urlencoded},
 * {@code multipart/form-data}. If it is none of above, a
 * {@link javax.servlet.http.HttpServletResponse#SC_FORBIDDEN} response is sent.
 * 
 * Note that it is only checked for POST, PUT and DELETE requests (content types for 
 * these requests must be one of above, NOT NULL).
 */
public class ContentTypeFilter implements Filter
{
	private static final String TWX_XSRF_TOKEN_VALUE = "TWX-XSRF-TOKEN-VALUE";
	
	private static final String X_XSRF_TOKEN = "X-XSRF-TOKEN";
	
	private static final String METHOD_DELETE = "DELETE";
	
	private static final String METHOD_POST = "POST";
	
	private static final String METHOD_PUT = "PUT";
	
	private static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(ContentTypeFilter.class);
	
	private static final String PATH_SEPARATOR = ";";
	
	private Set<String> _pathsToBeIgnoredForDELETE = new HashSet<>();
	
	private Set<String> _pathsToBeIgnoredForPOST = new HashSet<>();
	
	/*
	 * Parameter names for ContentTypeFilter.
	 */
	private static final String PATHS_TO_BE_IGNORED_DELETE = "paths-to-be-ignored-for-DELETE";
	private static final String PATHS_TO_BE_IGNORED_POST = "paths-to-be-ignored-for-POST";
	
	/**
	 * Sends 403 if content type doesn't match to requirement.
	 * Requirement: 
	 * 
	 * If it is a multipart request, header X-XSRF-TOKEN MUST carry the expected value.
	 * 
	 * Content Type must be one of these: application/json, application/x-www-form-
	 * urlencoded(only for login page and SSO), text/xml, application/xml
	 * 
	 * For certain url, content type will be skipped, this can be configured 
	 * in web.xml under tag {@literal<}init-param{@literal>}.
	 * For example:
	 * <filter>
     *     <filter-name>ContentTypeFilter</filter-name>
     *     <filter-class>com.brilabex.security.contenttype.ContentTypeFilter</filter-class>
     *     <init-param>
     *         <param-name>paths-to-be-ignored-for-DELETE</param-name>   <---- needs to be matched with fields
     *         <param-value>/Brilabex/Subscriptions</param-value>
     *     </init-param>
     *     <init-param>
     *         <param-name>paths-to-be-ignored-for-POST</param-name>  <---- needs to be matched with fields
     *         <param-value>/Brilabex/Subscriptions</param-value>
     *     </init-param>
     * </filter>
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
					throws IOException, ServletException
	{
		// With no platform subsystem found, checking stays on. Only an explicit false turns it
		// off.
		boolean isFilterContentType = true;
		PlatformSubsystem platformSubsystem = (PlatformSubsystem)SubsystemManager.getInstance().getEntityDirect(PlatformSubsystem.class.getSimpleName());
		if (null != platformSubsystem) 
			isFilterContentType = platformSubsystem.isFilterContentType();
		
		if (isFilterContentType)
		{
			// Non-HTTP requests go straight to the chain.
			if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
			{
				HttpServletRequest req = (HttpServletRequest) request;
				final HttpServletResponse res = (HttpServletResponse) response;
				// Uppercased so the method constants match whatever case the client sent.
				final String method = req.getMethod().toUpperCase();
				
				boolean exclude = false;
				
				/*
				 * Excluded content type check for certain url.
				 */
				if (METHOD_DELETE.equals(method))
				{
					// Exclusions exist for DELETE and POST only, so a PUT is always checked.
					exclude = excludedForPath(req, _pathsToBeIgnoredForDELETE);
				}
				else if (METHOD_POST.equals(method))
				{
					exclude = excludedForPath(req, _pathsToBeIgnoredForPOST);
				}
				
				// GET, HEAD, OPTIONS and other methods are never checked.
				if (!exclude && (METHOD_POST.equals(method) || METHOD_PUT.equals(method) || METHOD_DELETE.equals(method)))
				{
					String contentTypeHeader = req.getHeader("Content-Type");
					// getMimeType drops parameters, so application/json; charset=UTF-8 compares as
					// application/json. A missing header gives null, which is rejected below.
					String contentType = contentTypeHeader == null ? null : ContentType.parse(contentTypeHeader).getMimeType();
					// JSON and XML bodies pass for any URI. The branches below run in this order
					// only for other types.
					if ("application/json".equalsIgnoreCase(contentType) || 
							"text/xml".equalsIgnoreCase(contentType) ||
							"application/xml".equalsIgnoreCase(contentType))
					{
						// all good
					}
					else if (null == contentType)
					{
						if (_applicationLogger.isErrorEnabled())
						{
							_applicationLogger.error("Null content type from {}", req.getRequestURL().toString());
						}
						// Each rejection sends 403 and returns without calling the chain.
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					else if (ServletFileUpload.isMultipartContent(req))
					{
						// isMultipartContent is true only for a POST whose type starts with
						// multipart/. A multipart PUT or DELETE therefore reaches the form branch
						// and is refused there.
						String csrfHeader = req.getHeader(X_XSRF_TOKEN);
						// The header must equal this constant exactly, case included, and a
						// missing header fails too.
						if (!TWX_XSRF_TOKEN_VALUE.equals(csrfHeader))
						{
							if (_applicationLogger.isErrorEnabled())
							{
								_applicationLogger.error("Forbidden file upload from {}", req.getRequestURL().toString());
							}
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
					else if (!"application/x-www-form-urlencoded".equalsIgnoreCase(contentType))
					{
						if (_applicationLogger.isErrorEnabled())
						{
							_applicationLogger.error("Forbidden content from {}: {}", req.getRequestURL().toString(), contentType);
						}
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					else
					{
						// Form-urlencoded bodies pass only for these two URIs, compared ignoring
						// case. The request URI includes the context path and excludes the query
						// string.
						String uri = req.getRequestURI();
						if ("/Brilabex/Home".equalsIgnoreCase(uri) || "/Brilabex/saml/SSO".equalsIgnoreCase(uri))
						{
							// POST login form
							// POST IDP-initiated SSO
						}
						else
						{
							if (_applicationLogger.isErrorEnabled())
							{
								_applicationLogger.error("Forbidden content({}) for URI({})", contentType, req.getRequestURL().toString());
							}
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
				}
			}
		}
		// Reached when checking is off, the path is excluded, the method is not checked or the
		// content was accepted.
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		// Both sets are filled once here and only read afterwards.
		initIgnoreMap(filterConfig, PATHS_TO_BE_IGNORED_DELETE, _pathsToBeIgnoredForDELETE);
		initIgnoreMap(filterConfig, PATHS_TO_BE_IGNORED_POST, _pathsToBeIgnoredForPOST);
	}

	@Override
	public void destroy()
	{
	}

	private void initIgnoreMap(FilterConfig filterConfig, String paramName, Set<String> paths)
	{
		String pathsString = filterConfig.getInitParameter(paramName);
		// A missing or whitespace-only parameter leaves the set empty, so nothing is excluded.
		if (StringUtils.isBlank(pathsString))
			return;
		
		if (pathsString.contains(PATH_SEPARATOR))
		{
			// Entries are not trimmed, so "/a; /b" stores " /b", which never matches.
			String[] pathArray = pathsString.split(PATH_SEPARATOR);
			for (String path : pathArray)
			{
				paths.add(path);
			}
		}
		else
		{
			paths.add(pathsString);
		}
	}
		
	private boolean excludedForPath(HttpServletRequest req, Set<String> paths)
	{
		boolean exclude = false;
		if (paths == null || paths.size() <= 0)
			return exclude;
		
		String servletPath = req.getServletPath();
		for (String path : paths)
		{
			if (!servletPath.isEmpty() && (path.equals(servletPath) || path.equals(req.getContextPath() + servletPath)))
			{
				exclude = true;
				break;
			}
		}
		
		return exclude;
	}
}
