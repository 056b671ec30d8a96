/*
 * Lucene analyzer that indexes each field's whole input as one token, keeping letter case, so only
 * exact values match.
 */
package com.brilabex.data.indexing;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.TokenStream;

/**
 * The Class BrilabexCaseSensitiveAnalyzer.
 */
public final class BrilabexCaseSensitiveAnalyzer extends Analyzer {

    /*
     * (non-Javadoc)
     * @see org.apache.lucene.analysis.Analyzer#tokenStream(java.lang.String, java.io.Reader)
     */
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader)
    {
        // KeywordTokenizer emits the entire reader content as a single token, whatever the
        // fieldName.
        return new KeywordTokenizer(reader);
    }
}
