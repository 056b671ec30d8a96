/*
 * String constants for the Integrity connector: the result column name, type names usable in
 * annotations, command names, and, for each service parameter, its name, description and base
 * type. Each nested Params class bundles the three attributes a @BrilabexServiceParameter
 * annotation needs, as Connect does with EffectiveUser, so a parameter is described once and
 * reused. All values are compile-time constants, which annotation attributes require.
 */
package com.brilabex.connectors.integritylm;

public class IntegrityLMConstants {

	/**
	 * The private constructor stops instantiation from outside, since the class only holds
	 * constants.
	 */
	private IntegrityLMConstants() {}
	
	public static final class Fields {
		/**
		 * Column that Connect and DisconnectAll read from the Invoke result and name in their
		 * result annotations.
		 */
		public static final String RESULT = "result";
	}
	
	/**
	 * Type names as plain strings, so they can be used in annotation attributes, which need
	 * compile-time constants. This nested name differs from com.brilabex.types.BaseTypes, so
	 * imports must pick the intended one.
	 */
	public static final class BaseTypes {
		/**
		 * USERNAME equals the baseType that the super-user field uses in the connector's
		 * configuration table annotation.
		 */
		public static final String USERNAME = "USERNAME";
		public static final String BOOLEAN = "BOOLEAN";
		public static final String DATA_SHAPE_NAME = "DATASHAPENAME";
		public static final String DATE_TIME = "DATETIME";
		public static final String INFOTABLE = "INFOTABLE";
		public static final String INTEGER = "INTEGER";
		public static final String NOTHING = "NOTHING";
		public static final String PASSWORD = "PASSWORD";
		public static final String QUERY = "QUERY";
		public static final String STRING = "STRING";
	}
	
	public static final class Commands {
		/**
		 * Same value as the connector's private COMMAND_CONNECT, which is what Connect sends as
		 * its command.
		 */
		public static final String CONNECT = "connect";
		public static final String ISSUES = "issues";
	}
	
