package com.brilabex.security.contenttype;

import com.brilabex.logging.LogUtilities;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * This filter checks the requests' content length to make sure
 * they shall not be any bigger then a certain size (e.g. max-allowed-length-in-bytes = 1024 bytes).
 * Requests whose URL contains an entry of the comma separated white-list are not limited.
 * 
 * You can configure it in the web.xml under the tag {@literal<}init-param{@literal>}.
 * Sample configuration:
 *   <filter>
 *      <filter-name>ContentLengthFilter</filter-name>
 *      <filter-class>com.brilabex.security.contenttype.ContentLengthFilter</filter-class>
 *      <init-param>
 *          <param-name>max-allowed-length-in-bytes</param-name>
 *          <param-value>1024</param-value>
 *      </init-param>
 *   </filter>
 *  <filter-mapping>
 *       <filter-name>ContentLengthFilter</filter-name>
 *       <url-pattern>/api/*</url-pattern>
 *       <url-pattern>/SDK/2/Connect</url-pattern>
 *       <url-pattern>/SDK/2/PushNotify</url-pattern>
 *       <url-pattern>/SDK/2/Custom</url-pattern>
 *       <url-pattern>/Brilabex/Home</url-pattern>
 *       <dispatcher>REQUEST</dispatcher>
 *  </filter-mapping>
 * 
 * If you don't set max-allowed-length-in-bytes in your web.xml, default value is set to 64*1024*1024 bytes.
 * 
 * If you don't want to limit the size of content, set max-allowed-length-in-bytes to -1.
 */
public class ContentLengthFilter implements Filter
{
	private static Logger _applicationLogger = LogUtilities.getInstance().getApplicationLogger(ContentLengthFilter.class);
	
	private static final String MAX_ALLOWED_LENGTH = "max-allowed-length-in-bytes";
	
	private static final String WHITE_LIST = "white-list";
	
	/**
	 * Static, so every instance shares the limit and the white-list. Each init overwrites the
	 * limit and adds to the same list.
	 */
	private static int maxAllowedLength = 64 * 1024 * 1024;
	
	private static Set<String> whiteList = new HashSet<>();
	
	/**
	 * Sends 403 if the size of content is bigger then max size specified in web.xml
	 * and the request URL is not white-listed.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		// Only exactly -1 turns the limit off.
		if (maxAllowedLength != -1 && request instanceof HttpServletRequest && response instanceof HttpServletResponse)
		{
			HttpServletRequest req = (HttpServletRequest) request;
			final HttpServletResponse res = (HttpServletResponse) response;
			// The servlet API returns -1 when the length is unknown or above Integer.MAX_VALUE.
			// Such requests pass this check.
			int contentLength = req.getContentLength();
			if (contentLength > maxAllowedLength)
			{
				boolean bAbortExecution = true;
				
				if (whiteList.size() > 0)
				{
					String url = req.getRequestURL().toString();
					for (String listItem : whiteList)
					{
						// Plain substring match against the full URL, including scheme and host.
						// For example, the entry "Custom" matches "/SDK/2/Custom" and any other
						// URL containing that text.
						if (url.contains(listItem))
						{
							bAbortExecution = false;
							break;
						}
					}
				}
				
				if (bAbortExecution)
				{
					_applicationLogger.error("Content Length ({}) of {} bigger then max allowed", contentLength, req.getRequestURL());
					// The filter answers 403 and does not call the chain.
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
		}
		// Non-HTTP requests, and HTTP requests within the limit, are passed on unchanged.
		chain.doFilter(request, response);
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		String sMaxAllowedLength = filterConfig.getInitParameter(MAX_ALLOWED_LENGTH);
		if (!StringUtils.isBlank(sMaxAllowedLength))
		{
			try
			{
				// A value that fails to parse leaves the previous limit in place, which is the
				// default unless an earlier init changed it.
				maxAllowedLength = Integer.parseInt(sMaxAllowedLength);
			}
			catch (NumberFormatException ne)
			{
				_applicationLogger.error("ContentLengthFilter: Non-numeric value for " 
				+ "max-allowed-length-in-bytes: {}.", sMaxAllowedLength);
			}
		}
		_applicationLogger.debug("max-allowed-length-in-bytes for ContentLengthFilter is {}", maxAllowedLength);
		
		String sWhiteList = filterConfig.getInitParameter(WHITE_LIST);
		if (!StringUtils.isBlank(sWhiteList))
		{
			String[] split = sWhiteList.split(",");
			for (int i = 0; i < split.length; i++)
			{
				// Entries are trimmed, and the set drops duplicates.
				whiteList.add(split[i].trim());
			}
		}
		_applicationLogger.debug("white-list for ContentLengthFilter is {}", sWhiteList);
	}

	@Override
	public void destroy()
	{
	}

}
