/*
 * Wraps one sort, possibly a SortCollection, and flattens it into the set of field names it orders
 * by, once when it is built. Callers set the support state and the supported and unsupported field
 * sets inherited from FieldDefinitionInstruction afterwards. Clone rebuilds from the same sort and
 * copies those values into fresh sets.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instruction involving a sort
 *
 */
public class SortInstruction extends FieldDefinitionInstruction {
	private final ISort sort;
	/**
	 * Shadows the base-class field; getResolvedFieldNames is overridden to return this set.
	 */
	private final Set<String> resolvedFieldNames;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param sort
	 * @param hints
	 */
	public SortInstruction(ISort sort, List<IHint> hints) {
		super(hints);
		
		ArgumentValidator.validateNotNull(sort, "Argument [sort] can not be null.");		
		
		this.sort = sort;
		
		Set<String> resolvedFieldNames = new HashSet<>();
		
		this.resolveFieldNames(sort, resolvedFieldNames);
		
		this.resolvedFieldNames = Collections.unmodifiableSet(resolvedFieldNames);
	}
	
	/**
	 * Clones an instruction.
	 * 
	 * @param sortInstruction
	 */
	public SortInstruction(SortInstruction sortInstruction) {
		super(sortInstruction);
		
		ArgumentValidator.validateNotNull(sortInstruction, "Argument [sortInstruction] can not be null.");		
		
		this.sort = sortInstruction.getSort();
		this.resolvedFieldNames = sortInstruction.getResolvedFieldNames();
	}

	public ISort getSort() {
		return this.sort;
	}

	@Override
	public Set<String> getResolvedFieldNames() {
		return this.resolvedFieldNames;
	}
	
	/**
	 * Recurses through nested SortCollections and adds each leaf's field name. Duplicates collapse
	 * in the set, so sorts on a, b, then a again give {a, b}, and an empty collection gives an
	 * empty set.
	 */
	private void resolveFieldNames(ISort sort, Set<String> fieldNames) {
		if(sort instanceof SortCollection) {
			for(ISort subSort : ((SortCollection)sort).getSorters()) {
				this.resolveFieldNames(subSort, fieldNames);
			}
		}
		else {
			fieldNames.add(sort.getFieldName());
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		SortInstruction sortInstruction = new SortInstruction(this.getSort(), this.getHints());
		sortInstruction.setSupportState(getSupportState());
		sortInstruction.setSupportedFieldNames(new HashSet<>(getSupportedFieldNames()));
		sortInstruction.setUnsupportedFieldNames(new HashSet<>(getUnsupportedFieldNames()));
		return sortInstruction;
	}
}
