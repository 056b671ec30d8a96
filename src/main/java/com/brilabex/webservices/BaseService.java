/*
 * Serves a REST-style HTTP API for one kind of platform entity. The servlet name selects a
 * BaseManager, and each request is parsed into an HttpExecutionContext, run inside a transaction,
 * and routed by its function type to a list, read, query, create, write, update, invoke or delete
 * handler. Handlers resolve the named entity ("*" stands for the whole collection or a skeleton
 * instance) and check permissions. They then either change state, through the import processor,
 * property writes, permission collections or mapped services, or serialize a result as HTML, XML,
 * JSON, compressed JSON, CSV or binary through the process*Output helpers. Handlers report failure
 * by throwing exceptions that carry a status code. The service method owns the transaction, the
 * cache headers, the mapping of errors to statuses, the licensing rollback and commit, dispatch of
 * queued events after success, and cleanup of thread-local state.
 */
package com.brilabex.webservices;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.utils.StopWatch;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ExecutionException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.joda.time.DateTime;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.slf4j.Logger;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IPreview;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.networks.Network;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import java.util.concurrent.TimeoutException;
import org.json.JSONObject;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.subsystems.licensing.LicensingDeniedException;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.VTQList;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.ux.media.MediaEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED;
import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.navigation.Menu;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.serialization.html.HTMLHyperlinkCollection;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.webservices.context.HttpExecutionContext.RequestType;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.processors.ReflectionProcessorExtensionException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.security.sso.SSOException;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.valuestreams.QueryContext;
import com.brilabex.webservices.serialization.InfoTableBinaryConverter;
import com.brilabex.webservices.serialization.InfoTableCSVConverter;
import com.brilabex.webservices.serialization.InfoTableCompressedJSONConverter;
import com.brilabex.webservices.serialization.InfoTableHTMLConverter;
import com.brilabex.webservices.serialization.InfoTableJSONConverter;
import com.brilabex.webservices.serialization.InfoTableXMLConverter;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import org.json.JSONArray;


/**
 * Abstract servlet base for the entity endpoints. Each deployed subclass is reached under its own
 * servlet name, which getManager turns into the manager that owns the entities. handleList,
 * handleRead, handleInvoke and getManager are protected, so subclasses can replace how listing,
 * reading, invocation and manager lookup work.
 */
public abstract class BaseService extends HttpServlet {

	/**
	 * Application logger shared by every instance and subclass, because it is static and built for
	 * BaseService rather than for the runtime class.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseService.class);

	/**
	 * Key under which the per-request StopWatch timer is started, reported mid-way and stopped in
	 * service; all three calls must use the same key to measure one span.
	 */
	private static final String BASE_SERVICE_TIMER = "BaseService";

	/**
	 * Name of the request parameter that asks for CSV output formatted for spreadsheet import;
	 * handleInvoke reads a parameter of the same name to choose the EXPORT_CSV_FOR_EXCEL
	 * serialization mode.
	 */
	private static final String REQ_PARAM_EXPORT_CSV_FOR_EXCEL = "ExportCsvForExcel";

	/**
	 * Single shared ESAPI encoder used by writeResponseMessage to HTML-encode error text before it
	 * is placed into an HTML response body.
	 */
	private static final Encoder ESAPI_ENCODER = ESAPI.encoder();

	/**
	 * Security logger kept apart from the application logger; handleInvoke sends SSO failures
	 * here, with their whole cause chain.
	 */
	protected static Logger _secLogger = LogUtilities.getInstance().getSecurityLogger(BaseService.class);

	/**
	 * Builds the not-found text used across the handlers; for the entity name "Pump1" it returns
	 * "Entity Not Found : [Pump1]".
	 */
	private static final String buildComposerRegexKeyMessageForEntityNotFound(String entityName) {
		return new StringBuilder().append("Entity Not Found : [").append(entityName).append(']').toString();
	}

	/**
	 * Builds the text for a failed service call without detail; service "GetData" on provider
	 * "Line3" gives "Unable to Invoke Service GetData on Line3".
	 */
	private static final String buildComposerRegexKeyMessageForUnableToInvokeService(String serviceName,
			String serviceProviderName) {
		return new StringBuilder().append("Unable to Invoke Service ").append(serviceName).append(" on ")
				.append(serviceProviderName).toString();
	}

	/**
	 * Same text as the two-argument form with " : " and the detail appended, e.g. "Unable to
	 * Invoke Service GetData on Line3 : Service Definition does not exist".
	 */
	private static final String buildComposerRegexKeyMessageForUnableToInvokeService(String serviceName,
			String serviceProviderName, String detail) {
		return new StringBuilder().append("Unable to Invoke Service ").append(serviceName).append(" on ")
				.append(serviceProviderName).append(" : ").append(detail).toString();
	}

	/**
	 * Writes an error or status message into the response body through the context's writer. It
	 * does nothing when the context, the message or the writer is null, so callers in error paths
	 * can call it without guarding. For HTML responses the text is HTML-encoded so characters such
	 * as angle brackets and ampersands show literally instead of being read as markup; every other
	 * response type gets the raw text.
	 */
	private static final void writeResponseMessage(HttpExecutionContext context, String message) {
		if ((null == context) || (null == message)) {
			return;
		}
		PrintWriter writer = context.getWriter();
		if (null == writer) {
			return;
		}
		if ((context.getResponseType() != null)
				&& (context.getResponseType() == HttpExecutionContext.ResponseType.HTML)) {
			String encodedMessage = BaseService.ESAPI_ENCODER.encodeForHTML(message);
			writer.write(encodedMessage);
		} else {
			writer.write(message);
		}
	}

	/**
	 * Entry point for every HTTP method. It sets thread-local state, rejects requests while the
	 * server is not running, builds the context, sets cache headers and dispatches to one handler
	 * inside a transaction. Failures inside the transaction are turned into a status and message
	 * by the inner catch. Failures outside it are handled by the outer catches. The outer finally
	 * always commits the response and clears the thread-local context, because servlet container
	 * threads are reused across requests.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// An empty context is created first, so the outer catch and finally blocks have a non-null
		// context even when the request fails before the full context is built from the request
		// and response further down.
		HttpExecutionContext context = new HttpExecutionContext();

		// Default both the request and the response to UTF-8.
		request.setCharacterEncoding("UTF-8");
		// The response encoding is set here, before anything obtains the writer; under the servlet
		// API a charset set after getWriter has been called no longer takes effect.
		response.setCharacterEncoding("UTF-8");

		// One StopWatch covers the whole request; its elapsed time is logged once before the
		// transaction ends and again, when stopped, after it ends, so the gap between the two
		// shows the cost of ending the transaction.
		StopWatch stopWatch = new StopWatch();

		try {
			stopWatch.start(BaseService.BASE_SERVICE_TIMER);

			_logger.debug("Executing request [URI: {}]", request.getRequestURI());

			// getSession(false) returns an existing session only and never creates one, so
			// anonymous requests do not gain a session just by reaching this servlet.
			HttpSession session = request.getSession(false);
			if (session != null) {
				ThreadLocalContext.setSession(session);
			}
			// The request is stored so code deeper in the call chain can reach it through
			// ThreadLocalContext; cleanupContext in the outer finally removes it again.
			ThreadLocalContext.setRequestObject(request);
			// Only the presence of the "__trace__" parameter matters; any value, even an empty
			// one, turns tracing on for this thread.
			if (request.getParameter("__trace__") != null) {
				ThreadLocalContext.setTraceActive(true);
			}

			// Checked before any transaction starts, so the rejection is handled by the outer
			// catch blocks with nothing to roll back, and the client gets the service-unavailable
			// status carried by the exception.
			if (!BrilaBexServer.getInstance().isRunning()) {
				throw new InvalidRequestException("Brilabex Is Not Running",
						RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
			}

			// The full context is built from the servlet request and response; the method,
			// function type, entity type, entity name, characteristic and response type read below
			// all come from it.
			context = new HttpExecutionContext(request, response);
			try {
				// Opens the transaction that the inner finally ends with endTransactionRequired;
				// the inner catch calls TransactionFactory.failure so that ending it does not keep
				// a failed request's changes.
				TransactionFactory.beginTransactionRequired();
				// Conditional GET for media entities fetched as HTML: when all five conditions
				// hold, the entity's last-modified date is compared with the client's
				// If-Modified-Since header so an unchanged file can be answered with 304 and no
				// body.
				if ((context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET)
						&& (context.getRequestContext()
								.getFunctionType() == RESTAPIConstants.FunctionType.READ)
						&& (context.getRequestContext().getEntityType() != null)
						&& (context.getRequestContext()
								.getEntityType() == RelationshipTypes.BrilabexEntityTypes.MediaEntities)
						&& (context.getResponseType() == HttpExecutionContext.ResponseType.HTML)) {

					String ims = context.getRequest().getHeader("If-Modified-Since");

					if (ims != null) {
						// The entity is looked up before the date comparison; a missing entity
						// ends the request with 404 through the inner catch instead of an
						// unhelpful cache answer.
						RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
						if (entity == null) {
							throw new InvalidRequestException(
									"Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",
									RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}

						DateTime lmd = entity.getLastModifiedDate();
						try {
							// parseExpiresDate may throw on a malformed header; the catch below
							// then just sends Last-Modified and serves the full content, so a bad
							// header never blocks the read.
							DateTime cachedDate = DateUtilities.parseExpiresDate(ims);

							// The cached date is moved back 60 seconds before comparing. Example:
							// header 12:00:00 gives a threshold of 11:59:00; an entity modified at
							// 11:59:30 counts as changed and is served in full, while one modified
							// at 11:58:00 gets 304. Changes in the minute before the client's copy
							// are therefore still sent.
							boolean expired = lmd.isAfter(cachedDate.plusSeconds(-60));
							if (!(expired)) {
								// Returning here still runs both finally blocks, so the
								// transaction ends, licensing commits and the response is
								// committed. The success flag is not set on this path, so queued
								// events are not dispatched.
								response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_MODIFIED.httpCode());
								return;
							}
							// Last-Modified is sent with the full content so the client can send
							// it back as If-Modified-Since next time.
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						} catch (Exception eParse) {
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						}
					} else {
						// Without the header there is nothing to compare, but a missing entity
						// still gives 404 and a found one still gets Last-Modified for later
						// conditional requests.
						RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
						if (entity == null) {
							throw new InvalidRequestException(
									"Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",
									RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}
						DateTime lmd = entity.getLastModifiedDate();
						response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
					}
				} else if ((context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET)
						&& (context.getRequestContext()
								.getFunctionType() == RESTAPIConstants.FunctionType.LIST)
						&& (context.getRequestContext().getCharacteristic() != null)
						&& (context.getRequestContext().getCharacteristicName().equals("Avatar"))
						&& (context.getResponseType() == HttpExecutionContext.ResponseType.HTML)) {
					// The "*" wildcard asks for the manager's default avatar, which has no
					// per-entity date, so no cache headers are set for it.
					if ((context.getRequestContext().getEntityName() != null)
							&& (!(context.getRequestContext()
									.getEntityName()
					.equals("*")))) {
						String ims = context.getRequest().getHeader("If-Modified-Since");

						if (ims != null) {
							RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
							if (entity == null) {
								String entityName = context.getRequestContext().getEntityName();
								String message = BaseService
										.buildComposerRegexKeyMessageForEntityNotFound(entityName);
								throw new InvalidRequestException(message,
										RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
							}
							DateTime lmd = entity.GetAvatarDate();
							try {
								DateTime cachedDate = DateUtilities.parseExpiresDate(ims);

								boolean expired = lmd.isAfter(cachedDate.plusSeconds(-60));
								if (!(expired)) {
									response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_MODIFIED.httpCode());
									return;
								}
								response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
							} catch (Exception eParse) {
								response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
							}
						} else {
							RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
							if (entity == null) {
								String entityName = context.getRequestContext().getEntityName();
								String message = BaseService
										.buildComposerRegexKeyMessageForEntityNotFound(entityName);
								throw new InvalidRequestException(message,
										RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
							}
							DateTime lmd = entity.GetAvatarDate();
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						}
					} else if ((isPreviewRequest(context))
							&& (context.getRequestContext().getEntityName() != null)
							&& (!(context.getRequestContext()
									.getEntityName()
					.equals("*")))) {
						RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
						if (entity == null) {
							String entityName = context.getRequestContext().getEntityName();
							String message = BaseService.buildComposerRegexKeyMessageForEntityNotFound(entityName);
							throw new InvalidRequestException(message,
									RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}
						DateTime lmd = entity.getLastModifiedDate();
						response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
					}

				} else if (context.getResponseType() != HttpExecutionContext.ResponseType.CSV) {
					response.setHeader("Expires", "0");
					response.setHeader("Cache-Control", "no-store, no-cache");
					// addHeader appends a second Cache-Control value instead of replacing the one
					// set just above, so both directives are sent.
					response.addHeader("Cache-Control", "post-check=0, pre-check=0");
					response.setHeader("Pragma", "no-cache");
				} else {
					// CSV responses may be cached for one minute from now and are offered as a
					// download named data.csv instead of being shown inline.
					response.setHeader("Expires",
							DateUtilities.formatExpiresDate(new DateTime().plusMinutes(1)));
					response.setHeader("Content-Disposition", "attachment;filename=data.csv");
				}

				// Dispatch on function type. For CREATE, WRITE, UPDATE, INVOKE and DELETE, a GET
				// gets 403 without the handler running. No exception is thrown then, so the
				// transaction is still marked successful.
				switch (context.getRequestContext().getFunctionType()) {
					case LIST -> handleList(context);
					case READ -> handleRead(context);
					case QUERY -> handleQuery(context);
					case CREATE -> {
						if (context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET) {
							response.setStatus(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN.httpCode());
						} else {
							handleCreate(context);
						}
					}
					case WRITE -> {
						if (context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET) {
							response.setStatus(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN.httpCode());
						} else {
							handleWrite(context);
						}
					}
					case UPDATE -> {
						if (context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET) {
							response.setStatus(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN.httpCode());
						} else {
							handleUpdate(context);
						}
					}
					case INVOKE -> {
						if (context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET) {
							response.setStatus(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN.httpCode());
						} else {
							handleInvoke(context);
						}
					}
					case DELETE -> {
						if (context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET) {
							response.setStatus(RESTAPIConstants.StatusCode.STATUS_FORBIDDEN.httpCode());
						} else {
							handleDelete(context);
						}
					}
					// Any function type without its own case is treated as a listing.
					default -> handleList(context);
				}

				// Reached only when the handler returned without throwing; the inner finally reads
				// this flag to decide whether queued events may be dispatched.
				ThreadLocalContext.setTransactionSuccess(true);

			} catch (Exception e) {

				// Every failure from the transactional block lands here and is not rethrown. The
				// outer catch blocks therefore see only failures from outside this try, or from
				// its finally.
				LogUtilities.logExceptionDetails(getClass(), e);

				TransactionFactory.failure();

				_logger.warn("Transaction has been marked as a failure for request {}", request.getRequestURI());

				try {
					// Licensing changes made during the failed request are rolled back before the
					// error is written to the client.
					LicensingSubsystem.getSubsystemInstance().rollback();

					// Unwrap execution and invocation wrappers down to the underlying cause
					Throwable throwable = e;
					// Unwraps layers of ExecutionException and InvocationTargetException so a
					// status-bearing exception thrown inside an async or reflective call keeps its
					// status. Example: an ExecutionException wrapping an InvocationTargetException
					// wrapping an InvalidRequestException with 404 ends on the
					// InvalidRequestException and answers 404. If a wrapper has no cause, the
					// original exception is used instead.
					while ((throwable instanceof ExecutionException)
							|| (throwable instanceof InvocationTargetException)) {
						Throwable cause = throwable.getCause();
						if (null == cause) {
							throwable = e;
							break;
						}
						throwable = cause;
					}
					// Defaults to 500 with the exception's own message. A GenericHTTPException
					// supplies its status, when non-null, and its web status message, which can
					// differ from the logged message.
					RESTAPIConstants.StatusCode statusCode = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
					String message = throwable.getMessage();
					if (throwable instanceof GenericHTTPException) {
						GenericHTTPException ghe = (GenericHTTPException) throwable;
						RESTAPIConstants.StatusCode sc = ghe.getStatusCode();
						if (null != sc) {
							statusCode = sc;
						}
						message = ghe.getWebStatusMessage();
					}
					// The status is set before the body is written, because the body may commit
					// the response, after which a status can no longer be changed.
					response.setStatus(statusCode.httpCode());
					writeResponseMessage(context, message);

				} catch (Exception consume) {
					_logger.error("Error sending response", consume);
				}
			} finally {
				// The transaction is ended whether the handler succeeded or failed; failure() in
				// the catch is what makes ending it not keep the changes.
				_logger.debug("[elapsed {}] Ending transaction for request {}",
						stopWatch.elapsedAndReport(BaseService.BASE_SERVICE_TIMER), request.getRequestURI());
				TransactionFactory.endTransactionRequired();
				_logger.debug("[elapsed {}] Transaction was successfully ended for request {}",
						stopWatch.stopAndReport(BaseService.BASE_SERVICE_TIMER), request.getRequestURI());
				// Queued events go out only after a successful transaction has ended, so listeners
				// do not react to changes that were never kept. A dispatch failure is only logged,
				// because the response status is already settled.
				if (ThreadLocalContext.getTransactionSuccessStatus()) {
					try {
						ThreadLocalContext.dispatchQueuedEvents();
					} catch (Exception ePostProcessEvents) {
						_logger.error("Unable to post-process events after database commit",
								ePostProcessEvents);
					}
				}

				// Licensing commit runs on every path through this finally, including after the
				// rollback in the catch block above.
				LicensingSubsystem.getSubsystemInstance().commit();
			}
		} catch (ConcurrentModificationException concurrentEx) {
			LogUtilities.logExceptionDetails(getClass(), concurrentEx, true);

			_logger.error("Concurrent modification exception thrown during request: {}",
					concurrentEx.getMessage());

			response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());

			// Any partly written output is discarded before the message is written, so the body
			// holds only the error text.
			context.getResponse().resetBuffer();
			writeResponseMessage(context, concurrentEx.getMessage());
		} catch (GenericHTTPException httpEx) {
			LogUtilities.logExceptionDetails(getClass(), httpEx, true);

			_logger.error("Invalid request: {}", httpEx.getMessage());

			// The exception's status is used when it has one; otherwise the client sees 500.
			RESTAPIConstants.StatusCode sc = httpEx.getStatusCode();
			if (null != sc) {
				response.setStatus(sc.httpCode());
			} else {
				response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());
			}

			try {
				writeResponseMessage(context, httpEx.getWebStatusMessage());
			} catch (Exception consume) {
				_logger.error("Error writing the message to the response context: {}",
						consume.getMessage());
			}

		} catch (Exception e) {
			LogUtilities.logExceptionDetails(getClass(), e, true);

			_logger.error("Internal error: {}", e.getMessage());

			// Unexpected exceptions send the generic status message for 500 instead of the
			// exception text, so internal detail is only logged.
			response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());

			try {
				writeResponseMessage(context, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR
						.getStatusMessage());
			} catch (Exception consume) {
				_logger.error("Error writing the message to the response context: {}",
						consume.getMessage());
			}

		} finally {
			// When the request failed before the full context was built, the empty context has no
			// response yet; attaching the servlet response lets commitResponse finish it.
			if (context.getResponse() == null) {
				context.setResponse(response);
			}
			// The response is committed before cleanup, and cleanup always runs last, so no
			// thread-local state from this request is left on the reused thread.
			handleCommittingResponse(context);

			ThreadLocalContext.cleanupContext();
		}
	}

	/**
	 * Commits the context's response; a null context is skipped and any failure is logged rather
	 * than thrown, because it runs inside a finally.
	 */
	private void handleCommittingResponse(HttpExecutionContext context) {
		try {
			if (context != null) {
				context.commitResponse();
			}
		} catch (Exception consume) {
			LogUtilities.logExceptionDetails(getClass(), consume);
			_logger.error("Error sending the response: {}", consume.getMessage());
		}
	}

