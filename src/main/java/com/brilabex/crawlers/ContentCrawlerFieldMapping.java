package com.brilabex.crawlers;

/**
 * Links a source field of a content row to the field its value is copied into.
 */
public final class ContentCrawlerFieldMapping 
{
	/**
	 * A plain mutable holder with no checks; either field stays null until its setter is called.
	 */
	private String sourceField = null;
	public String getSourceField() {return sourceField;}
	public void setSourceField(String sourceField) {this.sourceField = sourceField;}
	
	private String destinationField = null;
	public String getDestinationField() {return destinationField;}
	public void setDestinationField(String destinationField) {this.destinationField = destinationField;}
}
