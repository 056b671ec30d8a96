/*
 * Provides analytics services that check their inputs locally and then hand the work to a remote
 * thing named StatisticalCalculationThing. Each forwarding service puts its arguments into a new
 * ValueCollection under fixed key names. It then looks up the remote thing through
 * getStatisticalCalculationRemoteThing and calls the remote service of the same name. Number
 * results are unwrapped from the returned table, and table results go back as they are. Where a
 * service validates, the check runs before the lookup, so bad input fails even when the remote
 * thing is absent or offline. QueryTimedValuesForProperty works locally: it reads a property's
 * value stream and rebuilds each row as an epoch-millisecond timestamp and a number.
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
import com.brilabex.types.collections.ValueCollectionList;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * The class holds no instance fields, so nothing carries from one service call to the next. The
 * annotations on each public method give its service name, its parameter names and base types, and
 * the data shape of its result.
 */
public class StatisticalCalculationThingShape {

	/**
	 * Every service that takes a table sends it under this key, so changing the value changes the
	 * argument name that each of those remote calls receives.
	 */
	private static final String TIMED_VALUES_ATTRIBUTE_NAME = "timedValues";
	/**
	 * Looked up by name on every remote call. If no entity has this name, each forwarding service
	 * fails with a not-found status instead of computing anything.
	 */
	private static final String STATISTICAL_CALCULATION_REMOTE_THING_NAME = "StatisticalCalculationThing";
	/**
	 * Used only to build the "defaultValue:16384" aspect on the maxItems parameter. No code path
	 * substitutes it when maxItems is null.
	 */
	private static final int DEFAULT_MAX_ITEMS = 16384;
	/**
	 * Takes one %s, which is filled with numBins when numBins is null or not above zero.
	 */
	private static final String ERR_NULL_NON_POSITIVE_VALUES = "Provided values for %s must be positive.";
	/**
	 * Takes one %s, which is filled with binSize when binSize is null or equal to zero.
	 */
	private static final String ERR_NULL_OR_ZERO = "The value for %s cannot be null or zero."; //$NON-NLS-1$
	/**
	 * Takes two %s slots, filled with min and then max by both mismatch checks in each binning
	 * service.
	 */
	private static final String ERR_BOTH_HAVE_TO_BE_VALUED_OR_NULL = "The values for %s and %s both have to be non-null or null. One cannot be null if the other is valued.";

	/**
	 * These are the keys sent to the remote services. numBins, binSize, min and max also appear in
	 * the error messages, so renaming one changes both the remote argument and the message text.
	 */
	private static final String NUM_DATA_BINS_ATTRIBUTE_NAME = "numBins";
	private static final String BIN_SIZE_ATTRIBUTE_NAME = "binSize";
	private static final String MIN_ATTRIBUTE_NAME = "min";
	private static final String MAX_ATTRIBUTE_NAME = "max";
	private static final String PREVIOUS_VALUE_ATTRIBUTE_NAME = "previousValue";
	private static final String CURRENT_VALUE_ATTRIBUTE_NAME = "currentValue";

	/**
	 * These are the minimum row counts passed to the count check: three for the Fourier transform,
	 * and two each for standard deviation, sampling frequency and range.
	 */
	private static final int MIN_DATA_POINTS_FOR_FOURIER_TRANSFORM = 3;
	private static final int MIN_DATA_POINTS_FOR_STANDARD_DEVIATION = 2;
	private static final int MIN_DATA_POINTS_FOR_SAMPLING_FREQUENCY = 2;
	private static final int MIN_DATA_POINTS_FOR_RANGE = 2;

