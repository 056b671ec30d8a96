/*
 * Maps each core value type to a one-byte code and a display name, and sends values of those types
 * to their primitive classes for conversion, defaults, truth tests, and binary and XML reading and
 * writing. Conversion from objects or XML elements goes through a switch on the requested type to
 * that class's static factory, and any failure becomes a single conversion message. Each binary
 * form starts with the type code byte, so the readers look that code up with fromCode before
 * choosing a class's stream reader. The remaining helpers sort types into groups used for
 * definitions, SQL columns, alerts, value streams, indexing and search.
 */
package com.brilabex.types;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.ThingCodePrimitive;
import com.brilabex.types.primitives.TimespanPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.Vec2Primitive;
import com.brilabex.types.primitives.Vec3Primitive;
import com.brilabex.types.primitives.Vec4Primitive;
import com.brilabex.types.primitives.XMLPrimitive;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Central Repository for all BrilaBex Core Types
 *
 */
public enum BaseTypes  {
	 
	/**
	 * The byte is the tag written ahead of every serialized value and read back through fromCode,
	 * so stored data depends on each code staying the same. Codes need not be contiguous (19 and
	 * 103 are unused), but they must be unique and must fit a signed byte, which makes 127 the
	 * ceiling. NOTHING, at -1, is how the binary readers recognize a null value.
	 */
	NOTHING((byte)-1,"Nothing")
	,STRING((byte)0,"String")
	,NUMBER((byte)1,"Number")
	,BOOLEAN((byte)2,"Boolean")
	,DATETIME((byte)3,"DateTime")
	,TIMESPAN((byte)4,"Timespan")
	,INFOTABLE((byte)5,"InfoTable")
	,LOCATION((byte)6,"Location")
    ,XML((byte)7,"XML")
    ,JSON((byte)8,"JSON")
	,QUERY((byte)9,"Query")
	,IMAGE((byte)10, "Image")
	,HYPERLINK((byte)11, "Hyperlink")
	,IMAGELINK((byte)12, "ImageLink")
	,PASSWORD((byte)13, "Password")
	,HTML((byte)14, "HTML")
	,TEXT((byte)15, "Text")
	,TAGS((byte)16, "Tags")
	,SCHEDULE((byte)17, "Schedule")
	,VARIANT((byte)18, "Variant")
	,GUID((byte)20, "GUID")
	,BLOB((byte)21, "BLOB")
	,INTEGER((byte)22, "Integer")
    ,LONG((byte)23, "Long")
	,VEC2((byte)24, "Vec2")
	,VEC3((byte)25, "Vec3")
	,VEC4((byte)26, "Vec4")
	,THINGCODE((byte)27, "ThingCode")
	
	// Special types used to handle strings differently
	,PROPERTYNAME((byte)50,"PropertyName")
	,SERVICENAME((byte)51,"ServiceName")
	,EVENTNAME((byte)52,"EventName")
	,THINGNAME((byte)100, "ThingName")
	,THINGSHAPENAME((byte)101, "ThingShapeName")
	,THINGTEMPLATENAME((byte)102, "ThingTemplateName")
	,DATASHAPENAME((byte)104, "DataShapeName")
	,MASHUPNAME((byte)105, "MashupName")
	,MENUNAME((byte)106, "MenuName")
	,BASETYPENAME((byte)107, "BaseTypeName")
	,USERNAME((byte)108, "UserName")
	,GROUPNAME((byte)109, "GroupName")
	,CATEGORYNAME((byte)110, "CategoryName")
	,STATEDEFINITIONNAME((byte)111, "StateDefinitionName")
	,STYLEDEFINITIONNAME((byte)112, "StyleDefinitionName")
	,MODELTAGVOCABULARYNAME((byte)113, "ModelTagVocabularyName")
	,DATATAGVOCABULARYNAME((byte)114, "DataTagVocabularyName")
	,NETWORKNAME((byte)115, "NetworkName")
	,MEDIAENTITYNAME((byte)116, "MediaEntityName")
	,APPLICATIONKEYNAME((byte)117, "ApplicationKeyName")
	,LOCALIZATIONTABLENAME((byte)118, "LocalizationTableName")
	,ORGANIZATIONNAME((byte)119, "OrganizationName")
	,DASHBOARDNAME((byte)120, "DashboardName")
	,PERSISTENCEPROVIDERPACKAGENAME((byte)121, "PersistenceProviderPackageName")
	,PERSISTENCEPROVIDERNAME((byte)122, "PersistenceProviderName")
	,PROJECTNAME((byte)123, "ProjectName")
	,THINGGROUPNAME((byte)124, "ThingGroupName")
	,NOTIFICATIONCONTENTNAME((byte)125, "NotificationContentName")
	,NOTIFICATIONDEFINITIONNAME((byte)126, "NotificationDefinitionName")
	,STYLETHEMENAME((byte)127, "StyleThemeName")
	;	
	
