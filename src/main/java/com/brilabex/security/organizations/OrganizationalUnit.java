/*
 * Holds an organizational unit's named set of user and group member references and exposes
 * services to add, delete, check and query them. Members live in two maps: the live map, and an
 * import map that fromXML and fromJSON fill instead while ThreadLocalContext reports an import in
 * progress. toXML, toJSON and getDifferences each first fold the import map into the live map and
 * then set it to null, so the import map reads as null afterwards until setImportedMembers is
 * called again. QueryMembers builds every member listing by filtering on type and name, dropping
 * members whose entity does not resolve or is not visible, and sorting by name.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class OrganizationalUnit extends NamedObject {
    /**
     * Members stored during import prior to them being resolved
     */
    private EntityReferenceTypeMap _importedMembers = new EntityReferenceTypeMap();

    // Live membership keyed by reference type; getMembers returns this same object, so a caller
    // that changes the returned map changes this unit.
    private EntityReferenceTypeMap _members = new EntityReferenceTypeMap();
    private OrganizationalUnitVector _vector = new OrganizationalUnitVector();

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void AssignMembers(InfoTable members) throws Exception {
        // Starting from a fresh map makes this a replace, not a merge, and a null table leaves the
        // unit with no members. Each row must carry string columns name and type, which go through
        // AddMember, so an unknown type aborts the loop and keeps only the rows before it.
        _members = new EntityReferenceTypeMap();
        if (null != members) {
            for (ValueCollection row : members.getRows()) {
                String name = (String) row.getValue("name");
                String type = (String) row.getValue("type");
                AddMember(name, type);
            }
        }

    }

    /**
     * @return the organizationalUnitVector
     */
    public OrganizationalUnitVector getOrganizationalUnitVector() {
        return _vector;
    }

    /**
     * @param value the organizationalUnitVector to set
     */
    public void setOrganizationalUnitVector(OrganizationalUnitVector value) {
        this._vector = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    @BrilabexServiceDefinition(name = "AddMember", description = "Add a user/group to this Organizational Unit", category = "Members")
    public void AddMember(
            @BrilabexServiceParameter(name = "member", description = "Member", baseType = "STRING") String member,
            @BrilabexServiceParameter(name = "type", description = "Member type must be set to either User or Group", baseType = "STRING") String type)
                    throws Exception {

        RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;

        // An empty or null type keeps Unknown, which is then passed to findByName. Otherwise the
        // text must match an enum constant name exactly, such as User or Group, because valueOf is
        // case-sensitive, or the request fails with status NOT_ACCEPTABLE.
        if (StringUtilities.isNonEmpty(type)) {
            try {
                entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(type);
            } catch (Exception eType) {
                throw (new InvalidRequestException("Invalid Type: [" + type + "]",
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE));
            }
        }

        // The reference is looked up by name and type and added to the live map, not the import
        // map, whatever the import context.
        EntityReference entityReference = EntityReference.findByName(member, entityType);
        this.addMember(entityReference);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void DeleteMember(String member, String type) throws Exception {
        // Uses the same type rules as AddMember, and removal goes through the live map only.
        RelationshipTypes.BrilabexRelationshipTypes entityType = validateAndGetEntityType(type);

        EntityReference entityReference = EntityReference.findByName(member, entityType);
        this.deleteMember(entityReference);
    }

    /**
     * @param type
     *            type
     * @return entity type
     * @throws InvalidRequestException
     *             on invalid request
     */
    private RelationshipTypes.BrilabexRelationshipTypes validateAndGetEntityType(String type)
            throws InvalidRequestException {
        RelationshipTypes.BrilabexRelationshipTypes entityType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
        if (StringUtilities.isNonEmpty(type)) {
            try {
                entityType = RelationshipTypes.BrilabexRelationshipTypes.valueOf(type);
            } catch (Exception eType) {
                throw (new InvalidRequestException("Invalid Type: [" + type + "]",
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE));
            }
        }
        return entityType;
    }

    public void addMember(EntityReference member) throws Exception {
        _members.addMember(member);
    }

    public void deleteMember(EntityReference member) throws Exception {
        _members.removeMember(member);
    }

    public boolean containsMember(EntityReference member) throws Exception {
        return _members.containsMember(member);
    }

    public boolean containsMember(String name, String type) throws Exception {
        // Resolves name and type the same way as DeleteMember, so an invalid type throws instead
        // of returning false.
        RelationshipTypes.BrilabexRelationshipTypes entityType = validateAndGetEntityType(type);
        return containsMember(EntityReference.findByName(name, entityType));
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public InfoTable GetMembers() throws Exception {
        // Lists every visible member with no type or name filter, passing 500.0 as maxItems.
        return QueryMembers(null, null, new Double(500.0));
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public InfoTable GetMember(String member) throws Exception {
        // Passes the member name as the name filter, so the returned table holds whatever rows
        // that filter matches. Only an empty result raises NOT_FOUND naming this unit.
        InfoTable result = QueryMembers(null, member, new Double(500.0));
        if (result.getRowCount() > 0) {
            return result;
        }
        throw new InvalidRequestException(
                "Member " + member + " does not exist in organization " + this.getName(),
                RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }

    // Projects the filtered live members into rows of the EntityReferenceWithDescription data
    // shape, with name, description and type columns.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public InfoTable QueryMembers(JSONObject types, String filter, Double maxItems)
            throws Exception {
        // Create resulting info table.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReferenceWithDescription");

        // Process types passed in.
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // Expects types as an object holding an items array of enum names. A null types, a missing
        // items array or an empty array all leave no type restriction, since the loop below
        // filters on type only when the set is non-empty.
        if (null != types) {
            entityTypes = new LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (null != typeNames) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        // A bad name stops the loop but keeps the names already added: items
                        // [User, Bogus, Group] yields {User}, so Group members are then excluded.
                        entityTypes.add(
                                RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception e) {
                // Do nothing here.  The the entity type returned further down will effectively be default.
            }
        }
        LikeFilter nameFilter = null;
        if (null != filter) {
            // Built only for a non-null filter, and matched against each member's name.
            nameFilter = new LikeFilter("name", filter, true, true, false);
        }

        // Create final InfoTable.
        for (EntityReference member : _members.getEntityCollection()) {
            // Apply name filter and type (if provided).
            if (CollectionUtilities.isNonEmpty(entityTypes)
                    && entityTypes.contains(member.getType()) == false) {
                continue;
            } else if (null != nameFilter
                    && nameFilter.evaluateValue(new StringPrimitive(member.getName())) == false) {
                continue;
            }

            // Add member, if ok.
            try {
                // Members whose entity cannot be fetched, is null or is not visible are skipped
                // without error, so the table can hold fewer rows than the member map.
                RootEntity entity = member.getReferenceDirect();
                if (null != entity && entity.isVisible()) {
                    ValueCollection values = new ValueCollection();
                    values.put("name", new StringPrimitive(member.getName()));
                    values.put("description", new StringPrimitive(member.getDescription()));
                    values.put("type", new StringPrimitive(member.getType().name()));
                    it.addRow(values);
                }
            } catch (Exception e) {
                // Do nothing here.  Not valid for invalid entity.
            }
        }
        // Apply default sort of "name".
        SortCollection sorters = new SortCollection();
        // Rows are added in the map's own order, so this sort on name is what gives callers a
        // stable listing.
        sorters.addSort(new GenericSorter("name",true,false));
        it.sortRows(sorters);

        return it;

    }

    /**
     * @return The imported members of this object; only populated during the import process.
     */
    public EntityReferenceTypeMap getImportedMembers() {
        // Starts as an empty map but is null after clearImportedMembers or any merge, so callers
        // must check for null.
        return _importedMembers;
    }

    /**
     * @param value
     *            the imported members to set
     */
    public void setImportedMembers(EntityReferenceTypeMap value) {
        _importedMembers = value;
    }

    /**
     * Clears the imported members map after the members have been made valid in the system.
     */
    public void clearImportedMembers() {
        // Setting null rather than emptying the map is what makes mergeImportedMembers skip any
        // later merge.
        _importedMembers = null;
    }

    /**
     * @return the members
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EntityReferenceTypeMap getMembers() {
        return _members;
    }

    /**
     * @param value
     *            the members to set
     */
    public void setMembers(EntityReferenceTypeMap value) {
        _members = value;
    }

    /**
     * @param members members to add
     */
    public void addMembers(EntityReferenceTypeMap members) {
        // Appends into the existing live map, unlike setMembers, which swaps in a different map
        // object.
        this._members.addMembers(members);
    }

    /**
     * @return info table representation of object
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public InfoTable toInfoTable() {

        try {
            // Produces a one-row table shaped for the OrganizationalUnit type. Any failure yields
            // null instead of an exception, so callers must handle null.
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(
                    RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit);
            it.addRow(this.toValueCollection());
            return it;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param members set the members to the proper import or real collections based on context
     */
    public void setMembersWithContext(EntityReferenceTypeMap members) {
        // During an import the members are parked in the import map until they are resolved;
        // otherwise they replace the live map outright.
        if (ThreadLocalContext.isImportActive()) {
            setImportedMembers(members);
        } else {
            setMembers(members);
        }

    }

    /**
     * @return the members from the proper import or real collections based on context
     */
    public EntityReferenceTypeMap getMembersWithContext() {
        // Reads from whichever map setMembersWithContext would write to, so both calls must happen
        // under the same import state to see the same data.
        return ThreadLocalContext.isImportActive() ? getImportedMembers() : getMembers();
    }

    /**
     * @param element element of the organization
     * @return the organization from XML
     * @throws Exception
     */
    public static OrganizationalUnit fromXML(Element element) throws Exception {
        OrganizationalUnit organization = new OrganizationalUnit();
        // Members are set only when a Members child element exists; without one, both maps keep
        // their fresh empty state. Entries are read with User passed as the default type.
        SerializationUtilities.readNameFromXML(element, organization);

        EntityReferenceTypeMap members = new EntityReferenceTypeMap();
        Element elementMembers = XMLUtilities.getChildElementByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.Members.name());
        EntityReferenceCollection principals = null;
        if (elementMembers != null) {
            // Members for organizations can be User or Group.
            principals = EntityReferenceCollection.fromXMLWithDefault(elementMembers,
                    RelationshipTypes.BrilabexRelationshipTypes.User);
            members.addMembers(principals);
            organization.setMembersWithContext(members);
        }

        return organization;
    }

    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);

        // Folding the import map in first means imported members are written too, and serializing
        // leaves the import map null as a side effect.
        mergeImportedMembers();

        Element eMembers = getMembers().getEntityCollection().toXML(doc,
                RelationshipTypes.BrilabexRelationshipTypes.Members.name());
        element.appendChild(eMembers);

        return element;
    }

    /**
     * Merges the imported members into the members collection and clears them from the imported collection.
     */
    private void mergeImportedMembers() {
        if (null != this.getImportedMembers()) {
            // Imported entries are added on top of the live members rather than replacing them.
            this.getMembers().addMembers(this.getImportedMembers().getEntityCollection());
            this.clearImportedMembers();
        }
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public static OrganizationalUnit fromJSON(JSONObject jsonObject) throws Exception {
        OrganizationalUnit organizationalUnit = new OrganizationalUnit();
        SerializationUtilities.readNameFromJSON(jsonObject, organizationalUnit);

        EntityReferenceTypeMap members = new EntityReferenceTypeMap();
        // optJSONArray gives null for a missing or non-array members key, which leaves the member
        // maps empty, as in fromXML.
        JSONArray jsonMembers = jsonObject.optJSONArray("members");
        EntityReferenceCollection principals = null;
        if (null != jsonMembers) {
            // Members for organizations can be User or Group.
            principals = EntityReferenceCollection.fromJSONWithDefault(jsonMembers,
                    RelationshipTypes.BrilabexRelationshipTypes.User);
            members.addMembers(principals);
            organizationalUnit.setMembersWithContext(members);
        }
        return organizationalUnit;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        SerializationUtilities.writeNameToJSON(jsonObject, this);

        // Performs the same merge as toXML, so calling toJSON also changes this unit's member
        // maps.
        mergeImportedMembers();

        JSONArray members = getMembers().getEntityCollection().toJSON();
        jsonObject.put("members", members);

        return jsonObject;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // The base class supplies the name differences, and members are compared only when other
        // is also an OrganizationalUnit.
        DifferenceCollection difference = super.getDifferences(other);

        if (other instanceof OrganizationalUnit) {
            OrganizationalUnit otherUnit = (OrganizationalUnit) other;
            // Merge imported members on both sides before comparing the member collections
            mergeImportedMembers();
            // Both units are changed here: comparing two units moves each one's imported members
            // into its live map.
            otherUnit.mergeImportedMembers();

            difference.checkCollectionDifference(this.getMembers().getEntityCollection(),
                    otherUnit.getMembers().getEntityCollection(),"members",this);
        }
        return difference;
    }

}
