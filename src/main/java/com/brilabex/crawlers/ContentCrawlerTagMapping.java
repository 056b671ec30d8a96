/*
 * Pairs one source field name with a vocabulary name; both start null and the setters store
 * whatever they are given.
 */
package com.brilabex.crawlers;

public final class ContentCrawlerTagMapping 
{
	private String sourceField = null;
	public String getSourceField() {return sourceField;}
	public void setSourceField(String sourceField) {this.sourceField = sourceField;}
	
	private String vocabularyName = null;
	public String getVocabularyName() {return vocabularyName;}
	public void setVocabularyName(String vocabularyName) {this.vocabularyName = vocabularyName;}
}
