package com.brilabex.entities;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.webservices.context.ThreadLocalContext;
import org.json.JSONObject;

/**
 * These mappings expose each dependency and change-history view only as a list service. The query
 * and delete services are empty strings, so no query or delete is mapped for them.
 */
@com.brilabex.metadata.annotations.BrilabexServiceMappings
(
	mappings = 
	{
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "ConfigurationChanges", description = "Configuration change history", queryService = "", deleteService = "", listService = "GetConfigurationChangeHistory"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "OutgoingDependencies", description = "Outgoing dependencies", queryService = "", deleteService = "", listService = "GetOutgoingDependencies"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "OutgoingDependencyNetwork", description = "Outgoing dependency network", queryService = "", deleteService = "", listService = "GetOutgoingDependenciesAsNetwork"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "IncomingDependencies", description = "Incoming dependencies", queryService = "", deleteService = "", listService = "GetIncomingDependencies"),
		@com.brilabex.metadata.annotations.BrilabexServiceMapping(name = "IncomingDependencyNetwork", description = "Incoming dependency network", queryService = "", deleteService = "", listService = "GetIncomingDependenciesAsNetwork")
	}
)
@BrilabexExtensionApiClass(since={6,6},
		canInstantiate=true)
public abstract class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, IConfigurableObject, IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity, IAvatar, IAspectContainer, ITaggableObject, IDiffableObject, IEntityLifeCycleEvent, IDependencyScannableObject {
	
	// Returns the service definitions as rows of the ServiceDefinition shape, sorted by name.
	// Type, data shape and category filters combine with AND.
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetServiceDefinitions", 
	    description = "Get the current service definitions for this thing",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Service definitions", baseType = "INFOTABLE", aspects = {"dataShape:ServiceDefinition"})
	public InfoTable GetServiceDefinitions
	(
		@BrilabexServiceParameter(name="category", description="Category to filter on", baseType="STRING") String category,
		@BrilabexServiceParameter(name="type", description="Type to filter on", baseType = "BASETYPENAME") String type,
		@BrilabexServiceParameter(name="dataShape", description="Data shape to filter on if InfoTable base type", baseType="DATASHAPENAME") String dataShape		
	) throws Exception 
	{
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);
		// An entity that is not an IServiceProvider gets an empty table with the ServiceDefinition
		// shape, not an error.
		if (this instanceof IServiceProvider) 
	    {
			IServiceProvider provider = (IServiceProvider)this;
			ServiceDefinitionCollection serviceDefinitions = provider.getInstanceServiceDefinitions();
			
			for(ServiceDefinition serviceDefinition : serviceDefinitions.values())
	    	{
	    		
	    		boolean include = true;
	    		
	    		// An empty or null filter means no filtering. Base type matching ignores case, so
	    		// "infotable" matches INFOTABLE.
	    		if( StringUtilities.isNonEmpty(type) && ( !serviceDefinition.getResultType().getBaseType().name().equalsIgnoreCase(type)))
	    		{
	    			include = false;
	    		}
	    		
	    		// Unlike type and category, the data shape name must match exactly, including
	    		// case. Checking include first skips this test once a definition is already
	    		// excluded.
	    		if(include && StringUtilities.isNonEmpty(dataShape) && (!dataShape.equals(serviceDefinition.getResultType().getDataShapeName())))
	    		{
	    			include = false;
	    		}
	    		
	    		// Category matching ignores case. A definition whose getCategory() returns null
	    		// would fail here whenever a category filter is given.
	    		if(include && StringUtilities.isNonEmpty(category) && ( !serviceDefinition.getCategory().equalsIgnoreCase(category)))
	    		{
	    			include = false;
	    		}
	    		
	    		if(include)
	    		{
	    			result.addRow(serviceDefinition.toValueCollection());
	    		}
	    	}
	    }
		
		// Sorting on the name column with the flag set to true gives a stable order that does not
		// depend on how the definition collection iterates.
		SortCollection sorts = new SortCollection();
  		
