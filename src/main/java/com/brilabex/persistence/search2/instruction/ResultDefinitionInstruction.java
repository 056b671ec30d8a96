/*
 * Takes a data shape definition describing the result and records the names of its fields as the
 * resolved field names, worked out once in the constructor. Clone works from a cloned definition,
 * so the copy does not share it.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.search2.hint.IHint;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instruction involving a result definition.
 *
 */
public class ResultDefinitionInstruction extends FieldDefinitionInstruction {
	/**
	 * Shadows the base-class set; overriding getResolvedFieldNames makes this one, not the base's
	 * empty set, what callers see.
	 */
	private final Set<String> resolvedFieldNames;
	private final DataShapeDefinition resultDefinition;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param resultDefinition
	 * @param hints
	 */
	public ResultDefinitionInstruction(DataShapeDefinition resultDefinition, List<IHint> hints) {
		super(hints);
		
		ArgumentValidator.validateNotNull(resultDefinition, "Argument [resultDefinition] can not be null.");		
		
		this.resultDefinition = resultDefinition;
		
		Set<String> resolvedFieldNames = new HashSet<>();
		// The names are copied into a new set, so later changes to the definition's fields do not
		// change the resolved names.
		resolvedFieldNames.addAll(resultDefinition.getFields().getNames());

		this.resolvedFieldNames = Collections.unmodifiableSet(resolvedFieldNames);
	}
	
	public DataShapeDefinition getResultDefinition() {
		return this.resultDefinition;
	}

	@Override
	public Set<String> getResolvedFieldNames() {
		// Already unmodifiable, so wrapping again only gives each call a new read-only view of the
		// same set.
		return Collections.unmodifiableSet(resolvedFieldNames);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		ResultDefinitionInstruction resultDefinitionInstruction = new ResultDefinitionInstruction(this.getResultDefinition().clone(), this.getHints());
		resultDefinitionInstruction.setSupportState(getSupportState());
		resultDefinitionInstruction.setSupportedFieldNames(new HashSet<>(getSupportedFieldNames()));
		resultDefinitionInstruction.setUnsupportedFieldNames(new HashSet<>(getUnsupportedFieldNames()));
		return resultDefinitionInstruction;
	}
}
