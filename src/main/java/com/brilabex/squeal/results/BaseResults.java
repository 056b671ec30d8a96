/*
 * Collects search result elements in the order they are added and turns them into an info table.
 * Each row holds the values of one element's entity descriptor.
 */
package com.brilabex.squeal.results;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.LinkedHashSet;

public class BaseResults
{
    /**
     * Insertion order is kept, and an element equal to one already held is not added a second
     * time.
     */
    private LinkedHashSet<IElement> results = new LinkedHashSet<IElement>();

    public String getName()
    {
        return "BaseResults";
    }

    public void addItem( IElement element , BrilabexRelationshipTypes type )
    {
        results.add( element );
    }

    public int getCount()
    {
        return results.size();
    }

    /**
     * Returns the live set itself, so subclasses and callers read and change the same collection.
     */
    public LinkedHashSet<IElement> getResults()
    {
        return results;
    }

    public InfoTable toInfoTable() throws Exception
    {

        // Rows follow insertion order, and an empty set adds no rows.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape( "EntitySearchResult" );

        for ( IElement resultElement : results )
        {
            result.addRow( resultElement.getEntityDescriptor().toValueCollection() );
        }

        return result;
    }

}
