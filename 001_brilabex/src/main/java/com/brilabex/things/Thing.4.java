package com.brilabex.things;
import com.brilabex.common.util.StreamUtil;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.thingtree.ThingTreeFunction;
import com.brilabex.entities.thingtree.ThingTreeStreamBuilder;
import com.brilabex.handlers.IServiceHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.subsystems.eventprocessing.IEventProcessor;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.slf4j.Logger;

/**
* Implements the BrilaBex Thing entity.
* <P>
* This is an Implementation Class.
*/
@SuppressWarnings("serial")
@BrilabexPropertyDefinitions(properties = {

    @BrilabexPropertyDefinition(name = "name", description = "Thing name", baseType = "STRING", category = "Metadata", isLocalOnly = true,
                                 aspects = {
                                             "isPersistent:false",
                                             "isReadOnly:true",
                                             "isBuiltIn:true"
                                  }),
    @BrilabexPropertyDefinition(name = "description", description = "Thing description", baseType = "STRING", category = "Metadata", isLocalOnly = true,
                                 aspects = {
                                             "isPersistent:false",
                                             "isReadOnly:true",
                                             "isBuiltIn:true"
                                  }),
    @BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template", baseType = "THINGTEMPLATENAME", category = "Metadata", isLocalOnly = true,
                                 aspects = {
                                             "isPersistent:false",
                                             "isReadOnly:true",
                                             "isBuiltIn:true"
                                  }),
    @BrilabexPropertyDefinition(name = "tags", description = "Thing Tags", baseType = "TAGS", category = "Metadata", isLocalOnly = true,
                                 aspects = {
                                             "isPersistent:false",
                                             "isReadOnly:true",
                                             "tagType:ModelTags",
                                             "isBuiltIn:true"
                                  })
})
@BrilabexEventDefinitions(events = {
    @BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape = "DataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "HistoricalDataLogged", description = "Historical Data Logged event", dataShape = "HistoricalDataLoggedEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape = "AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape = "ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent = false, isLocalOnly = true, aspects = { "auditCategoryKey:audit.AuditCategory.Lifecycle" }),
    @BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = true, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyAlert", description = "Alert event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyAlertReset", description = "Alert reset event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyAlertAck", description = "Alert acknowledge event for any property", dataShape = "AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnyAnomalyMonitorStatus", description = "Anomaly Monitor Status event for any property", dataShape= "AnyAnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = false, isLocalOnly = true),
    @BrilabexEventDefinition(name = "AnomalyMonitorStatus", description = "Anomaly Monitor Status", dataShape= "AnomalyMonitorStatusEvent", category = "Data", isInvocable = false, isPropertyEvent = true, isLocalOnly = true)
})
@BrilabexHandlerDefinitions(handlers = {
    @BrilabexHandlerDefinition(name = "Script", description = "Script handler", isUserDefinable = true, className = "com.brilabex.dsl.DSLServiceHandler"),
    @BrilabexHandlerDefinition(name = "Reflection", description = "Reflection handler", isUserDefinable = false, className = "com.brilabex.handlers.ReflectionServiceHandler"),
    @BrilabexHandlerDefinition(name = "Extension", description = "Extension handler", isUserDefinable = false, className = "com.brilabex.handlers.ExtensionServiceHandler"),
    @BrilabexHandlerDefinition(name = "Workflow", description = "Workflow handler", isUserDefinable = true, className = "com.brilabex.handlers.WorkflowServiceHandler")
})

@BrilabexServiceMappings(mappings = {
    @BrilabexServiceMapping(name = "PropertyHistory", description = "Mapped services for property history", listService = "QueryPropertyHistory")
})

