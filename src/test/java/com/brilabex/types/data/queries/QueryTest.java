package com.brilabex.types.data.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 21: a JSON query (filters and sorts) applied to an info table by Query.
 */
public class QueryTest {

	/**
	 * pump2 is lower case to exercise case rules, and Tank1 has no temp. Only Pump1 and Valve1
	 * have locations: 0.5 degree of latitude is about 55 km, far outside a 1 km radius.
	 */
	private static InfoTable table() throws Exception {
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		table.addField(new FieldDefinition("temp", BaseTypes.NUMBER));
		table.addField(new FieldDefinition("site", BaseTypes.STRING));
		table.addField(new FieldDefinition("seen", BaseTypes.DATETIME));
		table.addField(new FieldDefinition("at", BaseTypes.LOCATION));
		table.AddRow(new JSONObject("{name:'Pump1', temp:20, site:'North', seen:1000, at:{latitude:0.015, longitude:0}}"));
		table.AddRow(new JSONObject("{name:'pump2', temp:35, site:'South', seen:2000}"));
		table.AddRow(new JSONObject("{name:'Valve1', temp:50, site:'North', seen:3000, at:{latitude:0.5, longitude:0}}"));
		table.AddRow(new JSONObject("{name:'Tank1', site:'East', seen:4000}"));
		return table;
	}

	/**
	 * Only names are collected, in output order, so each assertion checks both which rows pass and
	 * how they are sorted.
	 */
	private static List<String> run(InfoTable input, String json) throws Exception {
		Query query = new Query(new JSONObject(json));
		query.parseQuery(input);
		List<String> names = new ArrayList<>();
		for (ValueCollection row : query.processQuery(input).getRows()) {
			names.add(row.getStringValue("name"));
		}
		return names;
	}

	@Test
	public void filtersAndSortsRows() throws Exception {
		InfoTable input = table();
		// LIKE ignores case by default; BETWEEN includes both bounds; sort descending.
		assertEquals(List.of("pump2", "Pump1"), run(input,
				"{filters:{type:'And', filters:[{type:'LIKE', fieldName:'name', value:'pu%'},"
						+ "{type:'BETWEEN', fieldName:'temp', from:20, to:35}]},"
						+ "sorts:[{fieldName:'temp', isAscending:false}]}"));
		// OR; EQ on text ignores case unless told otherwise
		assertEquals(List.of("Pump1", "Valve1"), run(input,
				"{filters:{type:'OR', filters:[{type:'EQ', fieldName:'site', value:'north'},"
						+ "{type:'GT', fieldName:'temp', value:40}]}, sorts:[{fieldName:'name'}]}"));
		// a row without a value is left out by NOTBETWEEN too
		assertEquals(List.of("Valve1"), run(input,
				"{filters:{type:'NOTBETWEEN', fieldName:'temp', from:20, to:35}}"));
		// values of a DATETIME field compare as dates
		assertEquals(List.of("pump2", "Valve1"), run(input,
				"{filters:{type:'BETWEEN', fieldName:'seen', from:1500, to:3000}}"));
		// IN ignores case, so NORTH and east match North and East. Sorting by seen orders them
		// 1000, 3000, 4000.
		assertEquals(List.of("Pump1", "Valve1", "Tank1"), run(input,
				"{filters:{type:'IN', fieldName:'site', values:['NORTH', 'east']}, sorts:[{fieldName:'seen'}]}"));
		// NEAR keeps a row at the anchor itself
		assertEquals(List.of("Pump1"), run(input,
				"{filters:{type:'NEAR', fieldName:'at', location:{latitude:0.015, longitude:0}, distance:1, units:'K'}}"));
		// the input itself is left as it was
		assertEquals(4, input.getRowCount().intValue());
		// The sorts above did not reorder the input's own rows.
		assertEquals("Pump1", input.getRow(0).getStringValue("name"));
	}

	@Test
	public void unknownFieldsAndTypes() throws Exception {
		InfoTable input = table();
		// a field the table lacks matches no row
		assertEquals(List.of(), run(input, "{filters:{type:'EQ', fieldName:'color', value:'red'}}"));
		// Any exception passes, so this does not pin down which exception type is raised.
		try {
			run(input, "{filters:{type:'ALMOST', fieldName:'temp', value:1}}");
			fail("an unknown filter type must be refused");
		} catch (Exception expected) {
		}
		// without filters or sorts the input comes back as it is
		Query none = new Query(new JSONObject());
		none.parseQuery(input);
		// With no filters or sorts, processQuery returns the very same object, not a copy.
		assertSame(input, none.processQuery(input));
	}
}
