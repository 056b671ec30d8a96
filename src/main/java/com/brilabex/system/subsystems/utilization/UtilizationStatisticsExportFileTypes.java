/*
 * Lists the accepted export file types by lowercase name, with case-insensitive lookup, a validity
 * test, and a bracketed list of names for use in messages.
 */
package com.brilabex.system.subsystems.utilization;

public enum UtilizationStatisticsExportFileTypes {
	
	CSV("csv");
	
	private final String typeName;

	UtilizationStatisticsExportFileTypes(String typeName) {
		this.typeName = typeName;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
	
	/**
	 * Compares both sides in lowercase, so "CSV" returns CSV. Returns null when nothing matches,
	 * for example "xls".
	 */
	public static UtilizationStatisticsExportFileTypes get(String fileType) {
		UtilizationStatisticsExportFileTypes result = null;
		
		for (UtilizationStatisticsExportFileTypes fileTypeEnum : UtilizationStatisticsExportFileTypes.values()) {
			if (fileType.toLowerCase().equals(fileTypeEnum.getTypeName().toLowerCase())) {
				result = fileTypeEnum;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Gives the same answer as get(fileType) != null.
	 */
	public static boolean isValidEnum(String fileType) {
		boolean result = false;
		
		for (UtilizationStatisticsExportFileTypes fileTypeEnum : UtilizationStatisticsExportFileTypes.values()) {
			if (fileType.toLowerCase().equals(fileTypeEnum.getTypeName().toLowerCase())) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Lists names in declaration order, separated by ", "; with only CSV the result is "[csv]".
	 */
	public static String allFileTypes() {
		UtilizationStatisticsExportFileTypes[] fileTypes = UtilizationStatisticsExportFileTypes.values();
		StringBuilder sb = new StringBuilder();

		sb.append("["); 
		
		 for (int i = 0; i < fileTypes.length; ++i) {
			 UtilizationStatisticsExportFileTypes fileTypeEnum = fileTypes[i];
			 
			 sb.append(fileTypeEnum.getTypeName());
			 
			 if(i < fileTypes.length - 1) {
				 sb.append(", ");
			 }
		 }
		 
		 sb.append("]");
		 
		 return sb.toString();
	}

}
