/*
 * Holds function definitions keyed by their own names and converts them as a group. It produces an
 * info table with one row per definition, reads and writes XML as a list of FunctionDefinition
 * elements, and reads and writes JSON as an object whose keys are function names. Writing uses the
 * collection's ordered list, while the info table and clone walk values(). Differences against
 * another collection are the base differences plus the per-member collection differences.
 */
package com.brilabex.scriptfunctionlibraries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FunctionDefinitionCollection extends NamedObjectCollection<FunctionDefinition> {

	public FunctionDefinitionCollection() {
		
	}
	
	public InfoTable toInfoTable()
	{
		try
		{
			// Returns null instead of a partial table if creating the table or adding any row
			// fails.
			InfoTable dt = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.FunctionDefinition);
			for(FunctionDefinition functionDefinition : this.values())
			{
				dt.addRow(functionDefinition.toValueCollection());
			}
			return dt;
		}
		catch(Exception eBadType)
		{
			return null;
		}
	}
	
	public FunctionDefinition getFunctionDefinition(String name)
	{
		return get(name);
	}

	public void addFunctionDefinition(FunctionDefinition field)  {
		put(field.getName(), field);
	}
	
	public FunctionDefinitionCollection clone()
	{
		// Each member is cloned and keyed by the clone's name, which clone copies from the source,
		// so the keys match the original collection's.
		FunctionDefinitionCollection newFields = new FunctionDefinitionCollection();
		newFields.setName(this.getName());
		newFields.setDescription(this.getDescription());
		
		for(FunctionDefinition functionDefinition : this.values())
		{
			FunctionDefinition newDefinition = functionDefinition.clone();
			newFields.put(newDefinition.getName(), newDefinition);
		}
		
		return newFields;
	}

	public static FunctionDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception {
		FunctionDefinitionCollection collection = new FunctionDefinitionCollection();
		// Only children named FunctionDefinition are read, and each is keyed by the name parsed
		// from its own XML.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,BrilabexRelationshipTypes.FunctionDefinition.name()); 

		for (int i = 0; i < nlElements.size(); i++) {
			Element eThingField = nlElements.get(i);
			FunctionDefinition thingField = FunctionDefinition.fromXML(eThingField, options);

			collection.put(thingField.getName(), thingField);
		}

		return collection;
	}

	public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Element eFunctionDefinitions = doc.createElement(name);

		for (FunctionDefinition item : this.getOrderedList()) {
			Element eFunctionDefinition = item.toXML(doc, BrilabexRelationshipTypes.FunctionDefinition.name(), options);
			eFunctionDefinitions.appendChild(eFunctionDefinition);
		}
		return eFunctionDefinitions;
	}

	public static FunctionDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		FunctionDefinitionCollection collection = new FunctionDefinitionCollection();

		// JSONObject.getNames returns null for an object with no keys, which yields an empty
		// collection. Each entry's key only locates the value; the collection key comes from the
		// name read inside that value, so an outer key that differs from the inner name is not
		// kept.
		String[] keyNames = JSONObject.getNames(jsonObject);
		if (keyNames != null) {
			for (String key : keyNames) {
				FunctionDefinition functionDefinition = FunctionDefinition.fromJSON(jsonObject.getJSONObject(key), options);

				collection.put(functionDefinition.getName(), functionDefinition);
			}
		}

		return collection;
	}


	public final JSONObject toJSON(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonObject = JSONUtilities.createJSON();

		for (FunctionDefinition definition : this.getOrderedList()) {
			// Each definition is written under its own name, the key that fromJSON uses to find
			// the value before re-keying it by the inner name.
			jsonObject.put(definition.getName(), definition.toJSON(options));
		}

		return jsonObject;
	}
	
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		if(other instanceof FunctionDefinitionCollection) {
			difference.addAll(getCollectionDifferences((FunctionDefinitionCollection) other));
		}		
		return difference;
	}	
}
