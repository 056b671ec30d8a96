package com.brilabex.metrics;

// Performance metric constants
public class ModelAndIndexedPropertyConstants {

	/*
	 * Names of individual compound stat nodes in the query processor
	 */
	
	public static final String STAT_NODE_MIPSP = "mipsp";
	/**
	 * Each constant holds the literal node name, which differs in form from the constant name, for
	 * example STAT_NODE_BUILDFILTERS is "buildFilters".
	 */
	public static final String STAT_NODE_DB = "db";
	public static final String STAT_NODE_BUILDQUERY = "buildquery";
	public static final String STAT_NODE_INTERROGATE = "interrogate";
	public static final String STAT_NODE_SUPPORTDETERMINATION = "supportdetermination";
	public static final String STAT_NODE_SEARCHTHINGNAMES = "searchthingnames";
	public static final String STAT_NODE_GETPROPERTYVTQCOUNTS = "getpropertyvtqcount";
	
	
	/*
	 * Tag used for the Searched Properties Filter metrics
	 */
	public static final String STAT_NODE_BUILDFILTERS = "buildFilters";
}
