package com.brilabex.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for parsing XML into DOM documents, writing documents out, and reading or setting
 * element values.
 */
public final class XMLUtilities {
	private XMLUtilities()
	{
		
	}
	
	/* *********************************************** CLASS FIELDS *********************************************** */
	/**
	 * When true, external entities and DOCTYPE declarations are disabled
	 * to protect against XXE. True by default.
	 */
    public static boolean ENABLE_XXE = true;
	
	/* ******************************************** PUBLIC CLASS METHODS ****************************************** */
	/**
	 * Creates a transformer factory.
	 *
	 * @return The generated factory
	 */
	public static TransformerFactory createTransformerFactory(){
		// A new factory is created on every call and no features are set on it. Each output method
		// builds its own transformer from it.
		return TransformerFactory.newInstance();
	}
	
	/**
	 * Creates a document builder factory. Contains special code which
	 * disables XXE when ENABLE_XXE is set to true.
	 * 
	 * @return The generated document builder factory.
	 * @throws ParserConfigurationException Fired if Exception occurs generating document builder factory.
	 */
	public static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException{
		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required by the getLocalName lookups in the child-element
		// helpers. Without it, getLocalName returns null for parsed elements.
		dFactory.setNamespaceAware(true);
		String FEATURE;
		
        // ENABLE_XXE is read on every call, so changing it affects only factories created
        // afterwards. setFeature throws ParserConfigurationException when the parser does not
        // recognize a feature, which aborts creation rather than going on without it.
        if(ENABLE_XXE)
        {
        // The following two lines disable all external entities
        // They should be enforced to prevent XXE attacks
        FEATURE = "http://xml.org/sax/features/external-general-entities";
        dFactory.setFeature(FEATURE, false);
        FEATURE = "http://xml.org/sax/features/external-parameter-entities";
        dFactory.setFeature(FEATURE, false);
        
        // If this feature is set, we disable DTDs altogether 
        // unless a variable overrides it.     
        FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
        // With this on, any input containing a DOCTYPE fails with a SAXException, even one that
        // has no external references.
        dFactory.setFeature(FEATURE, true);
        }
        
		return dFactory;
	}
	
	/**
	 * Returns a document generated from an XML document read through
	 * an input stream.
	 *
	 * @param is The input stream to get the XML document from
	 * @return The document generated from the XML document inputstream
	 * @throws Exception The exception fired when occur
	 */

	public static Document createDocumentFromStream(InputStream is) throws Exception {
		DocumentBuilderFactory dFactory = createDocumentBuilderFactory();
		DocumentBuilder dBuilder = dFactory.newDocumentBuilder();

		return dBuilder.parse(is);
	}

	/**
	 * Creates an empty document.
	 *
	 * @return The generated document, or null if it could not be created
	 */
	public static Document createDocument() {
		Document doc = null;

		// Any failure, including a rejected factory feature, is caught, so callers must check the
		// result for null.
		try {
			DocumentBuilderFactory dFactory = createDocumentBuilderFactory();
			DocumentBuilder dBuilder;

			dBuilder = dFactory.newDocumentBuilder();
			doc = dBuilder.newDocument();
			
		} catch (Exception e) {
			
		}
		
		return doc;
	}

	/**
	 * Creates a document from a string. The string data should
	 * always be checked for malicious content if the source
	 * is outside of the server.
	 *
	 * @param xml The XML Specification data
	 * @return The generated document, or null if no data passed in
	 * @throws ParserConfigurationException Fired if failed XML parse 
	 * @throws SAXException Fired if Document building failure occurs
	 * @throws IOException Fired if Exception occurs parsing document
	 */
	public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;

		// Null and empty input both return null without building a parser.
		if (!StringUtilities.isNullOrEmpty(xml)) {
			DocumentBuilderFactory dFactory = createDocumentBuilderFactory();
			DocumentBuilder dBuilder;
			StringReader sReader;

			dBuilder = dFactory.newDocumentBuilder();
			/*
			 * The GenericEntityResolver disables any external entities. This is to prevent 
			 * XXE attacks, NOT to prevent any expected XML behavior. NEVER change this.
			 */
			dBuilder.setEntityResolver(new GenericEntityResolver());
			sReader = new StringReader(xml);
			doc = dBuilder.parse(new InputSource(sReader));
			sReader.close();
		}

