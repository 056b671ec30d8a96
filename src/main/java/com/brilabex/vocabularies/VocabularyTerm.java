/*
 * Represents a named, described vocabulary term that may point to its owning vocabulary through an
 * EntityReference, and converts itself to and from several formats. XML reading takes the name and
 * description attributes, while XML and JSON writing and JSON reading go through shared
 * serialization helpers. For tabular output, the value collection inherited from the superclass
 * becomes the single row of an info table typed as VocabularyTerm. getType always reports Unknown.
 */
package com.brilabex.vocabularies;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class VocabularyTerm extends PersistableNamedObject {

    private EntityReference _vocabulary; // NOTE: An EntityReference to the Vocabulary object that this term is associated with, if any

    public VocabularyTerm() {
        super();
    }

    public VocabularyTerm(String name, String description) {
        super(name, description);
    }

    public VocabularyTerm(VocabularyTerm term) {
        super(term.getName(), term.getDescription());
        // The ID has to be set separately because the superclass constructor takes only a name and
        // description; the vocabulary reference is not copied, so it stays null in the copy.
        setID(term.getID());
    }

    public RelationshipTypes.BrilabexRelationshipTypes getType() {
        return RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    }

    @Override
    public ValueCollection toValueCollection() {
        return super.toValueCollection();
    }

    public InfoTable toInfoTable() {
        try {
            // Builds an empty table with the shape registered for the VocabularyTerm type, then
            // adds this term's value collection as its only row.
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm);
            it.addRow(toValueCollection());
            return it;
        } catch (Exception ex) {
        }
        // Reached only when creating the table or adding the row threw; the exception is
        // discarded, so callers get null instead of a table.
        return null;
    }

    public static VocabularyTerm fromXML(Element element) throws Exception
    {
        VocabularyTerm vocabularyTerm = new VocabularyTerm();

        vocabularyTerm.setName(element.getAttribute("name"));
        String sDescription = element.getAttribute("description");
        if(sDescription == null) {
            sDescription = vocabularyTerm.getName();
        }
        vocabularyTerm.setDescription(sDescription);

        return vocabularyTerm;
    }

    public Element toXML(Document doc, String name) {
        Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);
        return element;
    }

    public static VocabularyTerm fromJSON(Object object) throws Exception {
        // The argument must be a JSONObject; any other type fails this cast with a
        // ClassCastException.
        JSONObject jsonObject = (JSONObject) object;
        VocabularyTerm term = new VocabularyTerm();
        SerializationUtilities.readNameFromJSON(jsonObject, term);
        return term;
    }

    public JSONObject toJSON() throws Exception
    {
        JSONObject jsonObject = JSONUtilities.createJSON();
        SerializationUtilities.writeNameToJSON(jsonObject, this);
        return jsonObject;
    }

    // #########################################
    // ##     Getters/Setters                 ##
    // #########################################

    public EntityReference getVocabulary() {
        return _vocabulary;
    }

    public void setVocabulary(EntityReference vocabulary) {
        _vocabulary = vocabulary;
    }
}
