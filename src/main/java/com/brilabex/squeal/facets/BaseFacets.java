/*
 * Counts the elements passed to addItem and offers two helpers that turn each tag's vocabulary
 * into a facet entry: one resolves vocabularies through the model tag manager, the other through
 * the data tag manager. Subclasses override addItem to fill their own facet collections and call
 * super.addItem last, so an element whose processing throws is not counted.
 */
package com.brilabex.squeal.facets;

import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.vocabularies.Vocabulary;

public class BaseFacets 
{
	/**
	 * Number of calls that reached the base addItem; starts at zero and is never reset.
	 */
	private int _count = 0;
	
	private void incrementCount()
	{
		_count++;
	}
	
	public int getCount()
	{
		return _count;
	}
	
	/**
	 * Ignores both arguments and only raises the count.
	 */
	public void addItem(IElement node, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception
	{
		incrementCount();
	}
	
	public void addModelTagFacets(TagCollection tags, MultilevelFacetsCollection facets)
	{
		ModelTagManager tagManager;
		Vocabulary vocabulary;
		
		tagManager = ModelTagManager.getInstance();
		
		for(TagLink tag : tags)
		{
			vocabulary = tagManager.getEntityDirect(tag.getVocabulary());
			// A tag whose vocabulary the manager cannot resolve is skipped and adds no facet
			// entry.
			if(vocabulary != null)
			{
				// Passes the vocabulary name and description first, then the tag's term with an
				// empty description.
				facets.addItem(vocabulary.getName(), vocabulary.getDescription(), tag.getVocabularyTerm(), "");
			}
		}
	}
	
	public void addDataTagFacets(TagCollection tags, MultilevelFacetsCollection facets)
	{
		DataTagManager tagManager = DataTagManager.getInstance();
		Vocabulary vocabulary;
		
		for(TagLink tag : tags)
		{
			// Same steps as addModelTagFacets, but vocabularies are resolved through the data tag
			// manager.
			vocabulary = tagManager.getEntityDirect(tag.getVocabulary());
			if(vocabulary != null)
			{
				facets.addItem(vocabulary.getName(), vocabulary.getDescription(), tag.getVocabularyTerm(), "");
			}
		}
	}
}
