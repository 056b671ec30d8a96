/*
 * A service handler that forwards a call to a named service on another entity, or on the calling
 * entity when no target is configured. Its settings are EntityName, EntityType and ServiceName,
 * read from the first row of the "Binding" configuration table. initializeHandler requires a
 * service name. If an entity is named, it checks that the entity exists, is a service provider and
 * has the service as an instance or effective definition, and then stores the reference and name.
 * processService looks the entity up again, checks ServiceInvoke permission for the thread's
 * security context and delegates to processAPIServiceRequest.
 */
package com.brilabex.handlers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IServiceMetadataProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler used to bind a service to another service on the same instance
 */
public final class LocalServiceBindingHandler extends ServiceHandlerBase {

    public static final String HANDLER_NAME = "LocalServiceBinding";

    /**
     * Only the first row of the configuration table with this name is read.
     */
    public static final String TABLE_NAME = "Binding";

    /**
     * The constant names double as the configuration column names through toString().
     */
    public enum Configuration {
        EntityName, EntityType, ServiceName,
    }

    /**
     * These field definitions describe the Binding table columns; ServiceName uses the SERVICENAME
     * base type rather than STRING.
     */
    public static final FieldDefinition NAME_FIELD = new FieldDefinition(
        Configuration.EntityName.toString(), "The name of the entity that the bound service " +
        "belongs to.", BaseTypes.STRING);

    public static final FieldDefinition TYPE_FIELD = new FieldDefinition(
        Configuration.EntityType.toString(), "The entity type matching the entity name " +
        "(e.g., Thing, Resource, Subsystem).", BaseTypes.STRING);

    public static final FieldDefinition SERVICE_FIELD = new FieldDefinition(
        Configuration.ServiceName.toString(), "The name of the bound service to invoke.",
        BaseTypes.SERVICENAME);

    private String service;

    /**
     * A null value means the call is bound to the entity that invoked the service.
     */
    private EntityReference entityReference;

    /**
     * Both fields stay null until initializeHandler fills them from the service implementation.
     */
    public LocalServiceBindingHandler() {
        /* empty */
    }

    /**
     * Sets both fields directly, without the existence and service checks that initializeHandler
     * performs.
     */
    LocalServiceBindingHandler(EntityReference entityReference, String service) {
        this.entityReference = entityReference;
        this.service = service;
    }

