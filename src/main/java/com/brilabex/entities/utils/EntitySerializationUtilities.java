/*
 * Converts entity properties between in-memory objects and two wire forms: DOM XML elements and
 * org.json objects. It does this through paired static read and write helpers for configuration
 * tables, table definitions, home mashup, tags, images and avatars, dates, documentation,
 * permissions, owner and project. Each reader looks for the fixed key, attribute or child element
 * that its matching writer emits. When that item is absent, most readers install an empty
 * collection, empty string or the current time rather than keep the entity's previous value.
 * Readers hand whole new collections to entity setters, so any later adjustment to a collection
 * must run after the read, as the permission readers do. cloneEntity chains the JSON path end to
 * end, serialising an entity and rebuilding it through the manager registered for its type.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.utils.ImageUtilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static helpers and no fields, so calls share no state and need no set order, except
 * within the permission read sequences that build on one another.
 */
public final class EntitySerializationUtilities {
	/**
	 * Private constructor so the class cannot be instantiated; all access is through the static
	 * methods.
	 */
	private EntitySerializationUtilities() {}
	
	
    /**
     * Reads the ConfigurationTables child of the element into a collection, lets a RootEntity
     * preprocess it, then installs it on the entity.
     */
    @SuppressWarnings("deprecation")
    public static void readConfigurationDataFromXML(Element element, IConfigurableObject entity, SerializationOptions options) throws Exception {
        // Empty default, so an element with no ConfigurationTables child clears the entity's
        // configuration data instead of leaving the old tables in place.
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
        Element elementConfigurationData = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ConfigurationTables.name());
        
        if(elementConfigurationData != null) {
        	configurationData = ConfigurationTableCollection.fromXML(elementConfigurationData, options);        	       	
        }
        
        // Preprocessing runs before the setter, so the entity only ever receives the processed
        // collection; configurable objects that are not RootEntity get the parsed tables
        // unchanged.
        if(entity instanceof RootEntity) {
        	((RootEntity)entity).preProcessConfigurationTableCollection(configurationData);
        }
                
