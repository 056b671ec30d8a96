package com.brilabex.metadata;

/**
 * Plain holder with no validation. The name, description, category and data shape may be null, and
 * the ordinal may be any int.
 */
public final class ConfigurationTableDefinition
{
    //Data
    private String _name;
    private String _description;
    private String _category;
    private boolean _isMultiRow;
    private int _ordinal;

    //DataShape
    private DataShapeDefinition _dataShape;
    
    //Constructors
    public ConfigurationTableDefinition()
    {
        // Leaves every field null, false or 0 until a setter runs.
        super();
    }

    /**
     * The data shape is kept by reference, so later changes to that object show through this
     * definition.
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
    
    public DataShapeDefinition getDataShape()
    {
    	return _dataShape;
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
}
