package com.brilabex.webservices;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.IPreview;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.interfaces.IImplementableEntity;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.networks.Network;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.scriptfunctionlibraries.ScriptFunctionLibrary;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.webservices.context.HttpExecutionContext;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServlet;
import org.json.JSONObject;

/**
 * Abstract servlet base for the entity REST endpoints. Subclasses supply getManager(); when it
 * returns null, every handler here answers METHOD_NOT_ALLOWED.
 */
public abstract class BaseService extends HttpServlet  {

	/**
	 * Without a characteristic this lists every entity of the manager's type. With one, the fixed
	 * names below are tried first, then the entity's service mappings, and finally
	 * handleCharacteristicList.
	 */
	protected void handleList(HttpExecutionContext context) throws Exception {
		BaseManager _manager = getManager();
		if (_manager != null) {
			String characteristic = context.getRequestContext().getCharacteristicName();
			if (StringUtilities.isNullOrEmpty(characteristic)) {
				InfoTable infoTable = listQueryHelper(context,_manager);
				processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(getServletName()), _manager.getEntityType().name() + " Listing", null);
			} else {
				String entityName = context.getRequestContext().getEntityName();
				// Avatar and Preview are handled before the shared lookup below. Avatar with "*"
				// returns the manager's own avatar and needs no entity. Both write the raw image
				// bytes with the image's MIME type and return.
				if (characteristic.equals("Avatar")) {
					ImagePrimitive imagePrimitive = null;
					if (entityName.equals("*")) {
						imagePrimitive = new ImagePrimitive(_manager.getAvatarContent());
					} else {
						IAvatar avatarProvider = (IAvatar) _manager.getEntity(entityName);
						if (avatarProvider == null) {
							String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
							throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
						}
						imagePrimitive = avatarProvider.GetAvatar();
					}
					context.getResponse().setContentType(imagePrimitive.getMimeType());
					context.getOutputStream().write(imagePrimitive.getValue());
					return;
				} else if (characteristic.equals("Preview")) {
					RootEntity entity = _manager.getEntity(entityName);
					if (entity == null) {
						String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
						throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
					}

					if (entity instanceof IPreview) {
						ImagePrimitive imagePrimitive = ((IPreview)entity).GetPreview();
						context.getResponse().setContentType(imagePrimitive.getMimeType());
						context.getOutputStream().write(imagePrimitive.getValue());
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support Preview", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				}

				// "*" stands for the type itself: a skeleton instance initialized with
				// ContextType.NONE, so definition and metadata requests work without a named
				// entity.
				RootEntity entity;
				if (entityName.equals("*")) {
					entity = _manager.getSkeletonInstance();
					entity.initializeEntity(ContextType.NONE);
				} else {
					entity = _manager.getEntity(entityName);
				}
				if (entity == null) {
					String message = buildComposerRegexKeyMessageForEntityNotFound(entityName);
					throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}

				if (characteristic.equals("ImplementingThings")) {
					if (entity instanceof IImplementableEntity) {
						AndFilterCollection allFilters = new AndFilterCollection();
						if (StringUtilities.isNonEmpty(context.getNameMask())) {
							allFilters.addFilter(new LikeFilter("name", context.getNameMask(), true, true, false));
						}

						// Only the presence of withPermissions counts, so "withPermissions=false"
						// still turns permissions on.
						boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);
						InfoTable infoTable = ((IImplementableEntity) entity).queryImplementingThings(context.getMaxItems(), context.getSearchTags(), allFilters, bWithPermissions);
						processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(RelationshipTypes.BrilabexRelationshipTypes.Things.name()), "Implementing Things Listing For " + entity.getEntityTypeAsString() + " : " + entityName, null);
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support ImplementingThings", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				} else if (characteristic.equals("ImplementingThingsWithData")) {
					if (entity instanceof IImplementableEntity) {
						AndFilterCollection allFilters = new AndFilterCollection();
						if (StringUtilities.isNonEmpty(context.getNameMask())) {
							allFilters.addFilter(new LikeFilter("name", context.getNameMask(), true, true, false));
						}
						boolean bWithPermissions = (context.getRequestContext().getParameter("withPermissions") != null);
						InfoTable infoTable = ((IImplementableEntity) entity).queryImplementingThingsWithData(context.getMaxItems(), context.getSearchTags(), allFilters, bWithPermissions);
						processListOutput(context, infoTable, RESTAPIConstants.buildBaseURL(RelationshipTypes.BrilabexRelationshipTypes.Things.name()), "Implementing Things With Data Listing For " + entity.getEntityTypeAsString() + " : " + entityName, null);
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support ImplementingThings", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				} else if (characteristic.equals("Definition")) {
					processDefinitionList(context, entity);
					return;
				} else if (characteristic.equals("Metadata")) {
					processMetadataList(context, entity, false);
					return;
				} else if (characteristic.equals("MetadataWithPermissions")) {
					processMetadataList(context, entity, true);
					return;
				} else if (characteristic.equals("InstanceMetadata")) {
					processInstanceMetadataList(context, entity, false);
					return;
				} else if (characteristic.equals("InstanceMetadataWithPermissions")) {
					processInstanceMetadataList(context, entity, true);
					return;
				} else if (characteristic.equals("FunctionDefinitions")) {
					if (entity instanceof ScriptFunctionLibrary) {
						processFunctionDefinitionList(context, entity);
						return;
					} else {
						throw new InvalidRequestException("Entity Does Not Support FunctionDefinitions", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
					}
				} else if (characteristic.equals("Summary")) {
					InfoTable it = entity.GetSummaryInformation();
					processInfoTableOutput(context, it, entityName + " : Summary", null);
					return;
				} else if(entity instanceof IServiceProvider) {
					IServiceProvider sp = (IServiceProvider) entity;
					
					ServiceMapping mapping = sp.getInstanceServiceMapping(characteristic);
					if(mapping != null) {
						String listService = mapping.getListService();
						if(StringUtilities.isNonEmpty(listService)) {

							ServiceDefinition listServiceDefinition = sp.getInstanceServiceDefinition(listService);
							if(listServiceDefinition == null) {
								String message = buildComposerRegexKeyMessageForUnableToInvokeService(listService, sp.getName(), "Service Definition does not exist");
								throw new InvalidRequestException(message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
							}

							InfoTable result = null;
							try {
								ValueCollection values = new ValueCollection();
								
								// maxItems is passed only when the list service declares that
								// parameter, so services without it are called with an empty
								// collection.
								FieldDefinition fieldDefinition = listServiceDefinition.getParameters().getFieldDefinition("maxItems");
								if(fieldDefinition != null) {
									values.put("maxItems", new NumberPrimitive((Number) Integer.valueOf(context.getMaxItems())));
								}
								
								result = sp.processAPIServiceRequest(listService, values);

							} catch (InvalidRequestException ire) {
								throw ire;
							} catch (TimeoutException toe) {
								String msg = listService + " timed out on " + sp.getName();
								throw new InvalidRequestException(msg,RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, toe);
							} catch (Exception ex) {
								String message = buildComposerRegexKeyMessageForUnableToInvokeService(listService,sp.getName());
								throw new InvalidRequestException(message,RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, ex);
							}
							
							// A mapping with a query service is paged like a plain listing, so
							// each row gets a link built from base URL + entity + characteristic.
							String queryService = mapping.getQueryService();
							if(StringUtilities.isNonEmpty(queryService)) {
								/* this list has a binding to a paginated query service so processing
								must be done the same as with list */
								String linkFieldName = "name";
								// Links use the "name" column when the result has one and fall
								// back to "id" otherwise.
								if(result.getField("name") == null)
								{
									linkFieldName = "id";
								}
								processInfoTableOutputWithColumnsAndLinks(context, result,RESTAPIConstants.buildBaseURL(getServletName()) + context.getRequestContext().getEntityName() + "/" + characteristic + "/", mapping.getDescription() + " listing for " + entityName,null,null, linkFieldName);
							} else {
								processInfoTableOutput(context, result, entityName + " : " + characteristic, null);
							}
							return;
						}
					}
				}
				handleCharacteristicList(entityName, entity, context);
			}
		} else {
			throw new InvalidRequestException("Invalid Request ", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Create permission is checked before the body is parsed. The entity is then created through
	 * the same import path used for content imports.
	 */
	void handleCreate(HttpExecutionContext context) throws Exception {
		BaseManager _manager = getManager();
		RootEntity inputObject = null;

		if (_manager != null) {
			_manager.checkCreatePermission(null, false);

			SerializationOptions options = new SerializationOptions();

			if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
				throw new InvalidRequestException("Invalid Request", RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
			} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
				// In binary uploads the name, description and tags come from request parameters
				// and the body becomes the imported content.
				JSONObject minimalJSONObject = JSONUtilities.createJSON();
				minimalJSONObject.put("name", context.getRequestContext().getStringParameter("name"));
				minimalJSONObject.put("description", context.getRequestContext().getStringParameter("description"));
				minimalJSONObject.put("tags", TagCollection.fromString(context.getRequestContext().getStringParameter("tags")).toJSON());
				// Waits at most 30 units of SerializationUtilities.DEFAULT_UNIT for
				// deserialization. A timeout propagates out of this method.
				inputObject = (RootEntity) _manager.fromJSON(minimalJSONObject, options).get(30L, SerializationUtilities.DEFAULT_UNIT);
				inputObject.setImportedContent(context.getRequestContext().getBinaryContent());
			} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
				inputObject = (RootEntity) _manager.fromXML(context.getRequestContext().getXMLInput().getDocumentElement(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
			} else {
				inputObject = (RootEntity) _manager.fromJSON(context.getRequestContext().getJSONInput(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
			}
			if (inputObject != null) {

				//USER IMPORTS THAT INCLUDE A SYSTEM OBJECT ARE A NO-NO!, UNLESS IN DEV MODE AND USER IS ADMINISTRATOR, OR CURRENT USER IS A SUPERUSER
				if (inputObject.isSystemObject() && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
					if(ThreadLocalContext.getSecurityContext().isSuperUserContext() == false) {
						throw new Exception("User Imports Cannot Create System Objects");
					}
				}

				//USER IMPORTS THAT INCLUDE AN EXTENSION OBJECT ARE A NO-NO! Only superusers may create extension objects
				if (inputObject.isExtensionObject() && !ThreadLocalContext.getSecurityContext().isSuperUserContext()) {
					throw new Exception("User Imports Cannot Create Extension Objects");
				}

				// The name is validated before the duplicate check, so a bad name is rejected even
				// if it is unused.
				EntityUtilities.validateEntityName(inputObject.getName(), inputObject.getEntityType());

				// Verify that another entity with this name doesn't exist
				RootEntity entity = _manager.getEntity(inputObject.getName());
				if (entity != null) {
					throw new InvalidRequestException("Object With This Name Already Exists", RESTAPIConstants.StatusCode.STATUS_CONFLICT);
				}

				// Initialize export format
				ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();

				// One empty collection is registered for every ordered manager. Only this
				// manager's collection receives the new entity.
				for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
					RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
					importedEntityCollections.put(manager.getCollectionType(), entityCollection);
				}

				// add new object to the collection
				importedEntityCollections.get(_manager.getCollectionType()).put(inputObject.getName(), inputObject);

				//create the import processor and import the collection
				String reason = context.getRequest().getParameter("reason");
				// reason is null when the request has no "reason" parameter.
				SerializationOptions importOptions = new SerializationOptions(reason, SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS,
						SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES);
				ImportProcessor importProcessor = new ImportProcessor();
				importProcessor.processImport(importedEntityCollections, importOptions);

				addEmptyJsonToResponseIfNeeded(context);
			} else {
				throw new InvalidRequestException("Invalid Content Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		} else {
			throw new InvalidRequestException("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * Another user's edit lock blocks the update unless a forceUpdate parameter is present,
	 * whatever its value. If no editor is recorded, or the editor is the current user, the check
	 * passes.
	 */
	private void checkUpdateStatus(RootEntity entity, HttpExecutionContext context) throws Exception {
		// Let's see if someone is already editing this thing
		String user = ThreadLocalContext.getSecurityContext().getName();
		String editorName = entity.GetEditUserName();
		if (StringUtilities.isNonEmpty(editorName) && !user.equals(editorName) && context.getRequestContext().getParameter("forceUpdate") == null) {
			throw new InvalidRequestException("Unable To Update Entity: User " + entity.GetEditUserName() + " has been editing " + entity.getName() + " since " + DateUtilities.formatDateTime(entity.GetEditDate()), RESTAPIConstants.StatusCode.STATUS_CONFLICT);
		}
	}

	/**
	 * A conflict is raised only when the stored date is strictly later than the submitted one. For
	 * example, stored 10:05 against submitted 10:00 gives 409, while equal dates pass. forceUpdate
	 * skips this check.
	 */
	private void checkUpdateTime(RootEntity entity, RootEntity newEntity, HttpExecutionContext context) throws Exception {
		// Make sure the entity has not been modified since we got the object to edit (optimistic concurrency control)
		if (entity.getLastModifiedDate().isAfter(newEntity.getLastModifiedDate()) && context.getRequestContext().getParameter("forceUpdate") == null) {
			throw new InvalidRequestException("Unable To Update Entity: " + entity.getName() + " was modified on " + DateUtilities.formatDateTime(entity.getLastModifiedDate()), RESTAPIConstants.StatusCode.STATUS_CONFLICT);
		}
	}

	/**
	 * Checks run in this order: existence, system-object rule, update permission, edit lock. The
	 * body is parsed only after all of them pass.
	 */
	private void handleUpdate(HttpExecutionContext context) throws Exception {
		BaseManager _manager = getManager();
		if (_manager != null) {
			// Determine the entity to update
			String entityName = context.getRequestContext().getEntityName();
			RootEntity entity = _manager.getEntity(entityName);

			// can't modify entities that don't exist
			if (entity == null) {
				throw new InvalidRequestException("Object With This Name [" + entityName + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}

			// Built-in System Extensions cannot be updated
			// Note: Built-in extensions are allowed to be updated when in development mode with an administrative account
			if ((entity.isSystemObject()) && (!ApplicationContext.IS_INTERNAL_DEVELOPMENT_MODE || !ThreadLocalContext.getSecurityContext().isAdministrativeAccount())) {
				throw new InvalidRequestException("Built-In System Objects Cannot Be Modified", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
			_manager.checkUpdatePermission(entity, false);

			//check for locked for editing
			checkUpdateStatus(entity, context);

			String characteristic = context.getRequestContext().getCharacteristicName();
			if (StringUtilities.isNullOrEmpty(characteristic)) {
				RootEntity inputObject;
				ImportedEntityCollection entityCollections = null;
				// Password hash information is filtered out of the deserialized input.
				SerializationOptions options = new SerializationOptions(SerializationOptions.SecurityOption.FILTER_PASSWORD_HASH_INFO);

				if (context.getRequestType() == HttpExecutionContext.RequestType.HTML) {
					throw new InvalidRequestException("Invalid Request: " + characteristic, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);
				} else if (context.getRequestType() == HttpExecutionContext.RequestType.BINARY) {
					JSONObject minimalJSONObject = JSONUtilities.createJSON();
					// The name comes from the URL, not a parameter, so a binary update cannot
					// rename the entity.
					minimalJSONObject.put("name", entityName);
					minimalJSONObject.put("description", context.getRequestContext().getStringParameter("description"));
					minimalJSONObject.put("tags", TagCollection.fromString(context.getRequestContext().getStringParameter("tags")).toJSON());
					inputObject = (RootEntity) _manager.fromJSON(minimalJSONObject, options).get(30L, SerializationUtilities.DEFAULT_UNIT);

					// attach the uploaded binary content to the instance
					inputObject.setImportedContent(context.getRequestContext().getBinaryContent());

				} else if (context.getRequestType() == HttpExecutionContext.RequestType.XML) {
					inputObject = (RootEntity) _manager.fromXML(context.getRequestContext().getXMLInput().getDocumentElement(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
				} else {
					inputObject = (RootEntity) _manager.fromJSON(context.getRequestContext().getJSONInput(), options).get(30L, SerializationUtilities.DEFAULT_UNIT);

				}
				if (inputObject != null) {
					// assert that the entity hasn't been modified since it was loaded
					checkUpdateTime(entity, inputObject, context);

					// Perform pre-update validation on the object
					inputObject.validateOnUpdate(entity);

					// Setup Export Format For Import for just this object
					entityCollections = new ImportedEntityCollection();
					// Same per-manager collection layout as in handleCreate. Only this manager's
					// collection ends up holding the updated entity.
					for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
						RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
						entityCollections.put(manager.getCollectionType(), entityCollection);
					}

					// The owner is always taken from the stored entity, so the request body cannot
					// change ownership.
					inputObject.setOwner(entity.getOwner());

					// Collection of this manager's type that receives the updated entity
					RootEntityCollection updatedEntityCollection = entityCollections.get(_manager.getCollectionType());

					// if the entity is a Thing then its ThingTemplate may not be changed
					if(inputObject.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.Thing)) {
						String inputTemplateName = ((Thing)inputObject).getThingTemplateName();
						String existingTemplateName = ((Thing) entity).getThingTemplateName();
						// An empty or missing template in the input is accepted. Only a different
						// non-empty template name is refused.
						if(StringUtilities.isNullOrEmpty(inputTemplateName) == false &&
								inputTemplateName.equals(existingTemplateName) == false) {
							throw new InvalidRequestException("Cannot Overwrite Existing Thing's ThingTemplate", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
						}
					}

					// Ensure that any hidden/not visible connections on the existing Network
					// are preserved on the new Network.
					if(inputObject.getEntityType().equals(RelationshipTypes.BrilabexRelationshipTypes.Network)) {
						Network inboundNetwork = (Network)inputObject;
						Network existingNetwork = (Network)entity;

						// Add existing not visible connections to the inbound network.
						inboundNetwork.addAllConnections(existingNetwork.getNotVisibleConnections());
					}

					updatedEntityCollection.put(inputObject.getName(), inputObject);

					// Create the import processor so we can put the imported objects in as updates
					String reason = context.getRequest().getParameter("reason");
					// These are the same import options as creation, so the import overwrites the
					// existing entity's property values.
					SerializationOptions importOptions = new SerializationOptions(reason, SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES, SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS, SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES);
					ImportProcessor impProc = new ImportProcessor();

					impProc.processImport(entityCollections, importOptions);

					addEmptyJsonToResponseIfNeeded(context);

				}
			} else {
				// Updates through a characteristic path are not supported.
				throw new InvalidRequestException("Invalid Request: " + characteristic, RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
			}
		} else {
			throw new InvalidRequestException("Invalid Request", RESTAPIConstants.StatusCode.STATUS_METHOD_NOT_ALLOWED);
		}
	}
}
