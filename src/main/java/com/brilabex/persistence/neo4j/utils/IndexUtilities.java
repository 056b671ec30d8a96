/*
 * Builds, writes, queries and clears Lucene-backed Neo4j node indexes. Index names are built from
 * a relationship type, an entity name and an index kind, while the shared model, model-tag and
 * data-tag indexes come from GraphDatabaseServiceManager. Most writers first remove a node's
 * existing entries and then add new ones, so the index holds only the node's latest values.
 * Readers turn query hits into node IDs or nodes. Tag writers check every tag against its
 * vocabulary, creating vocabularies or terms where allowed, before they replace the node's tag
 * entries.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.HTMLUtils;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.helpers.collection.MapUtil;
import org.neo4j.index.lucene.QueryContext;
import org.neo4j.index.lucene.ValueContext;

public final class IndexUtilities
{
    public final static String BRILABEX_ANALYZER_CLASS = "com.brilabex.data.indexing.BrilabexStandardAnalyzer";
    /**
     * Analyzer passed to every index that createCaseSensitiveIndex configures successfully.
     */
    private final static String BRILABEX_CASE_SENSITIVE_ANALYZER_CLASS = "com.brilabex.data.indexing.BrilabexCaseSensitiveAnalyzer";

    public static final String CONTENT_INDEX_TYPE = "Content";
    private static final String TIMELINE_INDEX_TYPE = "Timeline";
    public static final String SOURCES_INDEX_TYPE = "Sources";
    public static final String KEYS_INDEX_TYPE = "Keys";

    private IndexUtilities() { }

    /**
     * Joins the parts with underscores; for example, DataTable, Orders and Keys_byDate give
     * DataTable_Orders_Keys_byDate.
     */
    public static String createIndexName(BrilabexRelationshipTypes type, String name, String indexType)
    {
        return (type.name() + '_' + name + '_' + indexType);
    }
    
    /**
     * Escapes Lucene special characters, then wraps the result in double quotes so a query parser
     * treats it as one phrase.
     */
    public static String addTermDelimiters(String term){
        //escape lucene special characters
        return '\"' + StringUtilities.escapeLuceneTerm(term) + '\"';
    }

    /**
     * If the call with the custom analyzer throws for any reason, the index is asked for again
     * under the same name with default configuration. The caller then gets an index, unless that
     * second call also fails, but possibly one without the case-sensitive analyzer.
     */
    public static Index<Node> createCaseSensitiveIndex(BrilabexRelationshipTypes type, String name, String indexType)
    {
        try
        {

            return GraphDatabaseServiceManager.getInstance().getGraphDatabaseService().index()
                    .forNodes(createIndexName(type, name, indexType), MapUtil.stringMap(
                            "provider", "lucene",
                            "analyzer", BRILABEX_CASE_SENSITIVE_ANALYZER_CLASS));

        }
        catch (Exception ex)
        {
            return GraphDatabaseServiceManager.getInstance().getGraphDatabaseService().index()
                    .forNodes(createIndexName(type, name, indexType));
        }
    }

    /**
     * Uses Lucene's full-text type, which tokenizes values so single words within them can match.
     */
    public static Index<Node> createFulltextIndex(BrilabexRelationshipTypes type, String name, String indexType)
    {
        return GraphDatabaseServiceManager.getInstance().getGraphDatabaseService().index()
                .forNodes(createIndexName(type, name, indexType), MapUtil.stringMap(
                        "provider", "lucene",
                        "type", "fulltext"));
    }

    public static Index<Node> getDataTableIndex(String dataTableName, String indexName)
    {
        // Prefixes the index name with Keys; for example, index byDate on table Orders resolves to
        // DataTable_Orders_Keys_byDate.
        return createCaseSensitiveIndex(BrilabexRelationshipTypes.DataTable, dataTableName, KEYS_INDEX_TYPE + '_' + indexName);
    }
    
    public static Index<Node> getValueStreamIndex(String streamName, String indexName)
    {
        return createCaseSensitiveIndex(BrilabexRelationshipTypes.ValueStream, streamName, indexName);
    }

    /**
     * Each parameter becomes a term query on its key with the value's string form, and the clauses
     * are joined with MUST, so a node must match every pair. With caseSensitive false the value is
     * lowercased, which matches entries that writeSimpleIndex wrote with the same flag. Any
     * exception ends the search and returns the IDs gathered before it. The set drops duplicate
     * IDs.
     */
    public static HashSet<String> executeSimpleSearch(Index<Node> index, NamedValueCollection parameters, boolean caseSensitive)
    {
        HashSet<String> results = new HashSet<String>();

        try
        {
            BooleanQuery theQuery = new BooleanQuery();

            for (String key : parameters.keySet())
            {
            	if(caseSensitive) {
            		TermQuery nameQuery = new TermQuery(new Term(key, parameters.getValue(key).toString()));
            		theQuery.add(nameQuery, Occur.MUST);
            	}
            	else {
            		TermQuery nameQuery = new TermQuery(new Term(key, parameters.getValue(key).toString().toLowerCase()));
            		theQuery.add(nameQuery, Occur.MUST);
            	}
            }

            IndexHits<Node> matches = index.query(new QueryContext(theQuery));

            for (Node node : matches)
            {
                results.add(NodeUtilities.getIDFromNode(node));
            }

            // Releases the resources held by the query hits.
            matches.close();
        }
        catch (Exception ex)
        {
        }
        return results;
    }
    
    /**
     * Same query as executeSimpleSearch, but it returns the matching nodes instead of their IDs.
     */
    public static HashSet<Node> executeSimpleNodeSearch(Index<Node> index, NamedValueCollection parameters, boolean caseSensitive)
    {
        HashSet<Node> results = new HashSet<Node>();

        try
        {
            BooleanQuery theQuery = new BooleanQuery();

            for (String key : parameters.keySet())
            {
            	if(caseSensitive) {
            		TermQuery nameQuery = new TermQuery(new Term(key, parameters.getValue(key).toString()));
            		theQuery.add(nameQuery, Occur.MUST);
            	}
            	else {
            		TermQuery nameQuery = new TermQuery(new Term(key, parameters.getValue(key).toString().toLowerCase()));
            		theQuery.add(nameQuery, Occur.MUST);
            	}
            }

            IndexHits<Node> matches = index.query(new QueryContext(theQuery));

            for (Node node : matches)
            {
                results.add(node);
            }

            matches.close();
        }
        catch (Exception ex)
        {
        }
        return results;
    }

    /**
     * Removing the node first clears every entry it had in this index, so keys no longer in nv do
     * not stay behind. A failed removal is ignored and adding goes on. Values are stored in their
     * string form, lowercased when caseSensitive is false, so that executeSimpleSearch with the
     * same flag finds them.
     */
    public static void writeSimpleIndex(Index<Node> index, Node node, NamedValueCollection nv, boolean caseSensitive) throws Exception
    {
        try
        {
            index.remove(node);
        }
        catch (Exception exIndex)
        {
        }
        for (String key : nv.keySet())
        {
        	if(caseSensitive) {
        		index.add(node, key, nv.getValue(key).toString());
        	}
        	else {
        		index.add(node, key, nv.getValue(key).toString().toLowerCase());
        	}
        }
    }
    
    public static void removeSimpleIndex(Index<Node> index, Node node) throws Exception
    {
        try
        {
            index.remove(node);
        }
        catch (Exception exIndex)
        {
        }
    }

    /**
     * Searches the fixed field named key that addKeyIndex writes. The value is matched exactly as
     * given, with no lowercasing or escaping; any exception yields the IDs collected so far.
     */
    public static HashSet<String> executeIDKeySearch(Index<Node> index, String value)
    {
        HashSet<String> results = new HashSet<String>();

        try
        {
            TermQuery keyQuery = new TermQuery(new Term("key", value));

            IndexHits<Node> matches = index.query(new QueryContext(keyQuery));

            for (Node node : matches)
            {
                results.add(NodeUtilities.getIDFromNode(node));
            }

            matches.close();
        }
        catch (Exception ex)
        {
        }
        return results;
    }

    /**
     * Node-returning form of executeIDKeySearch, with the same field and exact matching.
     */
    public static ArrayList<Node> executeNodeKeySearch(Index<Node> index, String value)
    {
        ArrayList<Node> results = new ArrayList<Node>();

        try
        {
            TermQuery keyQuery = new TermQuery(new Term("key", value));

            IndexHits<Node> matches = index.query(new QueryContext(keyQuery));

            for (Node node : matches)
            {
                results.add(node);
            }

            matches.close();
        }
        catch (Exception ex)
        {
        }
        return results;
    }

    public static void addKeyIndex(Index<Node> index, String value, Node nEntry)
    {
        index.add(nEntry, "key", value);
    }
    
    /**
     * Removes each node found under this key value from the whole index, so all of its other
     * entries there go too, not only the key entry.
     */
    public static void removeKeyIndex(Index<Node> index, String value) 
    {
        ArrayList<Node> nodes = IndexUtilities.executeNodeKeySearch(index, value);
        for(Node node : nodes)
        {
               index.remove(node);
        }
    }
    
    /**
     * On update the node's earlier entries are removed first; without that, the new values would
     * sit next to the old ones. The content and the non-empty title, after HTML preparsing, both
     * go into the content field so either can be searched. The other fields record the name, type,
     * parent and entry the node belongs to.
     */
    public static void writeCollaborationIndex(String name, BrilabexRelationshipTypes type, Index<Node> fulltextIndexService, boolean isUpdate, CollaborationEntry entry) throws Exception
    {
        Node node = NodeUtilities.getNodeFromID(entry.getID());
        if (isUpdate)
        {
            try
            {
                fulltextIndexService.remove(node);
            }
            catch (Exception eRemove)
            {
            }
        }

        fulltextIndexService.add(node, "content", HTMLUtils.preparseContent(entry.getContent()));
        if (StringUtilities.isNonEmpty(entry.getTitle()))
        {
            fulltextIndexService.add(node, "content", HTMLUtils.preparseContent(entry.getTitle()));    
        }
        fulltextIndexService.add(node, "name", name);
        fulltextIndexService.add(node, "type", type.name());
        fulltextIndexService.add(node, "parentId", entry.getParentID());
        fulltextIndexService.add(node, "entryId", entry.getEntryID());
        fulltextIndexService.add(node, "entryType", entry.getEntryType().name());
    }

    /**
     * Only fields whose definition in dataShape has base type TEXT or HTML, and whose string value
     * is non-empty, are added, all under the one content field. Every key in values must have a
     * field definition in dataShape. The old entries are removed only when isUpdate is true.
     */
    public static void writeDataIndex(Index<Node> fulltextIndexService, boolean isUpdate, Node node, ValueCollection values, DataShapeDefinition dataShape) throws Exception
    {
        if (isUpdate)
        {
            try
            {
                fulltextIndexService.remove(node);
            }
            catch (Exception eRemove)
            {
            }
        }
        FieldDefinition fieldDefinition;
        
        //write the data fields to the index
        for (String field : values.keySet())
        {     
            fieldDefinition = dataShape.getFieldDefinition(field);
            
            // Only text and HTML fields are indexed as content
            if (fieldDefinition.getBaseType() == BaseTypes.TEXT || fieldDefinition.getBaseType() == BaseTypes.HTML)            
            {
                String content = values.getStringValue(field);
                
                if (StringUtilities.isNonEmpty(content))
                {
                    fulltextIndexService.add(node, "content", HTMLUtils.preparseContent(content));
                }
            }
        }
    }

    /**
     * Queries the model index for nodes whose type field equals the lowercased type name, skipping
     * null hits. Any failure is thrown again as a plain Exception that carries only the original
     * message.
     */
    public static ArrayList<Node> getEntityCollection(BrilabexRelationshipTypes type) throws Exception
    {
        ArrayList<Node> resultNodes = new ArrayList<Node>();
        try
        {
            Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();
            QueryContext queryContext = new QueryContext(new TermQuery(new Term("type", type.name().toLowerCase())));
            IndexHits<Node> nodes = fulltextIndexService.query(queryContext);
            for (Node node : nodes)
            {
                if (node != null) resultNodes.add(node);
            }
            nodes.close();
            return resultNodes;
        }
        catch (Exception ex)
        {
            throw new Exception("Unable to get get entity collection: " + ex.getMessage());
        }
    }
    
    /**
     * Rewrites the node's whole entry set in the model index. It removes prior entries, then adds
     * the name, each nv pair as a string, the type name, the last-modified time and searchable
     * content. The type is stored as the enum name unchanged, while getEntityCollection searches
     * for the lowercased form.
     */
    public static void writeModelIndex(Node node, String name, String description, BrilabexRelationshipTypes type, NamedValueCollection nv) throws Exception
    {

        Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();
        try
        {
            fulltextIndexService.remove(node);
        }
        catch (Exception exIndex)
        {
        }

        fulltextIndexService.add(node, "name", name);
        for (String key : nv.keySet())
        {
            fulltextIndexService.add(node, key, nv.getValue(key).toString());
        }
        fulltextIndexService.add(node, "type", type.name());
        // Stored as a numeric value, so the field can be sorted and range-queried as a number
        // rather than as text.
        fulltextIndexService.add(node, "lastModifiedDate", ValueContext.numeric(NodeUtilities.getNodeLastModifiedAsLong(node)));
    fulltextIndexService.add(node, "content", name); // Always add the name for searching
        if (StringUtilities.isNonEmpty(description))
        {
            fulltextIndexService.add(node, "content", HTMLUtils.preparseContent(description));
        }
    }
    
    public static void removeModelIndex(Node node)
    {
        Index<Node> fulltextIndexService = GraphDatabaseServiceManager.getInstance().getModelIndexService();
        try
        {
            fulltextIndexService.remove(node);
        }
        catch (Exception exIndex)
        {
        }
    }
    
    public static void removeNodeFromIndex(Node node, Index<Node> index)
    {
        try
        {
            index.remove(node);
        }
        catch (Exception exIndex)
        {
        }
    }
    
    /**
     * Each tag is stored with its vocabulary name as the field and its term as the value. The
     * first add that fails stops the loop with a wrapped exception, and the tags before it stay
     * indexed.
     */
    public static void addTagsToIndex(Node node, TagCollection tags, Index<Node> index) throws Exception
    {
        for (TagLink tag : tags)
        {
            try
            {
                index.add(node, tag.getVocabulary(), tag.getVocabularyTerm());
            }
            catch (Exception ex)
            {
                throw new Exception("Unable to write tag index: " + ex.getMessage());
            }
            
        }
    }
    
    /**
     * Only a node that has a tags property is removed from the model-tags index.
     */
    public static void removeModelTagIndex(Node node)
    {
        if (node.hasProperty("tags"))
        {
            Index<Node> modeltagsIndexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
            removeNodeFromIndex(node,modeltagsIndexService);
        }
    }
    
    /**
     * Every tag is checked before the index is touched. A missing vocabulary is created as
     * dynamic, and only during an import. A missing term is added when the vocabulary is dynamic
     * or the node is that vocabulary's own node. Any failure is thrown again naming the vocabulary
     * and term, with the inner message added. Vocabularies or terms already created for earlier
     * tags stay in place. Old entries are removed only when the node has a tags property, and new
     * ones are added only when tags is non-empty.
     */
    public static void writeModelTagIndex(Node node, TagCollection tags) throws Exception
    {
        Index<Node> modeltagsIndexService = GraphDatabaseServiceManager.getInstance().getModelTagsIndexService();
        if (tags.size() > 0)
        {
            for (TagLink tag : tags)
            {
                try
                {
                    Vocabulary vocabulary = ModelTagManager.getInstance().getEntityDirect(tag.getVocabulary());
                    if (vocabulary == null)
                    {
                        if (!ThreadLocalContext.isImportActive())
                            throw new Exception("Invalid Vocabulary");
                        // The node being imported is the tag's own vocabulary, so it is not created here
                        if (isVocabularyUpdated(node, tag))
                            continue;
                        vocabulary = new Vocabulary();
                        vocabulary.setName(tag.getVocabulary());
                        vocabulary.setDynamic(true);
                        vocabulary.setVocabularyType(BrilabexRelationshipTypes.ModelTagVocabulary);
                        ModelTagManager.getInstance().createEntity(vocabulary, "Automatic Creation on Import", true);
                        vocabulary.initializeEntity();
                    }

                    VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.getVocabularyTerm());
                    if (term == null)
                    {
                        if (vocabulary.isDynamic() || isVocabularyUpdated(node, tag))
                        {
                            VocabularyTerm newTerm = new VocabularyTerm();
                            newTerm.setName(tag.getVocabularyTerm());
                            newTerm.setDescription(tag.getVocabularyTerm());
                            VocabularyUtilities.addVocabularyTerm(vocabulary, newTerm);
                        }
                        else
                            throw new Exception("Invalid Term");
                    }
                }
                catch (Exception eInvalidTerm)
                {
                    throw new Exception("Invalid Model Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term [" + tag.getVocabularyTerm() + "] : " + eInvalidTerm.getMessage());
                }
            }
        }
        
        if (node.hasProperty("tags"))
        {
            removeNodeFromIndex(node,modeltagsIndexService);
        }
 
        if (tags.size() > 0)
        {
            addTagsToIndex(node, tags, modeltagsIndexService);
        }
    }
    
    /**
     * True when the node is itself the vocabulary that the tag names: its name property equals the
     * tag's vocabulary and its type property equals the code of ModelTagVocabulary.
     */
    private static boolean isVocabularyUpdated(Node node, TagLink tag)
    {
        String name = (String)node.getProperty("name");
        // The casts expect name to be a String and type an Integer; getProperty without a default
        // throws if either property is missing.
        Integer type = (Integer)node.getProperty("type");
        return (name != null && name.equals(tag.getVocabulary()) && type != null && type == BrilabexRelationshipTypes.ModelTagVocabulary.code());
    }
    
    /**
     * Same as removeModelTagIndex, but for the data-tags index.
     */
    public static void removeDataTagIndex(Node node)
    {
        if (node.hasProperty("tags"))
        {
            Index<Node> datatagsIndexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
            removeNodeFromIndex(node,datatagsIndexService);
        }
    }
    
    /**
     * Same order as writeModelTagIndex but stricter. The vocabulary must already exist, a missing
     * term is added only to a dynamic vocabulary, and the exception thrown again leaves out the
     * inner message.
     */
    public static void writeDataTagIndex(Node node, TagCollection tags) throws Exception
    {
        Index<Node> datatagsIndexService = GraphDatabaseServiceManager.getInstance().getDataTagsIndexService();
        if (tags.size() > 0)
        {
            for (TagLink tag : tags)
            {
                try
                {
                    Vocabulary vocabulary = DataTagManager.getInstance().getEntityDirect(tag.getVocabulary());
                    if (vocabulary == null)
                        throw new Exception("Invalid Vocabulary");

                    VocabularyTerm term = VocabularyUtilities.getTerm(vocabulary, tag.getVocabularyTerm());
                    if (term == null)
                    {
                        if (vocabulary.isDynamic())
                        {
                            VocabularyTerm newTerm = new VocabularyTerm();
                            newTerm.setName(tag.getVocabularyTerm());
                            newTerm.setDescription(tag.getVocabularyTerm());
                            VocabularyUtilities.addVocabularyTerm(vocabulary, newTerm);
                        }
                        else
                            throw new Exception("Invalid Term");
                    }
                }
                catch (Exception eInvalidTerm)
                {
                    throw new Exception("Invalid Data Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term [" + tag.getVocabularyTerm() + "]");
                }

            }
        }
        
        if (node.hasProperty("tags"))
        {
            removeNodeFromIndex(node,datatagsIndexService);
        }
        
        if (tags.size() > 0)
        {
            addTagsToIndex(node, tags, datatagsIndexService);
        }
    }
}
