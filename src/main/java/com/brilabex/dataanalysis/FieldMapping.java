package com.brilabex.dataanalysis;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a configuration for a single field for a create or an update call to a data analysis gateway.
 *
 */
public class FieldMapping {

    /**
     * The data source for the field values
     */
    private FieldDataSource _fieldDataSource;

    /**
     * Collection of result mappings
     */
    private ResultMappingCollection _resultMappingCollection;

    /**
     * The transformation method used to calculate the value of the field
     */
    private String _transformation;

    /**
     * True if the value is the target value that train will use to help select the best model
     */
    private boolean _objectiveFlag;

    /**
     * Constructor.
     *
     * @param aFieldDataSource
     *            the field data source
     * @param aResultMappingCollection
     *            collection of result mappings
     * @param aTransformation
     *            the name of the transformation
     * @param aObjectiveFlag
     *            the target flag
     */
    public FieldMapping(FieldDataSource aFieldDataSource, ResultMappingCollection aResultMappingCollection, String aTransformation, boolean aObjectiveFlag) {
        this._fieldDataSource = aFieldDataSource;
        this._resultMappingCollection = aResultMappingCollection;
        this._transformation = aTransformation;
        this._objectiveFlag = aObjectiveFlag;
    }

    /**
     * Is this the target field value to use for training model selection?
     *
     * @return whether this is the target field value for model selection
     */
    public boolean isObjective() {
        return this._objectiveFlag;
    }

    /**
     * Gets the {@link FieldDataSource} that is associated with this field mapping
     *
     * @return the field data source
     */
    public FieldDataSource getFieldDataSource() {
        return this._fieldDataSource;
    }

    /**
     * Gets the name of the transformation associated with this field mapping
     *
     * @return the Tranformation name
     */
    public String getTransformation() {
        return this._transformation;
    }

    /**
     * Get the {@link ResultMappingCollection} .
     *
     * @return result mapping collection
     */
    public ResultMappingCollection getResultMappingCollection() {
        // The collection is created on first use, so serialization never sees null; the check sits
        // outside the lock, so two threads may each create one.
        if (this._resultMappingCollection == null) {
            synchronized (this) {
                this._resultMappingCollection = new ResultMappingCollection();
            }
        }
        return this._resultMappingCollection;
    }

    /**
     * Returns the the {@link FieldMapping} that is created from the provided {@link Element}
     *
     * @param aElement
     *            the FieldMapping as an XML {@link Element}
     * @return the corresponding FieldMapping
     * @throws Exception
     *             if the XML is malformed
     */
    public static FieldMapping fromXML(Element aElement) throws Exception {
        // ResultMappings
        ResultMappingCollection resultMapping = null;

        // The Field data source
        FieldDataSource dataSource = null;
        String type = aElement.getAttribute("type");
        // Types other than "service" or "property" leave the data source null, which makes toXML
        // and toJSON throw later.
        if (type != null && type.equals("service")) {
            dataSource = ServiceMapping.fromXML(aElement);
        } else if (type != null && type.equals("property")) {
            dataSource = PropertyMapping.fromXML(aElement);
        }

        // The first resultMapping descendant at any depth is taken, not only a direct child.
        Element rEle = (Element) aElement.getElementsByTagName("resultMapping").item(0);
        if (rEle != null) {
            resultMapping = ResultMappingCollection.fromXML(rEle);
        }

        // isObjective
        String xobjectiveFlag = aElement.getAttribute("isObjective");
        // Any value other than a case-insensitive "true", including a missing attribute (empty
        // string), gives false.
        boolean objectiveFlag = Boolean.valueOf(xobjectiveFlag);

        // Transformation
        String xtransformation = aElement.getAttribute("transformation");
        String transformation = null;
        // A missing attribute comes back as "" from the DOM, so the empty string is stored as
        // null.
        if (StringUtils.isNotEmpty(xtransformation)) {
            transformation = xtransformation;
        }

        return new FieldMapping(dataSource, resultMapping, transformation, objectiveFlag);
    }

    /**
     * Returns an XML representation of this {@link FieldMapping}
     * 
     * @param aDocument
     *            Document DOM
     * @param aName
     *            String name of Element in return
     * @return a representation of this {@link FieldMapping}
     * @throws Exception
     *             throws an Exception
     */
    public Element toXML(Document aDocument, String aName) throws Exception {
        // The data source builds the element, and the mapping's own attributes are layered on top
        // of it.
        Element element = this._fieldDataSource.toXML(aDocument, aName);
        element.setAttribute("type", this._fieldDataSource.getType());
        // Always written, even when empty, because the getter creates the collection.
        element.appendChild(getResultMappingCollection().toXML(aDocument, "resultMapping"));
        if (this._transformation != null) {
            element.setAttribute("transformation", this._transformation);
        }
        element.setAttribute("isObjective", String.valueOf(this._objectiveFlag));

        return element;
    }

    /**
     * Get a {@link FieldMapping} from a JSONObject
     *
     * @param aJSONObject
     *            a JSON-described FieldMapping
     * @return the corresponding FieldMapping
     * @throws Exception
     *             if the JSONObject is malformed
     */
    public static FieldMapping fromJSON(JSONObject aJSONObject) throws Exception {
        ResultMappingCollection resultMapping = null;

        // The Field data source
        FieldDataSource dataSource = null;
        // getString throws when "type" is absent, so JSON input must carry a type; XML input need
        // not.
        String type = aJSONObject.getString("type");
        if (type != null && type.equals("service")) {
            dataSource = ServiceMapping.fromJSON(aJSONObject);
        } else if (type != null && type.equals("property")) {
            dataSource = PropertyMapping.fromJSON(aJSONObject);
        }

        if (aJSONObject.has("resultMapping")) {
            resultMapping = ResultMappingCollection.fromJSON(aJSONObject.getJSONObject("resultMapping"));
        }

        // Transformation
        String transformation = null;
        if (aJSONObject.has("transformation")) {
            // An empty string is kept here, while the XML path turns it into null.
            transformation = aJSONObject.getString("transformation");
        }

        // isObjective
        boolean objectiveFlag = false;
        if (aJSONObject.has("isObjective")) {
            objectiveFlag = aJSONObject.getBoolean("isObjective");
        }

        return new FieldMapping(dataSource, resultMapping, transformation, objectiveFlag);
    }

    /**
     * Returns a JSON representation of this {@link FieldMapping}
     *
     * @return JSON representation of this {@link FieldMapping}
     * @throws Exception
     *             throws an exception
     */
    public JSONObject toJSON() throws Exception {
        // Mapping keys share one object with the data source's keys, so a data source writing
        // "type" or "resultMapping" is overwritten.
        JSONObject jsonObject = this._fieldDataSource.toJSON();
        jsonObject.put("type", this._fieldDataSource.getType());
        jsonObject.put("resultMapping", getResultMappingCollection().toJSON());
        if (this._transformation != null) {
            jsonObject.put("transformation", this._transformation);
        }
        jsonObject.put("isObjective", this._objectiveFlag);

        return jsonObject;
    }
}
