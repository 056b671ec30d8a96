/*
 * Counts tag search results and groups vocabulary-term results into one vocabulary facet whose
 * first level is DataTags or ModelTags. addItem adds a facet entry only for a TagElement reached
 * through a VocabularyTerm relationship, but always raises the base count. toInfoTable returns a
 * single row holding the count and the facet table.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.search.IElement;
import com.brilabex.persistence.search.TagElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

public final class TagFacets extends BaseFacets 
{
	private MultilevelFacetsCollection vocabularyFacets = new MultilevelFacetsCollection("vocabularyFacets");
	
	public String getName()
	{
		return "TagFacets";
	}
	
	@Override
	public void addItem(IElement element, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception
	{
		TagElement tagElement = null;
		RelationshipTypes.BrilabexRelationshipTypes vocabularyType;
		
		// Any input that is not a TagElement leaves tagElement null and is only counted.
		if(element instanceof TagElement)
		{
			tagElement = (TagElement) element;
		}
		
		if((tagElement != null) && (type == RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm))
		{
			vocabularyType = tagElement.getParentType();
			
			// Any parent type other than DataTagVocabulary, including null, is filed under
			// ModelTags. For example, a term whose parent type is DataTagVocabulary and whose
			// vocabulary name is Units is passed as DataTags with Units.
			if(vocabularyType == RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary)
			{
				vocabularyFacets.addItem(RelationshipTypes.BrilabexRelationshipTypes.DataTags.name(), "", tagElement.getVocabularyName(), "");
			}
			else
			{
				vocabularyFacets.addItem(RelationshipTypes.BrilabexRelationshipTypes.ModelTags.name(), "", tagElement.getVocabularyName(), "");
			}
		}

		super.addItem(element, type);
	}
	
	/**
	 * Builds the row inline, with the keys "count" and "vocabularyFacets", using the TagFacets
	 * data shape.
	 */
	public InfoTable toInfoTable() throws Exception
	{
		InfoTable result;
		ValueCollection tables = new ValueCollection();
		
		result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());
		tables.put("count", new IntegerPrimitive(this.getCount()));
		tables.put(vocabularyFacets.getName(), new InfoTablePrimitive(vocabularyFacets.toInfoTable()));
		result.addRow(tables);
		return result;
	}
}
