package com.brilabex.thingtemplates;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.users.User;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.types.InfoTable;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Template entity whose services manage instance-level run time, design time and visibility
 * permissions. Each single-permission service snapshots the old collection and audits the change
 * only when the template has an ID.
 */
@com.brilabex.metadata.annotations.BrilabexExtensionApiClass(since={6,6},canInstantiate=true)
public class ThingTemplate extends ServiceProviderEntity  
	implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity,
			   IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity 
{
	
	private static Logger _loggerSecurity = LogUtilities.getInstance().getSecurityLogger(ThingTemplate.class);
	 
	// Convenience overload that leaves programmatic visibility out of the check.
	public boolean checkInstanceVisibilityAuthorization(Thing entity,PermissionTypes permission,SecurityContext ctx) throws Exception {
		return checkInstanceVisibilityAuthorization(entity,permission,ctx,false);
	}
    
    // Visibility is inherited up the template chain: a grant on this template or on any base
    // template makes the thing visible. The recursion ends at a template whose
    // getBaseThingTemplate() is null, which returns false.
    public boolean checkInstanceVisibilityAuthorization(Thing entity,PermissionTypes permission,SecurityContext ctx, boolean checkProgrammaticVisibility) throws Exception {
    	try {
			if(VisibilityPermissionCollection.checkInstancePermissions(this.getEntityReference(),entity,permission,ctx,checkProgrammaticVisibility)) {
				return true;
			}
			else{
				if(getBaseThingTemplate() == null)
					return false;
				else
					return getBaseThingTemplate().checkInstanceVisibilityAuthorization(entity, permission, ctx, checkProgrammaticVisibility);
			}
    	}
    	catch(Exception ex) {
	        // Any failure in the check, including one thrown by a base template's check, is logged
	        // to the security logger and handed to generateSecurityException. The false below is
	        // returned only if that call returns normally.
	        _loggerSecurity.trace("Instance visibility authorization check failed due to Exception: {}",ex.getMessage());
	        generateSecurityException(permission);
	        return false;
    	}
    }
	
	@Override
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	public void addInstanceRunTimePermission(PermissionTypes permissionType, String resourceName,  Permission permission) throws Exception {
    	// Only the add path validates the permission; deleteInstanceRunTimePermission below passes
    	// its argument straight to the collection.
    	SecurityUtilities.validateRunTimePermission(permission);
    	this.getInstanceRunTimePermissions().addPermission(permissionType, resourceName, permission);
        // The in-memory collection is always updated, but it is persisted only once the entity
        // exists in the model provider. For a template not yet stored, the change lives only in
        // memory.
        if(getEntityModelProvider().entityExists(getID())) {
        	this.persistInstanceRunTimePermissions();
        }
    }
    
	@Override
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    public void deleteInstanceRunTimePermission(PermissionTypes permissionType, String resourceName,  Permission permission) throws Exception {
        this.getInstanceRunTimePermissions().deletePermission(permissionType, resourceName, permission);
        if(getEntityModelProvider().entityExists(getID())) {
        	this.persistInstanceRunTimePermissions();
        }
    }

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="AddInstanceRunTimePermission",description="Add an instance  run time permission",category="Permissions")  
    public void AddInstanceRunTimePermission(  
                    @BrilabexServiceParameter(name="type",description="Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)",baseType="STRING") String type,  
                    @BrilabexServiceParameter(name="resource",description="Resource name (* = all or enter a specific resource to override)",baseType="STRING") String resource,  
                    @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
                    @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType,  
                    @BrilabexServiceParameter(name="allow",description="Permission (true = allow, false = deny)",baseType="BOOLEAN") Boolean allow) throws Exception
    {
    	PermissionTypes permissionType = null;
        try
        {
             // Any parse failure becomes one message that names the rejected text; the original
             // exception is not kept.
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        // Only run time permission types are accepted here; design time and visibility types are
        // rejected.
        if(!PermissionTypes.isRunTimePermission(permissionType.code()))
        	throw new Exception("Not a Runtime Permission");
        // A resource name is required; per the parameter description, "*" covers all resources and
        // a specific name overrides it.
        if(StringUtilities.isNullOrEmpty(resource))
        	throw new Exception("Invalid Resource Name");
        // The resource is checked against this template's instance metadata before the principal
        // is resolved.
        ThingShape.validateInstanceRunTimePermission(permissionType,resource,getInstanceMetadata());  
        
        EntityReference entityReference = null;
        // The principal type must equal the enum name exactly ("User" or "Group"), case included.
        // Anything else is rejected before any permission changes.
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	// The principal must already exist; an unknown user or group throws and nothing is
        	// added.
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        Permission permission = new Permission(entityReference,allow);
        RunTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	// The old set is cloned before the add because the add changes the collection in
        	// place. Without the clone, the audit would receive the already-changed collection as
        	// the "old" state.
        	oldPermissions = this.getInstanceRunTimePermissions().clone();
        }
        this.addInstanceRunTimePermission(permissionType, resource, permission);
        if(this.hasID()) {
        	// The audit runs only when the same hasID() test that took the snapshot passed, so
        	// oldPermissions is never null here.
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        }
    }
    
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="DeleteInstanceRunTimePermission",description="Delete an instance  run time permission",category="Permissions")     
    public void DeleteInstanceRunTimePermission(  
            @BrilabexServiceParameter(name="type",description="Permission type",baseType="STRING") String type,  
            @BrilabexServiceParameter(name="resource",description="Resource name",baseType="STRING") String resource,  
            @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
            @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType) throws Exception
    {
        PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        // fromString can also return null without throwing; a null result is treated the same as a
        // parse failure.
        if(permissionType == null) {
        	throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        ThingShape.validateInstanceRunTimePermission(permissionType,resource,getInstanceMetadata());  
        
        EntityReference entityReference = null;
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        // Deletion takes no allow argument, so the permission is built with false.
        Permission permission = new Permission(entityReference, false);
        RunTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	oldPermissions = this.getInstanceRunTimePermissions().clone();
        }
        this.deleteInstanceRunTimePermission(permissionType,resource,permission);  
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        }
    }
    
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="AddInstanceDesignTimePermission",description="Add an instance design time permission",category="Permissions")   
    public void AddInstanceDesignTimePermission(  
                    @BrilabexServiceParameter(name="type",description="Permission type (PropertyRead PropertyWrite ServiceInvoke EventInvoke EventSubscribe)",baseType="STRING") String type,   
                    @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
                    @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType,  
                    @BrilabexServiceParameter(name="allow",description="Permission (true = allow, false = deny)",baseType="BOOLEAN") Boolean allow) throws Exception
    {
    	PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(permissionType == null) {
        	throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        // Only design time permission types pass. Unlike run time permissions, there is no
        // resource, so no metadata validation follows.
        if(!PermissionTypes.isDesignTimePermission(permissionType.code()))
        	throw new Exception("Not a Design Time Permission");
        
        EntityReference entityReference = null;
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        // The allow flag is passed through as given: true grants and false denies.
        Permission permission = new Permission(entityReference,allow);
        DesignTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	// The snapshot is cloned for the same reason as in the run time add: the collection is
        	// changed in place.
        	oldPermissions = getInstanceDesignTimePermissions().clone();
        }
        this.addInstanceDesignTimePermission(permissionType, permission);
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
        }
    }
    
    @com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
    @BrilabexServiceDefinition(name="DeleteInstanceDesignTimePermission",description="Delete an instance design time permission",category="Permissions")     
    public void DeleteInstanceDesignTimePermission(  
            @BrilabexServiceParameter(name="type",description="Permission type",baseType="STRING") String type,  
            @BrilabexServiceParameter(name="principal",description="Principal name (name of user or group)",baseType="STRING") String principal,  
            @BrilabexServiceParameter(name="principalType",description="Principal type (User or Group)",baseType="STRING") String principalType) throws Exception
    {
        PermissionTypes permissionType = null;
        try
        {
             permissionType = PermissionTypes.fromString(type);                
        }
        catch(Exception eType)
        {
            throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(permissionType == null) {
        	throw new Exception("Invalid Permission Type : [" + type + "]");
        }
        if(!PermissionTypes.isDesignTimePermission(permissionType.code()))
        	throw new Exception("Not a Design Time Permission");
                
        
        EntityReference entityReference = null;
        if(principalType.equals(BrilabexRelationshipTypes.User.name()))
        {
        	User user = UserManager.getInstance().getEntityDirect(principal);
        	if(user == null)
        		throw new Exception("Invalid User Name : [" + principal + "]");
        	entityReference = new EntityReference(user);
        }
        else if(principalType.equals(BrilabexRelationshipTypes.Group.name()))
        {
        	Group group = GroupManager.getInstance().getEntityDirect(principal);
        	if(group == null)
        		throw new Exception("Invalid Group Name : [" + principal + "]");
        	entityReference = new EntityReference(group);
        }
        else
        {
            throw new Exception("Invalid Principal Type : [" + principalType + "]");
        }
        
        Permission permission = new Permission(entityReference, false);
        DesignTimePermissionCollection oldPermissions = null;
        if(this.hasID()) {
        	oldPermissions = getInstanceDesignTimePermissions().clone();
        }
        this.deleteInstanceDesignTimePermission(permissionType,permission);  
        if(this.hasID()) {
        	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
        }
    }
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="AddInstanceVisibilityPermission",description="Add a visibility permission",category="Permissions")   
	public void AddInstanceVisibilityPermission(  
	        @BrilabexServiceParameter(name="principal",description="Principal name (name of organization or organization unit)",baseType="STRING") String principal,  
	        @BrilabexServiceParameter(name="principalType",description="Principal type (Organization or Organization Unit)",baseType="STRING") String principalType) throws Exception
	{
	    BrilabexRelationshipTypes actualType = null;
	    try
	    {
	         // valueOf needs the exact enum constant name. A null or unknown name throws, and that
	         // is rewrapped with the rejected text.
	         actualType = BrilabexRelationshipTypes.valueOf(principalType);
	    }
	    catch(Exception eType)
	    {
	        throw new Exception("Invalid principal Type : [" + principalType + "]");
	    }
	    // Unlike the user and group paths, the principal name is not looked up, so a name with no
	    // matching entity is still stored.
	    EntityReference entityReference = new EntityReference(principal,actualType);
	    // Visibility entries are always grants; there is no deny form.
	    Permission permission = new Permission(entityReference,true);
	    VisibilityPermissionCollection oldPermissions = null;
	    if(this.hasID()) {
	    	oldPermissions = getInstanceVisibilityPermissions().clone();
	    }
	    this.addInstanceVisibilityPermission(PermissionTypes.Visibility,permission);  
	    if(this.hasID()) {
	    	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	    }
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="DeleteInstanceVisibilityPermission",description="Delete a visibility permission",category="Permissions")     
	public void DeleteInstanceVisibilityPermission(  
	        @BrilabexServiceParameter(name="principal",description="Principal name (name of organization or organization unit)",baseType="STRING") String principal,  
	        @BrilabexServiceParameter(name="principalType",description="Principal type (Organization or Organization Unit)",baseType="STRING") String principalType) throws Exception
	{
	    BrilabexRelationshipTypes actualType = null;
	    try
	    {
	         actualType = BrilabexRelationshipTypes.valueOf(principalType);
	    }
	    catch(Exception eType)
	    {
	        throw new Exception("Invalid principal Type : [" + principalType + "]");
	    }
	    EntityReference entityReference = new EntityReference(principal,actualType);
	    // Deletion takes no allow argument, so the permission is built with false.
	    Permission permission = new Permission(entityReference,false);
	    VisibilityPermissionCollection oldPermissions = null;
	    if(this.hasID()) {
	    	oldPermissions = getInstanceVisibilityPermissions().clone();
	    }
	    this.deleteInstanceVisibilityPermission(PermissionTypes.Visibility,permission);
	    if(this.hasID()) {
	    	AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	    }
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="GetInstanceVisibilityPermissions",description="Get a list of assigned visibility permissions",category="Permissions")
	@BrilabexServiceResult(name="result",description="Permission list",baseType="INFOTABLE",aspects={"dataShape:Permissions"})  
	public InfoTable GetInstanceVisibilityPermissions() throws Exception
	{
	    return this.getInstanceVisibilityPermissions().toInfoTable();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="GetInstanceVisibilityPermissionsAsJSON",description="Get a list of instance visibility permissions",category="Permissions")  
	@BrilabexServiceResult(name="result",description="Permission list",baseType="JSON")  
	public JSONObject GetInstanceVisibilityPermissionsAsJSON() throws Exception
	{
	    return this.getInstanceVisibilityPermissions().toJSON();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="SetInstanceVisibilityPermissionsAsJSON",description="Set a list of instance visibility permissions",category="Permissions")  
	public void SetInstanceVisibilityPermissionsAsJSON(  
	        @BrilabexServiceParameter(name="permissions",description="Permissions in JSON format",baseType="JSON") JSONObject permissions) throws Exception
	{
		// The whole collection is replaced. Every entry is parsed and validated before anything on
		// the template changes, so one bad entry rejects the entire set.
		VisibilityPermissionCollection permissionCollection = VisibilityPermissionCollection.fromJSON(permissions);
		SecurityUtilities.validateVisibilityPermissions(permissionCollection);
		// The current collection is taken without cloning and passed to the audit as the old state
		// after setInstanceVisibilityPermissions installs the new one.
		VisibilityPermissionCollection oldPermissions = this.getInstanceVisibilityPermissions();
	    this.setInstanceVisibilityPermissions(permissionCollection);
	    // Unlike the single-permission services, this persists and audits without checking hasID()
	    // or whether the entity exists.
	    this.persistInstanceVisibilityPermissions();
	    AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(name="GetInstanceRunTimePermissions",description="Get a list of assigned instance runtime permissions",category="Permissions")
	@BrilabexServiceResult(name="result",description="Permission list",baseType="INFOTABLE",aspects={"dataShape:Permissions"})  
	public InfoTable GetInstanceRunTimePermissions() throws Exception
	{
	    return this.getInstanceRunTimePermissions().toInfoTable();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="GetInstanceRunTimePermissionsAsJSON",description="Get a list of assigned runtime permissions",category="Permissions")  
	@BrilabexServiceResult(name="result",description="Permission list",baseType="JSON")  
	public JSONObject GetInstanceRunTimePermissionsAsJSON() throws Exception
	{
	    return this.getInstanceRunTimePermissions().toJSON();
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="SetInstanceRunTimePermissionsAsJSON",description="Set a list of assigned runtime permissions",category="Permissions")  
	public void SetInstanceRunTimePermissionsAsJSON(  
	        @BrilabexServiceParameter(name="permissions",description="Permissions in JSON format",baseType="JSON") JSONObject permissions) throws Exception
	{
	    RunTimePermissionCollection permissionCollection = RunTimePermissionCollection.fromJSON(permissions);
	    SecurityUtilities.validateRunTimePermissions(permissionCollection);
	    // Run time sets get a second, template-specific validation on top of the generic check.
	    // The design time setter below has only the generic one.
	    validateRunTimePermissionsForThingTemplate(permissionCollection);
		// The current collection is taken without cloning and passed to the audit as the old state
		// after setInstanceRunTimePermissions installs the new one.
		RunTimePermissionCollection oldPermissions = this.getInstanceRunTimePermissions();
	    this.setInstanceRunTimePermissions(permissionCollection);
	    // Like the visibility setter, this persists and audits on every call, whether or not the
	    // template has an ID.
	    this.persistInstanceRunTimePermissions();
	    AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
	}
	
	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(name="GetInstanceDesignTimePermissions",description="Get a list of assigned instance design time permissions",category="Permissions")
	@BrilabexServiceResult(name="result",description="Permission list",baseType="INFOTABLE",aspects={"dataShape:Permissions"})  
	public InfoTable GetInstanceDesignTimePermissions() throws Exception
	{
	    return this.getInstanceDesignTimePermissions().toInfoTable();
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="GetInstanceDesignTimePermissionsAsJSON",description="Get a list of instance design time permissions",category="Permissions")  
	@BrilabexServiceResult(name="result",description="Permission list",baseType="JSON")  
	public JSONObject GetInstanceDesignTimePermissionsAsJSON() throws Exception
	{
	    return this.getInstanceDesignTimePermissions().toJSON();
	}

	@com.brilabex.metadata.annotations.BrilabexExtensionApiMethod(since={6,6})   
	@BrilabexServiceDefinition(isLocalOnly=true,name="SetInstanceDesignTimePermissionsAsJSON",description="Set a list of instance design time permissions",category="Permissions")   
	public void SetInstanceDesignTimePermissionsAsJSON(  
	        @BrilabexServiceParameter(name="permissions",description="Permissions in JSON format",baseType="JSON") JSONObject permissions) throws Exception
	{
	    DesignTimePermissionCollection permissionCollection = DesignTimePermissionCollection.fromJSON(permissions);
	    // Only the generic design time validation applies; no template-specific check follows.
	    SecurityUtilities.validateDesignTimePermissions(permissionCollection);
	    
	    DesignTimePermissionCollection oldPermissions = this.getInstanceDesignTimePermissions();
	    this.setInstanceDesignTimePermissions(permissionCollection);
	    // Like the other setters, this persists and audits on every call, whether or not the
	    // template has an ID.
	    this.persistInstanceDesignTimePermissions();
	    AuthorizationManager.getInstance().auditPermissionChangesForEntity(this.getEntityReference(), true, AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
	}
}
