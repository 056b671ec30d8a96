package com.brilabex.logging;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ConfigurationChange class is used to encapsulate all of the
 * information regarding a configuration change to a RootEntity.
 */
public final class ConfigurationChange {
	private DateTime _timestamp;
	private String _user = "";
	private EntityReference _entityReference = new EntityReference();
	private ConfigurationChangeAction _action = ConfigurationChangeAction.UNKNOWN;
	private String _reason = "";
	
	/**
	 * Constructs a ConfigurationChange stamped with the current time
	 * and the name of the current security context.
	 */
	public ConfigurationChange() {
		// Needs a security context on the current thread. fromXML and fromJSON also run this
		// constructor, then overwrite the timestamp and user.
		setTimestamp(new DateTime());
		setUser(ThreadLocalContext.getSecurityContext().getName());
	}
	
	/**
	 * Constructs a ConfigurationChange for the specified RootEntity with
	 * the specified reason for the change.
	 */

	public ConfigurationChange(RootEntity entity, String reason) {
		this();
		
		this.setEntityReference(new EntityReference(entity));
		// A null reason leaves the default "", so toString and toValueCollection never see a null
		// reason.
		if (reason != null) {
			this.setReason(reason);
		}
	}
	
	/**
	 * Returns the DateTime of the ConfigurationChange according
	 * to the server.
	 */
	public DateTime getTimestamp() {
		return _timestamp;
	}
	
	/**
	 * Sets the DateTime of the ConfigurationChange according
	 * to the server.
	 */
	private void setTimestamp(DateTime value) {
		_timestamp = value;
	}
	
	/**
	 * Returns the user that performed the ConfigurationChange
	 */
	private String getUser() {
		return _user;
	}
	
	/**
	 * Sets the user that performed the ConfigurationChange
	 */
	private void setUser(String value) {
		_user = value;
	}
	
	/**
	 * Returns the EntityReference to the RootEntity that was changed
	 */
	EntityReference getEntityReference() {
		return _entityReference;
	}
	
	/**
	 * Sets the EntityReference to the RootEntity that was changed
	 */
	public void setEntityReference(EntityReference value) {
		_entityReference = value;
	}
	
	/**
	 * Returns the ConfigurationChangeAction of the ConfigurationChange
	 */
	public ConfigurationChangeAction getConfigurationChangeAction() {
		return _action;
	}
	
	/**
	 * Sets the ConfigurationChangeAction of the ConfigurationChange
	 */
	public void setConfigurationChangeAction(ConfigurationChangeAction value) {
		_action = value;
	}
	
	/**
	 * Returns the description of the reason behind the ConfigurationChange
	 */
	String getReason() {
		return _reason;
	}
	
	/**
	 * Sets the description of the reason behind the ConfigurationChange
	 */
	public void setReason(String value) {
		_reason = value;
	}

	/**
	 * Returns a ValueCollection representation of the ConfigurationChange
	 */
	public ValueCollection toValueCollection() {
		ValueCollection entryValues = new ValueCollection();
		entryValues.put("timestamp", new DatetimePrimitive(getTimestamp()));
		entryValues.put("user", new StringPrimitive(getUser()));
		entryValues.put("changeReason", new StringPrimitive(getReason()));
		entryValues.put("changeAction", new StringPrimitive(getConfigurationChangeAction().name()));
		return entryValues;
	}

	/**
	 * Returns a String representation of the ConfigurationChange
	 */
	@Override
	public String toString() {
		String change = "";

		// Block markers are written as the action name only, and any reason is dropped.
		if (_action != ConfigurationChangeAction.BEGIN_BLOCK_CHANGE
				&& _action != ConfigurationChangeAction.END_BLOCK_CHANGE
				&& _action != ConfigurationChangeAction.ABORT_BLOCK_CHANGE) {
			change = "action = " + _action;

			if (_reason.length() > 0) {
				change += ", reason = " + _reason;
			}
		} else {
			change = "action = " + _action.name();
		}
		return change;
	}
	
	/**
	 * Creates a ConfigurationChange from the given DOM Element
	 */
	public static ConfigurationChange fromXML(Element element) throws Exception {
		ConfigurationChange change = new ConfigurationChange();
		
		// A missing or unparseable timestamp falls back to the epoch (0 ms) instead of failing the
		// whole entry.
		try {
			change.setTimestamp(DateUtilities.parseDateTime(element.getAttribute("timestamp")));
		}
		catch (Exception eParse) {
			change.setTimestamp(new DateTime(0L));
		}
		
		// valueOf throws on a missing or unrecognised action name, which is recorded as UNKNOWN
		// here.
		try {
			change.setConfigurationChangeAction(ConfigurationChangeAction.valueOf(element.getAttribute("changeAction")));
		}
		catch (Exception eParse) {
			change.setConfigurationChangeAction(ConfigurationChangeAction.UNKNOWN);
		}
		
		// DOM getAttribute returns "" for an absent attribute, so user and reason are never null
		// after this.
		change.setUser(element.getAttribute("user"));
		change.setReason(element.getAttribute("changeReason"));
		
		return change;		
	}
	
	/**
	 * Creates a DOM Element from this ConfigurationChange
	 */
	public Element toXML(Document doc, String name) {
		Element element = doc.createElement(name);
		
		// Written in the form DateUtilities.parseDateTime reads back in fromXML.
		element.setAttribute("timestamp", DateUtilities.formatDateTime(this.getTimestamp()));
		element.setAttribute("changeAction", this.getConfigurationChangeAction().name());
		element.setAttribute("user", this.getUser());
		element.setAttribute("changeReason", this.getReason());
		
		return element;
	}
	
	/**
	 * Creates a ConfigurationChange from the given JSON object representation
	 */
	public static ConfigurationChange fromJSON(JSONObject jsonObject) throws Exception {
		ConfigurationChange change = new ConfigurationChange();
		// A missing timestamp becomes the epoch. Unlike fromXML, an unrecognised changeAction
		// makes valueOf throw out of this method.
		change.setTimestamp(new DateTime(jsonObject.optLong("timestamp", 0L)));
		change.setConfigurationChangeAction(ConfigurationChangeAction.valueOf(jsonObject.optString("changeAction", ConfigurationChangeAction.UNKNOWN.name())));
		change.setUser(jsonObject.optString("user", ""));
		change.setReason(jsonObject.optString("changeReason", ""));
		return change;
	}
	
	/**
	 * Creates a JSON object (org.json.JSONObject) representation of this ConfigurationChange
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		// Stored as epoch milliseconds to match the optLong read in fromJSON.
		jsonObject.put("timestamp", this.getTimestamp().getMillis());
		jsonObject.put("changeAction", this.getConfigurationChangeAction().name());
		
		// An empty user or reason is left out. fromJSON restores an absent key as "", so the value
		// survives a round trip.
		if (StringUtilities.isNonEmpty(getUser())) {
			jsonObject.put("user", this.getUser());
		}
		
		if (StringUtilities.isNonEmpty(getReason())) {
			jsonObject.put("changeReason", this.getReason());
		}
		
		return jsonObject;
	}
}