	/**
	 * Tag from the constant's declaration. fromCode returns the first constant whose tag matches,
	 * so a duplicate code would hide the later constant.
	 */
	private byte _code;
	/**
	 * Mixed-case display name, unlike name(); for example "DateTime" for DATETIME.
	 * fromFriendlyName matches against it.
	 */
	private String _friendlyName;
	/**
	 * Prefix of each message built by generateConversionException, for example "Unable To Convert
	 * From java.lang.String to NUMBER".
	 */
	private static final String CONVERSION_EXCEPTION = "Unable To Convert From ";
	
	/**
	 * Types a property of which cannot be indexed: those that the property store keeps only as
	 * binary, with no indexed column.
	 */
	public static final Set<BaseTypes> UNINDEXABLE_PROPERTY_TYPES = Collections.unmodifiableSet(EnumSet.of(
			IMAGE, BLOB, INFOTABLE, VARIANT, JSON, QUERY, XML, TAGS, TIMESPAN, LOCATION, PASSWORD,
			VEC2, VEC3, VEC4, THINGCODE));
	
	BaseTypes(byte code, String friendlyName){
		this._code = code;
		this._friendlyName = friendlyName;
	}
	
	public byte code(){
		return this._code;
	}
	
	public String friendlyName(){
		return this._friendlyName;
	}
	
	/**
	 * Scans all constants in order. An unknown code such as 19 gives null rather than an
	 * exception, so callers must handle null.
	 */
	public static BaseTypes fromCode(byte code) {
		for(BaseTypes type : BaseTypes.values()) {
			if(type.code() == code) return type;
		}
		return null;
	}

	/**
	 * Matching ignores case, so "datetime" and "DATETIME" both give DATETIME. A null or unknown
	 * name gives null, because equalsIgnoreCase is false for null.
	 */
	public static BaseTypes fromFriendlyName(String friendlyName) {
		for(BaseTypes type : BaseTypes.values()) {
			if(type.friendlyName().equalsIgnoreCase(friendlyName)) return type;
		}
		return null;
	}
	
	/**
	 * Lists constant names such as "DATETIME", not friendly names, in declaration order with
	 * NOTHING first. A new list is built on each call, so callers may change it.
	 */
	public static ArrayList<String> GetBaseTypeList() {
		ArrayList<String> alBaseTypes = new ArrayList<>();
		
		for(BaseTypes baseType : BaseTypes.values()) {
			alBaseTypes.add(baseType.name());
		}
		
		return alBaseTypes;
	}
	
	/**
	 * Types offered for property definitions, returned as a fresh mutable list. Compared with the
	 * field list it lacks the shape, template and base type name types, SCHEDULE and TAGS.
	 */
	public static ArrayList<String> GetPropertyDefinitionBaseTypeList() {
		return new ArrayList<>(Arrays.asList(STRING.name(), PASSWORD.name(),
				NUMBER.name(), INTEGER.name(), LONG.name(), BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(),
				LOCATION.name(), IMAGE.name(), XML.name(), JSON.name(), QUERY.name(), THINGNAME.name(),
				USERNAME.name(), GROUPNAME.name(), HYPERLINK.name(), IMAGELINK.name(), MASHUPNAME.name(),
				MENUNAME.name(), DASHBOARDNAME.name(), HTML.name(), TEXT.name(), GUID.name(), BLOB.name()));
	}
	
	/**
	 * Types offered for field definitions: the property list plus THINGSHAPENAME, DATASHAPENAME,
	 * THINGTEMPLATENAME, BASETYPENAME, SCHEDULE and TAGS.
	 */
	public static ArrayList<String> GetFieldDefinitionBaseTypeList() {
		return new ArrayList<>(Arrays.asList(STRING.name(), PASSWORD.name(),
				NUMBER.name(), INTEGER.name(), LONG.name(), BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(),
				LOCATION.name(), IMAGE.name(), XML.name(), JSON.name(), QUERY.name(), THINGNAME.name(),
				USERNAME.name(), GROUPNAME.name(), THINGSHAPENAME.name(), DATASHAPENAME.name(),
				THINGTEMPLATENAME.name(), HYPERLINK.name(), IMAGELINK.name(), MASHUPNAME.name(),
				MENUNAME.name(), DASHBOARDNAME.name(), HTML.name(), BASETYPENAME.name(), TEXT.name(), GUID.name(), BLOB.name(),
				SCHEDULE.name(), TAGS.name()));
	}
	
