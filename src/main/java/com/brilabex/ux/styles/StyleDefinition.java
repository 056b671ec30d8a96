package com.brilabex.ux.styles;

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
 * Representation of a Brilabex StyleDefinition
 */
public class StyleDefinition extends GenericContentEntity {
	
	public StyleDefinition() {
		super();
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition;
	}

	/**
	 * Create a Style Definition entity from a given XML Element
	 * @param element The XML Element
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the Style Definition entity when done.
	 */
	public static CompletableFuture<StyleDefinition> fromXML(Element element, SerializationOptions options) {
		// Read errors never escape as exceptions; they complete the returned future exceptionally.
		try {
			StyleDefinition entity = new StyleDefinition();
			
			//Read core properties from XML
			entity.readRootEntityFromXML(element, options);
			
			//Read JSONContent
			String contentString = XMLUtilities.getChildElementValueByTagName(element, "content");
			// The content child is expected to hold JSON object text; text that does not parse
			// fails the whole future.
			JSONObject contentJSON = JSONUtilities.readJSON(contentString);
			entity.setJSONContent(contentJSON);
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}
	
	/**
	 * Create a Style Definition entity from a given JSON Object
	 * @param json The JSON Object
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the Style Definition entity when done.
	 */
	public static CompletableFuture<StyleDefinition> fromJSON(JSONObject json, SerializationOptions options) {
		try {
			// Core properties are read before the content, so a bad content value is reported only
			// after the root fields have been read.
			StyleDefinition entity = new StyleDefinition();
			
			//Read core properties from JSON
			entity.readRootEntityFromJSON(json, options);	

			//Read JSONContent
			entity.setJSONContent(json.getJSONObject("content"));
			
			// getJSONObject throws when "content" is absent or not an object, and the catch below
			// turns that into a failed future.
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
		// This check sits outside the try, so a null options object reaches the caller directly
		// instead of through the future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			JSONObject json = JSONUtilities.createJSON();
			
			this.writeRootEntityToJSON(json, options);

			//Write JSONContent
			json.put("content", getJSONContent());
			
			// Configuration changes are included only when exporting, and they follow the content
			// key.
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
		// Argument checks run before the try, so a failure here is thrown to the caller and never
		// appears in the future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(elementName, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			Element element = doc.createElement(elementName);
			
			this.writeRootEntityToXML(element, options);
			
			//Write JSONContent
			Element contentElement = JSONUtilities.getJSONContentElement(doc, getJSONContent());
			element.appendChild(contentElement);
			
			// On export the configuration changes are appended after the content element.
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
		// Base class dependencies are scanned first, then the style-definition-specific ones.
		super.scanDependencies(ctx);
		EntityDependencyHelper.scanStyleDefinition(this, ctx);
	}
	
}
