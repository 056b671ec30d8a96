/*
 * Updates project dependencies for a batch of entities being processed. Entities are grouped by
 * the project that owns them, each project is scanned for what those entities depend on, and the
 * containers found are sorted into dependent projects and dependent extension packages. Each
 * project then receives its two sets through addProjectDependencies. The public entry point also
 * increments a metric counter once the update succeeds.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.scan.EntityDependency;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.types.NamedObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class ProjectUtilities {

    /**
     * Used for debug output about dependencies that were found or could not be resolved.
     */
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(ProjectUtilities.class);

    private ProjectUtilities() {
    }

    private static void updateProjectDependencies(List<RootEntity> rootEntities) throws Exception {
        Map<Project, Map<RelationshipTypes.BrilabexRelationshipTypes, Set<RootEntity>>> projectDependencyMap =
                ProjectUtilities.getDependentProjectsAndExtensions(rootEntities);
        for (Map.Entry<Project, Map<RelationshipTypes.BrilabexRelationshipTypes, Set<RootEntity>>> entry : projectDependencyMap.entrySet()) {
            Project project = entry.getKey();
            Map<RelationshipTypes.BrilabexRelationshipTypes, Set<RootEntity>> projectAndExtensionMap = entry.getValue();
            project.addProjectDependencies(projectAndExtensionMap);
        }
    }

    /**
     * The counter is incremented only after the update returns; if the update throws, the metric
     * is left unchanged.
     */
    public static void UpdateProjectDependenciesAndMetric(List<RootEntity> rootEntities, MetricInfo metricInfo) throws Exception {
        ProjectUtilities.updateProjectDependencies(rootEntities);
        (MetricsStateManager.addOrGetCounter(metricInfo)).inc();
    }

    /**
     * Runs in three passes: group the entity references by owning project, scan each project's
     * dependencies from those entities, then resolve the containers found into Project and
     * ExtensionPackage entities. For example, if an entity in project A depends on entities held
     * by project B and extension X, A maps to Project:{B} and ExtensionPackage:{X}.
     */
    private static Map<Project, Map<RelationshipTypes.BrilabexRelationshipTypes, Set<RootEntity>>> getDependentProjectsAndExtensions(List<RootEntity> rootEntities) {
        Map<Project, EntityReferenceCollection> projectEntityReferenceMap = new HashMap<>();

        // prepare map of projects vs contained entities for the entities being processed
        for (RootEntity rootEntity : rootEntities) {
            String projectName = rootEntity.getProjectName();
            // skip entities that don't allow updating project dependencies
            if (!rootEntity.isUpdateProjectDependenciesAllowed()) {
                continue;
            }
            // An entity whose project name does not resolve to a Project is dropped and
            // contributes no dependencies.
            Project validProject = ProjectManager.getInstance().getEntity(projectName);
            if (validProject != null) {
                if (!projectEntityReferenceMap.containsKey(validProject)) {
                    projectEntityReferenceMap.put(validProject, new EntityReferenceCollection());
                }
                // The map is keyed by Project instances, and only the entities from this batch are
                // collected for each project.
                projectEntityReferenceMap.get(validProject).add(rootEntity.getEntityReference());
            }
        }
        Map<Project, EntityDependencyContext> entityDependencyContextMap = new HashMap<>();

        // scan each project by passing the collection of dependent entities
        projectEntityReferenceMap.forEach((key, value) -> {
            // Each project is scanned only from this batch's entities, not from all of its
            // contents.
            entityDependencyContextMap.put(key, key.scanDependenciesRecursively(value));
        });

        Map<Project, Map<RelationshipTypes.BrilabexRelationshipTypes, Set<RootEntity>>> dependentProjectMap = new HashMap<>();
        entityDependencyContextMap.forEach((project, entityDependencyContext) -> {
            Iterator<EntityDependency> it = entityDependencyContext.getEntityDependencyCollectionIterator();
            Set<RootEntity> dependentProjects = new HashSet<>();
            Set<RootEntity> dependentExtensionPackages = new HashSet<>();
            // Both keys are always present, even when the sets stay empty, so
            // addProjectDependencies always receives both categories.
            Map<RelationshipTypes.BrilabexRelationshipTypes, Set<RootEntity>> dependentProjectsOrExtensionPackages = new HashMap<>();
            dependentProjectsOrExtensionPackages.put(RelationshipTypes.BrilabexRelationshipTypes.Project, dependentProjects);
            dependentProjectsOrExtensionPackages.put(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage, dependentExtensionPackages);
            while (it.hasNext()) {
                EntityDependency entityDependency = it.next();
                EntityReference containerRef = entityDependency.getContainerRef();
                // Containers of any type other than Project or ExtensionPackage are ignored.
                // Project containers that fail isValidDependentProject are dropped rather than
                // treated as extensions.
                if (isValidDependentProject(project, containerRef)) {
                    Project dependentProject = ProjectManager.getInstance().getEntity(containerRef.getName());
                    if (dependentProject != null) {
                        dependentProjects.add(dependentProject);
                    } else {
                        // A container that names a project which no longer resolves is only logged
                        // and skipped.
                        logger.debug("Project entity is missing with name {}", containerRef.getName());
                    }
                } else if (containerRef.getType().equals(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage)) {
                    ExtensionPackage dependentExtensionPackage = ExtensionPackageManager.getInstance().getEntity(containerRef.getName());
                    if (dependentExtensionPackage != null) {
                        dependentExtensionPackages.add(dependentExtensionPackage);
                    } else {
                        logger.debug("ExtensionPackage entity with name {} is missing", containerRef.getName());
                    }
                }
            }
            logger.debug("Project [{}] has [{}] dependent projects", project.getName(), getNames(dependentProjects));
            logger.debug("Project [{}] has [{}] dependent Extensions", project.getName(), getNames(dependentExtensionPackages));
            dependentProjectMap.put(project, dependentProjectsOrExtensionPackages);
        });
        return dependentProjectMap;
    }

    private static String getNames(Set<RootEntity> collection) {
        // Names are joined with commas in the order the HashSet iterates, which is unspecified.
        return collection.stream().map(NamedObject::getName).collect(Collectors.joining(","));
    }

    private static boolean isValidDependentProject(Project project, EntityReference dependentContainer) {
        // A container counts as a dependent project only if it is of type Project, is not one of
        // the default projects identified by Project, and is not the scanned project itself, as
        // compared by StringUtilities.areEquivalent.
        return dependentContainer.getType().equals(RelationshipTypes.BrilabexRelationshipTypes.Project)
                && !Project.isPTCDefaultProject(dependentContainer.getName())
                && !StringUtilities.areEquivalent(project.getName(), dependentContainer.getName());
    }
}
