/*
 * Builds platform metadata objects by reading annotations from a Java class and the classes above
 * it. createInternalShape walks from the given class up through its superclasses and gathers
 * events, subscriptions, properties, services with their parameters and results, and service
 * mappings into one ThingShapeImplementation. The one-argument form caches that result per class
 * name in a static map that all threads share. The other static methods walk the same chain for
 * data shapes, implemented shapes, handlers and events, and one reads a base template name. The
 * walk starts at the subclass, so for events, properties, services and data shapes the subclass
 * entry wins when names collide.
 */
package com.brilabex.entities.annotations;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.handlers.collections.HandlerDefinitionCollection;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.metadata.annotations.BrilabexBaseTemplateDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.annotations.BrilabexSubscription;
import com.brilabex.metadata.annotations.BrilabexSubscriptions;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AnnotationParser is used to parse class definitions to look
 * for annotation implementations.
 *  
 */
public class AnnotationParser {

	/**
	 * Every member is static, so the private constructor only blocks instantiation.
	 */
	private AnnotationParser() {
	}
	
	/**
	 * Keyed by Class.getName() rather than by the Class object. It holds only shapes built with
	 * superclasses included, and the shown code never removes entries.
	 */
	private static Map<String, ThingShapeImplementation> _thingShapeCache = new ConcurrentHashMap<String, ThingShapeImplementation>(); 
	
	/**
	 * Uses double-checked locking on the cache map itself. The unlocked get serves the common hit.
	 * On a miss, the shape is built inside the lock, so two threads that miss together build it
	 * only once.
	 */
	public static ThingShapeImplementation createInternalShape(Class entityClass) throws Exception {

		String entityClassName = entityClass.getName();
		ThingShapeImplementation thingShape = _thingShapeCache.get(entityClassName);
		
		if(thingShape == null) {
			synchronized(_thingShapeCache) {
				// Re-read under the lock because another thread may have stored the shape while
				// this one waited.
				thingShape = _thingShapeCache.get(entityClassName);
				if(thingShape == null) {
					// The cached form always includes superclasses.
					thingShape = createInternalShape(entityClass, true);
					_thingShapeCache.put(entityClassName, thingShape);
				}
			}
		} 
		
		return thingShape;
		
	}
	
