/*
 * Models a project entity that groups other platform entities, records which projects and
 * extension packages it depends on, and packages and publishes itself as a versioned solution. The
 * version number and project dependencies sit in one EntityVersion and the extension dependencies
 * in a second one. Both are written out together as a single dependsOn JSON string with projects
 * and extensions keys, by toJSON and toXML and by persistEntityVersion through the project model
 * provider. PublishSolution checks dependencies, builds a zip artifact and a SHA-256 checksum file
 * through packageSolution, moves the state from DRAFT to PACKAGED or PUBLISHED, and stores each
 * outcome as a JSON publish result. Validation on import and update rejects self-dependencies,
 * missing dependencies and malformed or duplicate identifiers, logs circular dependencies, and
 * enforces the default project's restrictions.
 */
package com.brilabex.projects;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.Export;
import com.brilabex.contentmanagement.IEntityMarshaller;
import com.brilabex.contentmanagement.IEntityMarshallerFactory;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.contentmanagement.MarshallerFactoryProducer;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceNameMap;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.scan.EntityDependency;
import com.brilabex.entities.scan.EntityDependencyConstants;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.ProjectUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.interfaces.IVersionedEntity;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.persistence.provider.IProjectModelProvider;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.platform.common.utils.EntityVersionUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.resources.queries.Searcher;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.io.ValidationException;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.system.subsystems.solutioncentral.solutions.Solution;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionIdentity;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionRepository;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.BaseExportService;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.lang.model.SourceVersion;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {7, 1}, canInstantiate = true)
public class Project extends ServiceProviderEntity implements IVersionedEntity {
	// Column key shared by filterRows, which filters dependency rows on it, and formatRows, which
	// reports it as dependentProjectName. Both must use the same key, or the circular-dependency
	// log finds no rows.
	private static final String CONTAINER_NAME = "containerName";
    // Fallback version. persistEntityVersion sends it as the package version when the project has
    // no entity version, and addProjectDependencies builds a fresh EntityVersion from it before
    // attaching a first dependency.
    private final static String DEFAULT_PACKAGE_VERSION = "1.0.0";

    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(Project.class);
    // Used with matches(), so the whole artifactId must consist of lowercase ASCII letters,
    // digits, underscores and hyphens. For example, my-app_2 passes, while My.App fails on both
    // the capital letter and the dot.
    private static final Pattern ARTIFACTID_PATTERN = Pattern.compile("^[a-z0-9_\\-]+");
    // Compared case-insensitively by isPTCDefaultProject, so any casing of this name counts as the
    // default project. validatePTCDefaultProject refuses dependencies and packaging attributes on
    // that project.
    public static final String DEFAULT_PROJECT_NAME = "PTCDefaultProject";
	// Thrown by validatePTCDefaultProject. PACKAGE_ERROR_MSG is also thrown by PublishSolution,
	// and UPDATE_DEPENDENCIES_ERROR_MSG by UpdateProjectDependencies when the entity-management
	// check fails.
	private static final String ASSIGN_DEPENDENCY_ERROR_MSG = "Can't assign dependency for this project.";
    private static final String PACKAGE_ERROR_MSG = "Can't package or publish this project.";
    public static final String UPDATE_DEPENDENCIES_ERROR_MSG = "Can't update dependencies on this project.";
    public static final String PTC_DEFAULT_DEPENDENCY_ERROR_MSG = "PTCDefaultProject cannot be assigned as a dependency.";


    /**
     * Packaging and publishing states of a project: Draft, Packaged, Published.
     */
    public enum ProjectState {
        /**
         * getState turns the stored _state string back into a constant with valueOf, so these
         * names are part of the persisted data. Renaming a constant would stop stored projects
         * from reading their state.
         */
        DRAFT, PACKAGED, PUBLISHED;
    }

    // Built in initializeEntity from the stored publish-result string. PublishSolution and
    // packageSolution start every result chain from this object, and GetPublishResult falls back
    // to it, so these calls need initializeEntity to have run first.
    private ProjectPublishResult projectPublishResult = null;

    /**
     * Leverages the Project Model Provider
     **/

    @Override
    public IProjectModelProvider getEntityModelProvider() throws Exception {
        // persistEntityVersion, SetState and SetPublishResult write through this provider, and
        // each does so only when the project already has an ID.
        return PlatformSubsystem.getModelProvider().getProjectModelProvider();
    }

    public Project() {
        super();
    }

    // Holds this project's own version number and its list of project dependencies. Extension
    // dependencies are kept in _extensionEntityVersion, and the two lists are merged into one
    // dependsOn value when written out.
    @ModelProperty(key = "version", dbtype = BaseTypes.JSON)
    private EntityVersion _entityVersion;

    @Override
    public void setEntityVersion(EntityVersion value) {
        _entityVersion = value;
    }

    public ProjectType getProjectType() {
        // A missing projectType aspect is looked up as the empty string rather than failing, so
        // the result depends on how ProjectType.get treats an empty name. buildDependencyJSON
        // guards against a null result.
        String projectTypeName = getAspects()
                .getOrDefault("projectType", new StringPrimitive("")).getStringValue();
        return ProjectType.get(projectTypeName);
    }

    void setValidTypeOrValidate(SerializationOptions options) throws ValidationException {
        // The default-for-invalid flag is true only when options is non-null and marks an import.
        // Null options count as a non-import.
        boolean defaultForInvalid = options != null && options.isImport();
        ProjectType type = ProjectType.getValidOrValidate(
                getAspects().getStringValue("projectType"), defaultForInvalid);
        // The resolved type's name is written back into the aspects, so getProjectType and later
        // serialization see the name chosen by ProjectType rather than the raw input.
        getAspects().put("projectType", new StringPrimitive(type.name()));
    }

    @Override
    @BrilabexExtensionApiMethod(since = {7, 1})
    public EntityVersion getEntityVersion() {
        return _entityVersion;
    }

    /**
     * Used to set the version of a Project
     *
     * @param majorVersion To signify changes that are not compatible with
     *                                           versions below them. This is incremented when developers change the
     *                                           major API or functionality of the package.
     * @param minorVersion To signify changes that are backwards compatible with
     *                                           lower versions of minorVersion. This is incremented when developers
     *                                           add new functionality to the package.
     * @param patchVersion To signify minor changes (such as bug fixes) that are
     *                                           backwards compatible with lower versions of patchVersion. This is
     *                                           incremented when developers make an update to the package.
     * @throws Exception Will Throw an Exception when an invalid EntityVersion is sent.
     */
    void setVersion(Integer majorVersion, Integer minorVersion, Integer patchVersion) throws Exception {
        // For example, (2, 0, 5) gives 2.0.5. The number replaces the current version, and each
        // EntityVersion keeps the dependsOn list it already had.
        String packageVersion = majorVersion + "." + minorVersion + "." + patchVersion;
        String projectDependsOn = "";
        String extensionDependsOn = "";

        // Only versions that already exist are rebuilt. A project without an entity version gets
        // none here, yet persistEntityVersion below still records the change and the modification
        // date.
        if (getEntityVersion() != null) {
            projectDependsOn = getEntityVersion().getDependsOn();
            setEntityVersion(EntityVersion.fromStrings(projectDependsOn, packageVersion, getName()));
        }

        // The extension version is given the same package number, so both halves of the merged
        // dependsOn data describe one release of the project.
        if (getExtensionEntityVersion() != null) {
            extensionDependsOn = getExtensionEntityVersion().getDependsOn();
            setExtensionEntityVersion(EntityVersion.fromStrings(extensionDependsOn, packageVersion, getName()));
        }

        this.persistEntityVersion(String.format("SetVersion : [%s]", packageVersion));
    }

    /**
     * Used to set the dependencies of the entity version of Project
     *
     * @param dependencies The EntityVersion of the dependencies
     */
    public void setEntityVersionDependencies(List<EntityVersion> dependencies) {
        // Replaces only the in-memory dependency list. Nothing is persisted or logged, and the
        // project must already have an entity version.
        EntityVersion ev = this.getEntityVersion();
        ev.setDependencies(dependencies);
        this.setEntityVersion(ev);
    }

    /**
     * Persists EntityVersion to the Project Model Provider
     *
     * @throws Exception Exception is thrown when an Invalid EntityVersion is passed to the persistEntityVersion function
     */
    private void persistEntityVersion(String reason) throws Exception {
        // Missing versions are sent as an empty dependsOn and DEFAULT_PACKAGE_VERSION. The two
        // dependsOn strings are combined into one JSON object by getEffectiveDependsOn, the same
        // shape toJSON writes.
        String projectDependsOn = this.getEntityVersion() != null ? this.getEntityVersion().getDependsOn() : "";
        String extensionDependsOn = this.getExtensionEntityVersion() != null? this.getExtensionEntityVersion().getDependsOn() : "";
        String packageVersion = this.getEntityVersion() != null ? this.getEntityVersion().getVersion() : DEFAULT_PACKAGE_VERSION;
        // A project not yet stored has no ID, so the provider write is skipped. The configuration
        // change and last-modified date are still recorded on the object.
        if (hasID()) {
            this.getEntityModelProvider().setEntityVersion(this.getID(), packageVersion,
                    getEffectiveDependsOn(projectDependsOn, extensionDependsOn));
        }
        ConfigurationChange change = new ConfigurationChange(this, reason);
        change.setConfigurationChangeAction(ConfigurationChangeAction.MODIFY);
        addConfigurationChange(change);
        setLastModifiedDate(DateTime.now());
    }

    /**
     * @return Version separated by '.'
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "GetVersion", description = "Get Project version", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "Project version", baseType = "STRING")
    public String GetVersion() {
        // Requires an entity version. dependentSolutionsPublished and addProjectDependencies call
        // this on dependency projects to read their current version numbers.
        return _entityVersion.getVersion();
    }

    @ModelProperty(
            key = "state",
            dbtype = BaseTypes.STRING
    )
    private String _state = ProjectState.DRAFT.name();

    /**
     * @return Enum Project State
     */
    public ProjectState getState() {
        // valueOf throws IllegalArgumentException when the stored text is not exactly a constant's
        // name.
        return ProjectState.valueOf(_state);
    }

    public void setState(ProjectState value) {
        // Changes memory only. SetState below also writes to the provider and records a
        // configuration change.
        _state = value.name();
    }

    // Persisting variant, used by the publish flow and updateOnMemberEdit. A null value is
    // ignored. Otherwise the state is set, written through the provider when the project has an
    // ID, and logged as a MODIFY change with a new modification date.
    private void SetState(ProjectState value) throws Exception {
        if (value == null || value.name().equals("")) {
            return;
        }

        this.setState(value);
        if (hasID()) {
            this.getEntityModelProvider().setState(getID(), getState());
        }
        ConfigurationChange change = new ConfigurationChange(this, String.format("Project Modified"));
        change.setConfigurationChangeAction(ConfigurationChangeAction.MODIFY);
        addConfigurationChange(change);
        setLastModifiedDate(DateTime.now());
    }


    @ModelProperty(
            key = "groupId",
            dbtype = BaseTypes.STRING
    )
    private String _groupId = "";

    // Write-once. Once the group id holds a non-empty value, any later call throws, even with the
    // same value. While it is empty it can be filled, which is how fromJSON and fromXML populate a
    // new Project.
    public void setGroupId(String value) throws Exception {
        if (StringUtilities.isNonEmpty(_groupId)) {
            throw new Exception("group id cannot be overwritten");
        }

        _groupId = value;
    }

