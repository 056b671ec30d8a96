package com.brilabex.utils.passwordvalidation;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.InfoTable;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.passay.DictionaryRule;
import org.passay.DictionarySubstringRule;
import org.passay.LengthRule;
import org.passay.PasswordData;
import org.passay.PasswordValidator;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.dictionary.ArrayWordList;
import org.passay.dictionary.WordListDictionary;
import org.passay.dictionary.WordLists;
import org.passay.dictionary.sort.ArraysSort;

/**
 * PasswordValidationUtility provides a password validation library based on validation rule sets specified
 * while creating the validator.
 */
public final class PasswordValidationUtility {
	
	/**
	 * Built lazily from ruleList. Every method that changes the rules nulls it first, so the next
	 * validation rebuilds it with the current rules.
	 */
	private PasswordValidator passwordValidator;
	/**
	 * Rules only accumulate, and a password must pass every one of them. Only clear() removes
	 * them.
	 */
	private List<Rule> ruleList = new ArrayList<Rule>();
	
	
	/**
	 * Factory method
	 * @return a new PasswordValidationUtility instance
	 */
	public static PasswordValidationUtility createInstance() {
		return new PasswordValidationUtility();
	}

	/**
	 * Creates a new PasswordValidationUtility with default rule set characterized by password minimum and maximum length
	 * and black list words
	 * 
	 * @param minLength - minimum valid length for a password
	 * @param maxLength - maximum valid length for a password
	 * @param blackListWords - list of words that make a password not valid when it matches one of them
	 * @return a new PasswordValidationUtility instance
	 */
	public static PasswordValidationUtility createInstance( int minLength, int maxLength, String[] blackListWords) {
		PasswordValidationUtility passwordValidationUtility = new PasswordValidationUtility();

		// Invalid lengths (zero or negative) are ignored here and the call's false result is
		// dropped, so the instance then has no length rule.
		passwordValidationUtility.setLengthLimits( minLength, maxLength);
		
		// Default blacklist is case-insensitive and matches only the whole password. A null array
		// adds no rule.
		passwordValidationUtility.addBlackListWords( blackListWords, false, false); 
		
		return passwordValidationUtility;
	}
	
	
	/**
	 * Verify if the provided password respects the rules imposed by the validator currently in use.
	 * 
	 * @param passwordText - char[] representation of a password that must be validated
	 * @return a PasswordValidationResult containing the result of validation operation
	 */
	public PasswordValidationResult validatePassword( char[] passwordText) {
		PasswordData passwordData = new PasswordData( String.valueOf( passwordText));
		
		// Validates against the rules present when the validator was last built. It is built here
		// if absent.
		RuleResult result = getPasswordValidator().validate( passwordData);
		return new PasswordValidationResult( result.isValid(), result.getDetails());
	}
	
	
	/**
	 * Creates a new password validator to be used to verify password for every rule currently in storage.
	 * 
	 * @return this object
	 */
	public PasswordValidationUtility build() {
		// Dropping the validator first forces a rebuild even when one already exists.
		clearPasswordValidator();
		
		getPasswordValidator(); // in order to populate password validator
		
		return this;
	}
	
	
	/**
	 * Clears the this object removing the password validator and the rule set currently loaded and 
	 * used to verify passwords.
	 */
	public void clear() {
		clearPasswordValidator();
		// The validator is dropped as well, so the next validation builds from the new empty rule
		// list.
		clearRuleList();
	}
	
	
	/**
	 * If the provided InfoTable contains any values, this method adds them all as a new black list rule used
	 * to create the password validator. In order to provide the words list, the method uses the field called
	 * "name" of each row; blank values are skipped.
	 * 
	 * @param list - InfoTable containing a list of values to be added to the black list used to validate new passwords
	 * @param caseSensitive - true if the black list entries match character case as well as characters, false otherwise
	 * @param partialMatch - true if the black list is considering if black listed word is contained in the target
	 * password and not just a full match of the latter, false otherwise
	 * @return number of words added to the black list, 0 if the InfoTable is null or empty or contains no usable value
	 */
	public int addBlackListWords( InfoTable list, boolean caseSensitive, boolean partialMatch) {
		return addBlackListWords( list, "name", caseSensitive, partialMatch);
	}
	
	
	/**
	 * If the provided InfoTable contains any values, this method adds them all as a new black list rule used
	 * to create the password validator. In order to provide the words list, the method uses the field fieldName
	 * of each row; blank values are skipped.
	 * 
	 * @param list - InfoTable containing a list of values to be added to the black list used to validate new passwords
	 * @param fieldName - name of the field within the InfoTable provided containing the value to considered a blacklisted
	 * item
	 * @param caseSensitive - true if the black list entries match character case as well as characters, false otherwise 
	 * @param partialMatch - true if the black list is considering if black listed word is contained in the target
	 * password and not just a full match of the latter, false otherwise
	 * @return number of words added to the black list, 0 if the InfoTable is null or empty, the field name is blank
	 * or no usable value is found
	 */
	public int addBlackListWords( InfoTable list, String fieldName, boolean caseSensitive, boolean partialMatch) {
		int numOfWords = 0;
		
		// The validator is dropped whenever there are rows, even if every value turns out blank
		// and no rule is added.
		if (( list != null && list.getRowCount() > 0) && StringUtilities.isNotBlank( fieldName)) {
			clearPasswordValidator();

			List<String> words = list.getRows().stream()
					.map( row -> row.getStringValue( fieldName))
					.filter( StringUtilities::isNotBlank)
					.collect( Collectors.toList());
			
			// If every value was blank the array is empty, so no rule is added and 0 is returned.
			numOfWords = addBlackListWords( words.toArray( new String[words.size()]), caseSensitive, partialMatch);
		}
		
		return numOfWords;
	}
	
	
	/**
	 * Adds to black list all the words in the provided file
	 * 
	 * @param file - file containing all the words to be added to blacklist, one word per line
	 * @param caseSensitive - true if the black list entries match character case as well as characters, false otherwise 
	 * @param partialMatch - true if the black list is considering if black listed word is contained in the target
	 * password and not just a full match of the latter, false otherwise
	 * @return number of words added to the black list, 0 if the file is null or contains no word
	 * @throws IOException - if any error occurs during lookup/open/read operations against the provided file.
	 */
	public int addBlackListWords( File file, boolean caseSensitive, boolean partialMatch) throws IOException {
		int numOfAddedWords = 0;
		
		if ( file != null) {
			clearPasswordValidator();
			
			// try-with-resources closes the reader once the word list has been read.
			try ( FileReader fr = new FileReader( file)) {
				// One word per line. The list is sorted with the case rule because
				// WordListDictionary looks words up by binary search.
				numOfAddedWords = addDictionaryRule( WordLists.createFromReader(new FileReader[]{fr}, caseSensitive, new ArraysSort()), partialMatch);
			}
		}
		
		return numOfAddedWords;
	}
	
	
	/**
	 * Adds a new black list rule containing all the words in the provided array.
	 * 
	 * @param words - Strings to be added to the blacklist
	 * @param caseSensitive - true if the black list entries match character case as well as characters, false otherwise 
	 * @param partialMatch - true if the black list is considering if black listed word is contained in the target
	 * password and not just a full match of the latter, false otherwise
	 * @return number of words added to the black list, 0 if the array is null or empty
	 */
	public int addBlackListWords( String[] words, boolean caseSensitive, boolean partialMatch) {
		
		int numOfAddedWords = 0;
		
		if ( words != null) {
			clearPasswordValidator();
			// Sorted for the same binary-search lookup. An empty array adds no rule.
			numOfAddedWords = addDictionaryRule( new ArrayWordList( words, caseSensitive, new ArraysSort()), partialMatch);
		}
		
		return numOfAddedWords;
	}
	
	
	/**
	 * Set the minimum and maximum length of the password to be validated. The two values accepted might be provided
	 * in any order and the actual stored ones are min and max of the two values.
	 *  
	 * @param value1 - minimum or maximum length of a valid value. <b>if any of the values provided is negative or equal 
	 * to 0 then the operation would fail, leaving things as they are and returning false.
	 * @param value2 - minimum or maximum length of a valid value. <b>if any of the values provided is negative or equal 
	 * to 0 then the operation would fail, leaving things as they are and returning false.
	 * @return true if limit values have been applied correctly, false if any of the values is negative or equal to 0.
	 */
	public boolean setLengthLimits( int value1, int value2) {
		boolean rulesAdded = false;
		// Argument order does not matter: (128, 14) and (14, 128) both give a 14..128 rule. Equal
		// values, such as (8, 8), require that exact length.
		int min = Math.min( value1, value2);
		int max = Math.max( value1, value2);
		// After min/max, max >= min always holds, so only min > 0 actually rejects input.
		if ( min > 0 && max >= min) { // min cannot be lesser than or equal to 0 and the max not smaller than the min 
			clearPasswordValidator();
			// Earlier length rules stay in place. Calling with (8, 64) and then (14, 128)
			// effectively allows only 14..64.
			rulesAdded = ruleList.add( new LengthRule( min, max));
		}
		
		return rulesAdded;
	}
	
	
	/**
	 * A flag that can be used to check if a PasswordValidator current exists or not.
	 * 
	 * @return true if a PasswordValidator has been built and is currently stored in the utility class instance,
	 * false otherwise
	 */
	protected boolean passwordValidatorCreated() {
		// Only reports the current state. It never triggers a build.
		return passwordValidator != null;
	}
	
	
	/**
	 * Forces the removal of the password validator from its storage
	 */
	private void clearPasswordValidator() {
		passwordValidator = null;
	}
	
	
	/**
	 * Clear and recreate the rule list
	 */
	private void clearRuleList() {
		ruleList = new ArrayList<>();
	}
	
		
	/**
	 * If the password validator hasn't been built yet, then it creates a new one based
	 * on all the rules stored in the list. This is performed synchronized to
	 * avoid possible problems in multithreaded environments.
	 *  
	 * @return the already or just created PasswordValidator
	 */
	private synchronized PasswordValidator getPasswordValidator() {
		// Synchronized so that concurrent first callers build a single validator.
		if ( passwordValidator == null) {
			passwordValidator = new PasswordValidator( ruleList);
		}
		
		return passwordValidator;
	}
	
