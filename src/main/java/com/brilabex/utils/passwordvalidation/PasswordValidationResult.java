package com.brilabex.utils.passwordvalidation;

import java.util.ArrayList;
import java.util.List;

import org.passay.RuleResultDetail;

/**
 * An object containing the result of a password validation operation. If the password is considered valid then isValid()
 * returns true, false otherwise. A password could fail because it doesn't respect any of the validation rules used to 
 * create the validator.
 * 
 * This object also provides information about the definition of valid/invalid of the password. It does so through a 
 * list of PasswordValidationResultDetail. Every entry in the list is related to a specific rule violation and provides 
 * additional information (for example, a black list rule, to be satisfied, it must contain a String value not present 
 * in a black list file. If the password fails the validation because it contains a given word, then this word can be
 * found in the details, providing the end user with additional information otherwise not accessible).
 */
public class PasswordValidationResult {
	/**
	 * These values represent the ids associated with every rule used to perform the password validation.
	 */
	public enum PasswordValidationError {
		/**
		 * Each constant holds the error code Passay puts in a RuleResultDetail. findErrorMatch
		 * compares against these strings exactly, so each must match Passay's code character for
		 * character.
		 */
		TOO_SHORT("TOO_SHORT"),
		TOO_LONG( "TOO_LONG"),
		// ILLEGAL_WORD is the code representing a check performed against the black list of passwords
		BLACKLIST_VALUE( "ILLEGAL_WORD"); 
		
		private String passayErrorCode;
		
		PasswordValidationError( String passayErrorCode) {
			this.passayErrorCode = passayErrorCode;
		}
		
		protected String getPassayErrorCode() {
			return this.passayErrorCode;
		}
		
		/**
		 * Finds a PasswordValidationError value that represent the provided String
		 * @param passayErrorCode - String representation of an error code
		 * @return PasswordValidationError entry or null if cannot find a match
		 */
		public static PasswordValidationError findErrorMatch( String passayErrorCode) {
			// Exact, case-sensitive scan over the constants. A null argument never matches and so
			// yields null.
			for ( PasswordValidationError row: PasswordValidationError.values()) {
				if ( row.getPassayErrorCode().equals( passayErrorCode)) {
					return row;
				}
			}
			// Any code without a constant here ends up as null, for example the code of a rule
			// type added to the validator later.
			return null;
		}
	}

	/**
	 * True if no rule violation occurred
	 */
	private boolean valid = true;
	
	/**
	 * List of details representing the information associated with each rule failure. Empty if no failure occurred.
	 */
	private List<PasswordValidationResultDetail> details = new ArrayList<>();
	
	
	/**
	 * Creates a new PasswordValidationResult populating valid entry and details list (if needed)
	 * @param valid - true if the password being validation is valid
	 * @param details - contains a list of validation issues found during password validation or a null value if no
	 * validation error occurred
	 */
	public PasswordValidationResult( boolean valid, List<RuleResultDetail> details) {
		this.valid = valid;
		// valid is stored as given and never checked against details. A null list leaves details
		// empty.
		addDetails( details);
	}
	

	/**
	 * True if no rule violation occurred
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * List of details representing the information associated with each rule failure.
	 */
	public List<PasswordValidationResultDetail> getDetails() {
		// Returns the internal list itself, so changes made by the caller show up in this result.
		return details;
	}
	
	/**
	 * Create List of detail related to failures/issues associated to the password in validation
	 */
	private void addDetails( List<RuleResultDetail> details) {		
		// Only dictionary rules put "matchingWord" in their parameters. For other failures, such
		// as length, the lookup yields null.
		if ( details != null) {
			// add information about the causes of validation failure
			details.stream().forEach(
					row -> this.details.add( new PasswordValidationResultDetail( row.getErrorCode(), (String)row.getParameters().get( "matchingWord"))));
		}
	}
}
