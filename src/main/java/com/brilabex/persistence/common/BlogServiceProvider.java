/*
 * Declares the storage operations for blog entries on top of the collaboration provider: adding,
 * fetching by ID, updating, deleting, searching, purging by a start and end date, and finding the
 * entry ID for a comment. Every method declares Exception, so callers must handle any failure from
 * the implementation.
 */
package com.brilabex.persistence.common;

import com.brilabex.collaboration.Comment;
import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;

import org.joda.time.DateTime;

public interface BlogServiceProvider extends CollaborationServiceProvider {

  void dispose() throws Exception;

  void updateBlogEntry(BlogEntry blogEntry) throws Exception;

  BlogEntry getBlogEntryByID(String blogEntryId) throws Exception;

  String getBlogEntryIDForComment(Comment blogComment) throws Exception;

  String addBlogEntry(BlogEntry blogEntry) throws Exception;

  void deleteBlogEntry(BlogEntry blogEntry) throws Exception;

  InfoTable findBlogEntries(int maxItems, String searchExpression, String source, TagCollection tags,
      TagCollection sourceTags, String sortOrder, DateTime startDate, DateTime endDate,
      boolean withComments) throws Exception;

  void purgeBlogEntries(DateTime startDate, DateTime endDate) throws Exception;

  void updateLastUpdated(BlogEntry blogEntry) throws Exception;

}
