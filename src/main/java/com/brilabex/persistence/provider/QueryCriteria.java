/*
 * Mutable holder for a query's maximum item count, source filter, and first result index; until
 * they are set, the numbers are 0 and the source is null.
 */
package com.brilabex.persistence.provider;

public class QueryCriteria {
    private int _maxItems;
    private String _source;
    private int _firstResult;

    public int getMaxItems() {
        return _maxItems;
    }

    public void setMaxItems(int maxItems) {
        _maxItems = maxItems;
    }

    public String getSource() {
        return _source;
    }

    public void setSource(String source) {
        _source = source;
    }

    public void setFirstResult(int firstResult) {_firstResult = firstResult;}

    public int getFirstResult() {return _firstResult;}
}
