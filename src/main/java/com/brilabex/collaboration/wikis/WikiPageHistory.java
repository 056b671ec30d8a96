/*
 * Keeps every inherited field and converter of a collaboration entry and changes only the reported
 * type, to WikiHistory.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.relationships.RelationshipTypes;

@SuppressWarnings("serial")
public final class WikiPageHistory extends CollaborationEntry
{
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntryType() { return RelationshipTypes.BrilabexRelationshipTypes.WikiHistory; }

}
