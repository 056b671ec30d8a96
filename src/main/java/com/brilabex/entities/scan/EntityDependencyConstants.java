/*
 * Holds the shared constants of the dependency scan: the keys for exported rows, fixed state and
 * status strings, the WhereUsed codes that build JSON messages, and regular expressions for widget
 * property names and for fragments such as T['name'].member. Everything is static and is built
 * during class initialization, in textual order. The widget property JSON table comes first, then
 * the scan-code pattern is assembled from the BrilabexEntityTypes names, and finally the last
 * static block compiles the JSON table into WIDGET_PROP_SCAN_PATTERNS.
 */
package com.brilabex.entities.scan;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.relationships.RelationshipTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EntityDependencyConstants {


	/**
	 * These are the keys under which EntityDependencyContext puts each row's values when it
	 * exports dependencies as an InfoTable.
	 */
	public static final String PROP_ENTITY_NAME = "entityName";
	public static final String PROP_ENTITY_TYPE = "entityType";
	public static final String PROP_DEPENDENT_ENTITY_NAME = "dependentEntityName";
	public static final String PROP_DEPENDENT_ENTITY_TYPE = "dependentEntityType";
	public static final String PROP_DEPENDENT_ENTITY_LAST_MODIFIED = "dependentEntityLastModified";
	public static final String PROP_CONTAINER_NAME = "containerName";
	public static final String PROP_CONTAINER_TYPE = "containerType";
	public static final String PROP_CONTAINER_VERSION = "containerVersion";
	public static final String PROP_CONTAINER_STATE = "containerState";
	public static final String PROP_WHERE_USED = "whereUsed";
	public static final String CONTAINER_STATE_IN_PROGRESS = "In Progress";
	public static final String CONTAINER_STATE_RELEASED = "Released";
	public static final String CONTAINER_STATE_EXTENSION_RELEASED = "Extension Released";
	public static final String CONTAINER_NAME_NONE = "None";
	public static final String SCAN_FAILED = "Scan failed";
	public static final String INVALID_CONTAINER = "Invalid Container";
	public static final String DEFAULT_LOCALIZATION_TABLE = "Default";

	/**
	 * Each constant carries a display message, which the constructor checks as non-null and
	 * non-empty. name() serves as the code in the JSON it produces.
	 */
	public enum WhereUsed {
		MASHUP("Mashup"),
		SERVICE("Service"),
		PROPERTY("Property"),
		EVENT("Event"),
		SUBSCRIPTION("Subscription"),
		SERVICE_SCRIPT("Service Script"),
		CONFIGURATION("Configuration"),
		TAGS("Tags"),
		HOME_MASHUP("Home Mashup"),
		VALUE_STREAM("Value Stream"),
		DATA_SHAPE("Data Shape"),
		SOURCE_THING("Source Thing"),
		PERSISTENCE_PROVIDER("Persistence Provider"),
		BASE_THING_TEMPLATE("Base Thing Template"),
		MENU_DEFINITION("Menu Definition"),
		MENU_ITEMS("Menu Items"),
		NETWORK_HIERARCHY("Network Hierarchy"),
		DEFAULT_STYLE_DEFINITION("Default Style Definition"),
		CUSTOM_STYLE_DEFINITION("Custom Style Definition"),
		STYLE_INFORMATION("Style Information"),
		DEPENDENCIES("Dependencies"),
		FIELD_DEFINITION("Field Definition"),
		MASHUP_PARAMETER("Mashup Parameter"),
		MASHUP_DATA("Mashup Data"),
		IMPLEMENTED_SHAPES("Implemented Shapes"),
		RUN_AS_USER("Run As User"),
		USER_NAME_REFERENCE("User Name Reference"),
		MOBILE_MASHUP("Mobile Mashup"),
		LANGUAGES("Languages"),
		MEMBERS("Members"),
		PASSWORD_RESET_MAIL_SERVER("Password Reset Mail Server"),
		LOGIN_STYLE("Login Style"),
		LOGIN_BUTTON_STYLE("Login Button Style"),
		PERSISTENCE_PROVIDER_PACKAGE("Persistence Provider Package"),
		TRIGGERS("Triggers"),
		DESIGNTIME_PERMISSION("Design Time Permission"),
		RUNTIME_PERMISSION("Run Time Permission"),
		VISIBILITY_PERMISSION("Visibility Permission"),
		INSTANCE_DESIGNTIME_PERMISSION("Instance Design Time Permission"),
		INSTANCE_RUNTIME_PERMISSION("Instance Run Time Permission"),
		INSTANCE_VISIBILITY_PERMISSION("Instance Visibility Permission"),
		SCAN_FAILED("Scan failed");
		
		private String message;
		
		WhereUsed(String message){
			ArgumentValidator.validateNotNullOrEmpty(message, "Argument [message] cannot be empty or null.");
			this.message = message;
		}
		
		/**
		 * Builds a message, code and params object with an empty params array. For example,
		 * SERVICE gives message Service and code SERVICE.
		 */
		public JSONObject getFormattedObject() {			
			return JSONUtilities.createJSON().put("message", this.message)
					.put("code", this.name())
					.put("params", JSONUtilities.createJSONArray());
		}
		
		public JSONObject getFormattedObject(String...params) {
			ArgumentValidator.validateNotNullOrEmpty(params, "Argument [params] cannot be null.");
			JSONArray paramsArr = JSONUtilities.createJSONArray();
			String formattedMessage = this.message;
			// Each parameter is appended, in order, both to the params array and to the message in
			// brackets. SERVICE with A and B gives message Service [A] [B] and params [A, B].
			for(String param : params) {
				paramsArr.put(param);
				formattedMessage += " [" + param + "]";
			}
			return JSONUtilities.createJSON().put("message", formattedMessage)
					.put("code", this.name())
					.put("params", paramsArr);
		}
	}

	/**
	 * Maps each widget type key to property-name regular expressions, and each of those to the
	 * string a matching property resolves to: a collection such as Mashups, or a scan-prefixed
	 * name such as scanWidgetMediaEntities. The any entry is not tied to one widget type. Its last
	 * pattern uses a lookahead to require a name ending in Style plus optional digits, and a
	 * negative lookahead to exclude names handled elsewhere. So BackgroundStyle maps to
	 * scanWidgetStyleDefinitions, while TagStateStyle and SeriesDataStyle2 do not.
	 */
	public static final JSONObject WIDGET_PROP_SCAN_JSON = new JSONObject()
			.put("mashup",new JSONObject()
					.put("^Master$", "Mashups")
					.put("^MashupToEditGadget$", "Mashups")
					.put("^ConfigForm_Entity$", "Things")
					.put("_currentParameterDefs", "scanMashupParams")
				)
			.put("menu",new JSONObject()
					.put("^Menu$", "Menus")
				)
			.put("collection",new JSONObject()
					.put("^CellMenuStates$", "StateDefinitions")
					.put("^EmptyMashupName$", "Mashups")
					.put("^FooterMashupName$", "Mashups")
					.put("^HeaderMashupName$", "Mashups")
					.put("^SelectedMashupName$", "Mashups")
				)
			.put("mashupcontainer",new JSONObject()
					.put("^Name$", "Mashups")
				)
			.put("radiobuttonlist",new JSONObject()
					.put("^ButtonStates$", "StateDefinitions")
					)
			.put("targetmashup", new JSONObject()
					.put("^DefaultPageMashup$", "Mashups")
				)
			.put("wiki", new JSONObject()
					.put("^Wiki$", "Things")
				)
			.put("blog", new JSONObject()
					.put("^Blog$", "Things")
					.put("^FileRepository$", "Things")
					.put("^FilterTagVocabularyRestriction$", "DataTags")
					.put("^TagsForPostVocabularyRestriction$", "DataTags")
					.put("^TagsForPosts$", "scanWidgetModelTags")
					.put("^TagsToFilter$", "scanWidgetModelTags")
				)
			.put("logoutfunction", new JSONObject()
					.put("^LogoutTargetMashup$", "Mashups")
				)
			.put("logoutbutton", new JSONObject()
					.put("^RedirectMashup$", "Mashups")
				)
			.put("navigationfunction", new JSONObject()
					.put("^TargetMashup$", "Mashups")
				)
			.put("image", new JSONObject()
					.put("^SourceURL$", "scanWidgetMediaEntities")
				)
			.put("flexcontainer", new JSONObject()
					.put("^SourceURL$", "scanWidgetMediaEntities")
				)
			.put("dashboard", new JSONObject()
					.put("^MashupToAddGadgets$", "Mashups")
					.put("^DashboardID$", "Dashboards")
				)
			.put("leddisplay", new JSONObject()
					.put("^LEDFormatter$", "scanWidgetStateBasedFormat")
				)
			.put("gauge", new JSONObject()
					.put("^ValueFormatter$", "scanWidgetStateBasedFormat")
				)
			.put("tree", new JSONObject()
					.put("^ClosedNodeFormatter$", "scanWidgetStateBasedFormat")
					.put("^NoChildFormatter$", "scanWidgetStateBasedFormat")
					.put("^OpenNodeFormatter$", "scanWidgetStateBasedFormat")
					.put("^TreeFormatter$", "scanWidgetStateBasedFormat")
				)
			.put("tagcloud", new JSONObject()
					.put("^TagStateStyle$", "scanWidgetStateBasedFormat")
				)
			.put("eventchart", new JSONObject()
					.put("^EventDataStyle$", "scanWidgetStateBasedFormat")
				)
			.put("remoteaccess", new JSONObject()
					.put("^RemoteThingName$", "Things")
				)
			.put("rangechart", new JSONObject()
					.put("^BoxFormatting$", "scanWidgetStateBasedFormat")
					.put("^MidpointFormatting$", "scanWidgetStateBasedFormat")
					.put("^WhiskerFormatting$", "scanWidgetStateBasedFormat")
				)
			.put("piechart", new JSONObject()
					.put("^ColorFormat$", "scanWidgetStateBasedFormat")
				)
			.put("dhxlist", new JSONObject()
					.put("^ListFormat$", "scanWidgetStateBasedFormat")
				)
			.put("ptcsimage", new JSONObject()
					.put("^SourceURL$", "scanWidgetMediaEntities")
				)
			.put("ptcsicon", new JSONObject()
					.put("^SourceURL$", "scanWidgetMediaEntities")
				)
			.put("fileupload", new JSONObject()
					.put("^RepositoryName$", "Things")
				)
			.put("tagpicker", new JSONObject()
					.put("^TagType$", "scanWidgetTagPicker")
				)
			.put("entitypicker", new JSONObject()
					.put("^EntityType$", "scanEntityFromType")
					.put("^ThingShape$", "ThingShapes")
					.put("^ThingTemplate$", "ThingTemplates")
					.put("^ModelTags$", "scanWidgetModelTags")
				)
			.put("webframe", new JSONObject()
					.put("^URL$", "scanWidgetMediaEntities")
				)
			.put("ptcsbutton", new JSONObject()
					.put("^Icon$", "scanWidgetMediaEntities")
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsmenubar", new JSONObject()
					.put("^FooterIcon$","scanWidgetMediaEntities")
					.put("^FooterLogo$","scanWidgetMediaEntities")
				)
			.put("ptcscheckbox", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsdatepicker", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsdropdown", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcslabel", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcslink", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsradio", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcstextarea", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcstextfield", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcstogglebutton", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsvaluedisplay", new JSONObject()
					.put("^TooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsdynamicpanel", new JSONObject()
					.put("^HandleTooltipIcon$", "scanWidgetMediaEntities")
					.put("^TriggerButtonTooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("ptcsslider", new JSONObject()
					.put("^MaxSideIcon$", "scanWidgetMediaEntities")
					.put("^MinSideIcon$", "scanWidgetMediaEntities")
					.put("^HandleTooltipIcon$", "scanWidgetMediaEntities")
				)
			.put("any", new JSONObject()
					.put("^Type$", "Widgets")
					.put("^Mashup$", "Mashups")
					.put("^StyleTheme$", "StyleThemes")
					.put("^.*MashupName$", "Mashups")
					.put("^.*States$", "StateDefinitions")
					.put("^DataSeriesStyle[0-9]*$","scanWidgetStateBasedFormat")
					.put("^SeriesDataStyle[0-9]*$","scanWidgetStateBasedFormat")
					.put("^Tab[0-9]+Image$","scanWidgetMediaEntities")
					.put("^(?=^.*Style[0-9]*$)((?!^PrimaryButtonStyle$|^TagStateStyle$|^EventDataStyle$|^SeriesDataStyle[0-9]*$|^DataSeriesStyle[0-9]*$)).*$", "scanWidgetStyleDefinitions")
				);

	/**
	 * Matches SeriesDataStyle and SeriesDataStyle12 but not SeriesDataStyleX.
	 */
	public static final Pattern SERIES_DATA_STYLE_REGEX_PATTERN = Pattern.compile("^SeriesDataStyle[0-9]*$");
	/**
	 * Group 1 keeps the text before the last // because the leading .* is greedy, so a // b // c
	 * gives a // b . Without DOTALL the dot cannot cross a line break, so both parts must lie on
	 * one line.
	 */
	public static final Pattern SINGLE_LINE_COMMENT_REGEX_PATTERN = Pattern.compile("^(.*)\\/\\/.*$");
	public static final Pattern MULTI_LINE_COMMENT_REGEX_PATTERN = Pattern.compile("^(.*)\\/\\*.*\\*\\/(.*)$");
	/**
	 * Group 1 is the key, dataShapeName or dataShape. Group 2 holds a single-quoted value and
	 * group 3 a double-quoted one, with the lazy .*? stopping at the first closing quote. So
	 * dataShape: 'DS1' gives DS1 in group 2 and null in group 3.
	 */
	public static final Pattern DATASHAPE_NAME_REGEX_PATTERN = Pattern.compile("\\s*(dataShapeName|dataShape)\\s*:\\s*(?:'(.*?)'|\"(.*?)\")\\s*");
	/**
	 * Assigned in the static block below, since its alternation is built from the
	 * BrilabexEntityTypes values.
	 */
	public static final Pattern SCAN_CODE_REGEX_PATTERN;

	static {
		// This builds an alternation of every BrilabexEntityTypes name, followed by a bracketed
		// quoted name and an optional trailing ";" or ".member". For a type name T, T['P1'] gives
		// T in group 1 and P1 in group 2; with double quotes the name lands in group 3.
		String scan_code_pattern = "\\s*(";
		for(RelationshipTypes.BrilabexEntityTypes types : RelationshipTypes.BrilabexEntityTypes.values()) {
			scan_code_pattern += types.name() + "|";
		}
		// Dropping the final | matters: left in, it would add an empty alternative, so group 1
		// could match nothing and any bracketed quoted name would match.
		scan_code_pattern = StringUtils.removeEnd(scan_code_pattern, "|");
		// After the closing bracket an optional tail follows: a ; or a . with a member. A member
		// followed by ( fills groups 4 to 7, so T['P1'].Run() puts Run( in groups 4 and 5 and Run
		// in groups 6 and 7. Otherwise groups 4, 8 and 9 take the rest minus a final ;, so
		// T['P1'].value; gives value.
		scan_code_pattern += ")\\s*\\[\\s*(?:'(.*?)'|\"(.*?)\")\\s*\\]\\s*(?:[;]|[.](((\\s*((.*?))\\s*[(])|(\\s*(.*[^;])))))?";
		SCAN_CODE_REGEX_PATTERN = Pattern.compile(scan_code_pattern);
	}
	/**
	 * Must stay declared above the static block that calls precompileRegex, because static
	 * initializers run in textual order and this map would otherwise still be null there.
	 */
	public static final Map<String, Map<Pattern,String>> WIDGET_PROP_SCAN_PATTERNS = new HashMap<String, Map<Pattern,String>>();

	/**
	 * Copies WIDGET_PROP_SCAN_JSON into WIDGET_PROP_SCAN_PATTERNS, compiling each property key
	 * once and keeping widget keys and target strings unchanged. An invalid expression fails class
	 * initialization. Pattern does not override equals, so a freshly compiled pattern cannot be
	 * used to look up an entry.
	 */
	private static void precompileRegex() {
		for(Iterator<String> keys = WIDGET_PROP_SCAN_JSON.keys(); keys.hasNext();) {
			String key = keys.next();
			WIDGET_PROP_SCAN_JSON.getJSONObject(key);
			Map<Pattern,String> m = new HashMap<Pattern,String>(); 
			WIDGET_PROP_SCAN_JSON.getJSONObject(key).keys().forEachRemaining(x -> {
				String value = WIDGET_PROP_SCAN_JSON.getJSONObject(key).getString(x);
				m.put(Pattern.compile(x), value);
			});
			WIDGET_PROP_SCAN_PATTERNS.put(key, m);
		}
	}

	static {
		precompileRegex();
	}
}
