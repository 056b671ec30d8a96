package com.brilabex.things.bindings;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

/**
 * <p><b>PUBLIC API in 6.6</b></p>
 * <p>Identifies a local property to bind to a target Thing's property.</p>
 * 
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class LocalPropertyBinding extends GenericBinding implements IAspectContainer
{
	// Shared by every instance and used only for aspect serialization errors.
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LocalPropertyBinding.class);
	private String _sourceThingName = "";
	private AspectCollection _aspects;
	
	/**
	 * <p>Sets the name of the destination property</p>
	 * 
	 * @param destinationPropertyName -- Destination property name.
	 */
	public void setDestinationPropertyName(String destinationPropertyName)
	{
		// Stricter than the base setter: null or empty names throw IllegalArgumentException. The
		// destination is stored as the base binding's name.
		ArgumentValidator.throwIllegalArgumentExceptionIfNullOrEmpty("destinationPropertyName", destinationPropertyName);
		
		super.setName(destinationPropertyName);
	}
	
	/**
	 * <p>Returns the name of the destination property.</p>
	 * 
	 * @return Destination property name
	 */
	public String getDestinationPropertyName()
	{
		return super.getName();
	}
	
	/**
	 * <p>Sets the name of the source property.</p>
	 * 
	 * @param sourcePropertyName Source property name.
	 */
	public void setSourcePropertyName(String sourcePropertyName)
	{
		// Null or empty names are rejected here too. The source property is stored as the base
		// binding's source name.
		ArgumentValidator.throwIllegalArgumentExceptionIfNullOrEmpty("sourcePropertyName", sourcePropertyName);
		
		super.setSourceName(sourcePropertyName);
	}
	
	/**
	 * <p>Returns the name of the source property.</p>
	 * 
	 * @return Source property name
	 */
	public String getSourcePropertyName()
	{
		return super.getSourceName();
	}
	
	/**
	 * <p><b>PUBLIC API in 6.6</b></p>
	 * <p>Sets the name of the source Thing.</p>
	 * 
	 * @param thingName Source thing name.
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setSourceThingName(String thingName)
	{
	    // No validation, unlike the property name setters.
	    _sourceThingName = thingName;
	}
	
	/**
	 * <p><b>PUBLIC API in 6.6</b></p>
	 * <p>Returns the name of the source Thing.</p>
	 * 
	 * @return Source thing name
	 */
	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getSourceThingName()
	{
	    return _sourceThingName;
	}

    /* (non-Javadoc)
     * @see com.brilabex.types.IAspectContainer#setAspects(com.brilabex.types.collections.AspectCollection)
     */
    @Override
    @BrilabexExtensionApiMethod(since = {8, 1, 0})
    public void setAspects(AspectCollection value)
    {
        _aspects = value;
    }

    /* (non-Javadoc)
     * @see com.brilabex.types.IAspectContainer#getAspects()
     */
    @Override
    @BrilabexExtensionApiMethod(since = {8, 1, 0})
    public AspectCollection getAspects()
    {
        // Created lazily on first read. The second check inside the lock stops two threads from
        // each creating a collection.
        if (_aspects == null)
        {
            // Synchronize on this and retest
            synchronized (this)
            {
                // Check again to make sure it wasn't set during the sync
                if (_aspects == null)
                {
                    // This is only instantiated if we really need it
                    _aspects = new AspectCollection();
                }
            }
        }
        
        return _aspects;
    }
    
	/**
	 * <p>Converts the bound property to a ValueCollection.</p>
	 * 
	 * @return ValueCollection Output bound name.
	 */
	@Override
	public ValueCollection toValueCollection() 
	{
		// Extends the base keys with "sourceThingName" and "aspects".
		ValueCollection values = super.toValueCollection();
		values.put("sourceThingName", new StringPrimitive(getSourceThingName()));
		try
        {
            // If serialization fails, the error is logged and the "aspects" key is left out. The
            // rest of the map is still returned.
            values.put("aspects", new JSONPrimitive(getAspects().toJSON()));
        }
        catch (Exception e)
        {
            _logger.error("Error converting aspects to JSON: " + e.getMessage());
        }
		return values;
	}
	
	/**
	 * <p>Compare two bound properties.</p>
	 * 
	 * @param other object being compared
	 * @return DifferenceCollection
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
		// The base checks run first, then this class adds source Thing and aspects checks for
		// LocalPropertyBinding arguments only.
		DifferenceCollection difference = super.getDifferences(other);
		if (other instanceof LocalPropertyBinding)
		{
			LocalPropertyBinding otherBinding = (LocalPropertyBinding)other;
			difference.checkStringDifference(getSourceThingName(), otherBinding.getSourceThingName(), "sourceThingName", getName(), this.getClass().getSimpleName(), true);
            // getAspects creates an empty collection on either side if none exists yet, so
            // comparing never meets a null.
            difference.checkCollectionDifference(getAspects(), otherBinding.getAspects(), "aspects", new NamedDifferenceObject("aspects", this.getClass().getSimpleName(), this));
		}
		return difference;
	}
	
	// Builds a new reference to the source Thing on each call. An unset source name gives a
	// reference named "".
	public EntityReference getBinderReference() 
	{
		return new EntityReference(getSourceThingName(), RelationshipTypes.BrilabexRelationshipTypes.Thing);
	}
}
