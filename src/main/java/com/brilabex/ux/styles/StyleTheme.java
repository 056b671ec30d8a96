package com.brilabex.ux.styles;

import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.utils.ImageUtilities;
import com.brilabex.ux.GenericContentEntity;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Representation of a Brilabex StyleTheme
 */
public class StyleTheme extends GenericContentEntity {
	
    public static final String PROP_PREVIEW = "preview";
	
	@ModelProperty(
            key = "preview",
            dbtype = BaseTypes.BLOB            
    )
    private byte[] _importedPreview = new byte[0];

	/**
	 * Constructor for the Style Theme
	 */
	public StyleTheme() {
		super();
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.StyleTheme;
	}
    
	/**
	 * Create a Style Theme entity from a given XML Element
	 * @param element The XML Element
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the Style Theme entity when done.
	 */
	public static CompletableFuture<StyleTheme> fromXML(Element element, SerializationOptions options) {
		try {
			StyleTheme entity = new StyleTheme();
			
			//Read core properties from XML
			entity.readRootEntityFromXML(element, options);

			//Read JSONContent
			String contentString = XMLUtilities.getChildElementValueByTagName(element, "content");
			JSONObject contentJSON = JSONUtilities.readJSON(contentString);
			entity.setJSONContent(contentJSON);
			
			String importedPreview = null;
			
			// The preview text is handed to the resize helper exactly as read; the stored bytes
			// are whatever that helper returns, so they may differ from the imported data.
			importedPreview = XMLUtilities.getChildElementValueByTagNameWithNull(element, "preview");
			
			byte[] resizedPreviewImage = ImageUtilities.resizeRawPreviewImageOnlyIfNeeded(importedPreview);
			
			entity.setImportedPreview(resizedPreviewImage);
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception exception) {
			return SerializationUtilities.createExceptionalFuture(exception);
		}		
	}
	
    /**
     * Unlike toJSON, this always writes a preview element, even when options are minimized, and it
     * puts the configuration changes before the content. The child order is root properties,
     * configuration changes (export only), content, preview.
     */
    @Override
    public CompletableFuture<Element> toXML(Document doc, String elementName, SerializationOptions options) {
        
    	ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(elementName, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try 
        {
            Element element = doc.createElement(elementName);
            
            writeRootEntityToXML(element, options);
            
            if(options.isExport()) 
            {
                this.writeConfigurationChangesToXML(element);
            }

            //Write JSONContent
            Element contentElement = JSONUtilities.getJSONContentElement(doc, getJSONContent());
            element.appendChild(contentElement);
            
            
            Element preview = element.getOwnerDocument().createElement("preview");
            // The preview bytes are Base64 text wrapped in CDATA; fromXML reads this back from the
            // same "preview" tag.
            CDATASection previewData = element.getOwnerDocument().createCDATASection(new Base64Encoder(this.getImportedPreview()).processString());
            preview.appendChild(previewData);

            
            
            element.appendChild(preview);
            return CompletableFuture.completedFuture(element);
        }
        catch(Exception exception) 
        {
            return SerializationUtilities.createExceptionalFuture(exception);
        }        
    }
    
	/**
	 * Create a Style Theme entity from a given JSON Object
	 * @param json The JSON Object
	 * @param options A set of {@link SerializationOptions}
	 * @return A CompletableFuture with the Style Theme entity when done.
	 */
	public static CompletableFuture<StyleTheme> fromJSON(JSONObject json, SerializationOptions options) {
		try {
			StyleTheme entity = new StyleTheme();
			
			//Read core properties from JSON
			entity.readRootEntityFromJSON(json, options);
			
			//Read JSONContent
			entity.setJSONContent(json.getJSONObject("content"));
			
			String importedPreview = null;
			
			// optString returns an empty string when "preview" is absent, so the resize helper
			// gets that value and not null.
			importedPreview = json.optString("preview");
						
			byte[] resizedPreviewImage = ImageUtilities.resizeRawPreviewImageOnlyIfNeeded(importedPreview);
			
			entity.setImportedPreview(resizedPreviewImage);
			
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
	public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		
	    // This check sits outside the try, so a null options object is thrown to the caller rather
	    // than failing the future.
	    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try 
        {
            JSONObject json = JSONUtilities.createJSON();
            
            this.writeRootEntityToJSON(json, options);
            
            if(options.isExport()) {
                this.writeConfigurationChangesToJSON(json);
            }
            
			//Write JSONContent
			json.put("content", getJSONContent());
			
			// The binary preview is left out of minimized output
			if (!options.isMinimized())
			{
			    byte[] previewContent = this.getImportedPreview();
	            
	            // setImportedPreview accepts null, so the preview can be null here even though it
	            // starts as an empty array.
	            if (previewContent != null) 
	            {
	                String importedPreviewAsBase64 = new Base64Encoder(previewContent).processString();
	                if (importedPreviewAsBase64 != null) {
	                    json.put(PROP_PREVIEW, importedPreviewAsBase64);
	                }
	            }
			}
            
            return CompletableFuture.completedFuture(json);
        }
        catch(Exception exception) 
        {
            return SerializationUtilities.createExceptionalFuture(exception);
        }        
    }

	public void clearImportedPreview() {
        // Resets to an empty array rather than null, which keeps the same state as a freshly built
        // theme.
        this._importedPreview = new byte[0];
    }

    public void setImportedPreview(byte[] value) {
        // Stores the given array reference as is; null is accepted, and later changes to the
        // caller's array show through.
        this._importedPreview = value;
    }
    
    public byte[] getImportedPreview() {
        // Returns the internal array itself, so any change a caller makes to it alters this
        // theme's preview.
        return this._importedPreview;   
    }
    
}
