/*
 * Loads and saves StyleTheme entities through StyleThemeDocumentModel instances from the inherited
 * getDocumentModel. fromStorage reads the stored properties into the entity, and toStorage writes
 * the entity into the model's properties, stores them and returns the model id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IStyleThemeModelProvider;
import com.brilabex.ux.styles.StyleTheme;

class StyleThemeDocumentModelProvider extends RootEntityDocumentModelProvider<StyleTheme> implements IStyleThemeModelProvider
{
	StyleThemeDocumentModelProvider(IDocumentModelDriver driver)
	{
		super(driver);
	}
	
	@Override
	public StyleTheme fromStorage(String id) throws Exception 
	{
		final StyleThemeDocumentModel model = (StyleThemeDocumentModel)getDocumentModel(id, StyleTheme.class);
        model.readEntity();
        return model.getEntityObject();	}

	@Override
	public String toStorage(StyleTheme theme) throws Exception 
	{
		final StyleThemeDocumentModel model = (StyleThemeDocumentModel)getDocumentModel(theme.getID(), theme);
		// Order matters: the properties must be filled from the theme before model.toStorage is
		// called.
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}
}
