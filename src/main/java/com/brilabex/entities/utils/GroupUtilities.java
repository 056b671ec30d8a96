/*
 * Creates, updates, looks up and detaches security groups. Create and update validate the name and
 * whether the group already exists, then route the group through ImportProcessor as a one-entity
 * programmatic import, and return the instance the GroupManager holds afterwards. Membership
 * queries scan every group held by GroupManager, following containment upward through a shared
 * visited-name set. Both removal methods act only on groups that still resolve, log per-item
 * failures without stopping, and invalidate all security contexts once they finish.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.contentmanagement.ImportProcessor;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.UserManager;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@BrilabexExtensionApiClass(
    since = { 7, 3 },
    canInstantiate = true
)
public final class GroupUtilities {

    // Used only to log per-item failures during the removal loops, which are otherwise swallowed.
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(GroupUtilities.class);
    // Selects only the reason text recorded for the import; both values run the same import path.
    private enum ModificationType {CREATE, UPDATE}

    private GroupUtilities() {}

    // Collects the names of every group that contains the given group, directly or through nested
    // groups, then turns each name into a Group reference. The HashSet removes duplicate names, so
    // the result order is unspecified.
    public static EntityReferenceCollection getGroups(Group group) {
        HashSet<String> groupNames = new HashSet<>();
        Collection<RootEntity> allGroups = GroupManager.getInstance().getEntityCollection().values();
        getSubGroups(new EntityReference(group), allGroups, groupNames);
        EntityReferenceCollection groups = new EntityReferenceCollection();
        for (String name : groupNames) {
            groups.addMember(new EntityReference(name, RelationshipTypes.BrilabexRelationshipTypes.Group));
        }
        return groups;
    }

    // Rejects a null group, a blank name, or a name GroupManager already knows, each with
    // STATUS_NOT_ACCEPTABLE, before importing the new group.
    public static Group createGroup(Group initializedGroup) throws Exception {
        if (initializedGroup != null && !StringUtils.isBlank(initializedGroup.getName())) {
            String name = initializedGroup.getName();
            Group existingGroup = GroupManager.getInstance().getEntity(name);
            if (existingGroup != null) {
                throw new InvalidRequestException("Group [" + name + "] already exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
            return modifyGroup(ModificationType.CREATE, initializedGroup);
        } else {
            throw new InvalidRequestException("Group cannot be null and the name is required", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Mirror of createGroup: the group must already exist, and its new state is applied through
    // the same import path.
    public static Group updateGroup(Group initializedGroup) throws Exception {
        if (initializedGroup != null && !StringUtils.isBlank(initializedGroup.getName())) {
            String name = initializedGroup.getName();
            Group existingGroup = GroupManager.getInstance().getEntity(name);
            if (existingGroup == null) {
                throw new InvalidRequestException("Group [" + name + "] does not exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
            return modifyGroup(ModificationType.UPDATE, initializedGroup);
        } else {
            throw new InvalidRequestException("Group cannot be null and the name is required", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
    }

    // Imports the group through the import processor so it is created or updated like imported content
    private static Group modifyGroup(ModificationType modification, Group group) throws InvalidRequestException, Exception {
        // The import is given an empty collection for every manager's collection type, in the
        // managers' order, so that only the Groups collection carries an entity.
        ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
            importedEntityCollections.put(manager.getCollectionType(), entityCollection);
        }

        RootEntityCollection updatedEntityCollection = importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Groups);

        // The group is keyed by its name, which both callers have already checked is not blank.
        updatedEntityCollection.put(group.getName(), group);
        String reason;
        if (ModificationType.CREATE.equals(modification)) {
            reason = "Created Programatically";
        } else {
            reason = "Updated Programatically";
        }
        // Options: activate new entities, include subsystems, overwrite property values, import
        // mode and programmatic mode, together with the reason text chosen above.
        SerializationOptions importOptions = new SerializationOptions(reason, new SerializationOption[] { SerializationOptions.ImportOption.ACTIVATE_NEW_ENTITIES,
                SerializationOptions.ImportOption.INCLUDE_SUBSYSTEMS,
                SerializationOptions.ImportOption.OVERWRITE_PROPERTY_VALUES,
                SerializationOptions.ModeOption.IMPORT,
                SerializationOptions.ModeOption.PROGRAMMATIC });

        ImportProcessor processor = new ImportProcessor();
        processor.processImport(importedEntityCollections, importOptions);

        // Returns the group as GroupManager holds it after the import, not the argument object
        // passed in.
        return GroupManager.getInstance().getEntity(group.getName());
    }

    /**
     * Removes the group from every group that contains it.
     */
    public static void removeExistingGroupFromOtherGroups(Group existingGroup, ContextType contextType) throws Exception {

        // A group that no longer resolves by direct lookup is skipped entirely, including the
        // security-context invalidation.
        if (findGroupDirect(existingGroup.getName()) != null) {
            EntityReference groupReference = EntityReference.findByNameDirect(existingGroup.getName(), RelationshipTypes.BrilabexRelationshipTypes.Group);
            // The list from getGroups includes indirect containers as well, so removal is
            // attempted on every ancestor group, not only direct parents.
            EntityReferenceCollection otherGroupCollection = GroupUtilities.getGroups(existingGroup);
            if (otherGroupCollection != null) {
                otherGroupCollection.stream().forEach(otherGroupEntityReference -> {
                    try {
                        if (otherGroupEntityReference != null) {
                            Group otherGroup = GroupManager.getInstance().getEntity(otherGroupEntityReference.getName());
                            if (otherGroup != null) {
                                otherGroup.deleteGroupMember(groupReference, contextType);
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one containing group is logged and the loop continues with
                        // the next group.
                        logger.error("Group [{}] could not be removed from other Group [{}]", groupReference.getName(), otherGroupEntityReference.getName());
                    }
                });
            }
            // Runs once after all removals, so no security context keeps memberships computed
            // before the change.
            UserManager.getInstance().invalidateAllSecurityContexts();
        }
    }

    /**
     * Removes the group from every organizational unit listed in its organizational entities.
     */
    public static void removeExistingGroupFromOrganizations(Group existingGroup, ContextType contextType) throws Exception {

        if (findGroupDirect(existingGroup.getName()) != null) {
            // Organizational units the group belongs to
            EntityReferenceCollection entityReferenceCollection = existingGroup.getOrganizationalEntities()
                    .getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);
            for (EntityReference entityReference : entityReferenceCollection) {
                if (entityReference != null) {
                    try {
                        Organization organization = OrganizationManager.getInstance().getEntity(entityReference.getEntityName());
                        // If the organization does not resolve, the calls here throw inside the
                        // try block; that unit is logged and skipped.
                        OrganizationalUnit organizationalUnit = organization.getOrganizationalUnit(entityReference.getSubEntityName());
                        organization.deleteMember(organizationalUnit, existingGroup.getName(), existingGroup.getEntityTypeAsString(),
                                contextType);
                    } catch (Exception e) {
                        logger.error("Group [{}] could not be removed from OrganizationalUnit [{}]", existingGroup.getName(), entityReference.getSubEntityName());
                    }
                }
            }
            UserManager.getInstance().invalidateAllSecurityContexts();
        }
    }

    // Depth-first walk upward. Every group whose members contain the reference, and whose name is
    // not yet collected, is added and then searched in turn. The shared name set stops cycles. For
    // example, if A contains B and B contains A, starting from A adds B, then from B adds A, and
    // from A finds B already present and stops, so the start group itself can appear in the
    // result. Each step scans all groups.
    static void getSubGroups(EntityReference entityReference, Collection<RootEntity> allGroups, HashSet<String> groups) {
        for (RootEntity entity : allGroups) {
            // Assumes every entity in the collection is a Group; any other type fails the cast.
            Group group = (Group) entity;
            EntityReference groupReference = new EntityReference(group);
            if (group.getMembers().containsMember(entityReference) && !groups.contains(groupReference.getName())) {
                groups.add(groupReference.getName());
                GroupUtilities.getSubGroups(groupReference, allGroups, groups);
            }
        }
    }

    public static Group findGroupDirect(String name) {
        return GroupManager.getInstance().getEntityDirect(name);
    }

    @BrilabexExtensionApiMethod(
        since = { 7, 3 }
    )
    public static Group findGroup(String name) {
        return GroupManager.getInstance().getEntity(name);
    }

    // Looks the group up by its SCIM identifier rather than by its entity name.
    public static Group findGroupByScimId(String scimId) {
        return GroupManager.getInstance().getGroupByScimID(scimId);
    }

}
