/*
 * Loads and saves StyleDefinition entities through StyleDefinitionDocumentModel instances obtained
 * from the inherited getDocumentModel. It also fetches avatar bytes, keyed by string, from the
 * driver for the StyleDefinition relationship type. Loading builds the entity from stored
 * properties, and saving fills the properties from the entity before storing the model.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.persistence.provider.IStyleDefinitionModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.ux.styles.StyleDefinition;

import java.util.Map;

class StyleDefinitionDocumentModelProvider extends RootEntityDocumentModelProvider<StyleDefinition> implements IStyleDefinitionModelProvider
{
	StyleDefinitionDocumentModelProvider(IDocumentModelDriver driver)
	{
		super(driver);
	}
	
	@Override
	public StyleDefinition fromStorage(String id) throws Exception 
	{
		// The cast assumes getDocumentModel returns a StyleDefinitionDocumentModel for this entity
		// class; any other model type fails with ClassCastException.
		final StyleDefinitionDocumentModel model = (StyleDefinitionDocumentModel)getDocumentModel(id, StyleDefinition.class);
        model.readEntity();
        return model.getEntityObject();	}

	@Override
	public String toStorage(StyleDefinition definition) throws Exception 
	{
		final StyleDefinitionDocumentModel model = (StyleDefinitionDocumentModel)getDocumentModel(definition.getID(), definition);
		// writeEntity must run first so the property collection holds the definition's values
		// before model.toStorage is called.
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}

	@Override
	public Map<String, byte[]> getAvatars() throws ModelAccessException
	{
		return this.getDriver().getAvatars(RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition);
	}
}
