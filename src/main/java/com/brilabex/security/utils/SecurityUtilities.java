/*
 * Validates the principals of permissions against the entity types each permission kind allows,
 * and checks whether a security context may invoke a service or event or read or write a property.
 * Three static sets, filled once in the static block, list the allowed principal types: users and
 * groups for run-time and design-time permissions, organizations and organizational units for
 * visibility. The collection validators walk the nested permission maps and apply the
 * single-permission check to each entry, so the first invalid principal stops the walk with its
 * exception. The authorization checks first resolve or screen the definition, then call
 * checkRunTimeAuthorization only when the target implements IRunTimeSecurableEntity. Targets that
 * do not implement it get no run-time check.
 */
package com.brilabex.security.utils;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.AssignedPermissionMap;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.util.HashSet;

public final class SecurityUtilities {

    /**
     * These sets are filled only in the static block below and are passed to the principal's
     * validateEntityReference. Nothing in this class changes them after class loading.
     */
    private static HashSet<BrilabexRelationshipTypes> RUNTIME_PERMISSION_ENTITY_TYPES = new HashSet<BrilabexRelationshipTypes>();
    private static HashSet<BrilabexRelationshipTypes> DESIGNTIME_PERMISSION_ENTITY_TYPES = new HashSet<BrilabexRelationshipTypes>();
    private static HashSet<BrilabexRelationshipTypes> VISIBILITY_PERMISSION_ENTITY_TYPES = new HashSet<BrilabexRelationshipTypes>();

    private SecurityUtilities() {
    }