	/**
	 * Handles LIST requests. With no characteristic it lists the manager's entities through
	 * listQueryHelper. With one it serves Avatar and Preview images, entity-level views
	 * (ImplementingThings, Definition, Metadata and others), or a list service named by the
	 * entity's service mapping for that characteristic; anything left over goes to
	 * handleCharacteristicList. A servlet without a manager answers 405.
	 */
	protected void handleList(HttpExecutionContext context) throws Exception {
		BaseManager _manager = getManager();
		if (_manager != null) {
			String characteristic = context.getRequestContext().getCharacteristicName();
			if (StringUtilities.isNullOrEmpty(characteristic)) {
				InfoTable infoTable = listQueryHelper(context,_manager);
				// The base URL built from the servlet name becomes the link target for each row in
				// the HTML table, and the title reads e.g. "Thing Listing" for the Thing entity
				// type.
				processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(getServletName()), _manager.getEntityType().name() + " Listing", null);
			} else {
				String entityName = context.getRequestContext().getEntityName();
				// Avatar requests return raw image bytes; "*" gives the manager's default avatar
				// content, and a named entity is read through IAvatar, with 404 when the name is
				// unknown.
				if (characteristic.equals("Avatar")) {
					ImagePrimitive imagePrimitive = null;
					if (entityName.equals("*")) {
						imagePrimitive = new ImagePrimitive(_manager.getAvatarContent());
					} else {
						IAvatar avatarProvider = (IAvatar) _manager.getEntity(entityName);
						if (avatarProvider == null) {
							String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
							throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}
						imagePrimitive = avatarProvider.GetAvatar();
					}
					// The image's own MIME type is set and its bytes are written straight to the
					// output stream, skipping the format converters; the return stops any further
					// listing output.
					context.getResponse().setContentType(imagePrimitive.getMimeType());
					context.getOutputStream().write(imagePrimitive.getValue());
					return;
				} else if (characteristic.equals("Preview")) {
					RootEntity entity = _manager.getEntity(entityName);
					if (entity == null) {
						String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
						throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
					}

					if (entity instanceof IPreview) {
						ImagePrimitive imagePrimitive = ((IPreview)entity).GetPreview();
						context.getResponse().setContentType(imagePrimitive.getMimeType());
						context.getOutputStream().write(imagePrimitive.getValue());
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support Preview", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				}

				// For "*" a fresh skeleton instance is initialized with no context, so type-level
				// views such as Metadata or Definition work without any stored entity.
				RootEntity entity;
				if (entityName.equals("*")) {
					entity = _manager.getSkeletonInstance();
					entity.initializeEntity(ContextType.NONE);
				} else {
					entity = _manager.getEntity(entityName);
				}
				if (entity == null) {
					String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
					throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}

				// ImplementingThings lists things built from this entity. An optional name mask
				// becomes a LikeFilter on "name", and the query is bounded by maxItems and the
				// search tags.
				if (characteristic.equals("ImplementingThings")) {
					if (entity instanceof IImplementableEntity) {
						AndFilterCollection allFilters = new AndFilterCollection();
						if (StringUtilities.isNonEmpty(context.getNameMask())) {
							allFilters.addFilter(new LikeFilter("name", context.getNameMask(), true, true, false));
						}

						// Only the presence of "withPermissions" is tested, so "?withPermissions"
						// with no value still asks for permission columns.
						boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);
						InfoTable infoTable = ((IImplementableEntity) entity).queryImplementingThings(context.getMaxItems(), context.getSearchTags(), allFilters, bWithPermissions);
						// Rows are things, so the HTML links point at the Things servlet's base
						// URL rather than this servlet's.
						processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(RelationshipTypes.BrilabexRelationshipTypes.Things.name()), "Implementing Things Listing For " + entity.getEntityTypeAsString() + " : " + entityName, null);
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support ImplementingThings", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				} else if (characteristic.equals("ImplementingThingsWithData")) {
					if (entity instanceof IImplementableEntity) {
						AndFilterCollection allFilters = new AndFilterCollection();
						if (StringUtilities.isNonEmpty(context.getNameMask())) {
							allFilters.addFilter(new LikeFilter("name", context.getNameMask(), true, true, false));
						}
						boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);
						InfoTable infoTable = ((IImplementableEntity) entity).queryImplementingThingsWithData(context.getMaxItems(), context.getSearchTags(), allFilters, bWithPermissions);
						processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(RelationshipTypes.BrilabexRelationshipTypes.Things.name()), "Implementing Things With Data Listing For " + entity.getEntityTypeAsString() + " : " + entityName, null);
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support ImplementingThings", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				} else if (characteristic.equals("Definition")) {
					processDefinitionList(context, entity);
					return;
				} else if (characteristic.equals("Metadata")) {
					processMetadataList(context, entity, false);
					return;
				} else if (characteristic.equals("MetadataWithPermissions")) {
					processMetadataList(context, entity, true);
					return;
				} else if (characteristic.equals("InstanceMetadata")) {
					processInstanceMetadataList(context, entity, false);
					return;
				} else if (characteristic.equals("InstanceMetadataWithPermissions")) {
					processInstanceMetadataList(context, entity, true);
					return;
				} else if (characteristic.equals("FunctionDefinitions")) {
					if (entity instanceof ScriptFunctionLibrary) {
						processFunctionDefinitionList(context, entity);
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support FunctionDefinitions", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				} else if (characteristic.equals("Summary")) {
					// Summary returns the entity's summary information table in the requested
					// format, titled "<name> : Summary".
					InfoTable it = entity.GetSummaryInformation();
					processInfoTableOutput(context, it, entityName + " : Summary", null);
					return;
				} else if(entity instanceof IServiceProvider) {
					IServiceProvider sp = (IServiceProvider) entity;
					
					ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
					if(mapping != null) {
						String listService = mapping.getListService();
						if(StringUtilities.isNonEmpty(listService)) {

							// A mapping that names a list service the entity does not define is a
							// configuration error, so it answers 500 rather than 404.
							ServiceDefinition listServiceDefinition = sp.getInstanceServiceDefinition(listService);
							if(listServiceDefinition == null) {
								String message = buildComposerRegexKeyMessageForUnableToInvokeService(listService, sp.getName(), "Service Definition does not exist");
								throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
							}

							InfoTable result = null;
							try {
								ValueCollection values = new ValueCollection();
								
								// maxItems is passed only when the list service declares a
								// parameter of exactly that name; other services are called with
								// no arguments.
								FieldDefinition fieldDefinition = listServiceDefinition.getParameters().getFieldDefinition("maxItems");
								if(fieldDefinition != null) {
									values.put("maxItems", new NumberPrimitive((Number) Integer.valueOf(context.getMaxItems())));
								}
								
								result = sp.processAPIServiceRequest(listService, values);

							} catch (InvalidRequestException ire) {
								throw ire;
							} catch (TimeoutException toe) {
								String msg = listService + " timed out on " + sp.getName();
								throw new InvalidRequestException(msg,RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
							} catch (Exception ex) {
								String message = buildComposerRegexKeyMessageForUnableToInvokeService(listService,sp.getName());
								throw new InvalidRequestException(message,RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
							}
							
							// When the mapping also has a query service, rows become links to
							// "<base><entity>/<characteristic>/<key>", which handleQuery resolves
							// through the same mapping's query service.
							String queryService = mapping.getQueryService();
							if(StringUtilities.isNonEmpty(queryService)) {
								/* this list has a binding to a paginated query service so processing
								must be done the same as with list */
								String linkFieldName = "name";
								// Rows link by "name" when the result has that field and by "id"
								// otherwise; e.g. a result with fields id and value links each row
								// by its id.
								if(result.getField("name") == null)
								{
									linkFieldName = "id";
								}
								processInfoTableOutputWithColumnsAndLinks(context, result,RESTAPIConstants.buildBaseURL(getServletName()) + context.getRequestContext().getEntityName() + "/" + characteristic + "/", mapping.getDescription() + " listing for " + entityName,null,null, linkFieldName);
							} else {
								processInfoTableOutput(context, result, entityName + " : " + characteristic, null);
							}
							return;
						}
					}
				}
				// Reached when no characteristic above matched, or when the service mapping is
				// missing or has no list service.
				handleCharacteristicList(entityName, entity, context);
			}
		} else {
			// Servlets without a manager cannot list anything, so the method is reported as not
			// allowed.
			throw new InvalidRequestException("Invalid Request ", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Handles CREATE. It checks create permission, parses the new entity from a binary, XML or
	 * JSON body, enforces the system and extension object rules, validates the name and rejects
	 * duplicates with 409. The entity is then created through ImportProcessor, so creation follows
	 * the same path as importing content. HTML bodies get 501, and a null parse result gets 406.
	 */
	void handleCreate(HttpExecutionContext context) throws Exception {
		BaseManager _manager = getManager();
		RootEntity inputObject = null;

		if (_manager != null) {
			// Create permission is checked against the type, with a null entity, before the body
			// is parsed, so callers without permission are turned away before any deserialization
			// work.
			_manager.checkCreatePermission(null, false);

			SerializationOptions options = new SerializationOptions();

			if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
				throw new InvalidRequestException("Invalid Request", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
				// Binary uploads carry metadata as request parameters: name, description and tags
				// are built into a small JSON object, and the uploaded bytes become the new
				// entity's imported content.
				JSONObject minimalJSONObject = JSONUtilities.createJSON();
				minimalJSONObject.put("name", context.getRequestContext().getStringParameter("name"));
				minimalJSONObject.put("description", context.getRequestContext().getStringParameter("description"));
				minimalJSONObject.put("tags", TagCollection.fromString(context.getRequestContext().getStringParameter("tags")).toJSON());
				// Deserialization returns a future; waiting at most 30 of the default unit keeps a
				// stuck parse from holding the request, and a timeout surfaces as a 500 through
				// service.
				inputObject = (RootEntity) _manager.fromJSON(minimalJSONObject, options).get(30L, SerializationUtilities.DEFAULT_UNIT);
				inputObject.setImportedContent(context.getRequestContext().getBinaryContent());
			} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
				inputObject = (RootEntity) _manager.fromXML(context.getRequestContext().getXMLInput().getDocumentElement(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
			} else {
				inputObject = (RootEntity) _manager.fromJSON(context.getRequestContext().getJSONInput(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
			}
			if (inputObject != null) {

				//USER IMPORTS THAT INCLUDE A SYSTEM OBJECT ARE A NO-NO!, UNLESS IN DEV MODE AND USER IS ADMINISTRATOR, OR CURRENT USER IS A SUPERUSER
				if (inputObject.isSystemObject() && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
					if(ThreadLocalContext.getSecurityContext().isSuperUserContext() == false) {
						throw new Exception("User Imports Cannot Create System Objects");
					}
				}

				//USER IMPORTS THAT INCLUDE AN EXTENSION OBJECT ARE A NO-NO! Only superusers may create extension objects
				if (inputObject.isExtensionObject() && !ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
					throw new Exception("User Imports Cannot Create Extension Objects");
				}

				// The name is validated for the entity type before the duplicate check, so a
				// malformed name fails even when no entity with that name exists.
				EntityUtilities.validateEntityName(inputObject.getName(), inputObject.getEntityType());

				// Verify that another entity with this name doesn't exist
				RootEntity entity = _manager.getEntity(inputObject.getName());
				// An existing entity with the same name gives 409 instead of letting the import
				// overwrite it.
				if (entity != null) {
					throw new InvalidRequestException("Object With This Name Already Exists", RESTAPIConstants.StatusCode.STATUS_CONFLICT);
				}

				// Initialize export format
				ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();

				// One empty collection is added for each manager in the manager order, so the
				// import structure has an entry for every collection type, and only this manager's
				// entry holds the new entity.
				for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
					RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
					importedEntityCollections.put(manager.getCollectionType(), entityCollection);
				}

				// add new object to the collection
				importedEntityCollections.get(_manager.getCollectionType()).put(inputObject.getName(), inputObject);

				//create the import processor and import the collection
				String reason = context.getRequest().getParameter("reason");
				// The optional "reason" parameter (null when absent) goes into the import options
				// together with activating new entities, including subsystems and overwriting
				// property values.
				SerializationOptions importOptions = new SerializationOptions(reason, SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS,
						SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES);
				ImportProcessor importProcessor = new ImportProcessor();
				importProcessor.processImport(importedEntityCollections, importOptions);

				// JSON and compressed JSON clients receive "{}" so they always get a parseable
				// body; other formats get an empty body.
				addEmptyJsonToResponseIfNeeded(context);
			} else {
				throw new InvalidRequestException("Invalid Content Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		} else {
			throw new InvalidRequestException("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Refuses an update while another user holds the entity for editing. Example: user A has been
	 * editing since 09:00 and user B submits an update; B gets 409 naming A and the edit start
	 * time. A's own updates pass, as does any request carrying the "forceUpdate" parameter with
	 * any value.
	 */
	private void checkUpdateStatus(RootEntity entity, HttpExecutionContext context) throws Exception {
		// Let's see if someone is already editing this thing
		String user = ThreadLocalContext.getSecurityContext().getName();
		String editorName = entity.GetEditUserName();
		if (StringUtilities.isNonEmpty(editorName) && !user.equals(editorName) && context.getRequestContext().getParameter("forceUpdate") == null) {
			throw new InvalidRequestException("Unable To Update Entity: User " + entity.GetEditUserName() + " has been editing " + entity.getName() + " since " + DateUtilities.formatDateTime(entity.GetEditDate()), RESTAPIConstants.StatusCode.STATUS_CONFLICT);
		}
	}

	/**
	 * Optimistic concurrency check: if the stored entity was modified after the last-modified date
	 * carried by the submitted copy, the caller edited stale data. Example: stored 10:05 and
	 * submitted 10:00 gives 409; equal dates pass; "forceUpdate" skips the check.
	 */
	private void checkUpdateTime(RootEntity entity, RootEntity newEntity, HttpExecutionContext context) throws Exception {
		// Make sure the entity has not been modified since we got the object to edit (optimistic concurrency control)
		if (entity.getLastModifiedDate().isAfter(newEntity.getLastModifiedDate()) && context.getRequestContext().getParameter("forceUpdate") == null) {
			throw new InvalidRequestException("Unable To Update Entity: " + entity.getName() + " was modified on " + DateUtilities.formatDateTime(entity.getLastModifiedDate()), RESTAPIConstants.StatusCode.STATUS_CONFLICT);
		}
	}

	/**
	 * Handles UPDATE of a whole entity. It finds the entity (404 when missing), refuses built-in
	 * system objects outside development mode, checks update permission and the edit lock, parses
	 * the new version, checks for stale data, validates it against the existing one, and
	 * re-imports it. A characteristic in the URL gives 405, because only whole-entity updates go
	 * through here.
	 */
	private void handleUpdate(HttpExecutionContext context) throws Exception {
		BaseManager _manager = getManager();
		if (_manager != null) {
			// Determine the entity to update
			String entityName = context.getRequestContext().getEntityName();
			RootEntity entity = _manager.getEntity(entityName);

			// can't modify entities that don't exist
			if (entity == null) {
				throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			// Built-in System Extensions cannot be updated
			// Note: Built-in extensions are allowed to be updated when in development mode with an administrative account
			if ((entity.isSystemObject()) && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
				throw new InvalidRequestException("Built-In System Objects Cannot Be Modified", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			// Permission is checked before the edit lock, so a caller without update rights gets a
			// permission error rather than learning who is editing.
			_manager.checkUpdatePermission(entity, false);

			//check for locked for editing
			checkUpdateStatus(entity, context);

			String characteristic = context.getRequestContext().getCharacteristicName();
			if (StringUtilities.isNullOrEmpty(characteristic)) {
				RootEntity inputObject;
				ImportedEntityCollection entityCollections = null;
				// Parsing uses FILTER_PASSWORD_HASH_INFO, so password hash data in the body is
				// filtered during deserialization.
				SerializationOptions options = new SerializationOptions(SerializationOptions.SecurityOption.FILTER_PASSWORD_HASH_INFO);

				if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
					throw new InvalidRequestException("Invalid Request: " + characteristic, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
				} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
					JSONObject minimalJSONObject = JSONUtilities.createJSON();
					// For binary updates the name comes from the URL, not a parameter, so an
					// upload always targets the entity it was sent to.
					minimalJSONObject.put("name", entityName);
					minimalJSONObject.put("description", context.getRequestContext().getStringParameter("description"));
					minimalJSONObject.put("tags", TagCollection.fromString(context.getRequestContext().getStringParameter("tags")).toJSON());
					inputObject = (RootEntity) _manager.fromJSON(minimalJSONObject, options).get(30L, SerializationUtilities.DEFAULT_UNIT);

					// attach the uploaded binary content to the instance
					inputObject.setImportedContent(context.getRequestContext().getBinaryContent());

				} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
					inputObject = (RootEntity) _manager.fromXML(context.getRequestContext().getXMLInput().getDocumentElement(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
				} else {
					inputObject = (RootEntity) _manager.fromJSON(context.getRequestContext().getJSONInput(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);

				}
				// When the parser yields null, nothing is imported and no error is raised; the
				// request ends as a success with no body.
				if (inputObject != null) {
					// assert that the entity hasn't been modified since it was loaded
					checkUpdateTime(entity, inputObject, context);

					// Perform pre-update validation on the object
					inputObject.validateOnUpdate(entity);

					// Setup Export Format For Import for just this object
					entityCollections = new ImportedEntityCollection();
					for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
						RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
						entityCollections.put(manager.getCollectionType(), entityCollection);
					}

					// The owner is copied from the stored entity, so an update body cannot change
					// ownership.
					inputObject.setOwner(entity.getOwner());

					// Collection of this manager's type that receives the updated entity
					RootEntityCollection updatedEntityCollection = entityCollections.get(_manager.getCollectionType());

					// if the entity is a Thing then its ThingTemplate may not be changed
					if(inputObject.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
						String inputTemplateName = ((Thing)inputObject).getThingTemplateName();
						String existingTemplateName = ((Thing) entity).getThingTemplateName();
						if(StringUtilities.isNullOrEmpty(inputTemplateName) == false &&
								inputTemplateName.equals(existingTemplateName) == false) {
							throw new InvalidRequestException("Cannot Overwrite Existing Thing's ThingTemplate", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
						}
					}

					// Ensure that any hidden/not visible connections on the existing Network
					// are preserved on the new Network.
					if(inputObject.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.Network)) {
						Network inboundNetwork = (Network)inputObject;
						Network existingNetwork = (Network)entity;

						// Add existing not visible connections to the inbound network.
						inboundNetwork.addAllConnections(existingNetwork.getNotVisibleConnections());
					}

					updatedEntityCollection.put(inputObject.getName(), inputObject);

					// Create the import processor so we can put the imported objects in as updates
					String reason = context.getRequest().getParameter("reason");
					// The same import options as creation are used, with the optional "reason"
					// parameter passed through.
					SerializationOptions importOptions = new SerializationOptions(reason, SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS, SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES);
					ImportProcessor impProc = new ImportProcessor();

					impProc.processImport(entityCollections, importOptions);

					addEmptyJsonToResponseIfNeeded(context);

				}
			} else {
				throw new InvalidRequestException("Invalid Request: " + characteristic, RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
		} else {
			throw new InvalidRequestException("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}	

	/**
	 * Handles DELETE. Without a characteristic it deletes the entity itself. With one, it calls
	 * the delete service named by the entity's service mapping for that characteristic, passing
	 * the URL target. Missing entities give 404; system, editable system and extension objects
	 * give 403 before permission is even checked; and anything without a matching delete service
	 * gives 405.
	 */
	private void handleDelete(HttpExecutionContext context) throws Exception 
	{
		BaseManager _manager = getManager();
		if (_manager!=null)
		{
            String entityName = context.getRequestContext().getEntityName();
            RootEntity entity = _manager.getEntity(entityName);
            if(entity == null)
                throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            
            // system objects can never be deleted
            if(entity.isSystemObject())
                throw new InvalidRequestException("System Objects Cannot Be Deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
            	
        	if(entity.isEditableSystemObject()) {
        		throw new InvalidRequestException("Editable System Objects Cannot Be Deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
        	}
        	
         // extension objects cannot be deleted
            if(entity.isExtensionObject())
                throw new InvalidRequestException("Extension Objects Cannot Be Deleted", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);

            // Delete permission is checked after the object-kind rules, so protected objects are
            // refused with their specific message whatever the caller's rights.
            _manager.checkDeletePermission(entity, false);
			
			String characteristic = context.getRequestContext().getCharacteristicName();
			// Whole-entity deletion passes the optional "reason" parameter and false as the third
			// argument to the manager.
			if (StringUtilities.isNullOrEmpty(characteristic))
			{				
					_manager.deleteEntity(entity.getName(),
							context.getRequest().getParameter("reason"), false);
				
				addEmptyJsonToResponseIfNeeded(context);
				return;
			}else{
				// The URL target identifies the item to delete inside the entity, e.g. a row key,
				// and is handed to the mapped delete service.
				String target = context.getRequestContext().getTarget();
				if (entity instanceof IServiceProvider) {
					IServiceProvider sp = (IServiceProvider) entity;
					ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);

					if (mapping != null) {
						String deleteService = mapping.getDeleteService();

						if (StringUtilities.isNonEmpty(deleteService)) {
							ServiceDefinition deleteServiceDefinition = sp.getInstanceServiceDefinition(deleteService);
							
							if (deleteServiceDefinition != null) {
								try {
									ValueCollection values = new ValueCollection();
									
									// the target is passed in the last parameter of the delete service
									FieldDefinition fieldDefinition = null;
									// The loop keeps the last parameter in the definition's
									// iteration order. Example: parameters (category, key) means
									// key receives the target and category is not passed.
									for (FieldDefinition fd : deleteServiceDefinition.getParameters().values()) {
										fieldDefinition = fd;
									}
									if (fieldDefinition == null) {
										String message = buildComposerRegexKeyMessageForUnableToInvokeService(
												deleteService, 
												sp.getName(), 
												"Service Definition does not have any parameters");
										throw new InvalidRequestException(message, 
												RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
									}
									// The target string is converted to that parameter's base
									// type; a conversion failure lands in the generic catch and
									// becomes 500.
									values.put(fieldDefinition.getName(),
												BaseTypes.ConvertToPrimitive(target, fieldDefinition.getBaseType()));
									sp.processAPIServiceRequest(deleteService, values);	
									// Returning here skips the 405 at the end of the method, which
									// is only for requests no delete path handled.
									return;
									
								} catch (InvalidRequestException ire) {
									throw ire;
								} catch (TimeoutException toe){
									String msg = deleteService + " timed out on " + sp.getName();
									throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
								} catch(Exception ex) {
									String message = buildComposerRegexKeyMessageForUnableToInvokeService(
											deleteService, 
											sp.getName());
									throw new InvalidRequestException(message, 
											RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
								}
							}
							
							// Reached when the mapping names a delete service that the entity does
							// not define, which is treated as a server-side configuration error
							// (500).
							String message = buildComposerRegexKeyMessageForUnableToInvokeService(
									deleteService, 
									sp.getName(), 
									"Service Definition does not exist");
							throw new InvalidRequestException(message, 
									RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
						}
					}
				}
			}
			
			// no delete target was found, so we return an invalid request
			throw new InvalidRequestException ("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
			
		}
        
        else
        {
            throw new InvalidRequestException ("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);            
        }
	}
		
	/**
	 * Handles READ. "*" serializes a fresh skeleton instance of the type. A named entity is
	 * resolved (404 when missing) and then handled in one of three ways: a Mashup requested as
	 * HTML is redirected to the runtime page, a MediaEntity returns its content, and everything
	 * else is permission-checked and serialized as HTML, XML or JSON. A servlet without a manager
	 * answers 405.
	 */
	protected void handleRead(HttpExecutionContext context) throws Exception 
	{	
		BaseManager _manager = getManager();
        if (_manager!=null)
        {
            String entityName = context.getRequestContext().getEntityName();
            
            if (entityName.equals("*"))
            {
                // if we just want a skeleton instance, just grab it from the Manager
                RootEntity entity = _manager.getSkeletonInstance();
                entity.initializeEntity(ContextType.NONE);
                SerializationOptions options = new SerializationOptions();
                // Only HTML, XML, JSON and compressed JSON are written; CSV and binary responses
                // produce an empty body for this read.
                switch (context.getResponseType())
                {
                    case HTML:
                        // The HTML view adds hyperlinks from getEntityLinks so a browser can
                        // navigate to the entity's definitions and related lists.
                        processInfoTableOutput(context,entity.toInfoTable(),_manager.getEntityType().name()+" : "+ entityName,getEntityLinks(entity));
                        break;
                    case XML:
                        Document doc = XMLUtilities.createDocument();
                        // XML output uses the entity type name as the root element; the serializer
                        // future is awaited for at most 30 of the default unit.
                        Element element = entity.toXML(doc,_manager.getEntityType().name(),options).get(30, SerializationUtilities.DEFAULT_UNIT);
                        doc.appendChild(element);                        
                        processXMLOutput(context,doc);
                        break;
                    case JSON:
                    case COMPRESSEDJSON:
                        JSONObject jsonObject = entity.toJSON(options).get(30, SerializationUtilities.DEFAULT_UNIT);
                        processJSONOutput(context,jsonObject);
                        break;
                }
            }            
            else 
            {               

                RootEntity entity = _manager.getEntity(entityName);
                if(entity == null) {
                	String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
                    throw new InvalidRequestException(message,RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                }
                
                // if an extension mashup, validate access to the app the mashup belongs to
                if(entity instanceof Mashup && entity.isExtensionObject() && !LicensingSubsystem.getSubsystemInstance().hasLicensedAccess(entityName)) {
	               	throw new LicensingDeniedException("You don't have a valid license.  Ask your administrator for access to the following license feature: " + LicensingSubsystem.getSubsystemInstance().getEntityAssociatedAppLicenseName(entityName), RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
                }
                
                // if a mashup and referenced as an HTML entity redirect to the runtime
                if (entity instanceof Mashup && context.getResponseType()== HttpExecutionContext.ResponseType.HTML)
                {
                    Mashup mashup = (Mashup)entity;
                    // build up the Parameters
                    ValueCollection parameterValues = new ValueCollection();
                    
                    // check to see if any parameters were passed
                    switch (context.getRequestType())
                    {
                        case HTML:
                            // Form requests: only parameters the mashup declares are taken, and
                            // each is converted to the declared base type.
                            for (FieldDefinition parameter : mashup.getParameters().values())
                            {
                                if (context.getRequestContext().getParameter(parameter.getName()) !=null)
                                {
                                    parameterValues.put(parameter.getName(),BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(parameter.getName()), parameter.getBaseType()));
                                }
                            }
                            break;
                        case XML:
                            try
                            {
                                // XML requests: each declared parameter is read from a child
                                // element of the document root; missing elements are skipped.
                                Element docElement = context.getRequestContext().getXMLInput().getDocumentElement();
                                for (FieldDefinition parameter : mashup.getParameters().values())
                                {
                                    String sValue= XMLUtilities.getChildElementValueByTagNameWithNull(docElement, parameter.getName());
                                    if (sValue!= null)
                                    {
                                        parameterValues.put(parameter.getName(), BaseTypes.ConvertToPrimitive(sValue, parameter.getBaseType()));
                                    }
                                }
                            }
                            catch (Exception eParse)
                            {
                                throw new InvalidRequestException("Unable To Parse XML Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                            }
                            break;
                        case JSON:
                          try
                          {
                              // JSON requests: a declared parameter is taken only when the body
                              // has that key, and its value is converted to the parameter's base
                              // type.
                              JSONObject jsonObject = context.getRequestContext().getJSONInput();
                              for (FieldDefinition parameter : mashup.getParameters().values())
                              {
                                  if (jsonObject.opt(parameter.getName())!=null)
                                  {
                                      parameterValues.put(parameter.getName(), BaseTypes.ConvertToPrimitive(jsonObject.get(parameter.getName()), parameter.getBaseType()));
                                  }
                              }
                          }
                          catch (Exception eParse)
                          {
                              throw new InvalidRequestException("Unable To Parse JSON Request",RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                          }
                            break;                            

                    }
                    
                    // redirect back to the runtime/index page with the name of the mashup
                    StringBuilder redirectURL = new StringBuilder();
                    // The runtime page is given the mashup name in the fragment normally and in
                    // the query string when SSO is enabled. Example: mashup "Dash" with query
                    // "a=1" and no SSO gives "/Brilabex/Runtime/index.html#mashup=Dash&a=1". In
                    // that case the original query ends up inside the fragment.
                    redirectURL.append("/Brilabex/Runtime/index.html");
                    if(!ThreadLocalContext.getSSOContext().isSSOEnabled())
                    {
                        redirectURL.append("#mashup=");
                    }
                    else
                    {
                        redirectURL.append("?mashup=");
                    }
                    redirectURL.append(entityName);
                    
                    if(context.getRequest().getQueryString() != null) {
                        redirectURL.append("&" + context.getRequest().getQueryString());
                    }
                    
                    // The context records the redirect before it is sent, marking that this
                    // response was answered with a redirect rather than a body.
                    context.setWasRedirected(true);
                    ESAPI.httpUtilities().sendRedirect(context.getResponse(), redirectURL.toString());
                }
               
                else if(entity instanceof MediaEntity && context.getResponseType() != HttpExecutionContext.ResponseType.JSON) {
               	 _manager.checkReadPermission(entity, false);
               	 if(context.getResponseType() == HttpExecutionContext.ResponseType.HTML) {
               		 Object contentResult = ((MediaEntity)entity).getContent(context);
               		 if(contentResult != null && contentResult instanceof ImagePrimitive) {
               			 ImagePrimitive imagePrimitive = (ImagePrimitive)contentResult;
               			 context.getResponse().setContentType(imagePrimitive.getMimeType());
               			 context.getOutputStream().write(imagePrimitive.getValue());
               		 }
               	 }
                }
                
                else {
                    // Read permission is checked on the cached entity first. readEntity then
                    // fetches the version to serialize, and a null result still gives 404.
                    _manager.checkReadPermission(entity, false);
                    
                    entity = _manager.readEntity(entityName,false);
                    if(entity == null) {
                        throw new InvalidRequestException(buildComposerRegexKeyMessageForEntityNotFound(entityName), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
                    }
                     
                    // Output uses FILTER_PASSWORD_HASH_INFO so password hash data is filtered from
                    // the serialized entity.
                    SerializationOptions options = new SerializationOptions( SerializationOptions.SecurityOption.FILTER_PASSWORD_HASH_INFO );
                    switch (context.getResponseType())
                    {
                       case HTML:
                           processInfoTableOutput(context,entity.toInfoTable(),_manager.getEntityType().name()+" : "+ entityName,getEntityLinks(entity));
                           break;
                       case XML:
                           Document doc = XMLUtilities.createDocument();
                           Element element = entity.toXML(doc,_manager.getEntityType().name(),options).get(30, SerializationUtilities.DEFAULT_UNIT);
                           doc.appendChild(element);                        
                           processXMLOutput(context,doc);
                           break;
                       case JSON:
                       case COMPRESSEDJSON:
                           JSONObject jsonObject = entity.toJSON(options).get(30, SerializationUtilities.DEFAULT_UNIT);
                           processJSONOutput(context,jsonObject);
                           break;
                    }                    
                }
            }
            
        }
        else throw new InvalidRequestException ("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
        
	}
	
	/**
	 * Handles WRITE. The Properties characteristic writes property values inline. Any other
	 * characteristic is offered in turn to the permission writers and the configuration writer,
	 * and the first to return true has handled it. If none match, the answer is 405.
	 */
	private void handleWrite(HttpExecutionContext context) throws Exception {
	
		boolean isWriteHandled = false;
		String characteristic = context.getRequestContext().getCharacteristicName();

        // Default options shared by the XML value parsing below and the configuration writer.
        SerializationOptions options = new SerializationOptions();

		// The characteristic is matched case-insensitively, so "properties" and "Properties" both
		// take this path.
		if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name())) {
			BaseManager _manager = getManager();
			String entityName = context.getRequestContext().getEntityName();
			String target = context.getRequestContext().getTarget();

			final RootEntity entity = _manager.getEntity(entityName);
			if (entity == null)
				throw new InvalidRequestException("Object With This Name Does Not Exist",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

			// An entity without properties gives 501, since the characteristic is valid but not
			// supported by this entity.
			if (!(entity instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties",
						RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);

			IPropertyProvider propertyProvider = (IPropertyProvider) entity;

			// One timestamp is taken for the whole request, so every value written by a wildcard
			// write carries the same time.
			DateTime eventTime = new DateTime();
			// With target "*" the body or parameters may set many properties at once; names that
			// are not properties of the entity are ignored rather than rejected.
			if (target.equals("*")) // this is a wildcard property case
			{
				// Writes are collected per property name into a VTQ list (value, time, quality)
				// and applied in a single setPropertiesVTQ call after authorization.
				HashMap<String,VTQList> pendingWrites = new HashMap<>();
				// Form requests: each request parameter whose name is a property is converted to
				// that property's type and queued with quality GOOD.
				if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
					for (String propertyName : context.getRequestContext().getParameters().keySet()) {
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;

							// Get the property value as an Object
							Object propValue = context.getRequestContext().getParameter(propertyName);
							if (propValue != null) {
								value = BaseTypes.ConvertToPrimitive(propValue,
										propertyProvider.getPropertyType(propertyName));
								if (!pendingWrites.containsKey(propertyName)){
									pendingWrites.put(propertyName, new VTQList());
								}

                                VTQList writeQueue = pendingWrites.get(propertyName);
                                writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
							}
						}
					}
				} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
					// XML requests: each child element of the root names a property and its
					// content is parsed with that property's type. Only the parsed value is kept;
					// time and quality are replaced with this request's time and GOOD.
					ArrayList<Element> eValues = XMLUtilities.getChildElements(
							context.getRequestContext().getXMLInput().getDocumentElement());

					for (Element eValue : eValues) {
						String propertyName = eValue.getNodeName();
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;
							value = VTQ
									.fromXMLTyped(propertyProvider.getPropertyType(propertyName), eValue, options)
									.getValue();
							if (!pendingWrites.containsKey(propertyName)){
								pendingWrites.put(propertyName, new VTQList());
							}

                            VTQList writeQueue = pendingWrites.get(propertyName);
                            writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
						}
					}
				} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
					// Binary requests carry property values as request parameters, handled exactly
					// like form requests.
					for (String propertyName : context.getRequestContext().getParameters().keySet()) {
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;

							// Get the property value as an Object
							Object propValue = context.getRequestContext().getParameter(propertyName);
							if (propValue != null) {
								value = BaseTypes.ConvertToPrimitive(propValue,
										propertyProvider.getPropertyType(propertyName));
								if (!pendingWrites.containsKey(propertyName)){
									pendingWrites.put(propertyName, new VTQList());
								}

                                VTQList writeQueue = pendingWrites.get(propertyName);
                                writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
							}
						}
					}
				} else {

					// JSON requests: each key naming a property is converted to its type. Missing
					// and JSON null values are skipped, so a wildcard write cannot set a property
					// to null.
					Iterator<String> iPropertyNames = context.getRequestContext().getJSONInput().keys();
					while (iPropertyNames.hasNext()) {
						String propertyName = iPropertyNames.next();
						if (propertyProvider.hasProperty(propertyName)) {
							IPrimitiveType value = null;
							Object valueObject = context.getRequestContext().getJSONInput().opt(propertyName);
							if ((valueObject == null) || (valueObject == JSONObject.NULL))
								continue;

	                        value = BaseTypes.ConvertToPrimitive(valueObject,propertyProvider.getPropertyType(propertyName));
	                        if (!pendingWrites.containsKey(propertyName)){
								pendingWrites.put(propertyName, new VTQList());
							}

                            VTQList writeQueue = pendingWrites.get(propertyName);
                            writeQueue.add(new VTQ(value,eventTime,QualityStatus.GOOD));
						}
					}					
				}
				// Write authorization is checked for every queued property before any value is
				// set, so one denied property stops the whole batch and nothing is written.
				if(entity instanceof IRunTimeSecurableEntity) 
				{
					for(String propertyName : pendingWrites.keySet())
					{
						((IRunTimeSecurableEntity)entity).checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(),false);
						
					}
				}
				// perform the write
				propertyProvider.setPropertiesVTQ(pendingWrites);
				
			} else { // non-wildcard case; single value

				// Non-wildcard case: the target is the single property to write; an unknown
				// property name gives 404.
				String prop = target;

				if (propertyProvider.hasProperty(prop)) {
					IPrimitiveType value = null;
					// Form requests take the value from the "value" parameter; a missing parameter
					// and a value that cannot be converted to the property's type both give 400.
					if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
						Object oValue = null;
						oValue = context.getRequestContext().getParameter("value");

						if (oValue == null)
							throw new InvalidRequestException("No Property Value Provided",
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

						try {
							value = BaseTypes.ConvertToPrimitive(oValue, propertyProvider.getPropertyType(prop));
						} catch (Exception ex) {
							throw new InvalidRequestException(
									"Invalid Property Value Provided: " + ex.getMessage(),
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
					} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
						// XML requests parse the whole document root as a VTQ of the property's
						// type and keep only its value.
						value = VTQ
								.fromXMLTyped(propertyProvider.getPropertyType(prop),
										context.getRequestContext().getXMLInput().getDocumentElement(), options)
								.getValue();
					} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
						// Binary requests also take the value from the "value" parameter, with the
						// same 400 responses as form requests.
						Object oValue = null;
						oValue = context.getRequestContext().getParameter("value");

						if (oValue == null)
							throw new InvalidRequestException("No Property Value Provided",
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

						try {
							value = BaseTypes.ConvertToPrimitive(oValue, propertyProvider.getPropertyType(prop));
						} catch (Exception ex) {
							throw new InvalidRequestException(
									"Invalid Property Value Provided: " + ex.getMessage(),
									RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
						}
					} else {
						// JSON requests must use the property name as the key, e.g.
						// {"Temperature": 21} for target Temperature; a missing key gives 406.
						Object valueObject = context.getRequestContext().getJSONInput().opt(prop);
						if (valueObject == null)
							throw new InvalidRequestException(
									"JSON Content for " + prop + " Was Not Valid" + characteristic,
									RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

						value = BaseTypes.ConvertToPrimitive(valueObject, propertyProvider.getPropertyType(prop));
					}
				
					// If conversion yields null, nothing is written, yet the request still ends as
					// handled.
					if (value!=null)
					{
						HashMap<String,VTQList> pendingWrites = new HashMap<>();
						VTQList values = new VTQList();
						values.add(new VTQ(value,eventTime,QualityStatus.GOOD));
						pendingWrites.put(prop, values);
						
						// The same per-property write authorization as the wildcard path, applied
						// to the single queued property.
						if(entity instanceof IRunTimeSecurableEntity) 
						{
							for(String propertyName : pendingWrites.keySet())
							{
								((IRunTimeSecurableEntity)entity).checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, ThreadLocalContext.getSecurityContext(),false);
							}
						}
						
						propertyProvider.setPropertiesVTQ(pendingWrites);
					}
				} else
					throw new InvalidRequestException("Unable To Write " + target + " on " + entityName
							+ " - Invalid Property : " + prop + " in " + propertyProvider.getName(),
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			// Marks the Properties path as handled so the common success output below runs.
			isWriteHandled = true;
		
		} else if (handleDesignTimePermissionWrite(context) || handleVisibilityPermissionWrite(context) || handleRunTimePermissionWrite(context)
				|| handleInstanceDesignTimePermissionWrite(context) || handleInstanceVisibilityPermissionWrite(context) || handleInstanceRunTimePermissionWrite(context)
				|| handleConfigurationWrite(context, options)) {
			isWriteHandled = true;
		} 

		// Successful writes answer JSON clients with "{}" and other formats with an empty body.
		if (isWriteHandled) {
			addEmptyJsonToResponseIfNeeded(context);
			return;
		} else {
			throw new InvalidRequestException("Invalid Request ",
					RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

    /**
     * Handles QUERY. Properties goes straight to handleCharacteristicQuery. The permission query
     * and check helpers are then tried in a fixed order, and each returns true only when the
     * characteristic is its own. After that, an entity service mapping with a query service is
     * used, and otherwise the request falls back to handleCharacteristicQuery.
     */
    private void handleQuery(HttpExecutionContext context) throws Exception {
	    // Handle the different query characteristics
	    String characteristic = context.getRequestContext().getCharacteristicName();
	    if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name())) {
		    BaseManager _manager = getManager();
		    String entityName = context.getRequestContext().getEntityName();
		    RootEntity entity = _manager.getEntity(entityName);
		    if (entity == null) {
			    String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
			    throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		    }
		    this.handleCharacteristicQuery(entityName, entity, context);
		    return;
	    }
	    // The first helper that recognizes the characteristic writes the response, and the query
	    // ends there.
	    if (this.handleDesignTimePermissionQuery(context))
		    return;
	    if (this.handleVisibilityPermissionQuery(context))
		    return;
	    if (this.handleRunTimePermissionQuery(context))
		    return;
	    if (this.handleInstanceDesignTimePermissionQuery(context))
		    return;
	    if (this.handleInstanceVisibilityPermissionQuery(context))
		    return;
	    if (this.handleInstanceRunTimePermissionQuery(context))
		    return;
	    if (this.handleDesignTimePermissionCheck(context))
		    return;
	    if (this.handleVisibilityPermissionCheck(context))
		    return;

	    // We have a URL that is probably for a Service Mapping. Lets check
	    // it out.
	    BaseManager _manager = getManager();
	    String entityName = context.getRequestContext().getEntityName();
	    RootEntity entity = _manager.getEntity(entityName);
	    if (entity == null) {
		    String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
		    throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	    }
	    String target = context.getRequestContext().getTarget();

	    // Get the query service out of the service mapping, if it exists
	    if (entity instanceof IServiceProvider) {
		    IServiceProvider sp = (IServiceProvider) entity;
		    ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
		    if (mapping != null) {
			    String queryService = mapping.getQueryService();
			    if (StringUtilities.isNonEmpty(queryService)) {
				    ServiceDefinition queryServiceDefinition = sp.getInstanceServiceDefinition(queryService);
				    if (queryServiceDefinition != null) {
					    InfoTable result = null;
					    try {
						    ValueCollection values = new ValueCollection();
						    FieldDefinition maxItemsFieldDefinition = queryServiceDefinition.getParameters().getFieldDefinition("maxItems");
						    if (maxItemsFieldDefinition != null) {
							    values.put("maxItems", new NumberPrimitive((Number) Integer.valueOf(context.getMaxItems())));
						    }
						    // Do we have a string field?
						    FieldDefinition fieldDefinition = null;
						    for (FieldDefinition fd : queryServiceDefinition.getParameters().values()) {
							    if (fd.getBaseType() == BaseTypes.STRING) {
								    fieldDefinition = fd;
								    break;
							    }
						    }

						    // A query service with no STRING parameter cannot receive the target,
						    // so the call is refused with 500.
						    if (fieldDefinition == null) {
							    String message = buildComposerRegexKeyMessageForUnableToInvokeService(queryService,sp.getName(),"Service Definition does not have any parameters" );
							    throw new InvalidRequestException( message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
						    }

						    values.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(target, fieldDefinition.getBaseType()));

						    result = sp.processAPIServiceRequest(queryService, values);
					    } catch (InvalidRequestException ire) {
						    throw ire;
					    } catch (TimeoutException toe) {
						    String msg = queryService +  " timed out on " + sp.getName();
						    throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
					    } catch (Exception ex) {
						    String message = buildComposerRegexKeyMessageForUnableToInvokeService(queryService,sp.getName() );
						    throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
					    }
					    // The service result is written in the requested format, titled "<entity>
					    // : <characteristic>".
					    this.processInfoTableOutput(context, result, entityName + " : " + characteristic, null);
					    return;//exit after we successful process the query
				    }

				    // Reached when the mapping names a query service the entity does not define.
				    String message = buildComposerRegexKeyMessageForUnableToInvokeService(queryService, sp.getName(),"Service Definition does not exist");
				    throw new InvalidRequestException(message,RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			    }
		    }
	    }

	    // Reached when the entity has no matching mapping or query service, so the characteristic
	    // is treated as a built-in one.
	    this.handleCharacteristicQuery(entityName, entity, context);
    }

    /**
     * Entity-level listings for characteristics that handleList did not handle: current property
     * values (plain or with quality and time), the names of effective and instance property,
     * service and event definitions, and the current user's runtime permissions of one type.
     * Unknown characteristics give 405.
     */
    private void handleCharacteristicList(String entityName, RootEntity entity, HttpExecutionContext context) throws Exception {
	    String characteristic = context.getRequestContext().getCharacteristicName();
	    BaseManager manager = getManager();
	    if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name())) {
		    if (!(entity instanceof IPropertyProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IPropertyProvider) entity).getPropertyValuesAsInfoTable();
		    // Property values use the vertical layout, and 30 is passed as the HTML refresh rate.
		    this.processInfoTableVerticalOutput(context, infoTable, "Property Listing For " + entityName, null, 30);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.PropertiesVTQ.name())) {
		    if (!(entity instanceof IPropertyProvider)) {
			    throw new InvalidRequestException("This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    }

		    InfoTable infoTable = ((IPropertyProvider) entity).getPropertyValuesAsVTQInfoTable();
		    this.processInfoTableVerticalOutput(context, infoTable, "Property Listing For " + entityName, null, 30);
		    return;
	    }
	    // Definition listings check read permission first and return only definition names; each
	    // row links to "<base><entity>/PropertyDefinitions/<name>", which
	    // handleCharacteristicQuery serves.
	    if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IPropertyProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IPropertyProvider) entity).getInstancePropertyDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name() + "/", "Effective Property Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name())) {

		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IServiceProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Services", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IServiceProvider) entity).getInstanceServiceDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name() + "/", "Effective Service Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name())) {
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IEventProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Events", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IEventProvider) entity).getInstanceEventDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name() + "/", "Effective Event Definition Listing For " + entityName, null);
		    return;
	    }
	    // The instance definition listings require IInstanceRunTimeSecurable, and the names come
	    // from the entity's own instance metadata rather than its effective definitions.
	    if (characteristic.equalsIgnoreCase("InstancePropertyDefinitions")) {
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IInstanceRunTimeSecurable))
			    throw new InvalidRequestException("This Entity Does Not Provide Instance Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);

		    InfoTable infoTable = entity.getInstanceMetadata().getPropertyDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + "InstancePropertyDefinitions" + "/", "Effective Instance Property Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase("InstanceServiceDefinitions")) {

		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IInstanceRunTimeSecurable)) {
			    throw new InvalidRequestException("This Entity Does Not Provide Instance Services", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    }

		    InfoTable infoTable = entity.getInstanceMetadata().getServiceDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + "InstanceServiceDefinitions" + "/", "Effective Instance Service Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase("InstanceEventDefinitions")) {
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IInstanceRunTimeSecurable)) {
			    throw new InvalidRequestException("This Entity Does Not Provide Instance Events", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    }

		    InfoTable infoTable = entity.getInstanceMetadata().getEventDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + "InstanceEventDefinitions" + "/", "Effective Instance Event Definition Listing For " + entityName, null);
		    return;
	    }
	    // A runtime permission type used as the characteristic lists the current user's
	    // permissions of that type on the entity for all targets ("*").
	    if (PermissionTypes.isRunTimePermission(characteristic)) {
		    if (!(entity instanceof IRunTimeSecurable))
			    throw new InvalidRequestException("This Entity Does Not Have RunTime Permissions", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = entity.GetPermissionsForCurrentUser(characteristic, "*");
		    this.processInfoTableOutput(context, infoTable, characteristic + " Permission Listing For " + ThreadLocalContext.getSecurityContext().getName() + " On " + entityName, null);
		    return;
	    }
	    throw new InvalidRequestException("Invalid Request ", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
    }
	/**
	 * Target-level counterpart of handleCharacteristicList: it returns one property value, a
	 * single effective or instance definition, or the current user's permissions on a single
	 * target. The URL target names the property, definition or permission target. Definitions are
	 * written as HTML tables, XML or JSON, and CSV or binary produce no body.
	 */
	private void handleCharacteristicQuery(String rootentityname, RootEntity root, HttpExecutionContext context)
		throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();
		BaseManager manager = getManager();
		// An empty option set, so definitions are serialized without any mode or security options.
		SerializationOptions fieldExclusionObject = new SerializationOptions(new SerializationOption[0]);

		if(characteristic.equalsIgnoreCase(Characteristic.Properties.name()))
		{
			if(!(root instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties", STATUS_NOT_IMPLEMENTED);

			PropertyDefinition pdef = ((IPropertyProvider) root).getInstancePropertyDefinition(target);
			if(pdef == null)
				throw new InvalidRequestException("Entity [" + root.getName() + " does not have a property named [" + target + "]", STATUS_NOT_FOUND);

			// Image properties requested as HTML are sent as raw image bytes; reading them first
			// requires PropertyRead authorization for that property.
			if(pdef.getBaseType() == BaseTypes.IMAGE && context.getResponseType() == HttpExecutionContext.ResponseType.HTML)
			{
				IPropertyProvider propertyProvider = (IPropertyProvider) root;
				root.checkRunTimeAuthorization(PermissionTypes.PropertyRead, pdef.getName(), ThreadLocalContext.getSecurityContext(), false);

				ImagePrimitive img = (ImagePrimitive) propertyProvider.getPropertyValue(target);
				context.getResponse().setContentType(img.getMimeType());
				context.getOutputStream().write(img.getValue());

				return;
			}

			// Every other property value is returned as a one-property info table in the requested
			// format.
			InfoTable table = ((IPropertyProvider) root)
				.getPropertyValueAsInfoTable(target);

			processInfoTableOutput(context, table, "Property Value For " + rootentityname + " : " + target, null);
		}
		else if(characteristic.equalsIgnoreCase(Characteristic.PropertiesVTQ.name()))
		{
			if(!(root instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties", STATUS_NOT_IMPLEMENTED);

			InfoTable table = ((IPropertyProvider) root)
				.getPropertyValueAsVTQInfoTable(target);

			processInfoTableOutput(context, table, "Property Value For " + rootentityname + " : " + target, null);
		}
		else if(characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.PropertyDefinitions.name()))
		{
			// Read permission is checked before the definition is looked up, so callers without
			// rights cannot probe which definitions exist.
			manager.checkReadPermission(root, false);
			if(!(root instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties", STATUS_NOT_IMPLEMENTED);

			PropertyDefinition pd = ((IPropertyProvider) root).getInstancePropertyDefinition(target);

			if(pd == null)
				throw new InvalidRequestException("Property Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(pd),
						root.getEntityType() + " : " + rootentityname + " Property Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element pdElement = pd.toXML(doc, BrilabexRelationshipTypes.PropertyDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(pdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject pdjson = pd.toJSON(fieldExclusionObject);
					processJSONOutput(context, pdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.ServiceDefinitions.name()))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IServiceProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Services", STATUS_NOT_IMPLEMENTED);

			ServiceDefinition sd = ((IServiceProvider) root).getInstanceServiceDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Service Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Service Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement = sd.toXML(doc, BrilabexRelationshipTypes.ServiceDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject sdjson = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, sdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.EventDefinitions.name()))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IEventProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Events", STATUS_NOT_IMPLEMENTED);

			EventDefinition sd = ((IEventProvider) root).getInstanceEventDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Event Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Event Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement =
						sd.toXML(doc, BrilabexRelationshipTypes.EventDefinition.name(), fieldExclusionObject);
					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject jsonobject = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, jsonobject);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase("InstancePropertyDefinitions"))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IInstanceRunTimeSecurable))
				throw new InvalidRequestException("This Entity Does Not Provide Instance Properties",
					STATUS_NOT_IMPLEMENTED);

			// Instance definitions are looked up in the entity's own instance metadata, so ones
			// inherited through its effective shape are not found here.
			PropertyDefinition pd = root.getInstanceMetadata().getPropertyDefinition(target);

			if(pd == null)
				throw new InvalidRequestException("Instance Property Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(pd),
						root.getEntityType() + " : " + rootentityname + " Property Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element pdElement = pd.toXML(doc, BrilabexRelationshipTypes.PropertyDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(pdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject pdjson = pd.toJSON(fieldExclusionObject);
					processJSONOutput(context, pdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase("InstanceServiceDefinitions"))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IInstanceRunTimeSecurable))
				throw new InvalidRequestException("This Entity Does Not Provide Instance Services", STATUS_NOT_IMPLEMENTED);

			ServiceDefinition sd = root.getInstanceMetadata().getServiceDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Instance Service Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Service Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement = sd.toXML(doc, BrilabexRelationshipTypes.ServiceDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject sdjson = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, sdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase("InstanceEventDefinitions"))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IInstanceRunTimeSecurable))
				throw new InvalidRequestException("This Entity Does Not Provide Instance Events", STATUS_NOT_IMPLEMENTED);

			EventDefinition sd = root.getInstanceMetadata().getEventDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Instance Event Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Event Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement =
						sd.toXML(doc, BrilabexRelationshipTypes.EventDefinition.name(), fieldExclusionObject);
					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject jsonobject = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, jsonobject);
					break;
				default:
					break;
			}
		}
		else if(PermissionTypes.isRunTimePermission(characteristic))
		{
			InfoTable permissionsTable = root.GetPermissionsForCurrentUser(characteristic, target);
			processInfoTableOutput(context, permissionsTable,
				characteristic + " Permission Listing For " + ThreadLocalContext.getSecurityContext().getName() + " On " + rootentityname + ":" + target,
				null);
		}
		else
			throw new InvalidRequestException("Invalid Request ", STATUS_METHOD_NOT_ALLOWED);
	}

	/**
	 * Builds the navigation links shown on an entity's HTML read page. Each link is added when the
	 * entity implements the matching interface or is the matching type, so an entity gets the
	 * union of all that apply. Keys are display labels and values are URLs under this servlet's
	 * base URL with the entity name double-encoded.
	 */
	private HTMLHyperlinkCollection getEntityLinks(RootEntity entity)
	{
		HTMLHyperlinkCollection links = new HTMLHyperlinkCollection();

		if(entity instanceof IPropertyProvider)
		{
			links.put("Property Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.PropertyDefinitions.name() + "/");
			links.put("Current Property Values", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + Characteristic.Properties.name() + "/");
		}

		if(entity instanceof IServiceProvider)
		{
			links.put("Service Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.ServiceDefinitions.name() + "/");
		}
		if(entity instanceof IEventProvider)
		{
			links.put("Event Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.EventDefinitions.name() + "/");
		}

		if(entity instanceof DataShape)
		{
			links.put("Field Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.FieldDefinitions.name() + "/");
		}

		if(entity instanceof IImplementableEntity)
		{
			links.put("Implementing Things",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "ImplementingThings" + "/");

			links.put("Implementing Things With Data",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "ImplementingThingsWithData" + "/");
		}

		// Instance definition links match the Instance* characteristics handled by the list and
		// query handlers.
		if(entity instanceof IInstanceRunTimeSecurable)
		{
			links.put("Instance Property Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "InstancePropertyDefinitions" + "/");

			links.put("Instance Service Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "InstanceServiceDefinitions" + "/");

			links.put("Instance Event Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "InstanceEventDefinitions" + "/");
		}

		if(entity instanceof Group)
		{
			links.put("Group Members", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.Members.name() + "/");
		}

		if(entity instanceof Menu)
		{
			links.put("Menu Items", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.MenuItems.name() + "/");
		}

		if(entity instanceof Vocabulary)
		{
			links.put("Vocabulary Terms", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.VocabularyTerms.name() + "/");

			links.put("Vocabulary Term Usage",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "VocabularyTermUsage" + "/");
		}

		if(entity instanceof ThingPackage)
		{
			links.put("Handler Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + BrilabexRelationshipTypes.HandlerDefinitions.name() + "/");
		}

		if(entity instanceof ThingGroup)
		{
			links.put("Thing Group Members", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.Members.name() + "/");
		}

		return links;
	}

	/**
	 * Answers whether the caller holds one design-time permission on an entity or on the whole
	 * collection ("*"). The URL target names the permission type. The answer is a one-row table
	 * with a boolean "Permitted" column. Any exception from the check, not only a denial, is
	 * reported as false rather than as an error.
	 */
	private boolean handleDesignTimePermissionCheck(HttpExecutionContext context) throws Exception
	{
		// Make sure that this request is in fact a design time permission check, otherwise
		// quit
		String characteristic = context.getRequestContext().getCharacteristicName();
		if(StringUtilities.isNullOrEmpty(characteristic))
			return false;
		if(!(characteristic.equals("DesignTimePermissionCheck")))
			return false;

		String permissionTypeString = context.getRequestContext().getTarget();
		if(StringUtilities.isNullOrEmpty(permissionTypeString))
			throw new InvalidRequestException("No Permission Type Specified", STATUS_BAD_REQUEST);

		// Make sure the permission type string can be dealt with
		PermissionTypes permissionTypes = null;
		// valueOf throws for unknown names and the type check throws for non-design-time types;
		// both reach the catch and become the same 400.
		try
		{
			permissionTypes = PermissionTypes.valueOf(permissionTypeString);
			if(!PermissionTypes.isDesignTimePermission(permissionTypes.code()))
				throw new InvalidRequestException("Invalid Permission Type", STATUS_BAD_REQUEST);
		}
		catch(Exception x)
		{
			throw new InvalidRequestException("Invalid Permission Type", STATUS_BAD_REQUEST);
		}

		// Get the entity named in the request ("*" means the entity collection) and verify
		// that it is not null
		String entityName = context.getRequestContext().getEntityName();
		IDesignTimeSecurable entity = null;
		// The manager comes from the entity type in the URL rather than from the servlet name, so
		// these permission handlers work for any collection type.
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if(manager == null)
			throw new InvalidRequestException("Invalid Entity Type", STATUS_NOT_FOUND);

		// "*" checks the permission on the collection itself, e.g. the right to create new
		// entities of this type.
		if(entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}

		if(entity == null)
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",
				STATUS_NOT_FOUND);

		// Make a request to allow/disallow on this permission request
		boolean permitted = false;
		try
		{
			manager.checkDesignTimePermission(permissionTypes, entity, false);
			permitted = true;
		}
		catch(Exception x)
		{
			permitted = false;
		}

		// Respond with the results
		InfoTable results = InfoTableUtilities.createInfoTableFromPrimitive("Permitted", (IPrimitiveType) new BooleanPrimitive(permitted));
		processInfoTableOutput(context, results, "Design Time Permission Listing For " + entityName, null);

		return true;
	}

    /**
     * Returns the design-time permissions of an entity, or of the collection for "*", in the
     * requested format after a read permission check. The collection is passed through
     * filterPermissionsCollection before output. Returns false without writing anything when the
     * characteristic is not DesignTimePermissions.
     */
    private boolean handleDesignTimePermissionQuery(HttpExecutionContext context) throws Exception {
        // Check for design time permission characteristic
        String characteristic = context.getRequestContext().getCharacteristicName();
        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic
                .equals(RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions.name()))
            return false;

        // Get name
        String entityName = context.getRequestContext().getEntityName();

        IDesignTimeSecurable entity = null;

        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        // Read permission on the entity is required to see its permissions; a denial propagates as
        // an exception.
        manager.checkReadPermission(entity, false);

        // Output permissions
        switch (context.getResponseType()) {
            case HTML: {
                InfoTable permissions = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getDesignTimePermissions())
                        .toInfoTable();
                this.processInfoTableOutput(context, permissions,
                        "Design Time Permission Listing For " + entityName, null);
                break;
            }
            case XML: {
                Document doc = XMLUtilities.createDocument();
                Element element = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getDesignTimePermissions())
                        .toXML(doc,
                                RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions
                                        .name());
                doc.appendChild(element);
                this.processXMLOutput(context, doc);
                break;
            }
            case COMPRESSEDJSON:
            case JSON: {
                JSONObject jsonObject = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getDesignTimePermissions())
                        .toJSON();
                processJSONOutput(context, jsonObject);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Returns instance design-time permissions, those granted on the entity's instances, for an
     * entity or collection. The target must implement IInstanceDesignTimeSecurable, otherwise 400.
     * The lookup result is held as Object because "*" yields the collection and a name yields an
     * entity.
     */
    private boolean handleInstanceDesignTimePermissionQuery(HttpExecutionContext context)
            throws Exception {
        // Check for instance design time permission characteristic
        String characteristic = context.getRequestContext().getCharacteristicName();
        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic.equals(
                RelationshipTypes.BrilabexRelationshipTypes.InstanceDesignTimePermissions.name()))
            return false;

        // Get name
        String entityName = context.getRequestContext().getEntityName();

        Object entity = null;

        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        if (entity instanceof IInstanceDesignTimeSecurable == false) {
            throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // The read check treats the lookup result as IDesignTimeSecurable, the same kind of object
        // the other permission queries check.
        manager.checkReadPermission((IDesignTimeSecurable) entity, false);
        IInstanceDesignTimeSecurable securableEntity = (IInstanceDesignTimeSecurable) entity;

        // Output permissions
        switch (context.getResponseType()) {
            case HTML: {
                InfoTable permissions = PermissionCollectionUtilities
                        .filterPermissionsCollection(securableEntity.getInstanceDesignTimePermissions())
                        .toInfoTable();
                this.processInfoTableOutput(context, permissions,
                        "Instance Design Time Permission Listing For " + entityName, null);
                break;
            }
            case XML: {
                Document doc = XMLUtilities.createDocument();
                Element element = PermissionCollectionUtilities
                        .filterPermissionsCollection(securableEntity.getInstanceDesignTimePermissions())
                        .toXML(doc,
                                RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions
                                        .name());
                doc.appendChild(element);
                this.processXMLOutput(context, doc);
                break;
            }
            case COMPRESSEDJSON:
            case JSON: {
                JSONObject jsonObject = PermissionCollectionUtilities
                        .filterPermissionsCollection(securableEntity.getInstanceDesignTimePermissions())
                        .toJSON();
                processJSONOutput(context, jsonObject);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Adds design-time permissions to an entity or to the collection. It requires update
     * permission, parses the collection from XML or JSON (HTML gives 501, null gives 406),
     * validates it, combines it with the stored permissions and persists the result. It then
     * audits the change against the old set and reports any difference through
     * handlePermissionDifferences.
     */
    private boolean handleDesignTimePermissionWrite(HttpExecutionContext context) throws Exception {
        // Check for design time permission characteristic
        String characteristic = context.getRequestContext().getCharacteristicName();

        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic
                .equals(RelationshipTypes.BrilabexRelationshipTypes.DesignTimePermissions.name()))
            return false;

        // Get name
        String entityName = context.getRequestContext().getEntityName();

        IDesignTimeSecurable entity = null;

        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        manager.getEntityCollection();
        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        manager.checkUpdatePermission(entity, false);

        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
            throw new InvalidRequestException("HTML Format Not Supported",
                    RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        } else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
            permissions = DesignTimePermissionCollection.fromXML(
                    context.getRequestContext().getXMLInput().getDocumentElement());
        } else {
            permissions = DesignTimePermissionCollection
                    .fromJSON(context.getRequestContext().getJSONInput());
        }

        if (permissions == null) {
            throw new InvalidRequestException("Invalid Content",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The old collection is captured before anything is set, so the audit and the difference
        // check can compare the state before and after the write.
        DesignTimePermissionCollection oldPermission = entity.getDesignTimePermissions();

        SecurityUtilities.validateDesignTimePermissions(permissions);
        // The stored collection is replaced by appendPermissionsCollection(old, new), and
        // persistDesignTimePermissions then saves it.
        entity.setDesignTimePermissions(PermissionCollectionUtilities
                .appendPermissionsCollection(oldPermission, permissions));
        entity.persistDesignTimePermissions();

        // Entity changes are audited by entity reference with the instance flag false; collection
        // changes are audited by collection type.
        if (entity instanceof RootEntity) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(
                    ((RootEntity) entity).getEntityReference(), false,
                    AuthorizationManager.PermissionCategory.DesignTime, oldPermission);
        } else {
            AuthorizationManager.getInstance()
                    .auditPermissionChangesForEntityCollection(manager.getCollectionType(),
                            AuthorizationManager.PermissionCategory.DesignTime, oldPermission);
        }

        // Reading the permissions back after the write lets the difference reflect what was
        // actually stored.
        DesignTimePermissionCollection newPermissions = entity.getDesignTimePermissions();
        this.handlePermissionDifferences(oldPermission, newPermissions, entity);

        return true;
    }

    /**
     * Instance counterpart of handleDesignTimePermissionWrite. The target must implement
     * IInstanceDesignTimeSecurable (400 otherwise), and the audit passes true as the instance
     * flag.
     */
    private boolean handleInstanceDesignTimePermissionWrite(HttpExecutionContext context)
            throws Exception {
        // Check for instance design time permission characteristic
        String characteristic = context.getRequestContext().getCharacteristicName();

        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic.equals(
                RelationshipTypes.BrilabexRelationshipTypes.InstanceDesignTimePermissions.name()))
            return false;

        // Get name
        String entityName = context.getRequestContext().getEntityName();

        Object entity = null;

        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        if (entity instanceof IInstanceDesignTimeSecurable == false) {
            throw new InvalidRequestException(
                    "Instance Permissions Not Valid For This Entity Type or Name : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);

        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
            throw new InvalidRequestException("HTML Format Not Supported",
                    RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        } else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
            permissions = DesignTimePermissionCollection.fromXML(
                    context.getRequestContext().getXMLInput().getDocumentElement());
        } else {
            permissions = DesignTimePermissionCollection
                    .fromJSON(context.getRequestContext().getJSONInput());
        }

        if (permissions == null) {
            throw new InvalidRequestException("Invalid Content",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Validation runs before the old collection is read or anything is changed, so invalid
        // input leaves the stored permissions untouched.
        SecurityUtilities.validateDesignTimePermissions(permissions);

        IInstanceDesignTimeSecurable securableEntity = (IInstanceDesignTimeSecurable) entity;
        DesignTimePermissionCollection oldPermissions = securableEntity
                .getInstanceDesignTimePermissions();

        securableEntity.setInstanceDesignTimePermissions(PermissionCollectionUtilities
                .appendPermissionsCollection(oldPermissions, permissions));
        securableEntity.persistInstanceDesignTimePermissions();

        if (entity instanceof RootEntity) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(
                    ((RootEntity) entity).getEntityReference(), true,
                    AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
        } else {
            AuthorizationManager.getInstance()
                    .auditPermissionChangesForEntityCollection(manager.getCollectionType(),
                            AuthorizationManager.PermissionCategory.DesignTime, oldPermissions);
        }

        DesignTimePermissionCollection newPermissions = securableEntity
                .getInstanceDesignTimePermissions();
        this.handlePermissionDifferences(oldPermissions, newPermissions, (ISecurable) entity);

        return true;
    }

    /**
     * Answers whether the caller holds one visibility permission on an entity or on the
     * collection. It works like the design-time check: the target must name a visibility
     * PermissionTypes value (400 otherwise), and any exception from the check reports false in the
     * "Permitted" column.
     */
    private boolean handleVisibilityPermissionCheck(HttpExecutionContext context) throws Exception {
        String characteristic = context.getRequestContext().getCharacteristicName();

        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic.equals("VisibilityPermissionCheck")) {
            return false;
        }

        // The permission type to check is given as the "Target" and is required
        String target = context.getRequestContext().getTarget();
        if (StringUtilities.isNullOrEmpty(target)) {
            throw new InvalidRequestException("No Permission Type Specified",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Make sure it is a valid visibility permission
        PermissionTypes permissionType = null;
        try {
            permissionType = PermissionTypes.valueOf(target);
            if (!PermissionTypes.isVisibilityPermission(permissionType.code())) {
                throw new InvalidRequestException("Invalid Permission Type",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        } catch (Exception ex) {
            throw new InvalidRequestException("Invalid Permission Type",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Get name
        String entityName = context.getRequestContext().getEntityName();
        IVisibilitySecurable entity = null;
        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        // Check the requested visibility permission; a failed check means not permitted
        boolean isPermitted = true;
        try {
            manager.checkVisibilityPermission(permissionType, entity, false);
        } catch (Exception ex) {
            isPermitted = false;
        }

        InfoTable permissions = InfoTableUtilities.createInfoTableFromPrimitive(
                "Permitted", (IPrimitiveType) new BooleanPrimitive(isPermitted));

        this.processInfoTableOutput(context, permissions,
                "Visibility Permission Listing For " + entityName, null);
        return true;
    }

    /**
     * Returns the visibility permissions of an entity, or of the collection for "*", after a read
     * permission check, filtered through filterPermissionsCollection. Returns false when the
     * characteristic is not VisibilityPermissions.
     */
    private boolean handleVisibilityPermissionQuery(HttpExecutionContext context) throws Exception {
        String characteristic = context.getRequestContext().getCharacteristicName();
        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic
                .equals(RelationshipTypes.BrilabexRelationshipTypes.VisibilityPermissions.name()))
            return false;

        // Get name
        String entityName = context.getRequestContext().getEntityName();

        IVisibilitySecurable entity = null;

        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        manager.checkReadPermission((IDesignTimeSecurable) entity, false);

        // Output permissions
        switch (context.getResponseType()) {
            case HTML: {

                InfoTable permissions = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getVisibilityPermissions())
                        .toInfoTable();
                this.processInfoTableOutput(context, permissions,
                        "Visibility Permission Listing For " + entityName, null);
                break;
            }
            case XML: {

                Document doc = XMLUtilities.createDocument();
                Element element = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getVisibilityPermissions())
                        .toXML(doc,
                                RelationshipTypes.BrilabexRelationshipTypes.VisibilityPermissions
                                        .name());
                doc.appendChild(element);
                this.processXMLOutput(context, doc);
                break;
            }
            case COMPRESSEDJSON:
            case JSON: {
                JSONObject jsonObject = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getVisibilityPermissions())
                        .toJSON();
                processJSONOutput(context, jsonObject);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Returns instance visibility permissions for an entity or collection implementing
     * IInstanceVisibilitySecurable (400 otherwise), after a read permission check.
     */
    private boolean handleInstanceVisibilityPermissionQuery(HttpExecutionContext context)
            throws Exception {
        String characteristic = context.getRequestContext().getCharacteristicName();
        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic.equals(
                RelationshipTypes.BrilabexRelationshipTypes.InstanceVisibilityPermissions.name()))
            return false;

        // Get name
        String entityName = context.getRequestContext().getEntityName();

        Object entity = null;

        // Get collection and get entity based on name
        BaseManager manager = BaseManager
                .getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        if (entity instanceof IInstanceVisibilitySecurable == false) {
            throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        manager.checkReadPermission((IDesignTimeSecurable) entity, false);

        IInstanceVisibilitySecurable securableEntity = (IInstanceVisibilitySecurable) entity;

        // Output permissions
        switch (context.getResponseType()) {
            case HTML: {
                InfoTable permissions = PermissionCollectionUtilities
                        .filterPermissionsCollection(securableEntity.getInstanceVisibilityPermissions())
                        .toInfoTable();
                this.processInfoTableOutput(context, permissions,
                        "Instance Visibility Permission Listing For " + entityName, null);
                break;
            }
            case XML: {
                Document doc = XMLUtilities.createDocument();
                Element element = PermissionCollectionUtilities
                        .filterPermissionsCollection(securableEntity.getInstanceVisibilityPermissions())
                        .toXML(doc,
                                RelationshipTypes.BrilabexRelationshipTypes.VisibilityPermissions
                                        .name());
                doc.appendChild(element);
                this.processXMLOutput(context, doc);
                break;
            }
            case COMPRESSEDJSON:
            case JSON: {
                JSONObject jsonObject = PermissionCollectionUtilities
                        .filterPermissionsCollection(securableEntity.getInstanceVisibilityPermissions())
                        .toJSON();
                processJSONOutput(context, jsonObject);
                break;
            }
            default:
                break;
        }
        return true;
    }
	/**
	 * Handle a visibility permission write.  This will handle the writing of 
	 * visibility permissions for a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the 
	 * permissions cannot be written.
	 */
	private boolean handleVisibilityPermissionWrite(HttpExecutionContext context) throws Exception {
		// The characteristic must be exactly VisibilityPermissions; anything else returns false,
		// so handleWrite can try the next writer.
		String characteristic = context.getRequestContext().getCharacteristicName();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.VisibilityPermissions.name())) {
			return false;
		}
		
		String entityName = context.getRequestContext().getEntityName();

		//Get the requested object to write to
		IVisibilitySecurable entity = null;

		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		manager.getEntityCollection();

		// "*" targets the collection's own visibility permissions, a name targets that entity's.
		if (entityName.equals("*")) {

			entity = manager.getEntityCollection();
		}

		else {

			entity = manager.getEntity(entityName);
		}

		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Make sure we have permissions
		manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);

		 // Get the data
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();

		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException(
					"HTML Format Not Supported",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (context.getRequestType() == RequestType.XML) {
			permissions = VisibilityPermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
		} else {
			permissions = VisibilityPermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
		}
		
		if(permissions == null) {
			throw new InvalidRequestException(
					"Invalid Content",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		//Get old permissions
		VisibilityPermissionCollection oldPermission = entity.getVisibilityPermissions();

		// New permissions are validated only after the old set is read, but before anything is
		// set, so invalid input changes nothing.
		SecurityUtilities.validateVisibilityPermissions(permissions);
		
		//Add all of the new permissions to the existing ones
		entity.setVisibilityPermissions(PermissionCollectionUtilities.appendPermissionsCollection(oldPermission, permissions));

		//Save the new permissions
		entity.persistVisibilityPermissions();
		
		//Audit the changes
		if(entity instanceof RootEntity) {
			// Entity changes are audited with the instance flag false; the collection branch
			// audits by collection type.
			AuthorizationManager.getInstance().auditPermissionChangesForEntity( ((RootEntity)entity).getEntityReference(), false, AuthorizationManager.PermissionCategory.Visibility, oldPermission);
		}
		else {
			AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(manager.getCollectionType(), AuthorizationManager.PermissionCategory.Visibility, oldPermission);
		}
		
		//Get difference in old permissions and new permissions, to see final permissions	
		VisibilityPermissionCollection newPermissions = entity.getVisibilityPermissions();
		// The difference check compares the old collection with what was stored and notifies a
		// project change when they differ.
		handlePermissionDifferences(oldPermission, newPermissions, entity);
		
		return true;
	}
	
	/**
	 * Handle an instance visibility permission write.  This will handle the writing of instance visibility permissions 
	 * for a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be written.
	 */
	private boolean handleInstanceVisibilityPermissionWrite(HttpExecutionContext context) throws Exception {
		String characteristic = context.getRequestContext().getCharacteristicName();
		
		if (StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}
		
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceVisibilityPermissions.name())) {
			return false;
		}
		
		String entityName = context.getRequestContext().getEntityName();
		
		//Find requested object to write to
		Object entity = null;
		
		// As in the other permission writers, the manager comes from the URL's entity type, not
		// from this servlet.
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		
		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*")) {
			entity = manager.getEntityCollection();
		} 
		else {
			entity = manager.getEntity(entityName);
		}
		
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// Only targets implementing IInstanceVisibilitySecurable carry instance visibility
		// permissions; others get 400 before any permission check.
		if (!(entity instanceof IInstanceVisibilitySecurable)) {
			throw new InvalidRequestException(
					"Instance Permissions Not Valid For This Entity Type or Name : [" + entityName + "]",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		//Make sure we have permissions
		manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);
		
		//Get any data
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		
		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException(
					"HTML Format Not Supported",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else if (context.getRequestType() == RequestType.XML) {
			permissions = VisibilityPermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
		}
		else {
			permissions = VisibilityPermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
		}
		
		if (permissions == null) {
			throw new InvalidRequestException(
					"Invalid Content",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		//Make sure new permissions are valid
		SecurityUtilities.validateVisibilityPermissions(permissions);
		
		IInstanceVisibilitySecurable securableEntity = (IInstanceVisibilitySecurable) entity;
		
		//Get old permissions
		VisibilityPermissionCollection oldPermissions = securableEntity.getInstanceVisibilityPermissions();
		
		//Append permissions together
		securableEntity.setInstanceVisibilityPermissions(PermissionCollectionUtilities.appendPermissionsCollection(oldPermissions, permissions));
		
		//Save the permissions
		securableEntity.persistInstanceVisibilityPermissions();
		
		//Audit the changes
		if (entity instanceof RootEntity) {
			// The instance flag true marks these as instance permission changes in the audit.
			AuthorizationManager.getInstance().auditPermissionChangesForEntity( ((RootEntity)entity).getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
		}
		else {
			AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(manager.getCollectionType(), AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
		}
		
		//Get difference in old permissions and new permissions, to see final permissions	
		VisibilityPermissionCollection newPermissions = securableEntity.getInstanceVisibilityPermissions();
		handlePermissionDifferences(oldPermissions, newPermissions, (ISecurable)entity);
		
		return true;
	}

	/**
	 * Handle a configuration write.  This will handle the writing of configuration data for a configuration object.
	 * @param context The execution context containing the request.
	 * @param options The serialization options.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the configuration cannot be written.
	 */
	private boolean handleConfigurationWrite(HttpExecutionContext context, SerializationOptions options) throws Exception {
		// The characteristic must be exactly ConfigurationTables; otherwise this writer declines
		// and handleWrite tries the next one.
		String characteristic = context.getRequestContext().getCharacteristicName();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.ConfigurationTables.name())) {
			return false;
		}

		//Get the requested object to write to
		String entityName = context.getRequestContext().getEntityName();

		//Get the manager
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Get the entity
		RootEntity entity = manager.getEntity(entityName);

		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Check permissions
		manager.checkUpdatePermission(entity, false);

		// Gather data from the given content type
		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException(
					"HTML Format Not Supported",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (context.getRequestType() == RequestType.XML) {
			// XML and JSON readers fill the entity's configuration tables in place from the body
			// using the options passed in by handleWrite.
			EntitySerializationUtilities.readConfigurationDataFromXML(context.getRequestContext().getXMLInput().getDocumentElement(), entity, options);
		} else {
			EntitySerializationUtilities.readConfigurationDataFromJSON(context.getRequestContext().getJSONInput(), entity, options);
		}

		//Save the data
		entity.persistConfigurationTables();

		//Re-initialize the relationships for the entity
		RelationshipSubsystem.initializeRelationshipsForEntity(entity);

		// The tables are persisted and the entity's relationships initialized again, because the
		// new configuration may change what the entity refers to.
		return true;

	}
	
	/**
	 * Handle an runtime permission query.  This will return the runtime permissions of a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be read.
	 */
	private boolean handleRunTimePermissionQuery(HttpExecutionContext context) throws Exception {

		// Returns the runtime permissions of an entity or collection in the requested format. The
		// target must be "*" (otherwise 404), and the collection type must itself be
		// IRunTimeSecurable (otherwise 404). Returns false when the characteristic is not
		// RunTimePermissions.
		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.RunTimePermissions.name())) {
			return false;
		}
		
		//The only target currently supported is *, so error if something different is there
		if(!target.equals("*")) {
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		IRunTimeSecurable entity = null;
		
		//Get the manager for the requested type
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Make sure this type supports run time permissions
		RootEntityCollection entityCollection = manager.getEntityCollection();

		// The type check is made on the collection, so an entity type whose collection carries no
		// runtime permissions is refused before any name lookup.
		if (!(entityCollection instanceof IRunTimeSecurable)) {
			throw new InvalidRequestException(
					"Invalid Entity Type For Runtime Permissions", 
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		String entityName = context.getRequestContext().getEntityName();
		
		if (entityName.equals("*")) {
			entity = manager.getEntityCollection();
		}

		else {
			entity = manager.getEntity(entityName);
		}

		// Make sure the object exists
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Make sure we have permissions
		manager.checkReadPermission((IDesignTimeSecurable) entity, false);
		
		switch (context.getResponseType()) {

		case HTML:
		{
			// Just convert to an info table

			InfoTable permissionsTable = PermissionCollectionUtilities.filterPermissionsCollection(entity.getRunTimePermissions()).toInfoTable();
			
			processInfoTableOutput(context, permissionsTable, "Run Time Permission Listing For " + entityName, null);			
		}
		break;

		case XML:
		{
			// Just create the XML
			Document doc = XMLUtilities.createDocument();
			Element element = PermissionCollectionUtilities.filterPermissionsCollection(entity.getRunTimePermissions()).toXML(doc, BrilabexRelationshipTypes.RunTimePermissions.name());
			
			doc.appendChild(element);
			processXMLOutput(context, doc);
		}
		break;

		case JSON:
		case COMPRESSEDJSON:
		{
			JSONObject jsonObject = PermissionCollectionUtilities.filterPermissionsCollection(entity.getRunTimePermissions()).toJSON();
			processJSONOutput(context, jsonObject);
		}
		break;

		}
		
		return true;
	}
	
	/**
	 * Handle an instance runtime permission query.  This will return the instance runtime permissions of a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be read.
	 */
	private boolean handleInstanceRunTimePermissionQuery(HttpExecutionContext context) throws Exception {

		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();

		if (StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}
		
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceRunTimePermissions.name())) {
			return false;
		}
		
		//The only target currently supported is *, so error if something different is there
		if (!target.equals("*")) {
			throw new InvalidRequestException("Invalid Instance Run Time Permission Target Specified", 
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		Object entity = null;	
		
		//Get the manager for the requested type
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		String entityName = context.getRequestContext().getEntityName();
		
		if (entityName.equals("*")) {
			entity = (IInstanceRunTimeSecurable) manager.getEntityCollection();
		}
		else {
			entity = (IInstanceRunTimeSecurable) manager.getEntity(entityName);
		}
		
		// Make sure this is a valid entity
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (!(entity instanceof IInstanceRunTimeSecurable)) {
			throw new InvalidRequestException(
					"Instance Permissions Not Valid For : [" + entityName + "]",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		//Make sure we have permissions
		manager.checkReadPermission((IDesignTimeSecurable) entity, false);
		
		IInstanceRunTimeSecurable securableEntity = (IInstanceRunTimeSecurable) entity;
		
		switch (context.getResponseType()) {

		case HTML:
		{
			//Convert to an info table
			InfoTable permissionsTable = PermissionCollectionUtilities.filterPermissionsCollection(securableEntity.getInstanceRunTimePermissions()).toInfoTable();
			
			processInfoTableOutput(context, permissionsTable, "Run Time Permission Listing For " + entityName, null);			
		}
		break;

		case XML:
		{
			//Create a xml document to return
			Document doc = XMLUtilities.createDocument();
			Element element = PermissionCollectionUtilities.filterPermissionsCollection(securableEntity.getInstanceRunTimePermissions()).toXML(doc, BrilabexRelationshipTypes.RunTimePermissions.name());
			
			doc.appendChild(element);
			processXMLOutput(context, doc);
		}
		break;

		case JSON:
		case COMPRESSEDJSON:
		{
			//Create a json object to return
			JSONObject jsonObject = PermissionCollectionUtilities.filterPermissionsCollection(securableEntity.getInstanceRunTimePermissions()).toJSON();
			processJSONOutput(context, jsonObject);
		}
		break;

		}
		
		return true;
	}	
	
	/**
	 * Handle a runtime permission write.  This will handle the writing of runtime permissions for a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be written.
	 */
	private boolean handleRunTimePermissionWrite(HttpExecutionContext context) throws Exception {
		// Adds runtime permissions to an entity or collection. The target must be "*" and the
		// collection type must be IRunTimeSecurable. Update permission is checked, the body parsed
		// (HTML gives 501, null gives 406), and the permissions validated generally and, for
		// entities, by the entity itself. They are then combined with the stored set, persisted,
		// audited and compared.
		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.RunTimePermissions.name())) {
			return false;
		}
		
		IRunTimeSecurable entity = null;

		//The only target currently supported is *, so error if something different is there
		if(!target.equals("*")) {
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		//Get the manager for the requested type
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Make sure this type supports run time permissions
		RootEntityCollection entityCollection = manager.getEntityCollection();

		if (!(entityCollection instanceof IRunTimeSecurable)) {
			throw new InvalidRequestException(
					"Invalid Entity Type For Runtime Permissions", 
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		String entityName = context.getRequestContext().getEntityName();
		
		if (entityName.equals("*")) {
			entity = manager.getEntityCollection();
		}

		else {
			entity = manager.getEntity(entityName);
		}

		// Make sure the object exists
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Make sure we have permissions
		manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);

		// Get the data

		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException("HTML Format Not Supported", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}

		// HTML is rejected above, so only XML and JSON reach the parsing below.
		RunTimePermissionCollection permissions;

		if (context.getRequestType() == RequestType.XML) {
			permissions = RunTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
		} else {
			permissions = RunTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
		}
			
		if (permissions == null) {
			throw new InvalidRequestException("Invalid Content", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		//Get old permissions
		RunTimePermissionCollection oldPermission = entity.getRunTimePermissions();
		
		//Do some validation on the permissions
		SecurityUtilities.validateRunTimePermissions(permissions);
		
		// Run any entity specific validation for the requested permissions. 
		if(entity instanceof RootEntity) {
			((RootEntity)entity).validateRunTimePermissionsForEntity(permissions, true);
		}

		//Add the new permissions to the old ones
		entity.setRunTimePermissions(PermissionCollectionUtilities.appendPermissionsCollection(oldPermission, permissions));
		//Persist the permissions
		entity.persistRunTimePermissions();
		
		//Audit the changes
		if(entity instanceof RootEntity) {
			// Entity changes are audited with the instance flag false; collection changes are
			// audited by collection type.
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(((RootEntity)entity).getEntityReference(), false, AuthorizationManager.PermissionCategory.RunTime, oldPermission);
		}
		else {
			AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(manager.getCollectionType(), AuthorizationManager.PermissionCategory.RunTime, oldPermission);
		}
		
		//Get difference in old permissions and new permissions, to see final permissions	
		RunTimePermissionCollection newPermissions = entity.getRunTimePermissions();
		handlePermissionDifferences(oldPermission, newPermissions, entity);
		
		return true;
	}

    /**
     * Handles an explicit request to write permissions over URI to the instance runtime permissions for the entity
     *
     * @param context - httpExecutionCOntext
     * @return true if request was handled
     * @throws Exception
     */
    private boolean handleInstanceRunTimePermissionWrite(HttpExecutionContext context) throws Exception {
        // The characteristic must be exactly InstanceRunTimePermissions and the target "*"; a
        // wrong characteristic returns false, a wrong target gives 404.
        String characteristic = context.getRequestContext().getCharacteristicName();
        String target = context.getRequestContext().getTarget();
        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic.equals(RelationshipTypes.BrilabexRelationshipTypes.InstanceRunTimePermissions.name()))
            return false;

        if (!target.equals("*")) {
            throw new InvalidRequestException("Invalid Run Time Permission Target Specified",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        Object entity = null;

        BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
        if (manager == null) {
            throw new InvalidRequestException("Invalid Entity Type", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        String entityName = context.getRequestContext().getEntityName();
        if (entityName.equals("*"))
            entity = manager.getEntityCollection();
        else
            entity = manager.getEntity(entityName);

        if (entity == null) {
            throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Only targets implementing IInstanceRunTimeSecurable carry instance runtime permissions;
        // others get 400.
        if (!(entity instanceof IInstanceRunTimeSecurable)) {
            throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // check to see if we can update the entity
        manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
            throw new InvalidRequestException("HTML Format Not Supported",
                    RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
        } else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
            permissions = RunTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput()
                    .getDocumentElement());
        } else {
            permissions = RunTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
        }
        if (permissions == null) {
            throw new InvalidRequestException("Invalid Content", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // validate what's being changed
        SecurityUtilities.validateRunTimePermissions(permissions);
        // ThingShapes and ThingTemplates get an extra type-specific validation of the permissions
        // after the general one; other types get only the general validation.
        if (entity instanceof ThingShape)
            ((ThingShape) entity).validateRunTimePermissionsForThingShape(permissions);
        else if (entity instanceof ThingTemplate) {
            ((ThingTemplate) entity).validateRunTimePermissionsForThingTemplate(permissions);
        }

		/* apply the changes */
        IInstanceRunTimeSecurable securableEntity = (IInstanceRunTimeSecurable) entity;

        // Keep the previous permissions for auditing
        RunTimePermissionCollection oldPermissions = securableEntity.getInstanceRunTimePermissions();
        // The stored instance permissions are replaced by appendPermissionsCollection(old, new)
        // and then persisted.
        securableEntity.setInstanceRunTimePermissions(PermissionCollectionUtilities.appendPermissionsCollection(
                oldPermissions, permissions));
        securableEntity.persistInstanceRunTimePermissions();

        if (entity instanceof RootEntity) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(
                    ((RootEntity) entity).getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        } else {
            AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(
                    manager.getCollectionType(), AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        }

        RunTimePermissionCollection newPermissions = securableEntity.getInstanceRunTimePermissions();
        this.handlePermissionDifferences(oldPermissions, newPermissions, (ISecurable) entity);

        return true;
    }

    /*
     * Handle a service invocation request
     */
    protected void handleInvoke(HttpExecutionContext context) throws Exception {
        IServiceProvider serviceProvider;
        IEventProvider eventProvider;
        RootEntity entity = this.getManager().getEntity(context.getRequestContext().getEntityName());
        if (entity == null) {
            throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName()
                    + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        String characteristic = context.getRequestContext().getCharacteristicName();
        String target = context.getRequestContext().getTarget();
        if (StringUtilities.isNullOrEmpty(characteristic) || StringUtilities.isNullOrEmpty(target))
            throw new InvalidRequestException("Invalid Service URL", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Services.name())) {

            if (!(entity instanceof IServiceProvider))
                throw new InvalidRequestException("Entity [" + entity.getName() + "] does not provide services",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

            serviceProvider = (IServiceProvider) entity;

            String serviceName = target;
            // Only services defined on the entity instance can be invoked; an unknown name gives
            // 404.
            ServiceDefinition serviceDefinition = serviceProvider.getInstanceServiceDefinition(serviceName);
            if (serviceDefinition == null) {
                throw new InvalidRequestException("Invalid service name: " + serviceName,
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            ValueCollection values = new ValueCollection();

            // Values are collected per declared parameter only, so extra request fields are
            // ignored. For XML and JSON, URL or form parameters take precedence over the body, and
            // a parameter found nowhere falls back to its default value aspect when one exists.
            switch (context.getRequestType()) {
                case HTML:
                    for (FieldDefinition field : serviceDefinition.getParameters().values()) {
                        if (context.getRequestContext().getParameter(field.getName()) != null) {
                            values.put(field.getName(),
                                    (BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(field.getName()),
                                            field.getBaseType())));
                        } else if (field.getAspects().getDefaultValueAspect() != null) {
                            values.put(field.getName(), field.getAspects().getDefaultValueAspect());
                        }
                    }
                    break;
                case XML:
                    try {
                        for (FieldDefinition field : serviceDefinition.getParameters().values()) {
                            if (context.getRequestContext().getParameter(field.getName()) != null) {
                                values.put(
                                        field.getName(),
                                        (BaseTypes.ConvertToPrimitive(
                                                context.getRequestContext().getParameter(field.getName()),
                                                field.getBaseType())));
                            } else {
                                // XML body values are matched by child element name under the
                                // document root and converted with the parameter's base type.
                                Element eValue = XMLUtilities.getChildElementByTagName(context.getRequestContext().getXMLInput()
                                        .getDocumentElement(), field.getName());
                                if (eValue != null) {
                                    SerializationOptions options = new SerializationOptions();
                                    values.put(field.getName(),
                                            (BaseTypes.ConvertXMLToPrimitive(eValue, field.getBaseType(), options)));
                                } else if (field.getAspects().getDefaultValueAspect() != null) {
                                    values.put(field.getName(), field.getAspects().getDefaultValueAspect());
                                }
                            }
                        }
                    } catch (Exception eParse) {
                        throw new InvalidRequestException("Unable To Parse XML Request",
                                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    }
                    break;
                case JSON:
                    try {
                        JSONObject jsonObject = context.getRequestContext().getJSONInput();
                        for (FieldDefinition field : serviceDefinition.getParameters().values()) {
                            if (context.getRequestContext().getParameter(field.getName()) != null) {
                                values.put(
                                        field.getName(),
                                        (BaseTypes.ConvertToPrimitive(
                                                context.getRequestContext().getParameter(field.getName()),
                                                field.getBaseType())));
                            } else {
                                if (jsonObject.opt(field.getName()) != null) {
                                    // Info table query parameters may arrive as a JSON string or
                                    // as a nested object; both are parsed with
                                    // IGNORE_DEFAULT_VALUES. Example: {"query": "{...}"} is read
                                    // first as JSON text, then as an info table.
                                    if (field.isQueryParameter() && BaseTypes.INFOTABLE.equals(field.getBaseType())) {
                                        Object data = jsonObject.get(field.getName());
                                        SerializationOptions options = new SerializationOptions(SerializationOptions.ImportOption.IGNORE_DEFAULT_VALUES);
                                        if (data instanceof String) {
                                            values.put(
                                                    field.getName(),
                                                    new InfoTablePrimitive(InfoTable.fromJSON(JSONUtilities.readJSON((String) data), options)));
                                        } else {
                                            values.put(
                                                    field.getName(),
                                                    new InfoTablePrimitive(InfoTable.fromJSON((JSONObject) data, options)));
                                        }
                                    } else {
                                        values.put(
                                                field.getName(),
                                                (BaseTypes.ConvertToPrimitive(jsonObject.get(field.getName()), field.getBaseType())));
                                    }
                                } else if (field.getAspects().getDefaultValueAspect() != null) {
                                    values.put(field.getName(), field.getAspects().getDefaultValueAspect());
                                }
                            }
                        }
                    } catch (Exception eParse) {
                        throw new InvalidRequestException("Unable To Parse JSON Request",
                                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    }
                    break;
                // Binary requests pass parameter objects through as they are, with no base type
                // conversion.
                case BINARY:
                    try {
                        for (FieldDefinition field : serviceDefinition.getParameters().values()) {
                            if (context.getRequestContext().getParameter(field.getName()) != null) {
                                values.put(field.getName(), context.getRequestContext().getParameter(field.getName()));
                            } else if (field.getAspects().getDefaultValueAspect() != null) {
                                values.put(field.getName(), field.getAspects().getDefaultValueAspect());
                            }
                        }
                    } catch (Exception exception) {
                        throw new InvalidRequestException("Unable to process BINARY Request",
                                RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
                    }
                    break;
            }

            // invoke the method and capture the result table
            InfoTable result = null;
            // The declared result type decides how the result is written below, e.g. a JSON, XML
            // or IMAGE result is written as the raw value from row 0 instead of as a table.
            FieldDefinition serviceDefResultType = serviceDefinition.getResultType();
            BaseTypes serviceResultBaseType = serviceDefResultType.getBaseType();
            HttpExecutionContext.ResponseType contextResponseType = context.getResponseType();

            // Tell the query context which JSON format the info table response should use
            if (BaseTypes.JSON != serviceResultBaseType) {
                QueryContext queryContext = ThreadLocalContext.getQueryContextObj();

                if ((contextResponseType == HttpExecutionContext.ResponseType.JSON) ||
                        (contextResponseType == HttpExecutionContext.ResponseType.COMPRESSEDJSON)) {
                    if (contextResponseType == HttpExecutionContext.ResponseType.JSON) {
                        queryContext.setResponseType(InfoTable.InfoTableResponseType.JSON);
                    } else {
                        queryContext.setResponseType(InfoTable.InfoTableResponseType.COMPRESSEDJSON);
                    }
                }
            }

            try {
                result = serviceProvider.processAPIServiceRequest(serviceName, values);
            } catch (InvalidRequestException ire) {
                ThreadLocalContext.setQueryContextObj(null);

                // Bubble up the exception for proper handling
                throw ire;
            } catch (ReflectionProcessorExtensionException rpe) {
                ThreadLocalContext.setQueryContextObj(null);

                // Provide user-friendly error message
                String webStatusMessage = buildComposerRegexKeyMessageForUnableToInvokeService(serviceDefinition.getName(), serviceProvider.getName(),
                        "Provide the errorcode(" + rpe.getErrorCode() + ") to your Administrator and cross reference the application log file.");
                // Pass the actual exception message along
                String msg = rpe.getMessage();
                throw new InvalidRequestException(msg, webStatusMessage, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, rpe);
            } catch (TimeoutException toe) {
                ThreadLocalContext.setQueryContextObj(null);

                String webStatusMessage = "Service " + serviceDefinition.getName() + " has timed out";
                String msg = toe.getMessage();

                throw new InvalidRequestException(msg, webStatusMessage,
                        RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
            } catch (SSOException ex) {
                ThreadLocalContext.setQueryContextObj(null);

                StringBuilder securityLogMsg = new StringBuilder();
                securityLogMsg.append("Unable to Invoke Service ").append(serviceDefinition.getName()).append(" on ").append(serviceProvider.getName()).append(" : ");
                securityLogMsg.append("Error occurred with status code " + ex.getStatusCode() + " : ");

                Throwable tempEx = ex;
                while (tempEx != null) {
                    securityLogMsg.append(tempEx.getMessage());
                    tempEx = tempEx.getCause();
                    if (tempEx != null) {
                        securityLogMsg.append(" : ");
                    }
                }

                _secLogger.error(securityLogMsg.toString(), ex);

                String exMsg = "SSO failure occurred.  Please try again.";
                throw new InvalidRequestException(exMsg, ex.getStatusCode(), ex);
            } catch (Exception ex) {
                ThreadLocalContext.setQueryContextObj(null);
                String message = buildComposerRegexKeyMessageForUnableToInvokeService(serviceDefinition.getName(), serviceProvider.getName(), ex.getMessage());
                throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
            }
            // Services that return nothing answer JSON clients with "{}" and all other formats
            // with an empty body.
            if (serviceResultBaseType == BaseTypes.NOTHING) {
                if (contextResponseType.equals(HttpExecutionContext.ResponseType.JSON)
                        || contextResponseType.equals(HttpExecutionContext.ResponseType.COMPRESSEDJSON))
                    JSONUtilities.writeJSON(new JSONObject(), context.getWriter());
            } else {
                // Only CSV responses honor "ExportCsvForExcel"; for every other format the option
                // set stays empty.
                boolean exportForExcel = context.getRequestContext().getBooleanParameter("ExportCsvForExcel");
                SerializationOptions options;
                if (contextResponseType.equals(HttpExecutionContext.ResponseType.CSV) && exportForExcel)
                    options = new SerializationOptions(SerializationOptions.ModeOption.EXPORT_CSV_FOR_EXCEL);
                else
                    options = new SerializationOptions();

                String serviceResultName = serviceDefResultType.getName();
                switch (contextResponseType) {
                    case HTML:
                        // IMAGE results requested as HTML are written as raw bytes from the first
                        // row's result field, using the image's MIME type.
                        if (serviceResultBaseType == BaseTypes.IMAGE) {
                            ImagePrimitive imagePrimitive = (ImagePrimitive) result.getRow(0)
                                    .getPrimitive(serviceResultName);
                            context.getResponse().setContentType(imagePrimitive.getMimeType());
                            context.getOutputStream().write(imagePrimitive.getValue());
                            return;
                        }

                        NamedValueCollection hmProps = new NamedValueCollection();
                        hmProps.put("StartBody", new Boolean(true));
                        hmProps.put("EndBody", new Boolean(true));
                        hmProps.put("Title",
                                "BrilaBex: Thing " + entity + " : Response From Execution Of " + serviceName);
                        hmProps.put("Heading", serviceName);
                        hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");
                        (new InfoTableHTMLConverter()).toWriter(context.getWriter(), result, hmProps, options);
                        break;
                    case XML:
                        // XML results are written as the document itself; other result types are
                        // wrapped in an info table XML document named after the service.
                        if (serviceResultBaseType == BaseTypes.XML) {
                            org.w3c.dom.Document doc = (org.w3c.dom.Document) result.getRow(0)
                                    .getValue(serviceResultName);
                            XMLUtilities.outputXMLDoc(doc, context.getWriter());
                        } else {
                            NamedValueCollection hmXMLProps = new NamedValueCollection();
                            hmXMLProps.put("DocumentName", serviceName);
                            (new InfoTableXMLConverter()).toWriter(context.getWriter(), result, hmXMLProps, options);
                        }
                        break;
                    case JSON:
                        // JSON results are written as the object stored in row 0 and flushed.
                        // Other results go through the info table converter on the HTTP output
                        // stream writer.
                        if (serviceResultBaseType == BaseTypes.JSON) {
                            JSONObject json = (JSONObject) result.getRow(0).getValue(serviceResultName);
                            JSONUtilities.writeJSON(json, context.getWriter());
                            context.getWriter().flush();
                        } else {
                            (new InfoTableJSONConverter()).toWriter(context.getHttpOutputStreamWriter(), result, new NamedValueCollection(), options);
                        }
                        break;
                    case COMPRESSEDJSON:
                        if (serviceResultBaseType == BaseTypes.JSON) {
                            JSONObject json = (JSONObject) result.getRow(0).getValue(serviceResultName);
                            JSONUtilities.writeJSON(json, context.getWriter());
                            context.getWriter().flush();
                        } else {
                            (new InfoTableCompressedJSONConverter()).toWriter(context.getHttpOutputStreamWriter(), result, new NamedValueCollection(), options);
                        }
                        break;
                    case CSV:
                        (new InfoTableCSVConverter()).toWriter(context.getWriter(), result, new NamedValueCollection(), options);
                        break;
                    case BINARY:
                        (new InfoTableBinaryConverter()).toStream(context.getOutputStream(), result, null, options);
                        break;

                }
            }
            ThreadLocalContext.setQueryContextObj(null);
        } else if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Events.name())) {
            if (!(entity instanceof IEventProvider))
                throw new InvalidRequestException("Entity [" + entity.getName() + "] does not provide events",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

            eventProvider = (IEventProvider) entity;

            String eventName = target;
            EventDefinition eventDefinition = SecurityUtilities.checkEventInvokeAuthorization(eventProvider, eventName,
                    ThreadLocalContext.getSecurityContext(), false);

            ValueCollection values = new ValueCollection();
            SerializationOptions options = new SerializationOptions();

            switch (context.getRequestType()) {
                case HTML:
                    // Form parameters are matched against the fields of the event's data shape,
                    // with defaults filling missing fields.
                    for (FieldDefinition field : MetadataUtilities.getDataShapeDefinition(
                            DataShapeManager.getInstance(), eventDefinition).getFields().values()) {
                        if (context.getRequestContext().getParameter(field.getName()) != null) {
                            values.put(field.getName(),
                                    (BaseTypes.ConvertToPrimitive(context.getRequestContext().getParameter(field.getName()),
                                            field.getBaseType())));
                        } else if (field.getAspects().getDefaultValueAspect() != null) {
                            values.put(field.getName(), field.getAspects().getDefaultValueAspect());
                        }
                    }
                    break;
                case XML:
                    try {
                        Element docElement = context.getRequestContext().getXMLInput().getDocumentElement();
                        // XML and JSON bodies are parsed as a whole against the event data shape;
                        // JSON also ignores default values. Binary requests fire the event with
                        // empty data.
                        values = ValueCollection.fromXMLTyped(docElement, MetadataUtilities.getDataShapeDefinition(
                                DataShapeManager.getInstance(), eventDefinition));
                    } catch (Exception eParse) {
                        throw new InvalidRequestException("Unable To Parse XML Request",
                                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    }
                    break;
                case JSON:
                    try {
                        JSONObject jsonObject = context.getRequestContext().getJSONInput();
                        values = ValueCollection.fromJSONTyped(jsonObject,
                                MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), eventDefinition),
                                options.cloneWith(SerializationOptions.ImportOption.IGNORE_DEFAULT_VALUES));
                    } catch (Exception eParse) {
                        throw new InvalidRequestException("Unable To Parse JSON Request",
                                RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                    }
                    break;
            }
            eventProvider.fireAPIEvent(eventDefinition, new DateTime(), values);

        } else
            throw new InvalidRequestException("Invalid Invocation Request",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    /**
     * Writes a list info table. In HTML, name and description come first as columns and every
     * other field follows in data shape order, with each row linked by its name under srvcURL.
     * Example: fields (name, description, tags) give headings "Name;Description;tags" and fields
     * "name;description;tags". The other formats write the plain table, and binary output is not
     * handled here.
     */
    private void processListOutput(HttpExecutionContext context, InfoTable it, String srvcURL, String srvcName, NamedValueCollection nvc) throws Exception {


        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                StringBuilder displayHeadings = new StringBuilder();
                StringBuilder displayFields = new StringBuilder();

                // Put in the defaults first
                displayHeadings.append("Name;Description");
                displayFields.append("name;description");

                // Now loop through the remaining fields
                for (FieldDefinition fd : it.getDataShape().getFields().values()) {
                    // Case-insensitive skip, so a field called "Name" is not added a second time
                    // after the defaults.
                    if (fd.getName().equalsIgnoreCase("name")) continue;
                    if (fd.getName().equalsIgnoreCase("description")) continue;

                    displayHeadings.append(";");
                    displayHeadings.append(fd.getName());
                    displayFields.append(";");
                    displayFields.append(fd.getName());
                }

                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", srvcName);
                hmProps.put("Heading", srvcName);
                hmProps.put("DisplayHeadings", displayHeadings.toString());
                hmProps.put("DisplayFields", displayFields.toString());
                hmProps.put("ServiceURL", srvcURL);
                hmProps.put("LinkField", "name");
                hmProps.put("Hyperlinks", nvc);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                new InfoTableHTMLConverter().toWriter(context.getWriter(), it, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            default:
                break;
        }
    }

    /**
     * Writes any info table in the requested format; despite the parameter name, callers pass a
     * display title, used as both the HTML title and the heading. The non-HTML converters get a
     * null property collection.
     */
    private void processInfoTableOutput(HttpExecutionContext context, InfoTable table, String serviceURL, HTMLHyperlinkCollection nvc) throws Exception {

        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", serviceURL);
                hmProps.put("Heading", serviceURL);
                hmProps.put("Hyperlinks", nvc);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                new InfoTableHTMLConverter().toWriter(context.getWriter(), table, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), table, null, op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), table, null, op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), table, null, op);
                break;
            case BINARY:
                new InfoTableBinaryConverter().toStream(context.getOutputStream(), table, null, op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), table, null, op);
                break;
            default:
                break;
        }
    }

    /**
     * Same as processInfoTableOutput, but the HTML table is laid out vertically (one row per
     * field) and carries the given refresh rate.
     */
    private void processInfoTableVerticalOutput(HttpExecutionContext context, InfoTable table, String serviceURL, HTMLHyperlinkCollection nvc, Integer refreshRate) throws Exception {

        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", serviceURL);
                hmProps.put("RefreshRate", refreshRate);
                hmProps.put("Heading", serviceURL);
                hmProps.put("ShowVertical", new Boolean(true));
                hmProps.put("Hyperlinks", nvc);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                new InfoTableHTMLConverter().toWriter(context.getWriter(), table, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), table, new NamedValueCollection(), op);
                break;
            case BINARY:
                new InfoTableBinaryConverter().toStream(context.getOutputStream(), table, new NamedValueCollection(), op);
                break;
            default:
                break;
        }
    }

    /**
     * Like processListOutput, but the caller chooses the display columns, the headings and the
     * link field; handleList passes null columns so the converter picks its own.
     */
    public void processInfoTableOutputWithColumnsAndLinks(HttpExecutionContext context, InfoTable it, String srvcURL, String srvcName, String displayFields, String displayHeadings,
                                                          String linkField) throws Exception {

        SerializationOptions op = new SerializationOptions(new SerializationOption[0]);

        switch (context.getResponseType()) {
            case HTML: {
                NamedValueCollection hmProps = new NamedValueCollection();
                hmProps.put("StartBody", new Boolean(true));
                hmProps.put("EndBody", new Boolean(true));
                hmProps.put("Title", srvcName);
                hmProps.put("Heading", srvcName);
                hmProps.put("DisplayFields", displayFields);
                hmProps.put("DisplayHeadings", displayHeadings);
                hmProps.put("ServiceURL", srvcURL);
                hmProps.put("LinkField", linkField);
                hmProps.put("Stylesheet", "/Brilabex/css/thingworxapi.css");

                new InfoTableHTMLConverter().toWriter(context.getWriter(), it, hmProps, op);
            }
            break;
            case XML:
                new InfoTableXMLConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case JSON:
                new InfoTableJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case COMPRESSEDJSON:
                new InfoTableCompressedJSONConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case CSV:
                new InfoTableCSVConverter().toWriter(context.getWriter(), it, new NamedValueCollection(), op);
                break;
            case BINARY:
                new InfoTableBinaryConverter().toStream(context.getOutputStream(), it, new NamedValueCollection(), op);
                break;
            default:
                break;
        }
    }

    /**
     * Script function definitions need metadata permission and are available only as JSON or
     * compressed JSON; HTML and XML get 405.
     */
    private void processFunctionDefinitionList(HttpExecutionContext context, RootEntity re) throws Exception {
        BaseManager _manager = getManager();

        _manager.checkMetadataPermission(re, false);

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                processJSONOutput(context, ((ScriptFunctionLibrary) re).GetFunctionDefinitionsAsJSON());
                break;
            default:
                break;
        }
    }

    /**
     * Instance metadata needs metadata permission and is JSON-only; detailed selects the variant
     * that includes permissions.
     */
    private void processInstanceMetadataList(HttpExecutionContext context, RootEntity re, Boolean detailed) throws Exception {
        BaseManager _manager = getManager();

        _manager.checkMetadataPermission(re, false);

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                if (!detailed)
                    processJSONOutput(context, re.GetInstanceMetadataAsJSON());
                else
                    processJSONOutput(context, re.GetInstanceMetadataWithPermissionsAsJSON());
                break;
            default:
                break;
        }
    }

    /**
     * Metadata is JSON-only. The permission check is skipped when the entity has an empty name, as
     * a freshly initialized instance may have.
     */
    private void processMetadataList(HttpExecutionContext context, RootEntity re, Boolean detailed) throws Exception {
        BaseManager _manager = getManager();


        // Only check the permission once the entity has a name
        if (StringUtilities.isNonEmpty(re.getName())) {
            _manager.checkMetadataPermission(re, false);
        }

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML Metadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                if (!detailed)
                    processJSONOutput(context, re.GetMetadataAsJSON());
                else
                    processJSONOutput(context, re.GetMetadataWithPermissionsAsJSON());
                break;
            default:
                break;
        }
    }

    /**
     * Definition output serializes the entity with DEFINITION_ONLY mode and waits at most 30 of
     * the default unit for the serializer.
     */
    private void processDefinitionList(HttpExecutionContext context, RootEntity re) throws Exception {
        BaseManager _manager = getManager();


        // Only check the permission once the entity has a name
        if (StringUtilities.isNonEmpty(re.getName())) {
            _manager.checkMetadataPermission(re, false);
        }

        switch (context.getResponseType()) {
            case HTML:
                throw new InvalidRequestException("HTML Metadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case XML:
                throw new InvalidRequestException("XML InstanceMetadata Not Supported", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
            case JSON:
            case COMPRESSEDJSON:
                SerializationOptions serializationOptions = new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.DEFINITION_ONLY});
                processJSONOutput(context, re.toJSON(serializationOptions).get(30L, SerializationUtilities.DEFAULT_UNIT));
                break;
            default:
                break;
        }
    }

    private void processXMLOutput(HttpExecutionContext context, Document doc) throws Exception {
        XMLUtilities.outputXMLDoc(doc, context.getWriter());
    }

    /**
     * Writes a JSON object and flushes the writer. When the realtime data subscription feature is
     * not licensed, the isExternallyRouted aspect is first removed from property definitions under
     * thingShape, effectiveShape and the top level, the three places entity metadata JSON can
     * carry them.
     */
    private void processJSONOutput(HttpExecutionContext context, JSONObject serviceData) throws Exception {
        // remove the isExternallyRouted aspect from property definitions if the realtime data subscription feature is not licensed
        if (!LicensingSubsystem.getSubsystemInstance().isFeatureLicensed("twx_realtime_data_sub")) {
            if (serviceData.has("thingShape") && serviceData.getJSONObject("thingShape").has("propertyDefinitions")) {
                removeExternalRouteAspects(serviceData.getJSONObject("thingShape").getJSONObject("propertyDefinitions"));
            }
            if (serviceData.has("effectiveShape") && serviceData.getJSONObject("effectiveShape").has("propertyDefinitions")) {
                removeExternalRouteAspects(serviceData.getJSONObject("effectiveShape").getJSONObject("propertyDefinitions"));
            }
            if (serviceData.has("propertyDefinitions")) {
                removeExternalRouteAspects(serviceData.getJSONObject("propertyDefinitions"));
            }
        }
        JSONUtilities.writeJSON(serviceData, context.getWriter());
        context.getWriter().flush();
    }

    /**
     * Builds the filtered, permission-annotated and name-sorted listing behind an unqualified
     * LIST. It walks the manager's collection and skips entities that are invisible or whose tags
     * or aspects do not match the search. Each remaining entity is turned into a row, optionally
     * with read, update and delete flags, filtered by the name mask, and the walk stops once
     * maxItems rows are accepted.
     */
    private InfoTable listQueryHelper(HttpExecutionContext context, BaseManager _manager) throws Exception {
        RootEntityCollection entities = _manager.getEntityCollection();

        // Get the parameters, if any, to filter the items by.
        int nMaxItems = context.getMaxItems();
        String nameMask = context.getNameMask();
        TagCollection tagsToCompare = context.getSearchTags();
        AspectCollection aspectsToCompare = context.getSearchAspects();

        // Allow user to get a list with effective permissions for the current user
        boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);

        InfoTable entries;
        // Rows with permission flags need a data shape with read, update and delete columns, so
        // the table shape is chosen before any rows are added.
        if (bWithPermissions) {
            entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityListWithPermissions");
        } else {
            entries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        }
        int nItemCount = 0;

        try {
            // If there are any filters, pre-process them here
            AndFilterCollection allFilters = null;
            if (StringUtilities.isNonEmpty(nameMask)) {
                allFilters = new AndFilterCollection();
                allFilters.addFilter(new LikeFilter("name", nameMask, true, true, false));
                // Fields are resolved against the list data shape once, before the loop, so the
                // LIKE filter can evaluate each row's name.
                allFilters.resolveFields(entries.getDataShape());
            }

            for (Object value : entities.values()) {
                RootEntity entity = (RootEntity) value;
                if (!entity.isVisible()) continue;

                if (!entity.getTags().matches(tagsToCompare)) continue;
                if (!entity.getAspects().matches(aspectsToCompare)) continue;

                ValueCollection entryValues = entity.toEntityValueCollection();

                // Each flag is true only if the matching check completes without an exception, so
                // one denied permission does not hide the entity from the list.
                if (bWithPermissions) {
                    // Add permissions
                    boolean bRead = false;
                    try {
                        _manager.checkReadPermission(entity, false);
                        bRead = true;
                    } catch (Exception ex) {
                        // Ignore
                    }
                    boolean bUpdate = false;
                    try {
                        _manager.checkUpdatePermission(entity, false);
                        bUpdate = true;
                    } catch (Exception ex) {
                        // Ignore
                    }
                    boolean bDelete = false;
                    try {
                        _manager.checkDeletePermission(entity, false);
                        bDelete = true;
                    } catch (Exception ex) {
                        // Ignore
                    }

                    entryValues.put("read", new BooleanPrimitive(bRead));
                    entryValues.put("update", new BooleanPrimitive(bUpdate));
                    entryValues.put("delete", new BooleanPrimitive(bDelete));
                }

                if (allFilters != null) {
                    if (allFilters.evaluateFilter(entryValues)) {
                        entries.addRow(entryValues);
                        nItemCount += 1;
                        // The limit counts accepted rows only. With maxItems 2 and three matches,
                        // the loop stops after the second. A limit of 0 or less still keeps the
                        // first match, because 1 >= 0.
                        if (nItemCount >= nMaxItems) {
                            break;
                        }
                    }
                } else {
                    entries.addRow(entryValues);
                    nItemCount += 1;
                    if (nItemCount >= nMaxItems) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while building the list becomes a plain exception with "Unable to get
            // list : " and the message; only the message of the original is kept, and service
            // reports it as 500.
            throw new Exception("Unable to get list : " + ex.getMessage());
        }

        // Sorting by name happens after truncation, so which entries survive the limit depends on
        // the collection's iteration order, not on name order.
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("name", true, false));
        entries.sortRows(sorts);


        return entries;
    }

    /**
     * The servlet name is used as the collection type key, so each subclass serves the collection
     * it is registered under; an unknown name returns no manager.
     */
    protected BaseManager getManager() {
        return BaseManager.getManagerFromCollectionType(getServletName());
    }

    /**
     * Compares old and new permission collections and, when the difference table has any rows,
     * notifies a project change on a RootEntity (collections are not notified). A notification
     * failure is logged, not thrown, because the permissions are already persisted. Returns the
     * difference rows, or null when the diff has no "rows" array.
     */
    private JSONArray handlePermissionDifferences(IDiffableObject prevPermissions, IDiffableObject newPermissions, ISecurable securable) throws Exception {
        JSONObject entityDiff = prevPermissions.getDifferences(newPermissions).toJSON();
        JSONArray differences = entityDiff.optJSONArray("rows");
        if (null != differences && differences.length() != 0) {
            try {
                if (securable instanceof RootEntity) {
                    ((RootEntity) securable).notifyProjectChange(false);
                }
            } catch(Exception e) {
                _logger.error("Unable to change state and version of project, cause : {}", e.getMessage());
            }
        }
        return differences;
    }

    /**
     * Gives JSON and compressed JSON clients a "{}" body after a write, update, create or delete,
     * so they always receive parseable output; other formats and a null context get nothing.
     */
    protected void addEmptyJsonToResponseIfNeeded(HttpExecutionContext context) throws Exception {
        if (context != null) {
            switch (context.getResponseType()) {
                case JSON:
                case COMPRESSEDJSON:
                    processJSONOutput(context, new JSONObject());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A “preview request” is defined as any request that is
     * * GET , matches the function LIST and characteristic “Preview”, and asks for an “HTML” response
     */
    private boolean isPreviewRequest(HttpExecutionContext context) {
        // getCharacteristic is tested for null before getCharacteristicName is compared, so
        // requests with no characteristic fail the test without reaching the name comparison.
        return context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET &&
                context.getRequestContext().getFunctionType() == RESTAPIConstants.FunctionType.LIST &&
                context.getRequestContext().getCharacteristic() != null &&
                context.getRequestContext().getCharacteristicName().equals("Preview") &&
                context.getResponseType() == HttpExecutionContext.ResponseType.HTML;
    }

    /**
     * Remove the isExternallyRouted aspect from every property definition in the list
     */
    private void removeExternalRouteAspects(JSONObject properties) {
        // Each property in the map must hold an "aspects" object; org.json's getJSONObject throws
        // JSONException when one is missing. Removing a key that is not present has no effect, so
        // properties without the aspect are left as they are.
        if (properties != null && properties.length() > 0) {
            JSONArray names = properties.names();
            names.forEach(name -> {
                JSONObject property = properties.getJSONObject((String) name);
                JSONObject aspects = property.getJSONObject("aspects");
                aspects.remove("isExternallyRouted");
            });
        }
    }
}
