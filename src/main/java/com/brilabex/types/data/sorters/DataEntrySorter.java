package com.brilabex.types.data.sorters;

import com.brilabex.datastorage.IEntry;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.streams.StreamEntry;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.valuestreams.ValueStreamEntry;

import java.util.Comparator;
import java.util.Iterator;

/**
 * DataEntrySorter classes that encapsulates a collection of {@link ISort} objects and uses those sort objects to determine if data entries
 * are lesser than, greater than, or equal to one another when compared.
 * 
 */
public class DataEntrySorter<T extends IEntry> implements Comparator<IEntry> {

	private SortCollection sorters;

	/**
	 * Method that sets the specific sorting order an implementation should use when sorting the data entries.
	 * 
	 * @param _sorters - {@link SortCollection} representing the ordering the entries should be sorted in.
	 */
	public void setSorters(SortCollection _sorters) {
		sorters = _sorters;
	}
	
	/**
	 * Method that returns the sort objects to be used when sorting the data entries.
	 * 
	 * @return {@link SortCollection} representing the ordering the entries should be sorted in.
	 */
	public SortCollection getSorters() {
		return sorters;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(IEntry o1, IEntry o2) {
		// Stays 0 when there are no sorters, the collection is empty, or the two entries are not
		// of the same supported kind, so such pairs compare as equal.
		int result = 0;
		if (this.sorters != null) {
			Iterator iterator = this.sorters.getSorters().iterator();
			while (iterator.hasNext()) {
				ISort sorter = (ISort) iterator.next();
				// Both entries must be of the same kind. A mixed pair matches no branch and leaves
				// result at 0, since any non-zero result has already ended the loop.
				if (o1 instanceof StreamEntry && o2 instanceof StreamEntry) {
					result = sorter.compare(((StreamEntry) o1).toTypedValueCollection(), ((StreamEntry) o2).toTypedValueCollection());
				}
				else if (o1 instanceof ValueStreamEntry && o2 instanceof ValueStreamEntry) {
					// A value stream entry carries one value, so it is wrapped under the key
					// "value". Sorters must name that field to have any effect on these entries.
					ValueCollection o1VC = new ValueCollection();
					o1VC.put("value", ((ValueStreamEntry) o1).getValue());
					ValueCollection o2VC = new ValueCollection();
					o2VC.put("value", ((ValueStreamEntry) o2).getValue());
					result = sorter.compare(o1VC, o2VC);
				}
				else if (o1 instanceof DataTableEntry && o2 instanceof DataTableEntry) {
					result = sorter.compare(((DataTableEntry) o1).getValues(), ((DataTableEntry) o2).getValues());
				}
				// The first sorter that tells the entries apart decides the order. Later sorters
				// only break ties.
				if (result != 0)
					break;
			}
		}
		return result;
	}
}
