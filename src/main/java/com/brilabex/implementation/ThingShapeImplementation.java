/*
 * Holds a thing shape's definitions along with its service implementations and subscriptions, and
 * reads and writes all of them as XML or JSON through futures. On import, fromXML and fromJSON
 * parse the definition collections. If any workflow services or subscriptions are present, they
 * send those flow definitions over a reply queue and store the returned flows before attaching the
 * collections to the new shape. On export, toXML and toJSON snapshot each workflow flow, replace
 * it with the flow returned by the export queue, serialize, and then write the snapshot back in a
 * finally block, so the stored flows change only while the output is built. validateSubscriptions
 * checks each enabled subscription's property, event and source; during an import it disables
 * failing subscriptions on shape providers instead of failing.
 */
package com.brilabex.implementation;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.helpers.ShapeHelper;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IShapeProvider;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.exceptions.EntityValidationException;
import com.brilabex.handlers.WorkflowServiceHandler;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.queue.WorkflowQueueManager;
import com.brilabex.queue.rabbit.ConsumerRabbitQueue;
import com.brilabex.queue.rabbit.PublisherRabbitQueue;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.serialization.JSONObjectCodec;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ThingShape defines the shape of a thing. All ThingTemplates and things have their own local definitions
 * inaddition to what is inherited from their associated thing shape.
 * 
 */

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate=true)
public class ThingShapeImplementation extends ThingShapeDefinition {
	private static final Logger LOG = LoggerFactory.getLogger(ThingShapeImplementation.class);
	// One codec instance is shared by every request and every reply on both the export and the
	// import queues.
	private static final JSONObjectCodec JSON_CODEC = new JSONObjectCodec();
	
	// Created lazily by getServiceImplementations and may stay null until then;
	// getServiceImplementation treats null as having no implementations.
	private ServiceImplementationCollection _serviceImplementationCollection;
    // Created lazily by getSubscriptions; setSubscriptions may replace it with any value,
    // including null.
    private SubscriptionCollection _subscriptionCollection;

	/**
     * Gets the service implementations for the thing
     * 
     * @return ServiceImplementationCollection
     */
    public ServiceImplementationCollection getServiceImplementations() {
        // Double-checked creation: the unlocked test skips the lock once the collection exists,
        // and the second test inside the lock stops two threads from each creating a collection
        // and overwriting the other's.
        if (_serviceImplementationCollection == null) {
            synchronized (this) {
                if (_serviceImplementationCollection == null) {
                    _serviceImplementationCollection = new ServiceImplementationCollection();
                }
            }
        }
        return _serviceImplementationCollection;
    }
    
    // Replaces the collection outright; after passing null, the next getServiceImplementations
    // call creates a new empty collection.
    public void setServiceImplementations(ServiceImplementationCollection serviceImplementations){
        _serviceImplementationCollection = serviceImplementations;
    }
    
    /**
     * Get the ServiceImplementation for the provided name, or null if there are no service implementations
     */
    public ServiceImplementation getServiceImplementation(String name) {
    	// Unlike getServiceImplementations, this never creates the collection, so a shape that has
    	// none yet returns null for every name.
    	return _serviceImplementationCollection == null ? null : _serviceImplementationCollection.get(name);
    }
    
    /**
     * Gets the subscriptions
     */
    @BrilabexExtensionApiMethod(since={6,6})
    public SubscriptionCollection getSubscriptions() {
        // Uses the same double-checked lazy creation as service implementations, under the same
        // lock on this.
        if (_subscriptionCollection == null) {
            synchronized (this) {
                if (_subscriptionCollection == null) {
                	_subscriptionCollection = new SubscriptionCollection();
                }
            }
        }
        return _subscriptionCollection;
    }
    
    public void setSubscriptions(SubscriptionCollection values) {
    	_subscriptionCollection = values;
    }

