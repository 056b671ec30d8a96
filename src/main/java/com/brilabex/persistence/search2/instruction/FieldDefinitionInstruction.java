package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for instructions that name fields. It tracks which of those fields are marked supported and
 * which unsupported.
 */
public abstract class FieldDefinitionInstruction extends Instruction {
	
	/**
	 * Stays empty here. FilterInstruction, SortInstruction and ResultDefinitionInstruction declare
	 * their own field and override getResolvedFieldNames.
	 */
	protected Set<String> resolvedFieldNames;
	private Set<String> supportedFieldNames;
	private Set<String> unsupportedFieldNames;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param hints
	 * 
	 */
	public FieldDefinitionInstruction(List<IHint> hints) {
		super(hints);
		this.resolvedFieldNames = new HashSet<>();
		// Both sets start empty and read-only, so the getters never return null.
		this.supportedFieldNames = Collections.unmodifiableSet(new HashSet<>());
		this.unsupportedFieldNames = Collections.unmodifiableSet(new HashSet<>());
	}
	
	/**
	 * Clones an instruction.
	 * 
	 * @param fieldDefinitionInstruction
	 */
	public FieldDefinitionInstruction(FieldDefinitionInstruction fieldDefinitionInstruction) {
		super(fieldDefinitionInstruction);
		
		ArgumentValidator.validateNotNull(fieldDefinitionInstruction, "Argument [fieldDefinitionInstruction] can not be null.");		
		
		// References are copied, not contents, so the new instance shares these sets with the
		// source. The resolved set comes from the source's overriding getter.
		this.resolvedFieldNames = fieldDefinitionInstruction.getResolvedFieldNames();
		this.supportedFieldNames = fieldDefinitionInstruction.getSupportedFieldNames();
		this.unsupportedFieldNames = fieldDefinitionInstruction.getUnsupportedFieldNames();
	}

	/**
	 * Returns the set of names for the fields supported by this instruction. 
	 * If there were no supported fields, this is set to an empty set.
	 * 
	 * @return
	 */
	public Set<String> getSupportedFieldNames() {
		return this.supportedFieldNames;
	}

	/**
	 * Sets the supported fields names.
	 * 
	 * @param supportedFieldNames
	 */
	public void setSupportedFieldNames(Set<String> supportedFieldNames) {
		
		ArgumentValidator.validateNotNull(supportedFieldNames, "Argument [supportedFieldNames] can not be null.");
		
		// The caller's set is wrapped, not copied, so later changes the caller makes show through.
		// This is why the clone methods pass in a fresh HashSet.
		this.supportedFieldNames = Collections.unmodifiableSet(supportedFieldNames);
	}
	
	/**
	 * Returns the set of names for the fields that are not supported by this instruction. 
	 * If there were no unsupported fields, this is set to an empty set.
	 * 
	 * @return
	 */
	public Set<String> getUnsupportedFieldNames() {
		return unsupportedFieldNames;
	}

	/**
	 * Sets the unsupported fields names.
	 * 
	 * @param unsupportedFieldNames
	 */
	public void setUnsupportedFieldNames(Set<String> unsupportedFieldNames) {
		
		ArgumentValidator.validateNotNull(unsupportedFieldNames, "Argument [unsupportedFieldNames] can not be null.");
		
		// Wrapped without copying, the same way as the supported names.
		this.unsupportedFieldNames = Collections.unmodifiableSet(unsupportedFieldNames);
	}

	/**
	 * Returns the set of names for the fields involved in this instruction.
	 * 
	 * @return
	 */
	public Set<String> getResolvedFieldNames() {
		return resolvedFieldNames;
	}
}
