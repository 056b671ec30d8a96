/*
 * Marker subtype of IModelProvider that adds nothing to the inherited methods.
 */
package com.brilabex.persistence.provider;

public interface ICollaborationModelProvider<T> extends IModelProvider<T> {

}
