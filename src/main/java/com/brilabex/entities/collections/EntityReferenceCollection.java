package com.brilabex.entities.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.ChangeDifference;
import com.brilabex.diff.Difference;
import com.brilabex.diff.Difference.DiffType;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An ordered list that allows duplicates. Membership is decided by name and type, not by
 * EntityReference equality.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class EntityReferenceCollection extends ArrayList<EntityReference> implements IDiffableObject {
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean containsMember(String name, BrilabexRelationshipTypes type) {
		Iterator<EntityReference> entityIterator = this.iterator();

		while (entityIterator.hasNext()) {
			EntityReference entityReference = entityIterator.next();
			if (entityReference.getName().equals(name) && entityReference.getType() == type) {
				return true;
			}
		}
		return false;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean containsMember(EntityReference entity) {
		return containsMember(entity.getName(), entity.getType());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addMember(EntityReference entity) {
		this.add(entity);
	}

	public void addMember(RootEntity entity) {
		this.addMember(new EntityReference(entity));
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addMembers(EntityReferenceCollection members) {
		// A null collection is ignored here. addUniqueMembers and removeMembers iterate without
		// this check, so null makes them throw.
		if (members != null) {
			for (EntityReference reference : members) {
				this.addMember(reference);
			}
		}
	}

	// Removes at most the first match before appending, so an existing entry moves to the end.
	// Duplicates already present beyond the first remain.
	public void addUniqueMember(EntityReference entity) {
		this.removeMember(entity);
		addMember(entity);
	}

	public void addUniqueMember(RootEntity entity) {
		this.addUniqueMember(new EntityReference(entity));
	}

	public void addUniqueMembers(EntityReferenceCollection members) {
		for (EntityReference reference : members) {
			this.addUniqueMember(reference);
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void removeMember(EntityReference entity) {
		// Removes only the first entry with the same name and type. Stopping at once also avoids
		// stepping over the element that shifts into index i.
		for (int i = 0; i < this.size(); i++) {
			EntityReference entityReference = this.get(i);
			if (entityReference.getName().equals(entity.getName()) && entityReference.getType() == entity.getType()) {
				this.remove(i);
				break;
			}
		}
	}

	public void removeMember(RootEntity entity) {
		this.removeMember(new EntityReference(entity));
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void removeMembers(EntityReferenceCollection members) {
		// Each member removes one occurrence, so a duplicated entry needs as many matching members
		// to disappear.
		for (EntityReference member : members) {
			this.removeMember(member);
		}
	}

	/**
	 * @return InfoTable representation of this EntityReferenceCollection
	 * @category Serialization
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTable toInfoTable() {
		InfoTable dt = null;
		// Create a datatable by looking up the fieldDefinitions in the dataShape
		// name passed in
		try {
			dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReference");
		} catch (Exception eCreate) {
			dt = new InfoTable();
		}

		Iterator<EntityReference> iterator = this.iterator();
		while (iterator.hasNext()) {
			EntityReference item = iterator.next();
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(item.getName()));
			values.put("type", new StringPrimitive(item.getType().name()));
			dt.addRow(values);
		}
		// Rows are sorted on name, so the table order need not match the list order.
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		dt.sortRows(sorters);
		return dt;
	}

	/**
	 * Builds an EntityReferenceCollection from an XML Element
	 *
	 * @return the EntityReferenceCollection
	 */
	public static EntityReferenceCollection fromXML(Element element) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();
		// getElementsByTagName searches all descendants, not just children. Member elements inside
		// a Members wrapper are therefore found, and both toXML and toXMLNested output can be read
		// back.
		NodeList nlMembers = element.getElementsByTagName(BrilabexRelationshipTypes.Member.name());
		for (int j = 0; j < nlMembers.getLength(); j++) {
			Element eMember = (Element) nlMembers.item(j);
			EntityReference principal = EntityReference.fromXML(eMember);
			principals.addMember(principal);
		}
		return principals;
	}

	/**
	 * Builds an EntityReferenceCollection from an XML Element adding the passed
	 * entity type when one is not specified
	 *
	 * @return the EntityReferenceCollection
	 */
	public static EntityReferenceCollection fromXMLWithDefault(Element element, BrilabexRelationshipTypes type) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();
		NodeList nlMembers = element.getElementsByTagName(BrilabexRelationshipTypes.Member.name());
		for (int j = 0; j < nlMembers.getLength(); j++) {
			Element eMember = (Element) nlMembers.item(j);
			// A member that fails to parse is dropped silently, whereas fromXML lets the exception
			// propagate.
			try {
				EntityReference principal = EntityReference.fromXMLWithDefault(eMember, type);
				principals.addMember(principal);
			} catch (Exception e) {
			}
		}
		return principals;
	}

	/**
	 * Creates an Element that represents this EntityReferenceCollection that can be
	 * consumed by the static method
	 *
	 * @param doc
	 *            - the document use to create the element
	 * @param name
	 *            - the element name
	 *
	 * @return the constructed Element object
	 * @category Serialization
	 */
	public Element toXML(Document doc, String name) throws Exception {
		Element eRoot = doc.createElement(name);
		Element eMembers = doc.createElement(BrilabexRelationshipTypes.Members.name());
		for (EntityReference principal : this) {
			Element eMember = principal.toXML(doc, BrilabexRelationshipTypes.Member.name());
			eMembers.appendChild(eMember);
		}
		eRoot.appendChild(eMembers);
		return eRoot;
	}

	/**
	 * Creates an Element that represents this EntityReferenceCollection with the
	 * members appended directly to it
	 *
	 * @param doc
	 *            - the document use to create the element
	 * @param name
	 *            - the element name
	 *
	 * @return the constructed Element object
	 * @category Serialization
	 */
	public Element toXMLNested(Document doc, String name) throws Exception {
		Element eRoot = doc.createElement(name);
		for (EntityReference principal : this) {
			Element eMember = principal.toXML(doc, BrilabexRelationshipTypes.Member.name());
			eRoot.appendChild(eMember);
		}
		return eRoot;
	}

	/**
	 * Creates a JSONArray that represents this EntityReferenceCollection
	 *
	 * @return the JSONArray
	 * @category Serialization
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public JSONArray toJSON() throws Exception {
		JSONArray jsonMembers = JSONUtilities.createJSONArray();
		for (EntityReference principal : this) {
			JSONObject jsonMember = principal.toJSON();
			jsonMembers.put(jsonMember);
		}
		return jsonMembers;
	}

	/**
	 * Constructs an EntityReferenceCollection given a JSONArray in the
	 * expected format
	 *
	 * @param jsonArray
	 *            - the JSONArray object
	 * @return the EntityReferenceCollection
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static EntityReferenceCollection fromJSON(JSONArray jsonArray) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();
		int nMembers = jsonArray.length();
		for (int principalNo = 0; principalNo < nMembers; principalNo++) {
			JSONObject jsonMember = jsonArray.getJSONObject(principalNo);
			EntityReference principal = EntityReference.fromJSON(jsonMember);
			principals.addMember(principal);
		}
		return principals;
	}

	/**
	 * Constructs an EntityReferenceCollection given a JSONArray in the
	 * expected format and setting the type to passed value if one is not set
	 *
	 * @param jsonArray
	 *            - the JSONArray object
	 * @return the EntityReferenceCollection
	 */
	public static EntityReferenceCollection fromJSONWithDefault(JSONArray jsonArray, BrilabexRelationshipTypes type) throws Exception {
		EntityReferenceCollection principals = new EntityReferenceCollection();
		int nMembers = jsonArray.length();
		for (int principalNo = 0; principalNo < nMembers; principalNo++) {
			JSONObject jsonMember = jsonArray.getJSONObject(principalNo);
			EntityReference principal = EntityReference.fromJSONWithDefault(jsonMember,type);
			principals.addMember(principal);
		}
		return principals;
	}
	
	// Compares by position, and only against another EntityReferenceCollection. Anything else
	// yields an empty result. A list [A,B,C] against [A,C] gives CHANGE at index 1 (B vs C) and
	// REMOVE of C at index 2. An insertion or reordering therefore reports a change at every
	// shifted index.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		
		if(other instanceof EntityReferenceCollection) {
			EntityReferenceCollection otherCollection = (EntityReferenceCollection)other;
			
			for(int i = 0; i < this.size(); i++) {
				EntityReference thisEntity = this.get(i);
				if(otherCollection.size() > i) {
					EntityReference otherEntity = otherCollection.get(i);
					if(!thisEntity.matches(otherEntity)) {
						difference.add(new Difference(DiffType.CHANGE,this.getClass().getSimpleName(),new ChangeDifference(thisEntity.getEntityName(),thisEntity.getClass().getSimpleName(),thisEntity,otherEntity)));
					}
				}else {
					difference.add(new Difference(DiffType.REMOVE,EntityReference.class.getSimpleName(),new NamedDifferenceObject(thisEntity.getEntityName(),thisEntity.getType().name(),thisEntity)));
				}
			}
			
			// now check if we need to create new ones
			if(otherCollection.size() > this.size()) {
				for(int i=this.size();i < otherCollection.size(); i++) {
					EntityReference otherEntity = otherCollection.get(i);
					difference.add(new Difference(DiffType.ADD,EntityReference.class.getSimpleName(),new NamedDifferenceObject(otherEntity.getEntityName(),otherEntity.getType().name(),otherEntity)));
				}
			}
			
		}
		
		return difference;
	}

}
