/*
 * Names the inherited result set "DataResults"; storing and table output are unchanged.
 */
package com.brilabex.squeal.results;

public final class DataResults extends BaseResults
{
    @Override
    public String getName()
    {
        return "DataResults";
    }
}