	/**
	 * Types offered for parameters. PASSWORD is absent here, while PERSISTENCEPROVIDERNAME, which
	 * no other list has, is present.
	 */
	public static ArrayList<String> GetParameterDefinitionBaseTypeList() {
		return new ArrayList<>(Arrays.asList(STRING.name(), NUMBER.name(), INTEGER.name(),
				LONG.name(), BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(), LOCATION.name(), IMAGE.name(),
				XML.name(), JSON.name(), QUERY.name(), THINGNAME.name(), USERNAME.name(), GROUPNAME.name(), PERSISTENCEPROVIDERNAME.name(),
				THINGSHAPENAME.name(), DATASHAPENAME.name(), THINGTEMPLATENAME.name(), HYPERLINK.name(),
				IMAGELINK.name(), MASHUPNAME.name(), MENUNAME.name(), DASHBOARDNAME.name(), HTML.name(),
				BASETYPENAME.name(), TEXT.name(), GUID.name(), BLOB.name(), TAGS.name()));
	}
	
	/**
	 * Types a result may be declared as. This is the only list containing NOTHING, so a result can
	 * be declared as having no value.
	 */
	public static ArrayList<String> GetResultTypeBaseTypeList() {
		return new ArrayList<>(Arrays.asList(STRING.name(), NUMBER.name(), INTEGER.name(),
				LONG.name(), BOOLEAN.name(), DATETIME.name(), INFOTABLE.name(), LOCATION.name(), IMAGE.name(),
				XML.name(), JSON.name(), QUERY.name(), THINGNAME.name(), USERNAME.name(), GROUPNAME.name(), THINGSHAPENAME.name(),
				DATASHAPENAME.name(), THINGTEMPLATENAME.name(), HYPERLINK.name(), IMAGELINK.name(),
				MASHUPNAME.name(), MENUNAME.name(), DASHBOARDNAME.name(), HTML.name(), BASETYPENAME.name(), 
				TEXT.name(), GUID.name(), BLOB.name(), TAGS.name(), NOTHING.name()));
	}
	
	/**
	 * Capitalizes the constant name, for example "DATETIME", rather than the friendly name.
	 */
	public static String getCapitalizedName(BaseTypes type) {
		return StringUtilities.toCapitalized(type.name());
	}
	
	public static boolean isLinkType(BaseTypes type) {
		return type == HYPERLINK || type == IMAGELINK;
	}
	
	/**
	 * Maps a java.sql.Types code to the core type that holds that column. TINYINT, SMALLINT and
	 * INTEGER become INTEGER, and BIGINT becomes LONG. Every code not listed, including character,
	 * binary and large object codes, falls back to STRING.
	 */
	public static BaseTypes JDBCTypeToBaseType(int jdbcType) {
		switch (jdbcType) {
		case Types.INTEGER:
		case Types.TINYINT:
		case Types.SMALLINT:
			return INTEGER;
		case Types.BIGINT:
			return LONG;
			
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return NUMBER;
			
		case Types.BOOLEAN:
		case Types.BIT:
			return BOOLEAN;
			
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return DATETIME;
			
		default:
			return STRING;
		}
	}
	
	/**
	 * Picks the SQL column type name for a core type. Binary-valued types share "blob", and query,
	 * JSON and XML share "text". Any type not listed, such as TAGS, LOCATION or a name type, is
	 * given "varchar".
	 */
	public static String getSQLTypeName(BaseTypes baseType) {
		switch (baseType) {
		
		case NUMBER:
			return "double";
		case INTEGER:
			return "int";
		case LONG:
			return "bigint";
		case BOOLEAN:
			return "boolean";
		case DATETIME:
			return "timestamp";
		case IMAGE:
		case BLOB:
		case INFOTABLE:
		case VARIANT:	
			return "blob";
			
		case QUERY:
		case JSON:
		case XML:
			return "text";
			
		case STRING:
		default:
			return "varchar";
		}
	}
	
