/*
 * Empty marker interface that the searchable and stream provider interfaces extend as a common
 * type.
 */
package com.brilabex.persistence.common;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {6, 6})
public interface ServiceProvider {
}
