/*
 * Declares the wiki operations offered on top of CollaborationServiceProvider: lookup by ID or
 * title, adding, updating and deleting pages, per-page and wiki-wide history, listing, search and
 * purge. WikiEngine implements it and runs each provider call in a transaction.
 */
package com.brilabex.persistence.common;

import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageCollection;
import com.brilabex.collaboration.wikis.WikiPageHistory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;

import org.joda.time.DateTime;

public interface WikiServiceProvider extends CollaborationServiceProvider {
   void dispose() throws Exception;

   WikiPage getWikiPageByID(String wikiPageId) throws Exception;

   WikiPage lookupWikiPageByTitle(String title) throws Exception;

   String addWikiPage(WikiPage wikiPage) throws Exception;

   /**
    * In WikiEngine, deleting a page also deletes every descendant page found through parent IDs.
    */
   void deleteWikiPage(WikiPage wikiPage) throws Exception;

   InfoTable getWikiPageHistory(String wikiPageId, int maxItems) throws Exception;

   InfoTable getWikiHistory(int maxItems) throws Exception;

   WikiPageCollection getAllWikiPages(boolean withContent) throws Exception;

   InfoTable getWikiPageTitles(int maxItems) throws Exception;

   String updateWikiPage(WikiPage wikiPage) throws Exception;

   WikiPageHistory getWikiHistoryByID(String wikiHistoryId) throws Exception;

   void deleteWikiHistory(WikiPageHistory wikiHistory) throws Exception;

   /**
    * The filters are bundled into one criteria object, and the two flags choose whether comments
    * and content are returned.
    */
   InfoTable findWikiPages(int maxItems, String searchExpression, TagCollection tags, String source, TagCollection sourceTags, DateTime startDate, DateTime endDate, boolean withComments, boolean withContent) throws Exception;

   void purgeWikiPages() throws Exception;
}
