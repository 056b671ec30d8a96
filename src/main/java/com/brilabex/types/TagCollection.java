package com.brilabex.types;

import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.StringUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class TagCollection.
 */
public class TagCollection extends ArrayList<TagLink> implements IDiffableObject {

    public TagCollection() {
        super();
    }

    public TagCollection(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * From string.
     *
     * @param serializedTags the serialized tags
     * @return the tag collection
     * @throws Exception the exception
     */
    public static TagCollection fromString(String serializedTags) throws Exception {
        TagCollection tags = new TagCollection();
        // Null or empty input gives an empty collection.
        if (StringUtilities.isNonEmpty(serializedTags)) {

            // Pieces are split on ";" and trimmed, so "a:b; c:d" yields two tags. Duplicates are
            // kept, and an empty piece, as in "a:b;;c:d", throws from TagLink.fromString.
            String[] sTags = serializedTags.split(";");
            for (String sTag : sTags) {
                tags.add(TagLink.fromString(sTag.trim()));
            }

        }
        return tags;
    }

    /**
     * Contains.
     *
     * @param tagLink the tag link
     * @return true, if successful
     */
    public boolean contains(TagLink tagLink) {
        return (indexOf(tagLink) >= 0);
    }

    /**
     * Index of.
     *
     * @param tagLink the tag link
     * @return the index of the tag, or -1 if not found
     */
    public int indexOf(TagLink tagLink) {
        // Equality comes from TagLink.equals, which ignores case in both parts. So contains,
        // addTag and the remove methods treat "Plant:Line1" and "plant:line1" as the same tag.
        for (int tagNo = 0; tagNo < size(); tagNo++) {
            TagLink tag = get(tagNo);

            if (tag.equals(tagLink)) {
                return tagNo;
            }
        }
        return -1;
    }

    /**
     * Contains term.
     *
     * @param vocabularyName the vocabulary name
     * @param vocabularyTerm the vocabulary term
     * @return the boolean
     */
    public Boolean ContainsTerm(String vocabularyName, String vocabularyTerm) {
        return contains(new TagLink(vocabularyName, vocabularyTerm));
    }

    /**
     * Gets the term.
     *
     * @param vocabularyName the vocabulary name
     * @return the term
     */
    public String GetTerm(String vocabularyName) {
        // Unlike GetTerms, the vocabulary match here is case-sensitive. Only the first matching
        // tag's term is returned, or null when none matches.
        for (TagLink tag : this) {
            if (tag.getVocabulary().equals(vocabularyName)) {
                return tag.getVocabularyTerm();
            }
        }
        return null;
    }

    /**
     * Gets the terms.
     *
     * @param vocabularyName the vocabulary name
     * @return the terms
     */
    public ScriptFriendlyArrayList<String> GetTerms(String vocabularyName) {
        // The vocabulary match ignores case. Every matching term is returned in list order, or an
        // empty list when none matches.
        ScriptFriendlyArrayList<String> terms = new ScriptFriendlyArrayList<String>();
        for (TagLink tag : this) {
            if (tag.getVocabulary().equalsIgnoreCase(vocabularyName)) {
                terms.add(tag.getVocabularyTerm());
            }
        }
        return terms;
    }

    /**
     * Merge tags.
     *
     * @param tags the tags
     */
    public void MergeTags(TagCollection tags) {
        // Tags already present are skipped. The tags that are added are the argument's own
        // objects, not copies.
        for (TagLink tag : tags) {
            if (!contains(tag)) {
                this.add(tag);
            }
        }
    }

    /**
     * Adds the tag.
     *
     * @param vocabulary     the vocabulary
     * @param vocabularyTerm the vocabulary term
     */
    public void AddTag(String vocabulary, String vocabularyTerm) {
        if (!(ContainsTerm(vocabulary, vocabularyTerm))) {
            add(new TagLink(vocabulary, vocabularyTerm));
        }
    }

    /**
     * Adds the tag.
     *
     * @param tagLink the tag link
     * @throws Exception the exception
     */
    public void AddTag(JSONObject tagLink) throws Exception {
        // An object missing either key is ignored rather than rejected.
        if (tagLink.has("vocabulary") && tagLink.has("vocabularyTerm")) {
            String vocabulary = tagLink.getString("vocabulary");
            String vocabularyTerm = tagLink.getString("vocabularyTerm");
            AddTag(vocabulary, vocabularyTerm);
        }
    }

    /**
     * Removes the tag.
     *
     * @param tag the tag
     */
    public void removeTag(TagLink tag) {
        int index = indexOf(tag);
        if (index >= 0) {
            remove(index);
        }
    }

    /**
     * Removes the tag.
     *
     * @param vocabulary     the vocabulary
     * @param vocabularyTerm the vocabulary term
     */
    public void RemoveTag(String vocabulary, String vocabularyTerm) {
        // Only the first equal tag is removed, so duplicates loaded through fromString or fromJSON
        // can remain.
        int index = indexOf(new TagLink(vocabulary, vocabularyTerm));
        if (index >= 0) {
            remove(index);
        }
    }

    /**
     * Removes the tag.
     *
     * @param tagLink the tag link
     * @throws Exception the exception
     */
    public void RemoveTag(JSONObject tagLink) throws Exception {
        if (tagLink.has("vocabulary") && tagLink.has("vocabularyTerm")) {
            String vocabulary = tagLink.getString("vocabulary");
            String vocabularyTerm = tagLink.getString("vocabularyTerm");
            RemoveTag(vocabulary, vocabularyTerm);
        }
    }

    /**
     * Adds the tag.
     *
     * @param newTag the new tag
     */
    public void addTag(TagLink newTag) {
        if (!contains(newTag)) {
            add(newTag);
        }
    }

    /**
     * Adds the tags.
     *
     * @param newTags the new tags
     */
    public void addTags(TagCollection newTags) {
        for (TagLink newTag : newTags) {
            if (!contains(newTag)) {
                add(newTag);
            }
        }
    }

    /**
     * Gets the length.
     *
     * @return the length
     */
    public int getLength() {
        return size();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces "vocab:term;vocab:term", the format fromString reads back. An empty collection
        // gives "".
        StringBuilder sbTags = new StringBuilder();

        boolean bFirst = true;
        for (TagLink tag : this) {
            if (!bFirst) {
                sbTags.append(";");
            } else {
                bFirst = false;
            }

            sbTags.append(tag.toString());
        }

        return sbTags.toString();
    }

    /**
     * Matches.
     *
     * @param tagsToCompare the tags to compare
     * @return true, if successful
     */
    /**
     * Like matches, but one matching tag is enough: true when any tag in tagsToCompare has a
     * tag here with the same vocabulary (ignoring case) and the same term or "*" on either side.
     * Null or empty criteria match everything.
     */
    public boolean matchesOR(TagCollection tagsToCompare) {
        if (tagsToCompare == null || tagsToCompare.size() == 0) {
            return true;
        }
        for (TagLink tag : tagsToCompare) {
            for (TagLink itemTag : this) {
                if (itemTag.getVocabulary().equalsIgnoreCase(tag.getVocabulary())
                        && (itemTag.getVocabularyTerm().equalsIgnoreCase(tag.getVocabularyTerm())
                                || itemTag.getVocabularyTerm().equals("*") || tag.getVocabularyTerm().equals("*"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tags only here are REMOVE and tags only in other are ADD, compared by their text form.
     * Anything but a TagCollection gives no differences.
     */
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = new DifferenceCollection();
        if (other instanceof TagCollection) {
            TagCollection otherTags = (TagCollection) other;
            difference.setName("tags");
            difference.setDescription(this.getClass().getSimpleName());
            for (TagLink tag : this) {
                if (!containsTag(otherTags, tag)) {
                    difference.add(new Difference(Difference.DiffType.REMOVE, "Tag", new NamedDifferenceObject(tag.toString(), "Tag", tag)));
                }
            }
            for (TagLink tag : otherTags) {
                if (!containsTag(this, tag)) {
                    difference.add(new Difference(Difference.DiffType.ADD, "Tag", new NamedDifferenceObject(tag.toString(), "Tag", tag)));
                }
            }
        }
        return difference;
    }

    private static boolean containsTag(TagCollection tags, TagLink tag) {
        for (TagLink item : tags) {
            if (item.toString().equals(tag.toString())) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(TagCollection tagsToCompare) {
        // Null or empty criteria match everything. Otherwise every tag in tagsToCompare needs a
        // tag here with the same vocabulary, ignoring case, and either the same term or "*" on
        // either side. Example: this = [Plant:*] matches criteria [plant:Line1] but not [Site:A].
        if (tagsToCompare == null) {
            return true;
        }
        if (tagsToCompare.size() == 0) {
            return true;
        }

        for (TagLink tag : tagsToCompare) {
            boolean bFoundMatch = false;
            for (TagLink itemTag : this) {
                if (itemTag.getVocabulary().equalsIgnoreCase(tag.getVocabulary())) {
                    if (itemTag.getVocabularyTerm().equalsIgnoreCase(tag.getVocabularyTerm())
                            || itemTag.getVocabularyTerm().equals("*") || tag.getVocabularyTerm().equals("*")) {
                        bFoundMatch = true;
                        break;
                    }
                }
            }
            if (!bFoundMatch) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare to.
     *
     * @param tags the tags
     * @return the int
     */
    public int compareTo(TagCollection tags) {
        // Only 0 or -1 is returned. This is a match test, not an ordering, and it is not
        // symmetric.
        if (this.matches(tags)) {
            return 0;
        } else {
            return -1;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public TagCollection clone() {
        // Returns a new collection holding the same tags
        TagCollection tags = new TagCollection(size());
        tags.addAll(this);
        return tags;
    }

    /**
     * Are equivalent.
     *
     * @param t1 the t1
     * @param t2 the t2
     * @return true, if successful
     */
    public static boolean areEquivalent(TagCollection t1, TagCollection t2) {
        // Two nulls are equivalent; one null alone is not. Otherwise this is matches(), so it is
        // one-way: t1 must cover every tag of t2, and an empty t2 always passes.
        if (t1 == null) {
            if (t2 == null) {
                return true;
            }
            return false;
        } else if (t2 == null) {
            return false;
        }

        return t1.matches(t2);

    }

    /**
     * From xml.
     *
     * @param element the element
     * @return the tag collection
     * @throws Exception the exception
     */
    public static TagCollection fromXML(Element element) throws Exception {
        // A missing attribute comes back from getAttribute as an empty string, which yields an
        // empty collection.
        return fromString(element.getAttribute("tags"));
    }

    /**
     * To xml.
     *
     * @param doc  the doc
     * @param name the name
     * @return the element
     * @throws Exception the exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        element.setAttribute("tags", this.toString());
        return element;
    }

    /**
     * From json.
     *
     * @param jsonArray the json array
     * @return the tag collection
     * @throws Exception the exception
     */
    public static TagCollection fromJSON(JSONArray jsonArray) throws Exception {
        // Null gives an empty collection. Each row must have both keys, or getString throws.
        // Unlike addTag, duplicates are not filtered.
        TagCollection tags = new TagCollection();
        if (jsonArray == null) {
            return tags;
        }

        int nRows = jsonArray.length();
        for (int rowNo = 0; rowNo < nRows; rowNo++) {
            JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
            TagLink tag = new TagLink();

            tag.setVocabulary(jsonRow.getString("vocabulary"));
            tag.setVocabularyTerm(jsonRow.getString("vocabularyTerm"));
            tags.add(tag);
        }

        return tags;
    }

    /**
     * To json.
     *
     * @return the jSON array
     * @throws Exception the exception
     */
    public JSONArray toJSON() throws Exception {
        JSONArray jsonArray = JSONUtilities.createJSONArray();

        for (TagLink tagLink : this) {
            JSONObject jsonTag = JSONUtilities.createJSON();

            jsonTag.put("vocabulary", tagLink.getVocabulary());
            jsonTag.put("vocabularyTerm", tagLink.getVocabularyTerm());

            jsonArray.put(jsonTag);
        }

        return jsonArray;
    }
}
