package com.brilabex.persistence.search;

/**
 * Base of the search hits: model elements, data elements and tag elements.
 */
public abstract class Element implements IElement {
}
