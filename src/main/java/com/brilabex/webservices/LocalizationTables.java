/*
 * Serves localization tables through BaseService and, on JSON create requests, checks the table
 * name before the base create runs. A name passes if it is Default, System, or a BCP 47 language
 * tag. Such a tag must come back unchanged, ignoring case, after a round trip through Locale, and
 * its language part must have two or three letters.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.webservices.context.HttpExecutionContext;

import java.util.Locale;

import org.slf4j.Logger;

public final class LocalizationTables extends BaseService {
	private static final long serialVersionUID = 1L;
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger((LocalizationTables.class));

	@Override
	public String getServletName() {
		return RelationshipTypes.BrilabexRelationshipTypes.LocalizationTables.name();
	}

	@Override
	void handleCreate(HttpExecutionContext context) throws Exception {
		// Only JSON requests are checked; other request types go straight to the base create.
		if (context != null && context.getRequestType() == HttpExecutionContext.RequestType.JSON) {
			BaseManager localizationTableMgr = getManager();
			// The JSON is deserialized through the manager, waiting at most 30 units of
			// SerializationUtilities.DEFAULT_UNIT for the result.
			RootEntity inputObject = (RootEntity) localizationTableMgr.fromJSON(context.getRequestContext().getJSONInput(), new SerializationOptions(new SerializationOption[0])).get(30L, SerializationUtilities.DEFAULT_UNIT);

			if (inputObject != null) {
				String tableName = inputObject.getName();
				EntityUtilities.validateEntityName(tableName);
				// Strict mode makes a bad name throw, so the base create never runs for it.
				validateLanguageTag(tableName, true);
			}
		}

		super.handleCreate(context);
	}

	/**
	 * determines if the tableName is BCP47 conformant:
	 *
	 * Algorithm:
	 * 1. create a locale from the proposed language tag
	 * 2. convert locale to string
	 * 3. perform case insensitive comparison of the proposed language tag and generated one
	 * 4. ensure language code is 2 or 3 char
	 *
	 *
	 * @return boolean indicating result
	 */
	public static boolean isBCP47Conformant(String tableName) {
		// Example: "EN-us" round trips to "en-US", which matches ignoring case, and its language
		// "en" has two letters, so it passes.
		Locale testLocale = Locale.forLanguageTag(tableName);
		String testString = testLocale.toLanguageTag();
		boolean result = tableName.equalsIgnoreCase(testString);
		if (result) {
			//is language code 2 char or 3 char
			result = (testLocale.getLanguage().length() == 2) || (testLocale.getLanguage().length() == 3);
		}
		return result;
	}

	public static boolean isValidLanguageTag(String tableName) {
		// The two reserved names are matched case-sensitively, unlike the BCP 47 check.
		return tableName.equals("Default") || tableName.equals("System") || isBCP47Conformant(tableName);
	}

	public static void validateLanguageTag(String tableName, boolean strict) throws InvalidRequestException {
		if (isValidLanguageTag(tableName)) {
			return;
		}

		String message = "Localization table name [" + tableName + "] must conform to IETF BCP 47 (language[-script][-region][-variant])";
		_logger.error(message);

		// In non-strict mode an invalid name is only logged and the method returns normally.
		if (strict) {

			throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}
}
