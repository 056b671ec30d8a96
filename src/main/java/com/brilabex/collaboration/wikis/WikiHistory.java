/*
 * A collaboration entry whose only behavior is to report its entry type as the WikiHistory
 * relationship type.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public final class WikiHistory extends CollaborationEntry {

	@Override
	public BrilabexRelationshipTypes getEntryType() {
		return BrilabexRelationshipTypes.WikiHistory;
	}

}
