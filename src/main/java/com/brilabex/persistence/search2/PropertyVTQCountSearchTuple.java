/*
 * Mutable holder of the five values a property count search can match on: entity name mask, entity
 * type mask, property name mask, property base type friendly name and the indexed flag. Its
 * FieldNames enum lists the filter field names that PropertyVTQCountsCriteria.validate accepts,
 * compared without regard to case, and isValid reports whether at least one value has been set.
 */
package com.brilabex.persistence.search2;

public class PropertyVTQCountSearchTuple
{
    private String _entityNameMask;
    private String _entityTypeMask;
    private String _propNameMask;
    
	private String  _propBaseTypeFriendlyName = null;
	/**
	 * Boolean rather than boolean so that null means unset, distinct from false.
	 */
	private Boolean _propIndexed = null;
	
	/**
	 * Adding a constant here makes that name a valid filter field in
	 * PropertyVTQCountsCriteria.validate.
	 */
	public static enum FieldNames
	{
        ENTITYNAMEMASK,
        ENTITYTYPEMASK,
		PROPERTYNAMEMASK,
		PROPERTYBASETYPE,
		PROPERTYISINDEXED
	}

    /* Setters *****************************************************/
    public void setEntityNameMask(String entityNameMask)                 { _entityNameMask = entityNameMask;                    }
    public void setEntityTypeMask(String entityTypeMask)                 { _entityTypeMask = entityTypeMask;                    }
    public void setPropertyNameMask(String propNameMask)                 { _propNameMask = propNameMask;                        }
    public void setPropertyBaseTypeFriendlyName(String baseTypeFriendlyName) { _propBaseTypeFriendlyName = baseTypeFriendlyName; }
    public void setPropertyIsIndexed(Boolean isIndexed)                  { _propIndexed = isIndexed;                            }

    /* Getters *****************************************************/
    public String  getEntityNameMask()           { return _entityNameMask;           }
    public String  getEntityTypeMask()           { return _entityTypeMask;           }
    public String  getPropNameMask()             { return _propNameMask;             }
    public String  getPropertyBaseTypeFriendlyName() { return _propBaseTypeFriendlyName; }
    public Boolean getPropIndexed()              { return _propIndexed;              }

    /**
     * Any non-null value counts as set; example: only setPropertyIsIndexed(false) gives true, and
     * an empty string mask also gives true.
     */
    public boolean isValid()
    {
        boolean valid = false;
        
        if (_entityNameMask != null  || 
        	_entityTypeMask != null  ||
        	_propNameMask != null    ||
        	_propBaseTypeFriendlyName != null || 
        	_propIndexed != null) {
            
        	valid = true;
        }
        
        return valid;
    }
}
