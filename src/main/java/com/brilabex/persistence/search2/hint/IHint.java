package com.brilabex.persistence.search2.hint;

/**
 * Hint marker class.
 * Hints are data associated with an instruction that help the search engine execute it.
 *
 */
public interface IHint {}
