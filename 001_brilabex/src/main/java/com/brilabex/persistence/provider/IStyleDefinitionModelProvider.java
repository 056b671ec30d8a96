package com.brilabex.persistence.provider;

import com.brilabex.ux.styles.StyleDefinition;

/**
 * Provides access to methods for saving and loading style definition objects.
 * The business logic for converting model definitions into JSON is handled in a
 * different class. This provider is responsible for storing and retrieving the
 * style definition and permissions assigned to it.
 * 
 *
 */
public interface IStyleDefinitionModelProvider extends IRootEntityModelProvider<StyleDefinition> {

}
