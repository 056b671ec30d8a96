package com.brilabex.squeal.queries;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.persistence.provider.ICloseableIterator;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.persistence.search.MultiSearchProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * ModelQuery class implements raw search queries of the Brilabex model and filters the matching model elements.
 * 
 */
public final class ModelQuery {
	
	// ---------------------------
	// DATA MEMBERS
	// ---------------------------
	
	private static final String TYPE_ENTITYDESCRIPTOR 				= "EntityDescriptor";
	
	// ---------------------------
	// PRIVATE METHODS
	// ---------------------------
	
	private ModelQuery() { }
	
	// ---------------------------
	// PUBLIC METHODS
	// ---------------------------
	
	
	/**
	 * Searches the model, filters the matches and returns their entity descriptors as an InfoTable.
	 * 
	 * @param maxSearchItems The maximum number of items to consider as result matches. This prevents potentially wasting time searching through a
	 * 						  huge number of results.
	 * @param maxItems The maximum number of results to retain from search results.
	 * @param searchExpression The query text for the search model.
	 * @param customSearchFields This is a map of custom search fields.
	 * @param sortField The field on which to sort the resulting data.
	 * @param tags The tags to filter on.  The returned results should match all of the specified tags.  If null then results do not need to be filtered by tags.
	 * @param entityTypes Match types that should be retained in the results. If this is null they should not be filtered.
	 * @param entityTypesToExclude Match types that should not be retained in the results. If null, they should not be filtered.
	 * @param aspects Match aspects that should be retained in the results. If this is null the results should not be filtered with regard to 
	 * 						 these aspects.
	 * @param aspectsToExclude Match aspects that should not be retained in the results. If this is null the results should not be filtered with regard to 
	 * 						 these aspects.
	 * @param thingTemplatesToMatch Matches sub types of Things that have a Thing Template as an ancestor. If this is null the results should not be filtered by it.
	 * @param thingShapesToMatch Matches sub types of Things that implement all of the Thing Shapes. If this is null the results should not be filtered by it.
	 * @param thingTemplatesToExclude Excludes sub types of Things that have a Thing Template as an ancestor. If this is null the results should not be filtered by it.
	 * @param thingShapesToExclude Excludes sub types of Things that implement a Thing Shape. If this is null the results should not be filtered by it.
	 * @param timespan The time range over which the search should be retained.  If null, then no time span should be applied.
	 * @param searchDescriptions If a match exists and its description includes search text, then it should still be retained.
	 * @param reversed If true sort is done in reverse order.
	 * @param projectName The project passed on to the search.
	 * @return The entity descriptors of the matching elements, sorted by sortField if provided.
	 * @throws Exception
	 */
    public static InfoTable rawSearchModelEntities(Double maxSearchItems, Double maxItems, String searchExpression,
            NamedValueCollection customSearchFields, String sortField, TagCollection tags, 
            LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
            AspectCollection aspects, AspectCollection aspectsToExclude, 
            LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, 
            LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude,
            Timespan timespan, Boolean searchDescriptions, Boolean reversed, String projectName) throws Exception 
    {
		// Each row of the result table is one entity descriptor, so the table's columns come from
		// the EntityDescriptor data shape.
		InfoTable modelEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		// The elements come back already filtered and capped at maxItems, in the order the search
		// provider returned them.
		LinkedHashSet<IModelElement> resultElements = rawSearchModelElements(maxSearchItems, maxItems, searchExpression, customSearchFields,
																sortField, tags, entityTypes, entityTypesToExclude, aspects, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, 
																thingTemplatesToExclude, thingShapesToExclude, timespan, searchDescriptions, reversed, projectName);
		
		// Rows are added in the set's insertion order, which is the search order; that order only
		// holds when sortField is null.
		for(IModelElement element : resultElements) {
			ValueCollection values = element.getEntityDescriptor().toValueCollection();
			modelEntries.addRow(values);
		}
		
		// sort if provided.  don't sort if null
		if (sortField != null) {
			// When sortField is given, this sort replaces the search provider's order across the
			// whole table after filtering.
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter(sortField, !Boolean.TRUE.equals(reversed), false));
			modelEntries.sortRows(sorts);
		}
		return modelEntries;
	}
	
	/**
	 * Searches the model, filters the matches and returns their entity descriptors as an InfoTable,
	 * without excluding any Thing Templates or Thing Shapes.
	 * 
	 * @param maxSearchItems The maximum number of items to consider as result matches. This prevents potentially wasting time searching through a
	 * 						  huge number of results.
	 * @param maxItems The maximum number of results to retain from search results.
	 * @param searchExpression The query text for the search model.
	 * @param customSearchFields This is a map of custom search fields.
	 * @param sortField The field on which to sort the resulting data.
	 * @param tags The tags to filter on.  The returned results should match all of the specified tags.  If null then results do not need to be filtered by tags.
	 * @param entityTypes Match types that should be retained in the results. If this is null they should not be filtered.
	 * @param entityTypesToExclude Match types that should not be retained in the results. If null, they should not be filtered.
	 * @param aspects Match aspects that should be retained in the results. If this is null the results should not be filtered with regard to 
	 * 						 these aspects.
	 * @param aspectsToExclude Match aspects that should not be retained in the results. If this is null the results should not be filtered with regard to 
	 * 						 these aspects.
	 * @param thingTemplatesToMatch Matches sub types of Things that have a Thing Template as an ancestor. If this is null the results should not be filtered by it.
	 * @param thingShapesToMatch Matches sub types of Things that implement all of the Thing Shapes. If this is null the results should not be filtered by it.
	 * @param timespan The time range over which the search should be retained.  If null, then no time span should be applied.
	 * @param searchDescriptions If a match exists and its description includes search text, then it should still be retained.
	 * @param reversed If true sort is done in reverse order.
	 * @param projectName The project passed on to the search.
	 * @return The entity descriptors of the matching elements, sorted by sortField if provided.
	 * @throws Exception
	 */
    public static InfoTable rawSearchModelEntities(Double maxSearchItems, Double maxItems, String searchExpression,
            NamedValueCollection customSearchFields, String sortField, TagCollection tags,
            LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
            LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, AspectCollection aspects,
            AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch,
            LinkedHashSet<String> thingShapesToMatch, Timespan timespan, Boolean searchDescriptions, Boolean reversed, String projectName) throws Exception 
    {
		// Passing null for both exclusion sets means no Thing Template or Thing Shape is excluded.
		return rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, customSearchFields, 
				  sortField, tags, entityTypes, entityTypesToExclude, aspects, aspectsToExclude, 
				  thingTemplatesToMatch, thingShapesToMatch, null, null, timespan, searchDescriptions, reversed, projectName);
	}
	
	/**
	 * Searches the model and filters the results.  Returns the matching model elements.
	 * 
	 * @param maxSearchItems The maximum number of items to consider as result matches. This prevents potentially wasting time searching through a
	 * 						  huge number of results.
	 * @param maxItems The maximum number of results to retain from search results.  This allows for a series of filtered results returned without iterating over the entire list of matches.
	 * @param searchExpression The query text for the search model.
	 * @param customSearchFields This is a map of custom search fields.
	 * @param sortField The field on which to sort the resulting data.
	 * @param tags The tags to filter on.  The returned results should match all of the specified tags.  If null then results do not need to be filtered by tags.
	 * @param entityTypes Match types that should be retained in the results. If this is null they should not be filtered.
	 * @param entityTypesToExclude Match types that should not be retained in the results. If null, they should not be filtered.
	 * @param aspectsToMatch Match aspects that should be retained in the results. If this is null the results should not be filtered with regard to 
	 * 						 these aspects.
	 * @param aspectsToExclude Match aspects that should not be retained in the results. If this is null the results should not be filtered with regard to 
	 * 						 these aspects.
	 * @param thingTemplatesToMatch Matches sub types of Things that have a Thing Template as an ancestor. If this is null the results should not be filtered by it.
	 * @param thingShapesToMatch Matches sub types of Things that implement all of the Thing Shapes. If this is null the results should not be filtered by it.
	 * @param thingTemplatesToExclude Excludes sub types of Things that have a Thing Template as an ancestor. If this is null the results should not be filtered by it.
	 * @param thingShapesToExclude Excludes sub types of Things that implement a Thing Shape. If this is null the results should not be filtered by it.
	 * @param timespan The time range over which the search should be retained.  If null, then no time span should be applied.
	 * @param searchDescriptions If a match exists and its description includes search text, then it should still be retained.
	 * @param reversed If true sort is done in reverse order.
	 * @param projectName The project passed on to the search.
	 * @return The matching model elements, at most maxItems of them.
	 * @throws Exception
	 */
    public static LinkedHashSet<IModelElement> rawSearchModelElements(Double maxSearchItems, Double maxItems, String searchExpression,
            NamedValueCollection customSearchFields, String sortField, TagCollection tags,
            LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
            LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, AspectCollection aspectsToMatch,
            AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch,
            LinkedHashSet<String> thingShapesToMatch, LinkedHashSet<String> thingTemplatesToExclude,
            LinkedHashSet<String> thingShapesToExclude, Timespan timespan, Boolean searchDescriptions, Boolean reversed, String projectName) throws Exception 
    {
    	// The LinkedHashSet keeps search order, and an element already present is not added again,
    	// so it cannot count twice toward maxItems.
    	final LinkedHashSet<IModelElement> resultNodes = new LinkedHashSet<IModelElement>();
    	final ThingManager thingManager = ThingManager.getInstance();
		final ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
		
		// default search expression if it isn't provided.
		if (StringUtilities.isNullOrEmpty(searchExpression)) {
			// A null or empty expression is replaced with "*", so the provider never receives an
			// empty expression.
			searchExpression = "*";
		}
		
		try
		{
			IModelSearchProvider searcher = new MultiSearchProvider();
	
			// get the max number of items that will be processed
			// from the search results.
			if(maxSearchItems == null) maxSearchItems = new Double(100000);
			if(maxItems == null) maxItems = new Double(500);
			
			// try-with-resources closes the iterator on the early break at the maxItems cap and
			// when a filter throws.
			try (ICloseableIterator<IModelElement> modelElementsItr = searcher.searchModel(maxSearchItems, searchExpression, customSearchFields, sortField, entityTypes, entityTypesToExclude, timespan, searchDescriptions, reversed, projectName))
			{
				while(modelElementsItr.hasNext())
				{
					IModelElement element = modelElementsItr.next();
					
					// Null elements are skipped and do not count toward maxItems.
					if(element != null) {
					
						// If tags were provided to the search then do not include in results if the match doesn't include the tags.
						if(tags != null && tags.size() > 0) {
							TagCollection entryTags = element.getTags();
							if(entryTags == null || !entryTags.matches(tags)) 
							{
								continue;
							}
						}
						
						// Filter Nodes based on the aspects to be matched or excluded
						if (aspectsToMatch != null && aspectsToMatch.size() > 0) {
							// An empty aspect collection turns this filter off, the same as null.
							AspectCollection entityAspects = element.getAspects(BaseTypes.STRING);
							if (!entityAspects.matches(aspectsToMatch)) {
								continue;
							}
						}
						
						// An element is dropped when its aspects match the exclude collection.
						if(aspectsToExclude != null && aspectsToExclude.size() > 0) {
							AspectCollection entityAspects = element.getAspects(BaseTypes.STRING);
							if(entityAspects.matches(aspectsToExclude)) 
							{
								continue;
							}
						}
						
						String nodeName = element.getName();
						BrilabexRelationshipTypes nodeType = element.getType();
						
						// The template and shape filters act only on Things and Thing Templates;
						// every other type passes through them unchanged. A non-null empty set
						// still counts as given: empty thingTemplatesToMatch drops every Thing and
						// template, while empty shape or exclude sets drop nothing.
						if (thingTemplatesToMatch != null || thingShapesToMatch != null || thingTemplatesToExclude != null || thingShapesToExclude != null) {
							if (nodeType == BrilabexRelationshipTypes.Thing) {
								// A Thing that cannot be resolved by name is dropped rather than
								// passed unfiltered.
								Thing thing = thingManager.getEntity(nodeName);
								if (thing == null) continue;
								
								// Matching any one listed template is enough (OR).
								if (thingTemplatesToMatch != null) {
									boolean matched = false;
									for (Iterator<String> iterator = thingTemplatesToMatch.iterator(); iterator.hasNext();) {
										String thingTemplateToMatch = iterator.next();
										if (thing.IsDerivedFromTemplate(thingTemplateToMatch)) {
											matched = true;
											break;
										}
									}
									if (!matched) {
										continue;
									}
								}
								// Every listed shape must be implemented (AND), the opposite of
								// the template rule above.
								if (thingShapesToMatch != null) {
									boolean matched = true;
									for (Iterator<String> iterator = thingShapesToMatch.iterator(); iterator.hasNext();) {
										String thingShape = iterator.next();
										if (!thing.implementsShape(thingShape)) {
											matched = false;
											break;
										}
									}
									if (!matched) {
										continue;
									}
								}
								// A Thing is excluded through membership in its
								// implemented-templates set, not through IsDerivedFromTemplate as
								// in the match step.
								if (thingTemplatesToExclude != null) {
									boolean matched = false;
									HashSet<String> implementedTemplates = thing.getImplementedThingTemplates();
									for (Iterator<String> iterator = thingTemplatesToExclude.iterator(); iterator.hasNext();) {
										String thingTemplateToExclude = iterator.next();
										if (implementedTemplates.contains(thingTemplateToExclude)) {
											matched = true;
											break;
										}
									}
									if (matched) {
										continue;
									}
								}
								// Implementing any one listed shape excludes the element.
								if (thingShapesToExclude != null) {
									boolean matched = false;
									for (Iterator<String> iterator = thingShapesToExclude.iterator(); iterator.hasNext();) {
										String thingShape = iterator.next();
										if (thing.implementsShape(thingShape)) {
											matched = true;
											break;
										}
									}
									if (matched) {
										continue;
									}
								}
							} else if (nodeType == BrilabexRelationshipTypes.ThingTemplate) {
								String thingTemplateName = nodeName;
								// A template that cannot be resolved by name is dropped.
								ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
								if (thingTemplate == null) continue;
								
								if (thingTemplatesToMatch != null) {
									boolean matched = false;
									for (Iterator<String> iterator = thingTemplatesToMatch.iterator(); iterator.hasNext();) {
										String thingTemplateToMatch = iterator.next();
										if (thingTemplate.isDerivedFromTemplate(thingTemplateToMatch)) {
											matched = true;
											break;
										}
									}
									if (!matched) {
										continue;
									}
								}
								if (thingShapesToMatch != null) {
									boolean matched = true;
									for (Iterator<String> iterator = thingShapesToMatch.iterator(); iterator.hasNext();) {
										String thingShape = iterator.next();
										if (!thingTemplate.implementsShape(thingShape)) {
											matched = false;
											break;
										}
									}
									if (!matched) {
										continue;
									}
								}
								if (thingTemplatesToExclude != null) {
									boolean matched = false;
									HashSet<String> implementedTemplates = thingTemplate.getImplementedThingTemplates();
									for (Iterator<String> iterator = thingTemplatesToExclude.iterator(); iterator.hasNext();) {
										String thingTemplateToExclude = iterator.next();
										// A template is excluded when its own name is listed, not
										// only when one of its implemented templates is listed.
										if (thingTemplateName.equals(thingTemplateToExclude)) {
											matched = true;
											break;
										}
										if (implementedTemplates.contains(thingTemplateToExclude)) {
											matched = true;
											break;
										}
									}
									if (matched) {
										continue;
									}
								}
								if (thingShapesToExclude != null) {
									boolean matched = false;
									for (Iterator<String> iterator = thingShapesToExclude.iterator(); iterator.hasNext();) {
										String thingShape = iterator.next();
										if (thingTemplate.implementsShape(thingShape)) {
											matched = true;
											break;
										}
									}
									if (matched) {
										continue;
									}
								}
							}
						}
						
						// The visibility check runs after the cheaper filters. Hidden elements are
						// never added, so they never use up maxItems.
						if(!EntityUtilities.isVisible(nodeName, nodeType)) continue;
						
						resultNodes.add(element);
						
						// maxItems is a Double, so this is an exact numeric comparison. With
						// maxItems 0, a negative value or a fraction such as 2.5, the size never
						// equals it, and iteration runs until the iterator is exhausted.
						if(resultNodes.size() == maxItems)
						{
							break;
						}
					}
				}
			}
	}
	catch (Exception ex)
	{
		// Any failure, including one from a filter, is rethrown as a plain Exception that carries
		// only the message. The original type and stack trace are not kept.
		throw new Exception("Unable to get search entries: " + ex.getMessage());
	}
	// The result is never null; it is empty when nothing matched.
	return resultNodes;
}
	
}
