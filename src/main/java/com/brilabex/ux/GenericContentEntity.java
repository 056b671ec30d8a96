/*
 * Abstract entity that carries a JSON content object, stored under the "content" key as a JSON
 * type. Its difference check adds a comparison of that content to whatever the superclass already
 * reports.
 */
package com.brilabex.ux;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.logging.LogUtilities;
import com.brilabex.types.BaseTypes;

import org.json.JSONObject;
import org.slf4j.Logger;

public abstract class GenericContentEntity extends ServiceProviderEntity {

    @ModelProperty(key = "content", dbtype = BaseTypes.JSON)
    private JSONObject _content = JSONUtilities.createJSON();
    
    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GenericContentEntity.class);

    /**
     * Gets a reference to the entity content.
     * 
     * @return JSONObject entity content
     */
    public JSONObject getJSONContent() {
        // Returns the stored reference, so edits made by the caller change this entity's content
        // directly.
        return this._content;
    }

    /**
     * Sets a reference to the entity content.
     * 
     * @param _content the entity content
     */
    public void setJSONContent(JSONObject _content) {
        this._content = _content;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        // For any other kind of object, only the superclass differences are returned.
        if (other instanceof GenericContentEntity) {
            GenericContentEntity otherContentEntity = (GenericContentEntity) other;

            try {
                difference.checkJSONObjectDifference(getJSONContent(), otherContentEntity.getJSONContent(), "content", getName(),
                        getClass().getSimpleName());
            } catch (Exception e) {
                // A failure while comparing content is only logged as a warning, and the
                // differences gathered so far are still returned.
                _logger.warn("Error parsing " + getEntityType().toString() + " content during difference operation: {}",
                        e.getMessage());
            }
        }
        return difference;
    }
}
