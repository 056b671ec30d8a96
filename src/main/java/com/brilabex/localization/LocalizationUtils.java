package com.brilabex.localization;

import com.brilabex.types.collections.ValueCollection;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;

public class LocalizationUtils {
	/**
	 * Apply substitutions from a ValueCollection onto the originalMessage
	 *
	 * @param originalMessage - String on which to apply the substitutions
	 * @param substitutions  - ValueCollection to be used for substitutions.  Pass in null/empty ValueCollection to get the
	 *                       original message back unchanged
	 * @param delimiter - String that denotes the start and end of a substitution
	 * @return String with substitutions applied
	 * @throws IllegalArgumentException if originalMessage or delimiter is null
	 */
	public static String applySubstitutions(String originalMessage, ValueCollection substitutions, String delimiter) {
		// Both checks run before the empty-substitutions shortcut, so a null message or delimiter
		// throws even when there is nothing to substitute.
		if (originalMessage == null) {
			throw new IllegalArgumentException("The search message cannot be null");
		}

		if (delimiter == null) {
			throw new IllegalArgumentException("The delimiter cannot be null");
		}

		// nothing to substitute, return the message unchanged
		if (substitutions == null || substitutions.isEmpty()) {
			return originalMessage;
		}

		// A placeholder is delimiter, key, delimiter. With delimiter "%", the text "Hi %user%" and
		// user="Ann" gives "Hi Ann". '$' is the escape character, so "$%user%" comes out as the
		// literal "%user%".
		final StringSubstitutor substitutor = new StringSubstitutor(new StringLookup() {

			@Override
			public String lookup(String key) {
				return substitutions.getStringValue(key);
			}
		}, delimiter, delimiter, '$');

		return substitutor.replace(originalMessage);
	}
}
