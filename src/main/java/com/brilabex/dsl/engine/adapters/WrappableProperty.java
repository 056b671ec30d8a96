/*
 * Carries a value together with the parent object and the name or index it sits under, so wrappers
 * can register change links and report updates to that parent. notifyOnUpdate sends the stored
 * value to the owner using whichever key the constructor set.
 */
package com.brilabex.dsl.engine.adapters;

/**
 * Used to wrap properties of a parent object
 */
public class WrappableProperty
{

	private Object propInstance;
	private String propName;
	/**
	 * A value of -1 marks the property as addressed by name; only the index constructor sets
	 * anything else.
	 */
	private int propIndex = -1;
	/**
	 * Stays null when built with the one-argument constructor, and then notifyOnUpdate does
	 * nothing.
	 */
	private ChangeStateListener owner;
	
	public WrappableProperty(Object propInstance)
	{
		this.propInstance = propInstance;
	}

	public WrappableProperty(ChangeStateListener owner, Object propInstance, String propName)
	{
		this.propInstance = propInstance;
		this.propName = propName;
		this.owner = owner;
	}
	
	public WrappableProperty(ChangeStateListener owner, Object propInstance, int propIndex)
	{
		this.propInstance = propInstance;
		this.propIndex = propIndex;
		this.owner = owner;
	}

	public Object getPropInstance()
	{
		return propInstance;
	}

	public ChangeStateListener getOwner()
	{
		return owner;
	}

	public String getPropName()
	{
		return propName;
	}
	
	/**
	 * Uses the name overload when no index was given and the index overload otherwise, always with
	 * a null start.
	 */
	public void notifyOnUpdate()
	{
		if(owner != null)
		{
			if(propIndex == -1)
				owner.notifyOnChange(propName, null, propInstance);
			else
				owner.notifyOnChange(propIndex, null, propInstance);
		}
	}
}
