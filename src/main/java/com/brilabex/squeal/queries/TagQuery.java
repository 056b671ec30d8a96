/*
 * Runs tag and vocabulary-term searches and returns the matching entities, either as element sets
 * or as InfoTables built from the EntityDescriptor data shape. Each node-search method takes its
 * candidates from a new MultiSearchProvider and filters them in a fixed order: null check, type
 * include, type exclude, aspect include and exclude (model searches only), last-modified timespan
 * (model searches only), template and shape rules for Things and ThingTemplates, then visibility.
 * It stops once maxItems distinct elements have passed. The table-building methods wrap these node
 * searches and turn each element into a descriptor row. Term searches first find vocabulary terms
 * and can then run a tag-node search for each term. No state is kept between calls; the Thing and
 * ThingTemplate managers are fetched as singletons on each call.
 */
package com.brilabex.squeal.queries;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.persistence.provider.IDataSearchProvider;
import com.brilabex.persistence.provider.IModelSearchProvider;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.IElement;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.persistence.search.MultiSearchProvider;
import com.brilabex.persistence.search.TagElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A static-only holder of search helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class TagQuery {

	/**
	 * Name of the data shape used for every result table built here; each row is one entity
	 * descriptor's value collection.
	 */
	private static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
	private static final String TYPE_VOCABULARYTERMLIST = "VocabularyTermList";

	private TagQuery() {
		// Utility Only
	}

	/**
	 * Full model search: every include and exclude list is passed on to searchModelTagNodes, and
	 * each result becomes one descriptor row. Rows keep the order of the LinkedHashSet, which is
	 * the order in which the provider returned the elements.
	 */
	public static InfoTable searchModelTags(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
			AspectCollection aspectsToMatch, AspectCollection aspectsToExclude,
			LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude,
			int maxItems, Timespan timespan) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		LinkedHashSet<IModelElement> resultNodes = searchModelTagNodes(tags, entityTypes, entityTypesToExclude, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch,
				thingTemplatesToExclude, thingShapesToExclude, maxItems, timespan);

		for (IModelElement resultNode : resultNodes) {
			it.addRow(resultNode.getEntityDescriptor().toValueCollection());
		}
		return it;
	}

	/**
	 * Same as the full overload, but both template and shape exclusion lists are passed as null,
	 * so the node search skips those two exclusion checks.
	 */
	public static InfoTable searchModelTags(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
			AspectCollection aspectsToMatch, AspectCollection aspectsToExclude,
			LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch,
			int maxItems, Timespan timespan) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		LinkedHashSet<IModelElement> resultNodes = searchModelTagNodes(tags, entityTypes, entityTypesToExclude, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch,
				null, null, maxItems, timespan);

		for (IModelElement resultNode : resultNodes) {
			it.addRow(resultNode.getEntityDescriptor().toValueCollection());
		}
		return it;
	}

	/**
	 * Data-side counterpart of searchModelTags; the exclusion lists are passed as null and rows
	 * come from the IDataElement results in search order.
	 */
	public static InfoTable searchDataTags(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
			AspectCollection aspectsToMatch, AspectCollection aspectsToExclude, LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch,
			int maxItems, Timespan timespan) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		LinkedHashSet<IDataElement> resultNodes = searchDataTagNodes(tags, entityTypes, entityTypesToExclude, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, null, null,
				maxItems, timespan);

		for (IDataElement resultNode : resultNodes) {
			it.addRow(resultNode.getEntityDescriptor().toValueCollection());
		}
		return it;
	}


	/**
	 * Term search that always asks for tagged entities too (includeTaggedEntities is true). The
	 * table can therefore mix rows for the vocabulary terms with rows for the entities tagged with
	 * them, each term followed by its entities.
	 */
	public static InfoTable searchTerm(String term, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,LinkedHashSet<String> entityNames,
			BrilabexRelationshipTypes vocabularyType, int maxItems) throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
		List<IElement> tagResults = searchTerms(term, entityTypes, entityTypesToExclude, entityNames, vocabularyType, maxItems, true);

		for (IElement tagElement : tagResults) {
			// Every element, term or tagged entity, is turned back into a descriptor by its ID
			// rather than by a method on the element itself.
			EntityDescriptor entity = ModelProviderUtilities.getEntityDescriptor(tagElement.getID());
			ValueCollection values = entity.toValueCollection();	
			it.addRow(values);
		}
		
		return it;
	}
	
	/**
	 * Generic form of the tag-node search that returns IElement, used by searchTerms. Its filter
	 * chain matches searchModelTagNodes. maxItems is checked only after an element is added, so a
	 * maxItems of 0 or less still returns the first element that passes every filter.
	 */
	public static LinkedHashSet<IElement> searchTagNodes(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
			BrilabexRelationshipTypes vocabularyType, AspectCollection aspectsToMatch, AspectCollection aspectsToExclude,
			LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude,
			int maxItems, Timespan timespan) throws Exception {
		LinkedHashSet<IElement> resultNodes = new LinkedHashSet<IElement>();
		ThingManager thingManager = ThingManager.getInstance();
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

		List<IModelElement> matches = new ArrayList<IModelElement>();
		IModelSearchProvider searcher = new MultiSearchProvider();
		
		//First find all entities that match the given tags
		matches = searcher.searchModel(tags).getAll();
		
		//Iterate over the entities and keep the ones that match the criteria
		for (IModelElement nEntity : matches) {

			// The provider's list may contain null entries; these are skipped rather than
			// dereferenced.
			if (nEntity == null)
				continue;

			// The type filter runs only when isNonEmpty holds, so an empty include set lets every
			// type through.
			if (CollectionUtilities.isNonEmpty(entityTypes)) {
				BrilabexRelationshipTypes type = nEntity.getType();
				if (!entityTypes.contains(type))
					continue;
			}
			
			// Exclusion runs after inclusion, so a type named in both sets is dropped.
			if (CollectionUtilities.isNonEmpty(entityTypesToExclude)) {
				BrilabexRelationshipTypes type = nEntity.getType();
				if (entityTypesToExclude.contains(type))
					continue;
			}
			
			// The entity's aspects are read as strings and must match the requested collection; a
			// null or empty collection turns this filter off.
			if (aspectsToMatch != null && aspectsToMatch.size() > 0) {
				AspectCollection entityAspects = nEntity.getAspects(BaseTypes.STRING);
				if (!entityAspects.matches(aspectsToMatch))
					continue;
			}
			
			// The reverse of the check above: an entity whose aspects match the exclusion
			// collection is dropped.
			if (aspectsToExclude != null && aspectsToExclude.size() > 0) {
				AspectCollection entityAspects = nEntity.getAspects(BaseTypes.STRING);
				if (entityAspects.matches(aspectsToExclude))
					continue;
			}

			// With no timespan there is no date filter; otherwise the entity's last-modified
			// instant must fall inside it.
			if (timespan != null && !timespan.containsInstant(nEntity.getLastModifiedDate()))
				continue;
			
			BrilabexRelationshipTypes nodeType = nEntity.getType();
			String nodeName = nEntity.getName();					
			// Template and shape rules apply only when at least one of the four lists is non-null,
			// and only to Things and ThingTemplates; other entity types pass through untouched. An
			// empty but non-null thingTemplatesToMatch rejects every Thing and template: the loop
			// never runs, so matched stays false.
			if(thingTemplatesToMatch != null || thingShapesToMatch != null || thingTemplatesToExclude != null || thingShapesToExclude != null) {
				if (BrilabexRelationshipTypes.Thing == nodeType) {
					// These checks need the live Thing, so a name the manager cannot resolve drops
					// the entity.
					Thing thing = thingManager.getEntity(nodeName);
					if (thing == null) {
						continue;
					}
					// Any-of rule: deriving from one listed template is enough to keep the Thing.
					if(thingTemplatesToMatch != null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if(thing.IsDerivedFromTemplate(thingTemplateToMatch)) {
								matched = true;
								break;
							}
						}
						if(!matched) {
							continue;
						}						
					}
					// All-of rule: matched starts true and the first missing shape clears it. An
					// empty shape set therefore passes.
					if(thingShapesToMatch != null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch){
							if(!thing.implementsShape(thingShape)) {
								matched = false;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					// Uses the Thing's implemented-template set; a single listed template found
					// there excludes the Thing.
					if(thingTemplatesToExclude != null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thing.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude){
							if(implementedTemplates.contains(thingTemplateToExclude)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					// A Thing that implements any listed shape is excluded.
					if(thingShapesToExclude != null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude){
							if(thing.implementsShape(thingShape)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					
				} else if(BrilabexRelationshipTypes.ThingTemplate == nodeType) {
					//This is a thing template
					String thingTemplateName = nodeName;
					// Templates are resolved by name through the template manager; an unknown name
					// drops the entity.
					ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
					if (thingTemplate == null) {
						continue;
					}
					// Same any-of rule as for Things, using the template's own derivation check.
					if(thingTemplatesToMatch != null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if(thingTemplate.isDerivedFromTemplate(thingTemplateToMatch)) {
								matched = true;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					// All-of shape rule, as for Things; an empty set passes.
					if(thingShapesToMatch != null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch){
							if(!thingTemplate.implementsShape(thingShape)) {
								matched = false;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					// For templates the exclusion also compares the template's own name, so
					// listing the template itself excludes it, as does listing any template it
					// implements.
					if(thingTemplatesToExclude != null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thingTemplate.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude){
							if(thingTemplateName.equals(thingTemplateToExclude)) {
								matched = true;
								break;
							} else if(implementedTemplates.contains(thingTemplateToExclude)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					if(thingShapesToExclude != null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude){
							if(thingTemplate.implementsShape(thingShape)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
				}
			}
			// Visibility is checked last, for every entity type, after the cheaper in-memory
			// filters.
			if (!EntityUtilities.isVisible(nodeName, nodeType))
				continue;
			// The LinkedHashSet drops duplicates, so the size compared with maxItems counts
			// distinct elements. Example: with maxItems 2 and candidates A, A, B, the loop stops
			// after B with two results.
			resultNodes.add(nEntity);
			if (resultNodes.size() >= maxItems)
				break;
		}

		return resultNodes;
	}


	/**
	 * Model-typed version of the tag-node search, used by both searchModelTags overloads. The
	 * filters and the maxItems cap behave exactly as in searchTagNodes.
	 */
	public static LinkedHashSet<IModelElement> searchModelTagNodes(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,			
			AspectCollection aspectsToMatch, AspectCollection aspectsToExclude,
			LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch, LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude,
			int maxItems, Timespan timespan) throws Exception {
		LinkedHashSet<IModelElement> resultNodes = new LinkedHashSet<IModelElement>();
		ThingManager thingManager = ThingManager.getInstance();
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

		IModelSearchProvider searcher = new MultiSearchProvider();
		List<IModelElement> matches = null;

		// The model search returns a result holder; getAll flattens it into the list that is
		// filtered below.
		matches = searcher.searchModel(tags).getAll();

		// Candidates are handled in provider order, so once the maxItems cap is reached, later
		// candidates are never considered.
		for (IModelElement nEntity : matches) {

			if (nEntity == null)
				continue;

			if (CollectionUtilities.isNonEmpty(entityTypes)) {
				BrilabexRelationshipTypes type = nEntity.getType();
				if (!entityTypes.contains(type))
					continue;
			}
			
			if (CollectionUtilities.isNonEmpty(entityTypesToExclude)) {
				BrilabexRelationshipTypes type = nEntity.getType();
				if (entityTypesToExclude.contains(type))
					continue;
			}

			if (aspectsToMatch != null && aspectsToMatch.size() > 0) {
				AspectCollection entityAspects = nEntity.getAspects(BaseTypes.STRING);
				if (!entityAspects.matches(aspectsToMatch))
					continue;
			}
			
			if (aspectsToExclude != null && aspectsToExclude.size() > 0) {
				AspectCollection entityAspects = nEntity.getAspects(BaseTypes.STRING);
				if (entityAspects.matches(aspectsToExclude))
					continue;
			}
			
			if (timespan != null && !timespan.containsInstant(nEntity.getLastModifiedDate()))
				continue;
			
			BrilabexRelationshipTypes nodeType = nEntity.getType();
			String nodeName = nEntity.getName();					
			if(thingTemplatesToMatch != null || thingShapesToMatch != null || thingTemplatesToExclude != null || thingShapesToExclude != null) {
				// Thing branch: requires the live Thing, then applies template any-of, shape
				// all-of, template exclusion and shape exclusion in that order.
				if (BrilabexRelationshipTypes.Thing == nodeType) {
					Thing thing = thingManager.getEntity(nodeName);
					if (thing == null) {
						continue;
					}
					if(thingTemplatesToMatch != null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if(thing.IsDerivedFromTemplate(thingTemplateToMatch)) {
								matched = true;
								break;
							}						
						}
						if(!matched) {
							continue;
						}
					}
					if(thingShapesToMatch != null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch){
							if(!thing.implementsShape(thingShape)) {
								matched = false;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					if(thingTemplatesToExclude != null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thing.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude){
							if(implementedTemplates.contains(thingTemplateToExclude)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					if(thingShapesToExclude != null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude){
							if(thing.implementsShape(thingShape)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}	
				} else if(BrilabexRelationshipTypes.ThingTemplate == nodeType) {
					//This is a thing template
					String thingTemplateName = nodeName;
					ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
					if (thingTemplate == null) {
						continue;
					}
					if(thingTemplatesToMatch != null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if(thingTemplate.isDerivedFromTemplate(thingTemplateToMatch)) {
								matched = true;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					if(thingShapesToMatch != null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch){
							if(!thingTemplate.implementsShape(thingShape)) {
								matched = false;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					if(thingTemplatesToExclude != null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thingTemplate.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude){
							if(thingTemplateName.equals(thingTemplateToExclude)) {
								matched = true;
								break;
							} else if(implementedTemplates.contains(thingTemplateToExclude)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					if(thingShapesToExclude != null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude){
							if(thingTemplate.implementsShape(thingShape)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
				}
			}
			// Entities that pass every other filter but are not visible by name and type are
			// dropped without counting toward maxItems.
			if (!EntityUtilities.isVisible(nodeName, nodeType))
				continue;
			resultNodes.add(nEntity);
			if (resultNodes.size() >= maxItems)
				break;
		}

		return resultNodes;
	}


	/**
	 * Data-side tag-node search, used by searchDataTags. The provider returns the candidate list
	 * directly. After the type filters, the template, shape and visibility rules and the maxItems
	 * cap work as in the model search.
	 */
	public static LinkedHashSet<IDataElement> searchDataTagNodes(TagCollection tags, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude,
			AspectCollection aspectsToMatch, AspectCollection aspectsToExclude,LinkedHashSet<String> thingTemplatesToMatch, LinkedHashSet<String> thingShapesToMatch,
			LinkedHashSet<String> thingTemplatesToExclude, LinkedHashSet<String> thingShapesToExclude,int maxItems, Timespan timespan) throws Exception {
		LinkedHashSet<IDataElement> resultNodes = new LinkedHashSet<IDataElement>();
		ThingManager thingManager = ThingManager.getInstance();
		ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

		IDataSearchProvider searcher = new MultiSearchProvider();
		List<IDataElement> matches = null;

		// searchData returns a plain list, so unlike searchModel there is no getAll step.
		matches = searcher.searchData(tags);

		for (IDataElement nEntity : matches) {

			if (nEntity == null)
				continue;

			if (CollectionUtilities.isNonEmpty(entityTypes)) {
				BrilabexRelationshipTypes type = nEntity.getType();
				if (!entityTypes.contains(type))
					continue;
			}
			
			if (CollectionUtilities.isNonEmpty(entityTypesToExclude)) {
				BrilabexRelationshipTypes type = nEntity.getType();
				if (entityTypesToExclude.contains(type))
					continue;
			}
			
			// Type and name are read once here and reused by the template, shape and visibility
			// checks below.
			BrilabexRelationshipTypes nodeType = nEntity.getType();
			String nodeName = nEntity.getName();					
			if(thingTemplatesToMatch != null || thingShapesToMatch != null || thingTemplatesToExclude != null || thingShapesToExclude != null) {
				if (BrilabexRelationshipTypes.Thing == nodeType) {
					Thing thing = thingManager.getEntity(nodeName);
					if (thing == null) {
						continue;
					}
					if(thingTemplatesToMatch != null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if(thing.IsDerivedFromTemplate(thingTemplateToMatch)) {
								matched = true;
								break;
							}						
						}
						if(!matched) {
							continue;
						}
					}
					if(thingShapesToMatch != null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch){
							if(!thing.implementsShape(thingShape)) {
								matched = false;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					if(thingTemplatesToExclude != null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thing.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude){
							if(implementedTemplates.contains(thingTemplateToExclude)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					if(thingShapesToExclude != null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude){
							if(thing.implementsShape(thingShape)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}	
				} else if(BrilabexRelationshipTypes.ThingTemplate == nodeType) {
					//This is a thing template
					String thingTemplateName = nodeName;
					ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
					if (thingTemplate == null) {
						continue;
					}
					if(thingTemplatesToMatch != null) {
						boolean matched = false;
						for(String thingTemplateToMatch : thingTemplatesToMatch) {
							if(thingTemplate.isDerivedFromTemplate(thingTemplateToMatch)) {
								matched = true;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					if(thingShapesToMatch != null) {
						boolean matched = true;
						for(String thingShape : thingShapesToMatch){
							if(!thingTemplate.implementsShape(thingShape)) {
								matched = false;
								break;
							}
						}
						if(!matched) {
							continue;
						}
					}
					if(thingTemplatesToExclude != null) {
						boolean matched = false;
						HashSet<String> implementedTemplates = thingTemplate.getImplementedThingTemplates();
						for(String thingTemplateToExclude : thingTemplatesToExclude){
							if(thingTemplateName.equals(thingTemplateToExclude)) {
								matched = true;
								break;
							} else if(implementedTemplates.contains(thingTemplateToExclude)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
					if(thingShapesToExclude != null) {
						boolean matched = false;
						for(String thingShape : thingShapesToExclude){
							if(thingTemplate.implementsShape(thingShape)) {
								matched = true;
								break;
							}
						}
						if(matched) {
							continue;
						}
					}
				}
			}
			// Visibility is checked with the same name and type used by the template and shape
			// checks above.
			if (!EntityUtilities.isVisible(nodeName, nodeType))
				continue;
			resultNodes.add(nEntity);
			if (resultNodes.size() >= maxItems)
				break;
		}

		return resultNodes;
	}
	
	/**
	 * Finds vocabulary terms, keeps those whose vocabulary name is allowed, and when asked, adds
	 * after each term the entities tagged with it. nItemCount counts terms and tagged entities
	 * together but is checked only at the points shown, so the list can exceed maxItems. Example:
	 * maxItems 3 and a first term with five tagged entities: the term is added, then three
	 * entities bring the count to 3 and end the inner loop, then the count rises to 4 and ends the
	 * outer loop. The result holds four elements.
	 */
	public static List<IElement> searchTerms(String term, LinkedHashSet<BrilabexRelationshipTypes> entityTypes, LinkedHashSet<BrilabexRelationshipTypes> entityTypesToExclude, LinkedHashSet<String> entityNames, BrilabexRelationshipTypes vocabularyType, int maxItems, boolean includeTaggedEntities) throws Exception {
		List<IElement> filteredElements = new ArrayList<IElement>();
		MultiSearchProvider multiSearcher = new MultiSearchProvider();
		// maxItems is also passed to the provider's term search, and each tagged-entity search
		// below applies it too.
		List<TagElement> tagElements = multiSearcher.searchVocabularyTerms(term, vocabularyType,maxItems);

		int nItemCount = 0;
		for (TagElement element : tagElements) {
			// When entityNames has members, only terms whose vocabulary name is among them are
			// kept; an empty set keeps every term.
			if (CollectionUtilities.isNonEmpty(entityNames)) {
				if (!entityNames.contains(element.getVocabularyName()))
					continue;
			}		
			// The term itself is always added before its tagged entities, so callers see each term
			// followed by its entities.
			filteredElements.add(element);
			if(includeTaggedEntities) {
				// A one-link tag collection built from the term's vocabulary and name finds
				// exactly the entities tagged with this term.
				TagCollection tags = new TagCollection();
				tags.add(new TagLink(element.getVocabularyName(), element.getName()));
				// Aspect, template and shape lists and the timespan are all null here, so only the
				// type filters, visibility and the maxItems cap apply to tagged entities.
				LinkedHashSet<IElement> taggedEntities = searchTagNodes(tags, entityTypes, entityTypesToExclude, vocabularyType, null, null, null, null, null, null, maxItems, null);
				for(IElement node : taggedEntities) {
					filteredElements.add(node);
					nItemCount++;
					// Ends only the inner loop; the outer check below then counts the term and
					// ends the outer loop as well.
					if (nItemCount >= maxItems) {
						break;
					}
				}
			}
			
			nItemCount++;
			if (nItemCount >= maxItems) {
				break;
			}
		}
		return filteredElements;
	}
	
	/**
	 * Hands the term lookup straight to a new provider and returns its table unchanged, with none
	 * of the filtering done above.
	 */
	public static InfoTable findTerm(String term,
			BrilabexRelationshipTypes vocabularyType,int maxItems) throws Exception {
		MultiSearchProvider multiSearcher = new MultiSearchProvider();
		
		
		return multiSearcher.findTerm(term, vocabularyType, maxItems);
	}

	/**
	 * Resolves the name of an element's container by looking up the element's ID.
	 */
	private static String getContainerName(IElement element)
			throws Exception {
		return ModelProviderUtilities.getContainerName(element.getID());
	}

	/**
	 * Resolves the relationship type of an element's container by looking up the element's ID.
	 */
	private static BrilabexRelationshipTypes getContainerType(IElement element)
			throws Exception {
		return ModelProviderUtilities.getContainerType(element.getID());
	}

}
