/*
 * Names the inherited result set "PeopleResults"; storing and table output are unchanged.
 */
package com.brilabex.squeal.results;

public final class PeopleResults extends BaseResults
{
    @Override
    public String getName()
    {
        return "PeopleResults";
    }
}
