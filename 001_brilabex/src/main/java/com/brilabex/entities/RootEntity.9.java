package com.brilabex.entities;

import com.brilabex.cache.CacheProvider;
import com.brilabex.cache.SharedValues;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IEntityLifeCycleEvent;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.scan.IDependencyScannableObject;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.IDesignTimeSecurableEntity;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.IVisibilitySecurableEntity;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import java.util.concurrent.CompletableFuture;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract base of the model entities. Each mapping ties a relationship name to the list service
 * that answers it, and an empty query or delete service means that relationship offers none.
 */
@BrilabexExtensionApiClass(since={6,6},canInstantiate=true)
@BrilabexServiceMappings(
		mappings={
				// Configuration changes mapping
				@BrilabexServiceMapping(name = "ConfigurationChanges",
						description = "Configuration change history",
						queryService = "",
						deleteService = "",
						listService = "GetConfigurationChangeHistory"),
				@BrilabexServiceMapping(name = "OutgoingDependencies",
						description = "Outgoing dependencies",
						queryService = "",
						deleteService = "",
						listService = "GetOutgoingDependencies"),
				// Outgoing dependency network mapping
				@BrilabexServiceMapping(name = "OutgoingDependencyNetwork",
						description = "Outgoing dependency network",
						queryService = "",
						deleteService = "",
						listService = "GetOutgoingDependenciesAsNetwork"),
				// Incoming dependencies mapping
				@BrilabexServiceMapping(name = "IncomingDependencies",
						description = "Incoming dependencies",
						queryService = "",
						deleteService = "",
						listService = "GetIncomingDependencies"),
				@BrilabexServiceMapping(name = "IncomingDependencyNetwork",
						description = "Incoming dependency network",
						queryService = "",
						deleteService = "",
						listService = "GetIncomingDependenciesAsNetwork")
		})
