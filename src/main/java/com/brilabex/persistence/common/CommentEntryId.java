/*
 * Adds to EntryId the id of the collaboration entry that a comment belongs to, set once by the
 * constructor and read back through a getter.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes;

public class CommentEntryId extends EntryId {

    /**
     * Only the constructor sets this, and no setter exists.
     */
    private String _collaborationEntryId;
    
    
    public CommentEntryId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType, String entityId, String collaborationEntryId, String entryId) {
        super(tenantId, entityType, entityId, entryId);
       this._collaborationEntryId = collaborationEntryId;
    }
    
    public String getCollaborationEntryId() {
        return this._collaborationEntryId;
    }
}
