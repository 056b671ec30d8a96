/*
 * Describes one script function: its name and description, an ordered list of parameter field
 * definitions, and a result field definition that starts as a NOTHING-typed field named Result.
 * The same shape is read from and written to XML, as a ResultType child plus a
 * ParameterDefinitions wrapper of FieldDefinition elements. It is also read from and written to
 * JSON under resultType and parameterDefinitions keys. It can be turned into a one-row info table,
 * deep-copied, and compared with another definition to list differences. Parameter order matters
 * throughout: serialisation keeps list order and the diff pairs parameters by position.
 */
package com.brilabex.scriptfunctionlibraries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.Difference.DiffType;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class FunctionDefinition extends NamedObject implements Cloneable {
	private ArrayList<FieldDefinition> _parameters = new ArrayList<FieldDefinition>();
	private FieldDefinition _result = new FieldDefinition("Result", "Result",BaseTypes.NOTHING);
	
	public FunctionDefinition() {
		
	}

	public FunctionDefinition(String name, String description) {
		super(name, description);
	}
	
	/**
	 * Private, so outside code can only replace the whole list through setParameters. Inside the
	 * class this is the list that parsing appends to and clone fills.
	 */
	private ArrayList<FieldDefinition> getParameters() {
		return _parameters;
	}
	
	/**
	 * Stores the given list itself, so later changes the caller makes to that list show up in this
	 * definition.
	 */
	public void setParameters(ArrayList<FieldDefinition> value) {
		_parameters = value;
	}


	public FieldDefinition getResultType() {
		return _result;
	}

	public void setResultType(FieldDefinition value) throws Exception {
		_result = value;
	}
	
	@Override
	public FunctionDefinition clone() {
		// The copy starts with its own empty parameter list and default result. Each parameter and
		// the result are then cloned into it, so the copy holds FieldDefinition clones rather than
		// the original's objects.
		FunctionDefinition copy = new FunctionDefinition();
		copy.setName(this.getName());
		copy.setDescription(this.getDescription());
		for(FieldDefinition parameter: this.getParameters())
			copy.getParameters().add(parameter.clone());

		try {
			copy.setResultType(this.getResultType().clone());
		} catch (Exception e) {
		}

		
		return copy;
	}

	
	public ValueCollection toValueCollection() 
	{
		return super.toValueCollection();
	}
	
	/**
	 * The row comes from toValueCollection, which only carries the base named-object values, so
	 * parameters and result are not in the table. Returns null if the table cannot be created or
	 * the row cannot be added.
	 */
	public InfoTable toInfoTable()
	{
		//Outputs an info table with a single row describing this object.
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.FunctionDefinition);  
			it.addRow(this.toValueCollection());
			
			return it;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	public static FunctionDefinition fromXML(Element element, SerializationOptions options) throws Exception {
		FunctionDefinition functionDefinition = new FunctionDefinition();

		SerializationUtilities.readNameFromXML(element, functionDefinition);
		
		// A missing ResultType child leaves the default NOTHING result in place rather than
		// failing.
		Element eResultFieldDefinition = XMLUtilities.getChildElementByTagName(element,BrilabexRelationshipTypes.ResultType.name());
		if (eResultFieldDefinition != null) {
			FieldDefinition field = FieldDefinition.fromXML(eResultFieldDefinition, options);
			functionDefinition.setResultType(field);
		}

		Element eFieldDefinitionCollection = XMLUtilities.getChildElementByTagName(element,BrilabexRelationshipTypes.ParameterDefinitions.name());
		if (eFieldDefinitionCollection != null) {
			// Only FieldDefinition-named children of the wrapper are read, in document order, and
			// that order becomes the parameter order.
			ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(eFieldDefinitionCollection,BrilabexRelationshipTypes.FieldDefinition.name()); 
			for (int i = 0; i < nlElements.size(); i++) {
				Element eField = nlElements.get(i);
				FieldDefinition field = FieldDefinition.fromXML(eField, options);
				functionDefinition.getParameters().add(field);
			}
		}
		
		return functionDefinition;
	}

	/**
	 * The result element is written before the ParameterDefinitions wrapper. The wrapper is always
	 * emitted, even with no parameters, and fromXML reads an empty wrapper back as zero
	 * parameters.
	 */
	public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Element element = doc.createElement(name);

		SerializationUtilities.writeNameToXML(element, this);

		Element eResult = this.getResultType().toXML(doc, BrilabexRelationshipTypes.ResultType.name(), options);
		element.appendChild(eResult);
		
		Element eFieldDefinitions = doc.createElement(BrilabexRelationshipTypes.ParameterDefinitions.name());
		for (FieldDefinition item : this.getParameters()) {
			Element eFieldDefinition = item.toXML(doc, BrilabexRelationshipTypes.FieldDefinition.name(), options);
			eFieldDefinitions.appendChild(eFieldDefinition);
		}
		element.appendChild(eFieldDefinitions);

		return element;
	}


	public static FunctionDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		FunctionDefinition functionDefinition = new FunctionDefinition();

		SerializationUtilities.readNameFromJSON(jsonObject, functionDefinition);

		// optJSONObject and optJSONArray return null for absent keys, so either part may be left
		// out and the defaults are kept.
		JSONObject jsonResultDefinition = jsonObject.optJSONObject("resultType");
		if (jsonResultDefinition != null) {
			FieldDefinition type = FieldDefinition.fromJSON(jsonResultDefinition,options);
			functionDefinition.setResultType(type);
		}

		JSONArray jsonFieldDefinitions = jsonObject.optJSONArray("parameterDefinitions");
		if (jsonFieldDefinitions != null) {
			int nRows = jsonFieldDefinitions.length();
			int rowNo = 0;
			while (rowNo < nRows) {
				// getJSONObject throws if an array entry is not an object, which fails the whole
				// parse.
				JSONObject jsonFieldDefinition = jsonFieldDefinitions.getJSONObject(rowNo);
				FieldDefinition fieldDefinition = FieldDefinition.fromJSON(jsonFieldDefinition, options);
				functionDefinition.getParameters().add(fieldDefinition);

				++rowNo;
			}
		}

		return functionDefinition;
	}	
	
	public final JSONObject toJSON(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		
		// Writes the same resultType and parameterDefinitions keys that fromJSON reads, with
		// parameters in list order.
		JSONObject jsonResult = this.getResultType().toJSON(options);
		jsonObject.put("resultType",jsonResult);

		JSONArray jsonFieldDefinitionCollection = JSONUtilities.createJSONArray();
		for (FieldDefinition item : this.getParameters()) {
			JSONObject jsonFieldDefinition = item.toJSON(options);
			jsonFieldDefinitionCollection.put(jsonFieldDefinition);
		}
		jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);
		return jsonObject;
	}

	
	/**
	 * Compares by position: parameter i here is checked against parameter i of the other
	 * definition. With three parameters here and five there, indices 0 to 2 are compared and the
	 * other's 3 and 4 are reported as ADD. With four here and two there, 0 and 1 are compared and
	 * 2 and 3 are reported as REMOVE. A reordered parameter therefore shows up as changes at each
	 * position rather than as a move.
	 */
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);

		// When other is not a FunctionDefinition, only the base named-object differences are
		// returned.
		if(other instanceof FunctionDefinition) {
			FunctionDefinition otherFunction = (FunctionDefinition) other;

			difference.checkCollectionDifference(getResultType(), otherFunction.getResultType(), "resultType", this);

			for(int i=0; i<this.getParameters().size(); i++) {
				FieldDefinition field = this.getParameters().get(i);
				if(otherFunction.getParameters().size() > i) {
					difference.checkCollectionDifference(field, otherFunction.getParameters().get(i), "parameterDefinitions", this);
				} else {
					difference.add(new Difference(DiffType.REMOVE, field.getClass().getSimpleName(), field));
				}
			}
			
			if(this.getParameters().size() < otherFunction.getParameters().size()) {
				for(int i=this.getParameters().size(); i<otherFunction.getParameters().size(); i++) {
					FieldDefinition otherField = otherFunction.getParameters().get(i);
					difference.add(new Difference(DiffType.ADD, otherField.getClass().getSimpleName(), otherField));
				}
			}
		}
		
		return difference;
	}
}
