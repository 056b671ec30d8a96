/*
 * Names the inherited result set "ThingResults"; storing and table output are unchanged.
 */
package com.brilabex.squeal.results;

public final class ThingResults extends BaseResults
{
    @Override
    public String getName()
    {
        return "ThingResults";
    }
}
