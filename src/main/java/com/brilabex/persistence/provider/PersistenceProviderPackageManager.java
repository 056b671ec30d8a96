/*
 * Manages the persistence provider packages as one lazily created singleton whose entities live in
 * the base manager's collection, keyed by package name. Reading from JSON or XML is handed to the
 * static factories of PersistenceProviderPackage. Create and update write to storage through the
 * model provider before changing the in-memory collection, and delete does the same except for
 * secondary operations, so a storage failure leaves the collection as it was. After the base class
 * loads the collection, each package is initialized separately, and a failure is logged without
 * stopping the others.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Singleton controller for all persistence provider packages
 */
public class PersistenceProviderPackageManager extends BaseManager implements IPersistenceProviderPackageManager {
	/**
	 * volatile is required by the double-checked locking in getInstance so another thread never
	 * sees a partly constructed instance.
	 */
	private static volatile PersistenceProviderPackageManager singleton = null;
	private static Logger _logger = LogUtilities.getInstance()
			.getApplicationLogger(PersistenceProviderPackageManager.class.getName());
	/**
	 * Nothing in this class adds to this list, and the getter returns it directly, so callers
	 * share and can change the same list.
	 */
	private ArrayList<PersistenceProviderPackage> _orderedDpps = new ArrayList<PersistenceProviderPackage>();

	private PersistenceProviderPackageManager() {
		super();
		_collectionType = BrilabexRelationshipTypes.PersistenceProviderPackages;
		_entityType = BrilabexRelationshipTypes.PersistenceProviderPackage;
		this.initializeAvatar();
	}

	@Override
	public boolean isCollectionReinitializationRequired() {
		return true;
	}

	@Override
	public void initializeCollection(boolean bPPBREnabled) {
		// The base class fills the collection first; each package is then initialized with
		// ContextType.NONE, and one that throws is logged by name and message but stays in the
		// collection.
		super.initializeCollection(bPPBREnabled);
		for (RootEntity rootEntity : this.getEntityCollection().values()) {
			PersistenceProviderPackage dpp = (PersistenceProviderPackage) rootEntity;
			try {
				dpp.initializeEntity(ContextType.NONE);
			} catch (Exception ex) {
				_logger.error("Unable To Initialize Persistence Provider Package [" + dpp.getName() + "] : "
						+ ex.getMessage());
			}
		}
	}

	public ArrayList<PersistenceProviderPackage> getOrderedPersistenceProviderPackages() {
		return _orderedDpps;
	}

	@Override
	public CompletableFuture<PersistenceProviderPackage> fromJSON(JSONObject json, SerializationOptions options) {
		return PersistenceProviderPackage.fromJSON(json, options);
	}

	@Override
	public CompletableFuture<PersistenceProviderPackage> fromXML(Element eElement, SerializationOptions options) {
		return PersistenceProviderPackage.fromXML(eElement, options);
	}

