/*
 * Routes one REST request against a named entity to a property read, a property write, an event
 * firing or a service call. The choice depends on the HTTP method and the request's
 * characteristic. dispatchRequest first waits for the session's expected model version, then runs
 * the handler inside a required transaction. On failure it rolls back the licensing subsystem and
 * marks the transaction failed. Its finally block always ends the transaction and commits
 * licensing. Events queued during the request are dispatched only when the transaction succeeded,
 * and then the thread-local context is cleared.
 */
package com.brilabex.webservices.processors;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.platform.modules.WSModelSyncWaitUtility;
import com.brilabex.communications.platform.security.BrilabexSessionCacheEntry;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.exceptions.CouldNotConnectException;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.VTQList;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.GenericExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.UUID;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Holds only static methods; each handler resolves the entity by type and name and throws
 * InvalidRequestException with STATUS_NOT_IMPLEMENTED when it is missing or lacks the needed
 * interface.
 */
public final class APIProcessor {

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(APIProcessor.class);

	/**
	 * Example: service "Reset", provider "Pump1", detail "timeout" gives "Unable to Invoke Service
	 * Reset on Pump1 : timeout".
	 */
	private static final String buildComposerRegexKeyMessageForUnableToInvokeService(String serviceName,
			String serviceProviderName, String detail) {
		return new StringBuilder("Unable to Invoke Service ").append(serviceName).append(" on ").append(serviceProviderName)
				.append(" : ").append(detail).toString();
	}

	/**
	 * Private so the class is never instantiated.
	 */
	private APIProcessor() {

	}

	/**
	 * Returns the InfoTable from a property read or service call, or null for writes, events and
	 * any method/characteristic pair the switch does not handle.
	 */
	public static InfoTable dispatchRequest(GenericExecutionContext context, BrilabexSessionCacheEntry sessionCacheEntry, UUID globalEndpointId) throws Exception {

		InfoTable result = null;
		// Runs before the transaction opens, so the wait does not happen inside it.
		WSModelSyncWaitUtility.waitForExpectedModelVersion(sessionCacheEntry, globalEndpointId);

		try {
			
			TransactionFactory.beginTransactionRequired();
			if (!BrilaBexServer.getInstance().isRunning()) {
				throw new Exception("BrilaBex Is Not Running");
			}

			// A GET with Events, or a PUT with Services, matches no branch and ends as a
			// successful call with a null result.
			switch (context.getRequestContext().getMethod()) {

			case GET:

				if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Properties) {
					result = readProperties(context);
				}

				break;

			case PUT:

				if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Properties) {
					writeProperties(context, context.getRequestContext().isForceWrites());
				}

				break;

			case POST:

				if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Events) {
					fireEvent(context);
				} else if (context.getRequestContext().getCharacteristic() == RESTAPIConstants.Characteristic.Services) {
					result = executeService(context);
				}

