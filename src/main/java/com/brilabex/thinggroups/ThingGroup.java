/*
 * Models a group entity whose members are Things and other ThingGroups, held in memory as a map
 * grouped by member type and mirrored to a persistence model provider. Service methods validate
 * their arguments and resolve member names through getMatchingEntityReference. They then call the
 * private add and delete helpers, which call the provider first, update memberChildren, invalidate
 * ThingGroupManager caches and write audit entries; the service then records a change-history
 * entry. Read services walk memberChildren, skip members whose reference does not resolve, and
 * build InfoTables capped by maxItems, with GetThingsInHierarchy recursing into nested groups.
 * Static fromJSON and fromXML, with toJSON and toXML, convert the group and its resolvable members
 * for serialization.
 */
package com.brilabex.thinggroups;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.common.validation.BrilabexServiceArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceNameMap;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.ConfigurationChangeAction;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.provider.IThingGroupMembersModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registers the membership as a "Members" mapping whose listing is served by the GetMembers
 * service defined below; the query and delete services are given as empty strings.
 */
@BrilabexServiceMappings(
	mappings = { 
	   @BrilabexServiceMapping(
	       name = "Members", 
	       description = "ThingGroup members",
	       queryService = "",
	       deleteService = "", 
	       listService = "GetMembers")
	})
public class ThingGroup extends ServiceProviderEntity
{
    // Shared by every instance and used at several levels: errors from the services, the single
    // import warning from validateConfiguration, not-found warnings from the helpers and the
    // already-a-member info message from AddMembers.
    private static Logger errorLogger = LogUtilities.getInstance().getErrorLogger(ThingGroup.class);
    // Data shape names passed to InfoTableInstanceFactory: THING_NAMES and THING_GROUP_NAMES shape
    // the name-only tables built by the member listing services, THING_GROUP_RELATIONSHIPS the
    // table returned by the hierarchy walk.
    private static final String THING_NAMES = "ThingNames";
    private static final String THING_GROUP_NAMES = "ThingGroupNames";
    private static final String THING_GROUP_RELATIONSHIPS = "ThingGroupRelationships";
    // Default for the maxDepth service parameter; a depth of 1 returns only the Things directly in
    // this group, because nested groups are then called with depth 0 and add nothing.
    private static final int DEFAULT_NUM_LEVELS = 1;

    // Each service logs the caught exception with its matching message and rethrows an
    // InvalidRequestException carrying only that message, so callers see this fixed text rather
    // than the underlying cause.
    private static final String ERR_MSG_UNABLE_TO_ASSIGN_MEMBERS = "Unable to assign members";
    private static final String ERR_MSG_UNABLE_TO_GET_MEMBERS = "Unable to get members";
    private static final String ERR_MSG_UNABLE_TO_ADD_MEMBERS = "Unable to add members";
    private static final String ERR_MSG_UNABLE_TO_DELETE_MEMBERS = "Unable to delete members";
    private static final String ERR_MSG_UNABLE_TO_CLEAR_ALL_MEMBERS = "Unable to clear all members";
    private static final String ERR_MSG_UNABLE_TO_GET_THING_MEMBERS = "Unable to get Thing members";
    private static final String ERR_MSG_UNABLE_TO_GET_THINGGROUP_MEMBERS = "Unable to get ThingGroup members";
    private static final String ERR_MSG_UNABLE_TO_ADD_THING_MEMBER = "Unable to add Thing member";
    private static final String ERR_MSG_UNABLE_TO_ADD_THINGGROUP_MEMBER = "Unable to add ThingGroup member";
    private static final String ERR_MSG_UNABLE_TO_DELETE_THING_MEMBER = "Unable to delete Thing member";
    private static final String ERR_MSG_UNABLE_TO_DELETE_THINGGROUP_MEMBER = "Unable to delete ThingGroup member";
    private static final String ERR_MSG_UNABLE_TO_GET_THINGS_INHIERARCHY = "Unable to get Things in hierarchy";
    private static final String ERR_MSG_UNABLE_TO_GET_THINGGROUP_PARENTS = "Unable to get ThingGroup parents";

    // Built lazily by getEntityReference and reused for the life of this instance.
    private EntityReference entityReference;
    // In-memory membership grouped by member type; the helpers change it only after the model
    // provider call succeeds, and setMembers replaces the whole map during deserialization.
    private EntityReferenceTypeMap memberChildren = new EntityReferenceTypeMap();
    // Data shape for the GetThingGroupParentNames result, whose rows carry a name and a type
    // column.
    private static final String ENTITYNAMES_DS_NAME = "EntityReference";

    
    @Override
    public EntityReference getEntityReference()
    {
        // The reference is created on the first call only; every later call returns that same
        // object.
        if(entityReference == null)
        {
            entityReference = new EntityReference(this);
        }

        return entityReference;
    }

