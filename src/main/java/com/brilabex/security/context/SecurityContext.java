package com.brilabex.security.context;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * A SecurityContext is a reference to an entity that represents the actual
 * security context that an action is authorized with. Typically the security
 * context is either a User or a Group.
 */
@BrilabexExtensionApiClass(
        since = {6, 6}
)
public final class SecurityContext extends EntityReference {
    /**
     * Account associated with this context
     */
    private String account = "";
    /**
     * Collection of groups that apply to the entity context
     */
    private EntityReferenceCollection groups = new EntityReferenceCollection();

    /**
     * Collection of organizations that apply to the entity context
     */
    private EntityReferenceCollection organizations = new EntityReferenceCollection();

    /**
     * Collection of organizationalUnits that apply to the entity context
     */
    private EntityReferenceCollection organizationalUnits = new EntityReferenceCollection();

    /**
     * Is this context the SuperUserContext
     */
    private boolean _isSuperUserContext = false;

    /**
     * Create an SecurityContext with blank ID and name
     */
    public SecurityContext() {
        super();
    }

    /**
     * Create a reference to a root entity
     */
    public SecurityContext(RootEntity entity) {
        super(entity);
    }

    /**
     * Create a reference to a symbolic name. The RelationshipType must be provided.
     */
    public SecurityContext(String name, BrilabexRelationshipTypes type) {
        super(name, type);
    }

    /**
     * Indicates if this SecurityContext is an administrative context
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public boolean isAdministrativeAccount() {
        // The SuperUser flag is checked first and wins, so a SuperUser context is administrative
        // even though it carries no groups.
        if (isSuperUserContext())
            return true;

        // Membership is tested by group name against this context's group collection only. Nothing
        // is looked up again in the security model.
        if (hasGroup("Administrators"))
            return true;

        // A context named Administrator counts as administrative even without the Administrators
        // group.
        if (getName().equals("Administrator"))
            return true;

        return false;
    }

    /**
     * Indicates if this SecurityContext is an auditor context
     */
    @BrilabexExtensionApiMethod(
            since = {9, 0, 0}
    )
    public boolean isAuditor() {
        // Every administrative context is also an auditor, so this never returns false for one.
        if (isAdministrativeAccount())
            return true;

        return hasGroup("Auditors");
    }

