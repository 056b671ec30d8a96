/*
 * Holds the generic fields of an entry (ID, source reference, location, tags, timestamp and
 * optional container ID) and converts them to a ValueCollection, JSON or XML attributes, and reads
 * them back from JSON. assignValues fills an entry, defaulting a missing timestamp to now and
 * resolving the source by lookup when no valid source type is given. overwriteValues changes the
 * timestamp, source and location only when usable values are supplied. A source entity must be set
 * before getSource, getSourceType or any writer runs, because each of them dereferences it.
 */
package com.brilabex.datastorage;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class BasicEntry implements ITaggableObject, IEntry {
	private String _id;
	private EntityReference _sourceEntity;
	// Defaults keep a fresh entry's location and tags non-null, so the writers can call toString
	// and toJSON on them without a null check.
	private Location _location = new Location();
	private TagCollection _tags = new TagCollection(0);
	private DateTime _timestamp;
	// Null means no container, and toValueCollection then leaves out the key;
	// readGenericEntryFromJSON stores an empty string when the key is absent, so an entry read
	// from JSON emits containerID as "".
	private String _containerID = null;

	// Throws NullPointerException if no source entity has been set yet; getSourceType behaves the
	// same way.
	public String getSource()
	{
		return _sourceEntity.getName();
	}
	
	public void setSourceEntity(EntityReference value)
	{
		_sourceEntity = value;
	}
	
	public String getContainerID() {
		return _containerID;
	}
	
	public void setContainerID(String value) {
		_containerID = value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getID()
	{
		return _id;
	}
	
	public void setID(String value)
	{
		_id = value;
	}

	public BrilabexRelationshipTypes getSourceType()
	{
		return _sourceEntity.getType();
	}
	
	// Base entries report Unknown; subclasses override this to fill the "type" value in
	// toValueCollection.
	protected BrilabexRelationshipTypes getEntryType()
	{
		return BrilabexRelationshipTypes.Unknown;
	}
	
	public Location getLocation()
	{
		return _location;
	}
	
	public void setLocation(Location value)
	{
		_location = value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public TagCollection getTags()
	{
		return _tags;
	}
	
	public void setTags(TagCollection value)
	{
		_tags = value;
	}
	
	public DateTime getTimestamp()
	{
		return _timestamp;
	}
	
	public void setTimestamp(DateTime value)
	{
		_timestamp = value;
	}

	@BrilabexExtensionApiMethod(since = {7, 0, 1})
	public ValueCollection toValueCollection()
	{
		ValueCollection entryValues = new ValueCollection();

		entryValues.put("timestamp", new DatetimePrimitive(getTimestamp()));
		entryValues.put("id", new StringPrimitive(getID()));
		entryValues.put("tags", new TagCollectionPrimitive(getTags()));

		entryValues.put("type", new StringPrimitive(getEntryType().toString()));
		entryValues.put("location", new LocationPrimitive(getLocation()));

		entryValues.put("source", new StringPrimitive(getSource()));
		entryValues.put("sourceType", new StringPrimitive(getSourceType().name()));
		
		if(getContainerID() != null) {
			entryValues.put("containerID", new StringPrimitive(getContainerID()));
		}

		return entryValues;
	}
	
	public void assignValues(String source, String sourceType, Location location, DateTime timestamp, TagCollection tags) throws Exception
	{   
		// A null timestamp becomes the current time, so an entry filled through this method
		// carries a timestamp.
		if (timestamp == null)
		{
  			setTimestamp(DateTime.now());
		}
		else
		{
			setTimestamp(timestamp);
		}
		
		if (tags != null) setTags(tags);

		BrilabexRelationshipTypes actualSourceType = null;
		// valueOf throws on null, hence the guard; an unrecognized name throws
		// IllegalArgumentException, which is swallowed and leaves the type null.
		if (sourceType != null) {
			try {
				actualSourceType = BrilabexRelationshipTypes.valueOf(sourceType);
			} catch (Exception e) {}
		}
		// Example: source "Pump7" with type name "xyz", which is no constant, fails this test, so
		// the source is resolved through assignSource instead of being used as given.
		if (StringUtilities.isNonEmpty(source) && actualSourceType != null) {
			setSourceEntity(new EntityReference(source, actualSourceType));
		} else {
			assignSource(source);
		}		

		if (location != null) setLocation(location);
	}
	
	public void overwriteValues(String source, String sourceType, Location location, DateTime timestamp, TagCollection tags) throws Exception {
		if(timestamp != null) {
			setTimestamp(timestamp);
		}
		// A non-empty collection replaces the current tags, and an empty one resets them to a new
		// TagCollection.
		if(CollectionUtilities.isNonEmpty(tags)) {
			setTags(tags);
		} else if(CollectionUtilities.isEmpty(tags)) {
			setTags(new TagCollection());
		}

		BrilabexRelationshipTypes actualSourceType = null;
		if (sourceType != null) {
			try {
				actualSourceType = BrilabexRelationshipTypes.valueOf(sourceType);
			} catch (Exception e) {}
		}
		// Unlike assignValues, an empty source or an unresolvable type leaves the existing source
		// entity as it is and does no lookup.
		if (StringUtilities.isNonEmpty(source) && actualSourceType != null) {
			setSourceEntity(new EntityReference(source, actualSourceType));
		}

		if(location != null) {
			setLocation(location);
		}
	}
	
	// Resolves a source name to an entity, using the current security context's name when the
	// argument is null or empty, and returns the entity found or null.
	public RootEntity assignSource(String source) throws Exception
	{   
		String effectiveSource = source;
		if (StringUtilities.isNullOrEmpty(effectiveSource))
		{
			effectiveSource = ThreadLocalContext.getSecurityContext().getName();
		}
		RootEntity sourceEntity = ContributionUtilities.findSource(effectiveSource);
		if (sourceEntity != null)
		{
			setSourceEntity(new EntityReference(sourceEntity));
		} 
		else
		{
			// When nothing matches, the reference uses the caller's original argument, not the
			// context name, and the Unknown type.
			setSourceEntity(new EntityReference(source, BrilabexRelationshipTypes.Unknown));
		}
        return sourceEntity;
	}
	
	public void readGenericEntryFromJSON(JSONObject jsonObject) throws Exception
	{
		// getLong throws if "timestamp" is missing; the value is epoch milliseconds, which matches
		// getMillis in writeGenericEntryToJSON.
		setTimestamp(new DateTime(jsonObject.getLong("timestamp")));
		setContainerID(jsonObject.optString("containerID", ""));
		String source = jsonObject.optString("source", "");
		// A missing, empty or unrecognized sourceType falls back to Unknown.
		String sourceTypeName = jsonObject.optString("sourceType", BrilabexRelationshipTypes.Unknown.name());

		BrilabexRelationshipTypes sourceType = BrilabexRelationshipTypes.Unknown;
		if (StringUtilities.isNonEmpty(sourceTypeName))
		{
			try
			{
				sourceType = BrilabexRelationshipTypes.valueOf(sourceTypeName);
			}
			catch (Exception eParse)
			{
				sourceType = BrilabexRelationshipTypes.Unknown;
			}
		}

		setTags(TagCollection.fromJSON(jsonObject.optJSONArray("tags")));
		setSourceEntity(new EntityReference(source, sourceType));
		setLocation(Location.fromString(jsonObject.optString("location")));
	}

	// Writes the keys readGenericEntryFromJSON reads, plus "id", which that reader does not
	// restore.
	protected void writeGenericEntryToJSON(JSONObject jsonObject) throws Exception
	{
		jsonObject.put("timestamp", getTimestamp().getMillis());
		jsonObject.put("source", getSource());
		jsonObject.put("sourceType", getSourceType().name());
		jsonObject.put("id", getID());
		jsonObject.put("location", getLocation().toString());
		jsonObject.put("tags", getTags().toJSON());
		jsonObject.put("containerID", getContainerID());
	}

	protected void writeGenericEntryToXML(Element element)
	{
		// The timestamp is written as a formatted date string here, not as the epoch milliseconds
		// used in JSON.
		element.setAttribute("timestamp", DateUtilities.formatDateTime(getTimestamp()));
		element.setAttribute("source", getSource());
		element.setAttribute("sourceType", getSourceType().name());
		element.setAttribute("id", getID());
		element.setAttribute("location", getLocation().toString());
		element.setAttribute("containerID", getContainerID());
	}
	
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		writeGenericEntryToJSON(jsonObject);
		return jsonObject;
	}
}
