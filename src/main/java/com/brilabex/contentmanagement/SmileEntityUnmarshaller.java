/*
 * Reads an LZ4-compressed Smile document into one Jackson tree when constructed and answers all
 * later queries from that tree. getRootEntityCollectionByName converts a named child node into an
 * org.json object and hands it to RootEntityCollection.fromJSON. The version and universal getters
 * read text values from the tree with fixed fallbacks. close drops the tree, so queries belong
 * before it.
 */
package com.brilabex.contentmanagement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.SmileUtilities;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.system.managers.BaseManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jpountz.lz4.LZ4BlockInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmileEntityUnmarshaller implements IEntityUnmarshaller 
{
    /**
     * The whole decoded document; the cast fails with ClassCastException if the top-level value is
     * not a JSON object.
     */
    private ObjectNode _nodeEntities;
    
    public SmileEntityUnmarshaller(String entityFilePath) throws Exception
    {
    	// Decompresses the LZ4 block stream and parses the whole Smile document at once, so format
    	// and parse errors surface from the constructor.
    	LZ4BlockInputStream lz4is = new LZ4BlockInputStream(new FileInputStream(entityFilePath));
        this._nodeEntities = (ObjectNode) SmileUtilities.getObjectMapper().readTree(lz4is);
    }
    
	public SmileEntityUnmarshaller(InputStream entityInputStream) throws Exception
	{
		LZ4BlockInputStream lz4is = new LZ4BlockInputStream(entityInputStream);
        this._nodeEntities = (ObjectNode) SmileUtilities.getObjectMapper().readTree(lz4is);
	}

	/* (non-Javadoc)
	 * @see com.brilabex.contentmanagement.IEntityUnmarshaller#close()
	 */
	@Override
	public void close()
    {
		// Currently no explicit close function for the underlying Jackson2 JsonNode type.
		// Set to null to allow GC to handle it. 
        this._nodeEntities = null;
    }
    
	/* (non-Javadoc)
	 * @see com.brilabex.contentmanagement.IEntityUnmarshaller#getRootEntityCollectionByName(java.lang.String, com.brilabex.system.managers.BaseManager)
	 */
	@Override
    public CompletableFuture<RootEntityCollection> getRootEntityCollectionByName(String collectionName, BaseManager manager)
    {
    	JsonNode collectionNode = SmileUtilities.getChildNodeByTagName(this._nodeEntities, collectionName);
        SerializationOptions options = this.getSerializationOptions();
        
        // A missing collection yields a future completed with null rather than a failed future.
        if(collectionNode != null)
        {
        	JSONObject eCollection = null;
        	// An array node is wrapped in a new object under the collection name, so fromJSON
        	// always receives an object, e.g. name "Things" with [a, b] becomes {"Things": [a,
        	// b]}.
        	if(collectionNode.isArray())
        	{
        		JSONArray arrayCollection = SmileUtilities.convertJsonNodeArray(collectionName, collectionNode);
        		eCollection = SmileUtilities.createJSON();
        		eCollection.put(collectionName, arrayCollection);
        	}
        	else
        	{
        		eCollection = SmileUtilities.convertJsonNodeObject(collectionNode);
        	}
        	
        	// A null conversion also falls through to the completed-null result.
        	if(eCollection != null)
        	{
        		return RootEntityCollection.fromJSON(manager, eCollection, options);
        	}
        }
        
        return CompletableFuture.completedFuture(null);
    }
	
	@Override
	public String getMajorVersion()
	{
		return getVersionValue("majorVersion");
	}
	
	@Override
	public String getBuildVersion()
	{
		return getVersionValue("build");
	}
	
	@Override
	public String getRevisionVersion()
	{
		return getVersionValue("revision");
	}
	
	@Override
	public String getMinorVersion()
	{
		return getVersionValue("minorVersion");
	}
	
	@Override
	public String getModelPersistenceProviderPackageName()
	{
		// Reads the package name through the same lookup as the version numbers, so it shares the
		// "-1" fallback.
		return getVersionValue("modelPersistenceProviderPackage");
	}
	
	private String getVersionValue(String versionType)
	{
		// "-1" is returned when the value is absent, missing or not text, e.g. a numeric
		// majorVersion node also gives "-1".
		String version = "-1";
		JsonNode versionNode = SmileUtilities.getChildNodeByTagName(this._nodeEntities, versionType);
		if((versionNode != null) && !versionNode.isMissingNode() && versionNode.isTextual())
        {
			version = versionNode.textValue();
		}
		return version;
	}
	
	/* (non-Javadoc)
	 * @see com.brilabex.contentmanagement.IEntityUnmarshaller#getUniversal()
	 */
	@Override
	public Set<SerializationOptions.UniversalOption> getUniversal()
	{
	    // Without a text "universal" value, an empty string is passed on for decoding.
	    String universal = "";
	    JsonNode universalNode = SmileUtilities.getChildNodeByTagName(this._nodeEntities, "universal");
        if((universalNode != null) && !universalNode.isMissingNode() && universalNode.isTextual())
        {
        	universal = universalNode.textValue();
        }
        
        return SerializationUtilities.getDeserializedUniversalOptions(universal);
	}
}