	/**
	 * Returns a default instance of Primitive Type
	 * @param coreTypeID
	 * @return a default instance of the specified base type
	 */
	public static IPrimitiveType GetDefault(BaseTypes coreTypeID) {
		// Types not listed, including NOTHING, the link types and the name types, get an empty
		// StringPrimitive. JSON and QUERY share JSONPrimitive, so a QUERY default is a
		// JSONPrimitive.
		switch (coreTypeID) {
		
		case NUMBER:
			return new NumberPrimitive(0.0);
		case INTEGER:
			return new IntegerPrimitive(0);
		case LONG:
			return new LongPrimitive(0L);
		case BOOLEAN:
			return new BooleanPrimitive(false);
		case DATETIME:
			return new DatetimePrimitive();
		case IMAGE:
			return new ImagePrimitive();
		case BLOB:
			return new BlobPrimitive();
		case INFOTABLE:
			return new InfoTablePrimitive();
		case VARIANT:
			return new VariantPrimitive();
		case JSON:
		case QUERY:
			return new JSONPrimitive();
		case XML:
			return new XMLPrimitive();
		case TAGS:
			return new TagCollectionPrimitive();
		case TIMESPAN:
			return new TimespanPrimitive();
		case LOCATION:
			return new LocationPrimitive();
		case VEC2:
			return new Vec2Primitive();
		case VEC3:
			return new Vec3Primitive();
		case VEC4:
			return new Vec4Primitive();
		case THINGCODE:
			return new ThingCodePrimitive();
		case PASSWORD:
			return new PasswordPrimitive();
		case GUID:
			// Not a fixed value like the other cases: each call asks GUIDPrimitive for a new GUID
			// instead of returning an empty one.
			return GUIDPrimitive.getNewGUID();
			
		case STRING:
		default:
			return new StringPrimitive();
		}
	}
	
	/**
	 * Returns a string that describes the "alert type" for this core type.  
	 * @param coreTypeID
	 * @return the type for the specified core type (e.g. NUMBER returns "Number")
	 */
	public static String GetAlertTypeName(BaseTypes coreTypeID) {
		// Only the listed types keep their own friendly name. Any other type, for example GUID or
		// TEXT, is reported as "String".
		switch (coreTypeID) {
		
		case NUMBER:
		case INTEGER:
		case LONG:
		case BOOLEAN:
		case DATETIME:
		case INFOTABLE:
		case LOCATION:
			return coreTypeID.friendlyName();
		
		default:
			return STRING.friendlyName();
		}
	}
	
	/**
	 * Returns a string that describes the core type for this value stream.
	 * @param coreTypeID
	 * @return the type  of a value stream based on the specified core type (e.g. NUMBER returns "Number")
	 */
	public static String GetValueStreamTypeName(BaseTypes coreTypeID) {
		// The same set as the alert names, plus IMAGE, which keeps "Image". Everything else, for
		// example BLOB, is reported as "String".
		switch (coreTypeID) {
		
		case NUMBER:
		case INTEGER:
		case LONG:
		case BOOLEAN:
		case DATETIME:
		case IMAGE:
		case INFOTABLE:
		case LOCATION:
			return coreTypeID.friendlyName();
		
		default:
			return STRING.friendlyName();
		}
	}
	
	/**
	 * Decides truth by the value's own type: empty, zero or unset is false. Any exception while
	 * checking, such as a null value, a null held value or a cast that does not fit, makes the
	 * result false instead of propagating.
	 */
	public static boolean isTrue(IPrimitiveType value) {
		try {
			
			switch (value.getBaseType()) {
				
				case BOOLEAN:
					return ((BooleanPrimitive)value).getValue();
					
				case NUMBER:
					// NaN is false even though it is non-zero. -0.0 is also false, because -0.0 !=
					// 0.0 is false in Java.
					return ((NumberPrimitive)value).getValue().isNaN() == false && ((NumberPrimitive)value).getValue().doubleValue() != 0.0;
					
				case INTEGER:
					return ((IntegerPrimitive)value).getValue().intValue() == 0 ? false : true;
					
				case LONG:
					return ((LongPrimitive)value).getValue().longValue() == 0 ? false : true;
					
				case BLOB:
					return ((BlobPrimitive)value).getValue().length > 0 ? true : false;
					
				case GUID:
					return ((GUIDPrimitive)value).getValue() != null && ((GUIDPrimitive)value).getValue().length() > 0 ? true : false;
					
				case STRING:
					return ((StringPrimitive)value).getValue() != null && ((StringPrimitive)value).getValue().length() > 0 ? true : false;
					
				case DATETIME:
					// An instant of exactly 0 epoch milliseconds is false; any other instant,
					// including a negative one, is true.
					return ((DatetimePrimitive)value).getValue().getMillis() == 0 ? false : true;
					
				case IMAGE:
					// If the image has at least one byte, it is considered true.
					return ((ImagePrimitive)value).getValue().length > 0;
					
				case INFOTABLE:
					// If the infotable has at least one row, it is considered true
					return((InfoTablePrimitive) value).getValue().getRowCount().intValue() > 0;
					
				case QUERY:
				case JSON:
					// QUERY and JSON are both read as JSONPrimitive, and the value is true when
					// its held value reports a non-zero length.
					return ((JSONPrimitive) value).getValue().length() == 0 ? false : true;
					
				case PASSWORD:
					return (((PasswordPrimitive)value).getValue() != null &&
							((PasswordPrimitive)value).getValue().length() > 0 ? true : false);
					
				case XML:
					// A document is true only when it has a root element.
					return ((XMLPrimitive)value).getValue().getDocumentElement() != null;

				case TAGS:
					return ((TagCollectionPrimitive)value).getValue().size() > 0;

				case TIMESPAN:
					// A timespan is false whatever its length.
					return false;
					
				case LOCATION:
					// True when the location differs from the default that LocationPrimitive
					// recognizes.
					return (!((LocationPrimitive) value).getValue().isDefaultValue());
					
				case VEC2:
				case VEC3:
				case VEC4:
				case THINGCODE:
					// A vector or a thing code is true whenever it is set.
					return value.getValue() != null;
					
				case VARIANT:
					return ((VariantPrimitive) value).getValue() != null;
					
				default:
					// Any type not handled above, such as the name, link, HTML and TEXT types, is
					// expected to be held in a StringPrimitive. If it is not, the cast throws and
					// the catch below returns false.
					return (((StringPrimitive)value).getValue() != null &&
							((StringPrimitive)value).getValue().length() > 0 ? true : false);

			}
		}
		catch (Exception eParse) {
			return false;
		}
	}
	
