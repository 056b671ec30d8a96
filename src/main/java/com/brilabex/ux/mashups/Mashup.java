package com.brilabex.ux.mashups;

import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IPreview;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.provider.IMashupModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.utils.ImageUtilities;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>Mashup</code> is a concrete implementation of the
 * <code>ServiceProviderEntity</code> class and represents the Brilabex
 * web-based application definition.
 */
@BrilabexConfigurationTableDefinitions
        (
                tables = {
                        @BrilabexConfigurationTableDefinition
                                (
                                        name = "MobileSettings",
                                        description = "Mashup Mobile Settings",
                                        isMultiRow = false,
                                        isHidden = true,
                                        dataShape = @BrilabexDataShapeDefinition
                                        (
                                                fields = {
                                                        @BrilabexFieldDefinition(name = "initialScale", description = "The initial zoom scale when the mashup is loaded for the first time", baseType = "NUMBER", aspects = {"defaultValue:1", "friendlyName:Initial Scale" }),
                                                        @BrilabexFieldDefinition(name = "width", description = "The width of the mashup page", baseType = "STRING", aspects = {"friendlyName:Width" }),
                                                        @BrilabexFieldDefinition(name = "widthType", description = "Use the width of the device display, or a custom width (in px)", baseType = "STRING", aspects = {"defaultValue:device-width", "friendlyName:Width Type" }),
                                                        @BrilabexFieldDefinition(name = "height", description = "The height of the mashup page", baseType = "STRING", aspects = {"friendlyName:Height" }),
                                                        @BrilabexFieldDefinition(name = "heightType", description = "Use the height of the device display, or a custom height (in px)", baseType = "STRING", aspects = {"defaultValue:device-height", "friendlyName:Height Type" }),
                                                        @BrilabexFieldDefinition(name = "minimumScale", description = "The minimum scale that users can zoom out to", baseType = "NUMBER", aspects = {"defaultValue:0.1", "friendlyName:Minimum Scale" }),
                                                        @BrilabexFieldDefinition(name = "maximumScale", description = "The maximum scale that users can zoom out to", baseType = "NUMBER", aspects = {"defaultValue:10", "friendlyName:Maximum Scale" }),
                                                        @BrilabexFieldDefinition(name = "disableZoom", description = "Disables zooming in and out within the mashup", baseType = "BOOLEAN", aspects = {"defaultValue:false", "friendlyName:Disable Zoom" }),
                                                        @BrilabexFieldDefinition(name = "fullScreenMode", description = "Open the mashup in full screen mode", baseType = "BOOLEAN", aspects = {"defaultValue:true", "friendlyName:Full Screen Mode" }),
                                                        @BrilabexFieldDefinition(name = "iosStatusBarAppearance", description = "The style of the iOS status bar", baseType = "STRING", aspects = {"defaultValue:black-translucent", "friendlyName:Status Bar Appearance" }),
                                                        @BrilabexFieldDefinition(name = "iosShortcutIconTitle", description = "A title for the mashup shortcut on the iOS home screen", baseType = "STRING", aspects = {"friendlyName:Shortcut Icon Title" })
                                                }
                                        )
                                )
                }
        )

public class Mashup extends ServiceProviderEntity implements IPreview {

    // The "{{" sequence is only the gate in setMashupContent. The four patterns below are the
    // regexes and replacements it applies.
    private static String LEGACY_LOCALIZATION_SEQUENCE = "{{";
    // Regex for a double quote followed by two opening braces. The escapes make every character
    // literal.
    private static String LEGACY_LOCALIZATION_PREFIX = "\\\"\\{\\{";
    private static String LEGACY_LOCALIZATION_SUFFIX = "\\}\\}\\\"";
    // Used as a replaceAll replacement, so replaceAll consumes each backslash and the output holds
    // a plain quote and two brackets.
    private static String LOCALIZATION_PREFIX = "\\\"\\[\\[";
    private static String LOCALIZATION_SUFFIX = "\\]\\]\\\"";
    
