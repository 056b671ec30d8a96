/*
 * Exposes info-table operations as callable services. These cover conversion to and from XML and
 * JSON, creating empty or shape-based tables, joins and unions, single-column filters, sorting,
 * aggregation, time shifting and interpolation, and query-driven select, delete and update. Most
 * services pass their arguments unchanged to a static helper in a projection class and return its
 * result. Each filter service first checks that the named field exists, puts one filter in an
 * AndFilterCollection and returns what filterRowsToNewTable yields, converting string comparison
 * values to the field's base type where a value is compared. The class has no fields, so the
 * services share no state and need no call order.
 */
package com.brilabex.resources.queries;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.datashape.DataShape;
import com.brilabex.dsl.projections.DerivedFields;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.BetweenFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.MissingValueFilter;
import com.brilabex.types.data.filters.NearFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.data.filters.TagFilter;
import com.brilabex.types.data.projections.Aggregator;
import com.brilabex.types.data.projections.Combiner;
import com.brilabex.types.data.projections.DeleteQuery;
import com.brilabex.types.data.projections.Distinct;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.data.projections.Interpolator;
import com.brilabex.types.data.projections.Intersect;
import com.brilabex.types.data.projections.Pivot;
import com.brilabex.types.data.projections.Renamer;
import com.brilabex.types.data.projections.TimeShift;
import com.brilabex.types.data.projections.Union;
import com.brilabex.types.data.projections.UpdateQuery;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Resource subclass with no fields of its own; each service works only on its arguments. Several
 * parameters declare a defaultValue aspect in their annotations, but the Java bodies never apply
 * those defaults themselves, so a null argument reaching a method here stays null.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class InfoTableFunctions extends Resource {
    // Nothing to initialise, since the class keeps no state; any instance behaves the same as any
    // other.
    public InfoTableFunctions() {
    }

   // Converts an XML document into an info table by handing its root element, not the Document
   // node itself, to InfoTable.fromXML.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "FromXML",
       description = "Convert XML into an info table",
       category = "Conversion"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable FromXML(@BrilabexServiceParameter(
       name = "xml",
       description = "XML content",
       baseType = "XML"
   ) Document xml) throws Exception {
      // getDocumentElement is called on xml without a null check, so a null argument fails here
      // with a NullPointerException. The SerializationOptions built from an empty
      // SerializationOption array sets no option.
      return InfoTable.fromXML(xml.getDocumentElement(), new SerializationOptions(new SerializationOption[0]));
   }

   // Hands the JSON object straight to InfoTable.fromJSON with no options and no null check here,
   // so all parsing rules and failures are those of that method.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "FromJSON",
       description = "Convert JSON into an info table",
       category = "Conversion"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable FromJSON(@BrilabexServiceParameter(
       name = "json",
       description = "JSON content",
       baseType = "JSON"
   ) JSONObject json) throws Exception {
      return InfoTable.fromJSON(json);
   }

   // Service form of the table-to-JSON conversion; it takes no options from the caller and routes
   // through toJSON below, so the null check on table in that method applies to service calls too.
   @Deprecated
   @BrilabexExtensionApiMethod(
       since = {6, 6},
       deprecatedSince = {8, 4}
   )
   @BrilabexServiceDefinition(
       name = "ToJSON",
       description = "Convert an info table into JSON",
       category = "Conversion"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "JSON"
   )
   public JSONObject ToJSON(@BrilabexServiceParameter(
       name = "table",
       description = "Info table",
       baseType = "INFOTABLE"
   ) InfoTable table) throws Exception {
      // An empty option array means no serialization option is set, the same empty options that
      // FromXML passes for the opposite direction.
      SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
      return this.toJSON(table, options);
   }

   // Unannotated overload for Java callers that need to choose serialization options; it is the
   // only conversion method in this class that rejects null arguments explicitly before delegating
   // to the table's own toJSON.
   public JSONObject toJSON(InfoTable table, SerializationOptions options) throws Exception {
      // Both checks run before any serialization work, so a null argument fails with a message
      // naming it rather than deeper in the call; table is checked first, so when both are null
      // the table message is the one raised.
      ArgumentValidator.validateNotNull(table, "Argument [table] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      return table.toJSON(options);
   }

   // Returns t1.clone() when a table is given and a new empty InfoTable when t1 is null, so this
   // service never returns null and never fails on a missing input.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Clone",
       description = "Clone an info table",
       category = "Creation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Clone(@BrilabexServiceParameter(
       name = "t1",
       description = "First table to join",
       baseType = "INFOTABLE"
   ) InfoTable t1) throws Exception {
      return t1 != null ? t1.clone() : new InfoTable();
   }

   // Join service whose result comes entirely from Intersect.intersect; the column and join-column
   // lists travel as raw comma-separated strings, and any splitting, matching of join columns by
   // position or validation happens in that helper.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Intersect",
       description = "Returns an inner join of the two infotables",
       category = "Combination"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Intersect(@BrilabexServiceParameter(
       name = "t1",
       description = "First table to join",
       baseType = "INFOTABLE"
   ) InfoTable t1, @BrilabexServiceParameter(
       name = "t2",
       description = "Second table to join",
       baseType = "INFOTABLE"
   ) InfoTable t2, @BrilabexServiceParameter(
       name = "columns1",
       description = "Comma separated list of columns to include from table 1",
       baseType = "STRING"
   ) String columns1, @BrilabexServiceParameter(
       name = "columns2",
       description = "Comma separated list of columns to include from table 2",
       baseType = "STRING"
   ) String columns2, @BrilabexServiceParameter(
       name = "joinColumns1",
       description = "Comma separated list of columns from table 1 on which to join",
       baseType = "STRING"
   ) String joinColumns1, @BrilabexServiceParameter(
       name = "joinColumns2",
       description = "Comma separated list of columns from table 2 on which to join",
       baseType = "STRING"
   ) String joinColumns2, @BrilabexServiceParameter(
       name = "joinType",
       description = "Join type (INNER, LEFT, RIGHT, FULL)",
       baseType = "STRING",
       aspects = {"defaultValue:INNER"}
   ) String joinType) throws Exception {
      // joinType is passed as received; the INNER default lives only in the parameter metadata, so
      // a direct Java call with null hands null to the helper.
      return Intersect.intersect(t1, t2, columns1, columns2, joinColumns1, joinColumns2, joinType);
   }

   // Pivot service: names which columns of t hold the timestamp, the name and the value, and
   // leaves the whole reshaping to Pivot.pivot without checking here that those columns exist.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Pivot",
       description = "Returns a transformation of a dataset with timestamp, name and value columns",
       category = "Transformation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Pivot(@BrilabexServiceParameter(
       name = "t",
       description = "Source data",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "timestampColumn",
       description = "Timestamp column",
       baseType = "STRING"
   ) String timestampColumn, @BrilabexServiceParameter(
       name = "nameColumn",
       description = "Name column",
       baseType = "STRING"
   ) String nameColumn, @BrilabexServiceParameter(
       name = "valueColumn",
       description = "Value column",
       baseType = "STRING"
   ) String valueColumn) throws Exception {
      return Pivot.pivot(t, timestampColumn, nameColumn, valueColumn);
   }

   // Union service; the parameter description requires both tables to share a DataShape, but this
   // method does not compare the shapes itself, so any such check or failure comes from
   // Union.union.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Union",
       description = "Returns a single infotable with values from two tables.  The tables must have the same DataShape.",
       category = "Combination"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Union(@BrilabexServiceParameter(
       name = "t1",
       description = "First table to join",
       baseType = "INFOTABLE"
   ) InfoTable t1, @BrilabexServiceParameter(
       name = "t2",
       description = "Second table to join",
       baseType = "INFOTABLE"
   ) InfoTable t2) throws Exception {
      return Union.union(t1, t2);
   }

   // Shifts the timestamp column of t by a whole number of seconds through TimeShift.shift; the
   // column name and shift are forwarded after one conversion of the shift value.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "TimeShift",
       description = "Shift the time values for an infotable by a given amount",
       category = "TimeInterpolation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable TimeShift(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to truncate",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "timestampField",
       description = "Name of the timestamp field",
       baseType = "STRING",
       aspects = {"defaultValue:timestamp"}
   ) String timestampField, @BrilabexServiceParameter(
       name = "shift",
       description = "Number of seconds to shift the values",
       baseType = "NUMBER",
       aspects = {"defaultValue:0"}
   ) Double shift) throws Exception {
      // intValue truncates toward zero, so a shift of 90.9 becomes 90 seconds and -2.5 becomes -2;
      // fractional seconds are dropped. A null shift throws a NullPointerException when intValue
      // is called, because the defaultValue of 0 is not applied in this code.
      return TimeShift.shift(t, timestampField, shift.intValue());
   }

   // Returns the first rows of t up to the requested count, using topNToNewTable on the table
   // itself.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "TopN",
       description = "Returns the top n rows",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable TopN(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to truncate",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "maxItems",
       description = "Number of rows to return",
       baseType = "NUMBER",
       aspects = {"defaultValue:500"}
   ) Double maxItems) throws Exception {
      // maxItems is truncated by intValue, so 10.9 asks for 10 rows; a null maxItems throws a
      // NullPointerException here, as the 500 default appears only in the metadata.
      return t.topNToNewTable(maxItems.intValue());
   }

   // Adds computed columns to t; the names, base types and expressions arrive as three raw
   // comma-separated strings, and any splitting, pairing by position and expression evaluation is
   // done by DerivedFields.deriveFields.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "DeriveFields",
       description = "Add additional columns based on expressions to existing infotable",
       category = "Calculations"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable DeriveFields(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to calculate on",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "columns",
       description = "Comma separated list of new field names",
       baseType = "STRING"
   ) String columns, @BrilabexServiceParameter(
       name = "types",
       description = "Comma separated list of base types for new fields",
       baseType = "STRING"
   ) String types, @BrilabexServiceParameter(
       name = "expressions",
       description = "Comma separated list of expressions",
       baseType = "STRING"
   ) String expressions) throws Exception {
      return DerivedFields.deriveFields(t, columns, types, expressions);
   }

   // Renames one column by passing the table and both names to Renamer.rename; no check here that
   // from exists or that to is free.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "RenameField",
       description = "Return an infotable with a column renamed",
       category = "Columns"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable RenameField(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to rename",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "from",
       description = "Old field name",
       baseType = "STRING"
   ) String from, @BrilabexServiceParameter(
       name = "to",
       description = "New field name",
       baseType = "STRING"
   ) String to) throws Exception {
      return Renamer.rename(t, from, to);
   }

   // Grouped aggregation whose work is all in Aggregator.aggregate; columns, aggregate types such
   // as MIN, MAX, AVERAGE, SUM or COUNT, and group-by columns are all passed as raw
   // comma-separated strings.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Aggregate",
       description = "",
       category = "Aggregates"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Aggregate(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to aggregate",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "columns",
       description = "Comma separated list of columns to aggregate",
       baseType = "STRING"
   ) String columns, @BrilabexServiceParameter(
       name = "aggregates",
       description = "Comma separated list of aggregate types (MIN, MAX, AVERAGE, SUM, COUNT)",
       baseType = "STRING"
   ) String aggregates, @BrilabexServiceParameter(
       name = "groupByColumns",
       description = "Comma separated list of columns to group on",
       baseType = "STRING"
   ) String groupByColumns) throws Exception {
      return Aggregator.aggregate(t, columns, aggregates, groupByColumns);
   }

   // Keeps or drops rows whose field value is in a given set, depending on inclusive; the set
   // comes from a semicolon-separated string.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "SetFilter",
       description = "Set of values filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable SetFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "matchValues",
       description = "Semicolon separated list of values to match",
       baseType = "STRING"
   ) String matchValues, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      // The AND collection holds exactly one filter in every filter service of this class, so a
      // row passes exactly when that single filter passes it.
      AndFilterCollection filters = new AndFilterCollection();
      // An unknown field name fails fast with an exception naming it, rather than building a
      // filter on a column the table lacks; this check precedes every other use of the field.
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // String.split takes a regular expression in which ";" is a literal, so "red;green;blue"
         // yields three values, while trailing empty pieces are dropped, so "red;green;" yields
         // two. Copying Arrays.asList into a new ArrayList gives a resizable list instead of the
         // fixed-size array view. A null matchValues throws a NullPointerException on split.
         filters.addFilter(new SetFilter(fieldName, new ArrayList(Arrays.asList(matchValues.split(";"))), inclusive));
         return t.filterRowsToNewTable(filters);
      }
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "LikeFilter",
       description = "Pattern matching filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable LikeFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "pattern",
       description = "Pattern to match",
       baseType = "STRING"
   ) String pattern, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      // Pattern filter built on LikeFilter after the usual field check; it shares its filter class
      // with RegexFilter.
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Third argument true and fifth false; RegexFilter passes the same class with these two
         // flags reversed, and that pair of flags is the only difference between the two services'
         // code.
         filters.addFilter(new LikeFilter(fieldName, pattern, true, inclusive, false));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Regular-expression counterpart of LikeFilter: same checks, same LikeFilter class, with the
   // two flags swapped.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "RegexFilter",
       description = "Pattern matching filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable RegexFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "pattern",
       description = "Pattern to match",
       baseType = "STRING"
   ) String pattern, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Third argument false and fifth true, the mirror of LikeFilter; inclusive sits in the
         // fourth position in both.
         filters.addFilter(new LikeFilter(fieldName, pattern, false, inclusive, true));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Range filter on one field with a lower and an upper bound, both supplied as strings and typed
   // from the column before filtering.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "BetweenFilter",
       description = "Range filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable BetweenFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "minValue",
       description = "Minimum value for range",
       baseType = "STRING"
   ) String minValue, @BrilabexServiceParameter(
       name = "maxValue",
       description = "Maximum value for range",
       baseType = "STRING"
   ) String maxValue, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      // New collection per call, so nothing from an earlier filter call leaks into this one.
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Both bounds are converted with ConvertToPrimitive using the field's base type, and
         // getValue extracts the underlying value, so the filter compares values of the column's
         // type rather than raw strings. getField is looked up again for each bound; the null
         // check above guarantees it succeeds.
         filters.addFilter(new BetweenFilter(fieldName, BaseTypes.ConvertToPrimitive(minValue, t.getField(fieldName).getBaseType()).getValue(), BaseTypes.ConvertToPrimitive(maxValue, t.getField(fieldName).getBaseType()).getValue(), inclusive));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Greater-than-or-equal filter; the string value is converted to the field's base type and
   // paired with the integer comparison code -2.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "GEFilter",
       description = "Greater than or equal filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable GEFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "value",
       description = "Value to compare",
       baseType = "STRING"
   ) String value) throws Exception {
      // Every comparison service below follows the same three steps: check the field, convert the
      // string value to the field's base type, and add one RangeFilter carrying its own integer
      // code.
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // integer comparison codes of RangeFilter's legacy constructor
         filters.addFilter(new RangeFilter(fieldName, -2, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Greater-than filter, identical to GEFilter apart from the comparison code.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "GTFilter",
       description = "Greater than filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable GTFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "value",
       description = "Value to compare",
       baseType = "STRING"
   ) String value) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Code -1 here; the six comparison services in this class use the codes -2, -1, 0, 1, 2
         // and -3, one per service, so changing one code changes which rows that service keeps.
         filters.addFilter(new RangeFilter(fieldName, -1, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Less-than-or-equal filter using the same conversion path and the code 2.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "LEFilter",
       description = "Less than or equal filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable LEFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "value",
       description = "Value to compare",
       baseType = "STRING"
   ) String value) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Code 2 is the mirror of GEFilter's -2 in sign.
         filters.addFilter(new RangeFilter(fieldName, 2, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Less-than filter using the same conversion path and the code 1.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "LTFilter",
       description = "Less than filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable LTFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "value",
       description = "Value to compare",
       baseType = "STRING"
   ) String value) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Code 1 is the mirror of GTFilter's -1 in sign.
         filters.addFilter(new RangeFilter(fieldName, 1, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Plain Java overload of EQFilter with no service definition; it uses the integer code 0 and
   // passes no case-sensitivity flag, unlike the four-argument overload below that is registered
   // as the EQFilter service.
   @BrilabexExtensionApiMethod(since = {6, 6})
   public InfoTable EQFilter(InfoTable t, String fieldName, String value) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // value is converted to the field's base type before the equality test, as in the other
         // comparison services.
         filters.addFilter(new RangeFilter(fieldName, 0, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Registered EQFilter service: it names the comparison with RangeFilter.Type.EQ instead of an
   // integer code and forwards a case-sensitivity flag.
   @BrilabexExtensionApiMethod(since = {7, 3})
   @BrilabexServiceDefinition(
           name = "EQFilter",
           description = "Equality filter with case sensitivity flag",
           category = "Filters"
   )
   @BrilabexServiceResult(
           name = "result",
           description = "Resultant data",
           baseType = "INFOTABLE"
   )
   public InfoTable EQFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "value",
       description = "Value to compare",
       baseType = "STRING"
   ) String value,@BrilabexServiceParameter(
           name = "isCaseSensitive",
           description = "Flag to turn case sensitivity on/off",
           baseType = "BOOLEAN",
           aspects = {"defaultValue:false"}
   ) Boolean isCaseSensitive) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // isCaseSensitive is forwarded as received; its false default exists only in the
         // metadata, so a direct call with null passes null into RangeFilter.
         filters.addFilter(new RangeFilter(fieldName, RangeFilter.Type.EQ, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue(), isCaseSensitive));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Not-equal filter using the same conversion path as the other comparison services, with the
   // code -3.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "NEFilter",
       description = "Not equal filter",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable NEFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "value",
       description = "Value to compare",
       baseType = "STRING"
   ) String value) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // Code -3 has no sign-mirrored partner among the codes used here; the comparison and
         // conversion steps are otherwise the same as EQFilter's.
         filters.addFilter(new RangeFilter(fieldName, -3, BaseTypes.ConvertToPrimitive(value, t.getField(fieldName).getBaseType()).getValue()));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Keeps or drops rows by distance of a location field from a centre point; only the field name
   // is checked here, and location, searchRadius and units such as K, M or N go to NearFilter
   // unchecked.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "NearFilter",
       description = "Location filter (nearness)",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable NearFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "location",
       description = "Center point of search",
       baseType = "LOCATION"
   ) Location location, @BrilabexServiceParameter(
       name = "searchRadius",
       description = "Search radius",
       baseType = "NUMBER"
   ) Double searchRadius, @BrilabexServiceParameter(
       name = "units",
       description = "Search radius units (K = km, M = miles, N = nautical miles)",
       baseType = "STRING"
   ) String units, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         // The radius stays a Double, with no truncation, unlike the count arguments of TopN and
         // TimeShift.
         filters.addFilter(new NearFilter(fieldName, location, searchRadius, units, inclusive));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Filters on a tag-valued field with a TagCollection; the field is checked, and the tags go to
   // TagFilter as given.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "TagFilter",
       description = "Filter by tag value(s)",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable TagFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "tags",
       description = "Tags to filter on",
       baseType = "TAGS",
       aspects = {"tagType:DataTags"}
   ) TagCollection tags, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         filters.addFilter(new TagFilter(fieldName, tags, inclusive));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Filters rows on whether the field has a value; no comparison value is taken, only the field
   // name and inclusive.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "MissingValueFilter",
       description = "Filter by missing value(s)",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable MissingValueFilter(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to filter",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "fieldName",
       description = "Field name on which to filter",
       baseType = "STRING"
   ) String fieldName, @BrilabexServiceParameter(
       name = "inclusive",
       description = "Include or exclude matching rows",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean inclusive) throws Exception {
      AndFilterCollection filters = new AndFilterCollection();
      if(t.getField(fieldName) == null) {
         throw new Exception("Invalid Field Name In Filter: " + fieldName);
      } else {
         filters.addFilter(new MissingValueFilter(fieldName, inclusive));
         return t.filterRowsToNewTable(filters);
      }
   }

   // Sorts on one column. Unlike the filters, it reorders the given table with sortRows and
   // returns that same instance, so the caller's table changes order and the result is not a
   // separate copy.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Sort",
       description = "Sort InfoTable on a specified field",
       category = "Sorting"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Sort(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to sort",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "sortColumn",
       description = "Column on which to sort",
       baseType = "STRING"
   ) String sortColumn, @BrilabexServiceParameter(
       name = "ascending",
       description = "Ascending or descending sort (ascending = true)",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean ascending) throws Exception {
      // The sort collection holds exactly one GenericSorter, so ties on sortColumn keep whatever
      // order sortRows gives them.
      SortCollection sorters = new SortCollection();
      if(t.getField(sortColumn) == null) {
         throw new Exception("Invalid Field Name In Sort: " + sortColumn);
      } else {
         // ascending true sorts ascending and false descending, per the parameter description; a
         // null ascending is passed to GenericSorter as received.
         GenericSorter sort = new GenericSorter(sortColumn, ascending);
         sorters.addSort(sort);
         t.sortRows(sorters);
         // Returning t itself means a caller that keeps using the original reference sees the
         // sorted order too.
         return t;
      }
   }

   // Time-based resampling of t through Interpolator.interpolate; all nine arguments are forwarded
   // unchanged, including count as a Double and the date range bounds, with no validation here.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Interpolate",
       description = "Perform time-based interpolation on an InfoTable",
       category = "TimeInterpolation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Interpolate(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to sort",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "timeColumn",
       description = "Time column name",
       baseType = "STRING"
   ) String timeColumn, @BrilabexServiceParameter(
       name = "columns",
       description = "Semicolon separated list of field names",
       baseType = "STRING"
   ) String columns, @BrilabexServiceParameter(
       name = "mode",
       description = "Interpolation Mode (ROWCOUNT or INTERVAL)",
       baseType = "STRING"
   ) String mode, @BrilabexServiceParameter(
       name = "count",
       description = "Number of rows to return",
       baseType = "NUMBER"
   ) Double count, @BrilabexServiceParameter(
       name = "stats",
       description = "Statistic type for interpolation (LAST, SMOOTH, AVG, TAVG, MIN, MAX)",
       baseType = "STRING"
   ) String stats, @BrilabexServiceParameter(
       name = "startDate",
       description = "Start date of range",
       baseType = "DATETIME"
   ) DateTime startDate, @BrilabexServiceParameter(
       name = "endDate",
       description = "End date of range",
       baseType = "DATETIME"
   ) DateTime endDate, @BrilabexServiceParameter(
       name = "ignoreMissingData",
       description = "Ignore missing data in calculations",
       baseType = "BOOLEAN",
       aspects = {"defaultValue:true"}
   ) Boolean ignoreMissingData) throws Exception {
      return Interpolator.interpolate(t, timeColumn, columns, mode, count, stats, startDate, endDate, ignoreMissingData);
   }

   // Merges several time series into one table. The input is itself a table whose rows each carry
   // a series name in the column "name" and that series' info table in the column "data".
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Combine",
       description = "Combine multiple time series data sets to an InfoTable",
       category = "Interpolation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE",
       aspects = {"dataShape:TimeSeriesDataset"}
   )
   public InfoTable Combine(@BrilabexServiceParameter(
       name = "tables",
       description = "Info tables to combine",
       baseType = "INFOTABLE"
   ) InfoTable tables) throws Exception {
      // A null input yields a new empty InfoTable instead of an exception.
      if(tables == null) {
         return new InfoTable();
      } else {
         // The two lists are appended together, so the name at position i always belongs to the
         // dataset at position i when they reach Combiner.combine.
         ArrayList<String> names = new ArrayList<>();
         ArrayList<InfoTable> datasets = new ArrayList<>();

         // each row holds a series name and its data table; incomplete rows are skipped
         for(ValueCollection values : tables.getRows()) {
            String name = values.getStringValue("name");
            // The cast throws a ClassCastException if the data column holds something other than
            // an InfoTable.
            InfoTable dataset = (InfoTable)values.getValue("data");
            // Incomplete rows are dropped. For rows (A, t1), (empty name, t2), (B, null), (C, t3),
            // names becomes [A, C] and datasets [t1, t3].
            if(StringUtilities.isNonEmpty(name) && dataset != null) {
               names.add(name);
               datasets.add(dataset);
            }
         }

         // When every row is skipped, both lists are empty, and how that case comes out is decided
         // by Combiner.combine.
         return Combiner.combine(names, datasets);
      }
   }

   // Reduces t to distinct rows over the given comma-separated columns, all by Distinct.distinct.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Distinct",
       description = "Extract a set of distinct values for a specified field",
       category = "Aggregates"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Distinct(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to reduce to distinct rows",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "columns",
       description = "Comma separated list of columns to determine distinct rows",
       baseType = "STRING"
   ) String columns) throws Exception {
      return Distinct.distinct(t, columns);
   }

   // Runs a JSON query object against t through GenericQuery.query; parsing and applying the query
   // are done there.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "Query",
       description = "Generic query",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable Query(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to query",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "query",
       description = "Query expression",
       baseType = "QUERY"
   ) JSONObject query) throws Exception {
      return GenericQuery.query(t, query);
   }

   // Removes rows matching a JSON query through DeleteQuery.delete; this method adds no check on t
   // or query.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "DeleteQuery",
       description = "Delete rows that match a query",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable DeleteQuery(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to query",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "query",
       description = "Query expression",
       baseType = "QUERY"
   ) JSONObject query) throws Exception {
      return DeleteQuery.delete(t, query);
   }

   // Sets fields on rows matching a query, taking the new values from a one-row info table.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "UpdateQuery",
       description = "Update rows that match a query with a provided set of values",
       category = "Filters"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable UpdateQuery(@BrilabexServiceParameter(
       name = "t",
       description = "Info table to query",
       baseType = "INFOTABLE"
   ) InfoTable t, @BrilabexServiceParameter(
       name = "query",
       description = "Query expression",
       baseType = "QUERY"
   ) JSONObject query, @BrilabexServiceParameter(
       name = "values",
       description = "Fields/values to update",
       baseType = "INFOTABLE"
   ) InfoTable values) throws Exception {
      // Checks run in a fixed order: values null, then query null, then row count, so with both
      // missing the values message wins.
      if(values == null) {
         throw new Exception("Invalid values provided to UpdateQuery");
      } else if(query == null) {
         throw new Exception("Invalid query provided to UpdateQuery");
      } else if(values.getRowCount().intValue() != 1) {
         // Exactly one row is required, so a values table with zero or two rows is rejected before
         // any row of t is touched.
         throw new Exception("Invalid Number of values provided to UpdateQuery");
      } else {
         // Only that single row is passed on, so its columns and values decide which fields get
         // updated; t itself is not checked here.
         return UpdateQuery.update(t, query, values.getFirstRow());
      }
   }

   // Creates an empty info table shaped by a named data shape found through the DataShapeManager
   // instance.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "CreateInfoTableFromDataShape",
       description = "Create an InfoTable from a specified data shape",
       category = "Creation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable CreateInfoTableFromDataShape(@BrilabexServiceParameter(
       name = "infoTableName",
       description = "Name for the infotable",
       baseType = "STRING",
       aspects = {"defaultValue:InfoTable"}
   ) String infoTableName, @BrilabexServiceParameter(
       name = "dataShapeName",
       description = "Name of the data shape from which to create the infotable",
       baseType = "DATASHAPENAME"
   ) String dataShapeName) throws Exception {
      // getEntityDirect returns null for an unknown name, which the next check turns into a "Type
      // not found" exception naming the shape in brackets.
      DataShape ds = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
      if(ds == null) {
         throw new Exception("Type not found: [" + dataShapeName + "]");
      } else {
         // The table is built from shallowClone() of the shape's definition rather than from the
         // definition object itself.
         return new InfoTable(ds.getDataShape().shallowClone());
      }
   }

   // Returns an empty InfoTable built with the no-argument constructor, with no data shape.
   @BrilabexExtensionApiMethod(since = {6, 6})
   @BrilabexServiceDefinition(
       name = "CreateInfoTable",
       description = "Create an empty InfoTable",
       category = "Creation"
   )
   @BrilabexServiceResult(
       name = "result",
       description = "Resultant data",
       baseType = "INFOTABLE"
   )
   public InfoTable CreateInfoTable(@BrilabexServiceParameter(
       name = "infoTableName",
       description = "Name for the infotable",
       baseType = "STRING",
       aspects = {"defaultValue:InfoTable"}
   ) String infoTableName) {
      // Same result as Clone with a null argument.
      return new InfoTable();
   }
}
