/*
 * Exposes one named log as platform services: reading and setting its level, managing explicit
 * levels on Logback sub-loggers, writing entries and querying stored entries through filters.
 * initializeEntity maps the entity name to _logType, which the sub-logger lookups and queries then
 * use, so those services depend on initialization having run with a non-empty name. _logLevel
 * holds the configured level as a string: setLogLevel checks and stores it, SetLogLevel also
 * persists it, and applyLogLevel pushes it into Logback. The XML and JSON methods carry only the
 * common entity data plus that level string, and report errors through the returned future.
 */
package com.brilabex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registers a "LogLevels" mapping whose only listed service is GetLogLevels; the query and delete
 * services are left empty.
 */
@BrilabexServiceMappings(mappings = { 
    @BrilabexServiceMapping(name = "LogLevels", description = "Log levels", queryService = "", deleteService = "", listService = "GetLogLevels")
})
public class Log extends ServiceProviderEntity {
	// Class-wide logger used for this entity's own diagnostics; it is separate from the Logback
	// logger whose level this entity controls.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Log.class);
    
	// Assigned only in initializeEntity when the name is non-empty, otherwise left null; it is
	// passed to getNamedLogger and LogProcessor.
	private LogType _logType;

    // Persisted model property, stored as a level name string and defaulting to INFO; setLogLevel
    // is the only path in this class that checks a new value.
    @ModelProperty(key="logLevel", dbtype=BaseTypes.STRING)
    private String _logLevel = Level.INFO.levelStr;

    @Override
    public void initializeEntity(ContextType ctType) throws Exception {
        // The base class runs first so that getName below returns this entity's name.
        super.initializeEntity(ctType);

        String logName = getName();
        if (StringUtilities.isNonEmpty(logName)) {
        	_logType = LogType.toLogType(logName);
        	// For the configuration log, whatever value _logLevel holds at this point is replaced
        	// by INFO on every initialization.
        	if(logName.equalsIgnoreCase(LogType.ConfigurationLog.name()))
        		_logLevel = Level.INFO.levelStr;
        	// Written against the class logger and tagged with this log's name, so it shows which
        	// level the entity ended up with.
        	LogUtilities.logInstanceDebug(getName(), _logger, "initialized with LogLevel = {}", _logLevel);
        }
    }
 
	// Returns a fixed six-row table, one row per level from ALL through ERROR in increasing order;
	// it does not depend on any state of this entity.
	@BrilabexServiceDefinition(name = "GetLogLevels", description = "Get Log Levels", category = "Logging")
    @BrilabexServiceResult(name="result", description="Log levels", baseType="INFOTABLE", aspects={ "dataShape:EntityList" })
    public InfoTable GetLogLevels()
        throws Exception
    {
        // The EntityList shape provides the name and description columns filled in each row below.
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        ValueCollection values = null;

		values = new ValueCollection();
		values.put("name", new StringPrimitive(Level.ALL.levelStr));
		values.put("description", new StringPrimitive(Level.ALL.levelStr + " logging levels"));
        entries.addRow(values);    	

		values = new ValueCollection();
		values.put("name", new StringPrimitive(Level.TRACE.levelStr));
		values.put("description", new StringPrimitive(Level.TRACE.levelStr + " logging level"));
        entries.addRow(values);
        
		values = new ValueCollection();
		values.put("name", new StringPrimitive(Level.DEBUG.levelStr));
		values.put("description", new StringPrimitive(Level.DEBUG.levelStr + " logging level"));
        entries.addRow(values);
        
		values = new ValueCollection();
		values.put("name", new StringPrimitive(Level.INFO.levelStr));
		values.put("description", new StringPrimitive(Level.INFO.levelStr + " logging level"));
        entries.addRow(values);
        
		values = new ValueCollection();
		values.put("name", new StringPrimitive(Level.WARN.levelStr));
		values.put("description", new StringPrimitive(Level.WARN.levelStr + " logging level"));
        entries.addRow(values);
        
		values = new ValueCollection();
		values.put("name", new StringPrimitive(Level.ERROR.levelStr));
		values.put("description", new StringPrimitive(Level.ERROR.levelStr + " logging level"));
        entries.addRow(values);
        
        return entries;
    }
	