	/**
	 * Converts the data, then returns the raw value held by the resulting primitive rather than
	 * the primitive itself. Null input or a null conversion result gives null, and conversion
	 * failures propagate to the caller.
	 */
	public static Object ConvertToObject(Object data, BaseTypes coreTypeID) throws Exception {
		if(data == null) {
			return null;
		}
		
		IPrimitiveType value = ConvertToPrimitive(data, coreTypeID);
		
		if(value != null) {
			return value.getValue();
		}
		return null;
	}

	/**
	 * Will determine if a given BaseType is a String base type
	 * @param baseType base type to check
	 * @return if the base type is a string base type
	 */
	public static boolean isStringBaseType(BaseTypes baseType) {
		// Lists the types that have their own non-string value class. Every other constant,
		// including NOTHING, SCHEDULE, HTML, TEXT and the link and name types, falls through to
		// true. A new constant is therefore treated as a string unless it is added here.
		switch (baseType) {
		
		case NUMBER:
		case INTEGER:
		case LONG:
		case BOOLEAN:
		case DATETIME:
		case IMAGE:
		case BLOB:
		case INFOTABLE:
		case VARIANT:
		case QUERY:
		case JSON:
		case XML:
		case TAGS:
		case TIMESPAN:
		case LOCATION:
		case PASSWORD:
		case GUID:
		case VEC2:
		case VEC3:
		case VEC4:
		case THINGCODE:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only NUMBER, INTEGER and LONG count; every other constant falls through to false.
	 */
	public static boolean isNumericBaseType(BaseTypes baseType) {
		switch (baseType) {
		
		case NUMBER:
		case INTEGER:
		case LONG:
			return true;
		}
		
		return false;
	}
	
	/**
	 * Will the given types work in a row based structure? An example though is STRING and PASSWORD which will work where as NUMBER and STRING would not
	 * @param t1 The first base type
	 * @param t2 The second base type
	 * @return If the two types are compatible
	 */
	public static boolean areCompatible(BaseTypes t1, BaseTypes t2) {
		// check for the same
		if(t1 == t2) {
			return true;
		}
		
		// String base types are compatible
		if(isStringBaseType(t1) && isStringBaseType(t2)) {
			// Reached for pairs such as STRING and THINGNAME, or even NOTHING and TEXT, since
			// isStringBaseType treats every unlisted type as a string. NUMBER and INTEGER are not
			// compatible even though both are numeric.
			return true;
		}
		
		// all other base types are not compatible
		return false;
	}
	
	/**
	 * The options do not change how a value is converted.
	 */
	public static IPrimitiveType ConvertToPrimitive(Object data, BaseTypes coreTypeID, SerializationOptions options) throws Exception {
		return ConvertToPrimitive(data, coreTypeID);
	}
	
	/**
	 * Converts a value sent for a bound property. A failure names the property and its tag
	 * address (either may be null) in the message, so the bad value can be traced to its source.
	 */
	public static IPrimitiveType ConvertToPrimitive(Object data, BaseTypes coreTypeID, String propertyName, String tagName) throws Exception {
		try {
			return ConvertToPrimitive(data, coreTypeID);
		}
		catch (Exception eConvert) {
			// Keeps the original exception as the cause. String concatenation prints a missing
			// name as "null", for example "... to NUMBER for property [Temp] with tag address
			// [null]".
			throw new Exception(eConvert.getMessage() + " for property [" + propertyName + "] with tag address [" + tagName + "]", eConvert);
		}
	}
	
	/**
	 * Returns null for null input. A primitive already of the requested type is returned as the
	 * same reference.
	 */
	public static IPrimitiveType ConvertToPrimitive(Object data, BaseTypes coreTypeID) throws Exception {
		if(data == null) {
			return null;
		}
		
		// if the provided object is already an IPrimitiveType, we can get the value by calling getValue, which can sometimes also be a primitive type. 
		if(data instanceof IPrimitiveType) {
			// At most two wrapping layers are peeled. For example, a VariantPrimitive holding an
			// IntegerPrimitive, requested as INTEGER: the outer type VARIANT differs, so its value
			// is taken. That value is the IntegerPrimitive, whose type matches, so it is returned
			// unchanged.
			if(((IPrimitiveType) data).getBaseType() == coreTypeID) {
				return (IPrimitiveType) data;
			}
			data = ((IPrimitiveType) data).getValue();
			
			// if the value from the primitive type is also a primitive type and of the desired coreTypeID, return it, otherwise unwrap it once more
			if(data instanceof IPrimitiveType) {
				if(((IPrimitiveType) data).getBaseType() == coreTypeID) {
					return (IPrimitiveType) data;
				}
				// After the second unwrap the data goes to the factory as it is, even if it is yet
				// another primitive.
				data = ((IPrimitiveType) data).getValue();
			}
		}
		
		try {
			// Every type not listed, including NOTHING and the name and link types, is converted
			// as a string.
			switch (coreTypeID) {
			
			case NUMBER:
				return NumberPrimitive.convertFromObject(data);
				
			case INTEGER:
				return IntegerPrimitive.convertFromObject(data);
				
			case LONG:
				return LongPrimitive.convertFromObject(data);
				
			case BOOLEAN:
				return BooleanPrimitive.convertFromObject(data);
				
			case DATETIME:
				return DatetimePrimitive.convertFromObject(data);
				
			case IMAGE:
				return ImagePrimitive.convertFromObject(data);
				
			case BLOB:
				return BlobPrimitive.convertFromObject(data);
				
			case INFOTABLE:
				return InfoTablePrimitive.convertFromObject(data);
				
			case VARIANT:
				return VariantPrimitive.convertFromObject(data);
				
			case JSON:
			case QUERY:
				return JSONPrimitive.convertFromObject(data);
				
			case XML:
				return XMLPrimitive.convertFromObject(data);
				
			case TAGS:
				return TagCollectionPrimitive.convertFromObject(data);
				
			case TIMESPAN:
				return TimespanPrimitive.convertFromObject(data);
				
			case LOCATION:
				return LocationPrimitive.convertFromObject(data);
				
			case VEC2:
				return Vec2Primitive.convertFromObject(data);
				
			case VEC3:
				return Vec3Primitive.convertFromObject(data);
				
			case VEC4:
				return Vec4Primitive.convertFromObject(data);
				
			case THINGCODE:
				return ThingCodePrimitive.convertFromObject(data);
				
			case PASSWORD:
				return PasswordPrimitive.convertFromObject(data);
				
			case GUID:
				return GUIDPrimitive.convertFromObject(data);
				
			case STRING:
			default:
				return StringPrimitive.convertFromObject(data);
			}
		}
		catch (Exception eParse) {
			// Replaces whatever the factory threw with the general message. That message names the
			// class of the data after unwrapping, not the class the caller passed.
			generateConversionException(data, coreTypeID);
			
			// can't get here
			return null;
		}
	}
	
	public static IPrimitiveType ReadPrimitiveFromStream(EnhancedDataInputStream dis) throws Exception {
		try {
			
			// The first byte is the tag written by WritePrimitiveToStream. An unknown tag gives a
			// null type, so the switch throws, and the catch reports that as a read failure.
			byte baseTypeCode = dis.readByte();
			BaseTypes baseType = BaseTypes.fromCode(baseTypeCode);
			
			switch (baseType) {
			
			case NOTHING:
				// null can be stored as NOTHING
				return null;
			case NUMBER:
				return NumberPrimitive.readFromStream(dis);
			case INTEGER:
				return IntegerPrimitive.readFromStream(dis);
			case LONG:
				return LongPrimitive.readFromStream(dis);
			case BOOLEAN:
				return BooleanPrimitive.readFromStream(dis);
			case DATETIME:
				return DatetimePrimitive.readFromStream(dis);
			case IMAGE:
				return ImagePrimitive.readFromStream(dis);
			case BLOB:
				return BlobPrimitive.readFromStream(dis);
			case INFOTABLE:
				return InfoTablePrimitive.readFromStream(dis);
			case VARIANT:
				return VariantPrimitive.readFromStream(dis);
			case JSON:
			case QUERY:
				return JSONPrimitive.readFromStream(dis);
			case XML:
				return XMLPrimitive.readFromStream(dis);
			case TAGS:
				return TagCollectionPrimitive.readFromStream(dis);
			case TIMESPAN:
				return TimespanPrimitive.readFromStream(dis);
			case LOCATION:
				return LocationPrimitive.readFromStream(dis);
			case VEC2:
				return Vec2Primitive.readFromStream(dis);
			case VEC3:
				return Vec3Primitive.readFromStream(dis);
			case VEC4:
				return Vec4Primitive.readFromStream(dis);
			case THINGCODE:
				return ThingCodePrimitive.readFromStream(dis);
			case PASSWORD:
				return PasswordPrimitive.readFromStream(dis);
			case GUID:
				return GUIDPrimitive.readFromStream(dis);
			case STRING:
			default:
				return StringPrimitive.readFromStream(dis);
			}
		}
		catch (Exception eParse) {
			// Only the underlying message is carried over, so callers see one plain Exception for
			// any failure while reading.
			throw new Exception("Unable to read primitive value from stream : " + eParse.getMessage());
		}
	}
	
	/**
	 * Writes the tag that ReadPrimitiveFromStream expects, then the value's own encoding. The
	 * value must be non-null, because its type is read first.
	 */
	public static void WritePrimitiveToStream(EnhancedDataOutputStream dos, IPrimitiveType value) throws Exception {
		dos.writeByte(value.getBaseType().code());
		
		value.writeToStream(dos);
	}
	
	/**
	 * A universal password (see PasswordPrimitive.toXML) is read as it is; the options do not
	 * change how any other value is read.
	 */
	public static IPrimitiveType ConvertXMLToPrimitive(Element data, BaseTypes coreTypeID, SerializationOptions options) throws Exception {
		// options is read only when the type is PASSWORD, so it must be non-null in that case. The
		// universal branch takes the element's text directly instead of going through
		// PasswordPrimitive.convertFromXML.
		if (coreTypeID == PASSWORD && options.isUniversalPassword())
			return new PasswordPrimitive(XMLUtilities.getNodeValue(data));
		return ConvertXMLToPrimitive(data, coreTypeID);
	}
	
	public static IPrimitiveType ConvertXMLToPrimitive(Element data, BaseTypes coreTypeID) throws Exception {
		try {
			// Same dispatch as ConvertToPrimitive, except each class reads from the element.
			// Unlisted types are read as strings.
			switch (coreTypeID) {
			
			case NUMBER:
				return NumberPrimitive.convertFromXML(data);
			case INTEGER:
				return IntegerPrimitive.convertFromXML(data);
			case LONG:
				return LongPrimitive.convertFromXML(data);
			case BOOLEAN:
				return BooleanPrimitive.convertFromXML(data);
			case DATETIME:
				return DatetimePrimitive.convertFromXML(data);
			case IMAGE:
				return ImagePrimitive.convertFromXML(data);
			case BLOB:
				return BlobPrimitive.convertFromXML(data);
			case INFOTABLE:
				return InfoTablePrimitive.convertFromXML(data);
			case VARIANT:
				return VariantPrimitive.convertFromXML(data);
			case JSON:
			case QUERY:
				return JSONPrimitive.convertFromXML(data);
			case XML:
				return XMLPrimitive.convertFromXML(data);
			case TAGS:
				return TagCollectionPrimitive.convertFromXML(data);
			case TIMESPAN:
				return TimespanPrimitive.convertFromXML(data);
			case LOCATION:
				return LocationPrimitive.convertFromXML(data);
			case VEC2:
				return Vec2Primitive.convertFromXML(data);
			case VEC3:
				return Vec3Primitive.convertFromXML(data);
			case VEC4:
				return Vec4Primitive.convertFromXML(data);
			case THINGCODE:
				return ThingCodePrimitive.convertFromXML(data);
			case PASSWORD:
				return PasswordPrimitive.convertFromXML(data);
			case GUID:
				return GUIDPrimitive.convertFromXML(data);
			case STRING:
			default:
				return StringPrimitive.convertFromXML(data);
			}
		}
		catch (Exception eParse) {
			// data here is the Element, so the message names the DOM element class rather than its
			// content.
			generateConversionException(data, coreTypeID);
			
			// can't get here
			return null;
		}
	}
	
	/**
	 * The options do not change the binary layout.
	 */
	public static IPrimitiveType ReadPrimitiveFromByteArray(byte[] bytes, SerializationOptions options) throws Exception {
		return ReadPrimitiveFromByteArray(bytes);
	}
	
	public static IPrimitiveType ReadPrimitiveFromByteArray(byte[] bytes) throws Exception {
		// The stream reads the given array. The finally block below closes it whether reading
		// succeeds or fails.
		EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(bytes));
		
		try {
		
			byte baseTypeCode = dis.readByte();
			BaseTypes baseType = BaseTypes.fromCode(baseTypeCode);
			
			// Same dispatch as ReadPrimitiveFromStream; NOTHING being listed later makes no
			// difference in a switch. An unknown tag again fails at the switch and is reported
			// through the catch.
			switch (baseType) {
			
			case NUMBER:
				return NumberPrimitive.readFromStream(dis);
			case INTEGER:
				return IntegerPrimitive.readFromStream(dis);
			case LONG:
				return LongPrimitive.readFromStream(dis);
			case BOOLEAN:
				return BooleanPrimitive.readFromStream(dis);
			case DATETIME:
				return DatetimePrimitive.readFromStream(dis);
			case IMAGE:
				return ImagePrimitive.readFromStream(dis);
			case BLOB:
				return BlobPrimitive.readFromStream(dis);
			case INFOTABLE:
				return InfoTablePrimitive.readFromStream(dis);
			case VARIANT:
				return VariantPrimitive.readFromStream(dis);
			case JSON:
			case QUERY:
				return JSONPrimitive.readFromStream(dis);
			case XML:
				return XMLPrimitive.readFromStream(dis);
			case TAGS:
				return TagCollectionPrimitive.readFromStream(dis);
			case TIMESPAN:
				return TimespanPrimitive.readFromStream(dis);
			case LOCATION:
				return LocationPrimitive.readFromStream(dis);
			case VEC2:
				return Vec2Primitive.readFromStream(dis);
			case VEC3:
				return Vec3Primitive.readFromStream(dis);
			case VEC4:
				return Vec4Primitive.readFromStream(dis);
			case THINGCODE:
				return ThingCodePrimitive.readFromStream(dis);
			case PASSWORD:
				return PasswordPrimitive.readFromStream(dis);
			case GUID:
				return GUIDPrimitive.readFromStream(dis);
			case NOTHING:
				// null can be stored as NOTHING
				return null;
			case STRING:
			default:
				return StringPrimitive.readFromStream(dis);
			}
		}
		catch (Exception eParse) {
			throw new Exception("Unable to read primitive value from stream : " + eParse.getMessage());
		}
		finally {
			dis.close();
		}
	}
	
	/**
	 * The options do not change the binary layout.
	 */
	public static byte[] WritePrimitiveToByteArray(IPrimitiveType value, SerializationOptions options) throws Exception {
		return WritePrimitiveToByteArray(value);
	}
	
	public static byte[] WritePrimitiveToByteArray(IPrimitiveType value) throws Exception {
		
		// Builds the layout that ReadPrimitiveFromByteArray reads: one tag byte, then the value's
		// bytes. For example, an INTEGER value starts with byte 22. The value must be non-null.
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		
		dos.writeByte(value.getBaseType().code());
		
		value.writeToStream(dos);
		
		return bos.toByteArray();
	}
	
	/**
	 * Always throws; callers follow it with a return only to satisfy the compiler. data must be
	 * non-null, since its class name goes into the message; for example, a Boolean sent for GUID
	 * gives "Unable To Convert From java.lang.Boolean to GUID".
	 */
	public static void generateConversionException(Object data, BaseTypes baseType) throws Exception {
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append(CONVERSION_EXCEPTION);
		sbMessage.append(data.getClass().getName());
		sbMessage.append(" to ");
		sbMessage.append(baseType.name());
		
		throw new Exception(sbMessage.toString());
	}
	
	// Check for Full Text Searchable types.
	public static boolean supportsFullTextSearch(BaseTypes baseType) {
		// Every type not listed, including NOTHING, INFOTABLE and XML, is reported as searchable.
		switch(baseType) {
		// The following types are excluded:
		case IMAGE:
		case BLOB:
		case PASSWORD:
			return false;
		default:
			return true;
		}
	}
}
