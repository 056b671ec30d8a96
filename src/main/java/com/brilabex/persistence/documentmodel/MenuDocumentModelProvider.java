package com.brilabex.persistence.documentmodel;

import com.brilabex.navigation.Menu;
import com.brilabex.persistence.provider.IMenuModelProvider;

/**
 * Document model provider for Menu entities.
 */
class MenuDocumentModelProvider extends RootEntityDocumentModelProvider<Menu> implements IMenuModelProvider {
	/**
	 * Constructor
	 */
	MenuDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	/**
	 * Retrieve an exported Menu object
	 * 
	 * @param id
	 *            the id of the Menu to retrieve
	 * @return the Menu object
	 * @throws Exception
	 */
	@Override
	public Menu fromStorage(String id) throws Exception {
		// readEntity must run before getEntityObject, or the returned Menu is not populated.
		MenuDocumentModel model = (MenuDocumentModel) getDocumentModel(id, Menu.class);
		model.readEntity();
		return model.getEntityObject();
	}

	/**
	 * Send an imported Menu object
	 * 
	 * @param menu
	 *            the Menu object to write
	 * @return the id of the written Menu
	 * @throws Exception
	 */
	@Override
	public String toStorage(Menu menu) throws Exception {
		MenuDocumentModel model = (MenuDocumentModel) getDocumentModel(menu.getID(), menu);
		// writeEntity fills the property map, so it has to run before toStorage.
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}
}
