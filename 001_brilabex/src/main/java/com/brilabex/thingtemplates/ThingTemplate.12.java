package com.brilabex.thingtemplates;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.exceptions.ValidationException;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.alerts.AlertManager;
import com.brilabex.system.subsystems.alerts.data.AlertConfigurationCollection;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;

import org.apache.commons.lang.StringUtils;

/**
 * Extensions can create instances of this class.
 */
@BrilabexExtensionApiClass(canInstantiate = true, since = {6, 6})
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable, IImplementableEntity, IEventMetadataProvider, IServiceMetadataProvider, IShapeProvider, IAlertProvider, IHierarchicalEntity
{		
	// Each template starts with an empty instance shape, so getEventHandler can query it before
	// any shape is loaded.
	@ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
	private ThingShapeInstance _instanceShape = new ThingShapeInstance();
	
	@ModelProperty(key = "alertConfigurations", dbtype = BaseTypes.JSON)
	private AlertConfigurationCollection _alertConfigurationCollection;
  
	// The remote binding services are local-only and pass straight through to ShapeHelper with
	// this template as the target.
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="SetRemoteServiceBinding", description = "Set the remote service binding for a service", category="Bindings", isLocalOnly = true)
	public void SetRemoteServiceBinding(
	   @BrilabexServiceParameter( name="serviceName", description="Service name", baseType="STRING", aspects={"isRequired:true"}) String serviceName,
	   @BrilabexServiceParameter( name="sourceServiceName", description="Source service name", baseType="STRING") String sourceServiceName,
	   @BrilabexServiceParameter( name="timeout", description="Request timeout", baseType="INTEGER", aspects={"defaultValue:0"}) Integer timeout
	) throws Exception
	{
		ShapeHelper.SetRemoteServiceBinding(this, serviceName, sourceServiceName, timeout);
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="GetRemoteEventBinding", description = "Get the remote event binding for a event", category="Bindings", isLocalOnly = true)
	@BrilabexServiceResult(name="result", description="Event binding", baseType="INFOTABLE", aspects={"dataShape:RemoteEventBinding"})
	public InfoTable GetRemoteEventBinding(
       @BrilabexServiceParameter( name="eventName", description="Event name", baseType="STRING", aspects={"isRequired:true"}) String eventName
    ) throws Exception
    {
		return ShapeHelper.GetRemoteEventBinding(this, eventName);
    }
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="RemoveRemoteEventBinding", description = "Remove the remote event binding for a event", category="Bindings", isLocalOnly = true)
	public void RemoveRemoteEventBinding(
       @BrilabexServiceParameter( name="eventName", description="Event name", baseType="STRING", aspects={"isRequired:true"}) String eventName
    ) throws Exception
    {
		ShapeHelper.RemoveRemoteEventBinding(this, eventName);
    }
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	@BrilabexServiceDefinition(name="SetRemoteEventBinding", description = "Set the remote event binding for a event", category="Bindings", isLocalOnly = true)
	public void SetRemoteEventBinding(
	   @BrilabexServiceParameter( name="eventName", description="Event name", baseType="STRING", aspects={"isRequired:true"}) String eventName,
	   @BrilabexServiceParameter( name="sourceEventName", description="Source event name", baseType="STRING") String sourceEventName
	) throws Exception
	{
		ShapeHelper.SetRemoteEventBinding(this, eventName, sourceEventName);
	}
	
	/**
	 * Calculates the difference between one entity and another of the same type
	 * 
	 * @param other second entity type to calculate difference
	 * 
	 * @return object containing all differences
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other)
	{
	    DifferenceCollection difference = super.getDifferences(other);

	    // Template fields are compared only when the other object is a ThingTemplate. Otherwise,
	    // only the differences found by the superclass are returned.
	    if (other instanceof ThingTemplate)
	    {
	        ThingTemplate otherTemplate = (ThingTemplate)other;
	        
	        
	        difference.checkStringDifference(this.getBaseThingTemplateName(), otherTemplate.getBaseThingTemplateName(), "baseThingTemplate", this);
	        difference.checkStringDifference(this.getValueStreamName(), otherTemplate.getValueStreamName(), "valueStream", this);
	        
	        // The labels match the model property keys where one exists, such as thingShape and
	        // alertConfigurations.
	        difference.checkCollectionDifference(this.getInstanceShape(), otherTemplate.getInstanceShape(), "thingShape", this);
            difference.checkCollectionDifference(this.getLocalPropertyBindings(), otherTemplate.getLocalPropertyBindings(), "propertyBindings", this);
            difference.checkCollectionDifference(this.getRemotePropertyBindings(), otherTemplate.getRemotePropertyBindings(), "remotePropertyBindings", this);
            difference.checkCollectionDifference(this.getRemoteServiceBindings(), otherTemplate.getRemoteServiceBindings(), "remoteServiceBindings", this);
            difference.checkCollectionDifference(this.getRemoteEventBindings(), otherTemplate.getRemoteEventBindings(), "remoteEventBindings", this);
            difference.checkCollectionDifference(this.getAlertConfigurations(), otherTemplate.getAlertConfigurations(), "alertConfigurations", this);
            difference.checkCollectionDifference(this.getImplementedThingShapes(), otherTemplate.getImplementedThingShapes(), "implementedShapes", this);
            
            difference.checkCollectionDifference(this.getSharedConfigurationData(), otherTemplate.getSharedConfigurationData(), "sharedConfigurationTables", this);
            
            difference.checkCollectionDifference(this.getInstanceVisibilityPermissions(), otherTemplate.getInstanceVisibilityPermissions(), "instanceVisibilityPermissions", this);
            difference.checkCollectionDifference(this.getInstanceDesignTimePermissions(), otherTemplate.getInstanceDesignTimePermissions(), "instanceDesignTimePermissions", this);
            difference.checkCollectionDifference(this.getInstanceRunTimePermissions(), otherTemplate.getInstanceRunTimePermissions(), "instanceRunTimePermissions", this);
	    }
	    return difference;
	}
	
	@Override
    public VisitResult walkHierarchy(IEntityNodeVisitor visitor, boolean skipEntity, boolean skipLeafEntities) throws Exception
	{
		if(visitor == null) {
			throw new IllegalArgumentException("visitor cannot be null");
		}
		
		boolean skipLeafs = skipLeafEntities;
		
		// The walk order is this template, then its implemented shapes, then its base template
		// chain. A Terminate result at any point returns at once and ends the walk for every
		// caller up the recursion.
		if(!skipEntity) {
			//visit this entity; the result decides whether the leafs are walked
			VisitResult result = visitor.visitEntity(this);			
			
			if(result == VisitResult.SkipLeafEntities)  {
				skipLeafs = true;
			} else if(result == VisitResult.Terminate)  {
				return result;
			}
		}
		
		
		//If SkipLeafEntities we should skip the leafs, otherwise we will visit them				
		if(!skipLeafs) {			
			for(EntityReference shapeRef : this.getImplementedThingShapes()) {												

				// The pre-visit result decides how the shape is walked. SkipEntity walks only its
				// leaves, SkipLeafEntities visits only the shape itself, and Continue does both.
				VisitResult result = visitor.preVisitEntity(shapeRef);
				
				if(result == VisitResult.Terminate)  {
					return result;
				}
				
				IHierarchicalEntity shape = (IHierarchicalEntity)shapeRef.getReferenceDirect();
				
				// A shape reference that no longer resolves is skipped and keeps the pre-visit
				// result, so the loop moves on unless that result was Terminate.
				if(shape != null) {
					result = shape.walkHierarchy(
							visitor, 
							result == VisitResult.SkipEntity, 
							result == VisitResult.SkipLeafEntities
					);
				}
				
				if(result == VisitResult.Terminate)  {
					return result;
				}
			}
		}
		
		// The base template is walked after the leaves, even when the leaves were skipped. This
		// means SkipLeafEntities never stops the climb to ancestor templates.
		String templateName = this.getBaseThingTemplateName();
		
		if(StringUtils.isNotBlank(templateName)) {				
			EntityReference templateRef = new EntityReference(templateName, RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
			
			VisitResult result = visitor.preVisitEntity(templateRef);			
			
			if(result == VisitResult.Terminate)  {
				return result;
			}
			
			IHierarchicalEntity template = (IHierarchicalEntity)templateRef.getReferenceDirect();
			result = template.walkHierarchy(visitor, result == VisitResult.SkipEntity, result == VisitResult.SkipLeafEntities);			
			
			if(result == VisitResult.Terminate)  {
				return result;
			}
		}
		
		return VisitResult.Continue;
	}
	
    /**
     * Recursively collect configuration table definitions from a template's base thing templates and implemented shapes.
     */
    @Override
    public ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions() {
        // Definitions are added from the root ancestor down to this template. With A as the base
        // of B and B as the base of C, C adds A, then B, then C. Within each template, its own
        // tables are added before those of its shapes.
        ConfigurationTableDefinitionCollection definitionCollection = new ConfigurationTableDefinitionCollection();
        addInheritedConfigurationTableDefinitions(definitionCollection);
        addConfigurationTableDefinitions(this, definitionCollection);
        return definitionCollection;
    }

    private void addInheritedConfigurationTableDefinitions(ConfigurationTableDefinitionCollection definitionCollection) {
        ThingTemplate parentThingTemplate = getBaseThingTemplate();
        if (parentThingTemplate != null) {
            // This recurses before adding the parent, so the farthest ancestor's tables are put
            // first and nearer templates are put after them.
            parentThingTemplate.addInheritedConfigurationTableDefinitions(definitionCollection);
            addConfigurationTableDefinitions(parentThingTemplate, definitionCollection);
        }
    }

    private void addConfigurationTableDefinitions(ThingTemplate template, ConfigurationTableDefinitionCollection definitionCollection) {
        definitionCollection.putAll(template.getConfigurationTableDefinitions());
        // A template with no implemented shapes contributes only its own tables. A shape the
        // manager cannot find is skipped and does not fail the call.
        if(template.getImplementedThingShapes() != null) {
            for (EntityReference shape : template.getImplementedThingShapes()) {
                ThingShape shapeObj = ThingShapeManager.getInstance().getEntityDirect(shape.getEntityName());
                if(shapeObj != null) {
                    definitionCollection.putAll(shapeObj.getEffectiveConfigurationTableDefinitions());
                }
            }
        }
    }

    @Override
    public void cleanupEntity(ContextType contextType) throws Exception
	{
		// The superclass cleans up first. Then the instance shape is cleaned up, and then the
		// remote and local property bindings registered under this entity's reference are removed.
		super.cleanupEntity(contextType);
		this.getInstanceShape().cleanup(contextType);
		PropertyBindingManager.getInstance().removeRemotePropertyBindings(this.getEntityReference());
		PropertyBindingManager.getInstance().removeLocalPropertyBindings(this.getEntityReference());
	}	
    
    @Override
    public void dispose() throws Exception {
        // Stored alerts are removed only for an entity that has an ID, and always before the
        // superclass disposes the entity.
        if (getID() != null) {
            disposeAlertsFromStore();
        }

        super.dispose();
    };

    private void disposeAlertsFromStore() {
        disposeAnomalyWatcher(this._alertConfigurationCollection);
        AlertManager.getInstance().removeAlertCollection(this);
    }
    
	private void scanAndSetBaseThingTemplate() throws Exception {
		String baseTemplateName = this.getBaseThingTemplateName();
		
		// The annotated base template is applied only when no base is set or the base is
		// GenericThing, compared without case. Any other explicit base is kept.
		if(StringUtilities.isNullOrEmpty(baseTemplateName) || baseTemplateName.equalsIgnoreCase("GenericThing")) {
			String annotatedBaseTemplate = this.getAnnotatedBaseThingTemplate();
			
			if(StringUtilities.isNonEmpty(annotatedBaseTemplate)) {
				// a template cannot be its own base template
				if(getName().equals(annotatedBaseTemplate)) {
					throw new Exception("Cannot set annotated base template name [" + annotatedBaseTemplate + "] to equal thing template name [" + getName() + "]");
				}
				
				this.setBaseThingTemplateName(annotatedBaseTemplate);
			}
		}
	}

    public IServiceHandler getEventHandler(String handlerName) {
        // A handler defined on the instance shape takes precedence over one with the same name on
        // the package shape.
        IServiceHandler handler = _instanceShape.getEventHandler(handlerName);
        if(handler == null) {
            handler = getThingPackage().getThingShape().getEventHandler(handlerName);
        }
        return handler;
    }
	
	@Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanThingTemplate(this, entityDependencyContext);
    }
	
	/**
     * Validate run time permissions for the entity's instances (see <code>IInstanceSecurable.getInstanceRunTimePermissions()</code>)
     * @param runTimePermissionCollection the run time permission collection to validate. The collection contains entries keyed by resource providers mapped to permission map entries. 
     * @throws ValidationException if any permission in <code>runTimePermissionCollection</code> is not defined in this Thing Template or its implemented Shapes.
     */
	public void validateRunTimePermissionsForThingTemplate(RunTimePermissionCollection runTimePermissionCollection) throws ValidationException {
	    ArgumentValidator.validateNotNull(runTimePermissionCollection, "runTimePermissionCollection cannot be null");
	    ThingShapeDefinition instanceMetadata;
	    // Any failure to build the instance metadata is rethrown as a ValidationException that
	    // keeps only the message.
	    try {
	        instanceMetadata = getInstanceMetadata();
        } catch (Exception ex) {
            throw new ValidationException(ex.getMessage());
        }
	    // ValidationException is thrown from inside a forEach lambda here, so it must be
	    // unchecked. The first invalid permission stops the iteration, and any remaining entries
	    // are not checked.
	    runTimePermissionCollection.getResourcePermissionCollection().entrySet()
        .forEach(resourceEntry -> 
            resourceEntry.getValue().getPermissions().entrySet()
            .forEach(permissionEntry -> {
                // Permission entries with an empty list grant nothing and are not validated.
                if (permissionEntry.getValue().size() > 0){
                    try {
                        ThingShape.validateInstanceRunTimePermission(permissionEntry.getKey(), resourceEntry.getKey(), instanceMetadata);
                    }catch (Exception validationException) {
                        throw new ValidationException(validationException.getMessage());
                    }
                }
            })
        );
    }
}
