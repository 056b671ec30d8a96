package com.brilabex.communications.client.things.collections;

import com.brilabex.common.processors.ReflectionProcessor;

import java.util.HashMap;

/**
 * The service processors of a virtual thing, keyed by service name.
 */
public class ServiceProcessorCollection extends HashMap<String, ReflectionProcessor>
{
	/**
	 * HashMap is Serializable, so a fixed version keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