    /**
     * @return A group ID is provided by developer in the project’s meta data,
     * or SC will assign a groupID in the solutionID.
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    public String getGroupId() {
        // Returns the same field as the GetGroupId service below. PublishSolution and
        // buildDependencyJSON use it to form the solution identity.
        return _groupId;
    }

    /**
     * @return A group ID is provided by developer in the project’s meta data,
     * or SC will assign a groupID in the solutionID.
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "GetGroupId", description = "Get Project group id", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "Project group id", baseType = "STRING")
    public String GetGroupId() {
        return _groupId;
    }

    @ModelProperty(
            key = "artifactId",
            dbtype = BaseTypes.STRING
    )
    private String _artifactId = "";

    // Same write-once rule as setGroupId: a non-empty artifact id can never be replaced on this
    // object, so a change needs a new Project instance.
    public void setArtifactId(String value) throws Exception {
        if (StringUtilities.isNonEmpty(_artifactId)) {
            throw new Exception("artifact id cannot be overwritten");
        }

        _artifactId = value;
    }

    /**
     * @return An artifact ID is provided by developer in the project’s meta data,
     * or assigned by SC in the user’s scope and environment.
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    public String getArtifactId() {
        // Returns the same field as the GetArtifactId service. validateConfiguration compares it
        // across all registered projects for uniqueness together with the group id.
        return _artifactId;
    }

    /**
     * @return An artifact ID is provided by developer in the project’s meta data,
     * or assigned by SC in the user’s scope and environment.
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "GetArtifactId", description = "Get Project artifact id", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "Project artifact id", baseType = "STRING")
    public String GetArtifactId() {
        return _artifactId;
    }

    @ModelProperty(
            key = "publishResult",
            dbtype = BaseTypes.STRING
    )
    private String publishResult = "";

    public void setPublishResult(String value) {
        // Null is ignored so the previous result survives. fromJSON passes optString values, which
        // org.json returns as empty strings rather than null.
        if (value == null) {
            return;
        }
        publishResult = value;
    }

    @BrilabexExtensionApiMethod(since = {8, 5})
    public String getPublishResult() {
        return publishResult;
    }

    // Every outcome in PublishSolution and packageSolution is stored through this method. Each
    // attempt therefore leaves a persisted result (when an ID exists) and a MODIFY configuration
    // change that quotes the stored JSON.
    void SetPublishResult(String value) throws Exception {
        this.setPublishResult(value);
        if (this.hasID()) {
            this.getEntityModelProvider().setPublishResult(getID(), getPublishResult());
        }
        ConfigurationChange change = new ConfigurationChange(this, String.format("SetPublishResult : [%s]", value));
        change.setConfigurationChangeAction(ConfigurationChangeAction.MODIFY);
        addConfigurationChange(change);
        setLastModifiedDate(DateTime.now());
    }

    /**
     * @return the stored publish result as a JSONObject.
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "GetPublishResult", description = "Get Publish Result", category = "Projects", isPrivate = true)
    @BrilabexServiceResult(name = "result", description = "Publish Result", baseType = "JSON")
    public JSONObject GetPublishResult() {
        // The stored string is parsed afresh on each call. Text that is not valid JSON, such as
        // the initial empty value, makes the method return the in-memory projectPublishResult
        // instead.
        JSONObject publishResultJSON = new JSONObject();
        try {
            publishResultJSON = new JSONObject(this.publishResult);
        } catch (JSONException ex) {
            return projectPublishResult.getJSONResult();
        }
        return publishResultJSON;
    }

    @ModelProperty(
            key = "minPlatformVersion",
            dbtype = BaseTypes.STRING
    )
    private String _minPlatformVersion = "";

    // No validation here; values are checked only when validateConfiguration runs.
    public void setMinPlatformVersion(String value) {
        _minPlatformVersion = value;
    }

    @BrilabexExtensionApiMethod(since = {8, 5})
    public String getMinPlatformVersion() {
        return _minPlatformVersion;
    }

    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "GetMinPlatformVersion", description = "Get minimum Platform version", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "Minimum Platform version", baseType = "STRING")
    public String GetMinPlatformVersion() {
        return _minPlatformVersion;
    }


    // This field has no ModelProperty of its own. Its dependencies reach storage only inside the
    // extensions key of the merged dependsOn JSON written by persistEntityVersion, toJSON and
    // toXML.
    private EntityVersion _extensionEntityVersion;

    public void setExtensionEntityVersion(EntityVersion value) {
        _extensionEntityVersion = value;
    }

    public EntityVersion getExtensionEntityVersion() {
        return _extensionEntityVersion;
    }


    // Builds the merged form that getDependsOn reads back. Given the strings p and e, it returns
    // the text of a JSON object whose projects key holds p and whose extensions key holds e.
    private String getEffectiveDependsOn(String projectDependsOn, String extensionDependsOn) {
        JSONObject dependsOn = new JSONObject();
        dependsOn.put("projects", projectDependsOn);
        dependsOn.put("extensions", extensionDependsOn );
        return dependsOn.toString();
    }

    // Inverse of getEffectiveDependsOn. Text that does not parse as a JSON object, including an
    // empty string, is taken whole as the project dependencies and adds no extensions key, so
    // get("extensions") then returns null. Keys missing from valid JSON come back as empty
    // strings.
    private Map<String, String> getDependsOn(String totalDeps) {
        Map<String, String> depends = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(totalDeps);
            depends.put("projects", obj.optString("projects"));
            depends.put("extensions",  obj.optString("extensions"));
        } catch (JSONException ex) {
            depends.put("projects", totalDeps);
        }

        return depends;
    }


    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        // The project's project name is always its own name. The publish-result object is rebuilt
        // from the stored string, so later results continue from the stored values.
        super.initializeEntity(contextType);
        super.setProjectName(getName());
        this.projectPublishResult = new ProjectPublishResult(this.getPublishResult());
    }

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollection) throws Exception {
        super.validateConfiguration(importedEntityCollection);

        // Validate project dependencies
        if (this.getEntityVersion() != null) {
            // Dependencies *on* this project can't include itself
            for (EntityVersion dependentEntityVersion : this.getEntityVersion().getDependents()) {
                // A project listed among its own dependencies is rejected with 406 before the
                // circular check runs. The circular check would only log this case, not fail it.
                if (dependentEntityVersion.getEntityName().equals(this.getName())) {
                    throw new InvalidRequestException("Project [" + this.getName() + "] cannot depend on itself", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            }

            // Detect circular dependencies *on* this project
            checkCircularDependency(importedEntityCollection, this.getName());
        }

        // Validate extension dependencies
        if (this.getExtensionEntityVersion() != null) {
            // Each extension dependency must exist, either in the registered extension packages or
            // among the extensions imported in the same batch. A project can therefore be imported
            // together with the extensions it needs.
            for (EntityVersion dependentEntityVersion : this.getExtensionEntityVersion().getDependents()) {
                ExtensionPackage dependentExtension = ExtensionPackageManager.getInstance().getEntityDirect(dependentEntityVersion.getEntityName());
                if (dependentExtension == null) {
                    // Look in the import process
                    RootEntityCollection extensions = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages);
                    if (extensions != null)
                        dependentExtension = (ExtensionPackage) extensions.get(dependentEntityVersion.getEntityName());
                }
                if (dependentExtension == null) {
                    throw new InvalidRequestException("Project [" + this.getName() + "] depends on extension [" + dependentEntityVersion + "] which does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }
            }

        }

        // artifactId must have valid characters and, with the groupId, be unique among projects
        if (!isValidArtifactId(_artifactId)) {
            // The checks run in this order: artifactId syntax, artifactId and groupId uniqueness,
            // groupId syntax, then minimum platform version. The first failure stops validation
            // with a ProjectValidationException.
            throw new ProjectValidationException("Project " + this.getName() + " have invalid characters in artifactId [" + _artifactId + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Uniqueness is checked only for a non-blank artifactId. Projects with the same name are
        // skipped, so a project does not clash with its own stored copy, and other projects with a
        // blank artifactId never clash.
        if (StringUtilities.isNotBlank(this._artifactId)) {
            RootEntityCollection projects = ProjectManager.getInstance().getEntityCollection();
            for (RootEntity project : projects.values()) {
                Project existingProject = (Project) project;
                if (!StringUtilities.areEquivalent(existingProject.getName(), this.getName())) {
                    if (StringUtilities.isNotBlank(existingProject.getArtifactId())) {
                        if (StringUtilities.areEquivalent(existingProject.getArtifactId(), this._artifactId)) {

                            // A clash needs both ids to match. For example, artifact core in group
                            // com.a and artifact core in group com.b can coexist, while two
                            // com.a:core projects fail with 400.
                            if (StringUtilities.areEquivalent(existingProject.getGroupId(), this._groupId)) {
                                throw new ProjectValidationException("Project " + this.getName() + " have artifactId [" + _artifactId + "], groupId [" + _groupId + "] which already exists in Project " + existingProject.getName(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                            }
                        }
                    }
                }
            }
        }

        if (!isValidGroupId(_groupId)) {
            throw new ProjectValidationException("Project " + this.getName() + " have invalid characters in groupId [" + _groupId + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        if (!isValidMinPlatformVersion(_minPlatformVersion)) {
            throw new ProjectValidationException("The minimum Platform Version [" + _minPlatformVersion + "] " +
                    "must match the \"major.minor.patch\" pattern containing only integer values.", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    /**
     * Scan to detect circular dependency by recursively checking deps on current Project
     * @param importedEntityCollection - dependencyCollection
     * @param projectName - starting point of circular dependency detection
     */
    public void checkCircularDependency(ImportedEntityCollection importedEntityCollection, String projectName) throws Exception {
        // Starts a depth-first walk with fresh state: the set of visited project names, the
        // current path as a stack, and a cache of external-dependency tables keyed by project
        // name, which logCircularDependencyEntities fills lazily.
        checkCircularDependency(importedEntityCollection, projectName, new HashSet(), new Stack(), new HashMap());
    }

