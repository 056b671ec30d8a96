package com.brilabex.persistence.provider;

/**
 * Marker interface that adds no members to IModelProvider, only a distinct type.
 */
public interface IAuditModelProvider extends IModelProvider
{
	// This interface intentionally left blank.
}
