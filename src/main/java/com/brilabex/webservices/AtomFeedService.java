/*
 * Answers a read request by finding the named Thing, checking that it implements IFeed and that
 * the caller may invoke GetFeedEntries, then writing an Atom XML document to the response writer.
 * handleRead fetches the entries as an InfoTable and calls the private writers in a fixed order:
 * the header opens the feed element, each row becomes one entry, and the footer closes the feed.
 * Each entry reads the row columns title, id, source and timestamp, and for StreamThing providers
 * every data shape field as well. Any failure is rethrown as a ServletException carrying only the
 * message.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.streams.StreamThing;
import com.brilabex.things.Thing;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.PrintWriter;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.owasp.esapi.Encoder;

/**
 * Serves the entries of a feed-providing Thing as an Atom feed.
 */
public final class AtomFeedService extends BaseService { 

	private static final String SERVLET_NAME = "AtomFeedService";
	 private static final Encoder ESAPI = ESAPIUtilities.getEncoder();


	@Override
	public String getServletName() {
		return SERVLET_NAME;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brilabex.webservices.BaseService#handleRead
	 */
	@Override
	protected void handleRead(HttpExecutionContext context) throws Exception {
		String entityName = context.getRequestContext().getEntityName();

		// The content type is set before the writer is obtained and before anything is written.
		context.getResponse().setContentType("application/atom+xml");
		PrintWriter writer = context.getWriter();
		
		try {
			// look up the thing that provides the feed
			Thing thingReference = ThingUtilities.findThing(entityName);
			
			// if thing does not exist, throw exception
			if (thingReference == null) {
				throw new InvalidRequestException("Invalid Feed ["
						+ entityName + "] : Not Found",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			if (!(thingReference instanceof IFeed)) {
				throw new InvalidRequestException("Invalid Feed ["
						+ entityName + "] : Not A Valid Feed Provider",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			// The permission check runs before any XML is written, so a caller without permission
			// gets an exception instead of a partial feed.
			try {
				thingReference.checkRunTimeAuthorization(
						PermissionTypes.ServiceInvoke, "GetFeedEntries",
						ThreadLocalContext.getSecurityContext(), false);
				IFeed feed = (IFeed) thingReference;
				
				// the default maximum of 500 items is reduced to 20 for feeds
				int entries = context.getMaxItems();
				// Only the exact value 500 is replaced: a request for 100 items fetches 100, while
				// 500, whether defaulted or asked for, fetches 20.
				if (entries == 500) {
					entries = 20;
				}

				InfoTable feedData = feed.getFeedEntries(context.getRequestContext().getTarget(), entries);
				
				// write out the header
				outputFeedHeader(feed, thingReference, writer);

				// output each item in the feed
				for (ValueCollection row : feedData.getRows()) {
					// When the target is not blank and the characteristic is neither null nor
					// Unknown, a characteristic C and target T add a C/T segment to each entry
					// link between the Thing name and the item collection name; otherwise that
					// segment is left out.
					String linkTarget = null;
					if (StringUtils.isNotBlank(context.getRequestContext()
							.getTarget())
							&& context.getRequestContext().getCharacteristic() != null
							&& context.getRequestContext().getCharacteristic() != RESTAPIConstants.Characteristic.Unknown) {
						linkTarget = context.getRequestContext().getCharacteristic()
								+ "/"
								+ context.getRequestContext().getTarget();
					}
					outputFeedItem(feed, thingReference, linkTarget, row, writer);
				}
				
				// write out the footer
				outputFeedFooter(feed, thingReference, writer);

				// flush the writer
				writer.flush();
				// The writer is closed only after the footer, so the feed element is complete
				// before the stream ends.
				writer.close();
			}

			catch (Exception e) {
				// Only the message is kept, and the outer catch wraps this ServletException once
				// more, so not-found and permission errors also reach the caller as a
				// ServletException.
				throw new ServletException(e.getMessage());
			}

		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
	}

	private void outputFeedHeader(IFeed feed, Thing thingReference,
			PrintWriter writer) {
		writer.println("<feed xmlns=\"http://www.w3.org/2005/Atom\">");
		// Every Thing-supplied value is ESAPI-encoded before it goes into the XML. XML encoding
		// is used for element text and XML attribute encoding for href values.
		writer.println("<title>Brilabex Feed For " + ESAPI.encodeForXML(thingReference.getName()) + "</title>");
		writer.println("<subtitle>" + ESAPI.encodeForXML(thingReference.getDescription()) + "</subtitle>");
		writer.println("<link href=\"Brilabex/AtomFeedService/"
				+ ESAPI.encodeForXMLAttribute(thingReference.getName()) + "\" rel=\"self\" />");
		writer.println("<link href=\"Brilabex/Things/"
				+ ESAPI.encodeForXMLAttribute(thingReference.getName()) + "\"/>");
		writer.println("<id>thing:" + ESAPI.encodeForXML(thingReference.getName()) + "</id>");

		// The feed-level updated time is the moment of serving and is not taken from any entry.
		writer.println("<updated>" + DateUtilities.formatDateTime(new DateTime()) + "</updated>");
		writer.println("<author><name>Thingworx</name></author>");
	}

	private void outputFeedItem(IFeed feed, Thing thingReference, String identifier, ValueCollection row,
			PrintWriter writer) {
		writer.println("<entry>");
		// fall back to a title built from the id
		String title;
		try {
			// If reading the title column or converting it to text throws, the title becomes
			// "Entry " plus the id, so id 42 gives "Entry 42".
			title = row.getValue("title").toString();
		} catch (Exception e) {
			title = "Entry " + row.getValue("id").toString();
		}
		writer.println("<title>" + ESAPI.encodeForXML(title) + "</title>");
		writer.println("<id>" + ESAPI.encodeForXML(row.getValue("id").toString()) + "</id>");
		
		// The alternate link is assembled from the Things path, the Thing name, the optional
		// identifier, the item collection name and the row id, and each value is
		// attribute-encoded.
		writer.print("<link type=\"text/html\" "
				+ "href=\"/Brilabex/Things/"
				+ ESAPI.encodeForXMLAttribute(thingReference.getName()));
		if (identifier != null) {
			writer.print("/" + ESAPI.encodeForXMLAttribute(identifier));
		}
		writer.print("/" + ESAPI.encodeForXMLAttribute(feed.getItemCollectionName()));
		writer.print("/" + ESAPI.encodeForXMLAttribute(row.getValue("id").toString()));
		writer.println("\" rel=\"alternate\" />");
		// The source column serves both as the author name and as the path segment of the author
		// URI.
		writer.println("<author><name>" + ESAPI.encodeForXML(row.getValue("source").toString())
				+ "</name><uri>/Brilabex/Things/"
				+ ESAPI.encodeForXML(row.getValue("source").toString())
				+ "</uri></author>");

		// The timestamp column must hold a DateTime, and it fills both updated and published.
		writer.println("<updated>" + DateUtilities.formatDateTime((DateTime) row.getValue("timestamp"))
				+ "</updated>");
		writer.println("<published>"
				+ DateUtilities.formatDateTime((DateTime) row.getValue("timestamp"))
				+ "</published>");
		writer.println("<content type=\"xhtml\" xml:lang=\"en\" xml:base=\"/\">");
		writer.println("<div xmlns=\"http://www.w3.org/1999/xhtml\">");

		// Only StreamThing providers get a data table, and the cast assumes such a Thing also
		// implements IData. The header row and the value row walk the same field collection, so
		// each value sits under its column name.
		if (thingReference instanceof StreamThing) {
			DataShapeDefinition dataFields = ((IData) thingReference).getDataShape();
			writer.println("<table>");
			writer.println("<tr>");
			for (FieldDefinition field: dataFields.getFields().values()) {
				writer.println("<th>" + ESAPI.encodeForXML(field.getName()) + "</th>");
			}
			writer.println("</tr>");
	
			writer.println("<tr>");
			for (FieldDefinition field: dataFields.getFields().values()) {
				writer.println("<td>" + ESAPI.encodeForXML(row.getValue(field.getName()).toString()) + "</td>");
			}
			writer.println("</tr>");
			writer.println("</table>");
		}
		
		writer.println("</div>");

		writer.println("</content>");
		writer.println("</entry>");
	}

	/**
	 * Closes the feed element opened by outputFeedHeader, so it must run after the last entry.
	 */
	private void outputFeedFooter(IFeed feed, Thing thingReference,
			PrintWriter writer) {
		writer.println("</feed>");
	}
}