				break;
			}

			// Read in the finally block to decide whether queued events are dispatched; it stays
			// unset when any handler throws.
			ThreadLocalContext.setTransactionSuccess(true);

		} catch (GenericHTTPException exc) {

			String msg = "Unable to dispatch [ uri = " + context.getRequestContext().toURI() + "]: " + exc.getWebStatusMessage();
			_logger.error(msg);

			// Licensing changes are rolled back here, and the commit call in finally follows this
			// rollback.
			LicensingSubsystem.getSubsystemInstance().rollback();
			TransactionFactory.failure();

			// Re-raised with the original status code so the HTTP layer can still map it, with the
			// URI added to the message.
			throw new GenericHTTPException(exc.getMessage(), msg, exc.getStatusCode(), exc);

		} catch (Exception eExecute) {

			String msg = "Unable to dispatch [ uri = " + context.getRequestContext().toURI() + "]: " + eExecute.getMessage();
			_logger.error(msg);

			LicensingSubsystem.getSubsystemInstance().rollback();
			TransactionFactory.failure();

			// Any other failure is wrapped in a plain Exception, keeping the cause.
			throw new Exception(msg, eExecute);

		} finally {
			// Runs on both success and failure, and ends the transaction before the queued events
			// are dispatched.
			TransactionFactory.endTransactionRequired();
			LicensingSubsystem.getSubsystemInstance().commit();

			if (ThreadLocalContext.getTransactionSuccessStatus()) {
				try {
					// An error here is only logged; the result is still returned because the
					// commit has already taken place.
					ThreadLocalContext.dispatchQueuedEvents();
				} catch (Exception ePostProcessEvents) {
					_logger.error("Unable to post-process events after database commit", ePostProcessEvents);
				}
			}

			// Always cleared so thread-local state is not left for the next request on a pooled
			// thread.
			ThreadLocalContext.cleanupContext();
		}

		return result;
	}

	/**
	 * A null, empty or wildcard target returns every property, and any other target returns that
	 * single property.
	 */
	private static InfoTable readProperties(GenericExecutionContext context) throws Exception {

		InfoTable result = null;

		RootEntity entity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(),
				context.getRequestContext().getEntityName());

		if (entity == null) {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing",
					StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (entity instanceof IPropertyProvider) {

			IPropertyProvider provider = (IPropertyProvider) entity;

			if (StringUtilities.isNullOrEmptyOrWildcard(context.getRequestContext().getTarget())) {
				result = provider.getPropertyValuesAsInfoTable();
			} else {
				result = provider.getPropertyValueAsInfoTable(context.getRequestContext().getTarget());
			}

		} else {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide properties ",
					StatusCode.STATUS_NOT_IMPLEMENTED);
		}

		return result;
	}

	/**
	 * useForce selects forcePropertiesVTQ over setPropertiesVTQ for the same map of property name
	 * to VTQ list.
	 */
	private static void writeProperties(GenericExecutionContext context, boolean useForce) throws Exception {

		RootEntity entity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(),
				context.getRequestContext().getEntityName());

		if (entity == null) {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing",
					StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (entity instanceof IPropertyProvider) {

			IPropertyProvider provider = (IPropertyProvider) entity;
			// One timestamp is shared by every value written in this request.
			DateTime eventTime = new DateTime();

			// Only the exact target "*" triggers a bulk write, unlike readProperties, which also
			// treats null and empty as "all".
			if (context.getRequestContext().getTarget().equals("*")) {

				IPrimitiveType value = null;
				HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();
				BaseTypes baseType = null;

				// Parameters that are not properties of the entity are skipped silently.
				for (String prop : context.getRequestContext().getParameters().keySet()) {

					if (provider.hasProperty(prop)) {

						baseType = provider.getPropertyType(prop);
						// A query/request parameter typed to the property's base type is
						// preferred, and the content body is used only when it yields null.
						value = context.getRequestContext().getTypedParameter(prop, baseType);

						if (value == null) {
							value = context.getRequestContext().getTypedContentParameter(prop, baseType);
						}

						// A matching property with no usable value throws before anything is
						// written, so the whole batch is abandoned.
						if (value != null) {

							VTQ vtq = new VTQ();
							vtq.setValue(BaseTypes.ConvertToPrimitive(value, baseType));
							vtq.setQuality(QualityStatus.GOOD);
							vtq.setTime(eventTime);

							// Keys come from a key set, so each list here receives exactly one
							// VTQ.
							if(!pendingWrites.containsKey(prop)) {
								pendingWrites.put(prop, new VTQList());
							}

							VTQList writeQueue = pendingWrites.get(prop);
							writeQueue.add(vtq);

						} else {
							throw new InvalidParameterException("JSON Content for " + prop + " was not valid");
						}
					}
				}

				// Called even when no parameter matched, in which case the map is empty.
				if (useForce) {
					provider.forcePropertiesVTQ(pendingWrites);
				} else {
					provider.setPropertiesVTQ(pendingWrites);
				}

			} else {

				String prop = context.getRequestContext().getTarget();

				// A single-property write to an unknown name is an error, whereas the bulk path
				// skips unknown names.
				if (!provider.hasProperty(prop)) {

					throw new InvalidParameterException("Unable To dispatch property write to: [thing = " + provider.getName() + ", property = "
							+ context.getRequestContext().getTarget() + "].  Property NOT FOUND!");

				} else {

					BaseTypes baseType = provider.getPropertyType(prop);
					// Same lookup order as the bulk path: parameter first, then content.
					IPrimitiveType value = context.getRequestContext().getTypedParameter(prop, baseType);

					if (value == null) {
						value = context.getRequestContext().getTypedContentParameter(prop, baseType);
					}

					if (value == null) {
						throw new InvalidParameterException("Property value for " + context.getRequestContext().getTarget() + " was not valid");
					} else {

						VTQ vtq = null;

						vtq = new VTQ();
						vtq.setValue(BaseTypes.ConvertToPrimitive(value, baseType));
						vtq.setQuality(QualityStatus.GOOD);
						vtq.setTime(eventTime);

						if (vtq != null) {

							// Wrapped in a one-entry map so the same provider write methods serve
							// both paths.
							HashMap<String, VTQList> pendingWrites = new HashMap<String, VTQList>();
							VTQList values = new VTQList();
							values.add(vtq);
							pendingWrites.put(context.getRequestContext().getTarget(), values);

							if (useForce) {
								provider.forcePropertiesVTQ(pendingWrites);
							} else {
								provider.setPropertiesVTQ(pendingWrites);
							}
						}
					}
				}
			}
		} else {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide properties ",
					StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}

	/**
	 * Looks up the target as an instance service on the entity, builds its arguments, and returns
	 * the service's InfoTable.
	 */
	private static InfoTable executeService(GenericExecutionContext context) throws Exception {

		InfoTable result = null;

		RootEntity entity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(),
				context.getRequestContext().getEntityName());

		if (entity == null) {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing",
					StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (entity instanceof IServiceProvider) {

			IServiceProvider serviceProvider = (IServiceProvider) entity;
			ServiceDefinition serviceDefinition = null;
			String serviceName = context.getRequestContext().getTarget();

			// An unknown service name raises InvalidParameterException, not
			// InvalidRequestException.
			if ((serviceDefinition = serviceProvider.getInstanceServiceDefinition(serviceName)) == null) {
				throw new InvalidParameterException("Invalid service name: " + serviceName);
			}

			ValueCollection values = new ValueCollection();
			IPrimitiveType value;

			// For each declared parameter the value comes from the request parameter, else the
			// content, else the field's default value aspect; with none of these the argument is
			// left out.
			for (FieldDefinition field : serviceDefinition.getParameters().values()) {

				value = context.getRequestContext().getTypedParameter(field.getName(), field.getBaseType());
				if (value != null) {
					values.put(field.getName(), BaseTypes.ConvertToPrimitive(value, field.getBaseType()));
				} else {

					value = context.getRequestContext().getTypedContentParameter(field.getName(), field.getBaseType());
					if (value != null) {
						values.put(field.getName(), BaseTypes.ConvertToPrimitive(value, field.getBaseType()));
					} else if (field.getAspects().getDefaultValueAspect() != null) {
						values.put(field.getName(), field.getAspects().getDefaultValueAspect());
					}
				}
			}

			/*
			 * Process found service
			 */
			try {

				result = serviceProvider.processAPIServiceRequest(serviceName, values);

			} catch (Exception ex) {

				// The message names the service definition and provider along with the cause's
				// message.
				String message = buildComposerRegexKeyMessageForUnableToInvokeService(serviceDefinition.getName(), serviceProvider.getName(), ex.getMessage());
				if (ex instanceof GenericHTTPException) {
					GenericHTTPException exc = (GenericHTTPException) ex;
					// A nested GenericHTTPException is reported as STATUS_INTERNAL_ERROR,
					// replacing its own status code.
					throw new GenericHTTPException(exc.getMessage(), message, StatusCode.STATUS_INTERNAL_ERROR, exc);
				} else if (ex instanceof CouldNotConnectException) {
					// Connection failures map to STATUS_SERVICE_UNAVAILABLE.
					throw new GenericHTTPException(ex.getMessage(), message, StatusCode.STATUS_SERVICE_UNAVAILABLE, ex);
				} else {

					// Other failures become a plain Exception carrying only the composed message.
					throw new Exception(message);

				}
			}
		} else {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide services ", StatusCode.STATUS_NOT_IMPLEMENTED);
		}

		return result;
	}

	/**
	 * Fires an instance event on the entity with the current time and values taken from the
	 * request.
	 */
	private static void fireEvent(GenericExecutionContext context) throws Exception {

		RootEntity entity = BrilaBexEntityManager.getInstance().getEntityByBrilabexEntityType(context.getRequestContext().getEntityType(),
				context.getRequestContext().getEntityName());

		if (entity == null) {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not exist or is not yet associated with a Thing",
					StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (entity instanceof IEventProvider) {

			IEventProvider eventProvider = (IEventProvider) entity;
			EventDefinition eventDefinition = null;
			String eventName = context.getRequestContext().getTarget();

			if ((eventDefinition = eventProvider.getInstanceEventDefinition(eventName)) == null) {
				throw new InvalidParameterException("Invalid event name: " + eventName);
			}

			try {

				ValueCollection values;

				// With parameters and JSON content, each field of the event's data shape is read
				// from the content; with parameters only, they are passed as-is; with no
				// parameters, the whole content is parsed against the data shape.
				if (CollectionUtilities.isNonEmpty(context.getRequestContext().getParameters())) {
					if (context.getRequestContext().hasJsonContentParameter()) {
						DataShapeDefinition shapeDefinition = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition);
						values = new ValueCollection();
						for (FieldDefinition field : shapeDefinition.getFields().values()) {
							values.setValue(field.getName(), context.getRequestContext().getTypedContentParameter(field.getName(), field.getBaseType()));
						}
					} else {
						values = context.getRequestContext().getParameters();
					}
				} else {
					values = context.getRequestContext().getContentAsValueCollection(
							MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition));
				}

				// Inside the try, so a failure raised by the event itself is also reported as a
				// parse error.
				eventProvider.fireAPIEvent(eventDefinition, new DateTime(), values);

			} catch (Exception eParse) {
				// Any exception in this block, whatever its cause, surfaces as "Unable To Parse
				// Content" without the original exception attached.
				throw new InvalidParameterException("Unable To Parse Content");
			}

		} else {
			throw new InvalidRequestException("Entity " + context.getRequestContext().getEntityName() + " does not provide events ", StatusCode.STATUS_NOT_IMPLEMENTED);
		}
	}
}