  		sorts.addSort(new GenericSorter("name", true));
  		result.sortRows(sorts);
		return result;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetServiceDefinition", 
	    description = "Get a service definition for this thing",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Service definition", baseType = "INFOTABLE", aspects = {"dataShape:ServiceDefinition"})
	public InfoTable GetServiceDefinition
	(
		@BrilabexServiceParameter(name="name", description="Name", baseType="STRING") String name
	) throws Exception 
	{
		// The name is validated before any lookup. Any failure becomes a 406 with a fixed message,
		// and the original exception and its text are dropped.
		try {
			ThingShapeUtilities.validateName(name);
		} catch(Exception ex) {
			throw new InvalidRequestException("Invalid service name for service definition", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinition);
		
		if ( this instanceof IServiceProvider ) {
			IServiceProvider provider = (IServiceProvider)this;
			
			ServiceDefinition serviceDefinition = provider.getInstanceServiceDefinition(name);
			// A missing definition is reported as 404. This only happens for a service provider;
			// any other entity returns an empty table for every valid name.
			if ( serviceDefinition == null ) {
				throw new InvalidRequestException("Service definition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			result.addRow( serviceDefinition.toValueCollection() );
		}
		
		return result;
	}
	
	// Returns metadata in InfoTable form built by MetadataUtilities. The false argument and the
	// license flag are passed through unchanged.
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetMetadata", 
	    description = "Get the metadata in InfoTable format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description=" metadata", baseType = "INFOTABLE")
	public InfoTable GetMetadata() throws Exception 
	{
		InfoTable result;
		
		// The license is checked on every call, so a change in licensing takes effect without
		// reloading the entity. The flag decides whether MetadataUtilities handles real-time data
		// features.
		boolean realtimeFeatureAvailable = LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub");
		
		result = MetadataUtilities.createMetadata(DataShapeManager.getInstance(),this, getEntityType(), getMetadata(), false, realtimeFeatureAvailable);
		
		return result;
	}

	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetMetadataAsJSON", 
	    description = "Get the metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description=" metadata", baseType = "JSON")
	public JSONObject GetMetadataAsJSON() throws Exception 
	{
		// An empty option array requests the default serialization. The four JSON services differ
		// only in which metadata they read and whether they add permissions.
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getMetadata(), false, false, options);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetMetadataWithPermissionsAsJSON", 
	    description = "Get the metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description=" metadata", baseType = "JSON")
	public JSONObject GetMetadataWithPermissionsAsJSON() throws Exception 
	{
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getMetadata(), true, false, options);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetInstanceMetadataAsJSON", 
	    description = "Get the instance metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Instance metadata", baseType = "JSON")
	public JSONObject GetInstanceMetadataAsJSON() throws Exception 
	{
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getInstanceMetadata(), false, true, options);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetInstanceMetadataWithPermissionsAsJSON", 
	     description = "Get the instance metadata in JSON format",
	    category = "Metadata",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Instance metadata", baseType = "JSON")
	public JSONObject GetInstanceMetadataWithPermissionsAsJSON() throws Exception 
	{
		SerializationOptions options = new SerializationOptions(new SerializationOption[] {});
		return createJSONMetadata(getInstanceMetadata(), true, true, options);
	}
	
	// Builds the JSON returned by the four metadata services. The result holds name, description,
	// entity type, the system flag and three name-keyed maps of definitions. Permission keys are
	// added only when withPermissions is true.
	private final JSONObject createJSONMetadata(ThingShapeDefinition metadata, boolean withPermissions, boolean isInstance, SerializationOptions options) throws Exception
	{
		// Null metadata or null options is rejected here, before any JSON is built, so a partial
		// object is never returned.
		ArgumentValidator.validateNotNull(metadata, "Argument [metadata] cannot be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("name", this.getName());
		jsonObject.put("description", this.getDescription());
		jsonObject.put("type", this.getEntityType().name());
		jsonObject.put("isSystemObject", this.isSystemObject());
		
		JSONObject jsonServices = JSONUtilities.createJSON();
		JSONObject jsonEvents = JSONUtilities.createJSON();
		JSONObject jsonProperties = JSONUtilities.createJSON();
		
		// The three maps are attached before they are filled. They are always present, even when
		// empty, so consumers can rely on the keys existing.
		jsonObject.put("serviceDefinitions", jsonServices);
		jsonObject.put("eventDefinitions", jsonEvents);
		jsonObject.put("propertyDefinitions", jsonProperties);
		
		// Definitions are keyed by name. JSONObject.put replaces an existing key, so of two
		// definitions sharing a name only the last one iterated remains.
		for(ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values()) 
		{
			JSONObject jsonServiceDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), serviceDefinition, options);
			jsonServices.put(serviceDefinition.getName(), jsonServiceDefinition);
		}
		
		for(EventDefinition eventDefinition : metadata.getEventDefinitions().values()) 
		{
			JSONObject jsonEventDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), eventDefinition, options);
			jsonEvents.put(eventDefinition.getName(), jsonEventDefinition);
		}
		
