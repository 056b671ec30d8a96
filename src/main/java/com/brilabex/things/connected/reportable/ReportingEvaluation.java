/*
 * Carries one event to a RemoteThing as a Runnable. run skips disabled Things, then calls the
 * Thing's EvaluateReporting service with the event fields under the captured security context. A
 * failure there is logged by exception class only and the Thing is marked not reporting. Once the
 * context has been set, the finally block clears it.
 */
package com.brilabex.things.connected.reportable;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class ReportingEvaluation implements Runnable {

	final static Logger LOG = LogUtilities.getInstance().getApplicationLogger(ReportingEvaluation.class);

	private RemoteThing thing;
	private String eventName;
	private DateTime eventTime;
	private String source;
	private String sourceProperty;
	private InfoTable eventData;
	private SecurityContext context;

	public ReportingEvaluation(RemoteThing thing, String eventName, DateTime eventTime, String source, 
								  String sourceProperty, InfoTable eventData, SecurityContext context) {
		this.thing = thing;
		this.eventName = eventName;
		this.eventTime = eventTime;
		this.source = source;
		this.sourceProperty = sourceProperty;
		this.eventData = eventData;
		this.context = context;
	}

	@Override
	public void run() {
		
		// Returns before the security context is set, so a skipped run leaves the thread's context
		// untouched.
		if ( !Reportable.shouldEvaluateReporting(thing)) {            
			return;
		}

		try {
			ThreadLocalContext.setSecurityContext(context);
			ValueCollection eventParams = new ValueCollection();
			
			eventParams.SetStringValue( ReportingConstants.EVENT_NAME, eventName);
			eventParams.SetDateTimeValue( ReportingConstants.EVENT_TIME, eventTime);
			eventParams.SetStringValue(	ReportingConstants.SOURCE, source);
			eventParams.SetStringValue(	ReportingConstants.SOURCE_PROPERTY, sourceProperty);
			eventParams.SetInfoTableValue( ReportingConstants.EVENT_DATA, eventData);

			// The keys use the ReportingConstants names that match EvaluateReporting's parameters.
			// Unlike Reportable, this call goes through processServiceRequest rather than the
			// Direct variant.
			thing.processServiceRequest(ReportingConstants.EVALUATE_REPORTING_SERVICE_NAME, eventParams);

		} catch (Exception e) {
			LOG.error("Suppressed exception ({}) in ReportingEvaluation for {}", e.getClass().getName(), thing.getName());
			try {
				Reportable.handleReportingUpdate(thing, false);
			}
			catch (Exception updateException) {
				LOG.error("Caught exception while trying to mark {} not reporting: {}", 
				thing.getName(), updateException.getMessage());
			}
		} finally {
			ThreadLocalContext.clearSecurityContext();
		}
	}
}
