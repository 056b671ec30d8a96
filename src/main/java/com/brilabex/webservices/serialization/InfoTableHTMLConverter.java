/*
 * Renders an InfoTable as an HTML table, optionally wrapped in a full page, with every choice
 * taken from keys in the properties map. toStream wraps the byte stream in a UTF-8 PrintWriter and
 * hands it to toWriter. toWriter writes the optional page head, headings, the table, hyperlinks,
 * footer and page end, in that order, around one call to writeInfoTable. writeInfoTable picks a
 * horizontal layout (one column per field) or a vertical one (one row per field), and calls itself
 * for any cell that holds a nested InfoTable, passing a trimmed copy of the properties. The class
 * has no instance fields; all state lives in locals and the caller's map.
 */
package com.brilabex.webservices.serialization;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.serialization.html.HTMLEquivalentMetaTag;
import com.brilabex.webservices.serialization.html.HTMLHyperlink;
import com.brilabex.webservices.serialization.html.HTMLHyperlinkCollection;
import com.brilabex.webservices.serialization.html.HTMLLinkCollection;
import com.brilabex.webservices.serialization.html.HTMLMetaTagCollection;
import com.brilabex.webservices.serialization.html.HTMLWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * Thread Safe InfoTableHTMLConverter
 * 
 */
public final class InfoTableHTMLConverter implements IInfoTableSerializer
{

	//	HTML formatting
	public static final String START_BODY = "StartBody";
	public static final String END_BODY = "EndBody";
	public static final String STYLESHEET = "Stylesheet";
	public static final String TITLE = "Title";
	public static final String REFRESHRATE = "RefreshRate";
	public static final String HEADING = "Heading";
	public static final String SHOWVERTICAL = "ShowVertical";

	// if both are provided, the LinkField column in the table will be a link to the ServiceURL
	public static final String  SERVICEURL = "ServiceURL";  
	public static final String  LINKFIELD = "LinkField";    
	/**
	 * This key is private, so it takes effect only when a map already carries the literal
	 * "ThingName". When present, it is appended as a ?Thing= query to mashup links and to
	 * LinkField links.
	 */
	private static final String THINGNAME = "ThingName";    

	// separate multiple fields with a semi-colon(;)
	public static final String  DISPLAYFIELDS = "DisplayFields";
	public static final String  DISPLAYHEADINGS = "DisplayHeadings";

	private static final String  SUBHEADING = "SubHeading";
	private static final String  FOOTER = "Footer";

	/**
	 * CSS class names for the table, for every row including the header row, for header cells (and
	 * the name cells of the vertical layout), and for data cells; each is null when its key is
	 * absent.
	 */
	private static final String  TABLE_CSS_CLASS = "TableCSSClass";
	private static final String  ROW_CSS_CLASS = "RowCSSClass";
	private static final String  HEADING_CSS_CLASS = "HeadingCSSClass";
	private static final String  CELL_CSS_CLASS = "CellCSSClass";

	/**
	 * The value must be an HTMLHyperlinkCollection, because toWriter casts it directly.
	 */
	public static final String  HYPERLINKS = "Hyperlinks";

	public InfoTableHTMLConverter()
	{
	}

