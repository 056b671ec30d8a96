/*
 * Wraps one filter and works out the set of field names it touches by walking nested filter
 * collections when it is built. Callers fill in the support state and the supported and
 * unsupported field sets inherited from FieldDefinitionInstruction later. Clone rebuilds the
 * instruction from the same filter and copies those values across.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.types.data.filters.FilterCollection;
import com.brilabex.types.data.filters.IFilter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instruction involving a filter.
 *
 */
public class FilterInstruction extends FieldDefinitionInstruction {

	private final IFilter filter;
	/**
	 * Shadows the base-class field, so getResolvedFieldNames returns this unmodifiable set rather
	 * than the empty one FieldDefinitionInstruction creates.
	 */
	private final Set<String> resolvedFieldNames;
	
	/**
	 * Constructor, initializes the instruction {@code hints}.
	 * 
	 * @param filter
	 * @param hints
	 * 
	 * @throws IllegalArgumentException
	 */
	public FilterInstruction(IFilter filter, List<IHint> hints) {
		super(hints);
		
		ArgumentValidator.validateNotNull(filter, "Argument [filter] can not be null.");		
		
		this.filter = filter;
		
		Set<String> resolvedFieldNames = new HashSet<>();
		
		this.resolveFieldNames(filter, resolvedFieldNames);
		
		this.resolvedFieldNames = Collections.unmodifiableSet(resolvedFieldNames);
	}

	/**
	 * Clones an instruction.
	 * 
	 * @param filterInstruction
	 */
	public FilterInstruction(FilterInstruction filterInstruction) {
		super(filterInstruction);
		
		ArgumentValidator.validateNotNull(filterInstruction, "Argument [filterInstruction] can not be null.");		
		
		this.filter = filterInstruction.getFilter();
		this.resolvedFieldNames = filterInstruction.getResolvedFieldNames();
	}

	public IFilter getFilter() {
		return filter;
	}

	@Override
	public Set<String> getResolvedFieldNames() {
		return resolvedFieldNames;
	}
	
	/**
	 * Depth-first flattening: a FilterCollection recurses into each child, and any other filter
	 * adds its field name. So a collection holding a filter on "a" and a nested collection on "b"
	 * and "a" yields {a, b}.
	 */
	private void resolveFieldNames(IFilter filter, Set<String> fieldNames) {
		if(filter instanceof FilterCollection) {
			for(IFilter subFilter : ((FilterCollection)filter).getFilters()) {
				this.resolveFieldNames(subFilter, fieldNames);
			}
		}
		else {
			fieldNames.add(filter.getFieldName());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		FilterInstruction filterInstruction = new FilterInstruction(this.getFilter(), this.getHints());
		filterInstruction.setSupportState(getSupportState());
		filterInstruction.setSupportedFieldNames(new HashSet<>(getSupportedFieldNames()));
		filterInstruction.setUnsupportedFieldNames(new HashSet<>(getUnsupportedFieldNames()));
		return filterInstruction;
	}
}
