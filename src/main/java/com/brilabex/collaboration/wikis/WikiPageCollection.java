/*
 * Gives a final, WikiPage-typed name to the generic object collection.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.types.collections.GenericObjectCollection;

public final class WikiPageCollection extends GenericObjectCollection<WikiPage>
{
	
}
