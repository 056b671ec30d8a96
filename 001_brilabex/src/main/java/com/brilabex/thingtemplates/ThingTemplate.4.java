package com.brilabex.thingtemplates;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingQueryUtilities;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.derivedproperties.DerivedPropertyRouter;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class ThingTemplate extends ServiceProviderEntity implements IRunTimeSecurable, IInstanceSecurable,
																	IImplementableEntity, IEventMetadataProvider, IServiceMetadataProvider,
                                                                    IShapeProvider, IAlertProvider, IHierarchicalEntity  {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingTemplate.class);

	@ModelProperty(key = "implementedShapes", dbtype = BaseTypes.STRING)
    private EntityReferenceCollection _implementedThingShapes;
		
	@ModelProperty(key = "thingShape", dbtype = BaseTypes.JSON)
    private ThingShapeInstance _instanceShape = new ThingShapeInstance();
	
    @BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(isLocalOnly=true, name="RemovePropertyDefinition", description="Remove a property definition", category="Metadata")
	public void RemovePropertyDefinition(@BrilabexServiceParameter(name="name", description="Property name", baseType="STRING") String name) throws Exception {
		// Null or empty names are rejected with a bad-request status. Names not defined locally
		// give not-found, so inherited properties cannot be removed here.
		if(StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("Must Specify A Property Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		if (!hasLocalPropertyDefinition(name)) {
            throw new InvalidRequestException("Property [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
		
		// Both cleanups run while the property is still defined locally; the local definition
		// itself is removed last.
		ShapeHelper.removeOverriddenRemotePropertyBindingsFromDependentShapeProviders(this, name);
		DerivedPropertyRouter.removeInheritedDerivedProperty(name, ThingTemplateUtilities.getAllImplementingThings(this));

        // The matching derived definitions are collected into a list first, because each recursive
        // removal below changes the same property map this stream reads.
        List<PropertyDefinition> derivedPropertyDefinitions = getInstanceShape().getPropertyDefinitions().values().stream()
                .filter(propertyDefinition -> DerivedPropertyRouter.hasDerivedPropertyAspects(propertyDefinition.getAspects())
                        && name.equals(DerivedPropertyRouter.findSourceProperty(propertyDefinition)))
                .collect(Collectors.toList());

        // Each derived property goes through this same service, so a property derived from a
        // derived property is removed as well, with its own binding and inherited-property
        // cleanup.
        for (PropertyDefinition derivedPropertyDefinition : derivedPropertyDefinitions) {
            RemovePropertyDefinition(derivedPropertyDefinition.getName());
        }

		ShapeHelper.RemovePropertyDefinition(this, name);
	}
	
	
	@BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(isLocalOnly=true, name="RemoveServiceDefinition", description="Remove a service definition", category="Metadata")
	public void RemoveServiceDefinition(@BrilabexServiceParameter(name="name", description="Service name", baseType="STRING") String name) throws Exception {
		// Delegates directly; unlike property removal, no name checks happen in this method.
		ShapeHelper.RemoveServiceDefinition(this, name);
	}
	
	
	@BrilabexExtensionApiMethod(since={6,6})
    @BrilabexServiceDefinition(isLocalOnly=true, name="RemoveEventDefinition", description="Remove a event definition", category="Metadata")
	public void RemoveEventDefinition(@BrilabexServiceParameter(name="name", description="Event name", baseType="STRING") String name) throws Exception {
		ShapeHelper.RemoveEventDefinition(this, name);
	}
	
	@Override
	public boolean hasPropertyDefinition(String name) {
		return (getEffectivePropertyDefinition(name) != null);
	}
	@Override
	public boolean hasServiceDefinition(String name) {
		return (getEffectiveServiceDefinition(name) != null);
	}

	@Override
	public boolean hasEventDefinition(String name) {
		return (getEffectiveEventDefinition(name) != null);
	}

	@Override
	public boolean hasLocalPropertyDefinition(String name){
		return getInstanceShape().getPropertyDefinition(name) != null;
	}

	@Override
	public boolean hasLocalServiceDefinition(String name){
		return getInstanceShape().getServiceDefinition(name) != null;
	}

	@Override
	public boolean hasLocalEventDefinition(String name){
		return getInstanceShape().getEventDefinition(name) != null;
	}

	// Shapes the shape manager cannot find are logged and left out, so the map may hold fewer
	// entries than there are references. Entries are keyed by shape name, so a shape referenced
	// twice appears once.
	public HashMap<String, ThingShape> getImplementedThingShapeReferences() {
		HashMap<String, ThingShape> thingShapes = new HashMap<>();
		for (EntityReference shape : getAllImplementedThingShapes()) {
			ThingShape thingShape = (ThingShape) ThingShapeManager.getInstance().getEntityDirect(shape.getName());
			if(thingShape != null){
				thingShapes.put(thingShape.getName(), thingShape);
			} else {
				_logger.warn("Invalid Implemented ThingShape {} for ThingTemplate {}", shape.getName(), getName());				
			}
		}
		return thingShapes;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public ThingTemplate getDerivedBaseThingTemplate() {
		ThingTemplate thingTemplate = null;

		try {
			String baseThingTemplate = getAnnotatedBaseThingTemplate();
			if (baseThingTemplate != null) {
				thingTemplate = (ThingTemplate) ThingTemplateManager.getInstance().getEntityDirect(baseThingTemplate);
			}
		} catch(Exception e) {

		}

		return thingTemplate;
	}

	// Returns a name only when the package names a base template and that template exists in the
	// template manager; otherwise null.
	public String getAnnotatedBaseThingTemplate() {
		ThingPackage thingPackage = this.getThingPackage();
		String baseThingTemplate = (thingPackage == null) ? null : thingPackage.getBaseThingTemplateName();
		if (thingPackage != null && StringUtilities.isNonEmpty(baseThingTemplate)) {
			ThingTemplate thingTemplate = (ThingTemplate) ThingTemplateManager.getInstance().getEntityDirect(baseThingTemplate);
			if (thingTemplate != null) {
				return thingTemplate.getName();
			}
		}
		return null;
	}

	// Collects this template and its base-template chain, then the chain of package-named base
	// templates; the set drops names that occur in both chains.
	public HashSet<String> getImplementedThingTemplates() {
		ThingTemplate template;
		HashSet<String> templates = new HashSet<>();

		for(template = this; template != null; template = template.getBaseThingTemplate()){
			templates.add(template.getName());
		}

		for(template = this.getDerivedBaseThingTemplate(); template != null; template = template.getDerivedBaseThingTemplate()){
			templates.add(template.getName());
		}
		return templates;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceCollection getAllImplementedThingTemplates() {
		ThingTemplate template;
		EntityReferenceCollection templates = new EntityReferenceCollection();

		for(template = this; template != null; template = template.getBaseThingTemplate()){
			templates.addMember(template);
		}

		for(template = this.getDerivedBaseThingTemplate(); template != null; template = template.getDerivedBaseThingTemplate()){
			templates.addMember(template);
		}
		return templates;
	}

	// This template's own shapes go in first; a shape with the same name found on a base template
	// replaces that entry.
	public HashMap<String, ThingShape> getEffectiveImplementedShapeReferences() {
		HashMap<String, ThingShape> shapes = new HashMap<String, ThingShape>();
		shapes.putAll(getImplementedThingShapeReferences());
		addInheritedImplementedShapeReferences(shapes);
		return shapes;
	}

	// Adds the implemented shapes of every base template up the chain, nearest first, into the
	// caller's map.
	public void addInheritedImplementedShapeReferences(HashMap<String, ThingShape> shapes) {
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if(parentThingTemplate != null) {
			shapes.putAll(parentThingTemplate.getImplementedThingShapeReferences());
			parentThingTemplate.addInheritedImplementedShapeReferences(shapes);
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceCollection getImplementedThingShapes() {
		// Created on first access under a lock on this template, so callers get an empty
		// collection rather than null. A null passed to the setter is replaced the same way on the
		// next read.
		if(_implementedThingShapes == null) {
			synchronized(this) {
				if(_implementedThingShapes == null) {
					_implementedThingShapes = new EntityReferenceCollection();
				}
			}
		}
		return _implementedThingShapes;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void setImplementedThingShapes(EntityReferenceCollection value) {
		_implementedThingShapes = value;
	}
	
	
	@Override
	public void setInstanceShape(ThingShapeInstance value) {
		_instanceShape = value;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public ThingShapeInstance getInstanceShape() {
		return _instanceShape;
	}
	
	
	@Override
    public InfoTable toInfoTable() {
		try {
	    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
	    	it.addRow(toValueCollection());    	
	    	return it;
	    }
	    catch(Exception ex) {
	    	return null;
	    }
    }
	
	@Override
	@BrilabexExtensionApiMethod(since={9,1})
	@BrilabexServiceDefinition(
			name="QueryImplementingThingsOptimized", 
			description="Return a list of all the things that implement this shape", 
			category="Queries"
	)
	@BrilabexServiceResult(
			name="result", 
            description="Implementing Things", 
            baseType="INFOTABLE", 
            aspects={"dataShape:RootEntityList"}
	)
    public InfoTable QueryImplementingThingsOptimized(
    		@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name="tags", description="Tags to search on", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="nameMask", description="Name pattern", baseType="STRING") String nameMask,
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="withPermissions", description="whether or not to include read / update / delete permission information in the result", aspects={"defaultValue:false"}, baseType="BOOLEAN") Boolean withPermissions,
            @BrilabexServiceParameter(name="basicPropertyNames", description="Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name="propertyNames", description="Include propertyNames", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames,
            @BrilabexServiceParameter(name="networkName", description="Name of network", baseType="STRING") String networkName,
            @BrilabexServiceParameter(name="networkParentNode", description="Name of the top network node", baseType="STRING") String networkParentNode,
            @BrilabexServiceParameter(name="networkMaxDepth", description="Max depth to search in the network", baseType="INTEGER", aspects={"defaultValue:0"}) Integer networkMaxDepth,
            @BrilabexServiceParameter(name="offset", description="the number of rows to skip before starting to return rows from the query", baseType="NUMBER", aspects={"defaultValue:0"}) Double offset)
            throws Exception {
        // Only the "data" entry of the query result is returned; any count in the result is
        // dropped.
        Map<String, Object> result = ThingQueryUtilities.executeQueryImplementedThingsOptimized(new EntityReference(this), maxItems, tags, nameMask, query, withPermissions, basicPropertyNames, propertyNames, networkName, networkParentNode, networkMaxDepth, offset);

        InfoTable implementedThings = (InfoTable) result.get("data");

        return implementedThings;
    }

	@Override
    @BrilabexExtensionApiMethod(since={9,1})
    @BrilabexServiceDefinition(
            name="QueryImplementingThingsOptimizedWithTotalCount",
            description="Return a list of all the things that implement this shape",
            category="Queries"
    )
    @BrilabexServiceResult(
            name="result",
            description="Implementing Things",
            baseType="INFOTABLE",
            aspects={"dataShape:ImplementedThingsWithTotalCount"}
    )
    public InfoTable QueryImplementingThingsOptimizedWithTotalCount(
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name="tags", description="Tags to search on", baseType="TAGS", aspects={"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name="nameMask", description="Name pattern", baseType="STRING") String nameMask,
            @BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
            @BrilabexServiceParameter(name="withPermissions", description="whether or not to include read / update / delete permission information in the result", aspects={"defaultValue:false"}, baseType="BOOLEAN") Boolean withPermissions,
            @BrilabexServiceParameter(name="basicPropertyNames", description="Include Basic Properties such as {isSystemObject, name, description, homeMashup, avatar, tags, projectName}", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable basicPropertyNames,
            @BrilabexServiceParameter(name="propertyNames", description="Include propertyNames", baseType="INFOTABLE", aspects={"dataShape:EntityList"}) InfoTable propertyNames,
            @BrilabexServiceParameter(name="networkName", description="Name of network", baseType="STRING") String networkName,
            @BrilabexServiceParameter(name="networkParentNode", description="Name of the top network node", baseType="STRING") String networkParentNode,
            @BrilabexServiceParameter(name="networkMaxDepth", description="Max depth to search in the network", baseType="INTEGER", aspects={"defaultValue:0"}) Integer networkMaxDepth,
            @BrilabexServiceParameter(name="offset", description="the number of rows to skip before starting to return rows from the query", baseType="NUMBER", aspects={"defaultValue:0"}) Double offset)
            throws Exception {

        // Same query as QueryImplementingThingsOptimized; the rows and the "count" entry are
        // wrapped into a single row of ImplementedThingsWithTotalCount.
        Map<String, Object> result = ThingQueryUtilities.executeQueryImplementedThingsOptimized(new EntityReference(this), maxItems, tags, nameMask, query, withPermissions, basicPropertyNames, propertyNames, networkName, networkParentNode, networkMaxDepth, offset);

        InfoTable implementedThings = InfoTableInstanceFactory.createInfoTableFromDataShape("ImplementedThingsWithTotalCount");
        ValueCollection vc = new ValueCollection();

        vc.SetInfoTableValue("rootEntityList", result.get("data"));
        vc.SetIntegerValue("totalCount", result.get("count"));
        implementedThings.addRow(vc);

        return implementedThings;
    }

	public ThingShapeImplementation getExtendedShape() {
		
		// Sources are merged in a fixed order with putAll, so a later source replaces same-named
		// members of an earlier one: instance shape, then implemented shapes, then the package
		// shape, then base templates.
		ThingShapeImplementation metadata = new ThingShapeImplementation();
		
		//These are the shape of the things
		metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions());
		metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
		metadata.getServiceImplementations().putAll(getInstanceShape().getServiceImplementations());
		metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings());
		metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions());
		
		//Add the ThingShape Entities
		for(ThingShape shape : getImplementedThingShapeReferences().values()) {
			metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions());
			metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions());
			metadata.getServiceImplementations().putAll(shape.getEffectiveShape().getServiceImplementations());
			metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings());
			metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions());
		}
		
		//These shapes come from the ThingPackage
    	ThingPackage thingPackage = this.getThingPackage();
    	// The package and its shape are required here; a template without either fails with a
    	// NullPointerException that names the template.
    	if (null == thingPackage) {
    		throw new NullPointerException("Attempt made to access the ThingPackage of ThingTemplate named [" + this.getName() + "], but its ThingPackage is null.");
    	}
    	ThingShapeInstance thingPackageShape = thingPackage.getThingShape();
    	if (null == thingPackageShape) {
    		throw new NullPointerException("Attempt made to access the ThingShapeInstance of ThingTemplate named [" + this.getName() + "], but its ThingShapeInstance is null.");
    	}
		metadata.getPropertyDefinitions().putAll(thingPackageShape.getPropertyDefinitions());
		metadata.getServiceDefinitions().putAll(thingPackageShape.getServiceDefinitions());
		metadata.getEventDefinitions().putAll(thingPackageShape.getEventDefinitions());
		metadata.getServiceImplementations().putAll(thingPackageShape.getServiceImplementations());
		metadata.getServiceMappings().putAll(thingPackageShape.getServiceMappings());
		metadata.getSubscriptions().putAll(thingPackageShape.getSubscriptions());
		
		//If we have a GetPropertyValues, then it's dataShape is dependent on all the properties so we have to add it's last
		if(metadata.hasServiceDefinition("GetPropertyValues")) {
			// The output data shape is built from the properties merged so far, which at this
			// point does not include members added later from base templates.
			DataShapeDefinition propertyDataShape = metadata.getPropertyDefinitions().toDataShape();
	    	// The definition is cloned so that replacing its output data shape leaves the
	    	// definition held by its source shape or package unchanged.
	    	ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValues").clone();	    	
	    	effectiveServiceDefinition.setOutputDataShape(propertyDataShape);
	    	metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		}
		
		//If we have a GetPropertyValuesVTQ, then it's dataShape is dependent on all the properties so we have to add it's last
		if(metadata.hasServiceDefinition("GetPropertyValuesVTQ")) {
			// Same handling as GetPropertyValues, using the VTQ form of the property data shape.
			DataShapeDefinition propertyVTQDataShape = metadata.getPropertyDefinitions().toVTQDataShape();
	    	ServiceDefinition effectiveServiceDefinition = metadata.getServiceDefinition("GetPropertyValuesVTQ").clone();	    	
	    	effectiveServiceDefinition.setOutputDataShape(propertyVTQDataShape);
	    	metadata.getServiceDefinitions().put(effectiveServiceDefinition.getName(), effectiveServiceDefinition);
		}
		
		//Any parent template members
		addInheritedExtendedShape(metadata);
		
		//Any inherited service implementations
		handleInheritanceOfOverriddenServiceImplementations(metadata);
		
		return metadata;
	}

	// Base-template members are merged with putAll, so for any name present at both levels the
	// base template's definition, implementation, mapping or subscription replaces the one
	// collected from this template. The parent's extended shape already includes its own
	// ancestors, and the recursive call below walks those ancestors a second time.
	private void addInheritedExtendedShape(ThingShapeImplementation metadata) {
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if(parentThingTemplate != null) {
			ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();
			
			metadata.getPropertyDefinitions().putAll(templateShape.getPropertyDefinitions());
			metadata.getServiceDefinitions().putAll(templateShape.getServiceDefinitions());
			metadata.getEventDefinitions().putAll(templateShape.getEventDefinitions());
			metadata.getServiceImplementations().putAll(templateShape.getServiceImplementations());
			metadata.getServiceMappings().putAll(templateShape.getServiceMappings());
			metadata.getSubscriptions().putAll(templateShape.getSubscriptions());
			
			parentThingTemplate.addInheritedExtendedShape(metadata);
		}
	}

	// Runs after the base-template merge and re-applies service implementations in this order:
	// base template, implemented shapes, instance shape, package shape. A later source replaces an
	// earlier one, so the package shape's implementation wins when several sources define the same
	// service.
	private void handleInheritanceOfOverriddenServiceImplementations(ThingShapeImplementation fullShapeMetadata) 
	{
		// check parent thing template service implementations
		ThingTemplate parentThingTemplate = getBaseThingTemplate();
		if (parentThingTemplate != null) 
		{
			ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();		
			ServiceImplementationCollection svcImplCol = templateShape.getServiceImplementations();
			handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
		}

		// check imported thing shapes service implementations
		for(ThingShape shape : getImplementedThingShapeReferences().values()) 
		{
			ServiceImplementationCollection svcImplCol = shape.getEffectiveShape().getServiceImplementations();
			handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
		}

		// check thing instance shape service implementations
		ServiceImplementationCollection svcImplCol = getInstanceShape().getServiceImplementations();
		handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);

		// check thing package service implementations
    	ThingPackage thingPackage = this.getThingPackage();
    	// Same requirement as in getExtendedShape: a missing package or package shape ends the
    	// merge with a NullPointerException.
    	if (null == thingPackage) {
    		throw new NullPointerException("Attempt made to access the ThingPackage of ThingTemplate named [" + this.getName() + "], but its ThingPackage is null.");
    	}
    	ThingShapeInstance thingPackageShape = thingPackage.getThingShape();
    	if (null == thingPackageShape) {
    		throw new NullPointerException("Attempt made to access the ThingShapeInstance of ThingTemplate named [" + this.getName() + "], but its ThingShapeInstance is null.");
    	}
		ServiceImplementationCollection svcImplCol1 = thingPackageShape.getServiceImplementations();
		handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol1);
	}
	
	// An implementation is copied only when the merged metadata holds a definition with that
	// service name and that definition allows override. Implementations for unknown or
	// non-overridable services keep whatever the earlier merge left, and an empty collection
	// changes nothing.
	private void handleInheritanceOfOverriddenServiceImplementations (
			ThingShapeImplementation fullShapeMetadata, 
			ServiceImplementationCollection svcImplCol)
	{
		Set<String> svcImplKeys = svcImplCol.keySet(); // key is ServiceName
		for (String svcImplKey: svcImplKeys)
		{
			ServiceDefinition svcDef = fullShapeMetadata.getServiceDefinition(svcImplKey);
			if (svcDef != null && svcDef.isAllowOverride())
			{
				ServiceImplementation svcImpl = (ServiceImplementation) svcImplCol.get(svcImplKey);
				fullShapeMetadata.getServiceImplementations().put(svcImplKey, svcImpl);
			}
		}
	}
	
}
