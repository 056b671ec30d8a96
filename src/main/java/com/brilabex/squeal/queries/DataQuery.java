package com.brilabex.squeal.queries;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.persistence.provider.IDataSearchProvider;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.persistence.search.MultiSearchProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.TagCollection;

import java.util.LinkedHashSet;
import java.util.List;

import org.joda.time.DateTime;

public final class DataQuery
{
    private DataQuery() { }


    /**
     * Merges two searches into one ordered set: data-tag matches first, then expression matches
     * from DataTables. maxItems caps each search call separately. With the default of 500, a tag
     * search plus three matching DataTables can return up to 2000 elements. Duplicates collapse by
     * the elements' equals and hashCode.
     */
    public static LinkedHashSet<IDataElement> rawSearchDataContainers(// The result will contain only this number of elements.
            Double maxItems,
            // Search criteria - Queries everything in index that matches the expression.
            String searchExpression,
            // Search criteria - Returns items that match ALL the tags
            TagCollection dataTags,
            // Search criteria - Search within these models (Streams, DataTables) only
            TagCollection modelTags,
            // Search criteria - Returns items whose source entity matches these tags
            TagCollection sourceTags,
            // Search criteria - Returns items whose source contains ANY of the sources
            LinkedHashSet<String> sources,
            // Search criteria - Returns items with elements of specified types
            LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes,
            // Search criteria - Will limit search to these names
            LinkedHashSet<String> entityNames,
            // Search criteria - Will limit search to Streams and DataTables that use any of these data shapes
            LinkedHashSet<String> dataShapeNames,
            // Search criteria - Search contents within this timeframe.
            DateTime startDate,
            DateTime endDate) throws Exception
    {
        if (maxItems == null){ maxItems = new Double(500); }

        LinkedHashSet<IDataElement> resultElements = new LinkedHashSet<>();


        // Entry types are normalised to their container type names, so asking for StreamEntry or
        // Stream has the same effect below.
        LinkedHashSet<String> entityTypeNames = new LinkedHashSet<>();
        if(entityTypes != null)
        {
            for(RelationshipTypes.BrilabexRelationshipTypes type : entityTypes)
            {
                if(type == RelationshipTypes.BrilabexRelationshipTypes.StreamEntry)
                {
                    entityTypeNames.add(RelationshipTypes.BrilabexRelationshipTypes.Stream.name());
                }
                else if(type == RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry)
                {
                    entityTypeNames.add(RelationshipTypes.BrilabexRelationshipTypes.DataTable.name());
                }
                else
                {
                    entityTypeNames.add(type.name());
                }
            }
        }

        // Only entry types reach the tag search. If entityTypes names neither streams nor data
        // tables, this set stays empty, and the tag search then applies no type filter at all.
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> searchDataTypes = new LinkedHashSet<>();
        if(CollectionUtilities.isNonEmpty(entityTypes))
        {
            if(entityTypeNames.contains(RelationshipTypes.BrilabexRelationshipTypes.Stream.name()))
            {
                searchDataTypes.add(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
            }
            if(entityTypeNames.contains(RelationshipTypes.BrilabexRelationshipTypes.DataTable.name()))
            {
                searchDataTypes.add(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
            }
        }
        // Have a data tag criteria
        if(CollectionUtilities.isNonEmpty(dataTags))
        {
            // This runs whether or not searchExpression is given. intValue truncates the limit, so
            // 2.9 becomes 2.
            LinkedHashSet<IDataElement> dataTagResults = searchDataTagNodes(dataTags, modelTags, sources, sourceTags,
                    searchDataTypes, dataShapeNames, maxItems.intValue());
            resultElements.addAll(dataTagResults);
        }

        // Search for data using raw data searcher
        if(StringUtilities.isNonEmpty(searchExpression))
        {
            try
            {
                ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();

                // The expression search covers DataTables only. It runs only when no types were
                // requested or the request includes DataTable or DataTableEntry, so a request for
                // streams alone skips it.
                if (CollectionUtilities.isEmpty(entityTypes) ||
                        searchDataTypes.contains(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry))
                {
                    ThingTemplate template = thingTemplateManager
                            .getEntityDirect(RelationshipTypes.BrilabexRelationshipTypes.DataTable.name());

                    EntityReferenceCollection allDataTables = ThingTemplateUtilities.getAllImplementingThings(template);

                    for (EntityReference entityReference : allDataTables )
                    {
                        // A non-empty entityNames restricts which DataTables are searched by
                        // expression; it does not filter the tag-search results.
                        if (CollectionUtilities.isNonEmpty(entityNames) && !entityNames.contains(entityReference.getName()))
                        {
                            continue;
                        }

                        Thing thing = (Thing)entityReference.getReference();

                        if (thing != null && thing instanceof DataTableThing)
                        {
                            // When dataShapeNames is given, DataTables with no data shape name are
                            // skipped.
                            if(CollectionUtilities.isNonEmpty(dataShapeNames))
                            {
                                if(!(thing instanceof IData))
                                {
                                    continue;
                                }

                                String dataShapeName = ((IData)thing).getDataShapeName();
                                if(StringUtilities.isNullOrEmpty(dataShapeName) ||
                                        dataShapeNames.contains(dataShapeName) == false)
                                {
                                    continue;
                                }
                            }

                            DataTableThing dataTable = (DataTableThing) thing;
                            if(CollectionUtilities.isNonEmpty(modelTags) && dataTable.getTags().matches(modelTags) == false)
                            {
                                continue;
                            }

                            IDataSearchProvider searcher = new MultiSearchProvider();
                            // "*" is treated as match-all. The expression is dropped, and only
                            // data tags, sources, source tags and dates filter the entries.
                            if (!searchExpression.equals("*"))
                            {
                                resultElements.addAll(searcher.queryDataElements(dataTable.getEngine(),
                                        maxItems.intValue(), searchExpression, dataTags, sources, sourceTags, startDate, endDate));
                            }
                            else
                            {
                                resultElements.addAll(searcher.queryDataElements(dataTable.getEngine(),
                                        maxItems.intValue(), dataTags, sources, sourceTags, startDate, endDate));
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure in this block, including the template lookup, is rethrown with a
                // prefixed message and the original exception as cause.
                throw new Exception("Unable to search data: " + ex.getMessage(), ex);
            }
        }

        return resultElements;
    }

    /**
     * Searches the index by data tags, then filters each hit in memory. Search order is kept, and
     * the loop stops once maxItems elements have been accepted.
     */
    public static LinkedHashSet<IDataElement> searchDataTagNodes(
            // Search criteria - Returns items that match ALL the tags
            TagCollection dataTags,
            // Search criteria - Search within these models (Streams, DataTables) only
            TagCollection modelTags,
            // Search criteria - Returns items whose source contains ANY of the sources
            LinkedHashSet<String> sources,
            // Search criteria - Returns items whose source entity matches these tags
            TagCollection sourceTags,
            // Search criteria - Returns items with elements of specified types
            LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes,
            // Search criteria - Will limit search to Streams and DataTables that use any of these data shapes
            LinkedHashSet<String> dataShapeNames,
            // The result will contain only this number of elements.
            int maxItems) throws Exception {
        ThingManager thingManager = ThingManager.getInstance();

        LinkedHashSet<IDataElement> resultNodes = new LinkedHashSet<>();

        int nItemCount = 0;

        IDataSearchProvider searcher = new MultiSearchProvider();
        List<IDataElement> matches = null;
        // Only dataTags goes to the index; every other criterion below is applied per element.
        matches = searcher.searchData(dataTags);

        for (IDataElement nEntry : matches) {
            RelationshipTypes.BrilabexRelationshipTypes type = nEntry.getType();

            // Only return elements of the requested types
            if (entityTypes != null && entityTypes.size() > 0) {
                if (entityTypes.contains(type) == false) {
                    continue;
                }
            }

            if(CollectionUtilities.isNonEmpty(sources)) {
                // check if we contain any of the sources requested
                String source = nEntry.getSource();
                boolean matches_source = sources.contains(source);

                if(matches_source == false) {
                    continue;
                }
            }

            if(CollectionUtilities.isNonEmpty(sourceTags) ) {

                String source = nEntry.getSource();

                // When the source entity cannot be found, the source-tag check is skipped and the
                // element is kept.
                RootEntity entity = ContributionUtilities.findSource(source);

                if(entity != null) {

                    // check if we meet requested tag criteria
                    if(entity.getTags().matches(sourceTags) == false) {
                        continue;
                    }
                }
            }

            if(CollectionUtilities.isNonEmpty(dataShapeNames) || CollectionUtilities.isNonEmpty(modelTags)) {
                // The parent container is looked up only when a data shape or model tag filter
                // needs it. A parent that cannot be found drops the element.
                String parentName = nEntry.getParentName(type);

                Thing parent = thingManager.getEntity(parentName);
                if(parent == null) {
                    continue;
                }

                if(CollectionUtilities.isNonEmpty(dataShapeNames)) {
                    if(!(parent instanceof IData)) {
                        continue;
                    }

                    String dataShapeName = ((IData) parent).getDataShapeName();
                    if(StringUtilities.isNullOrEmpty(dataShapeName) || !dataShapeNames.contains(dataShapeName)) {
                        continue;
                    }
                }

                if(CollectionUtilities.isNonEmpty(modelTags) && !parent.getTags().matches(modelTags)) {
                    continue;
                }
            }

            resultNodes.add(nEntry);
            nItemCount++;

            if (nItemCount >= maxItems) {
                break;
            }
        }

        return resultNodes;
    }


}
