package com.brilabex.webservices.serialization.html;

import java.util.ArrayList;

@SuppressWarnings("serial")
public final class HTMLMetaTagCollection extends ArrayList<HTMLMetaTag>
{
	private HTMLMetaTagCollection()
	{
	}

	/**
	 * Content type first, then three no-cache tags. createHead writes them in this list order.
	 */
	public static HTMLMetaTagCollection createNoCacheMetaTags(String sContentType )
	{
		HTMLMetaTagCollection tags = new HTMLMetaTagCollection();

		tags.add(HTMLEquivalentMetaTag.createContentType(sContentType));
		tags.add(HTMLEquivalentMetaTag.createCacheControlNoCache());
		tags.add(HTMLEquivalentMetaTag.createExpiresNoCache());
		tags.add(HTMLEquivalentMetaTag.createPragmaNoCache());

		return tags;
	}

}
