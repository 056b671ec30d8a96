package com.brilabex.security.contenttype;

import com.brilabex.logging.LogUtilities;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.util.LimitedInputStream;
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
	
	private static int maxAllowedLength = 64 * 1024 * 1024;
	
	private static Set<String> whiteList = new HashSet<>();
	
	/**
	 * Sends 403 if the size of content is bigger then max size specified in web.xml
	 * and the request URL is not white-listed. A chunked body, whose size is not known
	 * up front, fails to be read past that size instead.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		if (maxAllowedLength != -1 && request instanceof HttpServletRequest && response instanceof HttpServletResponse)
		{
			HttpServletRequest req = (HttpServletRequest) request;
			final HttpServletResponse res = (HttpServletResponse) response;
			long contentLength = req.getContentLengthLong();
			// A chunked body has no length up front (-1): its bytes are counted as they are read
			boolean chunked = contentLength == -1 && req.getHeader("Transfer-Encoding") != null;
			if (contentLength > maxAllowedLength || chunked)
			{
				boolean bAbortExecution = true;
				
				if (whiteList.size() > 0)
				{
					String url = req.getRequestURL().toString();
					for (String listItem : whiteList)
					{
						if (url.contains(listItem))
						{
							bAbortExecution = false;
							break;
						}
					}
				}
				
				if (bAbortExecution && chunked)
				{
					request = new LengthCheckingRequest(req);
				}
				else if (bAbortExecution)
				{
					_applicationLogger.error("Content Length ({}) of {} bigger then max allowed", contentLength, req.getRequestURL());
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
		}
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
				whiteList.add(split[i].trim());
			}
		}
		_applicationLogger.debug("white-list for ContentLengthFilter is {}", sWhiteList);
	}

	@Override
	public void destroy()
	{
	}

	/**
	 * A request whose input stream fails once more than max-allowed-length-in-bytes have been read.
	 */
	private static final class LengthCheckingRequest extends HttpServletRequestWrapper
	{
		private ServletInputStream countingStream;

		LengthCheckingRequest(HttpServletRequest request)
		{
			super(request);
		}

		@Override
		public ServletInputStream getInputStream() throws IOException
		{
			if (countingStream == null)
			{
				final ServletInputStream in = super.getInputStream();
				final LimitedInputStream limited = new LimitedInputStream(in, maxAllowedLength)
				{
					@Override
					protected void raiseError(long max, long count) throws IOException
					{
						throw new IOException("Content Length of " + getRequestURL() + " bigger then max allowed");
					}
				};
				countingStream = new ServletInputStream()
				{
					@Override
					public int read() throws IOException
					{
						return limited.read();
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException
					{
						return limited.read(b, off, len);
					}

					@Override
					public boolean isFinished()
					{
						return in.isFinished();
					}

					@Override
					public boolean isReady()
					{
						return in.isReady();
					}

					@Override
					public void setReadListener(ReadListener readListener)
					{
						in.setReadListener(readListener);
					}
				};
			}
			return countingStream;
		}
	}

}
