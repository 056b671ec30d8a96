package com.brilabex.metadata.annotations;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Builds BrilaBex metadata objects by reading the Brilabex* annotations of a class by
 * reflection. It holds only static helpers and cannot be instantiated.
 */
public final class MetadataAnnotationParser {

	private MetadataAnnotationParser() {
	}

	/**
	 * Returns the service names declared by methods of c itself. Duplicate names collapse into one
	 * entry. Any exception ends the scan and returns the names gathered so far, or an empty set if
	 * c is null.
	 */
	public static HashSet<String> getServiceNames(Class c) {
		HashSet<String> services = new HashSet<String>();

		try {
			// find all the services on the class
			Method[] methods = c.getMethods();
			// getMethods lists only public methods, including inherited ones, so services on
			// non-public methods are never found.
			for(Method m : methods) {
				// only pull out the annotations defined on this Class. This would take care of overridden methods usage and make sure the annotation is
				// there.
				if(m.getDeclaringClass().getName().equals(c.getName())) {
					// The declaring class is compared by name, not by identity, so two classes
					// with the same name from different class loaders count as equal.
					BrilabexServiceDefinition internalServiceDefinition = m.getAnnotation(BrilabexServiceDefinition.class);
					if(internalServiceDefinition != null) {
						services.add(internalServiceDefinition.name());
					}
				}
			}
		}
		catch(Exception e) {

		}

		return services;
	}

	/**
	 * Searches entityClass and then each superclass, up to Object, for a data shape with the given
	 * name. Returns null if none matches. Exceptions are swallowed.
	 */
	public static DataShapeDefinition getInternalDataShape(Class entityClass, String name) {
		DataShapeDefinition dataShape = null;

		try {
			Class<?> c = entityClass;
			// Class-level getAnnotation sees only annotations present on c, because these
			// annotation types are not marked inherited. The loop therefore has to visit every
			// superclass.
			while(c != null) {
				BrilabexDataShapeDefinitions dataShapeDefinitions = c.getAnnotation(BrilabexDataShapeDefinitions.class);
				if(dataShapeDefinitions != null) {
					for(BrilabexDataShapeDefinition dataShapeDefinition : dataShapeDefinitions.dataShapes()) {
						if(dataShape == null && dataShapeDefinition.name().equals(name)) {
							// Only the first match is kept, so when a subclass and a
							// superclass both define the name, the subclass shape is returned.
							dataShape = new DataShapeDefinition();
							for(BrilabexFieldDefinition field : dataShapeDefinition.fields()) {
								// If baseType names no BaseTypes constant, the exception is
								// swallowed and a partly filled shape is returned.
								FieldDefinition f = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
								f.setOrdinal(field.ordinal());
								f.setAspects(AspectCollection.fromArray(field.aspects(), f.getBaseType()));
								dataShape.addFieldDefinition(f);
							}
						}
					}
				}
				c = c.getSuperclass();
			}
		}
		catch(Exception e) {

		}

		return dataShape;
	}

