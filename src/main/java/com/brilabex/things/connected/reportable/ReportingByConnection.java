/*
 * Supplies a concrete ReportingAlgorithm that decides reporting from connection binding alone: the
 * verdict is the isBound value in the first row of eventData. The class is registered as the base
 * template named by ReportingConstants.TEMPLATE_REPORTING_STRATEGY, which is the template name
 * SetReportingStrategy checks for.
 */
package com.brilabex.things.connected.reportable;

import ch.qos.logback.classic.Logger;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.InfoTable;

import org.joda.time.DateTime;

@BrilabexBaseTemplateDefinition(name = ReportingConstants.TEMPLATE_REPORTING_STRATEGY)
public class ReportingByConnection extends ReportingStrategy {

	private Logger logger = LogUtilities.getInstance().getApplicationLogger( ReportingByConnection.class);

	@Override
	@BrilabexServiceDefinition(name = "ReportingAlgorithm", isAllowOverride = true, description = "Evaluates a Thing to determine if it is Present")
	@BrilabexServiceResult(name = "result", baseType = "BOOLEAN", 
		description = "Whether the parameters describe a Device that is Reporting normally")
	public Boolean ReportingAlgorithm(
			@BrilabexServiceParameter(name = "eventName", description = "Name of the event", baseType = "STRING") String eventName,
			@BrilabexServiceParameter(name = "eventTime", description = "Time event is triggered", baseType = "DATETIME") DateTime eventTime, 
			@BrilabexServiceParameter(name = "source", description = "Name of Thing that triggered event", baseType = "STRING") String source, 
			@BrilabexServiceParameter(name = "sourceProperty", description = "Soure property", baseType = "STRING") String sourceProperty, 
			@BrilabexServiceParameter(name = "eventData", description = "Parameters necessary for the algorithm to determine if a Thing is reporting", baseType = "INFOTABLE") InfoTable eventData) {
		
		boolean result;
		try {
			// Any failure here gives false. That covers a null eventData, a non-Boolean value
			// causing a ClassCastException, or a missing isBound value whose null fails when
			// unboxed into result. Example: a first row with isBound true returns true.
			result = (Boolean) eventData.getFirstRow().getValue("isBound");
		} catch (Exception e) {
			logger.error("Caught exception while evaluating reporting algorithm. Marking as not reporting");
			result = false;
		}
		
		return result;
	}
}
