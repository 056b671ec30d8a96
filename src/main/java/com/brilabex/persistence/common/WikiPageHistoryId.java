/*
 * Identifies one wiki history entry by extending EntryId with the ID of the wiki entry it belongs
 * to. It can be rebuilt from a '#'-separated string.
 */
package com.brilabex.persistence.common;

import com.brilabex.relationships.RelationshipTypes;

public class WikiPageHistoryId extends EntryId {
   private static final long serialVersionUID = 1L;
   private String wikiEntryId = null;

   public WikiPageHistoryId() {
   }

   public WikiPageHistoryId(String tenantId, RelationshipTypes.BrilabexRelationshipTypes entityType, String wikiEntityId, String wikiEntryId, String entryId) {
      super(tenantId, entityType, wikiEntityId, entryId);
      this.wikiEntryId = wikiEntryId;
   }

   public String getWikientryId() {
      return this.wikiEntryId;
   }

   public void setWikientryId(String wikiEntityId) {
      this.wikiEntryId = wikiEntityId;
   }

   /**
    * Expects exactly this field order: tenant#entityType#wikiEntity#wikiEntry#entry, for example
    * "t#Wiki#e#w#h". Fewer than five parts throws ArrayIndexOutOfBoundsException, and an entity
    * type that is not an exact enum constant name throws IllegalArgumentException.
    */
   public static WikiPageHistoryId fromIdString(String id) {
      String[] parts = id.split("#");
      RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(parts[1]);
      return new WikiPageHistoryId(parts[0], entityType, parts[2], parts[3], parts[4]);
   }
}
