package com.brilabex.things.database;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.ServiceDefinition;

import java.util.List;

import org.slf4j.Logger;

/**
 * Skips over quoted text and comments so that only [[name]] markers outside them are treated as
 * parameters.
 */
public class QueryParser {
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(QueryParser.class);
	
	/**
	 * Replaces each closed [[name]] with '?' and appends one QueryParam per occurrence, in order.
	 * Everything else is copied unchanged, e.g. "a = [[x]] AND b = '[[y]]'" becomes "a = ? AND b =
	 * '[[y]]'" with the single parameter x. A null rawQuery throws NullPointerException.
	 */
	public static String parseQueryAndPopulateParams(String rawQuery, List<QueryParam> queryParams, boolean failOnParsingIssue,
			ServiceDefinition serviceDefinition) throws QueryParsingException {
		StringBuilder queryBuilder = new StringBuilder();
		char[] queryChars = rawQuery.toCharArray();
		int offset = -1;
		for (int i = 0; i < queryChars.length; i++) {
			char queryChar = queryChars[i];
			// if this character is the beginning of a delimiter - massage query to enforce parameter quoting
			switch (queryChar) {
			// Find the start of a string
			case '\"':
				offset = i;
				// The helpers return the index of the closing character, or the query length when
				// there is none.
				i = parseDoubleQuotes(queryChars, i);
				if (i == queryChars.length && failOnParsingIssue) {
					throw new QueryParsingException("A double Quote \" is left unterminated at: " + offset + " for service " + serviceDefinition.getName() + " on "
					+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
				} else if (i == queryChars.length && !failOnParsingIssue) {
					_logger.warn("A double Quote \" is left unterminated at: " + offset + " for service " + serviceDefinition.getName() + " on "
							+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
					// at this point we have consumed all the query string - nothing more can be done, insert remaining query string and return.
					queryBuilder.append(queryChars, offset, queryChars.length - offset);
					return queryBuilder.toString();
				} else {
					queryBuilder.append(queryChars, offset, i - offset + 1);
				}
				break;
			case '\'':
				offset = i;
				i = parseSingleQuotes(queryChars, i);
				if (i == queryChars.length && failOnParsingIssue) {
					throw new QueryParsingException("A single Quote \' is left unterminated at: " + offset + " for service " + serviceDefinition.getName() + " on "
					+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
				} else if (i == queryChars.length && !failOnParsingIssue) {
					_logger.warn("A single Quote \' is left unterminated at: " + offset + " for service " + serviceDefinition.getName() + " on "
					+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
					// at this point we have consumed all the query string - nothing more can be done, insert remaining query string and return.
					queryBuilder.append(queryChars, offset, queryChars.length - offset);
					return queryBuilder.toString();
				} else {
					// Copies the string including both quotes. 'it''s' parses as two adjacent
					// strings, so the output is the same.
					queryBuilder.append(queryChars, offset, i - offset + 1);
				}
				break;
			// A lone '-' is copied by itself. A "--" comment is never unterminated and may run to
			// the end of the query.
			case '-': {
				offset = i;
				i = parseSingleLineComment(queryChars, i);
				queryBuilder.append(queryChars, offset, i - offset + 1);
				break;
			}
			case '/': {
				offset = i;
				// A '/' not followed by '*' comes back unchanged. Nested comments must all close
				// before the outer one ends.
				i = parseMultiLineComments(queryChars, i);
				if (i == queryChars.length && failOnParsingIssue) {
					throw new QueryParsingException("A multi line comment is left unterminated at: " + offset + " for service " + serviceDefinition.getName() + " on "
							+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
				} else if (i == queryChars.length && !failOnParsingIssue) {
					_logger.warn("A multi line comment is left unterminated at: " + offset + " for service " + serviceDefinition.getName() + " on "
							+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
					// at this point we have consumed all the query string - nothing more can be done, insert remaining query string and return.
					queryBuilder.append(queryChars, offset, queryChars.length - offset);
					return queryBuilder.toString();
				} else {
					queryBuilder.append(queryChars, offset, i - offset +1);
				}
				break;
			}
			case '[': {
				offset = i;
				i = parseQueryParameter(queryChars, i, queryParams);
				if (i == queryChars.length && failOnParsingIssue) {
					throw new QueryParsingException("A brilabex parameter was never closed at: " + offset + " for service " + serviceDefinition.getName() + " on "
							+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
				} else if (i == queryChars.length && !failOnParsingIssue) {
					_logger.warn("A brilabex parameter was never closed at: " + offset + " for service " + serviceDefinition.getName() + " on "
							+ serviceDefinition.getSourceType() + ": " + serviceDefinition.getSourceName());
					// at this point we have consumed all the query string - nothing more can be done, insert remaining query string and return.
					queryBuilder.append(queryChars, offset, queryChars.length - offset);
					return queryBuilder.toString();
				} else if (i > offset) {
					queryBuilder.append("?");
				} else {
					queryBuilder.append(queryChar);
				}
				break;
			}
			default:
				queryBuilder.append(queryChar);
			}

		}
		return queryBuilder.toString();
	}

	private static int parseSingleQuotes(char[] query, int offset) {
		do {
			offset++;
		} while (offset < query.length && query[offset] != '\'');
		return offset;
	}

	private static int parseDoubleQuotes(char[] query, int offset) {
		do {
			offset++;
		} while (offset < query.length && query[offset] != '\"');
		return offset;
	}

	private static int parseSingleLineComment(char[] query, int offset) {
		// Returns the index of the line break, which is copied with the comment, or the last index
		// when no break follows.
		if (offset + 1 < query.length && query[offset + 1] == '-') {
			// line comment
			while (offset + 1 < query.length) {
				offset++;
				if (query[offset] == '\r' || query[offset] == '\n')
					return offset;
			}
		}
		return offset;
	}

	private static int parseMultiLineComments(char[] query, int offset) {
		if (offset + 1 < query.length && query[offset + 1] == '*') {
			int level = 1;
			// nested comments are tracked by level
			offset = offset + 2;
			for (; offset < query.length; offset++) {
				switch (query[offset]) {
				case '*':
					if (offset + 1 < query.length && query[offset + 1] == '/') {
						level--;
						offset++;
					}
					break;
				case '/':
					if (offset + 1 < query.length && query[offset + 1] == '*') {
						level++;
						offset++;
					}
					break;
				}
				if (level == 0) {
					offset--;
					return offset;
				}
			}
		}
		return offset;
	}

	/**
	 * Returns the offset unchanged if no parameter starts here, the length of the
	 * query if the parameter is never closed, else the end of the match. This is
	 * purely to set up for replacing the [[params]] in later processing step
	 */
	private static int parseQueryParameter(char[] query, int offset, List<QueryParam> queryParams) {
		// The name is every character up to the first ']', untrimmed and possibly empty. A second
		// ']' must follow directly, so "[[a]b]]" counts as never closed.
		if (offset + 1 < query.length && query[offset + 1] == '[') {
			StringBuilder paramName  = new StringBuilder();
			offset = offset + 2;
			for (; offset < query.length && query[offset] != ']'; offset++) {
				paramName.append(query[offset]);
			}
			if (offset + 1 < query.length && query[offset] == ']' && query[offset + 1] == ']') {
				// success register a parameter
				QueryParam qp = new QueryParam();
				qp.name = paramName.toString();
				queryParams.add(qp);
				offset++;
				return offset;
			}
			return query.length;
		}
		return offset;
	}
}
