package com.brilabex.system.subsystems.alerts.data;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.Difference.DiffType;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Alert definitions keyed by alert name. Both deserializers insert under getName(), so the key and
 * the name match for entries built here.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class AlertDefinitionCollection extends HashMap<String, AlertDefinition> implements IDiffableObject{

    /**
     * Attempts to retrieve the alert definition from the collection by name.  If the alert doesn't find 
     * the alert an null will be returned.
     * 
     * @param alertName the name of the alert to retrieve.
     * @return the AlertDefinition with the specified name.
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public AlertDefinition getAlertDefinition(String alertName){
        // Returns null both when the name is absent and when it maps to null.
        return this.get(alertName);
    }
    
    // If two elements share a name, the later one replaces the earlier in the map.
    public static AlertDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception {
        
        AlertDefinitionCollection collection = new AlertDefinitionCollection();

        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName( element, BrilabexRelationshipTypes.AlertDefinition.name() );
        for( int i = 0; i < nlElements.size() ; i++ ) {
            
            Element eThing = nlElements.get(i);
            
            AlertDefinition connection = AlertDefinition.fromXML( eThing, options );
            collection.put( connection.getName(), connection );
        }

        return collection;
    }

    /**
     * Converts the alert definitions to an XML Element.
     */
    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {

        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        Element eAlertDefinitions = doc.createElement(name);

        // HashMap iteration order is unspecified. Sorting keys case-insensitively gives the same
        // element order on every write of the same content.
        List<String> keys = new ArrayList<String>(this.keySet());
        Collections.sort(keys, StringUtilities.getIgnoreCaseComparator());

        for(String key : keys) {
            AlertDefinition item = this.get(key);
            Element eAlertDefinition = item.toXML(doc, BrilabexRelationshipTypes.AlertDefinition.name(), options);
            eAlertDefinitions.appendChild(eAlertDefinition);
        }

        return eAlertDefinitions;
    }

    // The object must be a JSONArray, otherwise the cast throws ClassCastException. If two rows
    // share a name, the later row wins.
    public static AlertDefinitionCollection fromJSON(Object object, SerializationOptions options) throws Exception {

        JSONArray jsonRows = (JSONArray)object;

        AlertDefinitionCollection collection = new AlertDefinitionCollection();
        int nRows = jsonRows.length();

        for(int rowNo = 0; rowNo < nRows; rowNo++){

            JSONObject jsonRow = jsonRows.getJSONObject(rowNo);
            AlertDefinition connection = AlertDefinition.fromJSON(jsonRow, options);

            collection.put(connection.getName(), connection);
        }

        return collection;
    }

    /**
     * Converts the alert definitions to a JSON Array.
     */
    public final JSONArray toJSON(SerializationOptions options) throws Exception{

        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONArray jsonArray = JSONUtilities.createJSONArray();

        // Array order follows HashMap iteration and is unspecified, unlike toXML, which sorts.
        Collection<AlertDefinition> connections = this.values();
        for (AlertDefinition connection : connections) {
            jsonArray.put(connection.toJSON(options));
        }

        return jsonArray;
    }
    
    // Throws if the AlertDefinition data shape cannot be created, whereas
    // AlertDefinition.toInfoTable falls back to a plain table.
    public InfoTable toInfoTable() throws Exception{
        InfoTable output = InfoTableInstanceFactory.createInfoTableFromDataShape("AlertDefinition");  
        
        for(AlertDefinition alertDefinition : this.values()){
            output.addRow(alertDefinition.toValueCollection());
        }
        
        return output;
    }
    
    // Compares by key. A key only in this collection is REMOVE, and a key only in the other is
    // ADD. When exactly one side is null, the result is CHANGE. When both are non-null, nested
    // field differences come from checkCollectionDifference. A non-collection argument yields an
    // empty result.
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other){    
        DifferenceCollection difference = new DifferenceCollection();       
        
        if(other instanceof AlertDefinitionCollection){
            
            AlertDefinitionCollection otherCollection = (AlertDefinitionCollection)other;
            
            //for each entry in this collection if there is not a corresponding item in the other item
            //then it was removed
            for(Entry<String, AlertDefinition> entry : this.entrySet()){
                
                AlertDefinition thisAlert = entry.getValue();
                
                //The value may exist but be an empty entry, that is why it checks two things here.
                if(otherCollection.containsKey(entry.getKey())){
                    AlertDefinition otherAlert = otherCollection.get(entry.getKey());
                    if(thisAlert != null ){
                        //We need to lookup from the other collection
                        if(otherAlert != null){
                            difference.checkCollectionDifference(thisAlert, otherAlert, thisAlert.getName(), entry.getKey(), this.getClass().getSimpleName());
                        }
                        else{
                            //A null has replaced this alert
                            difference.add(new Difference(DiffType.CHANGE,
                                                            this.getClass().getSimpleName(),
                                                            new ChangeDifference(entry.getKey(),
                                                                                 thisAlert.getClass().getSimpleName(),
                                                                                 thisAlert,
                                                                                 otherAlert)));
                        }

                    }
                    else{
                        //If one of the elements is non-null then we need to add those if one doesn't exist
                        if(otherAlert != null){
                            difference.add(new Difference(DiffType.CHANGE,
                                                           this.getClass().getSimpleName(),
                                                           new ChangeDifference(entry.getKey(),
                                                                                otherAlert.getClass().getSimpleName(),
                                                                                thisAlert,
                                                                                otherAlert)));
                        }
                    }
                }
                else{
                    //Entries with a null value are not reported as removed.
                    if(thisAlert != null){                   
                        difference.add(new Difference(DiffType.REMOVE,
                                                      this.getClass().getSimpleName(),
                                                      new NamedDifferenceObject(entry.getKey(), 
                                                                               entry.getValue().getClass().getSimpleName(),
                                                                               entry.getValue())));
                    }
                }
                    
            }
            
            //Now that we have detected all the modifications the the "other" collection may have new items.  We need to identify those.
            for(Entry<String, AlertDefinition> otherEntry : otherCollection.entrySet()){
                AlertDefinition otherAlert = otherEntry.getValue();
                //If this is a null value then we should skip it because it means its contents are null.
                if(otherAlert != null){
                    // Keys present in both collections were already handled by the first loop,
                    // including null-on-this-side entries, so only keys missing here count as
                    // added.
                    if(!this.containsKey(otherEntry.getKey())){
                        difference.add(new Difference(DiffType.ADD,
                                                        this.getClass().getSimpleName(),
                                                        new NamedDifferenceObject(otherEntry.getKey(),
                                                                                 otherAlert.getClass().getSimpleName(),
                                                                                 otherAlert)));
                    }
                }
            }
        }//don't do anything if it isn't part of this collection.
        
        
        return difference;
        
    }
}