	/**
	 * Returns a fresh, uncached shape on every call. With includeSuperClasses false, only
	 * entityClass itself is read.
	 */
	public static ThingShapeImplementation createInternalShape(Class entityClass, boolean includeSuperClasses) throws Exception {
		
		ThingShapeImplementation thingShape = new ThingShapeImplementation();

		Class clazz = entityClass;
		// getSuperclass returns null above Object, which ends the walk.
		while(clazz != null) {
			
			/* Events Annotations */
			BrilabexEventDefinitions eventDefinitions = (BrilabexEventDefinitions)clazz.getAnnotation(BrilabexEventDefinitions.class);
			if(eventDefinitions != null) {
				for(BrilabexEventDefinition internalEventDefinition : eventDefinitions.events()) {
					EventDefinition eventDefinition = getEventDefinitionFromAnnotation(internalEventDefinition);
					// The audit token is generated with the class that carries the annotation,
					// which may be a superclass of entityClass.
					if( eventDefinition.isAuditable()){
						eventDefinition.generateAuditMessageLocalizationToken( clazz );
					}
					// putIfAbsent keeps the definition from the class nearest entityClass, because
					// that class is visited first.
					thingShape.getEventDefinitions().putIfAbsent(eventDefinition.getName(), eventDefinition);
				}
			}
		
			/* Subscription Annotations */
			BrilabexSubscriptions subscriptions = (BrilabexSubscriptions)clazz.getAnnotation(BrilabexSubscriptions.class);
			if(subscriptions != null) {
				for(BrilabexSubscription internalSubscription : subscriptions.subscriptions()) {
					Subscription subscription = new Subscription();
					subscription.setName(internalSubscription.name());
					subscription.setDescription(internalSubscription.description());
					subscription.setSource(internalSubscription.source());
					subscription.setSourceProperty(internalSubscription.sourceProperty());
					subscription.setEventName(internalSubscription.eventName());
					subscription.setEnabled(internalSubscription.enabled());
					String handler = internalSubscription.handler();
					// The handler string serves as both the implementation's name and its
					// description.
					ServiceImplementation serviceImplementation = new ServiceImplementation(handler, handler);
					serviceImplementation.setHandlerName("Reflection");
					subscription.setServiceImplementation(serviceImplementation);
					// Subscriptions are stored with put, not putIfAbsent, unlike events and
					// properties.
					thingShape.getSubscriptions().put(subscription.getName(), subscription);
				}
			}		
		
			/* Property Annotations */
			BrilabexPropertyDefinitions propertyDefinitions = (BrilabexPropertyDefinitions)clazz.getAnnotation(BrilabexPropertyDefinitions.class);
			if(propertyDefinitions != null) {
				for(BrilabexPropertyDefinition internalPropertyDefinition : propertyDefinitions.properties()) {
					// The baseType string goes through BaseTypes.valueOf. Anything it throws is
					// not caught here and leaves the method through its throws clause.
					PropertyDefinition propertyDefinition = new PropertyDefinition(internalPropertyDefinition.name(), internalPropertyDefinition.description(), BaseTypes.valueOf(internalPropertyDefinition.baseType()));
					// Aspects are parsed against the property's own base type.
					propertyDefinition.setAspects(AspectCollection.fromArray(internalPropertyDefinition.aspects(), propertyDefinition.getBaseType()));
					propertyDefinition.setCategory(internalPropertyDefinition.category());
					propertyDefinition.setLocalOnly(internalPropertyDefinition.isLocalOnly());
					thingShape.getPropertyDefinitions().putIfAbsent(propertyDefinition.getName(), propertyDefinition);
				}
			}
			
			/* Service and ServiceImplementations Annotations */
			for(Method m : clazz.getMethods()) {
				
				// Keeps only methods declared by the class at this level. An inherited public
				// method is then handled once, when the walk reaches its declaring class, instead
				// of at every level below it. The classes are compared by name.
				if(m.getDeclaringClass().getName().equals(clazz.getName())) {
					BrilabexServiceDefinition internalServiceDefinition = m.getAnnotation(BrilabexServiceDefinition.class);
					/* Methods without a service definition annotation, or whose service a subclass already defined, are skipped */
					if (internalServiceDefinition != null && !thingShape.getServiceDefinitions().containsKey(internalServiceDefinition.name())){
						ServiceDefinition serviceDefinition = new ServiceDefinition(internalServiceDefinition.name(), internalServiceDefinition.description());
						serviceDefinition.setCategory(internalServiceDefinition.category());
						serviceDefinition.setOpen(internalServiceDefinition.isOpen());
						serviceDefinition.setPrivate(internalServiceDefinition.isPrivate());
						serviceDefinition.setLocalOnly(internalServiceDefinition.isLocalOnly());
						serviceDefinition.setAllowOverride(internalServiceDefinition.isAllowOverride());
						// A service has no value of its own, so its aspects are parsed against
						// NOTHING.
						serviceDefinition.setAspects(AspectCollection.fromArray(internalServiceDefinition.aspects(), BaseTypes.NOTHING));
						
						/* Service Parameters */
						Annotation[][] parameterAnnotations = m.getParameterAnnotations();
						// The ordinal counts only annotated parameters. For example, with (ctx,
						// @BrilabexServiceParameter a, @BrilabexServiceParameter b), a gets 0
						// and b gets 1, and ctx takes no slot.
						int ordinal = 0;
						// getParameterAnnotations returns one array per parameter, in declaration
						// order, so ordinals follow parameter order.
						for (Annotation[] annotations : parameterAnnotations) {
						    for (Annotation annotation : annotations) {
						        if(annotation instanceof BrilabexServiceParameter) {
						        	BrilabexServiceParameter paramAnnotation = (BrilabexServiceParameter)annotation;
									FieldDefinition field = new FieldDefinition(paramAnnotation.name(), paramAnnotation.description(), BaseTypes.valueOf(paramAnnotation.baseType()));
									field.setAspects(AspectCollection.fromArray(paramAnnotation.aspects(), field.getBaseType()));
									field.setOrdinal(ordinal);
									serviceDefinition.getParameters().addFieldDefinition(field);
									ordinal++;
						        }
						    }
						}
						
						/* Service Results */
						BrilabexServiceResult internalResultDefinition = m.getAnnotation(BrilabexServiceResult.class);
						// Without a BrilabexServiceResult annotation, no result type is set on the
						// definition.
						if(internalResultDefinition != null) {
							FieldDefinition result = new FieldDefinition(internalResultDefinition.name(), internalResultDefinition.description(), BaseTypes.valueOf(internalResultDefinition.baseType()));
							result.setAspects(AspectCollection.fromArray(internalResultDefinition.aspects(), result.getBaseType()));
							serviceDefinition.setResultType(result);
						}
						// The definition is stored before the definition-only check, so
						// definition-only services still appear among the service definitions.
						thingShape.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
						// Only services not marked definition-only get a Reflection
						// implementation, named after the service.
						if(!internalServiceDefinition.isDefinitionOnly()) {
							ServiceImplementation serviceImplementation = new ServiceImplementation(serviceDefinition.getName(), serviceDefinition.getDescription());
							serviceImplementation.setHandlerName("Reflection");            
							thingShape.getServiceImplementations().put(serviceImplementation.getName(), serviceImplementation);
						}
					} 
				}
				
			}
		
			/* ServiceMapping Annotations */
			BrilabexServiceMappings serviceMappings = (BrilabexServiceMappings)clazz.getAnnotation(BrilabexServiceMappings.class);
			if(serviceMappings != null) {
				for(BrilabexServiceMapping internalServiceMapping : serviceMappings.mappings()) {
					ServiceMapping serviceMapping = new ServiceMapping();
					serviceMapping.setName(internalServiceMapping.name());
					serviceMapping.setDescription(internalServiceMapping.description());
					serviceMapping.setListService(internalServiceMapping.listService());
					serviceMapping.setQueryService(internalServiceMapping.queryService());
					serviceMapping.setDeleteService(internalServiceMapping.deleteService());
					// Mappings are stored with put and no existing-key check.
					thingShape.getServiceMappings().put(serviceMapping.getName(), serviceMapping);
				}
			}
			
			// When includeSuperClasses is false, setting clazz to null ends the loop after the
			// first class.
			if(includeSuperClasses) {
				clazz = clazz.getSuperclass();
			} else {
				clazz = null;
			}
			
		}
		
		return thingShape;
		
	}
	
