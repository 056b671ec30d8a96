/*
 * Writes HTML as text to a wrapped Writer, one tag token at a time. The start and end methods
 * build strings such as <TD class='x'> and </TD> in a StringBuilder and pass them to writeBuffer.
 * No nesting state is kept, so callers must pair every start call with its end call in reverse
 * order: typically writeDoctype, startDocument, createHead, startBody, content, endBody,
 * endDocument. Text goes through ESAPI's HTML encoder in writeValue, and attribute values go
 * through its attribute encoder in addAttribute. PrintWriter buffers the output without
 * auto-flush, so the caller must flush or close the writer.
 */
package com.brilabex.webservices.serialization.html;

import java.io.PrintWriter;
import java.io.Writer;

import org.owasp.esapi.ESAPI;

@SuppressWarnings("javadoc")
public final class HTMLWriter extends PrintWriter
{
	public HTMLWriter(Writer out)
	{
		super(out);
	}

	/**
	 * This is the only method that ends with a line break; every other token is written with no
	 * whitespace between tokens.
	 */
	public void writeDoctype() throws Exception
	{
		this.println(DEFAULT_HTML_DOCTYPE);
	}

	public void startDocument() throws Exception
	{
		startTag(HTMLWriter.HTML_TAG, null);
	}

	public void endDocument() throws Exception
	{
		endTag(HTMLWriter.HTML_TAG);
	}

	public void startBody() throws Exception
	{
		startTag(HTMLWriter.BODY_TAG, null);
	}

	public void endBody() throws Exception
	{
		endTag(HTMLWriter.BODY_TAG);
	}

	/**
	 * Produces the same output as the title part of createHead, for use between startHead and
	 * endHead.
	 */
	public void writeTitle(String sTitle) throws Exception
	{
		startTag(HTMLWriter.TITLE_TAG);
		writeValue(sTitle);
		endTag(HTMLWriter.TITLE_TAG);
	}

	/**
	 * Writes a complete head element in one call: the title first, then every link, then every
	 * meta tag, each in its collection's order. A null collection is skipped, so
	 * createHead("Home", null, null) writes <HEAD><TITLE>Home</TITLE></HEAD>.
	 */
	public void createHead(String sTitle, HTMLMetaTagCollection metatags, HTMLLinkCollection links) throws Exception
	{
		startTag(HTMLWriter.HEAD_TAG, null);
		startTag(HTMLWriter.TITLE_TAG, null);
		writeValue(sTitle);
		endTag(HTMLWriter.TITLE_TAG);

		if (links != null)
		{
			for (HTMLLink link : links)
			{
				writeLink(link);
			}
		}
		
		if (metatags != null)
		{
			for (HTMLMetaTag metatag : metatags)
			{
				writeMetaTag(metatag);
			}
		}

		endTag(HTMLWriter.HEAD_TAG);
	}

	public void startDiv() throws Exception
	{
		startTag(HTMLWriter.DIV_TAG, null);
	}

	public void endDiv() throws Exception
	{
		endTag(HTMLWriter.DIV_TAG);
	}

	public void writeNoCacheTags() throws Exception
	{
	}

	/**
	 * Meta and link elements are written with an explicit end tag rather than self-closed, for
	 * example <META name='x' content='y'></META>, with the attributes in map order.
	 */
	public void writeMetaTag(HTMLMetaTag metatag) throws Exception
	{
		startTag(META_TAG, metatag.getAttributes());
		endTag(META_TAG);
	}

	public void writeLink(HTMLLink link) throws Exception
	{
		startTag(LINK_TAG, link.getAttributes());
		endTag(LINK_TAG);
	}

	/**
	 * Each null argument is left out of the map, so startScript(null, null, url) writes a SCRIPT
	 * start tag with only src. The caller writes any body and then calls endScript.
	 */
	public void startScript(String sType, String sLanguage, String sSrcURL) throws Exception
	{
		HTMLTagAttributeCollection hmAttributes = new HTMLTagAttributeCollection();
		if (sType != null)
		{
			hmAttributes.put(ATTRIBUTE_TYPE, sType);
		}

		if (sLanguage != null)
		{
			hmAttributes.put(ATTRIBUTE_LANGUAGE, sLanguage);
		}

		if (sSrcURL != null)
		{
			hmAttributes.put(ATTRIBUTE_SRC, sSrcURL);
		}

		startTag(HTMLWriter.SCRIPT_TAG, hmAttributes);
	}

	public void endScript() throws Exception
	{
		endTag(HTMLWriter.SCRIPT_TAG);
	}

