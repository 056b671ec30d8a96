package com.brilabex.common.utils;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML Entity Resolver
 */
public final class GenericEntityResolver implements EntityResolver
{
	/**
	 * Every external entity, DTDs included, resolves to empty text, so the parser never fetches
	 * anything.
	 */
	@Override
	public InputSource resolveEntity(String publicID, String systemID) throws IOException, SAXException 
	{
		// Empty entity to satisfy XML parsers looking for an
		// XML DTD file
		return new InputSource(new StringReader(""));
	}
}
