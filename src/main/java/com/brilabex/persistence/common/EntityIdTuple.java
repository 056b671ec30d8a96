/*
 * Immutable pair linking a string id with a BaseIdToken reference id; both are stored as given and
 * may be null.
 */
package com.brilabex.persistence.common;

public final class EntityIdTuple
{
	private final String programmaticID;
	private final BaseIdToken<? extends Comparable<?>> referentialID;
	
	public EntityIdTuple(String id, BaseIdToken<? extends Comparable<?>> refId)
	{
		this.programmaticID = id;
		this.referentialID = refId;
	}
	
	public String getID()
	{
		return this.programmaticID;
	}
	
	public BaseIdToken<? extends Comparable<?>> getReferentialID()
	{
		return this.referentialID;
	}
}
