package com.brilabex.types.properties;

import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import org.joda.time.DateTime;

/**
 * The current value, time and quality of a property, together with its definition.
 */
public class Property extends VTQ {
	/**
	 * May be null: the no-argument and value constructors leave it unset, and isFolded then
	 * returns true.
	 */
	private PropertyDefinition _propertyDefinition;

	public Property() {
		super();
	}

	/**
	 * Starts with the definition's default value (or the base type's default when the
	 * definition has none), time 0 and quality UNKNOWN, so isDefaultValue is true until a value
	 * is set.
	 */
	public Property(PropertyDefinition propertyDefinition) {
		super();
		_propertyDefinition = propertyDefinition;
		if (propertyDefinition != null) {
			// The definition's default is cloned so this property does not share that instance.
			setValue(propertyDefinition.hasDefaultValue() ? propertyDefinition.getDefaultValue().clone() : BaseTypes.GetDefault(propertyDefinition.getBaseType()));
		}
	}

	public Property(IPrimitiveType value, DateTime time, QualityStatus quality) {
		super(value, time, quality);
	}

	public PropertyDefinition getPropertyDefinition() {
		return _propertyDefinition;
	}

	public void setPropertyDefinition(PropertyDefinition value) {
		_propertyDefinition = value;
	}

	/**
	 * Takes over value, time and quality of the given VTQ; the VTQ itself is not kept.
	 */
	public void setVTQ(VTQ vtq) {
		// A null vtq throws NullPointerException before any field changes.
		setValue(vtq.getValue());
		setTime(vtq.getTime());
		setQuality(vtq.getQuality());
	}

	public void initializeState(IPrimitiveType value, DateTime time, QualityStatus quality) {
		setValue(value);
		setTime(time);
		setQuality(quality);
	}

	/**
	 * Folded properties keep only their latest pending update. A property without the
	 * "isFolded" aspect (or without a definition) is folded.
	 */
	public boolean isFolded() {
		if (_propertyDefinition == null) {
			return true;
		}
		// The second argument is the fallback, so an absent aspect counts as folded.
		return _propertyDefinition.getAspects().getBooleanAspect(Aspects.ASPECT_ISFOLDED, true);
	}
}
