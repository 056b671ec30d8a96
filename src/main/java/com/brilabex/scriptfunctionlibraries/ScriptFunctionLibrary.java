/*
 * Models a script function library as a root entity that adds a class name and a collection of
 * function definitions to the shared root entity data; both are marked as model properties for
 * storage. It converts to a one-row info table, to a service-facing JSON metadata view, and to and
 * from full XML and JSON forms. The full forms wrap the base entity data handled by the root
 * entity helpers and, on export, include configuration changes. The XML and JSON methods report
 * failures through an already-completed CompletableFuture instead of throwing.
 */
package com.brilabex.scriptfunctionlibraries;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScriptFunctionLibrary extends ExtensibleRootEntity {

	/**
	 * Stored as JSON and starts as an empty collection, so getFunctionNames and serialisation see
	 * an empty set rather than null on a new library.
	 */
	@ModelProperty(key = "functionDefinitions", dbtype = BaseTypes.JSON)
	private FunctionDefinitionCollection _functionDefinitions = new FunctionDefinitionCollection();

	@ModelProperty(key = "className", dbtype = BaseTypes.STRING)
	private String _className = "";

	public ScriptFunctionLibrary() {

	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String value) {
		_className = value;
	}

	public FunctionDefinitionCollection getFunctionDefinitions() {
		return _functionDefinitions;
	}

	public void setFunctionDefinitions(FunctionDefinitionCollection value) {
		_functionDefinitions = value;
	}
	
	/**
	 * Produces one name per stored definition, in the order the collection's values() yields them.
	 */
	public ArrayList<String> getFunctionNames() {
		ArrayList<String> functions = new ArrayList<String>();
		for(FunctionDefinition function : _functionDefinitions.values()) {
			functions.add(function.getName());
		}
	
		return functions;
	}
	
	
    /**
     * Adds className on top of the root entity values; the function definitions are not part of
     * this row.
     */
    public ValueCollection toValueCollection() {
        ValueCollection values = super.toValueCollection();
        values.put("className", new StringPrimitive(this.getClassName()));
		return values;    
    }

    /**
     * Returns null rather than throwing if the ScriptFunctionLibrary info table cannot be built or
     * the row cannot be added.
     */
    public InfoTable toInfoTable() {
        try {
        	InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ScriptFunctionLibrary);  
        	
			it.addRow(this.toValueCollection());
			return it;
        } 
        catch (Exception ex) {
        	return null;
        }
    }
    
    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.ScriptFunctionLibrary;
    }
    
    @BrilabexServiceDefinition(name = "GetFunctionDefinitionsAsJSON", description = "Get the function metadata in JSON format", category = "ScriptFunctions")
    @BrilabexServiceResult(name = "result", description = "Instance metadata", baseType = "JSON")
    public JSONObject GetFunctionDefinitionsAsJSON() throws Exception {
        // Uses an options object with no options set, so each definition is written with default
        // settings.
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        return createJSONMetadata(options);
    }
    

    /**
     * Unlike toJSON, this builds a flat summary: name, description, type and isSystemObject, plus
     * a functionDefinitions object keyed by function name. That inner object is placed in the
     * result before it is filled, and org.json keeps the reference, so the later puts appear in
     * the returned JSON.
     */
    private final JSONObject createJSONMetadata(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        JSONObject jsonObject = JSONUtilities.createJSON();
        JSONObject jsonFunctions = JSONUtilities.createJSON();
        
        jsonObject.put("name", this.getName());
        jsonObject.put("description", this.getDescription());
        jsonObject.put("type", this.getEntityType().name());
        jsonObject.put("isSystemObject", this.isSystemObject());
        jsonObject.put("functionDefinitions", jsonFunctions);

        for (FunctionDefinition functionDefinition : this.getFunctionDefinitions().values()) {
            JSONObject jsonFunctionDefinition = functionDefinition.toJSON(options);
            jsonFunctions.put(functionDefinition.getName(), jsonFunctionDefinition);
        }

        return jsonObject;
    }    
    
    public static CompletableFuture<ScriptFunctionLibrary> fromXML(Element element, SerializationOptions options) {
    	try {
            ScriptFunctionLibrary entity = new ScriptFunctionLibrary();

            entity.readRootEntityFromXML(element, options);
            // getAttribute returns an empty string when className is absent, which matches the
            // field's default.
            entity.setClassName(element.getAttribute("className"));

            // Without a FunctionDefinitions child, the library keeps its empty collection.
            Element eFunctionDefinitions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.FunctionDefinitions.name());
            if (eFunctionDefinitions != null) {
                entity.setFunctionDefinitions(FunctionDefinitionCollection.fromXML(eFunctionDefinitions, options));
            }

            entity.readFileResourceCollectionsFromXML(element);

            return CompletableFuture.completedFuture(entity);
       
        } catch (Exception e) {
            // Any parse failure is returned as an already-failed future rather than thrown to the
            // caller.
            return SerializationUtilities.createExceptionalFuture(e);
       }
    }
    
    
    public static CompletableFuture<ScriptFunctionLibrary> fromJSON(JSONObject jsonObject, SerializationOptions options) {
       try {
            ScriptFunctionLibrary entity = new ScriptFunctionLibrary();
            entity.readRootEntityFromJSON(jsonObject, options);
            // Unlike fromXML, getString throws when className is missing, so such JSON yields a
            // failed future.
            entity.setClassName(jsonObject.getString("className"));

            JSONObject jsonFunctionDefinitions = jsonObject.optJSONObject("functionDefinitions");
            if (jsonFunctionDefinitions != null) {
                entity.setFunctionDefinitions(FunctionDefinitionCollection.fromJSON(jsonFunctionDefinitions, options));
            }

            return CompletableFuture.completedFuture(entity);
       } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
      }
    }
    
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // The argument checks sit outside the try block, so whatever they throw reaches the caller
        // directly instead of through the future.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);
            jsonObject.put("className", this.getClassName());
            jsonObject.put("functionDefinitions", getFunctionDefinitions().toJSON(options));

            // Configuration changes are written only for exports, so ordinary serialisation leaves
            // them out.
            if( options.isExport() ) {
                writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);

        } catch( Exception e ) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }
    
    @Override    
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);
            
            element.setAttribute("className", this.getClassName());
            // The collection writes its members under a FunctionDefinitions element, the tag
            // fromXML looks for.
            element.appendChild(getFunctionDefinitions().toXML(doc, BrilabexRelationshipTypes.FunctionDefinitions.name(), options));

            if( options.isExport() ) {
                writeConfigurationChangesToXML(element);
            }
            
            return CompletableFuture.completedFuture(element);
    
        } catch( Exception e ) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }	
	
	
	/**
	 * Compares the class name as a string and the function set through the collection's own
	 * difference check. When other is not a library, only the base differences are returned.
	 */
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		if(other instanceof ScriptFunctionLibrary) {
			ScriptFunctionLibrary otherLibrary = (ScriptFunctionLibrary) other;

			difference.checkStringDifference(this.getClassName(), otherLibrary.getClassName(), "className", this);

			difference.checkCollectionDifference(this.getFunctionDefinitions(), otherLibrary.getFunctionDefinitions(), "functionDefinitions", this);
		}
		return difference;
	}

}
