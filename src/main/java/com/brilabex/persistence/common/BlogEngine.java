package com.brilabex.persistence.common;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.collaboration.blogs.BlogEntry;
import com.brilabex.collaboration.blogs.BlogOrdering;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.persistence.provider.CollaborationQueryCriteria;
import com.brilabex.persistence.provider.IBlogDataProvider;
import com.brilabex.persistence.provider.ICollaborationModelProvider;
import com.brilabex.persistence.provider.SearchProviderQueryCriteria;
import com.brilabex.persistence.search.IDataElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.LinkedHashSet;

import org.joda.time.DateTime;

/**
 * Each collaboration item kind is tied to the services that query, delete and list it. Comments
 * has an empty listService.
 */
@BrilabexServiceMappings(mappings = {

        @BrilabexServiceMapping(name = "BlogEntries",
                description = "Entries",
                queryService = "GetBlogEntry",
                deleteService = "DeleteBlogEntry",
                listService = "GetBlogEntries"),

        @BrilabexServiceMapping(name = "Comments",
                description = "Comments",
                queryService = "GetComment",
                deleteService = "DeleteComment",
                listService = "")

})
public class BlogEngine extends CollaborationEngine<IBlogDataProvider, ICollaborationModelProvider> implements BlogServiceProvider {

    //region Constructor
    /**
     * Constructor
     *
     */
    private BlogEngine(String id, String name, String persistenceProvider, IBlogDataProvider blogDataProvider, ICollaborationModelProvider blogModelProvider, InfoTable customConfig) throws Exception {

        // The base class must store the providers before initializeEngine runs, since
        // initialization reads them through getDataProvider.
        super(id, name, persistenceProvider, customConfig, blogDataProvider, blogModelProvider);

        initializeEngine();
    }

    /**
     * Construct a BlogEngine instance
     *
     * @param id                      - unique identifier for the engine
     * @param name                    - name assigned to the blog
     * @param persistenceProviderName - name of the persistence provider to store blog data in
     * @param customConfig            - configuration data for the blog engine
     * @param itemEntityType          - entity type used to look up the blog data provider
     *
     * @return a new instance of blog engine
     * @throws Exception if the engine cannot be created
     */
    public static BlogEngine createInstance(String id, String name, String persistenceProviderName, RelationshipTypes.BrilabexRelationshipTypes itemEntityType, InfoTable customConfig) throws Exception {

        // The cast requires the package's data provider for itemEntityType to implement
        // IBlogDataProvider. Otherwise a ClassCastException is thrown before any engine exists.
        return new BlogEngine(id, name, persistenceProviderName, (IBlogDataProvider)
                getDataProvider(persistenceProviderName, itemEntityType), PlatformSubsystem.getModelProvider().getBlogModelProvider(), customConfig);
    }

    /**
     * Initialize the engine
     *
     * @throws Exception if an error occurs when initializing the engine
     */
    private void initializeEngine() throws Exception {

        // Any failure here propagates out of the constructor, so no engine is returned with an
        // uninitialised provider.
        this.getDataProvider().initializeDataProvider(getExecutionContext());
    }
    //endregion

    //region BlogServiceProvider Methods

    @Override
    protected RelationshipTypes.BrilabexRelationshipTypes getType() { return RelationshipTypes.BrilabexRelationshipTypes.Blog; }

