/*
 * Adds a wiki name, which starts as an empty string, to a collaboration entry and reports the
 * WikiPage entry type.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.relationships.RelationshipTypes;

public final class WikiPage extends CollaborationEntry
{
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntryType() { return RelationshipTypes.BrilabexRelationshipTypes.WikiPage; }

	private String wikiName = new String();

	public String getWikiName() {
		return wikiName;
	}

	public void setWikiName(String wikiName) {
		this.wikiName = wikiName;
	}

}
