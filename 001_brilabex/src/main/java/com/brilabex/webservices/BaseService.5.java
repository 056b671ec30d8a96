package com.brilabex.webservices;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND;
import static com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.navigation.Menu;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.thinggroups.ThingGroup;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.serialization.html.HTMLHyperlinkCollection;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseService extends HttpServlet
{
	private void handleCharacteristicQuery(String rootentityname, RootEntity root, HttpExecutionContext context)
		throws Exception
	{
		String characteristic = context.getRequestContext().getCharacteristicName();
		String target = context.getRequestContext().getTarget();
		BaseManager manager = getManager();
		// This one empty option set is shared by every definition branch below.
		SerializationOptions fieldExclusionObject = new SerializationOptions(new SerializationOption[0]);

		// The characteristic must be non-null here, since this first comparison dereferences it.
		// Names are matched case-insensitively and in this order, so a run-time permission name is
		// tried only after every named characteristic has missed.
		if(characteristic.equalsIgnoreCase(Characteristic.Properties.name()))
		{
			if(!(root instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties", STATUS_NOT_IMPLEMENTED);

			PropertyDefinition pdef = ((IPropertyProvider) root).getInstancePropertyDefinition(target);
			if(pdef == null)
				throw new InvalidRequestException("Entity [" + root.getName() + " does not have a property named [" + target + "]", STATUS_NOT_FOUND);

			// An image property asked for as HTML is sent as raw bytes with the image's own MIME
			// type, not wrapped in an info table.
			if(pdef.getBaseType() == BaseTypes.IMAGE && context.getResponseType() == HttpExecutionContext.ResponseType.HTML)
			{
				IPropertyProvider propertyProvider = (IPropertyProvider) root;
				// This path reads the value directly, so it checks PropertyRead itself before any
				// byte is written.
				root.checkRunTimeAuthorization(PermissionTypes.PropertyRead, pdef.getName(), ThreadLocalContext.getSecurityContext(), false);

				ImagePrimitive img = (ImagePrimitive) propertyProvider.getPropertyValue(target);
				context.getResponse().setContentType(img.getMimeType());
				context.getOutputStream().write(img.getValue());

				// Return at once: the response body already holds the image, and falling through
				// would append a table after it.
				return;
			}

			InfoTable table = ((IPropertyProvider) root)
				.getPropertyValueAsInfoTable(target);

			processInfoTableOutput(context, table, "Property Value For " + rootentityname + " : " + target, null);
		}
		else if(characteristic.equalsIgnoreCase(Characteristic.PropertiesVTQ.name()))
		{
			if(!(root instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties", STATUS_NOT_IMPLEMENTED);

			InfoTable table = ((IPropertyProvider) root)
				.getPropertyValueAsVTQInfoTable(target);

			processInfoTableOutput(context, table, "Property Value For " + rootentityname + " : " + target, null);
		}
		else if(characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.PropertyDefinitions.name()))
		{
			// Read permission is checked before the type test, so a caller without read access
			// gets the permission failure rather than a 501 for an entity that has no properties.
			manager.checkReadPermission(root, false);
			if(!(root instanceof IPropertyProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Properties", STATUS_NOT_IMPLEMENTED);

			PropertyDefinition pd = ((IPropertyProvider) root).getInstancePropertyDefinition(target);

			if(pd == null)
				throw new InvalidRequestException("Property Definition Not Found", STATUS_NOT_FOUND);

			// Only HTML, XML, JSON and COMPRESSEDJSON write a body; any other response type ends
			// this request with no output.
			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(pd),
						root.getEntityType() + " : " + rootentityname + " Property Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element pdElement = pd.toXML(doc, BrilabexRelationshipTypes.PropertyDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(pdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject pdjson = pd.toJSON(fieldExclusionObject);
					processJSONOutput(context, pdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.ServiceDefinitions.name()))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IServiceProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Services", STATUS_NOT_IMPLEMENTED);

			ServiceDefinition sd = ((IServiceProvider) root).getInstanceServiceDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Service Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Service Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement = sd.toXML(doc, BrilabexRelationshipTypes.ServiceDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject sdjson = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, sdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase(BrilabexRelationshipTypes.EventDefinitions.name()))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IEventProvider))
				throw new InvalidRequestException("This Entity Does Not Provide Events", STATUS_NOT_IMPLEMENTED);

			EventDefinition sd = ((IEventProvider) root).getInstanceEventDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Event Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Event Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement =
						sd.toXML(doc, BrilabexRelationshipTypes.EventDefinition.name(), fieldExclusionObject);
					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject jsonobject = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, jsonobject);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase("InstancePropertyDefinitions"))
		{
			manager.checkReadPermission(root, false);
			// The Instance* branches gate on IInstanceRunTimeSecurable but read the definitions
			// from the entity's instance metadata, not from the provider interfaces.
			if(!(root instanceof IInstanceRunTimeSecurable))
				throw new InvalidRequestException("This Entity Does Not Provide Instance Properties",
					STATUS_NOT_IMPLEMENTED);

			PropertyDefinition pd = root.getInstanceMetadata().getPropertyDefinition(target);

			if(pd == null)
				throw new InvalidRequestException("Instance Property Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(pd),
						root.getEntityType() + " : " + rootentityname + " Property Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element pdElement = pd.toXML(doc, BrilabexRelationshipTypes.PropertyDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(pdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject pdjson = pd.toJSON(fieldExclusionObject);
					processJSONOutput(context, pdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase("InstanceServiceDefinitions"))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IInstanceRunTimeSecurable))
				throw new InvalidRequestException("This Entity Does Not Provide Instance Services", STATUS_NOT_IMPLEMENTED);

			ServiceDefinition sd = root.getInstanceMetadata().getServiceDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Instance Service Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Service Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement = sd.toXML(doc, BrilabexRelationshipTypes.ServiceDefinition.name(),
						fieldExclusionObject);

					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject sdjson = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, sdjson);
					break;
				default:
					break;
			}
		}
		else if(characteristic.equalsIgnoreCase("InstanceEventDefinitions"))
		{
			manager.checkReadPermission(root, false);
			if(!(root instanceof IInstanceRunTimeSecurable))
				throw new InvalidRequestException("This Entity Does Not Provide Instance Events", STATUS_NOT_IMPLEMENTED);

			EventDefinition sd = root.getInstanceMetadata().getEventDefinition(target);

			if(sd == null)
				throw new InvalidRequestException("Instance Event Definition Not Found", STATUS_NOT_FOUND);

			switch(context.getResponseType())
			{
				case HTML:
					processInfoTableOutput(context, EntityMetadataUtilities.toInfoTable(sd),
						root.getEntityType() + " : " + rootentityname + " Event Definition: " + target, null);
					break;
				case XML:
					Document doc = XMLUtilities.createDocument();
					Element sdElement =
						sd.toXML(doc, BrilabexRelationshipTypes.EventDefinition.name(), fieldExclusionObject);
					doc.appendChild(sdElement);
					processXMLOutput(context, doc);
					break;
				case JSON:
				case COMPRESSEDJSON:
					JSONObject jsonobject = sd.toJSON(fieldExclusionObject);
					processJSONOutput(context, jsonobject);
					break;
				default:
					break;
			}
		}
		else if(PermissionTypes.isRunTimePermission(characteristic))
		{
			InfoTable permissionsTable = root.GetPermissionsForCurrentUser(characteristic, target);
			processInfoTableOutput(context, permissionsTable,
				characteristic + " Permission Listing For " + ThreadLocalContext.getSecurityContext().getName() + " On " + rootentityname + ":" + target,
				null);
		}
		else
			throw new InvalidRequestException("Invalid Request ", STATUS_METHOD_NOT_ALLOWED);
	}

	/**
	 * Builds the HTML navigation links for an entity. An entity that implements several interfaces
	 * gets every matching group of links. Names are double-encoded so that characters such as "/"
	 * survive being placed in a path segment. Each link ends in "/" so it points at the
	 * characteristic's listing.
	 */
	private HTMLHyperlinkCollection getEntityLinks(RootEntity entity)
	{
		HTMLHyperlinkCollection links = new HTMLHyperlinkCollection();

		if(entity instanceof IPropertyProvider)
		{
			links.put("Property Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.PropertyDefinitions.name() + "/");
			links.put("Current Property Values", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + Characteristic.Properties.name() + "/");
		}

		if(entity instanceof IServiceProvider)
		{
			links.put("Service Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.ServiceDefinitions.name() + "/");
		}
		if(entity instanceof IEventProvider)
		{
			links.put("Event Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.EventDefinitions.name() + "/");
		}

		if(entity instanceof DataShape)
		{
			links.put("Field Definitions", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.FieldDefinitions.name() + "/");
		}

		if(entity instanceof IImplementableEntity)
		{
			links.put("Implementing Things",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "ImplementingThings" + "/");

			links.put("Implementing Things With Data",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "ImplementingThingsWithData" + "/");
		}

		if(entity instanceof IInstanceRunTimeSecurable)
		{
			// These path segments are plain strings rather than relationship type names, and
			// handleCharacteristicQuery matches them the same way.
			links.put("Instance Property Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "InstancePropertyDefinitions" + "/");

			links.put("Instance Service Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "InstanceServiceDefinitions" + "/");

			links.put("Instance Event Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "InstanceEventDefinitions" + "/");
		}

		if(entity instanceof Group)
		{
			// Group and ThingGroup both point at the Members relationship, but under different
			// labels.
			links.put("Group Members", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.Members.name() + "/");
		}

		if(entity instanceof Menu)
		{
			links.put("Menu Items", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.MenuItems.name() + "/");
		}

		if(entity instanceof Vocabulary)
		{
			links.put("Vocabulary Terms", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.VocabularyTerms.name() + "/");

			links.put("Vocabulary Term Usage",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + "VocabularyTermUsage" + "/");
		}

		if(entity instanceof ThingPackage)
		{
			links.put("Handler Definitions",
				RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities.doubleEncode(entity.getName())
					+ "/" + BrilabexRelationshipTypes.HandlerDefinitions.name() + "/");
		}

		if(entity instanceof ThingGroup)
		{
			links.put("Thing Group Members", RESTAPIConstants.buildBaseURL(this.getServletName()) + StringUtilities
				.doubleEncode(entity.getName()) + "/" + BrilabexRelationshipTypes.Members.name() + "/");
		}

		return links;
	}

	/**
	 * Answers whether the current user holds a given design-time permission on an entity or on the
	 * whole entity collection. Returns false without writing anything when the request is not such
	 * a check, so the caller can go on to other handling. Returns true once the answer has been
	 * written.
	 */
	private boolean handleDesignTimePermissionCheck(HttpExecutionContext context) throws Exception
	{
		// Make sure that this request is in fact a design time permission check, otherwise
		// quit
		String characteristic = context.getRequestContext().getCharacteristicName();
		if(StringUtilities.isNullOrEmpty(characteristic))
			return false;
		// This comparison is case-sensitive, unlike the characteristic matching in
		// handleCharacteristicQuery.
		if(!(characteristic.equals("DesignTimePermissionCheck")))
			return false;

		String permissionTypeString = context.getRequestContext().getTarget();
		if(StringUtilities.isNullOrEmpty(permissionTypeString))
			throw new InvalidRequestException("No Permission Type Specified", STATUS_BAD_REQUEST);

		// Make sure the permission type string can be dealt with
		PermissionTypes permissionTypes = null;
		try
		{
			// valueOf needs the exact enum constant name and throws for anything else. The catch
			// below turns that failure, and the non-design-time case thrown here, into the same
			// 400 response.
			permissionTypes = PermissionTypes.valueOf(permissionTypeString);
			if(!PermissionTypes.isDesignTimePermission(permissionTypes.code()))
				throw new InvalidRequestException("Invalid Permission Type", STATUS_BAD_REQUEST);
		}
		catch(Exception x)
		{
			throw new InvalidRequestException("Invalid Permission Type", STATUS_BAD_REQUEST);
		}

		// Get the entity named in the request ("*" means the entity collection) and verify
		// that it is not null
		String entityName = context.getRequestContext().getEntityName();
		IDesignTimeSecurable entity = null;
		BaseManager manager = BaseManager.getManagerFromBrilabexEntityType(context.getRequestContext().getEntityType());
		if(manager == null)
			throw new InvalidRequestException("Invalid Entity Type", STATUS_NOT_FOUND);

		// The entity name must be non-null here. "*" selects the manager's entity collection, so a
		// caller can ask about permissions on the collection itself, such as whether a new entity
		// may be created.
		if(entityName.equals("*"))
		{
			entity = manager.getEntityCollection();
		}
		else
		{
			entity = manager.getEntity(entityName);
		}

		if(entity == null)
			throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist",
				STATUS_NOT_FOUND);

		// Make a request to allow/disallow on this permission request
		boolean permitted = false;
		// Any exception from the check counts as a denial, so the response is always a yes or no
		// answer and never an error.
		try
		{
			manager.checkDesignTimePermission(permissionTypes, entity, false);
			permitted = true;
		}
		catch(Exception x)
		{
			permitted = false;
		}

		// Respond with the results
		InfoTable results = InfoTableUtilities.createInfoTableFromPrimitive("Permitted", (IPrimitiveType) new BooleanPrimitive(permitted));
		processInfoTableOutput(context, results, "Design Time Permission Listing For " + entityName, null);

		return true;
	}
}
