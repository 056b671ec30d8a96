/*
 * Holds vocabulary terms keyed by name, with a copy constructor, conversion to and from a JSON
 * array of bare term names, and a difference check that extends the inherited one. Only names
 * survive the JSON round trip, and each term is rebuilt as a fresh default term with just its name
 * set.
 */
package com.brilabex.vocabularies;

import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONArray;

public final class VocabularyTermCollection extends NamedObjectCollection<VocabularyTerm> {

    public VocabularyTermCollection() {
    }

    /**
     * Adds a new VocabularyTerm built from each source term rather than the source instance, keyed
     * by the new term's name.
     */
    public VocabularyTermCollection(VocabularyTermCollection terms) {
        for (VocabularyTerm term : terms.values()) {
            VocabularyTerm newTerm = new VocabularyTerm(term);
            this.put(newTerm.getName(), newTerm);
        }
    }

    public static JSONArray toTermNamesJSONArray(VocabularyTermCollection terms) {
        JSONArray jsonArray = new JSONArray();
        ArrayList<String> names = terms.getNames();
        for (String name : names) {
            jsonArray.put(name);
        }
        return jsonArray;
    }

    public static VocabularyTermCollection fromTermNamesJSONArray(JSONArray jaTermNames) throws Exception {
        final VocabularyTermCollection c = new VocabularyTermCollection();
 
        final int length = jaTermNames.length();
        for (int i = 0; i < length; ++i) {
            // Each array element must be a String, since any other element type fails this cast
            // with a ClassCastException.
            final String name = (String) jaTermNames.get(i);
            final VocabularyTerm term = new VocabularyTerm();
            term.setName(name);
            c.put(name, term);
        }
        return c;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        // Collection-level differences are added only when the other object is also a
        // VocabularyTermCollection; otherwise the inherited result is returned unchanged.
        if (other instanceof VocabularyTermCollection) difference.addAll(getCollectionDifferences((VocabularyTermCollection)other));
        return difference;
    }
}
