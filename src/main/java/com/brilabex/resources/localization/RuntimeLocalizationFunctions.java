/*
 * Resolves localization tokens into display strings by layering the tables held by
 * LocalizationTableManager: System first, then Default, then each language table named in a
 * comma-separated preference list, with later layers overriding earlier ones. The annotated
 * service methods delegate to static helpers, and the caller's language is read from the thread's
 * security context by getCurrentUserLanguage. Besides lookups, the class lists the language tables
 * whose names pass the language-tag check and exports every table to an XML document. The export
 * can be narrowed to tokens whose names start with a given prefix. No state is kept between calls
 * apart from the static logger.
 */
package com.brilabex.resources.localization;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.localization.LocalizationTable;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.LocalizationTables;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.HashMap;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances carry no fields of their own, so every service call works only from the manager's
 * current tables and the caller's thread context.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class RuntimeLocalizationFunctions extends Resource {
	private static final long serialVersionUID = 1L;
	// Used only for debug tracing of which tables were applied and which lookups failed.
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RuntimeLocalizationFunctions.class);

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "SearchDefaultLocalizationTokens", description = "Return a list of Default tokens matching search expression", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable SearchDefaultLocalizationTokens(@BrilabexServiceParameter(name = "searchExpression", description = "search pattern", baseType = "STRING") final String searchExpression) throws Exception {
		// Only the Default table is searched here; System and language tables play no part in this
		// result.
		InfoTable defaultTokens = LocalizationTableManager.getInstance().getEntityDirect("Default").GetTokens();
		// Matching is done on the name column with LikeFilter, and only the matching rows make up
		// the returned table.
		return defaultTokens.filterRowsToNewTable(new LikeFilter("name", searchExpression, true, true, false));
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveTokens", description = "Return a list of effective tokens based on language setting for current user", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable GetEffectiveTokens() throws Exception {
		// With no user security context the language falls back to "Default", so the result is
		// System overlaid by Default overlaid by the Default table again.
		return GetEffectiveTokensForLanguage(getCurrentUserLanguage());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveTokensForLanguage", description = "Return a table of tokens and values, given an ordered list of language preferences", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens and values", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable GetEffectiveTokensForLanguage(@BrilabexServiceParameter(name = "language", description = "Language code", baseType = "STRING") final String language) throws Exception {
		return getEffectiveTokensForLanguage(language);
	}

	// Static so the per-user and explicit-language services share it. For "fr-CA,en" the layers go
	// System, Default, en, fr, fr-CA, so a token defined in both fr and en ends with its fr value.
	public static InfoTable getEffectiveTokensForLanguage(String language) throws Exception {
		_logger.debug("GetEffectiveTokensForLanguage resolving preferences [" + language + "]");
		LocalizationTableManager manager = LocalizationTableManager.getInstance();

		// Keyed by token name; each putAll overwrites existing keys, so the order of the putAll
		// calls alone sets priority.
		HashMap<String, String> effectiveTokens = new HashMap<String, String>();

		// pull in the system tokens
		HashMap<String, String> aTokenCollection = manager.getEntityDirect("System").getTokens();
		_logger.debug("    Adding [System]");
		effectiveTokens.putAll(aTokenCollection);

		// pull in the default tokens
		aTokenCollection = manager.getEntityDirect("Default").getTokens();
		_logger.debug("    Adding [Default]");
		effectiveTokens.putAll(aTokenCollection);

		// load the locale according to the requested priority
		if (!StringUtilities.isNullOrEmpty(language)) {
			// split the language priority list
			String[] languagePrefs = language.split(",");
			// iterate in reverse order so the highest priority is overwritten last
			int i = languagePrefs.length - 1;
			// Walking from the last preference to the first means the first, most preferred
			// language is merged last and wins. Entries are not trimmed, so preferences must be
			// listed without spaces after the commas.
			while (i >= 0) {
				String requestedLanguage = languagePrefs[i];
				// split language into segments
				String[] subtags = requestedLanguage.split("-");
				// Builds ever longer prefixes of the tag, so "zh-Hant-TW" tries tables "zh", then
				// "zh-Hant", then "zh-Hant-TW", and a more specific table overrides its parent.
				String tableToAdd = "";
				for (int s = 0; s < subtags.length; s++) {
					tableToAdd = tableToAdd + subtags[s];
					// Tables that are not visible are skipped without error, so an unknown region
					// tag still picks up its base language table.
					if (manager.isVisible(tableToAdd)) {
						LocalizationTable languageTable = manager.getEntityDirect(tableToAdd);
						_logger.debug("    Adding [" + tableToAdd + "]");
						effectiveTokens.putAll(languageTable.getTokens());
					}
					// The separator is appended before the next subtag is concatenated; the
					// trailing hyphen left after the last subtag is never used.
					tableToAdd = tableToAdd + "-";
				}
				i--;
			}
		}
		// Turns the merged name-to-value map into a LocalizationToken-shaped InfoTable.
		return LocalizationTable.tokensToInfoTable(effectiveTokens);
	}

	// These constants become the attributes of the exported root Entities element.
	private static final String SCHEMA_VERSION = "1130";
	private static final String MAJOR_VERSION = "9";
	private static final String MINOR_VERSION = "3";
	private static final String PATCH_VERSION = "0";
	private static final String BUILD_VERSION = "b20";

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "ExportLocalizationTables", description = "Export localization tables, optionally with a token name filter", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "XML")
	public Document ExportLocalizationTables(@BrilabexServiceParameter(name = "prefix", description = "Token prefix", baseType = "STRING") final String prefix) throws Exception {
		// The document is built as Entities, then one collection element, then one element per
		// localization table with its core data and configuration.
		Document doc = XMLUtilities.createDocument();

		// Create Entities and top-level data
		Element rootElement = doc.createElement("Entities");
		rootElement.setAttribute("schemaVersion", SCHEMA_VERSION);
		rootElement.setAttribute("majorVersion", MAJOR_VERSION);
		rootElement.setAttribute("minorVersion", MINOR_VERSION);
		rootElement.setAttribute("revision", PATCH_VERSION);
		rootElement.setAttribute("build", BUILD_VERSION);

		doc.appendChild(rootElement);

		// Get the LocalizationTable manager
		LocalizationTableManager manager = LocalizationTableManager.getInstance();

		// Create Collection Type tag
		Element collectionElement = doc.createElement(manager.getCollectionType().name());
		// The collection element is named after the manager's collection type, and every table
		// element is nested under it.
		rootElement.appendChild(collectionElement);

		// filter tokens only when a prefix was given
		boolean matchPattern = false;
		// Without a non-empty prefix each table's configuration data is written whole by the else
		// branch below.
		if (StringUtilities.isNonEmpty(prefix)) {
			matchPattern = true;
		}

		// Every table the manager holds is exported, each one cast to LocalizationTable.
		for (RootEntity entity : manager.getEntityCollection().values()) {
			LocalizationTable localizationTable = (LocalizationTable) entity;

			// get the token configuration table
			ConfigurationTable tokenTable = localizationTable.getConfigurationTable("LocalizationTokens");

			Element localizationTableElement = doc.createElement(localizationTable.getEntityTypeAsString());

			// Write out all of the core data
			SerializationUtilities.writeNameToXML(localizationTableElement, localizationTable);
			EntitySerializationUtilities.writeTagsToXML(localizationTableElement, localizationTable);
			EntitySerializationUtilities.writeLastModifiedDateToXML(localizationTableElement, localizationTable);
			EntitySerializationUtilities.writeDocumentationToXML(localizationTableElement, localizationTable);

			// default serialization options
			SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
			SerializationUtilities.writeAspectsToXML(localizationTableElement, localizationTable, options);

			EntitySerializationUtilities.writeAvatarToXML(localizationTableElement, localizationTable);
			EntitySerializationUtilities.writeHomeMashupToXML(localizationTableElement, localizationTable);

			// In prefix mode the ConfigurationTables element is built by hand and holds only the
			// LocalizationTokens table, so any other configuration tables are left out of the
			// export.
			if (matchPattern) {

				// create the ConfigurationTables element for the partially exported table
				Element eConfigurationData = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTables.name());
				localizationTableElement.appendChild(eConfigurationData);

				// create the exported ConfigurationTable element for the partially exported table
				Element eConfigurationTable = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTable.name());
				// These attributes copy the token table's own properties, so the partial export
				// describes the table just as a full export would.
				eConfigurationTable.setAttribute("name", tokenTable.getName());
				eConfigurationTable.setAttribute("description", tokenTable.getDescription());
				eConfigurationTable.setAttribute("isMultiRow", Boolean.toString(tokenTable.isMultiRow()));
				eConfigurationTable.setAttribute("ordinal", Integer.toString(tokenTable.getOrdinal()));
				eConfigurationTable.setAttribute("isHidden", Boolean.toString(tokenTable.isHidden()));

				// copy in the data shape to the table
				Element eDataShape = tokenTable.getDataShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.DataShape.name(), options);
				eConfigurationTable.appendChild(eDataShape);

				// create the exported Rows element. This should be filtered with only the tokens we want to export.
				Element eRows = doc.createElement("Rows");
				for (ValueCollection values : tokenTable.getRows()) {

					// this is the token name. we'll filter on this
					String token = values.getStringValue("name");
					// startsWith is case-sensitive, so the prefix "app." keeps "app.title" but
					// drops "App.title". A table with no matching rows still gets an empty Rows
					// element.
					boolean include = true;
					if (matchPattern) {
						// if we are trying to match a pattern here, include only tokens that begin with the passed prefix
						include = token.startsWith(prefix);
					}

					// Each kept row is serialized typed against the token table's data shape under
					// the tag "Row".
					if (include) {
						// export the row to XML
						Element eRow = values.toXMLTyped(doc, tokenTable.getDataShape(), "Row", options);
						// append the exported row to the Rows element
						eRows.appendChild(eRow);
					}
				}
				// add the filtered rows to the ConfigurationTable element
				eConfigurationTable.appendChild(eRows);

				// append the configurationTable to the LocalizationTable Element
				eConfigurationData.appendChild(eConfigurationTable);
			}
			else {
				// The full path writes the table's configuration data without row filtering.
				EntitySerializationUtilities.writeConfigurationDataToXML(localizationTableElement, localizationTable, options);
			}

			// Write this localizationTableElement to the collectionElement
			collectionElement.appendChild(localizationTableElement);
		}

		return doc;

	}

	// Static counterpart used from code rather than as a service; it reads the calling thread's
	// user language.
	public static String getEffectiveToken(String token) throws Exception {
		return getEffectiveTokenForLanguage(getCurrentUserLanguage(), token);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveToken", description = "Return a token based on language setting for current user", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "STRING")
	public String GetEffectiveToken(@BrilabexServiceParameter(name = "token", description = "Token", baseType = "STRING") final String token) throws Exception {
		return getEffectiveToken(token);
	}

	// The result is never null or empty: a missing or empty value becomes the placeholder "???".
	public static String getEffectiveTokenForLanguage(String language, String token) {
		String tokenFound = retrieveTokenValueForLanguages(language, token);
		String result = "???";
		if (!StringUtilities.isNullOrEmpty(tokenFound)) {
			result = tokenFound;
			return result;
		}
		return result;
	}

	// Unlike the map version, this asks each candidate table for one key. A later, higher-priority
	// table's lookup replaces the value taken from an earlier one, and a lookup that throws is
	// logged at debug while the previous value is kept.
	private static String retrieveTokenValueForLanguages(String languages, String tokenKey) {
		_logger.debug("GetEffectiveTokenForLanguages resolving preferences [" + languages + "]");
		LocalizationTableManager manager = LocalizationTableManager.getInstance();
		String effectiveToken = null;

		// load the locale according to the requested priority
		if (!StringUtilities.isNullOrEmpty(languages)) {
			// split the language priority list
			String[] languagePrefs = languages.split(",");
			// iterate in reverse order so the highest priority is overwritten last
			int i = languagePrefs.length - 1;
			while (i >= 0) {
				String requestedLanguage = languagePrefs[i];

				// split language into segments
				String[] subtags = requestedLanguage.split("-");
				String tableToAdd = "";
				for (int s = 0; s < subtags.length; s++) {
					tableToAdd = tableToAdd + subtags[s];
					// The same prefix walk as in getEffectiveTokensForLanguage, so "de-AT"
					// consults "de" and then "de-AT".
					if (manager.isVisible(tableToAdd)) {
						LocalizationTable languageTable = manager.getEntityDirect(tableToAdd);
						try {
							if (languageTable != null) {
								effectiveToken = languageTable.getTokenValue(tokenKey);
								_logger.debug("Adding token [" + tokenKey + "] from [" + tableToAdd + "]");
							}
						}
						catch (Exception ex) {
							_logger.debug("Unable to find token [" + tokenKey + "] in table [" + tableToAdd + "]. Exception {}", ex.getMessage());
						}
					}
					tableToAdd = tableToAdd + "-";
				}
				i--;
			}
		}
		// System and Default are consulted only when no language table produced a non-null value.
		if (effectiveToken == null) {
			effectiveToken = searchDefaultAndSystemTablesForOneToken(tokenKey);
		}
		return effectiveToken;
	}

	// System is queried before Default, so when both succeed the Default value is returned. If the
	// Default lookup throws, the System value survives, and if both throw the result is null.
	private static String searchDefaultAndSystemTablesForOneToken(String tokenKey) {
		LocalizationTableManager manager = LocalizationTableManager.getInstance();
		String effectiveToken = null;
		// search the System and Default tables for an exact match
		try {
			effectiveToken = manager.getEntityDirect("System").GetToken(tokenKey);
			_logger.debug("    Adding [System]");
		}
		catch (Exception ex) {
			_logger.debug("Unable to find token [" + tokenKey + "] in table [System]");
		}
		try {
			// This assignment overwrites whatever System returned, giving Default priority.
			effectiveToken = manager.getEntityDirect("Default").GetToken(tokenKey);
			_logger.debug("    Adding [Default]");
		}
		catch (Exception ex) {
			_logger.debug("Unable to find token [" + tokenKey + "] in table [Default]");
		}
		return effectiveToken;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveTokenForLanguage", description = "Return a token for a specific language", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "STRING")
	public String GetEffectiveTokenForLanguage(@BrilabexServiceParameter(name = "language", description = "Language code", baseType = "STRING") final String language, @BrilabexServiceParameter(name = "token", description = "Token", baseType = "STRING") final String token) throws Exception {
		return getEffectiveTokenForLanguage(language, token);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetLanguages", description = "Return a list of languages defined on this system", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Table of localization tables with properties", baseType = "INFOTABLE", aspects = { "dataShape:LanguageDescription" })
	public InfoTable GetLanguages() throws Exception {
		// Rows follow the LanguageDescription data shape, one per qualifying table.
		InfoTable languageDescriptions = InfoTableInstanceFactory.createInfoTableFromDataShape("LanguageDescription");

		LocalizationTableManager manager = LocalizationTableManager.getInstance();

		// Now get all elements out of the collection
		for (RootEntity entity : manager.getEntityCollection().values()) {
			LocalizationTable locTable = (LocalizationTable) entity;

			ValueCollection locValues = new ValueCollection();

			// Filter out invalid language names
			String tableName = locTable.getName();
			// Tables whose names fail the language-tag check are left out of the list.
			if (!LocalizationTables.isValidLanguageTag(tableName)) {
				continue;
			}

			locValues.put("name", new StringPrimitive(tableName));
			locValues.put("description", new StringPrimitive(locTable.getDescription()));
			locValues.put("languageCommon", new StringPrimitive(locTable.getCommonLanguage()));
			locValues.put("languageNative", new StringPrimitive(locTable.getNativeLanguage()));
			// The avatar column holds the table's avatar URL as a plain string.
			locValues.put("avatar", new StringPrimitive(locTable.GetAvatarURL()));

			languageDescriptions.addRow(locValues);
		}
		return languageDescriptions;
	}

	@BrilabexExtensionApiMethod(since = { 9, 3 })
	@BrilabexServiceDefinition(name = "GetEffectiveTokensByName", description = "Return a list of tokens with the provided names", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable GetEffectiveTokensByName(@BrilabexServiceParameter(name = "names", description = "Localization token names", baseType = "INFOTABLE", aspects = { "dataShape:StringArrayElement" }) InfoTable names) throws Exception {
		// The current user's language preferences are applied to each name in the input table.
		return GetEffectiveTokensForLanguageByName(getCurrentUserLanguage(), names);
	}

	@BrilabexExtensionApiMethod(since = { 9, 3 })
	@BrilabexServiceDefinition(name = "GetEffectiveTokensForLanguageByName", description = "Return a list of tokens with the provided names, given an ordered list of language preferences", category = "Localization")
	@BrilabexServiceResult(name = "result", description = "Localization tokens", baseType = "INFOTABLE", aspects = { "dataShape:LocalizationToken" })
	public InfoTable GetEffectiveTokensForLanguageByName(@BrilabexServiceParameter(name = "language", description = "Language code", baseType = "STRING") String language, @BrilabexServiceParameter(name = "names", description = "Localization token names", baseType = "INFOTABLE", aspects = { "dataShape:StringArrayElement" }) InfoTable names) throws Exception {
		// Output rows keep the input order, and a name given twice yields two rows.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("LocalizationToken");

		for(ValueCollection row : names.getRows()) {
			// Names are read from the "element" column of the StringArrayElement shape.
			String token = row.getStringValue("element");
			ValueCollection resultRow = new ValueCollection();
			resultRow.put("name", new StringPrimitive(token));
			// Each name is resolved on its own through getEffectiveTokenForLanguage, so unknown
			// names come back with the value "???".
			resultRow.put("value", new StringPrimitive(getEffectiveTokenForLanguage(language, token)));
			result.addRow(resultRow);
		}
		return result;
	}

	// Gives "Default" when the thread has no security context or the context is not a User.
	// Otherwise it returns that user's language setting, which the callers split on commas as a
	// priority list.
	private static String getCurrentUserLanguage() {
		SecurityContext activeContext = ThreadLocalContext.getSecurityContext();
		String language = "Default";
		if (activeContext != null && activeContext.getType() == RelationshipTypes.BrilabexRelationshipTypes.User) {
			String currentUser = activeContext.getName();
			language = UserManager.getInstance().getEntityDirect(currentUser).getLanguage();
		}
		return language;
	}

}
