/*
 * Blog-entry collaboration provider with three added operations: finding which entry a comment
 * belongs to, refreshing an entry's last-updated mark, and purging entries by a Timespan age.
 */
package com.brilabex.persistence.provider;

import com.brilabex.collaboration.Comment;
import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.primitives.structs.Timespan;

public interface IBlogDataProvider extends ICollaborationDataProvider<BlogEntry> {

	String getBlogEntryIDForComment(Comment comment, ExecutionContext context) throws Exception;

	void updateLastUpdated(BlogEntry blogEntry, ExecutionContext context) throws Exception;

	void purgeEntries(Timespan purgeAge, ExecutionContext context) throws Exception;

}
