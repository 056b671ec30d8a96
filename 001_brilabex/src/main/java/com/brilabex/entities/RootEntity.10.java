package com.brilabex.entities;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.scan.ScannerUtilities;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.ProjectUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metrics.MetricInfo;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.projects.Project;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

@BrilabexServiceMappings(mappings = {
        @BrilabexServiceMapping(
                name = "ConfigurationChanges",
                description = "Configuration change history",
                queryService = "",
                deleteService = "",
                listService = "GetConfigurationChangeHistory"
        ),
        @BrilabexServiceMapping(
                name = "OutgoingDependencies",
                description = "Outgoing dependencies",
                queryService = "",
                deleteService = "",
                listService = "GetOutgoingDependencies"
        ),
        @BrilabexServiceMapping(
                name = "OutgoingDependencyNetwork",
                description = "Outgoing dependency network",
                queryService = "",
                deleteService = "",
                listService = "GetOutgoingDependenciesAsNetwork"
        ),
        @BrilabexServiceMapping(
                name = "IncomingDependencies",
                description = "Incoming dependencies",
                queryService = "",
                deleteService = "",
                listService = "GetIncomingDependencies"
        ),
        @BrilabexServiceMapping(
                name = "IncomingDependencyNetwork",
                description = "Incoming dependency network",
                queryService = "",
                deleteService = "",
                listService = "GetIncomingDependenciesAsNetwork"
        )
})
@BrilabexExtensionApiClass( since = {6, 6}, canInstantiate = true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar, IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {
    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);
    @ModelProperty(
            key = "projectName",
            dbtype = BaseTypes.STRING
    )
    private String _projectName = "";

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntity.class);
    public static final Set<RelationshipTypes.BrilabexRelationshipTypes> EXCLUDED_ENTITY_TYPES_IN_PROJECT;

    private static final String CONFIGURATION_CHANGE_REASON_MESSAGE = "SetProjectName : [%s]";

    // Minimized output carries only name, aspects and permissions. Everything else, including
    // configuration data, is written only when minimization is off.
    protected final void writeRootEntityToJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        SerializationUtilities.writeNameToJSON(jsonObject, this, options);
        SerializationUtilities.writeAspectsToJSON(jsonObject, this, options);
        EntitySerializationUtilities.writePermissionsToJSON(jsonObject, this, options);

        if (!options.isMinimized()) {
            EntitySerializationUtilities.writeOwnerToJSON(jsonObject, this);
            EntitySerializationUtilities.writeTagsToJSON(jsonObject, this);
            EntitySerializationUtilities.writeLastModifiedDateToJSON(jsonObject, this);
            EntitySerializationUtilities.writeDocumentationToJSON(jsonObject, this);

            // The avatar is the one block that can be left out of a full JSON write by its own
            // option.
            if (!options.isExcludeAvatar()) {
                EntitySerializationUtilities.writeAvatarToJSON(jsonObject, this);
            }

            EntitySerializationUtilities.writeHomeMashupToJSON(jsonObject, this);
            EntitySerializationUtilities.writeProjectToJSON(jsonObject, this);
            EntitySerializationUtilities.writeConfigurationTableDefinitionToJSON(jsonObject, this, options);

            writeConfigurationDataToJSON(jsonObject, options);
        }
    }

    // Unlike the JSON writer, this ignores the minimized flag and always writes the full entity,
    // except the avatar when it is excluded.
    protected final void writeRootEntityToXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        SerializationUtilities.writeNameToXML(element, this);
        EntitySerializationUtilities.writeOwnerToXML(element, this);
        EntitySerializationUtilities.writeTagsToXML(element, this);
        EntitySerializationUtilities.writeLastModifiedDateToXML(element, this);
        EntitySerializationUtilities.writeDocumentationToXML(element, this);

        SerializationUtilities.writeAspectsToXML(element, this, options);

        if (!options.isExcludeAvatar()) {
            EntitySerializationUtilities.writeAvatarToXML(element, this);
        }

        EntitySerializationUtilities.writeHomeMashupToXML(element, this);
        EntitySerializationUtilities.writePermissionsToXML(element, this);
        EntitySerializationUtilities.writeProjectToXML(element, this);
        EntitySerializationUtilities.writeConfigurationTableDefinitionToXML(element, this, options);

        writeConfigurationDataToXML(element, options);
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // The base class collects the differences it knows about, and entity-level fields are
        // added only when the other side is also a RootEntity. For any other type, just the base
        // differences come back.
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof RootEntity) {
            RootEntity otherRoot = (RootEntity)other;
            difference.checkCollectionDifference(getAspects(), otherRoot.getAspects(), "aspects", this);
            difference.checkCollectionDifference(getTags(), otherRoot.getTags(), "tags", this);
            difference.checkCollectionDifference(getVisibilityPermissions(), otherRoot.getVisibilityPermissions(), "visibilityPermissions", this);
            difference.checkCollectionDifference(getDesignTimePermissions(), otherRoot.getDesignTimePermissions(), "designTimePermissions", this);
            difference.checkCollectionDifference(getRunTimePermissions(), otherRoot.getRunTimePermissions(), "runTimePermissions", this);
            difference.checkCollectionDifference(getConfigurationTableDefinitions(), otherRoot.getConfigurationTableDefinitions(), "configurationTableDefinitions", this);
            difference.checkCollectionDifference(getConfigurationData(), otherRoot.getConfigurationData(), "configurationTables", this);
            difference.checkStringDifference(getHomeMashup(), otherRoot.getHomeMashup(), "homeMashup", this);
            difference.checkStringDifference(getDocumentationContent(), otherRoot.getDocumentationContent(), "documentationContent", this);
            difference.checkStringDifference(getProjectName(), otherRoot.getProjectName(), "projectName", this, true);

            // This entity's avatar content is compared with the other entity's imported avatar. A
            // failure to read either is only logged, so the rest of the difference report is still
            // returned.
            try {
                difference.checkImageDifference(getAvatarContent(), otherRoot.getImportedAvatar(), "avatar", this);
            } catch (Exception e) {
                _logger.warn("Error accessing avatar for " + this.getName(), e.getMessage());
            }

        }
        return difference;
    }

    @BrilabexServiceDefinition(name = "GetDifferences", description = "Get the difference between this entity and another", category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Created Infotable",
            baseType = "INFOTABLE",
            aspects = {"dataShape:Difference"}
    )
    public InfoTable GetDifferences(@BrilabexServiceParameter(name = "otherEntity", description = "Entity to compare", baseType = "STRING") String otherEntity) throws Exception {
        // The other entity is looked up only among entities of this entity's own type. A name of
        // another type is treated as not found.
        RootEntity other = BrilaBexEntityManager.getInstance().getEntityByEntityType(this.getEntityType(), otherEntity);

        if (other != null) {
            return ((IDiffableObject)this).getDifferences(other).toInfoTable();
        }

        // A missing entity gives an empty table with the Difference shape, not an error.
        return InfoTableInstanceFactory.createInfoTableFromDataShape("Difference");
    }

    @BrilabexServiceDefinition(name = "GetDifferencesAsJSON", description = "Get the difference between this entity and another", category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Created Infotable",
            baseType = "JSON",
            aspects = {"dataShape:Difference"}
    )
    public JSONObject GetDifferencesAsJSON(@BrilabexServiceParameter(name = "otherEntity", description = "Entity to compare", baseType = "STRING") String otherEntity) throws Exception {
        RootEntity other = BrilaBexEntityManager.getInstance().getEntityByEntityType(this.getEntityType(), otherEntity);

        if (other != null) {
            return ((IDiffableObject)this).getDifferences(other).toJSON();
        }

        // A missing entity gives an empty JSON object, not an error.
        return new JSONObject();
    }


    public String getProjectName() {
        return this._projectName;
    }

    /**
     * Sets the project name w/o update the Project dependencies
     *
     * @return true if the project name is set
     */
    public boolean setProjectName(String projectName) {
        // Entities that take no project keep their value unchanged and report false. A warning is
        // logged only when a non-blank, different name was supplied, so re-sending the current or
        // an empty value stays quiet.
        if (!this.isAcceptableProjectEntity()) {
            if (StringUtilities.isNotBlank(projectName) && !projectName.equals(this._projectName)) {
                _logger.warn("Cannot set Project on Entity {}. Ignoring value.", getEntityReference());
            }
            return false;
        }
        // The change is logged only when an existing non-blank name is being replaced. An initial
        // assignment is not logged.
        if(StringUtilities.isNotBlank(this._projectName) && !this._projectName.equals(projectName)) {
            _logger.debug("Entity [{}] changed its project name from [{}] to [{}]", this.getName(), this._projectName,
                    projectName);
        }
        // Null is stored as an empty string, so getProjectName never returns null, and the equals
        // calls elsewhere depend on that.
        this._projectName = projectName == null ? "" : projectName;
        return true;
    }

    // Returns the name to use: empty for entities that take no project, the default project for
    // blank input, otherwise the given name once it is known to exist and to be usable.
    public String validateProjectName(String projectName) throws InvalidRequestException {
        if (!this.isAcceptableProjectEntity()) {
            return "";
        }
        if (StringUtilities.isBlank(projectName)) {
            _logger.warn("Cannot set Project Name to Empty. Setting Project value for [{}] to {}",
                    this.getName(),
                    "PTCDefaultProject");
            projectName = "PTCDefaultProject";
        }
        Project project = ProjectManager.getInstance().getEntity(projectName);
        if (project == null) {
            throw new InvalidRequestException(
                    "Invalid Project Name '" + projectName + "' Specified",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // A project that belongs to an extension can receive new entities only if it is an
        // editable extension object.
        if (project.isExtensionObject() && !project.isEditableExtensionObject()) {
            throw new InvalidRequestException(
                    "Entity cannot be created with non editable Extension Project: " + projectName,
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return projectName;
    }

    public boolean isAcceptableProjectEntity() {
        return !this.isNoProjectRequired();
    }

    // System, editable system and anonymous entities, plus the excluded entity types, never belong
    // to a project.
    private boolean isNoProjectRequired() {
        return this.isSystemObject()
                || this.isEditableSystemObject()
                || this.isAnonymous()
                || EXCLUDED_ENTITY_TYPES_IN_PROJECT.contains(this.getEntityType());
    }

    // Extension entities, editable or not, cannot have their project changed here, even though
    // setProjectName accepts them.
    public boolean isProjectNameEditable() {
        return !this.isExtensionObject()
                && !this.isEditableExtensionObject()
                && !this.isNoProjectRequired();
    }

    public void checkProjectNameEditable() throws Exception {
        if (isProjectNameEditable()) {
            return;
        }
        String errorMsg = MessageFormat.format("Can not update project name for [{0} : {1}]",
                this.getName(),
                this.getEntityTypeAsString());
        throw new InvalidRequestException(errorMsg, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    // Dependencies are never updated for a blank project or the default project, or for extension
    // entities.
    public boolean isUpdateProjectDependenciesAllowed() {
        return !this.isExtensionObject()
                && !this.isEditableExtensionObject()
                && !StringUtilities.isBlank(this.getProjectName())
                && !Project.isPTCDefaultProject(this.getProjectName()) ;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="SetProjectName", description="Set the project name of this entity", category="Projects")
    public void SetProjectName(
            @BrilabexServiceParameter(
                    name="projectName",
                    description="Project name",
                    baseType="PROJECTNAME"
            ) String projectName)
            throws Exception {
        // A Project entity cannot itself be assigned to a project, and the check is by type name.
        if (this.isNoProjectRequired()
                || this.getEntityTypeAsString().equals(RelationshipTypes.BrilabexRelationshipTypes.Project.name())) {
            throw new InvalidRequestException("Unsupported operation on this entity",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        } else if (isProjectInvalid(projectName)){
            throw new InvalidRequestException("Unsupported operation on this entity",RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        } else {
            setProjectByName(projectName);
        }
    }

    // Returns true only for extension entities that may not move. A non-editable extension entity
    // is always refused. An editable one is refused only when the target is an extension project
    // whose package does not contain this entity. A missing or non-extension target is not refused
    // here.
    public boolean isProjectInvalid(String projectName) {
        if (this.isExtensionObject()) {
            if (this.isEditableExtensionObject()) {
                Project entityProject = ProjectManager.getInstance().getEntityDirect(projectName);
                if (entityProject == null || !entityProject.isExtensionObject()) {
                    return false;
                }
                ExtensionPackage extensionPackage = ScannerUtilities.findExtensionMembership(entityProject);
                return !ScannerUtilities.extensionContains(extensionPackage, this);
            } else {
                return true;
            }
        }
        return false;
    }

    // Order matters here. The name is changed and recorded first, then the subclass hook runs, and
    // only then are dependencies recomputed against the new project.
    public void setProjectByName( String projectName) throws Exception {
        updateProjectName(projectName);
        projectNameUpdatePostProcess();
        ProjectUtilities.UpdateProjectDependenciesAndMetric( Collections.singletonList(this), MetricInfo.AUTOMATIC_PROJECT_DEPENDENCY_UPDATES);
    }

    // Hook for subclasses, empty by default. It runs after the name change and before the
    // dependency update.
    protected void projectNameUpdatePostProcess () {

    }

    public void updateProjectName(String projectName) throws Exception {
        // A non-empty name must match an existing project. An empty or null name falls back to the
        // default project.
        if (StringUtilities.isNonEmpty(projectName)) {
            Project existingProject = ProjectManager.getInstance().getEntity(projectName);
            if (existingProject == null) {
                throw new InvalidRequestException(
                        "Project [" + projectName + "] does not exist",
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        } else {
            // The warning is skipped when the entity is already in the default project, so
            // repeated empty updates do not log.
            if (!this.getProjectName().equals(
                    "PTCDefaultProject")) {
                _logger.warn("Cannot set Project Name to Empty. Setting Project value for [{}] to {}",
                        this.getName(),
                        "PTCDefaultProject");
            }
            projectName = "PTCDefaultProject";
        }

        // This must run before the name changes, because notifyProjectChange reads the current
        // name, so this is the project being left.
        notifyProjectChange(false); // notify old
        changeProjectName(projectName); // set project name
        // This runs after the change, so the history entry records the new name, e.g.
        // "SetProjectName : [MyProject]".
        updateEntityModelChangeHistory(
                ConfigurationChangeAction.MODIFY,
                String.format(RootEntity.CONFIGURATION_CHANGE_REASON_MESSAGE, this.getProjectName()),
                DateTime.now());
    }

    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name="UpdateProjectDependencies", description="Updates Project's 'dependends-on Projects' by scanning current entity's external dependencies", category="Projects")
    public void UpdateProjectDependencies() throws Exception {
        // Throws forbidden for extension entities and for entities in a blank or default project.
        if (this.isUpdateProjectDependenciesAllowed()) {
            ProjectUtilities.UpdateProjectDependenciesAndMetric(Collections.singletonList(this), MetricInfo.MANUAL_PROJECT_DEPENDENCY_UPDATES);
        } else {
            throw new InvalidRequestException("Can't update dependencies on this project.", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(name="GetProjectName", description="Get the project name of this entity", category="Projects")
    @BrilabexServiceResult(name="result", description="The project name of this entity", baseType="STRING")
    public String GetProjectName() throws Exception {
        return this.getProjectName();
    }

    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetWhereUsed", description = "Find locations where this entity is being used.", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "WhereUsedReport", baseType = "JSON", aspects = { "dataShape:EntityRelationshipReport" })
    public JSONObject GetWhereUsed(
            @BrilabexServiceParameter(name="query", description="Query parameter for filtering, sorting, and paging.", baseType="QUERY", aspects={"isRequired:false"}) JSONObject query,
            @BrilabexServiceParameter(name="characteristicType", description="Find all locations where a specific characteristic type is used:  All, Property, Service/Event, or LocalizationToken.", baseType="STRING", aspects={"isRequired:false"}) String characteristicType,
            @BrilabexServiceParameter(name="characteristicName", description="Find locations where a specific characteristic is used.", baseType="STRING", aspects={"isRequired:false"}) String characteristicName
    ) throws Exception {
        // The counter is incremented before the query runs, so failed calls are counted too.
        MetricsStateManager.getInstance().getRegistry().counter(MetricInfo.WHERE_USED_API_COUNT.getRegisteredName()).inc();
        return RelationshipSubsystem.getSubsystemInstance().getEntityRelationshipProvider().getWhereUsed(this.getEntityReference(), query, characteristicType, characteristicName);
    }

    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        // Scanning is delegated in a fixed sequence: providers, the three permission kinds,
        // configuration definitions and data, tags, and finally the home mashup.
        ArgumentValidator.validateNotNull(entityDependencyContext, "Argument [entityDependencyContext] cannot be null.");
        EntityDependencyHelper.scanProviders(this, entityDependencyContext);
        EntityDependencyHelper.scanDesignTimePermissions(this, entityDependencyContext);
        EntityDependencyHelper.scanRunTimePermissions(this, entityDependencyContext);
        EntityDependencyHelper.scanVisibilityPermissions(this, entityDependencyContext);
        EntityDependencyHelper.scanConfigurations(this, entityDependencyContext);
        EntityDependencyHelper.scanConfigurationData(this, entityDependencyContext);
        EntityDependencyHelper.scanTags(this, entityDependencyContext);
        EntityDependencyHelper.scanHomeMashupName(this, entityDependencyContext);
    }

    private void checkPersistentFlagDeprecation(Boolean persistent) {
        // Both null and false trigger the warning. Only an explicit true is silent.
        if (persistent == null || persistent != true){
            LOG.warn("Non-persistent configuration tables are no longer supported, persistent flag value of false will be ignored");
        }
    }
    // Does nothing when the entity has no project name or the named project no longer exists.
    public void notifyProjectChange(boolean versionChange) throws Exception {
        String projectName = this.getProjectName();
        if (!StringUtilities.isNullOrEmpty(projectName)) {
            Project project = ProjectManager.getInstance().getEntity(projectName);
            if (project != null) {
                project.updateOnMemberEdit(versionChange);
            }
        }
    }

    public void unregisterMetrics() {
    }

    public EntityReference getEntityReference() {
        // A new reference is built on every call.
        return new EntityReference(this);
    }

    public void validateOnUpdate(RootEntity entity) throws Exception {
    }

    // Gated by the same license check as optionallyAddIsExternallyRoutedData, so the column and
    // its values are present together or not at all. Change both together.
    protected void optionallyAddIsExternallyRoutedField(InfoTable infoTable) throws Exception {
        if (LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            infoTable.addField(new FieldDefinition("isExternallyRouted", BaseTypes.BOOLEAN));
        }

    }

    // Only valid when the table was given the column by optionallyAddIsExternallyRoutedField under
    // the same license state.
    protected void optionallyAddIsExternallyRoutedData(ValueCollection values, PropertyDefinition propertyDefinition) throws Exception {
        if (LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            values.put("isExternallyRouted", new BooleanPrimitive(propertyDefinition.isExternallyRouted()));
        }

    }
}
