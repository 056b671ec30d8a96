package com.brilabex.persistence.provider;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.ux.styles.StyleDefinition;

import java.util.Map;

/**
 * Provides access to methods for saving and loading style definition objects.
 * The business logic for converting model definitions into JSON is handled in a
 * different class. This provider is responsible for storing and retrieving the
 * style definition and permissions assigned to it.
 * 
 *
 */
public interface IStyleDefinitionModelProvider extends IRootEntityModelProvider<StyleDefinition> {

	/**
	 * Returns the stored avatars of all style definitions, keyed by name
	 */
	Map<String, byte[]> getAvatars() throws ModelAccessException;
}
