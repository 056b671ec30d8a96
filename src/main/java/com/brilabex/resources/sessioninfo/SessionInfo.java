/*
 * Exposes per-request services about the calling user and their session: identity, language,
 * groups and organizations, licence texts, admin-only session listing and termination, design-time
 * permissions, and several key-value stores. Most user lookups start from the name in the
 * thread-local security context and load the User entity through UserManager. Free-form session
 * values are kept as JSON text under "SessionValue." keys. Typed global session values live under
 * "GlobalSessionValue." keys, are mirrored into BrilabexSessionManager, and, when their property
 * is persistent, are saved on the user's entity and loaded back once per HTTP session. The global
 * session shapes are set during initializeEntity and read by the global-value services afterwards.
 */
package com.brilabex.resources.sessioninfo;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ResourceLoader;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.users.User;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.session.BrilabexSessionManager;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.owasp.esapi.ESAPI;
import org.w3c.dom.Document;

/**
 * SessionInfo contains services that provide information about a users session
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class SessionInfo extends Resource {
    /**
     * data shape of a GlobalSessionValue table's structure
     */
    private DataShapeDefinition _globalSessionDataShape = new DataShapeDefinition();

    /**
     * thing shape of a GlobalSessionValue table's structure
     */
    private ThingShapeDefinition _globalSessionThingShape = new ThingShapeDefinition();

    // Base initialization runs first, then the result types are bound; until initializeResultTypes
    // fills them, the two global session shape fields hold the empty definitions created by their
    // initializers.
    @Override
    public void initializeEntity(ContextType contextType) throws Exception {
        super.initializeEntity(contextType);
        initializeResultTypes();
    }

    /**
     * initialize result types; this is called in initializeEntity
     */
    public void initializeResultTypes() {
        // With no internal service manager nothing is bound and the global session shapes keep
        // their empty initial definitions, so GetGlobalSessionValues then returns a single row
        // with no values.
        if (_internalServiceManager != null) {
            // The output shape of GetCurrentUserExtensionProperties is set to a clone of the user
            // data shape rather than that shape object itself.
            _internalServiceManager.getInstanceServiceDefinition("GetCurrentUserExtensionProperties").setOutputDataShape(
                    User.getUserDataShape().clone());
            // The data shape is derived from the session thing shape. GetGlobalSessionValues reads
            // fields from the data shape and properties from the thing shape, and
            // setGlobalSessionValue looks names up in both, so both must come from this same thing
            // shape.
            _globalSessionThingShape = UserManagementSubsystem.getSubsystemInstance().getSessionShape();
            _globalSessionDataShape = _globalSessionThingShape.propertiesToDataShape();
            // The service definition gets a clone as its declared output, while the field itself
            // is kept for building result tables and checking names.
            _internalServiceManager.getInstanceServiceDefinition("GetGlobalSessionValues").setOutputDataShape(
                    _globalSessionDataShape.clone());
        }
    }

    // The name comes from the thread-local security context of the current request; the other
    // current-user services pass it to UserManager to load the User entity, so they all describe
    // the same caller.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUser", description = "Get the currently logged in user", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Currently logged in user", baseType = "STRING")
    public String GetCurrentUser() throws Exception {
        return ThreadLocalContext.getSecurityContext().getName();
    }

    @BrilabexServiceDefinition(name = "GetLicenseText", description = "Get the license text", category = "Licensing")
    @BrilabexServiceResult(name = "result", description = "License text", baseType = "TEXT")
    public String GetLicenseText() throws Exception {
        // The user's language setting is split and trimmed into a list, and each entry is tried in
        // order before falling back to English.
        return loadLicenseResource("License.txt", StringUtilities.splitStringAndTrim(GetCurrentUserLanguage()));
    }

    @BrilabexServiceDefinition(name = "GetLicenseDeclinedText", description = "Get the license declined text", category = "Licensing")
    @BrilabexServiceResult(name = "result", description = "License declined text", baseType = "TEXT")
    public String GetLicenseDeclinedText() throws Exception {
        return loadLicenseResource("LicenseDeclined.txt", StringUtilities.splitStringAndTrim(GetCurrentUserLanguage()));
    }

    // Tries each language in turn and returns the first file that loads; any exception, from
    // validation or from loading, just moves on to the next entry. Example: languages {"de", "fr"}
    // with no German file but a French one returns the French text.
    private String loadLicenseResource(String fileName, String[] languages) throws Exception {
        for (String language : languages) {
            try {
                return this.loadLicenseResource(fileName, language);
            } catch (Exception e) {
                // Exception means this language isn't availalble.
            }
        }

        // Reached when the list is empty or every entry failed; unlike the attempts in the loop, a
        // failure here is not caught and reaches the caller.
        return this.loadLicenseResource(fileName, "en");
    }

    // The language pattern allows no slash or dot, so the language part of the path stays a single
    // folder name under the documents root.
    private String loadLicenseResource(String fileName, String language) throws Exception {
        // ESAPI's file name validator is called with null not allowed; a null name is also
        // rejected here before the call is made.
        if (fileName == null || !ESAPI.validator().isValidFileName("Licensing Resource", fileName, false)) {
            throw new Exception("File name is not valid.");
        }

        // Only letters, hyphens and underscores allowed in the language.
        if (language == null || !language.matches("[-_A-Za-z]*")) {
            throw new Exception("Language is not valid.");
        }

        // Hyphens become underscores to match the folder names. Language "en-US" with
        // "License.txt" gives "/com/brilabex/documents/en_US/License.txt".
        String resourceName = "/com/brilabex/documents/" + StringUtils.replace(language, "-", "_") + "/" + fileName;
        // Read as UTF-8 relative to this class; any exception from the loader goes back to the
        // list-based overload, which then tries the next language.
        return ResourceLoader.loadResourceAsString(this, resourceName, "UTF8");
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUserHomeMashup", description = "Get the currently logged in user's home mashup", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Home mashup for the currently logged in user", baseType = "MASHUPNAME")
    public String GetCurrentUserHomeMashup() throws Exception {
        // Loads the caller's User entity by name and returns the home mashup stored on it.
        return UserManager.getInstance().<User> getEntityDirect(GetCurrentUser()).GetHomeMashup();
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUserLanguage", description = "Get the currently logged in user's preferred language", category = "UserInfo")
    @BrilabexServiceResult(name = "Language", description = "Preferred language", baseType = "STRING")
    public String GetCurrentUserLanguage() throws Exception {
        // Returns the raw "language" property of the caller's User entity; the licence services
        // split this same string into a list of candidate languages.
        return UserManager.getInstance().<User> getEntityDirect(GetCurrentUser()).getPropertyValue("language").getStringValue();
    }

    @BrilabexServiceDefinition(name = "GetCurrentIPAddress", description = "Get the currently logged in user's IP address", category = "UserInfo")
    @BrilabexServiceResult(name = "IPAddress", description = "IP Address", baseType = "STRING")
    public String GetCurrentIPAddress() throws Exception {
        // The address comes from the request-scoped context, not from the User entity, so it
        // reflects the connection of this call.
        return ThreadLocalContext.getClientIP();
    }

    // A null user name returns without any check or effect, even for a non-administrator.
    // Otherwise only administrative accounts may terminate sessions; others get an unauthorized
    // InvalidRequestException before anything is terminated.
    @BrilabexServiceDefinition(name = "TerminateUserSessions", description = "Terminate all active sessions for a user", category = "Sessions")
    public void TerminateUserSessions(@BrilabexServiceParameter(name = "userName", description = "User name", baseType = "USERNAME") String userName) throws Exception {
        if (userName != null) {
            SecurityContext sc = ThreadLocalContext.getSecurityContext();

            if (!sc.isAdministrativeAccount()) {
                throw new InvalidRequestException(
                        "Session termination services may only be used by members of the Administrators group!",
                        RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            }

            ApplicationContext.getInstance().terminateUserSessions(userName);
        }
    }

    // Administrators only; other callers get an unauthorized InvalidRequestException before the
    // active user list is read.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetActiveUsers", description = "Get the currently logged in users", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "The currently logged in users", baseType = "INFOTABLE", aspects = { "dataShape:UserStatus" })
    public InfoTable GetActiveUsers(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500" }) Double maxItems) throws Exception {

        SecurityContext sc = ThreadLocalContext.getSecurityContext();

        if (!sc.isAdministrativeAccount()) {
            throw new InvalidRequestException("GetActiveUsers may only be used by members of the Administrators group!",
                    RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }

        // A null maxItems falls back to 500, the same as the parameter's default aspect; a
        // fractional value is truncated by intValue, so 2.9 becomes 2.
        int nMaxItems = 500;
        if (maxItems != null) {
            nMaxItems = maxItems.intValue();
        }

        return ApplicationContext.getInstance().getActiveUserStatus(nMaxItems);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUserExtensionProperties", description = "Get the properties for the currently logged in user", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Currently logged in user properties", baseType = "INFOTABLE")
    public InfoTable GetCurrentUserExtensionProperties() throws Exception {
        // Returns the property values of the caller's User entity as an InfoTable;
        // initializeResultTypes sets this service's output shape to the user data shape to match.
        return UserManager.getInstance().<User> getEntityDirect(GetCurrentUser()).getPropertyValuesAsInfoTable();
    }

    @BrilabexServiceDefinition(name = "GetPersistentValue", description = "Get persistent value", isPrivate = true)
    @BrilabexServiceResult(name = "result", description = "Parameter value", baseType = "JSON")
    public JSONObject GetPersistentValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name)
            throws Exception {
        // The value is stored on the User entity, so unlike session values it belongs to the user
        // rather than to one HTTP session.
        JSONObject value = UserManager.getInstance().<User> getEntityDirect(GetCurrentUser()).GetPersistentValue(name);
        // A missing value comes back as an empty JSON object, so callers never receive null.
        if (value == null) {
            return JSONUtilities.createJSON();
        }
        return value;
    }

    @BrilabexServiceDefinition(name = "SetPersistentValue", description = "Set persistent value", isPrivate = true, category = "SessionInfo")
    public void SetPersistentValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "JSON") JSONObject value) throws Exception {
        UserManager.getInstance().<User> getEntityDirect(GetCurrentUser()).SetPersistentValue(name, value);
    }

    @BrilabexServiceDefinition(name = "GetSessionValue", description = "Get value for specified session property", isPrivate = true, category = "SessionInfo")
    @BrilabexServiceResult(name = "result", description = "Parameter value", baseType = "JSON")
    public JSONObject GetSessionValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name)
            throws Exception {
        // The prefix keeps these free-form keys apart from the "GlobalSessionValue." keys of the
        // typed global values, even when both use the same name.
        String propName = "SessionValue." + name;
        HttpSession session = ThreadLocalContext.getSession();
        // With no HTTP session, or no attribute under this key, the result is an empty JSON object
        // rather than null.
        if (session != null) {
            String content = (String) session.getAttribute(propName);
            if (content != null) {
                // SetSessionValue stores JSON text, so the object returned here is parsed from
                // that text rather than being the object that was set.
                return JSONUtilities.readJSON(content);
            }
            return JSONUtilities.createJSON();
        }

        return JSONUtilities.createJSON();
    }

    @BrilabexServiceDefinition(name = "SetSessionValue", description = "Set value for specified session property", isPrivate = true, category = "SessionInfo")
    public void SetSessionValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "JSON") JSONObject value) throws Exception {
        // Must use the same prefixed key as GetSessionValue, or values written here would never be
        // found there.
        String propName = "SessionValue." + name;

        HttpSession session = ThreadLocalContext.getSession();
        // Without an HTTP session the call does nothing and the value is dropped.
        if (session != null) {
            if (value != null) {
                // Serialized to text before storing, in both the HTTP session and the session
                // manager, so GetSessionValue can cast the attribute to String.
                String jsonValue = JSONUtilities.writeJSON(value);
                session.setAttribute(propName, jsonValue);
                // Copy the attribute to the session manager as well.
                BrilabexSessionManager.getInstance().setAttribute(session.getId(), propName, jsonValue);
            } else {
                // A null value deletes the key in both places, after which GetSessionValue returns
                // an empty JSON object.
                session.removeAttribute(propName);
                BrilabexSessionManager.getInstance().removeAttribute(session.getId(), propName);
            }
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUserGroups", description = "Get the groups for the currently logged in user", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Groups for the currently logged in user", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetCurrentUserGroups() throws Exception {
        // One row per group reference from the security context, with its name and description; no
        // groups gives an empty EntityList table.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        EntityReferenceCollection groups = ThreadLocalContext.getSecurityContext().getGroups();
        for (EntityReference principal : groups) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }
        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUserOrganizations", description = "Get the organizations for the currently logged in user", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Organizations for the currently logged in user", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetCurrentUserOrganizations() throws Exception {
        // Same row layout as GetCurrentUserGroups, filled from the context's organizations.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        EntityReferenceCollection organizations = ThreadLocalContext.getSecurityContext().getOrganizations();
        for (EntityReference principal : organizations) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }
        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetCurrentUserOrganizationalUnits", description = "Get the organizational units for the currently logged in user", category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Organizations for the currently logged in user", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetCurrentUserOrganizationalUnits() throws Exception {
        // Same row layout again, filled from the context's organizational units.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        EntityReferenceCollection organizations = ThreadLocalContext.getSecurityContext().getOrganizationalUnits();
        for (EntityReference principal : organizations) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }
        return it;
    }

    // Always returns exactly one row shaped by the global session data shape. Persistent property
    // values are loaded into the session on the first call in each HTTP session; every call then
    // reads the field values from session attributes, with defaults for missing ones.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetGlobalSessionValues", description = "Get global session values", category = "SessionInfo")
    @BrilabexServiceResult(name = "result", description = "Parameter value", baseType = "INFOTABLE")
    public InfoTable GetGlobalSessionValues() throws Exception {
        HttpSession session = ThreadLocalContext.getSession();

        // If there is no HTTP session, the row added at the end holds no values.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(getGlobalSessionDataShape());
        ValueCollection values = new ValueCollection();

        if (session != null) {
            // check to make sure the properties from the session thing shape have been added to the session
            Object loaded = session.getAttribute("GlobalSessionValuesLoaded");
            // The marker attribute makes the load happen once per HTTP session; later calls only
            // read attributes, so values set through setGlobalSessionValue are not replaced by
            // stored ones.
            if (loaded == null) {
                // copy all the values from the session thing shape persistent properties to the session
                for (PropertyDefinition propertyDefinition : getGlobalSessionThingShape().getPropertyDefinitions().values()) {

                    // Only persistent properties are loaded; non-persistent ones start unset and
                    // get their defaults in the read loop below.
                    if (propertyDefinition.isPersistent()) {
                        // try to get the value for this property
                        try {
                            String propName = "GlobalSessionValue." + propertyDefinition.getName();
                            // The stored value is read from the caller's own entity ID under the
                            // prefixed key, the same key setGlobalSessionValue writes to, and is
                            // requested in the property's base type.
                            Object oValue = PlatformSubsystem
                                    .getModelProvider()
                                    .getEntityModelProvider()
                                    .getPropertyValue(
                                            ThreadLocalContext.getSecurityContext().getReferenceDirect().getID(),
                                            propName, null, propertyDefinition.getBaseType());
                            if (oValue != null) {
                                // The stored value is converted to a primitive of the property's
                                // base type, and that one object is put into both the HTTP session
                                // and the session manager.
                                IPrimitiveType primitiveType = BaseTypes.ConvertToPrimitive(oValue,
                                        propertyDefinition.getBaseType());
                                session.setAttribute(propName, primitiveType);
                                BrilabexSessionManager.getInstance().setAttribute(session.getId(), propName,
                                        primitiveType);
                            } else { // value is null so set it to the default
                                // Fallback order when nothing is stored: the property's default
                                // value, with a separate clone for each place, then the base type
                                // default if the property is not nullable, otherwise no attribute
                                // is set.
                                IPrimitiveType defaultValue = propertyDefinition.getDefaultValue();
                                if (defaultValue != null) {
                                    session.setAttribute(propName, defaultValue.clone());
                                    BrilabexSessionManager.getInstance().setAttribute(session.getId(), propName,
                                            defaultValue.clone());
                                } else { // if default is null and not nullable, set it to the definition base type
                                    // default
                                    if (!propertyDefinition.isNullable()) {
                                        IPrimitiveType getDefault = BaseTypes
                                                .GetDefault(propertyDefinition.getBaseType());
                                        session.setAttribute(propName, getDefault);
                                        BrilabexSessionManager.getInstance().setAttribute(session.getId(), propName,
                                                getDefault);
                                    }
                                    // else leave null
                                }
                            }
                        } catch (Exception exc) {
                            // skip properties whose value cannot be loaded
                        }
                    }
                }
                // The marker is set even when some properties failed to load, so those are not
                // retried in this session and fall back to defaults in the read loop.
                session.setAttribute("GlobalSessionValuesLoaded", Boolean.TRUE);
            }

            // Builds the single row from the data shape's fields: the session attribute if
            // present, otherwise a clone of the field's default, otherwise the base type default.
            // Example: a nullable field with nothing stored and no default is left unset by the
            // load step but still gets the base type default here.
            for (FieldDefinition field : getGlobalSessionDataShape().getFields().values()) {
                String propName = "GlobalSessionValue." + field.getName();
                // The cast relies on attributes under this prefix being IPrimitiveType, which is
                // what the load step above and setGlobalSessionValue write.
                IPrimitiveType value = (IPrimitiveType) session.getAttribute(propName);
                if (value != null) {
                    values.put(field.getName(), value);
                } else {
                    IPrimitiveType defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        values.put(field.getName(), defaultValue.clone());
                    } else {
                        values.put(field.getName(), BaseTypes.GetDefault(field.getBaseType()));
                    }
                }
            }

        }

        it.addRow(values);
        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "GetDesignTimeCollectionPermissions", description = "Get the design time permissions for the current user", category = "Permissions")
    @BrilabexServiceResult(name = "result", description = "Design time permissions for the current user", baseType = "INFOTABLE", aspects = { "dataShape:DesignTimePermissions" })
    public InfoTable GetDesignTimeCollectionPermissions() throws Exception {
        // One row per manager and design-time permission type, in the managers' order; for example
        // three managers and four permission types give twelve rows.
        ArrayList<BaseManager> alManagers = BrilaBexEntityManager.getInstance().getOrderedManagers();

        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("DesignTimePermissions");

        String myName = ThreadLocalContext.getSecurityContext().getName();

        // The permission types checked are the fixed DESIGNTIME_PERMISSIONS array, so each entry
        // there adds one row per manager.
        final PermissionTypes[] dtPermissions = PermissionTypes.DESIGNTIME_PERMISSIONS;

        for (BaseManager manager : alManagers) {
            for (int i = 0; i < dtPermissions.length; i++) {
                PermissionTypes permission = dtPermissions[i];
                ValueCollection values = new ValueCollection();
                // The "permissionName" column holds the collection type name of the manager's
                // entity collection, and "type" holds the permission type name.
                values.put("permissionName", new StringPrimitive(manager.getEntityCollection().getCollectionType()
                        .name()));
                values.put("name", new StringPrimitive(myName));
                values.put("type", new StringPrimitive(permission.name()));

                try {
                    // The check runs against the caller's security context; an exception from it
                    // is recorded as not permitted instead of failing the whole table.
                    if (DesignTimePermissionCollection.checkCollectionPermissions(manager.getCollectionType(),
                            manager.getEntityCollection(), permission, ThreadLocalContext.getSecurityContext(), false)) {
                        values.put("isPermitted", new BooleanPrimitive(true));
                    } else {
                        values.put("isPermitted", new BooleanPrimitive(false));
                    }
                } catch (Exception exc) {
                    // a failed permission check counts as not permitted
                    values.put("isPermitted", new BooleanPrimitive(false));
                }

                result.addRow(values);
            }
        }
        return result;
    }

    /**
     * returns the global session data shape
     */
    private DataShapeDefinition getGlobalSessionDataShape() {
        return _globalSessionDataShape;
    }

    /**
     * returns the global session thing shape
     */
    private ThingShapeDefinition getGlobalSessionThingShape() {
        return _globalSessionThingShape;
    }

    // Shared by all the typed SetGlobalSession services. The name must be a field of the global
    // session data shape, else an exception is thrown before the session is touched. A non-null
    // value is converted to that field's base type, so the field, not the calling setter, decides
    // the stored type.
    private void setGlobalSessionValue(String name, Object value) throws Exception {
        FieldDefinition fieldDefinition = this.getGlobalSessionDataShape().getFieldDefinition(name);
        if (getGlobalSessionDataShape().getFieldDefinition(name) == null) {
            throw new Exception("Invalid Global Session Parameter [" + name + "]");
        }
        String propName = "GlobalSessionValue." + name;
        HttpSession session = ThreadLocalContext.getSession();
        // Without an HTTP session nothing is stored, not even the persistent copy.
        if (session != null) {
            if (value != null) {
                IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(value, fieldDefinition.getBaseType());
                // Written to both the HTTP session and the session manager, so later
                // GetGlobalSessionValues calls in this session read it back.
                session.setAttribute(propName, convertedValue);
                // Copy the attribute to the session manager as well.
                BrilabexSessionManager.getInstance().setAttribute(session.getId(), propName, convertedValue);

                // The property definition is looked up by the same name in the thing shape;
                // initializeResultTypes derives the data shape from that thing shape.
                PropertyDefinition propertyDefinition = getGlobalSessionThingShape().getPropertyDefinition(name);

                // Persistent values are also saved on the caller's entity under the prefixed key,
                // which is where GetGlobalSessionValues loads them from in a later HTTP session.
                if (propertyDefinition.isPersistent()) {
                    PlatformSubsystem
                            .getModelProvider()
                            .getEntityModelProvider()
                            .setProperty(ThreadLocalContext.getSecurityContext().getReferenceDirect().getID(),
                                    propName, convertedValue);
                }
            } else {
                // A null value clears only the session copies; any persisted value stays in place,
                // so a new HTTP session loads it again.
                session.removeAttribute(propName);
                BrilabexSessionManager.getInstance().removeAttribute(session.getId(), propName);
            }
        }
    }

    // Typed entry point; the value goes to setGlobalSessionValue, which converts it to the named
    // field's base type.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionStringValue", description = "Set value for specified string global session property", category = "SessionInfo")
    public void SetGlobalSessionStringValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "STRING") String value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    // Same path as the string setter, taking a Boolean value.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionBooleanValue", description = "Set value for specified boolean global session property", category = "SessionInfo")
    public void SetGlobalSessionBooleanValue(

    @BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "BOOLEAN") Boolean value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    // Same path as the string setter, taking a Location value.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionLocationValue", description = "Set value for specified location global session property", category = "SessionInfo")
    public void SetGlobalSessionLocationValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "LOCATION") Location value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    // Same path as the string setter, taking a DateTime value.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionDateTimeValue", description = "Set value for specified datetime global session property", category = "SessionInfo")
    public void SetGlobalSessionDateTimeValue(
            @BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "DATETIME") DateTime value)
            throws Exception {
        setGlobalSessionValue(name, value);
    }

    // Same path as the string setter, taking a Double value.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionNumberValue", description = "Set value for specified number global session property", category = "SessionInfo")
    public void SetGlobalSessionNumberValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "NUMBER") Double value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionJSONValue", description = "Set value for specified JSON global session property", category = "SessionInfo")
    public void SetGlobalSessionJSONValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "JSON") JSONObject value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionXMLValue", description = "Set value for specified XML global session property", category = "SessionInfo")
    public void SetGlobalSessionXMLValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "XML") Document value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "SetGlobalSessionInfoTableValue", description = "Set value for specified InfoTable global session property", category = "SessionInfo")
    public void SetGlobalSessionInfoTableValue(@BrilabexServiceParameter(name = "name", description = "Parameter name", baseType = "STRING") String name,
            @BrilabexServiceParameter(name = "value", description = "Parameter value", baseType = "INFOTABLE") InfoTable value) throws Exception {
        setGlobalSessionValue(name, value);
    }

    /**
     * Returns the current user's name, languages, administrator flag and avatar URL together with the platform
     * instance id.
     */
    @BrilabexServiceDefinition(name = "GetCurrentUserWithInstanceId", description = "Get the currently logged in user info and the platform instance id", isPrivate = true, category = "UserInfo")
    @BrilabexServiceResult(name = "result", description = "Currently logged in user info and platform instance id", baseType = "INFOTABLE")
    public InfoTable GetCurrentUserWithInstanceId() throws Exception {
        // Builds a five-column table directly instead of from a named data shape, and fills
        // exactly one row.
        InfoTable userTable = new InfoTable();
        userTable.addField(new FieldDefinition("username", BaseTypes.STRING));
        userTable.addField(new FieldDefinition("instanceid", BaseTypes.STRING));
        userTable.addField(new FieldDefinition("languages", BaseTypes.STRING));
        userTable.addField(new FieldDefinition("isAdministrator", BaseTypes.BOOLEAN));
        userTable.addField(new FieldDefinition("avatarURL", BaseTypes.IMAGELINK));
        
        // The instance id comes from the licensing subsystem; the user fields come from the
        // security context and the caller's User entity.
        String instanceId = LicensingSubsystem.getSubsystemInstance().GetInstanceId();
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        String username = securityContext.getName();
        User currentUser = UserManager.getInstance().<User> getEntityDirect(username);
        // The "languages" column carries the User entity's language value as one string, not split
        // into a list.
        String language = currentUser.getLanguage();
        // The administrator flag comes from the security context, the same check the admin-only
        // services above use.
        boolean isAdmin = securityContext.isAdministrativeAccount();
        String avatarURL = currentUser.GetAvatarURL();

        ValueCollection row = new ValueCollection(4);
        row.put("username", new StringPrimitive(username));
        row.put("instanceid", new StringPrimitive(instanceId));
        row.put("languages", new StringPrimitive(language));
        row.put("isAdministrator", new BooleanPrimitive(isAdmin));
        // The avatar URL is put into the IMAGELINK column as a string primitive.
        row.put("avatarURL", new StringPrimitive(avatarURL));
        userTable.addRow(row);
        
        return userTable;
    }
}
