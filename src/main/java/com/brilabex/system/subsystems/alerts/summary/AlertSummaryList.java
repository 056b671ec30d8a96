package com.brilabex.system.subsystems.alerts.summary;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Keyed by composite name and iterated in insertion order. Putting an existing key replaces its
 * entry but keeps its original position.
 */
public final class AlertSummaryList extends LinkedHashMap<String, AlertSummaryEntry> {

  public AlertSummaryList() {
    super();
  }
  
  /**
   * Create a valid infotable that we can populate with values from any alert summary queue
   * 
   * @return
   * @throws Exception
   */
	public InfoTable createAlertSummaryInfoTable() throws Exception {
		return InfoTableInstanceFactory.createInfoTableFromDataShape("AlertSummary");
	}
	
	/**
	 * Query the alert summary queue by setting up opportunistic filtering/sorts using a JSONObject query passed in from the client
	 * This function is shared by all public EntityServices on the alert summary manager
	 *
	 */
	public InfoTable queryEntries(Double maxItems, String propertyName, Boolean isFiltered, Boolean onlyAcknowledged, Boolean onlyUnacknowledged, JSONObject query) throws Exception {
		IFilter filters = null;
		ISort sorters = null;
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("AlertSummary");
		
		if (query != null) {
			// instantiate query
			Query parsedQuery = new Query(query);
			// The query is parsed against the AlertSummary shape, so filter and sort fields
			// resolve to its columns.
			parsedQuery.parseQuery(it);
			
			// reference filters
			filters = parsedQuery.getFilters();
			sorters = parsedQuery.getSorters();
		}
		
		if (maxItems == null) {
			// Without a limit, at most 500 rows are returned.
			maxItems = new Double(500);
		}
		
		// number of rows added so far
		int nItemCount = 0;		

		// get the current system time.
		long now = DateTime.now().getMillis();
		
		// Permission results are cached per call, so each source thing is looked up at most once
		// per query.
		HashSet<String> permittedThings = new HashSet<String>();
		HashSet<String> deniedThings = new HashSet<String>();
		for (AlertSummaryEntry entry : this.values()) {
			
			// handle security
			if (isFiltered && !permittedThings.contains(entry.getSourceThing())) {
				// if this source is not part of the denied list
				if (deniedThings.contains(entry.getSourceThing())) continue;
				
				Thing thing = ThingManager.getInstance().getEntity(entry.getSourceThing());
				if (thing == null) { // this cannot be found or we don't have permission to see it
					deniedThings.add(entry.getSourceThing());
					continue;
				}
				else {
					permittedThings.add(entry.getSourceThing());
				}
			}			
			
			// handle key parameters
			// onlyUnacknowledged takes precedence: skip acknowledged alerts when it is set,
			// otherwise skip unacknowledged alerts when onlyAcknowledged is set
			if ((onlyAcknowledged || onlyUnacknowledged) &&
					(onlyUnacknowledged ? entry.getAlertRecord().isAcknowledged() : 
					 (onlyAcknowledged && !entry.getAlertRecord().isAcknowledged()))){
				continue;
			}
			
			if(StringUtilities.isNonEmpty(propertyName) && !propertyName.equals(entry.getSourceProperty())){
				continue;
			}
			
			
			// All rows share one "now", so durations are comparable across the result.
			ValueCollection values = entry.toValueCollection(now);
			
			// evaluate entry if query exists
			if (filters != null){
				
				// add entry to infotable
				if (filters.evaluateFilter(values)) {
					it.addRow(values);
					nItemCount++;
				
					// The limit counts only rows that passed the filter, taken in insertion order
					// before sorting. With a limit of 2 and 5 matches, the result is the first two
					// inserted, not the two newest.
					if (nItemCount >= maxItems)
						break;
				}
			}
			else{
				// add entry to infotable
				it.addRow(values);
				nItemCount++;

				if (nItemCount >= maxItems)
					break;
			}
		}
		
		if (sorters != null) {
			// perform sorting
			it.sortRows(sorters);
		}
		// In case sorters are not provided in query, perform a sort on timestamp entries in reverse order
		else{
			// The default order is newest timestamp first.
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter("timestamp", false));
			it.sortRows(sorts);
		}
		
		
		return it;
	}  
}
