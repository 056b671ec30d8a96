/*
 * Turns a list of entity-dependency rows into a table shaped by the "EntityDependencyAvailability"
 * data shape, with one row for each distinct container. getGAV maps each row to a Container
 * holding a "group:artifact:version" id for a published project, an empty id when none can be
 * built, or a dangling Container for the Unknown/"None" pair and the default project.
 * getUniquenessPredicate drops repeats. Each remaining non-dangling container then gets its
 * availability from confirmDependencyAvailable, which asks the subsystem for the solution and maps
 * the status code to YES, NO or UNKNOWN.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Queries dependency info together with its Solution Central availability.
 *
 * Its result is a dependency InfoTable with an extra column for
 * SC availability. See the getDataShape() method.
 */
public class SolutionDependencyQuery {
  private static Logger logger = LogUtilities.getInstance().getApplicationLogger(SolutionDependencyQuery.class);
  private SolutionCentralSubsystem subsystem;
  private ProjectManager projectManager;

  public SolutionDependencyQuery(SolutionCentralSubsystem subsystem, ProjectManager projectManager) {
    this.subsystem = subsystem;
    this.projectManager = projectManager;
  }

  public DataShapeDefinition getDataShape() {
    DataShapeManager manager = DataShapeManager.getInstance();
    return manager.getDataShapeDefinition("EntityDependencyAvailability");
  }

  public InfoTable query(ValueCollectionList entityDependencies) {

    InfoTable newtable = new InfoTable();
    newtable.setDataShape(getDataShape());

    // Filtering comes before the availability step, so each distinct id is sent to the subsystem
    // at most once per query.
    entityDependencies.stream()
            .map(this::getGAV)
            .filter(getUniquenessPredicate())
            .map(container -> {
              // Dangling containers keep their id "None" and availability UNKNOWN and are never
              // looked up.
              if( !container.dangling ) {
                container.availability = confirmDependencyAvailable(container.id);
              }
              return container;
            } )
            .map(Container::toValueCollection)
            .forEach(newtable::addRow)
    ;

    return newtable;
  }

  /**
   * Makes it so that each id gets visited once, and
   * any Container that couldn't generate one gets treated with a custom equality check
   * for ValueCollection.
   */
  static Predicate<Container> getUniquenessPredicate() {

    // Both maps are created on each call, so duplicate tracking lasts for a single query stream;
    // putIfAbsent returns null only for the first insert of a key, which is what lets the first
    // occurrence pass.
    Map<String, Boolean> ids = new ConcurrentHashMap<>();
    Map<ValueCollection, Boolean> noID = new ConcurrentHashMap<>();

    return c -> {
      if( StringUtils.isEmpty(c.id)) {
        // Entries with an empty id are keyed by their built row, so duplicates among them are
        // decided by ValueCollection's own equality over container name, type, version, id and
        // availability.
        return noID.putIfAbsent(c.toValueCollection(), Boolean.TRUE) == null;
      }
      return ids.putIfAbsent(c.id, Boolean.TRUE) == null;
    };
  }

  /**
   * Example: a Project container named "P", published with groupId "g" and artifactId "a", and
   * containerVersion "1.0", gives the id "g:a:1.0".
   */
  Container getGAV(ValueCollection entityDependency) {
    String containerName = entityDependency.getStringValue("containerName");
    String containerType = entityDependency.getStringValue("containerType");

    String gav ="";

    if(containerType != null && containerName != null) {

      // Because && binds tighter than ||, either the Unknown type with name "None" or a default
      // project name on its own yields a dangling container.
      if( RelationshipTypes.BrilabexRelationshipTypes.Unknown.toString().equals(containerType) && "None".equals(containerName)
            || Project.isPTCDefaultProject(containerName)) {
        return new Container(entityDependency);
      }

      if (RelationshipTypes.BrilabexRelationshipTypes.Project.toString().equals(containerType)) {
          Project project = projectManager.getEntityDirect(containerName);
          // Only a project that exists in the manager and is PUBLISHED gets an id; any other state
          // leaves gav empty.
          if (project != null && project.getState() == Project.ProjectState.PUBLISHED) {
              gav = String.format("%s:%s:%s",
                      project.getGroupId(),
                      project.getArtifactId(),
                      entityDependency.getStringValue("containerVersion"));
          } else {
              // No published version is available, so the id stays empty.
              logger.debug("Project {} was missing from the Manager, or not published", containerName);
          }
      } else {
          logger.debug("Skipping {} because its container type did not match anything available on SC", containerName);
      }
    }
    else {
        logger.debug("Skipping GAV generation because of null input: name {} type {}", containerName, containerType);
    }

    // Any path that did not build an id returns a non-dangling Container with an empty id, which
    // confirmDependencyAvailable answers with NO without calling the subsystem.
    return new Container(gav, entityDependency);
  }

  /**
   * An empty or null id gives NO at once; when Solution Central is disabled, or the call throws,
   * or the status code is neither 200 nor 404, the result falls through to UNKNOWN.
   */
  Availability confirmDependencyAvailable(String id) {
    if(id == null || "".equals(id)) {
      return Availability.NO;
    }
    if(subsystem.IsSCEnabled()) {
      try {
        JSONObject response = subsystem.getSolution(id);
        JSONObject responseStatus = response.getJSONObject("responseStatus");

        int code = responseStatus.getInt("statusCode");
        // 200 is success, 404 is not found
        switch ( code ) {
          case 200:
            return Availability.YES;
          case 404:
            return Availability.NO;
          default:
            // Breaking out of the switch here leads to the UNKNOWN return below.
            logger.warn("Unexpected response code {} while checking availability for {}", code, id);
        }
      } catch (Exception e) {
        // only log as an error since this isn't supposed to blow up
        logger.error("Failed to check availability for {}", id, e);
      }
    }
    return Availability.UNKNOWN;
  }

  /**
   * Each constant carries the display text written into the availability column by
   * Container.toValueCollection.
   */
  enum Availability {
    YES("Available in Solution Central"),
    NO("Not Available"),
    UNKNOWN("Unknown");

    String value;

    Availability(String value){
      this.value =value;
    }
  }

  // Just a class to contain one of the original dependency entries and the GAV we generate for it.
  static class Container {
    ValueCollection origin;
    /**
     * Kept as "None" by the one-argument constructor, which is used for dangling entries.
     */
    String id = "None";
    Availability availability = Availability.UNKNOWN;
    boolean dangling = false;

    public Container(ValueCollection origin) {
      this.origin = origin;
      this.dangling = true;
    }

    public Container(String id, ValueCollection origin) {
      this.id = id;
      this.origin = origin;
    }

    public ValueCollection toValueCollection() {
      ValueCollection value = new ValueCollection();
      // Copies the three container columns from the source row and adds id and availability,
      // matching the columns of the "EntityDependencyAvailability" shape.
      value.put("containerName", origin.getPrimitive("containerName"));
      value.put("containerType", origin.getPrimitive("containerType"));
      value.put("containerVersion", origin.getPrimitive("containerVersion"));
      value.put("id", new StringPrimitive(id));
      value.put("availability", new StringPrimitive(availability.value));

      return value;
    }
  }
}
