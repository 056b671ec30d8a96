/*
 * Builds a per-project summary of its model entities, grouped by entity type, together with the
 * projects that depend on it, and renders that summary as JSON. getStructure parses the query,
 * gathers dependents unless the query asks only for more entities, and searches the model unless
 * it asks only for more dependencies. It then feeds both results into a fresh instance. Each type
 * item is created with the maxEntitiesPerType in force at that moment, so that limit must be set
 * before entities are added. Non-admin callers see only entities whose target reports itself
 * visible.
 */
package com.brilabex.projects;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.WildcardPattern;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.squeal.queries.ModelQuery;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * This class represents a snapshot of all the items under a Project:
 * its entities grouped by type and the projects that depend on it.
 *
 */
public class ProjectStructure implements Serializable {

	private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(ProjectStructure.class);
	private static final String VIEW_ITEMS =  "viewItems";
	private String projectName;
	/**
	 * Keyed by type name. LinkedHashMap keeps the order in which types first appear, and that is
	 * the order of viewItems in toJSON.
	 */
	private final Map<String, ProjectStructureItem> items = new LinkedHashMap<>();
	/**
	 * Copied into each item when it is created, so changing it later does not reach items that
	 * already exist.
	 */
	private int maxEntitiesPerType;
	private boolean admin;


	public ProjectStructure() {
		// Admin status comes from the calling thread's security context, so this constructor needs
		// one to be set on that thread.
		this(ThreadLocalContext.getSecurityContext().isAdministrativeAccount());
	}

	public ProjectStructure(boolean isAdmin) {
		super();
		this.admin = isAdmin;
	}


	/**
	 * @return the project name
	 */
	public String getProjectName() {
		return projectName;
	}


	/**
	 * @param name
	 * the project name to set
	 */
	public void setProjectName(String name) {
		this.projectName = name;
	}


	/**
	 * @return the items
	 */
	public Map<String, ProjectStructureItem> getItems() {
		return items;
	}


	/**
	 * @return the maxEntitiesPerType
	 */
	public int getMaxEntitiesPerType() {
		return maxEntitiesPerType;
	}


	/**
	 * Limit the number of entities per entity Type
	 * @param maxEntitiesPerType
	 * the maxEntitiesPerType to set
	 */
	public void setMaxEntitiesPerType(int maxEntitiesPerType) {
		this.maxEntitiesPerType = maxEntitiesPerType;
	}


	/**
	 * @return
	 * the isAdmin
	 */
	public boolean isAdmin() {
		return admin;
	}


	/**
	 * @param isAdmin
	 * the isAdmin to set
	 */
	public void setAdmin(boolean isAdmin) {
		this.admin = isAdmin;
	}


	public void addEntities(Set<IModelElement> entities) {
		if ((entities == null) || entities.isEmpty()) {
			// null or empty set do nothing
			return;
		}
		for (IModelElement entity : entities) {
			// Admins get every entity. Other callers need a non-null target that passes
			// isVisible(true), and an entity whose target is null is dropped.
			if (admin ||  ((entity.get() != null) && entity.get().isVisible(true))) {
				// The item is looked up by type name and created on first use, so all entities of
				// one type share a single item.
				ProjectStructureItem item = items.get(entity.getType().name());
				if (item == null) {
					item = new ProjectStructureItem(entity.getType().name(), maxEntitiesPerType);
					items.put(item.getType(), item);
				}
				item.addEntity(entity.getName());

			}
		}
	}




	public void addDependents(ValueCollectionList dependents) {
		if ((dependents == null) || dependents.isEmpty()) {
			//null or empty set do nothing
			return;
		}

		// A fresh Dependency item replaces any earlier one under that key, so a second call
		// discards the dependents from the first call.
		ProjectStructureItem item = new ProjectStructureItem(ProjectConstants.DEPENDENCY, maxEntitiesPerType);
		// Each row is expected to carry a NAME value, as the rows built by getDependentProjects
		// do.
		dependents.forEach( dependent -> item.addEntity(dependent.get(ProjectConstants.NAME).getStringValue()));
		items.put(item.getType(), item);
	}



	/**
	 * Returns a JSONArray holding the JSON of each item.
	 * @return
	 */
	private JSONArray getTypesJson() {
		Collection<ProjectStructureItem> nodes = items.values();
		JSONArray jsonArray = JSONUtilities.createJSONArray();
		// Items are serialized in map order, which is the order their types were first added.
		nodes.forEach((i) -> jsonArray.put(i.toJSON()));

		return jsonArray;
	}

