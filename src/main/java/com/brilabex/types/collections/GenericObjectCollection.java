package com.brilabex.types.collections;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map from name to object, the base of the typed collections (properties, subscriptions, wiki
 * pages). Unlike NamedObjectCollection, the entries need not be INamedObjects.
 */
public class GenericObjectCollection<T> extends HashMap<String, T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string, but setName stores whatever it is given, null included.
	 */
	private String _name = "";

	public GenericObjectCollection() {
		super();
	}

	/**
	 * The capacity goes to HashMap, which throws IllegalArgumentException when it is negative.
	 */
	public GenericObjectCollection(int initialCapacity) {
		super(initialCapacity);
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	/**
	 * The names of the entries, as a copy, so entries can be removed while the names are walked.
	 */
	public ArrayList<String> getNames() {
		return new ArrayList<String>(keySet());
	}
}
