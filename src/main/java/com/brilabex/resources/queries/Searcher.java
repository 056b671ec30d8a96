/*
 * Exposes search services that turn loosely typed service arguments into calls on the query back
 * ends (ModelQuery, DataQuery, CollaborationQuery, TagQuery) and return the matches as an
 * InfoTable. Most services follow the same path: record the supplied arguments in a JSON filter
 * object, fill in defaults of 500 returned and 100000 searched items, and read JSON objects of the
 * form {"items":[...]} (sometimes also "excludedItems") into ordered sets. They then run one or
 * more raw queries and copy the matches into a SearchResults collector until its cap is reached.
 * The spotlight and edit services build their rows directly, and createSpotlightResults adds
 * per-entity flag columns to them. Apart from one constant, the class holds no state, so calls on
 * a shared instance do not affect each other.
 */
package com.brilabex.resources.queries;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.IElement;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.persistence.search.TagElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.squeal.queries.CollaborationQuery;
import com.brilabex.squeal.queries.DataQuery;
import com.brilabex.squeal.queries.ModelQuery;
import com.brilabex.squeal.queries.TagQuery;
import com.brilabex.squeal.results.SearchResults;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method here is an independent service call. The only field is a static constant, so
 * calls on the same instance share no per-call state.
 */
@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public class Searcher extends Resource {
   
   
   // Fields ---------------------------------------------------------------------------------   
   private static final SerializationOptions SERIALIZATION_OPTS = 
       new SerializationOptions(new SerializationOption[0]);

   // Public Methods -----------------------------------------------------------------------
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchAll", description="Search everything matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchAll(
         @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING") String searchExpression, 
         @BrilabexServiceParameter(name="dataTags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection dataTags,  
         @BrilabexServiceParameter(name="modelTags", description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection modelTags,  
         @BrilabexServiceParameter(name="types", description="Entity types", baseType="JSON") JSONObject types,
         @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
         @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"}) Double maxSearchItems
         ) throws Exception {
      // The filter object records only the arguments the caller actually supplied. It is built
      // before the defaults below are applied, so a default of 500 or 100000 never appears in it.
      // It is handed to the SearchResults constructor together with the limits.
      JSONObject jsonFilters = JSONUtilities.createJSON();
      if(maxItems != null)
          jsonFilters.put("maxItems", maxItems);         
      if(maxSearchItems != null)
          jsonFilters.put("maxSearchItems", maxSearchItems);         
      if(dataTags != null)
          jsonFilters.put("dataTags", dataTags.toJSON());         
      if(modelTags != null)
          jsonFilters.put("modelTags", modelTags.toJSON());         
      if(searchExpression != null)
          jsonFilters.put("searchExpression", searchExpression);      
      if(types != null)
          jsonFilters.put("types", types);      
      // Defaults are applied only after the filter object is complete: 500 items returned and
      // 100000 items searched when the caller leaves these arguments out.
      if(maxItems == null)
         maxItems = new Double(500.0);      
      if(maxSearchItems == null)
         maxSearchItems = new Double(100000.0);
      
      // Both limits are truncated to int by intValue, so maxItems 2.9 becomes a cap of 2. The
      // collector's own count and cap end the copy loop further down.
      SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
      // The set stays null when types is omitted, which the loop below treats as "accept every
      // type". An object without an "items" array yields an empty set, and the loop treats that
      // the same way.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            // optJSONArray returns null rather than throwing when the key is missing or does not
            // hold an array, so {"items":"Thing"} adds nothing.
            JSONArray typeNames = types.optJSONArray("items"); 
            if(typeNames != null) {
               for(int i = 0; i < typeNames.length(); i++) {
                  // valueOf throws for a name that is not an enum constant, and the empty catch
                  // then stops the loop. For ["Thing","Bogus","Mashup"] the set ends as {Thing},
                  // and the later names are never read.
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch(Exception e) {}
      }
      
      // These initial empty sets matter only for modelResults, which keeps its empty value when
      // data tags are given. The other two are replaced straight away by query results.
      LinkedHashSet<IDataElement> collaborationResults = new LinkedHashSet<IDataElement>();      
      LinkedHashSet<IDataElement> dataResults = new LinkedHashSet<IDataElement>();      
      LinkedHashSet<IModelElement> modelResults = new LinkedHashSet<IModelElement>();

      // Collaboration entries are matched on the expression and both tag sets only. Source tags,
      // source names, entity names and the date range are all passed as null.
      collaborationResults = CollaborationQuery.rawSearchCollaboration(maxSearchItems, searchExpression, dataTags, modelTags, null, null, entityTypes, null, null, null);
      
      dataResults = DataQuery.rawSearchDataContainers(maxSearchItems, searchExpression, dataTags, modelTags, null, null, entityTypes, null, null, null, null);
      // Model elements are searched only when dataTags is null or empty. With data tags present,
      // modelResults stays the empty set created above. maxSearchItems fills both of the first two
      // arguments.
      if(!CollectionUtilities.isNonEmpty(dataTags))
         modelResults = ModelQuery.rawSearchModelElements(maxSearchItems, maxSearchItems, searchExpression, new NamedValueCollection(), "name", modelTags, entityTypes, SearchResults.EXCLUDED_TYPES, null, null, null, null, null, null, null, true, false, null);
      
      LinkedHashSet<IElement> allResults = new LinkedHashSet<IElement>();
      LinkedHashSet<IElement> dataTagTermResults = new LinkedHashSet<IElement>();
      LinkedHashSet<IElement> modelTagTermResults = new LinkedHashSet<IElement>();
      
      // Data-tag vocabulary terms are looked up only when no model tags were given and the
      // expression is a real term. A null, empty or wildcard expression skips this step.
      if(CollectionUtilities.isEmpty(modelTags) && !StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {

         dataTagTermResults = new LinkedHashSet<IElement>(TagQuery.searchTerms(searchExpression, entityTypes, SearchResults.EXCLUDED_TYPES, null, BrilabexRelationshipTypes.DataTags, maxSearchItems.intValue(), false));
      }
      // This mirrors the previous branch. Model-tag vocabulary terms are searched only when no
      // data tags were given and the expression is a real term.
      if(CollectionUtilities.isEmpty(dataTags) && !StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
         modelTagTermResults = new LinkedHashSet<IElement>(TagQuery.searchTerms(searchExpression, entityTypes, SearchResults.EXCLUDED_TYPES, null, BrilabexRelationshipTypes.ModelTags, maxSearchItems.intValue(), false));
      }
      
      // The insertion order sets the final order of results: model elements, then collaboration
      // entries, data containers, data-tag terms and model-tag terms. An element the set already
      // holds by equals is not added again and keeps its first position. When the cap cuts the
      // list short, the groups added first win.
      allResults.addAll(modelResults);
      allResults.addAll(collaborationResults);
      allResults.addAll(dataResults);
      allResults.addAll(dataTagTermResults);
      allResults.addAll(modelTagTermResults);
      
      
        for (IElement results : allResults) {
            // check each entityType
            RelationshipTypes.BrilabexRelationshipTypes type = results.getType();
            // A null or empty entityTypes set accepts every element. Otherwise only elements whose
            // getType is in the set are kept, so a collaboration or data result still has to match
            // the requested types even though the raw queries were already given the same set.
            if (!CollectionUtilities.isNonEmpty(entityTypes) || entityTypes.contains(type)) {
                searchResults.addItem(results);
            } else {
                continue;
            }

            // quit if maxItems reached
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems()) {
                break;
            }
        }
      
      // The collector turns its accepted items into the SearchResults-shaped InfoTable that the
      // service declares.
      return searchResults.toInfoTable();
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @Deprecated
   public InfoTable SearchVocabularyTerms(String searchExpression, String type, JSONObject names, Double maxItems) throws Exception {
       // Delegates to the newer overload with the standard 100000 search limit, so callers of this
       // signature get the same defaults for everything else.
       return SearchVocabularyTerms(searchExpression, type, names, maxItems, 100000d);
   }
   
   
   @BrilabexExtensionApiMethod(since={8,5})
   @BrilabexServiceDefinition(name="SearchVocabularyTerms", description="Search vocabulary terms", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchVocabularyTerms(
         @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING"       ) String searchExpression,
         @BrilabexServiceParameter(name="type", description="Entity type (DataTags, ModelTags)", baseType="STRING") String type,
         @BrilabexServiceParameter(name="names", description="Vocabulary names",          baseType="JSON") JSONObject names,
         @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})                           Double maxItems,
         @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})       Double maxSearchItems
   ) throws Exception {
       
       // The defaults match the other services: 500 rows returned and 100000 items searched.
       if(maxItems == null) {
           maxItems = new Double(500.0);
       }
       if(maxSearchItems == null) {
           maxSearchItems = new Double(100000.0);
       }
       
       // Without a type, model-tag vocabularies are searched. The value must be an enum constant
       // name, because valueOf is applied to it in the query below.
       if(type == null) {
           type = BrilabexRelationshipTypes.ModelTags.name();
       }
       
       // A missing expression becomes the wildcard "*", so the term search runs over all terms
       // instead of receiving null.
       if(searchExpression == null) {
           searchExpression = "*";
       }
       
       // entityNames is null when names is omitted, and then no vocabulary filter applies. As
       // elsewhere, an unknown entry does not throw here, because any exception ends the parsing
       // silently.
       LinkedHashSet<String> entityNames = null;
       if (names != null) {
           entityNames = new LinkedHashSet<String>();
           try {
               JSONArray listNames = names.optJSONArray("items");
               if (listNames != null) {
                   for (int i = 0; i < listNames.length(); i++) {
                       entityNames.add(listNames.getString(i));
                   }
               }
           } catch (Exception e) {
           }
       }

       // No entity-type restriction is passed. The vocabulary names are passed to the query and
       // also checked again in the loop. An unknown type string makes valueOf throw out of the
       // service.
       List<IElement> allResults = TagQuery
               .searchTerms(searchExpression, null,
                       SearchResults.EXCLUDED_TYPES, entityNames,
                       BrilabexRelationshipTypes.valueOf(type),
                       maxSearchItems.intValue(), false);
       
       
       InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");

       for (IElement element : allResults) {
           // The loop relies on searchTerms returning TagElement instances, because the vocabulary
           // name and term are read from that subtype.
           TagElement result = (TagElement) element;
           String vocabularyName = result.getVocabularyName();

           // A second vocabulary-name check runs here, so a term from a vocabulary outside the
           // requested list is dropped even if the query returned it. An empty names list accepts
           // every vocabulary.
           if (CollectionUtilities.isNonEmpty(entityNames) && !entityNames.contains(vocabularyName)) {
               continue;
           }

           Vocabulary vocabulary;
           // The type string is compared exactly. Only "ModelTags" uses the model-tag manager, and
           // any other value that valueOf accepted, such as "DataTags", uses the data-tag manager.
           if (type.equals(BrilabexRelationshipTypes.ModelTags.name())) {
               vocabulary = ModelTagManager.getInstance().getEntity(vocabularyName);
           } else {
               vocabulary = DataTagManager.getInstance().getEntity(vocabularyName);
           }
           
           // Terms whose vocabulary cannot be resolved through its manager are skipped and produce
           // no row.
           if(vocabulary == null)
               continue;

           String vocabularyTerm = result.getName();
           ValueCollection values = new ValueCollection();
           values.put("vocabularyTerm", new StringPrimitive(vocabularyTerm));
           values.put("vocabulary", new StringPrimitive(vocabularyName));
           results.addRow(values);
           
           // The int row count is compared with the Double maxItems after unboxing. The cap is
           // applied before sorting, so the table holds the first maxItems terms in query order,
           // sorted afterwards, and not the alphabetically first maxItems.
           if(results.getRowCount() >= maxItems) {
               break;
           }
       }
           
       // Rows are sorted by term name in ascending order once the table is complete, so the output
       // order does not depend on the order in which the query returned the terms.
       SortCollection sorts = new SortCollection();
       sorts.addSort(new GenericSorter("vocabularyTerm", true, false));
       results.sortRows(sorts);
      
      return results;
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchTags", description="Search vocabularies matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchTags(
         @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING"       ) String searchExpression,
         @BrilabexServiceParameter(name="types", description="Entity types (DataTags, ModelTags)",          baseType="JSON"       ) JSONObject types,
         @BrilabexServiceParameter(name="names", description="Vocabulary names",          baseType="JSON"       ) JSONObject names,
         @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})                           Double maxItems,
         @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})       Double maxSearchItems
   ) throws Exception {
      // As in SearchAll, the filter object holds only the supplied arguments and is recorded
      // before defaults apply. The vocabulary names object is included as given.
      JSONObject jsonFilters = JSONUtilities.createJSON();
      if(maxItems != null)
          jsonFilters.put("maxItems", maxItems);         
      if(maxSearchItems != null)
          jsonFilters.put("maxSearchItems", maxSearchItems);         
      if(searchExpression != null)
          jsonFilters.put("searchExpression", searchExpression);      
      if(types != null)
          jsonFilters.put("types", types);      
      if(names != null)
          jsonFilters.put("names", names);      
      if(maxItems == null)
         maxItems = new Double(500.0);      
      if(maxSearchItems == null)
         maxSearchItems = new Double(100000.0);
      
      // The collector is created here with the truncated limits. Its cap ends the copy loop below.
      SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
      // Types are read as in SearchAll. Only DataTags and ModelTags have any effect further down,
      // and any other names are ignored.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray typeNames = types.optJSONArray("items"); 
            if(typeNames != null) {
               for(int i = 0; i < typeNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch(Exception e) {}
      }
      
      // Vocabulary names are read into an ordered set. The set is passed to the term queries and
      // also used to filter data elements by parent name in the loop.
      LinkedHashSet<String> entityNames = null;
      if(names != null) {
         entityNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = names.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  entityNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }

      // Both term sets start empty, so an expression that is null, empty or a wildcard returns an
      // empty table without running any query.
      LinkedHashSet<IElement> dataTagTermResults = new LinkedHashSet<IElement>();
      LinkedHashSet<IElement> modelTagTermResults = new LinkedHashSet<IElement>();
      
      if(!StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
         // If we are only looking for data tags, we only want those. Ditto for model tags
         if(CollectionUtilities.isNonEmpty(entityTypes)) {
            if(entityTypes.contains(BrilabexRelationshipTypes.DataTags)) {
               dataTagTermResults = new LinkedHashSet<IElement>(TagQuery.searchTerms(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, BrilabexRelationshipTypes.DataTags, maxSearchItems.intValue(), false));
            }
            if(entityTypes.contains(BrilabexRelationshipTypes.ModelTags)) {
               modelTagTermResults = new LinkedHashSet<IElement>(TagQuery.searchTerms(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, BrilabexRelationshipTypes.ModelTags, maxSearchItems.intValue(), false));
            }
         }
         else {
            dataTagTermResults = new LinkedHashSet<IElement>(TagQuery.searchTerms(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, BrilabexRelationshipTypes.DataTags, maxSearchItems.intValue(), false));
            modelTagTermResults = new LinkedHashSet<IElement>(TagQuery.searchTerms(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, BrilabexRelationshipTypes.ModelTags, maxSearchItems.intValue(), false));
         }
      }
      
      LinkedHashSet<IElement> allResults = new LinkedHashSet<IElement>();
      
      // Data-tag terms come first in the merged set, so they fill the result before model-tag
      // terms when the cap is reached.
      allResults.addAll(dataTagTermResults);
      allResults.addAll(modelTagTermResults);

      for(IElement result : allResults) { 
         // With vocabulary names given, an element that implements IDataElement must have a parent
         // name, looked up for its own type, in the list. All other elements pass without this
         // check.
         if(CollectionUtilities.isNonEmpty(entityNames)) {
            RelationshipTypes.BrilabexRelationshipTypes type = result.getType();
            if(result instanceof IDataElement) {
               String parentName = ((IDataElement)result).getParentName(type);
               if(!entityNames.contains(parentName)) {
                  continue;
               }
            }
         }

         // Elements are counted only when added, and the loop stops once the collector reaches its
         // maxItems cap.
         searchResults.addItem(result);

         if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems()) {
            break;
         }
      }
      
      return searchResults.toInfoTable();
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchData", description="Search everything matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchData(
         @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING"       ) String searchExpression, 
         @BrilabexServiceParameter(name="dataTags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection dataTags, 
         @BrilabexServiceParameter(name="dataTypes", description="Data types", baseType="JSON"       ) JSONObject dataTypes,
         @BrilabexServiceParameter(name="names", description="Container names", baseType="JSON"       ) JSONObject names,
         @BrilabexServiceParameter(name="modelTags", description="Model Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection modelTags, 
         @BrilabexServiceParameter(name="sources", description="Sources",        baseType="JSON"       ) JSONObject sources,
         @BrilabexServiceParameter(name="sourceTags", description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags, 
         @BrilabexServiceParameter(name="dataShapes", description="Data shapes",        baseType="JSON"       ) JSONObject dataShapes,
         @BrilabexServiceParameter(name="startDate", description="Start time", baseType="DATETIME"       ) DateTime startDate, 
         @BrilabexServiceParameter(name="endDate", description="End time",       baseType="DATETIME"       ) DateTime endDate,
         @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})                           Double maxItems,
         @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})       Double maxSearchItems
         ) throws Exception {
      // The filter object records only supplied arguments. Tag collections are stored in JSON form
      // and dates as epoch milliseconds from getMillis.
      JSONObject jsonFilters = JSONUtilities.createJSON();
      if(maxItems != null)
          jsonFilters.put("maxItems", maxItems);         
      if(maxSearchItems != null)
          jsonFilters.put("maxSearchItems", maxSearchItems);         
      if(dataTags != null)
          jsonFilters.put("dataTags", dataTags.toJSON());         
      if(sourceTags != null)
          jsonFilters.put("sourceTags", sourceTags.toJSON());         
      if(modelTags != null)
          jsonFilters.put("modelTags", modelTags.toJSON());         
      if(searchExpression != null)
          jsonFilters.put("searchExpression", searchExpression);      
      if(dataTypes != null)
          jsonFilters.put("dataTypes", dataTypes);      
      if(names != null)
          jsonFilters.put("names", names);      
      if(sources != null)
          jsonFilters.put("sources", sources);      
      if(dataShapes != null)
          jsonFilters.put("dataShapes", dataShapes);      
      if(startDate != null)
          jsonFilters.put("startDate", startDate.getMillis());      
      if(endDate != null)
          jsonFilters.put("endDate", endDate.getMillis());      
      if(maxItems == null)
         maxItems = new Double(500.0);      
      if(maxSearchItems == null)
         maxSearchItems = new Double(100000.0);
      
      // Without dataTypes, the search covers DataTable and Stream containers. An object with no
      // "items" array leaves an empty set, which is passed on as is.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(dataTypes != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray listNames = dataTypes.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(listNames.getString(i)));
               }
            }
         } catch(Exception e) {}
      } else {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         entityTypes.add(BrilabexRelationshipTypes.DataTable);
         entityTypes.add(BrilabexRelationshipTypes.Stream);
      }
      
      // Container names, source names and data shape names are each parsed the same way. Each set
      // stays null when its argument is omitted, so the data query gets no restriction for it.
      LinkedHashSet<String> entityNames = null;
      if(names != null) {
         entityNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = names.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  entityNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      
      LinkedHashSet<String> sourceNames = null;
      if(sources != null) {
         sourceNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = sources.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  sourceNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      
      LinkedHashSet<String> dataShapeNames = null;
      if(dataShapes != null) {
         dataShapeNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = dataShapes.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  dataShapeNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      
      // The collector is created only after every filter has been parsed. Its truncated limits end
      // the copy loop below.
      SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

      // Every filter reaches the data query in one call: tags, source tags and names, container
      // types and names, data shapes and the optional date range. Nothing is filtered again
      // afterwards.
      LinkedHashSet<IDataElement> dataItemResults = DataQuery.rawSearchDataContainers(maxSearchItems, searchExpression, dataTags, modelTags, sourceTags, sourceNames, entityTypes, entityNames, dataShapeNames, startDate, endDate);
      // Results are copied in query order until the collector's count reaches maxItems.
      for(IDataElement result : dataItemResults) {
         searchResults.addItem(result);
         if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
            break;
      }
      
      return searchResults.toInfoTable();
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchCollaboration", description="Retrieve a list of all collaboration entries filtered by keyword query and optional date range", category="Queries")
   @BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchCollaboration(
         @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING"       ) String searchExpression, 
         @BrilabexServiceParameter(name="dataTags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection dataTags, 
         @BrilabexServiceParameter(name="names", description="Entity names", baseType="JSON"       ) JSONObject names,
         @BrilabexServiceParameter(name="types", description="Entity types",        baseType="JSON"       ) JSONObject types,
         @BrilabexServiceParameter(name="modelTags", description="Model Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection modelTags, 
         @BrilabexServiceParameter(name="sourceTags", description="Source Tags", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection sourceTags, 
         @BrilabexServiceParameter(name="sources", description="Sources", baseType="JSON"       ) JSONObject sources,
         @BrilabexServiceParameter(name="startDate", description="Start time", baseType="DATETIME"       ) DateTime startDate, 
         @BrilabexServiceParameter(name="endDate", description="End time",       baseType="DATETIME"       ) DateTime endDate,
         @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})                           Double maxItems,
         @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})       Double maxSearchItems
         ) throws Exception {
         // The filter object records only supplied arguments, with tag collections stored as JSON
         // and dates as epoch milliseconds.
         JSONObject jsonFilters = JSONUtilities.createJSON();
      if(maxItems != null)
          jsonFilters.put("maxItems", maxItems);         
      if(maxSearchItems != null)
          jsonFilters.put("maxSearchItems", maxSearchItems);         
      if(dataTags != null)
          jsonFilters.put("dataTags", dataTags.toJSON());         
      if(sourceTags != null)
          jsonFilters.put("sourceTags", sourceTags.toJSON());         
      if(modelTags != null)
          jsonFilters.put("modelTags", modelTags.toJSON());         
      if(searchExpression != null)
          jsonFilters.put("searchExpression", searchExpression);      
      if(types != null)
          jsonFilters.put("types", types);      
      if(names != null)
          jsonFilters.put("names", names);      
      if(sources != null)
          jsonFilters.put("sources", sources);      
      if(startDate != null)
          jsonFilters.put("startDate", startDate.getMillis());      
      if(endDate != null)
          jsonFilters.put("endDate", endDate.getMillis());      
      if(maxItems == null)
         maxItems = new Double(500.0);      
      if(maxSearchItems == null)
         maxSearchItems = new Double(100000.0);
      
      // Requested types are folded onto the two entry types the collaboration query understands:
      // Blog and BlogEntry both become BlogEntry, and Wiki and WikiPage both become WikiPage. Any
      // other type is dropped, so types ["Thing"] leaves an empty set.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray listNames = types.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  BrilabexRelationshipTypes type = BrilabexRelationshipTypes.valueOf(listNames.getString(i));
                  if (type == BrilabexRelationshipTypes.Blog || type == BrilabexRelationshipTypes.BlogEntry) {
                      entityTypes.add(BrilabexRelationshipTypes.BlogEntry);
                  } else if (type == BrilabexRelationshipTypes.Wiki || type == BrilabexRelationshipTypes.WikiPage) {
                      entityTypes.add(BrilabexRelationshipTypes.WikiPage);
                  }
               }
            }
         } catch(Exception e) {}
      } else {
        // Without types, both wiki pages and blog entries are searched.
        entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
        entityTypes.add(BrilabexRelationshipTypes.WikiPage);
        entityTypes.add(BrilabexRelationshipTypes.BlogEntry);
      }
      
      // Source names and entity names are parsed the same way. Each set stays null when its
      // argument is omitted, so the query applies no restriction for it.
      LinkedHashSet<String> sourceNames = null;
      if(sources != null) {
         sourceNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = sources.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  sourceNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      LinkedHashSet<String> entityNames = null;
      if(names != null) {
         entityNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = names.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  entityNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

      // All filters go into a single collaboration query, and its result set is copied into the
      // collector in order until the cap is reached.
      LinkedHashSet<IDataElement> allResults = CollaborationQuery.rawSearchCollaboration(maxSearchItems, searchExpression, dataTags, modelTags, sourceTags, sourceNames, entityTypes, entityNames, startDate, endDate);
      
      for(IDataElement result : allResults) {
         searchResults.addItem(result);
         if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
            break;
      }
      
      return searchResults.toInfoTable();
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchThings", description="Search thing matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchThings(
      @BrilabexServiceParameter( name="searchExpression",    description = "Search expression",      baseType="STRING"                                                                       ) String searchExpression,
      @BrilabexServiceParameter( name="modelTags",           description = "Model Tags",             baseType="TAGS",   aspects={"tagType:ModelTags"}                                        )                 TagCollection modelTags, 
      @BrilabexServiceParameter( name="networks",            description = "Networks",               baseType="JSON"                                                                         )                 JSONObject networks,
      @BrilabexServiceParameter( name="types",               description = "Entity types",           baseType="JSON"                                                                         )                 JSONObject types,
      @BrilabexServiceParameter( name="thingTemplates",      description = "Thing templates",        baseType="JSON"                                                                         )                 JSONObject thingTemplates,
      @BrilabexServiceParameter( name="thingShapes",         description = "Thing shapes",           baseType="JSON"                                                                         )                 JSONObject thingShapes,
      @BrilabexServiceParameter( name="aspects",             description = "Aspects to match",       baseType="JSON"                                                                         )                 JSONObject aspects,
      @BrilabexServiceParameter( name="excludedAspects",     description = "Aspects to exclude",     baseType="JSON"                                                                         )                 JSONObject excludedAspects,
      @BrilabexServiceParameter( name="identifierSearchExpression", description = "Identifier search expression", baseType="STRING"                                                                  )                 String identifierSearchExpression,
      @BrilabexServiceParameter( name="query",               description = "Value-based query expression", baseType="QUERY"                                                                        )                 JSONObject query,   
      @BrilabexServiceParameter( name="maxItems",            description = "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})            Double maxItems,
      @BrilabexServiceParameter( name="maxSearchItems",      description = "Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})        Double maxSearchItems
      ) throws Exception     {
      
      // Set when the search is limited to a single template or shape
      DataShapeDefinition queryDataShape = null;
      
      // The filter object records only supplied arguments. The aspect arguments and
      // identifierSearchExpression are not included, though they do affect the query.
      JSONObject jsonFilters = JSONUtilities.createJSON();
      if(maxItems != null)
          jsonFilters.put("maxItems", maxItems);         
      if(maxSearchItems != null)
          jsonFilters.put("maxSearchItems", maxSearchItems);  
      if(networks != null)
          jsonFilters.put("networks", networks);        
      if(thingTemplates != null)
          jsonFilters.put("thingTemplates", thingTemplates);        
      if(thingShapes != null)
          jsonFilters.put("thingShapes", thingShapes);        
      if(query != null)
          jsonFilters.put("query", query);        
      if(modelTags != null)
          jsonFilters.put("modelTags", modelTags.toJSON());         
      if(searchExpression != null)
          jsonFilters.put("searchExpression", searchExpression);      
      if(types != null)
          jsonFilters.put("types", types);      
      if(maxItems == null)
         maxItems = new Double(500.0);      
      if(maxSearchItems == null)
         maxSearchItems = new Double(100000.0);

      // An identifier expression is passed to the model query as an extra search field named
      // "identifier". With none given, the collection stays empty.
      NamedValueCollection customSearchFields = new NamedValueCollection();
      if(StringUtilities.isNonEmpty(identifierSearchExpression))
          customSearchFields.put("identifier", identifierSearchExpression);
      
      // The three managers are fetched once here and reused inside the loops below to load things,
      // templates and shapes by name.
      ThingManager thingManager = ThingManager.getInstance();
      ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
      ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
      
      SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
      
      // Aspect filters are parsed from JSON, with their values treated as STRING. They stay null
      // when omitted.
      AspectCollection aspectsToMatch = null;       
      if (aspects != null) {
          aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      AspectCollection aspectsToExclude = null;       
      if (excludedAspects != null) {
          aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }

      // Unlike most parsers in this class, these sets are created only when the matching array is
      // present, so an object without "items" leaves thingShapesToMatch null rather than empty.
      // This matters for the isThingsOnly test below.
      LinkedHashSet<String> thingShapesToMatch = null;
      LinkedHashSet<String> thingShapesToExclude = null;
      if(thingShapes != null) {
         try {
            JSONArray thingShapeNames = thingShapes.optJSONArray("items");
            if(thingShapeNames != null) {
               thingShapesToMatch = new LinkedHashSet<String>();
               for(int i = 0; i < thingShapeNames.length(); i++) {
                  thingShapesToMatch.add(thingShapeNames.getString(i));
               }
            }
            thingShapeNames = thingShapes.optJSONArray("excludedItems");
            if(thingShapeNames != null) {
               thingShapesToExclude = new LinkedHashSet<String>();
               for(int i = 0; i < thingShapeNames.length(); i++) {
                  thingShapesToExclude.add(thingShapeNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      
      // Template names are read the same way: the "items" array becomes the match set and the
      // "excludedItems" array the exclusion set, and each stays null when its array is missing.
      LinkedHashSet<String> thingTemplatesToMatch = null;
      LinkedHashSet<String> thingTemplatesToExclude = null;
      if(thingTemplates != null) {
         try {
            JSONArray thingTemplateNames = thingTemplates.optJSONArray("items");
            if(thingTemplateNames != null) {
               thingTemplatesToMatch = new LinkedHashSet<String>();
               for(int i = 0; i < thingTemplateNames.length(); i++) {
                  thingTemplatesToMatch.add(thingTemplateNames.getString(i));
               }
            }
            thingTemplateNames = thingTemplates.optJSONArray("excludedItems");
            if(thingTemplateNames != null) {
               thingTemplatesToExclude = new LinkedHashSet<String>();
               for(int i = 0; i < thingTemplateNames.length(); i++) {
                  thingTemplatesToExclude.add(thingTemplateNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }      
      
      // When no template or shape is requested, the query looks for Things, ThingShapes and
      // ThingTemplates. When either list has names, only Things are queried.
      LinkedHashSet<BrilabexRelationshipTypes> queryEntityTypes = new LinkedHashSet<>();
      if(!CollectionUtilities.isNonEmpty(thingTemplatesToMatch) && !CollectionUtilities.isNonEmpty(thingShapesToMatch)) {
         queryEntityTypes.add(BrilabexRelationshipTypes.Thing);
         queryEntityTypes.add(BrilabexRelationshipTypes.ThingShape);
         queryEntityTypes.add(BrilabexRelationshipTypes.ThingTemplate);
      } else {
         queryEntityTypes.add(BrilabexRelationshipTypes.Thing);
      }
     
      // Without types, entityTypes defaults to Thing, ThingShape and ThingTemplate. It is
      // therefore never null below, and Things are dropped in the loop whenever a supplied types
      // list leaves Thing out.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray typeNames = types.optJSONArray("items"); 
            if(typeNames != null) {
               for(int i = 0; i < typeNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch(Exception e) {}
      } else {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         entityTypes.add(BrilabexRelationshipTypes.Thing);
         entityTypes.add(BrilabexRelationshipTypes.ThingShape);
         entityTypes.add(BrilabexRelationshipTypes.ThingTemplate);
      }
      
      LinkedHashSet<String> networksToMatch = null;
      if(networks != null) {
         networksToMatch = new LinkedHashSet<String>();
         try {
            JSONArray networkNames = networks.optJSONArray("items"); 
            if(networkNames != null) {
               for(int i = 0; i < networkNames.length(); i++) {
                  networksToMatch.add(networkNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      
      // Determine if this query is entirely for things, as shapes and templates would fail additional queries
      boolean isThingsOnly = false;
      // isThingsOnly becomes true when exactly one template is requested and no shape list exists,
      // or exactly one shape is requested and no template list exists. For example, thingTemplates
      // {"items":["A"]} gives true, while ["A","B"] or lists of both kinds give false.
      if( thingTemplatesToMatch == null ) {
         if( thingShapesToMatch == null ) {
            isThingsOnly = false;
         }
         else if( thingShapesToMatch.size() == 1 ) {
            isThingsOnly = true;
         }
      } else if( thingShapesToMatch == null ) {
         if( thingTemplatesToMatch.size() == 1 ) {
            isThingsOnly = true;
         }
      }else {
         isThingsOnly = false;
      }
      // If only Things were requested, return only Things
      if( entityTypes != null ) {
         // A types list of exactly [Thing] also forces isThingsOnly, which then drops every shape
         // and template that the query returns.
         if(entityTypes.size() == 1 && entityTypes.contains(BrilabexRelationshipTypes.Thing)) {
            isThingsOnly = true;
         }
      }
      
      //Now fetch the results
      LinkedHashSet<IModelElement> allResults = ModelQuery.rawSearchModelElements(maxSearchItems, maxSearchItems, searchExpression, customSearchFields, "name", modelTags, queryEntityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, null, true, false, null);
      // This flag starts true and turns false as soon as a shape or template survives the
      // filtering loop. It controls whether a property data shape is looked up afterwards.
      boolean resultsThingsOnly = true;
     
      // Loop over the initial results and filter out the things in networks and entity types we don't want
      
     // Create a new search results list and add the OK thing elements to it
     SearchResults filteredSearchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
     // The filtered elements are kept both in a plain set for the final copy and in a separate
     // collector, whose facets are used only to pick a data shape. searchResults stays empty until
     // the final loops.
     LinkedHashSet<IModelElement> filteredResults = new LinkedHashSet<>();
      
      // Things must load, belong to at least one requested network and have a type in entityTypes.
      // Shapes and templates are checked only against isThingsOnly. Elements of any other type
      // pass unchanged.
      for(IModelElement result : allResults) {
         String name = result.getName();
         RelationshipTypes.BrilabexRelationshipTypes type = result.getType();
         if( type == BrilabexRelationshipTypes.Thing)
         {
            // Thing elements that no longer resolve through the thing manager are skipped.
            Thing thing = thingManager.getEntity(name);
            if(thing == null)
               continue;   
            
            // The network test is an OR: membership in any one listed network keeps the thing. An
            // empty network list matches nothing, so every thing is dropped.
            if(networksToMatch != null) {
               boolean hadMatch = false;
               for(String networkToMatch : networksToMatch) {
                  if(thing.IsInNetwork(networkToMatch)) {
                     hadMatch = true;
                     break;
                  }
               }
               if(!hadMatch)
                  continue;
            }
            if( entityTypes != null) {
               if(!entityTypes.contains(type)) {
                  continue;
               }
            }
         }
         else if( type == BrilabexRelationshipTypes.ThingShape ) {
            // With isThingsOnly set, shapes are dropped. Otherwise, keeping one marks the results
            // as mixed.
            if( isThingsOnly ) continue;
            else resultsThingsOnly = false;
         }
         else if( type == BrilabexRelationshipTypes.ThingTemplate ) {
            // Templates are handled the same way as shapes: dropped when isThingsOnly is set, and
            // otherwise marking the results as mixed.
            if( isThingsOnly ) continue;
            else resultsThingsOnly = false;
         }
         // Didn't get caught anywhere so it's OK
         filteredResults.add(result);
         // The filtered collector counts facets such as the template and shape members found among
         // these results. Those counts drive the third and fourth data shape candidates below.
         filteredSearchResults.addItem(result);
      }

      //Try to find a Data Shape (there's a few options)
      if( resultsThingsOnly || isThingsOnly )
      {
         // Candidate: One thingTemplate is passed in
         boolean shapeAssigned = false;
         // The candidates are tried in a fixed order: a single requested template, a single
         // requested shape, a single template among the result facets, then a single shape among
         // the result facets. shapeAssigned stops the search at the first one that resolves.
         if( thingTemplatesToMatch != null )
         {
            if( thingTemplatesToMatch.size() == 1 )
            {
               // With exactly one name in the set, toArray()[0] is that name. A name that does not
               // resolve leaves shapeAssigned false, and the next candidate is tried.
               ThingTemplate thingTemplate = thingTemplateManager.getEntityDirect((String)thingTemplatesToMatch.toArray()[0]);
               if( thingTemplate != null )
               {
                  // The template's instance property definitions become the data shape that is
                  // used both for property facets on the returned collector and for parsing the
                  // value query below.
                  queryDataShape = thingTemplate.getInstanceMetadata().propertiesToDataShape();
                  searchResults.thingFacets.setPropertyValueShape( queryDataShape );
                  shapeAssigned = true;
               }
            }
         }
         // Candidate: One thingShape is passed in
         if( !shapeAssigned && thingShapesToMatch != null )
         {
            if( thingShapesToMatch.size() == 1 )
            {
               // This is the same step for a single requested shape: it supplies the data shape
               // only when the shape entity exists.
               ThingShape thingShape = thingShapeManager.getEntityDirect((String)thingShapesToMatch.toArray()[0]);
               if( thingShape != null )
               {
                  queryDataShape = thingShape.propertiesToDataShape();
                  searchResults.thingFacets.setPropertyValueShape( queryDataShape );
                  shapeAssigned = true;
               }
            }
         }
         // Candidate: One template is returned 
         if( !shapeAssigned && filteredSearchResults.thingFacets.getThingTemplateFacets().getMembers().size() == 1 )
         {
            // The member map has exactly one key here, so the loop body runs once, for the single
            // template found among the filtered results.
            for( String name : filteredSearchResults.thingFacets.getThingTemplateFacets().getMembers().keySet() )
            {
               ThingTemplate thingTemplate = thingTemplateManager.getEntityDirect(name);
               if( thingTemplate != null )
               {
                  queryDataShape = thingTemplate.getInstanceMetadata().propertiesToDataShape();
                  searchResults.thingFacets.setPropertyValueShape( queryDataShape );
                  shapeAssigned = true;
               }
            }
         }
         // Candidate: One Shape is returned
         if( !shapeAssigned && filteredSearchResults.thingFacets.getThingShapeFacets().getMembers().size() == 1 )
         {
            // This is the same single-member step for shapes. It runs only when neither a
            // requested name nor a returned template produced a data shape.
            for( String name : filteredSearchResults.thingFacets.getThingShapeFacets().getMembers().keySet() )
            {
               ThingShape thingShape = thingShapeManager.getEntityDirect(name);
               if( thingShape != null )
               {
                  queryDataShape = thingShape.propertiesToDataShape();
                  searchResults.thingFacets.setPropertyValueShape( queryDataShape );
                  shapeAssigned = true;
               }
            }
         }
      }
      
      //Evaluate the query if its passed in
      Query propertyQuery = null;
      IFilter filters = null;
      // The value query is parsed only when a data shape was found. In every other case the query
      // argument is ignored, and all filtered results are returned unfiltered.
      if(query != null && queryDataShape != null) {
         propertyQuery = new Query(query);
         propertyQuery.parseQuery(queryDataShape);                                                                                               
         filters = propertyQuery.getFilters();
      }

      // Add list of returned Things/Shapes/Templates to the results
      if( filters == null )
      {
         // Without filters, the filtered elements are copied in query order until the returned
         // collector reaches maxItems.
         for(IModelElement result : filteredResults) {
            searchResults.addItem(result);
            if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
               break;
         }
      } else {
         
         for(IModelElement result : filteredResults) {
            
            RelationshipTypes.BrilabexRelationshipTypes type = result.getType();
            // Only Things are tested against the filters, using their current property values.
            // Shapes and templates that survived earlier filtering are added without a test.
            if( type == BrilabexRelationshipTypes.Thing)
            {
               String name = result.getName();
               // A thing that cannot be loaded at this point is skipped instead of being added
               // unfiltered.
               Thing thing = thingManager.getEntity(name);
               if(thing == null)
                  continue;
               ValueCollection values = thing.getPropertyValues();
               if(!filters.evaluateFilter(values)) {
                  continue;
               }
            }
            
            searchResults.addItem(result);
            if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
               break;
         }
      }
      
      return searchResults.toInfoTable();
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchMashups", description="Search mashup matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchMashups(
         @BrilabexServiceParameter( name="searchExpression", description = "Search expression", baseType="STRING"       ) String searchExpression,
         @BrilabexServiceParameter( name="modelTags",        description = "Tags",              baseType="TAGS",   aspects={"tagType:ModelTags"}                                     )                 TagCollection modelTags, 
         @BrilabexServiceParameter( name="thingTemplates",   description = "Thing templates",   baseType="JSON"                                                                                                            )                 JSONObject thingTemplates,
         @BrilabexServiceParameter( name="thingShapes",      description = "Thing shapes",      baseType="JSON"                                                                                                            )                 JSONObject thingShapes,
         @BrilabexServiceParameter( name="aspects",          description = "Aspects to match",  baseType="JSON"                                                                                                            )                 JSONObject aspects,
         @BrilabexServiceParameter( name="excludedAspects",  description = "Aspects to exclude", baseType="JSON"                                                                                                           )                 JSONObject excludedAspects,   
         @BrilabexServiceParameter( name="maxItems",         description = "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})            Double maxItems,
         @BrilabexServiceParameter( name="maxSearchItems",   description = "Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})        Double maxSearchItems
      ) throws Exception {
         // The filter object records only supplied arguments. The aspect arguments are used in the
         // query but are not recorded here.
         JSONObject jsonFilters = JSONUtilities.createJSON();
         if(maxItems != null)
             jsonFilters.put("maxItems", maxItems);         
         if(maxSearchItems != null)
             jsonFilters.put("maxSearchItems", maxSearchItems);                  
         if(thingTemplates != null)
             jsonFilters.put("thingTemplates", thingTemplates);        
         if(thingShapes != null)
             jsonFilters.put("thingShapes", thingShapes);
         if(modelTags != null)
             jsonFilters.put("modelTags", modelTags.toJSON());      
         if(searchExpression != null)
             jsonFilters.put("searchExpression", searchExpression);      
         if(maxItems == null)
            maxItems = new Double(500.0);      
         if(maxSearchItems == null)
            maxSearchItems = new Double(100000.0);
         
         // Aspect match and exclusion filters are parsed with their values treated as STRING, and
         // each stays null when its argument is omitted.
         AspectCollection aspectsToMatch = null;       
         if (aspects != null) {
             aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
         }
         AspectCollection aspectsToExclude = null;       
         if (excludedAspects != null) {
             aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
         }

         // The query is fixed to mashups, and template or shape relations are checked after the
         // query instead of inside it.
         LinkedHashSet<BrilabexRelationshipTypes> entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         entityTypes.add(BrilabexRelationshipTypes.Mashup);
         
         // Unlike SearchThings, the set is created whenever thingShapes is given. An object
         // without "items" therefore gives an empty set that no mashup can match, so the result is
         // empty.
         LinkedHashSet<String> thingShapesToMatch = null;
         if(thingShapes != null) {
            thingShapesToMatch = new LinkedHashSet<String>();
            try {
               JSONArray thingShapeNames = thingShapes.optJSONArray("items"); 
               if(thingShapeNames != null) {
                  for(int i = 0; i < thingShapeNames.length(); i++) {
                     thingShapesToMatch.add(thingShapeNames.getString(i));
                  }
               }
            } catch(Exception e) {}
         }
         
         LinkedHashSet<String> thingTemplatesToMatch = null;
         if(thingTemplates != null) {
            thingTemplatesToMatch = new LinkedHashSet<String>();
            try {
               JSONArray thingTemplateNames = thingTemplates.optJSONArray("items"); 
               if(thingTemplateNames != null) {
                  for(int i = 0; i < thingTemplateNames.length(); i++) {
                     thingTemplatesToMatch.add(thingTemplateNames.getString(i));
                  }
               }
            } catch(Exception e) {}
         }
         
         SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);         
         LinkedHashSet<IModelElement> allResults = ModelQuery.rawSearchModelElements(maxSearchItems, maxSearchItems, searchExpression, new NamedValueCollection(), "name", modelTags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, null, null, true, false, null);
         
         // The relation check runs only when a shape list or a template list exists. Each one is
         // an OR within its list, and when both are given a mashup must pass both.
         MashupManager mashupManager = MashupManager.getInstance();
         for(IModelElement element : allResults) {
            if(thingShapesToMatch != null || thingTemplatesToMatch != null) {
               String name = element.getName();
               Mashup mashup = mashupManager.getEntityDirect(name);
               if(thingShapesToMatch != null) {
                  boolean hadMatch = false;
                  for(String thingShapeToMatch : thingShapesToMatch) {
                     // Matching compares EntityReference values built from the requested name and
                     // the ThingShape type with the mashup's related shapes, so a template of the
                     // same name would not match here.
                     EntityReference shapeRef = new EntityReference(thingShapeToMatch, BrilabexRelationshipTypes.ThingShape);
                     if(mashup.getRelatedThingShapes().contains(shapeRef)) {
                        hadMatch = true;
                        break;
                     }
                  }
                  if(!hadMatch)
                     continue;
               }
               if(thingTemplatesToMatch != null) {
                  boolean hadMatch = false;
                  for(String thingTemplateToMatch : thingTemplatesToMatch) {
                     // Templates are matched the same way, as references of type ThingTemplate,
                     // against the mashup's related templates.
                     EntityReference templateRef = new EntityReference(thingTemplateToMatch, BrilabexRelationshipTypes.ThingTemplate);
                     if(mashup.getRelatedThingTemplates().contains(templateRef)) {
                        hadMatch = true;
                        break;
                     }
                  }
                  if(!hadMatch)
                     continue;
               }
            }
            // Mashups that pass the relation checks, or every mashup when neither list was given,
            // are copied until the cap is reached.
            searchResults.addItem(element);
            if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
               break;
         }
         
         return searchResults.toInfoTable();
      }
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchPeople", description="Search people matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:SearchResults"})
   public InfoTable SearchPeople(
         @BrilabexServiceParameter( name="searchExpression", description = "Search expression", baseType="STRING"       ) String searchExpression,
         @BrilabexServiceParameter( name="modelTags",        description = "Tags",              baseType="TAGS",   aspects={"tagType:ModelTags"}             )                 TagCollection modelTags, 
         @BrilabexServiceParameter( name="query",            description = "Query expression",  baseType="QUERY"                                                                                                   )                 JSONObject query,  
         @BrilabexServiceParameter( name="aspects",          description = "Aspects to match",  baseType="JSON"                                                                                                    )                 JSONObject aspects,
         @BrilabexServiceParameter( name="excludedAspects",  description = "Aspects to exclude", baseType="JSON"                                                                                                   )                 JSONObject excludedAspects,   
         @BrilabexServiceParameter( name="maxItems",         description = "Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})            Double maxItems,
         @BrilabexServiceParameter( name="maxSearchItems",   description = "Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})        Double maxSearchItems
      ) throws Exception {
         // The filter object records only supplied arguments, so the aspect filters are again
         // missing from it.
         JSONObject jsonFilters = JSONUtilities.createJSON();
         if(maxItems != null)
             jsonFilters.put("maxItems", maxItems);         
         if(maxSearchItems != null)
             jsonFilters.put("maxSearchItems", maxSearchItems);         
         if(query != null)
             jsonFilters.put("query", query);        
         if(modelTags != null)
             jsonFilters.put("modelTags", modelTags.toJSON());      
         if(searchExpression != null)
             jsonFilters.put("searchExpression", searchExpression);      
         if(maxItems == null)
            maxItems = new Double(500.0);      
         if(maxSearchItems == null)
            maxSearchItems = new Double(100000.0);     
         
         AspectCollection aspectsToMatch = null;       
         if (aspects != null) {
             aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
         }
         AspectCollection aspectsToExclude = null;       
         if (excludedAspects != null) {
             aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
         }

         // Only User entities are searched. The optional value query is applied afterwards to each
         // user's property values.
         LinkedHashSet<BrilabexRelationshipTypes> entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         entityTypes.add(BrilabexRelationshipTypes.User);
         
         SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);   
         LinkedHashSet<IModelElement> allResults = ModelQuery.rawSearchModelElements(maxSearchItems, maxSearchItems, searchExpression, new NamedValueCollection(), "name", modelTags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, null, null, true, false, null);
         
         Query propertyQuery = null;
         IFilter filters = null;
         UserManager userManager = UserManager.getInstance();
         // The query's data shape comes from the property values table of the user named
         // "Administrator". The query is parsed against that single shape and then applied to
         // every user found.
         DataShapeDefinition queryDataShape = userManager.getEntityDirect("Administrator").getPropertyValuesAsInfoTable().getDataShape();
         if(query != null && queryDataShape != null) {
            propertyQuery = new Query(query);
            propertyQuery.parseQuery(queryDataShape);                                                                                                
            filters = propertyQuery.getFilters();
         }
         
         // Without a query, every user returned is kept up to the cap. With one, users that no
         // longer load are skipped, as are users whose property values fail the filter.
         for(IModelElement result : allResults) {
            if(filters != null) {
               
               String userName = result.getName();
               User user = userManager.getEntity(userName);
               if(user == null)
                  continue;
               ValueCollection userProperties = user.getPropertyValues();
               if(!filters.evaluateFilter(userProperties)) {
                  continue;
               }
            }
            searchResults.addItem(result);
            if(searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
               break;
         }
         
         return searchResults.toInfoTable();
      }
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchModelTags", description="Search model tag index for matches", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
   public InfoTable SearchModelTags(
         @BrilabexServiceParameter(name="tags", description="Tags to search", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
         @BrilabexServiceParameter(name="types", description="Entity types",          baseType="JSON"       ) JSONObject types, 
         @BrilabexServiceParameter(name="aspects", description="Aspects to match", baseType="JSON") JSONObject aspects,
         @BrilabexServiceParameter(name="excludedAspects", description="Aspects to exclude", baseType="JSON") JSONObject excludedAspects,
         @BrilabexServiceParameter(name="maxItems", description="Maximum search results", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
         ) throws Exception {
      // Only maxItems is defaulted, because this service takes no separate search limit.
      if(maxItems == null)
         maxItems = new Double(500.0);

      AspectCollection aspectsToMatch = null;
      if (aspects != null) {
          aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }

      AspectCollection aspectsToExclude = null;
      if (excludedAspects != null) {
          aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }

      // entityTypes stays null when types is omitted. An unknown type name ends parsing through
      // the empty catch and keeps only the names read before it.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if (types != null) {
          entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
          try {
              JSONArray typeNames = types.optJSONArray("items"); 
              if(typeNames != null) {
                 for(int i = 0; i < typeNames.length(); i++) {
                    entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                 }
              }
          } catch(Exception e) {}
      }

      // The tag search is restricted by entity types and aspects only. No excluded types, template
      // or shape filters, or timespan are passed, and maxItems is truncated to int.
      return TagQuery.searchModelTags(tags, entityTypes, null, aspectsToMatch, aspectsToExclude, null, null, maxItems.intValue(), null);
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchDataTags", description="Search data tag index for matches", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
   public InfoTable SearchDataTags(
         @BrilabexServiceParameter(name="tags", description="Tags to search", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
         @BrilabexServiceParameter(name="types", description="Entity types",          baseType="JSON"       ) JSONObject types, 
         @BrilabexServiceParameter(name="maxItems", description="Maximum search results", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
         ) throws Exception {
      if(maxItems == null)
         maxItems = new Double(500.0);

      // Types are parsed as in SearchModelTags. An object without "items" leaves an empty set
      // rather than null.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if (types != null) {
          entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();

          try {
              JSONArray typeNames = types.optJSONArray("items"); 
              if(typeNames != null) {
                 for(int i = 0; i < typeNames.length(); i++) {
                    entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                 }
              }
          } catch(Exception e) {}
      }

      // This is the data-tag counterpart of SearchModelTags, without aspect filters: only the
      // tags, the entity types and the item limit reach the query.
      return TagQuery.searchDataTags(tags, entityTypes, null, null, null, null, null, maxItems.intValue(), null);
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchModelTagTerm", description="Search model tag index for matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
   public InfoTable SearchModelTagTerm(
         @BrilabexServiceParameter(name="term", description="Term to search", baseType="STRING") String term,
         @BrilabexServiceParameter(name="types", description="Entity types",          baseType="JSON"       ) JSONObject types,
        @BrilabexServiceParameter(name="names", description="Vocabulary names",          baseType="JSON"       ) JSONObject names,
         @BrilabexServiceParameter(name="maxItems", description="Maximum search results", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
         ) throws Exception {
      if(maxItems == null)
         maxItems = new Double(500.0);
      
      // Entity types and vocabulary names are parsed into ordered sets. Each stays null when its
      // argument is omitted.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray typeNames = types.optJSONArray("items"); 
            if(typeNames != null) {
               for(int i = 0; i < typeNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch(Exception e) {}
      }
      
      LinkedHashSet<String> entityNames = null;
      if(names != null) {
         entityNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = names.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  entityNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }

      // A single-term lookup in model-tag vocabularies, limited to the given entity types and
      // vocabulary names. The term is passed exactly as received.
      return TagQuery.searchTerm(term,  entityTypes, null, entityNames, BrilabexRelationshipTypes.ModelTags, maxItems.intValue());
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchDataTagTerm", description="Search data tag index for matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
   public InfoTable SearchDataTagTerm(
         @BrilabexServiceParameter(name="term", description="Term to search", baseType="STRING") String term,
         @BrilabexServiceParameter(name="types", description="Entity types",          baseType="JSON") JSONObject types,
        @BrilabexServiceParameter(name="names", description="Vocabulary names",          baseType="JSON") JSONObject names,
         @BrilabexServiceParameter(name="maxItems", description="Maximum search results", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
         ) throws Exception {
      if(maxItems == null)
         maxItems = new Double(500.0);
      
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      if(types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray typeNames = types.optJSONArray("items"); 
            if(typeNames != null) {
               for(int i = 0; i < typeNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch(Exception e) {}
      }
      
      LinkedHashSet<String> entityNames = null;
      if(names != null) {
         entityNames = new LinkedHashSet<String>();
         try {
            JSONArray listNames = names.optJSONArray("items"); 
            if(listNames != null) {
               for(int i = 0; i < listNames.length(); i++) {
                  entityNames.add(listNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }

      // The same single-term lookup as SearchModelTagTerm, run against data-tag vocabularies
      // instead.
      return TagQuery.searchTerm(term,  entityTypes, null, entityNames, BrilabexRelationshipTypes.DataTags, maxItems.intValue());
   }
   


   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="FindModelTagTerm", description="Search model tag index for matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:VocabularyTermList"})
   public InfoTable FindModelTagTerm(
         @BrilabexServiceParameter(name="term", description="Term to search", baseType="STRING") String term,
         @BrilabexServiceParameter(name="maxItems", description="Maximum search results", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
         ) throws Exception {
      if(maxItems == null)
         maxItems = new Double(500.0);
      
      // findTerm searches model-tag vocabularies for the term and returns a
      // VocabularyTermList-shaped table capped at maxItems.
      return TagQuery.findTerm(term,  BrilabexRelationshipTypes.ModelTags, maxItems.intValue());
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="FindDataTagTerm", description="Search data tag index for matches based on a term", category="Queries")
   @BrilabexServiceResult(name="result", description="Search Results", baseType="INFOTABLE", aspects={"dataShape:VocabularyTermList"})
   public InfoTable FindDataTagTerm(
         @BrilabexServiceParameter(name="term", description="Term to search", baseType="STRING") String term,
         @BrilabexServiceParameter(name="maxItems", description="Maximum search results", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
         ) throws Exception {
      if(maxItems == null)
         maxItems = new Double(500.0);
      
      // The same lookup as FindModelTagTerm, run against data-tag vocabularies.
      return TagQuery.findTerm(term,  BrilabexRelationshipTypes.DataTags, maxItems.intValue());
   }
   
   @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={7,1})
   @Deprecated
   public InfoTable SpotlightSearch(
           String searchExpression, 
           TagCollection tags,  
           JSONObject types, 
           JSONObject thingTemplates,
           JSONObject thingShapes,
           JSONObject aspects,
           JSONObject excludedAspects,
           DateTime startDate, 
           DateTime endDate,
           Boolean searchDescriptions,
           Boolean withPermissions,
           String sortBy,
           Boolean isAscending,
           Double maxItems,
           Double maxSearchItems
           ) throws Exception 
   {
      // Forwards every argument to the newer overload with a null project name.
      return SpotlightSearch(searchExpression, tags, types, thingTemplates, thingShapes, aspects, excludedAspects, startDate, endDate, searchDescriptions, withPermissions, sortBy, isAscending, maxItems, maxSearchItems, null);
   }
   
   @BrilabexExtensionApiMethod(since={7,1})
   @BrilabexServiceDefinition(name="SpotlightSearch", description="Spotlight search", category="Queries")
   @BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:SpotlightSearch"})
   public InfoTable SpotlightSearch(
           @BrilabexServiceParameter(name="searchExpression",          description="Search expression", baseType="STRING") String searchExpression, 
           @BrilabexServiceParameter(name="tags",                      description="Tags",              baseType="TAGS",       aspects={"tagType:ModelTags"})       TagCollection tags,  
           @BrilabexServiceParameter(name="types",                     description="Entity types",      baseType="JSON")         JSONObject types, 
           @BrilabexServiceParameter(name="thingTemplates",            description="Thing templates",   baseType="JSON")         JSONObject thingTemplates,
           @BrilabexServiceParameter(name="thingShapes",               description="Thing shapes",      baseType="JSON")         JSONObject thingShapes,
           @BrilabexServiceParameter(name="aspects",                   description="Aspects to match",  baseType="JSON")         JSONObject aspects,
           @BrilabexServiceParameter(name="excludedAspects",           description="Aspects to exclude", baseType="JSON")         JSONObject excludedAspects,
           @BrilabexServiceParameter(name="startDate",                 description="Only return entities modified since this date", baseType="DATETIME")     DateTime startDate,
           @BrilabexServiceParameter(name="endDate",                   description="Only return entities modified before this date", baseType="DATETIME") DateTime endDate,
           @BrilabexServiceParameter(name="searchDescriptions",        description="Search descriptions in addition to names", baseType="BOOLEAN", aspects={"defaultValue:true"})  Boolean searchDescriptions,
           @BrilabexServiceParameter(name="withPermissions",           description="Include user permissions", baseType="BOOLEAN", aspects={"defaultValue:false"})                  Boolean withPermissions,
           @BrilabexServiceParameter(name="sortBy",                    description="Sort mode", baseType="STRING", aspects={"defaultValue:name"})                                  String sortBy,
           @BrilabexServiceParameter(name="isAscending",               description="Ascending search", baseType="BOOLEAN", aspects={"defaultValue:true"})                        Boolean isAscending,
           @BrilabexServiceParameter(name="maxItems",                  description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})                           Double maxItems,
           @BrilabexServiceParameter(name="maxSearchItems",            description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})                       Double maxSearchItems,
           @BrilabexServiceParameter(name="projectName",               description="Project Name", baseType="PROJECTNAME")                       String projectName
           ) throws Exception {
      InfoTable interimResults = null;
      
      // Aspect filters are parsed with their values treated as STRING, and each stays null when
      // omitted.
      AspectCollection aspectsToMatch = null;       
      if (aspects != null) {
         aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      AspectCollection aspectsToExclude = null;       
      if (excludedAspects != null) {
         aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      LinkedHashSet<BrilabexRelationshipTypes> excludedEntityTypes = null;
      
      // Only "lastModifiedDate" and "name" are accepted sort modes
      if (sortBy == null) {
          sortBy = "name";
      } else if ((!(sortBy.equals("lastModifiedDate")) && !(sortBy.equals("name")))) {
          sortBy = "name";
      }

      // Unlike the other services, entityTypes is created only when an "items" array exists, so
      // types {} leaves it null. "excludedItems" fills a separate exclusion set in the same way.
      if(types != null) {
          try {
              JSONArray typeNames = types.optJSONArray("items");
              if (typeNames != null) {
                  entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
                  for (int i = 0; i < typeNames.length(); i++) {
                      entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                  }
              }
              JSONArray excludedTypeNames = types.optJSONArray("excludedItems");
              if (excludedTypeNames != null) {
                  excludedEntityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
                  for (int i = 0; i < excludedTypeNames.length(); i++) {
                      excludedEntityTypes.add(BrilabexRelationshipTypes.valueOf(excludedTypeNames.getString(i)));
                  }
              }
          } catch (Exception e) {
          }
      }
      // Without an explicit exclusion list, the standard spotlight exclusions apply. Passing
      // "excludedItems":[] replaces them with an empty set, so nothing is excluded.
      if(excludedEntityTypes == null) {
          excludedEntityTypes = SearchResults.SPOTLIGHT_EXCLUDED_TYPES;
      }
      // Shape and template names are split into match and exclusion sets. Each set stays null when
      // its array is missing.
      LinkedHashSet<String> thingShapesToMatch = null;
      LinkedHashSet<String> thingShapesToExclude = null;
      if(thingShapes != null) {
         try {
            JSONArray thingShapeNames = thingShapes.optJSONArray("items");
            if(thingShapeNames != null) {
               thingShapesToMatch = new LinkedHashSet<String>();
               for(int i = 0; i < thingShapeNames.length(); i++) {
                  thingShapesToMatch.add(thingShapeNames.getString(i));
               }
            }
            thingShapeNames = thingShapes.optJSONArray("excludedItems");
            if(thingShapeNames != null) {
               thingShapesToExclude = new LinkedHashSet<String>();
               for(int i = 0; i < thingShapeNames.length(); i++) {
                  thingShapesToExclude.add(thingShapeNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      
      LinkedHashSet<String> thingTemplatesToMatch = null;
      LinkedHashSet<String> thingTemplatesToExclude = null;
      if(thingTemplates != null) {
         try {
            JSONArray thingTemplateNames = thingTemplates.optJSONArray("items");
            if(thingTemplateNames != null) {
               thingTemplatesToMatch = new LinkedHashSet<String>();
               for(int i = 0; i < thingTemplateNames.length(); i++) {
                  thingTemplatesToMatch.add(thingTemplateNames.getString(i));
               }
            }
            thingTemplateNames = thingTemplates.optJSONArray("excludedItems");
            if(thingTemplateNames != null) {
               thingTemplatesToExclude = new LinkedHashSet<String>();
               for(int i = 0; i < thingTemplateNames.length(); i++) {
                  thingTemplatesToExclude.add(thingTemplateNames.getString(i));
               }
            }
         } catch(Exception e) {}
      }
      // A timespan is built when either bound is given, so an open-ended range with only startDate
      // or only endDate still reaches the query.
      Timespan timespan = null;
      if (startDate != null || endDate != null) {
          timespan = new Timespan(startDate, endDate, "");
      }
                  
      // With no real search term and some tags given, the tag search is used. It receives maxItems
      // but ignores sortBy, searchDescriptions and projectName.
      if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
          if (CollectionUtilities.isNonEmpty(tags)) {
            interimResults = TagQuery.searchModelTags(tags, entityTypes, excludedEntityTypes, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, maxItems.intValue(), timespan);
          } else {
            // With no term and no tags, a wildcard model search runs over all matching entities,
            // sorted by sortBy, with the inverse of isAscending as the order flag.
            interimResults = ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, 
                                                               "*", 
                                                               new NamedValueCollection(), 
                                                               sortBy, tags, 
                                                               entityTypes, 
                                                               excludedEntityTypes, aspectsToMatch, aspectsToExclude, 
                                                               thingTemplatesToMatch, 
                                                               thingShapesToMatch, 
                                                               thingTemplatesToExclude, 
                                                               thingShapesToExclude, 
                                                               timespan, 
                                                               searchDescriptions, !isAscending, projectName);
          }
        } else {
            // With a real term, the same entity search runs with the expression instead of "*",
            // and with every filter and the project name passed through.
            interimResults = ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, 
                                                               searchExpression, 
                                                               new NamedValueCollection(), 
                                                               sortBy, tags, 
                                                               entityTypes, 
                                                               excludedEntityTypes, aspectsToMatch, aspectsToExclude, 
                                                               thingTemplatesToMatch, 
                                                               thingShapesToMatch, 
                                                               thingTemplatesToExclude, 
                                                               thingShapesToExclude, 
                                                               timespan, 
                                                               searchDescriptions, !isAscending, projectName);
      }
      // Spotlight results get the system, editable and modification columns, plus permission
      // columns when withPermissions is set, but no persistence column.
      InfoTable results = createSpotlightResults(withPermissions, false, interimResults);
      
     
      // Sort the final results
      SortCollection sorts = new SortCollection();
      // The rows are sorted again on the normalized sortBy column, so the final order is set here
      // whichever query produced the rows.
      sorts.addSort(new GenericSorter(sortBy, isAscending, false));
      results.sortRows(sorts);
      
      return results;
   }
   
   /**
    * Add isSystemObject, etc columns
    */
   private InfoTable createSpotlightResults(Boolean withPermissions, Boolean withPersistent, InfoTable interimResults) throws Exception {
      // Create the results table from the data shape
      InfoTable results;
      // withPersistent selects the data shape that has the extra isPersistent column. The only
      // caller that sets it is SearchThingsByTemplateWithPersistent.
      if(withPersistent) {
         results = InfoTableInstanceFactory.createInfoTableFromDataShape("SpotlightSearchWithPersistent");
      } else {
         results = InfoTableInstanceFactory.createInfoTableFromDataShape("SpotlightSearch");
      }
      
      // Each row needs "name" and "type" columns. The type string selects the entity manager, and
      // rows whose entity no longer exists are left out of the results.
      for(ValueCollection row : interimResults.getRows()) {
          String name = row.getStringValue("name");
          String type = row.getStringValue("type");
          BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
          RootEntity entity = manager.getEntity(name);
          if(entity == null) 
              continue;
          
          results.addRow(row);
          // These flags and the last-modified date are read from the loaded entity, not taken from
          // the interim row.
          row.put("isSystemObject", new BooleanPrimitive(entity.isSystemObject()));
          row.put("isEditable", new BooleanPrimitive(entity.isEditable()));
          row.put("isExtension", new BooleanPrimitive(entity.isExtensionObject()));
          row.put("isEditableSystemObject", new BooleanPrimitive(entity.isEditableSystemObject()));
          row.put("isEditableExtensionObject", new BooleanPrimitive(entity.isEditableExtensionObject()));
          row.put("lastModifiedDate", new DatetimePrimitive(entity.getLastModifiedDate()));
          
          // Each permission check throws when access is denied, and the catch leaves the flag
          // false. So a row gets read, update and delete values of true only for checks that
          // returned normally.
          if(withPermissions) {
              boolean bRead = false;
              try {
                  manager.checkReadPermission(entity, false);
                  bRead = true;
              } catch(Exception e) {
                  
              }
          
              boolean bUpdate = false;
              try {
                  manager.checkUpdatePermission(entity, false);
                  bUpdate = true;
              } catch(Exception e) {
                  
              }
              boolean bDelete = false;
              try {
                  manager.checkDeletePermission(entity, false);
                  bDelete = true;
              } catch(Exception e) {
                  
              }
              
              row.put("read", new BooleanPrimitive(bRead));
              row.put("update", new BooleanPrimitive(bUpdate));
              row.put("delete", new BooleanPrimitive(bDelete));
          }

          if(withPersistent) {
              // isPersistent is true when the entity has an ID, which is how transient things are
              // told apart from stored ones.
              row.put("isPersistent", new BooleanPrimitive(entity.hasID()));
          }
      }

      return results;
   }
   
   @BrilabexServiceDefinition(name="SearchActiveEdits", description="Search active edits", isPrivate=true, category="Queries")
   @BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:SpotlightSearch"})
   public InfoTable SearchActiveEdits(
           @BrilabexServiceParameter(name="editedBy",         description="Currently being edited by", baseType="STRING") String editedBy,
           @BrilabexServiceParameter(name="sortBy",           description="Sort mode", baseType="STRING", aspects={"defaultValue:name"})                            String sortBy,
           @BrilabexServiceParameter(name="isAscending",      description="Ascending search", baseType="BOOLEAN", aspects={"defaultValue:true"})                 Boolean isAscending,
           @BrilabexServiceParameter(name="maxItems",         description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})                           Double maxItems
           ) throws Exception {
       // The table follows the EditedEntities shape. It is returned empty when the thread has no
       // security context.
       InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("EditedEntities");
       
      SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
      if(securityContext == null)
          return results;
     
      String currentUser = securityContext.getName();
      
      int nItemCount = 0;
      // The label lets the cap leave both loops at once. Managers are walked in their ordered
      // sequence, and each manager's entities in collection order.
      managers:
      for(BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
          
         for(Object collectionMember  : manager.getEntityCollection().values()) {
            RootEntity entity = (RootEntity)collectionMember ;
            
            // The editor filter applies only when editedBy is non-empty.
            // Otherwise every visible entity of every manager is listed until maxItems is reached.
            try{
                // Entities that fail the visibility check for the calling context are skipped
                // without raising an error.
                entity.checkVisibilityAuthorization(PermissionTypes.Visibility, securityContext, false);
            } catch(Exception e) {
                continue;
            }
            if(StringUtilities.isNonEmpty(editedBy)) {
                // "*" matches any editor, "." the current user, anything else a specific user
                if(editedBy.equals("*")) {
                    if(StringUtilities.isNullOrEmpty(entity.GetEditUserName())) 
                        continue;
                } else if(editedBy.equals(".")) {
                    if(!(entity.GetEditUserName().equals(currentUser)))
                        continue;
                } else if(!entity.GetEditUserName().equals(editedBy)) 
                    continue;
            }
            
            // Each row carries name, description, entity type name, edit time and editing user,
            // read straight from the entity.
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(entity.getName()));
            values.put("description", new StringPrimitive(entity.getDescription()));
            values.put("type", new StringPrimitive(entity.getEntityType().name()));
            values.put("editTime", new DatetimePrimitive(entity.GetEditDate()));
            values.put("editUserName", new StringPrimitive(entity.GetEditUserName()));
            
            results.addRow(values);
            
            // The count spans all managers. With maxItems 500, the 500th added row ends the scan,
            // so later managers contribute nothing.
            nItemCount++;
            if(nItemCount >= maxItems)
                break managers;
         }
      }
      
      // Only "editTime" and "name" are accepted sort modes
      if (sortBy == null) {
          sortBy = "name";
      } else if ((!(sortBy.equals("editTime")) && !(sortBy.equals("name")))) {
          sortBy = "name";
      }
      
      // Sort the results
      SortCollection sorts = new SortCollection();
      // Sorting happens after the cap, so the rows are the first maxItems found in manager order
      // and are only then sorted on the normalized column.
      sorts.addSort(new GenericSorter(sortBy, isAscending, false));
      results.sortRows(sorts);
      
      return results;
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchModelEntities", description="Retrieve a list of all model entities filtered by keyword query", category="Queries")
   @BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
   public InfoTable SearchModelEntities(
      @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING")                                                            String searchExpression, 
      @BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:ModelTags"})                                                       TagCollection tags,  
      @BrilabexServiceParameter(name="types", description="Entity types",          baseType="JSON"                          )                                           JSONObject types, 
      @BrilabexServiceParameter(name="aspects", description="Aspects to match", baseType="JSON") JSONObject aspects,
      @BrilabexServiceParameter(name="excludedAspects", description="Aspects to exclude", baseType="JSON") JSONObject excludedAspects,
      @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})            Double maxItems,
      @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})        Double maxSearchItems
      ) throws Exception {
      
      // Aspect filters are parsed as in the other model searches and stay null when omitted.
      AspectCollection aspectsToMatch = null;       
      if (aspects != null) {
          aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      AspectCollection aspectsToExclude = null;       
      if (excludedAspects != null) {
          aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      
      if (types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray typeNames = types.optJSONArray("items");
            if (typeNames != null) {
               for (int i = 0; i < typeNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch (Exception e) {
         }
      }
      
      // An empty or wildcard expression needs more input. Tags switch to the tag search, a single
      // type lists that manager's entity descriptors, several types raise a bad-request error, and
      // neither tags nor types raise "Invalid Query".
      if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
         if (CollectionUtilities.isNonEmpty(tags)) {
            return TagQuery.searchModelTags(tags, entityTypes, null, aspectsToMatch, aspectsToExclude, null, null, maxItems.intValue(), null);
         }
         else if (CollectionUtilities.isNonEmpty(entityTypes)) {
            if (entityTypes.size() == 1) {
               for (BrilabexRelationshipTypes type : entityTypes) {
                  BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
                  // The single-type branch lists descriptors straight from the manager, capped at
                  // maxItems. Tags and aspect filters do not apply in this branch.
                  return manager.getEntityDescriptors(maxItems.intValue(), null);
               }
               throw new InvalidRequestException("Invalid Query", StatusCode.STATUS_BAD_REQUEST);
            } else {
               throw new InvalidRequestException("Invalid Query - You Must Specify an Entity Type For Wildcard Queries", StatusCode.STATUS_BAD_REQUEST);
            }
         }
         else {
            throw new InvalidRequestException("Invalid Query", StatusCode.STATUS_BAD_REQUEST);
         }
      }
      
      // A real term runs the model entity search sorted by name. The call matches
      // SearchModelEntitiesWithRestrictions except that null stands where that method passes
      // SearchResults.EXCLUDED_TYPES.
      return ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, new NamedValueCollection(), "name", tags, entityTypes, null, aspectsToMatch, aspectsToExclude, null, null, null, true, false, null);
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchThingsByShape", description="Return a list of all the things that implement this shape and their data", category="Queries")
   @BrilabexServiceResult(name="result", description="Implementing Things With Data", baseType="INFOTABLE", aspects={"dataShape:RootEntityList"})
   public InfoTable SearchThingsByShape(
                          @BrilabexServiceParameter(name="thingShape", description="Thing shape", baseType="THINGSHAPENAME")                 String thingShape,
                          @BrilabexServiceParameter(name="maxItems",  description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
                          @BrilabexServiceParameter(name="tags",      description="Tags to search on", baseType="TAGS",   aspects={"tagType:ModelTags"} )   TagCollection tags,  
                          @BrilabexServiceParameter(name="nameMask", description="Name pattern",     baseType="STRING"                                  )             String nameMask,  
                          @BrilabexServiceParameter(name="query",     description="Query definition", baseType="QUERY"               )                   JSONObject query  
                         )  throws Exception 
   {

      // A missing shape name is rejected with a bad-request status before any lookup is made.
      if( thingShape == null ) {
         throw new InvalidRequestException("No Thing Shape name was provided", StatusCode.STATUS_BAD_REQUEST);
      }
      
      ThingShape selectedThingShape = ThingShapeManager.getInstance().getEntityDirect(thingShape);
      if( selectedThingShape == null )
      {
         // An unknown shape name is reported with a not-found status that includes the requested
         // name.
         throw new InvalidRequestException("Thing Shape : ["+ thingShape +"] does not exist", StatusCode.STATUS_NOT_FOUND);
      }
      
      // The shape entity itself runs the query over its implementing things, applying the tag,
      // name mask and value query filters and the item limit.
      return selectedThingShape.QueryImplementingThingsWithData( maxItems, tags, nameMask, query );
   }
   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchThingsByTemplate", description="Return a list of all the things that implement this template and their data", category="Queries")
   @BrilabexServiceResult(name="result", description="Implementing Things With Data", baseType="INFOTABLE", aspects={"dataShape:RootEntityList"})
   public InfoTable SearchThingsByTemplate(
                          @BrilabexServiceParameter(name="thingTemplate", description="Thing template", baseType="THINGTEMPLATENAME")                String thingTemplate,
                          @BrilabexServiceParameter(name="maxItems",        description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
                          @BrilabexServiceParameter(name="tags",            description="Tags to search on", baseType="TAGS",              aspects={"tagType:ModelTags"})  TagCollection tags,  
                          @BrilabexServiceParameter(name="nameMask",        description="Name pattern",      baseType="STRING"         )                         String nameMask,  
                          @BrilabexServiceParameter(name="query",           description="Query definition",  baseType="QUERY")                                          JSONObject query  
                         )  throws Exception 
   {

      // This mirrors SearchThingsByShape for templates: a null name gives a bad-request status,
      // and an unknown name gives not-found.
      if( thingTemplate == null ) {
         throw new InvalidRequestException("No Thing Template name was provided", StatusCode.STATUS_BAD_REQUEST);
      }
      
      ThingTemplate selectedThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplate);
      if( selectedThingTemplate == null )
      {
         throw new InvalidRequestException("Thing Template : ["+ thingTemplate +"] does not exist", StatusCode.STATUS_NOT_FOUND);
      }

      // The template entity runs the query over its implementing things, with their data, filtered
      // by tags, name mask and the value query.
      return selectedThingTemplate.QueryImplementingThingsWithData(maxItems, tags, nameMask, query);
   }
   
   @BrilabexExtensionApiMethod(since={8,0})
   @BrilabexServiceDefinition(name="SearchThingsByTemplateWithPersistent", description="Return a list of all the things that implement this template, including transient Things", category="Queries")
   @BrilabexServiceResult(name="result", description="Implementing Things including isPersistent flag", baseType="INFOTABLE", aspects={"dataShape:SpotlightSearchWithPersistent"})
   public InfoTable SearchThingsByTemplateWithPersistent(
                          @BrilabexServiceParameter(name="thingTemplate", description="Thing template", baseType="THINGTEMPLATENAME")                String thingTemplate,
                          @BrilabexServiceParameter(name="maxItems",        description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
                          @BrilabexServiceParameter(name="nameMask",        description="Name pattern",      baseType="STRING"         )                         String nameMask
                         )  throws Exception 
   {

      // The name is validated in the same order as SearchThingsByTemplate: first it must be
      // present, then it must resolve to an existing template.
      if( thingTemplate == null ) {
         throw new InvalidRequestException("No Thing Template name was provided", StatusCode.STATUS_BAD_REQUEST);
      }
      
      ThingTemplate selectedThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplate);
      if( selectedThingTemplate == null )
      {
         throw new InvalidRequestException("Thing Template : ["+ thingTemplate +"] does not exist", StatusCode.STATUS_NOT_FOUND);
      }

      // The template is queried without tags or a value query. A "type" column set to Thing is
      // added to every row because createSpotlightResults picks each row's entity manager from
      // that column.
      InfoTable interimResults = selectedThingTemplate.QueryImplementingThings(maxItems, null, nameMask, null);
      interimResults.addField(new FieldDefinition("type", BaseTypes.STRING));
      for(ValueCollection row : interimResults.getRows()) {
          row.put("type", new StringPrimitive(RelationshipTypes.BrilabexRelationshipTypes.Thing.toString()));
      }
      
      // Permissions are skipped and the persistence flag is added, producing rows in the
      // SpotlightSearchWithPersistent shape for every implementing thing that still resolves.
      return createSpotlightResults(false, true, interimResults);
   }
   
   

   
   @BrilabexExtensionApiMethod(since={6,6})
   @BrilabexServiceDefinition(name="SearchModelEntitiesWithRestrictions", description="Retrieve a list of all model entities that are SQUEAL friendly", category="Queries")
   @BrilabexServiceResult(name="result", description="Matching entries", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
   public InfoTable SearchModelEntitiesWithRestrictions(
      @BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING")                                                            String searchExpression, 
      @BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:ModelTags"})                                                       TagCollection tags,  
      @BrilabexServiceParameter(name="types", description="Entity types",          baseType="JSON"                          )                                           JSONObject types, 
      @BrilabexServiceParameter(name="aspects", description="Aspects to match", baseType="JSON") JSONObject aspects,
      @BrilabexServiceParameter(name="excludedAspects", description="Aspects to exclude", baseType="JSON") JSONObject excludedAspects,
      @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"})            Double maxItems,
      @BrilabexServiceParameter(name="maxSearchItems", description="Maximum number of items to search", baseType="NUMBER", aspects={"defaultValue:100000"})        Double maxSearchItems
      ) throws Exception {
      
      // Aspect filters are parsed the same way as in SearchModelEntities, and each stays null when
      // its argument is omitted.
      AspectCollection aspectsToMatch = null;       
      if (aspects != null) {
          aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      AspectCollection aspectsToExclude = null;       
      if (excludedAspects != null) {
          aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING, SERIALIZATION_OPTS);
      }
      
      // An unknown type name ends parsing through the empty catch, keeping only the types read
      // before it.
      LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
      
      if (types != null) {
         entityTypes = new LinkedHashSet<BrilabexRelationshipTypes>();
         try {
            JSONArray typeNames = types.optJSONArray("items");
            if (typeNames != null) {
               for (int i = 0; i < typeNames.length(); i++) {
                  entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
               }
            }
         } catch (Exception e) {
         }
      }
      
      // Wildcard handling matches SearchModelEntities, except that the tag search excludes
      // SearchResults.EXCLUDED_TYPES and a multi-type request gets the plain "Invalid Query"
      // message.
      if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
         if (CollectionUtilities.isNonEmpty(tags)) {
            return TagQuery.searchModelTags(tags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, maxItems.intValue(), null);
         }
         else if(CollectionUtilities.isNonEmpty(entityTypes)) {
            if(entityTypes.size() == 1) {
               for (BrilabexRelationshipTypes type : entityTypes) {
                  BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
                  // In the single-type branch, descriptors come straight from that type's manager,
                  // so neither the exclusion list nor the aspect filters apply to them.
                  return manager.getEntityDescriptors(maxItems.intValue(), null);
               }
               throw new InvalidRequestException("Invalid Query", StatusCode.STATUS_BAD_REQUEST);
            }
            else {
               throw new InvalidRequestException("Invalid Query", StatusCode.STATUS_BAD_REQUEST);
            }
         }
         else {
            throw new InvalidRequestException("Invalid Query", StatusCode.STATUS_BAD_REQUEST);
         }
      }
      // A real term runs the model entity search sorted by name, with SearchResults.EXCLUDED_TYPES
      // removing the excluded entity types from the matches.
      return ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, new NamedValueCollection(), "name", tags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, true, false, null);
   }

}
