/*
 * Collects string names shared across the alert subsystem: the event names raised for alerts, the
 * JSON attribute keys for alert values, bounds and units, and the keys used by anomaly-model
 * alerts. It also holds the default priority and category.
 */
package com.brilabex.system.subsystems.alerts.data;

public final class AlertConstants{
	
	/**
	 * The private constructor keeps the class a holder of static values only.
	 */
	private AlertConstants() {}
	/**
	 * Apart from DEFAULT_PRIORITY these fields are not final, so an assignment anywhere changes
	 * the value seen by every reader.
	 */
	public static String ALERT_EVENT = "Alert";
	public static String ALERTRESET_EVENT = "AlertReset";
	public static String ALERTACK_EVENT = "AlertAck";
	public static String ALERTDELETE_EVENT = "AlertDelete";
	
	/**
	 * The Any-prefixed names are separate event names from the per-alert events above.
	 */
	public static String ANY_ALERT_EVENT = "AnyAlert";
	public static String ANY_ALERTRESET_EVENT = "AnyAlertReset";
	public static String ANY_ALERTACK_EVENT = "AnyAlertAck";
	public static String ALERT_EVENT_DATASHAPE = "AlertEvent";
	
	/**
	 * This is the only final field, so the default priority cannot be reassigned at runtime.
	 */
	final public static Integer DEFAULT_PRIORITY = 10;
    public static String DEFAULT_CATEGORY = "Default";

  //Json Attributes
	public static String TYPE_ATTRIBUTE = "type";
	/**
	 * Each bound key has a matching Inclusive key, and limit has limitInclusive in the same way.
	 */
	public static String VALUE_ATTRIBUTE = "value";
	public static String MINIMUM_ATTRIBUTE = "minimum";
	public static String MAXIMUM_ATTRIBUTE = "maximum";
    public static String MINIMUMINCLUSIVE_ATTRIBUTE = "minimumInclusive";
    public static String MAXIMUMINCLUSIVE_ATTRIBUTE = "maximumInclusive";
    public static String LIMIT_ATTRIBUTE = "limit";
    public static String LIMITINCLUSIVE_ATTRIBUTE = "limitInclusive";
	public static String UNITS_ATTRIBUTE = "units";
	
	//Anomaly model Json attributes
	public static String MODEL_ID = "modelID";
	public static String WATCHER_STATUS = "watcherStatus";
	public static String CERTAINTY = "certainty";
	public static String  TRAINING_TIME = "trainingTime";
	public static String ANOMALY_DETECTION_RATE = "anomalyDetectionRate";
	/**
	 * Unlike its neighbours, this value is message text rather than a JSON key.
	 */
	public static String ANOMALY_ALERT_MESSAGE = "Anomaly occurred";
	public static String ALERT_NAME = "alertName";
	public static String ALERT_ATTRIBUTES = "alertAttributes";

	/**
	 * These keys cover the timing window and the training and validation cycle counts for anomaly
	 * alerts.
	 */
	public static String ANOMALY_ALERT_TRAINING_STARTTIME ="trainingDataCollectionStartTime";
	public static String ANOMALY_ALERT_TRAINING_STOPTTIME ="trainingDataCollectionStopTime";
	public static String ANOMALY_ALERT_TRAINING_CYCLES ="numberOfTrainingCycles";
	public static String ANOMALY_ALERT_VALIDATION_CYCLES ="numberOfValidationCycles";
	public static String ANOMALY_ALERT_PEARSONS_CORRELATION ="pearsonsCorrelation";
	public static String CONTINUOUS_CONSECUTIVE_POINTS ="consecutivePoints";
	public static String NUMBER_OF_POINTS ="numberPoints";
	
	public static String CONTINUOUS_STANDARD_DEVIATION="standardDeviation";
	
}
