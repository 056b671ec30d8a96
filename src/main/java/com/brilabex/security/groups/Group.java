/*
 * Models a security group whose members are references to users or other groups, and exposes
 * services to edit, query and serialize that membership. The stored membership lives in _members,
 * and edits write the whole member collection back through persistGroupMembers. The AssignMembers,
 * AddMember and DeleteMember services also write audit entries, invalidate every user's security
 * context and re-initialize relationships. A group named "Users" is special: its membership is
 * computed from all users rather than stored, and those three services reject changes to it.
 * During an import, deserialized members go to a separate imported map, and differences are
 * computed over the union of both maps.
 */
package com.brilabex.security.groups;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.GroupUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.organizations.Organization;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.OrganizationManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.audit.AuditSubsystem;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The "Members" mapping points single-member lookups at GetGroupMember and listings at
 * GetGroupMembers; no delete service is named for it.
 */
@BrilabexServiceMappings(
		mappings = {
				@BrilabexServiceMapping(
						name = "Members",
						description = "Group members",
						queryService = "GetGroupMember",
						deleteService = "",
						listService = "GetGroupMembers"
				)
		}
)
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class Group extends ServiceProviderEntity {

	// Audit message keys shared by the bulk AssignMembers path and the single-member services.
	private static final String MESSAGE_KEY_AUDIT_GROUP_MEMBER_REMOVED = "audit.Groups.Removed";
	private static final String MESSAGE_KEY_AUDIT_GROUP_MEMBER_ADDED = "audit.Groups.Added";
    // Used only by getOrganizationalEntities, to log failures while scanning organizations.
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Group.class);
    // Holds members read while an import is active (see setMembersWithContext), kept apart from
    // the live _members. Unlike _members it has no ModelProperty annotation, and
    // clearImportedMembers sets it to null, so readers must check for null.
    private EntityReferenceTypeMap _importedMembers = new EntityReferenceTypeMap();

    // Stored membership. Edit methods mutate this instance in place; only setMembers replaces it.
    @ModelProperty(key="members", dbtype=BaseTypes.STRING)
    private EntityReferenceTypeMap _members = new EntityReferenceTypeMap();

	// The SCIM fields start empty; fromXML fills them from element attributes and fromJSON uses ""
	// when a key is absent.
	@ModelProperty(key = "scimId", dbtype = BaseTypes.STRING)
	private String _scimId = "";

	@ModelProperty(key = "scimExternalId", dbtype = BaseTypes.STRING)
	private String _scimExternalId = "";

	@ModelProperty(key = "scimDisplayName", dbtype = BaseTypes.STRING)
	private String _scimDisplayName = "";

    // For the group named "Users", a fresh map is built from every user on each call, so changes
    // made to the returned map are not kept. Any other group returns the live _members, which
    // callers can mutate directly.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EntityReferenceTypeMap getMembers() {
    	if ("Users".equals(this.getName())) {
    		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
    		members.addMembers(UserManager.getInstance().getEntityCollection().toEntityReferenceCollection());
    		return members;
    	}
    	return _members;
    }
    
    // Replaces the map reference only: no persistence, no license check, no audit and no
    // security-context invalidation.
    public void setMembers(EntityReferenceTypeMap members) {
    	_members = members;
    }

    // Merges into the existing map without a license check or persisting.
    public void addMembers(EntityReferenceTypeMap members) {
    	_members.addMembers(members);
    }

    // Makes the table the group's full membership. Example: members {A,B} and rows {B,C} give
    // currentMembers {B} and newMembers {C}; the final set is {B,C}, A gets a removed audit and C
    // an added one. With a null table nothing changes, but the relationship refresh at the end
    // still runs.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="AssignMembers", description="Assign a list of users/groups to this group", category="Members")
    public void AssignMembers(
            @BrilabexServiceParameter(name="members", description="Members", baseType="INFOTABLE", aspects={"dataShape:Principal"}) InfoTable members
    ) throws Exception {

        // No changes accepted for Users group
        if (this.getName().equals("Users")) {
    		throw new InvalidRequestException("Cannot Edit Members For The Users Group", StatusCode.STATUS_NOT_ACCEPTABLE);
    	}

		// newMembers are rows not yet in the group and currentMembers are rows already in it.
		// membersBeforeChanges is taken before _members is cleared and serves both the license
		// rollback and the removed-member audit.
		EntityReferenceCollection newMembers = new EntityReferenceCollection();
		EntityReferenceCollection currentMembers = new EntityReferenceCollection();
		EntityReferenceCollection membersBeforeChanges = _members.getEntityCollection();

		if (members != null) {
			for (ValueCollection row : members.getRows()){

				String name = (String) row.getValue("name");
				String type = (String) row.getValue("type");
				// A blank type leaves Unknown, which is handed to findByName as is.
				BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;

				//set the type value if possible
				if (StringUtilities.isNonEmpty(type)) {
					try {
						// valueOf needs an exact enum constant name; any other text becomes a 406
						// naming the bad type.
						entityType = BrilabexRelationshipTypes.valueOf(type);
					} catch (Exception eType) {
						throw new InvalidRequestException("Invalid Type: ["+type+"]", StatusCode.STATUS_NOT_ACCEPTABLE);
					}
				}
				EntityReference entityReference = EntityReference.findByName(name, entityType);
				// no ref to self
				if(entityReference.getName().equals(this.getName()) && entityReference.getType() == BrilabexRelationshipTypes.Group) {
					throw new InvalidRequestException("Cannot add a group to itself", StatusCode.STATUS_NOT_ACCEPTABLE);
				}
				if (!_members.containsMember(entityReference)) {
					newMembers.addMember(entityReference);
				} else {
					currentMembers.addMember(entityReference);
				}
			}
			// Keeps only the resubmitted existing members, which drops every member missing from
			// the table.
			_members.clear();
			_members.addMembers(currentMembers);
			// check any license limits for the group
			if (!LicensingSubsystem.getSubsystemInstance().canAddUsersToLicenseNamedGroup(this, newMembers)) {
				// reset to previous members and throw
				_members.clear();
				// On a license refusal the pre-call membership is restored before throwing, so a
				// failed call changes nothing in memory.
				_members.addMembers(membersBeforeChanges);
				String msg = "You have reached the licensed limit for group " + this.getName();
				// This limit failure is reported with an internal-error status, not 406.
				throw new InvalidRequestException(msg, StatusCode.STATUS_INTERNAL_ERROR);
			}
			// licensing check out
			_members.addMembers(newMembers);
			// Done once per bulk call, after the in-memory set is final and before it is
			// persisted.
			UserManager.getInstance().invalidateAllSecurityContexts();

			persistGroupMembers();

			// A former member counts as removed when it was not resubmitted in the table.
			membersBeforeChanges.forEach(member -> {
				if (!currentMembers.containsMember(member)) {
					this.generateAuditRecords(member, MESSAGE_KEY_AUDIT_GROUP_MEMBER_REMOVED);
				}
			});
			// Only members that were not already in the group get an added audit record.
			newMembers.forEach(member -> this.generateAuditRecords(member, MESSAGE_KEY_AUDIT_GROUP_MEMBER_ADDED));
		}

		// Trigger ER update
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
    }

    // Resolves the name and type to a reference, then adds it through addGroupMember (self check,
    // license check, persist). Only after that succeeds does it audit, invalidate security
    // contexts and refresh relationships, so a failed add leaves no audit record.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="AddMember", description="Add a user/group to this group", category="Members")
    public void AddMember(
            @BrilabexServiceParameter(name="member", description="Member", baseType="STRING") String member,
            @BrilabexServiceParameter(name="type", description="Member type", baseType="STRING") String type
    ) throws Exception {

        // No changes accepted for Users group
        if (this.getName().equals("Users")) {
    		throw new InvalidRequestException("Cannot Edit Members For The Users Group", StatusCode.STATUS_NOT_ACCEPTABLE);
    	}

		// Same type resolution as in AssignMembers: blank means Unknown and an unknown name means
		// 406.
		BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;

		//set the type value if possible
		if (StringUtilities.isNonEmpty(type)) {
			try {
				entityType = BrilabexRelationshipTypes.valueOf(type);
			} catch (Exception eType) {
				throw new InvalidRequestException("Invalid Type: ["+type+"]", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}

		EntityReference entityReference = EntityReference.findByName(member, entityType);

		addGroupMember(entityReference);

		generateAuditRecords(entityReference, MESSAGE_KEY_AUDIT_GROUP_MEMBER_ADDED);
	    UserManager.getInstance().invalidateAllSecurityContexts();

		// Trigger ER update
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
    }
    
    // Removes one member and persists at once, because ContextType.NONE is not a secondary
    // operation. The removal is then audited, security contexts are invalidated and relationships
    // refreshed.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="DeleteMember", description="Remove a user/group from this group", category="Members")
    public void DeleteMember(
            @BrilabexServiceParameter(name="member", description="Member", baseType="STRING") String member,
            @BrilabexServiceParameter(name="type", description="Member type", baseType="STRING") String type
    ) throws Exception {

        // No changes accepted for Users group
        if (this.getName().equals("Users")) {
    		throw new InvalidRequestException("Cannot Edit Members For The Users Group", StatusCode.STATUS_NOT_ACCEPTABLE);
    	}

		BrilabexRelationshipTypes entityType = BrilabexRelationshipTypes.Unknown;

		//set the type value if possible
		if (StringUtilities.isNonEmpty(type)) {
			try {
				entityType = BrilabexRelationshipTypes.valueOf(type);
			} catch (Exception eType) {
				throw new InvalidRequestException("Invalid Type: ["+type+"]", StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}

		EntityReference entityReference = EntityReference.findByName(member, entityType);

		deleteGroupMember(entityReference, ContextType.NONE);

		generateAuditRecords(entityReference, MESSAGE_KEY_AUDIT_GROUP_MEMBER_REMOVED);
	    UserManager.getInstance().invalidateAllSecurityContexts();

		// Trigger ER update
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
    }

	// Writes nothing when the audit subsystem disallows this category and key. The entityname and
	// groupname arguments fill the message, and the entry is linked to this group rather than to
	// the member.
	private void generateAuditRecords(EntityReference entityReference, String messageKey){
		if (AuditSubsystem.isAuditEntryAllowed("audit.AuditCategory.SecurityConfiguration", messageKey)) {
			ValueCollection messageArgs = new ValueCollection();
			messageArgs.put("entityname", new StringPrimitive(entityReference.getName()));
			messageArgs.put("groupname", new StringPrimitive(this.getName()));

			AuditEntry auditEntry = new AuditEntry("audit.AuditCategory.SecurityConfiguration", messageKey, messageArgs);
			auditEntry.setEntityReference(new EntityReference(this));
			AuditSubsystem.getSubsystemInstance().insertAudit(auditEntry);
		}
	}

    // Public entry point that does not check for the "Users" group; that guard exists only in the
    // services. The license check covers a single member here, whereas AssignMembers checks the
    // whole batch of new members.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void addGroupMember(EntityReference member) throws Exception {
    	// no ref to self
    	if(member.getName().equals(this.getName()) && member.getType() == BrilabexRelationshipTypes.Group) {
    		throw new InvalidRequestException("Cannot add a group to itself", StatusCode.STATUS_NOT_ACCEPTABLE);
    	}
    	// check any license limits for the group
    	if (LicensingSubsystem.getSubsystemInstance().canAddUserToLicenseNamedGroup(this, member)) {
			// The member is added only when the license allows it; on refusal the exception skips
			// persistence.
			_members.addMember(member);
		} else {
    		String msg = "You have reached the licensed limit for group " + this.getName();
    		throw new InvalidRequestException(msg, StatusCode.STATUS_INTERNAL_ERROR);
    	}
		persistGroupMembers();
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void deleteGroupMember(EntityReference member) throws Exception {
    	deleteGroupMember(member, ContextType.NONE);
    }

    @BrilabexExtensionApiMethod(since = { 9, 0 })
    public void deleteGroupMember(EntityReference member, ContextType contextType) throws Exception {
    	_members.removeMember(member);
    	if(!contextType.isSecondaryOperation()) {
    		persistGroupMembers();
    	}
    }

	@BrilabexExtensionApiMethod(since = {7,4})
	public void deleteAllGroupMembers() throws Exception {
		_members.clear();
		persistGroupMembers();
	}

    // Writes the complete member collection under this group's ID. It goes through getMembers, so
    // for a group named "Users" the collection written is the computed all-users list.
    private void persistGroupMembers() throws Exception {
		PlatformSubsystem.getModelProvider().getGroupModelProvider().setMembers(this.getID(),this.getMembers().getEntityCollection());
    }

	public EntityReferenceTypeMap getImportedMembers() {
		return _importedMembers;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
    public EntityReferenceCollection getGroups() {
    	return GroupUtilities.getGroups(this);
    }

    // Reads _members directly, so for "Users" it returns the stored members filtered by type, not
    // the computed all-users list.
    public EntityReferenceCollection getGroupMembers(BrilabexRelationshipTypes type) {
        return _members.getEntityCollection(type);
    }

    private void setImportedMembers(EntityReferenceTypeMap value) {
    	_importedMembers = value;
    }

	// After this call getImportedMembers returns null until setMembersWithContext runs during an
	// import.
	public void clearImportedMembers() {
		_importedMembers = null;
	}

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="GetGroupMembers", description="Get a list of members in this group", category="Members")
    @BrilabexServiceResult(name="result", description="Group Members", baseType="INFOTABLE", aspects={"dataShape:GroupMember"})
    public InfoTable GetGroupMembers() throws Exception {
        // No type or name filter, capped at 500 rows.
        return QueryGroupMembers(null, null, new Double(500));
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="GetGroupMember", description="Get members by name in this group")
    @BrilabexServiceResult(name="result", description="Group Member", baseType="INFOTABLE", aspects={"dataShape:GroupMember"})
    public InfoTable GetGroupMember(@BrilabexServiceParameter(name="name", description="Field name", baseType="STRING") String name) throws Exception {
        // The name goes through the same like filter as QueryGroupMembers, so any visible member
        // the filter accepts is returned. Only an empty result raises 404.
        InfoTable result = QueryGroupMembers(null, name, new Double(500));
        if (result.getRowCount() > 0) return result;
    	else
    		throw new InvalidRequestException("Member " + name + " does not exist in group " + this.getName(), StatusCode.STATUS_NOT_FOUND);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="QueryGroupMembers", description="Query a list of members in this group", category="Members")
    @BrilabexServiceResult(name="result", description="Group Members", baseType="INFOTABLE", aspects={"dataShape:GroupMember"})
    public InfoTable QueryGroupMembers(
            @BrilabexServiceParameter(name="types", description="Entity types", baseType="JSON") JSONObject types,
            @BrilabexServiceParameter(name="filter", description="Term filter", baseType="STRING") String filter,
            @BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems
    ) throws Exception {

        // Create an infotable to return from the shape
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("GroupMember");

        // Create a type filter
        LinkedHashSet<BrilabexRelationshipTypes> entityTypes = null;
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                // Expects a shape like {"items":["User","Group"]}. An unrecognized name stops
                // parsing silently and keeps the types added so far; an empty set applies no type
                // filtering.
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i=0; i<typeNames.length(); ++i)
                        entityTypes.add(BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                }
            } catch(Exception e) {
            }
        }

        LikeFilter nameFilter = null;
        if (filter != null) {
            // The filter text is escaped before LikeFilter builds its pattern from it.
            filter = StringUtilities.escapeBrilaBexSpecialCharacters(filter);
            nameFilter = new LikeFilter("name", filter,true,true,false);
        }

        EntityReferenceCollection members = _members.getEntityCollection();
        if (this.getName().equals("Users")) {
        	members = UserManager.getInstance().getEntityCollection().toEntityReferenceCollection();
        }

        for (EntityReference member : members) {

            // Filter by entity type if they were provided
            if (CollectionUtilities.isNonEmpty(entityTypes) && !entityTypes.contains(member.getType())) continue;

            // Filter by name if they were provided
            if (nameFilter != null && !nameFilter.evaluateValue(new StringPrimitive(member.getName()))) continue;

            try {
                // A member whose entity cannot be loaded, is null or is not visible gives no row.
                // Per-member exceptions are swallowed so one bad reference does not abort the
                // whole query.
                RootEntity entity = member.getReferenceDirect();
                if(null == entity || !entity.isVisible())
                	continue;

            	// Copy any fields needed to the output data item
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(member.getName()));
                values.put("description", new StringPrimitive(member.getDescription()));
                values.put("type", new StringPrimitive(member.getType().name()));
                it.addRow(values);

            } catch (Exception e) {}
        }

        // Sort the table
        SortCollection sorters = new SortCollection();
        // Sorting happens before truncation, so the rows kept are the first ones in name order.
        sorters.addSort(new GenericSorter("name", true, false));
        it.sortRows(sorters);

        // Truncate the results if necessary to the max specified
        int max = (maxItems != null) ? maxItems.intValue() : 500;
        if (max > 0 && it.getRowCount() > max) {
            it.getRows().subList(max, it.getRowCount()).clear();
        }

        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="GetGroups", description="Get list of groups that this group is a member of", category="Members")
    @BrilabexServiceResult(name="result", description="Result", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
    public InfoTable GetGroups() throws Exception {

        // Create an infotable to return from the shape
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // One row per containing group, with only name and description filled.
        EntityReferenceCollection groups = this.getGroups();
        for(EntityReference principal : groups) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }

        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="GetOrganizationalUnits", description="Get list of organizational units that this group is a member of", category="Members")
    @BrilabexServiceResult(name="result", description="Result", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
    public InfoTable GetOrganizationalUnits() throws Exception {

        // Create an infotable to return from the shape
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // Organizational units come from getOrganizationalEntities, so they include units reached
        // through containing groups.
        EntityReferenceCollection organizations = this.getOrganizationalUnits();
        for(EntityReference principal : organizations) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }

        return it;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name="GetOrganizations", description="Get list of organizations that this group is a member of", category="Members")
    @BrilabexServiceResult(name="result", description="Result", baseType="INFOTABLE", aspects={"dataShape:EntityList"})
    public InfoTable GetOrganizations() throws Exception {

        // Create an infotable to return from the shape
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // Same derivation as GetOrganizationalUnits, filtered to the Organization type.
        EntityReferenceCollection organizations = this.getOrganizations();
        for(EntityReference principal : organizations) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(principal.getName()));
            values.put("description", new StringPrimitive(principal.getDescription()));
            it.addRow(values);
        }

        return it;
    }

    @Override
    public void dispose() throws Exception {
    	super.dispose();
    }

    public EntityReferenceCollection getOrganizationalUnits() {
    	return this.getOrganizationalEntities().getEntityCollection(BrilabexRelationshipTypes.OrganizationalUnit);
    }

    public EntityReferenceCollection getOrganizations() {
    	return this.getOrganizationalEntities().getEntityCollection(BrilabexRelationshipTypes.Organization);
    }

    public EntityReferenceTypeMap getOrganizationalEntities() {
    	// Passes the containing groups along, so a unit that lists a parent group also counts for
    	// this group.
    	EntityReferenceCollection groups = this.getGroups();
    	return getOrganizationalEntities(groups);
    }

    // Scans every organization for units whose principals include this group or any of the given
    // groups. Example: this group G sits in group P, and organization O has a unit U containing P;
    // U is then included. Any failure is logged and whatever was collected so far is returned.
    public EntityReferenceTypeMap getOrganizationalEntities(EntityReferenceCollection groups) {
    	EntityReferenceTypeMap organizations = new EntityReferenceTypeMap();
    	EntityReference me = new EntityReference(this);
    	try {
			for(RootEntity entity : OrganizationManager.getInstance().getEntityCollection().values()) {
				// A ClassCastException from a non-Organization entry would end the scan through
				// the catch below.
				Organization organization = (Organization)entity;
				organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(me));
				for(EntityReference group : groups) {
					organizations.addMembers(organization.getOrganizationalUnitsForPrincipal(group));
				}
			}
		} catch (Exception e) {
			LogUtilities.logInstanceError(this.getName(), _logger, "Unable to load organizations : " + e.getMessage());
		}
    	return organizations;
    }

    @Override
    public InfoTable toInfoTable() {
        try {
            // Get the base infotable definition
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Group);
            it.addRow(this.toValueCollection());
            return it;
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.Group;
    }

    // Reads the base properties, then the Members child element and the SCIM attributes. Failures
    // are returned as an exceptionally completed future instead of being thrown.
    public static CompletableFuture<Group> fromXML(Element element, SerializationOptions options) {
        try {
            Group entity = new Group();

            // Read in the base properties
            entity.readRootEntityFromXML(element, options);

    		// Get the member information
    		EntityReferenceTypeMap members = new EntityReferenceTypeMap();
    		Element elementMembers = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.Members.name());
    		if (elementMembers != null) {
    			// Member entries without a type are read as users.
    			EntityReferenceCollection principals = EntityReferenceCollection.fromXMLWithDefault(elementMembers, BrilabexRelationshipTypes.User);
                members.addMembers(principals);
                // Routed by import state. When the Members element is absent, neither member map
                // is touched.
                entity.setMembersWithContext(members);
    		}

    		// DOM getAttribute returns an empty string for a missing attribute, so absent SCIM
    		// values become "".
    		entity.setScimId(element.getAttribute("scimId"));
    		entity.setScimExternalId(element.getAttribute("scimExternalId"));
    		entity.setScimDisplayName(element.getAttribute("scimDisplayName"));

            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // During an import the incoming members are kept aside in _importedMembers, so the live
    // membership is not replaced while the import runs.
    public void setMembersWithContext(EntityReferenceTypeMap members) {
            if (ThreadLocalContext.isImportActive()) {
            	setImportedMembers(members);
            } else {
            	setMembers(members);
            }
    }

    public EntityReferenceTypeMap getMembersWithContext() {
        return ThreadLocalContext.isImportActive() ? getImportedMembers() : getMembers();
    }

    // JSON counterpart of fromXML: members default to the User type and missing SCIM keys become
    // "".
    public static CompletableFuture<Group> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        try {
            Group entity = new Group();

            // Read in the base properties
            entity.readRootEntityFromJSON(jsonObject, options);

            // Get the member information
            EntityReferenceTypeMap members = new EntityReferenceTypeMap();
            JSONArray jsonMembers = jsonObject.optJSONArray("members");
            if (jsonMembers != null) {
                EntityReferenceCollection principals = EntityReferenceCollection.fromJSONWithDefault(jsonMembers, BrilabexRelationshipTypes.User);
                members.addMembers(principals);
                entity.setMembersWithContext(members);
            }

            entity.setScimId(jsonObject.optString("scimId", ""));
            entity.setScimExternalId(jsonObject.optString("scimExternalId", ""));
            entity.setScimDisplayName(jsonObject.optString("scimDisplayName", ""));

            return CompletableFuture.completedFuture(entity);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();
            this.writeRootEntityToJSON(jsonObject, options);

            jsonObject.put("scimId", _scimId);
            jsonObject.put("scimExternalId", _scimExternalId);
            jsonObject.put("scimDisplayName", _scimDisplayName);

            // Output the member information
            EntityReferenceCollection entityReferenceCollection = this.getMembers().getEntityCollection();
            jsonObject.put("members", entityReferenceCollection.toJSON());
            if (options.isExport()) {
				this.writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
        	Element element = doc.createElement(name);
            this.writeRootEntityToXML(element, options);

            element.setAttribute("scimId", this.getScimId());
            element.setAttribute("scimExternalId", this.getScimExternalId());
            element.setAttribute("scimDisplayName", this.getScimDisplayName());

            // Output the member information
            EntityReferenceCollection entityReferenceCollection = this.getMembers().getEntityCollection();
            if (options.isExport()) {
                Collections.sort(entityReferenceCollection);
            }

			Element eMembers = entityReferenceCollection.toXML(doc, BrilabexRelationshipTypes.Members.name());
            element.appendChild(eMembers);

            if (options.isExport()) {
            	this.writeConfigurationChangesToXML(element);
			}

			return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        DifferenceCollection difference = super.getDifferences(other);

        if (other instanceof Group) {
            Group otherGroup = (Group) other;

            difference.checkCollectionDifference(getMergedMembers().getEntityCollection(), otherGroup.getMergedMembers().getEntityCollection(), "members", this);
            difference.checkStringDifference(this.getScimId(), otherGroup.getScimId(), "scimId", this);
            difference.checkStringDifference(this.getScimExternalId(), otherGroup.getScimExternalId(), "scimExternalId", this);
            difference.checkStringDifference(this.getScimDisplayName(), otherGroup.getScimDisplayName(), "scimDisplayName", this);
        }

        return difference;
    }

    // Live members first, then imported ones; the imported map is skipped once it has been cleared
    // to null.
    private EntityReferenceTypeMap getMergedMembers() {
        EntityReferenceTypeMap mergedMembers = new EntityReferenceTypeMap();
        mergedMembers.putAll(getMembers());

        if (getImportedMembers() != null) {
        	mergedMembers.putAll(getImportedMembers());
        }

        return mergedMembers;
    }

    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(isLocalOnly = true, name="SetHomeMashup", description="Calling SetHomeMashup on Groups is not supported", category="Mashups")
    public void SetHomeMashup(@BrilabexServiceParameter(name="name", description="Home mashup name", baseType="MASHUPNAME") String name) throws Exception {
    	throw new Exception("Calling the SetHomeMashup service on a UserGroup is not supported");
    }

    @Override
    public void setHomeMashup(String name) {
    	super.setHomeMashup("");
    }

    @Override
    public String getHomeMashup() {
        return "";
    }

	public String getScimId() {
		return _scimId;
	}

	public void setScimId(String scimId) {
		this._scimId = scimId;
	}

	public String getScimExternalId() {
		return _scimExternalId;
	}

	public void setScimExternalId(String scimExternalId) {
		this._scimExternalId = scimExternalId;
	}

	public String getScimDisplayName() {
		return _scimDisplayName;
	}

	public void setScimDisplayName(String scimDisplayName) {
		this._scimDisplayName = scimDisplayName;
	}

	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
		super.scanDependencies(entityDependencyContext);
		EntityDependencyHelper.scanGroup(this, entityDependencyContext);
	}
}
