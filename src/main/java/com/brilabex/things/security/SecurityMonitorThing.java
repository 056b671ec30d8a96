/*
 * Publishes authentication events (successful and failed logins, logouts, and successful and
 * failed application-key authorizations) as events sourced from this thing, but only when the
 * Settings flag read at initialization was true. initializeThing caches that flag in _enabled, and
 * each of the five fire methods checks it first and returns silently when it is false. Otherwise a
 * fire method builds a one-row info table with one of the two generate methods, names the event
 * with one of the constants below, and hands it to the inherited dispatchBackgroundEvent.
 */
package com.brilabex.things.security;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.system.ContextType;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * The single-row Settings table holds one boolean, enabled, declared with a default of true. The
 * five event declarations reuse the event-name and data-shape constants below, so renaming a
 * constant also renames the declared event.
 */
@BrilabexConfigurationTableDefinitions(tables = {
        @BrilabexConfigurationTableDefinition(name = "Settings", description = "General Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields = {
                @BrilabexFieldDefinition(name = "enabled", description = "Enable security events", baseType = "BOOLEAN", aspects = { "defaultValue:true", "friendlyName:Enable Security Events" })
        }))
})

@BrilabexEventDefinitions(events = {
        @BrilabexEventDefinition(name = SecurityMonitorThing.SUCCESSFUL_LOGIN_EVENT, description = "Successful login event", dataShape = SecurityMonitorThing.SECURITY_EVENT_DATASHAPE, aspects = {"auditCategoryKey:audit.AuditCategory.Authentication"}),
        @BrilabexEventDefinition(name = SecurityMonitorThing.FAILED_LOGIN_EVENT, description = "Failed login event", dataShape = SecurityMonitorThing.SECURITY_EVENT_DATASHAPE, aspects = {"auditCategoryKey:audit.AuditCategory.Authentication"}),
        @BrilabexEventDefinition(name = SecurityMonitorThing.LOGOUT_EVENT, description = "Logout event", dataShape = SecurityMonitorThing.SECURITY_EVENT_DATASHAPE, aspects = {"auditCategoryKey:audit.AuditCategory.Authentication"}),
        @BrilabexEventDefinition(name = SecurityMonitorThing.APPKEY_SUCCEEDED_EVENT, description = "Application key authorization succeeded event", dataShape = SecurityMonitorThing.APPKEY_SECURITY_EVENT_DATASHAPE, aspects = {"auditCategoryKey:audit.AuditCategory.Authentication"}),
        @BrilabexEventDefinition(name = SecurityMonitorThing.APPKEY_FAILED_EVENT, description = "Application key authorization failed event", dataShape = SecurityMonitorThing.APPKEY_SECURITY_EVENT_DATASHAPE, aspects = {"auditCategoryKey:audit.AuditCategory.Authentication"})
})
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class SecurityMonitorThing extends Thing {
    // Data shape of the two login events and the logout event, whose payload rows are built by
    // generateUserInfoTable.
    public static final String SECURITY_EVENT_DATASHAPE = "SecurityEvent";
    // Data shape of the two application-key events, whose payload rows are built by
    // generateApplicationKeyInfoTable.
    public static final String APPKEY_SECURITY_EVENT_DATASHAPE = "ApplicationKeySecurityEvent";
    public static final String THING_NAME = "SecurityMonitor";
    public static final String SUCCESSFUL_LOGIN_EVENT = "LoginSucceeded";
    public static final String FAILED_LOGIN_EVENT = "LoginFailed";
    public static final String LOGOUT_EVENT = "Logout";
    public static final String APPKEY_SUCCEEDED_EVENT = "ApplicationKeySucceeded";
    public static final String APPKEY_FAILED_EVENT = "ApplicationKeyFailed";

    // Stays false until initializeThing runs, so fire calls made before then publish nothing.
    // Nothing in this class re-reads the setting afterwards.
    private boolean _enabled = false;

    @Override
    public void initializeThing(ContextType contextType) throws Exception {
        // Boolean.FALSE is passed as the fallback value. The result is cast to Boolean and cached
        // before the base initialization runs.
        this._enabled = (Boolean) getConfigurationData().getValueWithDefault("Settings", "enabled", Boolean.FALSE);
        super.initializeThing(contextType);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void fireSuccessfulLoginEvent(String user, String message) throws Exception {
        // A disabled monitor returns here before building a table or creating an event.
        if (!this._enabled) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(getName());
        event.setEventName(SecurityMonitorThing.SUCCESSFUL_LOGIN_EVENT);
        // The user and message arguments become a single row with user and message string columns.
        event.setEventData(this.generateUserInfoTable(user, message));
        dispatchBackgroundEvent(event);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void fireFailedLoginEvent(String user, String message) throws Exception {
        if (!this._enabled) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(getName());
        event.setEventName(SecurityMonitorThing.FAILED_LOGIN_EVENT);
        // Same payload layout as a successful login; only the event name differs, so handlers tell
        // the two apart by name.
        event.setEventData(this.generateUserInfoTable(user, message));
        dispatchBackgroundEvent(event);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void fireSuccessfulApplicationKeyEvent(String user, String message) throws Exception {
        if (!this._enabled) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(getName());
        event.setEventName(SecurityMonitorThing.APPKEY_SUCCEEDED_EVENT);
        // The user argument lands in the applicationKey column, because
        // generateApplicationKeyInfoTable takes the key as its first parameter.
        event.setEventData(this.generateApplicationKeyInfoTable(user, message));
        dispatchBackgroundEvent(event);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void fireFailedApplicationKeyEvent(String user, String message) throws Exception {
        if (!this._enabled) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(getName());
        event.setEventName(SecurityMonitorThing.APPKEY_FAILED_EVENT);
        // Shares the application-key payload layout with the succeeded event; the user argument
        // again fills the applicationKey column.
        event.setEventData(this.generateApplicationKeyInfoTable(user, message));
        dispatchBackgroundEvent(event);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void fireLogoutEvent(String user, String message) throws Exception {
        if (!this._enabled) {
            return;
        }

        BrilabexEvent event = new BrilabexEvent();
        event.setSource(getName());
        event.setEventName(SecurityMonitorThing.LOGOUT_EVENT);
        // Logout reuses the user payload, so it carries the same user and message columns as the
        // login events.
        event.setEventData(this.generateUserInfoTable(user, message));
        dispatchBackgroundEvent(event);
    }

    // Creates a fresh table with message and user string columns and adds exactly one row. Values
    // are put by column name, so the order in which columns are declared does not have to match
    // the order of the put calls. Each value is wrapped in a StringPrimitive.
    public InfoTable generateUserInfoTable(String user, String message) {
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("message", BaseTypes.STRING));
        it.addField(new FieldDefinition("user", BaseTypes.STRING));
        ValueCollection values = new ValueCollection();
        values.put("user", new StringPrimitive(user));
        values.put("message", new StringPrimitive(message));
        it.addRow(values);
        return it;
    }

    // Uses the same one-row layout as generateUserInfoTable, but with applicationKey and message
    // columns; the fire methods use only these two builders for their payloads.
    public InfoTable generateApplicationKeyInfoTable(String appKey, String message) {
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("applicationKey", BaseTypes.STRING));
        it.addField(new FieldDefinition("message", BaseTypes.STRING));
        ValueCollection values = new ValueCollection();
        values.put("applicationKey", new StringPrimitive(appKey));
        values.put("message", new StringPrimitive(message));
        it.addRow(values);
        return it;
    }

}
