/*
 * Pairs a property definition difference with the VTQ value to apply and a flag saying whether
 * that value must overwrite the current one. The static factories choose the value: failedCoercion
 * and defaultValue rebuild it from defaults on the chosen definition, successfulCoercion keeps the
 * given value, and delete uses an empty VTQ. Accessors forward to the wrapped difference.
 */
package com.brilabex.entities.helpers;

import com.brilabex.diff.Difference;
import com.brilabex.diff.PropertyDefinitionDifference;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.things.Thing;
import com.brilabex.types.primitives.structs.VTQ;

public class PropertyDifferenceValueCarrier {
	private final PropertyDefinitionDifference change;
	private final VTQ value;
	private final boolean forceOverwrite;

	public static PropertyDifferenceValueCarrier failedCoercion(Thing thing, PropertyDefinitionDifference difference) {
		VTQ value = thing.initializePropertyWithDefaults(definitionToUse(difference));
		// failedCoercion is the only factory that sets the overwrite flag; defaultValue builds the
		// same value without it.
		return new PropertyDifferenceValueCarrier(difference, value, /*forceOverwrite*/ true);
	}

	public static PropertyDifferenceValueCarrier defaultValue(Thing thing, PropertyDefinitionDifference difference) {
		VTQ value = thing.initializePropertyWithDefaults(definitionToUse(difference));
		return  new PropertyDifferenceValueCarrier(difference, value, /*forceOverwrite*/ false);
	}

	public static PropertyDifferenceValueCarrier successfulCoercion(PropertyDefinitionDifference difference, VTQ value) {
		return new PropertyDifferenceValueCarrier(difference, value, /*forceOverwrite*/ false);
	}

	public static PropertyDifferenceValueCarrier delete(PropertyDefinitionDifference difference) {
		// A delete carries an empty VTQ rather than null, so getVTQ still returns an object.
		return new PropertyDifferenceValueCarrier(difference, new VTQ(), /*forceOverwrite*/ false);
	}

	/**
	 * A REMOVE uses the old definition, and CHANGE or ADD use the new one. Any other type prefers
	 * the new definition and falls back to the old one when the new one is null. getDefinition
	 * uses the same choice as the factories.
	 */
	private static PropertyDefinition definitionToUse(PropertyDefinitionDifference difference) {
		switch (difference.getDiffType()) {
			case REMOVE:
				return difference.getFromDefinition();
			case CHANGE:
			case ADD:
				return difference.getToDefinition();
			default:
				return difference.getToDefinition() != null ? difference.getToDefinition() : difference.getFromDefinition();
		}
	}

	private PropertyDifferenceValueCarrier(PropertyDefinitionDifference change, VTQ value, boolean forceOverwrite) {
		this.change = change;
		this.value = value;
		this.forceOverwrite = forceOverwrite;
	}

	public String getPropertyName() {
		return change.getPropertyName();
	}

	public boolean isChanged(PropertyDefinitionDifference.ChangeType first, PropertyDefinitionDifference.ChangeType... more) {
		return change.isChanged(first, more);
	}

	public Difference.DiffType getDiffType() {
		return change.getDiffType();
	}

	public PropertyDefinition getFromDefinition() {
		return change.getFromDefinition();
	}

	public PropertyDefinition getToDefinition() {
		return change.getToDefinition();
	}

	public PropertyDefinition getDefinition() {
		return definitionToUse(change);
	}

	public VTQ getVTQ() {
		return value;
	}

	public boolean isForceOverwrite() {
		return forceOverwrite;
	}
}
