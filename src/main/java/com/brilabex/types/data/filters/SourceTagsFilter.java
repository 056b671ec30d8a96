package com.brilabex.types.data.filters;

import com.brilabex.datastorage.BasicEntry;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.types.TagCollection;

/**
 *  Matches data sources against a set of tags.
 */
public class SourceTagsFilter
{
	private TagCollection _sourceTags;

	/**
	 * Construct a SourceTagsFilter that matches sources carrying the
	 * provided tags
	 * @param sourceTags - The tags to match against
	 */
	public SourceTagsFilter(TagCollection sourceTags)
	{
		_sourceTags = sourceTags;
	}

	/**
	 * Check if the entry's source matches the filter
	 * @param entry Data entry
	 * @return true if the source matches
	 */
	public boolean matches(BasicEntry entry)
	{
		String source = entry.getSource();
		return this.matches(source);
	}
	
	/**
	 * Check if the source name matches the filter
	 * @param source - The source to check
	 * @return true if the source matches
	 */
	public boolean matches(String source)
	{
		// A null source, a source that cannot be found, or one without tags never matches.
		if(source != null)
		{
			RootEntity sourceThing = ContributionUtilities.findSource(source);
			if(sourceThing != null && sourceThing.getTags() != null && sourceThing.getTags().matches(_sourceTags))
			{
				return true;
			}
		}		
		return false;		
	}
	

}
