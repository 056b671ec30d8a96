package com.brilabex.thingtemplates;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.DataChangeType;
import org.json.JSONObject;

/**
 * Template entity whose services edit property, service, event and subscription metadata. Its
 * instance permissions are staged in local fields and written by persistLocalPermissions.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity
		implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider,  IServiceMetadataProvider, IShapeProvider, IAlertProvider,
 IHierarchicalEntity {
    // Instance permissions staged here are applied only by persistLocalPermissions, and null means
    // nothing is staged for the category. The fields are volatile so a value set on one thread is
    // seen by the thread that persists it.
    private volatile RunTimePermissionCollection _localInstanceRunTimePermissions;
    private volatile DesignTimePermissionCollection _localInstanceDesignTimePermissions;
    private volatile VisibilityPermissionCollection _localInstanceVisibilityPermissions;

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void persistInstanceRunTimePermissions() throws Exception {
        // Nothing is written for an entity the model provider does not hold yet, so calling this
        // before the entity exists is a silent no-op.
        if (getEntityModelProvider().entityExists(this.getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime);
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void persistInstanceDesignTimePermissions() throws Exception {
		if (getEntityModelProvider().entityExists(this.getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime);
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void persistInstanceVisibilityPermissions() throws Exception {
        if (getEntityModelProvider().entityExists(this.getID())) {
            AuthorizationManager.getInstance().persistPermissionsForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility);
        }
    }

    // Writes the instance permissions staged in the three local fields. A new entity gets every
    // non-empty staged category. An existing one gets only the categories whose staged collection
    // differs from its current one. Each write is followed by an audit entry for that category.
    @Override
    public void persistLocalPermissions(boolean isNewEntity) throws Exception {
        // The superclass permissions are saved first. The three instance categories follow in run
        // time, design time, visibility order.
        super.persistLocalPermissions(isNewEntity);

        if (isNewEntity) {
            // On a new entity, a null or empty staged collection is skipped, so the entity keeps
            // whatever it already holds for that category.
            if (_localInstanceRunTimePermissions != null && _localInstanceRunTimePermissions.countPermissionsInCollection() > 0) {
                setInstanceRunTimePermissions(_localInstanceRunTimePermissions);
                persistInstanceRunTimePermissions();
				// A new entity had no prior permissions, so an empty collection is passed as the
				// old state and every staged permission is audited as an addition.
				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.RunTime, new RunTimePermissionCollection());
            }

            if (_localInstanceDesignTimePermissions != null && _localInstanceDesignTimePermissions.countPermissionsInCollection() > 0) {
                setInstanceDesignTimePermissions(_localInstanceDesignTimePermissions);
                persistInstanceDesignTimePermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.DesignTime,
						new DesignTimePermissionCollection());
            }

            if (_localInstanceVisibilityPermissions != null && _localInstanceVisibilityPermissions.countPermissionsInCollection() > 0) {
                setInstanceVisibilityPermissions(_localInstanceVisibilityPermissions);
                persistInstanceVisibilityPermissions();
				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.Visibility,
						new VisibilityPermissionCollection());
            }
        } else {
			// The current collection is cloned before anything is set, so the audit call receives
			// the permissions as they stood before this save. It is read even when nothing is
			// staged, so the current collection must not be null here.
			RunTimePermissionCollection oldRunTimePermissions = this.getInstanceRunTimePermissions().clone();
            // An unchanged staged collection is dropped. When it has no differences from the
            // current one, nothing is set, persisted or audited for this category.
            if (_localInstanceRunTimePermissions != null
                    && !_localInstanceRunTimePermissions.getDifferences(oldRunTimePermissions).isEmpty()) {
                // persistPermissionsForEntity is given only the entity reference, so the staged
                // collection has to be installed on the entity before it is persisted.
                setInstanceRunTimePermissions(_localInstanceRunTimePermissions);
                persistInstanceRunTimePermissions();

				AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true,
						AuthorizationManager.PermissionCategory.RunTime, oldRunTimePermissions);
			}
			DesignTimePermissionCollection oldDesignTimePermissions = this.getInstanceDesignTimePermissions()
                    .clone();
			if (_localInstanceDesignTimePermissions != null
                    && !_localInstanceDesignTimePermissions.getDifferences(oldDesignTimePermissions).isEmpty()) {
                setInstanceDesignTimePermissions(_localInstanceDesignTimePermissions);
                persistInstanceDesignTimePermissions();
                AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldDesignTimePermissions);
            }
			VisibilityPermissionCollection oldVisibilityPermissions = this.getInstanceVisibilityPermissions()
                    .clone();
			if (_localInstanceVisibilityPermissions != null
                    && !_localInstanceVisibilityPermissions.getDifferences(oldVisibilityPermissions).isEmpty()) {
                setInstanceVisibilityPermissions(_localInstanceVisibilityPermissions);
                persistInstanceVisibilityPermissions();
                AuthorizationManager.getInstance().auditPermissionChangesForEntity(getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldVisibilityPermissions);
            }
        }

        // Staged values are cleared after either branch, so a second call without new staging
        // writes nothing. If any step above throws, the fields keep their values and a later call
        // applies them again.
        _localInstanceDesignTimePermissions = null;
        _localInstanceRunTimePermissions = null;
        _localInstanceVisibilityPermissions = null;
    }

    // Unlike persistLocalPermissions, this writes all three instance categories whether or not
    // they changed, and adds no audit entries itself.
    @Override
    public void persistAllPermissions() throws Exception {
        super.persistAllPermissions();
        persistInstanceDesignTimePermissions();
        persistInstanceRunTimePermissions();
        persistInstanceVisibilityPermissions();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "IsDerivedFromTemplate",
            description = "Check to see if a thing is derived from a particular thing template",
            category = "Metadata")
    @BrilabexServiceResult(
            name = "result",
            description = "Is Derived From Template",
            baseType = "BOOLEAN")
    public Boolean IsDerivedFromTemplate(
            @BrilabexServiceParameter(
                    name = "thingTemplateName",
                    description = "Thing template name",
                    baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception {
        // Service entry point that delegates to isDerivedFromTemplate. The primitive result is
        // boxed, so the service never returns null.
        return isDerivedFromTemplate(thingTemplateName);
    }

    // Walks the base template chain upward. A template counts as derived from itself, and names
    // match case-sensitively. For C based on B based on A, C.isDerivedFromTemplate("A") checks C,
    // then B, then A and returns true. A null name never matches, so the walk ends at the top of
    // the chain and returns false. The chain must be acyclic for the recursion to end.
    public boolean isDerivedFromTemplate(String templateName) {
        if (getName().equals(templateName)) {
            return true;
        } else if (getBaseThingTemplate() != null) {
            return getBaseThingTemplate().isDerivedFromTemplate(templateName);
        }
        return false;
    }


    // Adds every direct and indirect descendant of baseTemplate, depth first, but not baseTemplate
    // itself. With A as the base of B and B as the base of C, a call for A adds B, then C. The
    // whole template collection is scanned again at each level. Every entity in it must be a
    // ThingTemplate or the cast fails. The base chain must be acyclic for the recursion to end.
    public static void loadDerivedThingTemplates(EntityReferenceCollection templates, ThingTemplate baseTemplate) {
        for (RootEntity entity : ThingTemplateManager.getInstance().getEntityCollection().values()) {
            ThingTemplate thingTemplate = (ThingTemplate) entity;
            if (baseTemplate.getName().equals(thingTemplate.getBaseThingTemplateName())) {
                templates.addMember(new EntityReference(thingTemplate));
                ThingTemplate.loadDerivedThingTemplates(templates, thingTemplate);
            }
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetPropertyLogging",
            description = "Get property logging status for a specific property",
            category = "DataLogging")
    @BrilabexServiceResult(
            name = "status",
            description = "Property logging status",
            baseType = "BOOLEAN")
    public Boolean GetPropertyLogging(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName) throws Exception {
        return ShapeHelper.GetPropertyLogging(this, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetPropertyLogging",
            description = "Set property logging status for a specific property",
            category = "DataLogging")
    public void SetPropertyLogging(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
            @BrilabexServiceParameter(name = "enabled", description = "Enable/disable logging", baseType = "BOOLEAN") Boolean enabled)
            throws Exception {
        ShapeHelper.SetPropertyLogging(this, propertyName, enabled);
    }

    @BrilabexExtensionApiMethod(since = {8, 5})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetUnitsForNumericPropertyDefinition",
            description = "Set the additional information for units for a specific Long, Integer, or Number property.",
            category = "Metadata")
    public void SetUnitsForNumericPropertyDefinition(
            @BrilabexServiceParameter(name = "propertyName", description = "Property name", baseType = "STRING") String propertyName,
            @BrilabexServiceParameter(name = "units", description = "Units (eg. lbs, F, inches, etc.) associated with input. For information only.", baseType = "STRING") String units
    ) throws Exception {
        ShapeHelper.setUnitsForNumericPropertyDefinition(this, propertyName, units);
    }

    /**
     * Adds a property transform definition to the Thing/Shape/Template
     *
     * @param name    - name of the property
     * @param description - description of the property
     * @param category    - a category identifier to help organize properties
     * @param persistent  - indicates whether or not to persist the property's value
     * @param logged  - indicates whether or not to log the property's value
     */
    @BrilabexExtensionApiMethod(since = {8, 4})
    @BrilabexServiceDefinition(
            isLocalOnly = true, name = "AddPropertyTransformDefinition",
            description = "Add a property transform definition", category = "Metadata")
    public void AddPropertyTransformDefinition(
            @BrilabexServiceParameter(
                    name = "name", description = "Property name",
                    baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description", description = "Property description",
                    baseType = "STRING", aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(
                    name = "category", description = "Category",
                    baseType = "STRING") String category,
            @BrilabexServiceParameter(name = "persistent",
                    description = "Persist these changes", baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent,
            @BrilabexServiceParameter(
                    name = "logged", description = "Log property value",
                    baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean logged,
            @BrilabexServiceParameter(
                    name = "timeout", description = "Request timeout",
                    baseType = "INTEGER", aspects = {"defaultValue:0"}) Integer timeout,
            @BrilabexServiceParameter(
                    baseType = "INFOTABLE",
                    description = "Infotable of key/value pairs that configure the desired property transform calculation. The available keys can be found in the help center documentation.",
                    name = "propertyTransformConfig",
                    aspects = {"dataShape:FieldValuePair"}) InfoTable propertyTransformConfig)
            throws Exception {
        // Checked before the config is validated, so nothing is validated or added while derived
        // properties are disabled.
        DerivedPropertyRouter.statusCheck.assertDerivedPropertiesEnabled();
        // A null or zero-row config is rejected with a not-acceptable status before any definition
        // is created.
        if(propertyTransformConfig == null || propertyTransformConfig.getRowCount() == 0){
            throw new InvalidRequestException("The propertyTransformConfig field cannot be empty.",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // A transform property is always defined as NUMBER with the ALWAYS data change type. The
        // caller cannot choose either value.
        ShapeHelper.AddPropertyDefinition(this, name, description, BaseTypes.NUMBER.name(), category, null,
                true, persistent, logged, DataChangeType.ALWAYS.name(),
                null, false, null, timeout, null, null, null, null, propertyTransformConfig);
        // Things already implementing this template are told of the new derived property only
        // after its definition is added. If adding throws, no thing is notified.
        DerivedPropertyRouter.addInheritedDerivedProperty(name, ThingTemplateUtilities.getAllImplementingThings(this));
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    @Deprecated
    public void AddPropertyDefinition(
            String name, String description, String type, String category,
            String dataShape, Boolean readOnly, Boolean persistent, Boolean logged,
            String dataChangeType, Double dataChangeThreshold, Boolean remote,
            String remotePropertyName, Integer timeout, String pushType, Double pushThreshold,
            String defaultValue) throws Exception {
        // Forwards with no remote binding aspects.
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, dataChangeType,
                dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, null);
    }

    @BrilabexExtensionApiMethod(since = {8, 0}, deprecatedSince = {9, 3})
    @Deprecated
    public void AddPropertyDefinition(
            String name, String description, String type, String category,
            String dataShape, Boolean readOnly, Boolean persistent, Boolean logged,
            String dataChangeType, Double dataChangeThreshold, Boolean remote,
            String remotePropertyName, Integer timeout, String pushType, Double pushThreshold,
            String defaultValue, JSONObject remoteBindingAspects) throws Exception {

        // Forwards with indexed set to false.
        AddPropertyDefinition(name, description, type, category, dataShape, readOnly, persistent, logged, false, dataChangeType,
            dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects);
    }

    /**
     * Adds a property definition to the Thing/Shape/Template
     *
     * @param name           - name of the property
     * @param description    - description of the property
     * @param type           - the data type of the property (INTEGER, STRING, etc.)
     * @param category       - a category identifier to help organize properties
     * @param dataShape      - the data shape for the property
     * @param readOnly       - indicates whether the property is read-only
     * @param persistent     - indicates whether or not to persist the property's value
     * @param logged         - indicates whether or not to log the property's value
     * @param dataChangeType - the data change type for the property
     * @param remote - indicates whether this property is bound to a remote property
     * @param remotePropertyName - the name of the remote property
     */
    @BrilabexExtensionApiMethod(since = {9, 3})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddPropertyDefinition",
            description = "Add a property definition",
            category = "Metadata")
    public void AddPropertyDefinition(
            @BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Property description",
                    baseType = "STRING",
                    aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "type", description = "Data type", baseType = "BASETYPENAME") String type,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape",
                    baseType = "DATASHAPENAME") String dataShape,
            @BrilabexServiceParameter(
                    name = "readOnly",
                    description = "Read only",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean readOnly,
            @BrilabexServiceParameter(
                    name = "persistent",
                    description = "Persist property value",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean persistent,
            @BrilabexServiceParameter(
                    name = "logged",
                    description = "Log property value",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean logged,
            @BrilabexServiceParameter(
                    name = "indexed",
                    description = "Index property value",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean indexed,
            @BrilabexServiceParameter(name = "dataChangeType", description = "Data change type", baseType = "STRING") String dataChangeType,
            @BrilabexServiceParameter(
                    name = "dataChangeThreshold",
                    description = "Data change threshold",
                    baseType = "NUMBER") Double dataChangeThreshold,
            @BrilabexServiceParameter(
                    name = "remote",
                    description = "Is a remote property",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean remote,
            @BrilabexServiceParameter(
                    name = "remotePropertyName",
                    description = "Remote property name",
                    baseType = "STRING") String remotePropertyName,
            @BrilabexServiceParameter(
                    name = "timeout",
                    description = "Request timeout",
                    baseType = "INTEGER",
                    aspects = {"defaultValue:0"}) Integer timeout,
            @BrilabexServiceParameter(name = "pushType", description = "Push type", baseType = "STRING") String pushType,
            @BrilabexServiceParameter(
                    name = "pushThreshold",
                    description = "Push threshold",
                    baseType = "NUMBER") Double pushThreshold,
            @BrilabexServiceParameter(
                    name = "defaultValue",
                    description = "Default value for property",
                    baseType = "STRING") String defaultValue,
            @BrilabexServiceParameter(name = "remoteBindingAspects", description = "Aspects for the remote binding",
                    baseType = "JSON") JSONObject remoteBindingAspects
             ) throws Exception {
        ShapeHelper.AddPropertyDefinition(this, name, description, type, category, dataShape, readOnly, persistent, logged, indexed, dataChangeType,
                dataChangeThreshold, remote, remotePropertyName, timeout, pushType, pushThreshold, defaultValue, remoteBindingAspects, null);
    }

    @BrilabexExtensionApiMethod(since = {7, 3})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddPropertyDefinitions",
            description = "Add multiple property definitions at once",
            category = "Metadata")
    @BrilabexServiceResult(
            baseType = "INFOTABLE",
            description = "Table of information about which properties caused errors while attempting to add",
            name = "status",
            aspects = {"dataShape:BulkProcessingReport"})
    public InfoTable AddPropertyDefinitions(
            @BrilabexServiceParameter(
                    name = "values",
                    description = "Infotable where each row defines a property, using the PropertyDefinitionWithDetails data shape",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:PropertyDefinitionWithDetails"}) InfoTable values,
            @BrilabexServiceParameter(name = "ignoreInvalidDefinitions", description = "True will skip over any invalid definitions provided," +
                    " false indicates to fail the whole transaction when atleast one invalid definition is found",
                    baseType = "BOOLEAN") Boolean ignoreInvalidDefinitions) throws Exception {
        // values must not be null, since its rows are read directly. The same status table is
        // returned and handed to every implementing thing.
        InfoTable status = com.brilabex.entities.helpers.ShapeHelper.addPropertyDefinitions(this, values.getRows(), ignoreInvalidDefinitions);
        // Notify every implementing thing of the changed properties
        EntityReferenceCollection implementingThings = ThingTemplateUtilities.getAllImplementingThings(this);
        // When no implementing things are reported, no thing is notified and the status table is
        // still returned.
        if (implementingThings != null) {
            for (EntityReference entityRef : implementingThings) {
                Thing thingRef = (Thing) entityRef.getReference();
                // A reference that does not resolve is skipped rather than failing the loop, so
                // the remaining things are still notified.
                if (thingRef != null) {
                    thingRef.handlePostCommitPropertyChangeEvent(status);
                }
            }
        }
        return status;
    }

    /**
     * Adds a service definition to the Thing/Shape/Template
     *
     * @param name              - name of the service
     * @param description       - description of the service
     * @param category          - a category identifier to help organize services
     * @param parameters        - a data shape used to defined the parameters for the service
     * @param resultType        - the data type for the result data
     * @param remote - indicates whether this service is bound to a remote service
     * @param remoteServiceName - the name of the remote service
     * @param timeout - the request timeout
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddServiceDefinition",
            description = "Add or update a service definition",
            category = "Metadata")
    public void AddServiceDefinition(
            @BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Property description",
                    baseType = "STRING",
                    aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(
                    name = "parameters",
                    description = "Service parameters",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:FieldDefinition"}) InfoTable parameters,
            @BrilabexServiceParameter(
                    name = "resultType",
                    description = "Service result type",
                    baseType = "INFOTABLE",
                    aspects = {"dataShape:FieldDefinition"}) InfoTable resultType,
            @BrilabexServiceParameter(
                    name = "remote",
                    description = "Is a remote service",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean remote,
            @BrilabexServiceParameter(
                    name = "remoteServiceName",
                    description = "Remote service name",
                    baseType = "STRING") String remoteServiceName,
            @BrilabexServiceParameter(
                    name = "timeout",
                    description = "Request timeout",
                    baseType = "INTEGER",
                    aspects = {"defaultValue:0"}) Integer timeout) throws Exception {
        ShapeHelper.AddServiceDefinition(this, name, description, category, parameters, resultType, remote, remoteServiceName, timeout);
    }

    /**
     * Adds an event definition to the Thing/Shape/Template
     *
     * @param name             - name of the event
     * @param description      - description of the event
     * @param category         - a category identifier to help organize events
     * @param dataShape        - the data shape name of the event
     * @param remote - indicates whether this event is bound to a remote event
     * @param remoteEventName - the name of the remote event
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "AddEventDefinition",
            description = "Add or update an event definition",
            category = "Metadata")
    public void AddEventDefinition(
            @BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
            @BrilabexServiceParameter(
                    name = "description",
                    description = "Property description",
                    baseType = "STRING",
                    aspects = {"defaultValue:"}) String description,
            @BrilabexServiceParameter(name = "category", description = "Category", baseType = "STRING") String category,
            @BrilabexServiceParameter(
                    name = "dataShape",
                    description = "Data shape",
                    baseType = "DATASHAPENAME") String dataShape,
            @BrilabexServiceParameter(
                    name = "remote",
                    description = "Is a remote service",
                    baseType = "BOOLEAN",
                    aspects = {"defaultValue:false"}) Boolean remote,
            @BrilabexServiceParameter(
                    name = "remoteEventName",
                    description = "Remote event name",
                    baseType = "STRING") String remoteEventName) throws Exception {
        ShapeHelper.AddEventDefinition(this, name, description, category, dataShape, remote, remoteEventName);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9,0} )
    public void DisableSubscription(String thingName, String eventName, String propertyName) throws Exception {
        ShapeHelper.disableSubscription(this, thingName, eventName, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {9, 0})
    @BrilabexServiceDefinition(
        isLocalOnly = true,
        name = "DisableSubscription",
        description = "Disable Subscription",
        category = "Subscriptions")
    public void DisableSubscription(
        @BrilabexServiceParameter(name = "subscriptionName", description = "Subscription name", baseType = "STRING") String subscriptionName) throws Exception {
        ShapeHelper.disableSubscription(this, subscriptionName);
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {9, 0})
    public void EnableSubscription(String thingName, String eventName, String propertyName) throws Exception {
        ShapeHelper.enableSubscription(this, thingName, eventName, propertyName);
    }

    @BrilabexExtensionApiMethod(since = {9, 0})
    @BrilabexServiceDefinition(
        isLocalOnly = true,
        name = "EnableSubscription",
        description = "Enable Subscription",
        category = "Subscriptions")
    public void EnableSubscription(
        @BrilabexServiceParameter(name = "subscriptionName", description = "Subscription name", baseType = "STRING") String subscriptionName) throws Exception {
        // Unlike the name-only DisableSubscription, this passes the template's thing package along
        // with the subscription name.
        ShapeHelper.enableSubscription(this, getThingPackage(), subscriptionName);
    }

}