	@Override
	public final void toStream(OutputStream stream, InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception
	{
		// UTF-8 is fixed here whatever the options say. The PrintWriter buffers, so the flush
		// after toWriter is what pushes the page to the stream, which stays open for the caller.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
		toWriter(writer, it, properties, options);
		writer.flush();
	}

	@Override
	public final void toWriter(java.io.Writer writer, InfoTable it, NamedValueCollection properties, SerializationOptions options) throws Exception
	{
		// Each key is tested only for null, so any non-null value switches that part on.
		// START_BODY and END_BODY are independent, and a caller can omit both to get a fragment.
		HTMLWriter html = new HTMLWriter(writer);

		// these only get written if requested
		if(properties.get(START_BODY) != null)
		{
			html.startDocument();

			// A missing Stylesheet key leaves links null, and that null is passed on to
			// createHead.
			String stylesheetURL = (String) properties.get(STYLESHEET);
			HTMLLinkCollection links = null;
			if(stylesheetURL != null)
			{
				links = HTMLLinkCollection.createStylesheetLinkCollection(stylesheetURL);
			}

			String title = "Results";
			if(properties.get(TITLE) != null)
			{
				title = (String) properties.get(TITLE);
			}

			HTMLMetaTagCollection metaTags = HTMLMetaTagCollection.createNoCacheMetaTags("text/html");
			if(properties.get(REFRESHRATE) != null)
			{
				// The value is cast to Integer, so a refresh rate stored as any other type throws
				// ClassCastException here.
				metaTags.add(HTMLEquivalentMetaTag.createRefresh((Integer) properties.get(REFRESHRATE)));
			}

			html.createHead(title, metaTags, links);
			html.startBody();

			html.write("<IMG SRC=\"/Brilabex/images/BrilabexLogo.png\"/><BR/>");
		}

		// Heading and SubHeading are written outside the START_BODY block, so they also appear in
		// fragment output.
		if(properties.get(HEADING) != null)
		{
			html.writeSimpleTag("H1", (String) properties.get(HEADING));
		}

		// subheading
		if(properties.get(SUBHEADING) != null)
		{
			html.writeSimpleTag("H2", (String) properties.get(SUBHEADING));
		}

		// write the table
		writeInfoTable(html, it, properties, options);

		// link
		if(properties.get(HYPERLINKS) != null)
		{
			HTMLHyperlinkCollection links = (HTMLHyperlinkCollection) properties.get(HYPERLINKS);
			for(HTMLHyperlink link : links)
			{
				// An empty P tag is written before each link.
				html.writeSimpleTag("P", null);
				html.writeHyperlink(link.getLabel(), link.getURL(), "_self", link.getLabel(), null, null);
			}
		}

		// footer
		if(properties.get(FOOTER) != null)
		{
			// The footer uses the same H2 tag as the subheading.
			html.writeSimpleTag("H2", (String) properties.get(FOOTER));
		}

		//End of the page
		if(properties.get(END_BODY) != null)
		{
			html.endBody();
			html.endDocument();
		}
	}

	/**
	 * Takes a plain HashMap so the recursion can pass a modified copy; toWriter's
	 * NamedValueCollection is accepted here, which makes it a HashMap subtype. The output is
	 * always one complete TABLE. The header row is opened before the layout branch, and each
	 * branch closes it after writing its header cells.
	 */
	public static final void writeInfoTable(HTMLWriter html, InfoTable it, HashMap properties, SerializationOptions options) throws Exception
	{
		// css classes
		String tableClass = (String) properties.get(TABLE_CSS_CLASS);
		String rowClass = (String) properties.get(ROW_CSS_CLASS);
		String headingClass = (String) properties.get(HEADING_CSS_CLASS);
		String cellClass = (String) properties.get(CELL_CSS_CLASS);
		String serviceURL = (String) properties.get(SERVICEURL);
		String linkField = (String) properties.get(LINKFIELD);
		String thingName = (String) properties.get(THINGNAME);

		html.startTable(null, tableClass, null);

		html.startTableRow(null, rowClass, null);

		// Only Boolean true selects the vertical layout; null or false gives the horizontal one,
		// and a non-Boolean value fails the cast.
		Boolean showVertical = (Boolean) properties.get(SHOWVERTICAL);
		if((showVertical == null) || (showVertical == false))
		{
			String displayHeadings = (String) properties.get(DISPLAYHEADINGS);
			String displayFields = (String) properties.get(DISPLAYFIELDS);

			String[] headings = null;
			String[] fields = null;
			if(displayHeadings != null)
			{
				// Headings and fields are resolved independently and can differ in length. With
				// DisplayHeadings "A;B" and no DisplayFields on a three-field shape, two header
				// cells sit above three data cells per row. split drops trailing empty strings, so
				// "a;b;" yields two entries.
				headings = displayHeadings.split(";");
			}
			else
			{
				// Without an explicit list, every data-shape field is used, in the order that
				// values() of the field map returns them.
				headings = new String[it.getDataShape().getFields().size()];
				int index = 0;
				for(FieldDefinition field : it.getDataShape().getFields().values())
				{
					headings[index++] = field.getName();
				}
			}
			if(displayFields != null)
			{
				fields = displayFields.split(";");
			}
			else
			{
				fields = new String[it.getDataShape().getFields().size()];
				int index = 0;
				for(FieldDefinition field : it.getDataShape().getFields().values())
				{
					fields[index++] = field.getName();
				}
			}

			for(int i = 0; i < headings.length; i++)
			{
				html.writeTableHeader(headings[i], null, headingClass, null);
			}
			html.endTableRow();

			// Each record becomes one row, with its cells in the order of the fields array.
			for(ValueCollection row : it.getRows())
			{
				html.startTableRow(null, rowClass, null);
				for(int i = 0; i < fields.length; i++)
				{
					FieldDefinition field = it.getDataShape().getFieldDefinition(fields[i]);
					// A name that is not in the data shape gets an empty ("---") cell.
					if(field == null)
					{
						html.writeTableCell("---", null, cellClass, null);
						continue;
					}

					// A field missing from this record becomes the STRING value "---", which still
					// goes through the branch chosen by the field's declared type. For example, a
					// missing THINGNAME renders as a link whose name is "---".
					IPrimitiveType value = row.getPrimitive(field.getName());
					if(value == null)
					{
						value = new StringPrimitive("---");
					}
					// hide password fields
					if(value.getBaseType() == BaseTypes.PASSWORD)
					{
						// The test is on the value's own base type, not the field's, and it runs
						// before the branches below. A masked value therefore reaches whichever
						// branch the field type selects as the string "*****".
						value = new StringPrimitive("*****");
					}

					if(value instanceof InfoTablePrimitive)
					{
						// write the sub-table into the table-cell
						html.startTableCell(null, cellClass, null);
						// The copy passes CSS classes and ThingName to the nested table and leaves
						// the caller's map untouched. ShowVertical is not removed, but in this
						// branch it is already null or false, so the nested table is horizontal
						// too.
						HashMap newProps = new HashMap(properties);
						// These properties are not applied to the sub-table's columns
						newProps.remove(DISPLAYFIELDS);
						newProps.remove(DISPLAYHEADINGS);
						// disable hyperlinking on sub tables
						newProps.remove(LINKFIELD);
						newProps.remove(SERVICEURL);

						writeInfoTable(html, ((InfoTablePrimitive) value).getValue(), newProps, options);

						html.endTableCell();
					}

					else if(field.getBaseType() == BaseTypes.IMAGELINK)
					{
						html.startTableCell();
						// linkURL turns a javascript: or vbscript: URL into "#" and passes any
						// other URL through unchanged.
						String sURL = linkURL(value.getStringValue());
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					}
					// Images are written inline as base64 data URLs
					else if(field.getBaseType() == BaseTypes.IMAGE && value instanceof ImagePrimitive)
					{
						html.startTableCell();
						String mimeType = ((ImagePrimitive) value).getMimeType();
						// For example, an image/png value gives "data:image/png;base64," followed
						// by the value's string form, used as the base64 payload.
						String sURL = "data:" + mimeType + ";base64," + value.getStringValue();
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					}

					else if(field.getBaseType() == BaseTypes.HYPERLINK)
					{
						html.startTableCell();
						String sURL = linkURL(value.getStringValue());
						// Opens in "_blank", while the generic link-type branch below uses
						// "_self".
						html.writeHyperlink(field.getName() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}

					else if(field.getBaseType() == BaseTypes.THINGNAME)
					{
						html.startTableCell();
						// For example, the value Pump1 gives "/Brilabex/Things/" followed by
						// encode("Pump1").
						String collection = RelationshipTypes.BrilabexRelationshipTypes.Things.name();
						// The value becomes a path segment under /Brilabex/Things/ after passing
						// through encode.
						String sURL = "/Brilabex/"+collection+"/"+encode(value.getStringValue());
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else if(field.getBaseType() == BaseTypes.USERNAME)
					{
						html.startTableCell();
						// Same pattern as THINGNAME, using the Users collection.
						String sURL = "/Brilabex/" + RelationshipTypes.BrilabexRelationshipTypes.Users.name() + "/" + encode(value.getStringValue());
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else if(field.getBaseType() == BaseTypes.MASHUPNAME)
					{
						html.startTableCell();
						String collection = RelationshipTypes.BrilabexRelationshipTypes.Mashups.name();
						String sURL = "/Brilabex/"+collection+"/"+encode(value.getStringValue());
						// Among the entity-name branches, only mashup links get the ?Thing=
						// suffix.
						if(thingName != null){
							sURL += "?Thing="+encode(thingName); 
						}
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else if(field.getBaseType() == BaseTypes.THINGSHAPENAME)
					{
						html.startTableCell();
						String collection = RelationshipTypes.BrilabexRelationshipTypes.ThingShapes.name();
						String sURL = "/Brilabex/"+collection+"/"+encode(value.getStringValue());
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else if(field.getBaseType() == BaseTypes.THINGTEMPLATENAME)
					{
						html.startTableCell();
						String collection = RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates.name();
						String sURL = "/Brilabex/"+collection+"/"+encode(value.getStringValue());
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else if(BaseTypes.isLinkType(field.getBaseType()))
					{
						// Handles any other base type that isLinkType reports as a link; these
						// open in "_self".
						html.startTableCell();
						String sURL = linkURL(value.getStringValue());
						html.writeHyperlink(field.getName() + "...", sURL, "_self", null, cellClass, null);
						html.endTableCell();
					}
					else if(linkField != null && serviceURL != null)
					{
						// the link field's value is appended to the service URL
						if(field.getName().equals(linkField))
						{
							html.startTableCell();
							String fieldValue = value.getStringValue();
							// The encoded value is appended with no separator, so ServiceURL must
							// end where the value belongs, as in "/svc/Get?name=" plus the encoded
							// name.
							String sURL = serviceURL + encode(fieldValue);
							if(thingName != null){
								sURL += "?Thing="+encode(thingName);
							}
							html.writeHyperlink(fieldValue, sURL, null, null, cellClass, null);
							html.endTableCell();
						}
						else
						{
							html.writeTableCell(value.getStringValue(), null, cellClass, null);
						}
					}
					else
					{
						html.writeTableCell(value.getStringValue(), null, cellClass, null);
					}
				}
				html.endTableRow();
			}
		} // end standard infotable
		else // vertical infotable
		{
			// This is reversed so that the column names are the first column and each column under those is a separate record
			// (instead of column heading written above)
			// if more than one record exists in the table an additional column is added for each record contained in the infotable
			html.writeTableHeader("name", null, headingClass, null);
			html.writeTableHeader("value", null, headingClass, null);
			html.endTableRow();

			// Fields come from getOrderedList here, not from values() as in the horizontal
			// default. With three records, each field row has four cells (the name, then one value
			// per record) under only the two headers "name" and "value". With no records, only the
			// name cell is written.
			for(FieldDefinition field : it.getDataShape().getFields().getOrderedList())
			{
				html.startTableRow(null, rowClass, null);

				html.writeTableCell(field.getName(), null, headingClass, null);

				for(ValueCollection row : it.getRows())
				{
					IPrimitiveType value = row.getPrimitive(field.getName());
					if(value == null)
					{
						value = new StringPrimitive("---");
					}
					// hide password fields
					if(value.getBaseType() == BaseTypes.PASSWORD)
					{
						value = new StringPrimitive("*****");
					}

					if(value instanceof InfoTablePrimitive)
					{
						// write the sub-table into the table-cell
						html.startTableCell(null, cellClass, null);
						HashMap newProps = new HashMap(properties);
						// These properties are not applied to the sub-table's columns
						newProps.remove(SHOWVERTICAL);
						newProps.remove(DISPLAYFIELDS);
						newProps.remove(DISPLAYHEADINGS);
						// disable hyperlinking on sub tables
						newProps.remove(LINKFIELD);
						newProps.remove(SERVICEURL);

						writeInfoTable(html, ((InfoTablePrimitive) value).getValue(), newProps, options);
						html.endTableCell();
					}
					else if(field.getBaseType() == BaseTypes.IMAGELINK)
					{
						html.startTableCell();
						String sURL = linkURL(value.getStringValue());
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					}
					// Images are written inline as base64 data URLs
					else if(field.getBaseType() == BaseTypes.IMAGE && value instanceof ImagePrimitive)
					{
						html.startTableCell();
						String mimeType = ((ImagePrimitive) value).getMimeType();
						String sURL = "data:" + mimeType + ";base64," + value.getStringValue();
						html.writeImageTag(sURL, field.getName() + "...", null, cellClass, null);
						html.endTableCell();
					}

					else if(field.getBaseType() == BaseTypes.HYPERLINK)
					{
						html.startTableCell();
						String sURL = linkURL(value.getStringValue());
						html.writeHyperlink(field.getName() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}

					else if(field.getBaseType() == BaseTypes.THINGNAME)
					{
						html.startTableCell();
						String collection = RelationshipTypes.BrilabexRelationshipTypes.Things.name();
						String sURL = "/Brilabex/"+collection+"/"+encode(value.getStringValue());
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else if(field.getBaseType() == BaseTypes.USERNAME)
					{
						html.startTableCell();
						String userCollection = RelationshipTypes.BrilabexRelationshipTypes.Users.name();
						String sURL = "/Brilabex/"+userCollection+"/"+encode(value.getStringValue());
						html.writeHyperlink(value.getStringValue() + "...", sURL, "_blank", null, cellClass, null);
						html.endTableCell();
					}
					else
					{
						html.writeTableCell(value.getStringValue(), null, cellClass, null);
					}
				}
				html.endTableRow();
			}
		}

		html.endTable();
	}

	/**
	 * Every name placed into a /Brilabex/ path or query passes through this.
	 */
	private static String encode(String entity) throws UnsupportedEncodingException{
		// The checked UnsupportedEncodingException propagates to the caller of writeInfoTable.
		return StringUtilities.doubleEncode(entity);
	}

	/**
	 * Returns null for null, "#" when the scheme is javascript or vbscript in any letter case, and
	 * otherwise the original string unchanged.
	 */
	private static String linkURL(String url) {
		if(url == null) {
			return null;
		}
		// Characters at or below space, including tabs and newlines, are dropped only for the
		// scheme test. For example, " Java\tScript:x" compacts to "JavaScript:x" and is still
		// caught.
		StringBuilder compact = new StringBuilder();
		for(char c : url.toCharArray()) {
			if(c > ' ') {
				compact.append(c);
			}
		}
		// Only the text before the first colon counts as the scheme; a URL with no colon is
		// returned as is.
		int colon = compact.indexOf(":");
		if(colon >= 0) {
			String scheme = compact.substring(0, colon).toLowerCase(Locale.ROOT);
			if(scheme.equals("javascript") || scheme.equals("vbscript")) {
				return "#";
			}
		}
		return url;
	}
}
