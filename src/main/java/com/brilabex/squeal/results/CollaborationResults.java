/*
 * Presents collaboration search results as an info table. Each entry's content has its HTML
 * stripped and is cut to a fixed length, and the name of its container is added to the row.
 */
package com.brilabex.squeal.results;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.data.util.HTMLUtils;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.IElement;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

public final class CollaborationResults extends BaseResults
{
    private static final int MAX_CONTENT_LENGTH = 256;

    @Override
    public String getName()
    {
        return "CollaborationResults";
    }

    @Override
    public InfoTable toInfoTable() throws Exception
    {

        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape( "CollaborationSearchResult" );

        for ( IElement resultNode : getResults() )
        {

            // Every stored element must be an IDataElement wrapping a CollaborationEntry, or these
            // casts throw ClassCastException.
            CollaborationEntry entry = ( CollaborationEntry ) ( ( IDataElement ) resultNode ).get();
            String content = HTMLUtils.stripHTML( entry.getContent() );
            // For example, 300 characters after stripping become the first 256 plus "...", 259 in
            // all, while 256 or fewer stay unchanged.
            if ( content.length() > MAX_CONTENT_LENGTH )
            {
                content = content.substring( 0 , MAX_CONTENT_LENGTH ) + "...";
            }

            // The shortened text is written back into the entry object itself, not only into the
            // row.
            entry.setContent( content );

            ValueCollection values = entry.toValueCollection();
            // parentName is added after toValueCollection, so the row carries the container name
            // beside the entry's values.
            values.put( "parentName" , new StringPrimitive( ( ( IDataElement ) resultNode ).getContainerName() ) );

            result.addRow( values );
        }

        return result;
    }
}
