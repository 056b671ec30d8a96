/*
 * Builds an XML export of entity collections as a DOM document under an Entities root element and
 * writes it as UTF-8 text through a PrintWriter. Calls follow the order createRootNode, then for
 * each collection createCollection, entity and permission additions and addCollectionToRoot, then
 * a marshallExport method. Entities produce their elements asynchronously, while permissions are
 * wrapped in already-completed futures, and every addition records its position in the current
 * collection's order list at once. writeElementsToDocument waits for all futures and appends each
 * collection's elements in that recorded order. Write errors surface when close checks the
 * writer's error flag.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.io.SafeFile;
import com.brilabex.security.io.ValidationOption;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlEntityMarshaller extends AbstractEntityMarshaller
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(XmlEntityMarshaller.class);
	private static final String ROOT_ELEMENT = "Entities";
	private Document _document;
	private Element _rootElement;
	
	/**
	 * The collection element that add calls target; it changes with each createCollection.
	 */
	private Element _currentCollection;
	/**
	 * Collection elements in creation order, which is the order they are filled at export.
	 */
	private List<Element> _collections = new ArrayList<Element>();
	/**
	 * Per collection element, the finished child elements keyed by reference, filled by future
	 * callbacks that may run on other threads.
	 */
	private Map<Element, Map<EntityReference, Element>> _collectionElements = new ConcurrentHashMap<Element, Map<EntityReference, Element>>();
	/**
	 * Per collection element, references in addition order; entities and permissions share one
	 * list, so permissions keep their place among entities.
	 */
	private Map<Element, List<EntityReference>> _collectionOrder = new LinkedHashMap<Element, List<EntityReference>>();
	
	/**
	 * One future per addition, permissions included; export waits for all of them.
	 */
	private List<CompletableFuture<Void>> _elementFutures = new LinkedList<CompletableFuture<Void>>();
	private PrintWriter _writer;
	
	
	
	public XmlEntityMarshaller(String exportFile, SerializationOptions options) throws Exception 
	{
		super(options);
		ArgumentValidator.validateNotNull(exportFile, "Argument [exportFile] can not be null.");
		
		createNewWriter(exportFile);
	}
	
	public XmlEntityMarshaller(OutputStream outputStream, SerializationOptions options) throws Exception 
	{
		super(options);
		ArgumentValidator.validateNotNull(outputStream, "Argument [outputStream] can not be null.");
		
		createNewWriter(outputStream);
	}

	protected void createNewWriter(String exportFile) throws Exception
	{
		// The file path goes through SafeFile, and text is encoded as UTF-8 under two layers of
		// buffering, so output is not guaranteed to reach the file until the writer is flushed or
		// closed.
		this._writer = new PrintWriter(
				new BufferedWriter(
						new OutputStreamWriter(
								new BufferedOutputStream(
										new FileOutputStream(
												new SafeFile(exportFile, new ValidationOption[0]))),"UTF-8")));
	}
	
	protected void createNewWriter(OutputStream outputStream) throws Exception
	{
		this._writer = new PrintWriter(
				new BufferedWriter(
						new OutputStreamWriter(
								new BufferedOutputStream(outputStream),"UTF-8")));
	}
	
	@Override
	public void createRootNode() throws Exception
	{
		// Attributes from buildRootNodeAttributes go on the Entities element, which becomes the
		// document element.
		this._document = XMLUtilities.createDocument();
		this._rootElement = this._document.createElement(ROOT_ELEMENT);
		Map<String, String> map = this.buildRootNodeAttributes();
		map.forEach((name, value) -> {
			this._rootElement.setAttribute(name, value);
		});
		this._document.appendChild(this._rootElement);
	}
	
	@Override
	public void createCollection(String collectionType, String entityType) throws Exception
	{
		// The element is named after the collection type.
		this._currentCollection = this._document.createElement(collectionType);
		this._collections.add(this._currentCollection);
		this._collectionElements.put(this._currentCollection, new ConcurrentHashMap<EntityReference, Element>());
		this._collectionOrder.put(this._currentCollection, new LinkedList<EntityReference>());
	}
	
	@Override
	public void addEntityToCollection(String nodeName, RootEntity rootEntity) throws Exception
	{
	    SerializationOptions options = this.getSerializationOptions();
		// Captured now because _currentCollection moves on at the next createCollection, possibly
		// before the future completes.
		final Element currentCollection = this._currentCollection;
		final EntityReference entityRef = new EntityReference(rootEntity);
		
		CompletableFuture<Void> futureElement = rootEntity
				.toXML(this._document, nodeName, options)
				.thenAccept((el) -> {
					this._collectionElements.get(currentCollection).put(entityRef, el);
				});
		
		this._elementFutures.add(futureElement);
		this._collectionOrder.get(currentCollection).add(entityRef);
	}
	
	
	@Override
	public void addRunTimePermissionsToCollection(RunTimePermissionCollection collection) throws Exception
	{
		final Element elementRunTimePermissions = collection.toXML(this._document, RelationshipTypes.BrilabexRelationshipTypes.RunTimePermissions.name());
		final Element currentCollection = this._currentCollection;
		// The reference pairs the name "permissions" with the relationship type, giving each of
		// the three permission kinds its own reference.
		final EntityReference ref = new EntityReference("permissions", RelationshipTypes.BrilabexRelationshipTypes.RunTimePermissions);
		
		// The element is built synchronously; wrapping it in a completed future sends it through
		// the same ordering and wait as entities, and the callback runs at once on this thread.
		CompletableFuture<Void> permissionsFuture = CompletableFuture.completedFuture(elementRunTimePermissions)
				.thenAccept((el) -> {
					this._collectionElements.get(currentCollection).put(ref, el);
				});
		
		this._elementFutures.add(permissionsFuture);
		this._collectionOrder.get(currentCollection).add(ref);
	}
	
	@Override
	public void addDesignTimePermissionsToCollection(DesignTimePermissionCollection collection) throws Exception
	{
		final Element elementDesignTimePermissions = collection.toXML(this._document, RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions.name());
		final Element currentCollection = this._currentCollection;
		final EntityReference ref = new EntityReference("permissions", RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions);
		
		CompletableFuture<Void> permissionsFuture = CompletableFuture.completedFuture(elementDesignTimePermissions)
				.thenAccept((el) -> {
					this._collectionElements.get(currentCollection).put(ref, el);
				});
		
		this._elementFutures.add(permissionsFuture);
		this._collectionOrder.get(currentCollection).add(ref);
	}
	
	@Override
	public void addVisibilityPermissionsToCollection(VisibilityPermissionCollection collection) throws Exception
	{
		final Element elementVisibilityPermissions = collection.toXML(this._document, RelationshipTypes.BrilabexRelationshipTypes.VisibilityPermissions.name());
		final Element currentCollection = this._currentCollection;
		final EntityReference ref = new EntityReference("permissions", RelationshipTypes.BrilabexRelationshipTypes.VisibilityPermissions);
		
		CompletableFuture<Void> permissionsFuture = CompletableFuture.completedFuture(elementVisibilityPermissions)
				.thenAccept((el) -> {
					this._collectionElements.get(currentCollection).put(ref, el);
				});
		
		this._elementFutures.add(permissionsFuture);
		this._collectionOrder.get(currentCollection).add(ref);
	}
	
	@Override
	public void addCollectionToRoot(String nodeName) throws Exception
	{
		// The collection element is attached while still empty; its children are appended later,
		// in writeElementsToDocument.
		this._rootElement.appendChild(this._currentCollection);
	}
	
	@Override
	public void marshallExport() throws Exception
	{
		// Builds the tree, writes it unformatted, then calls close, which throws if any write
		// failed.
		writeElementsToDocument();
		XMLUtilities.outputXMLDoc(this._document, this._writer); 
		this.close();
	}
	
	@Override
	public void marshallExportFormatted() throws Exception
	{
	    marshallExportFormattedWithoutClose();
		this.close();
	}
	
	@Override
	public void marshallExportFormattedWithoutClose() throws Exception
	{
		writeElementsToDocument();
		// Leaves the writer open; output may sit in the buffers until close is called.
		XMLUtilities.outputXMLDocFormatted(this._document, this._writer);
	}
	
	private void writeElementsToDocument()
	{
		try
		{
			// Waits up to one hour for all futures; failures and timeouts are rethrown wrapped in
			// RuntimeException.
			CompletableFuture.allOf(this._elementFutures.toArray(new CompletableFuture[0]))
					.thenAccept((v) -> {
						for(Element collectionNode : this._collections)
						{
							for(EntityReference ref : this._collectionOrder.get(collectionNode))
							{
								Element el = this._collectionElements.get(collectionNode).get(ref);
								// For source-control exports the lastModifiedDate attribute is
								// removed from each element before it is appended.
								if(getSerializationOptions().isExportSourceControlEntity())
								{
									el.removeAttribute("lastModifiedDate");
								}
								collectionNode.appendChild(el);
							}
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
	        // PrintWriter records I/O errors instead of throwing them; closing flushes the
	        // buffers, so late write failures show up in the check below.
	        this._writer.close();
        }
        catch (Exception e)
        {
            // Exceptions from close are only logged; write and flush errors are thrown below.
            _logger.error("Failed to close witer: ", e.getMessage());
        }
	    // checkError reports any error since the writer was created, so a failed write anywhere in
	    // the export becomes this exception, on a repeated close as well.
	    if(this._writer.checkError())
	    {
	        throw new RuntimeException("Failed to write export output.");
	    }
	}
    
	@Override
	public <T> T getRootNode(Class<T> type)
	{
		// Returns the DOM document, not the root element, cast to the requested type; null before
		// createRootNode.
		return type.cast(this._document);
	}
	
	@Override
	protected Map<String, String> buildRootNodeAttributes()
	{
	    // Normal exports use the inherited attributes; source-control exports replace them with
	    // fixed majorVersion and minorVersion values plus the serialized universal options, in
	    // that attribute order.
	    if(!getSerializationOptions().isExportSourceControlEntity())
        {
	        return super.buildRootNodeAttributes();
        }
        
        Map<String, String> map = new LinkedHashMap<String, String>();
        String universal = SerializationUtilities.getSerializedUniversalOptions(getSerializationOptions());
        map.put("majorVersion", "9");
        map.put("minorVersion", "3");
        map.put("universal", universal);
        return map;
	}
}
