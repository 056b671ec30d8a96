package com.brilabex.dataanalysis;

import com.brilabex.platform.common.async.AsyncExecutionHelper;
import com.brilabex.security.context.SecurityContext;

/**
 * This class provides for asynchronously processing a DataAnalysis job
 *
 */
abstract class DataAnalysisExecutionTask extends AsyncExecutionHelper {

    
	private static final String DATA_ANALYSIS = "Data Analysis";
	
    /**
     * Constructor
     * 
     * @param context
     *            the Security Context of the Requester
     * @param taskId
     *            the identifier of the task
     */
    public DataAnalysisExecutionTask(SecurityContext context, long taskId) {
        // Every task of this type is reported under the same "Data Analysis" label, with the task
        // id telling them apart.
        super(context, DATA_ANALYSIS, taskId);   
    }

    /**
     * Processing of the job. Subclasses implement the work specific to their type of job.
     */
    public abstract void doProcessing() throws Exception;

	@Override
	public void run() {
		// Work goes through the helper's wrapper, which calls doTask, rather than calling
		// doProcessing directly.
		internalDoTask();
		
	}

	@Override
	public void doTask() throws Exception {
		doProcessing();
	}

	
	
}
