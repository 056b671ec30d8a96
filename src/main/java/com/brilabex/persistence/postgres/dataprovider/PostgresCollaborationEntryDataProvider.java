/*
 * Base for Postgres-backed collaboration entries and their comments, with the entry DAO, comment
 * DAO and collaboration type all set by a subclass before any call. Every entry search runs
 * through searchEntriesInternal, which builds a PostgresCollaborationSearchQueryBuilder, streams
 * rows from the entry DAO, drops rows that fail a source tag filter and stops at maxItems.
 * queryEntries turns those results into an InfoTable that holds either a comment count or the full
 * comment table for each entry, and it sorts and trims in memory when the DAO cannot sort. Comment
 * reads, updates and deletes go straight to the comment DAO.
 */
package com.brilabex.persistence.postgres.dataprovider;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThing;
import com.brilabex.persistence.common.BaseDataProvider;
import com.brilabex.persistence.common.EntryId;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.sql.SqlEntryIterator;
import com.brilabex.persistence.postgres.dao.PostgresCollaborationDao;
import com.brilabex.persistence.postgres.dao.PostgresCollaborationSearchQueryBuilder;
import com.brilabex.persistence.postgres.dao.PostgresCommentDao;
import com.brilabex.persistence.provider.CollaborationQueryCriteria;
import com.brilabex.persistence.provider.ICollaborationDataProvider;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.SourceTagsFilter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Postgres implementation of a CollaborationDataProvider.
 */
public abstract class PostgresCollaborationEntryDataProvider<T extends CollaborationEntry> extends BaseDataProvider<T ,String>  implements ICollaborationDataProvider<T> {

    /**
     * Cap used by getAllCollaborationEntries in place of an unbounded search.
     */
    protected static final int MAX_SEARCH_SIZE = 2000000;

    /**
     * Besides comment work, its entityType is passed to the search query builder, so it must be
     * set before any entry search.
     */
    protected PostgresCommentDao _commentDao;
    protected PostgresCollaborationDao<T> _dao;
    protected BrilabexRelationshipTypes _collaborationType;

    public void setCollaborationDao(PostgresCommentDao commentDao) {
        this._commentDao = commentDao;
    }

    public Comment getCommentById (String commentId, ExecutionContext context) throws Exception {
        return _commentDao.getCommentEntryById(commentId, context);
    }

    public InfoTable getComments(CollaborationEntry entry, ExecutionContext context) throws Exception {
        // Rows use the Comment type's shape; an extra parentCommentId value is added to each row
        // from the comment's parent id.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Comment);
        for (Comment comment : _commentDao.getAllComments(entry.getEntryID(), context)) {
        	ValueCollection commentValues = comment.toValueCollection();
        	commentValues.put("parentCommentId", new StringPrimitive(comment.getParentID()));
            it.addRow(commentValues);
        }
        return it;
    }

    public int getCommentCount(CollaborationEntry entry, ExecutionContext context) throws Exception {
        return _commentDao.getCommentCount(entry.getEntryID(), context);
    }

    public void updateComment (Comment comment, ExecutionContext context) throws Exception {
    	_commentDao.updateComment(comment, context);
    }

    public void deleteComment(Comment comment, ExecutionContext context) throws Exception {
        try {
            // This exception is caught by the block's own catch, so the caller sees "Unable to
            // delete comment : Invalid Comment ID".
            if (comment.getID() == null) {
                throw new Exception("Invalid Comment ID");
            }
            _commentDao.deleteComment(comment.getID(), context);
        } catch (Exception ex) {
            throw new Exception("Unable to delete comment : " + ex.getMessage());
        }
    }

    public void deleteAllComments(CollaborationEntry entry, ExecutionContext context) throws Exception {
		// Same id layout as the subclasses use: "0", the collaboration type, the context's entity
		// name and the entry id.
		EntryId id = new EntryId("0", _collaborationType, context.getEntityName(), entry.getEntryID());
        _commentDao.deleteAllComments(id, context);
    }

    public String addComment (DataThing dataThing, Comment comment, ExecutionContext context) throws Exception {
        // The comment is saved as given; the return value is whatever the comment DAO returns.
        return _commentDao.saveComment(comment, context);
    }
    
    public ArrayList<T> getAllCollaborationEntries(boolean withContent, ExecutionContext context) throws Exception {
    	// the "withContent" flag is not used here; all entries are returned up to MAX_SEARCH_SIZE
        return this.searchEntriesInternal(PostgresCollaborationEntryDataProvider.MAX_SEARCH_SIZE, null, null, null, null, null, null, null, context);
    }

    protected EntryId populateEntryId(String id, BrilabexRelationshipTypes entityType, ExecutionContext context) {
        // Builds a composite id for any relationship type, unlike deleteAllComments, which always
        // uses _collaborationType.
        return new EntryId("0", entityType, context.getEntityName(), id);
    }

    protected CollaborationEntry calculateRating(CollaborationEntry entry, Double rating){
        Double ratingAverage = entry.getRatingAverage();
        Integer ratingCount = entry.getRatingCount();
        // Running average. Example: average 4.0 over 3 ratings plus a new rating of 2.0 gives
        // (12.0 + 2.0) / 4 = 3.5, and the count becomes 4. A null average or count fails on
        // unboxing.
        ratingAverage = (ratingAverage*ratingCount + rating) / (ratingCount + 1);
        ratingCount += 1;

        entry.setRatingAverage(ratingAverage);
        entry.setRatingCount(ratingCount);
        return entry;
    }

