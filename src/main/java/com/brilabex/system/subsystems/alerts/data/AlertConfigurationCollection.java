/*
 * Maps each property name to an AlertDefinitionCollection holding that property's alert
 * definitions keyed by alert name, and offers lookup, add, update and delete of single definitions
 * through this two-level map. The map is written to and read from XML, where each property becomes
 * an AlertDefinitions child element carrying a name attribute. It is also written to and read from
 * JSON, where each property becomes a key holding an array. mergeAlertConfigurations folds another
 * collection in. getDifferences treats this collection as the earlier state and reports properties
 * added, removed or changed in another.
 */
package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
@SuppressWarnings("serial")
public final  class AlertConfigurationCollection extends HashMap<String,AlertDefinitionCollection> implements IDiffableObject {

    public AlertConfigurationCollection() {
    }

    // Each matched child element becomes one entry keyed by its name attribute, mirroring what
    // toXML writes; if two elements carry the same name, the later one replaces the earlier.
    public static AlertConfigurationCollection fromXML(Element element, SerializationOptions options) throws Exception {
        AlertConfigurationCollection alertConfigurationCollection = new AlertConfigurationCollection();
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.AlertDefinitions.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eAlertConfiguration = nlElements.get(i);
            String alertName = eAlertConfiguration.getAttribute("name");
            AlertDefinitionCollection alertConfiguration = AlertDefinitionCollection.fromXML(eAlertConfiguration, options);
            alertConfigurationCollection.put(alertName, alertConfiguration);
        }
        return alertConfigurationCollection;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public AlertDefinitionCollection getAlertDefinitionsForProperty(String propertyName) {
        return this.get(propertyName);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public AlertDefinition getAlertDefinition(String property, String alertName) {
        AlertDefinitionCollection alerts = this.getAlertDefinitionsForProperty(property);
        if (alerts != null) {
            AlertDefinition alert = alerts.get(alertName);
            if (alert != null) {
                return alert;
            }
        }

        return null;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public Boolean hasAlertDefinition(String property, String alertName) {
        return (this.getAlertDefinition(property, alertName) != null);
    }

    // The property's collection is created on first use. The key comes from
    // alertDefinition.getName(), so a definition whose name matches an existing one replaces it.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void addOrUpdateAlertDefinition(String property, AlertDefinition alertDefinition) {
        AlertDefinitionCollection alerts = this.getAlertDefinitionsForProperty(property);
        if (alerts == null) {
            alerts = new AlertDefinitionCollection();
            this.put(property, alerts);
        }
        alerts.put(alertDefinition.getName(), alertDefinition);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void deleteAlertDefinition(String property, String alertName) {
        AlertDefinitionCollection alerts = this.getAlertDefinitionsForProperty(property);
        if (alerts != null) {
            alerts.remove(alertName);
        }
    }

    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        Element element = doc.createElement(name);

        // Keys are sorted case-insensitively so the XML comes out in a stable order regardless of
        // HashMap iteration; for example, keys "beta" and "Alpha" are written as Alpha, then beta.
        ArrayList<String> keys = new ArrayList<String>(this.keySet());
        Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());
        for (String alertName : keys) {
            AlertDefinitionCollection alertConfiguration = this.get(alertName);
            Element eAlertConfiguration = alertConfiguration.toXML(doc,  RelationshipTypes.BrilabexRelationshipTypes.AlertDefinitions.name(), options);
            // This attribute is what fromXML reads back as the map key.
            eAlertConfiguration.setAttribute("name", alertName);
            element.appendChild(eAlertConfiguration);
        }
        return element;
    }

