/*
 * Holds MenuItem entries in list order and converts the whole list to InfoTables, XML and JSON by
 * handing each element to the matching MenuItem method. The readers append items in document or
 * array order and the writers emit them in list order, so order survives a round trip.
 * getDifferences pairs the two lists by index rather than by any key.
 */
package com.brilabex.navigation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 7, 0, 3 }, canInstantiate = true)
public final class MenuItemCollection extends ArrayList<MenuItem> implements IDiffableObject {

    // One row per item in list order, each carrying the nested groups table; an empty list gives a
    // table with no rows.
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public InfoTable toInfoTable() throws Exception {

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.MenuItem);

        for (MenuItem item : this) {
            it.addRow(item.toValueCollection());
        }

        return it;
    }

    // Same rows without the groups column, built against the MenuEntry data shape.
    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public InfoTable toEntryInfoTable() throws Exception {

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("MenuEntry");

        for (MenuItem item : this) {
            it.addRow(item.toEntryValueCollection());
        }

        return it;
    }

    // Only child elements named MenuItem, the tag toXML gives each entry, become items. An
    // exception from any entry propagates, so no partial collection is returned. Parsing also
    // renames legacy group nodes inside the passed document.
    public static MenuItemCollection fromXML( Element element ) throws Exception {

        MenuItemCollection collection = new MenuItemCollection();

        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.MenuItem.name());

        for (int i = 0; i < nlElements.size(); i++) {

            Element eThing = nlElements.get(i);
            MenuItem connection = MenuItem.fromXML(eThing);
            collection.add(connection);
        }

        return collection;
    }

    public Element toXML( Document doc, String name ) throws Exception {

        Element eMenuItems = doc.createElement(name);

        for (MenuItem item : this) {
            Element eMenuItem = item.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.MenuItem.name());
            eMenuItems.appendChild(eMenuItem);
        }
        return eMenuItems;
    }

    // getJSONObject throws a JSONException when an entry is not an object, which aborts the whole
    // parse.
    public static MenuItemCollection fromJSON( JSONArray jsonArray ) throws Exception {

        MenuItemCollection collection = new MenuItemCollection();

        int nRows = jsonArray.length();

        for (int rowNo = 0; rowNo < nRows; rowNo++) {

            JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
            MenuItem item = MenuItem.fromJSON(jsonRow);
            collection.add(item);
        }

        return collection;
    }

    @BrilabexExtensionApiMethod(since = { 7, 0, 3 })
    public JSONArray toJSON() throws Exception {

        JSONArray jsonArray = JSONUtilities.createJSONArray();

        for (MenuItem item : this) {
            jsonArray.put(item.toJSON());
        }

        return jsonArray;
    }

	// Items are paired by index. With 3 items here and 5 in other, indexes 0 to 2 are compared and
	// other's items 3 and 4 are reported as ADD. With 3 here and 1 in other, index 0 is compared
	// and items 1 and 2 are REMOVE. Moving an item to another index therefore shows as changes at
	// both positions. A non-collection argument yields an empty result.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		
		if (other instanceof MenuItemCollection) {
			MenuItemCollection otherCollection = (MenuItemCollection)other;
			for(int i = 0; i < this.size(); i++) {
				MenuItem thisMenu = this.get(i);
				if(otherCollection.size() > i) {
					MenuItem otherMenu = otherCollection.get(i);
					difference.checkCollectionDifference(thisMenu, otherMenu, thisMenu.getClass().getSimpleName(), Menu.class.getSimpleName(), this.getClass().getSimpleName());
				} else {
					// The removed entry is named by its link target and link type and carries the
					// item itself.
					difference.add(new Difference(Difference.DiffType.REMOVE, MenuItem.class.getSimpleName(), new NamedDifferenceObject(thisMenu.getLinkTarget(), thisMenu.getLinkType(), thisMenu)));
				}
			}
			if (otherCollection.size() > this.size()) {
				// Starting at this.size() reports only other's trailing items that have no partner
				// here.
				for(int i = this.size(); i < otherCollection.size(); i++) {
					MenuItem otherMenu = otherCollection.get(i);
					difference.add(new Difference(Difference.DiffType.ADD, MenuItem.class.getSimpleName(), new NamedDifferenceObject(otherMenu.getLinkTarget(), otherMenu.getLinkType(), otherMenu)));
				}
			}
		}
		
		return difference;
	}

}
