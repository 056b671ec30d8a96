/*
 * Builds a Smile (binary JSON) export of entity collections as an in-memory Jackson tree and
 * writes it through an LZ4-compressed stream. Calls follow a fixed order: createRootNode, then for
 * each collection createCollection, any mix of entity and permission additions and
 * addCollectionToRoot, and finally one of the marshallExport methods. Entities serialize
 * asynchronously, so each addition records the entity's position at once and a callback drops the
 * finished node into a concurrent map later. writeNodesToDocument waits for every pending future,
 * then assembles each collection's array in the recorded order and attaches it to the root.
 */
package com.brilabex.contentmanagement;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SmileUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jpountz.lz4.LZ4BlockOutputStream;

import org.json.JSONObject;
import org.slf4j.Logger;

@SuppressWarnings("deprecation")
public class SmileEntityMarshaller extends AbstractEntityMarshaller
{
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SmileEntityMarshaller.class);
	
    /**
     * Jackson generator over the LZ4 stream; the whole root tree is written through it in one call
     * at export time.
     */
    private JsonGenerator _generator;
    
    private String _collectionType;
    
    private ObjectNode _rootNode;
    /**
     * Entity types in the order createCollection was called; this order decides which collection
     * is attached to the root first.
     */
    private List<String> _collectionNames = new LinkedList<String>();
    /**
     * Maps an entity type to the root key passed later to addCollectionToRoot;
     * writeNodesToDocument takes each collection's root key from here.
     */
    private Map<String, String> _rootNames = new HashMap<String, String>();
    private Map<String, ObjectNode> _collections = new HashMap<String, ObjectNode>();
    /**
     * Per entity type, entity references in the order they were added; this list, not the order in
     * which futures complete, fixes the order of the output array.
     */
    private Map<String, List<EntityReference>> _collectionOrder = new LinkedHashMap<String, List<EntityReference>>();
    /**
     * Per entity type, finished JSON nodes keyed by reference; both levels are concurrent maps
     * because future callbacks may fill them from other threads.
     */
    private Map<String, Map<EntityReference, JsonNode>> _collectionNodes = new ConcurrentHashMap<String, Map<EntityReference, JsonNode>>();

    /**
     * One future per added entity; export blocks until all of them complete.
     */
    private List<CompletableFuture<Void>> _nodeFutures = new LinkedList<CompletableFuture<Void>>();
    
    
    /**
     * File target; the path goes through SafeFile before a FileOutputStream is opened, and the
     * generator then owns and closes that stream.
     */
    public SmileEntityMarshaller(String exportFile, SerializationOptions options) throws Exception 
    {
    	super(options);
    	ArgumentValidator.validateNotNull(exportFile, "Argument [exportFile] can not be null.");
    	
    	createNewWriter(exportFile);
    }
    
    public SmileEntityMarshaller(OutputStream outputStream, SerializationOptions options) throws Exception 
    {
    	super(options);
    	ArgumentValidator.validateNotNull(outputStream, "Argument [outputStream] can not be null.");
    	
    	createNewWriter(outputStream);
    }
    
	protected void createNewWriter(String exportFile) throws Exception
    {
		// The generator writes Smile bytes into an LZ4 block stream, so the output is compressed
		// and must be read back through LZ4BlockInputStream, as SmileEntityUnmarshaller does.
		LZ4BlockOutputStream lz4os = new LZ4BlockOutputStream(new FileOutputStream(new SafeFile(exportFile, new ValidationOption[0])));
        this._generator = SmileUtilities.createGenerator(lz4os);
        // With AUTO_CLOSE_TARGET, closing the generator also closes the LZ4 stream and the stream
        // beneath it, which writes the last compressed block; for the OutputStream constructor
        // this means the caller's stream is closed too.
        this._generator.enable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }
	
	protected void createNewWriter(OutputStream outputStream) throws Exception
    {
		LZ4BlockOutputStream lz4os = new LZ4BlockOutputStream(outputStream);
        this._generator = SmileUtilities.createGenerator(lz4os);
        this._generator.enable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }
	
	@Override
	public void createRootNode() throws Exception
	{
		// Root attributes from buildRootNodeAttributes are stored as string fields; the
		// collections are attached to this same node during export.
		this._rootNode = SmileUtilities.createObjectNode();
		Map<String, String> map = this.buildRootNodeAttributes();
		map.forEach((name, value) -> {
			this._rootNode.put(name, value);
		});
	}
	
	@Override
	public void createCollection(String collectionType, String entityType) throws Exception
	{
		// The entity type becomes the current collection key that every later add call uses until
		// the next createCollection.
		this._collectionType = entityType;
		this._collectionNames.add(entityType);
		this._collections.put(entityType, SmileUtilities.createObjectNode());
		this._collectionOrder.put(entityType, new LinkedList<EntityReference>());
		this._collectionNodes.put(entityType, new ConcurrentHashMap<EntityReference, JsonNode>());
	}
	
	@Override
	public void addEntityToCollection(String nodeName, RootEntity rootEntity) throws Exception
	{
		SerializationOptions options = this.getSerializationOptions();
		// Captured now because _collectionType may move on to another collection before the future
		// completes.
		final String collectionName = this._collectionType;
		final EntityReference entityRef = new EntityReference(rootEntity);
		
		CompletableFuture<Void> futureNode = rootEntity
				.toJSON(options)
				.thenAccept((obj) -> {
					// Runs when toJSON completes, possibly on another thread; the org.json object
					// is converted to a Jackson node and stored under this entity's reference.
					JsonNode entity = (ObjectNode)SmileUtilities.convertJSONObject(obj);
					this._collectionNodes.get(collectionName).put(entityRef, entity);
				});
		
		this._nodeFutures.add(futureNode);
		// The position is recorded synchronously here, so output order follows call order even
		// when futures finish out of order.
		this._collectionOrder.get(collectionName).add(entityRef);
	}
	
	
	@Override
	public void addRunTimePermissionsToCollection(RunTimePermissionCollection collection) throws Exception
	{
		JSONObject objectRuntimePermissions = collection.toJSON();
		JsonNode permissions = (ObjectNode)SmileUtilities.convertJSONObject(objectRuntimePermissions);
		// Permissions go straight onto the current collection node under a fixed key; a second
		// call of the same kind replaces the earlier value.
		this._collections.get(this._collectionType).set("runTimePermissions", permissions);
	}
	
	@Override
	public void addDesignTimePermissionsToCollection(DesignTimePermissionCollection collection) throws Exception
	{
		JSONObject objectDesigntimePermissions = collection.toJSON();
		JsonNode permissions = (ObjectNode)SmileUtilities.convertJSONObject(objectDesigntimePermissions);
		this._collections.get(this._collectionType).set("designTimePermissions", permissions);
		
	}
	
	@Override
	public void addVisibilityPermissionsToCollection(VisibilityPermissionCollection collection) throws Exception
	{
		JSONObject objectVisibilityPermissions = collection.toJSON();
		JsonNode permissions = (ObjectNode)SmileUtilities.convertJSONObject(objectVisibilityPermissions);
		this._collections.get(this._collectionType).set("visibilityPermissions", permissions);
		
	}
	
	@Override
	public void addCollectionToRoot(String nodeName) throws Exception
	{
		// Only records the root key; the collection is attached to the root later, in
		// writeNodesToDocument.
		this._rootNames.put(this._collectionType, nodeName);
	}
	
	@Override
	public void marshallExport() throws Exception
	{
	    writeNodesToDocument();
	    // The whole tree is written through the generator in one call, then the generator is
	    // closed, which also closes the target stream.
	    SmileUtilities.getObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this._generator, this._rootNode);
		this._generator.close();
	}
	
	@Override
	public void marshallExportFormatted() throws Exception
	{
		marshallExportFormattedWithoutClose();
		this._generator.close();
	}
	
	@Override
	public void marshallExportFormattedWithoutClose() throws Exception
	{
		writeNodesToDocument();
		// The generator stays open, so the last buffered data reaches the target only when close
		// is called.
		SmileUtilities.getObjectMapper().writerWithDefaultPrettyPrinter().writeValue(this._generator, this._rootNode);
	}
	
	private void writeNodesToDocument()
	{
		try
		{
			// Waits up to one hour for every entity future; a failed future surfaces as
			// ExecutionException and a timeout as TimeoutException, both rethrown wrapped in
			// RuntimeException. With no entities, allOf is already complete and the assembly runs
			// at once.
			CompletableFuture.allOf(this._nodeFutures.toArray(new CompletableFuture[0]))
					.thenAccept((v) -> {
						for(String collectionName : this._collectionNames)
						{
							ObjectNode collectionNode = this._collections.get(collectionName);
							ArrayNode contentArray = SmileUtilities.createArrayNode();
							// Builds the array from the recorded references, e.g. references A, B,
							// C where C finishes first still give [A, B, C].
							for(EntityReference ref : this._collectionOrder.get(collectionName))
							{
								JsonNode node = this._collectionNodes.get(collectionName).get(ref);
								contentArray.add(node);
							}
							
							// The array goes into the collection node under the entity type name,
							// beside any permission keys, and the collection node goes into the
							// root under the name from addCollectionToRoot.
							collectionNode.set(collectionName, contentArray);
							this._rootNode.set(this._rootNames.get(collectionName), collectionNode);
						}
					})
					.get(1, TimeUnit.HOURS);
		}
		catch(InterruptedException | ExecutionException | TimeoutException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void close()
	{
		try
		{
			// Close errors are logged and not thrown.
			this._generator.close(); 
		}
		catch (Exception e)
		{
		    _logger.error("Failed to close generator", e);
		}
	}
	
	@Override
	public <T> T getRootNode(Class<T> type)
	{
		// Returns the Jackson root node cast to the requested type; a type ObjectNode cannot be
		// cast to throws ClassCastException, and before createRootNode the result is null.
		return type.cast(this._rootNode);
	}	
}
