/*
 * Joins two tables on positionally paired join columns by nested loops: each left row is tested
 * against every right row through an AND of per-column filters whose match values are reset from
 * that left row. Result columns are the chosen t1 fields plus the chosen t2 fields whose names t1
 * lacks, so on a name clash the t1 value wins. Matched pairs, and for Left or Full the unmatched
 * left rows, follow t1 order; for Right or Full, unmatched right rows are appended after them.
 */
package com.brilabex.types.data.projections;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashSet;

/**
 *  A straightforward approach to doing a join/intersect/union like operation
 *  
 *  It is not guaranteed that this method will retain order by content.  
 */
public final class Intersect {

	private Intersect(){}

	/**
	 * Any joinType other than Left, Right or Full, compared without case, gives an inner join.
	 */
	public static InfoTable intersect(InfoTable t1, InfoTable t2, String columns1, String columns2, String joinColumns1, String joinColumns2, String joinType) throws Exception {
		boolean includeLeft = false;
		boolean includeRight = false;
		if(joinType.equalsIgnoreCase("Left") || joinType.equalsIgnoreCase("Full"))
			includeLeft = true;
		if(joinType.equalsIgnoreCase("Right") || joinType.equalsIgnoreCase("Full"))
			includeRight = true;

		InfoTable result = new InfoTable();
		HashSet<String> columnsFrom1 = new HashSet<String>();
		HashSet<String> columnsFrom2 = new HashSet<String>();

		//Prepare the columns
		if(columns1.equals("*")) {
			for(FieldDefinition field : t1.getDataShape().getFields().values()) {
				result.addField(field.clone());
				columnsFrom1.add(field.getName());
			}
		} else {
			String[] columnList = StringUtilities.stringToList(columns1);
			// Listed names not present in t1 are skipped.
			for(String column : columnList) {
				FieldDefinition field = t1.getField(column);
				if(field != null) {
					result.addField(field.clone());
					columnsFrom1.add(field.getName());
				}
			}
		}

		if(columns2.equals("*")) {
			for(FieldDefinition field : t2.getDataShape().getFields().values()) {
				// only add the columns from t2 if they do not exist in t1
				if(!columnsFrom1.contains(field.getName())) {
					result.addField(field.clone());
					columnsFrom2.add(field.getName());
				}
			}
		} else {
			String[] columnList = StringUtilities.stringToList(columns2);
			for(String column : columnList) {
				FieldDefinition field = t2.getField(column);
				if(field != null && !columnsFrom1.contains(field.getName())) {
					result.addField(field.clone());
					columnsFrom2.add(field.getName());
				}
			}
		}

		String[] joinColumnList1 = StringUtilities.stringToList(joinColumns1);
		String[] joinColumnList2 = StringUtilities.stringToList(joinColumns2);

		//Ensure the join columns for side 1 are equal to side 2.
		if (joinColumnList1.length > 0 && joinColumnList1.length == joinColumnList2.length)
		{
			//Create the filters...start with left side
			AndFilterCollection leftFilter = new AndFilterCollection();
			int nColumn = 0;
			for(nColumn = 0; nColumn < joinColumnList1.length; nColumn++) {
				String column2 = joinColumnList2[nColumn];
				// The filter for join column i reads t2's i-th join column; its match value is set
				// per left row below.
				leftFilter.addFilter(new RangeFilter(column2, 0, null));
			}

			leftFilter.resolveFields(t2.getDataShape());

			for(ValueCollection row : t1.getRows()) {
				// build up the filter
				for(nColumn = 0; nColumn < joinColumnList1.length; nColumn++) {
					String column1 = joinColumnList1[nColumn];
					((RangeFilter)leftFilter.getFilter(nColumn)).setMatchValue(row.getPrimitive(column1).getValue());
				}

				boolean hadMatch = false;
				//apply the filter to every row in side two
				for(ValueCollection row2 : t2.getRows()) {
					if(leftFilter.evaluateFilter(row2)) {
						hadMatch = true;
						ValueCollection newRow = new ValueCollection();
						for(String column : columnsFrom1) {
							IPrimitiveType value = row.getPrimitive(column);
							if(value != null)
								newRow.put(column, value.clone());
						}
						for(String column : columnsFrom2) {
							IPrimitiveType value = row2.getPrimitive(column);
							if(value != null)
								newRow.put(column, value.clone());
						}
						result.addRow(newRow);
					}
				}
				// An unmatched left row carries only t1 columns; every t2 column is absent.
				if(!hadMatch && includeLeft) {
					ValueCollection newRow = new ValueCollection();
					for(String column : columnsFrom1) {
						IPrimitiveType value = row.getPrimitive(column);
						if(value != null)
							newRow.put(column, value.clone());
					}
					result.addRow(newRow);
				}
			}

			// Mirrors the left pass with the sides swapped, but only asks whether any t1 row
			// matches, stopping at the first.
			if(includeRight) {
				//Create the filters for the right side
				AndFilterCollection rightFilter = new AndFilterCollection();

				nColumn = 0;
				for(nColumn = 0; nColumn < joinColumnList2.length; nColumn++) {
					String column1 = joinColumnList1[nColumn];
					rightFilter.addFilter(new RangeFilter(column1, 0, null));
				}

				rightFilter.resolveFields(t1.getDataShape());

				for(ValueCollection row : t2.getRows()) {
					// build up the filter
					for(nColumn = 0; nColumn < joinColumnList2.length; nColumn++) {
						String column2 = joinColumnList2[nColumn];
						((RangeFilter)rightFilter.getFilter(nColumn)).setMatchValue(row.getPrimitive(column2).getValue());
					}

					boolean hadMatch = false;
					for(ValueCollection row2 : t1.getRows()) {
						if(rightFilter.evaluateFilter(row2)) {
							hadMatch = true;
							break;
						}
					}
					// rows matched on both sides were already added with the left side
					if(!hadMatch) {
						ValueCollection newRow = new ValueCollection();
						// Only columnsFrom2 are filled, which excludes names taken from t1, so a
						// join column whose name t1 also has is absent from these rows.
						for(String column : columnsFrom2) {
							IPrimitiveType value = row.getPrimitive(column);
							if(value != null)
								newRow.put(column, value.clone());
						}
						result.addRow(newRow);
					}
				}
			}
		}

		return result;
	}
}
