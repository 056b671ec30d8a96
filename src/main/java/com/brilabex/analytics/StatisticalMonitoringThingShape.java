/*
 * Exposes statistical-monitoring services that check their arguments, read the most recent values
 * of a named property through StatisticalUtils, and pack those values with the call's parameters
 * into a ValueCollection. The collection is then sent to a remote thing found by name, and that
 * thing's integer result is returned unchanged, so no statistic is computed locally. Every service
 * reads the value stream before it looks up the remote thing, so a missing or disconnected remote
 * is only reported after the history has been fetched. The remote thing is looked up again on each
 * call rather than cached. The only shared state is static: message templates, parameter keys, row
 * floors and the logger.
 */
package com.brilabex.analytics;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * The service methods are instance methods but keep no per-instance state; everything they share
 * is static and final, apart from the logger reference.
 */
public class StatisticalMonitoringThingShape {
	
	/**
	 * Name under which ThingManager must hold the remote thing; if no entity has this name,
	 * getStatisticalMonitoringRemoteThing throws a not-found error.
	 */
	private static final String STATISTICAL_MONITORING_REMOTE_THING_NAME = "StatisticalMonitoringThing";
	/**
	 * Templates whose %s is filled with a parameter name. For example, formatting
	 * ERR_INVALID_PROPERTY_NAME with PROPERTY_NAME gives "The value for propertyName must be
	 * non-empty."
	 */
	private static final String ERR_INVALID_PROPERTY_NAME = "The value for %s must be non-empty.";
	private static final String THRESHOLD_PERCENTAGE_ERROR_MSG = "thresholdPercentage cannot be a negative value";
	/**
	 * These keys are used both as declared service parameter names in the annotations and as keys
	 * in the ValueCollection sent to the remote thing. Renaming one therefore changes the public
	 * service signature and the key the remote service reads at the same time.
	 */
	private static final String PROPERTY_NAME = "propertyName";
	private static final String NUMBER_OF_POINTS = "numberOfPoints";
	private static final String INCLUDE_THRESHOLD_PERCENTAGE = "includeThresholdPercentage";
	private static final String INCLUDE_THRESHOLD = "includeThreshold";
	private static final String INCLUDE_MIN ="includeMin";
	private static final String INCLUDE_MAX ="includeMax";
	private static final String THRESHOLD_PERCENTAGE = "thresholdPercentage";
	private static final String GET_NUMBER_OF_POINTS_WITH_CHANGE_RATE_OUT_OF_RANGE = "GetNumberOfPointsWithChangeRateOutOfRange";
	private static final String TIMED_VALUES = "timedValues";
	/**
	 * The %d slot needs an integral argument; the int floors below fit. With MIN_DATA_POINTS it
	 * reads "...must be non-null and have a value of at least 3".
	 */
	private static final String ERR_NON_NULL_MIN_VALUES = "The value for %s must be non-null and have a value of at least %d";
	private static final String ERR_NON_NULL_ENUM_VALUE = "The value for %s must be one of the following: %s";
	private static final String ERR_NON_NULL = "The value for %s must not be null";
	/**
	 * The accepted values are written out literally rather than taken from DataTrend, so a new
	 * trend constant also needs this text edited.
	 */
	private static final String ERR_TREND_VALUES = "Provided value for %s must be one of the following: [INCREASING, DECREASING, ALTERNATING]";
	/**
	 * Floor on the requested point count for the trend service only; its row check uses the
	 * requested count instead.
	 */
	private static final int MIN_DATA_POINTS = 3;
	
	/**
	 * Per-service floors. Threshold and range services can judge a single point. Rate of change
	 * needs two, because a rate is taken between a pair of consecutive points.
	 */
	private static final int MIN_DATA_POINTS_FOR_THRESHOLD = 1;
	private static final int MIN_DATA_POINTS_FOR_RANGE = 1;
	private static final int MIN_DATA_POINTS_FOR_RATE_OF_CHANGE = 2;
	
