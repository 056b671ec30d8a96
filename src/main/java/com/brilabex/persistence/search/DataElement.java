/*
 * Base class for search results that stand for stored data entries, resolving their container,
 * parent chain and backing persistable object on demand. Container and parent come from searching
 * by ID through the shared search provider. get() first asks the subclass for an entry, then loads
 * it from the owning thing's engine by relationship type. Lookup failures become Unknown or null
 * rather than exceptions.
 */
package com.brilabex.persistence.search;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.IPersistableObject;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.valuestreams.ValueStreamThing;

import org.slf4j.Logger;

public abstract class DataElement extends Element implements IDataElement {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataElement.class);

	protected MultiSearchProvider searcher;

	public DataElement() throws DataAccessException {
		super();
		try {
			// Any failure here is rewrapped with a null error code, so construction fails instead
			// of leaving searcher null.
			searcher = new MultiSearchProvider();
		} catch (Exception e) {
			throw new DataAccessException(null, e.getMessage(), e);
		}
	}

	public IModelSearchProvider getSearchProvider(){
		return searcher;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public EntityDescriptor getEntityDescriptor() {
		// Each call runs a fresh container search through getContainerType.
		return new EntityDescriptor(getID(), getName(), getDescription(), getType(), getContainerName(), getContainerType());
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getContainerType() {
		String containerID = getContainerID();
		if (containerID != null) {
			IElement element = null;
			try {
				// A failed search is only printed; element stays null and the method falls through
				// to Unknown, as it does for a null container ID.
				element = searcher.searchAll(containerID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (element != null)
				return element.getType();
		}
		return BrilabexRelationshipTypes.Unknown;
	}

	@Override
	public IElement getParent() {
		IElement element = null;
		try {
			element = searcher.searchAll(getParentId());
			if (element == null) {
				// When nothing has the parent ID, resolve the thing named for the parent type and
				// search by its ID; any exception in either step is logged and null returned.
				com.brilabex.things.Thing thingEntity = ThingManager.getInstance().getEntity(getParentName(getParentType()));
				element = searcher.searchAll(thingEntity.getID());
			}

		} catch (Exception e) {
			_logger.error("Cannot find parent " + e.getMessage());
		}
		return element;
	}

	abstract protected RelationshipTypes.BrilabexRelationshipTypes getParentType();

	@Override
	public IElement getTypedParent(RelationshipTypes.BrilabexRelationshipTypes relType) {
		IElement result = this;
		BrilabexRelationshipTypes type = this.getType();
		// The walk starts at this element, so a relType equal to its own type returns this; it
		// stops with null at a missing parent, an Unknown type or a top-level entity collection.
		// Each element passed before a match must implement IDataElement for the cast below.
		while (type != null && type != BrilabexRelationshipTypes.Unknown && type.isTopLevelEntityCollection() == false) {
			if (type == relType)
				return result;
			IDataElement currElement = (IDataElement)result;
			result = currElement.getParent();

			type = (result != null) ? result.getType() : null;
		}
		return null;
	}

	abstract protected IPersistableObject getEntry();

	@Override
	public IPersistableObject get() {
		IPersistableObject entry = this.getEntry();
		if (null != entry) {
			return entry;
		}

		try {
			// The owning thing is looked up under this element's own name, and the entry is
			// fetched from its engine by this element's ID.
			Thing t = ThingManager.getInstance().getEntity(this.getName());
			switch (this.getType()) {
			case BlogEntry:
				BlogThing bt = (BlogThing)t;
				return bt.getEngine().getBlogEntryByID(this.getID());
			case CollaborationEntry:
				// These types may belong to a blog or a wiki, so the thing's class picks the
				// engine; any other thing yields null.
				if (t instanceof BlogThing) {
					BlogThing bt2 = (BlogThing)t;
					return bt2.getEngine().getBlogEntryByID(this.getID());
				} else if (t instanceof WikiThing) {
					WikiThing wt2 = (WikiThing)t;
					return wt2.getEngine().getWikiPageByID(this.getID());
				}
				return null;
			case Comment:
				if (t instanceof BlogThing) {
					BlogThing bt2 = (BlogThing)t;
					return bt2.getEngine().getCommentByID(this.getID());
				} else if (t instanceof WikiThing) {
					WikiThing wt2 = (WikiThing)t;
					return wt2.getEngine().getCommentByID(this.getID());
				}
				return null;
			case DataTableEntry:
				DataTableThing dtt = (DataTableThing)t;
				return dtt.getEngine().getEntryById(this.getID());
			case StreamEntry:
				StreamThing st = (StreamThing)t;
				return (IPersistableObject) st.getEngine().getStreamEntryByID(this.getID());
			case ValueStreamEntry:
				ValueStreamThing vst = (ValueStreamThing)t;
				return (IPersistableObject) vst.getEngine().getStreamEntryByID(this.getID());
			case WikiPage:
				WikiThing wt = (WikiThing)t;
				return wt.getEngine().getWikiPageByID(this.getID());
			default:
				return null;
			}
		} catch (Exception e) {
			// A thing of the wrong class makes the direct casts above throw, which lands here and
			// yields null.
			_logger.warn("Could not get PersistableEntry from thing for id: " + this.getID() + " and type: " + this.getType().name(), e);
			return null;
		}
	}
}