	/**
	 * Returns null when no class in the chain defines a data shape with this name. Exceptions
	 * raised while building are caught and not rethrown, so callers see no checked exception.
	 */
	public static DataShapeDefinition getInternalDataShape(Class entityClass, String name) {

		DataShapeDefinition dataShape = null;
		try {
			Class clazz = entityClass;
			while(clazz != null) {
				
				BrilabexDataShapeDefinitions dataShapeDefinitions = (BrilabexDataShapeDefinitions)clazz.getAnnotation(BrilabexDataShapeDefinitions.class);
				if(dataShapeDefinitions != null) {
					for(BrilabexDataShapeDefinition dataShapeDefinition : dataShapeDefinitions.dataShapes()) {
						// Only the first match is kept, so when a subclass and a superclass both
						// define the name, the subclass shape is returned.
						if(dataShape == null && dataShapeDefinition.name().equals(name)) {
							dataShape = new DataShapeDefinition();
							for(BrilabexFieldDefinition field : dataShapeDefinition.fields()) {
								FieldDefinition f = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
								// The ordinal comes from the annotation, unlike service
								// parameters, whose ordinals are counted.
								f.setOrdinal(field.ordinal());
								f.setAspects(AspectCollection.fromArray(field.aspects(), f.getBaseType()));
								dataShape.addFieldDefinition(f);
							}
						}
					}
				}
				
				// The walk continues to the top even after a match. The null check above makes
				// later matches no-ops.
				clazz = clazz.getSuperclass();
			}		
		}
		catch(Exception e){

		}
		return dataShape;
		
	}
	
	public static boolean implementsInterface(Class clazz, Class interfaceClass) {
		for(Class iClass : clazz.getInterfaces()) {
			if(iClass.getName().equals(interfaceClass.getName()))
				return true;
		}
		return false;
	}
	
