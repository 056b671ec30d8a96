package com.brilabex.entities;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * References a BrilaBex entity using its type and name.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EntityReference implements Comparable<EntityReference>
{
	/**
	 * Basic constructor. Creates an empty reference with an unknown type.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public EntityReference()
	{
		// This is the only state isEmpty reports as true: an empty name together with Unknown.
		_name = "";
		_type = BrilabexRelationshipTypes.Unknown;
	}

	/**
	 * Allows building an entity reference from an entity.
	 * 
	 * @param entity The entity whos reference we are querying.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public EntityReference(RootEntity entity)
	{
		_name = entity.getName();
		_type = entity.getEntityType();
	}

	/**
	 * Allows building an entity reference from raw elements.
	 * 
	 * @param name The name of the entity.
	 * @param type The type of the entity.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public EntityReference(String name, BrilabexRelationshipTypes type)
	{
		_name = name;
		_type = type;
	}

	/**
	 * Allows building an entity reference from raw elements.
	 * 
	 * @param name The name of the entity.
	 * @param code The code of the entity's type.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public EntityReference(String name, short code)
	{
		_name = name;

		try
		{
			// Any failure to map the code falls back to Unknown instead of propagating.
			_type = BrilabexRelationshipTypes.fromCode(code);
		}
		catch(Exception eType)
		{
			_type = BrilabexRelationshipTypes.Unknown;
		}
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
    public EntityReference(String name, String type)
    {
        _name = name;

        try
        {
            // valueOf throws for a null or unmatched name, and both cases fall back to Unknown.
            _type = BrilabexRelationshipTypes.valueOf(type);
        }
        catch(Exception eType)
        {
            _type = BrilabexRelationshipTypes.Unknown;
        }
    }

	/**
	 * Gets the type of the referenced entity.
	 * 
	 * @return The BrilabexRelationshipType of the referenced entity.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public BrilabexRelationshipTypes getType()
	{
		return _type;
	}

	protected void setType(BrilabexRelationshipTypes value)
	{
		_type = value;
	}

	/**
	 * Gets the name of the referenced entity.
	 * 
	 * @return The string denoting the name of the referenced entity.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getName()
	{
		return _name;
	}

	protected void setName(String value)
	{
		_name = value;
	}

	/**
	 * Builds a direct reference to the entity.
	 * 
	 * @return the entity condensed from the reference.
	 */
	public RootEntity getReferenceDirect()
	{
		// A multi-part name resolves to the container entity. For example, "Pump1:Temp" looks up
		// "Pump1" under the container type, and the sub-entity part is not used here.
		if(isMultiPartName())
		{
			String parts[] = _name.split(":");
			return BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(_type.getContainerType(), parts[0]);
		}

		return BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(_type, _name);
	}
	

	/**
	 * Builds a proxy reference to the entity.
	 * 
	 * @return the entity condensed from the reference.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public RootEntity getReference()
	{
		// Same resolution as getReferenceDirect, but it goes through the proxied lookup.
		if(isMultiPartName())
		{
			String parts[] = _name.split(":");
			return BrilaBexEntityManager.getInstance().getEntityByEntityType(_type.getContainerType(), parts[0]);
		}

		return BrilaBexEntityManager.getInstance().getEntityByEntityType(_type, _name);
	}

	/**
	 * Checks this against a list of allowable types.
	 * 
	 * @param types The list of allowable types.
	 * @throws Exception Throws when this is invalid.
	 */
	public void validateEntityReference(HashSet<BrilabexRelationshipTypes> types) throws Exception
	{
		// The cheap field checks run first, so the entity lookup at the end only happens for a
		// named reference whose type is known and allowed.
		if(StringUtilities.isNullOrEmpty(getName()))
		{
			throw new Exception("Invalid Entity Refeference (No Name Provided)");
		}

		if(getType() == null)
		{
			throw new Exception("Invalid Entity Type (No Type Provided)");
		}

		// Unknown is rejected even when the allowed set contains it.
		if(getType() == BrilabexRelationshipTypes.Unknown)
		{
			throw new Exception("Invalid Entity Type (Unknown Type Provided)");
		}

		if(types.contains(getType()) == false)
		{
			throw new Exception("Invalid Entity Type : " + this.toDisplayString());
		}

		// This lookup is direct, so validation does not go through the proxy.
		if(getReferenceDirect() == null)
		{
			throw new Exception("Invalid Entity Reference: " + this.toDisplayString());
		}
	}

	/**
	 * Gets the entity name from the reference. If this is a multi part reference, it is the part before the first
	 * colon.
	 * 
	 * @return A string containing the name of the entity.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getEntityName()
	{
		if(isMultiPartName())
		{
			String parts[] = _name.split(":");
			return parts[0];
		}

		return _name;
	}

	/**
	 * If this is a common entity reference, then this method will return the name of the sub entity.
	 * 
	 * @return A string containing the sub entity name.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getSubEntityName()
	{
		if(isMultiPartName())
		{
			String parts[] = _name.split(":");
			// Only the second segment is returned; for "A:B:C" this gives "B".
			return parts[1];
		}

		// Single-part names have no sub entity, so null is returned rather than an empty string.
		return null;
	}

	/**
	 * Gets the description from the entity identified by the reference.
	 * 
	 * @return A string containing the description of the entity.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getDescription()
	{
		// This uses the proxied lookup; a missing entity gives an empty string, never null.
		RootEntity e = getReference();
		if(e != null)
		{
			return e.getDescription();
		}

		return "";
	}

	// Names of the form entity:subEntity; group and user names are never split
	private boolean isMultiPartName()
	{
		// Group and user names may contain colons, so these types always treat the name as a
		// single part.
		if((BrilabexRelationshipTypes.Group.equals(_type)) || (BrilabexRelationshipTypes.User.equals(_type))) return false;

		// The colon must come after the first character, so ":X" counts as a single part.
		return (_name.indexOf((int) ':') > 0);
	}

	/**
	 * Finds an entity reference by name. No type searching is done.
	 * 
	 * @param name The name to find.
	 * @return An EntityReference representing the discovered entity.
	 * @throws Exception Throws when the entity name is invalid.
	 */
	protected static EntityReference findByName(String name) throws Exception
	{
		return findByName(name, BrilabexRelationshipTypes.Unknown);
	}

	/**
	 * Finds an entity reference by name. Type searching is done.
	 * 
	 * @param name The name to find.
	 * @param type The type to find
	 * @return An EntityReference representing the discovered entity.
	 * @throws Exception Throws when the entity name is invalid.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public static EntityReference findByName(String name, BrilabexRelationshipTypes type) throws Exception
	{
		RootEntity entity = null;
		// A null or Unknown type falls back to a lookup by name alone across all types.
		if(type != null && type != BrilabexRelationshipTypes.Unknown)
		{
			entity = BrilaBexEntityManager.getInstance().getEntityByEntityType(type, name);
		}
		else
		{
			entity = BrilaBexEntityManager.getInstance().getEntityByName(name);
		}

		// A missing entity always throws; this method never returns null.
		if(entity == null)
		{
			throw new Exception("Invalid Entity Name : " + name);
		}

		// The returned reference takes its name and type from the entity found, not from the
		// arguments.
		return new EntityReference(entity);
	}

	/**
	 * Finds an entity reference by name. No type searching is done.
	 * 
	 * @param name The name to find.
	 * @return An EntityReference representing the discovered entity.
	 * @throws Exception Throws when the entity name is invalid.
	 */
	public static EntityReference findByNameDirect(String name) throws Exception
	{
		return findByNameDirect(name, BrilabexRelationshipTypes.Unknown);
	}

	/**
	 * Finds an entity reference by name. Type searching is done.
	 * 
	 * @param name The name to find.
	 * @param type The type to find
	 * @return An EntityReference representing the discovered entity.
	 * @throws Exception Throws when the entity name is invalid.
	 */
	public static EntityReference findByNameDirect(String name, BrilabexRelationshipTypes type) throws Exception
	{
		RootEntity entity = null;
		if(type != null && type != BrilabexRelationshipTypes.Unknown)
		{
			entity = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(type, name);
		}
		else
		{
			entity = BrilaBexEntityManager.getInstance().getEntityByNameDirect(name);
		}

		if(entity == null)
		{
			throw new Exception("Invalid Entity Name : " + name);
		}

		return new EntityReference(entity);
	}

	/**
	 * Compares this to another entity reference.
	 * 
	 * @param other The other reference to use for the compare operation.
	 * @return True if the two entity references are the same.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public boolean matches(EntityReference other)
	{
		// A reference with a null name or type never matches anything.
		if(other == null) return false;
		if(other.getName() == null) return false;
		if(other.getType() == null) return false;

		// Names compare exactly and case-sensitively, and types compare by identity.
		return (other.getType() == getType() && other.getName().equals(getName()));
	}

	/**
	 * Builds a ValueCollection from this reference.
	 * 
	 * @return The ValueCollection representation of this entity reference.
	 */
	public ValueCollection toValueCollection()
	{
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(getName()));
		values.put("type", new StringPrimitive(getType().name()));
		
		return values;
	}

	/**
	 * Builds a string from this entity reference.
	 * 
	 * @return The string representation of this entity reference.
	 */
	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String toString()
	{
		// Produces "name:Type", which fromString reads back.
		return getName() + ":" + getType().name();
	}
	
    public static EntityReference fromString(String reference) {
        if (StringUtils.isEmpty(reference)) {
            throw new IllegalArgumentException("Reference cannot be null or empty");
        } 
        
        // The split happens at the last colon, so multi-part names survive. For example,
        // "Pump1:Temp:Thing" gives the name "Pump1:Temp" and the type "Thing".
        int lastIndexOfColonDelim = reference.lastIndexOf(":");
        String entityName = StringUtils.substring(reference, 0, lastIndexOfColonDelim);
        String type = StringUtils.substring(reference, lastIndexOfColonDelim + 1);
        
        // The type must equal a constant name exactly, or valueOf throws IllegalArgumentException.
        return new EntityReference(entityName, BrilabexRelationshipTypes.valueOf(type));
    }

	/**
	 * Builds an entity reference from an XML element.
	 * 
	 * @param element The element to read the reference from.
	 * @return The constructed entity reference.
	 * @throws Exception Throws if this reference is invalid.
	 */
	public static EntityReference fromXML(Element element) throws Exception
	{
		// A DOM getAttribute call returns an empty string for a missing attribute, so the empty
		// check covers both absent and blank.
		String name = element.getAttribute("name");
		if(StringUtilities.isNullOrEmpty(name))
		{
			// principalName is accepted as an alternative name attribute.
			name = element.getAttribute("principalName");
			if(StringUtilities.isNullOrEmpty(name))
			{
				throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}

		// A missing type attribute reads as an empty string, and valueOf then throws.
		BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(element.getAttribute("type"));

		return new EntityReference(name, type);
	}

    /**
     * Builds an entity reference from XML may require a type to be defined
     * 
     * <pre>
     * &lt;v name="PrincipalReference1" type="ServiceDefinition" /&gt;
     * </pre>
     * 
     * Contains a v tag, name, and optionally type is specified
     * 
     * @param element The element to read the reference from.
     * @param defaultType The default BrilabexRelationship type to be used if type is not specified in the element
     * @return An EntityReference
     * @throws Exception Throws if this reference is invalid.
     */
    public static EntityReference fromXMLWithDefault(Element element, BrilabexRelationshipTypes defaultType) throws Exception
    {
        String name = element.getAttribute("name");
        if(StringUtilities.isNullOrEmpty(name))
        {
            name = element.getAttribute("principalName");
            if(StringUtilities.isNullOrEmpty(name))
            {
                throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }

        BrilabexRelationshipTypes type = defaultType;
        // The default applies only when the attribute is absent; a present but empty type still
        // reaches valueOf and throws.
        if (element.hasAttribute("type"))
        {
        	type = BrilabexRelationshipTypes.valueOf(element.getAttribute("type"));
        }
        
        return new EntityReference(name, type);
    }
    
	/**
	 * Creates an xml element representing this entity reference.
	 * 
	 * @param doc The document to use for writing.
	 * @param name The name of the tag to build.
	 * @return The constructed element.
	 */
	public Element toXML(Document doc, String name)
	{
		return this.toXML(doc, name, true);
	}

	/**
	 * Creates an xml element representing this entity reference.
	 * 
	 * @param doc The document to use for writing.
	 * @param name The name of the tag to build.
	 * @param renderType When true, renders the type within the reference.
	 * @return The constructed element.
	 */
	public Element toXML(Document doc, String name, boolean renderType)
	{
		Element value = doc.createElement(name);
		value.setAttribute("name", getName());
		if(renderType)
		{
			// Omitting the type makes the element unreadable by fromXML, which always requires
			// one; fromXMLWithDefault can supply it.
			value.setAttribute("type", getType().name());
		}
		return value;
	}

	/**
	 * Determines if the referenced entity is visible.
	 * 
	 * @return False if the entity cannot be found, otherwise the entity's visibility.
	 */
	public boolean isVisible()
	{
		RootEntity entity = this.getReferenceDirect();
		if(entity == null)
		{
			return false;
		}

		return entity.isVisible();
	}

	/**
	 * Builds an entity reference from a JSON object with an optional type
	 * 
	 * <pre>
	 * {@code
	 * "v": { 
	 * 			"name": "PrincipalReference1", 
	 * 			"type": "ServiceDefinition"
	 * } 
	 * </pre>
	 * 
	 * Contains a v tag, name, and optionally type is specified
	 * 
	 * @param jsonObject The JSON object to read the reference from.
	 * @param defaultType The type to use if the JSON object has no type
	 * @return An EntityReference
	 * @throws Exception Throws if this reference is invalid.
	 */
	public static EntityReference fromJSONWithDefault(JSONObject jsonObject, BrilabexRelationshipTypes defaultType)
			throws Exception
	{
		// optString gives an empty string for a missing key, which sends the lookup on to
		// principalName.
		String name = jsonObject.optString("name");
		if(StringUtilities.isNullOrEmpty(name))
		{
			name = jsonObject.optString("principalName");
			if(StringUtilities.isNullOrEmpty(name))
			{
				throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}

		BrilabexRelationshipTypes type = defaultType;
		if(jsonObject.has("type"))
		{
			type = BrilabexRelationshipTypes.valueOf(jsonObject.getString("type"));
		}

		return new EntityReference(name, type);
	}

	/**
	 * Builds an entity reference from a JSON object
	 * 
	 * <pre>
	 * {@code
	 * "v": { 
	 * 			"name": "PrincipalReference1", 
	 * 			"type": "ServiceDefinition"
	 * } 
	 * </pre>
	 * 
	 * Contains a v tag, name and type
	 * 
	 * @param jsonObject The JSON object to read the reference from.
	 * @return An EntityReference
	 * @throws Exception Throws if this reference is invalid.
	 */
	public static EntityReference fromJSON(JSONObject jsonObject) throws Exception
	{
		// getString throws if "name" is absent, so this variant has no principalName fallback.
		String name = jsonObject.getString("name");
		if(StringUtilities.isNullOrEmpty(name))
		{
			throw new InvalidRequestException("Name must be provided", StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(jsonObject.getString("type"));

		return new EntityReference(name, type);
	}

	public JSONObject toJSON() throws Exception
	{
		JSONObject reference = JSONUtilities.createJSON();
		reference.put("name", getName());
		reference.put("type", getType().name());

		return reference;
	}

	private String toDisplayString()
	{
		return getType().name() + "/" + getName();
	}

	@Override
	public boolean equals(Object event)
	{
		if(!(event instanceof EntityReference))
		{
			return false;
		}
		
		EntityReference that = (EntityReference)event;
		// Type and name together define equality, matching hashCode and compareTo.
		return _type.equals(that._type) && StringUtils.equals(_name, that._name);
	}

	@Override
	public int hashCode()
	{
		// The type hash is bit-reversed before the XOR so that it mixes with the name hash. Enum
		// hash codes are identity-based and change between runs, so this value must not be
		// persisted.
		return _name.hashCode() ^ Integer.reverse(_type.hashCode());
	}

	@Override
	@BrilabexExtensionApiMethod(since = {7, 4})
	public int compareTo(EntityReference that)
	{
		// Ordering is by type in enum declaration order first, then by name.
		if ((_type != null) && !_type.equals(that._type))
				return _type.compareTo(that._type);
				
		if ((_name != null) && !_name.equals(that._name))
					return _name.compareTo(that._name);
		return 0;
	}
	
	public boolean isEmpty()
	{
		return "".equals(_name) && _type == BrilabexRelationshipTypes.Unknown;  
	}

	private BrilabexRelationshipTypes _type;
	private String _name;
}
