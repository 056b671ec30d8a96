/*
 * Collects named values into a ValueCollection, checked against a FieldDefinitionCollection that
 * the builder shares with its caller; build returns the collection as filled so far.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

public class ValueCollectionBuilder 
{
	FieldDefinitionCollection _fdc;
	ValueCollection _vc = new ValueCollection();
	
	public ValueCollectionBuilder(FieldDefinitionCollection fdc)
	{
		_fdc = fdc;
	}
	
	/**
	 * The property must already be defined in the field definitions, else this throws; a name
	 * added twice also throws.
	 */
	public void add(String propertyName,Object value) throws Exception
	{
		FieldDefinition fd = _fdc.get(propertyName);
		if(fd == null)
			throw new Exception("property name " + propertyName + " not found.");
		
		if(_vc.containsKey(propertyName))
		{
			throw new Exception("Duplicate property name: " + propertyName);
		}
		
		_vc.SetValue(_fdc.get(propertyName), value);
	}
	
	/**
	 * Unknown names get a new field definition built from the value's base type, which also
	 * changes the FieldDefinitionCollection passed in.
	 */
	public void add(String propertyName,IPrimitiveType value) throws Exception
	{
		
		if(_vc.containsKey(propertyName))
		{
			throw new Exception("Duplicate property name: " + propertyName + ".");
		}
		
		if(!_fdc.containsKey(propertyName))
			_fdc.addFieldDefinition(new FieldDefinition(propertyName,value.getBaseType()));
		
		_vc.setValue(propertyName,value);
	}
	
	public boolean hasProperty(String propertyName)
	{
		return _fdc.containsKey(propertyName);
	}
	
	public ValueCollection build()
	{
		return _vc;
	}
}
