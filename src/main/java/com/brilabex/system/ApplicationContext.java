/*
 * Holds process-wide application state in a lazily created singleton: the servlet context, the
 * class loader of the initializing thread, the platform settings and an OK/ERROR/MAINTENANCE flag.
 * initializeInstance must run before getInstance returns anything but null, and later calls return
 * the first instance unchanged. The directory getters read straight through to the platform
 * settings, while session queries and terminations forward to the session manager singleton. As
 * the container's session listener, it drops the manager's entry when a logged-in session is
 * destroyed.
 */
package com.brilabex.system;

import ch.qos.logback.classic.Logger;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.session.BrilabexSession;
import com.brilabex.system.session.BrilabexSessionManager;
import com.brilabex.types.InfoTable;

import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public final class ApplicationContext implements HttpSessionListener
{
	/**
	 * Tracing goes to the application logger; session terminations are reported on the security
	 * logger.
	 */
	static Logger _appLogger = LogUtilities.getInstance().getApplicationLogger(ApplicationContext.class);
	static Logger _secLogger = LogUtilities.getInstance().getSecurityLogger(ApplicationContext.class);

	enum ApplicationStateEnum
	{
		OK,
		ERROR,
		MAINTENANCE
	};
	
	/**
	 * Starts as OK; inError and inMaintenance are the only writers, and no method here sets it
	 * back to OK.
	 */
	private ApplicationStateEnum _state = ApplicationStateEnum.OK;

	public static final Boolean IS_INTERNAL_DEVELOPMENT_MODE = false;

	private PlatformSettings _platformSettings = null;
	private ServletContext _servletContext = null;
	private ClassLoader _classLoader = null;
	
	/**
	 * Stays null until initializeInstance runs, which isInitialized reports.
	 */
	private static ApplicationContext INSTANCE = null;

	/**
	 * Reachable only through initializeInstance; a null servletContext is rejected before any
	 * field is set, and the exit trace is logged even when construction throws.
	 */
	private ApplicationContext(ServletContext servletContext) throws Exception
	{
		try
		{
			_appLogger.trace("ApplicationContext.<init>(ServletContext) entered");

			BrilabexRuntimeException.validateNotNull(servletContext, "servletContext was null");

			_appLogger.debug("servletContext was {}",servletContext.toString());

			_platformSettings = PlatformSettings.getInstance();
			
			// Captures the loader of whichever thread performs initialization, not one looked up
			// per call.
			setClassLoader(Thread.currentThread().getContextClassLoader());
			setServletContext(servletContext);
		}
		finally
		{
			_appLogger.trace("ApplicationContext.<init>(ServletContext) exited");
		}
	}

	public static ApplicationContext initializeInstance(ServletContext servletContext) throws Exception
	{
		try
		{
			_appLogger.trace("ApplicationContext.initializeInstance(ServletContext) entered");

			// Only the first call builds the instance; the servletContext passed to later calls is
			// ignored.
			if (INSTANCE == null)
			{
				INSTANCE = new ApplicationContext(servletContext);
			}
			
			return INSTANCE;
		}
		finally
		{
			_appLogger.trace("ApplicationContext.initializeInstance(ServletContext) exited");
		}		
	}

	public static ApplicationContext getInstance()
	{
		return INSTANCE;
	}

	public static boolean isInitialized()
	{
		return (INSTANCE != null);
	}
	
	public ClassLoader getClassLoader()
	{
		return _classLoader;
	}

	private void setClassLoader(ClassLoader parent)
	{
		_classLoader = parent;
	}

	public ServletContext getServletContext()
	{
		return _servletContext;
	}

	private void setServletContext(ServletContext context)
	{
		_servletContext = context;
	}

	/**
	 * A leading slash is added when missing, so "img/a.png" and "/img/a.png" resolve to the same
	 * real path; per the servlet API getRealPath can return null when the path cannot be
	 * translated.
	 */
	public String getResourcePath(String resource)
	{
		if (resource.startsWith("/"))
		{
			return _servletContext.getRealPath(resource);
		}
		else
		{
			return _servletContext.getRealPath("/" + resource);
		}
	}

	public PlatformSettings getPlatformSettings()
	{
		return _platformSettings;
	}

	public String getExtensionsDirectory()
	{
		return getPlatformSettings().getExtensionLocation();
	}

	public String getRepositoryDirectory()
	{
		return getPlatformSettings().getRepositoryLocation();
	}
	
	public String getExportDirectory(){
		return getPlatformSettings().getExportLocation();
	}

	/**
	 * Joins with exactly one slash: directory "/exports" or "/exports/" with name "a.csv" both
	 * give "/exports/a.csv". The name itself is not checked for a leading slash.
	 */
	public String getExportFilePath(String name) {
		String rootPath =getExportDirectory();
		if(rootPath.endsWith("/")) {
			rootPath +=name;
		}
		else {
			rootPath += ("/"+name);
		}
		return rootPath;
		
	}
	
	public String getSourceControlDirectory()
	{
		return getPlatformSettings().getSourceControlLocation();
	}
	
	public String getDataDirectory()
	{
		return getPlatformSettings().getDataLocation();
	}
	
	/**
	 * Days the graph database keeps its logical logs: the platform's database log retention.
	 */
	public Integer getNeoLogRetentionPolicy()
	{
		return getPlatformSettings().getDatabaseLogRetentionPolicy();
	}
	
	public String getLogsDirectory()
	{
	    return getPlatformSettings().getLogLocation();
	}
	
	public String getReportsDirectory()
    {
        return getPlatformSettings().getReportLocation();
    }
	
	public String getCertificatesDirectory()
	{
		return getPlatformSettings().getCertificateLocation();
	}
	
	public String getBackupDirectory()
	{ 
	    return getPlatformSettings().getBackupLocation();
	}
	
	public Boolean isBackupEnabled()
	{
	    return getPlatformSettings().backupIsEnabled();
	}
	
	public void inError()
	{
		_state = ApplicationStateEnum.ERROR;
	}

	public void inMaintenance()
	{
		_state = ApplicationStateEnum.MAINTENANCE;
	}

	
	public ApplicationStateEnum getApplicationState()
	{
		return _state;
	}
	

	/**
	 * Package-private, like the two methods below, so only classes in this package can list
	 * sessions or count them per user.
	 */
	Set<BrilabexSession> getActiveSessions()
	{
		return BrilabexSessionManager.getInstance().getActiveSessions();
	}

	Set<String> getActiveSessions(String userName)
	{
		return BrilabexSessionManager.getInstance().getActiveSessions(userName);
	}

	int getActiveSessionCount(String userName)
	{
		return BrilabexSessionManager.getInstance().getActiveSessionCount(userName);
	}
	
	public boolean hasActiveSession(String userName,String sessionId)
	{
		return BrilabexSessionManager.getInstance().hasActiveSession(userName,sessionId);
	}
	
	public BrilabexSessionManager.ActiveUserAndSessionCount getActiveUserAndSessionCount() {
		return BrilabexSessionManager.getInstance().getActiveUserAndSessionCount();
	}
	
	public InfoTable getActiveUserStatus(int nMaxItems) throws Exception {
		return BrilabexSessionManager.getInstance().getActiveUserStatus(nMaxItems);
	}
	
	public void terminateUserSessions(String userName)
	{
		try
		{
			_appLogger.trace("ApplicationContext.terminateUserSessions(userName) entered");
			_secLogger.debug("Terminating all user sessions for user {}",userName);
			// An empty session id means no session is spared.
			this.terminateUserSessions(userName, "");
		}
		finally
		{
			_appLogger.trace("ApplicationContext.terminateUserSessions(userName) exited");
		}
	}
	
	public void terminateUserSessions(String userName, String sessionIdToNotInvalidate)
	{
		_appLogger.trace("ApplicationContext.terminateUserSessions(userName) entered");
		
		// A null or empty user name returns before the session manager is touched.
		if(!StringUtilities.isNonEmpty(userName)){
			return;
		}
		
		// Null is normalized to "", the same "spare none" value the one-argument overload passes.
		if(sessionIdToNotInvalidate == null){
			sessionIdToNotInvalidate = "";
		}
		BrilabexSessionManager.getInstance().terminateUserSessions(userName, sessionIdToNotInvalidate);
		_appLogger.trace("ApplicationContext.terminateUserSessions(userName) exited");
	}

	/**
	 * Http Session Listener Methods
	 */

	/**
	 * sessionCreated, is called by the servlet container when a session has been created
	 */
	public void sessionCreated(HttpSessionEvent se)
	{
		_appLogger.trace("ApplicationContext.sessionCreated(HttpSessionEvent) entered");
	}

	/**
	 * sessionDestroyed, is called when a session has been destroyed. When this occurs, we determine the username
	 * that was associated with the session, and remove the matching session from the session manager
	 */
	public void sessionDestroyed(HttpSessionEvent sessionEvent)
	{
		_appLogger.trace("ApplicationContext.sessionDestroyed(HttpSessionEvent) entered");
		
		HttpSession session = sessionEvent.getSession();
		// The user name is read from a session attribute; sessions without it are treated as never
		// logged in.
		Object username = session.getAttribute("__userName");
		
		if (session != null && username != null)
		{
			// Removal happens only for sessions the manager still knows, so a session it has
			// already dropped is skipped.
			BrilabexSession brilabexSession = BrilabexSessionManager.getInstance().findSession(session.getId());
			if (brilabexSession != null)
			{
				BrilabexSessionManager.getInstance().removeSession(session.getId(), (String) username);
			}
		}
	}
}
