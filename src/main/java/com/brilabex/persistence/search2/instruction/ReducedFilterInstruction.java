/*
 * FilterInstruction subtype that reuses all filter field resolution and only overrides clone, so
 * copies keep the ReducedFilterInstruction type.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.types.data.filters.IFilter;

import java.util.HashSet;
import java.util.List;

/**
 * Instruction involving a filter to be used for reducing search space.
 *
 */
public class ReducedFilterInstruction extends FilterInstruction implements Cloneable{

	public ReducedFilterInstruction(IFilter filter, List<IHint> hints) {
		super(filter, hints);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Building through the constructor recomputes the resolved field names from the same
		// filter; support state and field-name sets are then copied across.
		ReducedFilterInstruction filterInstruction = new ReducedFilterInstruction(this.getFilter(), this.getHints()); 
		filterInstruction.setSupportState(getSupportState());
		filterInstruction.setSupportedFieldNames(new HashSet<>(getSupportedFieldNames()));
		filterInstruction.setUnsupportedFieldNames(new HashSet<>(getUnsupportedFieldNames()));
		return filterInstruction;
	}
}
