/*
 * Names the inherited result set "MashupResults"; storing and table output are unchanged.
 */
package com.brilabex.squeal.results;

public final class MashupResults extends BaseResults
{
    @Override
    public String getName()
    {
        return "MashupResults";
    }
}