	/**
	 * Remote service names; each local service invokes the remote service of the same name, so
	 * these strings must match what the remote thing registers.
	 */
	private static final String GET_NUMBER_OF_POINTS_BASED_ON_A_RANGE = "GetNumberOfPointsBasedOnARange";
	private static final String GET_NUMBER_OF_CONSECUTIVE_POINTS_BASED_ON_A_RANGE = "GetNumberOfConsecutivePointsBasedOnARange";
	private static final String MIN = "min";
	private static final String MAX = "max";
	private static final String REGION_OF_INTEREST = "regionOfInterest";
	/**
	 * Formatted with the Double min and max through %f. A null argument prints as "null". Min 5.0
	 * with max 2.0 gives "The range [5.000000, 2.000000] value is invalid...".
	 */
	public static final String ERR_INVALID_RANGE = "The range [%f, %f] value is invalid. Range [min, max] must be non-null and min must be less than or equal to max.";
	private static final String ERR_INVALID_REGION_OF_INTEREST = "The value for %s must be one of the following [INSIDE, OUTSIDE]";
	private static final String RESULT = "result";
	/**
	 * Shared by all instances; here it only writes trace lines just before a remote call.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StatisticalMonitoringThingShape.class);
	
	/**
	 * Accepted trend names. Matching ignores case, and the caller forwards its own string, so the
	 * remote service may receive "increasing" rather than "INCREASING".
	 */
	private enum DataTrend  {
		INCREASING, DECREASING, ALTERNATING;
		