    /**
     * Perform static validation specific to this entity - verify that all associations are present.
     * Members that are neither in the platform nor in the import bundle are logged as a warning.
     * 
     * @param importedEntityCollection - Collection of entities imported from the export bundle
     * @throws Exception
     *         if the validation fails.
     */
    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollection) throws Exception
    {
        // Base validation runs first; the member checks that follow only log a warning and never
        // make the import fail on their own.
        super.validateConfiguration(importedEntityCollection);

        if(!getMembers().isEmpty())
        {
            List<String> entitiesNotPresent = new ArrayList<String>();
            // Each entry pairs a member type with the names of members of that type; types whose
            // name map is empty are skipped without any lookups.
            for(Map.Entry<BrilabexRelationshipTypes, EntityReferenceNameMap> entry : getMembers().entrySet())
            {
                BrilabexRelationshipTypes memberEntityType = entry.getKey();
                EntityReferenceNameMap memberEntities = entry.getValue();
                if(!memberEntities.isEmpty())
                {
                    // The platform collection is fetched per member type, while the bundle check
                    // below keys the imported collections by the type's container type instead.
                    RootEntityCollection systemEntityCollection = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(memberEntityType).getEntityCollection();
                    Iterator<String> memberEntityIterator = memberEntities.iterator();
                    while(memberEntityIterator.hasNext())
                    {
                        String entityName = memberEntityIterator.next();
                        // Check if entity already exist in the platform.
                        if(systemEntityCollection.isEmpty() || !systemEntityCollection.containsEntity(entityName))
                        {
                            // Check if entity is present in the imported bundle.
                            RootEntityCollection importedRootEntitiesCollection = importedEntityCollection.get(memberEntityType.getContainerType());
                            // A name missing from both the platform and the bundle is recorded as
                            // "type : name"; for example a Thing named Pump1 found in neither
                            // becomes "Thing : Pump1".
                            if(importedRootEntitiesCollection.isEmpty() || !importedRootEntitiesCollection.containsEntity(entityName))
                            {
                                entitiesNotPresent.add(memberEntityType + " : " + entityName);
                            }
                        }
                    }
                }
            }

            if(!entitiesNotPresent.isEmpty())
            {
                // All missing members are joined with ", " into one warning, so importing a group
                // with two unknown members logs one line naming both, together with this group's
                // type and name.
                errorLogger.warn("Invalid member(s) found in {} : {} during import [ {} ]", new Object[] {
                    getEntityTypeAsString(), getName(), entitiesNotPresent.stream().map(Object::toString).collect(Collectors.joining(", ")).toString()
                });
            }
        }
    }

    /**
     * Scan the entity for dependencies.
     * @param entityDependencyContext context
     * @throws Exception exception
     */
    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception
    {
        super.scanDependencies(entityDependencyContext);
        // The membership-specific scan runs after the base entity's dependencies have been
        // recorded in the same context.
        EntityDependencyHelper.scanThingGroup(this, entityDependencyContext);
    }
    
    @Override
    public void persistVisibilityPermissions() throws Exception
    {
        super.persistVisibilityPermissions();
        // After this group's own permissions are saved, the manager's inherited visibility
        // permission cache is invalidated so it does not keep serving values computed before this
        // save.
        ThingGroupManager.getInstance().invalidateInheritedVisPermCache();
    }
    
    public EntityReferenceTypeMap getMembers()
    {
        // Returns the live map held in memberChildren, not a copy; changing it directly alters
        // membership without any provider call, cache invalidation or audit entry.
        return memberChildren;
    }
    
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        DifferenceCollection difference = super.getDifferences(other);
        
        // Membership is compared only against another ThingGroup; for any other kind of object
        // just the base differences are returned.
        if(other instanceof ThingGroup)
        {
            ThingGroup otherGroup = (ThingGroup)other;
            // Both sides are flattened to entity collections and compared under the label
            // "members", so a member present on only one side shows up as a difference.
            difference.checkCollectionDifference(getMembers().getEntityCollection(), otherGroup.getMembers().getEntityCollection(), "members", this);
        }
        return difference;
    }

    @Override
    public BrilabexRelationshipTypes getEntityType()
    {
        return BrilabexRelationshipTypes.ThingGroup;
    }   
        
    // 
    // EXTENSION SERVICES =======================================================================
    //  
    
    @BrilabexServiceDefinition(name = "AssignMembers", description = "Assign a list of no more than 500 Things/ThingGroups to this ThingGroup clearing all existing memberships", category = "ThingGroups")
    public void AssignMembers(
        @BrilabexServiceParameter(name = "members", description = "An InfoTable of type EntityReference with fields of name and type to assign", baseType = "INFOTABLE", aspects = { "dataShape:EntityReference" }) InfoTable members)
        throws Exception
    {
        try
        {
            // A null table is rejected before anything is cleared.
            BrilabexServiceArgumentValidator.validateNotNull("members", members);
            
            // Clear all members.
            ClearMembers();

            // Get the collection of the new members.
            EntityReferenceCollection memberCollection = getMemberCollection(members, ERR_MSG_UNABLE_TO_ASSIGN_MEMBERS);
            // Order matters for failing input: existing members are removed and their deletions
            // audited before the new table is parsed, so an invalid row raises an error after the
            // group has already been emptied, and an empty table simply leaves the group with no
            // members.
            if (!memberCollection.isEmpty())
            {
            // Add the specified membership to the relationships.
            addMembers(memberCollection);
            }
            // Recorded as MODIFY even when the group ends up empty; the ClearMembers call above
            // has already written its own DELETE entry, so one assignment produces two history
            // entries.
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AssignMembers", DateTime.now());
            
        }
        catch(ThingGroupException e)
        {
            // Only ThingGroupException is turned into a 422 here; any other exception type
            // propagates as thrown.
            errorLogger.error(ERR_MSG_UNABLE_TO_ASSIGN_MEMBERS, e);            
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_ASSIGN_MEMBERS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);          
        }
    }

    @BrilabexServiceDefinition(name = "GetMembers", description = "Get a list of members in this ThingGroup", category = "ThingGroups")
    @BrilabexServiceResult(name = "result", description = "The entity names and their descriptions that are members of this ThingGroup retrieved", baseType = "INFOTABLE", aspects = { "dataShape:EntityReferenceWithDescription" })
    public InfoTable GetMembers(
        @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "INTEGER", aspects = { "defaultValue:500" }) Integer maxItems)
        throws Exception
    {
        try
        {
            
            // maxItems must be at least 1; zero and negative values fail validation, and since
            // only ThingGroupException is caught below, those validation failures propagate
            // unchanged.
            ArgumentValidator.validateNotNull(maxItems, "Argument [maxItems] cannot be null.");
            ArgumentValidator.validateRange(maxItems, 1, Integer.MAX_VALUE, "Argument [maxItems] must be between (inclusive) 1 and " + Integer.MAX_VALUE);
            // Rows are truncated first and sorted by name afterwards, so with maxItems 2 and
            // resolvable members C, A, B in collection order the table holds A and C, not A and B.
            return getMembersAsEntityReferenceWithDescription(maxItems);

        }
        catch(ThingGroupException e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_GET_MEMBERS, e);            
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_GET_MEMBERS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);            
        }
    }

    @BrilabexServiceDefinition(name = "AddMembers", description = "Add a list of no more than 500 Things/ThingGroup members", category = "ThingGroups")
    public void AddMembers(
        @BrilabexServiceParameter(name = "members", description = "An InfoTable of type EntityReference with fields of name and type to add", baseType = "INFOTABLE", aspects = { "dataShape:EntityReference" }) InfoTable members)
        throws Exception
    {
        try
        {
            BrilabexServiceArgumentValidator.validateNotNull("members", members);
            EntityReferenceCollection memberCollection = getMemberCollection(members, ERR_MSG_UNABLE_TO_ADD_MEMBERS);
            // Only entries not already present are collected; an existing member is logged at info
            // level and skipped, so re-adding a current member is not an error.
            EntityReferenceCollection nonChildMemberCollection = new EntityReferenceCollection();
            if (memberCollection.size() > 0)
            {
                EntityReferenceTypeMap memberMap = getMembers();
                for (EntityReference member : memberCollection)
                {
                    if (!memberMap.containsMember(member))
                    {
                        nonChildMemberCollection.add(member);
                    }
                    else
                    {
                        errorLogger.info("Member {} is already a member of ThingGroup {}.", member.getName(), this.getName());
                    }
                }
            }
                
            // If every entry was already a member, no provider call and no audit entry happen, but
            // the change-history entry below is still written.
            if (!nonChildMemberCollection.isEmpty())
            {
            addMembers(nonChildMemberCollection);
            }
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddMembers", DateTime.now());
            
        }
        catch(ThingGroupException e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_ADD_MEMBERS, e);            
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_ADD_MEMBERS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);            
        }
    }

    @BrilabexServiceDefinition(name = "DeleteMembers", description = "Delete a list of no more than 500 Things/ThingGroups from this ThingGroup;", category = "ThingGroups")
    public void DeleteMembers(
        @BrilabexServiceParameter(name = "members", description = "An InfoTable of type EntityReference with fields of name and type to delete", baseType = "INFOTABLE", aspects = { "dataShape:EntityReference" }) InfoTable members)
        throws Exception
    {
        try
        {
            BrilabexServiceArgumentValidator.validateNotNull("members", members);
            EntityReferenceCollection memberCollection = getMemberCollection(members, ERR_MSG_UNABLE_TO_DELETE_MEMBERS);
            // An empty collection skips the call, because deleteMembers rejects an empty
            // collection outright.
            if (memberCollection.size() > 0)
            {
            deleteMembers(memberCollection);
            }
            // Written with DELETE whether or not any row was supplied in the table.
            updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteMembers", DateTime.now());
            
        }
        catch(ThingGroupException e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_DELETE_MEMBERS, e);            
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_DELETE_MEMBERS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    @BrilabexServiceDefinition(name = "ClearMembers", description = "Clears all existing members", category = "ThingGroups")
    public void ClearMembers() throws Exception
    {
        try
        {
            
            // Removes every member, including those whose reference would not resolve for the
            // caller, and writes both per-member and summary audit entries.
            deleteAllMembers();
            updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "ClearMembers", DateTime.now());
            
        }
        catch(ThingGroupException e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_CLEAR_ALL_MEMBERS, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_CLEAR_ALL_MEMBERS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
       }
    }

    @BrilabexServiceDefinition(name = "GetThingMembers", description = "Get a list of thing members in this ThingGroup", category = "ThingGroups")
    @BrilabexServiceResult(name = "result", description = "Thing Members", baseType = "INFOTABLE", aspects = { "dataShape:ThingNames" })
    public InfoTable GetThingMembers(
        @BrilabexServiceParameter(name = "maxItems", description = "Max count of returned items", baseType = "INTEGER", aspects = { "defaultValue:500" }) Integer maxItems)
        throws Exception
    {     
        
        try
        {
            ArgumentValidator.validateNotNull(maxItems, "Argument [maxItems] cannot be null.");
            ArgumentValidator.validateRange(maxItems, 1, Integer.MAX_VALUE, "Argument [maxItems] must be between (inclusive) 1 and " + Integer.MAX_VALUE);
            // Unlike GetMembers, this catches every exception, so a null or out-of-range maxItems
            // also comes back as the generic 422 message.
            return getThingMembers(maxItems);
            
        }
        catch(Exception e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_GET_THING_MEMBERS, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_GET_THING_MEMBERS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    private InfoTable getThingMembers(Integer maxItems) throws Exception
    {
        InfoTable resultInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(THING_NAMES);
        ValueCollection value;
        EntityReferenceCollection entityCollection = this.getMembers().getEntityCollection();
        int currentItemsCount = 0;

        for(EntityReference member : entityCollection)
        {
            // Keeps only Thing members whose reference resolves; ThingGroup members and unresolved
            // members take no slot from maxItems.
            if(member.getReference() != null && BrilabexRelationshipTypes.Thing == member.getType())
            {
                value = createValueCollectionForDataShapeWithNames(member);
                resultInfoTable.addRow(value);
                currentItemsCount++;
            }

            // The cap is checked after each member, so the loop stops as soon as maxItems rows
            // exist; with maxItems 1 it ends right after the first matching Thing.
            if(currentItemsCount >= maxItems)
            {
                break;
            }
        }

        return resultInfoTable;
    }

    @BrilabexServiceDefinition(name = "GetThingGroupMembers", description = "Get a list of thing group members in this ThingGroup", category = "ThingGroups")
    @BrilabexServiceResult(name = "result", description = "Thing Group Members", baseType = "INFOTABLE", aspects = { "dataShape:ThingGroupNames" })
    public InfoTable GetThingGroupMembers(
        @BrilabexServiceParameter(name = "maxItems", description = "Max count of returned items", baseType = "INTEGER", aspects = { "defaultValue:500" }) Integer maxItems)
        throws Exception
    {
        try
        {
            ArgumentValidator.validateNotNull(maxItems, "Argument [maxItems] cannot be null.");
            ArgumentValidator.validateRange(maxItems, 1, Integer.MAX_VALUE, "Argument [maxItems] must be between (inclusive) 1 and " + Integer.MAX_VALUE);
            return getThingGroupMembers(maxItems);

        }
        catch(Exception e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_GET_THINGGROUP_MEMBERS, e);
            // Failures here are reported as 400, whereas the Thing variant above reports them as
            // 422.
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_GET_THINGGROUP_MEMBERS, RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }
    }

    private InfoTable getThingGroupMembers(Integer maxItems) throws Exception
    {
        InfoTable resultInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(THING_GROUP_NAMES);
        ValueCollection value;
        EntityReferenceCollection entityReferences = this.getMembers().getEntityCollection();
        int currentItemsCount = 0;

        for(EntityReference member : entityReferences)
        {
            // Same filtering as getThingMembers but keeping only ThingGroup members whose
            // reference resolves.
            if(member.getReference() != null && BrilabexRelationshipTypes.ThingGroup == member.getType())
            {
                value = createValueCollectionForDataShapeWithNames(member);
                resultInfoTable.addRow(value);
                currentItemsCount++;
            }

            if(currentItemsCount >= maxItems)
            {
                break;
            }
        }

        return resultInfoTable;
    }

    @BrilabexServiceDefinition(name = "AddThingMember", description = "Add a Thing to this ThingGroup", category = "ThingGroups")
    public void AddThingMember(
        @BrilabexServiceParameter(name = "memberName", description = "The name of a Thing", baseType = "THINGNAME") String memberName)
        throws Exception
    {
        try {
            // A name that does not resolve only logs a warning inside addMember, so the
            // relationship refresh and change-history entry below still run.
            addMember(memberName, BrilabexRelationshipTypes.Thing);

            // Initialize the relationships for this entity.
            RelationshipSubsystem.initializeRelationshipsForEntity(this);
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddThingMember", DateTime.now());
        }
        catch(ThingGroupException e) {
            errorLogger.error(ERR_MSG_UNABLE_TO_ADD_THING_MEMBER, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_ADD_THING_MEMBER, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    @BrilabexServiceDefinition(name = "AddThingGroupMember", description = "Add a ThingGroup to this ThingGroup", category = "ThingGroups")
    public void AddThingGroupMember(
        @BrilabexServiceParameter(name = "memberName", description = "The name of a ThingGroup", baseType = "THINGGROUPNAME") String memberName)
        throws Exception
    {
        try
        {
            // A group naming itself is rejected inside addMember before the provider is called or
            // memory changes.
            addMember(memberName, BrilabexRelationshipTypes.ThingGroup);

            // Initialize the relationships for this entity.
            RelationshipSubsystem.initializeRelationshipsForEntity(this);
            updateEntityModelChangeHistory(ConfigurationChangeAction.MODIFY, "AddThingGroupMember", DateTime.now());

        }
        catch(ThingGroupException e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_ADD_THINGGROUP_MEMBER, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_ADD_THINGGROUP_MEMBER, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    @BrilabexServiceDefinition(name = "DeleteThingMember", description = "Remove a Thing from this ThingGroup", category = "ThingGroups")
    public void DeleteThingMember(
        @BrilabexServiceParameter(name = "memberName", description = "The name of a Thing", baseType = "THINGNAME") String memberName)
        throws Exception
    {
        try {
            // Unlike the add path, an unknown name or a name that is not a member raises
            // ThingGroupInvalidMemberException here, so the relationship clearing and history
            // entry below do not run.
            deleteMember(memberName, BrilabexRelationshipTypes.Thing);

            // Clear the relationships for this entity.
            RelationshipSubsystem.clearRelationshipsForEntity(this);
            updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteThingMember", DateTime.now());

        }
        catch(ThingGroupException e) {
            errorLogger.error(ERR_MSG_UNABLE_TO_DELETE_THING_MEMBER, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_DELETE_THING_MEMBER, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    @BrilabexServiceDefinition(name = "DeleteThingGroupMember", description = "Remove a ThingGroup from this ThingGroup", category = "ThingGroups")
    public void DeleteThingGroupMember(
        @BrilabexServiceParameter(name = "memberName", description = "The name of a ThingGroup", baseType = "THINGGROUPNAME") String memberName)
        throws Exception
    {
        try
        {
            // The same not-found and not-a-member checks apply to ThingGroup members as to Things.
            deleteMember(memberName, BrilabexRelationshipTypes.ThingGroup);

            // Clear the relationships for this entity.
            RelationshipSubsystem.clearRelationshipsForEntity(this);
            updateEntityModelChangeHistory(ConfigurationChangeAction.DELETE, "DeleteThingGroupMember", DateTime.now());

        }
        catch(ThingGroupException e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_DELETE_THINGGROUP_MEMBER, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_DELETE_THINGGROUP_MEMBER, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    @BrilabexServiceDefinition(name = "GetThingsInHierarchy", description = "Get Thing members and their parentage in ThingGroup hierarchy below this ThingGroup node", category = "ThingGroups")
    @BrilabexServiceResult(name = "result", description = "Things In Hierarchy", baseType = "INFOTABLE", aspects = { "dataShape:ThingGroupRelationships" })
    public InfoTable GetThingsInHierarchy(
        @BrilabexServiceParameter(name = "maxDepth", description = "Max level of depth search, value of 1 indicates current ThingGroup instance children level", baseType = "INTEGER", aspects = { "defaultValue:" + DEFAULT_NUM_LEVELS }) Integer maxDepth,
        @BrilabexServiceParameter(name = "maxItems", description = "Max count of returned items", baseType = "INTEGER", aspects = { "defaultValue:500" }) Integer maxItems)
        throws Exception
    {
        InfoTable result = null;
        try
        {
            // maxDepth is only checked for null; zero or a negative depth yields an empty table
            // rather than an error.
            ArgumentValidator.validateNotNull(maxDepth, "Argument [numLevels] cannot be null.");
            ArgumentValidator.validateNotNull(maxItems, "Argument [maxItems] cannot be null.");
            ArgumentValidator.validateRange(maxItems, 1, Integer.MAX_VALUE, "Argument [maxItems] must be between (inclusive) 1 and " + Integer.MAX_VALUE);
            // Starts with no ancestor list, so the first call seeds the list with this group's
            // name alone.
            result = getThingsInHierarchy(maxDepth, maxItems, null);
            return result;

        }
        catch(Exception e)
        {
            // The inner method already converts its failures to a 400; this catch replaces that
            // with a 422 and its own message.
            errorLogger.error(ERR_MSG_UNABLE_TO_GET_THINGS_INHIERARCHY, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_GET_THINGS_INHIERARCHY, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    // Returns Thing rows each naming the group that directly contains it. Worked example: group A
    // holds Thing t1 and group B, and B holds Thing t2; maxDepth 2 gives rows t1/A and t2/B, while
    // maxDepth 1 gives only t1/A because B is then called with depth 0 and adds nothing.
    private InfoTable getThingsInHierarchy(Integer maxDepth, Integer maxItems, List<String> passedParentThingGroupNames)
        throws Exception
    {
        try
        {
            InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(THING_GROUP_RELATIONSHIPS);
            int currentItemsCount = 0;
            // avoid cycles
            List<String> parentThingGroupNames = new ArrayList<String>();
            // Each call works on its own copy of the passed names, so names added in a nested call
            // never reach the caller's list; any member whose name is already listed is skipped,
            // which stops a group from reaching itself again through nested membership.
            if(passedParentThingGroupNames != null)
            {
                parentThingGroupNames.addAll(passedParentThingGroupNames);
            }

            parentThingGroupNames.add(this.getName());
            EntityReferenceCollection thingGroupReferences = new EntityReferenceCollection();
            // Direct members are scanned only while depth remains; Things are emitted at once, and
            // nested groups are queued for the second pass below.
            if(maxDepth > 0)
            {
                EntityReferenceCollection entityCollection = memberChildren.getEntityCollection();
                for(EntityReference member : entityCollection)
                {
                    // Once currentItemsCount reaches maxItems, later members are neither emitted
                    // nor queued for recursion.
                    if(currentItemsCount < maxItems && !parentThingGroupNames.contains(member.getName()))
                    {
                        BrilabexRelationshipTypes memberType = member.getType();
                        if(memberType == BrilabexRelationshipTypes.ThingGroup)
                        {
                            thingGroupReferences.add(member);
                        }
                        else if(memberType == BrilabexRelationshipTypes.Thing)
                        {
                            // A Thing is emitted only when ThingManager returns it for this name;
                            // a null lookup is skipped and uses no slot.
                            Thing thing = ThingManager.getInstance().getEntity(member.getName());
                            if(thing != null)
                            {
                                infoTable.addRow(createValueCollectionForDataShapeWithRelationships(member, memberType, this.getName()));
                                currentItemsCount++;
                            }
                        }
                    }
                }
            }

            // Nested groups are visited only after all direct Things, so direct Things fill the
            // item budget first.
            for(EntityReference thingGroupReference : thingGroupReferences)
            {
                ThingGroup thingGroup = (ThingGroup) BaseManager.getManagerFromEntityType(BrilabexRelationshipTypes.ThingGroup.name()).getEntity(thingGroupReference.getName());
                // The child's name is added before recursing, so that group and every earlier
                // sibling are excluded inside later recursive calls.
                parentThingGroupNames.add(thingGroupReference.getName());
                if(thingGroup != null)
                {
                    // The child receives the remaining budget. For example, with maxItems 5 and
                    // two direct Things, the child is asked for 3 rows; each copied row lowers
                    // maxItems (4, 3, 2) while currentItemsCount stays 2, so the next sibling is
                    // called with 2 - 2 = 0 and contributes nothing.
                    InfoTable thingMembers = thingGroup.getThingsInHierarchy((maxDepth - 1), maxItems - currentItemsCount, parentThingGroupNames);
                    for(ValueCollection row : thingMembers.getRows())
                    {
                        if(currentItemsCount < maxItems)
                        {
                            infoTable.addRow(row);
                            maxItems--;
                        }
                    }
                }
            }

            return infoTable;
        }
        catch(Exception e)
        {
            // Any failure in this call or a nested one becomes a 400 with a fixed message, and the
            // original exception is not attached.
            throw new InvalidRequestException("Unable to get thing members", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

    }

    @BrilabexServiceDefinition(isLocalOnly = true, name = "GetThingGroupParentNames", description = "Retrieves the ThingGroups that are hierarchical direct parents of this ThingGroup", category = "ThingGroups")
    @BrilabexServiceResult(name = "result", description = "Direct parent ThingGroups", baseType = "INFOTABLE", aspects = { "dataShape:EntityNames" })
    public InfoTable GetThingGroupParentNames(
        @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "INTEGER", aspects = { "defaultValue:500" }) Integer maxItems)
        throws Exception
    {
        try
        {
            ArgumentValidator.validateNotNull(maxItems, "Argument [maxItems] cannot be null.");
            ArgumentValidator.validateRange(maxItems, 1, Integer.MAX_VALUE, "Argument [maxItems] must be between (inclusive) 1 and " + Integer.MAX_VALUE);

            // Names come from the manager's direct-parent cache keyed by this group's reference.
            Set<String> thingGroupParentNames = ThingGroupManager.getInstance().getThingGroupDirectParentsCache(getEntityReference());
            InfoTable thingGroupParentNamesInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(ENTITYNAMES_DS_NAME);
            ValueCollection thingGroupParentVC;
            int nItemCount = 0;
            // A null set from the cache yields an empty table rather than an error.
            if(thingGroupParentNames != null)
            {
                for(String thingGroupParentName : thingGroupParentNames)
                {
                    // Some of the names in the set may correspond to a ThingGroup that has been deleted or is not visible to the caller.
                    // Ensure the ThingGroup still exists and is visible before we add it to the table
                    ThingGroup thingGroupParent = ThingGroupManager.getInstance().getEntity(thingGroupParentName);
                    if(null != thingGroupParent)
                    {
                        thingGroupParentVC = new ValueCollection();
                        thingGroupParentVC.put("name", new StringPrimitive(thingGroupParentName));
                        thingGroupParentVC.put("type", new StringPrimitive(RelationshipTypes.BrilabexRelationshipTypes.ThingGroup.toString()));
                        thingGroupParentNamesInfoTable.addRow(thingGroupParentVC);

                        nItemCount++;
                        // The cap counts only parents that resolved, so cached names that no
                        // longer resolve never use up maxItems.
                        if(nItemCount >= maxItems)
                            break;
                    }
                }
            }

            return thingGroupParentNamesInfoTable;

        }
        catch(Exception e)
        {
            errorLogger.error(ERR_MSG_UNABLE_TO_GET_THINGGROUP_PARENTS, e);
            throw new InvalidRequestException(ERR_MSG_UNABLE_TO_GET_THINGGROUP_PARENTS, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    @BrilabexExtensionApiMethod(since = { 9, 2 })
    @BrilabexServiceDefinition(name = "GetThingGroupDelegatedVisibilityPermissions", description = "Get the Visibility permissions from all the ThingGroups where this Thing is directly or indirectly a member")
    @BrilabexServiceResult(name = "result", description = "Delegated Permissions", baseType = "INFOTABLE", aspects = { "dataShape:DelegatedVisibilityPermission" })
    public InfoTable GetThingGroupDelegatedVisibilityPermissions() throws Exception
    {
        // Delegates entirely to ThingGroupUtilities with this group; no argument checks are done
        // here.
        return ThingGroupUtilities.getThingGroupDelegatedPermissions(this);
    }
    
    // Serialization Method --------------------------------------------------------------
    
    public static CompletableFuture<ThingGroup> fromJSON(JSONObject jsonObject, SerializationOptions options)
    {
        try
        {
            // Fields common to all root entities are read first, on a fresh instance, before the
            // members.
            ThingGroup entity = new ThingGroup();
            
            entity.readRootEntityFromJSON(jsonObject, options);
            
            // Read Members list
            EntityReferenceTypeMap members = new EntityReferenceTypeMap();
            // members is optional; when it is absent setMembers is not called and the instance
            // keeps the empty map from its field initializer.
            JSONArray jsonMembers = jsonObject.optJSONArray("members");
            if(jsonMembers != null)
            {
                // Entries are parsed with Thing supplied as the default type.
                EntityReferenceCollection principals = EntityReferenceCollection.fromJSONWithDefault(jsonMembers, RelationshipTypes.BrilabexRelationshipTypes.Thing);
                members.addMembers(principals);
                
                entity.setMembers(members);
            }
            
            return CompletableFuture.completedFuture(entity);
        }
        catch(Exception e)
        {
            // Failures are returned as an exceptionally completed future rather than thrown, so
            // callers must inspect the future to see them.
            return SerializationUtilities.<ThingGroup>createExceptionalFuture(e);
        }
    }

    public static CompletableFuture<ThingGroup> fromXML(Element element, SerializationOptions options)
    {
        try
        {
            ThingGroup entity = new ThingGroup();
            
            entity.readRootEntityFromXML(element, options);
            
            // Read Members list
            Element elementMembers = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.Members.name());
            // The member element is located by the Members enum name, the same tag toXML writes;
            // when it is missing the instance keeps its empty map.
            EntityReferenceTypeMap members = new EntityReferenceTypeMap();
            if(elementMembers != null)
            {
                EntityReferenceCollection principals = EntityReferenceCollection.fromXMLWithDefault(
                    elementMembers, RelationshipTypes.BrilabexRelationshipTypes.Thing);
                members.addMembers(principals);
                
                entity.setMembers(members);
            }
            
            return CompletableFuture.completedFuture(entity);
        }
        catch(Exception e)
        {
            return SerializationUtilities.<ThingGroup>createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options)
    {
        // A null options fails here, outside the try, so it is thrown directly instead of being
        // returned inside the future.
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        try
        {
            JSONObject jsonObject = JSONUtilities.createJSON();
            
            writeRootEntityToJSON(jsonObject, options);
            
            // Serialize the membership set
            jsonObject.put("members", getVisibleMembers().toJSON());

            // Configuration change records are written only when serializing for export.
            if (options.isExport())
            {
                writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);
        }
        catch(Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options)
    {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        
        try
        {
            Element element = doc.createElement(name);
            
            writeRootEntityToXML(element, options);
            
            // Serialize the membership set
            EntityReferenceCollection members = getVisibleMembers();
            // Sorting changes only the fresh collection returned by getVisibleMembers, not
            // memberChildren, and puts exported members in the natural order of EntityReference.
            if (options.isExport())
            {
                Collections.sort(members);
            }
            
            // Members are written nested under a single Members element, which fromXML reads back.
            Element eMembers = members.toXMLNested(doc, RelationshipTypes.BrilabexRelationshipTypes.Members.name());
            element.appendChild(eMembers);

            if (options.isExport())
            {
                writeConfigurationChangesToXML(element);
            }
            
            return CompletableFuture.completedFuture(element);
        }
        catch(Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    /**
     * Utilized by the serializer to load up the thing group members.
     * 
     * @param members
     *        The membership collection to set.
     */
    void setMembers(EntityReferenceTypeMap members)
    {
        // Stores the given map itself rather than a copy, so later changes to that map show up in
        // this group.
        memberChildren = members;
    }

    /**
     * Reads an infotable of members from the client and returns it as an EntityReferenceCollection. Reading the list will fix up missing types and will throw an exception if the group
     * specifies members that are not actual entities or not Things or ThingGroups.
     * 
     * @param members
     *        An infotable of EntityReferenceDataShape
     * @return
     *        EntityReferenceCollection of key references
     * @throws InvalidRequestException
     */
    private EntityReferenceCollection getMemberCollection(InfoTable members, String errMessage) throws InvalidRequestException
    {
        EntityReferenceCollection memberCollection = new EntityReferenceCollection();
        try
        {
            // An empty table returns an empty collection without any lookups or errors.
            if(members.getRowCount() > 0)
            {
                for (ValueCollection row : members.getRows())
                {
                    // Both values are cast to String from the name and type columns of each row.
                    String name = (String) row.getValue("name");
                    String type = (String) row.getValue("type");

                    // for backwards compatibility assume unknown if display type is missing.
                    // in most cases it will not be missing.
                    BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;
                    // When type is empty it stays Unknown, and checkMemberType inside
                    // getMatchingEntityReference then rejects it, since Unknown is neither Thing
                    // nor ThingGroup.
                    if (StringUtilities.isNonEmpty(type))
                    {
                        // Matching ignores case, so "thing" and "THINGGROUP" are both accepted;
                        // any other non-empty text fails at once with a 422 naming the valid
                        // types.
                        if (BrilabexRelationshipTypes.Thing.toString().toLowerCase().equals(type.toLowerCase()))
                        {
                            entityType = BrilabexRelationshipTypes.Thing;
                        }
                        else if (BrilabexRelationshipTypes.ThingGroup.toString().toLowerCase().equals(type.toLowerCase()))
                        {
                            entityType = BrilabexRelationshipTypes.ThingGroup;
                        }
                        else
                        {
                            throw new InvalidRequestException("Invalid Type: [" + type + "], Valid Types Include: [ThingGroup, Thing]", RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
                        }
                    }

                    EntityReference entityReference = getMatchingEntityReference(name, entityType);
                    // One unresolved name stops the whole table, so nothing is returned for the
                    // valid rows read before it.
                    if (entityReference != null)
                    {
                        memberCollection.add(entityReference);
                    }
                    else
                    {
                        errorLogger.error("Entity reference {} of {} specified is not valid", name, entityType.toString());
                        throw new ThingGroupInvalidMemberException("Invalid member was specified.");
                    }
                }
            }
            return memberCollection;
        }
        catch(ThingGroupException e)
        {
            // ThingGroup failures raised while reading rows are reported with the caller's
            // errMessage rather than their own text.
            throw new InvalidRequestException(errMessage, RESTAPIConstants.StatusCode.STATUS_UNPROCESSABLE_ENTITY);
        }
    }

    /**
     * Adds a member to this ThingGroup.
     * 
     * @param memberName
     *        the member name
     * @throws ThingGroupException
     *         the thing model exception
     */
    void addMember(String memberName, BrilabexRelationshipTypes memberType) throws ThingGroupException
    {
        try
        {
            // Name and type are checked before any lookup; a null or empty name fails here and is
            // wrapped below.
            ArgumentValidator.validateNotNullOrEmpty(memberName, "memberName was null or empty");
            ArgumentValidator.validateNotNullOrEmpty(memberType, "memberType was null or empty");

            EntityReference entityReference = getMatchingEntityReference(memberName, memberType);

            if(entityReference != null)
            {
                // Cannot add a thinggroup to itself
                if(isMemberReferenceToSelf(entityReference))
                {
                    throw new ThingGroupInvalidMemberException("Cannot add a thinggroup to itself");
                }

                String memberNameFromReference = entityReference.getEntityName();
                short memberTypeCodeFromReference = entityReference.getType().code();
                String thinggroupName = this.getName();
                // The provider is called only for a group that already has an ID; a group without
                // one changes only in memory.
                if(this.hasID())
                {
                    IThingGroupMembersModelProvider tgmmp = PlatformSubsystem.getModelProvider().getThingGroupMembersModelProvider();
                    tgmmp.addMember(thinggroupName, memberNameFromReference, memberTypeCodeFromReference);
                }

                // Memory is updated after the provider call, so a provider failure leaves
                // memberChildren unchanged.
                memberChildren.addMember(entityReference);

                // Invalidated after every membership change so the manager does not keep serving
                // lookups built from the previous membership.
                ThingGroupManager.getInstance().invalidateCaches();

                // The audit key follows the requested type: Thing gets the Thing key, any other
                // type the ThingGroup key.
                String messageKey = BrilabexRelationshipTypes.Thing.equals(memberType) ? "com.brilabex.thinggroups.ThingGroup.AddedThingAsChildMember" : "com.brilabex.thinggroups.ThingGroup.AddedThingGroupAsChildMember";
                ThingGroupAuditUtilities.insertMembershipAuditEntryForThingGroup(this, memberName, messageKey);
            }
            else
            {
                // Not found only logs a warning; no exception is raised, so callers carry on as if
                // the add had succeeded.
                errorLogger.warn("Attempting to add a ThingGroup member that is 'not found' for the execution context");
            }
        }
        catch(ThingGroupException tge)
        {
            // ThingGroupException passes through unchanged, while any other exception is wrapped,
            // so callers handle a single exception type.
            throw tge;
        }
        catch(Exception e)
        {
            throw new ThingGroupException(e);
        }
    }

    public void addMembers(EntityReferenceCollection members) throws ThingGroupException
    {
        try
        {
            // An empty collection is rejected, which is why the service methods check isEmpty
            // before calling.
            ArgumentValidator.validateNotNullOrEmpty(members, "members was null or empty");
            EntityReferenceCollection memberReferencesToAdd = new EntityReferenceCollection();

            // Every entry is resolved before the provider is called, so one self-reference aborts
            // the whole batch with nothing written.
            for(EntityReference entity : members)
            {
                String memberName = entity.getEntityName();
                BrilabexRelationshipTypes memberType = entity.getType();

                EntityReference entityReference = getMatchingEntityReference(memberName, memberType);

                if(entityReference != null)
                {
                    // Cannot add a thinggroup to itself
                    if(isMemberReferenceToSelf(entityReference))
                    {
                        throw new ThingGroupInvalidMemberException("Cannot add a thinggroup to itself");
                    }

                    memberReferencesToAdd.add(entityReference);
                }
                else
                {
                    errorLogger.warn("Attempting to add a ThingGroup member that is 'not found' for the execution context");
                }
            }

            String thinggroupName = this.getName();
            IThingGroupMembersModelProvider tgmmp = PlatformSubsystem.getModelProvider().getThingGroupMembersModelProvider();
            // Unlike addMember, the provider is called without checking hasID.
            tgmmp.addMembers(thinggroupName, memberReferencesToAdd);

            memberChildren.addMembers(memberReferencesToAdd);
            // One audit entry is written per resolved member; entries dropped above as not found
            // get none.
            generateAuditEntriesForAddedMembers(memberReferencesToAdd);

            ThingGroupManager.getInstance().invalidateCaches();
        }
        catch(ThingGroupException tge)
        {
            throw tge;
        }
        catch(Exception e)
        {
            throw new ThingGroupException(e);
        }
    }

    private void deleteMember(String memberName, BrilabexRelationshipTypes memberType) throws ThingGroupException
    {
        try
        {
            ArgumentValidator.validateNotNullOrEmpty(memberName, "memberName was null or empty");
            ArgumentValidator.validateNotNullOrEmpty(memberType, "memberType was null or empty");

            EntityReference entityReference = getMatchingEntityReference(memberName, memberType);
            // Unlike adding, a name that does not resolve is an error here, with a message giving
            // the type and the name.
            if(entityReference == null)
            {
                String msg = "Cannot delete a %s/%s from ThingGroup because it does not exist";
                String errmsg = String.format(msg, memberType, memberName);
                throw new ThingGroupInvalidMemberException(errmsg);
            }

            // A resolved entity that is not in this group is also rejected before the provider is
            // touched.
            if(!getMembers().getEntityCollection().containsMember(entityReference))
            {
                String msg = "Cannot delete a %s/%s from ThingGroup because it is not a member";
                String errmsg = String.format(msg, memberType, memberName);
                throw new ThingGroupInvalidMemberException(errmsg);
            }

            String memberNameFromReference = entityReference.getEntityName();
            short memberTypeCodeFromReference = entityReference.getType().code();
            String thinggroupName = this.getName();

            // As with adding, a group without an ID changes only in memory.
            if(this.hasID())
            {
                IThingGroupMembersModelProvider tgmmp = PlatformSubsystem.getModelProvider().getThingGroupMembersModelProvider();
                tgmmp.deleteMember(thinggroupName, memberNameFromReference, memberTypeCodeFromReference);
            }

            memberChildren.removeMember(entityReference);

            ThingGroupManager.getInstance().invalidateCaches();

            String messageKey = BrilabexRelationshipTypes.Thing.equals(memberType) ? "com.brilabex.thinggroups.ThingGroup.DeletedThingAsChildMember" : "com.brilabex.thinggroups.ThingGroup.DeletedThingGroupAsChildMember";
            ThingGroupAuditUtilities.insertMembershipAuditEntryForThingGroup(this, memberName, messageKey);
        }
        catch(ThingGroupException tge)
        {
            throw tge;
        }
        catch(Exception e)
        {
            throw new ThingGroupException(e);
        }
    }

    private void deleteMembers(EntityReferenceCollection members) throws ThingGroupException
    {
        try
        {
            // An empty collection is rejected, so DeleteMembers skips the call in that case.
            ArgumentValidator.validateNotNullOrEmpty(members, "members was null or empty");
            EntityReferenceCollection memberReferencesToDelete = new EntityReferenceCollection();

            for(EntityReference entity : members)
            {
                String memberName = entity.getEntityName();
                BrilabexRelationshipTypes memberType = entity.getType();

                EntityReference entityReference = getMatchingEntityReference(memberName, memberType);

                if(entityReference != null)
                {
                    // A resolved entry that is not a member aborts the whole batch before the
                    // provider is called, while unresolved entries only log a warning.
                    if(!getMembers().getEntityCollection().containsMember(entityReference))
                    {
                        throw new ThingGroupInvalidMemberException(String.format("Cannot delete a %s from ThingGroup", memberType));
                    }
    
                    memberReferencesToDelete.add(entityReference);
                }
                else
                {
                    errorLogger.warn("Attempting to delete a ThingGroup member that is 'not found' for the execution context");
                }
            }

            String thinggroup_entity_name = this.getName();
            // The provider call here is guarded by a non-null name rather than by hasID.
            if(thinggroup_entity_name != null)
            {
                IThingGroupMembersModelProvider tgmmp = PlatformSubsystem.getModelProvider().getThingGroupMembersModelProvider();
                tgmmp.deleteMembers(thinggroup_entity_name, memberReferencesToDelete);
            }

            // removeMembers takes a type map, so the resolved references are regrouped by type
            // before removal.
            EntityReferenceTypeMap membersmap = new EntityReferenceTypeMap();
            membersmap.addMembers(memberReferencesToDelete);
            memberChildren.removeMembers(membersmap);

            generateAuditEntriesForDeletedMembers(memberReferencesToDelete);

            ThingGroupManager.getInstance().invalidateCaches();
        }
        catch(ThingGroupException tge)
        {
            throw tge;
        }
        catch(Exception e)
        {
            throw new ThingGroupException(e);
        }
    }

    /**
     * Delete all members from this ThingGroup.
     * 
     * @throws ThingGroupException
     *         the thing model exception
     */
    void deleteAllMembers() throws ThingGroupException
    {
        try
        {
            String thinggroupName = this.getName();
            // Persisted membership is cleared only for a group that has an ID.
            if(this.hasID())
            {
                PlatformSubsystem.getModelProvider().getThingGroupMembersModelProvider().deleteAllMembers(thinggroupName);
            }

            // capture the current members before clearing so they can be audited afterwards
            EntityReferenceCollection clonedMemberChildrenForAuditAfterClear = memberChildren.getEntityCollection();

            // Clearing happens after the provider call, so a provider failure leaves the in-memory
            // members in place.
            memberChildren.clear();
            
            generateAuditEntriesForDeletedMembers(clonedMemberChildrenForAuditAfterClear);

            ThingGroupManager.getInstance().invalidateCaches();

            // A summary entry naming the group is written only when the audit subsystem allows
            // this category and key, in addition to the per-member entries above.
            if(AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.ThingGroupMemberships", "com.brilabex.thinggroups.ThingGroup.DeletedAllChildMembers"))
            {
                ValueCollection messageArgs = new ValueCollection();
                messageArgs.put("thingGroupName", new StringPrimitive(this.getName()));
                AuditEntry entry = new AuditEntry("audit.AuditCategory.ThingGroupMemberships", "com.brilabex.thinggroups.ThingGroup.DeletedAllChildMembers", messageArgs);

                entry.setEntityReference(new EntityReference(this));
                AuditSubsystem.getSubsystemInstance().insertAudit(entry);
            }
        }
        catch(ThingGroupException tge)
        {
            throw tge;
        }
        catch(Exception e)
        {
            throw new ThingGroupException(e);
        }

    }

    private boolean isMemberReferenceToSelf(EntityReference entityReference)
    {
        // Both the name and the ThingGroup type must match, so a Thing that shares this group's
        // name can still be added.
        return this.getName().equals(entityReference.getName()) && (BrilabexRelationshipTypes.ThingGroup.equals(entityReference.getType()));
    }

    private EntityReference getMatchingEntityReference(String memberName, BrilabexRelationshipTypes memberType) throws ThingGroupInvalidMemberException, InvalidRequestException
    {
        // The type is checked outside the try, so its exception is thrown as is.
        checkMemberType(memberType);

        try
        {
            // validate the member name before looking up the entity
            EntityUtilities.validateEntityName(memberName);
            // May return null; callers treat null as an entity that is not found for the current
            // execution context.
            return EntityReference.findByName(memberName, memberType);
        }
        catch(InvalidRequestException ire)
        {
            // InvalidRequestException from name validation passes through, while any other
            // failure, including lookup errors, becomes "Entity not found".
            throw ire;
        }
        catch(Exception e)
        {
            throw new ThingGroupInvalidMemberException("Entity not found", e);
        }

    }

    /**
     * Check member type.
     * 
     * @param memberType
     *        the member type
     * @throws ThingGroupInvalidMemberException
     *         the thing model invalid member exception
     */
    private void checkMemberType(BrilabexRelationshipTypes memberType) throws ThingGroupInvalidMemberException
    {
        // Unknown and every type other than Thing and ThingGroup fail.
        if(!BrilabexRelationshipTypes.Thing.equals(memberType) && !BrilabexRelationshipTypes.ThingGroup.equals(memberType))
        {
            throw new ThingGroupInvalidMemberException("Must be of type Thing or ThingGroup");
        }
    }

    private InfoTable getMembersAsEntityReferenceWithDescription(int maxItems) throws ThingGroupException
    {
        InfoTable it = null;

        try
        {
            // Rows carry name, description and type, and only members whose reference resolves are
            // added.
            it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReferenceWithDescription");
            ValueCollection values = null;

            int nItemCount = 0;
            EntityReferenceCollection members = memberChildren.getEntityCollection();

            if(members != null)
            {
                for(EntityReference member : members)
                {
                    // check to make sure the entity the visible for the caller
                    RootEntity entity = member.getReference();
                    if(entity != null)
                    {
                        values = new ValueCollection();
                        values.put("name", new StringPrimitive(member.getName()));
                        values.put("description", new StringPrimitive(member.getDescription()));
                        values.put("type", new StringPrimitive(member.getType().name()));
                        
                        it.addRow(values);
                        
                        nItemCount++;
                        if(nItemCount >= maxItems)
                            break;
                    }
                }

                // Sorting on name runs only when at least one row was added.
                if(it.getRowCount() > 0)
                {
                    SortCollection sorters = new SortCollection();
                    sorters.addSort(new GenericSorter("name", true, false));
                    it.sortRows(sorters);
                }
            }
        }
        catch(Exception e)
        {
            throw new ThingGroupException(e);
        }

        return it;
    }

    // Builds a row holding only name; it serves the ThingNames and ThingGroupNames tables and is
    // the base of hierarchy rows.
    private ValueCollection createValueCollectionForDataShapeWithNames(EntityReference member)
    {
        ArgumentValidator.validateNotNull(member, "member cannot be null.");
        
        ValueCollection value = new ValueCollection();
        value.put("name", new StringPrimitive(member.getName()));
        return value;
    }

    // Extends the name-only row with the member type and the name of the group that directly
    // contains the member.
    private ValueCollection createValueCollectionForDataShapeWithRelationships(EntityReference member, BrilabexRelationshipTypes entityType, String parentName)
    {
        ArgumentValidator.validateNotNull(member, "member cannot be null.");
        ArgumentValidator.validateNotNull(entityType, "entityType cannot be null.");
        ArgumentValidator.validateNotNull(parentName, "parentName cannot be null.");
        
        ValueCollection value = createValueCollectionForDataShapeWithNames(member);
        value.put("type", new StringPrimitive(entityType.toString()));
        value.put("thingGroupParentName", new StringPrimitive(parentName));
        return value;
    }

    /*
     * Queue up audit entries for any members that were added within the specified collection
     */
    private void generateAuditEntriesForAddedMembers(EntityReferenceCollection collection)
    {
        for(EntityReference entry : collection)
        {
            // Any type other than Thing gets the ThingGroup key.
            String messageKey = BrilabexRelationshipTypes.Thing.equals(entry.getType()) ? "com.brilabex.thinggroups.ThingGroup.AddedThingAsChildMember" : 
                                                                "com.brilabex.thinggroups.ThingGroup.AddedThingGroupAsChildMember";

            ThingGroupAuditUtilities.insertMembershipAuditEntryForThingGroup(this, entry.getName(), messageKey);
        }
    }

    /*
     * Queue up audits for any members that were deleted from the specified collection
     */
    private void generateAuditEntriesForDeletedMembers(EntityReferenceCollection collection)
    {
        // A null collection produces no entries.
        if(collection != null)
        {
            for(EntityReference memberReference : collection)
            {
                String messageKey = BrilabexRelationshipTypes.Thing.equals(memberReference.getType()) ? "com.brilabex.thinggroups.ThingGroup.DeletedThingAsChildMember" : 
                                                                              "com.brilabex.thinggroups.ThingGroup.DeletedThingGroupAsChildMember";
                
                ThingGroupAuditUtilities.insertMembershipAuditEntryForThingGroup(this, memberReference.getName(), messageKey);
            }
        }
    }

    private EntityReferenceCollection getVisibleMembers()
    {
        // Add the members to the list.
        EntityReferenceCollection visibleMembers = new EntityReferenceCollection();
        for(EntityReference member : getMembers().getEntityCollection())
        {
            // Unresolved references are left out, so serialized output omits members the current
            // context cannot resolve.
            if(member.getReference() != null)
            {
                // Add the member only if it is visible.
                visibleMembers.addMember(member);
            }
        }
        return visibleMembers;
    }
}
