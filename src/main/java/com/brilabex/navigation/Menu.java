/*
 * Menu entity that holds a label, an image URL, group references and an ordered list of menu
 * items, and turns them into a per-user "effective menu" table. GetEffectiveMenu and
 * loadEffectiveMenu walk the items recursively, follow submenu links through MenuManager, and keep
 * only the items the caller's groups allow. They write one MenuEntry row per visible menu and leaf
 * item, and ids link each row to its parent. UpdateGroups replaces the menu's groups, copies item
 * groups by position, then persists. The XML and JSON writers also embed an effective menu built
 * under a super-user context.
 */
package com.brilabex.navigation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each mapping names the service defined below that lists its rows: EffectiveMenu uses
 * GetEffectiveMenu, and MenuItems uses GetMenuItems.
 */
@BrilabexServiceMappings(mappings = {
		@BrilabexServiceMapping( name = "EffectiveMenu", description = "Effective Menu", queryService = "", deleteService = "", listService = "GetEffectiveMenu"),
		@BrilabexServiceMapping( name = "MenuItems", description = "Menu items", queryService = "", deleteService = "", listService = "GetMenuItems")
})
@BrilabexExtensionApiClass( since = {7, 0, 3 }, canInstantiate = true)
public class Menu extends ServiceProviderEntity {

