/*
 * Unit tests for the info-table functions Aggregator, Interpolator and Intersect, run on small
 * tables built in memory from JSON rows. devices supplies three North rows with temperatures and
 * one East row without any. bySite indexes a grouped result by its site column so assertions can
 * pick a group regardless of row order.
 */
package com.brilabex.types.data.projections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 21 (info-table functions): grouping with aggregates, and joins of two tables.
 */
public class AggregateAndJoinTest {

	/**
	 * Three North rows hold temperatures 4, 6 and 11; Tank1 in East has no temp, which gives the
	 * empty-group case.
	 */
	private static InfoTable devices() throws Exception {
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		table.addField(new FieldDefinition("site", BaseTypes.STRING));
		table.addField(new FieldDefinition("temp", BaseTypes.NUMBER));
		table.AddRow(new JSONObject("{name:'Pump1', site:'North', temp:4}"));
		table.AddRow(new JSONObject("{name:'Pump2', site:'North', temp:6}"));
		table.AddRow(new JSONObject("{name:'Valve1', site:'North', temp:11}"));
		table.AddRow(new JSONObject("{name:'Tank1', site:'East'}"));
		return table;
	}

	/**
	 * Each site maps to its row, which works here because a grouped result holds one row per site.
	 */
	private static Map<String, ValueCollection> bySite(InfoTable table) {
		Map<String, ValueCollection> rows = new HashMap<>();
		for (ValueCollection row : table.getRows()) {
			rows.put(row.getStringValue("site"), row);
		}
		return rows;
	}

	@Test
	public void aggregatesPerGroup() throws Exception {
		// Columns and aggregates pair by position and each output is named aggregate_column, so
		// for North SUM_temp is 4+6+11=21, count_temp is 3, AVERAGE_temp is 21/3=7, MAX_temp is 11
		// and MIN_temp is 4.
		InfoTable result = Aggregator.aggregate(devices(), "temp,temp,temp,temp,temp", "SUM,count,AVERAGE,MAX,MIN", "site");
		assertEquals(2, result.getRowCount().intValue());
		ValueCollection north = bySite(result).get("North");
		assertEquals(21.0, north.getValue("SUM_temp"));
		assertEquals(3.0, north.getValue("count_temp"));
		assertEquals(7.0, north.getValue("AVERAGE_temp"));
		assertEquals(11.0, north.getValue("MAX_temp"));
		assertEquals(4.0, north.getValue("MIN_temp"));
		// a group whose values are all missing counts nothing and has no average
		ValueCollection east = bySite(result).get("East");
		assertEquals(0.0, east.getValue("count_temp"));
		assertNull(east.getValue("AVERAGE_temp"));
	}

	@Test
	public void interpolatesARangeAfterTheLastRow() throws Exception {
		InfoTable readings = new InfoTable();
		readings.addField(new FieldDefinition("time", BaseTypes.DATETIME));
		readings.addField(new FieldDefinition("temp", BaseTypes.NUMBER));
		readings.AddRow(new JSONObject("{time:1000, temp:4}"));
		readings.AddRow(new JSONObject("{time:2000, temp:6}"));
		// the range has no readings, so no bucket gets a value
		InfoTable result = Interpolator.interpolate(readings, "time", "temp", "INTERVAL", 1000.0, "LAST", new DateTime(5000L), new DateTime(9000L), true);
		// Readings end at 2000 and the range 5000 to 9000 holds none of them, so the result is
		// empty rather than five filled buckets.
		assertEquals(0, result.getRowCount().intValue());
	}

	@Test
	public void joinsOnEqualColumns() throws Exception {
		InfoTable sites = new InfoTable();
		sites.addField(new FieldDefinition("siteName", BaseTypes.STRING));
		sites.addField(new FieldDefinition("region", BaseTypes.STRING));
		sites.AddRow(new JSONObject("{siteName:'North', region:'EU'}"));
		sites.AddRow(new JSONObject("{siteName:'West', region:'US'}"));

		// Left columns name and site are joined with right column region on site equal to
		// siteName; Inner keeps only the three North devices, so East and West drop out.
		InfoTable inner = Intersect.intersect(devices(), sites, "name,site", "region", "site", "siteName", "Inner");
		assertEquals(3, inner.getRowCount().intValue());
		// Row 0 is Pump1, a North device, so its region is EU.
		assertEquals("EU", inner.getRow(0).getStringValue("region"));

		// Full keeps Tank1 without a region and West without a device
		InfoTable full = Intersect.intersect(devices(), sites, "name,site", "region", "site", "siteName", "Full");
		// Full keeps the three matches plus unmatched Tank1 and unmatched West, 3 + 1 + 1 = 5
		// rows.
		assertEquals(5, full.getRowCount().intValue());
		Map<String, ValueCollection> rows = new HashMap<>();
		for (ValueCollection row : full.getRows()) {
			// A missing side concatenates as the text null, giving keys such as Tank1/null and
			// null/US.
			rows.put(row.getStringValue("name") + "/" + row.getStringValue("region"), row);
		}
		assertTrue(rows.containsKey("Tank1/null"));
		assertTrue(rows.containsKey("null/US"));
	}
}