	// Builds a new shape from an XML element, where each definition child is optional and an
	// absent one leaves the shape's default in place. The returned future completes with the
	// shape, or completes exceptionally if parsing or the flow import fails.
	public static CompletableFuture<ThingShapeImplementation> fromXML(final Element element, final SerializationOptions options) {
		ThingShapeImplementation thingShape = new ThingShapeImplementation();

		try {
			Element ePropertyDefinitions = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name());
			if (ePropertyDefinitions != null) {
				PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromXML(ePropertyDefinitions, options);
				thingShape.setPropertyDefinitions(thingPropertyDefinitions);
			}

			Element eServiceDefinitions = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name());
			if (eServiceDefinitions != null) {
				ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromXML(eServiceDefinitions, options);
				thingShape.setServiceDefinitions(thingServiceDefinitions);
			}

			Element eEventDefinitions = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name());
			if (eEventDefinitions != null) {
				EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromXML(eEventDefinitions, options);
				thingShape.setEventDefinitions(thingEventDefinitions);
			}

			Element eServiceMappings = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceMappings.name());
			if (eServiceMappings != null) {
				ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromXML(eServiceMappings);
				thingShape.setServiceMappings(thingServiceMappings);
			}

			// Service implementations and subscriptions are parsed into locals rather than set on
			// the shape, because the import reply may replace their workflow flows first.
			Element eServiceImplementations = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementations.name());
			Element eSubscriptions = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Subscriptions.name());
			
			// A missing child element yields an empty collection, so the later checks and map
			// conversions never see null.
			final ServiceImplementationCollection thingServiceImplementations = 
					eServiceImplementations != null ? ServiceImplementationCollection.fromXML(eServiceImplementations, options) : new ServiceImplementationCollection();
			final SubscriptionCollection thingSubscriptions = 
						eSubscriptions != null ? SubscriptionCollection.fromXML(eSubscriptions, options) : new SubscriptionCollection();
			
			CompletableFuture<Void> serviceImportFuture = CompletableFuture.completedFuture(null);
			// Runs only when importing, not persistent, and at least one workflow service or
			// subscription exists; otherwise the already completed future lets the collections
			// attach at once.
			if (shouldImportAssociatedFlowContents(options, thingServiceImplementations, thingSubscriptions)) {
				serviceImportFuture = importFlowServicesAndSubscriptions(thingServiceImplementations, thingSubscriptions, options);
			}

			// The collections are attached only after the flows returned by the import queue have
			// been written into their configuration data; if that step fails, the shape is never
			// returned.
			return serviceImportFuture.thenApply((Void v) -> {
				thingShape.setServiceImplementations(thingServiceImplementations);
				thingShape.setSubscriptions(thingSubscriptions);
				
				return thingShape;
			});
		}
		catch (Exception e) {
			// Any synchronous failure becomes an exceptionally completed future instead of a
			// thrown exception, including the IllegalStateException raised when orchestration is
			// disabled.
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// Writes the shape as one element named name, with six children in fixed order: property
	// definitions, service definitions, event definitions and service mappings, then service
	// implementations and subscriptions once hydration completes. Null arguments throw before any
	// future is created.
	@Override
	public CompletableFuture<Element> toXML(final Document doc, final String name, final SerializationOptions options) {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			ServiceImplementationCollection serviceImpls = getServiceImplementations();
			SubscriptionCollection subs = getSubscriptions();
			
			// Decided once and reused, so the snapshot, hydration, webhook filtering and restore
			// all follow the same choice.
			boolean shouldExportAssociatedFlowContents = shouldExportAssociatedFlowContents(options, serviceImpls, subs);
			// Snapshot of each workflow flow keyed by service name, taken before hydration
			// overwrites the stored values; for example, a service Calc with flow F is kept as
			// Calc -> F and written back after the export.
			Map<String, JSONObject> serviceImplementationsBeforeHydration = shouldExportAssociatedFlowContents ? convertToMap(serviceImpls) : null;
			Map<String, JSONObject> subscriptionBeforeHydration = shouldExportAssociatedFlowContents ? convertToMap(subs) : null;

			Element element = doc.createElement(name);

			PropertyDefinitionCollection propertyDefinitions = getPropertyDefinitions();
			Element ePropertyDefinitions = propertyDefinitions.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name(), options);
			element.appendChild(ePropertyDefinitions);

			Element eServiceDefinitions = getServiceDefinitions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name(), options);
			element.appendChild(eServiceDefinitions);

			EventDefinitionCollection eventDefinitions = getEventDefinitions();
			Element eEventDefinitions = eventDefinitions.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name(), options);
			element.appendChild(eEventDefinitions);

			Element eServiceMappings = getServiceMappings().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceMappings.name());
			element.appendChild(eServiceMappings);

			CompletableFuture<Void> serviceHydrationFuture = CompletableFuture.completedFuture(null);
			if (shouldExportAssociatedFlowContents) {
				serviceHydrationFuture = hydrateServicesAndSubscriptions(serviceImpls, subs, options);
			}
			
			// Runs after hydration, when the stored flows already hold the returned definitions,
			// so serialization writes the hydrated flows.
			return serviceHydrationFuture.thenApply((Void v) -> {
				try {
					try {
						Element eServiceImplementations = getServiceImplementations().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementations.name(), options);
						element.appendChild(eServiceImplementations);
						
						// Webhook subscriptions are dropped only on this flow-export path; whether
						// any are removed is then decided inside filterWebhooks by the secret
						// options, and otherwise every subscription is written.
						SubscriptionCollection subscriptionsToExport = shouldExportAssociatedFlowContents ? filterWebhooks(getSubscriptions(), options) : getSubscriptions();
						Element eSubscriptions = subscriptionsToExport.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.Subscriptions.name(), options);
						element.appendChild(eSubscriptions);
					}
					finally {
						// Restore the flow definitions that were replaced by hydration
						if (shouldExportAssociatedFlowContents) {
							updateFlowDefs(serviceImpls, subs, serviceImplementationsBeforeHydration, subscriptionBeforeHydration);
						}
					}
					
					return element;
				}
				catch (Exception e) {
					// Wrapping a checked failure from serialization or from the restore in an
					// unchecked exception lets it complete the returned future exceptionally.
					throw new UncheckedExecutionException(e);
				}
			});
		}
		catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	// Writes each snapshot flow back under the Workflow/flow configuration key. Subscription
	// snapshot keys are service implementation names, and subs.get must find a subscription under
	// that same key for the restore to reach it. When hydration was skipped because orchestration
	// is disabled, this writes back the unchanged values.
	private void updateFlowDefs(ServiceImplementationCollection serviceImpls, SubscriptionCollection subs, Map<String, JSONObject> previousServiceState, Map<String, JSONObject> previousSubscriptionState) throws Exception {
		for (String key : previousServiceState.keySet()) {
			JSONObject flow = previousServiceState.get(key);
			serviceImpls.get(key).getConfigurationData().setValue("Workflow", "flow", flow);
		}
		
		for (String key : previousSubscriptionState.keySet()) {
			JSONObject flow = previousSubscriptionState.get(key);
			subs.get(key).getServiceImplementation().getConfigurationData().setValue("Workflow", "flow", flow);
		}
	}
	
	// Returns the same collection when neither the universal password nor secret stripping
	// applies. Otherwise it returns a new collection without the subscriptions whose service
	// implementation has handler name Webhook; subscriptions with no service implementation are
	// kept.
	private SubscriptionCollection filterWebhooks(SubscriptionCollection subs, SerializationOptions options) {
		SubscriptionCollection filteredSubscriptionsToExport = subs;
        if(options.isUniversalPassword() || options.mustStripSecrets()) {
        	filteredSubscriptionsToExport = new SubscriptionCollection();
            for(Map.Entry<String, Subscription> entry: subs.entrySet()) {
                Subscription entrySubscription = entry.getValue();
                ServiceImplementation entrySubService = entrySubscription.getServiceImplementation();
                if(entrySubService!=null && "Webhook".equals(entrySubService.getHandlerName())) {
                    continue;
                }
                filteredSubscriptionsToExport.put(entry.getKey(), entrySubscription);
            }
        }
		return filteredSubscriptionsToExport;
	}

	// JSON counterpart of fromXML. The keys propertyDefinitions, serviceDefinitions,
	// eventDefinitions and serviceMappings are optional, and a missing or non-object value is
	// skipped because optJSONObject returns null for it.
	public static CompletableFuture<ThingShapeImplementation> fromJSON(final JSONObject jsonObject, final SerializationOptions options) {
		ThingShapeImplementation thingShape = new ThingShapeImplementation();

		try {
			JSONObject jsonPropertyDefinitions = jsonObject.optJSONObject("propertyDefinitions");
			if (jsonPropertyDefinitions != null) {
				PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(jsonPropertyDefinitions, options);
				thingShape.setPropertyDefinitions(thingPropertyDefinitions);
			}

			JSONObject jsonServiceDefinitions = jsonObject.optJSONObject("serviceDefinitions");
			if (jsonServiceDefinitions != null) {
				ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(jsonServiceDefinitions, options);
				thingShape.setServiceDefinitions(thingServiceDefinitions);
			}

			JSONObject jsonEventDefinitions = jsonObject.optJSONObject("eventDefinitions");
			if (jsonEventDefinitions != null) {
				EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(jsonEventDefinitions, options);
				thingShape.setEventDefinitions(thingEventDefinitions);
			}

			JSONObject jsonServiceMappings = jsonObject.optJSONObject("serviceMappings");
			if (jsonServiceMappings != null) {
				ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(jsonServiceMappings);
				thingShape.setServiceMappings(thingServiceMappings);
			}

			JSONObject jsonImpls = jsonObject.optJSONObject("serviceImplementations");
			JSONObject jsonSubs = jsonObject.optJSONObject("subscriptions");
			
			final ServiceImplementationCollection thingServiceImplementations = 
					jsonImpls != null ? ServiceImplementationCollection.fromJSON(jsonImpls, options) : new ServiceImplementationCollection();
			final SubscriptionCollection thingSubscriptions = 
						jsonSubs != null ? SubscriptionCollection.fromJSON(jsonSubs, options) : new SubscriptionCollection();

			CompletableFuture<Void> serviceImportFuture = CompletableFuture.completedFuture(null);
			if (shouldImportAssociatedFlowContents(options, thingServiceImplementations, thingSubscriptions)) {
				serviceImportFuture = importFlowServicesAndSubscriptions(thingServiceImplementations, thingSubscriptions, options);
			}

			return serviceImportFuture.thenApply((Void v) -> {
				thingShape.setServiceImplementations(thingServiceImplementations);
				thingShape.setSubscriptions(thingSubscriptions);
				
				return thingShape;
			});
		}
		catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// Serializes the definitions synchronously, then adds serviceImplementations and subscriptions
	// in the hydration callback. Service definitions come from getPublicServiceDefinitions here,
	// whereas toXML writes getServiceDefinitions.
	@Override
	public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			JSONObject jsonObject = JSONUtilities.createJSON();

			PropertyDefinitionCollection propertyDefinitions = getPropertyDefinitions();
			JSONObject jsonPropertyDefinitions = propertyDefinitions.toJSON(options);
			jsonObject.put("propertyDefinitions", jsonPropertyDefinitions);

			JSONObject jsonServiceDefinitions = getPublicServiceDefinitions().toJSON(options);
			jsonObject.put("serviceDefinitions", jsonServiceDefinitions);

			EventDefinitionCollection eventDefinitions = getEventDefinitions();
			JSONObject jsonEventDefinitions = eventDefinitions.toJSON(options);
			jsonObject.put("eventDefinitions", jsonEventDefinitions);

			JSONObject jsonServiceMappings = getServiceMappings().toJSON();
			jsonObject.put("serviceMappings", jsonServiceMappings);
			
			ServiceImplementationCollection serviceImpls = getServiceImplementations();
			SubscriptionCollection subs = getSubscriptions();
			
			// Definition-only output is never hydrated, because this check returns false whenever
			// isDefinitionOnly is set.
			boolean shouldExportAssociatedFlowContents = shouldExportAssociatedFlowContents(options, serviceImpls, subs);
			Map<String, JSONObject> serviceImplementationsBeforeHydration = shouldExportAssociatedFlowContents ? convertToMap(serviceImpls) : null;
			Map<String, JSONObject> subscriptionBeforeHydration = shouldExportAssociatedFlowContents ? convertToMap(subs) : null;
			
			CompletableFuture<Void> serviceHydrationFuture = CompletableFuture.completedFuture(null);
			// As in toXML, the flows replaced by hydration are written back to the configuration
			// data of serviceImpls and subs once the JSON has been built.
			if (shouldExportAssociatedFlowContents) {
				serviceHydrationFuture = hydrateServicesAndSubscriptions(serviceImpls, subs, options);
            }
			
			return serviceHydrationFuture.thenApply((Void v) -> {
				
				try {
					try {
						// In definition-only mode the serviceImplementations key is left out and
						// only subscriptions are written; subscriptions are not passed through
						// filterWebhooks on this path.
						if (!options.isDefinitionOnly()) {
							jsonObject.put("serviceImplementations", serviceImpls.toJSON(options));
							jsonObject.put("subscriptions", subs.toJSON(options));
						} else {
							jsonObject.put("subscriptions", subs.toJSON(options));
						}
					}
					finally {
						// Restore the flow definitions that were replaced by hydration
						if (shouldExportAssociatedFlowContents) {
							updateFlowDefs(serviceImpls, subs, serviceImplementationsBeforeHydration, subscriptionBeforeHydration);
						}
					}
					
					return jsonObject;
				}
				catch (Exception e) {
					throw new UncheckedExecutionException(e);
				}
			});
		}
		catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	// True only for an export that is neither persistent nor definition-only, where
	// WorkflowServiceHandler recognizes some service implementation or subscription as a workflow.
	// Empty collections give false.
	private boolean shouldExportAssociatedFlowContents(SerializationOptions options, ServiceImplementationCollection serviceImpls, SubscriptionCollection subs) {
		return options.isExport() && !options.isDefinitionOnly() && !options.isPersistent() &&
				(serviceImpls.values().stream().anyMatch(WorkflowServiceHandler::isWorkflowService) || 
						subs.values().stream().anyMatch(WorkflowServiceHandler::isWorkflowSubscription)); 
	}
	
	// Import counterpart of the export check; it does not look at isDefinitionOnly. It is static
	// so the static fromXML and fromJSON can call it.
	private static boolean shouldImportAssociatedFlowContents(SerializationOptions options, ServiceImplementationCollection serviceImpls, SubscriptionCollection subs) {
		return options.isImport() && !options.isPersistent() &&
				(serviceImpls.values().stream().anyMatch(WorkflowServiceHandler::isWorkflowService) || 
						subs.values().stream().anyMatch(WorkflowServiceHandler::isWorkflowSubscription)); 
	}
	
	// When orchestration is disabled, export continues without hydration and the stored flows stay
	// as they are. Otherwise the implementation and subscription maps go out as two separate
	// requests, and their replies are written into the collections once both arrive.
	private CompletableFuture<Void> hydrateServicesAndSubscriptions(ServiceImplementationCollection impls, SubscriptionCollection subs, SerializationOptions options) {
		if (!PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()) {
			return CompletableFuture.completedFuture(null);
		}
		
		Map<String, JSONObject> subFlows = convertToMap(subs);
		Map<String, JSONObject> implFlows = convertToMap(impls);

		CompletableFuture<JSONObject> hydratedImplsFuture = getHydratedExportedFlows(implFlows, options);
		CompletableFuture<JSONObject> hydratedSubsFuture = getHydratedExportedFlows(subFlows, options);
		return updateFlowDefsWithFutureFlows(impls, subs, hydratedImplsFuture, hydratedSubsFuture);
	}
	
	// Unlike export, an import with orchestration disabled fails outright; the exception is thrown
	// synchronously and the callers turn it into a failed future.
	private static CompletableFuture<Void> importFlowServicesAndSubscriptions(ServiceImplementationCollection impls, SubscriptionCollection subs, SerializationOptions options) {
		if (!PlatformSettings.getInstance().getOrchestrationSettings().isEnabled()) {
			throw new IllegalStateException("Import failed because one or more entities being imported contains a workflow service which requires BrilaBex Flow to be installed.");
		}
		
		Map<String, JSONObject> implFlows = convertToMap(impls);
		Map<String, JSONObject> subFlows = convertToMap(subs);
		
		CompletableFuture<JSONObject> hydratedImplsFuture = getPostImportedFlows(implFlows, options);
		CompletableFuture<JSONObject> hydratedSubsFuture = getPostImportedFlows(subFlows, options);		
		return updateFlowDefsWithFutureFlows(impls, subs, hydratedImplsFuture, hydratedSubsFuture);
	}
	
	// Waits for both replies through thenCombine. Each reply maps a service name to its flow, and
	// that flow overwrites Workflow/flow on the implementation with the name, or on the service
	// implementation of the subscription stored under the key. If either future fails, nothing is
	// written and the result fails.
	private static CompletableFuture<Void> updateFlowDefsWithFutureFlows(ServiceImplementationCollection impls, SubscriptionCollection subs, CompletableFuture<JSONObject> hydratedImplsFuture, CompletableFuture<JSONObject> hydratedSubsFuture) {
		return hydratedImplsFuture.thenCombine(hydratedSubsFuture, (hydratedImpls, hydratedSubs) -> {
			try {
				for (String key : hydratedImpls.keySet()) {
					JSONObject flow = hydratedImpls.getJSONObject(key);
					impls.get(key).getConfigurationData().setValue("Workflow","flow",flow);
				}
				
				for (String key : hydratedSubs.keySet()) {
					JSONObject flow = hydratedSubs.getJSONObject(key);
					subs.get(key).getServiceImplementation().getConfigurationData().setValue("Workflow", "flow", flow);
				}
				
				return null;
			}
			catch (Exception e) {
				throw new UncheckedExecutionException(e);
			}
		});
	}	
	
	// Keys each workflow subscription by its service implementation's name rather than the
	// subscription name, with the stored flow as the value. Subscriptions without a service
	// implementation are filtered out first so the later calls never dereference null.
	// Collectors.toMap throws on a duplicate name or a null flow.
	private static Map<String, JSONObject> convertToMap(SubscriptionCollection subs) {
		return subs.values().stream()
				.filter((Subscription sub) -> sub.getServiceImplementation() != null)
				.filter(WorkflowServiceHandler::isWorkflowSubscription)
				.map((Subscription sub) -> {
					String name = sub.getServiceImplementation().getName();
					JSONObject flow = (JSONObject)sub.getServiceImplementation().getConfigurationData().getValue("Workflow","flow");
					return ImmutablePair.of(name, flow);
				})
				.collect(Collectors.toMap(ImmutablePair::getLeft, ImmutablePair::getRight));
	}

	// Selects implementations by comparing the handler name with Workflow, rather than through the
	// WorkflowServiceHandler check used to decide on export or import. The same toMap rules apply
	// to duplicate names and null flows.
	private static Map<String, JSONObject> convertToMap(ServiceImplementationCollection impls) {
		return impls.values().stream()
				.filter((ServiceImplementation impl) -> "Workflow".equals(impl.getHandlerName()))
				.map((ServiceImplementation impl) -> {
					String name = impl.getName();
					JSONObject flow = (JSONObject) impl.getConfigurationData().getValue("Workflow", "flow");
					return ImmutablePair.of(name, flow);

				})
				.collect(Collectors.toMap(ImmutablePair::getLeft, ImmutablePair::getRight));
	}

	// An empty map completes at once with an empty object and sends no message. Otherwise one
	// request carrying options.universal, tenant_id and flows goes to the flow export queue, and
	// the future completes with the reply from the export response queue, matched by a fresh
	// random correlation id.
	private CompletableFuture<JSONObject> getHydratedExportedFlows(Map<String, JSONObject> flows, SerializationOptions options) {
		if (flows.isEmpty()) {
			return CompletableFuture.completedFuture(new JSONObject(flows));
		}
		
		String correlationId = UUID.randomUUID().toString();
		PublisherRabbitQueue exportQueue = WorkflowQueueManager.getInstance().getPublisherQueue(WorkflowQueueManager.PublisherQueueType.FLOW_EXPORT);
		ConsumerRabbitQueue replyQueue = WorkflowQueueManager.getInstance().getConsumerQueue(WorkflowQueueManager.ConsumerQueueType.FLOW_EXPORT_RESPONSE);
		
		try {
			JSONObject request = new JSONObject();
			JSONObject flowsJson = new JSONObject(flows);
			// The non-short-circuit OR evaluates both options; universal is true if the universal
			// password is in use, if secrets must be stripped, or both.
			JSONObject requestOptions = new JSONObject().put("universal",(options.isUniversalPassword() | options.mustStripSecrets()));
			request.put("options", requestOptions);
			request.put("tenant_id", LicensingSubsystem.getSubsystemInstance().GetInstanceId());
			request.put("flows", flowsJson);
			// The queue is checked before publishing; an exception here or during the publish is
			// returned as a failed future instead of being thrown.
			exportQueue.verifyExists();
			
			return exportQueue.publishWithReply(request, JSON_CODEC, correlationId, replyQueue, JSON_CODEC)
					.thenApply((JSONObject replyJson) -> {
						return replyJson;
					});
		}
		catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}
	
	// Import variant of the export request: it uses the flow import queues, sets universal from
	// the universal password alone, and also sends the current user.
	private static CompletableFuture<JSONObject> getPostImportedFlows(Map<String, JSONObject> flows, SerializationOptions options) {
		if (flows.isEmpty()) {
			return CompletableFuture.completedFuture(new JSONObject(flows));
		}
		
		String correlationId = UUID.randomUUID().toString();
		PublisherRabbitQueue importQueue = WorkflowQueueManager.getInstance().getPublisherQueue(WorkflowQueueManager.PublisherQueueType.FLOW_IMPORT);
		ConsumerRabbitQueue replyQueue = WorkflowQueueManager.getInstance().getConsumerQueue(WorkflowQueueManager.ConsumerQueueType.FLOW_IMPORT_RESPONSE);
		
		try {
			JSONObject request = new JSONObject();
			JSONObject flowsJson = new JSONObject(flows);
			JSONObject requestOptions = new JSONObject().put("universal", (options.isUniversalPassword()));
			request.put("options", requestOptions);
			request.put("tenant_id", LicensingSubsystem.getSubsystemInstance().GetInstanceId());
			request.put("user", UserUtilities.getCurrentUser());
			request.put("flows", flowsJson);
			importQueue.verifyExists();
			
			return importQueue.publishWithReply(request, JSON_CODEC, correlationId, replyQueue, JSON_CODEC)
					.thenApply((JSONObject replyJson) -> {
						return replyJson;
					});
		}
		catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	// Adds service implementation and subscription differences on top of the superclass's
	// definition differences, but only when other is also a ThingShapeImplementation. The getters
	// create empty collections on both sides, so a shape whose collections were never set compares
	// as empty.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);
        if(other instanceof ThingShapeImplementation) {
            ThingShapeImplementation otherThingShape = (ThingShapeImplementation)other;
            
            difference.checkCollectionDifference(getServiceImplementations(), otherThingShape.getServiceImplementations(), "serviceImplementations", 
                                                 ThingShapeImplementation.class.getSimpleName(), this.getClass().getSimpleName());
            difference.checkCollectionDifference(getSubscriptions(), otherThingShape.getSubscriptions(), "subscriptions", 
                                                 ThingShapeImplementation.class.getSimpleName(), this.getClass().getSimpleName());
        }

		return difference;
	}
	
	/**
	 * Validate the enabled subscriptions. During an import, invalid subscriptions on a shape provider
	 * are disabled instead of failing the validation.
	 */
	public void validateSubscriptions(EntityReference subscriptionOwner, final Collection<Subscription> subscriptions,
			final ImportedEntityCollection importedEntities, final Function<String, PropertyDefinition> getPropertyDefinitionFunction, final Function<String, EventDefinition> getEventDefinitionFunction) throws Exception {
		// Disabled subscriptions are logged at trace level and skipped, so they are never
		// validated or disabled again.
		for (Subscription subscription : subscriptions) {
			if(!subscription.isEnabled()) {
				LOG.trace("Not validating disabled Subscription {} on entity {}", subscription.getName(), subscriptionOwner);
				continue;
			}
			// Only EntityValidationException is handled; any other exception from validation
			// propagates and stops the loop.
			try {
				validateSubscription(subscriptionOwner, importedEntities, getPropertyDefinitionFunction, getEventDefinitionFunction, subscription) ;
			}catch(EntityValidationException ve) {
				// During an import, a failure whose owner is an IShapeProvider is logged, the
				// subscription is disabled by name, and the loop continues with the next one.
				// Outside an import, or for any other owner type, the exception is rethrown.
				if(ThreadLocalContext.isImportActive()) {
					RootEntity ownerEntity = subscriptionOwner.getReferenceDirect();
					if(ownerEntity instanceof IShapeProvider){
						LOG.error("Disabling invalid Subscription {} on Entity {}, validation failure : {}", subscription.getName(), subscriptionOwner,
								ve.getMessage());
						ShapeHelper.disableSubscription((IShapeProvider)ownerEntity, subscription.getName());
					}else {
						throw ve;
					}
				}else {
					throw ve;
				}
			}
		}
	}

	// Local subscriptions are checked against the owner's own properties and events through the
	// supplied lookup functions. Any other subscription must name a NotificationDefinition, Thing,
	// ThingTemplate or ThingShape source that defines the subscribed event.
	private static void validateSubscription(EntityReference subscriptionOwner, final ImportedEntityCollection importedEntities,
			final Function<String, PropertyDefinition> getPropertyDefinitionFunction,
			final Function<String, EventDefinition> getEventDefinitionFunction, Subscription subscription)
			throws Exception {
		if (ThingShapeUtilities.isLocalSubscription(subscription)) {
			// An empty source property or event name is not looked up, so a local subscription
			// with both empty passes.
			if (StringUtilities.isNonEmpty(subscription.getSourceProperty())
					&& getPropertyDefinitionFunction.apply(subscription.getSourceProperty()) == null) {
				throw new EntityValidationException(
						"An invalid property ["
								+ subscription.getSourceProperty()
								+ "] was referenced in a subscription in "
								+ subscriptionOwner);
			}
			
			if (StringUtilities.isNonEmpty(subscription.getEventName())
					&& getEventDefinitionFunction.apply(subscription.getEventName()) == null) {
				throw new EntityValidationException(
						"An invalid event ["
								+ subscription.getEventName()
								+ "] was referenced in a subscription in "
								+ subscriptionOwner);
			}
		} else {
			String subscriptionSourceName = subscription.getSource();
			RelationshipTypes.BrilabexRelationshipTypes subscriptionSourceType = subscription.getSourceType();
			
			// The switch dereferences the source type, so a subscription with no source type fails
			// here with a NullPointerException rather than an EntityValidationException.
			switch (subscriptionSourceType) {
				case NotificationDefinition:
				case Thing:
				case ThingTemplate:
				case ThingShape:
				
					// Looks first among the entities being imported, using the container type of
					// the source type and then the source name.
					RootEntity subscriptionSource = importedEntities.get(subscriptionSourceType.getContainerType()).get(subscriptionSourceName);
					
					//If we couldn't find the entity in the imported entities collection check the Subscription and see
					//if it got the entity source reference resolved when refreshed
					if(subscriptionSource == null) {
						subscriptionSource = subscription.getSourceEntity();
						if(subscriptionSource == null) {
							throw new EntityValidationException("Validation failure: " + subscriptionOwner + " had a subscription to an invalid " + subscriptionSourceType.name() + " [" + subscriptionSourceName + "]");
						}
					}
					
					// The cast requires every entity of the four accepted types to be an
					// IEventMetadataProvider. For example, a subscription to event DataChange on
					// Thing Pump passes only if Pump's effective events include DataChange.
					IEventMetadataProvider sourceEntity = (IEventMetadataProvider)subscriptionSource;					
					// Unlike the local branch, the event name is looked up here even when it is
					// empty.
					if (sourceEntity.getEffectiveEventDefinition(subscription.getEventName())==null) {
						throw new EntityValidationException("An invalid event [" + subscription.getEventName() + "] was referenced in a subscription in "
								+ subscriptionOwner);
					}
				
					break;
				default:
					// Every source type not listed above is rejected, with the owner, type and
					// source name in the message.
					throw new EntityValidationException("Validation failure: " + subscriptionOwner + " had a subscription to an unsupported entity type [" + subscriptionSourceType + "] with entity name [" + subscriptionSourceName + "]");
					
			}
		}
	}
	
}