    @Override
    public BlogEntry getBlogEntryByID(final String blogEntryId) throws Exception {
        // Supplier.get cannot throw checked exceptions, so provider failures are wrapped in
        // RuntimeException. The same pattern repeats in every transaction below.
        return createTransactionAndReturn(() -> {
            try {
                return this.getDataProvider().getEntryById(blogEntryId, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    @Override
    public String getBlogEntryIDForComment(final Comment blogComment) throws Exception {
        return createTransactionAndReturn(() -> {
            try {
                return this.getDataProvider().getBlogEntryIDForComment(blogComment, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    @Override
    public String addBlogEntry(final BlogEntry blogEntry) throws Exception {

        try {

            // Tags are checked before the transaction opens. Terms added to dynamic vocabularies
            // therefore remain even if the insert then fails.
            this.validateAndUpdateTags(blogEntry.getTags());
            return createTransactionAndReturn(() -> {
                try {
                    return this.getDataProvider().addEntry(blogEntry, getExecutionContext());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, getExecutionContext());
        }
        catch (Exception ex) {

            // Only the message survives this wrap. For failures raised inside the supplier, the
            // message begins with the class name of the wrapped cause, because
            // RuntimeException(cause) uses cause.toString() as its message. Example: "Unable to
            // add blog entry: java.lang.Exception: ...".
            throw new Exception("Unable to add blog entry: " + ex.getMessage());
        }
    }

    @Override
    public void deleteBlogEntry(BlogEntry blogEntry) throws Exception {

        try {

            // A missing ID is rejected before any transaction is opened. A null blogEntry also
            // fails here and is reported through the same wrap below.
            if(blogEntry.getID() == null)
                throw new Exception("Invalid BlogEntry ID");

            createTransaction(() -> {
                try {
                    this.getDataProvider().deleteEntry(blogEntry, getExecutionContext());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, getExecutionContext());
        }
        catch (Exception ex) {

            throw new Exception("Unable to delete blog entry : " + ex.getMessage());
        }
    }

    /**
     * Find all blog entries matching the given filter values
     *
     * @param maxItems         - maximum number of entries to return
     * @param searchExpression - search word
     * @param source           - source type
     * @param tags             - tags for the top-level entry (#hashtag)
     * @param sourceTags       - tags for the top-level source (thing/resource)
     * @param sortOrder        - sorting mode for the top-level entries
     * @param startDate        - start date for the date filter
     * @param endDate          - end date for the date filter
     * @param withComments     - indicates if comments should be brought at the top-level query (avoiding them to be requested per item)
     * @return a list of blog entries matching the filters
     */
    @Override
    public InfoTable findBlogEntries(int maxItems, String searchExpression, String source, TagCollection tags, TagCollection sourceTags, String sortOrder, final DateTime startDate, final DateTime endDate, boolean withComments) throws Exception {

        SortCollection sorts = new SortCollection();
        // isSticky is always the first sort key. The chosen order only ranks entries within the
        // sticky and non-sticky groups.
        sorts.addSort(new GenericSorter("isSticky", false));

        // A null order falls back to Newest, and the matching below ignores case.
        if (sortOrder == null) {
            sortOrder = BlogOrdering.Newest.name();
        }

        if (sortOrder.equalsIgnoreCase(BlogOrdering.MostActive.name())) {
            sorts.addSort(new GenericSorter("count", false));
        }
        else if (sortOrder.equalsIgnoreCase(BlogOrdering.LastUpdated.name())) {
            sorts.addSort(new GenericSorter("lastUpdated", false));
        }
        else if (sortOrder.equalsIgnoreCase(BlogOrdering.HighestRated.name())) {
            sorts.addSort(new GenericSorter("ratingAverage", false));
        }
        else {
            // Newest and any unrecognised name both sort by timestamp.
            sorts.addSort(new GenericSorter("timestamp", false));
        }

        Timespan timespan = new Timespan(startDate, endDate);

        CollaborationQueryCriteria queryCriteria = new CollaborationQueryCriteria(timespan, source, tags, sourceTags, searchExpression, maxItems, sorts, withComments, true);

        return createTransactionAndReturn(() -> {
            try {
                return this.getDataProvider().queryEntries(queryCriteria, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    /**
     * Purge the blog entries for the given date range
     *
     * @param startDate - start date for the query range
     * @param endDate   - end date for the query range
     * @throws Exception if an error occurs while attempting to purge the blog entries
     */
    @Override
    public void purgeBlogEntries(DateTime startDate, DateTime endDate) throws Exception {

        // A null start means the epoch, so the purge covers every older entry.
        if (startDate == null) {
            startDate = new DateTime(0L);
        }
        if (endDate == null) {
            // A null end is now minus one day. For example, a call at noon purges up to noon the
            // previous day and keeps the last 24 hours.
            endDate = new DateTime().minusDays(1);
        }

        Timespan timespan = new Timespan(startDate, endDate, "");

        createTransaction(() -> {
            try {
                this.getDataProvider().purgeEntries(timespan, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    /**
     * Update the blog entry with the given input values
     *
     * @param blogEntry - blog entry record
     * @throws Exception if an error occurs while attempting to update the blog entry
     */
    @Override
    public void updateBlogEntry(BlogEntry blogEntry) throws Exception {

        try {

            if(blogEntry.getID() == null)
                throw new Exception("Invalid BlogEntry ID");

            // The ID is checked before the tags, so an entry without an ID never touches the
            // vocabularies.
            this.validateAndUpdateTags(blogEntry.getTags());
            createTransaction(() -> {
                try {
                    this.getDataProvider().updateEntry(blogEntry, getExecutionContext());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, getExecutionContext());
        }
        catch (Exception ex) {

            throw new Exception("Unable to update blog entry: " + ex.getMessage());
        }
    }

    /**
     * Dispose the data provider of this engine
     *
     * @throws Exception if an error occurs while disposing the data provider
     */
    @Override
    public void dispose() throws Exception {

        // Provider disposal runs inside a data transaction, like the other operations.
        createTransaction(() -> {
            try {
                this.getDataProvider().dispose(getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    @Override
    public void updateLastUpdated(BlogEntry blogEntry) throws Exception {

        createTransaction(() -> {
            try {
                this.getDataProvider().updateLastUpdated(blogEntry, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    @Override
    public Double addRating(CollaborationEntry entry, Double rating) throws Exception {
        return createTransactionAndReturn(() -> {
            Double result = null;
            try {
                // Only BlogEntry is accepted. Any other CollaborationEntry type fails the cast
                // inside the try and is wrapped like any provider error.
                result = this.getDataProvider().addRating((BlogEntry) entry, rating, getExecutionContext());
                return result;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    /**
     * Query and returns data elements matching the given filter criteria
     *
     * @param maxItems         - maximum number of items queried
     * @param searchExpression - text expression to search for
     * @param dataTags         - data tags for the result filter
     * @param sources          - list of sources to filter by
     * @param sourceTags       - tags of the source things to filter by
     * @param startDate        - start date used to filter the results
     * @param endDate          - end date used to filter the results
     * @return a list of matching data elements
     * @throws Exception if an error occurs while querying the entries
     */
    @Override
    public LinkedHashSet<IDataElement> queryEntries(int maxItems, String searchExpression, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, final DateTime startDate, final DateTime endDate) throws Exception {

        Timespan timespan = new Timespan(startDate, endDate);
        SearchProviderQueryCriteria queryCriteria = new SearchProviderQueryCriteria(timespan, sources, dataTags, sourceTags, maxItems, searchExpression);

        return createTransactionAndReturn(() -> {
            try {
                return this.getDataProvider().queryEntries(queryCriteria, getExecutionContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, getExecutionContext());
    }

    @Override
    public LinkedHashSet<IDataElement> queryEntries(int maxItems, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception {
        return null;
    }

    //endregion

}
