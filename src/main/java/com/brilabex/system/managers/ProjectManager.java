/*
 * Singleton manager for project entities, built on BaseManager. Create and update persist to
 * storage first and only then put the project into the name-keyed collection. It adds
 * project-specific guards. deleteEntity refuses a project that holds more than one project entity,
 * or one that another project outside the deletion set depends on, before it delegates to the
 * inherited delete. Create and update both reject an entity version whose depends-on string
 * contains the reserved default project name. Dependency checks read each project's EntityVersion
 * and parse its depends-on string with EntityVersionUtilities.
 */
package com.brilabex.system.managers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.projects.Project;
import com.brilabex.projects.ProjectValidationException;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public class ProjectManager extends BaseManager {
  /**
   * getInstance publishes this field through double-checked locking. Marking it volatile ensures
   * that threads which skip the lock see a fully constructed manager.
   */
  private static volatile ProjectManager singleton = null;
  private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ProjectManager.class);

  private ProjectManager() {
    this._collectionType = RelationshipTypes.BrilabexRelationshipTypes.Projects;
    this._entityType = RelationshipTypes.BrilabexRelationshipTypes.Project;
    this.initializeAvatar();
  }

  @Override
  public Project getSkeletonInstance() throws Exception {
    return new Project();
  }

  /**
   * The outer check avoids locking once the instance exists. The inner check, made under the class
   * lock, ensures only one manager is ever constructed.
   */
  public static ProjectManager getInstance() {
    if (ProjectManager.singleton == null) {
      synchronized (ProjectManager.class) {
        if (ProjectManager.singleton == null) {
          ProjectManager.singleton = new ProjectManager();
        }
      }
    }
    return ProjectManager.singleton;
  }

  @Override
  public RelationshipTypes.BrilabexRelationshipTypes getCollectionType() {
    // Returns the value set in the constructor, the Projects relationship type.
    return this._collectionType;
  }

  @Override
  public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
    return this._entityType;
  }

  @Override
  public IRootEntityModelProvider<Project> getModelProvider() throws Exception {
    // The provider is fetched from the platform subsystem on every call and is not cached.
    return PlatformSubsystem.getModelProvider().getProjectModelProvider();
  }

  @Override
  public Project getEntity(String name) {
    return (Project) super.getEntity(name);
  }

  @Override
  public Project getEntityDirect(String name) {
    return (Project) super.getEntityDirect(name);
  }

  @Override
  public CompletableFuture<Project> fromJSON(JSONObject jsonObject, SerializationOptions options) {
    return Project.fromJSON(jsonObject, options);
  }

  @Override
  public CompletableFuture<Project> fromXML(Element element, SerializationOptions options) {
    return Project.fromXML(element, options);
  }

  @Override
  public void deleteEntity(String projectName, String reason, boolean isProgrammatic) throws Exception {
    Project project = (Project) this.getEntityCollection().get(projectName);
    if (project == null) {
      throw new Exception("Project " + projectName + " Does Not Exist - Cannot Delete");
    } else {
      // A count of one is allowed because the message treats one entry as the project itself. For
      // example, three entries are reported as "contains 2 other entities".
      if (project.getProjectEntities().size() > 1) {
        String msg = "The project [" + projectName + "] contains " + (project.getProjectEntities().size() - 1) + " other entities";
        _logger.error(msg);
        throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
      }
      // Passing a one-element list excludes only this project as a dependent. Any other project
      // whose depends-on names it blocks the delete.
      if (validateExternalProjectDependencies(Collections.singletonList(project))) {
        String msg = "The project [" + projectName + "] has other projects depending on it - Cannot Delete.";
        _logger.error(msg);
        throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
      }

      super.deleteEntity(projectName, reason, isProgrammatic);
    }
  }

  /**
   * Secondary operations skip the storage delete but still drop the project from the collection
   * and clear its relationships. Exceptions are logged as warnings, and rethrown while the project is
   * still in the collection.
   */
  @Override
  protected void handleDeleteOrPatchRemoveEntity(String projectName, ContextType contextType) throws Exception {
    Project project = (Project) this.getEntityCollection().get(projectName);
    if (project == null) {
      throw new Exception("Project " + projectName + " Does Not Exist - Cannot Delete");
    } else {
      try {
        if (!contextType.isSecondaryOperation()) {
          getModelProvider().deleteFromStorage(project);
        }
        // Once the project has been removed, a failure in clearRelationshipsForEntity is only
        // logged, because the containsKey check in the catch then finds nothing.
        this.getEntityCollection().remove(projectName);
        RelationshipSubsystem.clearRelationshipsForEntity(project);
      } catch (Exception ex) {
        _logger.warn("Unable to delete project: [" + projectName + "] " + ex.getMessage());
        if (this.getEntityCollection().containsKey(projectName)) {
          throw ex;
        }
      }
    }
  }

  @Override
  protected void handleUpdateEntity(RootEntity existingEntity, RootEntity entity) throws Exception {
    Project project = (Project) entity;
    Project existingProject = (Project) this.getEntityCollection().get(project.getName());
    if (existingProject == null) {
      throw new Exception("Project " + project.getName() + " Does Not Exist");
    }

    // This is a case-insensitive substring test on the whole depends-on string, so any value that
    // contains the reserved name in any case is refused with a forbidden status. That includes the
    // name inside a longer list. The refusal happens before storage is touched.
    if (project.getEntityVersion() != null && project.getEntityVersion().getDependsOn().toLowerCase().contains("PTCDefaultProject".toLowerCase())) {
      throw new ProjectValidationException("PTCDefaultProject cannot be assigned as a dependency.", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
    }

    try {
      // The stored project's ID is carried over to the incoming object before it is persisted and
      // before it replaces the collection entry.
      project.setID(existingProject.getID());
      getModelProvider().toStorage(project);
      this.getEntityCollection().put(project.getName(), project);
      _logger.debug("*** Project updated successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to update project: " + ex.getMessage());
    }
  }

  @Override
  protected void handleCreateEntity(RootEntity entity) throws Exception {
    Project project = (Project) entity;

    // Duplicate names are rejected first, so for a duplicate this error is reported ahead of the
    // dependency check below.
    Project existingProject = (Project) this.getEntityCollection().get(project.getName());
    if (existingProject != null) {
      throw new Exception("Project " + project.getName() + " Already Exists");
    }

    // Same reserved-name check as in handleUpdateEntity, run before anything is persisted.
    if (project.getEntityVersion() != null && project.getEntityVersion().getDependsOn().toLowerCase().contains("PTCDefaultProject".toLowerCase())) {
      throw new ProjectValidationException("PTCDefaultProject cannot be assigned as a dependency.", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
    }

    try {
      // Storage first, then the collection, so a failed save never leaves the project in memory.
      // The failure is rethrown as a message-only Exception.
      getModelProvider().toStorage(project);
      this.getEntityCollection().put(project.getName(), project);
      _logger.debug("*** Project added successfully ***..");
    } catch (Exception ex) {
      throw new Exception("Unable to create project: " + ex.getMessage());
    }
  }

  /**
   * Returns true when some project in the collection, not itself in the given list, depends on a
   * project that is in the list. Example: deleting A and B together, where B depends on A and C
   * depends on B, returns true because of C. B's dependency on A is ignored because B is in the
   * list. Projects with no EntityVersion are skipped, and the scan stops at the first match. An
   * empty list always gives false.
   */
  public boolean validateExternalProjectDependencies(List<RootEntity> projects) {
    List<String> projectNames = projects.stream().map(e -> e.getName()).collect(Collectors.toList());
    for (RootEntity rootEntity : this.getEntityCollection().values()) {
      EntityVersion ev = ((Project) rootEntity).getEntityVersion();
      if (ev != null) {
        if (EntityVersionUtilities.getDependsOn(ev.getDependsOn()).stream().anyMatch(dependency -> {
          if (projectNames.contains(dependency.getEntityName()) && !projectNames.contains(rootEntity.getName())) {
            _logger.debug("Project [{}] is depending on project [{}].", rootEntity.getName(), dependency.getEntityName());
            return true;
          }

          return false;
        })) {
          return true;
        }
      }
    }

    return false;
  }
}
