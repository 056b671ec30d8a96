/*
 * Expands tokens in notification text and checks the signature of custom token services.
 * replaceTokensInString walks the text once and handles two kinds of token. A [[:path:]] data
 * token becomes a value read from the event row, the user row or a token_ service on the provider,
 * with a flat legacy event lookup as the last resort. Any other [[key]] is a localization token:
 * it becomes its localized text, which is itself expanded recursively. A failed data lookup is
 * logged and becomes {UNRESOLVED}, while a localization token that leads back to itself throws.
 */
package com.brilabex.notifications;

import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.resources.localization.RuntimeLocalizationFunctions;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@BrilabexExtensionApiClass(since = { 7, 4 }, canInstantiate = true)
public class NotificationUtilities {

	// Private fields
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NotificationUtilities.class);

	// Token constants

	protected final static String TOKEN_START = "[[";
	protected final static String TOKEN_END = "]]";
	// Data tokens are wrapped as [[:path:]]. Any other [[...]] is treated as a localization token,
	// keyed by the text between the outer two brackets on each side.
	protected static final String DATA_TOKEN_START = "[[:";
	protected static final String DATA_TOKEN_END = ":]]";
	protected static final char DATA_DELIM = '.';
	protected static final String EVENT_TOKEN_START = "event.";
	protected static final String USER_TOKEN_START = "user.";
	protected static final String TOKEN_SERVICE_PREFIX = "token_";
	// Put in place of a data token whose lookup yields null, so the rest of the message still
	// renders.
	protected static final String UNRESOLVED_TOKEN = "{UNRESOLVED}";

	// Top-level names accepted by the legacy lookup, where tokens carry no event. prefix, e.g.
	// [[:eventName:]] or [[:eventData.x:]].
	protected static final String EVENTNAME_TOKEN = "eventName";
	protected static final String EVENTTIME_TOKEN = "eventTime";
	protected static final String SOURCE_TOKEN = "source";
	protected static final String SOURCEPROPERTY_TOKEN = "sourceProperty";
	protected static final String EVENTDATA_TOKEN_START = "eventData.";

	/**
	 * Replaces the logger used by this class.
	 * 
	 * @param logger
	 */
	protected static void setLogger(Logger logger) {
		NotificationUtilities._logger = logger;
	}

	@BrilabexExtensionApiMethod(since = { 7, 4 })
	public static String replaceEventTokensInString(String content, InfoTable event, String languages) throws Exception {
		// With no user and no service provider, user. tokens come out as {UNRESOLVED}, and other
		// data tokens resolve only through the event or the legacy lookup.
		return replaceTokensInString(content, event, null, null, languages);
	}

	@BrilabexExtensionApiMethod(since = { 8, 0 })
	public static String replaceTokensInString(String content, InfoTable event, InfoTable user, IServiceProvider serviceProvider, String languages) throws Exception {
		// The fresh set holds the localization tokens being expanded along the current recursion
		// path.
		return replaceTokensRecursive(content, event, user, serviceProvider, languages, new HashSet<>());
	}

	private static String replaceTokensRecursive(String content, InfoTable event, InfoTable user, IServiceProvider serviceProvider, String languages, Set<String> tokens)
			throws Exception {
		StringBuilder result = new StringBuilder();

		String currentToken = null;
		RuntimeLocalizationFunctions rtLocFcn = new RuntimeLocalizationFunctions();

		// Single pass over the text. Outside a token, characters are copied. Any '[' opens a
		// candidate token, which collects characters until it ends in ]].
		for (int i = 0; i < content.length(); i++) {
			Character c = content.charAt(i);
			if (currentToken != null) {
				currentToken += c;
				// The c == ']' test is a cheap guard before endsWith. A token closes at the first
				// ]], so tokens cannot nest inside one another.
				if (c == ']' && currentToken.endsWith(TOKEN_END)) {
					if (isDataToken(currentToken)) {
						// E.g. [[:event.source:]] unwraps to event.source, which getData resolves.
						String replacement = getData(event, user, serviceProvider, unwrapDataToken(currentToken));
						if (replacement != null) {
							result.append(replacement);
						} else {
							_logger.error("Could not resolve token {}", currentToken);
							result.append(UNRESOLVED_TOKEN);
						}
					} else {
						// add returns false when this token is already being expanded higher up,
						// meaning its localized text leads back to itself. Throwing stops endless
						// recursion.
						if (!tokens.add(currentToken)) {
							throw new Exception(String.format("Nested localization token %s already encountered in notification message", currentToken));
						} else {
							result.append(replaceTokensRecursive(rtLocFcn.GetEffectiveTokenForLanguage(languages, unwrapLocalizationToken(currentToken)), event, user,
									serviceProvider, languages, tokens));
							// Removing the token after expansion lets it appear again in sibling
							// text. Only repeats along one chain count as a cycle.
							tokens.remove(currentToken);
						}
					}
					currentToken = null;
				}
			} else {
				if (c == '[') {
					currentToken = c.toString();
				} else {
					result.append(c);
				}
			}
		}
		// Text after an unclosed '[' is kept verbatim.
		if (currentToken != null) {
			result.append(currentToken);
		}
		return result.toString();
	}

	// Picks one source by prefix: event. needs an event and user. needs a user. Anything else,
	// including an event. or user. token whose table is null, goes to the service provider when
	// one is given. Only the first row of each table is read.
	private static String getData(InfoTable event, InfoTable user, IServiceProvider serviceProvider, String token) {
		String data = null;
		if (token.startsWith(EVENT_TOKEN_START) && event != null) {
			data = getDataFromEvent(event.getFirstRow(), token);
		} else if (token.startsWith(USER_TOKEN_START) && user != null) {
			data = getDataFromUser(user.getFirstRow(), token);
		} else if (serviceProvider != null) {
			data = getDataFromService(serviceProvider, event, user, token);
		}

		// A null from any source, including a failed service call, falls back to the flat legacy
		// lookup whenever an event exists.
		if (data == null && event != null) {
			// Account for old-style flat event token structure
			data = getDataFromEventLegacy(event.getFirstRow(), token);
		}

		return data;
	}

	private static String getDataFromEvent(ValueCollection eventVC, String token) {
		return getDataFromVC(eventVC, token, EVENT_TOKEN_START);
	}

	private static String getDataFromUser(ValueCollection userVC, String token) {
		return getDataFromVC(userVC, token, USER_TOKEN_START);
	}

	// Walks a dot-separated path. Each element but the last must name an InfoTable field, and that
	// table's first row becomes the next scope; the last element is read as a string. E.g.
	// event.order.id strips to order.id, descends into the first row of the order table and
	// returns its id. A non-table or empty table stops the walk with null.
	private static String getDataFromVC(ValueCollection vc, String token, String prefix) {
		String propertyName = stripPrefix(token, prefix);
		if (StringUtils.isBlank(propertyName)) {
			_logger.error("No property name supplied for token {}", token);
			return null;
		}

		ValueCollection currentVC = vc;
		// StringUtils.split drops empty elements, so a..b walks like a.b.
		List<String> propertyPath = Arrays.asList(StringUtils.split(propertyName, DATA_DELIM));
		ListIterator<String> properyPathIter = propertyPath.listIterator();
		String data = null;

		while (properyPathIter.hasNext()) {
			String currentPathElem = properyPathIter.next();
			if (properyPathIter.hasNext()) {
				IPrimitiveType primitiveValue = currentVC.getPrimitive(currentPathElem);
				if (!(primitiveValue instanceof InfoTablePrimitive)) {
					_logger.error("Could not retrieve InfoTable {} in token {}", currentPathElem, token);
					break;
				}

				InfoTable infoTable = ((InfoTablePrimitive) primitiveValue).getValue();
				if (infoTable.getRowCount() > 0) {
					currentVC = infoTable.getFirstRow();
				} else {
					_logger.error("Empty InfoTable {} in token {}", currentPathElem, token);
					break;
				}
			} else {
				data = currentVC.getStringValue(currentPathElem);
				if (data == null) {
					_logger.error("Could not retrieve the value {} in token {}", currentPathElem, token);
				}
			}
		}

		return data;
	}

	// Serves tokens without a prefix. The four fixed names read straight from the event row.
	// eventData.x reads field x from the first row of the event's eventData table. Anything else
	// yields null.
	private static String getDataFromEventLegacy(ValueCollection eventVC, String token) {
		String propertyName = token;
		InfoTablePrimitive eventDataPrim = (InfoTablePrimitive) eventVC.get("eventData");
		InfoTable eventData = null;
		if (eventDataPrim != null) {
			eventData = eventDataPrim.getValue();
		}
		if (token.equals(EVENTNAME_TOKEN) || token.equals(SOURCE_TOKEN) || token.equals(EVENTTIME_TOKEN) || token.equals(SOURCEPROPERTY_TOKEN)) {
			if (eventVC.getStringValue(propertyName) == null) {
				_logger.error("Could not retrieve the value from the event for field {}", propertyName);
			}
			return eventVC.getStringValue(propertyName);
		} else if (token.startsWith(EVENTDATA_TOKEN_START)) {
			// strip the event data off of the token and then retrieve that value out of the
			// data
			propertyName = propertyName.substring(EVENTDATA_TOKEN_START.length());
			if (eventData != null) {
				if (eventData.hasField(propertyName)) {
					if (eventData.getFirstRow().getStringValue(propertyName) == null) {
						_logger.error("Could not retrieve the value from the event for field {}", propertyName);
					}
					return eventData.getFirstRow().getStringValue(propertyName);
				} else {
					_logger.error("Could not find field {} in the event data for token replace", propertyName);
				}
			} else {
				_logger.error("Could not retrieve the event data from the event");
			}
		}
		return null;
	}

	private static String getDataFromService(IServiceProvider serviceProvider, InfoTable event, InfoTable user, String serviceToken) {
		String result = null;
		try {
			// E.g. a token greeting calls the service token_greeting on the provider.
			String serviceName = TOKEN_SERVICE_PREFIX + serviceToken;
			validateService(serviceProvider, serviceName);

			ValueCollection serviceParams = new ValueCollection();
			// The service gets the whole event table and, when a user is given, that user's name
			// value. Its answer is the result column of the first returned row.
			serviceParams.put("event", new InfoTablePrimitive(event));
			if (user != null) {
				serviceParams.put("user", user.getRowValue("name"));
			}
			InfoTable resultTable = serviceProvider.processServiceRequest(serviceName, serviceParams);
			if (resultTable != null && resultTable.getRowCount() > 0) {
				result = resultTable.getFirstRow().getStringValue("result");
			} else {
				_logger.error("Could not resolve service token because service {} on {} returned no results", serviceName, serviceProvider.getName());
			}
		} catch (Exception e) {
			// Validation failures and service errors are logged and swallowed, so getData can
			// still try the legacy lookup.
			_logger.error("Could not resolve service token", e);
		}

		return result;
	}

	private static void validateService(IServiceProvider serviceProvider, String serviceName) throws Exception {
		if (serviceProvider == null) {
			throw new Exception("No service provider specified");
		} else if (TOKEN_SERVICE_PREFIX.equals(serviceName)) {
			throw new Exception("No service name specified");
		} else {
			ServiceDefinition serviceDefinition = serviceProvider.getInstanceServiceDefinition(serviceName);
			// The signature is checked before the service is called, so a mismatched service is
			// never invoked.
			validateTokenServiceDefinition(serviceDefinition);
		}
	}

	private static boolean isDataToken(String token) {
		return token.startsWith(DATA_TOKEN_START) && token.endsWith(DATA_TOKEN_END);
	}

	private static String unwrapDataToken(String token) {
		return token.substring(DATA_TOKEN_START.length(), token.length() - DATA_TOKEN_END.length());
	}

	private static String unwrapLocalizationToken(String token) {
		return token.substring(TOKEN_START.length(), token.length() - TOKEN_END.length());
	}

	private static String stripPrefix(String token, String prefix) {
		return token.replaceFirst(prefix, ""); //$NON-NLS-1$
	}

	//Utility function for getting the notification handler entries registered for a specific handler ID
	public static Set<NotificationHandlerEntry> getNotificationHandlerEntriesWithID(String handlerID) {
		Map<String, Set<NotificationHandlerEntry>> notificationHandlers = NotificationContentManager.getInstance().getNotificationHandlers();
		if (notificationHandlers.containsKey(handlerID)) {
			// Returns the set stored in the manager's map for this ID. An unknown ID gets an
			// immutable empty set.
			return notificationHandlers.get(handlerID);
		}
		return Collections.emptySet();

	}

	// Rejects a token service whose name lacks the token_ prefix, whose parameters are not exactly
	// two matching NotificationContent.CUSTOM_TOKEN_PARAMS, or whose result differs from
	// CUSTOM_TOKEN_RESULT. Differences judged description-only are skipped.
	public static void validateTokenServiceDefinition(ServiceDefinition serviceDef) throws Exception {
		String serviceName = serviceDef.getName();
		if (!serviceName.startsWith(TOKEN_SERVICE_PREFIX)) {
			throw new Exception("Only custom token services are supported on NotificationContent");
		} else {
			FieldDefinitionCollection parameters = serviceDef.getParameters();
			if (parameters.size() != 2) {
				throw new Exception(String.format("Custom token [%s] requires two parameters, found [%d]", serviceName, serviceDef.getParameters().size()));
			}

			DifferenceCollection parameterDiff = NotificationContent.CUSTOM_TOKEN_PARAMS.getDifferences(parameters);
			// The first remaining difference throws and names its parameter. Going by the
			// messages, ADD is a parameter not expected, REMOVE one missing and CHANGE one in
			// another format.
			for (Difference diff : parameterDiff) {
				if (isOnlyDescriptionDiff(diff)) {
					continue;
				}

				StringBuilder issue = new StringBuilder();
				issue.append(diff.getDiffObject().getName());
				switch (diff.getDiffType()) {
					case ADD: {
						issue.append(" parameter was unexpected");
						break;
					}
					case CHANGE: {
						issue.append(" parameter not in expected format");
						break;
					}
					case REMOVE: {
						issue.append(" parameter missing");
						break;
					}
					default:
						// Any other diff type raises an unchecked error rather than a signature
						// message.
						throw new RuntimeException("Diff type " + diff.getDiffType() + " not accounted");
				}
				throw new Exception(String.format("Custom token [%s] parameters does not match required signature: %s", serviceName, issue));
			}

			FieldDefinition result = serviceDef.getResultType();
			DifferenceCollection resultDiff = NotificationContent.CUSTOM_TOKEN_RESULT.getDifferences(result);
			for (Difference diff : resultDiff) {
				if (isOnlyDescriptionDiff(diff)) {
					continue;
				}

				throw new Exception(String.format("Custom token [%s] result not in expected format", serviceName));
			}
		}
	}

	// Treats a difference as ignorable when its object's description equals the string
	// description. A nested DifferenceCollection qualifies only if it holds exactly one entry,
	// which is checked the same way.
	private static boolean isOnlyDescriptionDiff(Difference diff) {
		INamedObject diffObject = diff.getDiffObject();
		if (diffObject instanceof DifferenceCollection) {
			DifferenceCollection diffCol = (DifferenceCollection) diffObject;
			if (diffCol.size() == 1) {
				return "description".equals(diffCol.get(0).getDiffObject().getDescription());
			} else {
				return false;
			}
		} else {
			return "description".equals(diffObject.getDescription());
		}
	}

}
