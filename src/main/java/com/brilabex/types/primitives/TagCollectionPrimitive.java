/*
 * Wraps a TagCollection as an IPrimitiveType. A single string form, produced by
 * TagCollection.toString and read by TagCollection.fromString, backs the serialized value, the XML
 * text node and the stream. JSON goes either through toJSON or through the array that
 * writeToGenerator builds by hand. The constructor and setValue keep the given collection by
 * reference, so later changes to it show through; clone makes a separate copy with
 * TagCollection.clone.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TagCollectionPrimitive implements IPrimitiveType<TagCollectionPrimitive, TagCollection>, Cloneable
{
	private TagCollection _tagCollection = new TagCollection();

	public TagCollectionPrimitive()
	{
	}

	public TagCollectionPrimitive(TagCollection tagCollection)
	{
		_tagCollection = tagCollection;
	}

	public TagCollection getValue()
	{
		return _tagCollection;
	}

	public BaseTypes getBaseType()
	{
		return BaseTypes.TAGS;
	}

	public void setValue(TagCollection value)
	{
		_tagCollection = value;
	}

	public Object getSerializedValue()
	{
		return getStringValue();
	}

	public Object getJSONSerializedValue()
	{
		try
		{
			return _tagCollection.toJSON();
		}
		catch (Exception eJSONConversion)
		{
			// A failing toJSON does not propagate; the caller gets JSONUtilities.createJSON()
			// instead.
			return JSONUtilities.createJSON();
		}
	}

	public void writeToGenerator(JsonGenerator generator) throws Exception
	{
		// Writes an array with one object per tag, each holding the vocabulary and vocabularyTerm
		// fields, and an empty collection writes []. This path does not go through toJSON.
		generator.writeStartArray();
		for (TagLink tag : this.getValue())
		{
			generator.writeStartObject();
			generator.writeFieldName("vocabulary");
			generator.writeString(tag.getVocabulary());
			generator.writeFieldName("vocabularyTerm");
			generator.writeString(tag.getVocabularyTerm());
			generator.writeEndObject();
		}
		generator.writeEndArray();
	}

	public int compareTo(Object value)
	{
		// The argument must be a raw TagCollection; the order is whatever TagCollection.compareTo
		// defines.
		return getValue().compareTo((TagCollection)value);
	}

	public int compare(TagCollectionPrimitive v1, TagCollectionPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	public static TagCollectionPrimitive convertFromObject(Object data) throws Exception
	{
	    if (data instanceof TagCollection)
	    {
	        return new TagCollectionPrimitive((TagCollection)data);
	    }
	    else if (data instanceof String)
	    {
            // Strings must be in the form that TagCollection.toString writes, which is the same
            // form the XML and the stream carry.
            return new TagCollectionPrimitive(TagCollection.fromString((String)data));
	    }
	    else if (data instanceof JSONArray)
	    {
	        // A JSONArray is decoded by TagCollection.fromJSON, while a JSONObject or any other
	        // unlisted type falls to the conversion exception.
	        TagCollection tagCollection = TagCollection.fromJSON((JSONArray)data);
	        return new TagCollectionPrimitive(tagCollection);
	    }
	    else if (data instanceof Document)
        {
            return TagCollectionPrimitive.convertFromXML(((Document)data).getDocumentElement());
        }
	    else
	    {
	        BaseTypes.generateConversionException(data, BaseTypes.TAGS);
	    }
	    // Reached only if generateConversionException returns instead of throwing.
	    return null;
	}

	public TagCollectionPrimitive clone()
	{
		return new TagCollectionPrimitive(getValue().clone());
	}

	public static TagCollectionPrimitive convertFromXML(Element content) throws Exception
	{
		return new TagCollectionPrimitive(TagCollection.fromString(XMLUtilities.getNodeValue(content)));
	}

	public String getStringValue()
	{
		return _tagCollection.toString();
	}

	public Node convertToXML(Element parent)
	{
		Document doc = parent.getOwnerDocument();
		return doc.createTextNode(this.getStringValue());
	}

	public static TagCollectionPrimitive readFromStream(EnhancedDataInputStream dis) throws Exception
	{
		// Reads the UTF-8 string that writeToStream writes and parses it with fromString.
		return new TagCollectionPrimitive(TagCollection.fromString(dis.readUTF8()));
	}

	public void writeToStream(EnhancedDataOutputStream dos) throws Exception
	{
		dos.writeUTF8(this.getStringValue());
	}

}