	/**
	 * Inside these classes BaseTypes resolves to the nested constants class above, because no
	 * other BaseTypes is imported in this file.
	 */
	public static class Params {
		public static final class ItemId {
			public static final String NAME = "itemId";
			public static final String DESCRIPTION = "The item ID";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class ItemIds {
			public static final String NAME = "itemIds";
			public static final String DESCRIPTION = "A list of Item IDs";
			/**
			 * Lists such as ItemIds travel as INFOTABLE values, while single values such as ItemId
			 * use STRING.
			 */
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class QueryName {
			public static final String NAME = "queryName";
			public static final String DESCRIPTION = "The name of the Integrity query";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class QueryDefinition {
			public static final String NAME = "queryDefinition";
			public static final String DESCRIPTION = "Brilabex query definition as JSONObject";
			public static final String BASETYPE = BaseTypes.QUERY;
		}
		
		public static final class QueryDataShape {
			public static final String NAME = "queryDataShape";
			/**
			 * Pairs with QueryDefinition, whose QUERY type carries the filter while this INFOTABLE
			 * carries the shape it is written against.
			 */
			public static final String DESCRIPTION = "The data shape of the queryDefinition.  This parameter must be specified if queryDefinition is specified";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class DataShape {
			public static final String NAME = "dataShape";
			/**
			 * DataShape and DataShapeName give the same shape in two forms, a sample table typed
			 * INFOTABLE or a name typed DATASHAPENAME.
			 */
			public static final String DESCRIPTION = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class DataShapeName {
			public static final String NAME = "dataShapeName";
			public static final String DESCRIPTION = "The data shape to use.  This controls which fields will be retrieved";
			public static final String BASETYPE = BaseTypes.DATA_SHAPE_NAME;
		}
		
		public static final class AdditionalOptions {
			public static final String NAME = "additionalOptions";
			public static final String DESCRIPTION = "A list of additional options to be added to the command (eg. showXHTML)";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class AsOfDate {
			public static final String NAME = "asOfDate";
			public static final String DESCRIPTION = "As-of date for getting historical field values as of this date";
			public static final String BASETYPE = BaseTypes.DATE_TIME;
		}
		
		public static final class AsOfLabel {
			public static final String NAME = "asOfLabel";
			/**
			 * AsOfDate and AsOfLabel each pick a point in history, one as a DATETIME and one as a
			 * label STRING.
			 */
			public static final String DESCRIPTION = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class FieldValues {
			public static final String NAME = "fieldValues";
			/**
			 * A single INFOTABLE carries every field to set in its first row, and a multi-valued
			 * field accepts either a formatted String or a nested list table.
			 */
			public static final String DESCRIPTION = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class AddedFieldValues {
			public static final String NAME = "addedFieldValues";
			/**
			 * Added and removed values change multi-valued fields step by step, while FieldValues
			 * sets a field outright.
			 */
			public static final String DESCRIPTION = "Additional values to be added to multi-valued fields of type Pick, User, Group, IBPL, or Relationship";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class RemovedFieldValues {
			public static final String NAME = "removedFieldValues";
			public static final String DESCRIPTION = "Values to be removed from multi-valued fields of type Pick, User, Group, IBPL, or Relationship";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class TypeName {
			public static final String NAME = "typeName";
			public static final String DESCRIPTION = "The name of the type";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class TypeNames {
			public static final String NAME = "typeNames";
			public static final String DESCRIPTION = "List of type names";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class ParentId {
			public static final String NAME = "parentId";
			public static final String DESCRIPTION = "The parent of the newly created node";
			/**
			 * Written as a literal that equals BaseTypes.INTEGER; FieldID does the same, and
			 * InsertLocation uses a literal equal to BaseTypes.STRING.
			 */
			public static final String BASETYPE = "INTEGER";
		}
		
		public static final class InsertLocation {
			public static final String NAME = "insertLocation";
			/**
			 * Positional values follow forms such as before:12 or after:12, with an item id after
			 * the colon.
			 */
			public static final String DESCRIPTION = "The insert location under the parent: first, last, before:id, after:id, default last.";
			public static final String BASETYPE = "STRING";
		}

		public static final class UsePlainText {
			public static final String NAME = "usePlainText";
			public static final String DESCRIPTION = "Controls whether rich text fields should be retrieved as plain text";
			public static final String BASETYPE = BaseTypes.BOOLEAN;
		}
		
		public static final class FieldName {
			public static final String NAME = "fieldName";
			public static final String DESCRIPTION = "The field name";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class FieldNames {
			public static final String NAME = "fieldNames";
			public static final String DESCRIPTION = "A list of field names";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class FieldID {
			public static final String NAME = "fieldID";
			public static final String DESCRIPTION = "The Integrity field ID";
			public static final String BASETYPE = "INTEGER";
		}
		
		public static final class RelationshipFields {
			public static final String NAME = "relationshipFields";
			public static final String DESCRIPTION = "A list of relationship fields to expand";
			public static final String BASETYPE = BaseTypes.INFOTABLE;
		}
		
		public static final class ShowExpandLevel {
			public static final String NAME = "showExpandLevel";
			public static final String DESCRIPTION = "Controls whether to show the expand level of items";
			public static final String BASETYPE = BaseTypes.BOOLEAN;
		}
		
		public static final class Path {
			public static final String NAME = "path";
			/**
			 * A STRING path resolved under the file repository, not an absolute file system path.
			 */
			public static final String DESCRIPTION = "The relative path of the file under Brilabex file repository";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class FileName {
			public static final String NAME = "fileName";
			public static final String DESCRIPTION = "The name of the attached file";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class Summary {
			public static final String NAME = "summary";
			public static final String DESCRIPTION = "The summary";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class MediaEntityName {
			public static final String NAME = "mediaEntityName";
			public static final String DESCRIPTION = "The name of of the media entity";
			public static final String BASETYPE = BaseTypes.STRING;
		}
		
		public static final class EffectiveUser {
			public static final String NAME = "effectiveUser";
			public static final String DESCRIPTION = "The effective user that is performing this operation";
			/**
			 * Typed STRING rather than USERNAME; Connect passes the value on unchanged as the
			 * effectiveUser exchange property, whose key equals NAME.
			 */
			public static final String BASETYPE = BaseTypes.STRING;
		}
	}
}
