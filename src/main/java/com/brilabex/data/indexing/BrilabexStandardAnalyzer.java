/*
 * Lucene analyzer that indexes each field's whole input as one lowercased token, so matches ignore
 * only letter case.
 */
package com.brilabex.data.indexing;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.util.Version;

/**
 * The Class BrilabexStandardAnalyzer.
 */
public final class BrilabexStandardAnalyzer extends Analyzer {

    /*
     * (non-Javadoc)
     * @see org.apache.lucene.analysis.Analyzer#tokenStream(java.lang.String, java.io.Reader)
     */
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader)
    {
        // The keyword token passes through LowerCaseFilter. For example, "Foo Bar" becomes the
        // single token "foo bar".
        return new LowerCaseFilter(Version.LUCENE_36, new KeywordTokenizer(reader));
    }
}