		for(PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values()) 
		{
			JSONObject jsonPropertyDefinition = MetadataUtilities.toJSONSimpleMetadata(DataShapeManager.getInstance(), propertyDefinition, options);
			jsonProperties.put(propertyDefinition.getName(), jsonPropertyDefinition);
		}
		
		// Each permission key appears only if the entity implements the matching interface.
		// Consumers must treat a missing key as "not securable this way", not as "no permissions".
		if(withPermissions)
		{
			// Instance permissions are read straight from the entity. Unlike the other branch,
			// there is no fallback for an unnamed entity.
			if(isInstance){
				if(this instanceof IInstanceRunTimeSecurable){
					RunTimePermissionCollection permissions = ((IInstanceRunTimeSecurable)this).getInstanceRunTimePermissions();
					// The collection is filtered before serialization, so the JSON holds only what
					// filterPermissionsCollection keeps, not the raw collection.
					RunTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("runTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IInstanceDesignTimeSecurable){
					DesignTimePermissionCollection permissions = ((IInstanceDesignTimeSecurable)this).getInstanceDesignTimePermissions();
					DesignTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("designTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IInstanceVisibilitySecurable){
					VisibilityPermissionCollection permissions = ((IInstanceVisibilitySecurable)this).getInstanceVisibilityPermissions();
					VisibilityPermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("visibilityPermissions", filteredPerms.toJSON());
				}
			} else
			{
				if(this instanceof IRunTimeSecurable){
					RunTimePermissionCollection permissions;
					// isNullOrEmpty treats both a null and an empty name as unnamed, so either
					// case reads from the manager's entity collection.
					if(StringUtilities.isNullOrEmpty(this.getName())){
						// unnamed entity: use the manager's collection permissions
						permissions = getManager().getEntityCollection().getRunTimePermissions();
					} else {
						permissions = this.getRunTimePermissions();
					}
					RunTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("runTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IDesignTimeSecurable){
					DesignTimePermissionCollection permissions;
					// This uses the same unnamed-entity fallback as the run-time branch, here for
					// design-time permissions.
					if(StringUtilities.isNullOrEmpty(this.getName())){
						permissions = getManager().getEntityCollection().getDesignTimePermissions();
					} else {
						permissions = this.getDesignTimePermissions();
					}
					DesignTimePermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("designTimePermissions", filteredPerms.toJSON());
				}
				if(this instanceof IVisibilitySecurable){
					VisibilityPermissionCollection permissions;
					// This uses the same unnamed-entity fallback as the run-time branch, here for
					// visibility permissions.
					if(StringUtilities.isNullOrEmpty(this.getName())){
						permissions = getManager().getEntityCollection().getVisibilityPermissions();
					} else {
						permissions = this.getVisibilityPermissions();
					}
					VisibilityPermissionCollection filteredPerms = PermissionCollectionUtilities.filterPermissionsCollection(permissions);
					jsonObject.put("visibilityPermissions", filteredPerms.toJSON());
				}
			}
		}
		
		return jsonObject;
		
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetIncomingDependencies", 
	    description = "Get the incoming dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
	public InfoTable GetIncomingDependencies
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
    ) throws Exception 
	{
		// A null maxItems defaults to 500, the same as the declared defaultValue aspect, so Java
		// callers that pass null directly get the same limit as service callers.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		// The double cast unboxes and then truncates toward zero, so 2.9 becomes 2 and -1.5
		// becomes -1. NaN becomes 0 and anything above Integer.MAX_VALUE becomes 2147483647.
		// Negative values pass through unchanged.
		return EntityUtilities.getIncomingDependenciesAsInfoTable(this, (int)(double)maxItems);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetOutgoingDependencies", 
	    description = "Get the outgoing dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityDescriptor"})
	public InfoTable GetOutgoingDependencies
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems
    ) throws Exception 
	{
		// The null default and truncation match GetIncomingDependencies. For example, maxItems
		// 10.7 yields a limit of 10.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		return EntityUtilities.getOutgoingDependenciesAsInfoTable(this, (int)(double)maxItems);
	}
		
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetIncomingDependenciesAsNetwork", 
	    description = "Get the incoming dependencies as a network",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityNetwork"})
	public InfoTable GetIncomingDependenciesAsNetwork
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
		@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to traverse", baseType = "NUMBER", aspects = { "defaultValue:10" }) Double maxDepth
	) throws Exception 
	{
		// Both limits default to the values in their aspects, 500 items and depth 10, and both are
		// truncated to int in the same way as in GetIncomingDependencies.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		if(maxDepth == null) {
			maxDepth = 10.0;
		}
		return EntityUtilities.getIncomingDependencyNetworkAsInfoTable(this, (int)(double)maxItems, (int)(double)maxDepth);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetOutgoingDependenciesAsNetwork", 
	    description = "Get the outgoing dependencies as a network",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Related entities", baseType="INFOTABLE", aspects={"dataShape:EntityNetwork"})
	public InfoTable GetOutgoingDependenciesAsNetwork
	(
		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
		@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to traverse", baseType = "NUMBER", aspects = { "defaultValue:10" }) Double maxDepth
	) throws Exception 
	{
		// These defaults and this truncation mirror the incoming network service, so the two
		// directions accept the same inputs.
		if(maxItems == null) {
			maxItems = new Double(500);
		}
		if(maxDepth == null) {
			maxDepth = 10.0;
		}
		return EntityUtilities.getOutgoingDependencyNetworkAsInfoTable(this, (int)(double)maxItems, (int)(double)maxDepth);
	}
		
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="HasIncomingDependencies", 
	    description = "Has incoming dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Has dependencies", baseType="BOOLEAN")
	public Boolean HasIncomingDependencies () throws Exception 
	{
		// The answer is delegated entirely to EntityUtilities, so it reflects however that class
		// scans dependencies and is not limited by any maxItems value.
		return EntityUtilities.hasIncomingDependencies(this);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="HasOutgoingDependencies", 
	    description = "Has outgoing dependencies",
	    category = "Dependencies",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Has dependencies", baseType="BOOLEAN")
	public Boolean HasOutgoingDependencies () throws Exception 
	{
		return EntityUtilities.hasOutgoingDependencies(this);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
  @BrilabexServiceDefinition(
	    name="GetPermissionsForCurrentUser", 
	    description = "Get current user permissions",
	    category = "Permissions",
	    isLocalOnly = true
	)
	@BrilabexServiceResult(name="result", description="Permissions", baseType="INFOTABLE", aspects={"dataShape:UserPermissions"})
	public InfoTable GetPermissionsForCurrentUser
	(
		@BrilabexServiceParameter(name = "permissionName", description = "Permission name", baseType = "STRING") String permissionName,
		@BrilabexServiceParameter(name = "name", description = "Target name (or wildcard)", baseType = "STRING") String name
    ) throws Exception

	{
		// Permissions are resolved against the security context bound to the calling thread.
		// Running this on another thread without that context would evaluate the wrong user or
		// none.
		return getUserPermissionsAsInfoTable(permissionName, name, ThreadLocalContext.getSecurityContext());
	}
}
