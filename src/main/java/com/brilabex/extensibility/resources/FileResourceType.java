package com.brilabex.extensibility.resources;

public enum FileResourceType 
{

	CSS,	// Stylesheet
	JAR,	// Java Jar File
	JS,	// Javascript file
	WEBAPP,	// WebApp Mashup and Widget file
	JSON,		// Data table
	UNKNOWN;    //Unknown content

	//The JSON value is the name of the enum
	public String toJson() {
		// Stored JSON holds the constant name, so renaming a constant breaks existing data, and
		// fromJson throws on unknown names.
		return this.name();
	}
		
	public static FileResourceType fromJson(String value) {
		return FileResourceType.valueOf(value);
	}

}
