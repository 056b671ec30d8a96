/*
 * Names the fields used for statistic report values: the statistic name, timing summaries and
 * percentile columns. Lookup is case-insensitive, with a validity test and a bracketed list of all
 * names.
 */
package com.brilabex.system.subsystems.utilization;

public enum UtilizationStatisticsFieldNames {

	
	
	STATISTIC_NAME("statisticName"),
	MIN_TIME("minTime"),
	MAX_TIME("maxTime"),
	MEAN_TIME("meanTime"),
	COUNT("count"),
	STDDEV("stddev"),
	/**
	 * These field names start with an underscore followed by digits, for example "_999".
	 */
	PERCENTILE_999("_999"),
	PERCENTILE_99("_99"),
	PERCENTILE_95("_95"),
	PERCENTILE_90("_90"),
	PERCENTILE_80("_80"),
	PERCENTILE_75("_75"),
	PERCENTILE_50("_50");
	
	private final String fieldName;

	UtilizationStatisticsFieldNames(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public String getFieldName() {
		return this.fieldName;
	}
	
	/**
	 * Matches case-insensitively, so "MINTIME" returns MIN_TIME. Returns null for an unknown name.
	 */
	public static UtilizationStatisticsFieldNames get(String fieldName) {
		UtilizationStatisticsFieldNames result = null;
		
		for (UtilizationStatisticsFieldNames fieldNameEnum : UtilizationStatisticsFieldNames.values()) {
			if (fieldName.toLowerCase().equals(fieldNameEnum.getFieldName().toLowerCase())) {
				result = fieldNameEnum;
				break;
			}
		}
		
		return result;
	}
	
	public static boolean isValidEnum(String fieldName) {
		boolean result = false;
		
		for (UtilizationStatisticsFieldNames fieldNameEnum : UtilizationStatisticsFieldNames.values()) {
			if (fieldName.toLowerCase().equals(fieldNameEnum.getFieldName().toLowerCase())) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Lists the names in declaration order, from "[statisticName, minTime, …" up to "_50]", so
	 * reordering the constants changes this text.
	 */
	public static String allFieldNames() {
		UtilizationStatisticsFieldNames[] fieldNames = UtilizationStatisticsFieldNames.values();
		StringBuilder sb = new StringBuilder();

		sb.append("["); 
		
		 for (int i = 0; i < fieldNames.length; ++i) {
			 UtilizationStatisticsFieldNames fieldNameEnum = fieldNames[i];
			 
			 sb.append(fieldNameEnum.getFieldName());
			 
			 if(i < fieldNames.length - 1) {
				 sb.append(", ");
			 }
		 }
		 
		 sb.append("]");
		 
		 return sb.toString();
	}
}
