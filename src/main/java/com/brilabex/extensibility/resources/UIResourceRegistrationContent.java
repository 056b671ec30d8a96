package com.brilabex.extensibility.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates page content for UI resources: inline text in one builder and URLs in one list. Both
 * only grow, by appending.
 */
public final class UIResourceRegistrationContent {

    /* This property contains the minified JavaScript/CSS content, ready for insertion into the page */
    private StringBuilder _optimizedContent = new StringBuilder();

    /**
     * Returns the live builder, so a caller's edits change this object.
     */
    public StringBuilder getOptimizedContent() {
        return _optimizedContent;
    }

    /* This collection contains URLs to JavaScript/CSS files, ready for insertion into the page */
    private List<String> _externalContentEntries = new ArrayList<String>();

    /**
     * Returns the live list, so entries a caller adds become part of this object.
     */
    public List<String> getExternalContentEntries() {
        return _externalContentEntries;
    }

    /**
     * Add content to this UIResourceRegistrationContent.  The optimized and external content are
     * appended to this object's optimized and external content.
     * No checks are performed to prevent duplication of data.
     *
     * @param content New UIResourceRegistrationContent data to append onto this object
     */
    public void addContent(UIResourceRegistrationContent content) {
        // New content follows what is already present, so the order of calls sets the order in the
        // page.
        getOptimizedContent().append(content.getOptimizedContent());
        getExternalContentEntries().addAll(content.getExternalContentEntries());
    }

    /**
     * Appends the provided StringBuilder to the existing OptimizedContent.
     * @param content Content to append
     */
    public void addOptimizedContent(StringBuilder content) {
        getOptimizedContent().append(content);
    }

    /**
     * Insert the Collection of Strings onto the ExternalContentEntries List, without removing
     * existing external content entries
     *
     * @param externalEntries Collection of Strings, which represent URL external resources that should
     *                        be added to the registration content
     */
    public void addExternalContentEntries(List<String> externalEntries) {
        // A null list makes addAll throw NullPointerException.
        getExternalContentEntries().addAll(externalEntries);
    }

    /**
     * Insert an String onto the ExternalContentEntries List, without removing
     * existing external content entries
     *
     * @param externalEntry String representing a URL external resource that should be added to the
     *                      registration content
     */
    void addExternalContentEntry(String externalEntry) {
        getExternalContentEntries().add(externalEntry);
    }

    /**
     * Returns whether or not this object has optimized content
     *
     * @return True if the optimized content is not empty; otherwise, false
     */
    public boolean hasOptimizedContent() {
        boolean hasContent = false;
        // Any non-empty text counts, including whitespace alone.
        if (getOptimizedContent().length() > 0) {
            hasContent = true;
        }

        return hasContent;
    }

    /**
     * Returns whether or not this object has external content entries
     *
     * @return True if ExternalContentEntries has more than 0 entries; otherwise, false
     */
    public boolean hasExternalContent() {
        boolean hasContent = false;
        if (!getExternalContentEntries().isEmpty()) {
            hasContent = true;
        }

        return hasContent;
    }

}
