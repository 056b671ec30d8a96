package com.brilabex.things.database;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for building/formatting database queries.
 *
 */
public final class DBUtilities {
	/*
	 * Prohibit instantiation
	 */
	private DBUtilities() {
	}

	private static String prefixPattern = "\\<\\<";
	private static String suffixPattern = "\\>\\>";
	private static String nullPattern = "";

	/**
	 * Only word characters may sit between the delimiters. For example, <<order_id>> is a token,
	 * while <<order-id>> is left as text.
	 */
	private static Pattern _paramPattern = Pattern.compile(prefixPattern + "\\w+" + suffixPattern);

	/**
	 * Replaces tokens like <<name>> with the provided parameters.
	 * 
	 * @param query the query containing tokens
	 * @param params the parameters to replace in the query.
	 * @return The query with the tokens replaced.
	 */
	public static String replaceQueryTokens(String query, ValueCollection params) {

		Matcher matches = _paramPattern.matcher(query);
		String parsedQuery = query;
		while (matches.find()) {
			String match = matches.group();

			// Stripping both delimiters turns "<<id>>" into "id", the key looked up in params.
			String scrubbed = match.replaceAll(DBUtilities.prefixPattern, DBUtilities.nullPattern).replaceAll(DBUtilities.suffixPattern,
					DBUtilities.nullPattern);

			QueryParam qp = new QueryParam();
			qp.name = scrubbed;

			// replace is literal and covers every occurrence, so a repeated token is filled in
			// everywhere at once.
			parsedQuery = parsedQuery.replace(match, params.get(scrubbed).getStringValue());
		}
		return parsedQuery;
	}

}