	/**
	 * Opens the head without content, unlike createHead. The caller adds the title, links and meta
	 * tags and then calls endHead.
	 */
	public void startHead() throws Exception
	{
		startTag(HEAD_TAG);
	}

	public void endHead() throws Exception
	{
		endTag(HEAD_TAG);
	}

	/**
	 * Null id, class or style values stay in the map but are skipped when the tag is written, so
	 * startTable() writes a bare <TABLE>.
	 */
	public void startTable(String sId, String sClass, String sStyle) throws Exception
	{
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(sId, sClass, sStyle);
		startTag(TABLE_TAG, attrs);
	}

	public void startTable() throws Exception
	{
		startTable(null, null, null);
	}

	public void endTable() throws Exception
	{
		endTag(TABLE_TAG);
	}

	public void startTableRow(String sId, String sClass, String sStyle) throws Exception
	{
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(sId, sClass, sStyle);
		startTag(TABLE_ROW_TAG, attrs);
	}

	public void startTableRow() throws Exception
	{
		startTableRow(null, null, null);
	}

	public void endTableRow() throws Exception
	{
		endTag(TABLE_ROW_TAG);
	}

	/**
	 * Writes the start tag, the encoded text and the end tag in one call; for example,
	 * writeTableCell("5") gives <TD>5</TD>.
	 */
	public void writeTableCell(String sValue, String sId, String sClass, String sStyle) throws Exception
	{
		startTableCell(sId, sClass, sStyle);
		writeValue(sValue);
		endTableCell();
	}

	public void writeTableCell(String sValue) throws Exception
	{
		writeTableCell(sValue, null, null, null);
	}

	public void startTableCell(String sId, String sClass, String sStyle) throws Exception
	{
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(sId, sClass, sStyle);
		startTag(TABLE_CELL_TAG, attrs);
	}

	public void startTableCell() throws Exception
	{
		startTableCell(null, null, null);
	}

	public void endTableCell() throws Exception
	{
		endTag(TABLE_CELL_TAG);
	}

	public void writeTableHeader(String sValue, String sId, String sClass, String sStyle) throws Exception
	{
		startTableHeader(sId, sClass, sStyle);
		writeValue(sValue);
		endTableHeader();
	}

	public void writeTableHeader(String sValue) throws Exception
	{
		writeTableHeader(sValue, null, null, null);
	}

	public void startTableHeader(String sId, String sClass, String sStyle) throws Exception
	{
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(sId, sClass, sStyle);
		startTag(TABLE_HEADER_TAG, attrs);
	}

	public void startTableHeader() throws Exception
	{
		startTableHeader(null, null, null);
	}

	public void endTableHeader() throws Exception
	{
		endTag(TABLE_HEADER_TAG);
	}

	/**
	 * writeValue HTML-encodes the label text, while the URL and target go through attribute
	 * encoding in startTag.
	 */
	public void writeHyperlink(String sValue, String sURL, String sTarget, String sId, String sClass, String sStyle) throws Exception
	{
		startHyperlink(sURL, sTarget, sId, sClass, sStyle);
		writeValue(sValue);
		endHyperlink();
	}

	/**
	 * Sets only href and class; target, id and style are passed as null and so are not written.
	 */
	public void writeSimpleHyperlink(String sValue, String sUrl, String sClass) throws Exception
	{
		startHyperlink(sUrl, null, null, sClass, null);
		writeValue(sValue);
		endHyperlink();
	}

	/**
	 * Passing a null sValue to writeSimpleTag makes the image self-closing, for example <IMG
	 * src='p' alt='q'/> in map order. A null alt is left out.
	 */
	public void writeImageTag(String sSrc, String sAlt, String sId, String sClass, String sStyle) throws Exception
	{
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(sId, sClass, sStyle);
		attrs.put(ATTRIBUTE_SRC, sSrc);
		attrs.put(ATTRIBUTE_ALT, sAlt);
		if (sId != null)
		{
			attrs.put(ATTRIBUTE_ID, sId);
		}
		writeSimpleTag(HTMLWriter.IMAGE_TAG, null, attrs);
	}

	/**
	 * Target is put in the map even when null and then dropped by startTag, so a call with only a
	 * URL writes <A href='u'>.
	 */
	public void startHyperlink(String sUrl, String sTarget, String sId, String sClass, String sStyle) throws Exception
	{
		HTMLTagAttributeCollection attrs = createBasicAttributeCollection(sId, sClass, sStyle);
		attrs.put(ATTRIBUTE_HREF, sUrl);
		if (sId != null)
		{
			attrs.put(ATTRIBUTE_ID, sId);
		}
		attrs.put(ATTRIBUTE_TARGET, sTarget);
		startTag(HTMLWriter.HYPERLINK_TAG, attrs);
	}