		/**
		 * Calls equalsIgnoreCase on the argument, so a null trend would throw here; the only
		 * caller rules out null and empty first. "Alternating" matches ALTERNATING and returns
		 * true.
		 */
		public static boolean isSupported (String trend) {
			for (DataTrend dataTrend : DataTrend.values()) {
				if (trend.equalsIgnoreCase(dataTrend.toString())) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Direction names for the threshold services, matched case-insensitively like DataTrend.
	 */
	private enum ThresholdDirection {
		BELOW, ABOVE;
		
		/**
		 * Unlike the other two enums, this check returns false for null instead of dereferencing
		 * it.
		 */
		public static boolean isSupported (String thresholdDirection) {
			for (ThresholdDirection direction : ThresholdDirection.values()) {
				if(thresholdDirection != null && thresholdDirection.equalsIgnoreCase(direction.toString())) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Arrays.toString over values() yields "[BELOW, ABOVE]", so the error text stays in step
		 * with the constants.
		 */
		public static String toEnumString () {
			return Arrays.toString(ThresholdDirection.values());
		}
	}
	
	
	/**
	 * Same matching rule as DataTrend; the argument must be non-null, which the range services
	 * check before calling it.
	 */
	private enum RegionOfInterest {
		INSIDE, OUTSIDE;
		
		public static boolean isSupported (String trend) {
			for (RegionOfInterest roi : RegionOfInterest.values()) {
				if (trend.equalsIgnoreCase(roi.toString())) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Resolves the remote thing on every call and reports two distinct failures: not registered,
	 * with a not-found status, or registered but disconnected, with a not-acceptable status.
	 * Callers reach it only after validation and the value-stream read.
	 */
	private Thing getStatisticalMonitoringRemoteThing() throws Exception {
		
		Thing remoteThing = ThingManager.getInstance().getEntity(STATISTICAL_MONITORING_REMOTE_THING_NAME);
		if(remoteThing == null) {
			throw new InvalidRequestException("To execute this service, the Descriptive Analytics Microservice must be installed and running. "
					+ "For more information about obtaining the necessary entitlement, contact BrilaBex Analytics Technical Support.",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The cast assumes the entity registered under this name is a RemoteThing; any other Thing
		// type would raise ClassCastException here.
		if(!((RemoteThing)remoteThing).isConnected()) {
			throw new InvalidRequestException(String.format("The %s is not connected. To execute this service, start the Descriptive Analytics Microservice which contains the microserver.", "StatisticalMonitoringMicroserver"),
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		return remoteThing;
	}
	
	/**
	 * Counts points inside or outside [min, max], with the bounds' inclusivity set by includeMin
	 * and includeMax. The checks run in a fixed order and the first failure wins, so a null
	 * propertyName is reported even if every other argument is bad too.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = GET_NUMBER_OF_POINTS_BASED_ON_A_RANGE, description = "Monitor for the number of points in a series that remain inside or outside of a defined range.", category = "AnalyticsStats")
	@BrilabexServiceResult(name = RESULT, description = "Maximum number of points in a series that remain inside or outside of a defined range.", baseType = "INTEGER")
	public Integer GetNumberOfPointsBasedOnARange (
			@BrilabexServiceParameter(name=PROPERTY_NAME, description="Property Name.", baseType="STRING") String propertyName,
			@BrilabexServiceParameter(name=NUMBER_OF_POINTS, description="Number of data points to inspect.", baseType="INTEGER") Integer numberOfPoints,
			@BrilabexServiceParameter(name=MIN, description="The minimum value of the range.", baseType="NUMBER") Double min,
			@BrilabexServiceParameter(name=MAX, description="The maximum value of the range.", baseType="NUMBER") Double max,
			@BrilabexServiceParameter(name = REGION_OF_INTEREST, description = "Calculate the number of points from INSIDE or OUTSIDE the range (inclusive).", baseType = "STRING") String regionOfInterest,
			@BrilabexServiceParameter(name = INCLUDE_MIN, description = "The range min is inclusive (Default is True)", baseType = "BOOLEAN",aspects = "defaultValue:true") Boolean includeMin,
			@BrilabexServiceParameter(name = INCLUDE_MAX, description = "The range max is inclusive (Default is True)",baseType = "BOOLEAN", aspects = "defaultValue:true") Boolean includeMax
	) throws Exception{
		
		if(propertyName == null || propertyName.isEmpty()) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_PROPERTY_NAME, PROPERTY_NAME));
		}
		// One point is enough for a range test, so 0, a negative count or null is rejected.
		if(numberOfPoints == null || numberOfPoints < MIN_DATA_POINTS_FOR_RANGE) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_MIN_VALUES, NUMBER_OF_POINTS, MIN_DATA_POINTS_FOR_RANGE));
		}
		// Only min greater than max fails, so min 2.0 with max 2.0 is accepted as a one-value
		// range. Double.compare ranks NaN above every number, so a NaN min with a finite max is
		// rejected.
		if(min == null || max == null || Double.compare(min, max) > 0) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_RANGE, min, max));
		}
		// Null and empty are ruled out first because RegionOfInterest.isSupported dereferences its
		// argument.
		if(regionOfInterest == null || regionOfInterest.isEmpty() || !RegionOfInterest.isSupported(regionOfInterest)) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_REGION_OF_INTEREST, REGION_OF_INTEREST));
		}
		
		//get the data points
		InfoTable timedValues = StatisticalUtils.getPropertiesFromValueStream(propertyName, (double)numberOfPoints, null, null, false, null);
		// The value-stream read just above receives the count as a double. This check is given a
		// floor of one row, independent of numberOfPoints.
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_RANGE);
		
		// Payload for the remote service: the fetched rows under TIMED_VALUES, the bounds as
		// numbers, and the region and inclusivity flags under their parameter names.
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES,timedValues);
		vc.SetNumberValue(MIN, min);
		vc.SetNumberValue(MAX, max);
		vc.SetStringValue(REGION_OF_INTEREST, regionOfInterest);
		vc.SetStringValue(INCLUDE_MIN, includeMin);
		vc.SetStringValue(INCLUDE_MAX, includeMax);
		
		
		
		_logger.trace(String.format("Invoking Remote thing %s to execute %s", STATISTICAL_MONITORING_REMOTE_THING_NAME, GET_NUMBER_OF_POINTS_BASED_ON_A_RANGE));
		
		
		// invoke the service to run the evaluation on the listed properties over the specified number of points
		Thing statisticalCalculationRemoteThing = getStatisticalMonitoringRemoteThing();
		
		// The remote return value is cast to Integer. A null return passes through as null, while
		// any other type would raise ClassCastException.
		return (Integer)statisticalCalculationRemoteThing.processServiceRequest(GET_NUMBER_OF_POINTS_BASED_ON_A_RANGE, vc).getReturnValue();
	}
	
	/**
	 * Validation, fetch and payload are identical to GetNumberOfPointsBasedOnARange; only the
	 * remote service name differs, so the consecutive-run logic lives entirely on the remote side.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = GET_NUMBER_OF_CONSECUTIVE_POINTS_BASED_ON_A_RANGE, description = "Monitor for the number of consecutive points in a series that remain inside or outside of a defined range.", category = "AnalyticsStats")
	@BrilabexServiceResult(name = RESULT, description = "Maximum number of consecutive points in a series that remain inside or outside of a defined range.", baseType = "INTEGER")
	public Integer GetNumberOfConsecutivePointsBasedOnARange (
			@BrilabexServiceParameter(name=PROPERTY_NAME, description="Property Name.", baseType="STRING") String propertyName,
			@BrilabexServiceParameter(name=NUMBER_OF_POINTS, description="Number of data points to inspect.", baseType="INTEGER") Integer numberOfPoints,
			@BrilabexServiceParameter(name=MIN, description="The minimum value of the range.", baseType="NUMBER") Double min,
			@BrilabexServiceParameter(name=MAX, description="The maximum value of the range.", baseType="NUMBER") Double max,
			@BrilabexServiceParameter(name = REGION_OF_INTEREST, description = "Calculate the number of points from INSIDE or OUTSIDE the range (inclusive).", baseType = "STRING") String regionOfInterest,
			@BrilabexServiceParameter(name = INCLUDE_MIN, description = "The range min is inclusive (Default is True)", baseType = "BOOLEAN",aspects = "defaultValue:true") Boolean includeMin,
			@BrilabexServiceParameter(name = INCLUDE_MAX, description = "The range max is inclusive (Default is True)",baseType = "BOOLEAN", aspects = "defaultValue:true") Boolean includeMax
	) throws Exception {

		
		if(propertyName == null || propertyName.isEmpty()) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_PROPERTY_NAME, PROPERTY_NAME));
		}
		if(numberOfPoints == null || numberOfPoints < MIN_DATA_POINTS_FOR_RANGE) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_MIN_VALUES, NUMBER_OF_POINTS, MIN_DATA_POINTS_FOR_RANGE));
		}
		if(min == null || max == null || Double.compare(min, max) > 0) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_RANGE, min, max));
		}
		if(regionOfInterest == null || regionOfInterest.isEmpty() || !RegionOfInterest.isSupported(regionOfInterest)) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_REGION_OF_INTEREST, REGION_OF_INTEREST));
		}
		
		//get the data points
		InfoTable timedValues = StatisticalUtils.getPropertiesFromValueStream(propertyName, (double)numberOfPoints, null, null, false, null);
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_RANGE);
		
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES,timedValues);
		vc.SetNumberValue(MIN, min);
		vc.SetNumberValue(MAX, max);
		vc.SetStringValue(REGION_OF_INTEREST, regionOfInterest);
		vc.SetStringValue(INCLUDE_MIN, includeMin);
		vc.SetStringValue(INCLUDE_MAX, includeMax);
		
		
		
		_logger.trace(String.format("Invoking Remote thing %s to execute %s", STATISTICAL_MONITORING_REMOTE_THING_NAME, GET_NUMBER_OF_CONSECUTIVE_POINTS_BASED_ON_A_RANGE));
		
		
		// invoke the service to run the evaluation on the listed properties over the specified number of points
		Thing statisticalCalculationRemoteThing = getStatisticalMonitoringRemoteThing();
		
		// Same unwrapping as the non-consecutive variant: the Integer comes straight from the
		// remote return value.
		return (Integer)statisticalCalculationRemoteThing.processServiceRequest(GET_NUMBER_OF_CONSECUTIVE_POINTS_BASED_ON_A_RANGE, vc).getReturnValue();
	}
	
	/**
	 * Finds the longest run of points that rise, fall or alternate, as judged remotely. It needs
	 * at least three requested points, and the trend string is forwarded exactly as given.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = "GetNumberOfConsecutivePointsFollowingATrend",description = "Monitor for the number of consecutive points in a series that are increasing, decreasing, or alternating direction.", category = "AnalyticsStats")
	@BrilabexServiceResult(name = RESULT, description = "Maximum number of consecutive points in a series that are increasing, decreasing or alternating direction.", baseType = "INTEGER")
	public Integer GetNumberOfConsecutivePointsFollowingATrend (
			@BrilabexServiceParameter(name=PROPERTY_NAME, description="Property Name.", baseType="STRING") String propertyName,
			@BrilabexServiceParameter(name=NUMBER_OF_POINTS, description="Number of data points to inspect.", baseType="INTEGER") Integer numberOfPoints,
			@BrilabexServiceParameter(name="trend", description="Data trend to inspect.", baseType="STRING") String trend
	) throws Exception {
		
		if(propertyName == null || propertyName.isEmpty()) {
			throw new IllegalArgumentException(String.format(ERR_INVALID_PROPERTY_NAME, PROPERTY_NAME));
		}
		// The floor here is MIN_DATA_POINTS, which is three, not the one-point floor the range and
		// threshold services use.
		if(numberOfPoints == null || numberOfPoints < MIN_DATA_POINTS) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_MIN_VALUES, NUMBER_OF_POINTS, MIN_DATA_POINTS));
		}
		// The null and empty checks come before DataTrend.isSupported, which would otherwise
		// dereference a null trend.
		if(trend == null || trend.isEmpty() || !DataTrend.isSupported(trend)) {
			throw new IllegalArgumentException(String.format(ERR_TREND_VALUES, "trend"));
		}
		
		
		InfoTable timedValues = StatisticalUtils.getPropertiesFromValueStream(propertyName, (double)numberOfPoints, null, null, false, null);
		// The row floor passed here is the requested count itself, so a request for 10 points is
		// checked against 10 rows, not against 3.
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, numberOfPoints);
		
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES,timedValues);
		// Unlike the range services, the requested count is also sent, alongside the rows and the
		// trend.
		vc.SetIntegerValue(NUMBER_OF_POINTS, numberOfPoints);
		vc.SetStringValue("trend", trend);
		
		_logger.trace(String.format("Invoking Remote thing %s to execute GetNumberOfConsecutivePointsFollowingATrend", STATISTICAL_MONITORING_REMOTE_THING_NAME));
		
		// invoke the service to run the evaluation on the listed properties over the specified number of points
		Thing statisticalCalculationRemoteThing = getStatisticalMonitoringRemoteThing();
		
		return (Integer)statisticalCalculationRemoteThing.processServiceRequest("GetNumberOfConsecutivePointsFollowingATrend", vc).getReturnValue();
	}
	
	
	/**
	 * Counts consecutive pairs whose change rate, as a percentage, falls outside the threshold.
	 * The only argument check in this method is the sign of thresholdPercentage.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name="GetNumberOfPointsWithChangeRateOutOfRange",description="Monitor how many pairs of points in a series have a change rate outside the defined range.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The number of pairs of consecutive points that have a change rate outside the defined range.", baseType="INTEGER")
	 public Integer GetNumberOfPointsWithChangeRateOutOfRange(
		 @BrilabexServiceParameter(name=PROPERTY_NAME, description="Property name", baseType="STRING") String propertyName,
		 @BrilabexServiceParameter(name=NUMBER_OF_POINTS, description="The number of consecutive points in a series, counting back from the current point.", baseType="INTEGER") Integer numberOfPoints,
		 @BrilabexServiceParameter(name=THRESHOLD_PERCENTAGE, description="The rate of change threshold, expressed as a percentage. Cannot be a negative value", baseType="NUMBER") Double thresholdPercentage,
		 @BrilabexServiceParameter(name=INCLUDE_THRESHOLD_PERCENTAGE, description="The threshold percentage is inclusive (Default is True)", baseType="BOOLEAN", aspects="defaultValue:true") Boolean includeThresholdPercentage
	 ) throws Exception
	
	 {
		// Logged before any check, so a rejected call still leaves a trace line.
		_logger.trace(String.format("Invoking Remote thing %s to execute %s", STATISTICAL_MONITORING_REMOTE_THING_NAME, GET_NUMBER_OF_POINTS_WITH_CHANGE_RATE_OUT_OF_RANGE));
		
		
		// Zero passes; only values below zero are refused.
		if(thresholdPercentage < 0) {
			throw new java.lang.IllegalArgumentException(THRESHOLD_PERCENTAGE_ERROR_MSG);
		}
		//get the data points
		InfoTable timedValues = StatisticalUtils.getPropertiesFromValueStream(propertyName, (double)numberOfPoints, null, null, false, null);
		// Two rows are the least that form one consecutive pair.
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_RATE_OF_CHANGE);
		
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES,timedValues);
		vc.SetNumberValue(THRESHOLD_PERCENTAGE , thresholdPercentage);
		// The inclusivity flag is sent as a boolean under its parameter name.
		vc.SetBooleanValue(INCLUDE_THRESHOLD_PERCENTAGE  , includeThresholdPercentage);
		
		
		// invoke the service to run the evaluation on the listed properties over the specified number of points
		Thing statisticalCalculationRemoteThing = getStatisticalMonitoringRemoteThing();
		return (Integer)statisticalCalculationRemoteThing.processServiceRequest(GET_NUMBER_OF_POINTS_WITH_CHANGE_RATE_OUT_OF_RANGE, vc).getReturnValue();
	}
	
	/**
	 * Counts points at, above or below a threshold. Direction is checked case-insensitively
	 * against ThresholdDirection and then forwarded as given.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = "GetNumberOfPointsBeyondAThreshold", 
			description = "Monitor for the number of points in a series that are above or below a defined threshold.", 
			category = "AnalyticsStats")
	@BrilabexServiceResult(name = RESULT, description = "The number of points in a series that are below or above a threshold, inclusive.", baseType = "INTEGER")
	public Integer GetNumberOfPointsBeyondAThreshold(
			@BrilabexServiceParameter(name=PROPERTY_NAME, description="Property Name.", baseType="STRING") String propertyName,
			@BrilabexServiceParameter(name=NUMBER_OF_POINTS, description="Number of data points to inspect.", baseType="INTEGER") Integer numberOfPoints,
			@BrilabexServiceParameter(name="direction", description="Either BELOW or ABOVE.", baseType="STRING") String thresholdDirection,
			@BrilabexServiceParameter(name="threshold", description="The threshold to use for comparing points.", baseType="NUMBER") Double threshold,
			@BrilabexServiceParameter(name=INCLUDE_THRESHOLD, description="The threshold is inclusive (Default is True)", baseType="BOOLEAN", aspects="defaultValue:true") Boolean includeThreshold
	)throws Exception
	{
		// Null and empty names both raise the ERR_NON_NULL message.
		if(propertyName == null || propertyName.isEmpty()) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL, PROPERTY_NAME));
		}
		
		if(numberOfPoints == null || numberOfPoints < MIN_DATA_POINTS_FOR_THRESHOLD) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_MIN_VALUES, NUMBER_OF_POINTS, MIN_DATA_POINTS_FOR_THRESHOLD));
		}
		
		// The error lists the allowed values through toEnumString, for example "...one of the
		// following: [BELOW, ABOVE]".
		if(thresholdDirection == null || thresholdDirection.isEmpty() || !ThresholdDirection.isSupported(thresholdDirection)) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_ENUM_VALUE, "direction", ThresholdDirection.toEnumString()));
		}
		
		// Threshold has no range rule; any non-null number, including zero or a negative value, is
		// accepted.
		if(threshold == null) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL, "threshold"));
		}
		
		//get the data points
		InfoTable timedValues = StatisticalUtils.getPropertiesFromValueStream(propertyName, (double)numberOfPoints, null, null, false, null);
		// A single row is enough for a threshold comparison.
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_THRESHOLD);
		
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES,timedValues);
		// The requested count is sent alongside the rows, as in the trend service.
		vc.SetIntegerValue(NUMBER_OF_POINTS, numberOfPoints);
		vc.SetStringValue("direction", thresholdDirection);
		vc.SetNumberValue("threshold", threshold);
		vc.SetNumberValue(INCLUDE_THRESHOLD, includeThreshold);
		
		
		
		_logger.trace(String.format("Invoking Remote thing %s to execute GetNumberOfPointsBeyondAThreshold", STATISTICAL_MONITORING_REMOTE_THING_NAME));
		
		// invoke the service to run the evaluation on the listed properties over the specified number of points
		Thing statisticalCalculationRemoteThing = getStatisticalMonitoringRemoteThing();
		// The remote result is returned as-is; this method adds nothing to the count.
		return (Integer)statisticalCalculationRemoteThing.processServiceRequest("GetNumberOfPointsBeyondAThreshold", vc).getReturnValue();

	}
	
	/**
	 * Same checks and payload as GetNumberOfPointsBeyondAThreshold; only the remote service name
	 * differs, and that service computes the longest consecutive run.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name = "GetNumberOfConsecutivePointsBeyondAThreshold", 
			description = "Monitor for the number of consecutive points in a series that are above or below a defined threshold.", 
			category = "AnalyticsStats")
	@BrilabexServiceResult(name = RESULT, description = "The number of consecutive points in a series that are below or above a threshold, inclusive.", baseType = "INTEGER")
	public Integer GetNumberOfConsecutivePointsBeyondAThreshold(
			@BrilabexServiceParameter(name=PROPERTY_NAME, description="Property Name.", baseType="STRING") String propertyName,
			@BrilabexServiceParameter(name=NUMBER_OF_POINTS, description="Number of data points to inspect.", baseType="INTEGER") Integer numberOfPoints,
			@BrilabexServiceParameter(name="direction", description="Either ABOVE or BELOW the threshold (inclusive).", baseType="STRING") String thresholdDirection,
			@BrilabexServiceParameter(name="threshold", description="The threshold to use for comparing points.", baseType="NUMBER") Double threshold,
			@BrilabexServiceParameter(name=INCLUDE_THRESHOLD, description="The threshold is inclusive (Default is True)", baseType="BOOLEAN", aspects="defaultValue:true") Boolean includeThreshold
	)throws Exception
	{
		if(propertyName == null || propertyName.isEmpty()) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL, PROPERTY_NAME));
		}
		
		// One point is the floor, so a count of 1 is accepted and 0 or null is refused.
		if(numberOfPoints == null || numberOfPoints < MIN_DATA_POINTS_FOR_THRESHOLD) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_MIN_VALUES, NUMBER_OF_POINTS, MIN_DATA_POINTS_FOR_THRESHOLD));
		}
		
		if(thresholdDirection == null || thresholdDirection.isEmpty() || !ThresholdDirection.isSupported(thresholdDirection)) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL_ENUM_VALUE, "direction", ThresholdDirection.toEnumString()));
		}
		
		if(threshold == null) {
			throw new IllegalArgumentException(String.format(ERR_NON_NULL, "threshold"));
		}
		
		//get the data points
		InfoTable timedValues = StatisticalUtils.getPropertiesFromValueStream(propertyName, (double)numberOfPoints, null, null, false, null);
		// Row floor of one, matching the request floor above.
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_THRESHOLD);
		
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES,timedValues);
		vc.SetIntegerValue(NUMBER_OF_POINTS, numberOfPoints);
		vc.SetStringValue("direction", thresholdDirection);
		vc.SetNumberValue("threshold", threshold);
		vc.SetNumberValue(INCLUDE_THRESHOLD, includeThreshold);
		
		
		
		_logger.trace(String.format("Invoking Remote thing %s to execute GetNumberOfConsecutivePointsBeyondAThreshold", STATISTICAL_MONITORING_REMOTE_THING_NAME));
		
		// invoke the service to run the evaluation on the listed properties over the specified number of points
		Thing statisticalCalculationRemoteThing = getStatisticalMonitoringRemoteThing();
		// The remote service name is a literal here, so it must match the name the remote thing
		// registers.
		return (Integer)statisticalCalculationRemoteThing.processServiceRequest("GetNumberOfConsecutivePointsBeyondAThreshold", vc).getReturnValue();
	}
}
