/*
 * Maps the fields shared by every BasicEntry to and from node properties, for the entry-type
 * providers to build on. On read, tags come from a JSON array string under the "tags" property; on
 * write, they go through TagUtilities. Reading falls back to defaults when properties are missing,
 * while writing requires a non-empty source.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.PersistableEntity;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.TagUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public abstract class GenericNeoEntryDataProvider<T extends PersistableEntity<String>> extends BaseNeoDataProvider<T, String> {
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GenericNeoEntryDataProvider.class);
	
	public GenericNeoEntryDataProvider() {
		super();
	}

	public GenericNeoEntryDataProvider(String dataSourceName) throws DataAccessException {
		super(dataSourceName);
	}
	
	public TagCollection loadTagsFromNeo(Node node) throws Exception{
		String sTags = (String) node.getProperty("tags", null);
		// An absent or empty tags property yields an empty collection rather than null.
		if(StringUtilities.isNonEmpty(sTags)) {
			return TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags));
		}
		else {
			return new TagCollection();
		}
	}
	public void readTagsFromNeo(Node node, ITaggableObject entity) throws Exception {
		String sTags = (String) node.getProperty("tags", null);
		// Unlike loadTagsFromNeo, a missing tags property leaves the entity's existing tags
		// unchanged.
		if(StringUtilities.isNonEmpty(sTags)) {
			entity.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags)));
		}
	}
	public void writeDataTagsToNeo(Node node, ITaggableObject entity) throws Exception {
		TagUtilities.writeDataTags(node, entity.getTags());
	}
	public void deleteDataTagsFromNeo(Node node) throws Exception {
		IndexUtilities.removeDataTagIndex(node);
	}
	
	public void writeGenericEntryToNeo(Node node, BasicEntry entity) throws Exception {
		// The check runs before any property is written, so a rejected entity leaves the node
		// untouched.
		if (StringUtilities.isNullOrEmpty(entity.getSource()))
			throw new Exception("Source cannot be empty");
		node.setProperty("source", entity.getSource());
		node.setProperty("sourceType", entity.getSourceType().code());
		node.setProperty("timestamp", entity.getTimestamp().getMillis());
		node.setProperty("containerID", entity.getContainerID());
		// A null or default location writes nothing and leaves any location already on the node in
		// place.
		if (entity.getLocation() != null && !entity.getLocation().isDefaultValue())
			node.setProperty("location", entity.getLocation().toString());
		writeDataTagsToNeo(node, entity);
	}

	public void readGenericEntryFromNeo(Node node, BasicEntry entity) throws Exception {
		// A missing timestamp becomes 0 milliseconds, the Unix epoch.
		entity.setTimestamp(new DateTime((Long) node.getProperty("timestamp", 0L)));
		String source = (String) node.getProperty("source", "");
		BrilabexRelationshipTypes sourceType = BrilabexRelationshipTypes.Unknown;
		// The code is read as a Number and narrowed with shortValue, so it is accepted whatever
		// numeric type it was stored as; a missing code keeps Unknown, so a node with neither
		// property gives a reference with source "" and type Unknown.
		Number sourceTypeCode  = (Number) node.getProperty("sourceType", null);
		if(sourceTypeCode != null)
			sourceType = BrilabexRelationshipTypes.fromCode(sourceTypeCode.shortValue());
		entity.setSourceEntity(new EntityReference(source, sourceType));
		entity.setLocation(Location.fromString((String) node.getProperty("location", null)));
		entity.setContainerID((String) node.getProperty("containerID", null));
		readTagsFromNeo(node, entity);
	}
}