	/**
	 * Collects references from every class in the chain, subclass first, with no duplicate check
	 * here.
	 */
	public static EntityReferenceCollection getImplementedShapes(Class entityClass) {
		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		Class clazz = entityClass;
		while(clazz != null) {
			
			BrilabexImplementedShapeDefinitions shapeDefinitions = (BrilabexImplementedShapeDefinitions)clazz.getAnnotation(BrilabexImplementedShapeDefinitions.class);
			if(shapeDefinitions != null) {
				for(BrilabexImplementedShapeDefinition shapeDefinition : shapeDefinitions.shapes()) {
					// Each name becomes a reference of the ThingShape relationship type.
					EntityReference implementedShape = new EntityReference(shapeDefinition.name(), RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
					implementedShapes.addMember(implementedShape);
				}
			}
			
			clazz = clazz.getSuperclass();
			
		}			
		return implementedShapes;
	}
	
	/**
	 * Walks the whole chain, subclass first, storing each handler under its name with put.
	 */
	public static HandlerDefinitionCollection getHandlerDefinitions(Class entityClass) throws Exception {
		
		HandlerDefinitionCollection handlers = new HandlerDefinitionCollection();
		
		Class clazz = entityClass;
		while(clazz != null) {
			
			BrilabexHandlerDefinitions handlerDefinitions = (BrilabexHandlerDefinitions)clazz.getAnnotation(BrilabexHandlerDefinitions.class);
			if(handlerDefinitions != null) {
				for(BrilabexHandlerDefinition handlerDefinition : handlerDefinitions.handlers()) {
					HandlerDefinition handler = new HandlerDefinition();
					handler.setName(handlerDefinition.name());
					handler.setDescription(handlerDefinition.description());
					handler.setUserDefinable(handlerDefinition.isUserDefinable());
					handler.setClassName(handlerDefinition.className());
					handlers.put(handler.getName(), handler);
				}
			}
			
			clazz = clazz.getSuperclass();
			
		}		
		return handlers;	
		
	}
	
	/* Get base thing template definition */
	public static String getBaseThingTemplate(Class entityClass) {
		// Reads entityClass directly with no explicit walk up the chain, and returns null when the
		// annotation is absent.
		BrilabexBaseTemplateDefinition baseTemplateDefinition = (BrilabexBaseTemplateDefinition)entityClass.getAnnotation(BrilabexBaseTemplateDefinition.class);
		return (baseTemplateDefinition != null ? baseTemplateDefinition.name() : null);
	}
	
	/**
	 * Collects events the same way as createInternalShape, including putIfAbsent so the subclass
	 * wins. It skips generating audit localization tokens.
	 */
	public static EventDefinitionCollection getEventDefinitions(Class entityClass) throws Exception {
		
		EventDefinitionCollection events = new EventDefinitionCollection();
		
		Class clazz = entityClass;
		while(clazz != null) {
			
			BrilabexEventDefinitions eventDefinitions = (BrilabexEventDefinitions)clazz.getAnnotation(BrilabexEventDefinitions.class);
			if(eventDefinitions != null) {
				for(BrilabexEventDefinition internalEventDefinition : eventDefinitions.events()) {
					EventDefinition eventDefinition = getEventDefinitionFromAnnotation(internalEventDefinition);
					events.putIfAbsent(eventDefinition.getName(), eventDefinition);
				}
			}
			
			clazz = clazz.getSuperclass();
			
		}		
		return events;	
		
	}
	
	/**
	 * Shared by both event collectors so that the two build identical definitions. Event aspects
	 * are parsed against the BOOLEAN base type.
	 */
	private static EventDefinition getEventDefinitionFromAnnotation(BrilabexEventDefinition annotation) throws Exception {

		EventDefinition eventDefinition = new EventDefinition();
		eventDefinition.setName(annotation.name());
		eventDefinition.setCategory(annotation.category());
		eventDefinition.setDescription(annotation.description());
		eventDefinition.setDataShapeName(annotation.dataShape());
		eventDefinition.setInvocable(annotation.isInvocable());
		eventDefinition.setPropertyEvent(annotation.isPropertyEvent());
		eventDefinition.setLocalOnly(annotation.isLocalOnly());
		eventDefinition.setAspects(AspectCollection.fromArray(annotation.aspects(), BaseTypes.BOOLEAN));
		
		return eventDefinition;
	}
	
	
	
}