	public void endHyperlink() throws Exception
	{
		endTag(HTMLWriter.HYPERLINK_TAG);
	}

	/**
	 * Attributes come out in HashMap iteration order, which is not the order they were put in, and
	 * null values produce no attribute. With no attributes the result is just the tag name between
	 * < and >.
	 */
	public void startTag(String sTag, HTMLTagAttributeCollection hmAttributes) throws Exception
	{
		StringBuilder sbToken = new StringBuilder();
		sbToken.append(TAG_START);
		sbToken.append(sTag);
		if (hmAttributes != null)
		{
			for (String attribute : hmAttributes.keySet())
			{
				Object oValue = hmAttributes.get(attribute);
				if (oValue != null)
				{
					addAttribute(attribute, oValue.toString(), sbToken);
				}
			}
		}
		sbToken.append(TAG_CLOSE);
		writeBuffer(sbToken);
	}

	/**
	 * Chooses the form from sValue. A non-null value gives a start tag, the encoded text and an
	 * end tag; null gives one self-closing tag such as <BR/>.
	 */
	public void writeSimpleTag(String sTag, String sValue, HTMLTagAttributeCollection hmAttributes) throws Exception
	{
		if (sValue != null)
		{
			startTag(sTag, hmAttributes);
			writeValue(sValue);
			endTag(sTag);
		}
		else
		{
			closeTag(sTag, hmAttributes);
		}
	}

	public void writeSimpleTag(String sTag, String sValue) throws Exception
	{
		writeSimpleTag(sTag, sValue, null);
	}

	public void startTag(String sTag) throws Exception
	{
		startTag(sTag, null);
	}

	/**
	 * Takes no attributes; for example, endTag("TD") writes </TD>. As in startTag, the tag name is
	 * appended without encoding.
	 */
	public void endTag(String sTag) throws Exception
	{
		StringBuilder sbToken = new StringBuilder();
		sbToken.append(TAG_END);
		sbToken.append(sTag);
		sbToken.append(TAG_CLOSE);

		writeBuffer(sbToken);
	}

	/**
	 * Builds the same token as startTag but ends it with /> instead of >, giving an element with
	 * no content.
	 */
	public void closeTag(String sTag, HTMLTagAttributeCollection hmAttributes) throws Exception
	{
		StringBuilder sbToken = new StringBuilder();
		sbToken.append(TAG_START);
		sbToken.append(sTag);
		if (hmAttributes != null)
		{
			for (String attribute : hmAttributes.keySet())
			{
				Object oValue = hmAttributes.get(attribute);
				if (oValue != null)
				{
					addAttribute(attribute, oValue.toString(), sbToken);
				}
			}
		}
		sbToken.append(TAG_SELFCLOSE);
		writeBuffer(sbToken);
	}

	public void closeTag(String sTag) throws Exception
	{
		closeTag(sTag, null);
	}

	/**
	 * Appends one attribute as a space, the name, an equals sign and the encoded value in single
	 * quotes; for example, id with value main gives id='main'. A null value adds nothing.
	 */
	private void addAttribute(String sAttribute, String sValue, StringBuilder sb)
	{
		if (sValue != null)
		{
			sb.append(SPACE_CHARACTER);
			sb.append(sAttribute);
			sb.append(EQUALS_CHARACTER);
			sb.append(STRING_DELIMITER);
			// Encode the value so it cannot break out of the quoted attribute
			sb.append(ESAPI.encoder().encodeForHTMLAttribute(sValue));
			sb.append(STRING_DELIMITER);
		}
	}

	/**
	 * Always creates a new map holding id, style and class keys, even when their values are null.
	 * Callers add more entries before writing.
	 */
	private HTMLTagAttributeCollection createBasicAttributeCollection(String sId, String sClass, String sStyle)
	{
		HTMLTagAttributeCollection attrs = new HTMLTagAttributeCollection();
		attrs.put(ATTRIBUTE_ID, sId);
		attrs.put(ATTRIBUTE_STYLE, sStyle);
		attrs.put(ATTRIBUTE_CLASS, sClass);
		return attrs;
	}

	/**
	 * Every tag token passes through here to PrintWriter.write, which records I/O errors for
	 * checkError instead of throwing them.
	 */
	public void writeBuffer(StringBuilder sb) throws Exception
	{
		this.write(sb.toString());
	}

