package com.brilabex.types;

import com.brilabex.types.collections.ValueCollectionList;

/**
 * An InfoTable holding one page of a larger result, together with the size of the whole result.
 */
public class PagedInfoTable extends InfoTable {
	private int _totalRowCount = 0;

	public PagedInfoTable() {
		super();
	}

	public int getTotalRowCount() {
		return _totalRowCount;
	}

	public void setTotalRowCount(int value) {
		_totalRowCount = value;
	}

	/**
	 * Records the current row count as the total, then keeps only the rows of the page: skip
	 * rows are dropped from the start (none when null) and at most limit rows are kept (all when
	 * null). For example, 10 rows with skip 8 and limit 5 keep rows 8 and 9.
	 */
	public void setPaging(Integer limit, Integer skip) {
		int rowCount = this.getRowCount();
		// The total is taken before trimming, so a second call records the previous page's size as
		// the total.
		_totalRowCount = rowCount;

		// A negative skip counts as 0, and a skip past the end gives an empty page.
		int from = (skip == null) ? 0 : Math.min(Math.max(skip, 0), rowCount);
		int to = (limit == null) ? rowCount : Math.min(from + Math.max(limit, 0), rowCount);

		ValueCollectionList page = new ValueCollectionList();
		// subList is a view on the old rows, so it is copied into a new list before setRows.
		page.addAll(this.getRows().subList(from, to));
		this.setRows(page);
	}
}
