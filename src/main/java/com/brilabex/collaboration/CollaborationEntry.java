/*
 * Models a rated collaboration entry, with content, title, parent and entry identifiers and a
 * rating summary, on top of BasicEntry. It converts the entry to a ValueCollection, XML attributes
 * or JSON, and reads it back from JSON. Each converter lets the base class handle the generic
 * fields first and then adds the six entry fields under the same keys. addRating is the only
 * method here that writes to the persistence provider; the setters change only the object.
 */
package com.brilabex.collaboration;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.persistence.provider.IEntityDocumentModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("serial")
public class CollaborationEntry extends BasicEntry
{
	private String _content = "";
	private String _title = "";
	private String _parentID = "";
	private String _entryID = "";
	/**
	 * This is the running mean of all ratings and is paired with _ratingCount; the two must change
	 * together or addRating computes a wrong average.
	 */
	private double _ratingAverage = 0.0;
	private int _ratingCount = 0;
	
	// Public Properties
	public String getContent()
		{ return _content; }
	public void setContent(String value)
		{ _content = value; }
	
	public String getParentID()
		{ return _parentID; }
	public void setParentID(String value)
		{ _parentID = value; }
	
	public String getEntryID()
		{ return _entryID; }
	public void setEntryID(String value)
		{ _entryID = value; }
	
	public String getTitle()
		{ return _title; }
	public void setTitle(String value)
		{ _title = value; }
	
	public Double getRatingAverage()
		{ return _ratingAverage; }
	public void setRatingAverage(Double value)
		{ _ratingAverage = value; }
		
	public Integer getRatingCount()
		{ return _ratingCount; }
	public void setRatingCount(Integer value)
		{ _ratingCount = value; }

	@Override
	public ValueCollection toValueCollection() 
	{
		// The base class supplies the generic entry values, and this method only appends the six
		// entry fields.
		ValueCollection entryValues = super.toValueCollection();
		entryValues.put("content", new StringPrimitive(this.getContent()));
		entryValues.put("entryId", new StringPrimitive(this.getEntryID()));
		entryValues.put("parentId", new StringPrimitive(this.getParentID()));
		entryValues.put("title", new StringPrimitive(this.getTitle()));
		entryValues.put("ratingAverage", new NumberPrimitive(this.getRatingAverage()));
		entryValues.put("ratingCount", new IntegerPrimitive(this.getRatingCount()));
		return entryValues;		
	}

	public void addRating(Double rating) throws Exception 
	{
		// calculate new average
		this._ratingAverage = ((this._ratingAverage * this.getRatingCount()) + rating) / (this.getRatingCount() + 1);
		this._ratingCount++;
		
		// The fields are updated before these writes, so if a provider call throws, the object
		// already holds the new values while the store may not.
		IEntityDocumentModelProvider provider = PlatformSubsystem.getModelProvider().getEntityModelProvider();
		provider.setProperty(this.getID(), "ratingAverage", this._ratingAverage);
		provider.setProperty(this.getID(), "ratingCount", this._ratingCount);
	}	
	
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntryType() 
		{ return RelationshipTypes.BrilabexRelationshipTypes.CollaborationEntry; }
	
	public void writeCollaborationEntryToXML(Element element)
	{
		this.writeGenericEntryToXML(element);
		element.setAttribute("content", this.getContent());
		element.setAttribute("parentId", this.getParentID());
		element.setAttribute("entryId", this.getEntryID());
		element.setAttribute("title", this.getTitle());
		// Numbers are stored as attribute strings, for example 3.0 and 3.
		element.setAttribute("ratingAverage", Double.toString(this.getRatingAverage()));
		element.setAttribute("ratingCount", Integer.toString(this.getRatingCount()));
	}	
	
	public void writeCollaborationEntryToJSON(JSONObject jsonObj) throws Exception
	{
		this.writeGenericEntryToJSON(jsonObj);
		jsonObj.put("content", this.getContent());
		jsonObj.put("entryId", this.getEntryID());
		jsonObj.put("parentId", this.getParentID());
		jsonObj.put("title", this.getTitle());
		jsonObj.put("ratingAverage", this.getRatingAverage());
		jsonObj.put("ratingCount", this.getRatingCount());
	}				
	
	public void readCollaborationEntryFromJSON(JSONObject jsonObj) throws Exception
	{
		this.readGenericEntryFromJSON(jsonObj);
		// getString throws when the key is missing, so content and title are required while every
		// other field falls back to a default.
		this.setContent(jsonObj.getString("content"));
		
		// gruesome way of discovering parent ID
		String parentID = jsonObj.optString("parentId");
		if (parentID == null || parentID.isEmpty())
			parentID = jsonObj.optString("parentWikiPageId");
		if (parentID == null || parentID.isEmpty())
			parentID = jsonObj.optString("parentID");
		this.setParentID(parentID);
		
		this.setEntryID(jsonObj.optString("entryId", ""));
		this.setTitle(jsonObj.getString("title"));
		this.setRatingAverage(jsonObj.optDouble("ratingAverage", 0.0));
		this.setRatingCount(jsonObj.optInt("ratingCount", 0));
	}
	
	public Element toXML(Document document, String elementName)
	{
		// The element is created in the given document but not appended, so the caller must attach
		// it.
		Element entryElement = document.createElement(elementName);
		this.writeCollaborationEntryToXML(entryElement);
		return entryElement;
	}	

	public static CollaborationEntry fromJSON(JSONObject jsonObj) throws Exception
	{
		CollaborationEntry collEntry = new CollaborationEntry();
		collEntry.readCollaborationEntryFromJSON(jsonObj);
		return collEntry;
	}
	
	@Override
	public JSONObject toJSON() throws Exception 
	{
		JSONObject jsonObj = JSONUtilities.createJSON();
		this.writeCollaborationEntryToJSON(jsonObj);
		return jsonObj;
	}	
}