	/**
	 * Every text body in this class goes through here (title, cells, headers, link labels).
	 * Callers must pass raw text, because text that is already escaped would be escaped a second
	 * time.
	 */
	public void writeValue(String sValue) throws Exception
	{
		// Encode any user input before placing on page
		this.write(ESAPI.encoder().encodeForHTML(sValue));
	}

	private static final String DEFAULT_HTML_DOCTYPE = "<!DOCTYPE html>";
	
	/**
	 * Tag names are upper case; HTML parsers read tag names without regard to case, so <TD> and
	 * <td> are the same element.
	 */
	public static final String HTML_TAG = "HTML";
	public static final String HEAD_TAG = "HEAD";
	public static final String BODY_TAG = "BODY";

	public static final String META_TAG = "META";
	public static final String TITLE_TAG = "TITLE";
	public static final String LINK_TAG = "LINK";
	public static final String TABLE_TAG = "TABLE";
	public static final String TABLE_ROW_TAG = "TR";
	public static final String TABLE_CELL_TAG = "TD";
	public static final String TABLE_HEADER_TAG = "TH";
	public static final String DIV_TAG = "DIV";

	public static final String HYPERLINK_TAG = "A";
	public static final String IMAGE_TAG = "IMG";
	public static final String SPAN_TAG = "SPAN";

	public static final String BOLD_TAG = "B";
	public static final String ITALIC_TAG = "I";
	public static final String BREAK_TAG = "BR";
	public static final String PARAGRAPH_TAG = "P";

	public static final String LIST_ITEM_TAG = "LI";
	public static final String ORDERED_LIST_TAG = "OL";
	public static final String UNORDERED_LIST_TAG = "UL";

	public static final String HORIZONTAL_LINE_TAG = "HR";

	public static final String HEADING_1_TAG = "H1";
	public static final String HEADING_2_TAG = "H2";
	public static final String HEADING_3_TAG = "H3";
	public static final String HEADING_4_TAG = "H4";
	public static final String HEADING_5_TAG = "H5";
	public static final String HEADING_6_TAG = "H6";

	public static final String SCRIPT_TAG = "SCRIPT";
	
	/**
	 * Token pieces: startTag joins TAG_START, the name and TAG_CLOSE; endTag starts with TAG_END;
	 * closeTag ends with TAG_SELFCLOSE.
	 */
	public static final String TAG_START = "<";
	public static final String TAG_END = "</";
	public static final String TAG_CLOSE = ">";
	public static final String TAG_SELFCLOSE = "/>";

	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_JUSTIFY = "justify";

	public static final String VALIGN_TOP = "top";
	public static final String VALIGN_MIDDLE = "middle";
	public static final String VALIGN_BOTTOM = "bottom";
	public static final String VALIGN_BASELINE = "baseline";

	/**
	 * addAttribute wraps every attribute value in single quotes.
	 */
	public static final char STRING_DELIMITER = ('\'');
	public static final char SPACE_CHARACTER = (' ');
	public static final char EQUALS_CHARACTER = ('=');

	/**
	 * Keys for HTMLTagAttributeCollection maps; HTMLMetaTag, HTMLEquivalentMetaTag and HTMLLink
	 * use several of them.
	 */
	public static final String ATTRIBUTE_REL = "rel";
	public static final String ATTRIBUTE_HTTP_EQUIV = "http-equiv";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_ALIGN = "align";
	public static final String ATTRIBUTE_VALIGN = "valign";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_STYLE = "style";
	public static final String ATTRIBUTE_COLSPAN = "colspan";
	public static final String ATTRIBUTE_ROWSPAN = "rowspan";
	public static final String ATTRIBUTE_BORDER = "border";
	public static final String ATTRIBUTE_CELLPADDING = "cellpadding";
	public static final String ATTRIBUTE_CELLSPACING = "cellspacing";
	public static final String ATTRIBUTE_HEIGHT = "height";
	public static final String ATTRIBUTE_WIDTH = "width";
	public static final String ATTRIBUTE_HREF = "href";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_CONTENT = "content";
	public static final String ATTRIBUTE_TARGET = "target";
	public static final String ATTRIBUTE_SRC = "src";
	public static final String ATTRIBUTE_ALT = "alt";
	public static final String ATTRIBUTE_SIZE = "size";
	public static final String ATTRIBUTE_FACE = "face";
	public static final String ATTRIBUTE_COLOR = "color";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_LANGUAGE = "language";

	/**
	 * Values for the target attribute, passed as sTarget to startHyperlink and writeHyperlink.
	 */
	public static final String TARGET_BLANK = "_blank";
	public static final String TARGET_SELF = "_self";
	public static final String TARGET_TOP = "_top";
	public static final String TARGET_PARENT = "_parent";

}