	public static PersistenceProviderPackageManager getInstance() {
		// The outer check skips locking once the instance exists; the inner check, under the class
		// lock, stops two threads that both saw null from each creating one.
		if (singleton == null) {
			synchronized (PersistenceProviderPackageManager.class) {
				if (singleton == null) {
					singleton = new PersistenceProviderPackageManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public PersistenceProviderPackage getSkeletonInstance() throws Exception {
		return new PersistenceProviderPackage() {
					
			@Override
			public IModelProviderFactory getModelProvider() {
				return null;
			}
			@Override
			public Set<BrilabexRelationshipTypes> getSupportedDataProviders() {
				return null;
			}
			@Override
			public IDataProvider getDataProvider(BrilabexRelationshipTypes eType, String thingName) throws Exception {
				return null;
			}
			@Override
			public ITagSearchProvider getTagSearchProvider(String thingName) {
				return null;
			}
			@Override
			public IModelSearchProvider getModelSearchProvider(String thingName) {
				return null;
			}
			@Override
			public IDataSearchProvider getDataSearchProvider(String thingName) {
				return null;
			}
			@Override
			public IPersistenceInformationProvider getPersistenceInformationProvider(String thingName) {
				return null;
			}
			@Override
			public boolean invalidateCaches(PersistenceProvider provider) throws Exception {
				return false;
			}
			@Override
			public String getPersistenceProviderPackageName() {
				return null;
			}
			@Override
			public IPersistenceConnection getPersistenceConnection(String thingName) throws Exception {
				return null;
			}
			@Override
			public IPersistencePropertyProvider getPropertyProvider() {
				return null;
			}
			@Override
			public void validateCustomConfig(InfoTable customConfig) throws Exception {
			}
			@Override
			public AspectCollection getModelPersistenceProviderAspectCollection() throws Exception {
				return null;
			}
			@Override
			public Set<BrilabexRelationshipTypes> getSupportedDataProcessors() {
				return null;
			}
			@Override
			public boolean isDataProcessingSupported(BrilabexRelationshipTypes type) {
				return false;
			}
			@Override
			public IDataProcessor getDataProcessor(BrilabexRelationshipTypes eType, String thingName) throws Exception {
				return null;
			}
			@Override
	          public boolean canCreatePersistenceProvider() {
	            return false;
	          }

			@Override
            public IPermissionProvider getPermissionProvider() { return null; }
		};
	}

	@Override
	public IRootEntityModelProvider<PersistenceProviderPackage> getModelProvider() throws Exception {
		// Fetched from the platform subsystem on every call rather than cached in this manager.
		return PlatformSubsystem.getModelProvider().getPersistenceProviderPackageModelProvider();
	}

	@Override
	public PersistenceProviderPackage getEntity(String name) {
		return (PersistenceProviderPackage) super.getEntity(name);
	}

	@Override
	public PersistenceProviderPackage getEntityDirect(String name) {
		return (PersistenceProviderPackage) super.getEntityDirect(name);
	}

	@Override
	protected void handleDeleteOrPatchRemoveEntity(String id, ContextType mode) throws Exception {
		// Lookup is by the id key in the name-keyed collection; a missing entry fails before any
		// storage call.
		PersistenceProviderPackage existingPpp = (PersistenceProviderPackage) getEntityCollection().get(id);
		if (existingPpp == null)
			throw new Exception("Persistence Provider Package " + id + " Does Not Exist - Cannot Delete");
		try {
			// Secondary operations skip the storage delete but still drop the entry from memory;
			// otherwise storage is deleted first, so a failure there keeps the entry in the
			// collection.
			if (!mode.isSecondaryOperation())
				getModelProvider().deleteFromStorage(existingPpp);
			this.getEntityCollection().remove(id);
		} catch (Exception ex) {
			// Failures here are logged and rethrown to the caller.
			_logger.warn("Unable to delete Persistence Provider Package: [" + id + "] " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity ent) throws Exception {
		PersistenceProviderPackage inputPpp = ((PersistenceProviderPackage) ent);
		// Duplicates are detected by name only; storage is written before the collection so a
		// failed write adds nothing to memory.
		PersistenceProviderPackage existingPpp = (PersistenceProviderPackage) this.getEntityCollection()
				.get(inputPpp.getName());
		if (existingPpp != null) {
			throw new Exception("Persistence Provider Package " + inputPpp.getName() + " Already Exists");
		}
		try {
			getModelProvider().toStorage(inputPpp);
			this.getEntityCollection().put(inputPpp.getName(), inputPpp);

			_logger.debug("*** Persistence Provider Package added successfully ***..");
		} catch (Exception ex) {
			// The new exception carries only the original message, not the original exception as
			// its cause.
			throw new Exception("Unable to create Persistence Provider Package: " + ex.getMessage());
		}
	}

	@Override
	protected void handleUpdateEntity(RootEntity oldVal, RootEntity newVal) throws Exception {
		// The existing entry is found by the new value's name and oldVal is not consulted, so
		// renaming through update fails as not existing.
		PersistenceProviderPackage inputPpp = ((PersistenceProviderPackage) newVal);
		PersistenceProviderPackage existingPpp = (PersistenceProviderPackage) this.getEntityCollection()
				.get(inputPpp.getName());
		if (existingPpp == null) {
			throw new Exception("Persistence Provider Package " + inputPpp.getName() + " Does Not Exist");
		}
		try {
			// Copies the stored ID onto the incoming package so toStorage overwrites the existing
			// record; the collection entry is replaced only after storage succeeds.
			inputPpp.setID(existingPpp.getID());
			getModelProvider().toStorage(inputPpp);
			this.getEntityCollection().put(inputPpp.getName(), inputPpp);
			_logger.debug("*** Persistence Provider Package updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update Persistence Provider Package: " + ex.getMessage());
		}
	}
}