    static {
        RUNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.User);
        RUNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.Group);

        DESIGNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.User);
        DESIGNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.Group);

        VISIBILITY_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.Organization);
        VISIBILITY_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.OrganizationalUnit);
    }

    public static void validateRunTimePermission(Permission perm) throws Exception {
        perm.getPrincipal().validateEntityReference(RUNTIME_PERMISSION_ENTITY_TYPES);
    }

    public static void validateDesignTimePermission(Permission perm) throws Exception {
        perm.getPrincipal().validateEntityReference(DESIGNTIME_PERMISSION_ENTITY_TYPES);
    }

    /**
     * After the type check, an OrganizationalUnit principal must also resolve to an existing
     * organization that contains the named unit, or a NOT_FOUND InvalidRequestException is thrown.
     * Organization principals get only the type check.
     */
    public static void validateVisibilityPermission(Permission perm) throws Exception {
        perm.getPrincipal().validateEntityReference(VISIBILITY_PERMISSION_ENTITY_TYPES);

        if (perm.getPrincipal().getType() == BrilabexRelationshipTypes.OrganizationalUnit) {
            // For an OrganizationalUnit principal, the direct reference is cast to Organization. A
            // null result means the organization named by getEntityName does not exist.
            Organization org = (Organization) perm.getPrincipal().getReferenceDirect();
            if (org == null) {
                throw new InvalidRequestException("Organization [" + perm.getPrincipal().getEntityName() + "] Does Not Exist", StatusCode.STATUS_NOT_FOUND);
            }

            // The unit is looked up by the principal's sub-entity name inside the resolved
            // organization.
            String orgUnit = perm.getPrincipal().getSubEntityName();
            if (org.getOrganizationalUnit(orgUnit) == null) {
                throw new InvalidRequestException("Organization [" + perm.getPrincipal().getEntityName() + "] Does Not Contain an Organizational Unit Named [" + orgUnit
                        + "]", StatusCode.STATUS_NOT_FOUND);
            }
        }
    }

    /**
     * The walk has three levels: each AssignedPermissionMap in the resource collection, each
     * AssignedPermissionCollection in that map, and each Permission in it. An empty collection at
     * any level passes without error.
     */
    public static void validateRunTimePermissions(RunTimePermissionCollection set) throws Exception {
        for (AssignedPermissionMap map : set.getResourcePermissionCollection().values()) {
            for (AssignedPermissionCollection col : map.getPermissions().values()) {
                for (Permission perm : col.values()) {
                    validateRunTimePermission(perm);
                }
            }
        }
    }

    /**
     * This is the same walk one level shallower, because design-time permissions have no
     * per-resource map.
     */
    public static void validateDesignTimePermissions(DesignTimePermissionCollection set) throws Exception {
        for (AssignedPermissionCollection col : set.getPermissions().values()) {
            for (Permission perm : col.values()) {
                validateDesignTimePermission(perm);
            }
        }
    }

    /**
     * This uses the same two-level walk as the design-time case, but each entry goes through the
     * visibility check with its organizational-unit lookup.
     */
    public static void validateVisibilityPermissions(VisibilityPermissionCollection set) throws Exception {
        for (AssignedPermissionCollection col : set.getPermissions().values()) {
            for (Permission perm : col.values()) {
                validateVisibilityPermission(perm);
            }
        }
    }

    /**
     * The order of the checks matters. An open service returns before the admin check, so an open
     * admin service needs no privileges. An admin service rejects contexts that are neither
     * administrative nor super-user with FORBIDDEN. isProgrammatic is passed unchanged to the
     * run-time check.
     */
    public static void checkServiceInvokeAuthorization(IServiceProvider service, ServiceDefinition serviceDefinition, SecurityContext sc, boolean isProgrammatic)
            throws Exception {
        if (serviceDefinition.isOpen()) {
            return;
        }

        if (serviceDefinition.isAdminService() && !sc.isAdministrativeAccount() && !sc.isSuperUserContext()) {
            throw new InvalidRequestException("Entity [" + service.getName() + "] service [" + serviceDefinition.getName() + "] requires Administrator privileges",
                    StatusCode.STATUS_FORBIDDEN);

        }

        if (service instanceof IRunTimeSecurableEntity) {
            ((IRunTimeSecurableEntity) service).checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, serviceDefinition.getName(), sc, isProgrammatic);
        }
    }

    /**
     * The method returns the definition so callers need not look it up again. A missing event
     * gives NOT_FOUND and a non-invocable one gives FORBIDDEN, both before any permission check.
     * isTopLevel is inverted when passed on, so a top-level call passes false.
     */
    public static EventDefinition checkEventInvokeAuthorization(IEventProvider event, String eventName, SecurityContext sc, boolean isTopLevel) throws Exception {

        EventDefinition eventDefinition = event.getInstanceEventDefinition(eventName);
        if (eventDefinition == null) {
            throw new InvalidRequestException("Entity [" + event.getName() + "] does not implement event [" + eventName + "]", StatusCode.STATUS_NOT_FOUND);
        }

        if (eventDefinition.isInvocable() == false) {
            throw new InvalidRequestException("Entity [" + event.getName() + "] event [" + eventName + "] cannot be invoked externally", StatusCode.STATUS_FORBIDDEN);
        }

        if (event instanceof IRunTimeSecurableEntity) {
            ((IRunTimeSecurableEntity) event).checkRunTimeAuthorization(PermissionTypes.EventInvoke, eventName, sc, !isTopLevel);
        }

        return eventDefinition;
    }

    /**
     * The definition is resolved by name, and NOT_FOUND is reported with both the entity and
     * property names before the definition-based overload is called.
     */
    public static PropertyDefinition checkPropertyReadAuthorization(IPropertyProvider property, String propName, SecurityContext sc, boolean isTopLevel) throws Exception {
        PropertyDefinition pd = property.getInstancePropertyDefinition(propName);
        if (pd == null) {
            throw new InvalidRequestException("Entity [" + property.getName() + "] does not have property [" + propName + "]", StatusCode.STATUS_NOT_FOUND);
        }

        return checkPropertyReadAuthorization(property, pd, sc, isTopLevel);
    }

    /**
     * This overload takes a definition directly, so it guards against null itself. The run-time
     * check uses pd.getName() as the property name.
     */
    public static PropertyDefinition checkPropertyReadAuthorization(IPropertyProvider property, PropertyDefinition pd, SecurityContext sc, boolean isTopLevel) throws Exception {
        if (pd == null) {
            throw new InvalidRequestException("[ Property definition ] cannot be null. ", StatusCode.STATUS_NOT_FOUND);
        }

        if (property instanceof IRunTimeSecurableEntity) {
            ((IRunTimeSecurableEntity) property).checkRunTimeAuthorization(PermissionTypes.PropertyRead, pd.getName(), sc, !isTopLevel);
        }

        return pd;
    }

    /**
     * Unlike the read path, the write check is done inline and passes the caller's propName, not
     * pd.getName(), to the run-time check, with PropertyWrite as the permission type.
     */
    public static PropertyDefinition checkPropertyWriteAuthorization(IPropertyProvider property, String propName, SecurityContext sc, boolean isTopLevel) throws Exception {
        PropertyDefinition pd = property.getInstancePropertyDefinition(propName);
        if (pd == null) {
            throw new InvalidRequestException("Entity [" + property.getName() + "] does not have property [" + propName + "]", StatusCode.STATUS_NOT_FOUND);
        }

        if (property instanceof IRunTimeSecurableEntity) {
            ((IRunTimeSecurableEntity) property).checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propName, sc, !isTopLevel);
        }

        return pd;
    }

}
