/*
 * Names the inherited result set "CommonResults"; storing and table output are unchanged.
 */
package com.brilabex.squeal.results;

public final class CommonResults extends BaseResults
{
    @Override
    public String getName()
    {
        return "CommonResults";
    }
}
