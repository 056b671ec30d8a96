/*
 * Answers which notification definitions apply to an event raised by a named entity, and returns
 * their names as a table. The public service checks the type, name and event, and checks that the
 * entity implements the event. It then walks the entity's hierarchy. At each node it builds an
 * event descriptor from that node's own name and type and asks the notification definition manager
 * for matching definitions. The collected list is finally reduced to the visible definitions, one
 * name per row.
 */
package com.brilabex.resources.notifications;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.EventUtilities;
import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.notificationdefinitions.NotificationDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.system.managers.NotificationDefinitionManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.events.EventDescriptor;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class NotificationServices extends Resource {
    public static final String NOTIFICATION_DEFINITION_NAME = "definition";

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(NotificationServices.class);

    @BrilabexServiceDefinition(name = "GetDefinitionsForEvent", description = "Get notification definitions mapping to an entity event. The type of entity is Thing, ThingTemplate or ThingShape as a string",
            category = "Notifications")
    @BrilabexServiceResult(name = "result", description = "List of notification definition names",
            baseType = "INFOTABLE",
            aspects = {"dataShape:NotificationDefinitionNames"} )
    public InfoTable GetDefinitionsForEvent(
            @BrilabexServiceParameter(name = "entityType", description = "A entity type", baseType = "STRING") String entityType,
            @BrilabexServiceParameter(name = "entityName", description = "A entity name", baseType = "STRING") String entityName,
            @BrilabexServiceParameter(name = "eventName", description = "A event name", baseType = "STRING") String eventName,
            @BrilabexServiceParameter(name = "propertyName", description = "A property name", baseType = "STRING") String propertyName,
            @BrilabexServiceParameter(name = "alertName", description = "An alert name", baseType = "STRING") String alertName
    ) throws Exception {
        EntityUtilities.validateEntityName(entityName);

        // valueOf matches the enum constant name exactly, so "thing" fails where "Thing" succeeds.
        // An unknown or null type makes it throw, and the catch turns either case into a bad
        // request that keeps the original cause.
        RelationshipTypes.BrilabexRelationshipTypes relationshipType = null;
        try{
            relationshipType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(entityType);
        }
        catch (Exception ex) {
            throw new InvalidRequestException("There is no Brilabex type with a name of " + entityType, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, ex);
        }

        // A null result means no entity of that type carries the name. Checking here stops the
        // event check below from receiving a null entity.
        RootEntity rootEntity = EntityUtilities.findEntityDirect(entityName, relationshipType);
        if(rootEntity == null){
            throw new InvalidRequestException("There is no entity with name " + entityName + " and type " + entityType, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        // The event name is checked only after the entity is found, so an unknown entity is
        // reported before a missing event. A missing event raises a plain Exception, not a bad
        // request. Property and alert names may stay null or empty.
        validateServiceParameter(eventName, "event");

        // Rejects the call up front when the starting entity itself lacks the event, so the
        // hierarchy walk is only started for an entity that implements it.
        if (!EventUtilities.doesEntityImplementEvent(new EntityReference(rootEntity), eventName, propertyName, alertName)) {
            throw new InvalidRequestException("Entity " + entityName + " does not implement the specified event.", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        return convertToInfoTable(getDefinitionsForEvent(relationshipType, entityName, eventName, propertyName, alertName));
    }

    /**
     * Gathers definitions from every node the walk enters, in visit order. The list may be empty
     * but is never null.
     */
    private List<NotificationDefinition> getDefinitionsForEvent(RelationshipTypes.BrilabexRelationshipTypes sourceType, String source, String event, String property, String alert) throws Exception {
        _logger.trace("Entered getNotificationDefinitionForUserAndEvent for " + source + " and event " + event);
        NotificationDefinitionManager mgr = NotificationDefinitionManager.getInstance();
        final List<NotificationDefinition> allDefinitions = new ArrayList<NotificationDefinition>();

        EntityUtilities.walkHierarchy(new EntityReference(source, sourceType), new IEntityNodeVisitor() {
            @Override
            public VisitResult visitEntityFailed(EntityReference entity, Exception error) throws Exception {
                // Rethrowing means a node that cannot be loaded aborts the whole request instead
                // of returning a partial list.
                throw error;
            }

            @Override
            public VisitResult visitEntity(IHierarchicalEntity entity) {
                RootEntity hydratedEntity = (RootEntity) entity;
                RelationshipTypes.BrilabexRelationshipTypes type = hydratedEntity.getEntityType();
                // The descriptor uses the visited node's name and type while keeping the requested
                // event, property and alert. This lets definitions registered against any node the
                // walk reaches be found, not only those on the starting entity.
                EventDescriptor eDescriptor = getEventDescriptorForSource(type, hydratedEntity.getName(), event, property, alert);
                allDefinitions.addAll(mgr.getNotificationDefinitions(eDescriptor));
                return VisitResult.Continue;
            }

            @Override
            public VisitResult preVisitEntity(EntityReference entity) {
                try {
                    // There are three outcomes. A node implementing the event is entered. A
                    // ThingShape that does not is skipped on its own and the walk goes on. Any
                    // other node that does not ends the whole walk.
                    if (EventUtilities.doesEntityImplementEvent(entity, event, property, alert)) {
                        return VisitResult.Continue;
                    } else if (entity.getType() == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
                        _logger.debug("ThingShape " + entity.getEntityName() + " does not implement the event " + event);
                        return VisitResult.SkipEntity;
                    } else {
                        _logger.debug("Entity " + entity.getEntityName() + " does not implement the event " + event);
                        return VisitResult.Terminate;
                    }
                } catch (Exception e) {
                    // An error while checking only skips this node, unlike a load failure in
                    // visitEntityFailed, which aborts the request.
                    _logger.error(e.getMessage(), e);
                    return VisitResult.SkipEntity;
                }
            }
        });

        // An empty result is only logged, and the caller still gets an empty table rather than an
        // error.
        if(allDefinitions.isEmpty()){
            _logger.debug("There are no Notification Definitions for " + source + " and event " + event);
        }
        return allDefinitions;
    }

    private void validateServiceParameter(String param, String paramName) throws Exception {
        if (StringUtilities.isNullOrEmpty(param))
            throw new Exception(paramName + " is not provided.");
    }

    /**
     * Property and alert names are copied as given, so null values pass straight into the
     * descriptor used for matching.
     */
    private EventDescriptor getEventDescriptorForSource(RelationshipTypes.BrilabexRelationshipTypes type, String sourceName, String eventName, String propertyName, String alert) {
        EventDescriptor eventDescriptor = new EventDescriptor();
        eventDescriptor.setSource(sourceName);
        eventDescriptor.setSourceProperty(propertyName);
        eventDescriptor.setEventName(eventName);
        eventDescriptor.setSourceType(type);
        eventDescriptor.setAlertName(alert);
        return eventDescriptor;
    }

    /**
     * Rows follow the order of the list, one per visible definition, each holding only the name
     * under the definition column. Hidden definitions are only logged, and an empty list yields a
     * table with no rows.
     */
    private InfoTable convertToInfoTable(List<NotificationDefinition> definitions) throws Exception{
        InfoTable notificationDefinitionNames = InfoTableInstanceFactory.createInfoTableFromDataShape("NotificationDefinitionNames");
        for(NotificationDefinition notificationDefinition : definitions){
            if(notificationDefinition.isVisible()) {
                ValueCollection values = new ValueCollection();
                values.put(NOTIFICATION_DEFINITION_NAME, new StringPrimitive(notificationDefinition.getName()));
                notificationDefinitionNames.addRow(values);
            }
            else{
                _logger.debug("Notification Definition " + notificationDefinition.getName() + " is not visible");
            }
        }
        return notificationDefinitionNames;
    }
}
