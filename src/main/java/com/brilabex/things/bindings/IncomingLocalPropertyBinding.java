package com.brilabex.things.bindings;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.things.Thing;
import com.brilabex.types.primitives.structs.VTQ;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Forwards data from a local Thing to the subscribed BindingSubscriber EntityReference.</p>
 * 
 */
public class IncomingLocalPropertyBinding implements IBindingTarget
{
	/**
	 * Both names start as ""; bindingSubscriber starts null and must be set before use.
	 */
	private String _incomingPropertyName = ""; // Name of the property on the incoming Thing
	private String _propertyName = ""; // Name of the bound property on this Thing
	private EntityReference bindingSubscriber; // Reference to the incoming Thing
	
    public EntityReference getBindingSubscriber()
    {
        return bindingSubscriber;
    }

    public void setBindingSubscriber(EntityReference bindingSubscriber)
    {
        this.bindingSubscriber = bindingSubscriber;
    }

	public String getIncomingPropertyName()
	{
		return _incomingPropertyName;
	}

	public void setIncomingPropertyName(String incomingPropertyName)
	{
		_incomingPropertyName = incomingPropertyName;
	}

	/**
	 * Needs bindingSubscriber to be set first.
	 */
	public String getIncomingThingName()
	{
		return bindingSubscriber.getName();
	}
	
	/**
	 * <p>Name of the bound property on this Thing.</p>
	 * 
	 * @return String
	 */
	@Override
	public String getPropertyName()
	{
		return _propertyName;
	}

	public void setPropertyName(String propertyName)
	{
		_propertyName = propertyName;
	}
	 
	/**
	 * <p>Tests whether both bindings have the same property names and subscriber.</p>
	 * 
	 * @return boolean
	 */
	@Override
	public boolean equals(Object event)
	{
		// Equal only when both property names and the subscriber match.
		if(!(event instanceof IncomingLocalPropertyBinding))
		{
			return false;
		}
	     
		IncomingLocalPropertyBinding that = (IncomingLocalPropertyBinding)event;
		return StringUtils.equals(this._incomingPropertyName, that._incomingPropertyName) 
			&& StringUtils.equals(this._propertyName, that._propertyName)
			&& this.bindingSubscriber.equals(that.bindingSubscriber);
	}
	
	/**
	 * Built only from fields that equals also compares, so equal bindings hash alike.
	 */
	@Override
	public int hashCode()
	{
		return _incomingPropertyName.hashCode()^Integer.reverse(_incomingPropertyName.hashCode())^bindingSubscriber.hashCode();
	}

	/**
	 * Looks up the target Thing by name on every write, so each write finds it by its current
	 * name. The value goes to the incoming property.
	 */
	@Override
	public void write(VTQ value) throws Exception
	{
		Thing targetThing = ThingUtilities.findThingDirect(getIncomingThingName());
		targetThing.internalSetPropertyVTQ(getIncomingPropertyName(), value, true);
		
	}
}
