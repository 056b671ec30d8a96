package com.brilabex.collaboration;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

/**
 * A comment on a blog entry or wiki page, recorded under the Comment relationship type. Its
 * parent ID is the comment it answers, empty for a comment on the entry itself; the
 * collaboration entry ID is the entry it belongs to.
 */
@SuppressWarnings("serial")
public final class Comment extends CollaborationEntry {

	/**
	 * Starts empty rather than null, so the equals call in BlogThing's parent check does not throw
	 * for a comment never given an entry ID. Setting null undoes that.
	 */
	private String _collaborationEntryId = "";

	public String getCollaborationEntryId() {
		return _collaborationEntryId;
	}

	public void setCollaborationEntryId(String value) {
		_collaborationEntryId = value;
	}

	@Override
	public BrilabexRelationshipTypes getEntryType() {
		// Every comment reports the Comment type, whatever kind of entry it belongs to.
		return BrilabexRelationshipTypes.Comment;
	}
}
