/*
 * Declares a single process hook that implementers run and that may throw any exception.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {9,0})
public interface IEntityCustomProcessEvent {
	void process() throws Exception;
}
