/*
 * Holds one language's localization tokens in a name-to-entry cache that mirrors the multi-row
 * LocalizationTokens configuration table. The cache is rebuilt from that table on initialization
 * and after SetConfigurationTable. Every add, update, delete or merge changes the cache first and
 * then writes the whole cache back through persistTokens. Lookups fall back across the tables
 * named Default and System, fetched from LocalizationTableManager: GetToken tries this table, then
 * Default, then System, and the Default table's effective set also includes System's tokens. The
 * class also reads and writes its two language attributes in XML and JSON and compares them when
 * diffing.
 */
package com.brilabex.localization;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Declares the Tokens service mapping backed by GetToken and GetTokens. It also declares the
 * LocalizationTokens configuration table, whose four string columns name, value, usage and context
 * are the exact field names that extractTokensAnnotated reads and tokensAnnotatedToInfoTable
 * writes.
 */
@BrilabexServiceMappings(mappings={
		@BrilabexServiceMapping(
				name="Tokens",
				description="Localization tokens",
				queryService="GetToken",
				listService="GetTokens")
		})
@BrilabexConfigurationTableDefinitions(tables = {
		@BrilabexConfigurationTableDefinition(
				name = LocalizationTable.TOKEN_TABLE_NAME, 
				description = "Localization tokens and usage", 
				isMultiRow = true, 
				ordinal = 0, 
				dataShape = @BrilabexDataShapeDefinition(fields = {
						@BrilabexFieldDefinition(name = "name", description = "Token name", baseType = "STRING", aspects = { "friendlyName:Token name" }, ordinal = 0),
						@BrilabexFieldDefinition(name = "value", description = "Localized value", baseType = "STRING", aspects = { "friendlyName:Localized value" }, ordinal = 1),
						@BrilabexFieldDefinition(name = "usage", description = "Token usage", baseType = "STRING", aspects = { "friendlyName:Token usage" }, ordinal = 2),
						@BrilabexFieldDefinition(name = "context", description = "Translation context", baseType = "STRING", aspects = { "friendlyName:Translation context" }, ordinal = 3)
				}))
})

@BrilabexExtensionApiClass(
		since={6, 6}, 
		canInstantiate = true)
public class LocalizationTable extends ServiceProviderEntity {
	// Entity name of the table that GetToken tries last and whose tokens are merged beneath the
	// Default table's own. DeleteToken refuses any name present in this table.
	public static final String SYSTEM_LANGUAGE_CODE = "System";
	// Entity name of the table that GetToken tries second. Tokens added Add-only to any other
	// table must already exist in this table's effective set.
	public static final String DEFAULT_LANGUAGE_CODE = "Default";
	// Name of the configuration table that persistTokens overwrites and that initialization and
	// mergeTokens read.
	public static final String TOKEN_TABLE_NAME = "LocalizationTokens";
	
	// Persisted model property that the XML and JSON readers and writers and getDifferences all
	// handle under this same key string. It stays empty until set.
	@ModelProperty(key="languageCommon", dbtype= BaseTypes.STRING)
	private String _languageCommon = "";
	
	@ModelProperty(key="languageNative", dbtype=BaseTypes.STRING)
	private String _languageNative = "";
	
