package com.brilabex.ux.states;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.GenericContentEntity;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Representation of a Brilabex StateDefinition
 */
public class StateDefinition extends GenericContentEntity {
	
	public StateDefinition() {
		super();
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.StateDefinition;
	}
    
	/**
	 * Create a State Definition entity from a given XML Element
	 * @param element The XML Element
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the State Definition entity when done.
	 */
	public static CompletableFuture<StateDefinition> fromXML(Element element, SerializationOptions options) {
		// Any failure while reading is returned as an exceptionally completed future, never
		// thrown, so callers must check the future and not wrap the call in try/catch.
		try {
			StateDefinition entity = new StateDefinition();
			
			//Read core properties from XML
			entity.readRootEntityFromXML(element, options);

			//Read JSONContent
			String contentString = XMLUtilities.getChildElementValueByTagName(element, "content");
			// The content text must parse as a JSON object; if it does not, the parse error ends
			// up in the returned future and no entity is produced.
			JSONObject contentJSON = JSONUtilities.readJSON(contentString);
			entity.setJSONContent(contentJSON);
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}
	
	/**
	 * Create a State Definition entity from a given JSON Object
	 * @param json The JSON Object
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the State Definition entity when done.
	 */
	public static CompletableFuture<StateDefinition> fromJSON(JSONObject json, SerializationOptions options) {
		// Reads the core properties first, then the content, so a missing content key fails the
		// future only after the root fields have been read.
		try {
			StateDefinition entity = new StateDefinition();
			
			//Read core properties from JSON
			entity.readRootEntityFromJSON(json, options);
			
			//Read JSONContent
			entity.setJSONContent(json.getJSONObject("content"));

			// A "content" key that is missing or holds a non-object makes getJSONObject throw,
			// which lands in the catch below.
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
		// Validation runs before the try, so a null options object is reported to the caller
		// directly rather than through the future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			JSONObject json = JSONUtilities.createJSON();
			
			this.writeRootEntityToJSON(json, options);
			
			//Write JSONContent
			json.put("content", getJSONContent());
			
			// Configuration changes are written only for export, and only after the content.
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
		// These checks run outside the try, so bad arguments reach the caller directly and no
		// future is returned.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(elementName, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			Element element = doc.createElement(elementName);
			
			this.writeRootEntityToXML(element, options);
			
			//Write JSONContent
			Element contentElement = JSONUtilities.getJSONContentElement(doc, getJSONContent());
			element.appendChild(contentElement);
			
			// Export adds the configuration changes after the content element, so content always
			// precedes them in the output.
			if(options.isExport()) {
				this.writeConfigurationChangesToXML(element);
			}
			
			return CompletableFuture.completedFuture(element);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void scanDependencies(EntityDependencyContext ctx) throws Exception {
		// The inherited dependencies are scanned first, then those specific to the state
		// definition.
		super.scanDependencies(ctx);
		EntityDependencyHelper.scanStateDefinition(this, ctx);		
	}
	
}
