package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds a DOM Document. The document can be null after a failed parse or builder creation.
 */
public final class XMLPrimitive implements IPrimitiveType<XMLPrimitive, Document>, Cloneable {
	private Document _xmldoc;

	public XMLPrimitive() {
		// If no builder can be created, the value is left null instead of throwing.
		try {
			_xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception eParse) {
			_xmldoc = null;
		}
	}

	public XMLPrimitive(String xmlString) {
		try {
			// Malformed XML does not throw here. It leaves a null document.
			_xmldoc = XMLUtilities.getDocument(new StringReader(xmlString));
		} catch (Exception eParse) {
			_xmldoc = null;
		}
	}

	public XMLPrimitive(Document doc) {
		_xmldoc = doc;
	}

	// getBaseType() Returns the enumeration indicating the base type for this primitive
	@Override
	public BaseTypes getBaseType() {
		return BaseTypes.XML;
	}

	// getValue() Returns the XML document held by this primitive
	@Override
	public Document getValue() {
		return _xmldoc;
	}

	@Override
	public void setValue(Document doc) {
		_xmldoc = doc;
	}

	// getSerializedValue() Retrieves an object that can be serialized
	@Override
	public Object getSerializedValue() {
		return getStringValue();
	}

	@Override
	public Object getJSONSerializedValue() {
		return XMLUtilities.outerXML(_xmldoc);
	}

	// Writes the value out, must be serializable via JSON
	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		generator.writeString(XMLUtilities.outerXML(_xmldoc));
	}

	/**
	 * Always -1, even against itself, so XML values never compare equal or in order.
	 */
	@Override
	public int compareTo(Object value) {
		// Unsupported, there is no logical order for this
		return -1;
	}

	/**
	 * Compare Object, Unsupported Type
	 */
	@Override
	public int compare(XMLPrimitive v1, XMLPrimitive v2) {
		// no logical comparison
		return -1;
	}

	public static XMLPrimitive convertFromObject(Object data) throws Exception {
		// This branch must stay ahead of the Node branch, because a Document is also a Node.
		if (data instanceof Document)
			// take a short cut for a document
			return new XMLPrimitive(( Document ) data);
		else if (data instanceof Node) {
			// import the node into a new document
			Document doc = XMLUtilities.createDocument();
			// importNode makes a deep copy owned by the new document, leaving the source node and
			// its document unchanged.
			doc.appendChild(doc.importNode(( Node ) data, true));
			return new XMLPrimitive(doc);
		}
		else if (data instanceof String) {
			return new XMLPrimitive(( String ) data);
		}
		else { // conversion from this type is not allowed
			BaseTypes.generateConversionException(data, BaseTypes.XML);
		}

		return null;
	}

	@Override
	public XMLPrimitive clone() {
		// No copy is made. The clone shares the same Document, so edits through either show in
		// both.
		return new XMLPrimitive(_xmldoc);
	}

	public static XMLPrimitive convertFromXML(Element content) {
		Document doc = XMLUtilities.createDocument();
		// The passed element itself becomes the root, not just its children.
		Element eDoc = ( Element ) doc.importNode(content, true);
		doc.appendChild(eDoc);
		return new XMLPrimitive(doc);
	}

	@Override
	public String getStringValue() {
		return XMLUtilities.outputXMLDoc(_xmldoc);
	}

	@Override
	public Node convertToXML(Element parent) {
		// An absent or empty document yields null rather than an element.
		if (_xmldoc != null && _xmldoc.getDocumentElement() != null)
			return parent.getOwnerDocument().importNode(_xmldoc.getDocumentElement(), true);

		return null;
	}

	public static XMLPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception {
		return new XMLPrimitive(XMLUtilities.createDocument(dis.readUTF8()));
	}

	@Override
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
		// readFromStream parses this same UTF-8 string back into a document.
		dos.writeUTF8(getStringValue());
	}
}