        entity.setConfigurationData(configurationData);
    }
    
    
    


	/**
	 * Entity-level overload: validates its arguments, then hands the entity's collection to the
	 * collection overload, whose own null check rejects an entity that returns no collection.
	 */
	public static final void writeConfigurationDataToJSON(JSONObject jsonObject, IConfigurableObject entity, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
		ArgumentValidator.validateNotNull(entity, "Argument [entity] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		ConfigurationTableCollection configurationData = entity.getConfigurationData();
		writeConfigurationDataToJSON(jsonObject, configurationData, options);
	}


	/**
	 * Stores the collection's JSON under "configurationTables", the same key
	 * readConfigurationDataFromJSON looks up; put replaces any value already held under that key.
	 */
	public static final void writeConfigurationDataToJSON(JSONObject jsonObject, ConfigurationTableCollection configurationData, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
		ArgumentValidator.validateNotNull(configurationData, "Argument [configurationData] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonTables = configurationData.toJSON(options);
		jsonObject.put("configurationTables", jsonTables);
	}


	/**
	 * XML counterpart of the entity-level JSON writer, with the same argument checks before
	 * delegating.
	 */
	public static final void writeConfigurationDataToXML(Element element, IConfigurableObject entity, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(entity, "Argument [entity] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		ConfigurationTableCollection configurationData = entity.getConfigurationData();
		writeConfigurationDataToXML(element, configurationData, options);
	}


	public static final void writeConfigurationDataToXML(Element element, ConfigurationTableCollection configurationData, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(configurationData, "Argument [configurationData] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// New nodes must be created by the document that owns the target element; appending a node
		// from another document would raise a DOM WRONG_DOCUMENT_ERR.
		Document document = element.getOwnerDocument();
		// The child is named after the ConfigurationTables relationship type, the same tag name
		// readConfigurationDataFromXML searches for.
		Element elementConfigurationData = configurationData.toXML(document, BrilabexRelationshipTypes.ConfigurationTables.name(), options);
		// Appended after any existing children, so calling this twice on one element leaves two
		// ConfigurationTables children.
		element.appendChild(elementConfigurationData);
	}


	/**
	 * Writes table definitions under "configurationTableDefinitions"; unlike the
	 * configuration-data writers it does no argument checks, so a null entity or a null
	 * definitions collection ends in a NullPointerException.
	 */
	public static void writeConfigurationTableDefinitionToJSON(JSONObject jsonObject, IConfigurableObject entity, SerializationOptions options) throws Exception {
        JSONObject jsonTables = entity.getConfigurationTableDefinitions().toJSON(options);
        jsonObject.put("configurationTableDefinitions", jsonTables);
    }
    
    
    /**
     * JSON twin of readConfigurationDataFromXML; it replaces the entity's tables either with the
     * parsed collection or with an empty one.
     */
    public static void readConfigurationDataFromJSON(JSONObject jsonObject, IConfigurableObject entity, SerializationOptions options) throws Exception {
    	// optJSONObject returns null both when the key is missing and when its value is not a JSON
    	// object, so either case takes the empty-collection branch.
    	JSONObject jsonTables = jsonObject.optJSONObject("configurationTables");
    	if(jsonTables != null) {
    		ConfigurationTableCollection tables = ConfigurationTableCollection.fromJSON(jsonTables, options);    		
        	// Same RootEntity preprocessing as the XML reader, again applied before the setter.
        	if(entity instanceof RootEntity) {
        		((RootEntity)entity).preProcessConfigurationTableCollection(tables);
        	}
    		entity.setConfigurationData(tables);
    	}
    	else {
    		entity.setConfigurationData(new ConfigurationTableCollection());
    	}    	     
    }
    
    
    /**
     * Table definitions get no preprocessing step, unlike configuration data; a missing or
     * non-object value installs an empty definitions collection.
     */
    public static void readConfigurationTableDefinitionFromJSON(JSONObject jsonObject, IConfigurableObject entity, SerializationOptions options) throws Exception {
    	JSONObject jsonTables = jsonObject.optJSONObject("configurationTableDefinitions");
    	if(jsonTables != null) {
    		ConfigurationTableDefinitionCollection tables = null;
    		tables = ConfigurationTableDefinitionCollection.fromJSON(jsonTables, options);
    		entity.setConfigurationTableDefinitions(tables);
    	}
    	else {
    		entity.setConfigurationTableDefinitions(new ConfigurationTableDefinitionCollection());
    	}
    }
        
    
    /**
     * The child is named after the ConfigurationTableDefinitions relationship type, which
     * readConfigurationTableDefinitionFromXML looks for.
     */
    public static void writeConfigurationTableDefinitionToXML(Element element, IConfigurableObject entity, SerializationOptions options) throws Exception {
        Element eConfigurationData = entity.getConfigurationTableDefinitions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.ConfigurationTableDefinitions.name(), options);
        element.appendChild(eConfigurationData);
    }
    
    
    /**
     * Defaults to an empty definitions collection, so a missing child clears the entity's
     * definitions.
     */
    public static void readConfigurationTableDefinitionFromXML(Element element, IConfigurableObject entity, SerializationOptions options) throws Exception {
        ConfigurationTableDefinitionCollection configurationData = new ConfigurationTableDefinitionCollection();
        Element elementConfigurationData = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ConfigurationTableDefinitions.name());
        if(elementConfigurationData != null) configurationData = ConfigurationTableDefinitionCollection.fromXML(elementConfigurationData, options); 
        entity.setConfigurationTableDefinitions(configurationData);
    }
    
    
    /**
     * The DOM getAttribute returns an empty string for an absent attribute, so a missing
     * homeMashup sets the empty string.
     */
    public static void readHomeMashupFromXML(Element element, RootEntity entity) throws Exception {
        entity.setHomeMashup(element.getAttribute("homeMashup")); 
    }
    
    
    public static void writeHomeMashupToXML(Element element, RootEntity entity) {
        element.setAttribute("homeMashup", entity.getHomeMashup());   
    }
    
    
    /**
     * The default of "" matches what the XML reader yields for an absent attribute.
     */
    public static void readHomeMashupFromJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        entity.setHomeMashup(jsonObject.optString("homeMashup", ""));        
    }
    
    
    public static void writeHomeMashupToJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        jsonObject.put("homeMashup", entity.getHomeMashup());
    }
      
    
    /**
     * Tags are flattened into one attribute through toString; readTagsFromXML parses it back with
     * TagCollection.fromString, so those two methods must stay in step.
     */
    public static void writeTagsToXML(Element element, ITaggableObject entity) {
        element.setAttribute("tags", entity.getTags().toString());
    }
    
    
    /**
     * The JSON form comes from TagCollection.toJSON, which readTagsFromJSON reads back through
     * optJSONArray.
     */
    public static void writeTagsToJSON(JSONObject jsonObject, ITaggableObject entity) throws Exception {
        jsonObject.put("tags", entity.getTags().toJSON());
    }
    
    
    /**
     * Decodes base64 text from the avatar child, scales it to 48 by 48 and installs it as the
     * imported avatar; absent or empty text installs a zero-length array.
     */
    public static void readAvatarFromXML(Element element, IAvatar entity) throws Exception {
        String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, "avatar");
        byte[] content = new byte[0];
        if(StringUtilities.isNonEmpty(rawContent)) {
            try {
                /// Decode back to Byte[]
                byte[] unscaledContent = new Base64Decoder(rawContent).processBytes();
                
                /// Scale the image to 48x48
                content = ImageUtilities.resizeImage(unscaledContent, 48, 48);
            }
            catch(Exception ex) {
                // A decode or resize failure is rethrown as a plain Exception that carries only
                // the cause's message, not the cause itself.
                throw new Exception("Unable to decode avatar content: " + ex.getMessage());
            }
        }
        // The value goes through setImportedAvatar, while writeAvatarToXML reads getAvatarContent,
        // so a write then read round trip returns the resized copy, not the original bytes.
        entity.setImportedAvatar(content);
    }
    
    
    /**
     * Generic image reader with no resizing; it returns a zero-length array when the child is
     * absent or empty.
     */
    public static byte[] readImageFromXML(Element element, String propertyName) throws Exception {
        String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, propertyName);
        byte[] content = new byte[0];
        if(StringUtilities.isNonEmpty(rawContent)) {
            try {
                /// Decode back to Byte[]
                content = new Base64Decoder(rawContent).processBytes();
            }
            catch(Exception ex) {
                throw new Exception("Unable to decode avatar content: " + ex.getMessage());
            }
        }
        return content;
    }
    
    
    /**
     * Writes the bytes as base64 inside a CDATA section of a new child named propertyName. The
     * base64 alphabet has no ']' or '>', so the text can never contain the "]]>" sequence that
     * would end the section early.
     */
    public static void writeImageToXML(Element element, String propertyName, byte[] image) {
        Element eContent = element.getOwnerDocument().createElement(propertyName);
        CDATASection content = element.getOwnerDocument().createCDATASection(new Base64Encoder(image).processString());
        eContent.appendChild(content);
        element.appendChild(eContent);
    }
    
    
    /**
     * Uses the "avatar" tag name that readAvatarFromXML expects.
     */
    public static void writeAvatarToXML(Element element, IAvatar entity) throws Exception {
        writeImageToXML(element, "avatar", entity.getAvatarContent());
    }
    
    
    /**
     * org.json optString returns "" for a missing key, so an absent property yields a zero-length
     * array instead of an exception.
     */
    public static byte[] readImageFromJSON(JSONObject jsonObject, String propertyName) throws Exception {
    	byte[] content = new byte[0];
        String rawContent = jsonObject.optString(propertyName);
        if(StringUtilities.isNonEmpty(rawContent)) {
            try {
                /// Decode back to Byte[]
                content = new Base64Decoder(rawContent).processBytes();                
            }
            catch(Exception ex) {
                throw new Exception("Unable to decode image content: " + ex.getMessage());
            }
        }
        return content;
    }
    
    
    /**
     * JSON twin of readAvatarFromXML, with the same decode, 48 by 48 scaling and error wrapping.
     */
    public static void readAvatarFromJSON(JSONObject jsonObject, IAvatar entity) throws Exception {
        String rawContent = jsonObject.optString("avatar");
        byte[] content = new byte[0];
        if(StringUtilities.isNonEmpty(rawContent)) {
            try {
                /// Decode back to Byte[]
                byte[] unscaledContent = new Base64Decoder(rawContent).processBytes();
                
                /// Scale the image to 48x48
                content = ImageUtilities.resizeImage(unscaledContent, 48, 48);
            }
            catch(Exception ex) {
                throw new Exception("Unable to decode avatar content: " + ex.getMessage());
            }
        }
        entity.setImportedAvatar(content);
    }
    
    
    /**
     * The base64 text is stored as an ordinary JSON string, which readImageFromJSON decodes.
     */
    public static void writeImageToJSON(JSONObject jsonObject, String propertyName, byte[] image) throws Exception {
        jsonObject.put(propertyName, new Base64Encoder(image).processString());
    }
    
    
    public static void writeAvatarToJSON(JSONObject jsonObject, IAvatar entity) throws Exception {
        writeImageToJSON(jsonObject, "avatar", entity.getAvatarContent());
    }
    
    
    /**
     * Replaces the entity's tags with whatever TagCollection.fromString builds from the attribute,
     * which is an empty string when the attribute is absent.
     */
    public static void readTagsFromXML(Element element, ITaggableObject entity) throws Exception {
        entity.setTags(TagCollection.fromString(element.getAttribute("tags")));
    }
    
    
    /**
     * optJSONArray gives null when "tags" is missing or not an array, and that null is passed
     * straight to TagCollection.fromJSON.
     */
    public static void readTagsFromJSON(JSONObject jsonObject, ITaggableObject entity) throws Exception {
        TagCollection tags = TagCollection.fromJSON(jsonObject.optJSONArray("tags"));
        entity.setTags(tags);
    }
    
    
    /**
     * XML keeps the date as text formatted by DateUtilities; JSON keeps it as epoch milliseconds.
     * Each reader parses the matching form.
     */
    public static void writeLastModifiedDateToXML(Element element, RootEntity entity) {
        element.setAttribute("lastModifiedDate", DateUtilities.formatDateTime(entity.getLastModifiedDate()));
    }
    
    
    public static void writeLastModifiedDateToJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        // getMillis gives milliseconds since the epoch, which readLastModifiedDateFromJSON turns
        // back into a DateTime through the long constructor.
        jsonObject.put("lastModifiedDate", entity.getLastModifiedDate().getMillis());
    }
    
    
    /**
     * Any exception thrown while parsing the attribute text is swallowed, and the entity gets the
     * time of reading instead.
     */
    public static void readLastModifiedDateFromXML(Element element, RootEntity entity) throws Exception {
        try {
            entity.setLastModifiedDate(DateUtilities.parseDateTime(element.getAttribute("lastModifiedDate")));
        }
        catch(Exception eParse) {
            entity.setLastModifiedDate(DateTime.now());
        }
    }
    
    
    public static void readLastModifiedDateFromJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        // A missing key and a value that getLong cannot convert both end with the current time, so
        // the entity never leaves this method without a date.
        if(jsonObject.has("lastModifiedDate")) { 
            try {
                entity.setLastModifiedDate(new DateTime(jsonObject.getLong("lastModifiedDate")));
            }
            catch(Exception eParse) {
                entity.setLastModifiedDate(DateTime.now());
            }
        }
        else {
            entity.setLastModifiedDate(DateTime.now());
        }
    }
    
    
    /**
     * A missing "documentationContent" key sets the empty string.
     */
    public static void readDocumentationFromJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        entity.setDocumentationContent(jsonObject.optString("documentationContent", ""));   
    }
    
    
    public static void writeDocumentationToJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        jsonObject.put("documentationContent", entity.getDocumentationContent());
    }
    
    
    public static void readDocumentationFromXML(Element element, RootEntity entity) throws Exception {
        // A missing attribute comes back from DOM getAttribute as the empty string, which is then
        // set as the documentation.
        String documentation = element.getAttribute("documentationContent");
        if(documentation != null) entity.setDocumentationContent(documentation);
    }
    
    
    /**
     * Stored as an attribute, so the documentation text travels as a single XML attribute value.
     */
    public static void writeDocumentationToXML(Element element, RootEntity entity) {
        element.setAttribute("documentationContent", entity.getDocumentationContent());   
    }
    
    
    /**
     * Design-time permissions are read first because the setter replaces the whole collection;
     * removing Create permissions any earlier would be undone by the read. The result is that an
     * imported entity never carries a design-time Create permission.
     */
    public static void readPermissionsFromJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        readDesignTimePermissionsFromJSON(jsonObject, entity);
        
        /// Entities should not have create permissions, so they are removed
        entity.getDesignTimePermissions().deleteAllPermissions(PermissionTypes.Create);

        /// Run time permissions
        readRunTimePermissionsFromJSON(jsonObject, entity);
        
        /// Visibility permissions
        readVisibilityPermissionsFromJSON(jsonObject, entity);
    }
    
    
    /**
     * When options are minimized, only run-time permissions are written. Reading such JSON back
     * gives empty design-time and visibility collections, because their readers fall back to new
     * collections when a key is absent.
     */
    public static void writePermissionsToJSON(JSONObject jsonObject, RootEntity entity, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        if(!options.isMinimized()) {
            /// Design time permissions
            writeDesignTimePermissionsToJSON(jsonObject, entity);

            /// Visibility permissions
            writeVisibilityPermissionsToJSON(jsonObject, entity);
        }
        
        /// Run time permissions
        writeRunTimePermissionsToJSON(jsonObject, entity);
    }
    
    
    /**
     * XML mirror of readPermissionsFromJSON, with the same read-then-delete order for design-time
     * Create permissions.
     */
    public static void readPermissionsFromXML(Element element, RootEntity entity) throws Exception {
        readDesignTimePermissionsFromXML(element, entity);
        
        /// Entities should not have create permissions, so they are removed
        entity.getDesignTimePermissions().deleteAllPermissions(PermissionTypes.Create);
        
        /// Run time permissions
        readRunTimePermissionsFromXML(element, entity);
        
        /// Visibility permissions
        readVisibilityPermissionsFromXML(element, entity);
    }
    
    
    /**
     * The XML writer has no minimized switch and writes all three permission kinds
     * unconditionally.
     */
    public static void writePermissionsToXML(Element element, RootEntity entity) throws Exception { 
        /// Design time permissions
        writeDesignTimePermissionsToXML(element, entity);
        
        /// Run time permissions
        writeRunTimePermissionsToXML(element, entity);
        
        /// Visibility permissions
        writeVisibilityPermissionsToXML(element, entity);
    }
    
    
    /**
     * Replaces the entity's design-time permissions with either the parsed "designTimePermissions"
     * object or an empty collection when it is missing or not an object.
     */
    public static void readDesignTimePermissionsFromJSON(JSONObject jsonObject, IDesignTimeSecurable entity) throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("designTimePermissions");
        if(jsonPermissions != null) {
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        }
        
        entity.setDesignTimePermissions(permissions);
    }
    
    
    /**
     * Written under "designTimePermissions", the key readDesignTimePermissionsFromJSON reads.
     */
    public static void writeDesignTimePermissionsToJSON(JSONObject jsonObject, IDesignTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getDesignTimePermissions().toJSON();
        jsonObject.put("designTimePermissions", jsonPermissions);
    }
    
    
    /**
     * Looks for a child named after the DesignTimePermissions relationship type; if none is found,
     * an empty collection is installed.
     */
    public static void readDesignTimePermissionsFromXML(Element element, IDesignTimeSecurable entity) throws Exception {
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.DesignTimePermissions.name());
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        if(elementPermissions != null) {
            permissions = DesignTimePermissionCollection.fromXML(elementPermissions);
        }
        
        entity.setDesignTimePermissions(permissions);
    }
    

    /**
     * The child is created through the target element's own document, so the append stays within
     * one DOM tree.
     */
    public static void writeDesignTimePermissionsToXML(Element element, IDesignTimeSecurable entity) throws Exception {
        Element elementPermissions = entity.getDesignTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.DesignTimePermissions.name());
        element.appendChild(elementPermissions);
    }
    
    
    /**
     * Same missing-key fallback as the design-time reader, applied to "visibilityPermissions".
     */
    public static void readVisibilityPermissionsFromJSON(JSONObject jsonObject, IVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("visibilityPermissions");
        if(jsonPermissions != null) {
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        }
        
        entity.setVisibilityPermissions(permissions);
    }
    
    
    public static void writeVisibilityPermissionsToJSON(JSONObject jsonObject, IVisibilitySecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getVisibilityPermissions().toJSON();
        jsonObject.put("visibilityPermissions", jsonPermissions);
    }
    
    
    /**
     * Looks for a child named after the VisibilityPermissions relationship type and falls back to
     * an empty collection.
     */
    public static void readVisibilityPermissionsFromXML(Element element, IVisibilitySecurable entity) throws Exception {
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.VisibilityPermissions.name());
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        if(elementPermissions != null) {
            permissions = VisibilityPermissionCollection.fromXML(elementPermissions);
        }
        
        entity.setVisibilityPermissions(permissions);
    }
    
    
    public static void writeVisibilityPermissionsToXML(Element element, IVisibilitySecurable entity) throws Exception {
        Element elementPermissions = entity.getVisibilityPermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.VisibilityPermissions.name());
        element.appendChild(elementPermissions);
    }
    
    
    /**
     * Same missing-key fallback as the other permission readers, applied to "runTimePermissions".
     */
    public static void readRunTimePermissionsFromJSON(JSONObject jsonObject, IRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("runTimePermissions");
        if(jsonPermissions != null) {
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        }
        
        entity.setRunTimePermissions(permissions);
    }
    

    /**
     * Run-time permissions are the only kind writePermissionsToJSON emits under minimized options.
     */
    public static void writeRunTimePermissionsToJSON(JSONObject jsonObject, IRunTimeSecurable entity) throws Exception {
        JSONObject jsonPermissions = entity.getRunTimePermissions().toJSON();
        jsonObject.put("runTimePermissions", jsonPermissions);
    }
    
    
    /**
     * Looks for a child named after the RunTimePermissions relationship type and falls back to an
     * empty collection.
     */
    public static void readRunTimePermissionsFromXML(Element element, IRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RunTimePermissions.name());
        if(elementPermissions != null) {
            permissions = RunTimePermissionCollection.fromXML(elementPermissions);
        }
        
        entity.setRunTimePermissions(permissions);
    }
    
    
    public static void writeRunTimePermissionsToXML(Element element, IRunTimeSecurable entity) throws Exception {
        Element elementPermissions = entity.getRunTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.RunTimePermissions.name());
        element.appendChild(elementPermissions);
    }
    
    
    /**
     * When the entity has no owner, the "owner" key is left out of the object entirely rather than
     * written as null.
     */
    public static void writeOwnerToJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        EntityReference owner = entity.getOwner();
        if(owner != null) {
            jsonObject.put("owner", owner.toJSON());
        }
    }
    
    
    /**
     * Adds an Owner child only when an owner is set, mirroring the JSON writer.
     */
    public static void writeOwnerToXML(Element element, RootEntity entity) {
        EntityReference owner = entity.getOwner();
        if(owner != null) {
            Element eOwner = owner.toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.Owner.name());
            element.appendChild(eOwner);
        }
    }
    
    
    /**
     * Missing attribute yields the empty string from DOM getAttribute.
     */
    public static void readProjectFromXML(Element element, RootEntity entity) throws Exception {
        entity.setProjectName(element.getAttribute("projectName"));
    }
    

    public static void writeProjectToXML(Element element, RootEntity entity) {
        element.setAttribute("projectName", entity.getProjectName());
    }
    
    
    /**
     * Default of "" matches the XML reader's result for an absent attribute.
     */
    public static void readProjectFromJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        entity.setProjectName(jsonObject.optString("projectName", ""));
    }
    
    
    public static void writeProjectToJSON(JSONObject jsonObject, RootEntity entity) throws Exception {
        jsonObject.put("projectName", entity.getProjectName());
    }
    
    
    /**
     * Creates (clones) an entity from the given source based on the specified {@link SerializationOptions serialization options}
     *
     */
    @SuppressWarnings("unchecked")
    public static <RE extends RootEntity> RE cloneEntity(RE entity, SerializationOptions options) {
        // The entity's type chooses which manager rebuilds it, so the clone is produced by the
        // same manager that reads that kind of entity from JSON.
        BrilabexRelationshipTypes type = entity.getEntityType();

        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
        // toJSON already returns a future; thenCompose starts manager.fromJSON once the JSON is
        // ready and flattens the two stages into one future. The same options govern both
        // serialisation and rebuilding.
        CompletableFuture<? extends RootEntity> entityFuture = entity.toJSON(options).thenCompose(json -> manager.fromJSON(json, options));
        try {
			// Blocks for at most 30 units of SerializationUtilities.DEFAULT_UNIT. The cast to RE
			// is unchecked because of erasure, so a manager that builds a different RootEntity
			// subtype surfaces as a ClassCastException where the caller uses the result.
			return (RE) entityFuture.get(30,SerializationUtilities.DEFAULT_UNIT);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// Checked exceptions are wrapped in the unchecked CompletionException so the method
			// declares none. A timeout arrives as a CompletionException whose cause is
			// TimeoutException, while a failed stage sits one level deeper, inside the
			// ExecutionException.
			throw new CompletionException(e);
		}
    }
}
