package com.brilabex.data.util;

import java.io.StringReader;

import org.apache.solr.analysis.HTMLStripReader;

/**
 * The Class HTMLUtils.
 *
 */
public final class HTMLUtils {
	
	/**
	 * Prevents instantiation of this utility class.
	 */
	private HTMLUtils() {
		
	}
	
	/** The Constant PUNCTUATION_CHARACTERS. */
	private static final String PUNCTUATION_CHARACTERS = ",.!?";
	
	/** The Constant SPECIAL_CHARACTERS. */
	private static final String SPECIAL_CHARACTERS = "[]{}<>()";
	
	/**
	 * Strip html.
	 *
	 * @param html text with html to strip
	 * @return striped html text
	 * @throws Exception the exception
	 */
	public static String stripHTML(String html) throws Exception {
		  HTMLStripReader htmlReader = new HTMLStripReader(new StringReader(html));
		  
		  int bufferSize = 8 * 1024;
		  StringBuilder sb = new StringBuilder();
		  char buffer[] = new char[bufferSize];
		  int data;
		  while((data = htmlReader.read(buffer, 0, bufferSize)) != -1) {
		     sb.append(buffer, 0, data);
		  }
		  
		  char character;
		  StringBuilder finalStrip = new StringBuilder();
		  for (int charNo = 0, stringLength = sb.length(); charNo < stringLength; charNo++) {
			  character = sb.charAt(charNo);
			  // Punctuation ",.!?" is dropped outright, while brackets become a space so the words
			  // they separated stay apart; "a(b)c." gives "a b c".
			  if (PUNCTUATION_CHARACTERS.indexOf(character) < 0) {
				  if (SPECIAL_CHARACTERS.indexOf(character) >= 0) {
					  finalStrip.append(' ');
				  } else {
					  finalStrip.append(character);
				  }
			  }
		  }
		  htmlReader.close();
		  return finalStrip.toString();
	}
		
	/**
	 * Preparse content by stripping out HTML/plain text to index (which will use graded relevance)
	 * and appends the full content, allowing the other fields to contain the DB text values
	 *
	 * @param html text with html to strip
	 * @return striped html text
	 * @throws Exception the exception
	 */
	public static String preparseContent(String html) throws Exception {
		  HTMLStripReader htmlReader = new HTMLStripReader(new StringReader(html));
		  
		  int bufferSize = 8 * 1024;
		  StringBuilder sb = new StringBuilder();
		  char buffer[] = new char[bufferSize];
		  int data;
		  while((data = htmlReader.read(buffer, 0, bufferSize)) != -1) {
		     sb.append(buffer, 0, data);
		  }
		  // Unlike stripHTML, the reader is closed before the character pass, once all text has
		  // been read.
		  htmlReader.close();
		  
		  char character;
		  StringBuilder finalStrip = new StringBuilder();
		  for (int charNo = 0; charNo < sb.length(); charNo++) {
			  character = sb.charAt(charNo);
			  if (PUNCTUATION_CHARACTERS.indexOf(character) < 0) {
				  if (SPECIAL_CHARACTERS.indexOf(character) >= 0) {
					  finalStrip.append(' ');
				  } else {
					  finalStrip.append(character);
				  }
			  }
		  }
		  // The result is the cleaned text, one space, then the HTML-stripped text again with
		  // punctuation and brackets kept; "Hi, (you)" gives "Hi  you  Hi, (you)".
		  finalStrip.append(' ');
		  for (int charNo = 0; charNo < sb.length(); charNo++) {
			  character = sb.charAt(charNo);
			  finalStrip.append(character);
		  }
		  
		  return finalStrip.toString();
	}

}
