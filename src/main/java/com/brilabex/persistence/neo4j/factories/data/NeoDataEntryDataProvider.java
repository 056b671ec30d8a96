/*
 * Stores a data entry's field values on its node as one serialized byte array under values, next
 * to the generic entry properties. It reads them back with the field list given through a
 * constructor or setFields, which both directions pass to the serializer. loadValues returns the
 * stored values plus timestamp, source, location and tags columns taken from node properties.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.datastorage.DataEntry;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.common.ExecutionContext;
import com.brilabex.persistence.common.PersistableEntity;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.util.ValueCollectionSerializer;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.neo4j.graphdb.Node;

/**
 *
 * Properties:
 *  values 		: the values that this entry holds
 * 	timestamp 	: the timestamp of the entry
 *
 *
 */
public class NeoDataEntryDataProvider<T extends PersistableEntity<String>> extends GenericNeoEntryDataProvider<T> implements IValueFactory
{
    /**
     * Used by every serialize and deserialize call. The constructor that takes only dataSourceName
     * leaves it null until setFields is called.
     */
    private ArrayList<FieldDefinition> _fields;

    public NeoDataEntryDataProvider(String dataSourceName) throws DataAccessException
    {
        super(dataSourceName);
    }

    public NeoDataEntryDataProvider(ArrayList<FieldDefinition> fields)
    {
        super();
        _fields = fields;
    }

    public NeoDataEntryDataProvider(String dataSourceName, ArrayList<FieldDefinition> fields) throws DataAccessException
    {
        super(dataSourceName);
        _fields = fields;
    }

    public void setFields(ArrayList<FieldDefinition> fields)
    {
        this._fields = fields;
    }

    public void initializeDataProvider(ExecutionContext context) throws Exception {
    	//do nothing
    }

    public void reindex(ExecutionContext context) throws Exception {
    	//do nothing
    }


    public boolean idExists(String id, ExecutionContext context) throws Exception {

        return false;
    }

    /**
     * The whole collection is stored in one property, so each write replaces all values at once,
     * laid out according to _fields.
     */
    public void writeDataEntryToNeo(Node node, DataEntry entity) throws Exception{

        this.writeGenericEntryToNeo(node, entity);
        node.setProperty("values", ValueCollectionSerializer.toByteArray(entity.getValues(), _fields));
    }

    /**
     * getProperty without a default throws when the node has no values property, so this reads
     * only nodes that already hold serialized values.
     */
    protected void readDataEntryFromNeo(Node node, DataEntry entity) throws Exception{

        this.readGenericEntryFromNeo(node, entity);

        //get values byte array
        byte[] valueBytes = (byte[])node.getProperty("values");
        ValueCollection values = ValueCollectionSerializer.fromByteArray(valueBytes, _fields);
        entity.setValues(values);
    }

    /**
     * Missing properties get defaults: a timestamp of 0L becomes the epoch instant, and source
     * becomes an empty string. These keys are put after deserialization, so they replace any
     * stored field of the same name. The values property must exist, as in readDataEntryFromNeo.
     */
    public ValueCollection loadValues(String id) throws Exception    {

        Node node = NodeUtilities.getNodeFromID(id);
        byte[] valueBytes = (byte[])node.getProperty("values");

        ValueCollection values = ValueCollectionSerializer.fromByteArray(valueBytes, _fields);

        values.put("timestamp", new DatetimePrimitive(new DateTime((Long)node.getProperty("timestamp", 0L))));
        values.put("source", new StringPrimitive((String)node.getProperty("source", "")));
        values.put("location", new LocationPrimitive(Location.fromString((String)node.getProperty("location", null))));

        values.put("tags", new TagCollectionPrimitive(this.loadTagsFromNeo(node)));

        return values;
    }

    public String updateEntry(T entity, ExecutionContext context) throws Exception {
        return null;
    }

    public void purgeEntries(ExecutionContext context) throws Exception {
    }

    /**
     * Takes the name from the entity name carried by the execution context.
     */
    protected String getName(ExecutionContext context){
        return context.getEntityName();
    }

    public List<T> getEntries(ExecutionContext executionContext, int maxItems) throws Exception {
        return null;
    }

    public void dispose(ExecutionContext context) throws Exception
    {
    }
}
