package com.brilabex.entities;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Descriptor for an entity. This is fully ValueCollection serializable.
 */
public final class EntityDescriptor
{
	/**
	 * Payload constructor.
	 * 
	 * @param r The entity reference.
	 */
	public EntityDescriptor(EntityReference r)
	{
		// Resolves the entity without a proxy; if nothing matches, null reaches the RootEntity
		// constructor and e.getID() throws NullPointerException.
		this(r.getReferenceDirect());
	}

	/**
	 * Basic constructor.
	 * 
	 * @param e The root entity.
	 */
	public EntityDescriptor(RootEntity e)
	{
		_id = e.getID();
		_name = e.getName();
		_description = e.getDescription();
		_type = e.getEntityType();

		// The parent is the collection type of the entity manager for this entity's type, so
		// parentType and parentName end up holding the same text.
		_parentType = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(_type).getCollectionType();
		_parentName = _parentType.name();
	}

    /**
     * Basic constructor.
     * 
     * @param id The id of the entity.
     * @param name The name of the entity.
     * @param description The description of the entity
     * @param type The type of the entity.
     * @param parentName The parent entity's name, if any.
     * @param parentType The parent entity's type, if any.
     */
    public EntityDescriptor(String id, String name, String description, BrilabexRelationshipTypes type, String parentName, BrilabexRelationshipTypes parentType)
    {
        // Values are kept exactly as given; parentName and parentType may be null.
        _id = id;
        _name = name;
        _description = description;
        _type = type;
        _parentType = parentType;
        _parentName = parentName;
    }

	/**
	 * Gets the unique ID of the descriptor.
	 * 
	 * @return A string containing the id.
	 */
	public String getID()
	{
		return _id;
	}

	/**
	 * Gets the name of the descriptor's associated entity.
	 * 
	 * @return A string containing the name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the description of the descriptor's associated entity.
	 * 
	 * @return A string containing the description.
	 */
	private String getDescription()
	{
		return _description;
	}

	/**
	 * Gets the type of the descriptor's associated entity.
	 * 
	 * @return A BrilabexRelationship type.
	 */
	public BrilabexRelationshipTypes getType()
	{
		return _type;
	}
	
	private String getParentName()
	{
	    return _parentName;
	}
	
	private BrilabexRelationshipTypes getParentType()
	{
	    return _parentType;
	}

	/**
	 * Gets a value collection representation of this meta data.
	 * 
	 * @return A ValueCollection containing the descriptor information.
	 */
	public ValueCollection toValueCollection()
	{
		ValueCollection val = new ValueCollection();
		BrilabexRelationshipTypes thisType = getType();

		// type, id and name are always written; a null id or name goes into the collection as
		// given.
		val.put("type", new StringPrimitive(thisType.name()));
		val.put("id", new StringPrimitive(getID()));
		val.put("name", new StringPrimitive(getName()));

		// The description is left out entirely when it is null.
		if(getDescription() != null)
		{
			val.put("description", new StringPrimitive(getDescription()));
		}

		// For entity types both parent keys come from the type's container type, and the stored
		// parent fields are not used.
		if(thisType.isEntity())
		{
			val.put("parentName", new StringPrimitive(thisType.getContainerType().name()));
			val.put("parentType", new StringPrimitive(thisType.getContainerType().name()));
		}
		else
		{
		    // For other types each parent key is written only when its field is non-null.
		    if(getParentType() != null)
		    {
		        val.put("parentType", new StringPrimitive(getParentType().name()));
		    }
		    
		    if(getParentName() != null)
		    {
		        val.put("parentName", new StringPrimitive(getParentName()));
		    }
		}

		return val;
	}

	private String _name;
	private String _id;
	private String _description;

	private BrilabexRelationshipTypes _type;
	
	private String _parentName;
	private BrilabexRelationshipTypes _parentType;
}
