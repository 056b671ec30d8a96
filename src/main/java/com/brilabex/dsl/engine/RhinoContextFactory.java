/*
 * Supplies configured Rhino contexts and stops scripts that run past the platform time limit.
 * Loading the class builds the singleton and installs it as Rhino's global factory. Rhino calls
 * observeInstructionCount every threshold instructions, and it throws ScriptTimeoutException once
 * a context is older than the configured seconds. With the debugger setting on, a socket debugger
 * starts and contexts keep debug and source information.
 */
package com.brilabex.dsl.engine;

import com.brilabex.dsl.engine.adapters.BrilabexWrapFactory;
import com.brilabex.dsl.exceptions.ScriptTimeoutException;
import com.brilabex.dsl.utils.DSLErrorReporter;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.configuration.PlatformSettings;

import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.slf4j.Logger;

class RhinoContextFactory  extends ContextFactory {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RhinoContextFactory.class);
	private static final long BILLION = 1000000000L;
	private int instructionObserverThreshold = 500000;

	private static RhinoContextFactory INSTANCE;
	/**
	 * Converts the timeout from seconds to nanoseconds. Multiplying by the long BILLION keeps this
	 * in long arithmetic, so a 30 second setting gives 30,000,000,000.
	 */
	private final long TIMEOUT_NANO = PlatformSettings.getInstance().getScriptTimeout().intValue() * BILLION;

	static
	{
		// Runs on class load. Rhino lets the global factory be set only once, so a second
		// initGlobal call would throw IllegalStateException.
		ContextFactory.initGlobal(getInstance());
	}

	/**
	 * Create the singleton object and create the RhinoDebugger if enabled by the platform settings
	 */
	private RhinoContextFactory()
	{
		PlatformSettings.JSDebuggerSettings jsDebuggerSettings = PlatformSettings.getInstance().getJsDebuggerSettings();
		if (jsDebuggerSettings.getEnableJSDebugger())
		{
			StringBuilder parameterStrBuilder = new StringBuilder();
			parameterStrBuilder.append("transport=socket,suspend=n,address=");
			parameterStrBuilder.append(jsDebuggerSettings.getPortNumber());
			RhinoDebugger debugger = new RhinoDebugger(parameterStrBuilder.toString());
			try {
				this.addListener(debugger);
				debugger.start();
			}catch(Exception debuggerException){
				_logger.error("Instanciate JavaScript Debugger failed.",debuggerException);
			}
		}
	}

	/**
	 * @return the Instance of the RhinoContextFactory
	 */
	static RhinoContextFactory getInstance()
	{
		if (INSTANCE == null)
		{
			synchronized (RhinoContextFactory.class)
			{
				if (INSTANCE == null)
				{
					INSTANCE = new RhinoContextFactory();
				}
			}
		}
		return INSTANCE;
	}
	
    private static class ManagedContext extends Context
    {
        final long startTime;
        public ManagedContext()
        {
            // The start time is taken when the context is made, so the limit covers the whole life
            // of the context rather than each script call.
            super(INSTANCE);
            startTime = System.nanoTime();
        }
    }

    @Override
    protected Context makeContext()
    {
        ManagedContext cx = new ManagedContext();
        cx.setOptimizationLevel(DSLScript.OPTIMIZATION_LEVEL_COMPILE);
        // Read at creation time, so setInstructionObserverThreshold only affects contexts made
        // after it.
        cx.setInstructionObserverThreshold(getInstructionObserverThreshold());
        cx.setErrorReporter(DSLErrorReporter.getInstance());
        cx.setWrapFactory(new BrilabexWrapFactory());
        cx.setLanguageVersion(Context.VERSION_1_8);
        PlatformSettings.JSDebuggerSettings jsDebuggerSettings = PlatformSettings.getInstance().getJsDebuggerSettings();
		if (jsDebuggerSettings.getEnableJSDebugger())
		{
			cx.setGeneratingDebug(true);
			cx.setGeneratingSource(true);
		}
        return cx;
    }
    
    @Override
    public boolean hasFeature(Context cx, int featureIndex)
    {
        switch(featureIndex)
        {
        	case Context.FEATURE_LOCATION_INFORMATION_IN_ERROR:
        		return true;
        	case Context.FEATURE_THREAD_SAFE_OBJECTS:
        		return true;
        }
        return super.hasFeature(cx, featureIndex);
    }
    
    @Override
    protected void observeInstructionCount(Context cx, int instructionCount)
    {
        ManagedContext mcx = (ManagedContext)cx;
        long currentTime = System.nanoTime();
        // Example: with a 30 second limit and a context started 31.4 seconds ago, the check passes
        // and the exception reports 31 and 30, since both divisions truncate.
        if (currentTime - mcx.startTime > TIMEOUT_NANO)
        {
            throw new ScriptTimeoutException(((currentTime - mcx.startTime)/BILLION), TIMEOUT_NANO/BILLION);
        }
    }
    
    //Make the InstructionObserverThreshold available
    int getInstructionObserverThreshold()
    {
    	return instructionObserverThreshold;
    }
    
    //Make settable InstructionObserverThreshold
    void setInstructionObserverThreshold( int instructionObserverThreshold)
    {
    	this.instructionObserverThreshold = instructionObserverThreshold;
    }
}
