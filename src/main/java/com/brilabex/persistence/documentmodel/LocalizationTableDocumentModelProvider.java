package com.brilabex.persistence.documentmodel;

import com.brilabex.localization.LocalizationTable;
import com.brilabex.persistence.provider.ILocalizationTableModelProvider;

/**
 * Document model provider for LocalizationTable entities.
 */
public class LocalizationTableDocumentModelProvider extends RootEntityDocumentModelProvider<LocalizationTable>
		implements ILocalizationTableModelProvider {
	/**
	 * Constructor
	 */
	public LocalizationTableDocumentModelProvider(IDocumentModelDriver driver) {
		super(driver);
	}

	/**
	 * Retrieve an exported LocalizationTable object
	 * 
	 * @param id
	 *            the id of the LocalizationTable to retrieve
	 * @return the LocalizationTable object
	 * @throws Exception
	 */
	@Override
	public LocalizationTable fromStorage(String id) throws Exception {
		// readEntity must run before getEntityObject, or the returned table is not populated.
		LocalizationTableDocumentModel model = (LocalizationTableDocumentModel) getDocumentModel(id,
				LocalizationTable.class);
		model.readEntity();
		return model.getEntityObject();
	}

	/**
	 * Send an imported LocalizationTable object to the storage driver
	 * 
	 * @param localizationTable
	 *            the LocalizationTable object to write
	 * @return the id of the stored LocalizationTable object
	 * @throws Exception
	 */
	@Override
	public String toStorage(LocalizationTable localizationTable) throws Exception {
		// The model is looked up from the entity alone, with no separate id argument.
		LocalizationTableDocumentModel model = (LocalizationTableDocumentModel) getDocumentModel(localizationTable);
		// writeEntity fills the property map, so it has to run before toStorage.
		model.writeEntity();
		model.toStorage();
		return model.getId();
	}

}
