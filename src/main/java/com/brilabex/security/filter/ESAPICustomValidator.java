package com.brilabex.security.filter;

import java.util.regex.Pattern;

import org.owasp.esapi.Encoder;
import org.owasp.esapi.errors.ValidationException;
import org.owasp.esapi.reference.DefaultValidator;
import org.owasp.esapi.reference.validation.StringValidationRule;

/**
 * ESAPI validator that can validate input against a pattern the caller already holds, instead of
 * looking the pattern up by type name in the ESAPI configuration.
 */
public class ESAPICustomValidator extends DefaultValidator
{
	private final Encoder _encoder;

	public ESAPICustomValidator(Encoder encoder)
	{
		super(encoder);
		_encoder = encoder;
	}

	/**
	 * Returns the canonicalized input (if canonicalize is true) when it matches the pattern and
	 * is no longer than maxLength; throws ValidationException otherwise.
	 *
	 * @param context name of the value, used in error messages
	 * @param input the value to validate
	 * @param type the type name reported in error messages
	 * @param pattern the whitelist pattern the whole value must match
	 * @param maxLength the maximum length
	 * @param allowNull whether a null or empty value passes
	 * @param canonicalize whether the value is canonicalized before it is checked
	 */
	public String getValidInput(String context, String input, String type, Pattern pattern, int maxLength,
			boolean allowNull, boolean canonicalize) throws ValidationException
	{
		// A new rule is made for each call, so the pattern and limits of one call never carry over
		// to another.
		StringValidationRule rule = new StringValidationRule(type, _encoder);
		rule.addWhitelistPattern(pattern);
		rule.setMaximumLength(maxLength);
		rule.setAllowNull(allowNull);
		rule.setCanonicalize(canonicalize);
		// ESAPI's StringValidationRule throws ValidationException for a value that is too long or
		// does not match. It also throws for a null or empty value when allowNull is false.
		return rule.getValid(context, input);
	}
}
