package com.brilabex.webservices;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionCollectionUtilities;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.HttpExecutionContext.RequestType;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each handler returns false when the request's characteristic is not its own. It returns true
 * once it has fully handled the request, and errors are raised as InvalidRequestException carrying
 * an HTTP status code.
 */
public abstract class BaseService extends HttpServlet {
	/**
	 * Handle a visibility permission write.  This will handle the writing of 
	 * visibility permissions for a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the 
	 * permissions cannot be written.
	 */
	private boolean handleVisibilityPermissionWrite(HttpExecutionContext context) throws Exception {
		String characteristic = context.getRequestContext().getCharacteristicName();

		// Returning false rather than throwing means this request is not for this handler, which
		// lets another handler try it. Null and empty are treated alike.
		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.VisibilityPermissions.name())) {
			return false;
		}
		
		String entityName = context.getRequestContext().getEntityName();

		//Get the requested object to write to
		IVisibilitySecurable entity = null;

		// An unknown entity type yields no manager and is reported as 404 below.
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		manager.getEntityCollection();

		// "*" addresses the whole entity collection of this type, not an entity literally named
		// "*". Permissions are then read and written on the collection itself.
		if (entityName.equals("*")) {

			entity = manager.getEntityCollection();
		}

		else {

			entity = manager.getEntity(entityName);
		}

		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Make sure we have permissions
		manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);

		 // Get the data
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();

		// The permission check above runs before the body is parsed, so an unauthorized caller
		// never has its content read. Any request type other than HTML or XML is parsed as JSON.
		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException(
					"HTML Format Not Supported",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (context.getRequestType() == RequestType.XML) {
			permissions = VisibilityPermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
		} else {
			permissions = VisibilityPermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
		}
		
		// A body that parses to nothing is rejected with 406 before anything is changed.
		if(permissions == null) {
			throw new InvalidRequestException(
					"Invalid Content",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		//Get old permissions
		VisibilityPermissionCollection oldPermission = entity.getVisibilityPermissions();

		// The old collection is captured before the merge because the audit call and the
		// difference check both compare against it. Validation runs before any set or persist, so
		// a rejected collection leaves the stored permissions unchanged.
		SecurityUtilities.validateVisibilityPermissions(permissions);
		
		//Add all of the new permissions to the existing ones
		entity.setVisibilityPermissions(PermissionCollectionUtilities.appendPermissionsCollection(oldPermission, permissions));

		//Save the new permissions
		entity.persistVisibilityPermissions();
		
		//Audit the changes
		if(entity instanceof RootEntity) {
			// The boolean is false here and true in the instance variant. The old collection is
			// passed so the audit can compare it with what was just persisted.
			AuthorizationManager.getInstance().auditPermissionChangesForEntity( ((RootEntity)entity).getEntityReference(), false, AuthorizationManager.PermissionCategory.Visibility, oldPermission);
		}
		else {
			// The "*" target has no entity reference, so the audit is keyed by the manager's
			// collection type instead.
			AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(manager.getCollectionType(), AuthorizationManager.PermissionCategory.Visibility, oldPermission);
		}
		
		//Get difference in old permissions and new permissions, to see final permissions	
		VisibilityPermissionCollection newPermissions = entity.getVisibilityPermissions();
		// The result is read back from the entity rather than built from the request, so the
		// difference reflects the merged collection that was actually set. Appending keeps every
		// existing entry and adds the requested ones; nothing is removed by this call.
		handlePermissionDifferences(oldPermission, newPermissions, entity);
		
		return true;
	}
	
	/**
	 * Handle an instance visibility permission write.  This will handle the writing of instance visibility permissions 
	 * for a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be written.
	 */
	private boolean handleInstanceVisibilityPermissionWrite(HttpExecutionContext context) throws Exception {
		String characteristic = context.getRequestContext().getCharacteristicName();
		
		if (StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}
		
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceVisibilityPermissions.name())) {
			return false;
		}
		
		String entityName = context.getRequestContext().getEntityName();
		
		//Find requested object to write to
		Object entity = null;
		
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		
		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (entityName.equals("*")) {
			entity = manager.getEntityCollection();
		} 
		else {
			entity = manager.getEntity(entityName);
		}
		
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The instance check runs after the null check, so a missing object gets 404 and an
		// unsupported one gets 400.
		if (!(entity instanceof IInstanceVisibilitySecurable)) {
			throw new InvalidRequestException(
					"Instance Permissions Not Valid For This Entity Type or Name : [" + entityName + "]",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		//Make sure we have permissions
		manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);
		
		//Get any data
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		
		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException(
					"HTML Format Not Supported",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}
		else if (context.getRequestType() == RequestType.XML) {
			permissions = VisibilityPermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
		}
		else {
			permissions = VisibilityPermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
		}
		
		if (permissions == null) {
			throw new InvalidRequestException(
					"Invalid Content",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		//Make sure new permissions are valid
		SecurityUtilities.validateVisibilityPermissions(permissions);
		
		// The instanceof check above guarantees that this cast succeeds.
		IInstanceVisibilitySecurable securableEntity = (IInstanceVisibilitySecurable) entity;
		
		//Get old permissions
		VisibilityPermissionCollection oldPermissions = securableEntity.getInstanceVisibilityPermissions();
		
		//Append permissions together
		securableEntity.setInstanceVisibilityPermissions(PermissionCollectionUtilities.appendPermissionsCollection(oldPermissions, permissions));
		
		//Save the permissions
		securableEntity.persistInstanceVisibilityPermissions();
		
		//Audit the changes
		if (entity instanceof RootEntity) {
			// Same audit as the non-instance write, with the flag set to true and the instance
			// collection as the old value.
			AuthorizationManager.getInstance().auditPermissionChangesForEntity( ((RootEntity)entity).getEntityReference(), true, AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
		}
		else {
			AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(manager.getCollectionType(), AuthorizationManager.PermissionCategory.Visibility, oldPermissions);
		}
		
		//Get difference in old permissions and new permissions, to see final permissions	
		VisibilityPermissionCollection newPermissions = securableEntity.getInstanceVisibilityPermissions();
		handlePermissionDifferences(oldPermissions, newPermissions, (ISecurable)entity);
		
		return true;
	}

	/**
	 * Handle a configuration write.  This will handle the writing of configuration data for a configuration object.
	 * @param context The execution context containing the request.
	 * @param options The serialization options.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the configuration cannot be written.
	 */
	private boolean handleConfigurationWrite(HttpExecutionContext context, SerializationOptions options) throws Exception {
		String characteristic = context.getRequestContext().getCharacteristicName();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.ConfigurationTables.name())) {
			return false;
		}

		//Get the requested object to write to
		String entityName = context.getRequestContext().getEntityName();

		//Get the manager
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Get the entity
		RootEntity entity = manager.getEntity(entityName);

		// Configuration writes have no "*" form. The name is always looked up as a single entity.
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Check permissions
		manager.checkUpdatePermission(entity, false);

		// Gather data from the given content type
		if (context.getRequestType() == RequestType.HTML) {
			throw new InvalidRequestException(
					"HTML Format Not Supported",
					RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		} else if (context.getRequestType() == RequestType.XML) {
			// The configuration data is read into the loaded entity in place. Persisting and
			// re-initializing relationships follow, so a failure while reading throws before
			// anything is persisted.
			EntitySerializationUtilities.readConfigurationDataFromXML(context.getRequestContext().getXMLInput().getDocumentElement(), entity, options);
		} else {
			EntitySerializationUtilities.readConfigurationDataFromJSON(context.getRequestContext().getJSONInput(), entity, options);
		}

		//Save the data
		entity.persistConfigurationTables();

		//Re-initialize the relationships for the entity
		RelationshipSubsystem.initializeRelationshipsForEntity(entity);

		// Relationships are re-initialized only after the tables are persisted, so they are
		// rebuilt from the saved configuration.
		return true;

	}
	
	/**
	 * Handle an runtime permission query.  This will return the runtime permissions of a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be read.
	 */
	private boolean handleRunTimePermissionQuery(HttpExecutionContext context) throws Exception {

		String characteristic = context.getRequestContext().getCharacteristicName();
		// The target is read here, before the characteristic checks, but it is only compared once
		// the characteristic matches.
		String target = context.getRequestContext().getTarget();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.RunTimePermissions.name())) {
			return false;
		}
		
		//The only target currently supported is *, so error if something different is there
		if(!target.equals("*")) {
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		IRunTimeSecurable entity = null;
		
		//Get the manager for the requested type
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Make sure this type supports run time permissions
		RootEntityCollection entityCollection = manager.getEntityCollection();

		// The type-level check uses the manager's collection even when a single entity is named. A
		// type without run time permission support is rejected with 404 before the entity name is
		// looked at.
		if (!(entityCollection instanceof IRunTimeSecurable)) {
			throw new InvalidRequestException(
					"Invalid Entity Type For Runtime Permissions", 
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		String entityName = context.getRequestContext().getEntityName();
		
		if (entityName.equals("*")) {
			entity = manager.getEntityCollection();
		}

		else {
			entity = manager.getEntity(entityName);
		}

		// Make sure the object exists
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Make sure we have permissions
		manager.checkReadPermission((IDesignTimeSecurable) entity, false);
		
		// Only HTML, XML, JSON and COMPRESSEDJSON produce output. Any other response type writes
		// nothing but still returns true.
		switch (context.getResponseType()) {

		case HTML:
		{
			// Just convert to an info table

			InfoTable permissionsTable = PermissionCollectionUtilities.filterPermissionsCollection(entity.getRunTimePermissions()).toInfoTable();
			
			processInfoTableOutput(context, permissionsTable, "Run Time Permission Listing For " + entityName, null);			
		}
		break;

		case XML:
		{
			// Just create the XML
			Document doc = XMLUtilities.createDocument();
			// The permissions are filtered before serializing, as in the other two formats, so all
			// response types expose the same entries.
			Element element = PermissionCollectionUtilities.filterPermissionsCollection(entity.getRunTimePermissions()).toXML(doc, BrilabexRelationshipTypes.RunTimePermissions.name());
			
			// The permissions element becomes the document root before it is written out.
			doc.appendChild(element);
			processXMLOutput(context, doc);
		}
		break;

		case JSON:
		// COMPRESSEDJSON falls through and builds the same JSON object as JSON.
		case COMPRESSEDJSON:
		{
			JSONObject jsonObject = PermissionCollectionUtilities.filterPermissionsCollection(entity.getRunTimePermissions()).toJSON();
			processJSONOutput(context, jsonObject);
		}
		break;

		}
		
		return true;
	}
	
	/**
	 * Handle an instance runtime permission query.  This will return the instance runtime permissions of a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be read.
	 */
	private boolean handleInstanceRunTimePermissionQuery(HttpExecutionContext context) throws Exception {

		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();

		if (StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}
		
		if (!characteristic.equals(BrilabexRelationshipTypes.InstanceRunTimePermissions.name())) {
			return false;
		}
		
		//The only target currently supported is *, so error if something different is there
		if (!target.equals("*")) {
			throw new InvalidRequestException("Invalid Instance Run Time Permission Target Specified", 
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		Object entity = null;	
		
		//Get the manager for the requested type
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		String entityName = context.getRequestContext().getEntityName();
		
		if (entityName.equals("*")) {
			entity = (IInstanceRunTimeSecurable) manager.getEntityCollection();
		}
		else {
			// The entity is cast to the instance interface at lookup, before the null and
			// instanceof checks below.
			entity = (IInstanceRunTimeSecurable) manager.getEntity(entityName);
		}
		
		// Make sure this is a valid entity
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		if (!(entity instanceof IInstanceRunTimeSecurable)) {
			throw new InvalidRequestException(
					"Instance Permissions Not Valid For : [" + entityName + "]",
					RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		
		//Make sure we have permissions
		manager.checkReadPermission((IDesignTimeSecurable) entity, false);
		
		// The instanceof check above guarantees that this cast succeeds.
		IInstanceRunTimeSecurable securableEntity = (IInstanceRunTimeSecurable) entity;
		
		switch (context.getResponseType()) {

		case HTML:
		{
			//Convert to an info table
			InfoTable permissionsTable = PermissionCollectionUtilities.filterPermissionsCollection(securableEntity.getInstanceRunTimePermissions()).toInfoTable();
			
			processInfoTableOutput(context, permissionsTable, "Run Time Permission Listing For " + entityName, null);			
		}
		break;

		case XML:
		{
			//Create a xml document to return
			Document doc = XMLUtilities.createDocument();
			Element element = PermissionCollectionUtilities.filterPermissionsCollection(securableEntity.getInstanceRunTimePermissions()).toXML(doc, BrilabexRelationshipTypes.RunTimePermissions.name());
			
			doc.appendChild(element);
			processXMLOutput(context, doc);
		}
		break;

		case JSON:
		case COMPRESSEDJSON:
		{
			//Create a json object to return
			JSONObject jsonObject = PermissionCollectionUtilities.filterPermissionsCollection(securableEntity.getInstanceRunTimePermissions()).toJSON();
			processJSONOutput(context, jsonObject);
		}
		break;

		}
		
		return true;
	}	
	
	/**
	 * Handle a runtime permission write.  This will handle the writing of runtime permissions for a configuration object.
	 * @param context The execution context containing the request.
	 * @return True if this handler handled the call, otherwise false.
	 * @throws Exception An exception is thrown if the request is invalid or the permissions cannot be written.
	 */
	private boolean handleRunTimePermissionWrite(HttpExecutionContext context) throws Exception {
		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();

		if(StringUtilities.isNullOrEmpty(characteristic)) {
			return false;
		}

		if(!characteristic.equals(BrilabexRelationshipTypes.RunTimePermissions.name())) {
			return false;
		}
		
		IRunTimeSecurable entity = null;

		//The only target currently supported is *, so error if something different is there
		if(!target.equals("*")) {
			throw new InvalidRequestException("Invalid Run Time Permission Target Specified", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		//Get the manager for the requested type
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());

		// Is this a valid type?
		if (manager == null) {
			throw new InvalidRequestException(
					"Invalid Entity Type",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		// Make sure this type supports run time permissions
		RootEntityCollection entityCollection = manager.getEntityCollection();

		if (!(entityCollection instanceof IRunTimeSecurable)) {
			throw new InvalidRequestException(
					"Invalid Entity Type For Runtime Permissions", 
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		String entityName = context.getRequestContext().getEntityName();
		
		if (entityName.equals("*")) {
			entity = manager.getEntityCollection();
		}

		else {
			entity = manager.getEntity(entityName);
		}

		// Make sure the object exists
		if (entity == null) {
			throw new InvalidRequestException(
					"Object With This Name [" + entityName + "] Does Not Exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// Make sure we have permissions
		manager.checkUpdatePermission((IDesignTimeSecurable) entity, false);

		// Get the data

		if (context.getRequestType() == RequestType.HTML) {
			// HTML is rejected first so that the variable below is assigned on every remaining
			// path.
			throw new InvalidRequestException("HTML Format Not Supported", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
		}

		// No initializer is needed because HTML has already thrown above, and both remaining
		// branches assign a value.
		RunTimePermissionCollection permissions;

		if (context.getRequestType() == RequestType.XML) {
			permissions = RunTimePermissionCollection.fromXML(context.getRequestContext().getXMLInput().getDocumentElement());
		} else {
			permissions = RunTimePermissionCollection.fromJSON(context.getRequestContext().getJSONInput());
		}
			
		// After this check, the old collection is captured before the merge. General validation
		// and, for a single entity only, entity-specific validation both run before anything is
		// written, so rejected input changes nothing. The "*" collection path gets only the
		// general validation.
		if (permissions == null) {
			throw new InvalidRequestException("Invalid Content", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		//Get old permissions
		RunTimePermissionCollection oldPermission = entity.getRunTimePermissions();
		
		//Do some validation on the permissions
		SecurityUtilities.validateRunTimePermissions(permissions);
		
		// Run any entity specific validation for the requested permissions. 
		if(entity instanceof RootEntity) {
			((RootEntity)entity).validateRunTimePermissionsForEntity(permissions, true);
		}

		//Add the new permissions to the old ones
		entity.setRunTimePermissions(PermissionCollectionUtilities.appendPermissionsCollection(oldPermission, permissions));
		//Persist the permissions
		entity.persistRunTimePermissions();
		
		//Audit the changes
		if(entity instanceof RootEntity) {
			AuthorizationManager.getInstance().auditPermissionChangesForEntity(((RootEntity)entity).getEntityReference(), false, AuthorizationManager.PermissionCategory.RunTime, oldPermission);
		}
		else {
			AuthorizationManager.getInstance().auditPermissionChangesForEntityCollection(manager.getCollectionType(), AuthorizationManager.PermissionCategory.RunTime, oldPermission);
		}
		
		//Get difference in old permissions and new permissions, to see final permissions	
		RunTimePermissionCollection newPermissions = entity.getRunTimePermissions();
		// The new collection is read back after the merge, so the difference covers what the
		// append actually produced.
		handlePermissionDifferences(oldPermission, newPermissions, entity);
		
		return true;
	}
	
}
