/*
 * Holds a relationship type, entity name, event name and content filter in package-private fields,
 * with no methods.
 */
package com.brilabex.notifications;

import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.data.filters.FilterCollection;

public class EventSubscription {
	RelationshipTypes.BrilabexRelationshipTypes _type;
	String _entityName;
	String _eventName;
	FilterCollection _contentFilter;
}
