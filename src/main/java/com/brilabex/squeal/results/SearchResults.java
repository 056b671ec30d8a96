package com.brilabex.squeal.results;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.IElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.squeal.facets.CollaborationFacets;
import com.brilabex.squeal.facets.CommonFacets;
import com.brilabex.squeal.facets.DataFacets;
import com.brilabex.squeal.facets.MashupFacets;
import com.brilabex.squeal.facets.PeopleFacets;
import com.brilabex.squeal.facets.TagFacets;
import com.brilabex.squeal.facets.ThingFacets;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;

import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * Container of the results from a search query
 * 
 */
public final class SearchResults
{
	// ---------------------------
	// PUBLIC MEMBERS
	// ---------------------------

	/*
	 * EXCLUDE THESE ENTITY TYPES FROM THE SEARCH RESULTS
	 */
	public static LinkedHashSet<BrilabexRelationshipTypes> EXCLUDED_TYPES 	= new LinkedHashSet<BrilabexRelationshipTypes>();
	public static LinkedHashSet<BrilabexRelationshipTypes> SPOTLIGHT_EXCLUDED_TYPES 	= new LinkedHashSet<BrilabexRelationshipTypes>();
	static {
		
		// addItem drops these types before counting them, so they never use up _maxSearchItems.
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.ApplicationKey);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.ThingPackage);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.StateDefinition);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.StyleDefinition);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.Widget);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.Log);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.ExtensionPackage);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.ScriptFunctionLibrary);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.Resource);
		EXCLUDED_TYPES.add(BrilabexRelationshipTypes.DirectoryService);
		
		SPOTLIGHT_EXCLUDED_TYPES.add(BrilabexRelationshipTypes.ThingPackage);
		SPOTLIGHT_EXCLUDED_TYPES.add(BrilabexRelationshipTypes.Widget);
	}

	// ---------------------------
	// PRIVATE MEMBERS
	// ---------------------------
	
	//
	// Search results
	//
	
	private CollaborationResults 	collaborationResults 	= new CollaborationResults();
	/**
	 * Each result category is capped at _maxItems on its own, so the total across categories can
	 * exceed _maxItems.
	 */
	private DataResults				dataResults 			= new DataResults();
	private CommonResults			commonResults 			= new CommonResults();
	private ThingResults			thingResults 			= new ThingResults();
	private MashupResults			mashupResults 			= new MashupResults();
	private PeopleResults			peopleResults 			= new PeopleResults();
	private TagResults				tagResults				= new TagResults();
	
	//
	// Search facets
	//
	
	private CollaborationFacets		collaborationFacets 	= new CollaborationFacets();
	/**
	 * Facets have no per-category cap; they keep collecting until _maxSearchItems items have been
	 * counted.
	 */
	private DataFacets				dataFacets 				= new DataFacets();
	private CommonFacets			commonFacets 			= new CommonFacets();
	public 	ThingFacets				thingFacets 			= new ThingFacets();
	private MashupFacets			mashupFacets 			= new MashupFacets();
	private PeopleFacets			peopleFacets 			= new PeopleFacets();
	private TagFacets				tagFacets				= new TagFacets();
	
	// Max number of items to include in the collections of Search Results
	private int						_maxItems 				= 500;
	/**
	 * These defaults match the defaults in ModelQuery and are overwritten by the constructor.
	 */
	private int                     _maxSearchItems         = 100000;
	
	// Tracks the filters sent to the search
	private JSONObject 				_filters 				= JSONUtilities.createJSON();
	
	// Track total number of search items that have been added into collections
	private int						_searchItemCount 		= 0;

	/**
	 * toInfoTable returns a single row of this data shape, holding every result and facet table.
	 */
	private static final String SEARCH_RESULTS_SHAPE 			= "SearchResults";

		// ---------------------------
		// PUBLIC METHODS
		// ---------------------------

	/**
	 * Creates a search results instance using filters to control the number of items included
	 * 
	 * @param maxItems the maximum number of items in each category of search results
	 * @param maxSearchItems the maximum number of search items that are added
	 * @param filters the filters used in the search
	 */
	public SearchResults(int maxItems, int maxSearchItems, JSONObject filters)
	{
		// set the maximum number of items to return
		// in each category of search result
		this._maxItems = maxItems;
		// No range check is done: with a maxSearchItems of 0 or less, addItem ignores every item.
		this._maxSearchItems = maxSearchItems;
		
		// set the filters used in the search
		this._filters = filters;	
	}
	
	/**
	 * This counts items that got past the cap and the excluded-type check, including those that no
	 * category list accepted.
	 */
	public int getSearchItemCount() {
		return this._searchItemCount;
	}
	
	// The maximum number of items to return in each category of search results
	public int getMaxItems() {
		return _maxItems;
	}
	
	public int getSearchMaxItems() {
		return _maxSearchItems;
	}
	
	public JSONObject getFilters() {
		return _filters;
	}
	
	// adds an item to the search entry and it shall determine
	// if it should be added to the result list or simply 
	// included in one of the facets
	public void addItem(IElement element) throws Exception {
		try {
			
			// This check runs first, so once the cap is reached nothing is added to any list or
			// facet.
			if(this._searchItemCount >= this._maxSearchItems) {
				return;
			}
			
			BrilabexRelationshipTypes nodeType = element.getType();			
			if(EXCLUDED_TYPES.contains(nodeType)) {
				return;
			}
			
			// add the item to its appropriate list
			if(nodeType.isEntity()) {
				if(nodeType == BrilabexRelationshipTypes.Thing || 
				   nodeType == BrilabexRelationshipTypes.ThingShape || 
				   nodeType == BrilabexRelationshipTypes.ThingTemplate) 
				{
					// The result list stops at _maxItems, but the facet is still updated, so facet
					// figures cover items the list no longer shows.
					if(thingResults.getCount() < this._maxItems) {
						thingResults.addItem(element, nodeType);
					}
					thingFacets.addItem(element, nodeType);		
				} 			
				else if(nodeType == BrilabexRelationshipTypes.User) {
					if(peopleResults.getCount() < this._maxItems) {
						peopleResults.addItem(element, nodeType);
					}
					peopleFacets.addItem(element, nodeType);					
				}	
				else if(nodeType == BrilabexRelationshipTypes.Mashup) {
					if(mashupResults.getCount() < this._maxItems) {
						mashupResults.addItem(element, nodeType);
					}
					mashupFacets.addItem(element, nodeType);					
				} 
				else if(nodeType == BrilabexRelationshipTypes.ModelTagVocabulary || nodeType == BrilabexRelationshipTypes.DataTagVocabulary) {
					// Tag vocabularies get a result entry but no facet entry, unlike
					// VocabularyTerm below.
					if(tagResults.getCount() < this._maxItems) {
						tagResults.addItem(element, nodeType);
					}
				}
			} 
			else if(nodeType.isCollaboration()) {
				if(collaborationResults.getCount() < this._maxItems) {
					collaborationResults.addItem(element, nodeType);
				}
				collaborationFacets.addItem(element, nodeType);				
				
			} 	
			else if(nodeType.isData()){
				// for data try to figure out its parent
				// and request the results & facets be added with 
				// the parent instead of this item
				IDataElement dataElement = (IDataElement) element;
				// A data element with no parent adds nothing here, yet it still reaches the common
				// facets and is counted.
				IElement parent = dataElement.getParent();				
				if(parent !=null) {
					// The parent goes into thingResults whatever its own type is.
					if(thingResults.getCount() < this._maxItems) {
						thingResults.addItem(parent, parent.getType());
					}
					// intentionally doing this w. element not parent 
					dataFacets.addItem(element, nodeType);
				}
			}
			else if(nodeType == BrilabexRelationshipTypes.VocabularyTerm) {
				if(tagResults.getCount() < this._maxItems) {
					tagResults.addItem(element, nodeType);
				}
				tagFacets.addItem(element, nodeType);
			}
			
			// for the common search data elements are merged 
			// into their parent
			if(commonResults.getCount() < this._maxItems) {
				// In the common list a data element is replaced by its parent, and is skipped when
				// it has none.
				if(nodeType.isData()) {
				
					IDataElement dataElement = (IDataElement) element;
					IElement parent = dataElement.getParent();			
					if(parent !=null) {
						commonResults.addItem(parent, parent.getType());
					}
					
				} else {
					commonResults.addItem(element, nodeType);
				}
			}
			// The common facets get every non-excluded item, data elements included, not their
			// parents.
			commonFacets.addItem(element, nodeType);
			
			// The count rises even when the item landed in no result list, for example once a
			// category is full.
			this._searchItemCount++;
			
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Converts the set of search objects to an infotable.
	 */
	public InfoTable toInfoTable() throws Exception
	{
		
		// Each key is the camel-cased name of its result or facet collection.
		ValueCollection resultTables = new ValueCollection();
		resultTables.put(StringUtilities.toCamelCase(this.commonResults.getName()), new InfoTablePrimitive(this.commonResults.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.dataResults.getName()), new InfoTablePrimitive(this.dataResults.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.collaborationResults.getName()), new InfoTablePrimitive(this.collaborationResults.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.thingResults.getName()), new InfoTablePrimitive(this.thingResults.toInfoTable()));		
		resultTables.put(StringUtilities.toCamelCase(this.peopleResults.getName()), new InfoTablePrimitive(this.peopleResults.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.mashupResults.getName()), new InfoTablePrimitive(this.mashupResults.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.tagResults.getName()), new InfoTablePrimitive(this.tagResults.toInfoTable()));
		
		resultTables.put(StringUtilities.toCamelCase(this.commonFacets.getName()), new InfoTablePrimitive(this.commonFacets.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.dataFacets.getName()), new InfoTablePrimitive(this.dataFacets.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.collaborationFacets.getName()), new InfoTablePrimitive(this.collaborationFacets.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.thingFacets.getName()), new InfoTablePrimitive(this.thingFacets.toInfoTable()));	
		resultTables.put(StringUtilities.toCamelCase(this.peopleFacets.getName()), new InfoTablePrimitive(this.peopleFacets.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.mashupFacets.getName()), new InfoTablePrimitive(this.mashupFacets.toInfoTable()));
		resultTables.put(StringUtilities.toCamelCase(this.tagFacets.getName()), new InfoTablePrimitive(this.tagFacets.toInfoTable()));	
		
		// The filters passed to the constructor are returned under the fixed key "filters".
		resultTables.put("filters", new JSONPrimitive(this.getFilters()));
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(SearchResults.SEARCH_RESULTS_SHAPE);
		result.addRow(resultTables);
		return result;
	}
	
}
