/*
 * Holds the parameters for reading from a value stream: a time span, a query filter, the sort
 * direction, and either one property (a base type and a name) or a collection of property
 * definitions. The maximum item count and source are kept in the inherited QueryCriteria state and
 * set through its setters. The single-property constructor stores every field, and the collection
 * constructor delegates to it with nulls before attaching the collection. clone copies the field
 * references onto a new object, so a clone shares its Timespan, Query and collection objects with
 * the original.
 */
package com.brilabex.persistence.provider;

import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.structs.Timespan;

/*
 * Represents the criteria that must be met to retrieve data from a value stream.  
 *
 */
public class ValueStreamQueryCriteria extends QueryCriteria
{
    private Timespan timespan;
    private BaseTypes baseType;
    private String propertyName;
	private PropertyDefinitionCollection propertyDefinitionCollection;
    private Query query;
    private boolean oldestFirst;
    
    /**
     * Lets clone create an empty instance and assign the private fields directly, without going
     * through the public constructors.
     */
    @SuppressWarnings("unused")
	private ValueStreamQueryCriteria(){};
    
    public ValueStreamQueryCriteria(Timespan timespan, BaseTypes baseType, String source, String propertyName, Query query, int maxItems, boolean oldestFirst){
    	this.timespan = timespan;
    	this.baseType = baseType;
    	this.propertyName = propertyName;
    	this.query = query;
    	this.oldestFirst = oldestFirst;
        // Max items and source are stored in the parent class, so they are set through its setters
        // rather than as fields here.
        this.setMaxItems(maxItems);
        this.setSource(source);
    }
    
    
    public ValueStreamQueryCriteria(Timespan timespan, PropertyDefinitionCollection propertyDefinitionCollection, String source, Query query, int maxItems, boolean oldestFirst){
        // Passes null for the base type and property name, so an object built this way names its
        // properties only through propertyDefinitionCollection. The collection is assigned after
        // this call because the delegated constructor has no parameter for it.
        this(timespan, null, source, null, query, maxItems, oldestFirst);
        this.propertyDefinitionCollection = propertyDefinitionCollection;
    }
    
    public Query getQuery(){
    	return query;
    }
    
    public void setQuery(Query query){
    	this.query = query;
    }
    
    public boolean isOldestFirst(){
    	return oldestFirst;
    }
    
    public void setOldestFirst(boolean oldestFirst){
    	this.oldestFirst = oldestFirst;
    }
    
    public BaseTypes getBaseType()
    {
        return baseType;
    }
    
    public void setBaseType(BaseTypes baseType)
    {
        this.baseType = baseType;
    }

    public String getPropertyName()
    {
        return propertyName;
    }
    
    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public Timespan getTimespan()
    {
        return timespan;
    }

    public void setTimespan(Timespan timespan)
    {
        this.timespan = timespan;
    }
    
    public PropertyDefinitionCollection getPropertyDefinitionCollection() {
    	return this.propertyDefinitionCollection;
    }
    
    public void setPropertyDefinitionCollection(PropertyDefinitionCollection _propertyDefinitionCollection) {
    	this.propertyDefinitionCollection = _propertyDefinitionCollection;
    }
    
    @Override
    public Object clone(){
    	// Each field is copied as a reference, not duplicated. Changing the shared Query or
    	// Timespan object through the clone also changes the original, but replacing one through a
    	// setter affects only that instance.
    	ValueStreamQueryCriteria valueStreamQueryCriteria = new ValueStreamQueryCriteria();
    	valueStreamQueryCriteria.timespan = this.timespan;
    	valueStreamQueryCriteria.baseType = this.baseType;
    	valueStreamQueryCriteria.propertyName = this.propertyName;
    	valueStreamQueryCriteria.propertyDefinitionCollection = this.propertyDefinitionCollection;
    	valueStreamQueryCriteria.query = this.query;
    	valueStreamQueryCriteria.oldestFirst = this.oldestFirst;
    	// Max items and source live in the parent class, so they are copied through its accessors.
    	valueStreamQueryCriteria.setMaxItems(this.getMaxItems());
    	valueStreamQueryCriteria.setSource(this.getSource());
    	return valueStreamQueryCriteria;
    }
}