	/**
	 * Adds the provided ArrayWordList to the rule set as a dictionary rule
	 *
	 * @param awl - word list to be added to the rule set, ignored if empty
	 * @param partialMatch - true if the dictionary rule is checking if input contains black listed data (substring) or not (exact word)
	 * @return number of words added to the black list, 0 if the word list is empty
	 */
	private int addDictionaryRule( ArrayWordList awl, boolean partialMatch) {
		int numOfAddedItems = 0;
		
		// An empty list adds no rule, so an empty file or table returns 0.
		if ( awl.size() > 0) {
			WordListDictionary dict = new WordListDictionary( awl);
			// Substring rule: any listed word inside the password fails it. Dictionary rule: the
			// whole password must equal a listed word. Both report ILLEGAL_WORD, which maps to
			// BLACKLIST_VALUE.
			if ( ruleList.add( partialMatch ? new DictionarySubstringRule( dict) : new DictionaryRule( dict)))
				numOfAddedItems = awl.size();
		}
		return numOfAddedItems;
	}
	
	
	private static void usage(String addedMessage) {
		if ( addedMessage != null) System.out.println( "Error: " + addedMessage);
		
		System.out.println( "Usage: PasswordValidationUtility -path {path_to_blacklist_file} -password {password} [-caseSensitive] [-partialMatch]. Both caseSensitive and partialMatch are optional");
	}
	
