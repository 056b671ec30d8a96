/*
 * Callback for bound properties. The index overload does nothing by default.
 */
package com.brilabex.dsl.engine.adapters;

import org.mozilla.javascript.Scriptable;

public interface ChangeStateListener {

	void notifyOnChange(String propertyName, Scriptable objectToUpdate,Object newValue);
	
	default void notifyOnChange(int index, Scriptable objectToUpdate,Object newValue) {
	}
}
