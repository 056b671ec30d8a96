/*
 * Represents a model entity row held as a value map. The constructor copies name, type,
 * description, modification date and tags out of the map once; getAspects rereads the live map,
 * and get loads the full entity by type and ID.
 */
package com.brilabex.persistence.common.sql;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.persistence.search.ModelElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.StringPrimitive;

import org.joda.time.DateTime;

public class SqlModelElement extends ModelElement{
	
	private String _id;
	private String _name;
	private RelationshipTypes.BrilabexRelationshipTypes _type;
	private String _description;
	private DateTime _lastmodified;
	private TagCollection _tagCollection;
	private ValueCollection _map;


	public SqlModelElement(ValueCollection map, String id){
		_map = map;
		_id = id;
		_name = map.getStringValue("name");
		// The type value must be an Integer code, narrowed to short for the lookup; a missing or
		// differently typed value throws.
		_type = RelationshipTypes.BrilabexRelationshipTypes.fromCode(((Integer)map.getValue("type")).shortValue());
		_description = (String)map.getValue("description");
		_lastmodified = (DateTime)map.getValue("lastModifiedDate");
		String sTags = map.getStringValue("tags");
		// Starting empty means a blank tag string or unparsable JSON both leave an empty
		// collection instead of null.
		_tagCollection = new TagCollection();
		if(StringUtilities.isNonEmpty(sTags)){
			try{
				_tagCollection = TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags));
			}catch(Exception e){}
		}	
	}

	@Override
	public TagCollection getTags() {
		return _tagCollection;
	}

	@Override
	public AspectCollection getAspects(BaseTypes baseType) throws Exception {
		AspectCollection aspects = new AspectCollection();
		Iterable<String> propNames = _map.keySet();
		for(String propName : propNames) {
			// Only keys prefixed with aspect count; the second segment of the qualified name is
			// the aspect name.
			if(propName.startsWith("aspect")) {
				String aspect = Aspects.splitQualifiedName(propName)[1];
				Object oValue = _map.getValue(propName);
				// Type-specific aspects convert to the caller's base type and a failure there
				// propagates; other aspects use their own declared type, and a failure just drops
				// that aspect.
				if(Aspects.isTypeSpecific(aspect)) {
					aspects.put(aspect, BaseTypes.ConvertToPrimitive(oValue, baseType));
				} else {
					try {
						aspects.put(aspect, BaseTypes.ConvertToPrimitive(oValue, Aspects.getAspectType(aspect)));
					} catch (Exception e) {
						// If we get an exception, we (most likely) have an invalid aspect moving on.
					}
				}
			}

		}

		
		return aspects;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public DateTime getLastModifiedDate() {
		return _lastmodified;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getType() {
		return _type;
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public RootEntity get(){
		RootEntity entity = null;
		try{
			IRootEntityModelProvider<?> factory = PlatformSubsystem.getModelProvider().getRootEntityModelProvider(this.getType());
			entity = (RootEntity)factory.fromStorage(this.getID());
		}catch(Exception e){}
		return entity;
	}
	

	/**
	 * Writes into the shared map, so an aspect-prefixed key shows up in later getAspects calls,
	 * while name, type and the other constructor-read fields keep their values.
	 */
	public void addProperty(String key, String value){
		if(key != null && value != null){
			_map.put(key, new StringPrimitive(value));
		}
	}





}
