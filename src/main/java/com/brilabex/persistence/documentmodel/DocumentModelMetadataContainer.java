/*
 * Holds persistence metadata for each relationship type: the set of property names, the set of
 * Java field names, maps from property name to field name and to database type, and a field
 * definition collection built from these. addPropertySetForEntity fills all five maps for a type
 * in one call, and the lookup methods return null for a type it has not registered
 * (getPropertySetForEntity returns an empty set instead). addPropertyForEntity touches only the
 * property-name set, so it does not change the stored field definitions.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DocumentModelMetadataContainer {

	private Map<BrilabexRelationshipTypes, Set<String>> _classPropertySetMap = new HashMap<BrilabexRelationshipTypes, Set<String>>();
	private Map<BrilabexRelationshipTypes, Set<String>> _propertyFieldMap = new HashMap<BrilabexRelationshipTypes, Set<String>>();
	private Map<BrilabexRelationshipTypes, Map<String, String>> _propertyNameFieldMap = new HashMap<BrilabexRelationshipTypes, Map<String, String>>();
	private Map<BrilabexRelationshipTypes, Map<String, BaseTypes>> _propertyNameDBTypeMap = new HashMap<BrilabexRelationshipTypes, Map<String, BaseTypes>>();
	private Map<BrilabexRelationshipTypes, FieldDefinitionCollection> _fieldDefinitionCollectionMap = new HashMap<BrilabexRelationshipTypes, FieldDefinitionCollection>();

	public DocumentModelMetadataContainer() {

	}

	/**
	 * Returns the live key set of the field-definition map, so only types registered through
	 * addPropertySetForEntity appear, and removing from the returned set removes that type's
	 * definitions.
	 */
	public Set<BrilabexRelationshipTypes> getRelationshipTypes() {
		return _fieldDefinitionCollectionMap.keySet();
	}

	public FieldDefinitionCollection getFieldDefinitionCollection(BrilabexRelationshipTypes entityType) {
		return _fieldDefinitionCollectionMap.get(entityType);
	}

	/**
	 * A new builder is made on each call; for an unregistered type it is given null.
	 */
	public ValueCollectionBuilder getValueCollectionBuilder(BrilabexRelationshipTypes entityType) {
		return new ValueCollectionBuilder(getFieldDefinitionCollection(entityType));
	}

	/**
	 * For an unknown type the empty set is new and never stored, so adding to it changes nothing;
	 * for a known type the stored set itself is returned and edits write through.
	 */
	public Set<String> getPropertySetForEntity(BrilabexRelationshipTypes entityType) {
		if (_classPropertySetMap.containsKey(entityType)) {
			return _classPropertySetMap.get(entityType);
		} else {
			return new HashSet<String>();
		}
	}

	/**
	 * A null type or key is ignored without error. The key joins only the name set; the
	 * FieldDefinitionCollection built earlier is not rebuilt, so the new key gets no
	 * FieldDefinition.
	 */
	public void addPropertyForEntity(BrilabexRelationshipTypes entityType, String propertyKey) {
		if (entityType == null || propertyKey == null) {
			return;
		}

		if (_classPropertySetMap.containsKey(entityType)) {
			_classPropertySetMap.get(entityType).add(propertyKey);
		} else {
			Set<String> entityKeyList = new HashSet<String>();
			entityKeyList.add(propertyKey);
			_classPropertySetMap.put(entityType, entityKeyList);
		}
		return;

	}

	/**
	 * Replaces, rather than merges with, any metadata stored earlier for this type; a null or
	 * empty bean set leaves the type as it was.
	 */
	public void addPropertySetForEntity(BrilabexRelationshipTypes entityType, Set<ModelPropertyBean> modelPropertyBeanList) {

		if (entityType == null || modelPropertyBeanList == null || modelPropertyBeanList.size() == 0) {
			return;
		}

		Set<String> propertyNameList = new HashSet<String>();
		Set<String> propertyFieldList = new HashSet<String>();

		HashMap<String, String> pnm = new HashMap<String, String>();
		HashMap<String, BaseTypes> dbTypeMap = new HashMap<String, BaseTypes>();

		// If two beans share a property name, whichever the HashSet yields last wins in both maps,
		// and that order is not defined.
		for (ModelPropertyBean bean : modelPropertyBeanList) {
			propertyNameList.add(bean.getPropertyName());
			propertyFieldList.add(bean.getFieldName());
			pnm.put(bean.getPropertyName(), bean.getFieldName());
			dbTypeMap.put(bean.getPropertyName(), bean.getDBType());
		}

		// type and className are always added with fixed database types, overriding any bean of
		// the same name, but they get no field-name entry, so getFieldNameByPropertyName returns
		// null for them unless a bean declared them.
		propertyNameList.add("type");
		dbTypeMap.put("type", BaseTypes.INTEGER);

		propertyNameList.add("className");
		dbTypeMap.put("className", BaseTypes.STRING);

		_classPropertySetMap.put(entityType, propertyNameList);
		_propertyFieldMap.put(entityType, propertyFieldList);
		_propertyNameFieldMap.put(entityType, pnm);
		_propertyNameDBTypeMap.put(entityType, dbTypeMap);
		// Must follow the puts above, because createFieldDefinitionCollection reads this type's
		// name set and type map from the fields.
		_fieldDefinitionCollectionMap.put(entityType, createFieldDefinitionCollection(entityType));
	}

	public String getFieldNameByPropertyName(BrilabexRelationshipTypes entityType, String propertyName) {
		if (_propertyNameFieldMap.containsKey(entityType)) {
			return _propertyNameFieldMap.get(entityType).get(propertyName);
		}

		return null;
	}

	public BaseTypes getDatabaseTypeByPropertyName(BrilabexRelationshipTypes entityType, String propertyName) {
		if (_propertyNameDBTypeMap.containsKey(entityType)) {
			return _propertyNameDBTypeMap.get(entityType).get(propertyName);
		}

		return null;
	}

	/**
	 * Makes one FieldDefinition per property name, paired with its database type; for example
	 * three beans with distinct names yield five definitions once type and className are counted.
	 */
	private FieldDefinitionCollection createFieldDefinitionCollection(BrilabexRelationshipTypes entityType) {

		FieldDefinitionCollection fdc = new FieldDefinitionCollection();

		Set<String> properties = _classPropertySetMap.get(entityType);
		Map<String, BaseTypes> propertyTypes = _propertyNameDBTypeMap.get(entityType);

		for (String property : properties) {
			BaseTypes dbType = propertyTypes.get(property);
			FieldDefinition fd = new FieldDefinition(property, dbType);
			fdc.addFieldDefinition(fd);
		}
		return fdc;
	}
}