    private void checkCircularDependency(ImportedEntityCollection importedEntityCollection, String projectName,
                                         Set<String> visitedProjects, Stack<String> pathNodes, Map<String, InfoTable> depEntityMap) throws Exception {
        // Each project is expanded at most once per walk, so a project reached by two routes is
        // scanned once and the walk ends even on cycles. Example: A depends on B and B on A.
        // Starting at A, the visited set becomes {A} then {B}, the path becomes A then B, and B's
        // dependency on A closes the cycle.
        if (!visitedProjects.contains(this.getName())) {
            pathNodes.push(this.getName());
            visitedProjects.add(this.getName());
            if (this.getEntityVersion() != null) {
                for (EntityVersion dependentEntityVersion : this.getEntityVersion().getDependents()) {
                    // Reaching the start project only logs the cycle; validation does not fail.
                    // The logging runs on the project whose dependency closes the loop, so in the
                    // A–B example the log names B.
                    if (dependentEntityVersion.getEntityName().equals(projectName)) {
                         logCircularDependency(importedEntityCollection, projectName, pathNodes, depEntityMap);
                    } else {
                        // Dependencies are resolved through the registry first and the import
                        // batch second, matching how validateConfiguration resolves extensions.
                        Project dependentProject = getProjectEntity(importedEntityCollection, dependentEntityVersion.getEntityName());
                        if (dependentProject != null) {
                            dependentProject.checkCircularDependency(importedEntityCollection, projectName, visitedProjects, pathNodes, depEntityMap);
                        } else {
                            // A project dependency that cannot be found anywhere fails validation
                            // with 406, naming the project that declared it.
                            throw new InvalidRequestException("Project [" + this.getName() + "] depends on [" + dependentEntityVersion + "] which does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                        }
                    }
                }
            }
            // Popping on the way out keeps pathNodes equal to the route from the start project to
            // the project being expanded, which is what the log prints.
            pathNodes.pop();
        }
    }

    private static Project getProjectEntity(ImportedEntityCollection importedEntityCollection, String projectName) {
        // Registered projects take precedence over imported ones with the same name. Returns null
        // when neither source has the project, or when the batch has no project collection.
        Project rootProject = ProjectManager.getInstance().getEntity(projectName);
        if (rootProject == null) {
            RootEntityCollection projects = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Projects);
            if (projects != null)
                rootProject = (Project) projects.get(projectName);
        }
        return rootProject;
    }

    private void logCircularDependency(ImportedEntityCollection importedEntityCollection, String projectName,
                                              Stack<String> pathNodes, Map<String, InfoTable> depEntityMap) throws Exception {
        if (logger.isWarnEnabled()) {
            // The start name is pushed only so the logged path ends where it began, for example A
            // -> B -> A, and is popped again afterwards. When warnings are disabled, nothing runs
            // here, including the entity scan.
            pathNodes.push(projectName);
            logger.warn("Project [{}] cannot depend on itself in" +
                            " a circular dependency from [{}] with a path [{}]. These projects cannot be published to " +
                            "Solution Central until this is resolved manually.", projectName,
                    getName(), String.join(" -> ", pathNodes));
            // During an import the circular path is still logged, but the per-entity breakdown is
            // skipped, so no dependency scan runs.
            if (!isImportAction(importedEntityCollection)) { // print entities that causing circular dependency between pair of projects
                logCircularDependencyEntities(projectName, depEntityMap);
            }
            pathNodes.pop();
        }
    }

   private void logCircularDependencyEntities(String filterByProject, Map<String, InfoTable> depEntityMap) throws Exception {

        // Shows which entities of this project depend on entities inside the project that closes
        // the cycle. Nothing extra is logged when no such entity is found.
        InfoTable matchedRowsAtCircularProject = filteredExternalDependenciesByProject(depEntityMap, this, filterByProject);
        if (!matchedRowsAtCircularProject.isEmpty()) {

            logger.warn("Entity collection causing circular dependency from project {} to project {} are : {}, " +
                            "note that circular dependency maybe resolved in different ways by referring to above logged" +
                            " circular path.", getName(), filterByProject,
                     formatRows(matchedRowsAtCircularProject));
        }

    }

    private static InfoTable filteredExternalDependenciesByProject(Map<String, InfoTable> depEntityMap, Project scanProject, String filterByProject) throws Exception {
        //If external dependencies at root project is already scanned skip rescan.
        InfoTable externalDepsAtRoot = depEntityMap.get(scanProject.getName());
        if (externalDepsAtRoot == null) {
            // Non-recursive scan: only direct dependencies of this project's own entities are
            // collected, not dependencies followed into other projects.
            externalDepsAtRoot = scanProject.getExternalDependencies(false);
            depEntityMap.put(scanProject.getName(), externalDepsAtRoot);
        }
        return filterRows(externalDepsAtRoot, filterByProject);
    }

    private static JSONArray formatRows(InfoTable rows) throws Exception {
        JSONArray results = JSONUtilities.createJSONArray();
        for (ValueCollection row : rows.getRows()) {
            JSONObject values = JSONUtilities.createJSON();
            // The container name reported here is the project that owns the dependency target,
            // shown as the dependentProjectName.
            values.put("dependentProjectName", row.getValue(CONTAINER_NAME));
            values.put("dependentEntityName", row.getValue("dependentEntityName"));
            values.put("entityName", row.getValue("entityName"));
            JSONObject whereUsed = (JSONObject)row.getValue("whereUsed");
            // whereUsed is expected to be a JSON object with a message string. A missing whereUsed
            // is written as an empty string.
            values.put("whereUsed", whereUsed != null ? whereUsed.getString("message") : "");
            results.put(values);
        }
        return results;
    }

    private static InfoTable filterRows(InfoTable data, String filterByName) throws Exception {
        ValueCollection collection = new ValueCollection();
        collection.put(CONTAINER_NAME, new StringPrimitive(filterByName));
        // Keeps only rows whose container is the named project and whose container type is
        // Project, so entities and extensions with the same name are excluded.
        return data.FilterToNewTable(new JSONObject()
                .put(CONTAINER_NAME, filterByName)
                .put("containerType", RelationshipTypes.BrilabexRelationshipTypes.Project));
    }

    private static boolean isImportAction(ImportedEntityCollection importedEntityCollection) {
        // Null serialization options count as a non-import, so the detailed circular-dependency
        // logging runs.
        return importedEntityCollection.getSerializationOptions() != null ?
                importedEntityCollection.getSerializationOptions().isImport() : false;
    }

    /**
     * @return A set, including this project, of all the project names that this project depends on
     */
    @BrilabexExtensionApiMethod(since = {7, 1})
    public Set<String> getAllDependentProjectNames() {
        // Returns the transitive closure, starting from a set that holds only this project.
        return getAllDependentProjectNames(new HashSet<>());
    }

    /**
     * @return A set, including this project, of all the project names that this project depends on
     */
    private Set<String> getAllDependentProjectNames(Set<String> projectNames) {

        // The shared set doubles as the visited set. A name is added before its dependencies are
        // walked, so cycles stop instead of recursing forever.
        projectNames.add(this.getName());
        if (this.getEntityVersion() != null) {
            for (EntityVersion dependentEntityVersion : this.getEntityVersion().getDependents()) {
                Project dependentProject = ProjectManager.getInstance().getEntity(dependentEntityVersion.getEntityName());
                // Dependencies missing from the registry are skipped without error and do not
                // appear in the result. Already collected names are not walked again.
                if (dependentProject != null && !projectNames.contains(dependentProject.getName())) {
                    projectNames.addAll(dependentProject.getAllDependentProjectNames(projectNames));
                }
            }
        }
        return projectNames;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {7, 1})
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.Project;
    }


    @Override
    public boolean setProjectName(String projectName) {
        // Attempts to set another name only produce a warning; the stored value is always reset to
        // the project's own name.
        if (StringUtilities.isNonEmpty(getProjectName()) && !getProjectName().equals(projectName))
            logger.warn("The project name of a project cannot be changed. It must be set to itself");

        return super.setProjectName(getName());    // A project's name is set to itself
    }

    @BrilabexExtensionApiMethod(since = {7, 1})
    public EntityReferenceCollection getProjectEntities() throws Exception {
        // Looks up this project's member references through the project relationship index. The
        // result includes the project's own reference, which clearEntities and SetEntities skip.
        return BrilaBexEntityManager.getInstance().getProjectRelationships().getEntityReferenceTypeMap(new EntityReference(this)).getEntityCollection();

    }


    @BrilabexExtensionApiMethod(since = {7, 1})
    @BrilabexServiceDefinition(name = "GetEntities", description = "Get the entities of the project", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "List of entity references in the project", baseType = "INFOTABLE", aspects = {"dataShape:EntityReference"})
    public InfoTable GetEntities() throws Exception {
        return getProjectEntities().toInfoTable();
    }

