/*
 * Declares four ways blog entries can be ordered.
 */
package com.brilabex.collaboration.blogs;

public enum BlogOrdering
{
	Newest,
	HighestRated,
	MostActive,
	LastUpdated;
}
