package com.brilabex.webservices;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServlet;

public abstract class BaseService extends HttpServlet {

    /**
     * Routes a query request by its characteristic. Properties is handled first, then each
     * permission handler in turn until one claims the request. Anything left over is tried as a
     * service-mapping query and otherwise falls back to the plain characteristic query.
     */
    private void handleQuery(HttpExecutionContext context) throws Exception {
	    // Handle the different query characteristics
	    String characteristic = context.getRequestContext().getCharacteristicName();
	    // The comparison ignores case, so "properties" and "PROPERTIES" both take this branch and
	    // skip every permission handler below.
	    if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name())) {
		    BaseManager _manager = getManager();
		    String entityName = context.getRequestContext().getEntityName();
		    RootEntity entity = _manager.getEntity(entityName);
		    if (entity == null) {
			    String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
			    throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		    }
		    this.handleCharacteristicQuery(entityName, entity, context);
		    return;
	    }
	    // The order matters because each handler returns true once it has written a response. The
	    // first handler that matches wins, and the ones after it never run.
	    if (this.handleDesignTimePermissionQuery(context))
		    return;
	    if (this.handleVisibilityPermissionQuery(context))
		    return;
	    if (this.handleRunTimePermissionQuery(context))
		    return;
	    if (this.handleInstanceDesignTimePermissionQuery(context))
		    return;
	    if (this.handleInstanceVisibilityPermissionQuery(context))
		    return;
	    if (this.handleInstanceRunTimePermissionQuery(context))
		    return;
	    if (this.handleDesignTimePermissionCheck(context))
		    return;
	    if (this.handleVisibilityPermissionCheck(context))
		    return;

	    // We have a URL that is probably for a Service Mapping. Lets check
	    // it out.
	    BaseManager _manager = getManager();
	    String entityName = context.getRequestContext().getEntityName();
	    RootEntity entity = _manager.getEntity(entityName);
	    // Unlike the Properties branch, an unknown entity is reported only after every permission
	    // handler has declined the request.
	    if (entity == null) {
		    String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
		    throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	    }
	    String target = context.getRequestContext().getTarget();

	    // Get the query service out of the service mapping, if it exists
	    if (entity instanceof IServiceProvider) {
		    IServiceProvider sp = (IServiceProvider) entity;
		    // The characteristic is used as the key into the entity's instance service mappings.
		    // If there is no mapping, or its query service is empty, the request falls through to
		    // handleCharacteristicQuery.
		    ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
		    if (mapping != null) {
			    String queryService = mapping.getQueryService();
			    if (StringUtilities.isNonEmpty(queryService)) {
				    ServiceDefinition queryServiceDefinition = sp.getInstanceServiceDefinition(queryService);
				    if (queryServiceDefinition != null) {
					    InfoTable result = null;
					    try {
						    ValueCollection values = new ValueCollection();
						    // maxItems is passed only when the query service declares a parameter
						    // with that name, so services without it are not given an undeclared
						    // input.
						    FieldDefinition maxItemsFieldDefinition = queryServiceDefinition.getParameters().getFieldDefinition("maxItems");
						    if (maxItemsFieldDefinition != null) {
							    values.put("maxItems", new NumberPrimitive((Number) Integer.valueOf(context.getMaxItems())));
						    }
						    // Do we have a string field?
						    FieldDefinition fieldDefinition = null;
						    // The target from the URL goes into the first STRING parameter the
						    // loop finds. Any other parameters are left unset.
						    for (FieldDefinition fd : queryServiceDefinition.getParameters().values()) {
							    if (fd.getBaseType() == BaseTypes.STRING) {
								    fieldDefinition = fd;
								    break;
							    }
						    }

						    // A service that has no STRING parameter cannot receive the target, so
						    // the request fails with a 500 status rather than running the service
						    // without it.
						    if (fieldDefinition == null) {
							    String message = buildComposerRegexKeyMessageForUnableToInvokeService(queryService,sp.getName(),"Service Definition does not have any parameters" );
							    throw new InvalidRequestException( message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
						    }

						    values.put(fieldDefinition.getName(), BaseTypes.ConvertToPrimitive(target, fieldDefinition.getBaseType()));

						    result = sp.processAPIServiceRequest(queryService, values);
					    } catch (InvalidRequestException ire) {
						    throw ire;
					    } catch (TimeoutException toe) {
						    String msg = queryService +  " timed out on " + sp.getName();
						    throw new InvalidRequestException(msg, RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
					    } catch (Exception ex) {
						    String message = buildComposerRegexKeyMessageForUnableToInvokeService(queryService,sp.getName() );
						    throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
					    }
					    // This runs outside the try block, so an exception while writing the
					    // output is not reported as a failure to invoke the service.
					    this.processInfoTableOutput(context, result, entityName + " : " + characteristic, null);
					    return;//exit after we successful process the query
				    }

				    // A mapping that names a query service the entity does not define is treated
				    // as a server-side error (500), not as a bad request.
				    String message = buildComposerRegexKeyMessageForUnableToInvokeService(queryService, sp.getName(),"Service Definition does not exist");
				    throw new InvalidRequestException(message,RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			    }
		    }
	    }

	    this.handleCharacteristicQuery(entityName, entity, context);
    }

    /**
     * Lists one characteristic of an entity that has already been resolved. Names are compared
     * ignoring case, and any characteristic that is not recognised is rejected with a 405 status.
     */
    private void handleCharacteristicList(String entityName, RootEntity entity, HttpExecutionContext context) throws Exception {
	    String characteristic = context.getRequestContext().getCharacteristicName();
	    BaseManager manager = getManager();
	    if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.Properties.name())) {
		    if (!(entity instanceof IPropertyProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IPropertyProvider) entity).getPropertyValuesAsInfoTable();
		    this.processInfoTableVerticalOutput(context, infoTable, "Property Listing For " + entityName, null, 30);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RESTAPIConstants.Characteristic.PropertiesVTQ.name())) {
		    if (!(entity instanceof IPropertyProvider)) {
			    throw new InvalidRequestException("This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    }

		    InfoTable infoTable = ((IPropertyProvider) entity).getPropertyValuesAsVTQInfoTable();
		    this.processInfoTableVerticalOutput(context, infoTable, "Property Listing For " + entityName, null, 30);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
		    // The read permission is checked before the type check, so a caller without read
		    // access gets the permission failure even when the entity could not list this
		    // characteristic anyway.
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IPropertyProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IPropertyProvider) entity).getInstancePropertyDefinitions().getNamesAsInfoTable();
		    // Each listed name becomes a link under the base URL built from the servlet name, the
		    // double-encoded entity name and the characteristic. For example, entity "A B" with
		    // PropertyDefinitions gives a base ending in "/<encoded A B>/PropertyDefinitions/".
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name() + "/", "Effective Property Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name())) {

		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IServiceProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Services", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IServiceProvider) entity).getInstanceServiceDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name() + "/", "Effective Service Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name())) {
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IEventProvider))
			    throw new InvalidRequestException("This Entity Does Not Provide Events", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = ((IEventProvider) entity).getInstanceEventDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name() + "/", "Effective Event Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase("InstancePropertyDefinitions")) {
		    manager.checkReadPermission(entity, false);
		    // The entity's instance metadata is read only once the entity is confirmed to be
		    // IInstanceRunTimeSecurable.
		    if (!(entity instanceof IInstanceRunTimeSecurable))
			    throw new InvalidRequestException("This Entity Does Not Provide Instance Properties", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);

		    InfoTable infoTable = entity.getInstanceMetadata().getPropertyDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + "InstancePropertyDefinitions" + "/", "Effective Instance Property Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase("InstanceServiceDefinitions")) {

		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IInstanceRunTimeSecurable)) {
			    throw new InvalidRequestException("This Entity Does Not Provide Instance Services", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    }

		    InfoTable infoTable = entity.getInstanceMetadata().getServiceDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + "InstanceServiceDefinitions" + "/", "Effective Instance Service Definition Listing For " + entityName, null);
		    return;
	    }
	    if (characteristic.equalsIgnoreCase("InstanceEventDefinitions")) {
		    manager.checkReadPermission(entity, false);
		    if (!(entity instanceof IInstanceRunTimeSecurable)) {
			    throw new InvalidRequestException("This Entity Does Not Provide Instance Events", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    }

		    InfoTable infoTable = entity.getInstanceMetadata().getEventDefinitions().getNamesAsInfoTable();
		    this
				    .processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(this.getServletName())
						    + StringUtilities.doubleEncode(context.getRequestContext().getEntityName()) + "/" + "InstanceEventDefinitions" + "/", "Effective Instance Event Definition Listing For " + entityName, null);
		    return;
	    }
	    // Any runtime permission name is accepted here, and the listing covers only the current
	    // user's permissions.
	    if (PermissionTypes.isRunTimePermission(characteristic)) {
		    if (!(entity instanceof IRunTimeSecurable))
			    throw new InvalidRequestException("This Entity Does Not Have RunTime Permissions", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		    InfoTable infoTable = entity.GetPermissionsForCurrentUser(characteristic, "*");
		    this.processInfoTableOutput(context, infoTable, characteristic + " Permission Listing For " + ThreadLocalContext.getSecurityContext().getName() + " On " + entityName, null);
		    return;
	    }
	    throw new InvalidRequestException("Invalid Request ", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
    }
}
