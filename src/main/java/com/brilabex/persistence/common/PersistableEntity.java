/*
 * Lets an entity expose and replace its persistence id of type T.
 */
package com.brilabex.persistence.common;

public interface PersistableEntity<T> {
	public T getPersistanceId();
	public void setPersistanceId(T pId);		
}