    /**
     * Indicates if this SecurityContext is an administrative context or is SecurityAdministrators
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public boolean isSecurityAdministratorAccount() {
        // These are the same three tests as isAdministrativeAccount, plus the
        // SecurityAdministrators group. Any administrative context therefore also passes here.
        if (isSuperUserContext())
            return true;

        if (hasGroup("Administrators"))
            return true;

        if (getName().equals("Administrator"))
            return true;

        if (hasGroup("SecurityAdministrators"))
            return true;

        return false;
    }

    /**
     * Create a SuperUser security context
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public static SecurityContext createSuperUserContext() {
        SecurityContext context;

        // If no SuperUser entity is found, a reference is built from the name alone. The context
        // is still flagged as SuperUser either way.
        final User superuser = UserManager.getInstance().getEntityDirect("SuperUser");
        if (superuser != null) {
            context = new SecurityContext(superuser);
        } else {
            context = new SecurityContext("SuperUser", BrilabexRelationshipTypes.User);
        }

        // Privilege comes from this flag, not from group membership; the groups collection stays
        // empty.
        context._isSuperUserContext = true;
        return context;
    }

    /**
     * Create a SecurityContext wrapping the SystemUser
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public static SecurityContext createSystemUserContext() {
        final User systemUser = UserUtilities.getSystemUser();
        return systemUser.getSecurityContext();
    }

    /**
     * Create a SecurityContext from a reference to a user
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public static SecurityContext createUserContext(final User user) {
        // The supplier may run twice: once optimistically and again under the read lock. It must
        // only build and return a new context.
        return SecurityModelLock.createSecurityContextInLock(() -> {
            SecurityContext context = new SecurityContext(user);
            // Groups must be assigned before the organizational lookup, which is computed from
            // them.
            context.groups = user.getGroups();
            EntityReferenceTypeMap organizationalEntities = user.getOrganizationalEntities(context.groups);
            context.organizationalUnits = organizationalEntities.getEntityCollection(BrilabexRelationshipTypes.OrganizationalUnit);
            context.organizations = organizationalEntities.getEntityCollection(BrilabexRelationshipTypes.Organization);
            return context;
        });
    }

    /**
     * Create a SecurityContext from a user name
     */
    public static SecurityContext createUserContext(final String username) throws InvalidRequestException
    {
        // Any null result here is reported to the caller as not found.
        final User user = UserUtilities.findEnabledUser(username);

        if (user == null) {
            throw new InvalidRequestException("User [" + username + "] does not exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return createUserContext(user);
    }

    /**
     * Create a SecurityContext from a reference to a group
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public static SecurityContext createGroupContext(final Group group) {
        // This runs under the same lock rules as createUserContext, so this body may also run
        // twice.
        return SecurityModelLock.createSecurityContextInLock(() -> {
            SecurityContext context = new SecurityContext(group);
            context.groups = group.getGroups();
            // The group is added to its own list so that hasGroup with its name returns true. This
            // happens before the organizational lookup so the group's own organizations and units
            // are included.
            context.groups.add(new EntityReference(group));
            EntityReferenceTypeMap organizationalEntities = group.getOrganizationalEntities(context.groups);
            context.organizationalUnits = organizationalEntities.getEntityCollection(BrilabexRelationshipTypes.OrganizationalUnit);
            context.organizations = organizationalEntities.getEntityCollection(BrilabexRelationshipTypes.Organization);
            return context;
        });
    }

    /**
     * Create a SecurityContext for a thing, with no groups, organizations or organizational units
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public static SecurityContext createThingContext(final Thing entity) {
        // This is built outside SecurityModelLock. It reads nothing from the user and group model.
        SecurityContext context = new SecurityContext(entity);
        // The collections are empty rather than null, so hasGroup and hasOrganization return false
        // and toInfoTable emits empty nested tables.
        context.groups = new EntityReferenceCollection();
        context.organizationalUnits = new EntityReferenceCollection();
        context.organizations = new EntityReferenceCollection();
        return context;
    }

    /**
     * Gets the description of the referenced entity, or empty if it cannot be found
     */
    @Override
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public String getDescription() {
        try {
            // Any failure, including a name with no entity, gives an empty description instead of
            // an exception.
            return EntityReference.findByName(this.getName()).getDescription();
        } catch (Exception ignored) {
            // System User context doesn't correspond to any entity, so an
            // exception will be thrown when attempting to find it. Just
            // return empty for the description.
            return "";
        }
    }

    /**
     * Indicates if this SecurityContext represents the SuperUserContext.
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public boolean isSuperUserContext() {
        return _isSuperUserContext;
    }

    /**
     * Set whether this SecurityContext represents the SuperUserContext.
     */
    public void setIsSuperUserContext(boolean isSuperUserContext) {
        _isSuperUserContext = isSuperUserContext;
    }

    /**
     * Get the groups collection for this SecurityContext
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public EntityReferenceCollection getGroups() {
        // This returns the live collection rather than a copy; fromInfoTable adds to it directly.
        return groups;
    }

    /**
     * Tells if this security context has the specified group
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public boolean hasGroup(final String group) {
        // A null collection is treated as having no groups.
        if (groups == null) {
            return false;
        }
        // Only entries of type Group match, so an entity with the same name but another type is
        // not counted.
        return groups.containsMember(group, BrilabexRelationshipTypes.Group);
    }

    /**
     * Gets the collection of organizations that are associated to this security context.
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public EntityReferenceCollection getOrganizations() {
        return organizations;
    }

    /**
     * Tells if this security context has the specified organization
     * @param name organization name
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public boolean hasOrganization(String name) {
        // A null collection is treated as having no organizations.
        if (organizations == null) {
            return false;
        }
        return organizations.containsMember(name, BrilabexRelationshipTypes.Organization);
    }


    /**
     * Gets the collection of organizational units that are associated to this security context.
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public EntityReferenceCollection getOrganizationalUnits() {
        return organizationalUnits;
    }

    /**
     * Get an InfoTable representation of this SecurityContext
     */
    public InfoTable toInfoTable() {
        // The result is a single row. Groups, organizations and units are nested tables with one
        // name column each; for example, two groups give a groups table of two rows.
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("account", BaseTypes.STRING));
        it.addField(new FieldDefinition("isSuperUserContext", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("groups", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("organizations", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("organizationalUnits", BaseTypes.INFOTABLE));

        InfoTable itGroups = new InfoTable();
        itGroups.addField(new FieldDefinition("name", BaseTypes.STRING));
        // Only names are written. fromInfoTable rebuilds references from name and type alone.
        for (EntityReference group : groups) {
            ValueCollection groupValues = new ValueCollection();
            groupValues.put("name", new StringPrimitive(group.getName()));
            itGroups.addRow(groupValues);
        }

        InfoTable itOrganizations = new InfoTable();
        itOrganizations.addField(new FieldDefinition("name", BaseTypes.STRING));
        for (EntityReference organization : organizations) {
            ValueCollection organizationValues = new ValueCollection();
            organizationValues.put("name", new StringPrimitive(organization.getName()));
            itOrganizations.addRow(organizationValues);
        }

        InfoTable itOrganizationUnits = new InfoTable();
        itOrganizationUnits.addField(new FieldDefinition("name", BaseTypes.STRING));
        for (EntityReference organizationUnit : organizationalUnits) {
            ValueCollection organizationUnitValues = new ValueCollection();
            organizationUnitValues.put("name", new StringPrimitive(organizationUnit.getName()));
            itOrganizationUnits.addRow(organizationUnitValues);
        }

        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(getName()));
        values.put("account", new StringPrimitive(getAccount()));
        values.put("isSuperUserContext", new BooleanPrimitive(isSuperUserContext()));
        values.put("groups", new InfoTablePrimitive(itGroups));
        values.put("organizations", new InfoTablePrimitive(itOrganizations));
        values.put("organizationalUnits", new InfoTablePrimitive(itOrganizationUnits));

        it.addRow(values);
        return it;
    }

    /**
     * Create a SecurityContext from a value collection definition
     */
    public static SecurityContext fromInfoTable(InfoTable infoTable) {
        if (infoTable == null) {
            throw new IllegalArgumentException("infoTable was null");
        }
        // Zero rows or several rows are both rejected. A table holds exactly one context.
        if (infoTable.getRowCount().intValue() != 1) {
            throw new IllegalArgumentException("infoTable did not have one row");
        }

        // This starts from a fresh context, so names below are appended to empty collections.
        SecurityContext sc = new SecurityContext();
        ValueCollection vc = infoTable.getFirstRow();
        if (vc != null) {
            sc.setName(vc.getPrimitive("name").getStringValue());
            sc.setAccount(vc.getPrimitive("account").getStringValue());
            // The SuperUser flag is taken as-is from the table. No entity lookup backs it.
            sc.setIsSuperUserContext((Boolean) vc.getPrimitive("isSuperUserContext").getValue());

            InfoTablePrimitive itgp = (InfoTablePrimitive) vc.getPrimitive("groups");
            // A missing nested table leaves the matching collection empty instead of failing.
            if (itgp != null) {
                InfoTable itg = itgp.getValue();
                for (ValueCollection gvc : itg.getRows()) {
                    StringPrimitive gsp = (StringPrimitive) gvc.get("name");
                    String groupName = gsp.getStringValue();
                    // This adds through the getter, which returns the field itself, so the entry
                    // lands in this context.
                    sc.getGroups().add(new EntityReference(groupName, BrilabexRelationshipTypes.Group));
                }
            }
            InfoTablePrimitive itop = (InfoTablePrimitive) vc.getPrimitive("organizations");
            if (itop != null) {
                InfoTable ito = itop.getValue();
                for (ValueCollection ovc : ito.getRows()) {
                    StringPrimitive osp = (StringPrimitive) ovc.get("name");
                    String orgName = osp.getStringValue();
                    sc.getOrganizations().add(new EntityReference(orgName, BrilabexRelationshipTypes.Organization));
                }
            }
            InfoTablePrimitive itoup = (InfoTablePrimitive) vc.getPrimitive("organizationalUnits");
            if (itoup != null) {
                InfoTable itou = itoup.getValue();
                for (ValueCollection ouvc : itou.getRows()) {
                    StringPrimitive ousp = (StringPrimitive) ouvc.get("name");
                    String orgUnitName = ousp.getStringValue();
                    sc.getOrganizationalUnits().add(new EntityReference(orgUnitName, BrilabexRelationshipTypes.OrganizationalUnit));
                }
            }
        }
        return sc;
    }

    /**
     * Get the account that this context is associated with
     */
    @BrilabexExtensionApiMethod(
            since = {6, 6}
    )
    public String getAccount() {
        return account;
    }

    /**
     * Set the account that this context is associated with
     */
    public void setAccount(String value) {
        account = value;
    }
}
