/*
 * Serves a WebSocket endpoint where a client registers for event notifications. onOpen gives each
 * connection an id from a shared counter, keeps the session for replies, and takes a security
 * context from the user named in the HTTP session. A "subscribe" message is parsed into four
 * subscription collections (thing, thing shape, thing template, wildcard), and each non-wildcard
 * entry is validated. The collections are then registered with the EventSubscriptionManager inside
 * an EventSubscriptionContext that wraps this object, and a JSON "subscribed" or "error" reply is
 * sent. Notifications come back through handleNotification, and unsubscribe messages, errors and
 * close all remove the registration by id.
 */
package com.brilabex.notifications.websockets;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.notifications.EventSubscriptionContext;
import com.brilabex.notifications.EventSubscriptionList;
import com.brilabex.notifications.EventSubscriptionManager;
import com.brilabex.notifications.IEventSubscriber;
import com.brilabex.notifications.SubscriptionCollection;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * onOpen reads the HTTP session from the endpoint config's user properties under "X-HTTP-SESSION",
 * so the configurator must place it there during the handshake.
 */
@ServerEndpoint(value="/EventSubscriptions", configurator=WebsocketSessionInterceptor.class)
public class EventSubscriptions implements IEventSubscriber
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EventSubscriptions.class);
    
    /**
     * Shared by every connection; incrementAndGet makes the first connection id 1, so an id of 0
     * means onOpen has not run yet.
     */
    private static final AtomicInteger connectionIds = new AtomicInteger(0);
	
	/**
	 * Keys of the subscribe message; each maps entity names to arrays of local event descriptor
	 * strings, e.g. {"thingSubscriptions":{"Pump1":[...]}}.
	 */
	public static final String THING_SUBSCRIPTIONS = "thingSubscriptions";
	public static final String THINGSHAPE_SUBSCRIPTIONS = "thingShapeSubscriptions";
	public static final String THINGTEMPLATE_SUBSCRIPTIONS = "thingTemplateSubscriptions";
	public static final String WILDCARD_SUBSCRIPTIONS = "wildcardSubscriptions";
    
	/**
	 * Matched against the optional "format" field of a subscribe message.
	 */
	public static final String LITE_FORMAT = "lite";
	
	/**
	 * Set in onOpen and used as the only key when removing this subscriber from the manager.
	 */
	protected int id = 0;
	protected HttpSession httpSession;
	protected Session outbound;
	protected SecurityContext securityContext;
	/**
	 * Switched on by a subscribe whose format is "lite"; no path here sets it back to false for
	 * the connection.
	 */
	protected boolean liteFormat = false;
	
    private static final boolean USE_ASYNC = true;
	
	/**
	 * Built fresh by each subscribe and handed to the manager in addSubscriber; null until the
	 * first subscribe.
	 */
	protected SubscriptionCollection _thingSubscriptionCollection = null;
	protected SubscriptionCollection _thingShapeSubscriptionCollection = null;
	protected SubscriptionCollection _thingTemplateSubscriptionCollection = null;
	protected SubscriptionCollection _wildcardSubscriptionCollection = null;

	protected EventSubscriptionManager getManager() {
		return EventSubscriptionManager.getInstance();
	}

	public Session getOutbound() {
		return this.outbound;
	}
	
	/**
	 * Blocks on get() until the text is sent. Locking this keeps a notification from overlapping
	 * the confirmation reply, which holds the same lock. An interrupt restores the thread's flag,
	 * and any other send failure is only logged, so the caller never sees an exception.
	 */
	public void handleNotification(String message) {
		synchronized (this) {
			try {
				getOutbound().getAsyncRemote().sendText(message).get();
			}
			catch ( InterruptedException eInterrupted ) {
				Thread.currentThread().interrupt();
			}
			catch ( Exception eSend ) {
				_logger.warn("Unable to send notification to subscriber [" + this.id + "]: " + eSend.getMessage());
			}
		}
	}
	
	/**
	 * Null when the HTTP session named no user or the user could not be found.
	 */
	public SecurityContext getSecurityContext() { return this.securityContext; };
	public boolean isLiteFormat() { return this.liteFormat; }
	
	
    public int getId() {
		return this.id;
	}

	/**
	 * Dispatches on the required "type" field and ignores unknown types. Unparsable text or a
	 * missing "type" raises a JSONException, which the outer catch drops with no reply.
	 */
	@OnMessage
	public void onMessage(String message) {
		//Message will be JSON
    	try {
        	JSONObject jsonMessage = JSONUtilities.readJSON(message);
			String type = jsonMessage.getString("type");
			if ( type.equals("subscribe") ) {
				// Removing the earlier registration first makes a new subscribe replace the old
				// set rather than add to it. The security context is set on the thread for the
				// validation calls and cleared in finally so it does not stay on the thread after
				// this message.
				try {
					// Remove Any Earlier Subscriptions
					removeSubscriber();
					//set security context for only this blocking call
		    		ThreadLocalContext.setSecurityContext(this.securityContext);
		    		
		    		// optString returns an empty string when "format" is absent, so a missing
		    		// format leaves liteFormat as it was.
		    		String format = jsonMessage.optString("format");
		    		if ( format != null && format.equals(LITE_FORMAT) ) {
		    			this.liteFormat = true;
		    		}
		    		
		    		// All four collections are replaced, so a subscribe with none of the keys
		    		// registers with four empty collections.
		    		_thingSubscriptionCollection = new SubscriptionCollection();
		    		_thingShapeSubscriptionCollection = new SubscriptionCollection();
		    		_thingTemplateSubscriptionCollection = new SubscriptionCollection();
		    		_wildcardSubscriptionCollection = new SubscriptionCollection();

		    		// Get Thing Subscriptions
					JSONObject jsonThingSubscriptions = jsonMessage.optJSONObject(THING_SUBSCRIPTIONS);
					if ( jsonThingSubscriptions != null ) {
						// getNames returns null for an empty object, hence the null check below.
						String thingNames[] = JSONObject.getNames(jsonThingSubscriptions);
						ThingManager thingManager = ThingManager.getInstance();
						if ( thingNames != null ) {
							for ( String thingName : thingNames ) {
								// One unknown name aborts the whole subscribe with a not-found
								// error. Because addSubscriber runs only after all parsing,
								// nothing is registered, and the earlier subscription is already
								// removed. Example: names "A" (known) and "B" (unknown) produce an
								// error and no subscription at all.
								Thing thing = thingManager.getEntity(thingName);
								if ( thing == null ) {
									throw new InvalidRequestException("Invalid Thing Name [" + thingName + "]", StatusCode.STATUS_NOT_FOUND);
								}
								JSONArray subscriptions = jsonThingSubscriptions.optJSONArray(thingName);
								// optJSONArray returns null when the value is not an array, so
								// such entries and empty arrays are skipped instead of rejected.
								if ( subscriptions != null && subscriptions.length() > 0 ) {
									EventSubscriptionList subscriptionList = new EventSubscriptionList();
									int nSubscriptions = subscriptions.length();
									for ( int i = 0; i < nSubscriptions; i++ ) {
										// An element that cannot be read as a string throws
										// JSONException, which is answered with
										// STATUS_NOT_ACCEPTABLE.
										String subscription = subscriptions.getString(i);
										validateThingSubscription(thing, subscription);
										subscriptionList.add(subscriptions.getString(i));
									}
									_thingSubscriptionCollection.put(thingName, subscriptionList);
								}
							}
						}
					}

		    		// Get Thing Shape Subscriptions
					JSONObject jsonThingShapeSubscriptions = jsonMessage.optJSONObject(THINGSHAPE_SUBSCRIPTIONS);
					if ( jsonThingShapeSubscriptions != null ) {
						String thingShapeNames[] = JSONObject.getNames(jsonThingShapeSubscriptions);
						ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
						if ( thingShapeNames != null ) {
							for ( String thingShapeName : thingShapeNames ) {
								// Follows the same rules as the thing branch, but validation
								// checks only that the event and property definitions exist, with
								// no permission checks.
								ThingShape thingShape = thingShapeManager.getEntity(thingShapeName);
								if ( thingShape == null ) {
									throw new InvalidRequestException("Invalid Thing Shape Name [" + thingShapeName + "]", StatusCode.STATUS_NOT_FOUND);
								}
								JSONArray subscriptions = jsonThingShapeSubscriptions.optJSONArray(thingShapeName);
								if ( subscriptions != null && subscriptions.length() > 0 ) {
									EventSubscriptionList subscriptionList = new EventSubscriptionList();
									int nSubscriptions = subscriptions.length();
									for ( int i = 0; i < nSubscriptions; i++ ) {
										String subscription = subscriptions.getString(i);
										validateThingShapeSubscription(thingShape, subscription);
										subscriptionList.add(subscriptions.getString(i));
									}
									_thingShapeSubscriptionCollection.put(thingShapeName, subscriptionList);
								}
							}
						}
					}
					
		    		// Get Thing Template Subscriptions
					JSONObject jsonThingTemplateSubscriptions = jsonMessage.optJSONObject(THINGTEMPLATE_SUBSCRIPTIONS);
					if ( jsonThingTemplateSubscriptions != null ) {
						String thingTemplateNames[] = JSONObject.getNames(jsonThingTemplateSubscriptions);
						ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
						if ( thingTemplateNames != null ) {
							for ( String thingTemplateName : thingTemplateNames ) {
								// Same pattern as the thing shape branch, keyed by template name.
								ThingTemplate thingTemplate = thingTemplateManager.getEntity(thingTemplateName);
								if ( thingTemplate == null ) {
									throw new InvalidRequestException("Invalid Thing Template Name [" + thingTemplateName + "]", StatusCode.STATUS_NOT_FOUND);
								}
								JSONArray subscriptions = jsonThingTemplateSubscriptions.optJSONArray(thingTemplateName);
								if ( subscriptions != null && subscriptions.length() > 0 ) {
									EventSubscriptionList subscriptionList = new EventSubscriptionList();
									int nSubscriptions = subscriptions.length();
									for ( int i = 0; i < nSubscriptions; i++ ) {
										String subscription = subscriptions.getString(i);
										validateThingTemplateSubscription(thingTemplate, subscription);
										subscriptionList.add(subscriptions.getString(i));
									}
									_thingTemplateSubscriptionCollection.put(thingTemplateName, subscriptionList);
								}
							}
						}
					}

		    		// Get Wildcard Subscriptions
					JSONObject jsonWildcardSubscriptions = jsonMessage.optJSONObject(WILDCARD_SUBSCRIPTIONS);
					if ( jsonWildcardSubscriptions != null ) {
						String wildcards[] = JSONObject.getNames(jsonWildcardSubscriptions);
						if ( wildcards != null ) {
							for ( String wildcardName : wildcards ) {
								// Only the "*" key is used; other keys are ignored, and wildcard
								// descriptors are added without validation.
								if ( wildcardName.equals("*") ) {
									JSONArray subscriptions = jsonWildcardSubscriptions.optJSONArray(wildcardName);
									if ( subscriptions != null && subscriptions.length() > 0 ) {
										EventSubscriptionList subscriptionList = new EventSubscriptionList();
										int nSubscriptions = subscriptions.length();
										for ( int i = 0; i < nSubscriptions; i++ ) {
											subscriptionList.add(subscriptions.getString(i));
										}
										_wildcardSubscriptionCollection.put(wildcardName, subscriptionList);
									}
								}
							}
						}
					}
					
					// Failures in registering or in sending the confirmation are reported here
					// with STATUS_BAD_REQUEST, not with the outer handlers' codes.
					try {
				        // Register Subscriber and Send Confirmation
						addSubscriber();
			            JSONObject jsonConfirm = JSONUtilities.createJSON();
			            jsonConfirm.put("type", "subscribed");
			            jsonConfirm.put("code", StatusCode.STATUS_SUCCESS);
			            // Holds the same lock as handleNotification so this reply and a
			            // notification are not sent at the same time.
			            synchronized (this) {
			                outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonConfirm)).get();
			            }
					}
					catch ( Exception eSubscribe ) {
			            JSONObject jsonError = JSONUtilities.createJSON();
			            jsonError.put("type", "error");
			            jsonError.put("code", StatusCode.STATUS_BAD_REQUEST);
			            jsonError.put("message",eSubscribe.getMessage());
			            outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
					}
				}
				catch ( JSONException jsonerr ) {
		            JSONObject jsonError = JSONUtilities.createJSON();
		            jsonError.put("type", "error");
		            jsonError.put("code", StatusCode.STATUS_NOT_ACCEPTABLE);
		            jsonError.put("message",jsonerr.getMessage());
		            // A failed error reply is ignored, for example when the connection is already
		            // closed.
		            try {
			            outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
		            }
		            catch ( Exception ex ) {}					
				}
	            catch ( InvalidRequestException ier ) {
		            JSONObject jsonError = JSONUtilities.createJSON();
		            jsonError.put("type", "error");
		            jsonError.put("code", ier.getStatusCode());
		            jsonError.put("message",ier.getMessage());
		            try {
			            outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
		            }
		            catch ( Exception ex ) {}					
	            }
				catch ( Exception e ) {
		            JSONObject jsonError = JSONUtilities.createJSON();
		            jsonError.put("type", "error");
		            jsonError.put("code", StatusCode.STATUS_INTERNAL_ERROR);
		            jsonError.put("message",e.getMessage());
		            try {
			            outbound.getAsyncRemote().sendText(JSONUtilities.writeJSON(jsonError)).get();
		            }
		            catch ( Exception ex ) {}
				}
				finally {
					//remove transient security context
					ThreadLocalContext.clearSecurityContext();
				}
			}			
			else if ( type.equals("ping") ) {
				// keep-alive only, no reply is sent
			}
			else if ( type.equals("unsubscribeall") ) {
				// "unsubscribeall" and "unsubscribe" behave the same: every registration for this
				// id is removed, whatever else the message holds.
				this.removeSubscriber();
			}
			else if ( type.equals("unsubscribe") ) {
				this.removeSubscriber();
			}
    	}
    	catch ( JSONException jsonException ) {
    		// this is invalid so just drop it
    	}
    }

	/**
	 * Runs before any message, so id, outbound and the security context are ready when onMessage
	 * runs.
	 */
	@OnOpen
	public void onOpen( Session session, EndpointConfig config ) {
		//Initialize session for later use
		id = connectionIds.incrementAndGet();
		outbound = session;
		// httpSession is read at once, so the configurator must have supplied it.
		this.httpSession =  (HttpSession) config.getUserProperties().get("X-HTTP-SESSION");
		// If the attribute is missing or the user is not found, securityContext stays null, and
		// permission checks in validation receive null.
		String userName = (String)httpSession.getAttribute("__userName");
		if ( userName != null ) {
			User user = UserManager.getInstance().getEntityDirect(userName);
			if ( user != null ) {
				this.securityContext = user.getSecurityContext();
			}
		}
	}
	
	/**
	 * Deregistering on error and on close stops the manager from holding a subscriber whose
	 * session can no longer send.
	 */
	@OnError
	public void onError(Session session, Throwable throwable) {
		this.removeSubscriber();
	}

	@OnClose
	public void onClose(Session session, CloseReason reason) {
		this.removeSubscriber();
	}
	
	protected void removeSubscriber() {
		// Removal is by id only; calling it with nothing registered, as the first subscribe does,
		// relies on the manager accepting an unknown id.
		getManager().removeSubscriber(id);		
	}

	protected void addSubscriber() {
		// Passes this subscriber with the four collections as they are now; the next subscribe
		// builds new collections rather than changing these.
		getManager().addSubscriber(new EventSubscriptionContext(this,_thingSubscriptionCollection,_thingShapeSubscriptionCollection,_thingTemplateSubscriptionCollection,_wildcardSubscriptionCollection));
	}

	/**
	 * Parses the descriptor and, if it names an event, requires an instance event definition on
	 * the thing. If it names a source property, the property must exist and be readable under this
	 * connection's security context. Last, EventSubscribe permission is checked for the event
	 * name, even when that name is empty. Authorization exceptions are replaced by a forbidden
	 * InvalidRequestException, so their details are not passed on.
	 */
	protected void validateThingSubscription(Thing thing, String subscription) throws Exception {
		EventDescriptor descriptor = EventDescriptor.fromLocalDescriptor(subscription);
		if ( StringUtilities.isNonEmpty(descriptor.getEventName()) ) {
			EventDefinition eventDefinition = thing.getInstanceEventDefinition(descriptor.getEventName());
			if ( eventDefinition == null ) {
				throw new InvalidRequestException("Invalid Event Name [" + descriptor.getEventName() + "] in Thing [" + thing.getName() + "]", StatusCode.STATUS_NOT_FOUND);				
			}
		}
		if ( StringUtilities.isNonEmpty(descriptor.getSourceProperty()) ) {
			if ( !thing.hasProperty(descriptor.getSourceProperty()) ) {
				throw new InvalidRequestException("Invalid Property Name [" + descriptor.getSourceProperty() + "] in Thing [" + thing.getName() + "]", StatusCode.STATUS_NOT_FOUND);				
			}
			try {
				thing.checkRunTimeAuthorization(PermissionTypes.PropertyRead, descriptor.getSourceProperty(), this.securityContext, false);
			}
			catch ( Exception eAuthorization ) {
				throw new InvalidRequestException("Not Permitted to Read Property [" + descriptor.getSourceProperty() + "] in Thing [" + thing.getName() + "]", StatusCode.STATUS_FORBIDDEN);				
			}
		}
		try {
			thing.checkRunTimeAuthorization(PermissionTypes.EventSubscribe, descriptor.getEventName(), this.securityContext, false);
		}
		catch ( Exception eAuthorization ) {
			throw new InvalidRequestException("Not Permitted to Subscribe to Event Name [" + subscription + "] in Thing [" + thing.getName() + "]", StatusCode.STATUS_FORBIDDEN);				
		}
	}

	/**
	 * Checks only that the named event and source property are defined on the shape, using
	 * effective event definitions; empty names skip their check.
	 */
	protected void validateThingShapeSubscription(ThingShape thingShape, String subscription) throws Exception {
		EventDescriptor descriptor = EventDescriptor.fromLocalDescriptor(subscription);
		if ( StringUtilities.isNonEmpty(descriptor.getEventName()) ) {
			EventDefinition eventDefinition = thingShape.getEffectiveEventDefinition(descriptor.getEventName());
			if ( eventDefinition == null ) {
				throw new InvalidRequestException("Invalid Event Name [" + descriptor.getEventName() + "] in Thing Shape [" + thingShape.getName() + "]", StatusCode.STATUS_NOT_FOUND);				
			}
		}
		if ( StringUtilities.isNonEmpty(descriptor.getSourceProperty()) ) {
			if ( !thingShape.hasPropertyDefinition(descriptor.getSourceProperty()) ) {
				throw new InvalidRequestException("Invalid Property Name [" + descriptor.getSourceProperty() + "] in Thing Shape [" + thingShape.getName() + "]", StatusCode.STATUS_NOT_FOUND);				
			}
		}
	}

	/**
	 * Same checks as for a thing shape, made against the template's effective event definitions
	 * and property definitions.
	 */
	protected void validateThingTemplateSubscription(ThingTemplate thingTemplate, String subscription) throws Exception {
		EventDescriptor descriptor = EventDescriptor.fromLocalDescriptor(subscription);
		if ( StringUtilities.isNonEmpty(descriptor.getEventName()) ) {
			EventDefinition eventDefinition = thingTemplate.getEffectiveEventDefinition(descriptor.getEventName());
			if ( eventDefinition == null ) {
				throw new InvalidRequestException("Invalid Event Name [" + descriptor.getEventName() + "] in Thing Template [" + thingTemplate.getName() + "]", StatusCode.STATUS_NOT_FOUND);				
			}
		}
		if ( StringUtilities.isNonEmpty(descriptor.getSourceProperty()) ) {
			if ( !thingTemplate.hasPropertyDefinition(descriptor.getSourceProperty()) ) {
				throw new InvalidRequestException("Invalid Property Name [" + descriptor.getSourceProperty() + "] in Thing Template [" + thingTemplate.getName() + "]", StatusCode.STATUS_NOT_FOUND);				
			}
		}
	}
	
	protected void validateWildcardSubscription(Thing thing, String subscription) throws Exception {
	}
}
