/*
 * Names the inherited result set "TagResults"; storing and table output are unchanged.
 */
package com.brilabex.squeal.results;

public final class TagResults extends BaseResults
{
    @Override
    public String getName()
    {
        return "TagResults";
    }
}