abstract public class RootEntity extends PersistableNamedObject implements INotScriptFriendly, IEntityDefinition, 
																	       IConfigurableObject, 
																	       IDesignTimeSecurableEntity, IRunTimeSecurableEntity, IVisibilitySecurableEntity,
																	       IAvatar, IAspectContainer, ITaggableObject, IDiffableObject,
																	       IEntityLifeCycleEvent,
                                                                           IDependencyScannableObject {
	
	
    //Shared values holding the entity's currentEdit object
    private SharedValues preInitEntitySharedValues = CacheProvider.getInstance().getPreInitSharedValues(RootEntity.class);

    // Persisted as a string column under the key "configurationChanges", the same key used for the
    // JSON form.
    @ModelProperty(key = "configurationChanges", dbtype = BaseTypes.STRING)
    private ConfigurationChangeCollection _configurationChanges;

    // Local-only service. It reports permissions for the named user over this entity's properties,
    // services or events, depending on permissionName.
    @BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(	
			isLocalOnly = true,
			name = "GetPermissionsForUser",
			description = "Get user permissions",
			category = "Permissions")
    @BrilabexServiceResult(
    		name = "result",
			description = "Permissions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:UserPermissions"})
	public InfoTable GetPermissionsForUser(
			@BrilabexServiceParameter(name = "user", description = "User name", baseType = "STRING") String user,
			@BrilabexServiceParameter(name = "permissionName", description = "Permission name", baseType = "STRING") String permissionName,
			@BrilabexServiceParameter(name = "name", description = "Target name (or wildcard)", baseType = "STRING") String name
	) throws Exception {
    	// An unknown user name fails with a plain Exception, not with the 400
    	// InvalidRequestException used for a bad permission name.
    	User userEntity = UserManager.getInstance().getEntity(user);
    	if(userEntity == null) {
    		throw new Exception("Invalid User Name : " + user);
    	}
    	
    	return getUserPermissionsAsInfoTable(
				permissionName,
				name,
				SecurityContext.createUserContext(userEntity));
    }
	
	// Local-only service. It reports the same permissions as GetPermissionsForUser, but evaluated
	// for a group context.
	@BrilabexExtensionApiMethod(since={6,6})
	@BrilabexServiceDefinition(	
			isLocalOnly = true,
			name = "GetPermissionsForGroup",
			description = "Get group permissions",
			category = "Permissions")
    @BrilabexServiceResult(
    		name = "result",
			description = "Permissions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:UserPermissions"})
	public InfoTable GetPermissionsForGroup(
			@BrilabexServiceParameter(name = "group", description = "Group name", baseType = "STRING") String group,
			@BrilabexServiceParameter(name = "permissionName", description = "Permission name", baseType = "STRING") String permissionName,
			@BrilabexServiceParameter(name = "name", description = "Target name (or wildcard)", baseType = "STRING") String name
	) throws Exception {
    	// An unknown group name fails the same way as an unknown user name.
    	Group groupEntity = GroupManager.getInstance().getEntity(group);
    	if(groupEntity == null) {
    		throw new Exception("Invalid Group Name : " + group);
    	}
    	
    	return getUserPermissionsAsInfoTable(
    			permissionName,
    			name,
    			SecurityContext.createGroupContext(groupEntity));
    }
    
    // Builds one row per matching definition, each with its "name" and an "isPermitted" flag,
    // checked against the given security context. A null, empty or wildcard name matches every
    // definition. Any other name is compared with equals, so the match is exact and
    // case-sensitive, and a name that matches nothing yields an empty table rather than an error.
    public InfoTable getUserPermissionsAsInfoTable(String permissionName, String name, SecurityContext securityContext) throws Exception {
    	RootEntity entity = this;
    	
    	if(entity instanceof IRunTimeSecurableEntity) {
    		IRunTimeSecurableEntity securableEntity = (IRunTimeSecurableEntity)entity;
    		
    		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("UserPermissions");
    		ValueCollection values = null;
    		
    		// An unrecognised permission name comes back as null here and is turned into a 400
    		// error before the switch, so the switch never sees null.
    		PermissionTypes permissionType = PermissionTypes.fromString(permissionName);
    		if(permissionType == null) {
    			throw new InvalidRequestException("Invalid Permission Type : [" + permissionName + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    		}
    		
    		switch(permissionType) {
	    		case PropertyRead :
	    			if(entity instanceof IPropertyProvider) {
	    				IPropertyProvider propertyProvider = (IPropertyProvider)entity;
	    				
	    				for(PropertyDefinition propertyDefinition : propertyProvider.getInstancePropertyDefinitions().values()) {
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !propertyDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(propertyDefinition.getName()));
	    						
	    						try {
	    							// Only InvalidRequestException is read as "not permitted". Any
	    							// other exception from the check escapes and aborts the whole
	    							// table.
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.PropertyRead,
	    	    							propertyDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				// A property permission asked of an entity without properties is a 405,
	    				// not an empty table. The same holds for services and events below.
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case PropertyWrite :
	    			if(entity instanceof IPropertyProvider) {
	    				IPropertyProvider propertyProvider = (IPropertyProvider)entity;

	    				for(PropertyDefinition propertyDefinition : propertyProvider.getInstancePropertyDefinitions().values()) {
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !propertyDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(propertyDefinition.getName()));
	    						
	    						try {
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.PropertyWrite,
	    	    							propertyDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case ServiceInvoke :
	    			if(entity instanceof IServiceProvider) {
	    				IServiceProvider serviceProvider = (IServiceProvider)entity;
	    				
	    				for(ServiceDefinition serviceDefinition : serviceProvider.getInstanceServiceDefinitions().values()) {
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !serviceDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(serviceDefinition.getName()));
	    						
	    						try {
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.ServiceInvoke,
	    	    							serviceDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Services", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case EventInvoke :
	    			if(entity instanceof IEventProvider) {
	    				IEventProvider eventProvider = (IEventProvider)entity;
	    				
	    				for(EventDefinition eventDefinition : eventProvider.getInstanceEventDefinitions().values()) {
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !eventDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(eventDefinition.getName()));
	    						
	    						try {
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.EventInvoke,
	    	    							eventDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Events", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;
	    			
	    		case EventSubscribe :
	    			if(entity instanceof IEventProvider) {
	    				IEventProvider eventProvider = (IEventProvider)entity;
	    				
	    				for(EventDefinition eventDefinition : eventProvider.getInstanceEventDefinitions().values()) {
	    					if(!StringUtilities.isNullOrEmptyOrWildcard(name) && !eventDefinition.getName().equals(name)) {
								continue;
	    					}
	    					else {
	    						values = new ValueCollection();
	    						values.put("name", new StringPrimitive(eventDefinition.getName()));
	    						
	    						try {
	    							securableEntity.checkRunTimeAuthorization(
	    	    							PermissionTypes.EventSubscribe,
	    	    							eventDefinition.getName(),
	    	    							securityContext,
	    	    							false);
	    							values.put("isPermitted", new BooleanPrimitive(true));
	    						}
	    						catch(InvalidRequestException ex) {
	    							values.put("isPermitted", new BooleanPrimitive(false));
	    						}
	    						
	    						it.addRow(values);
	    					}
	    				}
	    			}
	    			else {
	    				throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide Events", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
	    			}
	    			break;

	    		// Permission types without a case here return the empty UserPermissions table
	    		// instead of failing, unlike an unparseable name, which is rejected above.
	    		default:
	    			break;
    		}
    		return it;
    	}
    	else {
    		throw new InvalidRequestException("Invalid Request : This Entity Does Not Provide RunTime Security", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
    	}
    }
    
    @BrilabexExtensionApiMethod(since={6,6})
    public void dispose() throws Exception {
        //Make sure we purge any shared caches
    	preInitEntitySharedValues.remove("currentEdit");
    }
    
    /*
     * IConfigurableObject methods
     */
    public void addConfigurationChange(ConfigurationChange change) {
    	// The collection is created lazily on the first change. Until then, and after
    	// clearConfigurationChanges, getPendingConfigurationChanges returns null.
    	if(_configurationChanges == null) {
    		_configurationChanges = new ConfigurationChangeCollection();
    	}
    	
    	_configurationChanges.add(change);
    }
    
    public ConfigurationChangeCollection getPendingConfigurationChanges() {
        return _configurationChanges;
    }
    
    public void setPendingConfigurationChanges(ConfigurationChangeCollection value) {
    	_configurationChanges = value;
    }
    
    // Sets the field to null rather than to an empty collection, so readers of the pending changes
    // must handle null.
    public void clearConfigurationChanges() {
    	_configurationChanges = null;
    }
    
    // Failures during serialization are handed back as an exceptionally completed future, never
    // thrown. Callers must inspect the future.
    public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);

            // The exported history comes from loadConfigurationChanges, not from the pending
            // in-memory collection, so unsaved pending changes are not part of the export.
            if (options.isExport()) {
                writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,4})
    @Deprecated
    public JSONObject toJSON() throws Exception {
        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // Blocks for at most 30 units of SerializationUtilities.DEFAULT_UNIT. If serialization
        // takes longer, get throws a TimeoutException, and a failed future surfaces as an
        // ExecutionException.
        return toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    @BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,4})
    @Deprecated
    public JSONObject toJSONDefinition() throws Exception {
        // Same as toJSON() but limited to the definition through DEFINITION_ONLY. Configuration
        // changes are still added when the options mark an export.
        SerializationOptions options = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});
        return toJSON(options).get(30L, SerializationUtilities.DEFAULT_UNIT);
    }

    // The element is created from doc but not appended to it. Attaching the result is left to the
    // caller.
    public CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] cannot be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] cannot be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        try {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);

            if (options.isExport()) {
                writeConfigurationChangesToXML(element);
            }

            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }
    
    
    /*
     * Configuration change methods
     */

    public void writeConfigurationChangesToXML(Element element) {
        ConfigurationChangeCollection changes = loadConfigurationChanges();

        // The child is built with the element's owner document, so the element must already belong
        // to a document.
        Element eConfigurationChanges = changes.toXML(
                element.getOwnerDocument(),
                RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChanges.name());

        element.appendChild(eConfigurationChanges);
    }

    // A missing ConfigurationChanges child leaves an empty collection, never null. In either case
    // the pending changes are replaced, not merged.
    public void readConfigurationChangesFromXML(Element element) throws Exception {
        ConfigurationChangeCollection changes = new ConfigurationChangeCollection();

        Element elementConfigurationChanges = XMLUtilities.getChildElementByTagName(
                element,
                RelationshipTypes.BrilabexRelationshipTypes.ConfigurationChanges.name());

        if (elementConfigurationChanges != null) {
            changes = ConfigurationChangeCollection.fromXML(elementConfigurationChanges);
        }

        setPendingConfigurationChanges(changes);
    }

    public void writeConfigurationChangesToJSON(JSONObject jsonObject) throws Exception {
        ConfigurationChangeCollection changes = loadConfigurationChanges();
        JSONArray jsonTables = changes.toJSON();

        jsonObject.put("configurationChanges", jsonTables);
    }

    // optJSONArray also gives null when the key holds something other than an array, so that case
    // falls back to an empty collection too.
    public void readConfigurationChangesFromJSON(JSONObject jsonObject) throws Exception {
        JSONArray jsonTables = jsonObject.optJSONArray("configurationChanges");

        if (jsonTables != null) {
            ConfigurationChangeCollection changes = ConfigurationChangeCollection.fromJSON(jsonTables);
            setPendingConfigurationChanges(changes);
        } else {
            setPendingConfigurationChanges(new ConfigurationChangeCollection());
        }
    }

    // Every failure from the model provider is swallowed and an empty collection is returned. An
    // export then carries an empty change history instead of failing, and callers never get null.
    @SuppressWarnings("unchecked")
    public ConfigurationChangeCollection loadConfigurationChanges() {
        try {
            return getEntityModelProvider().getConfigurationChanges(getID());
        } catch (Exception e) {
            return new ConfigurationChangeCollection();
        }
    }

    /**
     * Writes this entity's configuration data into the given JSON object.
     */
    protected void writeConfigurationDataToJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        // Both arguments are validated here, and the writing itself is left to
        // EntitySerializationUtilities.
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, this, options);
    }

    /**
     * Writes this entity's configuration data into the given XML element.
     */
    protected void writeConfigurationDataToXML(Element element, SerializationOptions options) throws Exception {
        // Both arguments are validated here, and the writing itself is left to
        // EntitySerializationUtilities.
        ArgumentValidator.validateNotNull(element, "Argument [element] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        EntitySerializationUtilities.writeConfigurationDataToXML(element, this, options);
    }

    // Reads the parts in a fixed order that readRootEntityFromJSON mirrors. The configuration
    // table definition is read before the configuration data, and any change to the order should
    // be made in both readers.
    protected void readRootEntityFromXML(Element element, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(element, "Argument [element] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        SerializationUtilities.readNameFromXML(element, this);
        EntitySerializationUtilities.readLastModifiedDateFromXML(element, this);
        EntitySerializationUtilities.readTagsFromXML(element, this);
        EntitySerializationUtilities.readDocumentationFromXML(element, this);
        SerializationUtilities.readAspectsFromXML(element, this, options);
        EntitySerializationUtilities.readHomeMashupFromXML(element, this);
        EntitySerializationUtilities.readAvatarFromXML(element, this);
        EntitySerializationUtilities.readPermissionsFromXML(element,this);
        EntitySerializationUtilities.readConfigurationTableDefinitionFromXML(element, this, options);
        EntitySerializationUtilities.readConfigurationDataFromXML(element, this, options);
        EntitySerializationUtilities.readProjectFromXML(element,this);

        // Runs last and always resets the pending changes, to an empty collection when the XML has
        // none.
        readConfigurationChangesFromXML(element);
    }

    protected void readRootEntityFromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] cannot be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");

        SerializationUtilities.readNameFromJSON(jsonObject, this);
        EntitySerializationUtilities.readLastModifiedDateFromJSON(jsonObject, this);
        EntitySerializationUtilities.readTagsFromJSON(jsonObject, this);
        EntitySerializationUtilities.readDocumentationFromJSON(jsonObject, this);
        SerializationUtilities.readAspectsFromJSON(jsonObject, this, options);
        EntitySerializationUtilities.readHomeMashupFromJSON(jsonObject, this);
        EntitySerializationUtilities.readAvatarFromJSON(jsonObject, this);
        EntitySerializationUtilities.readPermissionsFromJSON(jsonObject, this);
        EntitySerializationUtilities.readConfigurationTableDefinitionFromJSON(jsonObject, this, options);
        EntitySerializationUtilities.readConfigurationDataFromJSON(jsonObject, this, options);
        EntitySerializationUtilities.readProjectFromJSON(jsonObject, this);

        // As with XML, the pending changes are always replaced, even when the JSON carries no
        // history.
        readConfigurationChangesFromJSON(jsonObject);
    }
}
