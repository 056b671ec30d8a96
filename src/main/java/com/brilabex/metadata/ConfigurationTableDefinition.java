/*
 * Describes a configuration table: its name, description, category, multi-row and hidden flags,
 * ordinal and source, plus a data shape. The data shape is either held directly or named and
 * looked up lazily through a static retriever shared by every instance. getDataShape is the one
 * path to the shape, and both asInfoTable and getDifferences go through it. A definition that
 * carries only a shape name therefore relies on the retriever being registered before those calls.
 * asInfoTable flattens the definition into a one-row table with a nested table of fields, and
 * getDifferences compares two definitions attribute by attribute.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public final class ConfigurationTableDefinition implements INamedObject, IDiffableObject
{
    /**
     * Where a definition came from.
     */
    public enum ConfigurationTableSource
    {
        ANNOTATION,
        IMPORT,
        REST
    }
    
    /**
     * Resolves data shapes named by definitions that carry no data shape of their own. The data
     * shape manager registers itself here.
     */
    private static volatile DataShapeDefinitionRetriever _dataShapeDefinitionRetriever = null;
    
    /**
     * Affects all instances at once. The field is volatile, so the new retriever is visible to
     * other threads, and passing null turns lookups off.
     */
    public static void setDataShapeDefinitionRetriever(DataShapeDefinitionRetriever retriever)
    {
        _dataShapeDefinitionRetriever = retriever;
    }

    //Data
    private String _name;
    private String _description;
    private String _category;
    private boolean _isMultiRow;
    private int _ordinal;
    /**
     * Used for lookup only when no data shape is held. It is also what asInfoTable writes and what
     * getDifferences compares as "dataShape".
     */
    private String _dataShapeName;
    private boolean _isHidden;
    /**
     * Stays null for definitions built with the six-argument constructor.
     */
    private ConfigurationTableSource _source;

    //DataShape
    private DataShapeDefinition _dataShape;
    
    //Constructors
    public ConfigurationTableDefinition()
    {
        super();
    }

    /**
     * Leaves the shape name and source null and isHidden false, so getDataShape can only return
     * the shape passed here.
     */
    public ConfigurationTableDefinition(String name, String description, String category, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal)
    {
    	_name = name;
    	_description = description;
    	_category = category;
    	_dataShape = dataShape;
    	_isMultiRow = isMultiRow;
    	_ordinal = ordinal;
    }
    
    /**
     * The data shape is kept by reference, as above; the name refers to the data shape entity it
     * was taken from.
     */
    public ConfigurationTableDefinition(String name, String description, String category, String dataShapeName, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal, ConfigurationTableSource source, boolean isHidden)
    {
    	// Chaining first sets the six shared fields, and the three extra values are then added on
    	// top.
    	this(name, description, category, dataShape, isMultiRow, ordinal);
    	_dataShapeName = dataShapeName;
    	_source = source;
    	_isHidden = isHidden;
    }
    
    public String getName()
    {
    	return _name;
    }
    
    public void setName(String value)
    {
    	_name = value;
    }        
    
    public String getDescription()
    {
    	return _description;
    }
    
    public void setDescription(String value)
    {
    	_description = value;
    }        
    
    public String getCategory()
    {
    	return _category;
    }
    
    public void setCategory(String value)
    {
    	_category = value;
    }        
    
    /**
     * Without a data shape of its own, the shape named by getDataShapeName is looked up through the
     * registered retriever (null when there is none or it does not know the name).
     */
    public DataShapeDefinition getDataShape()
    {
    	// All three conditions must hold, and a held shape always wins even if the name points
    	// elsewhere. The answer is not cached, so each call asks the retriever again. Example:
    	// with no shape held, a name of "Readings" and a registered retriever, the retriever's
    	// result is returned; with no retriever, the result is null.
    	if (_dataShape == null && StringUtilities.isNonEmpty(_dataShapeName) && _dataShapeDefinitionRetriever != null)
    	{
    		return _dataShapeDefinitionRetriever.getDataShapeDefinition(_dataShapeName);
    	}
    	return _dataShape;
    }
    
    public String getDataShapeName()
    {
    	return _dataShapeName;
    }
    
    public void setDataShapeName(String value)
    {
    	_dataShapeName = value;
    }
    
    public boolean isHidden()
    {
    	return _isHidden;
    }
    
    public void setHidden(boolean value)
    {
    	_isHidden = value;
    }
    
    /**
     * Null for a definition built without a source.
     */
    public ConfigurationTableSource getConfigurationTableSource()
    {
    	return _source;
    }
    
    public void setConfigurationTableSource(ConfigurationTableSource value)
    {
    	_source = value;
    }
    
    public void setDataShape(DataShapeDefinition value)
    {
    	_dataShape = value;
    }  
    
    public boolean isMultiRow()
    {
    	return _isMultiRow;
    }
    
    public void setMultiRow(boolean value)
    {
    	_isMultiRow = value;
    }
    
    public int getOrdinal()
    {
    	return _ordinal;
    }
    
    public void setOrdinal(int value)
    {
    	_ordinal = value;
    }
    
    /**
     * One row: name, description, category, dataShape (the name), isMultiRow, ordinal, isHidden,
     * source, and fieldDefinitions, one row per field of the data shape in ordinal order.
     */
    public InfoTable asInfoTable() throws Exception
    {
    	InfoTable fields = new InfoTable();
    	fields.addField(new FieldDefinition("name", BaseTypes.STRING));
    	fields.addField(new FieldDefinition("description", BaseTypes.STRING));
    	fields.addField(new FieldDefinition("baseType", BaseTypes.STRING));
    	fields.addField(new FieldDefinition("dataShape", BaseTypes.STRING));
    	fields.addField(new FieldDefinition("ordinal", BaseTypes.NUMBER));
    	DataShapeDefinition dataShape = getDataShape();
    	// With no resolvable shape, fieldDefinitions is a table that has its columns but no rows.
    	if (dataShape != null)
    	{
    		// Rows follow field ordinal, not insertion order.
    		for (FieldDefinition field : dataShape.getFields().getOrderedFieldsByOrdinal())
    		{
    			fields.addRow(field.toValueCollection());
    		}
    	}
    	
    	InfoTable it = new InfoTable();
    	it.addField(new FieldDefinition("name", BaseTypes.STRING));
    	it.addField(new FieldDefinition("description", BaseTypes.STRING));
    	it.addField(new FieldDefinition("category", BaseTypes.STRING));
    	it.addField(new FieldDefinition("dataShape", BaseTypes.STRING));
    	it.addField(new FieldDefinition("isMultiRow", BaseTypes.BOOLEAN));
    	it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
    	it.addField(new FieldDefinition("isHidden", BaseTypes.BOOLEAN));
    	it.addField(new FieldDefinition("source", BaseTypes.STRING));
    	it.addField(new FieldDefinition("fieldDefinitions", BaseTypes.INFOTABLE));
    	
    	ValueCollection values = new ValueCollection();
    	values.SetStringValue("name", _name);
    	values.SetStringValue("description", _description);
    	values.SetStringValue("category", _category);
    	// Writes the stored name, not the resolved shape. A definition built from a shape object
    	// alone therefore shows null here.
    	values.SetStringValue("dataShape", _dataShapeName);
    	values.SetBooleanValue("isMultiRow", _isMultiRow);
    	values.SetIntegerValue("ordinal", _ordinal);
    	values.SetBooleanValue("isHidden", _isHidden);
    	// A null source becomes a null value instead of failing on name().
    	values.SetStringValue("source", _source == null ? null : _source.name());
    	values.SetInfoTableValue("fieldDefinitions", fields);
    	// The outer table always has exactly one row.
    	it.addRow(values);
    	return it;
    }
    
    /**
     * Compares name, description, category, data shape name, multi-row and hidden flags, ordinal
     * and the fields of the data shape.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
    	DifferenceCollection difference = new DifferenceCollection();
    	// Any other type, or null, gives an empty collection, since instanceof is false for null.
    	if (other instanceof ConfigurationTableDefinition)
    	{
    		ConfigurationTableDefinition otherDefinition = (ConfigurationTableDefinition) other;
    		difference.checkStringDifference(getName(), otherDefinition.getName(), "name", this);
    		difference.checkStringDifference(getDescription(), otherDefinition.getDescription(), "description", this, true);
    		difference.checkStringDifference(getCategory(), otherDefinition.getCategory(), "category", this, true);
    		// The stored names are compared here, and the resolved shapes' fields are compared
    		// separately below. The source is never compared.
    		difference.checkStringDifference(getDataShapeName(), otherDefinition.getDataShapeName(), "dataShape", this, true);
    		difference.checkDifference(isMultiRow(), otherDefinition.isMultiRow(), "isMultiRow", this);
    		difference.checkDifference(isHidden(), otherDefinition.isHidden(), "isHidden", this);
    		difference.checkDifference(getOrdinal(), otherDefinition.getOrdinal(), "ordinal", this);
    		DataShapeDefinition thisShape = getDataShape();
    		DataShapeDefinition otherShape = otherDefinition.getDataShape();
    		// A missing shape on either side is passed as a null collection rather than an empty
    		// one.
    		difference.checkCollectionDifference(thisShape == null ? null : thisShape.getFields(), otherShape == null ? null : otherShape.getFields(), "fieldDefinitions", this);
    	}
    	return difference;
    }
}