    public InfoTable queryEntries(CollaborationQueryCriteria queryCriteria, ExecutionContext context) throws Exception {
    	// if the sort order is NOT supported by the DAO, it will be necessary to (1) query all rows and (2) sort and limit results in infotable
    	
    	boolean postProcessingSort = !_dao.isSortOrderSupported(queryCriteria.getSorts());
    	
    	List<T> entries = null;
    	ArrayList<String> sources = new ArrayList<>();
    	// With no source given, an empty list is passed, so the search is not narrowed by source.
    	if (StringUtilities.isNonEmpty(queryCriteria.getSource())) {
    		sources.add(queryCriteria.getSource());
    	}
    	
    	// Example: a sort the DAO rejects with maxItems 10 makes the search fetch everything
    	// unsorted; the table is then sorted and cut to 10 rows further down.
    	if(postProcessingSort) {
            // fetch without sort and limit; both are applied to the infotable afterwards
            entries = searchEntriesInternal(Integer.MAX_VALUE,
                    queryCriteria.getSearchExpression(),
                    sources,
                    queryCriteria.getDataTags(),
                    queryCriteria.getSourceTags(),
                    null,
                    queryCriteria.getTimespan().getStart(),
                    queryCriteria.getTimespan().getEnd(),
                    context
            );
    	} else {
        	// The DAO handles this sort, so both the order and the limit are applied in the search
        	// itself.
        	entries = searchEntriesInternal(queryCriteria.getMaxItems(),
                queryCriteria.getSearchExpression(),
                sources,
                queryCriteria.getDataTags(),
                queryCriteria.getSourceTags(),
                queryCriteria.getSorts(),
                queryCriteria.getTimespan().getStart(),
                queryCriteria.getTimespan().getEnd(),
                context
        	);
    	}
        
        InfoTable results = null;
        if(queryCriteria.isWithComments())
        {
        	// The table shape name is the collaboration type followed by "WithComments", and it
        	// has room for the nested comments value.
        	results = InfoTableInstanceFactory.createInfoTableFromDataShape(_collaborationType + "WithComments");
        } else {
        	results = InfoTableInstanceFactory.createInfoTableFromType(_collaborationType);
        }
        for (T entry : entries) {
            ValueCollection values = entry.toValueCollection();
            InfoTable comments = null;
            int commentsCount = 0;
            if(queryCriteria.isWithComments())
            {
            	// Each entry costs one extra comment query, either for the full list here or for
            	// the count below.
            	comments = getComments(entry, context);
            	commentsCount = comments.getLength();
            	values.put("comments", new InfoTablePrimitive(comments));
            } else {
            	commentsCount = getCommentCount(entry, context);
            }
            
            // The count is always set, taken from the loaded comments or queried separately.
            values.put("count", new IntegerPrimitive(commentsCount));
            results.addRow(values);
        }
        
        if(postProcessingSort) {
        	// Sorting must come before topN, or the kept rows would be the first ones in unsorted
        	// order rather than the top ones.
        	results.sortRows(queryCriteria.getSorts());
        	results.topN(queryCriteria.getMaxItems());
        }
        
        return results;
    }

    protected ArrayList<T> searchEntriesInternal(int maxItems, String searchExpression, Collection<String> sources,
            TagCollection tags, TagCollection sourceTags, SortCollection sortOrder, DateTime startDate, DateTime endDate, ExecutionContext context) throws DataAccessException, Exception {
    	
    	// The builder takes its entity type from the comment DAO.
    	PostgresCollaborationSearchQueryBuilder searchQuery = new PostgresCollaborationSearchQueryBuilder(_commentDao.entityType);
    	searchQuery.addSearchExpression(searchExpression);
        searchQuery.addTimespan(new Timespan(startDate, endDate, "")).addSources(sources).addTags(tags);
        searchQuery.addSort(sortOrder);

    	// limit the rows fetched from the DB only when no source tag filtering is applied afterwards in code
        SourceTagsFilter sourceTagsFilter = (sourceTags == null ? null: new SourceTagsFilter(sourceTags));
        // With a source tag filter, rows may be dropped in code, so a DB limit could leave fewer
        // than maxItems results; the loop below still stops at maxItems.
        if(sourceTagsFilter == null) {
        	searchQuery.setLimit(maxItems);
        }

        ArrayList<T> entries = new ArrayList<T>();
		// try-with-resources closes the iterator even if reading a row fails.
		try(SqlEntryIterator<T> it = _dao.searchEntries(_collaborationType, searchQuery, context) ) {
			while(it.hasNext() && entries.size() <  maxItems) {
				T entry = it.next();
                // Rows are checked one at a time, so reaching maxItems may still need many rows
                // read past filtered ones.
                if(sourceTagsFilter != null && !sourceTagsFilter.matches(entry))
                	continue;
				entries.add(entry);
			}
		}
		return entries;
    }

    /**
     * Subclasses can override this to exclude entries.
     */
    protected boolean isEntrySearchable(String entryId, ExecutionContext context) throws DataAccessException, Exception {
        // every entry is searchable by default
        return true;
    }
}