    /**
     * This service returns the entity type details and count.
     *
     * @return list entity types and its counts.
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "GetEntityTypeCounts", description = "Get the Entity type counts of the project", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "List of entity type and count in the project", baseType = "INFOTABLE", aspects = {"dataShape:EntityCount"})
    public InfoTable GetEntityTypeCounts() throws Exception {
        return BrilaBexEntityManager.getInstance().getEntityTypeCounts(this);
    }


    /**
     * Throws if this project is an extension object, an editable extension or (when requested) PTCDefaultProject
     *
     * @param includePtcDefaultProject - flag to check for default project
     * @param errorMessage - message of the thrown exception
     * @throws InvalidRequestException
     */
    private void validateForEntityManagement(boolean includePtcDefaultProject, String errorMessage) throws InvalidRequestException {
        // Extension-supplied projects, editable or not, can never have their membership changed.
        // The default project is also refused when includePtcDefaultProject is true, with 403 in
        // every case.
        if (this.isExtensionObject() || this.isEditableExtensionObject() || (includePtcDefaultProject && isPTCDefaultProject())) {
            throw new InvalidRequestException(errorMessage, RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
    }

    @BrilabexExtensionApiMethod(since = {7, 1})
    @BrilabexServiceDefinition(name = "ClearEntities", description = "Remove all entities from the project", category = "Projects", isPrivate = true)
    public void ClearEntities() throws Exception {
        validateForEntityManagement(true, "Unsupported operation on this entity");
        clearEntities();
    }

    // Detaching means setting each member's project name to empty. The project's own reference is
    // skipped, so the project remains a member of itself.
    public void clearEntities() throws Exception {
        // Clear all entities except self from project
        for (EntityReference entityRef : this.getProjectEntities()) {
            if (entityRef.getEntityName().equals(this.getName()) && entityRef.getType().equals(RelationshipTypes.BrilabexRelationshipTypes.Project))
                continue;
            entityRef.getReference().setProjectByName("");
        }
    }

    /**
     * Get all the dependencies of the entities in the root project by filtering the projects internally.
     *
     * @return ExternalDependencies
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "ListExternalDependencies", description = "Lists the first level project external dependencies", category = "Projects")
    @BrilabexServiceResult(name = "result", description = "List first level external dependencies of project", baseType = "INFOTABLE", aspects = {"dataShape:EntityDependency"})
    public InfoTable ListExternalDependencies() throws Exception {
        // Passes true, so dependencies found while scanning are followed beyond the project's own
        // entities; see scanForDependencies.
        return getExternalDependencies(true);
    }

    /**
     * Returns first level external dependencies for this project.
     *
     * @param isRecursive
     * @return External dependencies infoTable
     * @throws Exception
     */
    private InfoTable getExternalDependencies(boolean isRecursive) throws Exception {
        String projectName = this.getName();
        // Scans every member entity, then keeps only dependencies that point outside this project.
        EntityReferenceCollection projectEntityReferences = this.getProjectEntities();
        EntityDependencyContext entityDependencyContext = scanForDependencies(projectEntityReferences, isRecursive);
        EntityDependencyContext externalEntityDependencyContext = new EntityDependencyContext();

        Iterator<EntityDependency> it = entityDependencyContext.getEntityDependencyCollectionIterator();

        logger.debug("Started collecting ExternalEntityDependencies from complete EntityDependencies for Project: {}", projectName);

        while (it.hasNext()) {
            EntityDependency entityDependency = it.next();
            EntityReference containerRef = entityDependency.getContainerRef();

            // A dependency with an Unknown container type is always kept, which includes the
            // placeholder rows scanForDependencies adds for failed scans. Otherwise a dependency
            // is kept only when its container is not this project.
            if (containerRef.getType() == RelationshipTypes.BrilabexRelationshipTypes.Unknown) {
                externalEntityDependencyContext.addToEntityDependencyCollection(entityDependency);
            } else if (!StringUtilities.areEquivalent(projectName, containerRef.getName())) {
                externalEntityDependencyContext.addToEntityDependencyCollection(entityDependency);
            }
        }

        logger.debug("Finished collecting ExternalEntityDependencies from complete EntityDependencies for Project: {}", projectName);

        return externalEntityDependencyContext.getEntityDependencyCollectionAsInfoTable();
    }

    /**
     * Returns a list containing dependencies of the entities in the the current project.
     *
     * @param projectEntityReferences collection of entities that belong to this project
     * @return entityDependencyContext
     */
    public EntityDependencyContext scanDependenciesRecursively(EntityReferenceCollection projectEntityReferences) {
        return scanForDependencies(projectEntityReferences, true);
    }


    /**
     * Iterate the project depends (aka dangling) Dependencies recursively until we reach leaf object(does not have any dangling dependencies).
     *
     * @param projectEntityReferences
     * @param isRecursive
     * @return entityDependencyContext
     */
    private EntityDependencyContext scanForDependencies(EntityReferenceCollection projectEntityReferences, boolean isRecursive) {
        EntityDependencyContext entityDependencyContext = new EntityDependencyContext();

        // Work list of entities still to scan, seeded with every member of the project.
        Stack<EntityReference> stack = new Stack();

        for (EntityReference entityReference : projectEntityReferences) {
            stack.push(entityReference);
        }

        logger.debug("Started scan for Project: {}", getName());

        while (!stack.isEmpty()) {
            EntityReference entityRef = stack.pop();
            logger.debug("Scanning entity [{}]", entityRef.getName());
            RootEntity entity = entityRef.getReference();

            // References whose entity no longer resolves are skipped, so they add no rows.
            if (entity == null) {
                continue;
            }

            // One entity failing to scan does not stop the walk. The failure becomes a row with an
            // Unknown type and a SCAN_FAILED where-used value, which getExternalDependencies then
            // reports as external.
            try {
                entity.scanDependencies(entityDependencyContext);
            } catch (Exception ex) {
                logger.error("Failed to scan entity [{}] completely", entityRef, ex);
                EntityDependency entityDependency = new EntityDependency(entity.getName(), entity.getEntityType(), "Scan failed",
                        RelationshipTypes.BrilabexRelationshipTypes.Unknown, EntityDependencyConstants.WhereUsed.SCAN_FAILED.getFormattedObject());
                entityDependency.setContainer("Scan failed", RelationshipTypes.BrilabexRelationshipTypes.Unknown);
                entityDependency.setContainerVersion("");
                entityDependency.setContainerState("");
                entityDependencyContext.addToEntityDependencyCollection(entityDependency);
            }

            // In recursive mode, dependencies that the last scan left dangling are pushed for
            // scanning, and the dangling collection is cleared. Each batch is pushed only once,
            // not again after the next scan.
            if (isRecursive) {
                Iterator<EntityDependency> it = entityDependencyContext.getDanglingDependencyCollectionIterator();
                while (it.hasNext()) {
                    stack.push(it.next().getDependentEntityRef());
                }
                entityDependencyContext.clearDanglingDependencyCollection();
            }
        }

        logger.debug("Scanning finished for Project: {}", getName());
        return entityDependencyContext;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "UpdateProjectDependencies",
            description = "Updates current project's 'depends-on Projects' list by scanning entity set's external " +
                    "dependencies",
            category = "Projects")
    public void UpdateProjectDependencies() throws Exception {
        // The default project and extension projects are refused with
        // UPDATE_DEPENDENCIES_ERROR_MSG. Members whose reference no longer resolves are left out
        // of the update.
        validateForEntityManagement(true, UPDATE_DEPENDENCIES_ERROR_MSG);
        List<RootEntity> entityCollection = new ArrayList<>();
        this.getProjectEntities().forEach((ref) -> {
            RootEntity entity = ref.getReference();
            if (entity != null) {
                entityCollection.add(entity);
            }
        });
        // The helper receives the member entities themselves and the metric for manual updates,
        // recalculating this project's dependencies from them.
        ProjectUtilities.UpdateProjectDependenciesAndMetric(entityCollection, MetricInfo.MANUAL_PROJECT_DEPENDENCY_UPDATES);
    }

    /**
     * Used for setting Entities in a Project.
     *
     * @param entities List of Entities in the Project
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {7, 1})
    @BrilabexServiceDefinition(name = "SetEntities", description = "Set the entities for a project. This clears entities from the project first.", category = "Projects")
    public void SetEntities(
            @BrilabexServiceParameter(
                    name = "entities",
                    description = "Entity list",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:EntityReference"}) InfoTable entities) throws Exception {
        // Unlike ClearEntities, this check leaves the default project allowed to have its members
        // replaced.
        validateForEntityManagement(false, "Unsupported operation on this entity");
        // A null table leaves membership untouched. An empty table removes every member except the
        // project itself and adds none.
        if (null != entities) {
            List<RootEntity> rootEntities = new ArrayList<>();
            String myName = this.getName();

            int rowCount = entities.getRowCount();
            // Verify all entity names and types
            for (int rowNum = 0; rowNum < rowCount; ++rowNum) {
                ValueCollection row = entities.getRow(rowNum);

                String entityTypeStr = row.getStringValue("type");
                String entityName = row.getStringValue("name");
                if (StringUtilities.isNonEmpty(entityTypeStr) && StringUtilities.isNonEmpty(entityName)) {
                    // A row naming this project as type Project is skipped, so the project's own
                    // membership is not cleared or reassigned.
                    if (entityName.equals(myName) && entityTypeStr.equals(RelationshipTypes.BrilabexRelationshipTypes.Project.toString()))
                        continue; // don't remove the self member entity
                    try {
                        // valueOf throws IllegalArgumentException for an unknown type name, which
                        // is turned into a 400 "Entity Type not found".
                        RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(entityTypeStr);
                        EntityReference entityRef = new EntityReference(entityName, entityType);
                        RootEntity rootEntity = entityRef.getReference();
                        if (rootEntity != null) {
                            // Entities whose project name may not be changed are expected to throw
                            // here, still before any membership changes.
                            rootEntity.checkProjectNameEditable();
                            rootEntities.add(rootEntity);
                        } else {
                            throw new InvalidRequestException("Entity [" + entityRef.toString() + "] not found", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                        }
                    } catch (IllegalArgumentException iae) {
                        throw new InvalidRequestException("Entity Type [" + entityTypeStr + "] not found", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                    }
                } else {
                    throw new InvalidRequestException("Empty Entity Name [" + entityName + "] or Type [" + entityTypeStr + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            }

            // Clear all entities except self from project
            for (EntityReference entityRef : this.getProjectEntities()) {
                if (entityRef.getEntityName().equals(myName) && entityRef.getType().equals(RelationshipTypes.BrilabexRelationshipTypes.Project))
                    continue; // don't remove the self member entity
                entityRef.getReference().setProjectByName("");
            }

            // Add entities to project
            for (RootEntity newEntity : rootEntities) {
                // Uses updateProjectName, whereas AddEntities uses setProjectByName to attach
                // members.
                newEntity.updateProjectName(myName);
            }

            // Dependencies are recalculated only from the newly set entities, under the metric
            // shared with AddEntities.
            ProjectUtilities.UpdateProjectDependenciesAndMetric(rootEntities, MetricInfo.PROJECT_DEPENDENCY_UPDATES_BY_ADDENTITIES_OR_SETENTITIES_SERVICE);

        }
    }

    /**
     * This method searches for project entities based on searchExpression, tags or types.
     *
     * @param searchExpression - expression to search on.
     * @param tags             - tags to search on.
     * @param types            - types to search on.
     * @throws Exception
     */
    @BrilabexExtensionApiMethod(since = {7, 1})
    @BrilabexServiceDefinition(name = "AddEntities", description = "Adds to the project of all model entities filtered by keyword query and tags", category = "Projects")
    public void AddEntities(
            @BrilabexServiceParameter(
                    name = "searchExpression",
                    description = "Search expression",
                    baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(
                    name = "tags",
                    description = "Tags",
                    baseType = "TAGS",
                    aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(
                    name = "types",
                    description = "Entity types",
                    baseType = "JSON") JSONObject types) throws Exception {

        validateForEntityManagement(false, "Unsupported operation on this entity");
        Searcher searcher = new Searcher();

        // The two 100000.0 arguments are passed to the search as limits. Matching entities are
        // added to the existing members, which are not cleared.
        InfoTable entities = searcher.SearchModelEntities(searchExpression, tags, types, null, null, 100000.0, 100000.0);
        String myName = this.getName();

        int numRows = entities.getRowCount();
        List<RootEntity> rootEntities = new ArrayList<>();
        // As in SetEntities, every match is checked for an editable project name before any of
        // them is moved.
        for (int rowCount = 0; rowCount < numRows; ++rowCount) {
            ValueCollection entity = entities.getRow(rowCount);
            EntityReference entityRef = new EntityReference(entity.getStringValue("name"), entity.getStringValue("type"));
            RootEntity rootEntity = entityRef.getReference();
            rootEntity.checkProjectNameEditable();
            rootEntities.add(rootEntity);
        }

        for (RootEntity rootEntity : rootEntities) {
            rootEntity.setProjectByName(myName);
        }

        ProjectUtilities.UpdateProjectDependenciesAndMetric(rootEntities, MetricInfo.PROJECT_DEPENDENCY_UPDATES_BY_ADDENTITIES_OR_SETENTITIES_SERVICE);

    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "SearchStructure", description = "Get Structure of the project based on search criteria", category = "Queries", isPrivate = true)
    @BrilabexServiceResult(name = "result", description = "Project structure which list N number of entities and counts by entity type in the project", baseType = "JSON")
    public JSONObject SearchStructure(@BrilabexServiceParameter(name = "query", description = "Project search query", baseType = "QUERY") JSONObject query) throws Exception {

        // Both the query handling and the result shape come from ProjectStructure.getStructure.
        return ProjectStructure.getStructure(this, query).toJSON();

    }

    @BrilabexExtensionApiMethod(since = {7, 1})
    @BrilabexServiceDefinition(
            name = "GetAllDependentProjectNames",
            description = "Get list of all of the projects that this project depends on, including itself",
            category = "Projects")
    @BrilabexServiceResult(
            name = "result",
            description = "List of dependent projects",
            baseType = "INFOTABLE",
            aspects = {"dataShape:GenericStringList"})
    public InfoTable GetAllDependentProjectNames() throws Exception {
        // One row per name in the item column, including this project's own name. The order
        // follows the HashSet, so it is not fixed.
        InfoTable dependentProjects = InfoTableInstanceFactory.createInfoTableFromDataShape("GenericStringList");
        // Add each dependent project name to the infotable
        Set<String> projectNames = getAllDependentProjectNames();
        for (String projectName : projectNames) {
            ValueCollection row = new ValueCollection();
            row.SetStringValue("item", projectName);
            dependentProjects.addRow(row);
        }
        return dependentProjects;
    }

    void packageSolution(SolutionIdentity solutionIdentity, SolutionRepository packagedSolRepo) throws Exception {
        String solutionId = solutionIdentity.getSolutionId();

        // Packaging needs a minimum platform version, because createExtensionPackageForProject
        // copies it into the package metadata. A blank value fails with 500 before anything is
        // written.
        if (StringUtilities.isBlank(this.getMinPlatformVersion())) {
            throw new GenericHTTPException("Project should have valid minimum platform version", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }

        boolean solutionExistsInRepo = packageExists(solutionIdentity, packagedSolRepo);

        // Outcomes of the checks below: if the artifact exists and the state is PACKAGED or
        // PUBLISHED, the call only warns and returns. If there is no artifact, a new package is
        // built in any state. If the artifact exists and the state is DRAFT, the call throws 500.
        if (solutionExistsInRepo && (this.getState() == ProjectState.PUBLISHED || this.getState() == ProjectState.PACKAGED)) {
            logger.warn("Packaged project with SolutionID: {} already exists in the Repository", solutionId);
            return;
        }

        if (!solutionExistsInRepo || this.getState() != ProjectState.DRAFT) {
            String artifactName = SolutionUtilities.getArtifactName(solutionIdentity);

            packagedSolRepo.createSolutionDir(solutionIdentity);
            // The packaged time and version are recorded in the publish result before the artifact
            // is written. If writing the artifact fails later, that recorded result stays in
            // place.
            JSONObject result = projectPublishResult
                    .setMessage("")
                    .setStatus("")
                    .setStatusCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode())
                    .setVersion(solutionIdentity.getVersion())
                    .setPackagedAt(System.currentTimeMillis())
                    .setPackagedVersion(solutionIdentity.getVersion())
                    .getJSONResult();
            this.SetPublishResult(result.toString());
            // The checksum is computed from the finished artifact, so it must be written after
            // createSolutionArtifact returns.
            createSolutionArtifact(artifactName, solutionIdentity, packagedSolRepo);
            createSolutionArtifactSHA(artifactName, solutionIdentity, packagedSolRepo);
        } else {
            throw new GenericHTTPException("Packaged project with SolutionID: " + solutionId + " already exists in the Repository", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }

    }

    public boolean packageExists(SolutionIdentity solutionIdentity, SolutionRepository packagedSolRepo) throws ValidationException, IOException {
        String artifactName = SolutionUtilities.getArtifactName(solutionIdentity);
        String artifactSHAName = SolutionUtilities.getArtifactSHAName(solutionIdentity);

        // A package counts as present only when both the artifact and its checksum file exist. A
        // lone artifact from an interrupted run is rebuilt.
        if (packagedSolRepo.fileExists(solutionIdentity, artifactName) && (packagedSolRepo.fileExists(solutionIdentity, artifactSHAName))) {
            return true;
        }

        return false;
    }

    public void createSolutionArtifact(String artifact, SolutionIdentity solutionIdentity, SolutionRepository packagedSolRepo) throws Exception {
        // Captured so the catch block can restore the state if anything fails while the archive is
        // written.
        ProjectState initialState = this.getState();
        EntityReferenceTypeMap projectEntities = BrilaBexEntityManager.getInstance().getProjectRelationships().getEntityReferenceTypeMap(new EntityReference(this));

        Export export = new Export(null, null);
        IEntityMarshallerFactory entityMarshallerFactory = MarshallerFactoryProducer.getEntityMarshallerFactory("xml");

        // try-with-resources closes the zip and file streams after the marshaller is closed, or if
        // an exception is thrown.
        try (FileOutputStream fos = new FileOutputStream(packagedSolRepo.getSolutionDir(solutionIdentity).getChild(artifact));
             ZipOutputStream zipOs = new ZipOutputStream(fos)) {
            IEntityMarshaller entityMarshaller = entityMarshallerFactory.getEntityMarshaller(zipOs,
                    new SerializationOptions(SerializationOptions.ModeOption.EXPORT));

            String typeName;
            String relativePath;
            ZipEntry zipEntry;
            // Each non-empty entity type becomes one zip entry at Entities/<container
            // type>/Entities.xml. The marshaller is flushed after each entry, before the next
            // putNextEntry.
            for (BrilabexRelationshipTypes type : projectEntities.keySet()) {
                if (projectEntities.get(type).isEmpty()) {
                    continue;
                }
                typeName = type.getContainerType().name();
                relativePath = "Entities/" + typeName + "/" + "Entities.xml";
                zipEntry = new ZipEntry(relativePath);
                zipOs.putNextEntry(zipEntry);

                // The project itself is exported as a copy made by a JSON round trip with its
                // state set to PUBLISHED. The live project's state is not changed by writing the
                // package.
                if (typeName.equals(BrilabexRelationshipTypes.Projects.name())) {
                    SerializationOptions options = new SerializationOptions();
                    ProjectManager manager = ProjectManager.getInstance();
                    JSONObject projectJSON = this.toJSON(options).get();
                    Project clonedProject = manager.fromJSON(projectJSON, options).get();
                    clonedProject.setState(ProjectState.PUBLISHED);
                    export.exportEntityObject(entityMarshaller, typeName, clonedProject);

                } else {
                    // All other types are exported by filtering on this project's name, with tag
                    // matching set to logical AND.
                    export.exportCollection(entityMarshaller, typeName, null, this.getName(), false, BaseExportService.ModelTagsMatchingMode.LOGICAL_AND);

                }
                entityMarshaller.marshallExportFormattedWithoutClose();
            }

            // metadata.xml is added after all entity entries, then the marshaller is closed.
            addMetadataFile(entityMarshaller, zipOs);
            entityMarshaller.close();

        } catch (Exception ex) {
            // On any failure, the original state is restored and the solution directory is deleted
            // so packageExists does not see a partial package. The error is rethrown as a 500
            // GenericHTTPException.
            this.setState(initialState);
            packagedSolRepo.deleteFolder(solutionIdentity);
            throw new GenericHTTPException("Package Solution failed with : " + ex.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        }

    }

    // Builds the descriptor sent when a solution is created on Solution Central. Every declared
    // dependency must be registered, because each one's current ids and version are read without
    // null checks.
    JSONObject buildDependencyJSON(String createdBy) {
        String groupId;
        String artifactId;

        JSONObject dependencyJSON = new JSONObject();
        dependencyJSON.put("groupId", this.getGroupId());
        dependencyJSON.put("artifactId", this.getArtifactId());
        dependencyJSON.put("version", (this.getEntityVersion().getVersion()));
        dependencyJSON.put("packageType", "brilabex-extension");
        dependencyJSON.put("displayName", this.getName());
        dependencyJSON.put("description", this.getDescription());
        dependencyJSON.put("targetPlatform", "BrilaBex");
        dependencyJSON.put("targetPlatformMinVersion", this.getMinPlatformVersion());
        dependencyJSON.put("createdBy", createdBy);
        ProjectType projectType = this.getProjectType();
        if (projectType != null) {
            // The project type is sent only when getProjectType returns a value, nested under
            // packageMetadata.
            dependencyJSON.put("packageMetadata", new JSONObject().put("projectType", projectType.name()));
        }
        JSONArray dependencies = new JSONArray();

        for (EntityVersion dependency : this.getEntityVersion().getDependents()) {
            JSONObject dependencyObject = new JSONObject();
            Project dependentProject = ProjectManager.getInstance().getEntityDirect(dependency.getEntityName());
            // The version reported is the dependency project's current version, not the one
            // recorded in this project's dependsOn.
            dependencyObject.put("groupId", dependentProject.getGroupId());
            dependencyObject.put("artifactId", dependentProject.getArtifactId());
            dependencyObject.put("version", dependentProject.getEntityVersion().getVersion());
            dependencies.put(dependencyObject);
        }

        if (this.getExtensionEntityVersion() != null) {
            for (EntityVersion dependency : this.getExtensionEntityVersion().getDependents()) {
                JSONObject dependencyObject = new JSONObject();
                ExtensionPackage dependentExtension = ExtensionPackageManager.getInstance().getEntityDirect(dependency.getEntityName());
                groupId = dependentExtension.getGroupId();
                // Extensions without a group id are reported with group legacy, a value
                // isValidGroupId never allows for projects. Extensions without an artifact id fall
                // back to the extension's entity name.
                if (StringUtilities.isBlank(groupId)) {
                    groupId = "legacy";
                }
                dependencyObject.put("groupId", groupId);
                artifactId = dependentExtension.getArtifactId();
                if (StringUtilities.isBlank(artifactId)) {
                    artifactId = dependency.getEntityName();
                }
                dependencyObject.put("artifactId", artifactId);
                dependencyObject.put("version", (dependentExtension.getPackageVersion().getVersion()));
                dependencies.put(dependencyObject);
            }
        }

        dependencyJSON.put("dependencies", dependencies);
        return dependencyJSON;
    }

    void addMetadataFile(IEntityMarshaller entityMarshaller, ZipOutputStream zipOs) throws Exception {
        // metadata.xml holds this project described as a single extension package, marshalled as
        // an ExtensionPackages collection with one member.
        ExtensionPackage metadata = this.createExtensionPackageForProject();
        String extension = BrilabexRelationshipTypes.ExtensionPackage.name();

        String metadataRelativePath = "metadata.xml";
        ZipEntry zipEntry = new ZipEntry(metadataRelativePath);
        zipOs.putNextEntry(zipEntry);
        entityMarshaller.createRootNode();
        entityMarshaller.createCollection(BrilabexRelationshipTypes.ExtensionPackages.name(), extension);
        entityMarshaller.addEntityToCollection(extension, metadata);
        entityMarshaller.addCollectionToRoot(BrilabexRelationshipTypes.ExtensionPackages.name());
        entityMarshaller.marshallExportFormattedWithoutClose();
    }

    ExtensionPackage createExtensionPackageForProject() {
        ExtensionPackage projectPackage = new ExtensionPackage();
        projectPackage.setName(this.getName());
        projectPackage.setDescription(this.getDescription());
        EntityVersion packageVersion = this.getEntityVersion();

        // The package version copies only the major, minor and patch numbers. Dependencies are
        // added one by one below from the registry's current versions.
        projectPackage.setPackageVersion(new EntityVersion(this.getName(),
                packageVersion.getEntityMajor(),
                packageVersion.getEntityMinor(),
                packageVersion.getEntityPatch()));

        for (EntityVersion dependency : this.getEntityVersion().getDependents()) {
            Project dependentProject = ProjectManager.getInstance().getEntityDirect(dependency.getEntityName());
            // Adds the dependency project's current EntityVersion, which may differ from the
            // version listed in this project's dependsOn.
            projectPackage.getPackageVersion().addDependent(dependentProject.getEntityVersion());
        }

        if (this.getExtensionEntityVersion() != null && this.getExtensionEntityVersion().getDependents().size() > 0) {
            for (EntityVersion dependency : this.getExtensionEntityVersion().getDependents()) {
                ExtensionPackage dependentExtension = ExtensionPackageManager.getInstance().getEntityDirect(dependency.getEntityName());
                projectPackage.getPackageVersion().addDependent(dependentExtension.getPackageVersion());
            }
        }

        // add minimum platform version, group id and artifact id to the solution metadata
        projectPackage.setMinimumBrilabexVersion(this.getMinPlatformVersion());
        projectPackage.setGroupId(this.getGroupId());
        projectPackage.setArtifactId(this.getArtifactId());

        return projectPackage;
    }

    void createSolutionArtifactSHA(String artifactName, SolutionIdentity solutionIdentity, SolutionRepository packagedSolRepo) throws Exception {
        // The SHA256 checksum of the artifact already written is stored as text in the file named
        // by getArtifactSHAName. packageExists then requires both files.
        String checksum = packagedSolRepo.getFileCheckSum(solutionIdentity, artifactName, "SHA256");
        String artifactSHAName = SolutionUtilities.getArtifactSHAName(solutionIdentity);

        packagedSolRepo.writeFile(solutionIdentity, artifactSHAName, StringUtilities.stringToByteArray(checksum));
    }

    /**
     * @return true when all dependencies have been published on Solution Central.
     */
    boolean dependentSolutionsPublished() throws Exception {
        // Every dependency is checked without stopping at the first unpublished one, so the log
        // names all missing dependencies. For example, if B is published and C is not, the method
        // logs C and returns false.
        boolean published = true;
        SolutionIdentity solutionIdentity;

        for (EntityVersion dependency : this.getEntityVersion().getDependents()) {
            Project dependentProject = ProjectManager.getInstance().getEntityDirect(dependency.getEntityName());
            solutionIdentity = new SolutionIdentity(dependentProject.getGroupId(), dependentProject.getArtifactId(), dependentProject.GetVersion());
            Solution sol = SolutionCentralSubsystem.getSubsystemInstance().existsOnSC(solutionIdentity);


            boolean projectPublished = false;

            // A solution counts only if it exists on Solution Central and is marked published.
            // Merely having been created there is not enough.
            if (sol != null && sol.isPublished()) {
                projectPublished = true;
            }
            published = published && projectPublished;
            if (!projectPublished) {
                logger.warn(dependency.getEntityName() + " not Published.");
            }
        }


        if (this.getExtensionEntityVersion() != null) {
            for (EntityVersion dependency : this.getExtensionEntityVersion().getDependents()) {
                ExtensionPackage dependentExtension = ExtensionPackageManager.getInstance().getEntityDirect(dependency.getEntityName());
                // Extensions lacking a group id or artifact id cannot be looked up, so they are
                // skipped and do not block publishing.
                if (StringUtilities.isNotBlank(dependentExtension.getGroupId()) && StringUtilities.isNotBlank(dependentExtension.getArtifactId())) {
                    solutionIdentity = new SolutionIdentity(dependentExtension.getGroupId(), dependentExtension.getArtifactId(), dependentExtension.getPackageVersion().getVersion());

                    Solution sol = SolutionCentralSubsystem.getSubsystemInstance().existsOnSC(solutionIdentity);
                    boolean extensionPublished = false;
                    if (sol != null && sol.isPublished()) {
                        extensionPublished = true;
                    }
                    published = published && extensionPublished;
                    if (!extensionPublished) {
                        logger.warn(dependency.getEntityName() + " not Published");
                    }
                }
            }
        }
        return published;
    }


    /**
     * @return true when all dependencies have been packaged/published
     */
    boolean dependentProjectsPackagedOrPublished() {
        // Local check used when Solution Central is disabled: every project dependency must be
        // PACKAGED or PUBLISHED on this server. Each one that is not gets logged.
        boolean result = true;
        for (EntityVersion dependency : this.getEntityVersion().getDependents()) {
            Project dependentProject = ProjectManager.getInstance().getEntityDirect(dependency.getEntityName());
            boolean projectResult = dependentProject.getState() == ProjectState.PUBLISHED || dependentProject.getState() == ProjectState.PACKAGED;
            result = result && projectResult;
            if (!projectResult) {
                logger.warn(dependency.getEntityName() + " needs to be Packaged");
            }
        }

        return result;
    }


    /**
     * This service is responsible for packaging and publishing a project to the solution central.
     *
     * @throws Exception - any exceptions
     * @returns JSONObject - result of publish operation
     */
    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(name = "PublishSolution", description = "Publish solution", category = "Projects", isPrivate = true)
    @BrilabexServiceResult(name = "result", description = "Publish result", baseType = "JSON")
    public JSONObject PublishSolution() throws Exception {

        JSONObject result;

        // The default project is the only case that throws. Every later failure is returned as a
        // JSON result and also stored through SetPublishResult.
        if (this.isPTCDefaultProject()) {
            throw new InvalidRequestException(PACKAGE_ERROR_MSG, RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }

        SolutionIdentity solutionIdentity;
        SolutionRepository packagedSolRepo;
        SolutionCentralSubsystem subsystem = SolutionCentralSubsystem.getSubsystemInstance();

        // create SolutionID
        try {
            // The identity is built from group id, artifact id and version. Any failure here, or
            // while getting the package repository, returns 406 and stores that result.
            solutionIdentity = new SolutionIdentity(this.getGroupId(), this.getArtifactId(), this.getEntityVersion().getVersion());
            packagedSolRepo = subsystem.getPackagedSolRepo();
        } catch (Exception e) {
            String msg = "PublishSolution Failed: " + e.getMessage();
            logger.error(msg);
            result = projectPublishResult
                    .setStatusCode(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode())
                    .setStatus("Failed")
                    .setMessage(msg)
                    .setVersion(this.getEntityVersion().getVersion())
                    .getJSONResult();
            this.SetPublishResult(result.toString());
            return result;
        }

        // Extension-supplied projects cannot be published and get a 406 result.
        if (this.isExtensionObject()) {
            String msg = "PublishSolution cannot be invoked for extension objects";

            logger.error(msg);
            result = projectPublishResult
                    .setStatusCode(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode())
                    .setStatus("Failed")
                    .setMessage(msg)
                    .setVersion(solutionIdentity.getVersion())
                    .getJSONResult();
            this.SetPublishResult(result.toString());
            return result;
        }


        // check for Solution Central connection
        if (subsystem.IsSCEnabled()) {
            boolean published = false;
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            // check if user is administrator or in Solution Central developers group

            if (securityContext != null && (securityContext.hasGroup("SolutionCentralDevelopers") || securityContext.isAdministrativeAccount())) {
                // fetching Solution from the Solution Central
                Solution sol;
                try {
                    sol = subsystem.existsOnSC(solutionIdentity);
                } catch (GenericHTTPException e) {
                    String msg = e.getMessage();
                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(e.getStatusCode().httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                } catch (Exception e) {
                    String msg = "Finding Solution on Solution Central Failed : " + e.getMessage();
                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                }

                // if solution exists on Solution Central
                if (sol != null && sol.isPublished()) {
                    String msg = "Solution with SolutionID: " + sol.getSolutionId() + " already exists on Solution Central";

                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                }

                // check if dependencies of current project are already published
                boolean dependentSolutionsPublished = false;
                try {
                    dependentSolutionsPublished = this.dependentSolutionsPublished();
                } catch (GenericHTTPException e) {
                    String msg = e.getMessage();
                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(e.getStatusCode().httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                } catch (Exception e) {
                    String msg = "Finding Dependent Solutions on Solution Central failed : " + e.getMessage();
                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                }

                if (dependentSolutionsPublished) {
                    // package project
                    try {
                        // Packaging runs only once every dependency is published remotely. When a
                        // complete package and checksum already exist and the project is PACKAGED
                        // or PUBLISHED, packageSolution returns without rebuilding.
                        this.packageSolution(solutionIdentity, packagedSolRepo);
                    } catch (GenericHTTPException e) {
                        String msg = "Package Failure : " + e.getMessage();
                        logger.error(msg);
                        result = projectPublishResult
                                .setStatusCode(e.getStatusCode().httpCode())
                                .setStatus("Failed")
                                .setMessage(msg)
                                .setVersion(solutionIdentity.getVersion())
                                .getJSONResult();
                        this.SetPublishResult(result.toString());
                        return result;
                    } catch (Exception e) {
                        String msg = "Package Failure : " + e.getMessage();
                        logger.error(msg);
                        result = projectPublishResult
                                .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                                .setStatus("Failed")
                                .setMessage(msg)
                                .setVersion(solutionIdentity.getVersion())
                                .getJSONResult();
                        this.SetPublishResult(result.toString());
                        return result;
                    }

                    // add solution to SC
                    try {
                        // A solution created here is fetched again so sol refers to the stored
                        // remote object before it is marked published.
                        if (sol == null) { // solution not on Solution Central, create solution
                            JSONObject content = this.buildDependencyJSON(securityContext.getName());
                            subsystem.createSolution(content);
                            // this is required if we want to publish the Solution after it is created,
                            // we won't get the Solution object otherwise
                            sol = subsystem.existsOnSC(solutionIdentity);
                        }
                        sol.setPublishedBy(securityContext.getName());
                        published = subsystem.publishSolution(sol);
                    } catch (GenericHTTPException e) {
                        String msg = "Publish Failure : " + e.getMessage();
                        // After a publish failure the project is marked PACKAGED, because the
                        // local artifact was built successfully before the remote step failed.
                        this.SetState(ProjectState.PACKAGED);

                        logger.error(msg);
                        result = projectPublishResult
                                .setStatusCode(e.getStatusCode().httpCode())
                                .setStatus("Failed")
                                .setMessage(msg)
                                .setVersion(solutionIdentity.getVersion())
                                .getJSONResult();
                        this.SetPublishResult(result.toString());

                        return result;
                    } catch (Exception e) {
                        String msg = "Publish Failure : " + e.getMessage();
                        this.SetState(ProjectState.PACKAGED);
                        logger.error(msg);

                        result = projectPublishResult
                                .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                                .setStatus("Failed")
                                .setMessage(msg)
                                .setVersion(solutionIdentity.getVersion())
                                .getJSONResult();
                        this.SetPublishResult(result.toString());
                        return result;
                    }

                    if (published) {
                        String msg = "Publish Successful";
                        // Only a confirmed publish moves the project to PUBLISHED and records the
                        // publish time and version.
                        this.SetState(ProjectState.PUBLISHED);
                        logger.info(msg);
                        result = projectPublishResult
                                .setStatusCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode())
                                .setStatus("Publish Success")
                                .setMessage(msg)
                                .setVersion(solutionIdentity.getVersion())
                                .setPublishedAt(System.currentTimeMillis())
                                .setPublishedVersion(solutionIdentity.getVersion())
                                .getJSONResult();
                        this.SetPublishResult(result.toString());
                    } else {
                        // A false return from publishSolution counts as a sync failure: the state
                        // stays PACKAGED and a 500 result is stored.
                        this.SetState(ProjectState.PACKAGED);
                        String msg = "Publish Solution failed : Sync Failed - Solution could not be marked as published on SC";

                        logger.error(msg);
                        result = projectPublishResult
                                .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                                .setStatus("Failed")
                                .setMessage(msg)
                                .setVersion(solutionIdentity.getVersion())
                                .getJSONResult();
                        this.SetPublishResult(result.toString());
                    }

                } else {
                    String msg = "Dependent Solutions are not published.";

                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                }
            } else { // user is either not administrator or in solution central developers group
                String msg = "PublishSolution may only be invoked by members of the " +
                        "Administrators or SolutionCentralDevelopers group";

                logger.error(msg);
                result = projectPublishResult
                        .setStatusCode(RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED.httpCode())
                        .setStatus("Failed")
                        .setMessage(msg)
                        .setVersion(solutionIdentity.getVersion())
                        .getJSONResult();
                this.SetPublishResult(result.toString());
            }
        } else { // Solution Central connection is disabled. We will only package.
            // With Solution Central disabled, success means a local package only, and the project
            // ends in PACKAGED rather than PUBLISHED.
            boolean dependentProjectsPackagedOrPublished = this.dependentProjectsPackagedOrPublished();
            if (dependentProjectsPackagedOrPublished) {
                // package
                try {
                    this.packageSolution(solutionIdentity, packagedSolRepo);
                } catch (GenericHTTPException e) {
                    String msg = "Package Failed : " + e.getMessage();
                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(e.getStatusCode().httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                } catch (Exception e) {
                    String msg = "Package Failed : " + e.getMessage();
                    logger.error(msg);
                    result = projectPublishResult
                            .setStatusCode(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode())
                            .setStatus("Failed")
                            .setMessage(msg)
                            .setVersion(solutionIdentity.getVersion())
                            .getJSONResult();
                    this.SetPublishResult(result.toString());
                    return result;
                }

                String msg = "Publish cannot be done as Solution Central connection is set to disabled state. " +
                        "Solution package for SolutionId " + solutionIdentity.getSolutionId() + " generated in the Repository";

                logger.info(msg);
                // The message, state and stored result all report a package, not a publish, with a
                // success status code.
                this.SetState(ProjectState.PACKAGED);
                result = projectPublishResult
                        .setStatusCode(RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode())
                        .setStatus("Package Success")
                        .setMessage(msg)
                        .setVersion(solutionIdentity.getVersion())
                        .getJSONResult();
                this.SetPublishResult(result.toString());
            } else {
                String msg = "Dependent Projects needs to be Packaged";

                logger.error(msg);
                result = projectPublishResult
                        .setStatusCode(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode())
                        .setStatus("Failed")
                        .setMessage(msg)
                        .setVersion(solutionIdentity.getVersion())
                        .getJSONResult();
                this.SetPublishResult(result.toString());
            }

        }

        return result;
    }


    @Deprecated
    @BrilabexExtensionApiMethod(since = {7, 1}, deprecatedSince = {8, 4})
    public static Project fromJSON(JSONObject jsonObject) throws Exception {
        // Blocking wrapper: waits up to 30 of SerializationUtilities.DEFAULT_UNIT for the future.
        // Serialization errors surface as the future's exception.
        return Project.fromJSON(jsonObject, new SerializationOptions()).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    public static CompletableFuture<Project> fromJSON(JSONObject jsonObject, SerializationOptions options) {

        // Errors are returned as an exceptional future rather than thrown, including an unknown
        // project type outside an import and an unrecognized state name.
        try {
            Project entity = new Project();
            entity.readRootEntityFromJSON(jsonObject, options);
            entity.setValidTypeOrValidate(options);
            String packageVersion = jsonObject.optString("packageVersion");
            String totalDeps = jsonObject.optString("dependsOn");
            // The dependsOn text may be the merged JSON object or a plain string, which
            // getDependsOn treats as project dependencies only.
            entity.setDependentEntityAndExtensionVersion(packageVersion, totalDeps);

            // The new Project has empty ids, so these write-once setters cannot throw here. A
            // missing key sets the empty string.
            entity.setGroupId(jsonObject.optString("groupId"));
            entity.setArtifactId(jsonObject.optString("artifactId"));

            String state = jsonObject.optString("state");
            // A missing or empty state defaults to DRAFT. Any other text must be an exact constant
            // name, or valueOf fails the whole read.
            if (StringUtilities.isNullOrEmpty(state)) {
                state = ProjectState.DRAFT.name();
            }

            entity.setState(ProjectState.valueOf(state));
            entity.setPublishResult(jsonObject.optString("publishResult"));
            entity.setMinPlatformVersion(jsonObject.optString("minPlatformVersion"));

            return CompletableFuture.completedFuture(entity);
        } catch (Exception e){
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Reads the same packageVersion and dependsOn keys that putEntityVersionInJSON writes,
    // applying the duplicate rules of setDependentEntityAndExtensionVersion.
    public void setEntityVersionFromJSON(JSONObject jsonObject) {
        String packageVersion = jsonObject.optString("packageVersion");
        String totalDeps = jsonObject.optString("dependsOn");
        this.setDependentEntityAndExtensionVersion(packageVersion, totalDeps);
    }

    private void setDependentEntityAndExtensionVersion(String packageVersion, String totalDeps) {
        Map<String, String> depends = getDependsOn(totalDeps);

        // The project version is always replaced, even when the project list is empty. The
        // extension version is set only when extension text is present; otherwise the existing one
        // is kept, which for a new Project means none.
        String projectDependsOn = this.removeDuplicateDependencies(depends.get("projects"), BrilabexRelationshipTypes.Project);
        this.setEntityVersion(EntityVersion.fromStrings(projectDependsOn, packageVersion, this.getName()));
        if(StringUtilities.isNotBlank(depends.get("extensions"))) {
            String extensionDependsOn = this.removeDuplicateDependencies(depends.get("extensions"), BrilabexRelationshipTypes.ExtensionPackage);
            this.setExtensionEntityVersion(EntityVersion.fromStrings(extensionDependsOn, packageVersion, this.getName()));
        }
    }

    String removeDuplicateDependencies(String dependsOn, BrilabexRelationshipTypes relationshipType) {
        StringBuffer modifiedDependsOn = new StringBuffer();

        if (StringUtilities.isNotBlank(dependsOn)) {
            // Splits on commas, decodes each entry, and merges duplicates through
            // addUniqueDependency. An empty or blank input returns an empty string.
            String dependsOnStringArray[] = dependsOn.split(",");
            List<EntityVersion> dependsOnList = new ArrayList<>(dependsOnStringArray.length);

            for (String tempDependsOn : dependsOnStringArray) {
                EntityVersion entityVersion = EntityVersionUtilities.decomposeDependencyString(tempDependsOn);
                addUniqueDependency(dependsOnList, entityVersion, relationshipType);
            }

            // Rebuilds the comma-separated form from the list's toString by deleting its first and
            // last characters, the enclosing brackets of the list text.
            modifiedDependsOn = new StringBuffer(dependsOnList.toString());
            modifiedDependsOn.deleteCharAt(modifiedDependsOn.length() - 1);
            modifiedDependsOn.deleteCharAt(0);
        }
        return modifiedDependsOn.toString();
    }

    private void addUniqueDependency(List<EntityVersion> dependsOnList, EntityVersion newEntityVersion,
                                     BrilabexRelationshipTypes relationshipType) {
        EntityVersion sameNameEntityVersion = null;
        // If several entries share the name, the last one found is the one replaced.
        for (EntityVersion entityVersion : dependsOnList) {
            if (entityVersion.getEntityName().equals(newEntityVersion.getEntityName())) {
                sameNameEntityVersion = entityVersion;
            }
        }
        if (sameNameEntityVersion == null) {
            dependsOnList.add(newEntityVersion);
        } else {
            // A repeated name is resolved to the version currently registered for that project or
            // extension, not to either listed version. For example, listing A 1.0.0 and A 1.1.0
            // while A is registered at 1.2.0 leaves A 1.2.0. If A is not registered, the entry is
            // dropped.
            dependsOnList.remove(sameNameEntityVersion);
            if (relationshipType == BrilabexRelationshipTypes.Project) {
                Project dependentProject = ProjectManager.getInstance().getEntityDirect(newEntityVersion.getEntityName());
                if (dependentProject != null && dependentProject.getEntityVersion() != null) {
                    dependsOnList.add(dependentProject.getEntityVersion());
                }
            }

            if (relationshipType == BrilabexRelationshipTypes.ExtensionPackage) {
                ExtensionPackage dependentExtension = ExtensionPackageManager.getInstance().getEntityDirect(newEntityVersion.getEntityName());
                if (dependentExtension != null && dependentExtension.getPackageVersion() != null) {
                    dependsOnList.add(dependentExtension.getPackageVersion());
                }
                
            }
        }
    }
    
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        // Null options are rejected before any work. Other failures come back as an exceptional
        // future.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);
            if (this.getGroupId() != null) {
                jsonObject.put("groupId", this.getGroupId());
            }
            if (this.getArtifactId() != null) {
                jsonObject.put("artifactId", this.getArtifactId());
            }

            if (this.getState() != null) {
                jsonObject.put("state", this.getState().name());
            }

            if (this.getPublishResult() != null) {
                jsonObject.put("publishResult", this.getPublishResult());
            }

            if (this.getMinPlatformVersion() != null) {
                jsonObject.put("minPlatformVersion", this.getMinPlatformVersion());
            }

            if (this.getEntityVersion() != null) {
                // packageVersion and the merged dependsOn are written only when the project has an
                // entity version. An extension-only version is therefore not written on its own.
                this.putEntityVersionInJSON(jsonObject);
            }

            // Configuration changes are included only for exports. The project copy made in
            // createSolutionArtifact uses default options, so it does not carry the project's
            // configuration changes.
            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }
            return CompletableFuture.completedFuture(jsonObject);

        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }

    }

    public void putEntityVersionInJSON(JSONObject jsonObject) {
        // An absent extension version is written as an empty extensions value, so the merged
        // dependsOn always has both keys.
        String extensionDependsOn = ""; // when project dependencies for extension is null.

        if (this.getExtensionEntityVersion() != null) {
            extensionDependsOn = this.getExtensionEntityVersion().getDependsOn();
        }
        if (this.getEntityVersion() != null && jsonObject != null) {
            // Writing an empty string for the version info in case it is not set
            // is fine!
            jsonObject.put("packageVersion", this.getEntityVersion().getVersion());
            jsonObject.put("dependsOn", getEffectiveDependsOn(this.getEntityVersion().getDependsOn(), extensionDependsOn));
        }
    }

    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        // The attributes written here mirror the JSON keys, so fromXML and fromJSON read the same
        // names and defaults.
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);

            if (this.getGroupId() != null) {
                element.setAttribute("groupId", this.getGroupId());
            }
            if (this.getArtifactId() != null) {
                element.setAttribute("artifactId", this.getArtifactId());
            }
            if (this.getState() != null) {
                element.setAttribute("state", this.getState().name());
            }
            if (this.getPublishResult() != null) {
                element.setAttribute("publishResult", this.getPublishResult());
            }
            if (this.getMinPlatformVersion() != null) {
                element.setAttribute("minPlatformVersion", this.getMinPlatformVersion());
            }
            if (this.getEntityVersion() != null) {
                String extensionDependsOn = ""; // when project dependencies for extension is null.
                if (this.getExtensionEntityVersion() != null) {
                    extensionDependsOn = this.getExtensionEntityVersion().getDependsOn();
                }
                element.setAttribute("packageVersion", this.getEntityVersion().getVersion());
                // The merged dependsOn JSON is stored as a single attribute value, in the same
                // form as in JSON.
                element.setAttribute("dependsOn", getEffectiveDependsOn(this.getEntityVersion().getDependsOn(), extensionDependsOn));

            }

            if (options.isExport()) {
                writeConfigurationChangesToXML(element);
            }
            return CompletableFuture.completedFuture(element);

        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }

    }

    public static CompletableFuture<Project> fromXML(Element element, SerializationOptions options) {
        try {
            Project entity = new Project();
            entity.readRootEntityFromXML(element, options);
            entity.setValidTypeOrValidate(options);

            // A missing attribute reads as an empty string under DOM, so absent ids become empty
            // and an absent state falls back to DRAFT.
            entity.setGroupId(element.getAttribute("groupId"));
            entity.setArtifactId(element.getAttribute("artifactId"));
            String state = element.getAttribute("state");
            if (StringUtilities.isNullOrEmpty(state)) {
                state = ProjectState.DRAFT.name();
            }
            entity.setState(ProjectState.valueOf(state));

            String packageVersion = element.getAttribute("packageVersion");
            String totalDeps = element.getAttribute("dependsOn");
            // Unlike fromJSON, the version is applied after the ids and state. The fields set are
            // independent, so the order does not change the result.
            entity.setDependentEntityAndExtensionVersion(packageVersion, totalDeps);

            entity.setPublishResult(element.getAttribute("publishResult"));
            entity.setMinPlatformVersion(element.getAttribute("minPlatformVersion"));
            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof Project) {
            Project otherProject = (Project) other;

            if (this.getEntityVersion() != null) {
                // Version differences are grouped under a single CHANGE entry described as
                // packageVersion, added only when something differs.
                DifferenceCollection versionDiff = this.getEntityVersion().getDifferences(otherProject.getEntityVersion());
                if(versionDiff.size() > 0) {
                    versionDiff.setName(this.getClass().getSimpleName());
                    versionDiff.setDescription("packageVersion");
                    difference.add(new Difference(Difference.DiffType.CHANGE,
                            this.getClass().getSimpleName(), versionDiff));
                }
            }

            if(otherProject.getExtensionEntityVersion() != null) {
                // When only the other project has an extension version, this project is given one
                // with the same numbers and no dependencies, so the comparison has two sides. This
                // assignment stays on the object afterwards, and it needs this project to have an
                // entity version.
                if(this.getExtensionEntityVersion() == null) {
                    this.setExtensionEntityVersion(new EntityVersion(this.getName(),
                            this.getEntityVersion().getEntityMajor(),
                            this.getEntityVersion().getEntityMinor(),
                            this.getEntityVersion().getEntityPatch()));
                }
                DifferenceCollection extensionEntityVersionDiff = this.getExtensionEntityVersion().getDifferences(otherProject.getExtensionEntityVersion());
                if(extensionEntityVersionDiff.size() > 0) {
                    extensionEntityVersionDiff.setName(this.getClass().getSimpleName());
                    extensionEntityVersionDiff.setDescription("dependsOn");
                    difference.add(new Difference(Difference.DiffType.CHANGE,
                            this.getClass().getSimpleName(), extensionEntityVersionDiff));
                }
            }
        }
        return difference;
    }

    public static boolean isProjectMatching(String entityProjectName, String projectName, Boolean includeDependents) {
        // A null projectName matches every entity. Otherwise the names must be equal exactly.
        boolean matches = projectName == null;
        if (!matches) {
            matches = entityProjectName.equals(projectName);
        }
        // With includeDependents, an entity also matches when its project is in the named
        // project's dependency closure. For example, if App depends on Lib, an entity in Lib
        // matches App. An unregistered projectName never matches this way.
        if (!matches && includeDependents) {
            // We will get into this if the project name is not null, the entity doesn't belong to that project, and includeDependents is true.
            // In that case we do have to take the performance hit to look up the project
            Project project = ProjectManager.getInstance().getEntity(projectName);
            if (project != null) {
                // To get all dependent projects (recursively), must check if this project belongs to any of them
                matches = project.getAllDependentProjectNames().contains(entityProjectName);
            }
        }
        return matches;
    }

    /**
     * Validates an artifactId: it may only contain lowercase letters, digits, '_' and '-'.
     * An empty artifactId is valid.
     *
     * @param artifactid - passed as string to validate
     * @return valid or not
     */
    private boolean isValidArtifactId(String artifactid) {
        // Empty or null counts as valid because the artifact id is optional; a value is enforced
        // only when one is present.
        if (StringUtilities.isNullOrEmpty(artifactid)) {
            return true;
        }

        if (ARTIFACTID_PATTERN.matcher(artifactid).matches()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * This function validates groupId:
     *      * must not be "legacy" and must not end with '.'
     *      * must comprise a series of names separated by '.'
     *      * each name must be a valid Java name, must begin with a lowercase character and must not contain $
    * @param groupid - passed as string to validate
    * @return valid or not
    */
    private boolean isValidGroupId (String groupid) {
        if (!StringUtilities.isNullOrEmpty(groupid)) {
            if (groupid.equalsIgnoreCase("legacy")) {
                return false;
            }
            // Checked before splitting because split drops trailing empty strings. Without this
            // check, com.example. would be split exactly like com.example.
            if (groupid.endsWith(".")) {
                return false;
            }

            // Each dot-separated token must be a Java name, which also rules out keywords and
            // empty tokens such as the one in a..b. It must start with a lowercase letter, and it
            // may not contain $, which SourceVersion.isName would otherwise accept. For example,
            // com.acme passes, while Com.acme and com.int fail.
            String[] tokens = groupid.split("\\.");
            for (String token : tokens) {
                if (!SourceVersion.isName(token) || StringUtilities.isNullOrEmpty(token) || !Character.isLowerCase(token.charAt(0))) {
                    return false;
                } else if(token.indexOf('$') >= 0){
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        // The platform's own scan runs first, then project-specific dependencies are added by
        // EntityDependencyHelper.
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanProject(this, entityDependencyContext);
    }

    private void incrementProjectPatchVersion() throws Exception {
        // Expects a three-part numeric version. For example, 1.2.3 becomes setVersion(1, 2, 4),
        // which persists the new number and records a configuration change.
        String version[] = getEntityVersion().getVersion().split("\\.", -1);
        int entityMajor = Integer.parseInt(version[0]);
        int entityMinor = Integer.parseInt(version[1]);
        int entityPatch = Integer.parseInt(version[2]);
        entityPatch++;
        this.setVersion(entityMajor, entityMinor, entityPatch);
    }

    /**
     * Called through project member association, moves Published or Packaged project to Draft state.
     *
     * @return true if state is changed. Otherwise false
     */
    public boolean updateOnMemberEdit(Boolean versionChange) throws Exception {
        ProjectState previousState = this.getState();
        // Only a PACKAGED or PUBLISHED project is moved back to DRAFT; a project already in DRAFT
        // is left alone and false is returned.
        if (previousState == ProjectState.PUBLISHED || previousState == ProjectState.PACKAGED){
            this.SetState(ProjectState.DRAFT);

            // The patch is bumped only when the caller reports that the version was not changed
            // already, so a release edited this way gets a new number before it can be packaged
            // again.
            if(versionChange == false) {
                //Update patch number if version is not modified by user
                this.incrementProjectPatchVersion();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * This function validates minPlatformVersion
     * If the element value is empty return true
     * else split the string using "." and check that there are three integer values.
     * @param versionString - passed as string to validate
     * @return valid or not
     */
    private boolean isValidMinPlatformVersion (String versionString) {

        if(StringUtilities.isNullOrEmpty(versionString)) {
            return true;
        }

        // The -1 limit keeps trailing empty parts, so 9.1. has three parts and fails on the empty
        // one, while 9.1 has two parts and fails the length check. Parts are trimmed, so 9 . 1 . 0
        // passes.
        final String[] majorMinorPatch = versionString.split("\\.",-1);

        if(majorMinorPatch.length == 3) {
            try {
                Integer.parseInt(majorMinorPatch[0].trim());
                Integer.parseInt(majorMinorPatch[1].trim());
                Integer.parseInt(majorMinorPatch[2].trim());
            } catch (final NumberFormatException nfe) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Add Extensions And Project Dependencies
     *
     * @param projectAndExtensionMap map containing Project and Extensions of type 'RootEntity'
     * @throws Exception exception
     */
    public void addProjectDependencies(Map<BrilabexRelationshipTypes, Set<RootEntity>>projectAndExtensionMap) throws Exception {
        EntityVersion entityVersion;
        List<String> newDependencyNameList = new ArrayList<>();
        boolean persist = false;

        // Project and extension dependencies are merged separately into their own EntityVersion. A
        // project without a version starts from DEFAULT_PACKAGE_VERSION with no dependencies.
        if (projectAndExtensionMap.containsKey(BrilabexRelationshipTypes.Project) && !projectAndExtensionMap.get(BrilabexRelationshipTypes.Project).isEmpty()) {
            Set<RootEntity> projectDependencies = projectAndExtensionMap.get(BrilabexRelationshipTypes.Project);
            entityVersion = this.getEntityVersion() == null ? EntityVersionUtilities.decomposeVersionString(DEFAULT_PACKAGE_VERSION, this.getName()) : this.getEntityVersion();
            EntityVersion dependentEntityVersion;
            List<EntityVersion> dependsOnList = new ArrayList<>();
            for (RootEntity dependsOnProject : projectDependencies) {
                // The dependency is recorded at the dependency project's current version, as
                // reported by GetVersion.
                dependentEntityVersion = EntityVersionUtilities.decomposeVersionString(((Project) dependsOnProject).GetVersion(), dependsOnProject.getName());
                dependsOnList = addUniqueDependenciesToClonedList(entityVersion, dependentEntityVersion, BrilabexRelationshipTypes.Project, dependsOnList);
                newDependencyNameList.add(dependsOnProject.getName());
            }
            // shouldPersist also assigns the merged list to this project's version when something
            // new was added.
            persist = shouldPersist(entityVersion, BrilabexRelationshipTypes.Project, dependsOnList);
        }
        if (projectAndExtensionMap.containsKey(BrilabexRelationshipTypes.ExtensionPackage) && !projectAndExtensionMap.get(BrilabexRelationshipTypes.ExtensionPackage).isEmpty()) {
            Set<RootEntity> extensionDependencies =  projectAndExtensionMap.get(BrilabexRelationshipTypes.ExtensionPackage);
            entityVersion = this.getExtensionEntityVersion() == null ? EntityVersionUtilities.decomposeVersionString(DEFAULT_PACKAGE_VERSION, this.getName()) : this.getExtensionEntityVersion();
            EntityVersion dependentExtensionEntityVersion;
            List<EntityVersion> dependsOnList = new ArrayList<>();
            for (RootEntity dependsOnExtension : extensionDependencies) {
                dependentExtensionEntityVersion = ((ExtensionPackage) dependsOnExtension).getPackageVersion();
                dependsOnList = addUniqueDependenciesToClonedList(entityVersion, dependentExtensionEntityVersion, BrilabexRelationshipTypes.ExtensionPackage, dependsOnList);
                newDependencyNameList.add(dependsOnExtension.getName());
            }
            // shouldPersist is called before the || so it always runs and assigns any new
            // extension list, even when the project part already asked for persisting.
            persist = shouldPersist(entityVersion, BrilabexRelationshipTypes.ExtensionPackage, dependsOnList) || persist;
        }
        // A single persist covers both kinds of dependencies, and the configuration change lists
        // every name passed in, not just the new ones.
        if (persist) {
            String newDependencyNames = String.join(",", newDependencyNameList);
            this.persistEntityVersion(String.format("Add Project And Extension Dependencies : [%s]", newDependencyNames));
            logger.debug("Updated Project [{}] with [{}] dependent projects and Extensions", this.getName(), newDependencyNames);
        }
    }

    private List<EntityVersion> addUniqueDependenciesToClonedList(EntityVersion entityVersion, EntityVersion dependentEntityVersion, BrilabexRelationshipTypes type, List<EntityVersion> dependsOnList) {
        // The first call copies the current dependents into a working list. Later calls reuse that
        // list once it is non-empty, so the stored version is left untouched until shouldPersist
        // assigns the list.
        dependsOnList = CollectionUtils.isNotEmpty(dependsOnList) ? dependsOnList : (List<EntityVersion>)((ArrayList<EntityVersion>)entityVersion.getDependents()).clone();
        addUniqueDependency(dependsOnList, dependentEntityVersion, type);
        return dependsOnList;
    }

    private boolean shouldPersist(EntityVersion entityVersion,  BrilabexRelationshipTypes type, List<EntityVersion> dependsOnList) {
        boolean persist = false;
        // Persists only when the merged list contains an entry the current dependents lack, judged
        // by EntityVersion equality. Adding only dependencies that are already present changes
        // nothing.
        if (entityVersion != null && !dependsOnList.isEmpty() && !entityVersion.getDependents().containsAll(dependsOnList)) {
            entityVersion.setDependencies(dependsOnList);
            if (type.equals(BrilabexRelationshipTypes.Project)) {
                this.setEntityVersion(entityVersion);
            } else if (type.equals(BrilabexRelationshipTypes.ExtensionPackage)) {
                this.setExtensionEntityVersion(entityVersion);
            }
            persist = true;
        }
        return persist;
    }


    public boolean isPTCDefaultProject(){
        // Checks this project's own name against DEFAULT_PROJECT_NAME, ignoring case.
        return isPTCDefaultProject(getName());
    }

    public static boolean isPTCDefaultProject(String name){
        return DEFAULT_PROJECT_NAME.equalsIgnoreCase(name);
    }

    /**
     * 1. validate the dependency of default project.
     * 2. Reject any packaging or publishing attributes on the default project
     * @throws ProjectValidationException
     */
    void validatePTCDefaultProject() throws ProjectValidationException {
        // Only the default project is restricted; every other project passes without checks.
        if(!isPTCDefaultProject(getName())){
            return;
        }
        // PTCDefaultProject cannot depend on others
        EntityVersion version= getEntityVersion();
        // The default project may not declare any project or extension dependencies.
        if(version != null && StringUtilities.isNotBlank(version.getDependsOn())){
            throw new ProjectValidationException(ASSIGN_DEPENDENCY_ERROR_MSG, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        version= getExtensionEntityVersion();
        if(version != null && StringUtilities.isNotBlank(version.getDependsOn())){
            throw new ProjectValidationException(ASSIGN_DEPENDENCY_ERROR_MSG, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Do not publish or package PTCDefaultProject
        // An exception will be thrown if anyone attempts to set any of the attributes which are used in Packaging and Publishing
        if (StringUtilities.isNotBlank(this.getGroupId())  || StringUtilities.isNotBlank(this.getArtifactId()) ||
                StringUtilities.isNotBlank(this.getMinPlatformVersion()) ||
                getState() == ProjectState.PACKAGED || getState() == ProjectState.PUBLISHED) {
            // Any group id, artifact id, minimum platform version, or a PACKAGED or PUBLISHED
            // state on the default project is refused with 403.
            throw new ProjectValidationException(PACKAGE_ERROR_MSG, RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
    }

    @Override
    public boolean isProjectNameEditable(){
        // Always false: a project belongs only to itself, as setProjectName enforces.
        return false;
    }

    /**
     * This method is invoked on updating the platform entity
     *
     * @param entity - The given entity
     * @throws Exception
     */
    @Override
    public void validateOnUpdate(RootEntity entity) throws Exception {
        // The base update checks run first, then the default project's restrictions.
        super.validateOnUpdate(entity);
        this.validatePTCDefaultProject();
    }
}
