package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.relationships.RelationshipTypes;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The metadata of a thing shape: its property, service and event definitions and its service
 * mappings, each keyed by name. The collections are never null.
 */
public abstract class ThingShapeDefinitionBase implements IDiffableObject {

	private PropertyDefinitionCollection _propertyDefinitions = new PropertyDefinitionCollection();
	private ServiceDefinitionCollection _serviceDefinitions = new ServiceDefinitionCollection();
	private EventDefinitionCollection _eventDefinitions = new EventDefinitionCollection();
	private ServiceMappingCollection _serviceMappings = new ServiceMappingCollection();

	public ThingShapeDefinitionBase() {
	}

	/**
	 * The getters return the stored collections themselves, not copies, so a caller that puts into
	 * them changes this shape.
	 */
	public PropertyDefinitionCollection getPropertyDefinitions() {
		return _propertyDefinitions;
	}

	/**
	 * A null collection is replaced by an empty one.
	 */
	public void setPropertyDefinitions(PropertyDefinitionCollection value) {
		_propertyDefinitions = (value == null) ? new PropertyDefinitionCollection() : value;
	}

	public ServiceDefinitionCollection getServiceDefinitions() {
		return _serviceDefinitions;
	}

	public void setServiceDefinitions(ServiceDefinitionCollection value) {
		_serviceDefinitions = (value == null) ? new ServiceDefinitionCollection() : value;
	}

	public EventDefinitionCollection getEventDefinitions() {
		return _eventDefinitions;
	}

	public void setEventDefinitions(EventDefinitionCollection value) {
		_eventDefinitions = (value == null) ? new EventDefinitionCollection() : value;
	}

	public ServiceMappingCollection getServiceMappings() {
		return _serviceMappings;
	}

	public void setServiceMappings(ServiceMappingCollection value) {
		_serviceMappings = (value == null) ? new ServiceMappingCollection() : value;
	}

	public PropertyDefinition getPropertyDefinition(String name) {
		return _propertyDefinitions.get(name);
	}

	public ServiceDefinition getServiceDefinition(String name) {
		return _serviceDefinitions.get(name);
	}

	public EventDefinition getEventDefinition(String name) {
		return _eventDefinitions.get(name);
	}

	public boolean hasServiceDefinition(String name) {
		return _serviceDefinitions.containsKey(name);
	}

	public boolean hasPropertyDefinition(String name) {
		return _propertyDefinitions.containsKey(name);
	}

	public boolean hasEventDefinition(String name) {
		return _eventDefinitions.containsKey(name);
	}

	public ServiceMapping getServiceMapping(String name) {
		return _serviceMappings.get(name);
	}

	/**
	 * The service definitions not marked private; the definitions themselves are shared.
	 */
	public ServiceDefinitionCollection getPublicServiceDefinitions() {
		ServiceDefinitionCollection services = new ServiceDefinitionCollection();
		for (ServiceDefinition service : _serviceDefinitions.values()) {
			// Boolean.TRUE.equals treats a null flag as false, so a service whose private flag is
			// unset counts as public.
			if (!Boolean.TRUE.equals(service.isPrivate())) {
				services.put(service.getName(), service);
			}
		}
		return services;
	}

	/**
	 * The property definitions marked as logged; the definitions themselves are shared.
	 */
	public PropertyDefinitionCollection getLoggedPropertyDefinitions() {
		PropertyDefinitionCollection properties = new PropertyDefinitionCollection();
		for (PropertyDefinition property : _propertyDefinitions.values()) {
			// A null logged flag counts as not logged, so that property is left out.
			if (Boolean.TRUE.equals(property.isLogged())) {
				properties.put(property.getName(), property);
			}
		}
		return properties;
	}

	/**
	 * The logged property definitions whose names are in the given set.
	 */
	public PropertyDefinitionCollection getLoggedNamedPropertyDefinitions(Collection<String> names) {
		PropertyDefinitionCollection properties = new PropertyDefinitionCollection();
		// names is consulted only for logged properties. It must be non-null whenever at least one
		// property is logged.
		for (PropertyDefinition property : getLoggedPropertyDefinitions().values()) {
			if (names.contains(property.getName())) {
				properties.put(property.getName(), property);
			}
		}
		return properties;
	}

	/**
	 * A data shape with one field per property definition.
	 */
	public DataShapeDefinition propertiesToDataShape() {
		return _propertyDefinitions.toDataShape();
	}

	/**
	 * Checks the definitions of a shape that is about to be saved; entities imported together
	 * with it count as existing.
	 */
	public abstract void validateShape(RelationshipTypes.BrilabexRelationshipTypes entityType, String entityName,
			ImportedEntityCollection importedEntities) throws Exception;

	/**
	 * The four collections as child elements named after their relationship types. A failure is
	 * returned as an exceptional future.
	 */
	public CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		try {
			Element element = doc.createElement(name);
			// Children are always written in this order: properties, services, events, mappings.
			element.appendChild(getPropertyDefinitions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name(), options));
			element.appendChild(getServiceDefinitions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name(), options));
			element.appendChild(getEventDefinitions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name(), options));
			// Service mappings take no options, so export mode does not change their form.
			element.appendChild(getServiceMappings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceMappings.name()));
			// All the work runs on the calling thread, so the returned future is already complete.
			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
			// Errors do not propagate to the caller. Callers have to check the future instead of
			// catching.
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * The four collections under propertyDefinitions, serviceDefinitions, eventDefinitions and
	 * serviceMappings. A failure is returned as an exceptional future.
	 */
	public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		try {
			JSONObject jsonObject = JSONUtilities.createJSON();
			jsonObject.put("propertyDefinitions", getPropertyDefinitions().toJSON(options));
			jsonObject.put("serviceDefinitions", getServiceDefinitions().toJSON(options));
			jsonObject.put("eventDefinitions", getEventDefinitions().toJSON(options));
			jsonObject.put("serviceMappings", getServiceMappings().toJSON());
			return CompletableFuture.completedFuture(jsonObject);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	/**
	 * The JSON form for export; waits at most 30 seconds for it.
	 */
	public JSONObject toJSONExport() throws Exception {
		// toJSON completes before it returns, so this wait never blocks on serialization work.
		return toJSON(new SerializationOptions(SerializationOptions.ModeOption.EXPORT)).get(30, SerializationUtilities.DEFAULT_UNIT);
	}

	/**
	 * Compares the four collections, each reported as one nested collection described by its key
	 * (propertyDefinitions, serviceDefinitions, eventDefinitions, serviceMappings).
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		// Any other type, or null, yields an empty collection.
		if (other instanceof ThingShapeDefinitionBase) {
			ThingShapeDefinitionBase otherShape = (ThingShapeDefinitionBase) other;
			// getSimpleName is the name of the concrete subclass, not of this base class. It is
			// used for both owner arguments.
			String ownerName = getClass().getSimpleName();
			difference.checkCollectionDifference(getPropertyDefinitions(), otherShape.getPropertyDefinitions(), "propertyDefinitions", ownerName, ownerName);
			difference.checkCollectionDifference(getServiceDefinitions(), otherShape.getServiceDefinitions(), "serviceDefinitions", ownerName, ownerName);
			difference.checkCollectionDifference(getEventDefinitions(), otherShape.getEventDefinitions(), "eventDefinitions", ownerName, ownerName);
			difference.checkCollectionDifference(getServiceMappings(), otherShape.getServiceMappings(), "serviceMappings", ownerName, ownerName);
		}
		return difference;
	}
}
