/*
 * Keeps the cached collection of menus in step with storage, as a lazily built single instance
 * whose create and update handlers are called by the base manager. Both handlers resolve each
 * menu's effective form under a super-user security context before writing it. The menu is put
 * into the shared collection by name only after storage succeeds, so a failed write leaves the
 * cache unchanged.
 */
package com.brilabex.system.managers;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.navigation.Menu;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public final class MenuManager extends BaseManager {

	/**
	 * Volatile so the unlocked null check in getInstance never sees a partly built manager; the
	 * second check inside the lock prevents two instances.
	 */
	private static volatile MenuManager singleton = null;

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(MenuManager.class);

	private MenuManager() {
		super();
		_collectionType = RelationshipTypes.BrilabexRelationshipTypes.Menus;
		_entityType = RelationshipTypes.BrilabexRelationshipTypes.Menu;
		initializeAvatar();
	}

	public static MenuManager getInstance() {
		if (singleton == null) {
			synchronized (MenuManager.class) {
				if (singleton == null) {
					singleton = new MenuManager();
				}
			}
		}
		return singleton;
	}

	@Override
	public CompletableFuture<Menu> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		return Menu.fromJSON(jsonObject, options);
	}

	@Override
	public CompletableFuture<Menu> fromXML(Element element, SerializationOptions options) {
		return Menu.fromXML(element, options);
	}

	@Override
	public Menu getSkeletonInstance() throws Exception {
		return new Menu();
	}

	@Override
	public IRootEntityModelProvider<Menu> getModelProvider() throws Exception {
		return PlatformSubsystem.getModelProvider().getMenuModelProvider();
	}

	@Override
	public Menu getEntity(String name) {
		return (Menu) super.getEntity(name);
	}

	@Override
	public Menu getEntityDirect(String name) {
		return (Menu) super.getEntityDirect(name);
	}

	@Override
	protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
		Menu menu = (Menu) entity;
		// Looked up by the new menu's name rather than taken from existingEntity, so a missing
		// name fails before any change.
		Menu existingMenu = (Menu) getEntityCollection().get(menu.getName());
		if (existingMenu == null) {
			throw new Exception("Menu " + menu.getName() + " Does Not Exist");
		}

		try {
			// Resolved under a super-user context, not the caller's. If loading throws, the menu
			// is neither stored nor cached.
			menu.loadEffectiveMenu(SecurityContext.createSuperUserContext());
			// Keeps the stored menu's identifier on the replacement so the write targets the same
			// ID.
			menu.setID(existingMenu.getID());
			getModelProvider().toStorage(menu);
			getEntityCollection().put(menu.getName(), menu);

			_logger.debug("*** Menu updated successfully ***..");

		} catch (Exception ex) {
			throw new Exception("Unable to update menu: " + ex.getMessage());
		}
	}

	@Override
	protected void handleCreateEntity(RootEntity entity) throws Exception {
		Menu menu = (Menu) entity;

		Menu existingMenu = (Menu) getEntityCollection().get(menu.getName());
		// Menu names are the collection keys, so a duplicate name is refused instead of replacing
		// the cached menu.
		if ( existingMenu != null ) {
			throw new Exception("Menu " + menu.getName() + " Already Exists");
		}

		try {
			menu.loadEffectiveMenu(SecurityContext.createSuperUserContext());
			getModelProvider().toStorage(menu);
			getEntityCollection().put(menu.getName(), menu);

			_logger.debug("*** Menu added successfully ***..");

		} catch (Exception ex) {
			// Unlike the update path, this message names the menu. In both paths only the original
			// message text is kept, not the exception itself.
			throw new Exception("Unable to create menu [" + menu.getName() + "]: " + ex.getMessage());
		}
	}
}