    @Override
    protected void initializeHandler() throws Exception {
        super.initializeHandler();

        // This is null when both EntityName and EntityType are empty; it throws if either is set
        // and the type is not a valid entity type.
        EntityReference serviceOwner = getEntityFromImplementation(this.getServiceImplementation());
        ValueCollection config = getHandlerConfiguration(this.getServiceImplementation());
        String serviceName = config.getStringValue(Configuration.ServiceName.toString());
        // Blank includes whitespace-only names, e.g. "  " is rejected.
        if (StringUtils.isBlank(serviceName)) {
            throw new InvalidRequestException("Service name is required",
                RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // Okay if no entity reference set - valid use case.
        if (serviceOwner != null) {
            // Verify the entity exists if it is set
            RootEntity rawEntity = BrilaBexEntityManager.getInstance()
                        .getEntityByReference(serviceOwner);
            if(rawEntity == null) {
                throw new InvalidRequestException(String.format("The entity [%s] of types [%s] does not exist", serviceOwner.getName(), serviceOwner.getName()), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

            }
            if(!IServiceProvider.class.isInstance(rawEntity)) {
                throw new InvalidRequestException(String.format("Service [%s] not found on entity [%s]", serviceName, serviceOwner.getName()), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

            }
            IServiceProvider serviceEntity = IServiceProvider.class.cast(rawEntity);
            // The instance definition is checked first. The effective definition is consulted only
            // if the entity also implements IServiceMetadataProvider; otherwise a missing instance
            // definition is an error.
            if (serviceEntity.getInstanceServiceDefinition(serviceName) == null) {
                if (!IServiceMetadataProvider.class.isInstance(serviceEntity)) {
                    throw new InvalidRequestException(String.format("Service [%s] not found on entity [%s]", serviceName, serviceOwner.getName()), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
                IServiceMetadataProvider effectiveServiceProvider = IServiceMetadataProvider.class
                    .cast(serviceEntity);
                if (effectiveServiceProvider.getEffectiveServiceDefinition(serviceName) == null) {
                    throw new InvalidRequestException(String.format("Service [%s] not found on entity [%s]", serviceName, serviceOwner.getName()), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            }
            // This is assigned only when an owner is configured; with no owner the field keeps its
            // previous value.
            this.entityReference = serviceOwner;
        }
        this.service = serviceName;
    }

    @Override
    public InfoTable processService(IServiceProvider provider, ValueCollection params)
        throws Exception {
        // Find the local service to execute. If no entity is set, assume 'this'
        IServiceProvider entity = null;
        // The entity is looked up on every call, so a target deleted after initialization is
        // reported here as a bad request.
        if (this.entityReference != null) {
            RootEntity rawEntity = BrilaBexEntityManager.getInstance()
                    .getEntityByReference(this.entityReference);
            if (rawEntity == null) {
                throw new InvalidRequestException(String.format("The entity [%s] does not exist", this.entityReference.getName()), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            entity = IServiceProvider.class.cast(rawEntity);
        }
        // The configured entity wins over the caller. The chosen provider is cast to RootEntity
        // and must grant ServiceInvoke for this service to the current security context before the
        // call goes through.
        IServiceProvider entityProvider = entity != null ? entity : provider;
        (RootEntity.class.cast(entityProvider))
                .checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, this.service,
                        ThreadLocalContext.getSecurityContext(), true);
        return entityProvider.processAPIServiceRequest(this.service, params);
    }

    /**
     * Looks the entity up again on each call. Class.cast passes null through, so a missing entity
     * gives null rather than an exception.
     */
    public IServiceProvider getBoundEntity() {
        RootEntity rawEntity = BrilaBexEntityManager.getInstance()
                .getEntityByReference(this.entityReference);
        return IServiceProvider.class.cast(rawEntity);
    }

    /**
     * Returns null only when both name and type are empty. Otherwise the type must match a
     * BrilabexRelationshipTypes constant name exactly, with the same letter case. An empty or null
     * type throws during valueOf and is turned into an InvalidRequestException.
     */
    public static EntityReference getEntityFromImplementation(ServiceImplementation impl)
        throws InvalidRequestException {
        ValueCollection config = getHandlerConfiguration(impl);
        String entityName = config.getStringValue(Configuration.EntityName.toString());
        String entityType = config.getStringValue(Configuration.EntityType.toString());
        if (StringUtils.isEmpty(entityName) && StringUtils.isEmpty(entityType)) {
            return null;
        }
        RelationshipTypes.BrilabexRelationshipTypes type = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
        try {
            type = RelationshipTypes.BrilabexRelationshipTypes.valueOf(entityType);
        } catch (Exception e) {
            throw new InvalidRequestException(String.format("Entity type [%s] is invalid", entityType),
                RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // A type that parses but is not an entity type is rejected with the same message as an
        // unknown one.
        if (!type.isEntity()) {
            throw new InvalidRequestException(String.format("Entity type [%s] is invalid", entityType),
                RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return new EntityReference(entityName, type);
    }

    /**
     * Throws when the table is absent or has no rows, so every caller can rely on a non-null first
     * row.
     */
    private static ValueCollection getHandlerConfiguration(ServiceImplementation impl)
        throws InvalidRequestException {
        ConfigurationTable table = impl.getConfigurationData().getConfigurationTable(TABLE_NAME);
        if (table == null || table.getRows().size() == 0) {
            throw new InvalidRequestException("Missing required configuration",
                RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
        return table.getFirstRow();
    }

    public EntityReference getEntityReference() {
        return this.entityReference;
    }
}