		return doc;
	}

	/**
	 * Returns a DOM Document generated from an XML
	 * document read from a file. The source of the
	 * file data MUST be verified for malicious content
	 * at all times.
	 *
	 * @param file The file that holds XML data we want to load
	 * @return The generated document
	 * @throws Exception Fired if Error occurs reading file data input stream
	 */
	public static Document getDocument(File file) throws Exception {
		// Delegates to the stream overload so that files get the same factory features and entity
		// resolver.
		Document doc;
		FileInputStream fs;

		fs = new FileInputStream(file);
		doc = getDocument(fs);
		fs.close();

		return doc;
	}

	/**
	 * Returns a DOM Document generated from an XML
	 * document read through an input stream. The source
	 * of the data read from this stream should be trusted
	 * or it should be verified for XXE.
	 *
	 * @param in The input stream to XML data we want to validate
	 * @return The generated document, null if no stream is given
	 * @throws Exception Fired if error occurs parsing input stream
	 */
	public static Document getDocument(InputStream in) throws Exception {
		Document doc = null;
		DocumentBuilderFactory dFactory;
		DocumentBuilder dBuilder;
		
		if (null != in) {
			dFactory = createDocumentBuilderFactory();
			dBuilder = dFactory.newDocumentBuilder();
			// This is the same resolver as createDocument(String), so stream, reader and string
			// input are parsed alike.
			dBuilder.setEntityResolver(new GenericEntityResolver());
			doc = dBuilder.parse(in);
		}

		return doc;
	}

	/**
	 * Returns a document generated from an XML document read through
	 * a reader. Note the same prohibitions on XXE apply here
	 * as applied in getDocument( InputStream in ).
	 *
	 * @param in The reader with XML data to read from
	 * @return The generated document, null if no reader is given
	 * @throws Exception Fired if error occurs parsing input stream
	 */
	public static Document getDocument(Reader in) throws Exception {
		Document doc = null;
		DocumentBuilderFactory dFactory;
		DocumentBuilder dBuilder;
		
		if (null != in) {
			dFactory = createDocumentBuilderFactory();
			dBuilder = dFactory.newDocumentBuilder();
			dBuilder.setEntityResolver(new GenericEntityResolver());
			// An InputSource built on a Reader takes the characters as already decoded, so any
			// encoding named in the XML declaration is not used to decode.
			doc = dBuilder.parse(new InputSource(in));
		}

		return doc;
	}

	/**
	 * Outputs a document to a stream
	 *
	 * @param doc The XML Document to output
	 * @param output The location where to write the results
	 * @throws Exception Fired if error occurs generating output
	 */
	public static void outputXMLDoc(Document doc, OutputStream output) throws Exception {
		// Default output properties apply: an XML declaration is written and nothing is indented.
		Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
		DOMSource nodeSource = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(output);
		outerXmlTransformer.transform(nodeSource, streamResult);
		// The stream is flushed but not closed; the caller owns it.
		output.flush();
	}

	/**
	 * Outputs a document to a stream, formatted with indents.
	 *
	 * @param doc The XML Document to output
	 * @param output The location where to write the results
	 * @param indent The indent amount.
	 * @throws Exception Fired if error occurs generating output
	 */
	public static void outputXMLDocFormatted(Document doc, OutputStream output, Integer indent) throws Exception {
		Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
		// A null indent falls back to 4 spaces.
		if (null == indent) {
			indent = 4;
		}

		outerXmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// The indent-amount key is read by the JDK and Apache transformers. Other implementations
		// may ignore it and apply only the line breaks from INDENT.
		outerXmlTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));

		DOMSource nodeSource = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(output);
		outerXmlTransformer.transform(nodeSource, streamResult);
		output.flush();
	}

	/**
	 * Outputs a document to a stream, formatted with the default indent (4).
	 */
	public static void outputXMLDocFormatted(Document doc, OutputStream output) throws Exception {
		XMLUtilities.outputXMLDocFormatted(doc, output, null);
	}

	/**
	 * Outputs a document to a writer, formatted with the default indent (4).
	 */
	public static void outputXMLDocFormatted(Document doc, Writer output) throws Exception {
		XMLUtilities.outputXMLDoc(doc, output, null);
	}

	/**
	 * Outputs a document to a writer
	 *
	 * @param doc The XML Document to output
	 * @param output The location where to write the results
	 * @throws Exception Fired if error occurs generating output
	 */
	public static void outputXMLDoc(Document doc, Writer output) throws Exception {
		Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
		DOMSource nodeSource = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(output);
		outerXmlTransformer.transform(nodeSource, streamResult);
		output.flush();
	}

	/**
	 * Outputs a document to a writer, formatted with indents.
	 *
	 * @param doc The XML Document to output
	 * @param output The location where to write the results
	 * @param indent The indent amount
	 * @throws Exception Fired if error occurs generating output
	 */
	public static void outputXMLDoc(Document doc, Writer output, Integer indent) throws Exception {
		// This overload indents the output; only the extra Integer argument separates it from the
		// plain Writer overload.
		Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
		if (null == indent) {
			indent = 4;
		}

		outerXmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		outerXmlTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));

		DOMSource nodeSource = new DOMSource(doc);
		StreamResult streamResult = new StreamResult(output);
		outerXmlTransformer.transform(nodeSource, streamResult);
		output.flush();
	}

	/**
	 * Outputs a document to a file
	 *
	 * @param outdoc The XML Document to output
	 * @param filepath The file location to write data to
	 * @throws Exception Fired if error occurs when writing to file
	 */
	public static void outputXMLDoc(Document outdoc, String filepath) throws Exception {
		// FileOutputStream creates the file or truncates an existing one. The writer encodes as
		// UTF-8, matching the XML output method's default declared encoding.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filepath), "UTF-8"));

		XMLUtilities.outputXMLDoc(outdoc, writer);
		writer.flush();
		// Closing the PrintWriter also closes the file stream beneath it.
		writer.close();
	}

	/**
	 * Outputs a document to a file, formatted with indents.
	 *
	 * @param outdoc The XML Document to output
	 * @param filepath The file location to write data to
	 * @param indent The indent amount
	 * @throws Exception Fired if error occurs when writing to file
	 */
	public static void outputXMLDocFormatted(Document outdoc, String filepath, Integer indent) throws Exception {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filepath), "UTF-8"));

		// This calls the indenting Writer overload that takes an Integer.
		XMLUtilities.outputXMLDoc(outdoc, writer, indent);
		writer.flush();
		writer.close();
	}

	
	/**
	 * Outputs a document to a file, formatted with the default indent (4).
	 */
	public static void outputXMLDocFormatted(Document outdoc, String filepath) throws Exception {
		XMLUtilities.outputXMLDocFormatted(outdoc, filepath, null);
	}

	/**
	 * Returns the document formatted as 
	 * String using the default settings.
	 * 
	 * @param doc The XML document to output to string
	 * @return The output string data. Empty string if exception occurs
	 */
	public static String outputXMLDoc( final Document doc ){
		String sResult;
		
		// Errors yield "", so an empty result cannot be told apart from a failed transform.
		try{
			StringWriter SW = new StringWriter( );
			Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
			DOMSource nodeSource = new DOMSource( doc );
			StreamResult streamResult = new StreamResult( SW );
			
			outerXmlTransformer.transform( nodeSource, streamResult );
			
			// flush and close have no effect on a StringWriter; the text is complete once
			// transform returns.
			SW.flush();
			
			sResult = SW.toString();
			SW.close();
		}catch( Exception ex ){
			sResult = "";
		}

		return sResult;
	}

	/**
	 * Returns the document formatted as 
	 * String using indent settings.
	 * 
	 * @param doc The XML document to output to string
	 * @param indent The amount to indent the document by
	 * @return The output string data. Empty string if exception occurs
	 */
	public static String outputXMLDocFormatted(Document doc, Integer indent) {
		String sResult;

		try {
			StringWriter SW = new StringWriter();
			Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
			if (null == indent) {
				indent = 4;
			}

			outerXmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			outerXmlTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));

			DOMSource nodeSource = new DOMSource(doc);
			StreamResult streamResult = new StreamResult(SW);

			outerXmlTransformer.transform(nodeSource, streamResult);

			SW.flush();

			sResult = SW.toString();
			SW.close();
		} catch (Exception ex) {
			sResult = "";
		}

		return sResult;
	}
	
	/**
	 * Returns the node, including its own tags, serialized
	 * as a string without an XML declaration.
	 * 
	 * @param sourceNode The element to print
	 * @return The serialized node. Empty string if exception occurs
	 */
	public static String outerXML(final Node sourceNode) {
		try {
			
			Transformer outerXmlTransformer = XMLUtilities.createTransformerFactory().newTransformer();
			// Omitting the declaration lets the result be embedded inside another document.
			outerXmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			DOMSource nodeSource = new DOMSource(sourceNode);
			
			StringWriter resultStringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(resultStringWriter);
			// For a node that is not a Document, only that subtree is written, including the
			// node's own tags.
			outerXmlTransformer.transform(nodeSource, streamResult);
			
			return resultStringWriter.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Gets the text contained in the direct text children of the given node
	 *
	 * @param node The node to get text from
	 * @return The message text, empty string if nothing to return
	 */
	public static String getTextContent(Node node) {
		StringBuilder sMessage;
		Node childnode;

		sMessage = new StringBuilder();

		// Only direct TEXT_NODE children count. CDATA sections and text inside nested elements are
		// skipped, unlike getNodeValue. A node with no children gives an empty string.
		for (childnode = node.getFirstChild(); childnode != null; childnode = childnode.getNextSibling()) {
			if (childnode.getNodeType() == Node.TEXT_NODE) {
				sMessage.append(childnode.getNodeValue());
			}
		}
		
		return sMessage.toString();
	}

	/**
	 * This method finds the set of elements that have of 
	 * the given tag name and returns the value of the first
	 * match.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for
	 * @return The Value of the contents from the tag element. Empty string if no match is found
	 */
	public static String getElementValueByTagName(final Element node, final String element) {
		// This is a descendant search in document order. A deeper match that comes earlier wins
		// over a later direct child.
		Element eValue = XMLUtilities.getElementByTagName(node, element);

		if (null != eValue) {
			return XMLUtilities.getNodeValue(eValue);
		} else {
			return "";
		}
	}

	/**
	 * Converts the first tag found with the matching tag element name into
	 * a Double.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The converted value. 0.0 if no matching tag/node found
	 */
	public static Double getDoubleElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getElementByTagName(node, element);

		if (null != eValue) {
			// Only a missing element yields 0.0. An element that is present but empty or
			// non-numeric throws NumberFormatException. Double.parseDouble trims surrounding
			// whitespace, so indented text still parses.
			return Double.parseDouble(XMLUtilities.getNodeValue(eValue));
		} else {
			return 0.0;
		}
	}

	/**
	 * Converts the first tag value found with the matching tag element name into a Long value.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The converted Long value. 0L if no matching tag/node found
	 */
	public static Long getLongElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getElementByTagName(node, element);

		if (null != eValue) {
			// Long.parseLong does not trim, so " 42" with surrounding whitespace throws, and so
			// does a decimal such as 1.5.
			return Long.parseLong(XMLUtilities.getNodeValue(eValue));
		} else {
			return 0L;
		}
	}

	/**
	 * Converts the first tag found with the matching tag element name into
	 * a Boolean value.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The converted value. FALSE if no matching tag/node found
	 */
	public static Boolean getBooleanElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getElementByTagName(node, element);

		if (null != eValue) {
			return StringUtilities.parseBoolean(XMLUtilities.getNodeValue(eValue));
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Converts the first element found to have the matching tag
	 * into a DateTime. 
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the tag element to search for and convert
	 * @return The generated value. The epoch if no match is found or parsing fails
	 */
	public static DateTime getDateTimeElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getElementByTagName(node, element);

		if (null != eValue) {
			try {
				// Any parse failure maps to instant 0, the same as a missing element, so callers
				// cannot tell the two apart.
				return DateUtilities.parseDateTime(XMLUtilities.getNodeValue(eValue));
			} catch (Exception eParse) {
				return new DateTime(0);
			}
		} else {
			return new DateTime(0);
		}
	}

	/**
	 * This locates the first element with a given tag
	 * name from the given node location, null if
	 * none found.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The element
	 */
	public static Element getChildElementByTagName(final Element node, final String element) {
		Node childnode;

		try {
			for (childnode = node.getFirstChild(); childnode != null; childnode = childnode.getNextSibling()) {
				// getLocalName ignores the prefix, so ns:item and item both match "item". For
				// nodes built without namespace support it is null, and the resulting exception is
				// caught below and turned into null.
				if (childnode.getNodeType() == Node.ELEMENT_NODE && childnode.getLocalName().equals(element)) {
					return ((Element) (childnode));
				}
			}

			return null;
		} catch (Exception e) {
			// This is also reached when node is null.
			return null;
		}

	}

	/**
	 * Locates a list of child elements within the given node.
	 * 
	 * @param node The parent XML node to search within
	 * @return The ArrayList of located elements
	 */
	public static ArrayList<Element> getChildElements(final Element node) {
		Node childnode;
		ArrayList<Element> alElements = new ArrayList<Element>();

		for (childnode = node.getFirstChild(); childnode != null; childnode = childnode.getNextSibling()) {
			if (childnode.getNodeType() == Node.ELEMENT_NODE) {
				alElements.add((Element) childnode);
			}
		}

		return alElements;
	}

	/**
	 * This method finds all children Elements with the
	 * specified tag name within the given node
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The list of matching child elements
	 */
	public static ArrayList<Element> getChildElementsByTagName(final Element node, final String element) {
		Node childnode;
		ArrayList<Element> alElements = new ArrayList<Element>();

		for (childnode = node.getFirstChild(); childnode != null; childnode = childnode.getNextSibling()) {
			// There is no catch here. A child element whose local name is null throws
			// NullPointerException out of this method.
			if (childnode.getNodeType() == Node.ELEMENT_NODE && childnode.getLocalName().equals(element)) {
				alElements.add((Element) childnode);
			}
		}

		return alElements;
	}

	/**
	 * This method locates a child of element name and
	 * returns the value of this child element. If no
	 * element could be found null will be returned
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The child element value
	 */
	public static String getChildElementValueByTagNameWithNull(final Element node, final String element) {
		Element eValue;

		// Only direct children are searched, unlike getElementValueByTagName. A null result marks
		// a missing element, while a present but empty one gives "".
		eValue = XMLUtilities.getChildElementByTagName(node, element);

		if (null != eValue) {
			return XMLUtilities.getNodeValue(eValue);
		} else {
			return null;
		}
	}

	/**
	 * This method finds the set of child elements that have of 
	 * the given tag name and returns the value of the first
	 * match.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for
	 * @return The Value of the contents from the tag element. Empty string if no match is found
	 */
	public static String getChildElementValueByTagName(final Element node, final String element) {
		Element eValue;

		eValue = XMLUtilities.getChildElementByTagName(node, element);

		if (null != eValue) {
			return XMLUtilities.getNodeValue(eValue);
		} else {
			return "";
		}
	}

	/**
	 * Converts the first tag found with the matching child tag
	 * element name into a Double.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The converted value. 0.0 if no matching tag/node found
	 */
	public static Double getChildDoubleElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getChildElementByTagName(node, element);

		if (null != eValue) {
			return Double.parseDouble(XMLUtilities.getNodeValue(eValue));
		} else {
			return 0.0;
		}
	}

	/**
	 * Converts the first tag value found with the matching child tag
	 * element name into a Long value.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The converted Long value. 0L if no matching tag/node found
	 */
	public static Long getChildIntegerElementValueByTagName(final Element node, final String element) {
		// Despite the name, the value is parsed with Long.parseLong and returned as Long, so
		// values beyond int range are kept.
		Element eValue = XMLUtilities.getChildElementByTagName(node, element);

		if (null != eValue) {
			return Long.parseLong(XMLUtilities.getNodeValue(eValue));
		} else {
			return 0L;
		}
	}

	/**
	 * Converts the first tag found with the matching child tag
	 * element name into a Boolean value.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The converted value. FALSE if no matching tag/node found
	 */
	public static Boolean getChildBooleanElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getChildElementByTagName(node, element);

		if (null != eValue) {
			return StringUtilities.parseBoolean(XMLUtilities.getNodeValue(eValue));
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Converts the first child element found to have the matching tag
	 * into a DateTime. 
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the child tag element to search for and convert
	 * @return The generated value. The epoch if no match is found or parsing fails
	 */
	public static DateTime getChildDateTimeElementValueByTagName(final Element node, final String element) {
		Element eValue = XMLUtilities.getChildElementByTagName(node, element);

		if (null != eValue) {
			try {
				return DateUtilities.parseDateTime(XMLUtilities.getNodeValue(eValue));
			} catch (Exception eParse) {
				return new DateTime(0);
			}
		} else {
			return new DateTime(0);
		}
	}

	/**
	 * This method finds the first element with a certain
	 * name among all descendants of the given node.
	 * 
	 * @param node The parent XML node to search within
	 * @param element The name of the tag element to search for
	 * @return The element returned, null if none found
	 */
	public static Element getElementByTagName(final Element node, final String element) {
		NodeList nlNodes = null;

		// This matches qualified names, so the prefix must be included, and "*" matches every
		// element. The node itself is never part of the result.
		nlNodes = node.getElementsByTagName(element);

		if (nlNodes.getLength() > 0) {
			return ((Element) (nlNodes.item(0)));
		} else {
			return null;
		}
	}

	/**
	 * This method prints the node as a message to ensure
	 * we account for multi-text node children.
	 * 
	 * @param node The XML element to extract a string value from
	 * @return The string value found inside the element
	 */
	public static String getNodeValue(final Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String sResult = null;
			Node childnode;

			for (childnode = node.getFirstChild(); childnode != null; childnode = childnode.getNextSibling()) {
				// Every direct text and CDATA child is joined, so text split by a CDATA boundary
				// or a comment comes back whole. Text inside nested elements is left out.
				if (childnode.getNodeType() == Node.TEXT_NODE || childnode.getNodeType() == Node.CDATA_SECTION_NODE) {
					if (null == sResult) {
						sResult = childnode.getNodeValue();
					} else {
						sResult += childnode.getNodeValue();
					}
				}
			}

			// An element with no text children gives "" rather than null.
			if (null == sResult) {
				return "";
			} else {
				return sResult;
			}
		} else if (node.getNodeType() == Node.TEXT_NODE) {
			return node.getNodeValue();
		} else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			return node.getNodeValue();
		} else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
			return node.getNodeValue();
		} else {
			// Comments, processing instructions, documents and other node types give "".
			return "";
		}
	}

	/**
	 * This method sets the value of the node contents. For an element,
	 * all text and CDATA children are replaced by a single text node.
	 * 
	 * @param nodeTarget The target element to modify
	 * @param value The value to set
	 */
	public static void setNodeValue(final Node nodeTarget, final String value) {
		if (nodeTarget.getNodeType() == Node.ELEMENT_NODE) {
			Text nodeText;
			Node childnode;
			ArrayList<Node> alTextNodes;
			int nTextNodes;
			int n;

			alTextNodes = new ArrayList<Node>();
			// Children are collected first and removed afterwards because removing one during this
			// walk would clear its next-sibling link and end the loop early.
			for (childnode = nodeTarget.getFirstChild(); childnode != null; childnode = childnode.getNextSibling()) {
				if (childnode.getNodeType() == Node.TEXT_NODE || childnode.getNodeType() == Node.CDATA_SECTION_NODE) {
					alTextNodes.add(childnode);
				}
			}

			nTextNodes = alTextNodes.size();
			for (n = 0; n < nTextNodes; n++) {
				nodeTarget.removeChild(alTextNodes.get(n));
			}

			// Nested elements and comments stay in place and the new text is appended after them,
			// so in mixed content the text moves to the end.
			nodeText = nodeTarget.getOwnerDocument().createTextNode(value);
			nodeTarget.appendChild(nodeText);

		}

		if (nodeTarget.getNodeType() == Node.TEXT_NODE) {
			((Text) nodeTarget).setNodeValue(value);
		}

		if (nodeTarget.getNodeType() == Node.ATTRIBUTE_NODE) {
			((Attr) nodeTarget).setNodeValue(value);
		}

		if (nodeTarget.getNodeType() == Node.CDATA_SECTION_NODE) {
			((CDATASection) nodeTarget).setNodeValue(value);
		}
	}

	/**
	 * Iterates a copy of the keys in their natural (sorted) order, so XML written from a map has a
	 * stable element order.
	 */
	public static Iterator<String> getSortedKeysIterator(Set<String> keys) {
		return new TreeSet<String>(keys).iterator();
	}
}
