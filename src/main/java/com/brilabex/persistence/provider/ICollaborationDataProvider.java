/*
 * Collaboration provider contract over a BasicEntry type, extending the comment provider with
 * three more operations. It adds a criteria-driven query returning an InfoTable, a rating call
 * that takes and returns a Double, and a bulk fetch that can include deleted entries.
 */
package com.brilabex.persistence.provider;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.datastorage.BasicEntry;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;

public interface ICollaborationDataProvider<T extends BasicEntry> extends ICommentDataProvider<T> {

	 InfoTable queryEntries(CollaborationQueryCriteria criteria, ExecutionContext context) throws Exception;

     Double addRating(CollaborationEntry entry, Double averageRating, ExecutionContext context) throws Exception;

	 ArrayList<T> getAllCollaborationEntries(boolean returnDeletedEntries, ExecutionContext context) throws Exception;

}