	/**
	 * Unlike the other helpers, this one lets exceptions propagate, for example from
	 * BaseTypes.valueOf on an unknown baseType.
	 */
	public static ThingShapeDefinition createInternalShape(Class entityClass, boolean includeSuperClasses) throws Exception {
		ThingShapeDefinition thingShape = new ThingShapeDefinition();
		HashSet<String> eventNames = new HashSet<String>();
		HashSet<String> propertyNames = new HashSet<String>();
		HashSet<String> serviceNames = new HashSet<String>();

		Class<?> c = entityClass;
		while(c != null) {
			// Get all the event definitions
			BrilabexEventDefinitions eventDefinitions = c.getAnnotation(BrilabexEventDefinitions.class);
			if(eventDefinitions != null) {
				for(BrilabexEventDefinition internalEventDefinition : eventDefinitions.events()) {
					EventDefinition eventDefinition = new EventDefinition();
					eventDefinition.setName(internalEventDefinition.name());
					eventDefinition.setCategory(internalEventDefinition.category());
					eventDefinition.setDescription(internalEventDefinition.description());
					eventDefinition.setDataShapeName(internalEventDefinition.dataShape());
					eventDefinition.setInvocable(internalEventDefinition.isInvocable());
					eventDefinition.setPropertyEvent(internalEventDefinition.isPropertyEvent());
					eventDefinition.setLocalOnly(internalEventDefinition.isLocalOnly());
					// Events, properties and services are put by name, and superclasses are
					// visited after the subclass. A parent entry with the same name is therefore
					// skipped, keeping the subclass definition.
					if(eventNames.add(eventDefinition.getName())) {
						thingShape.getEventDefinitions().put(eventDefinition.getName(), eventDefinition);
					}
				}
			}

			// Get all the property definitions
			BrilabexPropertyDefinitions propertyDefinitions = c.getAnnotation(BrilabexPropertyDefinitions.class);
			if(propertyDefinitions != null) {
				for(BrilabexPropertyDefinition internalPropertyDefinition : propertyDefinitions.properties()) {
					PropertyDefinition propertyDefinition = new PropertyDefinition(internalPropertyDefinition.name(), internalPropertyDefinition
							.description(), BaseTypes.valueOf(internalPropertyDefinition.baseType()));
					propertyDefinition
							.setAspects(AspectCollection.fromArray(internalPropertyDefinition.aspects(), propertyDefinition.getBaseType()));
					propertyDefinition.setCategory(internalPropertyDefinition.category());
					propertyDefinition.setLocalOnly(internalPropertyDefinition.isLocalOnly());
					if(propertyNames.add(propertyDefinition.getName())) {
						thingShape.getPropertyDefinitions().put(propertyDefinition.getName(), propertyDefinition);
					}
				}
			}

			// find all the services on the class
			Method[] methods = c.getMethods();
			for(Method m : methods) {
				// only pull out the annotations defined on this Class. This would take care of overridden methods usage and make sure the annotation is
				// there.
				if(m.getDeclaringClass().getName().equals(c.getName())) {
					BrilabexServiceDefinition internalServiceDefinition = m.getAnnotation(BrilabexServiceDefinition.class);
					if(internalServiceDefinition != null) {
						ServiceDefinition serviceDefinition = new ServiceDefinition(internalServiceDefinition.name(), internalServiceDefinition
								.description());
						serviceDefinition.setCategory(internalServiceDefinition.category());
						serviceDefinition.setOpen(internalServiceDefinition.isOpen());
						serviceDefinition.setPrivate(internalServiceDefinition.isPrivate());
						serviceDefinition.setLocalOnly(internalServiceDefinition.isLocalOnly());
						serviceDefinition.setAllowOverride(internalServiceDefinition.isAllowOverride());

						Annotation[][] parameterAnnotations = m.getParameterAnnotations();
						// Ordinals count only annotated parameters. For parameters (a annotated, b
						// not, c annotated), a gets 0 and c gets 1.
						int ordinal = 0;
						for(Annotation[] annotations : parameterAnnotations) {
							for(Annotation annotation : annotations) {
								if(annotation instanceof BrilabexServiceParameter) {
									BrilabexServiceParameter paramAnnotation = (BrilabexServiceParameter) annotation;
									FieldDefinition f = new FieldDefinition(paramAnnotation.name(), paramAnnotation.description(), BaseTypes
											.valueOf(paramAnnotation.baseType()));
									f.setAspects(AspectCollection.fromArray(paramAnnotation.aspects(), f.getBaseType()));

									f.setOrdinal(ordinal);
									serviceDefinition.getParameters().addFieldDefinition(f);
									ordinal += 1;
								}
							}
						}

						// Without a result annotation, no result type is set on the service.
						BrilabexServiceResult internalResultDefinition = m.getAnnotation(BrilabexServiceResult.class);
						if(internalResultDefinition != null) {
							FieldDefinition result = new FieldDefinition(internalResultDefinition.name(), internalResultDefinition.description(),
									BaseTypes.valueOf(internalResultDefinition.baseType()));
							result.setAspects(AspectCollection.fromArray(internalResultDefinition.aspects(), result.getBaseType()));
							serviceDefinition.setResultType(result);
						}

						if(serviceNames.add(serviceDefinition.getName())) {
							thingShape.getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
						}
					}
				}
			}

			// If includeSuperClasses is false, only entityClass itself is read.
			if(includeSuperClasses) {
				// Set the next parent here
				c = c.getSuperclass();
			}
			else {
				c = null;
			}
		}

		return thingShape;
	}
}