    // Reports the stored _logLevel string as a single row; it does not read the level currently
    // set on the Logback logger.
    @BrilabexServiceDefinition(name = "GetLogLevel", description = "Get Current Log Level", category = "Logging")
    @BrilabexServiceResult(name="result", description="Current Log Level Setting", baseType="INFOTABLE", aspects={ "dataShape:EntityList" })
    public InfoTable GetLogLevel()
        throws Exception
    {
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        ValueCollection values = null;
        
        values = new ValueCollection();
        values.put("name", new StringPrimitive(_logLevel));
        values.put("description", new StringPrimitive(_logLevel + " logging level"));
        entries.addRow(values);
        
        return entries;
    }
    
    @BrilabexServiceDefinition(name = "GetSubLoggerLevel", description = "Get Current Log Level for a sub logger", category = "Logging")
    @BrilabexServiceResult(name="result", description="Get the Log level for a sub logger on a class or package within the application", baseType="INFOTABLE", aspects={ "dataShape:FieldValuePair" })
    public InfoTable GetSubLoggerLevel(
    		@BrilabexServiceParameter(name="sublogger", description="Sublogger name", baseType="STRING") String sublogger
    		)
        throws Exception
    {
        // Resolves the Logback logger for this log type and the given sub-logger name through
        // LogUtilities.
        Logger effectiveLogger = LogUtilities.getInstance().getNamedLogger(_logType, sublogger);
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("FieldValuePair");

        // Logback returns null from getLevel when no level was set on that logger itself (it
        // inherits one), so in that case the table comes back with no rows.
        if(effectiveLogger.getLevel() != null) {
	        ValueCollection values = new ValueCollection();
	        // fieldName carries the bare level and fieldValue the level plus a suffix; for example
	        // DEBUG yields "DEBUG" and "DEBUG logging level".
	        values.put("fieldName", new StringPrimitive(effectiveLogger.getLevel().levelStr));
	        values.put("fieldValue", new StringPrimitive(effectiveLogger.getLevel().levelStr + " logging level"));
	        entries.addRow(values);
        }
                
        return entries;
    }
    
    
    @BrilabexServiceDefinition ( name="SetSubLoggerLevel", description="Set the Log Level for a sub logger on a class or package within the application", category="Logging" )
    public void SetSubLoggerLevel(
    		@BrilabexServiceParameter(name="sublogger", description="Sublogger name", baseType="STRING") String sublogger,
    		@BrilabexServiceParameter(name="level", description="New log level", baseType="STRING") String level
    		) throws Exception
    {
        // Non-administrative callers are rejected with STATUS_UNAUTHORIZED before any logger is
        // looked up or changed.
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) { throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators",
            StatusCode.STATUS_UNAUTHORIZED); }
        Level effectiveLogLevel;
        Logger effectiveLogger = LogUtilities.getInstance().getNamedLogger(_logType, sublogger);
        if (effectiveLogger != null) {
        	effectiveLogLevel = Level.valueOf(level);
        	// In Logback an explicit level on a logger also becomes the effective level of any
        	// descendant logger that has no level of its own.
        	effectiveLogger.setLevel(effectiveLogLevel);
        } else {
			// A null lookup is reported with the same STATUS_UNAUTHORIZED code as the permission
			// check.
			throw new InvalidRequestException("Invalid sublogger specified: " + sublogger, StatusCode.STATUS_UNAUTHORIZED);
        }
    }
    
    @BrilabexServiceDefinition ( name="RemoveSubLoggerLevel", description="Removes a sub logger set on an individual class or package", category="Logging" )
    public void RemoveSubLoggerLevel(
    		@BrilabexServiceParameter(name="sublogger", description="Sublogger name", baseType="STRING") String subLogger
    		) throws Exception
    {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) { throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators",
            StatusCode.STATUS_UNAUTHORIZED); }
        Logger effectiveLogger = LogUtilities.getInstance().getNamedLogger(_logType, subLogger);
        if (effectiveLogger != null) {
        	// Clearing the level with null makes the logger inherit its parent's effective level
        	// again; afterwards GetSubLoggerLevel returns no rows for it and GetSubLoggerLevels
        	// leaves it out.
        	effectiveLogger.setLevel(null);
        } else {
			throw new InvalidRequestException("Invalid sublogger specified: " + subLogger, StatusCode.STATUS_UNAUTHORIZED);
        }
    }    
    
    @BrilabexServiceDefinition ( name="GetSubLoggerLevels", description="Gets a list of sub loggers and their levels", category="Logging" )
    @BrilabexServiceResult(name="Result", description="A list of sub loggers and their levels", baseType="INFOTABLE", aspects={"dataShape:FieldValuePair" })
    public InfoTable GetSubLoggerLevels()
        throws Exception
    {
		_logger.trace("Entering Service: GetSubLoggerLevels");

		// The cast depends on SLF4J being bound to Logback; the context's logger list holds every
		// logger created so far.
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("FieldValuePair");
        String loggerNameStart;
		// The application log, matched case-insensitively, lists loggers under the "com.brilabex"
		// prefix; any other log uses its own name plus a dot, so a log named Foo lists "Foo.Bar"
		// but not "Foo" itself.
		if("ApplicationLog".equalsIgnoreCase(this.getName())) {
			loggerNameStart = "com.brilabex";
		} else {
			loggerNameStart = this.getName() + ".";
		}
		for(Logger lgr : loggerContext.getLoggerList()) {
			// Only loggers with an explicitly set level are listed; loggers that merely inherit a
			// level are skipped.
			if(lgr.getName().startsWith(loggerNameStart) && lgr.getLevel() != null) {
				ValueCollection values = new ValueCollection();
				values.put("fieldName", new StringPrimitive(lgr.getName()));
				values.put("fieldValue", new StringPrimitive(lgr.getLevel().toString()));
				entries.addRow(values);
			}
		}
        
		// Reports the number of rows found, that is, the sub-loggers matched under this log's
		// prefix.
		_logger.info("Found {} sub-loggers configured under {}", entries.getLength(), _logType);
		_logger.trace("Exiting Service: GetSubLoggerLevels");
        return entries;
    }    
    
    @BrilabexServiceDefinition(name = "EnableStackTracing", description = "turns ON exception stack tracing for internal log statements that require it", category = "Logging")
    public void EnableStackTracing()
        throws Exception
    {
        enableStackTracing(true);
    }
    
    @BrilabexServiceDefinition(name = "DisableStackTracing", description = "turns OFF exception stack tracing for internal log statements that require it", category = "Logging")
    public void DisableStackTracing()
        throws Exception
    {
        enableStackTracing(false);
    }
    
    // Shared by the enable and disable services: the administrator check runs first, then the
    // static LogUtilities switch is flipped, which is not tied to this log instance.
    private void enableStackTracing(boolean enable) throws InvalidRequestException
    {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) { throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators",
            StatusCode.STATUS_UNAUTHORIZED); }
        LogUtilities.enableStackTracing(enable);
    }
    
    @BrilabexServiceDefinition(name = "SetLogLevel", description = "Set the Log Level Setting", category = "Logging")
    public void SetLogLevel(@BrilabexServiceParameter(name="level", description="New log write level", baseType="STRING")
                            String level)
        throws Exception
    {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (!securityContext.isAdministrativeAccount()) { throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators",
            StatusCode.STATUS_UNAUTHORIZED); }

        // A non-null level goes through three steps in order: check and store the value, persist
        // it for this entity's ID, then apply it to Logback.
        if (level != null)
        {
            // Runs first so that a value rejected by setLogLevel throws before anything is
            // persisted or Logback is changed.
            setLogLevel(level);
            PlatformSubsystem.getModelProvider().getLogModelProvider().setLogLevel(this.getID(), level);
            applyLogLevel();
        } else {
            // A null level is reported with the same STATUS_UNAUTHORIZED code as the permission
            // check.
            throw new InvalidRequestException("Value cannot be null",
                StatusCode.STATUS_UNAUTHORIZED);
        }
    }

    @BrilabexServiceDefinition(name = "Write", description = "Write a new log entry", category = "Logging")
    public void Write(@BrilabexServiceParameter(name="origin", description="Origin of the log event", baseType="STRING") String origin,
                      @BrilabexServiceParameter(name="level", description="Log level (DEBUG, INFO, WARN, ERROR)", baseType="STRING") String level,
                      @BrilabexServiceParameter(name="message", description="Message to log", baseType="STRING") String message)
            throws Exception
    {
        // The level is parsed before any logging so the switch below can branch on its integer
        // value.
        Level loggerLevel = Level.valueOf(level);
        String instanceName = this.getName(); // default for system services

        // A supplied origin replaces this log's name as the instance tag written with the message.
        if (StringUtilities.isNonEmpty(origin) && origin.length() > 0) {
            instanceName = origin; // thing or entity info
        }

        // Looks up this log's base logger (empty sub-logger name) from the entity name on each
        // call, rather than using the cached _logType.
        Logger effectiveLogger = LogUtilities.getInstance().getNamedLogger(LogType.toLogType(this.getName()), "");

		// ALL shares the DEBUG branch; any value without a case, such as OFF, reaches the default
		// branch and nothing is written.
		switch (loggerLevel.toInt()) {
			case Level.ALL_INT:
			case Level.DEBUG_INT:
				LogUtilities.logInstanceDebug(instanceName, effectiveLogger, message);
				break;
			case Level.TRACE_INT:
				LogUtilities.logInstanceTrace(instanceName, effectiveLogger, message);
				break;
			case Level.INFO_INT:
				LogUtilities.logInstanceInfo(instanceName, effectiveLogger, message);
				break;
			case Level.WARN_INT:
				LogUtilities.logInstanceWarn(instanceName, effectiveLogger, message);
				break;
			case Level.ERROR_INT:
				LogUtilities.logInstanceError(instanceName, effectiveLogger, message);
				break;
			default:
				break;
		}
    }

	// Any exception from Level.valueOf is logged and rethrown as a plain Exception that names this
	// log and the value; _logLevel is assigned only after that check. It neither persists the
	// value nor changes Logback; applyLogLevel does the latter.
	public void setLogLevel(String logLevel) throws Exception
    {
		try {
			Level.valueOf(logLevel);
		} catch (Exception ex) {
			String message = "Unable To Set Log Level on " + this.getName() + " : Invalid Log Level [" + logLevel + "]";
			_logger.error(message);
			throw new Exception(message);
		}
        _logLevel = logLevel;
    }


    public String getLogLevel()
    {
        return _logLevel;
    }

    // Sets the Logback level of this log's base logger from the stored string; SetLogLevel calls
    // it after storing and persisting the new value.
    public void applyLogLevel()
    {
        Logger logger = LogUtilities.getInstance().getNamedLogger(LogType.toLogType(this.getName()), "");
		Level newLevel = Level.valueOf(getLogLevel());
		logger.setLevel(newLevel);
		// Records the log type name and level just applied, tagged with this log's name.
		LogUtilities.logInstanceDebug(this.getName(), _logger, "setLoggerLevel[ logger = {}, level = {} ]", LogType.toLogType(this.getName()).name(), getLogLevel());
    }
    
    // The window defaults to the 24 hours ending now; each timespan bound replaces its default
    // only when it is non-null, so a call with no timespan covers now minus 24 hours up to now.
    private InfoTable queryEntries(Timespan timespan, IFilter filters, ISort sorters, int maxItems, boolean oldestFirst) throws Exception {
    	DateTime end = new DateTime();
	    DateTime start = end.minusHours(24);
	    if(timespan != null) {
	    	if(timespan.getEffectiveStart() != null) {
	    		start = timespan.getEffectiveStart();
	    	}
	    	if(timespan.getEffectiveEnd() != null) {
	    		end = timespan.getEffectiveEnd();
	    	}
	    }
    	// Filters, the item cap and oldestFirst are passed down to a LogProcessor built for this
    	// log type, which reads the stored entries.
    	LogProcessor processor = new LogProcessor(_logType);
    	InfoTable logEntriesTable = processor.queryLogEntries(start, end, filters, maxItems, oldestFirst);

    	// With no sort given, rows are ordered by timestamp descending (false means descending, as
    	// in QueryLogEntries); either way the returned rows are sorted here in memory after the
    	// read.
    	if(sorters == null)
		{
    		SortCollection defaultSorters = new SortCollection();
			defaultSorters.addSort(new GenericSorter("timestamp", false));
			sorters = defaultSorters;
		}
		logEntriesTable.sortRows(sorters);
		return logEntriesTable;
    }
    
    // Plain listing path: default 24-hour window, no filters and the default timestamp sort.
    private InfoTable getEntries(int maxItems, boolean oldestFirst) throws Exception
    {
        return queryEntries(null, null, null, maxItems, oldestFirst);
    }

    @BrilabexServiceDefinition(name = "GetLogEntries", description = "Retrieve a list of all log entries", category = "Queries")
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects={ "dataShape:LogEntry" })
    public InfoTable GetLogEntries( @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
    								@BrilabexServiceParameter(name="oldestFirst", description="Search/sort from oldest to newest", baseType="BOOLEAN") Boolean oldestFirst)
            throws Exception
    {
    	// Null arguments take the same 500 default that the parameter aspect declares; intValue
    	// drops any fraction, so 10.9 becomes 10.
    	if(maxItems == null) {
    		maxItems = new Double(500);
    	}
		if (oldestFirst == null) {
			oldestFirst = Boolean.FALSE;
		}
        return getEntries(maxItems.intValue(), oldestFirst);
    }
        
    @BrilabexServiceDefinition(name = "QueryLogEntries", description = "Retrieve a list of all log entries with optional filtering, sorting, date range, and keyword query", category = "Queries")
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects={ "dataShape:LogEntry" })
    public InfoTable QueryLogEntries( 	@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
		@BrilabexServiceParameter(name="startDate", description="Start time", baseType="DATETIME") DateTime startDate,
		@BrilabexServiceParameter(name="endDate", description="End time", baseType="DATETIME") DateTime endDate,
		@BrilabexServiceParameter(name="fromLogLevel", description="From log level", baseType="STRING") String fromLogLevel,
		@BrilabexServiceParameter(name="toLogLevel", description="To log level", baseType="STRING") String toLogLevel,
		@BrilabexServiceParameter(name="user", description="Log messages for a specific user", baseType="USERNAME") String user,
		@BrilabexServiceParameter(name="thread", description="Log messages for a specific thread", baseType="STRING") String thread,
        @BrilabexServiceParameter(name="platformId", description="Log message from a specific instance", baseType="STRING") String platformId,
		@BrilabexServiceParameter(name="origin", description="Specific class or log source", baseType="STRING") String origin,
		@BrilabexServiceParameter(name="instance", description="Specific class or log source", baseType="STRING") String instance,
		@BrilabexServiceParameter(name="searchExpression", description="Keywords to search content", baseType="STRING") String searchExpression,
		@BrilabexServiceParameter(name="sortFieldName", description="Sort field name", baseType="STRING") String sortFieldName,
		@BrilabexServiceParameter(name="ascendingSearch", description="Ascending search indicator (true = ascending, false = descending)", baseType="BOOLEAN")  Boolean ascendingSearch,
		@BrilabexServiceParameter(name="oldestFirst", description="Search/sort from oldest to newest", baseType="BOOLEAN") Boolean oldestFirst,
		@BrilabexServiceParameter(name="isRegex", description="The Search expression should be treated as REGEX", baseType="BOOLEAN", aspects = { "defaultValue:false" }) Boolean isRegex
            )
            throws Exception
    {
        if(maxItems == null) {
            maxItems = new Double(500);
        }
        // Defaults to descending, which only matters when a sortFieldName is supplied.
        if(ascendingSearch == null) {
            ascendingSearch = false;
        }
		if (oldestFirst == null) {
			oldestFirst = Boolean.FALSE;
		}
		if (isRegex == null) {
			isRegex = Boolean.FALSE;
		}
        // Every non-empty criterion becomes one condition in an AND collection; with all criteria
        // empty no entry is excluded by filtering.
        AndFilterCollection allFilters = getFilters(user, thread, instance, origin, platformId, searchExpression, fromLogLevel, toLogLevel, isRegex);
        SortCollection sorts = null;
        // A custom sort is built only for a non-empty field name; otherwise queryEntries falls
        // back to timestamp descending.
        if(StringUtilities.isNonEmpty(sortFieldName)) {
        	sorts = new SortCollection();
        	sorts.addSort(new GenericSorter(sortFieldName, ascendingSearch));
        }
        // Either date may be null here; queryEntries then keeps its default for that bound.
        Timespan timespan = new Timespan(startDate,endDate,"");
        
    	return queryEntries(timespan, allFilters, sorts, maxItems.intValue(), oldestFirst);
    }
    
	// Static builder that can be used without an instance: user, thread, instance and origin
	// become single-value set filters, platformId and searchExpression become like filters, and a
	// level range becomes a set of level names.
	public static AndFilterCollection getFilters( String user, String thread, String instance, String origin, String platformId, String searchExpression, String fromLogLevel, String toLogLevel, boolean isRegex )
	    throws Exception
	{
		AndFilterCollection allFilters = new AndFilterCollection();
		if (StringUtilities.isNonEmpty(user)) 
		{
			// A one-element set filter keeps only entries whose field equals the given value.
			ArrayList alItems = new ArrayList();
			alItems.add(user);
			allFilters.addFilter(new SetFilter("user", alItems, true));
		}
		if (StringUtilities.isNonEmpty(thread)) 
		{
			ArrayList alItems = new ArrayList();
			alItems.add(thread);
			allFilters.addFilter(new SetFilter("thread", alItems, true));
		}		
		if (StringUtilities.isNonEmpty(instance)) 
		{
			ArrayList alItems = new ArrayList();
			alItems.add(instance);
			allFilters.addFilter(new SetFilter("instance", alItems, true));
		}
		if (StringUtilities.isNonEmpty(origin)) 
		{
			ArrayList alItems = new ArrayList();
			alItems.add(origin);
			allFilters.addFilter(new SetFilter("origin", alItems, true));
		}
        if (StringUtilities.isNonEmpty(platformId))
        {
            allFilters.addFilter(new LikeFilter("platformId", platformId, true, true, false));
        }
		if (StringUtilities.isNonEmpty(searchExpression)) 
		{
			// The third argument is the inverse of isRegex, so regex and plain keyword searches
			// differ only in that flag.
			allFilters.addFilter(new LikeFilter("content", searchExpression, !isRegex, true, false));
		}
		// Both bounds are required; a request with only one of them adds no level condition at
		// all.
		if (StringUtilities.isNonEmpty(fromLogLevel) && StringUtilities.isNonEmpty(toLogLevel)) 
		{
			// Integer.MIN_VALUE marks an unset bound; Logback's ALL level has that same integer,
			// so a bound of ALL is treated like an unset one.
			int startLogLevel = Integer.MIN_VALUE;
	    	int endLogLevel = Integer.MIN_VALUE;
	    	if(StringUtilities.isNonEmpty(fromLogLevel))
	    		startLogLevel = Level.valueOf(fromLogLevel).levelInt;
	    	if(StringUtilities.isNonEmpty(toLogLevel))
	    		endLogLevel = Level.valueOf(toLogLevel).levelInt;
	    	
			ArrayList alItems = new ArrayList();
			// Equal bounds give a single-value set, for example WARN to WARN gives {WARN}, while
			// ALL to ALL adds nothing.
			if(startLogLevel == endLogLevel) {
				if(endLogLevel != Integer.MIN_VALUE && startLogLevel != Integer.MIN_VALUE) {
					alItems.add(Level.toLevel(startLogLevel).levelStr);
				}
			}
			else {
				// Make sure that the level progression is always increasing i.e. DEBUG to ERROR
				if( startLogLevel > endLogLevel ) {
					// Swaps the bounds so the lower integer comes first, for example ERROR (40000)
					// to DEBUG (10000) is handled as DEBUG to ERROR.
					int temp = endLogLevel;
					endLogLevel = startLogLevel;
					startLogLevel = temp;
				}
				// If either level is ALL, don't add anything
				if(endLogLevel != Integer.MIN_VALUE && startLogLevel != Integer.MIN_VALUE ) {
					// Both endpoints are added, then the levels strictly between them: DEBUG to
					// ERROR yields {DEBUG, ERROR, INFO, WARN}, while adjacent bounds such as TRACE
					// to DEBUG add no intermediate level.
					alItems.add(Level.toLevel(startLogLevel).levelStr);
					alItems.add(Level.toLevel(endLogLevel).levelStr);
					switch (startLogLevel) {
						case Level.TRACE_INT: {
							switch (endLogLevel) {
								case Level.INFO_INT: {
									alItems.add(Level.DEBUG.levelStr);
									break;
								}
								case Level.WARN_INT: {
									alItems.add(Level.DEBUG.levelStr);
									alItems.add(Level.INFO.levelStr);
									break;
								}
								case Level.ERROR_INT: {
									alItems.add(Level.DEBUG.levelStr);
									alItems.add(Level.INFO.levelStr);
									alItems.add(Level.WARN.levelStr);
									break;
								}
							}
							break;
						}
						case Level.DEBUG_INT: {
							switch (endLogLevel) {
								case Level.WARN_INT: {
									alItems.add(Level.INFO.levelStr);
									break;
								}
								case Level.ERROR_INT: {
									alItems.add(Level.INFO.levelStr);
									alItems.add(Level.WARN.levelStr);
									break;
								}
							}
							break;
						}
						case Level.INFO_INT: {
							switch (endLogLevel) {
								case Level.ERROR_INT: {
									alItems.add(Level.WARN.levelStr);
									break;
								}
							}
							break;
						}
					}
				}
			}
			// An empty set adds no level condition, so a range with ALL as either bound matches
			// every level.
			if(alItems.size() > 0)
			{
				allFilters.addFilter(new SetFilter("level", alItems, true));
			}
		}
		return allFilters;
	}
	
    // Identifies this entity to the relationship system as a Log.
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
    {        
        return RelationshipTypes.BrilabexRelationshipTypes.Log;
    }
	
	// Reads the common entity data first, then passes the logLevel attribute through setLogLevel;
	// any exception, including a failed level check, is returned as an exceptionally completed
	// future rather than thrown. The level is stored but not applied to Logback here.
	public static CompletableFuture<Log> fromXML(Element element, SerializationOptions options) {
		try {
			Log entity = new Log();
			entity.readRootEntityFromXML(element, options);
			// By the DOM standard getAttribute returns an empty string when the attribute is
			// absent, and that string is passed to setLogLevel.
			entity.setLogLevel(element.getAttribute("logLevel"));
			return CompletableFuture.completedFuture(entity);
		} catch (final Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	public static CompletableFuture<Log>  fromJSON(JSONObject jsonObject, SerializationOptions options){
        try {
            Log entity = new Log();
            entity.readRootEntityFromJSON(jsonObject,options);
            // org.json's getString throws when the key is missing; that exception ends up in the
            // returned future.
            entity.setLogLevel(jsonObject.getString("logLevel"));
            return CompletableFuture.completedFuture(entity);
        }
        catch(final Exception e){
            return SerializationUtilities.createExceptionalFuture(e);
        }
	}

    @Override
	public final CompletableFuture<JSONObject> toJSON (SerializationOptions options) {
        // Checked before the try block, so a failure here is not wrapped in the returned future.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);
            // Written under the same "logLevel" key that fromJSON reads; configuration changes are
            // added only for export.
            jsonObject.put("logLevel", getLogLevel());
            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }
            return CompletableFuture.completedFuture(jsonObject);
        }
        catch(final Exception e){
            return SerializationUtilities.createExceptionalFuture(e);
        }		
	}

 	@Override
 	public final CompletableFuture<Element> toXML(final Document doc, final String name, final SerializationOptions options) {
 		// These argument checks also run before the try block, outside the future.
 		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
 		try {
			Element element = doc.createElement(name);
			writeRootEntityToXML(element, options);
			// The attribute name matches the one fromXML reads, so a written element can be read
			// back.
			element.setAttribute("logLevel", getLogLevel());
			
			if (options.isExport()) {
				writeConfigurationChangesToXML(element);
			}
	
			return CompletableFuture.completedFuture(element);
		} catch (final Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	// Adds a logLevel string comparison to the base differences, but only when the other object is
	// also a Log.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		
		if(other instanceof Log) {
			Log otherLog = (Log) other;
			difference.checkStringDifference(getLogLevel(), otherLog.getLogLevel(), "logLevel", this, true);
		}
		
		return difference;
	}
}
