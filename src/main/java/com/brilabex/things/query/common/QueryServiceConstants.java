/*
 * Holds string keys used as parameter and field names for query-related services, plus one remote
 * service name. The class is deprecated and only its static constants are meant to be used.
 */
package com.brilabex.things.query.common;

@Deprecated
public final class QueryServiceConstants {
	
	/**
	 * The private constructor keeps the class from being instantiated, so it serves only as a
	 * holder for constants.
	 */
	private QueryServiceConstants() {}
	
	public static final String REMOTE_QUERY_SERVICE = "remoteQueryService";
	public static final String THING_NAME = "thingName";
	public static final String VALUE_STREAM_NAME = "valueStreamName";
	public static final String PERSSTENCE_PROVIDER_NAME = "perstistenceProviderName";
	public static final String PERSISTENCE_PROVIDER_CONFIG = "persistenceProviderCustomConfig";
	public static final String MAX_ITEMS_COUNT = "maxItems";
	public static final String IS_MULTI_PROPERTY = "isMultiProperty";
	public static final String OLDEST_FIRST_FLAG = "oldestFirst";
	public static final String QUERY = "query";
	public static final String PROPERTY_DEFINITIONS = "propertyDefinitions";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String FORCE_TYPE = "forceType";
	public static final String RESPONSE_TYPE = "responseType";
	public static final String LAZY = "lazy";
	/**
	 * Unlike the other constants, which name parameters or fields, this value is the name of a
	 * service.
	 */
	public static final String REMOTE_SERVICE_NAME = "GetProperties";
	
	/*
	 * Javascript service constants
	 */
	public static final String JAVASCRIPT_SERVICE = "javaScriptService";
	
	// data shape definition constants
	public static final String DATA_SHAPE_DEFINITION = "dataShapeDefinition";

}