	// Fallback for a missing or non-numeric rows value in fromJSON. fromXML uses the same 0.0 as a
	// literal.
	public static final Double DEFAULT_ROWS = 0.0;
	public static final Double DEFAULT_COLUMNS = 0.0;
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Mashup.class);
    
    @ModelProperty(key = "parameterDefinitions", dbtype = BaseTypes.JSON)
    private FieldDefinitionCollection _parameterCollection = new FieldDefinitionCollection();

    @ModelProperty(key = "mashupContent", dbtype = BaseTypes.STRING)
    private String _mashupContent = "";
    
    @ModelProperty(key = "rows", dbtype = BaseTypes.NUMBER)
    private Double _rows = DEFAULT_ROWS;
    
    @ModelProperty(key = "columns", dbtype = BaseTypes.NUMBER)
    private Double _columns = DEFAULT_COLUMNS;
    
    @ModelProperty(key = "relatedEntities", dbtype = BaseTypes.STRING)
    private EntityReferenceTypeMap _relatedEntities = new EntityReferenceTypeMap();
    
    // The imported preview defaults to an empty array, and clearImportedPreview restores that same
    // empty state.
    @ModelProperty(key = "preview", dbtype = BaseTypes.BLOB)
    private byte[] _importedPreview = new byte[0];
    
    /**
     * Initializes a non-persisted instance of an entity. This method is called only after
     * the entity is instantiated but before it is populated. Any custom instance initiation should be
     * done here (not in the entity constructor) in order to ensure that all provides are initiated.
     * 
     * @param context Indicates the context in which the this entity is being instantiated
     */
    @Override
    public void initializeEntity(ContextType context) throws Exception {
    	super.initializeEntity(context);
    	
        // Runs after the base initialization so the MobileSettings table declared on this class
        // gets its structure.
        this.updateConfigurationTableStructure(context);
    }
    
    @Override
    public ThingShapeDefinition getMetadata() throws Exception {

        // This relies on the base metadata containing the GetParameters service declared below.
        // getServiceDefinition returning null would throw on clone.
        ThingShapeDefinition definition = super.getMetadata();

        // Update the outputs of the GetParameters service to match the defined parameters of the mashup
        DataShapeDefinition outputDefinition = getParameters().toDataShape();

        // The definition is cloned before its output shape is changed, so the object returned by
        // getServiceDefinition is not modified. put then replaces the entry under the same name.
        ServiceDefinition getParametersService = definition.getServiceDefinition("GetParameters").clone();
        getParametersService.setOutputDataShape(outputDefinition);

        definition.getServiceDefinitions().put(getParametersService.getName(), getParametersService);

        return definition;
    }

    /**
     * Returns the mashup content
     * @return the mashup content
     */
    public String getMashupContent() {
    	return _mashupContent;
    }

    /**
     * Sets the mashup content, converting legacy {{...}} localization tokens to [[...]]
     * @param value the mashup content
     */
    public void setMashupContent(String value) {
    	// Cheap substring check first, so the two regex passes run only when a legacy token may be
    	// present. A null value throws here, because contains is called on it directly.
    	if (value.contains(LEGACY_LOCALIZATION_SEQUENCE)) {
    		// Only tokens that sit right after or before a double quote are rewritten, so
    		// "{{Title}}" becomes "[[Title]]", while a {{ that follows other text stays as it is.
    		// The prefix and suffix are replaced independently of each other.
    		value = value.replaceAll(LEGACY_LOCALIZATION_PREFIX, LOCALIZATION_PREFIX)
        				 .replaceAll(LEGACY_LOCALIZATION_SUFFIX, LOCALIZATION_SUFFIX);
    	}    	
    	_mashupContent = value;
    }

    /**
     * Gets the number of rows this mashup uses by default
     * @return the number of rows this mashup uses by default
     */
    public Double getRows() {
        return _rows;
    }

    /**
     * Sets the number of rows this mashup uses by default
     * @param value the number of rows this mashup uses by default
     */
    public void setRows(Double value) {
        _rows = value;
    }

    /**
     * Gets the number of columns this mashup uses by default
     * @return the number of columns this mashup uses by default
     */
    public Double getColumns() {
        return _columns;
    }

    /**
     * Sets the number of columns this mashup uses by default
     * @param value the number of columns this mashup uses by default
     */
    public void setColumns(Double value) {
        _columns = value;
    }

    /**
     * Sets the entities this mashup references
     * @param value the entities this mashup references
     */
	public void setRelatedEntities(EntityReferenceTypeMap value) {
		_relatedEntities = value;
	}

    /**
     * Retrieves the entities this mashup references
     * @return the entities this mashup references
     */
    public EntityReferenceTypeMap getRelatedEntities() {
        return _relatedEntities;
    }

    /**
     * Retrieves the things this mashup references
     * @return the things this mashup references
     */
	public EntityReferenceCollection getRelatedThings() {
		return _relatedEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Thing);
	}
    
    /**
     * Retrieves the thing shapes this mashup references
     * @return the thing shapes this mashup references
     */
	public EntityReferenceCollection getRelatedThingShapes() {
		return _relatedEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
	}
	
    /**
     * Retrieves the thing templates this mashup references
     * @return the thing templates this mashup references
     */
	public EntityReferenceCollection getRelatedThingTemplates() {
		return _relatedEntities.getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
	}
	
	/**
	 * Gets the type of this Mashup
	 * @return the type of this Mashup
	 */
	public String getMashupType( ) {
		// Read from the entity aspects, not from a model property of this class.
		return getAspects().getStringAspect( "mashupType" );
	}

    /**
     * Retrieves the parameter definitions for this mashup
     * @return the parameter definitions for this mashup
     */
    public FieldDefinitionCollection getParameters() {
        return _parameterCollection;
    }

    /**
     * Sets the parameter definitions for this mashup
     * @param value the parameter definitions for this mashup
     */
    public void setParameters(FieldDefinitionCollection value) {
        _parameterCollection = value;
    }

    // ============================== Service Methods ============================

    /**
     * Returns the parameter definitions for this mashup
     * @return the parameter definitions for this mashup
     * @throws Exception
     */
    @BrilabexServiceDefinition
            (
                    name = "GetParameters",
                    description = "Get the parameter definitions for this mashup",
                    category = "Layout"
            )

    @BrilabexServiceResult
            (
                    name = "result",
                    description = "Parameter definitions",
                    baseType = "INFOTABLE"
            )

    public InfoTable GetParameters() throws Exception {
        return InfoTableInstanceFactory.createInfoTableFromParameters(getParameters());
    }

    /**
     * Returns the number of rows this mashup is designed for
     * @return the number of rows this mashup is designed for
     * @throws Exception
     */
    @BrilabexServiceDefinition
            (
                    name = "GetRows",
                    description = "Get the number of rows for this mashup",
                    category = "Layout"
            )

    @BrilabexServiceResult
            (
                    name = "result",
                    description = "Rows",
                    baseType = "NUMBER"
            )

    public Double GetRows() throws Exception {
        return this.getRows();
    }

    /**
     * Returns the number of columns this mashup is designed for
     * @return the number of columns this mashup is designed for
     * @throws Exception
     */
    @BrilabexServiceDefinition
            (
                    name = "GetColumns",
                    description = "Get the number of columnns for this mashup",
                    category = "Layout"
            )

    @BrilabexServiceResult
            (
                    name = "result",
                    description = "Columns",
                    baseType = "NUMBER"
            )

    public Double GetColumns() throws Exception {
        return this.getColumns();
    }

    @BrilabexServiceDefinition
            (
                    name = "GetRelatedThings",
                    description = "Return a list of related things",
                    category = "Relationships"
            )
    
    @BrilabexServiceResult
            (
                    name = "result",
                    description = "Related entities",
                    baseType = "INFOTABLE", aspects={"dataShape:RootEntityList"}
            )

    /**
     * Gets a list of things referenced by this mashup
     * @throws Exception
     */
    public InfoTable GetRelatedThings() throws Exception {
    	// Rows follow the order of the reference collection. Each name is looked up directly in
    	// its manager.
    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
    	ThingManager manager = ThingManager.getInstance();
    	
    	for(EntityReference relatedEntity : getRelatedThings()) {
    		RootEntity entity = manager.getEntityDirect(relatedEntity.getName());
    		ValueCollection values = entity.toEntityValueCollection();
    		it.addRow(values);
    	}
    	return it;
    }

    @BrilabexServiceDefinition
            (
                    name = "GetRelatedThingTemplates",
                    description = "Return a list of related thing templates",
                    category = "Relationships"
            )
    
    @BrilabexServiceResult
            (
                    name = "result",
                    description = "Related entities",
                    baseType = "INFOTABLE", aspects={"dataShape:RootEntityList"}
            )

    /**
     * Gets a list of thing templates referenced by this mashup
     * @throws Exception
     */
    public InfoTable GetRelatedThingTemplates() throws Exception {
    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
    	ThingTemplateManager manager = ThingTemplateManager.getInstance();
    	
    	for(EntityReference relatedEntity : getRelatedThingTemplates()) {
    		RootEntity entity = manager.getEntityDirect(relatedEntity.getName());
    		ValueCollection values = entity.toEntityValueCollection();
    		it.addRow(values);
    	}
    	return it;
    }

    @BrilabexServiceDefinition
            (
                    name = "GetRelatedThingShapes",
                    description = "Return a list of related thing shapes",
                    category = "Relationships"
            )
    
    @BrilabexServiceResult
            (
                    name = "result",
                    description = "Related entities",
                    baseType = "INFOTABLE", aspects={"dataShape:RootEntityList"}
            )

    /**
     * Gets a list of thing shapes referenced by this mashup
     * @throws Exception
     */
    public InfoTable GetRelatedThingShapes() throws Exception {
    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
    	ThingShapeManager manager = ThingShapeManager.getInstance();
    	
    	for(EntityReference relatedEntity : getRelatedThingShapes()) {
    		RootEntity entity = manager.getEntityDirect(relatedEntity.getName());
    		ValueCollection values = entity.toEntityValueCollection();
    		it.addRow(values);
    	}
    	return it;
    }
    
    /**
     * Returns the entity type of this entity.
     */
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
        return RelationshipTypes.BrilabexRelationshipTypes.Mashup;
    }

    /**
     * Populates the object from its XML representation
     *
     * @param element Element Element to read from
     * @param options SerializationOptions Serialization options
     * @return completes with either the object populated from its XML representation or an exception to a waiting
     *         {@link CompletableFuture}
     */
    public static CompletableFuture<Mashup> fromXML(Element element, SerializationOptions options) {
        try {
            Mashup entity = new Mashup();
            entity.readRootEntityFromXML(element, options);
            // The value goes straight into setMashupContent, which throws on null. The catch below
            // then turns that into an exceptional future.
            String mashupContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, "mashupContent" );

            entity.setMashupContent(mashupContent);
            Double rows = 0.0;
            // getAttribute returns an empty string for a missing attribute, so the isNumber check
            // keeps parseDouble from throwing. For example rows="3" gives 3.0, while a missing or
            // non-numeric value gives 0.0, the same as DEFAULT_ROWS.
            if (StringUtilities.isNumber(element.getAttribute("rows")))
                rows = Double.parseDouble(element.getAttribute("rows"));
            Double columns = 0.0;
            if (StringUtilities.isNumber(element.getAttribute("columns")))
                columns = Double.parseDouble(element.getAttribute("columns"));
            entity.setRows(rows);
            entity.setColumns(columns);

            // Get the element of the parameter collection
            Element eFieldDefinitionCollection = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name());

            // If the element exists, get the Field Definitions from that element
            if (eFieldDefinitionCollection != null) {
                FieldDefinitionCollection parameters = FieldDefinitionCollection.fromXML(eFieldDefinitionCollection, options);
                entity.setParameters(parameters);
            }

            // Get the related things from the XML
            EntityReferenceCollection relatedThings = new EntityReferenceCollection();
            
            EntityReferenceCollection relatedThingShapes = new EntityReferenceCollection();
            EntityReferenceCollection relatedThingTemplates = new EntityReferenceCollection();

            Element eRelatedThings = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Things.name());

            if (eRelatedThings != null) {
                // Each child's text is taken as an entity name and typed as a Thing, whatever else
                // the child holds.
                ArrayList<Element> eRelatedThingNames = XMLUtilities.getChildElementsByTagName(eRelatedThings, RelationshipTypes.BrilabexRelationshipTypes.Thing.name());

                for (int i=0; i<eRelatedThingNames.size(); i++) {
                    relatedThings.add(new EntityReference(XMLUtilities.getNodeValue(eRelatedThingNames.get(i)), RelationshipTypes.BrilabexRelationshipTypes.Thing));
                }
            }

            // populate thing shapes
            Element eRelatedThingShapes = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ThingShapes.name());

            if (eRelatedThingShapes != null) {
                ArrayList<Element> eRelatedThingShapeNames = XMLUtilities.getChildElementsByTagName(eRelatedThingShapes, RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name());

                for (int i=0; i<eRelatedThingShapeNames.size(); i++) {
                    relatedThingShapes.add(new EntityReference(XMLUtilities.getNodeValue(eRelatedThingShapeNames.get(i)), RelationshipTypes.BrilabexRelationshipTypes.ThingShape));
                }
            }

            // populate thing templates
            Element eRelatedThingTemplates = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates.name());

            if (eRelatedThingTemplates != null) {
                ArrayList<Element> eRelatedThingTemplateNames = XMLUtilities.getChildElementsByTagName(eRelatedThingTemplates, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate.name());

                for (int i=0; i<eRelatedThingTemplateNames.size(); i++) {
                	relatedThingTemplates.add(new EntityReference(XMLUtilities.getNodeValue(eRelatedThingTemplateNames.get(i)), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate));
                }
            }

            // The three typed collections merge into one map. The getters split it again by
            // relationship type.
            EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
            relatedEntities.addMembers(relatedThings);
            relatedEntities.addMembers(relatedThingShapes);
            relatedEntities.addMembers(relatedThingTemplates);

            entity.setRelatedEntities(relatedEntities);

            // The decoded preview becomes the imported preview only. getPreviewContent reads the
            // stored preview through the model provider, not this field.
            String rawPreview = XMLUtilities.getChildElementValueByTagNameWithNull(element, "preview");
            byte[] preview = ImageUtilities.resizeRawPreviewImageOnlyIfNeeded(rawPreview);
            entity.setImportedPreview(preview);
            
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            // Every failure, including a parse error or a null content value, is delivered through
            // the future rather than thrown.
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Converts the object to its XML representation
     *
     * @param doc Document used to create the element
     * @param name String Name of the resulting element
     * @param options SerializationOptions Serialization options
     * @return completes with either the object converted to its XML representation or an exception to a waiting
     *         {@link CompletableFuture}
     */
    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        // Validation sits outside the try, so a bad argument throws to the caller instead of
        // completing the future exceptionally.
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);

            // Double.toString writes 2.0 as "2.0", which fromXML reads back through isNumber and
            // parseDouble.
            element.setAttribute("rows", getRows().toString());
            element.setAttribute("columns", getColumns().toString());

            // Add the element of the parameter collection
            Element eFieldDefinitionCollection = getParameters().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name(), options);
            // The parameter, Things, ThingShapes and ThingTemplates elements are always written,
            // even when empty.
            element.appendChild(eFieldDefinitionCollection);

            // Add a list of things referenced by this mashup
            Element eRelatedThings = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.Things.name());

            for(EntityReference item : getRelatedThings()) {
                Element eItem = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.Thing.name());
                eItem.appendChild(doc.createTextNode(item.getName()));
                eRelatedThings.appendChild(eItem);
            }
            element.appendChild(eRelatedThings);

            // Add a list of thing shapes referenced by this mashup
            Element eRelatedThingShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingShapes.name());

            for(EntityReference item : getRelatedThingShapes()) {
                Element eItem = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingShape.name());
                eItem.appendChild(doc.createTextNode(item.getName()));
                eRelatedThingShapes.appendChild(eItem);
            }
            element.appendChild(eRelatedThingShapes);

            // Add a list of thing templates referenced by this mashup
            Element eRelatedThingTemplates = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplates.name());

            for(EntityReference item : getRelatedThingTemplates()) {
                Element eItem = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate.name());
                eItem.appendChild(doc.createTextNode(item.getName()));
                eRelatedThingTemplates.appendChild(eItem);
            }
            element.appendChild(eRelatedThingTemplates);

            // Add the mashup content as raw json
            element.appendChild(this.addMashupContent(doc));
            
            //add the preview image
            Element eContent = element.getOwnerDocument().createElement("preview");
            // The stored preview is written here, Base64 in a CDATA section. For an entity without
            // an ID that is an empty byte array. fromXML reads this element back into the imported
            // preview.
            CDATASection content = element.getOwnerDocument().createCDATASection(new Base64Encoder(getPreviewContent()).processString());
            eContent.appendChild(content);
            element.appendChild(eContent);

            // Configuration changes are written only for exports.
            if (options.isExport())
                writeConfigurationChangesToXML(element);
            
            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Populates the object from its JSON representation
     *
     * @param jsonObject JSON to read from
     * @param options SerializationOptions Serialization options
     * @return completes with either the object populated from its JSON representation or an exception to a waiting
     *         {@link CompletableFuture}
     */
    public static CompletableFuture<Mashup> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        try {
            Mashup entity = new Mashup();
            entity.readRootEntityFromJSON(jsonObject, options);
            // optDouble falls back to the default when the key is missing or its value is not
            // numeric. For example, "rows":"x" gives 0.0.
            entity.setRows(jsonObject.optDouble( "rows", DEFAULT_ROWS));
            entity.setColumns(jsonObject.optDouble("columns", DEFAULT_COLUMNS));

            // Get the json object containing the serialized Field Definitions
            JSONObject jsonFieldDefinitionCollection = jsonObject.optJSONObject("parameterDefinitions");

            // if the object exists, populate the parameter collection
            if (jsonFieldDefinitionCollection != null) {
                FieldDefinitionCollection parameters = FieldDefinitionCollection.fromJSON(jsonFieldDefinitionCollection, options);
                entity.setParameters(parameters);
            }
            
            // The empty default keeps setMashupContent from receiving null for a missing key.
            entity.setMashupContent(jsonObject.optString("mashupContent", ""));

            // get the related things from the JSON
            EntityReferenceCollection relatedThings = new EntityReferenceCollection();
            
            EntityReferenceCollection relatedThingShapes = new EntityReferenceCollection();
            EntityReferenceCollection relatedThingTemplates = new EntityReferenceCollection();

            // populate things
            JSONArray relatedThingNames = jsonObject.optJSONArray("things");

            if (relatedThingNames != null) {
                for(int i=0; i<relatedThingNames.length(); i++) {
                    // getString throws if an array element is not a string. The catch turns that
                    // into an exceptional future.
                    relatedThings.addMember( new EntityReference(relatedThingNames.getString(i), RelationshipTypes.BrilabexRelationshipTypes.Thing) );
                }
            }

            // populate thing shapes
            JSONArray relatedThingShapeNames = jsonObject.optJSONArray("thingShapes");

            if (relatedThingShapeNames != null) {
                for(int i=0; i<relatedThingShapeNames.length(); i++) {
                	relatedThingShapes.addMember( new EntityReference(relatedThingShapeNames.getString(i), RelationshipTypes.BrilabexRelationshipTypes.ThingShape) );
                }
            }

            // populate thing templates
            JSONArray relatedThingTemplateNames = jsonObject.optJSONArray("thingTemplates");

            if (relatedThingTemplateNames != null) {
                for(int i=0; i<relatedThingTemplateNames.length(); i++) {
                    relatedThingTemplates.addMember( new EntityReference(relatedThingTemplateNames.getString(i), RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) );
                }
            }

            EntityReferenceTypeMap relatedEntities = new EntityReferenceTypeMap();
            relatedEntities.addMembers(relatedThings);
            relatedEntities.addMembers(relatedThingShapes);
            relatedEntities.addMembers(relatedThingTemplates);
            
            entity.setRelatedEntities(relatedEntities);
            
            // A missing key gives an empty string here, which is passed on to the resize helper as
            // is.
            String rawPreview = jsonObject.optString("preview");
            byte[] preview = ImageUtilities.resizeRawPreviewImageOnlyIfNeeded(rawPreview);
            entity.setImportedPreview(preview);
            
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Converts the object to its JSON representation
     *
     * @param options SerializationOptions Serialization options
     * @return completes with either the object converted to its JSON representation or an exception to a waiting
     *         {@link CompletableFuture}
     */
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // Validated outside the try, so a null options argument throws directly.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);
            jsonObject.put("rows", getRows());
            jsonObject.put("columns", getColumns());
            
            // Get the JSON object for the parameters 
            JSONObject jsonFieldDefinitionCollection = getParameters().toJSON(options);
            jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);

            // Get the list of related things
            JSONArray relatedThings = JSONUtilities.createJSONArray();
            for(EntityReference item : getRelatedThings()) {
                relatedThings.put(item.getName());
            }
            jsonObject.put("things", relatedThings);

            // Get the list of related thing shapes
            JSONArray relatedThingShapes = JSONUtilities.createJSONArray();
            for(EntityReference item : getRelatedThingShapes()) {
            	relatedThingShapes.put(item.getName());
            }
            jsonObject.put("thingShapes", relatedThingShapes);

            // Get the list of related thing templates
            JSONArray relatedThingTemplates = JSONUtilities.createJSONArray();
            for(EntityReference item : getRelatedThingTemplates()) {
            	relatedThingTemplates.put(item.getName());
            }
            jsonObject.put("thingTemplates", relatedThingTemplates);

            //the mashup content
            jsonObject.put("mashupContent", getMashupContent());
            if (options.isExport())
                writeConfigurationChangesToJSON(jsonObject);
            
            // The preview key is left out when either the content or its encoding is null.
            byte[] previewContent = getPreviewContent();
            if (previewContent != null) {
            	String processedString = new Base64Encoder(previewContent).processString();
            	if (processedString != null) {
            		jsonObject.put("preview", processedString);
            	}
            }
            
            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Ensures that mashup content is exported as a pretty formatted json 
     * @param doc the document used to create the element
     * @return the mashupContent element holding the formatted json
     * @throws JSONException
     */
    protected Element addMashupContent(Document doc) throws JSONException {
    	// Always returns an element. Parse failures are swallowed below, and an empty object is
    	// written in their place.
    	Element eMashupContent = doc.createElement("mashupContent");
    	
    	JSONObject json = JSONUtilities.createJSON();
    	try {
    		json = JSONUtilities.readJSON(this.getMashupContent());
    	} catch (Exception ex) {
    		//mashup content is empty or could not be parsed
    		//the json is formed with no elements which will save as "{}"
    	}
    	CDATASection content = doc.createCDATASection(JSONUtilities.writeJSONFormatted(json));
    	eMashupContent.appendChild(content);
    	
    	return eMashupContent;
    }
    
    @Override
    @BrilabexExtensionApiMethod(since = {8, 4})
    @BrilabexServiceDefinition
            (
                    isLocalOnly = true,
                    name = "GetPreview",
                    description = "Get preview image",
                    category = "Metadata"
            )

    @BrilabexServiceResult
            (
                    name = "preview",
                    description = "Entity Preview",
                    baseType = "IMAGE"
            )

    public ImagePrimitive GetPreview() throws Exception {
        byte[] content = getPreviewContent();
        // An empty stored preview, which includes every entity without an ID, is replaced by the
        // default preview from MashupManager.
        if (content.length == 0) {
        	//return a default mashup preview image
        	content = MashupManager.getInstance().getPreviewContent();
        }
        
        return new ImagePrimitive( content );
    }
    
    @Override
    public byte[] getPreviewContent() throws Exception {
    	// Only a persisted entity has a stored preview. An imported preview is kept separately in
    	// _importedPreview.
    	if (this.hasID()) {
            return ((IMashupModelProvider) this.getEntityModelProvider())
            		.getPreview(getID());
    	}
    	else return new byte[0];
    }
    
    @Override
    public byte[] getImportedPreview() {
    	return _importedPreview;
    }

    @Override
    public void setImportedPreview(byte[] value) {
    	_importedPreview = value;
    }
    
    @Override
    public void clearImportedPreview() {
    	// Reset to an empty array rather than null, so length checks on the imported preview still
    	// hold.
    	_importedPreview = new byte[0];
    }
    
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // The base comparison runs first. The mashup-specific fields are added only when the other
        // object is also a Mashup.
        DifferenceCollection difference = super.getDifferences(other);

        if(other instanceof Mashup){
            Mashup otherMashup = (Mashup)other;

            difference.checkDifference(this.getRows(), otherMashup.getRows(), "rows", this);
            difference.checkDifference(this.getColumns(), otherMashup.getColumns(), "columns", this);
            difference.checkCollectionDifference(this.getParameters(), otherMashup.getParameters(), "parameterDefinitions", this);
            difference.checkCollectionDifference(this.getRelatedThings(), otherMashup.getRelatedThings(), "things", this);
            difference.checkCollectionDifference(this.getRelatedThingShapes(), otherMashup.getRelatedThingShapes(), "thingShapes", this);
            difference.checkCollectionDifference(this.getRelatedThingTemplates(), otherMashup.getRelatedThingTemplates(), "thingTemplates", this);
            try {
                // Content is compared as JSON, not as raw strings. A parse failure is logged and
                // skipped, so the other differences are still returned.
                difference.checkJSONObjectDifference(this.getMashupContent(), otherMashup.getMashupContent(), "mashupContent",
                        this.getName(), this.getClass().getSimpleName());
            }
            catch (Exception ex) {
                _logger.warn("Error parsing mashup content during difference operation: {}", ex.getMessage());
            }
            try {
            	// This side uses its stored preview, while the other side uses its imported
            	// preview, which is the field fromXML and fromJSON fill.
            	difference.checkImageDifference(this.getPreviewContent(), otherMashup.getImportedPreview(), "preview", this);
            } catch (Exception ex) {
            	_logger.warn("Error accessing preview for " + this.getName() + ": {}", ex.getMessage());
            }
        }

        return difference;
    }
    
    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        // Base dependencies are scanned first, then the mashup-specific references.
        EntityDependencyHelper.scanMashup(this, entityDependencyContext);
    }
}