	/*
	 * Returns the JSON Object for ProjectStructure
	 * {"name" : "projectName", "viewItems" : [...]}
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONArray jsonArray = getTypesJson();
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put(ProjectConstants.NAME, projectName);
		jsonObject.put(VIEW_ITEMS, jsonArray);

		return jsonObject;
	}

	public static ProjectStructure getStructure(Project project, JSONObject query) throws Exception {
		logger.debug("getStructure() - Query: {}", query);
		ProjectStructureQuery projectQuery = new ProjectStructureQuery(query);
		return getStructure(project, projectQuery);
	}

	public static ProjectStructure getStructure(Project project, ProjectStructureQuery projectQuery) throws Exception {

		ProjectStructure strucuture = null;

		// A null project yields null rather than an empty structure.
		if (project == null) {
			return strucuture;
		}
		ArgumentValidator.validateNotNull(projectQuery, "Query can't be Null");
		// The query is parsed before any of its flags, search text or sort settings are read
		// below.
		projectQuery.parseQuery();
		ValueCollectionList dependents = null;
		// When the query asks only for more entities, dependents stay null and addDependents adds
		// no Dependency item.
		if (!projectQuery.isForMoreEntities()) {
			dependents = getDependentProjects(project, projectQuery);
			logger.trace("Dependent Projects size: {}", dependents.size());

		}

		// searchEntities
		Set<IModelElement> entities = null;
		if (!projectQuery.isForMoreDependencies()) {
			// The count is recomputed from every manager on each call.
			double maxSearch = getEntitiesCount();
			entities = ModelQuery.rawSearchModelElements(maxSearch, maxSearch, projectQuery.getSearchText(), null, projectQuery.getSortField(), null,
					projectQuery.getEntityTypes(), projectQuery.getExcludeEntityTypes(), null, null, null, null, null, null, null, Boolean.FALSE,
					projectQuery.getDescending(), project.getName() );
			logger.trace("Search entities size: {}", entities == null ? 0 : entities.size());
		}

		// The no-argument constructor reads admin status from the thread context. The limit is set
		// before addEntities so that every new item gets the query's maximum.
		strucuture = new ProjectStructure();
		strucuture.setProjectName(project.getName());
		strucuture.setMaxEntitiesPerType(projectQuery.getMaxItems());
		strucuture.addEntities(entities);
		strucuture.addDependents(dependents);
		return strucuture;

	}

	static ValueCollectionList getDependentProjects(Project project, ProjectStructureQuery projectQuery) {
		ValueCollectionList projects = new ValueCollectionList();

		// A missing project or version yields an empty list, not null, so callers can call size()
		// directly.
		if ((project == null) || (project.getEntityVersion() == null)) {
			return projects;
		}
		
		List<EntityVersion> versions = project.getEntityVersion().getDependents();
		if ((versions == null) || versions.isEmpty()) {
			return projects;
		}
		
		Project temp = null;
		ValueCollection values = null;
		ProjectManager manager = ProjectManager.getInstance();

		WildcardPattern pattern = new WildcardPattern(projectQuery.getSearchText(), false);

		for (EntityVersion version : versions) {
			// The query's search text acts as a wildcard filter on dependent names.
			if(!pattern.matches(version.getEntityName())) {
				continue;
			}

			// Names that match the filter but no longer resolve to a project are skipped.
			temp = manager.getEntity(version.getEntityName());
			if(temp == null) {
				continue;
			}

			values = new ValueCollection();
			values.put(ProjectConstants.NAME, new StringPrimitive(temp.getName()));
			values.put("lastModifiedDate", new DatetimePrimitive(temp.getLastModifiedDate()));
			projects.add(values);
		}

		// Zero or one row is already in order, so the sorter is fetched and resolved only when
		// there is something to sort.
		if (projects.size() < 2) {
			return projects;
		}

		ISort sorter = projectQuery.getSorter();
		sorter.resolveFields(null);
		Collections.sort(projects, sorter);
		return projects;

	}

	public static double getEntitiesCount() {
		ArrayList<BaseManager> managers = BrilaBexEntityManager.getInstance().getOrderedManagers();
		// The count is summed as an int and widened to double on return. For example, managers
		// holding 10, 25 and 5 entities give 40.0.
		int count = 0;
		for (BaseManager manager : managers) {
			count +=  manager.getEntityCollection().size();
		}
		return count;
	}

}
