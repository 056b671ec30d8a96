package com.brilabex.persistence.provider;

import com.brilabex.ux.styles.StyleTheme;

/**
 * Provides access to methods for saving and loading style theme objects.
 */
public interface IStyleThemeModelProvider extends IRootEntityModelProvider<StyleTheme> {

}
