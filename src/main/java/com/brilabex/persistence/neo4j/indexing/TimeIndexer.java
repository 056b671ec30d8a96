/*
 * Maintains a time-ordered index of entry nodes in a Neo4j graph as a tree of buckets under a root
 * node, which the owning entity reaches through an Index relationship. A bucket at depth d stores
 * an entry time divided by 10^(10-d), so deeper buckets cover narrower ranges. Sibling buckets
 * form a sorted NextBucket chain, and each leaf bucket holds a sorted Next chain of entries
 * between its First and Last links. insertEntry walks down from the root to find or create the
 * leaf, splices the entry into order, and splits a leaf into finer sub-buckets once it holds more
 * than BUCKET_SIZE_LIMIT entries; removeEntry unlinks an entry and removes buckets that become
 * empty, cascading upward. queryNodes walks the same tree in either time direction, and the entry,
 * bucket and total counts stored as node properties must stay in step with the links, since a
 * positive entry count is what marks a leaf.
 */
package com.brilabex.persistence.neo4j.indexing;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.factories.data.IValueFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TransactionFunctions;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;

/**
 * Instances are made only through createIndex and each wraps one root node; everything else the
 * index knows lives in graph properties and relationships, apart from the purge transaction held
 * while delete runs.
 */
public class TimeIndexer {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(TimeIndexer.class);
	/**
	 * Number of bucket deletions one deleteSubBuckets call makes before it commits the purge
	 * transaction and starts a new one, so a large index is removed over several commits.
	 */
	private static final int PURGE_BLOCK_SIZE = 5000;
	/**
	 * A leaf bucket is split by balanceBuckets when an insert takes its entry count above this,
	 * that is on the 101st entry, unless all its entries share one timestamp.
	 */
	private static final int BUCKET_SIZE_LIMIT = 100;
	/**
	 * Bounds the tree depth: findBucket descends at most this many levels, balanceBuckets only
	 * creates sub-buckets below depth 10, and searchSubBuckets stops recursing past depth 10.
	 */
	private static final int MAX_DEPTH = 10;
	/**
	 * Powers of ten indexed by depth, from 10^10 at depth 0 down to 1 at depth 10; a bucket at
	 * depth d stores timestamp / MULTIPLIERS[d], so each level divides its parent's range into at
	 * most ten parts. With 11 entries every depth from 0 to MAX_DEPTH is a valid index.
	 */
	private static final long MULTIPLIERS[] = new long[]{10000000000L,1000000000L,100000000L,10000000L,1000000L,100000L,10000L,1000L,100L,10L,1L};
	
	/**
	 * Root of this index: carries the name and totalEntryCount properties, is the target of the
	 * owning entity's Index link, and is the parent whose FirstBucket/LastBucket chain holds the
	 * depth-0 buckets.
	 */
	private Node _rootNode = null;
	
	/**
	 * The transaction that delete and deleteSubBuckets are currently working in.
	 */
	private javax.transaction.Transaction _purgeTx = null;
	
	/**
	 * Index links the entity to the root; FirstBucket, LastBucket and NextBucket form each
	 * parent's sorted chain of sub-buckets; First, Last and Next form a leaf bucket's sorted chain
	 * of entries.
	 */
	public enum BrilabexTimelineIndexTypes implements RelationshipType
	{
		Index, First, Last, Next, FirstBucket, LastBucket, NextBucket
	}

	/**
	 * Wraps a root that createIndex has already found or created.
	 */
	private TimeIndexer(Node rootNode ) {
		_rootNode = rootNode;
	}
	
	/**
	 * Counts are stored as Integer node properties, and in every counter accessor here a missing
	 * property reads as 0.
	 */
	private void resetEntryCount(Node bucketNode) {

		bucketNode.setProperty("entryCount", 0);
	}

	/**
	 * Returns the new count so insertNode can compare it against BUCKET_SIZE_LIMIT.
	 */
	private int incrementEntryCount(Node bucketNode) {

		int newEntryCount = 1 + (Integer) bucketNode.getProperty("entryCount", 0);
		bucketNode.setProperty("entryCount", newEntryCount);
		
		return newEntryCount;
	}

	/**
	 * Clamps at 0, so decrementing an unset or zero count stores 0 rather than -1; removeEntry
	 * treats a returned 0 as the signal to remove the bucket.
	 */
	private int decrementEntryCount(Node bucketNode) {

		int newEntryCount = (Integer) bucketNode.getProperty("entryCount", 0) - 1;
		if ( newEntryCount < 0) {
			newEntryCount = 0;
		}
		bucketNode.setProperty("entryCount", newEntryCount);
		
		return newEntryCount;
	}

	/**
	 * A non-zero entry count is what marks a bucket as a leaf for hasEntries, findBucket and
	 * searchSubBuckets.
	 */
	private int getEntryCount(Node bucketNode) {

		return (Integer) bucketNode.getProperty("entryCount", 0);
	}

	private void resetBucketCount(Node bucketNode) {

		bucketNode.setProperty("bucketCount", 0);
	}

	/**
	 * Counts the sub-buckets linked under a parent; insertBucket raises it on the parent and
	 * removeBucket lowers it.
	 */
	private int incrementBucketCount(Node bucketNode) {

		int newBucketCount = 1 + (Integer) bucketNode.getProperty("bucketCount", 0);
		bucketNode.setProperty("bucketCount", newBucketCount);
		
		return newBucketCount;
	}

	/**
	 * Clamped at 0 like the entry count; a returned 0 makes removeBucket remove the parent as
	 * well.
	 */
	private int decrementBucketCount(Node bucketNode) {

		int newBucketCount = (Integer) bucketNode.getProperty("bucketCount", 0) - 1;
		if ( newBucketCount < 0) {
			newBucketCount = 0;
		}
		bucketNode.setProperty("bucketCount", newBucketCount);
		
		return newBucketCount;
	}

	private int getBucketCount(Node bucketNode) {

		return (Integer) bucketNode.getProperty("bucketCount", 0);
	}

	private void resetTotalEntryCount() {

		getRootNode().setProperty("totalEntryCount", 0);
	}

	/**
	 * Index-wide count kept on the root: insertEntry raises it after each insert and removeEntry
	 * lowers it at the end of each removal.
	 */
	private int incrementTotalEntryCount() {

		int newTotalEntryCount = 1 + (Integer) getRootNode().getProperty("totalEntryCount", 0);
		getRootNode().setProperty("totalEntryCount", newTotalEntryCount);
		
		return newTotalEntryCount;
	}

	private int decrementTotalEntryCount() {

		int newTotalEntryCount = (Integer) getRootNode().getProperty("totalEntryCount", 0) - 1;
		if ( newTotalEntryCount < 0 ) {
			newTotalEntryCount = 0;
		}
		getRootNode().setProperty("totalEntryCount", newTotalEntryCount);
		
		return newTotalEntryCount;
	}
	
	/**
	 * Returns 0 for an index that has never held an entry; dumpBuckets reports it on the root row.
	 */
	public int getTotalEntryCount() {

		return (Integer) getRootNode().getProperty("totalEntryCount", 0);
	}


	/**
	 * Entries and buckets both keep their time in the timestamp property, raw for entries and
	 * scaled for buckets. A node without it reads as Long.MAX_VALUE, so insertNode treats such an
	 * entry as the newest and appends it last.
	 */
	private Long getTimestamp(Node node) {
		
		return (Long) node.getProperty("timestamp", Long.MAX_VALUE);
	}

	/**
	 * A node without depth reads as 0; the root has none, so it reports the same depth as the
	 * top-level buckets, which removeBucket relies on to stop its upward recursion.
	 */
	private int getDepth(Node node) {
		
		return (Integer) node.getProperty("depth", 0);
	}

