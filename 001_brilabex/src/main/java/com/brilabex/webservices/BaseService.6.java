package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.webservices.context.HttpExecutionContext;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract servlet base holding the permission handlers for REST requests. Each handler returns
 * false when the request's characteristic is not the one it serves, so the caller can try the next
 * handler. It returns true once the request is handled; failures are thrown as
 * InvalidRequestException carrying the HTTP status.
 */
public abstract class BaseService extends HttpServlet {

    /**
     * Lists the design time permissions of one entity, or of the entity collection when the name
     * is "*". Only the read permission is required.
     */
    private boolean handleDesignTimePermissionQuery(HttpExecutionContext context) throws Exception {
        // Check for design time permission characteristic
        String characteristic = context.getRequestContext().getCharacteristicName();
        // A missing characteristic means this is not a permission request, so it is left to other
        // handlers rather than rejected.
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

        // "*" addresses the manager's whole collection; the collection object itself carries the
        // permissions.
        if (entityName.equals("*")) {
            entity = manager.getEntityCollection();
        } else {
            entity = manager.getEntity(entityName);
        }

        if (entity == null)
            throw new InvalidRequestException(
                    "Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        // The read check runs before any output is built, so a caller without read access receives
        // no permission data.
        manager.checkReadPermission(entity, false);

        // Output permissions
        switch (context.getResponseType()) {
            case HTML: {
                // Every output format passes through filterPermissionsCollection, so HTML, XML and
                // JSON list the same entries.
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
            // Compressed and plain JSON share one branch and produce the same object.
            case COMPRESSEDJSON:
            case JSON: {
                JSONObject jsonObject = PermissionCollectionUtilities
                        .filterPermissionsCollection(entity.getDesignTimePermissions())
                        .toJSON();
                processJSONOutput(context, jsonObject);
                break;
            }
            // Other response types write nothing, yet the request still counts as handled.
            default:
                break;
        }
        return true;
    }

    /**
     * Lists the instance design time permissions of an entity or of the collection ("*"). The
     * target must implement IInstanceDesignTimeSecurable.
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

        // Held as Object because the lookup result may not implement the instance interface; that
        // is tested before any cast.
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

        // Rejected with 400 rather than 404: the object exists but has no instance permissions.
        if (entity instanceof IInstanceDesignTimeSecurable == false) {
            throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // The read check goes through the design time interface even though instance permissions
        // are what get returned.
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
     * Writes design time permissions from an XML or JSON body. The new collection is built from
     * the stored one plus the incoming one. The change is then persisted, audited and passed to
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

        // The update permission is checked before the body is parsed, so an unauthorised request
        // is refused without its content being read.
        manager.checkUpdatePermission(entity, false);

        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        // Only XML and JSON bodies are accepted. HTML gets 501, and any other request type is
        // parsed as JSON.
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

        // A body that parses to null is refused with 406 before anything on the entity changes.
        if (permissions == null) {
            throw new InvalidRequestException("Invalid Content",
                    RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // The previous collection is captured before the set below. Both the audit and the
        // difference handling compare against it, so it must be read first.
        DesignTimePermissionCollection oldPermission = entity.getDesignTimePermissions();

        // Validation runs before anything is set or persisted. If it throws, the stored
        // permissions stay as they were.
        SecurityUtilities.validateDesignTimePermissions(permissions);
        // The stored value comes from appendPermissionsCollection over the old and incoming
        // collections.
        entity.setDesignTimePermissions(PermissionCollectionUtilities
                .appendPermissionsCollection(oldPermission, permissions));
        // Persisting follows the set, so what is stored is the combined collection.
        entity.persistDesignTimePermissions();

        // A single entity is audited by its entity reference. The "*" collection is not a
        // RootEntity and is audited by the manager's collection type.
        if (entity instanceof RootEntity) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(
                    ((RootEntity) entity).getEntityReference(), false,
                    AuthorizationManager.PermissionCategory.DesignTime, oldPermission);
        } else {
            AuthorizationManager.getInstance()
                    .auditPermissionChangesForEntityCollection(manager.getCollectionType(),
                            AuthorizationManager.PermissionCategory.DesignTime, oldPermission);
        }

        // Re-read after the set, so the difference handling sees the combined result rather than
        // the request body.
        DesignTimePermissionCollection newPermissions = entity.getDesignTimePermissions();
        this.handlePermissionDifferences(oldPermission, newPermissions, entity);

        return true;
    }

    /**
     * Instance counterpart of the design time write, following the same order: update check,
     * parse, validate, combine, persist, audit, then difference handling.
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

        // The type is checked before the update permission, so an unsuitable target gets 400
        // regardless of the caller's rights.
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

        // Validation happens before the old collection is read and anything is set, so invalid
        // content leaves the entity untouched.
        SecurityUtilities.validateDesignTimePermissions(permissions);

        IInstanceDesignTimeSecurable securableEntity = (IInstanceDesignTimeSecurable) entity;
        DesignTimePermissionCollection oldPermissions = securableEntity
                .getInstanceDesignTimePermissions();

        securableEntity.setInstanceDesignTimePermissions(PermissionCollectionUtilities
                .appendPermissionsCollection(oldPermissions, permissions));
        securableEntity.persistInstanceDesignTimePermissions();

        // The second audit argument is true here and false in the non-instance write; it is the
        // only difference between the two audit calls.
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
     * Reports whether the current caller holds one visibility permission on an entity or on the
     * collection ("*"). The answer is a one-row table with a boolean "Permitted" column instead of
     * an error.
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
        // The permission type arrives as the request target; without it there is nothing to check.
        if (StringUtilities.isNullOrEmpty(target)) {
            throw new InvalidRequestException("No Permission Type Specified",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Make sure it is a valid visibility permission
        PermissionTypes permissionType = null;
        // valueOf throws for names outside PermissionTypes and is case sensitive. The catch also
        // traps the non-visibility exception thrown inside, so both cases end in the same 400.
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
        // Any exception from the check, including one caused by something other than a denial, is
        // reported as Permitted = false rather than passed to the client.
        try {
            manager.checkVisibilityPermission(permissionType, entity, false);
        } catch (Exception ex) {
            isPermitted = false;
        }

        // For example, a caller lacking the permission gets one row with Permitted set to false.
        InfoTable permissions = InfoTableUtilities.createInfoTableFromPrimitive(
                "Permitted", (IPrimitiveType) new BooleanPrimitive(isPermitted));

        // This handler always answers through processInfoTableOutput, whatever response type was
        // asked for.
        this.processInfoTableOutput(context, permissions,
                "Visibility Permission Listing For " + entityName, null);
        return true;
    }

    /**
     * Lists the visibility permissions of an entity or of the collection ("*"), after a read
     * permission check.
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

        // The lookup result is typed as IVisibilitySecurable but is cast to IDesignTimeSecurable
        // for the read check. That check runs before any output is built.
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
     * Lists the instance visibility permissions of an entity or of the collection ("*"). The
     * target must implement IInstanceVisibilitySecurable.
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

        // Held as Object until the instanceof test below confirms the instance visibility
        // interface.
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

        // Rejected with 400 because the object exists but does not carry instance visibility
        // permissions.
        if (entity instanceof IInstanceVisibilitySecurable == false) {
            throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Read access is checked through the design time interface before the instance visibility
        // data is read.
        manager.checkReadPermission((IDesignTimeSecurable) entity, false);

        IInstanceVisibilitySecurable securableEntity = (IInstanceVisibilitySecurable) entity;

        // Output permissions
        switch (context.getResponseType()) {
            // As in the other queries, every format is built from the filtered collection.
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

}