    public static AlertConfigurationCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        AlertConfigurationCollection alertConfigurationCollection = new AlertConfigurationCollection();
        // JSONObject.getNames returns null for an object with no keys, so an empty object yields
        // an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {
                // Keys whose value is not a JSON array are skipped without error.
                JSONArray jsonAlertConfiguration = jsonObject.optJSONArray(key);
                if (jsonAlertConfiguration != null) {
                    AlertDefinitionCollection alertConfiguration = AlertDefinitionCollection.fromJSON(jsonAlertConfiguration, options);
                    alertConfigurationCollection.put(key, alertConfiguration);
                }
                }
        }
        return alertConfigurationCollection;
    }

    public final JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject json = JSONUtilities.createJSON();        	
        // Unlike toXML, keys are written in HashMap iteration order; JSON object members are
        // unordered in any case.
        for (String alertName : this.keySet()) {
            AlertDefinitionCollection alertConfiguration = this.get(alertName);
            JSONArray jsonAlertConfiguration = alertConfiguration.toJSON(options);
            json.put(alertName, jsonAlertConfiguration);
			}
        return json;
    }

    // Under a property already present, incoming definitions overwrite same-named ones and the
    // others stay. A property not yet present gets a fresh AlertDefinitionCollection filled with
    // the same definition objects, so the incoming collection object itself is not shared.
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void mergeAlertConfigurations(AlertConfigurationCollection alerts)
    {
        for(String propName : alerts.keySet())
        {
            AlertDefinitionCollection alertConfiguration = alerts.get(propName);
            if(this.containsKey(propName))
            {
                AlertDefinitionCollection existingCollection = this.get(propName);
                existingCollection.putAll(alertConfiguration);
            }
            else
            {
                AlertDefinitionCollection clonedConfiguration = new AlertDefinitionCollection();
                for(String definitionName : alertConfiguration.keySet())
                {
                    clonedConfiguration.put(definitionName, alertConfiguration.get(definitionName));
                }

                this.put(propName, clonedConfiguration);
            }
        }
    }

    // this is compared as the old state and other as the new. A property found only here gives
    // REMOVE, one found only in other gives ADD, and one in both is compared definition by
    // definition through checkCollectionDifference. An argument of any other type, including null,
    // yields an empty DifferenceCollection.
    @Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		
		if (other instanceof AlertConfigurationCollection) {
			AlertConfigurationCollection otherCollection = (AlertConfigurationCollection) other;
			
			for( Map.Entry<String, AlertDefinitionCollection> entry :this.entrySet())
			{
				AlertDefinitionCollection thisDefinition = entry.getValue();
				if (otherCollection.containsKey(entry.getKey())) {
					AlertDefinitionCollection otherDefinition = otherCollection.get(entry.getKey());
					// A property mapped to null on one side and to a collection on the other is
					// reported as a single CHANGE of the whole collection. When both sides are
					// null, nothing is reported.
					if(thisDefinition != null){
						if(otherDefinition != null){
							difference.checkCollectionDifference(thisDefinition, otherDefinition,  entry.getKey(), entry.getKey(), this.getClass().getSimpleName());
						}
						else{
							difference.add(new Difference(Difference.DiffType.CHANGE, this.getClass().getSimpleName(), 
									new ChangeDifference(entry.getKey(), thisDefinition.getClass().getSimpleName(),  thisDefinition, otherDefinition)));
						}
					}
					else{
						if(otherDefinition != null){
							difference.add(new Difference(Difference.DiffType.CHANGE, this.getClass().getSimpleName(), 
									new ChangeDifference(entry.getKey(), otherDefinition.getClass().getSimpleName(),  thisDefinition, otherDefinition)));
						}
					}
					
				} else if (thisDefinition != null) {
						// The key exists only here with a non-null value, so it counts as removed
						// in other.
						difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), 
								new NamedDifferenceObject(entry.getKey(), thisDefinition.getClass().getSimpleName(), thisDefinition)));
				}
			}
			// This second pass only looks for properties present in other but not here, because
			// keys present on both sides were handled by the first loop.
			for( Map.Entry<String, AlertDefinitionCollection> otherEntry :otherCollection.entrySet())
			{
				AlertDefinitionCollection otherDefinition = otherEntry.getValue();
				// Entries of other whose value is null are not reported as additions.
				if (otherDefinition != null) {
					if (!this.containsKey(otherEntry.getKey())) {
						difference.add(new Difference(Difference.DiffType.ADD, this.getClass().getSimpleName(),
								new NamedDifferenceObject(otherEntry.getKey(), otherDefinition.getClass().getSimpleName(), otherDefinition)));
					}
				}
			}
		}
		
		return difference;
	}
}
