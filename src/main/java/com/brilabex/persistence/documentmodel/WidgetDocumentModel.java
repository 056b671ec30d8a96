package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.ux.widgets.Widget;

/**
 * WidgetDocumentModel
 * Model used to build Widget Entities from and to persistence
 *
 */
public class WidgetDocumentModel extends DocumentModel  {
	/**
	 * Class constructor.  Calls the DocumentModel class constructor passing along the id and class "type".
	 * 
	 * @param id			String, The Widget identifier
	 * @param entityClass	Class of the entity
	 * @throws Exception	Exception thrown during the construction of the Widget model. 
	 */
	public WidgetDocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		super(id, entityClass);
	}
	
	/**
	 * Class constructor.  Calls the DocumentModel class constructor passing along the id and entity.
	 * 
	 * @param id				String, The Widget identifier
	 * @param entity		RootEntity, a Widget object
	 */
	public WidgetDocumentModel(String id, RootEntity entity) {
		super(id, entity);
	}
	
	/**
	 * buildModel 
	 * Fills a Widget Entity object from a Widget document model.
	 * 
	 * @param propertyMap	EntityValueCollection, The property map from a Widget object.
	 * @param initialize	boolean, Value passed to setBuildModelInitialized.
	 * @return DocumentModel, The completed Widget DocumentModel object.
	 * @throws Exception	Unable to build the Widget object.
	 */
	@Override
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean initialize) throws Exception {
		super.buildModel(propertyMap, initialize); 
		
		// Set after the base build, so the value from this call is the one left in place.
		setBuildModelInitialized(initialize);
		
		Widget entity = (Widget)getEntity();
		// The entity takes the model's id before its root properties are read from the map.
		entity.setID(_id);
		readRootEntityProperties(propertyMap, entity); 
		
		return this;
	}

	/**
	 * readEntity
	 * Reads an entity from persistence into the DocumentModel.
	 *
	 *@return DocumentModel
	 */
	@Override
	public DocumentModel readEntity() throws Exception {
		EntityValueCollection propertyMap = this.getValueCollection();
		// Reading from persistence always builds with initialize set to false.
		return buildModel(propertyMap, false);
	}

	/**
	 * writeEntity
	 * Writes an entity out to persistence.
	 *
	 * @return DocumentModel
	 */
	@Override
	public DocumentModel writeEntity() throws Exception {
		writeRootEntity(); 
		return this;
	}
	
	/**
	 * Returns the Widget managed by this document model.
	 * @return Widget
	 */
	@Override
	public Widget getEntityObject(){
		// The model's id is copied onto the entity on every call, so the returned Widget always
		// carries this model's id.
		_entity.setID(getId());
		return (Widget) _entity;
	}
	
}
