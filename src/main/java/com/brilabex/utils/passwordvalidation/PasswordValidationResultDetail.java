package com.brilabex.utils.passwordvalidation;

/**
 * Object containing the details about a rule violation. These details provide further information about 
 * why a rule has been violated: an error code and, in case of black listing, the word causing the provided
 * value to be considered invalid.
 */
public class PasswordValidationResultDetail {
	
	/**
	 * Error code identifying the problem with the provided password
	 */
	private PasswordValidationResult.PasswordValidationError errorCode;
	
	/**
	 * Value in blacklist that makes the current password not valid. This parameter is populated
	 * only if the current result object violates a black list rule 
	 */
	private String matchingValue;
	
	
	/**
	 * Create a new detail result containing all the information about a failure of the validation
	 * @param errorCode
	 * @param matchingWord
	 */
	public PasswordValidationResultDetail( String errorCode, String matchingWord) {
		
		// Null when the code has no PasswordValidationError constant, so a recorded failure can
		// still have a null error code.
		this.errorCode = PasswordValidationResult.PasswordValidationError.findErrorMatch( errorCode);
		// May be null. It is only set when the failing rule reported a matching word.
		this.matchingValue =  matchingWord;
	}
	
	
	
	/**
	 * Error code identifying the problem with the provided password
	 */
	public PasswordValidationResult.PasswordValidationError getErrorCode() {
		return errorCode;
	}
	
	
	/**
	 * Value in blacklist that makes the current password not valid. This parameter is populated
	 * only if the current result object violates a black list rule 
	 */
	public String getMatchingValue() {
		return matchingValue;
	}
	
}
