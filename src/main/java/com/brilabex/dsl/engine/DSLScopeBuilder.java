/*
 * Builds and caches two shared Rhino top-level scopes for DSL scripts. The minimal one holds the
 * standard objects plus the functions of every registered script function library. The expanded
 * one also exposes each manager's entity collection, the script logger, and undefined me,
 * principal and parameters names. Both are created lazily by the synchronized create methods and
 * kept in static fields until invalidateScriptableObjects clears them. Library loading on the
 * expanded scope is tracked in a shared set of class names, which addLoadedLibrary can also fill
 * so those classes are skipped there.
 */
package com.brilabex.dsl.engine;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.security.authentication.AuthenticatorManager;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.DashboardManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.DirectoryServiceManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.LocalizationTableManager;
import com.brilabex.system.managers.LogManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.MediaEntityManager;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NetworkManager;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.managers.ResourceManager;
import com.brilabex.system.managers.ScriptFunctionLibraryManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.StyleThemeManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.thinggroups.ThingGroupManager;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;

public final class DSLScopeBuilder
{
	/**
	 * Built on the first createMinimalScope call and reused by every later call until it is
	 * invalidated.
	 */
	private static ScriptableObject minimalScope = null;
	/**
	 * Shared expanded scope. addTWXEntities and addScriptFunctionLibraries read this field
	 * directly, so it must be assigned before they run on it.
	 */
	private static ScriptableObject expandedScope = null;
	/**
	 * Script logger keyed to DSLScript. The same instance is exposed to scripts under the name
	 * logger.
	 */
	private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLScript.class);

	private static final String PARAMETERS = "parameters";
	private static final String LOGGER = "logger";
	private static final String ME = "me";
	private static final String PRINCIPAL = "principal";
	/**
	 * Class names whose functions are already on the expanded scope, or were marked that way
	 * through addLoadedLibrary. The minimal scope ignores this set.
	 */
	private static HashSet<String> loadedLibraries = new HashSet<>();

	private DSLScopeBuilder(){}

	/**
	 * Null or empty names are ignored. Recording a name makes addScriptFunctionLibraries skip that
	 * class on the expanded scope from then on.
	 */
	public static void addLoadedLibrary(String className)
	{
		// For example, if addLoadedLibrary("Lib") runs before the expanded scope is built, Lib's
		// functions still go on the minimal scope but are never defined on the expanded one.
		if(StringUtils.isNotEmpty(className))
		{
			loadedLibraries.add(className);
		}
	}

	/**
	 * Drops both cached scopes and the set of loaded classes, so the next create call rebuilds
	 * from the current managers and libraries and defines every library again. Scope objects
	 * handed out earlier are not touched and stay usable wherever callers kept them. Names
	 * recorded by addLoadedLibrary before this call are forgotten as well.
	 */
	public static synchronized void invalidateScriptableObjects()
	{
		minimalScope = null;
		expandedScope = null;
		loadedLibraries = new HashSet<>();
	}

	/**
	 * Creates a minimal scope
	 */
	public static synchronized ScriptableObject createMinimalScope(Context context)
	{
		// Unlike the expanded scope, this one gets no entity collections, no logger and no me,
		// principal or parameters names: just the standard objects and the library functions.
		if(minimalScope == null)
		{
			minimalScope = initScriptableObject(context);
			addScriptFunctionLibraries(minimalScope, context);
		}
		return minimalScope;
	}

	/**
	 * Initializes a new ScriptableObject.  No entities, functions, or objects have been added.
	 * @return the ScriptableObject in its initialized state
	 */
	protected static ScriptableObject initScriptableObject(Context context)
	{
		// The second argument seals the built-in constructors and prototypes, so scripts cannot
		// change their properties.
		ScriptableObject scope = context.initStandardObjects(null, true);
		// Removes the top-level names Rhino defines for reaching Java packages, classes and
		// adapters from script. Both scopes go through this step, so those globals are absent from
		// each.
		scope.delete("Packages");
        scope.delete("getClass");
        scope.delete("JavaAdapter");
        scope.delete("JavaImporter");
        scope.delete("Continuation");
        scope.delete("java");
        scope.delete("javax");
        scope.delete("org");
        scope.delete("com");
        scope.delete("edu");
        scope.delete("net");
		return scope;
	}

	/**
	 * Add TWX specific entities to the Scope.
	 */
	protected static void addTWXEntities(Context context)
	{
		// Writes into the static expandedScope field and ignores context, so it only works after
		// createExpandedScope has assigned that field. me, principal and parameters are declared
		// as undefined, and nothing in this class gives them other values.
		ScriptableObject.putProperty(expandedScope, ME, Undefined.instance);
		ScriptableObject.putProperty(expandedScope, PRINCIPAL, Undefined.instance);
		ScriptableObject.putProperty(expandedScope, PARAMETERS, Undefined.instance);
		// Each collection is published under the enum constant name of its relationship type, so
		// BrilabexRelationshipTypes.Things becomes the global Things. Each is wrapped for script
		// with expandedScope as its parent scope.
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.ApplicationKeys.name(), Context.javaToJS(ApplicationKeyManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Authenticators.name(), Context.javaToJS(AuthenticatorManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Things.name(), Context.javaToJS(ThingManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.ThingShapes.name(), Context.javaToJS(ThingShapeManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.DataShapes.name(), Context.javaToJS(DataShapeManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.ThingTemplates.name(), Context.javaToJS(ThingTemplateManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.ModelTags.name(), Context.javaToJS(ModelTagManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.DataTags.name(), Context.javaToJS(DataTagManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Networks.name(), Context.javaToJS(NetworkManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Resources.name(), Context.javaToJS(ResourceManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Logs.name(), Context.javaToJS(LogManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.MediaEntities.name(), Context.javaToJS(MediaEntityManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Menus.name(), Context.javaToJS(MenuManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Mashups.name(), Context.javaToJS(MashupManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.StyleDefinitions.name(), Context.javaToJS(StyleDefinitionManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.StyleThemes.name(), Context.javaToJS(StyleThemeManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.StateDefinitions.name(), Context.javaToJS(StateDefinitionManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.LocalizationTables.name(), Context.javaToJS(LocalizationTableManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Organizations.name(), Context.javaToJS(OrganizationManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Users.name(), Context.javaToJS(UserManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.NotificationContents.name(), Context.javaToJS(NotificationContentManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.NotificationDefinitions.name(), Context.javaToJS(NotificationDefinitionManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Groups.name(), Context.javaToJS(GroupManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, LOGGER, Context.javaToJS(_logger,expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Subsystems.name(), Context.javaToJS(SubsystemManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Dashboards.name(), Context.javaToJS(DashboardManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.PersistenceProviders.name(), Context.javaToJS(PersistenceProviderManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.Projects.name(), Context.javaToJS(ProjectManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.ThingGroups.name(), Context.javaToJS(ThingGroupManager.getInstance().getEntityCollection(),expandedScope));
		ScriptableObject.putProperty(expandedScope, BrilabexRelationshipTypes.DirectoryServices.name(), Context.javaToJS(DirectoryServiceManager.getInstance().getEntityCollection(),expandedScope));
	}

	/**
	 * Adds ScriptFunctionLibraries to a scope
	 */
	protected static void addScriptFunctionLibraries(ScriptableObject scope, Context context)
	{
		// Reads the libraries registered at the moment of the call. This class calls it only while
		// first building a scope.
		for (RootEntity entityObject : ScriptFunctionLibraryManager.getInstance().getEntityCollection().values())
		{
			ScriptFunctionLibrary scriptFunctionLibrary = (ScriptFunctionLibrary)entityObject;
			// Declared outside the try so the warning can name the class. It stays null if
			// getClassName itself throws.
			String className = null;
			try
			{
				className = scriptFunctionLibrary.getClassName();
				// Skips classes already defined on the expanded scope. The minimal scope is built
				// apart from it and gets every library.
				if(scope != expandedScope || !loadedLibraries.contains(className))
				{
					// Binds each listed function name to the method of that name in the library
					// class, as a non-enumerable property that for-in loops skip. A missing class
					// or method throws here; the failure is logged below and the loop moves on to
					// the next library.
					scope.defineFunctionProperties(scriptFunctionLibrary.getFunctionNames().toArray(new String[0]), Class.forName(className), ScriptableObject.DONTENUM);
					if(scope == expandedScope)
					{
						// Recorded only after the define succeeds, so a library that throws is
						// never marked as loaded.
						loadedLibraries.add(className);
					}
				}
			}
			catch (Exception ex)
			{
				_logger.warn("Error adding: " + className, ex);
			}
		}
	}


	/**
	 * Returns the shared Scope populated with all data added, creating it on first use.
	 * @return the expanded Scope object.
	 */
	public static synchronized ScriptableObject createExpandedScope(Context context)
	{
		if(expandedScope == null)
		{
			// Assigned before the next two calls because both act on the expandedScope field.
			// Library loading also compares its scope argument with this field to decide whether
			// to skip already-loaded classes.
			expandedScope = initScriptableObject(context);
			addTWXEntities(context);
			addScriptFunctionLibraries(expandedScope, context);
		}
		return expandedScope;
	}
}
