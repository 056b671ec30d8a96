package com.brilabex.webservices;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.processors.ReflectionProcessorExtensionException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.sso.SSOException;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.valuestreams.QueryContext;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.serialization.InfoTableBinaryConverter;
import com.brilabex.webservices.serialization.InfoTableCSVConverter;
import com.brilabex.webservices.serialization.InfoTableCompressedJSONConverter;
import com.brilabex.webservices.serialization.InfoTableHTMLConverter;
import com.brilabex.webservices.serialization.InfoTableJSONConverter;
import com.brilabex.webservices.serialization.InfoTableXMLConverter;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServlet;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Base class of the HTTP Services.
 *
 */

public abstract class BaseService extends HttpServlet {

    /**
     * Security logger kept apart from the general log; SSO failure details, including the full
     * cause chain, go only here.
     */
    protected static Logger _secLogger = LogUtilities.getInstance().getSecurityLogger(BaseService.class);

    /**
     * Handles an explicit request to write permissions over URI to the instance runtime permissions for the entity
     *
     * @param context - httpExecutionCOntext
     * @return true if request was handled
     * @throws Exception
     */
    private boolean handleInstanceRunTimePermissionWrite(HttpExecutionContext context) throws Exception {
        // This handler accepts only an InstanceRunTimePermissions request; returning false lets
        // the caller treat the request as something else.
        String characteristic = context.getRequestContext().getCharacteristicName();
        String target = context.getRequestContext().getTarget();
        if (StringUtilities.isNullOrEmpty(characteristic))
            return false;

        if (!characteristic.equals(RelationshipTypes.BrilabexRelationshipTypes.InstanceRunTimePermissions.name()))
            return false;

        // Instance run-time permissions are written only as a whole, so the target must be the
        // wildcard "*". Any other target is answered with 404.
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
        // An entity name of "*" addresses the manager's whole entity collection rather than one
        // entity, and the permissions then apply to the collection.
        if (entityName.equals("*"))
            entity = manager.getEntityCollection();
        else
            entity = manager.getEntity(entityName);

        if (entity == null) {
            throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        // Checked before the cast further down, so a non-securable entity gets a 400 instead of a
        // ClassCastException.
        if (!(entity instanceof IInstanceRunTimeSecurable)) {
            throw new InvalidRequestException("Instance Permissions Not Valid For : [" + entityName + "]",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // check to see if we can update the entity
        manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);
        // Every branch below either throws or replaces this collection. HTML input is rejected
        // with 501, and any request type other than XML goes to the JSON parser.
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
        // A parser that yields nothing means the body held no usable permissions; this is answered
        // with 406.
        if (permissions == null) {
            throw new InvalidRequestException("Invalid Content", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // validate what's being changed
        SecurityUtilities.validateRunTimePermissions(permissions);
        // Shapes and templates run their own extra checks after the general validation. Other
        // entity types get only the general validation.
        if (entity instanceof ThingShape)
            ((ThingShape) entity).validateRunTimePermissionsForThingShape(permissions);
        else if (entity instanceof ThingTemplate) {
            ((ThingTemplate) entity).validateRunTimePermissionsForThingTemplate(permissions);
        }

		/* apply the changes */
        IInstanceRunTimeSecurable securableEntity = (IInstanceRunTimeSecurable) entity;

        // Keep the previous permissions for auditing
        RunTimePermissionCollection oldPermissions = securableEntity.getInstanceRunTimePermissions();
        // The request is merged into the existing permissions rather than replacing them. The old
        // collection is captured first because the audit and the difference check below both need
        // it.
        securableEntity.setInstanceRunTimePermissions(PermissionCollectionUtilities.appendPermissionsCollection(
                oldPermissions, permissions));
        // Persisted before auditing, so an audit entry is written only for a change that was
        // stored.
        securableEntity.persistInstanceRunTimePermissions();

        // A single entity is audited by its reference. The "*" collection has no reference and is
        // audited by the manager's collection type.
        if (entity instanceof RootEntity) {
            AuthorizationManager.getInstance().auditPermissionChangesForEntity(
                    ((RootEntity) entity).getEntityReference(), true, AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        } else {
            AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(
                    manager.getCollectionType(), AuthorizationManager.PermissionCategory.RunTime, oldPermissions);
        }

        // Re-read after the merge, so the comparison uses what the entity now holds rather than
        // the request body.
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
        // An unknown entity name is answered with 404 before the URL is checked further.
        RootEntity entity = this.getManager().getEntity(context.getRequestContext().getEntityName());
        if (entity == null) {
            throw new InvalidRequestException("Entity Not Found : [" + context.getRequestContext().getEntityName()
                    + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        String characteristic = context.getRequestContext().getCharacteristicName();
        String target = context.getRequestContext().getTarget();
        // Both the characteristic (Services or Events) and the target (service or event name) are
        // required.
        if (StringUtilities.isNullOrEmpty(characteristic) || StringUtilities.isNullOrEmpty(target))
            throw new InvalidRequestException("Invalid Service URL", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

        // Matched case-insensitively. Anything other than Services or Events ends in the 400 at
        // the bottom.
        if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Services.name())) {

            if (!(entity instanceof IServiceProvider))
                throw new InvalidRequestException("Entity [" + entity.getName() + "] does not provide services",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

            serviceProvider = (IServiceProvider) entity;

            String serviceName = target;
            ServiceDefinition serviceDefinition = serviceProvider.getInstanceServiceDefinition(serviceName);
            if (serviceDefinition == null) {
                throw new InvalidRequestException("Invalid service name: " + serviceName,
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
            ValueCollection values = new ValueCollection();

            // For each declared parameter the order is: URL parameter, then request body, then the
            // field's default value. A parameter with none of these is left out of values. Inputs
            // that match no declared parameter are ignored. Any request type not listed here
            // leaves values empty.
            switch (context.getRequestType()) {
                case HTML:
                    // HTML requests carry no body, so only URL parameters and defaults are used.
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
                                // In XML the value is the child of the document element whose tag
                                // equals the parameter name.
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
                        // Any failure while reading or converting becomes a 406, and the original
                        // exception is not attached.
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
                                // opt returns null only for a missing key. An explicit JSON null
                                // is a non-null marker and is passed on to conversion.
                                if (jsonObject.opt(field.getName()) != null) {
                                    // An infotable query parameter may arrive either as a string
                                    // holding JSON or as a nested object. Both are parsed with the
                                    // IGNORE_DEFAULT_VALUES import option.
                                    if (field.isQueryParameter() && BaseTypes.INFOTABLE.equals(field.getBaseType())) {
                                        Object data = jsonObject.get(field.getName());
                                        SerializationOptions options = new SerializationOptions(SerializationOptions.ImportOption.IGNORE_DEFAULT_VALUES);
                                        if (data instanceof String) {
                                            values.put(
                                                    field.getName(),
                                                    new InfoTablePrimitive(InfoTable.fromJSON(JSONUtilities.readJSON((String) data), options)));
                                        } else {
                                            // Any value that is not a string is cast to
                                            // JSONObject. If that cast fails, the catch below
                                            // turns it into a 406.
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
                case BINARY:
                    try {
                        for (FieldDefinition field : serviceDefinition.getParameters().values()) {
                            if (context.getRequestContext().getParameter(field.getName()) != null) {
                                // Binary parameters are stored as received, without conversion to
                                // the field's base type.
                                values.put(field.getName(), context.getRequestContext().getParameter(field.getName()));
                            } else if (field.getAspects().getDefaultValueAspect() != null) {
                                values.put(field.getName(), field.getAspects().getDefaultValueAspect());
                            }
                        }
                    } catch (Exception exception) {
                        // Unlike the XML and JSON branches, a failure here is answered with 500
                        // rather than 406.
                        throw new InvalidRequestException("Unable to process BINARY Request",
                                RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
                    }
                    break;
            }

            // invoke the method and capture the result table
            InfoTable result = null;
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

            // Every failure path clears the thread-local query context before throwing, so the
            // format set above does not carry over to later work on this thread.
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
                // The client sees a message with the error code. The detailed message stays in the
                // exception for logging.
                throw new InvalidRequestException(msg, webStatusMessage, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, rpe);
            } catch (TimeoutException toe) {
                ThreadLocalContext.setQueryContextObj(null);

                String webStatusMessage = "Service " + serviceDefinition.getName() + " has timed out";
                String msg = toe.getMessage();

                // A service timeout is reported as 504 rather than 500.
                throw new InvalidRequestException(msg, webStatusMessage,
                        RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
            } catch (SSOException ex) {
                ThreadLocalContext.setQueryContextObj(null);

                StringBuilder securityLogMsg = new StringBuilder();
                securityLogMsg.append("Unable to Invoke Service ").append(serviceDefinition.getName()).append(" on ").append(serviceProvider.getName()).append(" : ");
                securityLogMsg.append("Error occurred with status code " + ex.getStatusCode() + " : ");

                // Walks the whole cause chain into one security log line. For example, causes with
                // messages A, B and C give "... : A : B : C".
                Throwable tempEx = ex;
                while (tempEx != null) {
                    securityLogMsg.append(tempEx.getMessage());
                    tempEx = tempEx.getCause();
                    if (tempEx != null) {
                        securityLogMsg.append(" : ");
                    }
                }

                _secLogger.error(securityLogMsg.toString(), ex);

                // The client gets only a generic text with the SSO status code; the details stay
                // in the security log.
                String exMsg = "SSO failure occurred.  Please try again.";
                throw new InvalidRequestException(exMsg, ex.getStatusCode(), ex);
            } catch (Exception ex) {
                ThreadLocalContext.setQueryContextObj(null);
                // Every other failure becomes a 500 carrying the service name, the entity name and
                // the cause message.
                String message = buildComposerRegexKeyMessageForUnableToInvokeService(serviceDefinition.getName(), serviceProvider.getName(), ex.getMessage());
                throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
            }
            // A service returning NOTHING still gives JSON clients an empty object "{}" so the
            // body parses. Other response types get an empty body.
            if (serviceResultBaseType == BaseTypes.NOTHING) {
                if (contextResponseType.equals(HttpExecutionContext.ResponseType.JSON)
                        || contextResponseType.equals(HttpExecutionContext.ResponseType.COMPRESSEDJSON))
                    JSONUtilities.writeJSON(new JSONObject(), context.getWriter());
            } else {
                // ExportCsvForExcel changes serialization only for CSV responses; for other types
                // it is read but has no effect.
                boolean exportForExcel = context.getRequestContext().getBooleanParameter("ExportCsvForExcel");
                SerializationOptions options;
                if (contextResponseType.equals(HttpExecutionContext.ResponseType.CSV) && exportForExcel)
                    options = new SerializationOptions(SerializationOptions.ModeOption.EXPORT_CSV_FOR_EXCEL);
                else
                    options = new SerializationOptions();

                String serviceResultName = serviceDefResultType.getName();
                switch (contextResponseType) {
                    case HTML:
                        if (serviceResultBaseType == BaseTypes.IMAGE) {
                            // An image result is taken from row 0 under the result field's name
                            // and sent raw with its own MIME type. Returning here skips the HTML
                            // page.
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
                        // An XML-typed result is written as the document itself. Any other result
                        // is wrapped as an infotable document named after the service.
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
                        // A JSON-typed result is written as the bare object and flushed. Infotable
                        // results are written to the HTTP output stream writer instead.
                        if (serviceResultBaseType == BaseTypes.JSON) {
                            JSONObject json = (JSONObject) result.getRow(0).getValue(serviceResultName);
                            JSONUtilities.writeJSON(json, context.getWriter());
                            context.getWriter().flush();
                        } else {
                            (new InfoTableJSONConverter()).toWriter(context.getHttpOutputStreamWriter(), result, new NamedValueCollection(), options);
                        }
                        break;
                    case COMPRESSEDJSON:
                        // Same as JSON: a JSON-typed result is never compressed. Only infotable
                        // results use the compressed format.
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
            // Cleared on the normal path as well, matching the error paths above.
            ThreadLocalContext.setQueryContextObj(null);
        } else if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Events.name())) {
            if (!(entity instanceof IEventProvider))
                throw new InvalidRequestException("Entity [" + entity.getName() + "] does not provide events",
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);

            eventProvider = (IEventProvider) entity;

            String eventName = target;
            // The event definition used below is the one returned by this authorization call.
            EventDefinition eventDefinition = SecurityUtilities.checkEventInvokeAuthorization(eventProvider, eventName,
                    ThreadLocalContext.getSecurityContext(), false);

            ValueCollection values = new ValueCollection();
            // Shared by the XML and JSON branches. JSON adds IGNORE_DEFAULT_VALUES through
            // cloneWith; XML uses the plain options.
            SerializationOptions options = new SerializationOptions();

            switch (context.getRequestType()) {
                case HTML:
                    // Event input fields come from the event's data shape, not from service
                    // parameters. HTML reads only URL parameters and default values.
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
                        // XML and JSON bodies are converted as a whole against the data shape, so
                        // URL parameters are not read for events. Any other request type,
                        // including BINARY, fires the event with empty values.
                        values = ValueCollection.fromXMLTyped(docElement, MetadataUtilities.getDataShapeDefinition(
                                DataShapeManager.getInstance(), eventDefinition), options);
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
            // The event is stamped with the server's current time, not with any time from the
            // request.
            eventProvider.fireAPIEvent(eventDefinition, new DateTime(), values);

        } else
            throw new InvalidRequestException("Invalid Invocation Request",
                    RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }
}
