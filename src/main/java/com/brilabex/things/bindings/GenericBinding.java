package com.brilabex.things.bindings;

import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * <p><b>PUBLIC API in 6.6</b></p>
 * <p>Extended by classes that bind Thing elements.</p>
 * 
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class GenericBinding implements IDiffableObject
{
	// Both names start as "" rather than null. The setters below store any value as given,
	// including null.
	private String _sourceName = "";
	private String _name = "";
	
	/**
	 * <p><b>PUBLIC API in 6.6</b></p>
	 * <p>Sets the name of the source property.</p>
	 * 
	 * @param property Source property name.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setSourceName(String property)
	{
	    _sourceName = property;
	}
	
	/**
	 * <p><b>PUBLIC API in 6.6</b></p>
	 * <p>Returns the name of the source property.</p>
	 * 
	 * @return Source name
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getSourceName()
	{
	    return _sourceName;
	}
	
	/**
	 * <p><b>PUBLIC API in 6.6</b></p>
	 * <p>Sets the name of the binding.</p>
	 * 
	 * @param property Binding name.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setName(String property)
	{
	    _name = property;
	}
	
	/**
	 * <p><b>PUBLIC API in 6.6</b></p>
	 * <p>Returns the name of the binding.</p>
	 * 
	 * @return Binding name
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getName()
	{
	    return _name;
	}
	
	/**
	 * <p>Converts the binding to a ValueCollection.</p>
	 * 
	 * @return ValueCollection with the name and source name
	 */
	public ValueCollection toValueCollection() 
	{
		// Keys "name" and "sourceName"; subclasses add their own keys to this map.
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(getName()));
		values.put("sourceName", new StringPrimitive(getSourceName()));
		return values;
	}
	
	/**
	 * <p>Compares the binding.</p>
	 * 
	 * @param other object being compared
	 * @return DifferenceCollection
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// A null or non-GenericBinding argument gives an empty collection. Both checks report the
		// difference under this binding's name.
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof GenericBinding)
		{
			GenericBinding otherBinding = (GenericBinding)other;
			difference.checkStringDifference(getName(), otherBinding.getName(), "name", getName(), this.getClass().getSimpleName(), true);
			difference.checkStringDifference(getSourceName(), otherBinding.getSourceName(), "sourceName", getName(), this.getClass().getSimpleName(), true);
		}
		return difference;
	}
}