	// Only LINKTYPE_MENU is compared in this class; loadMenuItems emits every item with any other
	// link type as a leaf row.
	public static final String LINKTYPE_MENU = "Menu";
	public static final String LINKTYPE_MASHUP = "Mashup";
	public static final String LINKTYPE_HYPERLINK = "Hyperlink";

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Menu.class);

	@ModelProperty ( key = "menuLabel", dbtype = BaseTypes.STRING )
	private String _menuLabel = "";

	@ModelProperty ( key = "imageURL", dbtype = BaseTypes.STRING )
	private String _imageURL = "";

	// These groups grant visibility to items that carry no groups of their own, as checked in
	// loadMenuItems.
	@ModelProperty ( key = "groupReferences", dbtype = BaseTypes.STRING )
	private EntityReferenceCollection _groups = new EntityReferenceCollection();

	// Item order matters: UpdateGroups matches items by index, and loadMenuItems numbers leaf rows
	// in this order.
	@ModelProperty ( key = "menuItems", dbtype = BaseTypes.STRING )
	private MenuItemCollection _menuitems = new MenuItemCollection();

	// The empty id makes loadMenuItems' isNullOrEmpty check treat the first call as the root, so
	// the top menu's menuId is just its name.
	private static final String ROOT_ID = "";

	private InfoTable getMenuItemsAsInfoTable() throws Exception {
		return _menuitems.toInfoTable();
	}

	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public String getMenuLabel() {
		return _menuLabel;
	}

	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public String getImageURL() {
		return _imageURL;
	}

	public void setImageURL(String value) {
		_imageURL = value;
	}

	public void setGroups(EntityReferenceCollection value) {
		_groups = value;
	}

	/**
	 * Get the groups associated with the Menu
	 */
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public EntityReferenceCollection getGroups() {
		return _groups;
	}

	/**
	 * Get the groups associated with either the Menu or with any of the MenuItems
	 */
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public EntityReferenceCollection getAllGroupReferences() {
		// The menu's own groups are copied as they are, while each item's groups go through
		// addUniqueMembers, so a group set on both the menu and an item appears once.
		EntityReferenceCollection allGroups = new EntityReferenceCollection();
		allGroups.addMembers(getGroups());
		for(MenuItem item : getMenuItems()) {
			allGroups.addUniqueMembers(item.getGroups());
		}
		return allGroups;
	}

	public void setMenuLabel(String value) {
		_menuLabel = value;
	}

	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public MenuItemCollection getMenuItems() {
		return _menuitems;
	}

	public void setMenuItems(MenuItemCollection values) {
		_menuitems = values;
	}

	@BrilabexServiceDefinition(name = "GetMenuItems", description = "Get menu items for this menu", category = "MenuItems")
	@BrilabexServiceResult(name = "MenuItems", description = "Menu items", baseType = "INFOTABLE", aspects = {"dataShape:MenuEntry"})
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public InfoTable GetMenuItems() throws Exception {
		return getMenuItemsAsInfoTable();
	}

	@BrilabexServiceDefinition(name = "GetEffectiveMenu", description = "Get menu items for the current user", category = "MenuItems" )
	@BrilabexServiceResult( 
			name = "MenuItems", 
			description = "Menu items", 
			baseType = "INFOTABLE", 
			aspects = {"dataShape:MenuEntry"} 
			)
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public InfoTable GetEffectiveMenu() throws Exception {
		return loadEffectiveMenu(ThreadLocalContext.getSecurityContext());
	}

	@BrilabexServiceDefinition(name = "UpdateGroups", description = "Update the group associations and menu item groups", category = "MenuItems", isPrivate = true)
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public void UpdateGroups(@BrilabexServiceParameter( name = "groupReferences", description = "Group Associations", baseType = "JSON" )JSONObject groupReferences, 
			@BrilabexServiceParameter( name = "menuItems", description = "Menu Items", baseType = "JSON" )JSONObject menuItems
			) throws Exception {
		// The permission check runs before anything changes, so a rejected caller leaves the menu
		// untouched.
		MenuManager.getInstance().checkUpdatePermission(this, false);

		// getJSONArray throws when the key is missing. The menu groups are set here, before the
		// items are parsed, so a failure in the next line leaves the new groups in memory but not
		// stored.
		setGroups(EntityReferenceCollection.fromJSON(groupReferences.getJSONArray("groupReferences")));

		MenuItemCollection newItems =  MenuItemCollection.fromJSON(menuItems.getJSONArray("menuItems")); // use new groups
		int newCount = newItems.size();
		MenuItemCollection existingItems = getMenuItems(); // and updating "in place"
		int existingCount = existingItems.size();

		// Groups are matched by position, and titles and links are kept. With 3 existing items and
		// 2 new ones, items 0 and 1 take the new groups, item 2 keeps its old groups, and any
		// extra new items are ignored.
		for(int itemNumber=0; itemNumber<existingCount; itemNumber++) {
			if(newCount>itemNumber) {
				existingItems.get(itemNumber).setGroups(newItems.get(itemNumber).getGroups()); // leaving all others the same
			}
		}
		// The menu is stored only when it already has an id, and relationships are rebuilt after
		// storage so they reflect the new group references.
		if(this.hasID()) {
			MenuManager.getInstance().getModelProvider().toStorage(this);
			RelationshipSubsystem.initializeRelationshipsForEntity(this);
		}
	}

	// Adds to this menu every group from existingMenu that it lacks, then merges item groups
	// between items whose titles are equal. If several items share a title, each pair of them
	// merges, and items without a match are left unchanged.
	public void mergeGroups(Menu existingMenu) {
		// merge groups from original menu
		for(EntityReference existingGroup : existingMenu.getGroups()) {
			if(!_groups.contains(existingGroup)) {
				_groups.add(existingGroup);
			}
		}
		for(MenuItem newMeuItem : this.getMenuItems()) {
			for(MenuItem existingMenuItem : existingMenu.getMenuItems()) {
				if(newMeuItem.getTitle().equals(existingMenuItem.getTitle())) {
					for(EntityReference existingItemGroup : existingMenuItem.getGroups()) {
						if(!newMeuItem.getGroups().contains(existingItemGroup)) {
							newMeuItem.getGroups().add(existingItemGroup);
						}
					}
				}
			}
		}
	}

	// Each call starts a fresh visited set and a new MenuEntry table, so separate calls share no
	// state.
	public InfoTable loadEffectiveMenu(SecurityContext securityContext) throws Exception {

		InfoTable menuItems = InfoTableInstanceFactory.createInfoTableFromDataShape(
				"MenuEntry"
				);

		HashSet<String> referencedMenuList = new HashSet<>();

		String parentId = ROOT_ID;
		loadMenuItems(this, parentId, menuItems, referencedMenuList, securityContext);
		return menuItems;
	}

	// Appends one row for this menu and one for each visible leaf item, and recurses into submenu
	// links. Names are never removed from referencedMenuList, so a menu reached a second time
	// through any branch, not only through a cycle, is skipped and an error is logged.
	private void loadMenuItems(Menu menu, String parentID, InfoTable menuItems, HashSet<String> referencedMenuList, SecurityContext securityContext) throws Exception {
		String menuName = menu.getName();
		if(referencedMenuList.contains(menuName)) {
			// this is an error!
			_logger.error("There is a recursive reference to menu ["+menuName+"] in menu "+getName()+" within parent menu "+parentID);
			return;
		}
		referencedMenuList.add(menuName);

		ArrayList<MenuItem> permittedItems = new ArrayList<MenuItem>();

		for(MenuItem menuitem : menu.getMenuItems()) {
			// A super-user or administrative context sees every item without any group check.
			boolean permitted = (securityContext.isSuperUserContext() || securityContext.isAdministrativeAccount());
			if(!permitted) {
				EntityReferenceCollection groups = securityContext.getGroups();
				// If the context has no groups, no item is permitted for a non-administrative
				// caller.
				if(groups != null) {
					// An item that has its own groups is judged only by them, and the menu's
					// groups are consulted only when the item has none.
					if(menuitem.getGroups().size()>0) {
						for(EntityReference group : menuitem.getGroups()) {
							if(groups.containsMember(group.getName(),  BrilabexRelationshipTypes.Group)) {
								permitted = true;
								break;
							}
						}
					}
					else { //menu item inherits from menu
						for(EntityReference group : menu.getGroups()) {
							if(groups.containsMember(group.getName(),  BrilabexRelationshipTypes.Group)) {
								permitted = true;
								break;
							}
						}
					}
				}
			}

			if(permitted) {
				permittedItems.add(menuitem);
			}
		}

		// Menu ids join names with dots. For example, root menu "Main" gets menuId "Main", and its
		// submenu "Tools" gets "Main.Tools" with parentMenuId "Main".
		String newParentID = null;
		if(StringUtilities.isNullOrEmpty(parentID)) {
			newParentID = menu.getName();
		}
		else {
			newParentID = parentID+"."+menu.getName();
		}
		// A menu with no permitted items adds no row and is not expanded, so its submenus also
		// disappear. Its name stays in the visited set.
		if(permittedItems.size() > 0) {
			ValueCollection menuValues = menu.toEntryValueCollection();
			menuValues.put("parentMenuId", new StringPrimitive(parentID));
			menuValues.put("menuId", new StringPrimitive(newParentID));
			menuItems.addRow(menuValues);
		}
		else {
			// nothing to add
			return;
		}

		// Only leaf rows use the index; submenu links do not. For items [link, submenu, link]
		// under "Main", the rows are "Main_0", then the "Main.Sub" row, then "Main_1".
		int entryIndex = 0;
		for(MenuItem menuitem : permittedItems) {
			if(menuitem.getLinkType().equals(LINKTYPE_MENU)) {
				// The submenu is looked up by the item's link target; if no entity is found, a
				// warning is logged and the item adds nothing.
				Menu subMenu = MenuManager.getInstance().getEntityDirect(menuitem.getLinkTarget());
				if(subMenu != null) {
					// Passing newParentID makes the submenu row's parentMenuId equal this menu's
					// menuId.
					loadMenuItems(subMenu, newParentID, menuItems, referencedMenuList, securityContext);
				}
				else {
					_logger.warn("Submenu "+menuitem.getLinkTarget()+" in "+menu.getName()+" does not exist");
				}
			}
			else {
				ValueCollection menuItemValues = menuitem.toEntryValueCollection();
				menuItemValues.put("parentMenuId", new StringPrimitive(newParentID));
				menuItemValues.put("menuId", new StringPrimitive(newParentID+"_"+Integer.toString(entryIndex)));
				++entryIndex;
				menuItems.addRow(menuItemValues);
			}
		}
	}

	// Builds the row that represents a menu itself, with link type Menu, priority 0, and the menu
	// label as the title.
	private ValueCollection toEntryValueCollection() {
		ValueCollection values = new ValueCollection();
		values.put("linkType", new StringPrimitive(LINKTYPE_MENU));
		values.put("linkPriority", new NumberPrimitive(0));
		values.put("title", new StringPrimitive(this.getMenuLabel()));
		values.put("description", new StringPrimitive(this.getDescription()));
		values.put("imageURL", new StringPrimitive(this.getImageURL()));
		return values;
	}

	@Override
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public InfoTable toInfoTable(){
		InfoTable it;
		try {
			it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Menu);
			ValueCollection values = super.toValueCollection();
			values.put("menuLabel", new StringPrimitive(this.getMenuLabel()));
			values.put("imageURL", new StringPrimitive(this.getImageURL()));
			values.put("menuItems", new InfoTablePrimitive(this.getMenuItems().toInfoTable()));
			values.put("groupReferences", new InfoTablePrimitive(this.getGroups().toInfoTable()));
			it.addRow(values);
		} catch (Exception e) {
			it = new InfoTable();
		}
		return it;
	}

	@Override
	@BrilabexExtensionApiMethod (since = {7, 0, 3 })
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.Menu;
	}

	// Reads the base entity fields first, then the menu fields. Any exception comes back as a
	// failed future rather than being thrown.
	public static CompletableFuture<Menu> fromXML(Element element, SerializationOptions options) {
		try {
			Menu entity = new Menu();
			entity.readRootEntityFromXML(element, options);

			// DOM getAttribute returns an empty string for an absent attribute, so a missing
			// attribute sets the field to empty.
			String imageURL = element.getAttribute("imageURL");
			if (imageURL != null) {
				entity.setImageURL(imageURL);
			}

			String menuLabel = element.getAttribute("menuLabel");
			if (menuLabel != null) {
				entity.setMenuLabel(menuLabel);
			}

			// Load inner items
			Element elementMenuItems = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.MenuItems.name());
			if (elementMenuItems != null) {
				MenuItemCollection menuItems = MenuItemCollection.fromXML(elementMenuItems);
				entity.setMenuItems(menuItems);
			}

			// load groups
			Element elementGroups = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.GroupReferences.name());
			if (elementGroups != null) {
				// Every GroupReference descendant is renamed to Member in place before parsing, so
				// the parser reads them as members. This changes the caller's DOM.
				NodeList nlLegacyMembers = elementGroups.getElementsByTagName(BrilabexRelationshipTypes.GroupReference.name());
				for (int j = 0; j < nlLegacyMembers.getLength(); j++) {
					Element eMember = (Element) nlLegacyMembers.item(j);
					eMember.getOwnerDocument().renameNode(eMember, null, BrilabexRelationshipTypes.Member.name());
				}
				// The default type Group is applied by fromXMLWithDefault to references read from
				// this element.
				EntityReferenceCollection groups = EntityReferenceCollection.fromXMLWithDefault(elementGroups, BrilabexRelationshipTypes.Group);
				entity.setGroups(groups);
			}
			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	public static CompletableFuture<Menu> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try {
			Menu entity = new Menu();
			entity.readRootEntityFromJSON(jsonObject, options);

			// A missing menuLabel becomes "???", while a missing imageURL becomes empty.
			entity.setMenuLabel(jsonObject.optString("menuLabel", "???"));
			entity.setImageURL(jsonObject.optString("imageURL", ""));

			JSONArray jsonMenuItems = jsonObject.optJSONArray("menuItems");
			if (jsonMenuItems != null) {
				MenuItemCollection menuItems = MenuItemCollection.fromJSON(jsonMenuItems);
				entity.setMenuItems(menuItems);
			}

			// Groups are always set, so an absent groupReferences key leaves the menu with an
			// empty collection.
			EntityReferenceCollection groups = new EntityReferenceCollection();
			JSONArray jsonEntityReferences = jsonObject.optJSONArray("groupReferences");
			if (jsonEntityReferences != null) {
				groups = EntityReferenceCollection.fromJSONWithDefault(jsonEntityReferences, BrilabexRelationshipTypes.Group);
			}

			entity.setGroups(groups);

			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// Validation sits outside the try block, so a null options argument throws directly
		// instead of producing a failed future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			// Write inner items
			JSONObject jsonObject = JSONUtilities.createJSON();
			writeRootEntityToJSON(jsonObject, options);

			jsonObject.put("menuLabel", getMenuLabel());
			jsonObject.put("imageURL", getImageURL());
			jsonObject.put("menuItems", getMenuItems().toJSON());
			jsonObject.put("groupReferences", getGroups().toJSON());

			// The effective menu is built under a super-user context, so the output includes every
			// item and reachable submenu whatever the caller's groups. Submenus are resolved
			// through MenuManager at the time of writing.
			InfoTable itEffectiveShape = loadEffectiveMenu(SecurityContext.createSuperUserContext());
			JSONObject jsonEffectiveMenu = itEffectiveShape.toJSON(options);
			jsonObject.put("effectiveMenu", jsonEffectiveMenu);

			// Configuration changes are written only for exports.
			if (options.isExport()) {
				writeConfigurationChangesToJSON(jsonObject);
			}

			return CompletableFuture.completedFuture(jsonObject);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		// These checks run before the try block, so bad arguments throw directly rather than
		// completing the future exceptionally.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			Element element = doc.createElement(name);

			writeRootEntityToXML(element, options);

			element.setAttribute("menuLabel", getMenuLabel());
			element.setAttribute("imageURL", getImageURL());
			Element eMenuItems = getMenuItems().toXML(doc, BrilabexRelationshipTypes.MenuItems.name());
			element.appendChild(eMenuItems);
			Element eEntityReferences = getGroups().toXML(doc, BrilabexRelationshipTypes.GroupReferences.name());
			element.appendChild(eEntityReferences);

			// As in toJSON, a super-user context is used, so the embedded effective menu is
			// unfiltered.
			InfoTable itEffectiveShape = loadEffectiveMenu(SecurityContext.createSuperUserContext());
			Element eEffectiveMenu = itEffectiveShape.toXML(doc, "effectiveMenu", options);
			element.appendChild(eEffectiveMenu);

			if (options.isExport()) {
				writeConfigurationChangesToXML(element);
			}

			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		// Menu-specific fields are compared only when other is also a Menu; otherwise only the
		// base differences are returned.
		DifferenceCollection difference = super.getDifferences(other);
		if (other instanceof Menu) {
			Menu otherMenu = (Menu) other;

			difference.checkStringDifference(getMenuLabel(), otherMenu.getMenuLabel(), "menuLabel", this);
			difference.checkStringDifference(getImageURL(), otherMenu.getImageURL(), "imageURL", this);
			difference.checkCollectionDifference(getMenuItems(), otherMenu.getMenuItems(), "menuItems", this);
			difference.checkCollectionDifference(getGroups(), otherMenu.getGroups(), "groupReferences", this);
		}

		return difference;
	}

	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
		// The base entity's dependencies are scanned first, then the menu-specific ones through
		// EntityDependencyHelper.
		super.scanDependencies(entityDependencyContext);
		EntityDependencyHelper.scanMenu(this, entityDependencyContext);
	}
}
