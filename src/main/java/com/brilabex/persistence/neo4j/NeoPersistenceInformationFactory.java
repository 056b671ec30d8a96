/*
 * Stores and reads provider-level settings as properties of the graph's root node, which it
 * fetches from GraphDatabaseServiceManager on each call. The public ValueCollection methods loop
 * over keys and hand each one to a private single-property helper. The package-private
 * schema-version methods let the provider package seed default versions. Almost every method first
 * calls exists(), which only tests that a root node is returned, and throws IllegalStateException
 * when it is not, so the database must be up before any call.
 */
package com.brilabex.persistence.neo4j;

import com.brilabex.persistence.provider.IPersistenceInformationProvider;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;

import java.util.Set;

class NeoPersistenceInformationFactory implements IPersistenceInformationProvider {
	/**
	 * Every value is converted to a string through BaseTypes before it is stored, so reads through
	 * fromStorage get strings back.
	 */
	private void toStorage(String propertyName, Object value) throws Exception {
		if (propertyName == null)
		 throw new IllegalArgumentException("propertyName parameter was null");
		if (value == null)
		 throw new IllegalArgumentException("value parameter was null");
		GraphDatabaseServiceManager.getInstance()
		 .getRootNode()
		 .setProperty(propertyName, BaseTypes.ConvertToPrimitive(value, BaseTypes.STRING));
	}

	private String fromStorage(String propertyName) {
		if (propertyName == null)
		 throw new IllegalArgumentException("propertyName parameter was null");
		// The plain getProperty form fails on a missing key, and the cast expects the property to
		// hold a string.
		return (String) GraphDatabaseServiceManager.getInstance().getRootNode().getProperty(propertyName);
	}

	private Object deleteFromStorage(String propertyName) {
		if (propertyName == null)
		 throw new IllegalArgumentException("propertyName parameter was null");
		// Returns the removed value, or null when the key was absent, which the public overload
		// treats as a failure.
		Object o = null;
		if (GraphDatabaseServiceManager.getInstance().getRootNode().hasProperty(propertyName))
		 o = GraphDatabaseServiceManager.getInstance().getRootNode().removeProperty(propertyName);
		return o;
	}

	boolean doesDataSchemaVersionExists() {
		boolean result = false;
		if (this.exists())
		 result = GraphDatabaseServiceManager.getInstance().getRootNode().hasProperty("dataSchemaVersion");
		else
		 throw new IllegalStateException("Root Node does not exist");
		return result;
	}

	void setDataSchemaVersion(String dataSchemaVersion) {
		if (this.exists())
		 GraphDatabaseServiceManager.getInstance()
		  .getRootNode()
		  .setProperty("dataSchemaVersion", dataSchemaVersion);
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

	boolean doesModelSchemaVersionExists() {
		boolean result = false;
		if (this.exists())
		 result = GraphDatabaseServiceManager.getInstance().getRootNode().hasProperty("modelSchemaVersion");
		else
		 throw new IllegalStateException("Root Node does not exist");
		return result;
	}

	void setModelSchemaVersion(String modelSchemaVersion) {
		if (this.exists())
		 GraphDatabaseServiceManager.getInstance()
		  .getRootNode()
		  .setProperty("modelSchemaVersion", modelSchemaVersion);
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

	@Override
	public boolean exists() {
		return GraphDatabaseServiceManager.getInstance().getRootNode() != null;
	}

	@Override
	public void toStorage(ValueCollection values) throws Exception {
		// Only the key set of values is used here; the values themselves are ignored when
		// deleting.
		if (this.exists()) {
		 if (values == null)
			throw new IllegalArgumentException("values was empty");
		 Set<String> keys = values.keySet();
		 for (String key : keys) {
			Object value = values.getValue(key);
			this.toStorage(key, value);
		 }
		}
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

	@Override
	public ValueCollection fromStorage() throws Exception {
		ValueCollection values = new ValueCollection();
		if (this.exists()) {
		 // Copies every root-node property, including the two schema version keys, into the result
		 // as strings.
		 for (String key : GraphDatabaseServiceManager.getInstance().getRootNode().getPropertyKeys()) {
			String value = this.fromStorage(key);
			values.SetStringValue(key, value);
		 }
		 return values;
		}
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

	@Override
	public void deleteFromStorage(ValueCollection values) throws Exception {
		if (this.exists()) {
		 if (values == null)
			throw new IllegalArgumentException("values was empty");
		 Set<String> keys = values.keySet();
		 for (String key : keys) {
			// A missing key throws after earlier keys in the loop have already been removed;
			// nothing is restored.
			Object o = this.deleteFromStorage(key);
			if (o == null)
			 throw new IllegalStateException("Could not remove from storage key = " + key);
		 }
		}
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

	@Override
	public String getDataSchemaVersion() throws Exception {
		// When no version was stored, the default string "0" is returned instead of failing.
		if (this.exists())
		 return (String) GraphDatabaseServiceManager.getInstance()
		  .getRootNode()
		  .getProperty("dataSchemaVersion", "0");
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

	@Override
	public String getModelSchemaVersion() throws Exception {
		if (this.exists())
		 return (String) GraphDatabaseServiceManager.getInstance()
		  .getRootNode()
		  .getProperty("modelSchemaVersion", "0");
		else
		 throw new IllegalStateException("Root Node does not exist");
	}

}
