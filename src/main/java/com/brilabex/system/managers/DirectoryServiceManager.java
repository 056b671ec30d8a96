/*
 * Keeps the single shared set of directory services, plus a copy of them sorted by ascending
 * priority that getDomainGroups walks to gather a user's groups. Every path that changes the
 * entity collection rebuilds that list afterwards: initial load, create, update, delete or patch
 * removal, and patch insert. A rebuild fills a fresh list and swaps it into a volatile field, so a
 * reader already iterating keeps its old list intact. Create and update persist through the model
 * provider before changing the in-memory collection.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.directoryservices.DirectoryService;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.naming.NamingException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class DirectoryServiceManager extends BaseManager {

	private static volatile DirectoryServiceManager singleton = null;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DirectoryServiceManager.class);
	/**
	 * Volatile so that a list assigned by generateOrderedServicesList is seen by other threads;
	 * this class never edits a list after assigning it.
	 */
	private volatile ArrayList<DirectoryService> _orderedServices = new ArrayList<>();

	/**
	 * DirectoryServiceManager is a singleton, the constructor will assign the
	 * collection type for this manager and initialize the avatar
	 */
	private DirectoryServiceManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.DirectoryServices;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.DirectoryService;
		initializeAvatar();
	}	
	
	@Override
	public void initializeCollection(boolean migratePrePPBPasswords) 
	{
		super.initializeCollection(migratePrePPBPasswords);
		
		// Each service is initialized on its own; one that throws is logged and skipped but stays
		// in the collection and in the ordered list.
		for(RootEntity entity : getEntityCollection().values())
		{
			DirectoryService ds = (DirectoryService)entity;
			try {
				ds.initializeEntity(ContextType.NONE);
			}
			catch (Exception e) {
				_logger.error("Unable To Initialize Directory Service [" + ds.getName() + "] : " + e.getMessage());
			}
		}
		
		// Until this runs, the field holds the empty list from its declaration.
		generateOrderedServicesList();
	}
	
	/**
	 * This returns the current list, not a copy. A rebuild fills a new list and then replaces it.
	 */
	public ArrayList<DirectoryService> getOrderedDirectoryServices(){
		// A caller that adds to or removes from the returned list changes what getDomainGroups
		// walks until the next rebuild replaces it.
		return _orderedServices;
	}
	
	protected void generateOrderedServicesList(){
		ArrayList<DirectoryService> orderedServices = new ArrayList<>();
		
		for(RootEntity entity : getEntityCollection().values())
		{
			orderedServices.add((DirectoryService)entity);
		}		
		
		// Collections.sort is stable, so services with equal priority keep the collection's
		// iteration order; for example, priorities 3, 1, 2 come out as 1, 2, 3.
		Collections.sort(orderedServices, new DirectoryServiceComparator());			
		// Assigned only after sorting, so readers never see a partly built or unsorted list.
		_orderedServices = orderedServices;
	}
	
	@Override
	public CompletableFuture<DirectoryService> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		// Parsing is delegated unchanged; the result is neither initialized nor added to the
		// ordered list here.
		return DirectoryService.fromJSON(jsonObject, options);
	}
	
	@Override
	public CompletableFuture<DirectoryService> fromXML(Element element, SerializationOptions options) {
		return DirectoryService.fromXML(element, options);
	}

	/**
	 * Gets the single instance of DirectoryServiceManager.
	 *
	 * @return single instance of DirectoryServiceManager
	 */
	public static DirectoryServiceManager getInstance() {
		if (singleton == null) {
			synchronized (DirectoryServiceManager.class) {
				if (singleton == null)
					singleton = new DirectoryServiceManager();
			}
		}
		return singleton;
	}

	/* (non-Javadoc)
	 * @see com.brilabex.system.managers.BaseManager#getSkeletonInstance()
	 */
	@Override
	public DirectoryService getSkeletonInstance() throws Exception {
		return new DirectoryService();
	}
	
	/**
	 * Gets the model provider.
	 *
	 * @return the model provider
	 */
	@Override
	public IRootEntityModelProvider<DirectoryService> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getDirectoryServiceModelProvider();
	}

	/**
	 * Gets an entity by name.
	 *
	 * @param name
	 *            the name of the directoryService
	 * @return the directoryService
	 */
	@Override
	public DirectoryService getEntity(String name) {
		return (DirectoryService) super.getEntity(name);
	}

	@Override
	public DirectoryService getEntityDirect(String name) {
		return (DirectoryService)super.getEntityDirect(name);
	}	
	
	@Override
	protected void handleDeleteOrPatchRemoveEntity(String directoryServiceID, ContextType contextType) throws Exception {
		// Rebuilt after the base removal so that the removed service drops out of the ordered
		// list.
		super.handleDeleteOrPatchRemoveEntity(directoryServiceID, contextType);
		generateOrderedServicesList();
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		DirectoryService directoryService = (DirectoryService)entity;
		// Duplicate names are rejected before anything is stored.
		DirectoryService existingDirectoryService = (DirectoryService)getEntityCollection().get(directoryService.getName());
		if (existingDirectoryService != null) {
			throw new Exception("DirectoryService " + directoryService.getName() + " Already Exists");
		}
		try {
			// Storage is written before the in-memory put, so a failed write leaves both the
			// collection and the ordered list unchanged.
			getModelProvider().toStorage(directoryService);
			getEntityCollection().put(directoryService.getName(), directoryService);
			_logger.debug("*** DirectoryService added successfully ***..");
		}
		catch (Exception ex) {
			throw new Exception("Unable to create directoryService: " + ex.getMessage());
		}
		
		// Reached only on success, since both failure paths throw before it; unlike the load path,
		// neither create nor update calls initializeEntity.
		generateOrderedServicesList();
	}
	
	@Override
	protected void handlePostPatchInsertEntity(RootEntity entity, ContextType contextType) {
		super.handlePostPatchInsertEntity(entity, contextType);
		// The base class inserts the patched service, so the list is rebuilt to include it.
		generateOrderedServicesList();
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity,RootEntity entity) throws Exception {
		DirectoryService directoryService = (DirectoryService)entity;
		DirectoryService existingDirectoryService = (DirectoryService)getEntityCollection().get(directoryService.getName());
		if (existingDirectoryService == null) {
			throw new Exception("DirectoryService " + directoryService.getName() + " Does Not Exist");
		}
		try {
			// The replacement takes the ID of the cached service with the same name.
			directoryService.setID(existingDirectoryService.getID());
			getModelProvider().toStorage(directoryService);
			getEntityCollection().put(directoryService.getName(), directoryService);
			_logger.debug("*** DirectoryService updated successfully ***..");
		}
		catch (Exception ex) {
			throw new Exception("Unable to update directoryService: " + ex.getMessage());
		}
		
		generateOrderedServicesList();
	}
	
	public class DirectoryServiceComparator implements Comparator<DirectoryService>{

		@Override
		public int compare(DirectoryService ds1, DirectoryService ds2) {
			Integer priority1 = new Integer(ds1.getPriority());
			Integer priority2 = new Integer(ds2.getPriority());
			// Ascending order: the lower priority value sorts first.
			return priority1.compareTo(priority2);
		}		
	}

	public List<String> getDomainGroups(String identifier, String username, String password) throws NamingException, IOException
	{
		List<String> domainGroups = new ArrayList<>();
		// The for-each reads the field once, so a rebuild during the loop does not change what it
		// walks.
		for(DirectoryService directoryService: _orderedServices)
		{
			// The identifier must not be null, since equals is called on it; a service with a null
			// domain identifier simply does not match.
			if (identifier.equals(directoryService.getDomainIdentifier()))
			{
				// Groups from several matching services are appended in priority order, and
				// duplicates are kept.
				domainGroups.addAll(directoryService.getDomainGroups(username, password));
			}
		}
		// Empty when no service matches.
		return domainGroups;
	}
}
