package com.brilabex.types;

import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * The class TagLink pairs a vocabulary name with a term of that vocabulary.
 */
public final class TagLink {

    private String vocabulary, vocabularyTerm;

    /**
     * Gets the vocabulary.
     *
     * @return the vocabulary
     */
    public String getVocabulary() {
        return this.vocabulary;
    }

    /**
     * Sets the vocabulary.
     *
     * @param vocabulary the new vocabulary
     */
    public void setVocabulary(String vocabulary) {
        this.vocabulary = vocabulary;
    }

    /**
     * Gets the vocabulary term.
     *
     * @return the vocabulary term
     */
    public String getVocabularyTerm() {
        return this.vocabularyTerm;
    }

    /**
     * Sets the vocabulary term.
     *
     * @param vocabularyTerm the new vocabulary term
     */
    public void setVocabularyTerm(String vocabularyTerm) {
        this.vocabularyTerm = vocabularyTerm;
    }

    /**
     * Tag link.
     */
    public TagLink() {
        super();
    }

    /**
     * Tag link.
     *
     * @param vocabulary the vocabulary
     * @param term       the term
     */
    public TagLink(String vocabulary, String term) {
        this.vocabulary = vocabulary;
        this.vocabularyTerm = term;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        // Both parts compare ignoring case, and a null part equals only a null part in the same
        // position. Example: ("Plant","Line1") equals ("plant","LINE1") but not ("Plant", null).
        if (object == null) {
            return false;
        }

        if (!(object instanceof TagLink)) {
            return false;
        }

        TagLink tag = (TagLink) object;
        if (tag.vocabulary == null) {
            if (vocabulary == null) {
                if (tag.vocabularyTerm == null) {
                    if (vocabularyTerm == null) {
                        return true;
                    }
                    return false;
                }
                return (tag.vocabularyTerm.equalsIgnoreCase(vocabularyTerm));
            }
            return false;
        }
        if (vocabulary != null) {
            if (!tag.vocabulary.equalsIgnoreCase(vocabulary)) {
                return false;
            }

            if (tag.vocabularyTerm == null) {
                if (vocabularyTerm == null) {
                    return true;
                }
                return false;
            }

            return (tag.vocabularyTerm.equalsIgnoreCase(vocabularyTerm));
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return 31 * caseInsensitiveHash(vocabulary) + caseInsensitiveHash(vocabularyTerm);
    }

    private static int caseInsensitiveHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    /**
     * Equals.
     *
     * @param vocabularyName     the vocabulary name
     * @param vocabularyTermName the vocabulary term name
     * @return true, if successful
     */
    public boolean equals(String vocabularyName, String vocabularyTermName) {
        // Builds a temporary TagLink so that the same null and case rules apply.
        TagLink tag = new TagLink(vocabularyName, vocabularyTermName);
        return this.equals(tag);
    }

    /**
     * To value collection.
     *
     * @return the value collection
     */
    public ValueCollection toValueCollection() {
        ValueCollection values = new ValueCollection();

        values.put("vocabulary", new StringPrimitive(this.vocabulary));
        values.put("vocabularyTerm", new StringPrimitive(this.vocabularyTerm));

        return values;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Requires a non-null vocabulary, since StringBuilder rejects a null initial string. A
        // null term is appended as "null". The output has the form "vocab:term".
        StringBuilder sbTag = new StringBuilder(vocabulary);
        sbTag.append(":");
        sbTag.append(vocabularyTerm);
        return sbTag.toString();
    }

    /**
     * From string.
     *
     * @param tag the tag
     * @return the tag link
     * @throws Exception the exception
     */
    public static TagLink fromString(String tag) throws Exception {
        // Splits at the first colon only and trims both sides, so " a : b:c " gives vocabulary "a"
        // and term "b:c". Input without a colon throws.
        String[] sParts = tag.split(":", 2);
        if (sParts.length == 1) {
            if (tag.contains(":")) {
                return new TagLink(sParts[0].trim(), "???");
            } else {
                throw new Exception("Invalid Tag Link");
            }
        }
        return new TagLink(sParts[0].trim(), sParts[1].trim());
    }
}
