/*
 * Loads and saves Widget entities through a document model from the inherited provider, cast to
 * WidgetDocumentModel. Loading reads the entity by id, and saving writes the widget into the
 * model, stores it and returns the model's id.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.persistence.provider.IWidgetModelProvider;
import com.brilabex.ux.widgets.Widget;

public class WidgetDocumentModelProvider extends RootEntityDocumentModelProvider<Widget> implements IWidgetModelProvider {
	
	public WidgetDocumentModelProvider(IDocumentModelDriver iDriver) {
		super(iDriver);
	}

	@Override
	public Widget fromStorage(String iId) throws Exception {
		// If the inherited getDocumentModel returns anything other than a WidgetDocumentModel,
		// this cast throws a ClassCastException.
		WidgetDocumentModel docModel = (WidgetDocumentModel)this.getDocumentModel(iId, Widget.class);
    	docModel.readEntity();
    	return docModel.getEntityObject();    	
	}

	@Override
	public String toStorage(Widget doc) throws Exception {
        WidgetDocumentModel docModel = (WidgetDocumentModel)this.getDocumentModel(doc.getID(), doc);
        // The widget is written into the model before toStorage, so the stored document carries
        // its state.
        docModel.writeEntity();        
        docModel.toStorage();
        return docModel.getId();
	}

}
