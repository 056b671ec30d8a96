/*
 * Copies the imported terms of one vocabulary into another and returns how many were added.
 */
package com.brilabex.contentmanagement;

import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;

import org.slf4j.Logger;

public class ImportProcessorUtils 
{
	private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(ImportProcessorUtils.class);
	
	/**
	 * Returns 0 when either vocabulary or the source's imported terms are null; a term that fails
	 * to add is logged and skipped without being counted, and the loop goes on with the rest.
	 */
	public static int copyTermsToVocabulary(Vocabulary source, Vocabulary target) {
		int copied = 0;
		
		if (target != null && source != null && source.getImportedTerms() != null) {
			for (VocabularyTerm term : source.getImportedTerms().values()) {
				try {
					target.AddVocabularyTerm(term.getName());
					++copied;
				} catch (InvalidRequestException ex) {
					LOG.warn("Could not add term to vocabulary '{}'.", target.getName(), ex);
				} catch (Exception ex) {
					LOG.warn("Vocabulary '{}' already contains imported term '{}'.", target.getName(), term.getName(), ex);
				}
			}
		}
		
		return copied;
	}
}