	/**
	 * Shared by every instance. Each service writes one trace entry per call, and forwarding
	 * services write it before the remote lookup.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StatisticalCalculationThingShape.class);


	/**
	 * Resolves the remote thing on each call instead of caching it, so every service sees the
	 * current registration and connection state. The two failures carry different status codes,
	 * which lets a caller tell an entity that is missing (not found) from one that is present but
	 * disconnected (not acceptable).
	 */
	private Thing getStatisticalCalculationRemoteThing() throws Exception {
		// A null result is the only case treated as missing.
		Thing remoteThing = ThingManager.getInstance().getEntity(STATISTICAL_CALCULATION_REMOTE_THING_NAME);
		if (remoteThing == null) {
			throw new InvalidRequestException(
					"To execute this service, the Descriptive Analytics Microservice must be installed and running. For more information"
							+ " about obtaining the necessary entitlement, contact BrilaBex Analytics Technical Support.",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// The cast assumes the entity is a RemoteThing. A different kind of Thing under this name
		// would raise ClassCastException here rather than InvalidRequestException.
		if (!((RemoteThing) remoteThing).isConnected()) {
			throw new InvalidRequestException(
					String.format("The %s is not connected. To execute this service, start the Descriptive Analytics Microservice"
							+ " which contains the microserver.", "StatisticalCalculationMicroserver"), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Reached only when the entity exists and reports itself connected.
		return remoteThing;
	}



	/**
	 * Does the actual work of QueryTimedValuesForProperty. It passes the property name, maxItems
	 * and the time range to StatisticalUtils unchanged, then rebuilds the rows it gets back into a
	 * new two-column table in which the DateTime timestamp becomes a long.
	 */
	private static com.brilabex.types.InfoTable getPropertiesFromValueStreamByDate(String propertyName, Double maxItems,
			DateTime startTime, DateTime endTime) throws Exception {

		// Get TimedValue results
		InfoTable infotable = StatisticalUtils.getPropertiesFromValueStream(propertyName, maxItems, startTime, endTime,
				false, null);

		// Transform results to proper format
		ValueCollectionList timedValuesValueCollectionList = infotable.getRows();
		// A fresh row list is filled, so the fetched table's rows are only read and never changed.
		ValueCollectionList vcl = new ValueCollectionList();
		for (ValueCollection vc : timedValuesValueCollectionList) {
			ValueCollection atvc = new com.brilabex.types.collections.ValueCollection();
			// Each fetched row must hold a DateTime under "timestamp" and a Double under "value".
			// Any other type fails these casts, and a null timestamp fails at getMillis two lines
			// down.
			DateTime timestamp = (DateTime) vc.getValue("timestamp");
			Double value = (Double) vc.getValue("value");
			// Stores milliseconds since the Unix epoch. For example, a timestamp one second after
			// the epoch is stored as 1000.
			atvc.SetLongValue("timestamp", timestamp.getMillis());
			atvc.SetNumberValue("value", value);
			vcl.add(atvc);
		}

		// Create data shape for final result
		com.brilabex.metadata.DataShapeDefinition ds = new com.brilabex.metadata.DataShapeDefinition();
		// The declared shape matches the two fields written into each row: timestamp as LONG and
		// value as NUMBER.
		ds.addFieldDefinition(new com.brilabex.metadata.FieldDefinition("timestamp", com.brilabex.types.BaseTypes.LONG));
		ds.addFieldDefinition(new com.brilabex.metadata.FieldDefinition("value", com.brilabex.types.BaseTypes.NUMBER));
		// The shape is set first and the rebuilt rows after it. If the fetch returns no rows, the
		// loop adds nothing and the result is a table with the shape but no rows.
		InfoTable result = new InfoTable();
		result.setDataShape(ds);
		result.setRows(vcl);
		return result;
	}


	/**
	 * Does no checking of its own. propertyName, maxItems and the time range go to the helper
	 * unchanged, and its rebuilt table is returned.
	 */
	@BrilabexExtensionApiMethod(since = {8, 3})
	@BrilabexServiceDefinition(name="QueryTimedValuesForProperty", description="Get an infotable of TimedValues based on the provided property.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="An infotable containing TimedValues for a given property.", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"})
	public com.brilabex.types.InfoTable QueryTimedValuesForProperty(
			@BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
				"defaultValue:" + DEFAULT_MAX_ITEMS }) Double maxItems,
			@BrilabexServiceParameter(name = "startTime", description = "Start time", baseType = "DATETIME") DateTime startTime,
			@BrilabexServiceParameter(name = "endTime", description = "End time", baseType = "DATETIME") DateTime endTime)
					throws Exception {
		_logger.trace("Invoking service QueryTimedValuesForProperty");

		return getPropertiesFromValueStreamByDate(propertyName, maxItems, startTime, endTime);
	}


	/**
	 * Requires at least three rows. The input table is forwarded unchanged under the timedValues
	 * key, and the table the remote service returns is handed straight back.
	 */
	@BrilabexExtensionApiMethod(since = { 8,3 })
	@BrilabexServiceDefinition(name = "CalculateFourierTransform", description = "Calculate the results of running the fast Fourier transform on the specified values.", category = "AnalyticsStats")
	@BrilabexServiceResult(name = "result", description = "The result of running an FFT on the values from the provided infotable.", baseType = "INFOTABLE", aspects = {
			"dataShape:AnalyticsFourierTransformResult" })
	public InfoTable CalculateFourierTransform(
			@BrilabexServiceParameter(name = "timedValues", description = "The list of timed values", baseType = "INFOTABLE", aspects = { "dataShape:AnalyticsTimedValue" }) InfoTable timedValues)
					throws Exception {

		// Validation
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_FOURIER_TRANSFORM);

		// Invoke StatisticalCalculationRemoteThing
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);

		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateFourierTransform",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		// The lookup comes after validation, so a table that is too short fails before the remote
		// thing's presence or connection is ever checked.
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// The remote service name matches this service's own name. The returned InfoTable is
		// passed to the caller without being unwrapped.
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateFourierTransform", vc);
	}



	/**
	 * Forwards a request to split the values into numBins bins, optionally bounded by min and max.
	 * numBins and the pairing of min and max are checked locally before the lookup.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateBinnedDataDistributionForNumberOfBins", description="Calculate the binned distribution of data points based on the desired number of bins, the minimum value (optional), and maximum value (optional).", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="List of bins, each containing the lower and upper boundaries and the count of data points within that range.", baseType="INFOTABLE", aspects={"dataShape:AnalyticsDataDistributionBin"})
	public InfoTable CalculateBinnedDataDistributionForNumberOfBins(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues,
			@BrilabexServiceParameter(name="numBins", description="The number of bins. Must be a positive number.", baseType="INTEGER") Integer numBins,
			@BrilabexServiceParameter(name="min", description="(Optional) The minimum value that should be included in the distribution", baseType="NUMBER") Double min,
			@BrilabexServiceParameter(name="max", description="(Optional) The maximum value that should be included in the distribution", baseType="NUMBER") Double max) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Validate 'numBins' not null, positive
		if (numBins == null || numBins.intValue() <= 0) {
			// Null is tested first, so intValue is never called on null. For example, numBins = 0
			// or -3 throws with "Provided values for numBins must be positive."
			throw new IllegalArgumentException(String.format(ERR_NULL_NON_POSITIVE_VALUES,
					NUM_DATA_BINS_ATTRIBUTE_NAME));
		}

		// Validate 'min' and 'max' values are valued (or null) together
		if (min == null && max != null) {
			// Handles only the case where min is missing. The next check covers a missing max, so
			// together they reject exactly the two mixed cases, such as min = 1.0 with max = null.
			throw new IllegalArgumentException(String.format(ERR_BOTH_HAVE_TO_BE_VALUED_OR_NULL,
					MIN_ATTRIBUTE_NAME, MAX_ATTRIBUTE_NAME));
		}
		if (max == null && min != null) {
			// Uses the same message as the check above, so the text does not say which of the two
			// values was missing.
			throw new IllegalArgumentException(String.format(ERR_BOTH_HAVE_TO_BE_VALUED_OR_NULL,
					MIN_ATTRIBUTE_NAME, MAX_ATTRIBUTE_NAME));
		}

		// Invoke StatisticalCalculationRemoteThing
		ValueCollection vc = new ValueCollection();
		// All four keys are always set. When min and max are both null, those nulls go to
		// SetNumberValue as they are.
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		// numBins is sent as an integer while min and max are sent as numbers, matching their
		// declared base types.
		vc.SetIntegerValue(NUM_DATA_BINS_ATTRIBUTE_NAME, numBins);
		vc.SetNumberValue(MIN_ATTRIBUTE_NAME, min);
		vc.SetNumberValue(MAX_ATTRIBUTE_NAME, max);

		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateBinnedDataDistributionForNumberOfBins",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// The remote table of bins is returned as received.
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateBinnedDataDistributionForNumberOfBins", vc);
	}



	/**
	 * Follows the same flow as the number-of-bins variant, except that the bin width is a Double
	 * and is checked for null or zero rather than for being positive.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateBinnedDataDistributionForBinSize", description="Calculate the binned distribution of data points based on the desired bin size, the minimum value (optional), and maximum value (optional).", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="List of bins, each containing the lower and upper boundaries and the count of data points within that range.", baseType="INFOTABLE", aspects={"dataShape:AnalyticsDataDistributionBin"})
	public InfoTable CalculateBinnedDataDistributionForBinSize(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues,
			@BrilabexServiceParameter(name="binSize", description="The width of the bin. Must be a positive number.", baseType="NUMBER") Double binSize,
			@BrilabexServiceParameter(name="min", description="(Optional) The minimum value that should be included in the distribution", baseType="NUMBER") Double min,
			@BrilabexServiceParameter(name="max", description="(Optional) The maximum value that should be included in the distribution", baseType="NUMBER") Double max) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Validate 'binSize' not null, non-zero
		if (binSize == null || binSize == 0) {
			// The comparison binSize == 0 unboxes the Double, so both 0.0 and -0.0 match it. The
			// null test comes first so that the unboxing cannot throw NullPointerException.
			throw new IllegalArgumentException(String.format(ERR_NULL_OR_ZERO, BIN_SIZE_ATTRIBUTE_NAME));
		}

		// Validate 'min' and 'max' values are valued (or null) together
		if (min == null && max != null) {
			// This check and the one below reject min and max when only one of them is given, as
			// in the number-of-bins variant.
			throw new IllegalArgumentException(String.format(ERR_BOTH_HAVE_TO_BE_VALUED_OR_NULL,
					MIN_ATTRIBUTE_NAME, MAX_ATTRIBUTE_NAME));
		}
		if (max == null && min != null) {
			throw new IllegalArgumentException(String.format(ERR_BOTH_HAVE_TO_BE_VALUED_OR_NULL,
					MIN_ATTRIBUTE_NAME, MAX_ATTRIBUTE_NAME));
		}

		// Invoke StatisticalCalculationRemoteThing
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		// binSize is sent as a number, unlike numBins in the other variant, which is sent as an
		// integer.
		vc.SetNumberValue(BIN_SIZE_ATTRIBUTE_NAME, binSize);
		vc.SetNumberValue(MIN_ATTRIBUTE_NAME, min);
		vc.SetNumberValue(MAX_ATTRIBUTE_NAME, max);

		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateBinnedDataDistributionForBinSize",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// The remote table of bins is returned as received.
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateBinnedDataDistributionForBinSize", vc);
	}



	/**
	 * The first of the services that return a single number. Each one unwraps its value from the
	 * table that the remote call returns.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateMeanValue", description="Calculate the mean property value in the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The mean property value in the given infotable.", baseType="NUMBER")
	public Number CalculateMeanValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateMeanValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// The value taken from getReturnValue on the returned table is cast to Number. A result
		// that is not numeric raises ClassCastException here.
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateMeanValue", vc).getReturnValue();
	}


	/**
	 * Same shape check and unwrapping as the mean service, but calls the remote maximum service.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateMaximumValue", description="Calculate the maximum property value in the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The largest property value in the given infotable.", baseType="NUMBER")
	public Number CalculateMaximumValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateMaximumValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// A result that is not numeric fails the Number cast with ClassCastException.
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateMaximumValue", vc).getReturnValue();
	}



	/**
	 * Same flow as the mean service, aimed at the remote median service.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateMedianValue", description="Calculate the median property value in the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The median property value in the given infotable.", baseType="NUMBER")
	public Number CalculateMedianValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateMedianValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// Unwrapped and cast to Number the same way as the mean result.
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateMedianValue", vc).getReturnValue();
	}



	/**
	 * Same flow as the mean service, aimed at the remote minimum service.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateMinimumValue", description="Calculate the minimum property value from the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The smallest property value in the given infotable.", baseType="NUMBER")
	public Number CalculateMinimumValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateMinimumValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// A result that is not numeric fails the cast with ClassCastException.
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateMinimumValue", vc).getReturnValue();
	}



	/**
	 * Uses the shape-and-content check rather than the row-count check. The remote table holding
	 * the five values is returned without unwrapping.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateFiveNumberPropertyValues", description="Calculate the five number values (min, lower quartile, median, upper quartile, max).", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The five number summary for the given infotable.", baseType="INFOTABLE", aspects={"dataShape:AnalyticsFiveNumberSummaryResult"})
	public InfoTable CalculateFiveNumberPropertyValues(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateFiveNumberPropertyValues",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateFiveNumberPropertyValues", vc);
	}



	/**
	 * Requires at least two rows through the count check rather than the shape check used by the
	 * median and mean services.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateSamplingFrequencyValues", description="Calculate the sampling frequency values (min, median and max)", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The sampling frequency for the given infotable.", baseType="INFOTABLE", aspects={"dataShape:AnalyticsSamplingFrequencyResult"})
	public InfoTable CalculateSamplingFrequencyValues(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validation
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_SAMPLING_FREQUENCY);

		// Invoke StatisticalCalculationRemoteThing
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateSamplingFrequencyValues",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// The remote table of minimum, median and maximum values is returned as received.
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateSamplingFrequencyValues", vc);
	}



	/**
	 * Only timedValues is checked here. percentage is sent as given, so a null or an out-of-range
	 * value reaches the remote service unchanged.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateConfidenceIntervalValues", description="Based on the specified confidence interval percentage, calculate the minimum, median, and maximum interval values.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The confidence interval values for the given infotable.", baseType="INFOTABLE", aspects={"dataShape:AnalyticsConfidenceIntervalResult"})
	public InfoTable CalculateConfidenceIntervalValues(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues,
			@BrilabexServiceParameter(name="percentage", description="The confidence interval percentage", baseType="NUMBER") Number percentage) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		// Sent under the literal key "percentage" rather than one of the class constants.
		vc.SetNumberValue("percentage", percentage);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateConfidenceIntervalValues",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// The remote table of interval values is returned as received.
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateConfidenceIntervalValues", vc);
	}



	/**
	 * Requires at least two rows, and the single result is unwrapped as a Number.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateStandardDeviationValue", description="Calculate the standard deviation value from the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The standard deviation value for the given infotable.", baseType="NUMBER")
	public Number CalculateStandardDeviationValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validation
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_STANDARD_DEVIATION);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateStandardDeviationValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// A result that is not numeric fails the Number cast with ClassCastException.
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateStandardDeviationValue", vc).getReturnValue();
	}



	/**
	 * Returns a table rather than a number, because the result's data shape is NumberArrayElement.
	 * The remote table is returned as received.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateModeValue", description="Calculate the mode values from the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The mode values for the given infotable.", baseType="INFOTABLE", aspects={"dataShape:NumberArrayElement"})
	public InfoTable CalculateModeValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validate provided infotable for the correct dataShape, non-null and non-empty
		StatisticalUtils.validateTimedValueInfoTableHasValues(timedValues);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateModeValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		return statisticalCalculationRemoteThing.processServiceRequest("CalculateModeValue", vc);
	}



	/**
	 * The only forwarding service with no table input and no local checks. Both values go to the
	 * remote service as given, nulls included, yet the remote thing must still exist and be
	 * connected.
	 */
	@BrilabexExtensionApiMethod(since={8, 3})
	@BrilabexServiceDefinition(name="CalculateRateOfChange", description="Calculate the percentage of difference between two specified values", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The rate of change between the previous value and the current value, expressed as a percentage.", baseType="NUMBER")
	public Number CalculateRateOfChange(
			@BrilabexServiceParameter(name="currentValue", description="current property value", baseType="NUMBER")Double currentValue,
			@BrilabexServiceParameter(name="previousValue", description="previous property value", baseType="NUMBER")Double previousValue
			) throws Exception {

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		// The two values are sent under separate keys, so the remote service receives them as
		// named arguments rather than by position.
		vc.SetNumberValue(CURRENT_VALUE_ATTRIBUTE_NAME, currentValue);
		vc.SetNumberValue(PREVIOUS_VALUE_ATTRIBUTE_NAME, previousValue);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateRateOfChange",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		// With nothing validated, this lookup is the first point where the service can fail.
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateRateOfChange", vc).getReturnValue();
	}


	/**
	 * Its since attribute differs from the other services in this class. Requires at least two
	 * rows and returns the remote number.
	 */
	@BrilabexExtensionApiMethod(since={8, 4})
	@BrilabexServiceDefinition(name="CalculateRangeValue", description="Calculate the range of values in the provided infotable.", category="AnalyticsStats")
	@BrilabexServiceResult(name="result", description="The range of values in the given infotable.", baseType="NUMBER")
	public Number CalculateRangeValue(
			@BrilabexServiceParameter(name="timedValues", description="The list of timed values", baseType="INFOTABLE", aspects={"dataShape:AnalyticsTimedValue"}) InfoTable timedValues) throws Exception {

		// Validation
		StatisticalUtils.validateInfoTableHasMinNumberOfValues(timedValues, MIN_DATA_POINTS_FOR_RANGE);

		// Call StatisticalRemoteModule
		ValueCollection vc = new ValueCollection();
		vc.SetInfoTableValue(TIMED_VALUES_ATTRIBUTE_NAME, timedValues);
		_logger.trace(String.format("Invoking Remote thing %s to execute CalculateRangeValue",
				STATISTICAL_CALCULATION_REMOTE_THING_NAME));
		Thing statisticalCalculationRemoteThing = getStatisticalCalculationRemoteThing();
		// Cast to Number like the other single-value results, so a result that is not numeric
		// raises ClassCastException.
		return (Number) statisticalCalculationRemoteThing.processServiceRequest("CalculateRangeValue", vc).getReturnValue();
	}
}
