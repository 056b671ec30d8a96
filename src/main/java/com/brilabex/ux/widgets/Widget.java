package com.brilabex.ux.widgets;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.relationships.RelationshipTypes;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Representation of a Brilabex Widget
 */
public final class Widget extends ExtensibleRootEntity {
	
	public Widget() {
		super();
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.Widget;
	}

	/**
	 * Create a Widget entity from a given XML Element
	 * @param element The XML Element
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the Widget entity when done.
	 */
	public static CompletableFuture<Widget> fromXML(Element element, SerializationOptions options) {
		// Failures are returned as an exceptionally completed future and are not thrown.
		try {
			Widget entity = new Widget();
			
			//Read core properties from XML
			entity.readRootEntityFromXML(element, options);

			//Read the file resource collections from XML
			entity.readFileResourceCollectionsFromXML(element);
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}
	
	/**
	 * Create a Widget entity from a given JSON Object
	 * @param json The JSON Object
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the Widget entity when done.
	 */
	public static CompletableFuture<Widget> fromJSON(JSONObject json, SerializationOptions options) {
		try {
			// Only the core root properties are read from JSON; a widget has no content or
			// resource collections on this path.
			Widget entity = new Widget();
			
			//Read core properties from JSON
			entity.readRootEntityFromJSON(json, options);

			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}
	
	/**
	 * Return a JSONObject with all the necessary information
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with a JSON Object of all properties to save for this Entity 
	 */
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// This check is outside the try, so a null options object is thrown to the caller
		// directly.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			JSONObject json = JSONUtilities.createJSON();
			
			this.writeRootEntityToJSON(json, options);

			// Configuration changes are written only for export; otherwise the output holds just
			// the root properties.
			if(options.isExport()) {
				this.writeConfigurationChangesToJSON(json);
			}
			
			return CompletableFuture.completedFuture(json);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}

	/**
	 * Return a XML Element with all the necessary information
	 * @param doc A reference to the XML Document (used to create the XML Element)
	 * @param elementName The name of the element to create. 
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with a XML Element for the Entity
	 */
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String elementName, SerializationOptions options) {
		// These argument checks run before the try, so their failures are thrown and do not appear
		// in the future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(elementName, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			Element element = doc.createElement(elementName);
			
			this.writeRootEntityToXML(element, options);
						
			if(options.isExport()) {
				this.writeConfigurationChangesToXML(element);
			}
			
			return CompletableFuture.completedFuture(element);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}

}
