/*
 * Keeps the cached collection of data shapes in step with storage for BaseManager's create and
 * update hooks, and serves data shape definitions by name to other components. Loading the class
 * registers the single instance as ConfigurationTableDefinition's retriever, so lookups through
 * that retriever read this manager's cache. Create and update write to the model provider before
 * touching the cache.
 */
package com.brilabex.system.managers;

import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.DataShapeDefinitionRetriever;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class DataShapeManager extends BaseManager implements IDataShapeDefinitionProvider,DataShapeDefinitionRetriever {
	
	private static volatile DataShapeManager singleton = null;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataShapeManager.class);
	
	static {
		// Runs during class initialization and builds the singleton early. It relies on textual
		// order: singleton and _logger are initialized above this block. If the block came first,
		// the later "= null" initializer would erase the instance it had just created.
		ConfigurationTableDefinition.setDataShapeDefinitionRetriever(getInstance());
	}

	private DataShapeManager() {
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.DataShapes;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.DataShape;
		initializeAvatar();
	}
	
	/**
	 * Reports true unconditionally to BaseManager.
	 */
	@Override
	public boolean isCollectionReinitializationRequired() {
		return true;
	}

	@Override
	public CompletableFuture<DataShape> fromJSON(JSONObject jsonObject, SerializationOptions options) {	
		return DataShape.fromJSON(jsonObject, options);
	}

	@Override
	public CompletableFuture<DataShape> fromXML(Element element, SerializationOptions options) {	
		return DataShape.fromXML(element, options);
	}

	@Override
	public DataShape getSkeletonInstance() throws Exception {
		return new DataShape();
	}

	/**
	 * Double-checked locking on the volatile field. The static block above normally creates the
	 * instance first, so later calls take the unlocked path.
	 */
	public static DataShapeManager getInstance() {
		if ( singleton == null ) {
			synchronized (DataShapeManager.class) {
				if ( singleton == null ) {
					singleton = new DataShapeManager();
				}
			}
		}
		return singleton;
	}
	
	@Override
	public IRootEntityModelProvider<DataShape> getModelProvider() throws Exception {		
		return PlatformSubsystem.getModelProvider().getDataShapeModelProvider();
	}
	
	@Override
	public DataShape getEntity(String name){
		return (DataShape) super.getEntity(name);	
	}
	
	@Override
	public DataShape getEntityDirect(String name){
		return (DataShape) super.getEntityDirect(name);	
	}
	
	/**
	 * Reads the cache directly by name and returns the shape's effective definition. An unknown
	 * name returns null rather than throwing.
	 */
	public DataShapeDefinition getDataShapeDefinition(String name){
		DataShape ds = this.getEntityDirect(name);
		if(ds != null) {
			return ds.getEffectiveDataShape();
		}
		return null;
	}
	
	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		//Obtain new value
		DataShape dataShape = (DataShape) entity;
		
		//Obtain existing value
		DataShape existingDataShape = (DataShape) this.getEntityCollection().get(dataShape.getName());
		// Matched by the incoming shape's name, so a name not yet cached is refused before any
		// storage write.
		if (existingDataShape == null) throw new Exception("DataShape " + dataShape.getName() + " Does Not Exist" );
		
		try {
			// Keeps the stored ID on the replacement object, so the cached entry that replaces the
			// old one carries the same identity.
			dataShape.setID(existingDataShape.getID());
			//Update DataShape in persistence
			this.getModelProvider().toStorage(dataShape);
			//Update DataShape in mapping
			this.getEntityCollection().put(dataShape.getName(), dataShape);
			_logger.debug("*** DataShape updated successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to update data shape: " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		//Get the candidate
		DataShape dataShape = (DataShape) entity;
		
		//Verify it doesn't already exist
		DataShape existingDataShape = (DataShape) this.getEntityCollection().get(dataShape.getName());
		// Checked outside the try, so the duplicate message is not prefixed with "Unable to create
		// data shape". A storage failure below leaves the cache without the new shape.
		if (existingDataShape != null) throw new Exception("DataShape " + dataShape.getName() + " Already Exists" );
		
		try {
			//Add DataShape to persistence
			this.getModelProvider().toStorage(dataShape);
			//Add DataShape to mapping
			this.getEntityCollection().put(dataShape.getName(), dataShape);
			_logger.debug("*** DataShape added successfully ***..");
		} catch (Exception ex) {
			throw new Exception("Unable to create data shape: " + ex.getMessage());
		}
	}
}