	public static void main( String[] args) {
		boolean caseSensitive = false;
		boolean partialMatch = false;
		String path = "";
		String password = "";
		
		// Unknown arguments are ignored. The value flags consume the following argument through
		// i++.
		for ( int i = 0; i < args.length; i++) {
			if ( "-caseSensitive".equals( args[i])) {
				caseSensitive = true;
			} else if ( "-help".equals( args[i])) {
				usage( null);
				System.exit( 1);
			} else if ( "-partialMatch".equals( args[i])) {
				partialMatch = true;
			} else if ( "-path".equals( args[i])) {
				// A value flag given as the last argument has no value to read.
				if ( i == args.length - 1) {
					usage( "path has to be followed by a String value");
					System.exit( 1);
				}
				path = args[i + 1];
				i++;
			} else if ( "-password".equals( args[i])) {
				if ( i == args.length - 1) {
					usage( "password has to be followed by a String value");
					System.exit( 1);
				}
				
				password = args[i + 1];
				i++;
			} 
		}
		
		// Both the password and the blacklist path are required.
		if ( password.isEmpty() || path.isEmpty()) {
			// The password is masked in the message and only its presence is shown.
			usage(  "password or path are empty. password=" + ( password.isEmpty() ? "" : "****") + ", path=" + path);

			System.exit( 1);
		}
		
		try {
		PasswordValidationUtility passwordValidationUtility = PasswordValidationUtility.createInstance();
		
		// The command line always uses a fixed 14..128 length rule.
		passwordValidationUtility.setLengthLimits( 14, 128);
		
		File blackListFile = new File( path);
		passwordValidationUtility.addBlackListWords( blackListFile, caseSensitive, partialMatch);
		
		passwordValidationUtility.build();
		
		PasswordValidationResult result = passwordValidationUtility.validatePassword( password.toCharArray());
		boolean val = result.isValid();
		
		// Exit code 0 only for a valid password. An invalid password or any exception falls
		// through to exit code 1.
		if ( val) {
			System.exit( 0);
		} else {
			System.out.println( "password is not valid");
		}
		
		} catch ( Exception e) {
			e.printStackTrace();
		}
		
		System.exit( 1);
	}

}
