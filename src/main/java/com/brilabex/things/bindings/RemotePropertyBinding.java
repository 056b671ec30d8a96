/*
 * Describes a remote binding that pushes a property value, adding push type, push threshold, fold
 * type and a lazily created aspect set to the name, source name and timeout held by RemoteBinding.
 * The destination and source property names are stored as the base name and source name, so both
 * setters reject null or empty text before delegating. toValueCollection and getDifferences first
 * take the superclass result and then add this class's fields. Cloning relies on the superclass
 * clone and yields null if that fails.
 */
package com.brilabex.things.bindings;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.constants.FoldTypes;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class RemotePropertyBinding extends RemoteBinding	implements IAspectContainer, Cloneable {
	
	public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RemotePropertyBinding.class);
	
	// By default a new binding pushes on value change with a zero threshold and no folding; the
	// setters accept null, and toValueCollection then leaves out pushType and pushThreshold.
	private DataChangeType	_pushType	 	= DataChangeType.VALUE;
	private Double 			_pushThreshold 	= 0.0D;
	private FoldTypes 		_foldType 		= FoldTypes.NONE;
	private AspectCollection _aspects 		= null;	
	
	//name setter/getter
	public void setDestinationPropertyName(String destinationPropertyName) {
		// Rejects null or empty names before they reach the base name, which is what
		// getDestinationPropertyName returns.
		ArgumentValidator.throwIllegalArgumentExceptionIfNullOrEmpty("destinationPropertyName", destinationPropertyName);
		super.setName(destinationPropertyName);
	}
	public String getDestinationPropertyName() { return super.getName(); }
	
	//sourceName setter/getter
	public void setSourcePropertyName(String sourcePropertyName) { 
		ArgumentValidator.throwIllegalArgumentExceptionIfNullOrEmpty("sourcePropertyName", sourcePropertyName);
		super.setSourceName(sourcePropertyName); 
	}
	public String getSourcePropertyName() { return super.getSourceName(); }
	
	//pushType setter/getter
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setPushType(DataChangeType value) { _pushType = value; }
	@BrilabexExtensionApiMethod(since = {6, 6})
	public DataChangeType getPushType() { return _pushType; }		
	
	//pushThreshold setter/getter
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setPushThreshold(Double value) {_pushThreshold = value; }
	@BrilabexExtensionApiMethod(since = {6, 6})
	public Double getPushThreshold() { return _pushThreshold; }
	
	//foldType setter/getter
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setFoldType(FoldTypes value) { _foldType = value; }
	@BrilabexExtensionApiMethod(since = {6, 6})
	public FoldTypes getFoldType() { return _foldType; }
	
	//aspects setter/getter
	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setAspects(AspectCollection value) { _aspects = value; }	

	// Never returns null: a missing collection is created under the instance lock, and the second
	// null check stops two threads that both saw null from each creating one.
	@Override
	@BrilabexExtensionApiMethod(since = {6, 6})
	public AspectCollection getAspects() { 
		if(this._aspects == null){
			synchronized(this){
				if(this._aspects == null){
					this._aspects = new AspectCollection();
				}
			}
		}
		return this._aspects; 
	}
	
	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();
		values.put("timeout", new IntegerPrimitive(getTimeout()));
		if(getPushType() != null) {
			values.put("pushType", new StringPrimitive(getPushType().name()));
		}
		if(getPushThreshold() != null) {
			values.put("pushThreshold", new NumberPrimitive(getPushThreshold()));
		}
		values.put("foldType", new StringPrimitive(getFoldType().name()));	
		// A failure in aspect serialization is only logged, so the returned collection then lacks
		// the aspects key but keeps every other field.
		try {
			values.put("aspects", new JSONPrimitive(getAspects().toJSON()));
		} catch (Exception e) {
			_logger.error("Error converting aspects to JSON: "+e.getMessage());
		}
		return values;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// For any other type only the base class differences are reported. Because getAspects
		// creates an empty collection on demand, a binding whose aspects were never set compares
		// equal to one with an empty aspect collection.
		if (other instanceof RemotePropertyBinding) {
			RemotePropertyBinding otherBinding = (RemotePropertyBinding) other;
			difference.checkDifference(getTimeout(), otherBinding.getTimeout(),"timeout",getName(),getClass().getSimpleName());
			difference.checkDifference(getPushType(), otherBinding.getPushType(),"pushType",getName(),getClass().getSimpleName());
			difference.checkDifference(getPushThreshold(), otherBinding.getPushThreshold(),"pushThreshold",getName(),getClass().getSimpleName());
			difference.checkDifference(getFoldType(), otherBinding.getFoldType(),"foldType",getName(),getClass().getSimpleName());
			difference.checkCollectionDifference(getAspects(), otherBinding.getAspects(),"aspects",new NamedDifferenceObject("aspects",getClass().getSimpleName(),this));
		}
		return difference;
	}
	
	@Override
	public RemotePropertyBinding clone(){
		// On CloneNotSupportedException the error is logged and null is returned, so callers must
		// check the result.
		try {
			return (RemotePropertyBinding) super.clone();
		} catch (CloneNotSupportedException e) {
			_logger.error(e.getMessage());
		}
		return null;
	}
}
