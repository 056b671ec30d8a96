/*
 * Searches blog and wiki things for entries that match a search expression and returns them as a
 * set or as a table. rawSearchCollaboration chooses which things to query: every thing built on
 * the Blog or Wiki template when no entity names are given, otherwise only the named things, and
 * only the kinds that entityTypes allows. Each chosen thing's engine runs the query with the tag,
 * source and date filters. rawSearchCollaborationEntries calls it and turns each result into a
 * timestamped row, newest first; the class keeps no state.
 */
package com.brilabex.squeal.queries;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.persistence.common.BlogServiceProvider;
import com.brilabex.persistence.common.WikiServiceProvider;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;

import java.util.LinkedHashSet;

import org.joda.time.DateTime;

/*
 * Static Utility class to interface with Social Thing Engines to retrieve collaboration entries
 */
public final class CollaborationQuery {
    /**
     * Data shape for the result rows, which carry the entity descriptor's values plus a timestamp
     * column.
     */
    private final static String TYPE_ENTITYDESCRIPTORWITHTIMESTAMP = "EntityDescriptorWithTimestamp";

    /**
     * Private, so the class is used only through its static methods.
     */
    private CollaborationQuery() {
    }

    public static InfoTable rawSearchCollaborationEntries(Double maxItems, String searchExpression, TagCollection dataTags, TagCollection modelTags,
                                                          TagCollection sourceTags, LinkedHashSet<String> sources, LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
                                                          LinkedHashSet<String> entityNames, DateTime startDate, DateTime endDate)
            throws Exception {
        // An empty search expression yields an empty set here and therefore an empty table.
        LinkedHashSet<IDataElement> resultDataElements = rawSearchCollaboration(maxItems, searchExpression, dataTags, modelTags, sourceTags, sources,
                entityTypes, entityNames, startDate, endDate);

        InfoTable collaborationEntries = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTORWITHTIMESTAMP);
        for (IDataElement entryDataElement : resultDataElements) {
            EntityDescriptor entity = entryDataElement.getEntityDescriptor();
            // The entity descriptor supplies the row's columns, and the entry's own time is added
            // under timestamp.
            ValueCollection values = entity.toValueCollection();
            DateTime timestamp = entryDataElement.getTimeStamp();
            values.put("timestamp", new DatetimePrimitive(timestamp));
            collaborationEntries.addRow(values);
        }

        // Sort descending by default
        SortCollection sorts = new SortCollection();
        // With false, entries at 10:00 and 09:00 come out as 10:00, then 09:00.
        sorts.addSort(new GenericSorter("timestamp", false));
        collaborationEntries.sortRows(sorts);