	// Token cache keyed by name and the working copy between persists, since persistTokens
	// rebuilds the configuration table's rows wholesale from it.
	private HashMap<String, LocalizationTableEntry> _tokens = new HashMap<String, LocalizationTableEntry>();

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LocalizationTable.class);

	@Override
	public void initializeEntity(ContextType contextType) throws Exception {
		// The cache is extracted only after the superclass has initialized, so _tokens reflects
		// the token rows as they stand once initialization completes.
		this.updateConfigurationTableStructure(contextType);
		super.initializeEntity(contextType);
		
		_tokens = LocalizationTable.extractTokensAnnotated(this.getConfigurationTable(LocalizationTable.TOKEN_TABLE_NAME));
	}

	// Fixed set of save modes that storeToken compares by reference. The private constructor keeps
	// ADD, UPDATE and ADD_UPDATE the only instances, so == is enough, and toString gives the
	// readable label.
	public static final class SaveOption {
		private String stringForm;
		private SaveOption(String text) { stringForm = text; }
		@Override
		public String toString() { return stringForm; }
		public static final SaveOption ADD = new SaveOption("Add-only");
		public static final SaveOption UPDATE = new SaveOption("Update-only");
		public static final SaveOption ADD_UPDATE = new SaveOption("Add or update");
	}

	// Builds a fresh map with one entry per row, keyed by the name column. An empty table gives an
	// empty map, and if two rows share a name the row met later in iteration wins, because put
	// replaces.
	private static HashMap<String, LocalizationTableEntry> extractTokensAnnotated(ConfigurationTable tokenTable) {
		HashMap<String, LocalizationTableEntry> tokensMap = new HashMap<String, LocalizationTableEntry>();
		for( ValueCollection row : tokenTable.getRows()) {
			final LocalizationTableEntry entry = new LocalizationTableEntry(
				row.getStringValue("value"), 
				row.getStringValue("usage"),
				row.getStringValue("context")
			);
			tokensMap.put(row.getStringValue("name"), entry);
		}
		return tokensMap;
	}

	// Returns the live cache, not a copy, so a caller that changes the map changes this table's
	// tokens until the next rebuild.
	public HashMap<String, LocalizationTableEntry> getTokensAnnotated() {
		return this._tokens;
	}

	// Looks only in this table, with no fallback. A missing name raises a plain Exception, which
	// GetToken catches to move on to the next table.
	public String getTokenValue(String tokenKey) throws Exception {
		if(this._tokens.containsKey(tokenKey)) {
			return this._tokens.get(tokenKey).value();
		}
		throw new Exception("Token [" + tokenKey + "] doesn't exist in table [" + this
				.getName() + "]");
	}

	@Deprecated
	public HashMap<String, String> getTokens() {
		// Same names as the cache with usage and context dropped; a new map is built on each call.
		HashMap<String, String> dict = new HashMap<String, String>();
		for(String key: this._tokens.keySet()) {
			dict.put(key, this._tokens.get(key).value());
		}
		return dict;
	}
	
	public HashMap<String, LocalizationTableEntry> getEffectiveTokensAnnotated() {
		// Builds a new map so the cache stays untouched. For the Default table, System tokens are
		// copied in first and this table's own tokens second, so on a shared name the Default
		// value wins: System {a=1, b=2} and Default {b=3} give {a=1, b=3}. Any other table gets
		// only its own tokens.
		HashMap<String, LocalizationTableEntry> effectiveTokens = new HashMap<String, LocalizationTableEntry>();
		if(this.getName().equals(DEFAULT_LANGUAGE_CODE)) {
			effectiveTokens.putAll(LocalizationTableManager.getInstance().getEntityDirect(SYSTEM_LANGUAGE_CODE).getTokensAnnotated());
		}
		effectiveTokens.putAll(this.getTokensAnnotated());
		
		return effectiveTokens;
	}

	@Deprecated
	public HashMap<String, String> getEffectiveTokens() {
		// Same layering as getEffectiveTokensAnnotated, on plain values; isValidTokenName relies
		// on this map.
		HashMap<String, String> effectiveTokens = new HashMap<String, String>();
		if(this.getName().equals(DEFAULT_LANGUAGE_CODE)) {
			effectiveTokens.putAll(LocalizationTableManager.getInstance().getEntityDirect(SYSTEM_LANGUAGE_CODE).getTokens());
		}
		effectiveTokens.putAll(this.getTokens());
		
		return effectiveTokens;
	}
	
	/*
	 * Service that returns all tokens (and their values) for this Localization Table
	 * 
	 * @return localization tokens
	 * 
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
			name="GetTokensAnnotated",
			description="Return a list of all tokens with usage information",
			category="Tokens")
	
	@BrilabexServiceResult(
		name = "result",
		description = "Localization tokens and usage",
		baseType = "INFOTABLE",
		aspects = { "dataShape:LocalizationTokenAnnotated" }
	)
	
	public InfoTable GetTokensAnnotated() throws Exception {
		// Uses the effective set, so for the Default table the result includes System tokens; rows
		// come back sorted by name.
		return LocalizationTable.tokensAnnotatedToInfoTable(this.getEffectiveTokensAnnotated());
	}

	@Override
	@BrilabexExtensionApiMethod(since={7, 3})
	@BrilabexServiceDefinition(
		isLocalOnly = true,
		name = "SetConfigurationTable",
		description = "Set an entire configuration table",
		category = "Configuration"
	)
	public void SetConfigurationTable(
		@BrilabexServiceParameter(name = "tableName", description = "Configuration table name", baseType = "STRING") String tableName,
		@BrilabexServiceParameter(name = "configurationTable", description = "Configuration table content", baseType = "INFOTABLE") InfoTable configurationTable,
		@BrilabexServiceParameter(name = "persistent", description = "Persist these changes", baseType = "BOOLEAN", aspects = { "defaultValue:true" }) Boolean persistent
	) throws Exception {
		super.SetConfigurationTable(tableName, configurationTable, persistent);
		// After the superclass stores the table, the cache is rebuilt from the table named by
		// tableName so later lookups see the new rows.
		_tokens = LocalizationTable.extractTokensAnnotated(getConfigurationTable(tableName));
	}

	@Deprecated
	@BrilabexServiceDefinition(
			name="GetTokens",
			description="Return a list of all tokens",
			category="Tokens")
	
	@BrilabexServiceResult(
		name = "result",
		description = "Localization tokens",
		baseType = "INFOTABLE",
		aspects = { "dataShape:LocalizationToken" }
	)
	
	public InfoTable GetTokens() throws Exception {
		// Returns name and value rows only, built from the same effective set as
		// GetTokensAnnotated.
		return LocalizationTable.tokensToInfoTable(this.getEffectiveTokens());
	}
	
	/*
	 * Service that returns the value for the given token
	 * 
	 * @return localization token value
	 * 
	 * @throws Exception
	 */
	@BrilabexExtensionApiMethod(
		since={6, 6}
	)
	@BrilabexServiceDefinition(
		name = "GetToken",
		description = "Return the value for the given token",
		category = "Tokens"
	)
	@BrilabexServiceResult(
		name = "value",
		description = "Localization token",
		baseType = "STRING"
	)
	public String GetToken(
		@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name
	) throws Exception {
		// Tries this table, then Default, then System, returning the first value found. Any
		// exception in a step, including one raised while fetching the other table, moves on to
		// the next step and appends that table's name to the message. For example, a token present
		// only in System is returned by the third try. Only when all three steps fail is a
		// not-found InvalidRequestException raised.
		String effectiveToken = null;
		String exception = "Token does not exist in table ";
		
		try {
			effectiveToken = this.getTokenValue(name);
			return effectiveToken; 
		}
		catch(Exception ex) {
			exception = exception + this.getName();
		}
		
		try {
			effectiveToken = LocalizationTableManager.getInstance().getEntityDirect(LocalizationTable.DEFAULT_LANGUAGE_CODE).getTokenValue(name);
			return effectiveToken;
		}
		catch(Exception ex) {
			exception = exception + ", " + LocalizationTable.DEFAULT_LANGUAGE_CODE;
		}
		
		try {
			effectiveToken = LocalizationTableManager.getInstance().getEntityDirect(LocalizationTable.SYSTEM_LANGUAGE_CODE).getTokenValue(name);
			return effectiveToken; 
		}
		catch(Exception ex) {
			exception = exception + ", or" + LocalizationTable.SYSTEM_LANGUAGE_CODE;
		}
		
		throw new InvalidRequestException(exception, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}
	
	// HashMap iteration order is unspecified, so rows are added in arbitrary order and then sorted
	// ascending by name to give a predictable result. Usage and context pass through accessors
	// that turn null into empty strings.
	public static InfoTable tokensAnnotatedToInfoTable(HashMap<String, LocalizationTableEntry> tokens) throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("LocalizationTokenAnnotated");
		for(String name: tokens.keySet()) {
			ValueCollection values = new ValueCollection();
			LocalizationTableEntry entry = tokens.get(name);
			values.put("name", new StringPrimitive(name));
			values.put("value", new StringPrimitive(entry.value()));
			values.put("usage", new StringPrimitive(entry.usage()));
			values.put("context", new StringPrimitive(entry.context()));
			it.addRow(values);
		}
		it.quickSort("name", true);
		return it;
	}
	
	@Deprecated
	public static InfoTable tokensToInfoTable(HashMap<String, String> tokens) throws Exception {
		// Same name-sorted conversion as tokensAnnotatedToInfoTable, limited to name and value
		// columns.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("LocalizationToken");
		for(String name: tokens.keySet()) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(name));
			values.put("value", new StringPrimitive(tokens.get(name)));
			it.addRow(values);
		}
		it.quickSort("name", true);
		return it;
	}
	
	// Name and value must be non-empty. Null usage or context is stored as an empty string, so
	// entries saved here never carry null annotations. The save-mode checks follow.
	public void storeToken(String name, String value, String usage, String context, SaveOption option) throws Exception {
		if(StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("Missing token name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if(StringUtilities.isNullOrEmpty(value)) {
			throw new InvalidRequestException("Missing localized value", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if(usage == null) {
			usage = "";
		}
		if(context == null) {
			context = "";
		}
		
		boolean tokenExists = hasToken(name);
		
		// UPDATE requires an existing token and ADD requires a new one. ADD_UPDATE skips both
		// checks and the Default check below.
		if((option == SaveOption.UPDATE) && !tokenExists) {
			throw new InvalidRequestException("Token [[" + name + "]] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		if((option == SaveOption.ADD) && tokenExists) {
			throw new InvalidRequestException("Token [[" + name + "]] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	
		// Add-only on any table other than Default also requires the name in Default's effective
		// tokens, which include System's. Adding a new name to a non-Default table is therefore
		// refused until Default or System defines it.
		if((option == SaveOption.ADD) && !this.getName().equals(LocalizationTable.DEFAULT_LANGUAGE_CODE) && !this.isValidTokenName(name)) {
		    throw new InvalidRequestException("Token [["+ name +"]] must also be defined in the "+ LocalizationTable.DEFAULT_LANGUAGE_CODE + " localization table", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		LocalizationTableEntry entry = new LocalizationTableEntry(value, usage, context);
	
		// A new entry replaces any earlier one outright, and the whole cache is then written back.
		_tokens.put(name, entry);
		persistTokens();
	}

	/*
	 * Service that adds a new token with value and usage.
	 * 
	 * @param name of the new token
	 * 
	 * @param value of the new token
	 * 
	 * @param usage of the new token
	 * 
	 * @param context for translation services
	 * 
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
		name = "AddTokenAnnotated",
		description = "Add a token with value and usage",
		category = "Tokens"
	)
	public void AddTokenAnnotated(
		@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
		@BrilabexServiceParameter(name = "value", description = "Localized value", baseType = "STRING") String value,
		@BrilabexServiceParameter(name = "usage", description = "Token usage", baseType = "STRING") String usage,
		@BrilabexServiceParameter(name = "context", description = "Translation context", baseType = "STRING") String context
	) throws Exception {
		// Add-only, so it fails on an existing name; usage and context may be null and are then
		// stored as empty strings.
		this.storeToken(name, value, usage, context, SaveOption.ADD);
	}
	
	/*
	 * Service that adds a new token has the given name and value.
	 * 
	 * @param name of the new token
	 * 
	 * @param value of the new token
	 * 
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
		name = "AddToken",
		description = "Add a token and its value",
		category = "Tokens"
	)
	public void AddToken(
		@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
		@BrilabexServiceParameter(name = "value", description = "Token value", baseType = "STRING") String value
	) throws Exception {
		// Add-only save with empty usage and context.
		this.storeToken(name, value, "", "", SaveOption.ADD);
	}

	/*
	 * Service that adds or updates a token with the given name and value.
	 * 
	 * @param name of the new or existing token
	 * 
	 * @param value of the new or existing token
	 * 
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
		name = "AddOrUpdateToken",
		description = "Add or update a token",
		category = "Tokens"
	)
	public void AddOrUpdateToken(
		@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
		@BrilabexServiceParameter(name = "value", description = "Token value", baseType = "STRING") String value
	) throws Exception {
		// The only service here that saves without existence checks or the Default-table name
		// check. Updating an existing token this way resets its usage and context to empty
		// strings.
		this.storeToken(name, value, "", "", SaveOption.ADD_UPDATE);
	}

	/*
	 * Service that updates an existing token with a new value.
	 * 
	 * @param name of the existing token
	 * 
	 * @param value of the existing token
	 * 
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
		name = "UpdateToken",
		description = "Update a token",
		category = "Tokens"
	)
	public void UpdateToken(
		@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name,
		@BrilabexServiceParameter(name = "value", description = "Token value", baseType = "STRING") String value
	) throws Exception {
		// Fails with not found if the name is absent. Like AddOrUpdateToken, it resets usage and
		// context to empty strings.
		this.storeToken(name, value, "", "", SaveOption.UPDATE);
	}
	
	/*
	 * Service that removes an existing token.
	 * 
	 * @param name of the existing token
	 * 
	 * @throws Exception
	 */
	@BrilabexServiceDefinition(
		name = "DeleteToken",
		description = "Delete a token",
		category = "Tokens"
	)
	public void DeleteToken(
		@BrilabexServiceParameter(name = "name", description = "Token name", baseType = "STRING") String name
	) throws Exception {
		// Removal requires that the token exists here, that the System table can be fetched, and
		// that the name is absent from the System table; only then is the token dropped and the
		// table persisted. Because the System check is by name, a name that System holds cannot be
		// deleted from any table, Default included.
		if(!_tokens.containsKey(name)) {
			throw new InvalidRequestException("Token [[" + name + "]] not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		LocalizationTable systemTable = LocalizationTableManager.getInstance().getEntityDirect(SYSTEM_LANGUAGE_CODE);
		if (null == systemTable) {
			throw new BrilabexRuntimeException("System Localization Table not found!");
		}
		if (systemTable.hasToken(name)) {
			throw new InvalidRequestException("Token [[" + name + "]] is a system token and can not be deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
		_tokens.remove(name);
		persistTokens();
	}
	
	// Reads the root entity data first, then the two language attributes; DOM getAttribute yields
	// an empty string when an attribute is absent. Failures are returned as an exceptionally
	// completed future rather than thrown.
	public static CompletableFuture<LocalizationTable> fromXML(Element element, SerializationOptions options) {
		try
		{
			LocalizationTable entity = new LocalizationTable();
			entity.readRootEntityFromXML(element, options);

			entity.setCommonLanguage(element.getAttribute("languageCommon"));
			entity.setNativeLanguage(element.getAttribute("languageNative"));
			
			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// Mirrors fromXML; missing language keys default to empty strings through optString.
	public static CompletableFuture<LocalizationTable> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try
		{
			LocalizationTable entity = new LocalizationTable();
			entity.readRootEntityFromJSON(jsonObject, options);

			entity.setCommonLanguage(jsonObject.optString("languageCommon", ""));
			entity.setNativeLanguage(jsonObject.optString("languageNative", ""));

			return CompletableFuture.completedFuture(entity);
		}
		catch(Exception e)
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// Argument checks run outside the try block, so whatever they throw is not turned into an
		// exceptional future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			JSONObject jsonObject = JSONUtilities.createJSON();
			this.writeRootEntityToJSON(jsonObject, options);
			
			// now we can populate the JSON object with whatever minimum fields we need
			// to write out to a document.
			jsonObject.put("languageCommon", getCommonLanguage());
			jsonObject.put("languageNative", getNativeLanguage());
			
			// Configuration changes are written only for exports.
			if(options.isExport()) {
				this.writeConfigurationChangesToJSON(jsonObject);
			}
			
			return CompletableFuture.completedFuture(jsonObject);
		}
		catch(Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		// Same structure as toJSON: argument checks outside the try, language attributes after the
		// root entity, and configuration changes only on export.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			Element element = doc.createElement(name);
			
			this.writeRootEntityToXML(element, options);
			
			// write the instance data.
			element.setAttribute("languageCommon", getCommonLanguage());
			element.setAttribute("languageNative", getNativeLanguage());
			
			if(options.isExport()) {
				this.writeConfigurationChangesToXML(element);
			}
			
			return CompletableFuture.completedFuture(element);
		} catch(Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// Converts the whole cache into a name-sorted InfoTable, replaces every row of the
	// LocalizationTokens table with its rows, then persists the configuration tables. A token
	// removed from the cache therefore disappears from the stored table.
	public void persistTokens() throws Exception {
		InfoTable it = LocalizationTable.tokensAnnotatedToInfoTable(this.getTokensAnnotated());
		getConfigurationTable(TOKEN_TABLE_NAME).setRows(it.getRows());
		this.persistConfigurationTables();
	}
	
	public void mergeTokens(LocalizationTable source) throws Exception {
		// Reads the source's token table rows rather than its cache. For each name present in both
		// tables, a warning is logged whose wording depends on whether the two values are equal.
		// Every source token is then copied in over any same-named local token, and local tokens
		// absent from the source are kept.
		HashMap<String, LocalizationTableEntry> sourceTokens = LocalizationTable.extractTokensAnnotated(source.getConfigurationTable(TOKEN_TABLE_NAME));
		for(Map.Entry<String, LocalizationTableEntry> sourceTokenEntry: sourceTokens.entrySet()) {
			LocalizationTableEntry tokenLocalizationTableEntry = this._tokens.get(sourceTokenEntry.getKey());
			if (tokenLocalizationTableEntry != null) {
				if (tokenLocalizationTableEntry.value().equals(sourceTokenEntry.getValue().value())) {
					_logger.warn("Overwriting localization token: [ " + sourceTokenEntry.getKey() + " ]. Old value:[ "+ tokenLocalizationTableEntry.value() + "] New value:[ " + sourceTokenEntry.getValue().value() + " ]");
				}
				else {
					_logger.warn("Overwriting localization token: [ " + sourceTokenEntry.getKey() + " ]. Old value changed:[ "+ tokenLocalizationTableEntry.value() + "] New value:[ " + sourceTokenEntry.getValue().value() + " ]");
				}
			}
		}
		this._tokens.putAll(sourceTokens);

		this.persistTokens();
	}

	public boolean hasToken(String name) 
	{
		// Checks only this table's own tokens, with no fallback.
		return _tokens.containsKey(name);
	}

	public boolean isValidTokenName(String name) 
	{
		// Tests against the Default table's effective plain-value map, so names defined only in
		// System also count as valid. A new map is built on each call.
		return LocalizationTableManager.getInstance().getEntityDirect(LocalizationTable.DEFAULT_LANGUAGE_CODE).getEffectiveTokens().containsKey(name);
	}

	@Override
	@BrilabexExtensionApiMethod(since={6, 6})
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.LocalizationTable;
	}

	public String getCommonLanguage() {
		return _languageCommon;
	}
	
	public void setCommonLanguage(String value) {
		_languageCommon = value;
	}
	
	public String getNativeLanguage() {
		return _languageNative;
	}
	
	public void setNativeLanguage(String value) {
		_languageNative = value;
	}
	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// Language differences are added only when the other object is also a LocalizationTable;
		// otherwise the superclass result is returned unchanged.
		if( other instanceof LocalizationTable) 	
		{
			final LocalizationTable otherTable = (LocalizationTable) other;
			difference.checkStringDifference(this.getCommonLanguage(), otherTable.getCommonLanguage(), "languageCommon", this, true);
			difference.checkStringDifference(this.getNativeLanguage(), otherTable.getNativeLanguage(), "languageNative", this, true);	
		}

		return difference;
	}
}
