package com.brilabex.resources.entities;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.notificationcontent.NotificationContent;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.system.managers.NotificationContentManager;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.ux.styles.StyleDefinition;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.webservices.context.ThreadLocalContext;
import java.util.HashSet;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Services that create, clone, update and delete notification definitions, notification contents
 * and style definitions, and clone Things with a chosen owner. New entities are added through
 * processImport, not saved directly.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class EntityServices extends Resource {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityServices.class);

    /*
     * Notification services
     */

    /**
     * Clone a Notification Definition
     *
     * @param sourceNotificationDefinitionName   Existing notification definition name
     * @param name        New notification definition name
     * @param description New notification definition description
     * @param tags        Tags
     * @throws Exception
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "CloneNotificationDefinition", description = "Clone a notification definition", category = "NotificationDefinitions", aspects = {"isAdmin:true"})
    public void CloneNotificationDefinition(@BrilabexServiceParameter(name = "sourceNotificationDefinitionName", description = "Existing notification definition name", baseType = "STRING") String sourceNotificationDefinitionName,
                                                        @BrilabexServiceParameter(name = "name", description = "New notification definition name", baseType = "STRING") String name,
                                                        @BrilabexServiceParameter(name = "description", description = "New notification definition description", baseType = "STRING") String description,
                                                        @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags)
            throws Exception {

        // The emptiness check comes before validateEntityName so that a missing name gets this
        // explicit message.
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneNotificationDefinition");
        }

        EntityUtilities.validateEntityName(name);

        // Check notification definition's name available
        NotificationDefinition existingNotificationDefinition = NotificationDefinitionManager.getInstance().getEntityDirect(name);
        // The target name is checked for collisions before the source is read, so a taken name is
        // reported even when the source is also missing.
        if (existingNotificationDefinition != null) {
            throw new InvalidRequestException("Notification definition [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notification definition source exists
        existingNotificationDefinition = (NotificationDefinition) NotificationDefinitionManager.getInstance().readEntity(sourceNotificationDefinitionName,
                true);
        if (existingNotificationDefinition == null) {
            throw new InvalidRequestException("Notification definition [" + sourceNotificationDefinitionName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        // The copy is made from the source as read above, with no serialization options. Renaming
        // and re-describing happen on the copy, so the source entity is not modified.
        NotificationDefinition newNotificationDefinition = EntitySerializationUtilities.cloneEntity(existingNotificationDefinition,
                options);

        // Update to new notification definition
        newNotificationDefinition.setName(name);
        // A null description is stored as an empty string. Any description copied from the source
        // is always replaced.
        if (description == null) {
            description = "";
        }
        newNotificationDefinition.setDescription(description);

        // Tags replace the cloned ones only when some are given. A null or empty collection leaves
        // the tags that came with the source.
        if (CollectionUtilities.isNonEmpty(tags)) {
            newNotificationDefinition.setTags(tags);
        }

        // Create a collection of all entities to be imported
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        // One empty collection is registered per manager, in the managers' order, so the import
        // receives a complete set of collections even though only one of them holds anything.
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections
                .get(RelationshipTypes.BrilabexRelationshipTypes.NotificationDefinitions);
        updatedEntityCollection.put(newNotificationDefinition.getName(), newNotificationDefinition);

        // Import our newly created entity
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Create programmatically a new notificationContent
     *
     * @param name        New notification content name
     * @param description New notification content description
     * @param tags        Tags
     * @param handlerID   New notification content handler ID
     * @param handlerEntity New notification content handler name
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateNotificationContent(String name, String description, TagCollection tags, String handlerID, String handlerEntity)
            throws Exception {
        // The deprecated signature delegates with a null project name, so both overloads share one
        // validation and import path.
        CreateNotificationContent(name, description, tags, null, handlerID, handlerEntity);
    }

    /**
     * Create programmatically a new notificationContent
     *
     * @param name        New notification content name
     * @param description New notification content description
     * @param tags        Tags
     * @param projectName Project name associated to this NotificationContent
     * @param handlerID   New notification content handler ID
     * @param handlerEntity New notification content handler name
     * @since 9.1
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateNotificationContent", description = "Create a new notification content", category = "NotificationContents", aspects = {"isAdmin:true"})
    public void CreateNotificationContent(@BrilabexServiceParameter(name = "name", description = "New notification content name", baseType = "STRING") String name,
                                                  @BrilabexServiceParameter(name = "description", description = "New notification content description", baseType = "STRING") String description,
                                                  @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                                  @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType="PROJECTNAME") String projectName,
                                                  @BrilabexServiceParameter(name = "handlerID", description = "New notification content handler ID", baseType = "STRING") String handlerID,
                                                  @BrilabexServiceParameter(name = "handlerEntity", description = "New notification content handler name", baseType = "STRING") String handlerEntity)
            throws Exception {

        // Check notificationContent name available
        NotificationContent existingNotificationContent = NotificationContentManager.getInstance().getEntity(name);
        // Duplicate names are rejected with STATUS_NOT_ACCEPTABLE before the handler fields are
        // checked, so a duplicate is reported first even when the handler fields are also missing.
        if (existingNotificationContent != null) {
            throw new InvalidRequestException("NotificationContent [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notificationContent has the Handler ID
        if (handlerID == null || handlerID.isEmpty()) {
            throw new InvalidRequestException("NotificationContent [" + name + "] needs a handler ID", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notificationContent has the Handler entity
        if (handlerEntity == null || handlerEntity.isEmpty()) {
            throw new InvalidRequestException("NotificationContent [" + name + "] needs a Thing name that provides handler ID [" + handlerID + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Create a new NotificationContent
        NotificationContent notificationContent = new NotificationContent();
        notificationContent.setHandlerID(handlerID);
        // The handler entity name is stored as a reference to a Thing. No lookup of that Thing is
        // made here.
        notificationContent.setHandlerEntity(new EntityReference(handlerEntity, RelationshipTypes.BrilabexRelationshipTypes.Thing));

        EntityUtilities.validateEntityName(name);
        notificationContent.setName(name);
        // Initialization runs after the name is set and before the description, tags and project
        // are applied. In the clone service the same ordering is used.
        notificationContent.initializeEntity(ContextType.NONE);
        if (description == null) {
            description = "";
        }
        notificationContent.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            // Only the create services run validateTags. Dynamic-vocabulary tags with a blank term
            // are removed before the tags are stored.
            validateTags(tags);
            notificationContent.setTags(tags);
        }

        // The stored project name is whatever validateProjectName returns for the given value,
        // including null from the deprecated overload.
        notificationContent.setProjectName(notificationContent.validateProjectName(projectName));

        // Create a collection of all entities to be imported
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections
                .get(RelationshipTypes.BrilabexRelationshipTypes.NotificationContents);
        updatedEntityCollection.put(notificationContent.getName(), notificationContent);

        // Import our newly created entity
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Delete a NotificationContent
     *
     * @param name Notification content name
     *
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "DeleteNotificationContent", description = "Delete a notification content", category = "NotificationContents", aspects = {"isAdmin:true"})
    public void DeleteNotificationContent(
            @BrilabexServiceParameter(name = "name", description = "Notification content name", baseType = "STRING") String name)
            throws Exception {

        // Check notificationContent exist
        NotificationContent existingNotificationContent = NotificationContentManager.getInstance().getEntity(name);
        // Existence is checked first so that an unknown name gives STATUS_NOT_FOUND from this
        // service.
        if (existingNotificationContent == null) {
            throw new InvalidRequestException("Notification content [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        // Delete the notificationContent
        NotificationContentManager.getInstance().deleteEntity(name, "Deleting NotificationContent Programmatically", true);
    }

    /**
     * Clone a Notification Content
     *
     * @param sourceNotificationContentName   Existing notification content name
     * @param name        New notification content name
     * @param description New notification content description
     * @param tags        Tags
     * @throws Exception
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "CloneNotificationContent", description = "Clone a notification content", category = "NotificationContents", aspects = {"isAdmin:true"})
    public void CloneNotificationContent(@BrilabexServiceParameter(name = "sourceNotificationContentName", description = "Existing notification content name", baseType = "STRING") String sourceNotificationContentName,
                                                        @BrilabexServiceParameter(name = "name", description = "New notification content name", baseType = "STRING") String name,
                                                        @BrilabexServiceParameter(name = "description", description = "New notification content description", baseType = "STRING") String description,
                                                        @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags)
            throws Exception {

        if (StringUtilities.isNullOrEmpty(name)) {
            throw new Exception("No name provided in CloneNotificationContent");
        }

        EntityUtilities.validateEntityName(name);

        // Check notification content's name available
        NotificationContent existingNotificationContent = NotificationContentManager.getInstance().getEntityDirect(name);
        if (existingNotificationContent != null) {
            throw new InvalidRequestException("Notification content [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check notification content source exists
        existingNotificationContent = (NotificationContent) NotificationContentManager.getInstance().readEntity(sourceNotificationContentName,
                true);
        if (existingNotificationContent == null) {
            throw new InvalidRequestException("Notification content [" + sourceNotificationContentName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
        NotificationContent newNotificationContent = EntitySerializationUtilities.cloneEntity(existingNotificationContent, options);

        // Update to new notification content
        newNotificationContent.setName(name);

        // The renamed copy is initialized again, after renaming and before the description and
        // tags are applied.
        newNotificationContent.initializeEntity(ContextType.NONE);

        if (description == null) {
            description = "";
        }
        newNotificationContent.setDescription(description);

        if (CollectionUtilities.isNonEmpty(tags)) {
            newNotificationContent.setTags(tags);
        }

        // Create a collection of all entities to be imported
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections
                .get(RelationshipTypes.BrilabexRelationshipTypes.NotificationContents);
        updatedEntityCollection.put(newNotificationContent.getName(), newNotificationContent);

        // Import our newly created entity
        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Create a style definition programmatically
     *
     * @param name
     * @param description
     * @param tags
     * @param content
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4}, deprecatedSince = {9, 1})
    @Deprecated
    public void CreateStyleDefinition(String name, String description, TagCollection tags, JSONObject content) throws Exception {
        // The deprecated signature delegates with a null project name.
        CreateStyleDefinition(name, description, tags, null, content);
    }
    
    /**
     * Create a style definition programmatically
     *
     * @param name
     * @param description
     * @param tags
     * @param projectName
     * @param content
     * @since 9.1
     */
    @BrilabexExtensionApiMethod(since = {9, 1})
    @BrilabexServiceDefinition(name = "CreateStyleDefinition", description = "Create a new style definition", category = "StyleDefinitions")
    public void CreateStyleDefinition(@BrilabexServiceParameter(name = "name", description = "New style definition name", baseType = "STRING") String name,
                                              @BrilabexServiceParameter(name = "description", description = "New style definition description", baseType = "STRING") String description,
                                              @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
                                              @BrilabexServiceParameter(name = "projectName", description = "Name of the Project to add this entity to", baseType = "PROJECTNAME") String projectName,
                                              @BrilabexServiceParameter(name = "content", description = "Style definition content in JSON format: { \"content\": {} }", baseType = "JSON") JSONObject content)
            throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) {
            throw new InvalidRequestException("Invalid name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Check that the style definition doesn't already exist
        StyleDefinition existingStyleDefinition = StyleDefinitionManager.getInstance().getEntity(name);
        if (existingStyleDefinition != null) {
            throw new InvalidRequestException("Style Definition [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // A null description is stored as an empty string.
        if (description == null) {
            description = "";
        }

        EntityUtilities.validateEntityName(name);

        StyleDefinition styleDefinition;
        // A null content is allowed and gives an empty style definition. The info log records that
        // the empty content was chosen on purpose.
        if (content == null) {
            _logger.info("Creating StyleDefinition with empty content because the content parameter passed into service CreateStyleDefinition was null.");
            styleDefinition = new StyleDefinition();
        } else {
            // fromJSON returns a pending result, and this waits at most 30 units of
            // SerializationUtilities.DEFAULT_UNIT for it. If parsing does not finish in that time,
            // the wait fails and the service throws, so nothing is imported.
            styleDefinition = (StyleDefinition) StyleDefinition.fromJSON(content,
                    new SerializationOptions(new SerializationOption[0])).get(30L, SerializationUtilities.DEFAULT_UNIT);
        }
        styleDefinition.setName(name);
        styleDefinition.setDescription(description);
        if (CollectionUtilities.isNonEmpty(tags)) {
            validateTags(tags);
            styleDefinition.setTags(tags);
        }
        styleDefinition.setProjectName(styleDefinition.validateProjectName(projectName));

        styleDefinition.initializeEntity(ContextType.NONE);

        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        StyleDefinitionManager manager = StyleDefinitionManager.getInstance();
        // Unlike the notification services, only the style definition collection is registered
        // here, since that is the only collection the import needs to find.
        importedEntityCollections.put(manager.getCollectionType(), new RootEntityCollection(manager.getCollectionType()));

        // Update the collection that will be imported with our created entity
        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.StyleDefinitions);
        updatedEntityCollection.put(styleDefinition.getName(), styleDefinition);

        processImport(importedEntityCollections, "Created Programmatically");
    }

    /**
     * Delete a style definition
     *
     * @param name Style definition name
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "DeleteStyleDefinition", description = "Delete a style definition", category = "StyleDefinitions")
    public void DeleteStyleDefinition(@BrilabexServiceParameter(name = "name", description = "Style definition name", baseType = "STYLEDEFINITIONNAME") String name)
            throws Exception {

        // Check that the style definition exists
        StyleDefinition existingStyleDefinition = StyleDefinitionManager.getInstance().getEntity(name);
        // A missing style definition gives STATUS_NOT_FOUND before deleteEntity is called.
        if (existingStyleDefinition == null) {
            throw new InvalidRequestException("StyleDefinition [" + name + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

        StyleDefinitionManager.getInstance().deleteEntity(name, "Deleting StyleDefinition Programmatically", true);
    }
    
    /**
     * Update a style definition
     *
     * @param name Style definition name
     * @param content New content
     * @since 7.4
     */
    @BrilabexExtensionApiMethod(since = {7, 4})
    @BrilabexServiceDefinition(name = "UpdateStyleDefinition", description = "Update a style definition entity", category = "StyleDefinitions")
    public void UpdateStyleDefinition(@BrilabexServiceParameter(name = "name", description = "Existing style definition name", baseType = "STYLEDEFINITIONNAME") String name,
                                              @BrilabexServiceParameter(name = "content", description = "Style definition content in JSON format", baseType = "JSON") JSONObject content)
            throws Exception {
        // Check that the style definition exists
        StyleDefinition entity = StyleDefinitionManager.getInstance().getEntityDirect(name);

        // If we have a match, update its content
        if (entity != null) {
            // Beyond existence, the caller must be able to see the entity. An invisible entity is
            // rejected with STATUS_NOT_ACCEPTABLE rather than being reported as not found.
            if (!EntityUtilities.isVisible(name, RelationshipTypes.BrilabexRelationshipTypes.StyleDefinition)) {
                throw new InvalidRequestException("Could not update style definition", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            // Update the new content in memory
            entity.setJSONContent(content.getJSONObject("content"));

            // Update the entity through the manager
            SerializationOptions updateOptions = new SerializationOptions("Updated content",
                    new SerializationOption[]{SerializationOptions.ModeOption.PROGRAMMATIC, SerializationOptions.ImportOption.SKIP_PERMISSION_WRITES});

            // The options mark the change as programmatic and pass SKIP_PERMISSION_WRITES, so this
            // update is not meant to rewrite the entity's permissions.
            StyleDefinitionManager.getInstance().updateEntity(entity, updateOptions);
        }
    }

    /**
     * Clones a Thing into a new Thing, setting the given user as owner of the created Thing.
     * @param sourceThingName
     * @param name
     * @param description
     * @param tags
     * @param ownerUserName User name to be set as owner of newly created thing.
     * @throws Exception
     * @since 8.5.14
     */
	@BrilabexExtensionApiMethod(since = {8, 5, 14})
	@BrilabexServiceDefinition(name = "CloneThingWithOwner", description = "Clone thing and set owner if provided", category = "Things")
	public void CloneThingWithOwner(
			@BrilabexServiceParameter(name = "sourceThingName", description = "Existing thing name", baseType = "THINGNAME") String sourceThingName,
			@BrilabexServiceParameter(name = "name", description = "New thing name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "New thing description", baseType = "STRING") String description,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {
					"tagType:ModelTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "ownerUserName", description = "the user name to set as owner of newly thing", baseType = "USERNAME") String ownerUserName)
			throws Exception {
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		// only administrators are allowed to call this service
		if (!securityContext.isAdministrativeAccount()) {
			throw new InvalidRequestException(
					"CloneThingWithOwner may only be invoked by members of the Administrators group",
					RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
		String contextUserName = securityContext.getEntityName();
		try {
			// A null owner name, or one equal to the caller's name, skips the lookup and the
			// override, so the clone gets whatever owner applies by default on this thread.
			if (null != ownerUserName && !contextUserName.equals(ownerUserName)) {
				// find user object
				User ownerUser = UserUtilities.findUser(ownerUserName);
				if (ownerUser == null) {
					throw new InvalidRequestException("User [" + ownerUserName + "] does not exist",
							RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
				}
				// need to set the owner of being created entities in thread local context
				ThreadLocalContext.setOwnerOfBeingCreatedEntities(ownerUser.getEntityReference());
			}
			CloneThing(sourceThingName, name, description, tags);
		} finally {
			// Runs on every path, including when no owner was set or when the user lookup or the
			// clone throws, so an owner override never stays on the thread for a later request.
			ThreadLocalContext.clearOwnerOfBeingCreatedEntities();
		}
	}
	
    // Checks each tag's vocabulary and term and throws STATUS_NOT_ACCEPTABLE on the first bad tag,
    // so later tags are not examined. A null or empty collection is accepted unchanged.
    private void validateTags(TagCollection tags) throws Exception {
        HashSet<TagLink> tagsToRemove = new HashSet<>();
        if (CollectionUtilities.isNonEmpty(tags)) {
            // Verify that the vocab and term exist
            for (TagLink tag : tags) {
                String vocab = tag.getVocabulary();
                Vocabulary vocabObj = ModelTagManager.getInstance().<Vocabulary>getEntity(vocab);
                if (vocabObj == null) {
                    throw new InvalidRequestException("Vocabulary [" + vocab + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }

                // Verify that term exists unless the vocab is dynamic
                String term = tag.getVocabularyTerm();
                VocabularyTerm vocabTermObj = PlatformSubsystem.getModelProvider().getModelTagVocabularyModelProvider().getTerm(vocabObj, term);
                // A missing term is only an error for a static vocabulary. In a dynamic vocabulary
                // an unknown term passes, since the vocabulary may accept new terms.
                if (vocabTermObj == null && !vocabObj.isDynamic()) {
                    throw new InvalidRequestException("Term [" + term + "] does not exist in Vocabulary [" + vocab + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
                }

                // the tag to remove from the tag collection is in a dynamic vocabulary BUT missing term information
                if (vocabObj.isDynamic() && StringUtilities.isBlank(term)) {
                    tagsToRemove.add(tag);
                }
            }
        }
        // remove from the tag collection any tag of a dynamic vocabulary that has no term specified
        tagsToRemove.forEach(tag -> tags.removeTag(tag));
    }
}
