/*
 * Converts a name-keyed collection of service implementations to and from XML and JSON, and
 * extends difference checking to the items. Readers build a new collection and store each parsed
 * item under the name it reports. Writers walk the base class's ordered list and hand each item
 * its own serialization. In XML each item is a child element tagged with the ServiceImplementation
 * relationship type name inside a wrapper named by the caller; in JSON each item is a property
 * keyed by its name.
 */
package com.brilabex.implementation.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ServiceImplementationCollection extends NamedObjectCollection<ServiceImplementation> {
    // Static FromXML method
    public static ServiceImplementationCollection fromXML(Element element, SerializationOptions options) throws Exception {
        ServiceImplementationCollection collection = new ServiceImplementationCollection();

        // Try to get separate elements
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation.name());

        // Only direct children carrying the ServiceImplementation tag are read; other children are
        // skipped, and an element with none gives an empty collection.
        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            ServiceImplementation thing = ServiceImplementation.fromXML(eType, options);
            // The key is the name parsed from the element, so the position of the item in the XML
            // does not decide the key.
            collection.put(thing.getName(), thing);
        }

        return collection;
    }

    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        Element eServiceImplementations = doc.createElement(name);

        for (ServiceImplementation item : this.getOrderedList()) {
            // Uses the same fixed tag that fromXML looks for, so the wrapper produced here can be
            // read back by fromXML.
            Element eServiceImplementation = item.toXML(doc,
                    RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation.name(), options);
            eServiceImplementations.appendChild(eServiceImplementation);
        }

        return eServiceImplementations;
    }

    // Static FromJSON method
    public static ServiceImplementationCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ServiceImplementationCollection collection = new ServiceImplementationCollection();

        String[] keyNames = JSONObject.getNames(jsonObject);

        // org.json returns null names for an empty object, so an empty object gives an empty
        // collection instead of failing.
        if (keyNames != null) {
            for (String key : keyNames) {
                // Each property value must itself be a JSON object; the property key is not used,
                // and the stored name comes from the parsed item.
                ServiceImplementation serviceImplementation = ServiceImplementation.fromJSON(jsonObject.getJSONObject(key), options);
                collection.put(serviceImplementation.getName(), serviceImplementation);
            }
        }
        return collection;
    }

    // ToJSON
    public final JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject jsonObject = JSONUtilities.createJSON();

        for (ServiceImplementation serviceImplementation : this.getOrderedList()) {
            jsonObject.put(serviceImplementation.getName(), serviceImplementation.toJSON(options));
        }

        return jsonObject;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        // Item-level differences are added only when both sides are this collection type;
        // otherwise only the base comparison is returned.
        if (other instanceof ServiceImplementationCollection) {
            difference.addAll(getCollectionDifferences((ServiceImplementationCollection) other));
        }
        return difference;
    }
}
