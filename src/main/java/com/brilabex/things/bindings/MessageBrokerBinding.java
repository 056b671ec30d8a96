/*
 * Sends bound property values to a message broker. Each write optionally passes the value through
 * a transform function, then hands the result to the broker singleton, which serializes it with a
 * JSON serializer under this binding's broker configuration. The property name defaults to the
 * messageBroker key, and it alone decides equality and hash code, so two bindings with different
 * broker configurations but the same property name are equal.
 */
package com.brilabex.things.bindings;

import com.brilabex.analytics.ccc.io.serialization.Serializer;
import com.brilabex.analytics.ccc.io.serialization.impl.JsonSerializer;
import com.brilabex.system.subsystems.derivedproperties.BrokerConfiguration;
import com.brilabex.system.subsystems.derivedproperties.RabbitMQBrokerSingleton;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.function.Function;

public class MessageBrokerBinding implements IBindingTarget
{
	public static final String MESSAGE_BROKER_KEY = "messageBroker";
    private String _propertyName = "";
	private final BrokerConfiguration brokerConfiguration;
	/**
	 * Each binding owns its own JSON serializer instance, passed along with every message.
	 */
	private final Serializer serializer = new JsonSerializer();
	/**
	 * Null means the VTQ itself is sent; otherwise whatever the function returns is sent.
	 */
	private Function<VTQ, ?> transformFunction;

	public MessageBrokerBinding(BrokerConfiguration brokerConfiguration)
    {
		this(brokerConfiguration, MESSAGE_BROKER_KEY);
    }

	public MessageBrokerBinding(BrokerConfiguration brokerConfiguration, String propertyName)
    {
        this.brokerConfiguration = brokerConfiguration;
        this.transformFunction=null;
		_propertyName = propertyName;
    }
	
	public void setPropertyName(String propertyName)
    {
        _propertyName = propertyName;
    }
	
	@Override
	public void write(VTQ value) throws Exception
	{
		// The transform runs on every write, so it sees each value separately.
		Object message = transformFunction == null ? value : transformFunction.apply(value);
		RabbitMQBrokerSingleton.sendMessage(message, serializer, brokerConfiguration);
	}

    /**
     * The result type is left open, so a function may turn a VTQ into any object the serializer
     * accepts.
     */
    public <R> void setTransformFunction(Function<VTQ, R> transformFunction)
	{
        this.transformFunction = transformFunction;
	}

	@Override
	public String getPropertyName()
	{
		return _propertyName;
	}

	@Override
    public boolean equals(Object other)
    {
        if (!(other instanceof MessageBrokerBinding))
        {
            return false;
        }

        MessageBrokerBinding otherBinding = (MessageBrokerBinding)other;
        // Broker configuration and transform function are not compared here.
        return _propertyName.equals(otherBinding.getPropertyName());
    }
	
	@Override
    public int hashCode()
    {
        return _propertyName.hashCode();
    }

}