@BrilabexExtensionApiClass(since = { 6, 6 }, canExtendOrImplement = true)
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider,
		IServiceMetadataProvider, IShapeProvider, IAlertProvider, IEventProcessor, IHierarchicalEntity {

    public static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);
    // Each function maps a thing, template, shape or package to its definitions keyed by name. The
    // same function drives both single-name lookups and full collections.
    private static ThingTreeFunction<PropertyDefinitionCollection> propertyDefinitionFunction;
    private static ThingTreeFunction<ServiceDefinitionCollection> serviceDefinitionFunction;
    private static ThingTreeFunction<EventDefinitionCollection> eventDefinitionFunction;
    private static ThingTreeFunction<ServiceMappingCollection> serviceMappingFunction;
	
    // Builds a fresh merged shape from the instance shape, each implemented shape's effective
    // shape, and the template's extended shape. Each putAll overwrites same-named keys, so after
    // the three blocks the template's entries beat the shapes', and the shapes' beat the
    // instance's. Overridable service implementations are then re-layered in the opposite order.
    public ThingShapeImplementation getExtendedShape() {
    	ThingShapeImplementation metadata = new ThingShapeImplementation();
    	
    	metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(getInstanceShape().getServiceDefinitions());
        metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
        metadata.getServiceImplementations().putAll(getInstanceShape().getServiceImplementations());
        metadata.getServiceMappings().putAll(getInstanceShape().getServiceMappings());
        metadata.getSubscriptions().putAll(getInstanceShape().getSubscriptions());
    	for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
            metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions());
            metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getServiceDefinitions());
            metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions());
            metadata.getServiceImplementations().putAll(shape.getEffectiveShape().getServiceImplementations());
            metadata.getServiceMappings().putAll(shape.getEffectiveShape().getServiceMappings());
            metadata.getSubscriptions().putAll(shape.getEffectiveShape().getSubscriptions());
    	}
    	
    	// Requires a thing template; the result is dereferenced without a null check.
    	ThingShapeImplementation thingTemplateShape = this.getThingTemplate().getExtendedShape();
        metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(thingTemplateShape.getServiceDefinitions());
        metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());
        metadata.getServiceImplementations().putAll(thingTemplateShape.getServiceImplementations());
        metadata.getServiceMappings().putAll(thingTemplateShape.getServiceMappings());
        metadata.getSubscriptions().putAll(thingTemplateShape.getSubscriptions());
        
        // Enrichment runs after all layers are merged, so it sees every inherited entry. The
        // override pass runs after it and can still replace service implementations.
        this.enrichMetadata(metadata);
        
        this.handleInheritanceOfOverriddenServiceImplementations(metadata);

        return metadata;
    }

    // Re-applies service implementations from each layer, template first, then implemented shapes,
    // then the instance shape. Later puts overwrite earlier ones, so for an overridable service
    // the instance's own implementation wins, then the last shape iterated, then the template.
    private void handleInheritanceOfOverriddenServiceImplementations(ThingShapeImplementation fullShapeMetadata) {
      ThingTemplate parentThingTemplate = this.getThingTemplate();
      if (parentThingTemplate != null) {
        ThingShapeImplementation templateShape = parentThingTemplate.getExtendedShape();
        ServiceImplementationCollection svcImplCol = templateShape.getServiceImplementations();

        this.handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
      }
      for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
        ServiceImplementationCollection svcImplCol = shape.getEffectiveShape().getServiceImplementations();
        this.handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
      }
      ServiceImplementationCollection svcImplCol = getInstanceShape().getServiceImplementations();
      this.handleInheritanceOfOverriddenServiceImplementations(fullShapeMetadata, svcImplCol);
    }

    // Only keys whose definition in the merged shape allows override are copied. Keys with no
    // definition there are ignored, and a non-overridable service keeps whatever the earlier
    // putAll left.
    private void handleInheritanceOfOverriddenServiceImplementations(ThingShapeImplementation fullShapeMetadata, ServiceImplementationCollection svcImplCol) {
      Set<String> svcImplKeys = svcImplCol.keySet();
      for (String svcImplKey : svcImplKeys) {
        ServiceDefinition svcDef = fullShapeMetadata.getServiceDefinition(svcImplKey);
        if (svcDef != null && svcDef.isAllowOverride()) {
          ServiceImplementation svcImpl = svcImplCol.get(svcImplKey);
          fullShapeMetadata.getServiceImplementations().put(svcImplKey, svcImpl);
        }
      }
    }
    
    // Instance metadata and metadata are the same merged view for a thing.
    @Override
    public ThingShapeDefinition getInstanceMetadata() throws Exception {
    	return this.getMetadata();
    }

    // Same layering as the extended shape but limited to property, public service and event
    // definitions. The template's definitions overwrite same-named ones from the shapes and the
    // instance.
    @Override
    public ThingShapeDefinition getMetadata() throws Exception {
        ThingShapeDefinition metadata = new ThingShapeDefinition();
        metadata.getPropertyDefinitions().putAll(getInstanceShape().getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(getInstanceShape().getPublicServiceDefinitions());
        metadata.getEventDefinitions().putAll(getInstanceShape().getEventDefinitions());
        
        for(ThingShape shape : this.getImplementedThingShapeReferences().values()) {
            metadata.getPropertyDefinitions().putAll(shape.getEffectiveShape().getPropertyDefinitions());
            metadata.getServiceDefinitions().putAll(shape.getEffectiveShape().getPublicServiceDefinitions());
            metadata.getEventDefinitions().putAll(shape.getEffectiveShape().getEventDefinitions());
        }
        
        // Requires a thing template; it is dereferenced without a null check.
        ThingShapeDefinition thingTemplateShape = this.getThingTemplate().getInstanceMetadata();
        metadata.getPropertyDefinitions().putAll(thingTemplateShape.getPropertyDefinitions());
        metadata.getServiceDefinitions().putAll(thingTemplateShape.getPublicServiceDefinitions());
        metadata.getEventDefinitions().putAll(thingTemplateShape.getEventDefinitions());
        
        enrichMetadata(metadata);

        // Without the twx_realtime_data_sub license, the real-time aspect is removed after
        // enrichment, so enrichment cannot add it back.
        if(!LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
        	removeRealTimeAspect(metadata);
        }
        
        return metadata;
    }
    
    
	// Searches the whole thing tree, not just the instance shape; the hasLocal variants check only
	// the instance shape.
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasPropertyDefinition(String name) {
		return this.getInstancePropertyDefinition(name) != null;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasServiceDefinition(String name) {
		return this.getInstanceServiceDefinition(name) != null;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasEventDefinition(String name) {
		return this.getInstanceEventDefinition(name) != null;
	}
	
    // Looks only at definitions made on this thing's own instance shape.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasLocalPropertyDefinition(String name) {
    	return this.getInstanceShape().getPropertyDefinition(name) != null;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasLocalServiceDefinition(String name) {
    	return this.getInstanceShape().getServiceDefinition(name) != null;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasLocalEventDefinition(String name) {
    	return this.getInstanceShape().getEventDefinition(name) != null;
    }
    
	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public PropertyDefinition getEffectivePropertyDefinition(String name) {
		return this.getInstancePropertyDefinition(name);
	}
	
	// Lookup order is the thing's own map, then its template chain, then its implemented shapes.
	// The first non-null entry wins. If the thing's own map is null, the search stops and returns
	// null without consulting the template or shapes.
	private static final <A, B extends Map<String, A>> A findByName(Thing thing, ThingTreeFunction<B> func, String name) {
	  B thingsMap = func.applyThing(thing);
    if(thingsMap == null) {
      return null;
    }
	  A entity = thingsMap.get(name);
	  if (entity != null) {
      return entity;
   }
    
    // The template search checks the template's own map, its package, its implemented shapes, and
    // then recurses into the base template. The recursion ends when a template is null.
    entity = findByName(thing.getThingTemplate(), func, name);
    if (entity != null) {
        return entity;
    }
    
    for(ThingShape shape : thing.getImplementedThingShapeReferences().values()) {
      entity = findByName(shape, func, name);
      if(entity != null) {
        return entity;
      }
    }

    return null;
	}
	private static final <A, B extends Map<String, A>> A findByName(ThingTemplate template, ThingTreeFunction<B> func, String name) {
	  if (template == null) {
      return null;
   }
	  
	  B templatesMap = func.applyTemplate(template);
    if(templatesMap == null) {
      return null;
    }
		A entity = templatesMap.get(name);
    if (entity != null) {
        return entity;
    }
    // The package is checked before the template's implemented shapes, so a package entry hides a
    // shape entry of the same name.
    entity = findByName(template.getThingPackage(), func, name);
    if (entity != null) {
        return entity;
    }
    for (ThingShape shape : template.getImplementedThingShapeReferences().values()) {
        entity = findByName(shape, func, name);
        if (entity != null) {
            return entity;
        }
    }
    // Base templates are searched last, so a name defined on a derived template hides the same
    // name further up the chain.
    return findByName(template.getBaseThingTemplate(), func, name);
	}

	private static final <A, B extends Map<String, A>> A findByName(ThingShape shape, ThingTreeFunction<B> func, String name) {
		if (shape == null) {
		    return null;
		}
        B shapesMap = func.applyShape(shape);
		if (shapesMap == null) {
		    return null;
		}
        return shapesMap.get(name);
	}

	private static final <A, B extends Map<String, A>> A findByName(ThingPackage thingPackage, ThingTreeFunction<B> func, String name) {
        if (thingPackage == null){
            return null;
        }
        B thingPackagesMap = func.applyPackage(thingPackage);
        if (thingPackagesMap == null) {
            return null;
        }
        return thingPackagesMap.get(name);
	}

	// Any exception is logged and turned into null. Callers cannot tell a failed lookup from an
	// absent name.
	private <A, B extends Map<String, A>> A findByName(ThingTreeFunction<B> func, String name) {
		try {
		    return findByName(this, func, name);
		} catch (Exception e) {
		    _logger.error("error thrown trying to find thing by name", e);
		    return null;
		}
	}

	// Maps from the tree stream are reversed before merging, so the map that comes first in the
	// builder's stream is applied last. Its entries win on duplicate keys. Null maps are dropped,
	// and the combiner is only used if the stream runs in parallel.
	private <A, B extends Map<String, A> > B collect(ThingTreeFunction<B> func, Supplier<B> newB) {
        return StreamUtil.reverse(ThingTreeStreamBuilder.fromTransform(func, this)
            .filter(Objects::nonNull))
            .collect(
                newB,
                (map, bmap) -> map.putAll(bmap),
                (map, omap) -> map.putAll(omap)
             );
	}
	
	// Things and templates are read through their instance shape, packages through their thing
	// shape, and shapes go straight to f2.
	private static <A> ThingTreeFunction<A> standardHFBuilder(Function<ThingShapeInstance, A> f1, Function<ThingShape, A> f2) {
		return new ThingTreeFunction<>(
			t -> f1.apply(t.getInstanceShape()),
			tt -> f1.apply(tt.getInstanceShape()),
			f2,
			tp -> f1.apply(tp.getThingShape())
		);
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 9, 0 })
	public PropertyDefinition getInstancePropertyDefinitionIfVisible(String name) throws Exception {
		// The permission check runs before the lookup, so it applies even when no property of that
		// name exists.
		checkRunTimeAuthorization(PermissionTypes.PropertyRead, name, ThreadLocalContext.getSecurityContext(), true);
		return findByName(propertyDefinitionFunction, name);
	}
	
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public PropertyDefinition getInstancePropertyDefinition(String name) {
    	return findByName(propertyDefinitionFunction, name);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public PropertyDefinitionCollection getInstancePropertyDefinitions() {
    	return collect(propertyDefinitionFunction, () -> new PropertyDefinitionCollection());
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinition getInstanceServiceDefinition(String name) {
    	return findByName(serviceDefinitionFunction, name);
    }

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ServiceDefinition getEffectiveServiceDefinition(String serviceName) {
		return this.getInstanceServiceDefinition(serviceName);
	}

	// The service definition must be non-null. For an overridable service the handler is taken
	// from the instance shape, then the template, then the implemented shapes. The first non-null
	// wins, and null is returned if none has one.
	public IServiceHandler getInstanceServiceHandler(ServiceDefinition serviceDefinition) {
		if (serviceDefinition.isAllowOverride()) {
			IServiceHandler serviceHandler = getInstanceShape().getServiceHandler(serviceDefinition.getName());
			if (serviceHandler != null) {
				return serviceHandler;
			}
			
			serviceHandler = getThingTemplate().getEffectiveServiceHandler(serviceDefinition);
			if(serviceHandler != null) {
				return serviceHandler;
			}
			
			for(ThingShape thingShape : getImplementedThingShapeReferences().values()) {
				serviceHandler = thingShape.getServiceHandler(serviceDefinition);
				if(serviceHandler != null) {
					return serviceHandler;
				}
			}
			
			return null;
		}
		
		// For a non-overridable service the definition's source type decides where to look. A
		// Thing-sourced service uses only the instance shape and may return null with no fallback.
		// A ThingShape-sourced service tries each implemented shape and then falls through to the
		// template, as does any other source type.
		if(serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
			IServiceHandler serviceHandler = getInstanceShape().getServiceHandler(serviceDefinition.getName());
			return serviceHandler;
		} else if (serviceDefinition.getSourceType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
			for (ThingShape thingShape : getImplementedThingShapeReferences().values()) {
				IServiceHandler serviceHandler = thingShape.getServiceHandler(serviceDefinition);
				if(serviceHandler != null) {
					return serviceHandler;
				}
			}
		}
		
		// Requires a thing template; it is dereferenced without a null check.
		IServiceHandler serviceHandler = getThingTemplate().getEffectiveServiceHandler(serviceDefinition);
		return serviceHandler;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public EventDefinition getEffectiveEventDefinition(String name) {
		return this.getInstanceEventDefinition(name);
	}

	@Override
	public ServiceMapping getInstanceServiceMapping(String name) {
		return findByName(serviceMappingFunction, name);
	}
	
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EventDefinition getInstanceEventDefinition(String name) {
    	return findByName(eventDefinitionFunction, name);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinitionCollection getInstanceServiceDefinitions() {
    	return collect(serviceDefinitionFunction, ServiceDefinitionCollection::new);
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinitionCollection getInstancePublicServiceDefinitions() {
    	// All definitions from every level are flattened and private ones are filtered out before
    	// merging. A private definition therefore never hides a public one of the same name found
    	// elsewhere in the tree.
    	Stream<ServiceDefinition> publicServicesStream = ThingTreeStreamBuilder.fromTransform(serviceDefinitionFunction, this)
			.flatMap(x -> x.values().stream())
			.filter(x -> !x.isPrivate());
		
		// After the reversal, the definition earliest in the builder's stream is put last and
		// wins. Entries are keyed by the definition's own name, not the source map key.
		return StreamUtil.reverse(publicServicesStream)
			.collect(ServiceDefinitionCollection::new, (col, def) -> col.put(def.getName(), def), HashMap::putAll);
	}
    
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EventDefinitionCollection getInstanceEventDefinitions() {
    	return collect(eventDefinitionFunction, () -> new EventDefinitionCollection());
    }

    @Override
    public ServiceMappingCollection getInstanceServiceMappings() {
    	return collect(serviceMappingFunction, () -> new ServiceMappingCollection());
    }

}
