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

public abstract class BaseService extends HttpServlet {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseService.class);

	private static final String BASE_SERVICE_TIMER = "BaseService";

	private static final String REQ_PARAM_EXPORT_CSV_FOR_EXCEL = "ExportCsvForExcel";

	private static final Encoder ESAPI_ENCODER = ESAPI.encoder();

	protected static Logger _secLogger = LogUtilities.getInstance().getSecurityLogger(BaseService.class);

	/**
	 * For an entity named Foo this gives "Entity Not Found : [Foo]".
	 */
	private static final String buildComposerRegexKeyMessageForEntityNotFound(String entityName) {
		return new StringBuilder().append("Entity Not Found : [").append(entityName).append(']').toString();
	}

	private static final String buildComposerRegexKeyMessageForUnableToInvokeService(String serviceName,
			String serviceProviderName) {
		return new StringBuilder().append("Unable to Invoke Service ").append(serviceName).append(" on ")
				.append(serviceProviderName).toString();
	}

	private static final String buildComposerRegexKeyMessageForUnableToInvokeService(String serviceName,
			String serviceProviderName, String detail) {
		return new StringBuilder().append("Unable to Invoke Service ").append(serviceName).append(" on ")
				.append(serviceProviderName).append(" : ").append(detail).toString();
	}

	/**
	 * A null context, message or writer writes nothing.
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
			// HTML responses get the message HTML-encoded; every other response type gets it as
			// is.
			String encodedMessage = BaseService.ESAPI_ENCODER.encodeForHTML(message);
			writer.write(encodedMessage);
		} else {
			writer.write(message);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// An empty context exists up front so the outer catch and finally blocks can use it when
		// failure comes before the real context is built.
		HttpExecutionContext context = new HttpExecutionContext();

		// Default both the request and the response to UTF-8.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		StopWatch stopWatch = new StopWatch();

		try {
			stopWatch.start(BaseService.BASE_SERVICE_TIMER);

			_logger.debug("Executing request [URI: {}]", request.getRequestURI());

			// Passing false means no new session is created for requests that have none.
			HttpSession session = request.getSession(false);
			if (session != null) {
				ThreadLocalContext.setSession(session);
			}
			ThreadLocalContext.setRequestObject(request);
			// The parameter's presence alone turns tracing on; its value is ignored.
			if (request.getParameter("__trace__") != null) {
				ThreadLocalContext.setTraceActive(true);
			}

			// Checked before the real context is built, so a stopped server answers 503 straight
			// away.
			if (!BrilaBexServer.getInstance().isRunning()) {
				throw new InvalidRequestException("Brilabex Is Not Running",
						RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
			}

			context = new HttpExecutionContext(request, response);
			try {
				TransactionFactory.beginTransactionRequired();
				if ((context.getRequestContext().getMethod() == RESTAPIConstants.Method.GET)
						&& (context.getRequestContext()
								.getFunctionType() == RESTAPIConstants.FunctionType.READ)
						&& (context.getRequestContext().getEntityType() != null)
						&& (context.getRequestContext()
								.getEntityType() == RelationshipTypes.BrilabexEntityTypes.MediaEntities)
						&& (context.getResponseType() == HttpExecutionContext.ResponseType.HTML)) {

					String ims = context.getRequest().getHeader("If-Modified-Since");

					if (ims != null) {
						RootEntity entity = getManager().getEntity(context.getRequestContext().getEntityName());
						if (entity == null) {
							throw new InvalidRequestException(
									"Entity Not Found : [" + context.getRequestContext().getEntityName() + "]",
									RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}

						DateTime lmd = entity.getLastModifiedDate();
						try {
							DateTime cachedDate = DateUtilities.parseExpiresDate(ims);

							// The client copy counts as current only when the entity was last
							// modified at least 60 seconds before the If-Modified-Since date. With
							// a header of 12:00:00, a modification at 11:59:00 gives 304, while
							// one at 11:59:30 sends the full response.
							boolean expired = lmd.isAfter(cachedDate.plusSeconds(-60));
							if (!(expired)) {
								response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_MODIFIED.httpCode());
								// Returning here still runs both finally blocks, so the
								// transaction ends and the response is committed. The success flag
								// stays unset, so queued events are not dispatched.
								return;
							}
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						} catch (Exception eParse) {
							response.setHeader("Last-Modified", DateUtilities.formatExpiresDate(lmd));
						}
					} else {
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
					// A missing or wildcard "*" name sets no caching headers.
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
					// Non-CSV responses other than media and avatar reads are marked uncacheable.
					response.setHeader("Expires", "0");
					response.setHeader("Cache-Control", "no-store, no-cache");
					response.addHeader("Cache-Control", "post-check=0, pre-check=0");
					response.setHeader("Pragma", "no-cache");
				} else {
					// CSV responses may be cached for one minute and are offered as a download
					// named data.csv.
					response.setHeader("Expires",
							DateUtilities.formatExpiresDate(new DateTime().plusMinutes(1)));
					response.setHeader("Content-Disposition", "attachment;filename=data.csv");
				}

				switch (context.getRequestContext().getFunctionType()) {
					case LIST -> handleList(context);
					case READ -> handleRead(context);
					case QUERY -> handleQuery(context);
					case CREATE -> {
						// A GET may never run a mutating handler; it gets 403, and the transaction
						// still counts as successful.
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
					// Function types not listed above are handled as a list.
					default -> handleList(context);
				}

				// Skipped when a handler throws, which keeps queued events from being dispatched.
				ThreadLocalContext.setTransactionSuccess(true);

			} catch (Exception e) {

				LogUtilities.logExceptionDetails(getClass(), e);

				// The transaction is marked failed here, so the endTransactionRequired call in
				// finally ends it as a failure.
				TransactionFactory.failure();

				_logger.warn("Transaction has been marked as a failure for request {}", request.getRequestURI());

				try {
					LicensingSubsystem.getSubsystemInstance().rollback();

					// Unwrap execution and invocation wrappers down to the underlying cause
					Throwable throwable = e;
					// If a wrapper has no cause, the original exception is used, not the innermost
					// wrapper found so far.
					while ((throwable instanceof ExecutionException)
							|| (throwable instanceof InvocationTargetException)) {
						Throwable cause = throwable.getCause();
						if (null == cause) {
							throwable = e;
							break;
						}
						throwable = cause;
					}
					RESTAPIConstants.StatusCode statusCode = RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR;
					String message = throwable.getMessage();
					if (throwable instanceof GenericHTTPException) {
						GenericHTTPException ghe = (GenericHTTPException) throwable;
						RESTAPIConstants.StatusCode sc = ghe.getStatusCode();
						if (null != sc) {
							statusCode = sc;
						}
						// For HTTP exceptions the client gets the web status message, not the raw
						// exception message.
						message = ghe.getWebStatusMessage();
					}
					response.setStatus(statusCode.httpCode());
					writeResponseMessage(context, message);

				} catch (Exception consume) {
					_logger.error("Error sending response", consume);
				}
			} finally {
				_logger.debug("[elapsed {}] Ending transaction for request {}",
						stopWatch.elapsedAndReport(BaseService.BASE_SERVICE_TIMER), request.getRequestURI());
				TransactionFactory.endTransactionRequired();
				_logger.debug("[elapsed {}] Transaction was successfully ended for request {}",
						stopWatch.stopAndReport(BaseService.BASE_SERVICE_TIMER), request.getRequestURI());
				// Queued events are dispatched only after the transaction has ended, and only when
				// the handler path set the success flag.
				if (ThreadLocalContext.getTransactionSuccessStatus()) {
					try {
						ThreadLocalContext.dispatchQueuedEvents();
					} catch (Exception ePostProcessEvents) {
						_logger.error("Unable to post-process events after database commit",
								ePostProcessEvents);
					}
				}

				// The licensing commit runs on every path through this block; on failure it
				// follows the rollback done in the catch.
				LicensingSubsystem.getSubsystemInstance().commit();
			}
		} catch (ConcurrentModificationException concurrentEx) {
			LogUtilities.logExceptionDetails(getClass(), concurrentEx, true);

			_logger.error("Concurrent modification exception thrown during request: {}",
					concurrentEx.getMessage());

			response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());

			// Any partly buffered output is discarded so only the error message is written.
			context.getResponse().resetBuffer();
			writeResponseMessage(context, concurrentEx.getMessage());
		} catch (GenericHTTPException httpEx) {
			LogUtilities.logExceptionDetails(getClass(), httpEx, true);

			_logger.error("Invalid request: {}", httpEx.getMessage());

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

			response.setStatus(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR.httpCode());

			try {
				// Unexpected errors send only the standard internal-error text, never the
				// exception message.
				writeResponseMessage(context, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR
						.getStatusMessage());
			} catch (Exception consume) {
				_logger.error("Error writing the message to the response context: {}",
						consume.getMessage());
			}

		} finally {
			// When the failure came before the real context was built, the servlet response is
			// attached so the commit below still has a target.
			if (context.getResponse() == null) {
				context.setResponse(response);
			}
			handleCommittingResponse(context);

			// Thread-local state is cleared last, after the response commit, which may still need
			// it.
			ThreadLocalContext.cleanupContext();
		}
	}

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
}
