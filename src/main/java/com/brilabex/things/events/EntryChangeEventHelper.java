/*
 * Builds entry change and entry comment events for a thing and queues them on the current thread's
 * event queue instead of firing them at once. Both methods return without doing anything while an
 * import is active, create the queue on first use, and fill a one-row InfoTable from a named data
 * shape. Any failure is rethrown as a plain Exception whose message names the thing and the cause.
 */
package com.brilabex.things.events;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.system.subsystems.eventprocessing.QueuedEvents;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

public final class EntryChangeEventHelper {

	public static final String ADD_EVENT = "Add";
	public static final String DELETE_EVENT = "Delete";
	public static final String UPDATE_EVENT = "Update";
	private static final String COMMENTADD_EVENT = "CommentAdd";
	private static final String ENTRY_CHANGE_EVENT_DATASHAPE = "EntryChangeEvent";
	private static final String ENTRY_COMMENT_EVENT_DATASHAPE = "EntryCommentEvent";

	private EntryChangeEventHelper() {
	}

	/**
	 * The event name comes from the caller, such as the Add, Delete or Update constants above; the
	 * row holds only type and id.
	 */
	public static void triggerEntryChangeEvent(Thing thing, String type, String eventName, String id) throws Exception {
		if (ThreadLocalContext.isImportActive()) {
			return;
		}
		try {
			BrilabexEvent thingEvent = new BrilabexEvent();
			thingEvent.setSource(thing.getName());
			thingEvent.setEventName(eventName);
			InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTRY_CHANGE_EVENT_DATASHAPE);
			ValueCollection rowData = new ValueCollection();
			rowData.put("type", new StringPrimitive(type));
			rowData.put("id", new StringPrimitive(id));
			data.addRow(rowData);
			thingEvent.setEventData(data);

			// Creates the thread's queue on first use; later events on the same thread append to
			// that same queue.
			if (ThreadLocalContext.getQueuedEvents() == null) {
				ThreadLocalContext.setQueuedEvents(new QueuedEvents());
			}
			ThreadLocalContext.getQueuedEvents().add(thingEvent);

		} catch (Exception eExecute) {
			// Only the cause's message is kept; the original exception is not attached as the
			// cause.
			throw new Exception("Entry Event Failure : " + thing.getName() + " : " + eExecute.getMessage());
		}
	}

	public static void triggerEntryCommentEvent(Thing thing, String type, String id,
			String commentId, String parentCommentId) throws Exception {
		if (ThreadLocalContext.isImportActive()) {
			return;
		}
		try {
			BrilabexEvent thingEvent = new BrilabexEvent();
			thingEvent.setSource(thing.getName());
			thingEvent.setEventName(COMMENTADD_EVENT);
			ValueCollection rowData = new ValueCollection();
			rowData.put("type", new StringPrimitive(type));
			rowData.put("id", new StringPrimitive(id));
			rowData.put("commentId", new StringPrimitive(commentId));
			// A null parentCommentId leaves that column out of the row rather than storing a null
			// value.
			if (parentCommentId != null) {
				rowData.put("parentCommentId", new StringPrimitive(parentCommentId));
			}
			InfoTable data = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTRY_COMMENT_EVENT_DATASHAPE);
			data.addRow(rowData);
			thingEvent.setEventData(data);
			if (ThreadLocalContext.getQueuedEvents() == null) {
				ThreadLocalContext.setQueuedEvents(new QueuedEvents());
			}
			ThreadLocalContext.getQueuedEvents().add(thingEvent);
		} catch (Exception eExecute) {
			throw new Exception("Entry Comment Event Failure : " + thing.getName() + " : " + eExecute.getMessage());
		}
	}
}