	/**
	 * Collects a bucket's entries by following First and then Next, which gives ascending
	 * timestamp order because inserts keep that chain sorted. Returns an empty list when the
	 * bucket has no First link, and throws AllMatchedException when every entry has the first
	 * entry's timestamp, since no scaling could separate them.
	 */
	private ArrayList<Node> getSortedChildren(Node bucketNode) throws Exception {

		ArrayList<Node> children = new ArrayList<Node>(0);
		long firstTimestamp;
		long thisTimestamp;
		boolean allMatched = true;
		
		Relationship relFirst = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
		if (relFirst != null) {
		
			Node nextEntry = relFirst.getEndNode();
			firstTimestamp = getTimestamp(nextEntry);
			children.add(nextEntry);
			
			Relationship relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			while (relSearchNext != null) {
				nextEntry = relSearchNext.getEndNode();
				thisTimestamp = getTimestamp(nextEntry);
				if (thisTimestamp != firstTimestamp) {
					allMatched = false;
				}
				children.add(nextEntry);
				relSearchNext = nextEntry.getSingleRelationship( BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			}
			
			if (allMatched) {
				throw new AllMatchedException();
			}
		}
		
		return children;
	}	
	
	/**
	 * Splits an over-full leaf into sub-buckets one level finer and moves its entries into them;
	 * afterwards the bucket has an entry count of 0 and only sub-buckets, so findBucket and
	 * searchSubBuckets descend into it. Nothing changes when the First and Last entries share a
	 * timestamp, or when the new depth would reach MAX_DEPTH.
	 */
	private void balanceBuckets(Node bucketNode) throws Exception {
		
		Relationship relFirst = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
		Relationship relLast = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.OUTGOING);
		if ( (relFirst != null) && (relLast != null) ) {
			long tFirst = getTimestamp(relFirst.getEndNode());
			long tLast = getTimestamp(relLast.getEndNode());
			// In a sorted chain, equal first and last timestamps mean every entry has that time;
			// splitting could not separate them, so the bucket stays above the limit.
			if (tFirst == tLast) {
				return;
			}
		}
		
		int depth = getDepth(bucketNode);
		int newDepth = depth + 1;
		long timeMultiplier;
		
		ArrayList<Node> sortedEntries;
		long entryTimestamp, scaledTimestamp;
		Node subBucketNode = null;
		Node previousEntryNode = null;
		Node previousSubBucketNode = null;
		
		// For a bucket already at depth 9, newDepth is 10, so the deepest sub-buckets created here
		// are at depth 9 and such a bucket keeps growing instead.
		if ( newDepth < MAX_DEPTH ) {
			
			// Zeroed first because every entry is moved out below; the counts are rebuilt on the
			// sub-buckets through incrementEntryCount.
			resetEntryCount(bucketNode);
			
			try {
				sortedEntries = getSortedChildren(bucketNode);
				HashMap<Long,Node> newBuckets = new HashMap<Long,Node>();
				
				// Example: for a bucket at depth 2, newDepth 3 uses 10^7, so entries at
				// 1234567890123 and 1234577890123 scale to 123456 and 123457 and land in two
				// sub-buckets.
				timeMultiplier = getTimeMultiplier(newDepth);
				
				if ( _logger.isDebugEnabled() ) {
					Object[] logParams = {bucketNode.toString(),sortedEntries.size(),depth,newDepth,timeMultiplier};
					LogUtilities.logInstanceDebug(getName(), _logger,"re-balancing existing BUCKET [node: {}, entries: {}, depth: {}, new depth: {}, timeX: {}]",logParams);
				}
				
				// unlink entries from bucket
				for(Node entryNode : sortedEntries) {
					// Every entry loses its First, Last and Next links before any relinking, so
					// none keeps a link into the old chain while the per-sub-bucket chains are
					// built.
					unlinkEntry(entryNode);
				}
				
				// add entries to new sub-buckets
				for(Node entryNode : sortedEntries) {
					entryTimestamp = getTimestamp(entryNode);
					scaledTimestamp = entryTimestamp / timeMultiplier;
					
					// Entries arrive in ascending order, so equal scaled values are consecutive
					// and a map hit always returns the sub-bucket of the previous entry.
					subBucketNode = newBuckets.get(scaledTimestamp);
					if (subBucketNode == null) {
						// create new sub bucket
						subBucketNode = createSubBucket(bucketNode, newDepth, scaledTimestamp);
						newBuckets.put(scaledTimestamp, subBucketNode);
						
						if ( _logger.isDebugEnabled() ) {
							Object[] logParams = {entryNode.toString(),subBucketNode.toString(),entryTimestamp,scaledTimestamp};
							LogUtilities.logInstanceDebug(getName(), _logger,"inserting ENTRY [node: {}] into NEW SUB-BUCKET [node: {}, raw time: {}, scaled time: {}]",logParams);
						}
					
						// A new sub-bucket means the previous run of entries has ended, so the
						// previous sub-bucket gets its Last link to that run's final entry.
						if ( previousEntryNode != null ) {
							// link to last node in last bucket
							previousSubBucketNode.createRelationshipTo(previousEntryNode, BrilabexTimelineIndexTypes.Last);
						}
						// link first node in new bucket
						subBucketNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.First);
						
					} else {
						
						// add next history entry to sub bucket
						if ( _logger.isDebugEnabled() ) {
							Object[] logParams = {entryNode.toString(),subBucketNode.toString(),entryTimestamp,scaledTimestamp};
							LogUtilities.logInstanceDebug(getName(), _logger,"inserting ENTRY [node: {}] into EXISTING BUCKET [node: {}, raw time: {}, scaled time: {}]",logParams);
						}
						
						// Runs are contiguous, so the previous entry belongs to this same
						// sub-bucket and a Next link continues its chain.
						previousEntryNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.Next);
					}	
					
					// Each moved entry is counted in its new sub-bucket, so the sub-bucket counts
					// add up to the number of entries moved.
					incrementEntryCount(subBucketNode);
					previousEntryNode = entryNode;
					previousSubBucketNode = subBucketNode;
				}
				
				// The last run is never followed by a new sub-bucket, so its Last link is set
				// here; both variables are null only when there were no entries.
				if ( (previousEntryNode != null) && (previousSubBucketNode != null) ){
					// link to last node in last sub-bucket
					previousSubBucketNode.createRelationshipTo(previousEntryNode, BrilabexTimelineIndexTypes.Last);
				}
					
			} catch (AllMatchedException e) {
				
				// we can't subdivide any further so bail
				if ( _logger.isDebugEnabled() ) {
					Object[] logParams = {bucketNode.toString(),depth,newDepth};
					LogUtilities.logInstanceDebug(getName(), _logger,"NO re-balancing - all entry values have same timestamp [node: {} depth: {}, new depth: {}]",logParams);
				}
			}
			
		} else {
			if ( _logger.isDebugEnabled() ) {
				Object[] logParams = {bucketNode.toString(),depth,newDepth};
				LogUtilities.logInstanceDebug(getName(), _logger,"NO re-balancing - new depth >= max depth [node: {} depth: {}, new depth: {}]",logParams);
			}
		}
	}

	/**
	 * Follows the Index relationship back from the root to the node that owns this index; returns
	 * null when there is no root or no such link.
	 */
	public Node getEntityNode() {
		if ( getRootNode() != null ) {
			Relationship relIndex = getRootNode().getSingleRelationship(BrilabexTimelineIndexTypes.Index, Direction.INCOMING);
			if ( relIndex != null ) {
				return relIndex.getStartNode();
			}
		}
		return null;
	}
	
	/**
	 * Finds the root of an entity's time index, creating it on first use, inside a transaction of
	 * its own. An existing outgoing Index link is reused, so repeated calls for one entity give
	 * indexers over the same root. Failures inside the transaction are logged rather than thrown,
	 * and the method throws only when it ends without a root node.
	 */
	public static TimeIndexer createIndex(Node entityNode, String name) throws Exception {
		
		Relationship relIndex;
		Node rootNode = null;
		
		GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		// Uses the begin/success/failure/finish transaction style: success() and failure() only
		// mark the outcome, and finish() in the finally block commits or rolls back.
		Transaction tx = neo.beginTx();
		try {
			
			if ( _logger.isDebugEnabled() ) {
				LogUtilities.logInstanceDebug(name, _logger,"Checking for existing index for  " + name);
			}
			
			// check for an existing time index
			relIndex = entityNode.getSingleRelationship(BrilabexTimelineIndexTypes.Index, Direction.OUTGOING);
			if ( relIndex == null ) {
				
				if (_logger.isDebugEnabled()) {
					LogUtilities.logInstanceDebug(name, _logger,"No existing index found for  " + name);
				}
				
				try {
					// now create a new time index
					rootNode = neo.createNode();
					rootNode.setProperty("name", name);
					entityNode.createRelationshipTo(rootNode, BrilabexTimelineIndexTypes.Index);
					
				} catch (Exception eTransaction) {
					LogUtilities.logInstanceError(name, _logger,"Unable to create index for " + name + " : " + eTransaction.getMessage());
					LogUtilities.logInstanceExceptionDetails(name, TimeIndexer.class, eTransaction);
				}
			} else {
				
				if (_logger.isDebugEnabled()) {
					LogUtilities.logInstanceDebug(name, _logger,"An existing index was found for  " + name);
				}
				
				rootNode = relIndex.getEndNode();
			}
					
			// commit + close transaction
			tx.success();
					
		} catch (Exception eExecute) {
			
			LogUtilities.logInstanceError(name, _logger,"Unable to create index for stream: " + name);
			LogUtilities.logInstanceExceptionDetails(name, TimeIndexer.class, eExecute);
			tx.failure();
					
		} finally {
			
			if (_logger.isDebugEnabled()) {
				LogUtilities.logInstanceDebug(name, _logger,"Successfully created index for stream: " + name);
			}
			tx.finish();
		}
				
		// rootNode is still null only when node creation or the outer lookup failed, which ends in
		// the exception below.
		if (rootNode != null) {
			return new TimeIndexer(rootNode);
		}
			
		throw new Exception("Unable to create index for stream: " + name);
	}
		
	/**
	 * Deletes the bucket tree, the Index link and the root in a transaction separate from the
	 * caller's, which is suspended first and resumed in the finally block whatever the outcome.
	 * Entry nodes and the Next links between them are not deleted here, only the buckets and their
	 * links to entries. On error the current purge transaction is rolled back, the error logged,
	 * and a new Exception with its message thrown after the caller's transaction is resumed.
	 */
	public void delete() throws Exception {
		
		javax.transaction.Transaction currentTx = TransactionFunctions.suspendTransaction();
		javax.transaction.Transaction tx = TransactionFunctions.beginTransaction();
		// Kept in the field because deleteSubBuckets commits and replaces the transaction every
		// PURGE_BLOCK_SIZE deletions; the commit and rollback below go through the field so they
		// act on whichever transaction is current, and blocks already committed are not undone by
		// a later rollback.
		_purgeTx = tx;
		
		Node rootNode = getRootNode();
		Exception eExecute = null;
		
		try {
					
			int purgeCount = 0;
			deleteSubBuckets(rootNode, tx,purgeCount);
			
			Relationship relIndex = rootNode.getSingleRelationship(BrilabexTimelineIndexTypes.Index, Direction.INCOMING);
			if ( relIndex != null ) {
				relIndex.delete();
			}
			
			// The root goes last, once its bucket chain and its incoming Index link have been
			// removed.
			rootNode.delete();
		
			// commit + close transaction
			_purgeTx.commit();
					
		} catch (Exception eExecute1) {
			
			eExecute = eExecute1;
			_purgeTx.rollback();
			LogUtilities.logExceptionDetails(TimeIndexer.class, eExecute);
					
		} finally {
			
			TransactionFunctions.resumeTransaction(currentTx);
		}
				
		if ( eExecute != null ) { 
			throw new Exception("Error deleting time index " + eExecute.getMessage());
		}
	}

	/**
	 * Deletes, depth first, the chain of sub-buckets under parentBucket and its FirstBucket and
	 * LastBucket links. A bucket's own First and Last entry links are removed before bucketToDelete.delete().
	 */
	private void deleteSubBuckets(Node parentBucket, javax.transaction.Transaction tx, int purgeCount) throws Exception {

		Node nNextBucket, bucketToDelete;
		
		RelationshipType relStart;
		Direction searchDirection;
			
		relStart = BrilabexTimelineIndexTypes.FirstBucket;
		// The walk always runs oldest to newest, from the FirstBucket target along outgoing
		// NextBucket links.
		searchDirection = Direction.OUTGOING;
			
		Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
		if ( relFirst != null ) {
					
			// found first sub bucket
			nNextBucket = relFirst.getEndNode();
					
			// Each pass handles one sibling: its own sub-buckets are deleted first, and the
			// NextBucket link to the following sibling is read before the bucket is deleted,
			// because that link is removed with it.
			while(nNextBucket != null) {
						
				bucketToDelete = nNextBucket;
				if (isBucket(nNextBucket) ) {
					deleteSubBuckets(nNextBucket,tx, purgeCount);
				}
						
				// get next sub bucket
				Relationship relNext = nNextBucket.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
				if ( relNext != null ) {
					nNextBucket = relNext.getOtherNode(nNextBucket);
					relNext.delete();
				} else {
					nNextBucket = null;
				}
				Relationship relEntryFirst = bucketToDelete.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
				if ( relEntryFirst != null ) {
					relEntryFirst.delete();
				}
				Relationship relEntryLast = bucketToDelete.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.OUTGOING);
				if ( relEntryLast != null ) {
					relEntryLast.delete();
				}
				bucketToDelete.delete();
				
				// purgeCount is an int parameter, so each call counts only its own deletions; once
				// it passes PURGE_BLOCK_SIZE the shared _purgeTx is committed and replaced, and
				// delete() sees the replacement through the field.
				if ( ++purgeCount > PURGE_BLOCK_SIZE) {
					_purgeTx.commit();
					_purgeTx = TransactionFunctions.beginTransaction();
					purgeCount = 0;
				}
			}
			relFirst.delete();
		}
			
		Relationship relLast = null;
			try {
				// A second LastBucket link makes getSingleRelationship throw; that is logged here
				// and rethrown, so delete() rolls back.
				relLast = parentBucket.getSingleRelationship( BrilabexTimelineIndexTypes.LastBucket, Direction.OUTGOING);
			} catch (Exception eDuplicate) {
				_logger.error("Error getting bucket last in deleteSubBuckets " + eDuplicate);
				throw eDuplicate;
			}
			if ( relLast != null ) {
				relLast.delete();
			}
	}
	
	/**
	 * Reads the name createIndex stored on the root; every log call here uses it as the instance
	 * tag.
	 */
	private String getName() {
		
		return (String)getRootNode().getProperty("name");
	}
	
	private Node getRootNode() {
		
		return _rootNode;
	}
	
	/**
	 * The depth picks a power of ten from MULTIPLIERS; a depth outside 0..10 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private long getTimeMultiplier(int depth) {
		return MULTIPLIERS[depth];
	}
	
	/**
	 * Scales a raw time to the bucket value at a depth by integer division: 1234567890123 gives
	 * 123 at depth 0 and 1234 at depth 1.
	 */
	private long getNormalizedTime(long timestamp, int depth) {
		return timestamp / getTimeMultiplier(depth);
	}
	
	/**
	 * Gives the start of a bucket's time range from its stored value: bucket value 1234 at depth 1
	 * becomes 1234000000000.
	 */
	private long getAdjustedTime(long timestamp, int depth) {
		return timestamp * getTimeMultiplier(depth);
	}
	
	/**
	 * Removes the incoming First and Last links and both Next links of an entry without repairing
	 * the chain or touching any count; balanceBuckets calls it on every entry of a bucket before
	 * rebuilding the chains, so the gaps it leaves are never read.
	 */
	private void unlinkEntry(Node entryNode) throws Exception {
		
		try {
		
			Relationship relFirst = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.INCOMING);
			Relationship relNextOut = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			Relationship relNextIn = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
			Relationship relLast = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.INCOMING);
			
			// delete all
			if (relFirst != null) {
				relFirst.delete();
			}
			
			if (relLast != null) {
				relLast.delete();
			}
			
			if (relNextIn != null) {
				relNextIn.delete();
			}
		
			if (relNextOut != null) {
				relNextOut.delete();
			}
			
		} catch (Exception eUnlink) {
			_logger.error("Error Unlinking Entry: " + entryNode + " : " + eUnlink.getMessage());
			throw eUnlink;
		}
	}
	
	/**
	 * Unlinks one entry from its leaf bucket, keeping the chain and the bucket's First and Last
	 * links correct, then lowers the bucket and total counts; the entry node itself is kept. An
	 * entry is first when it has an incoming First link, last when it has only an incoming Last
	 * link, and otherwise in the middle, where the owning bucket has to be found by walking
	 * forward to the entry that carries the bucket's Last link.
	 */
	public void removeEntry(Node entryNode) throws Exception {
		
		Node bucketNode = null;
		try {
		
			Relationship relFirst = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.INCOMING);
			Relationship relNext = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
			Relationship relLast = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.INCOMING);
			
			if ( relFirst != null ) {
				
				bucketNode = relFirst.getStartNode();
				// With a following entry, First moves to it; without one the entry was the only
				// one, so both First and Last are dropped and the bucket's chain becomes empty.
				if ( relNext != null ) {
					
					// delete first
					relFirst.delete();
					
					// set first to next in list
					Node nextNode = relNext.getEndNode();
					bucketNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.First);
					
					// delete the relationship to the next node
					relNext.delete();
					
				} else {

					// delete first
					relFirst.delete();
					
					// if set last
					if ( relLast != null ) {
						// then delete last
						relLast.delete();
					} 
				}
				
			} else {
				// this must be the last item
				if (relLast != null) {
					
					// Last but not first: the previous entry, reached through the incoming Next
					// link, becomes the bucket's Last.
					bucketNode = relLast.getStartNode();
					
					// remove last relationship
					relLast.delete();
					
					Relationship relIncomingNext = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
					Node previousNode = relIncomingNext.getStartNode();
					
					// delete the previous relationship to this node
					relIncomingNext.delete();
					
					// create new last relationship between bucket and prev node
					bucketNode.createRelationshipTo(previousNode, BrilabexTimelineIndexTypes.Last);
					
				} else {
					
					// must be somewhere in the middle
					// get previous and next nodes
					Node nextNode = relNext.getEndNode();
					
					// Joining the previous entry to the next one keeps the chain sorted, since
					// both were already in order around the removed entry.
					Relationship relIncomingNext = entryNode.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
					Node previousNode = relIncomingNext.getStartNode();
					
					// delete the next and previous relationships to this entry
					relNext.delete();
					
					relIncomingNext.delete();
					
					// create new relationship between prev and next
					previousNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.Next);
					
					// walk to the last entry in the list
					Node nextEntry = nextNode;
					// Middle entries have no direct link to their bucket, so the walk follows Next
					// to the chain's end, whose incoming Last link names the bucket; this takes
					// one step per later entry in the bucket.
					Relationship relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
					while (relSearchNext != null) {
						nextEntry = relSearchNext.getEndNode();
						relSearchNext = nextEntry.getSingleRelationship( BrilabexTimelineIndexTypes.Next, Direction.OUTGOING);
					}
					
					// the owning bucket points to the last entry
					Relationship relSearchLast = nextEntry.getSingleRelationship( BrilabexTimelineIndexTypes.Last, Direction.INCOMING);
					bucketNode = relSearchLast.getStartNode();
				}
			}
		
			if ( bucketNode != null ) {
				// A count of 0 means the bucket's chain is now empty, so removeBucket unlinks it
				// and may cascade through parents. A failure there is only logged, so the entry
				// removal still completes and the total is still lowered.
				int entryCount = decrementEntryCount(bucketNode);
				if (entryCount == 0) {
					try {
						removeBucket(bucketNode);
					} catch (Exception eRemoveBucket) {
						_logger.error("Error Removing Bucket: " + bucketNode + " : " + eRemoveBucket.getMessage());
						LogUtilities.logExceptionDetails(TimeIndexer.class,eRemoveBucket);
					}
				}
			}
			
			decrementTotalEntryCount();
			
		} catch (Exception eRemove) {
			// Any failure, including a NullPointerException for an entry that has none of the
			// First, Last or Next links this method follows, is logged and rethrown, leaving the
			// total count unchanged.
			_logger.error("Error Removing Entry: " + entryNode + " : " + eRemove.getMessage());
			throw eRemove;
		} 
	}
	
	/**
	 * Unlinks a bucket from its parent's FirstBucket/LastBucket/NextBucket chain using the same
	 * first, last and middle cases as removeEntry, deletes it, and lowers the parent's
	 * bucketCount, recursing into the parent when that reaches 0. The root has no incoming bucket
	 * links and a depth of 0, so recursion into it always takes the middle case's depth-0 exit and
	 * deletes nothing.
	 */
	private void removeBucket(Node bucketToRemove) throws Exception {
		
		Node parentBucketNode = null;
		try {
		
			Relationship relFirst = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.FirstBucket, Direction.INCOMING);
			Relationship relNext = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
			Relationship relLast = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.LastBucket, Direction.INCOMING);
			
			if ( relFirst != null ) {
				
				if ( _logger.isDebugEnabled() ) {
					_logger.debug("Deleting first bucket " + bucketToRemove.getId() + " at depth " + getDepth(bucketToRemove));
				}
				
				parentBucketNode = relFirst.getStartNode();
				relFirst.delete();
				
				// With a following sibling, FirstBucket moves to it; otherwise this was the only
				// sub-bucket and both parent links are dropped.
				if ( relNext != null ) {
					Node nextNode = relNext.getEndNode();
					
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Was not the only bucket node");
					}
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Next node was " + nextNode.getId());
					}
					
					parentBucketNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.FirstBucket);
					relNext.delete();
					
				} else {
					
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Was the only bucket node");
					}
					
					if ( relLast != null ) {
						relLast.delete();
					} 
				}
				
			} else if (relLast != null) {
				
				if ( _logger.isDebugEnabled() ) {
					_logger.debug("Was the last bucket node");
				}
				
				// Last but not first: the previous sibling, reached through the incoming
				// NextBucket link, becomes the parent's LastBucket.
				parentBucketNode = relLast.getStartNode();
				
				relLast.delete();
				
				Relationship relIncomingNext = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
				Node previousNode = relIncomingNext.getStartNode();
				
				if ( _logger.isDebugEnabled() ) {
					_logger.debug("Previous node was " + previousNode.getId());
				}
				
				relIncomingNext.delete();
				
				parentBucketNode.createRelationshipTo(previousNode, BrilabexTimelineIndexTypes.LastBucket);
				
			} else {
				// must be somewhere in the middle
				if ( getDepth(bucketToRemove) > 0 ) {
					
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Was an intermediate bucket node");
					}
					
					// Middle bucket above depth 0: the previous and next siblings are joined by a
					// new NextBucket link, and the parent is then found by walking to the end of
					// the sibling chain and following its incoming LastBucket link, since middle
					// buckets have no direct link to their parent.
					Node nextNode = relNext.getEndNode();
					Relationship relIncomingNext = bucketToRemove.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
					if (relIncomingNext != null) {
						Node previousNode = relIncomingNext.getStartNode();
						relIncomingNext.delete();
						
						if ( _logger.isDebugEnabled() ) {
							_logger.debug("Cleaned up other next relationships");
						}
						
						previousNode.createRelationshipTo(nextNode, BrilabexTimelineIndexTypes.NextBucket);
						
						if ( _logger.isDebugEnabled() ) {
							_logger.debug("Created new next relationship");
						}
					}
					relNext.delete();
					
					// walk to the last bucket in the list
					Node nextEntry = nextNode;
					Relationship relSearchNext = nextEntry.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
					while (relSearchNext != null) {
						nextEntry = relSearchNext.getEndNode();
						relSearchNext = nextEntry.getSingleRelationship( BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
					}
					
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Found last node at " + nextEntry.getId());
					}
					
					// the parent bucket points to the last bucket
					Relationship relSearchLast = nextEntry.getSingleRelationship( BrilabexTimelineIndexTypes.LastBucket, Direction.INCOMING);
					parentBucketNode = relSearchLast.getStartNode();
					
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Found bucket node at " + parentBucketNode.getId());
					}
				
				} else {
					// A depth-0 bucket in the middle of the root's chain, and the root itself, end
					// here without being unlinked or deleted and without any count changing.
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Was a top level bucket");
					}
					return;
				}
			}
			
			bucketToRemove.delete();
			
			if ( parentBucketNode != null ) {
				
				if ( _logger.isDebugEnabled() ) {
					_logger.debug("Decrementing bucket node at " + parentBucketNode.getId());
				}
				
				// Example: removing the only entry of a depth-2 leaf that is its parent's only
				// sub-bucket deletes the leaf, drops the depth-1 parent's bucketCount from 1 to 0,
				// and so removes that parent too, continuing upward while counts keep reaching 0.
				int bucketCount = decrementBucketCount(parentBucketNode);
				if (bucketCount == 0) {
					
					if ( _logger.isDebugEnabled() ) {
						_logger.debug("Bucket count at " + parentBucketNode.getId() + " was zero, removing this parent bucket");
					}
					
					removeBucket(parentBucketNode);
				}
			}
			
		} catch (Exception eRemove) {
			_logger.error("Error Removing Bucket: " + bucketToRemove + " : " + eRemove.getMessage());
			throw eRemove;
		} 
	}
	
	/**
	 * The entry's own timestamp property chooses the leaf bucket, insertNode splices it into that
	 * bucket's sorted chain and may split the bucket, and only then is the index total raised; an
	 * exception from either step leaves the total unchanged.
	 */
	public void insertEntry(Node entryNode) throws Exception {
		
		long timestamp = getTimestamp(entryNode);
		Node bucketNode = findBucket(timestamp);	
		insertNode(bucketNode, entryNode, timestamp);
		
		incrementTotalEntryCount();
	}
	
	/**
	 * Keeps a leaf's Next chain ascending from First to Last. A time at or above the last is
	 * appended, a time at or below the first becomes the new first, and anything between is placed
	 * by walking backward from Last to the first strictly smaller timestamp. An entry equal to
	 * existing times therefore goes after them at the end, but before them in the middle or at the
	 * start.
	 */
	private void insertNode(Node bucketNode, Node entryNode, long timestamp) throws Exception {
		
		int newEntryCount;
		long firstTimestamp, lastTimestamp;
		
		Object[] logParams;
		
		Relationship relFirst = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.First, Direction.OUTGOING);
		
		Relationship relLast = null;
		try {
			relLast = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.Last, Direction.OUTGOING);
		} catch (Exception eDuplicate) {
			_logger.error("Error getting bucket last in insertNode " + eDuplicate);
			throw eDuplicate;
		}
		lastTimestamp = 0;
		firstTimestamp = Long.MAX_VALUE;
		
		if ( relFirst != null ) {
			
			// first check for most recent value
			Node nodeLast = relLast.getEndNode();
			lastTimestamp = getTimestamp(nodeLast);
			
			if ( timestamp >= lastTimestamp ) {
				
				// this value is newer than the last so just need to add as last node
				if ( _logger.isDebugEnabled() ) {

					logParams = new Object[] {entryNode.toString(),bucketNode.toString()};
					LogUtilities.logInstanceDebug(getName(), _logger,"inserting new ENTRY [node: {}] LAST in the BUCKET [node: {}]", logParams);
				}

				Node nodePreviousLast = relLast.getEndNode();
				relLast.delete();
			
				// update db with new last
				relLast = bucketNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.Last);
			
				// update previous with new next relationship
				nodePreviousLast.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.Next);
				
				// now check for oldest value
			} else {
				
				Node nodeFirst = relFirst.getEndNode();
				firstTimestamp = getTimestamp(nodeFirst);
				
				if ( timestamp > firstTimestamp ) {
					// this entry must be somewhere in the middle
					if ( _logger.isDebugEnabled() ) {
						
						logParams = new Object[] {entryNode.toString(),bucketNode.toString()};
						LogUtilities.logInstanceDebug(getName(), _logger,"inserting new ENTRY [node: {}] in the MIDDLE of the BUCKET [node: {}]", logParams);
					}
					
					// Example: for chain 10, 20, 20, 30 and a new entry at 20, the walk starts at
					// 30, passes both 20s because they are not strictly smaller, and stops at 10,
					// so the entry is linked between 10 and the first 20.
					Node nodeAfter = relLast.getEndNode();
					Relationship relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
					while (relPrevious != null) {
						Node nodePrevious = relPrevious.getStartNode();
						long previousTimestamp = getTimestamp(nodePrevious);
						if ( timestamp > previousTimestamp) {
							relPrevious.delete();
							
							// set next for new entry
							nodePrevious.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.Next);
							
							// set previous for new entry
							entryNode.createRelationshipTo(nodeAfter, BrilabexTimelineIndexTypes.Next);
							
							break;
						}
						nodeAfter = nodePrevious;
						relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.Next, Direction.INCOMING);
					}
					// The walk runs off the chain start only if no entry before the last has a
					// smaller time, which the check against the first entry rules out for a
					// sorted, unbroken chain; in that case the entry stays unlinked and the count
					// unchanged.
					if (relPrevious == null) {
						throw new Exception("Reached Stream Start In Error");
					}
				} else {
					// let's add the entry as the very first
					
					if ( _logger.isDebugEnabled() ) {
						
						logParams = new Object[] {entryNode.toString(),bucketNode.toString()};
						LogUtilities.logInstanceDebug(getName(), _logger,"inserting new ENTRY [node: {}] FIRST in the BUCKET [node: {}]", logParams);
					}
					
					// remove the first relationship
					Node nodePreviousFirst = relFirst.getEndNode();
					relFirst.delete();
					
					// update db with new first
					relFirst = bucketNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.First);
					
					// update new first with relationship to next in list
					entryNode.createRelationshipTo(nodePreviousFirst, BrilabexTimelineIndexTypes.Next);
				}
			}
			
		} else {
			if ( _logger.isDebugEnabled() ) {
				
				logParams = new Object[] {entryNode.toString(),bucketNode.toString()};
				LogUtilities.logInstanceDebug(getName(), _logger,"inserting VERY FIRST ENTRY [node: {}] in the BUCKET [node: {}]", logParams);
			}
			
			// add first
			relFirst = bucketNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.First);
			
			// add last
			relLast = bucketNode.createRelationshipTo(entryNode, BrilabexTimelineIndexTypes.Last);
		}
		
		// Counted whatever the position; the 101st entry in a bucket triggers a split.
		newEntryCount = incrementEntryCount(bucketNode);
		if ( _logger.isDebugEnabled() ) {
			
			logParams = new Object[] {newEntryCount,bucketNode.toString()};
			LogUtilities.logInstanceDebug(getName(), _logger,"inserted ENTRY NODE(s) [count: {}, bucket: {}]",logParams);
		}
		
		if ( newEntryCount > BUCKET_SIZE_LIMIT ) {
			
			logParams = new Object[] {newEntryCount,BUCKET_SIZE_LIMIT};
			if ( _logger.isDebugEnabled() ) {
				LogUtilities.logInstanceDebug(getName(), _logger,"Balancing Buckets - entry count exceeds bucket limit [[count: {}, limit: {}]",logParams);
			}
			
			// The split happens inside this insert, so the new entry may already sit in a fresh
			// sub-bucket when insertEntry returns.
			balanceBuckets(bucketNode);
		}
	}
	
	/**
	 * Same ordered splice as insertNode, applied to sub-bucket nodes and their scaled timestamps
	 * on the parent's FirstBucket/LastBucket/NextBucket chain; it raises the parent's bucketCount,
	 * and buckets have no size limit or split.
	 */
	private void insertBucket(Node parentBucketNode, Node subBucketNode, long timestamp) throws Exception {
		
		int newBucketCount;
		long firstTimestamp, lastTimestamp;
		
		Object[] logParams;
		
		Relationship relFirst = parentBucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.FirstBucket, Direction.OUTGOING);
		
		Relationship relLast = null;
		try {
			relLast = parentBucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.LastBucket, Direction.OUTGOING);
		} catch (Exception eDuplicate) {
			_logger.error("Error getting bucket last in insertNode " + eDuplicate);
			throw eDuplicate;
		}
		lastTimestamp = 0;
		firstTimestamp = Long.MAX_VALUE;
		
		if ( relFirst != null ) {
			
			// first check for most recent value
			Node nodeLast = relLast.getEndNode();
			lastTimestamp = getTimestamp(nodeLast);
			
			if ( timestamp >= lastTimestamp ) {
				
				// this value is newer than the last so just need to add as last node
				if ( _logger.isDebugEnabled() ) {

					logParams = new Object[] {subBucketNode.toString(),parentBucketNode.toString()};
					LogUtilities.logInstanceDebug(getName(), _logger,"inserting new BUCKET [node: {}] LAST in the BUCKET [node: {}]", logParams);
				}

				Node nodePreviousLast = relLast.getEndNode();
				relLast.delete();
			
				// update db with new last
				relLast = parentBucketNode.createRelationshipTo(subBucketNode, BrilabexTimelineIndexTypes.LastBucket);
			
				// update previous with new next relationship
				nodePreviousLast.createRelationshipTo(subBucketNode, BrilabexTimelineIndexTypes.NextBucket);
				
				// now check for oldest value
			} else {
				
				Node nodeFirst = relFirst.getEndNode();
				firstTimestamp = getTimestamp(nodeFirst);
				
				if ( timestamp > firstTimestamp ) {
					// this entry must be somewhere in the middle
					if ( _logger.isDebugEnabled() ) {
						
						logParams = new Object[] {subBucketNode.toString(),parentBucketNode.toString()};
						LogUtilities.logInstanceDebug(getName(), _logger,"inserting new BUCKET [node: {}] in the MIDDLE of the BUCKET [node: {}]", logParams);
					}
					
					Node nodeAfter = relLast.getEndNode();
					Relationship relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
					while (relPrevious != null) {
						Node nodePrevious = relPrevious.getStartNode();
						long previousTimestamp = getTimestamp(nodePrevious);
						if ( timestamp > previousTimestamp) {
							relPrevious.delete();
							
							// set next for new entry
							nodePrevious.createRelationshipTo(subBucketNode, BrilabexTimelineIndexTypes.NextBucket);
							
							// set previous for new entry
							subBucketNode.createRelationshipTo(nodeAfter, BrilabexTimelineIndexTypes.NextBucket);
							
							break;
						}
						nodeAfter = nodePrevious;
						relPrevious = nodeAfter.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.INCOMING);
					}
					if (relPrevious == null) {
						throw new Exception("Reached Stream Start In Error");
					}
				} else {
					// let's add the entry as the very first
					
					if ( _logger.isDebugEnabled() ) {
						
						logParams = new Object[] {subBucketNode.toString(),parentBucketNode.toString()};
						LogUtilities.logInstanceDebug(getName(), _logger,"inserting new Bucket [node: {}] FIRST in the BUCKET [node: {}]", logParams);
					}
					
					// remove the first relationship
					Node nodePreviousFirst = relFirst.getEndNode();
					relFirst.delete();
					
					// update db with new first
					relFirst = parentBucketNode.createRelationshipTo(subBucketNode, BrilabexTimelineIndexTypes.FirstBucket);
					
					// update new first with relationship to next in list
					subBucketNode.createRelationshipTo(nodePreviousFirst, BrilabexTimelineIndexTypes.NextBucket);
				}
			}
			
		} else {
			if ( _logger.isDebugEnabled() ) {
				
				logParams = new Object[] {subBucketNode.toString(),parentBucketNode.toString()};
				LogUtilities.logInstanceDebug(getName(), _logger,"inserting VERY FIRST BUCKET [node: {}] in the BUCKET [node: {}]", logParams);
			}
			
			// add first
			relFirst = parentBucketNode.createRelationshipTo(subBucketNode, BrilabexTimelineIndexTypes.FirstBucket);
			
			// add last
			relLast = parentBucketNode.createRelationshipTo(subBucketNode, BrilabexTimelineIndexTypes.LastBucket);
		}
		
		newBucketCount = incrementBucketCount(parentBucketNode);
		if ( _logger.isDebugEnabled() ) {
			
			logParams = new Object[] {newBucketCount,parentBucketNode.toString()};
			LogUtilities.logInstanceDebug(getName(), _logger,"inserted BUCKET NODE(s) [count: {}, bucket: {}]",logParams);
		}
	}
	
	/**
	 * Creates a bucket node with its scaled timestamp, an isBucket marker, its depth and an entry
	 * count of 0, then splices it into the parent's sub-bucket chain. findBucket and
	 * balanceBuckets both call it, and the depth they pass must match the scale of
	 * bucketTimestamp, because searchSubBuckets and dumpBuckets interpret the value through that
	 * depth.
	 */
	private Node createSubBucket(Node parentBucketNode, int depth, long bucketTimestamp) throws Exception {
		
		Node bucketNode = NodeUtilities.createNode();
		
		if ( _logger.isDebugEnabled() ) {
			
			Object[] logParams = new Object[] {bucketNode.toString(),depth,bucketTimestamp};
			LogUtilities.logInstanceDebug(getName(), _logger,"creating sub-bucket [node: {}, depth: {}, bucketTimestamp: {}]",logParams);
		}
		
		bucketNode.setProperty("timestamp", bucketTimestamp);
		// isBucket() only tests that this property exists, which is how deleteSubBuckets and
		// addBuckets decide to recurse into the node.
		bucketNode.setProperty("isBucket", true);
		bucketNode.setProperty("depth", depth);
		
		// init sub bucket entry count
		resetEntryCount(bucketNode);
		
		// insert into parent links
		insertBucket(parentBucketNode, bucketNode, bucketTimestamp);
		
		// return new node
		return bucketNode;
	}
	
	/**
	 * Returns entries whose raw timestamps lie in [startTimestamp, endTimestamp], both ends
	 * included, ascending when oldestFirst is true and descending otherwise, and passing the
	 * source, permission, tag and value filters. A maxItems of 0 or less means no limit. Traversal
	 * errors are logged inside searchSubBuckets and the entries found so far are still returned.
	 */
	public ArrayList<Node> queryNodes(IValueFactory streamEntryFactory,long startTimestamp, long endTimestamp, String source, TagCollection sourceTags, TagCollection dataTags, IFilter filters, int maxItems, Boolean oldestFirst, Boolean isFiltered) {
		
		ArrayList<Node> nodes = new ArrayList<Node>();
		searchSubBuckets(streamEntryFactory,getRootNode(), 0, startTimestamp, endTimestamp, source, sourceTags, dataTags, filters, oldestFirst, maxItems,nodes, isFiltered);
		
		if ( _logger.isInfoEnabled() ) {
			LogUtilities.logInstanceInfo(getName(), _logger,"query found #{} entry(s)",nodes.size());
		}
		
		return nodes;
	}

	/**
	 * Treats a node with a positive entry count as a leaf and scans its entries; any other node,
	 * the root included, is a parent whose sub-buckets are scanned and descended into when their
	 * scaled value lies in range. Both scans follow the chains in the requested direction and stop
	 * once an in-range item has been seen and a later one falls outside, since the chains are
	 * sorted. The shared nodes list collects matches and, through its size, tells every level when
	 * maxItems is reached.
	 */
	private void searchSubBuckets(IValueFactory streamEntryFactory,Node parentBucket, int depth, long startTimestamp, long endTimestamp, String source, TagCollection sourceTags, TagCollection dataTags, IFilter filters, boolean oldestFirst,int maxItems,ArrayList<Node> nodes, Boolean isFiltered) {
		
		Object[] logParams;
		
		// depth indexes MULTIPLIERS in the parent branch, so values above MAX_DEPTH are turned
		// back here before getNormalizedTime could go out of bounds.
		if (depth > MAX_DEPTH) {
			
			if ( _logger.isDebugEnabled() ) {
				logParams = new Object[] {depth, MAX_DEPTH};
				LogUtilities.logInstanceDebug(getName(), _logger,"returning [depth: {} >= max depth: {}]",logParams);
			}
			
			return;
		}
		
		// Checked on entry because a sibling's recursive call may already have filled the list;
		// the caller's loop keeps going, but every later call returns here at once.
		if ( maxItems > 0 ) {
			if ( nodes.size() >= maxItems ) {
			
				if ( _logger.isDebugEnabled() ) {
					logParams = new Object[] {nodes.size(), maxItems};
					LogUtilities.logInstanceDebug(getName(), _logger,"returning [node count: {} >= max items: {}]",logParams);
				}
			
				return;
			}
		}
		
		try {
			
			if ( hasEntries(parentBucket) ) {
				
				// process all entries at this level
				RelationshipType relStart;
				Direction searchDirection;
				// Descending order starts at Last and follows Next links backward, since
				// getOtherNode on an incoming Next gives the previous entry.
				if ( oldestFirst ) {
					relStart = BrilabexTimelineIndexTypes.First;
					searchDirection = Direction.OUTGOING;
				} else {
					relStart = BrilabexTimelineIndexTypes.Last;
					searchDirection = Direction.INCOMING;
				}
				
				if ( _logger.isDebugEnabled() ) {
					
					logParams = new Object[] {depth,startTimestamp,endTimestamp,relStart.name(),searchDirection.name(),oldestFirst};
					LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] searching entries in bucket [start: {}, end: {}, relStart: {}, search dir: {}, oldest 1st: {}]",logParams);
				}
				
				Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
				boolean hadMatchAtLevel = false;
				long lTimestamp;
				
				// Local to this bucket's scan: a source that ThingManager has resolved once is not
				// looked up again for later entries in the same bucket.
				HashSet<String> permittedThings = new HashSet<String>();
				HashSet<String> deniedThings = new HashSet<String>();
				Thing thing;
				
				if ( relFirst != null ) {
					Node nNext = relFirst.getEndNode();
					while(nNext != null) {
					
						lTimestamp = getTimestamp(nNext);
						
						if ( _logger.isDebugEnabled() ) {
							LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] Node [{}] is an ENTRY with [timestamp: {}]",depth,nNext.toString(),lTimestamp);
						}
								
						// Inclusive on both ends and tested on the entry's raw timestamp.
						if ( (lTimestamp >= startTimestamp) && (lTimestamp <= endTimestamp) ) {
							
							if ( _logger.isDebugEnabled() ) {	
								LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] ENTRY was in range",depth);
							}
								
							boolean include = true;
							
							// With a non-empty source only entries whose source property equals it
							// exactly are kept; an entry lacking the property makes getProperty
							// throw, which ends this bucket's scan through the catch below.
							if ( StringUtilities.isNonEmpty(source) ) {
								String entrySource = (String)nNext.getProperty("source");
								if ( !entrySource.equals(source) ) {
									include = false;
								}
							}
							
							// With isFiltered set, an entry is kept only when ThingManager returns
							// an entity for its source, and the outcome is recorded in
							// permittedThings or deniedThings.
							if (isFiltered) {
								// check if we have permission
								String entrySource = (String)nNext.getProperty("source");
								if ( !permittedThings.contains(entrySource) ) {
									// first check if it was on the denied list
									if (deniedThings.contains(entrySource) ) {
										include = false;
									}
									
									thing = ThingManager.getInstance().getEntity(entrySource);
									if ( thing != null ) {
										// yes add it to the permitted list
										permittedThings.add(entrySource);
									} else {
										// no add it to the denied list
										deniedThings.add(entrySource);
										// don't add
										include = false;
									}
								}
							}
							
							if ( include ) {
								// Entry tags come from the node itself and must match every
								// requirement dataTags expresses, as decided by
								// TagCollection.matches.
								if ( CollectionUtilities.isNonEmpty(dataTags) ) {
								
									TagCollection entryTags = NodeUtilities.getNodeTags(nNext);
									if ( !entryTags.matches(dataTags) ) {
										include = false;
									}
								}
							}
							
							if ( include ) {
								// Source tags are matched against the entity ContributionUtilities
								// finds for the entry's source; when sourceTags is non-empty, an
								// entry with no source or with a source that cannot be found is
								// dropped.
								if ( CollectionUtilities.isNonEmpty(sourceTags) ) {
									String entrySource = (String)nNext.getProperty("source", null);
									if ( entrySource != null ) {
										RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
										if ( sourceThing != null ) {
											if ( !sourceThing.getTags().matches(sourceTags) ) {
												include = false;
											}
										} else {
											include = false;
										}
									} else {
										include = false;
									}
								}
							}
							
							// Evaluated only for entries that passed every earlier test, on the
							// values streamEntryFactory loads for the node's id.
							if ( include && (filters != null) ) {
								// check for a result that meets the filter
								ValueCollection values = streamEntryFactory.loadValues( NodeUtilities.getIDFromNode(nNext) );
								if ( !filters.evaluateFilter(values) ) {
									include = false;
								}
							}
							
							if ( include ) {
								// add leaf node to matches
								nodes.add(nNext);
							}
							
							// Set for any in-range entry, kept or filtered out, so the scan stops
							// at the first out-of-range entry after the range is entered, not
							// after the first kept one.
							hadMatchAtLevel = true;
							
							if ( maxItems > 0 ) {
								if ( nodes.size() >= maxItems ) {	
									return;
								}
							}
							
						} else if (hadMatchAtLevel) {
							
							if ( _logger.isDebugEnabled() ) {	
								LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] had an ENTRY match at level, but moved outta range, stopping traversal",depth);
							}
							
							// Entries before the range are skipped and the scan continues; once
							// past it, no later entry in this sorted chain can match, so the
							// method returns.
							return;
						}
						
						// get next entry
						Relationship relNext = nNext.getSingleRelationship(BrilabexTimelineIndexTypes.Next, searchDirection);
						if ( relNext != null ) {
							nNext = relNext.getOtherNode(nNext);
							
							if ( _logger.isDebugEnabled() ) {
								
								logParams = new Object[] {depth,relNext.toString(),nNext.toString()};
								LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] searching sub-buckets: NEXT relationship [relationship: {}, node: {}]",logParams);
							}
							
						} else {
							nNext = null;
						}
					}
				}
								
			} else {
			
				// The query bounds are scaled to this level's sub-bucket values. Example at depth
				// 1: bounds 1234567890123 and 1239999999999 become 1234 and 1239, so sub-buckets
				// 1234 through 1239 are descended into.
				long lBucketStartTimestamp = getNormalizedTime(startTimestamp, depth);
				long lBucketEndTimestamp = getNormalizedTime(endTimestamp, depth);

				RelationshipType relStart;
				Direction searchDirection;
				if ( oldestFirst ) {
					relStart = BrilabexTimelineIndexTypes.FirstBucket;
					searchDirection = Direction.OUTGOING;
				} else {
					relStart = BrilabexTimelineIndexTypes.LastBucket;
					searchDirection = Direction.INCOMING;
				}
				if ( _logger.isDebugEnabled() ) {
					logParams = new Object[] {depth,lBucketStartTimestamp,lBucketEndTimestamp,relStart.name(),searchDirection.name(),oldestFirst};
					LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] searching subbuckets [start: {}, end: {}, relStart: {}, search dir: {}, oldest 1st: {}]",logParams);
				}
				Relationship relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
				boolean hadMatchAtLevel = false;
				long lTimestamp;
				if ( relFirst != null ) {
					Node nNext = relFirst.getEndNode();
					while(nNext != null) {
					
						lTimestamp = getTimestamp(nNext);
						
						if ( _logger.isDebugEnabled() ) {	
							LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] searching for BUCKET [timestamp: {}]",depth,lTimestamp);
						}
						
						if ( _logger.isDebugEnabled() ) {
							LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] Node [{}] is a BUCKET",depth,nNext.toString());
						}
						
						// Scaled bounds are floors of the raw bounds, so a sub-bucket that only
						// partly overlaps the range is still entered and its entries are checked
						// exactly at the leaf.
						if ( (lTimestamp >= lBucketStartTimestamp) && (lTimestamp <= lBucketEndTimestamp) ) {
							
							if ( _logger.isDebugEnabled() ) {	
								LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] BUCKET was in range",depth);
							}
								
							hadMatchAtLevel = true;
							
							// now traverse into sub buckets
							searchSubBuckets(streamEntryFactory,nNext, depth + 1, startTimestamp, endTimestamp, source, sourceTags, dataTags, filters, oldestFirst, maxItems, nodes, isFiltered);
						
						} else if (hadMatchAtLevel) {
							
							if ( _logger.isDebugEnabled() ) {	
								LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] had a BUCKET match at level, but moved outta range, stopping traversal",depth);
							}
							
							// Same early stop as for entries, applied to the sorted sub-bucket
							// chain.
							return;
						}
						
						// get next bucket
						Relationship relNext = nNext.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
						if ( relNext != null ) {
							nNext = relNext.getOtherNode(nNext);
							
							if ( _logger.isDebugEnabled() ) {
								
								logParams = new Object[] {depth,relNext.toString(),nNext.toString()};
								LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] searching sub-buckets: NEXT relationship [relationship: {}, node: {}]",logParams);
							}
							
						} else {
							nNext = null;
						}
					}
				} else {
					if ( _logger.isDebugEnabled() ) {
						logParams = new Object[] {depth, parentBucket.toString(), relStart};
						LogUtilities.logInstanceDebug(getName(), _logger,"[depth: {}] PARENT BUCKET [node: {}] does NOT have a FIRST Outgoing relationship of [type: {}]",logParams);
					}
				}
			}
			
		}catch (Exception eIteration) {
				
			// Any exception, such as a missing source property or a failing filter, ends the scan
			// of this bucket only; the parent's loop carries on with the next sub-bucket and
			// entries already added stay in the list.
			logParams = new Object[] {depth,parentBucket.toString(), eIteration.toString()};
			_logger.error("[depth: {}] ERROR searching sub-buckets of PARENT BUCKET [node: {}] - {}", logParams);
			LogUtilities.logExceptionDetails(TimeIndexer.class,eIteration);
		}
	}
	
	/**
	 * Reads the stored bucketCount, not the links, and is true when it is above 0.
	 */
	public boolean hasBuckets(Node node) {
		
		return getBucketCount(node) > 0;
	}
	
	/**
	 * True for a leaf holding entries; a bucket that has been split reads 0 here, so callers
	 * descend into its sub-buckets instead.
	 */
	public boolean hasEntries(Node node) {
		
		return getEntryCount(node) > 0;
	}
	
	/**
	 * Set only by createSubBucket, so the root made by createIndex is not counted as a bucket.
	 */
	public boolean isBucket(Node node) {
		
		return node.hasProperty("isBucket");
	}
	
	/**
	 * Walks down from the root to the leaf for a timestamp, creating a bucket when none matches.
	 * At each depth it looks among the current parent's sub-buckets for the one whose value equals
	 * the time scaled at that depth; a missing one is created and returned at once, a found one
	 * becomes the next parent. Example: for 1234567890123 it looks for 123 under the root at depth
	 * 0, then 1234 at depth 1, and so on.
	 */
	private Node findBucket(long timestamp) throws Exception {
		
		if ( _logger.isDebugEnabled() ) {
			LogUtilities.logInstanceDebug(getName(), _logger,"finding bucket [timestamp: {}]",timestamp);
		}

		int depth = 0;
		long lBucketTimestamp;
		Node subBucket = null;
		
		Node parentBucket = getRootNode();
		subBucket = parentBucket;
		
		// The root has no entryCount, so the loop runs at least once and the root itself is never
		// returned; it stops at the first bucket holding entries or after MAX_DEPTH levels.
		while( (depth < MAX_DEPTH) && ( !hasEntries(subBucket) )) {
			
			// scale timestamp based on depth
			// get bucket for given timestamp
			lBucketTimestamp = getNormalizedTime(timestamp, depth);
			if ( _logger.isDebugEnabled() ) {
				LogUtilities.logInstanceDebug(getName(), _logger,"looking at [depth: {}, normalized timestamp: {}]",depth,lBucketTimestamp);
			}
					
			subBucket = findSubBucket(lBucketTimestamp, parentBucket);			
			if (subBucket == null) {
				
				// didn't find it, lets insert a new bucket at this level
				subBucket = createSubBucket(parentBucket, depth, lBucketTimestamp);
				
				// A freshly created bucket is empty and becomes the target leaf immediately; no
				// deeper levels are created ahead of need.
				break;
				
			} else {
				// found it, increment the depth and keep looking
				depth++;
				// A found bucket with entries ends the loop as the leaf on the next check; one
				// without entries has been split, so the search continues among its sub-buckets at
				// the next depth.
				parentBucket = subBucket;
			}
		}
		
		if ( _logger.isDebugEnabled() ) {
			
			Object[] logParams = new Object[] {subBucket.toString(),getDepth(subBucket),getTimestamp(subBucket)};
			LogUtilities.logInstanceDebug(getName(), _logger,"found time bucket {} [depth: {}, timestamp: {}]",logParams);
		}
		
		return subBucket;
	}

	/**
	 * Looks for a sub-bucket whose stored timestamp equals bucketTime exactly, starting at the
	 * newest (LastBucket) and stepping back over incoming NextBucket links; returns null when the
	 * parent has no sub-buckets or none matches. A time falling in the newest sub-bucket is
	 * therefore matched on the first comparison.
	 */
	private Node findSubBucket(long bucketTime, Node parentBucket) throws Exception {
		
		Node subBucket = null;
		RelationshipType relStart = BrilabexTimelineIndexTypes.LastBucket;
		Direction searchDirection = Direction.INCOMING;
		
		Relationship relFirst = null;
		try {
			relFirst = parentBucket.getSingleRelationship(relStart, Direction.OUTGOING);
		} catch (Exception eDuplicate) {
			_logger.error("Error getting bucket last in findSubBucket  for : " + parentBucket + " : " + eDuplicate);
			throw eDuplicate;
		}
		if ( relFirst != null ) {
			Node nNextBucket = relFirst.getEndNode();
			while(nNextBucket != null) {
			
				long lTimestamp = getTimestamp(nNextBucket);
				if ( lTimestamp == bucketTime ) {
					subBucket = nNextBucket;
					return subBucket;
				}
				
				// get next bucket
				Relationship relNext = nNextBucket.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, searchDirection);
				if ( relNext != null ) {
					nNextBucket = relNext.getOtherNode(nNextBucket);
					
				} else {
					nNextBucket = null;
				}
			}
		}
		
		return subBucket;
	}
	
	/**
	 * Builds an InfoTable with the TimeIndexBucket data shape, holding one row for the root and
	 * one per bucket, each parent's row added before those of its sub-buckets.
	 */
	public InfoTable dumpBuckets() throws Exception {
		
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("TimeIndexBucket");
		addBuckets("",getRootNode(), it);
		
		return it;
	}
	
	/**
	 * The first call passes an empty parent id, which marks the root row: depth -1, a
	 * DatetimePrimitive made without an argument, and the index total as entryCount. Bucket rows
	 * give the start of their range through getAdjustedTime, so value 1234 at depth 1 shows as
	 * 1234000000000, plus their own entry and bucket counts.
	 */
	private void addBuckets(String parentId, Node bucketNode, InfoTable it) throws Exception {
		
		ValueCollection values = new ValueCollection();
		values.put("id", new StringPrimitive(NodeUtilities.getIDFromNode(bucketNode)));
		values.put("parentBucketId", new StringPrimitive(parentId));
		values.put("bucketCount", new NumberPrimitive(Integer.valueOf(getBucketCount(bucketNode))));
		
		if (parentId.equals("")) {
			values.put("timestamp", new DatetimePrimitive());
			values.put("depth", new NumberPrimitive(Integer.valueOf(-1)));
			values.put("entryCount", new NumberPrimitive(Integer.valueOf(getTotalEntryCount())));
			it.addRow(values);
			
		} else {
			int depth = getDepth(bucketNode);
			long timestamp = getTimestamp(bucketNode);
			
			values.put("timestamp", new DatetimePrimitive(Long.valueOf(getAdjustedTime(timestamp, depth))));
			values.put("depth", new NumberPrimitive(Integer.valueOf(depth)));
			values.put("entryCount", new NumberPrimitive(Integer.valueOf(getEntryCount(bucketNode))));
			it.addRow(values);
		}

		// Sub-buckets are listed oldest first along outgoing NextBucket links, and each of their
		// rows gets this bucket's node id as parentBucketId.
		Relationship relFirst = bucketNode.getSingleRelationship(BrilabexTimelineIndexTypes.FirstBucket, Direction.OUTGOING);
		if ( relFirst != null ) {
			// found first sub bucket
			Node nNextBucket = relFirst.getEndNode();
			while(nNextBucket != null) {
						
				// add bucket info
				if (isBucket(nNextBucket)) {
					addBuckets(NodeUtilities.getIDFromNode(bucketNode), nNextBucket,it);
				}
						
				// get next sub bucket
				Relationship relNext = nNextBucket.getSingleRelationship(BrilabexTimelineIndexTypes.NextBucket, Direction.OUTGOING);
				if ( relNext != null ) {
					nNextBucket = relNext.getEndNode();
				} else {
					nNextBucket = null;
				}
			}
		}
	}

	/**
	 * Thrown by getSortedChildren when every entry in a bucket shares one timestamp, so no split
	 * is possible; balanceBuckets catches it and it goes no further.
	 */
	private class AllMatchedException extends Exception {}
}
