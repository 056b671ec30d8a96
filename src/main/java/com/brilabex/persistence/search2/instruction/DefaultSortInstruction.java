/*
 * Sort instruction variant whose only added behaviour is a clone that keeps the
 * DefaultSortInstruction type; field resolution and support state come from SortInstruction.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.types.data.sorters.ISort;

import java.util.HashSet;
import java.util.List;

/**
 * Sorts results after retrieving all results
 *
 */
public class DefaultSortInstruction extends SortInstruction{

	public DefaultSortInstruction(ISort sort, List<IHint> hints){
		super(sort, hints);
	}
	
	/**
	 * Overridden because the inherited clone would build a plain SortInstruction and lose this
	 * subtype.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// TODO: Figure out why we don't clone hints
		DefaultSortInstruction sortInstruction = new DefaultSortInstruction(this.getSort(), this.getHints());
		sortInstruction.setSupportState(getSupportState());
		sortInstruction.setSupportedFieldNames(new HashSet<>(getSupportedFieldNames()));
		sortInstruction.setUnsupportedFieldNames(new HashSet<>(getUnsupportedFieldNames()));
		return sortInstruction;
	}

}