        return collaborationEntries;
    }

    public static LinkedHashSet<IDataElement> rawSearchCollaboration(Double maxItems, String searchExpression, TagCollection dataTags, TagCollection modelTags,
                                                                     TagCollection sourceTags, LinkedHashSet<String> sources, LinkedHashSet<BrilabexRelationshipTypes> entityTypes,
                                                                     LinkedHashSet<String> entityNames, DateTime startDate, DateTime endDate) throws Exception {
        // LinkedHashSet keeps the order in which engines returned entries and skips any element it
        // already holds by equals, for example the same entry returned by two queries.
        LinkedHashSet<IDataElement> resultDataElements = new LinkedHashSet<>();
        // Execute search when search expression exists
        if (StringUtilities.isNonEmpty(searchExpression)) {
            // Both managers are fetched once and used by the blog and wiki branches.
            try {
                ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
                ThingManager thingManager = ThingManager.getInstance();
                /* Search blogs */
                if (CollectionUtilities.isEmpty(entityTypes) || entityTypes.contains(BrilabexRelationshipTypes.BlogEntry)) {
                    // With no names given, every thing implementing the Blog template is searched;
                    // with names, only those names are looked up.
                    if (CollectionUtilities.isEmpty(entityNames)) {
                        // Blog and BlogEntry are separate enum values: entityTypes is checked
                        // against the entry type, while the template lookup uses the container
                        // type's name.
                        ThingTemplate template = thingTemplateManager.getEntityDirect(BrilabexRelationshipTypes.Blog.name());
                        EntityReferenceCollection allBlogs = ThingTemplateUtilities.getAllImplementingThings(template);
                        for (EntityReference entityReference : allBlogs) {
                            // References that resolve to null or to a thing that is not a blog are
                            // skipped without error.
                            Thing thing = (Thing) entityReference.getReference();
                            if (thing != null && thing instanceof BlogThing) {
                                // maxItems is cut to an int and passed to each blog's engine
                                // separately, so two blogs with maxItems 10 can together add up to
                                // 20 entries.
                                BlogThing blog = (BlogThing) thing;
                                // filter by blog modelTags
                                if (CollectionUtilities.isNonEmpty(modelTags) && !blog.getTags().matches(modelTags)) {
                                    // A blog whose tags do not match modelTags adds nothing; an
                                    // empty modelTags lets every blog through.
                                    continue;
                                }
                                // retrieve blog entries
                                resultDataElements.addAll(blog.getEngine().queryEntries(maxItems.intValue(), searchExpression, dataTags,
                                        sources, sourceTags, startDate, endDate));
                            }
                        }
                    } else {
                        // Names are resolved one at a time; a name with no thing, or one naming a
                        // wiki, adds nothing to the blog search.
                        for (String entityName : entityNames) {
                            Thing thing = thingManager.getEntity(entityName);
                            if (thing != null && thing instanceof BlogThing) {
                                BlogThing blog = (BlogThing) thing;
                                // filter by blog modelTags
                                if (CollectionUtilities.isNonEmpty(modelTags) && !blog.getTags().matches(modelTags)) {
                                    continue;
                                }
                                // retrieve blog entries
                                resultDataElements.addAll(blog.getEngine().queryEntries(maxItems.intValue(), searchExpression, dataTags,
                                        sources, sourceTags, startDate, endDate));
                            }
                        }
                    }
                }
                /* Search wikis */
                if (CollectionUtilities.isEmpty(entityTypes) || entityTypes.contains(BrilabexRelationshipTypes.WikiPage)) {
                    // Same steps as the blog branch, for wikis; when entityTypes is empty both
                    // branches run, so the results mix blog entries and wiki pages.
                    if (CollectionUtilities.isEmpty(entityNames)) {
                        ThingTemplate template = thingTemplateManager.getEntityDirect(BrilabexRelationshipTypes.Wiki.name());
                        EntityReferenceCollection allWikis = ThingTemplateUtilities.getAllImplementingThings(template);
                        for (EntityReference entityReference : allWikis) {
                            Thing thing = (Thing) entityReference.getReference();
                            if (thing != null && thing instanceof WikiThing) {
                                WikiThing wiki = (WikiThing) thing;
                                // filter by wiki modelTags
                                if (CollectionUtilities.isNonEmpty(modelTags) && !wiki.getTags().matches(modelTags)) {
                                    continue;
                                }
                                // retrieve wiki pages
                                resultDataElements.addAll(wiki.getEngine().queryEntries(maxItems.intValue(), searchExpression, dataTags,
                                        sources, sourceTags, startDate, endDate));
                            }
                        }
                    } else {
                        // The same names are used again here, so one list may mix blog and wiki
                        // names, and each is picked up only by the branch for its type.
                        for (String entityName : entityNames) {
                            Thing thing = thingManager.getEntity(entityName);
                            if (thing != null && thing instanceof WikiThing) {
                                WikiThing wiki = (WikiThing) thing;
                                // filter by wiki modelTags
                                if (CollectionUtilities.isNonEmpty(modelTags) && !wiki.getTags().matches(modelTags)) {
                                    continue;
                                }
                                // retrieve wiki pages
                                resultDataElements.addAll(wiki.getEngine().queryEntries(maxItems.intValue(), searchExpression, dataTags,
                                        sources, sourceTags, startDate, endDate));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Only the message is carried over, with a prefix; the original exception is not
                // attached as the cause, so its type and stack trace are lost.
                throw new Exception("Unable to search collaboration entries: " + ex.getMessage());
            }
        }
        // Empty when the expression is empty or nothing matched, but never null.
        return resultDataElements;
    }
}
