/*
 * Extends the collaboration data provider for WikiPage with lookup by title and access to page
 * history, which can be read singly, per page or across the wiki up to a row limit, and deleted
 * entry by entry. Every operation takes an ExecutionContext and may throw.
 */
package com.brilabex.persistence.provider;

import com.brilabex.collaboration.wikis.WikiPage;
import com.brilabex.collaboration.wikis.WikiPageHistory;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.types.InfoTable;

public interface IWikiDataProvider extends ICollaborationDataProvider<WikiPage>
{
	public WikiPageHistory getWikiHistoryByID(String id, ExecutionContext ec) throws Exception;

	public WikiPage lookupWikiPageByTitle(String title,ExecutionContext executionContext) throws Exception;

    public InfoTable getWikiPageHistory(String pageId,int limit, ExecutionContext executionContext) throws Exception;
    
    public InfoTable getWikiHistory(int limit, ExecutionContext executionContext) throws Exception;
    
    public void deleteWikiHistory(WikiPageHistory entityToDelete, ExecutionContext context) throws Exception;
}
