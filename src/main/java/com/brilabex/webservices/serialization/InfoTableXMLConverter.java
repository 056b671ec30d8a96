package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.InfoTable;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Thread Safe InfoTableXMLConverter
 * 
 */
public final class InfoTableXMLConverter implements IInfoTableSerializer
{
	
	public static final String DOCUMENT_NAME = "DocumentName";
	private static final String DEFAULT_DOCUMENT_NAME = "InfoTable";

	public InfoTableXMLConverter() {}

	@Override
	public final void toStream(OutputStream stream, InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception
	{
		Document doc = toDocument(it, properties, options);
		XMLUtilities.outputXMLDoc(doc, stream);
	}

	@Override
	public final void toWriter(Writer writer, InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception
	{
		Document doc = toDocument(it, properties, options);
		XMLUtilities.outputXMLDoc(doc, writer);
	}

	
	public final Document toDocument(InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception {
		Document doc = XMLUtilities.createDocument();
		String documentName = null;
		// Properties may be null here; a null map or a missing DocumentName gives the root element
		// the name "InfoTable".
		if(properties!=null)
			documentName=(String)properties.get(DOCUMENT_NAME);
		if(documentName==null)
			documentName=DEFAULT_DOCUMENT_NAME;
		// toXML builds the element against this same document, and the element becomes the root
		// only when it is appended on the next line.
		Element element = it.toXML(doc, documentName,options);
        doc.appendChild(element);
        return doc;
	}

}
