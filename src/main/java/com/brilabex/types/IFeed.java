package com.brilabex.types;

/**
 * A Thing whose entries can be served as a feed (see AtomFeedService).
 */
public interface IFeed {
	/**
	 * The newest entries, at most numEntries of them. identifier narrows the entries where the
	 * implementing Thing supports it.
	 */
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception;

	/**
	 * Name of the collection the entries are served under, used in entry links.
	 */
	public String getItemCollectionName();
}
