/*
 * Represents a data shape: an ordered set of field definitions plus an optional base shape name
 * whose fields are inherited. The effective definition is built recursively, with the base chain's
 * fields first and this shape's own fields after, all renumbered from 1. The service methods read
 * fields, build infotables, and add, update or remove fields. Each change re-registers dependency
 * relationships and then writes the own field set to storage by entity ID. A removal is applied
 * first and then checked by re-validating every entity that references this shape; if any fails,
 * the field is put back. The class also lists outgoing dependencies and converts the shape to and
 * from JSON and XML.
 */
package com.brilabex.datashape;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.provider.ModelProviderUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.relationships.RelationshipSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.mashups.Mashup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps two named collections to the query and list services declared below. Both use an empty
 * delete service, so neither collection is deleted through a mapped service.
 */
@BrilabexServiceMappings(
		mappings = {
				@BrilabexServiceMapping(name = "FieldDefinitions", description = "Field definitions", queryService = "GetFieldDefinition",
								deleteService = "", listService = "GetFieldDefinitions"),
				@BrilabexServiceMapping(name = "EffectiveFieldDefinitions", description = "Effective field definitions",
								queryService = "GetEffectiveFieldDefinition", deleteService = "",
								listService = "GetEffectiveFieldDefinitions")
		})
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class DataShape extends ServiceProviderEntity implements Cloneable {

	// Holds only this shape's own fields. Inherited base fields are never stored here; they are
	// merged on demand by getEffectiveDataShape.
	@ModelProperty(ref = DataShapeDefinition.class, dbtype = BaseTypes.BLOB)
	private DataShapeDefinition _dataShape = new DataShapeDefinition();

	// An empty string means there is no base. The setter never stores null, so readers can test it
	// with isNonEmpty without a null check.
	@ModelProperty(key = "baseDataShape", dbtype = BaseTypes.STRING)
	private String _baseDataShape = "";

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DataShape() {
	}

	public String getBaseDataShape() {
		return _baseDataShape;
	}

	// A null argument is ignored and the previous value kept, so passing an empty string is the
	// only way to clear the base.
	public void setBaseDataShape(String value) {
		if (value != null) {
			_baseDataShape = value;
		}
	}

	public DataShapeDefinition getEffectiveDataShape() {
		// Each public call starts a fresh visited set, so the cycle guard covers only the chain
		// walked by this one call.
		return getEffectiveDataShape(new HashSet<String>());
	}

	// The visited set is shared down the recursion. Example: C has base B, B has base A; A owns
	// [a1], B owns [b1, b2], C owns [c1]. C's effective list becomes a1, b1, b2, c1 with ordinals
	// 1, 2, 3, 4.
	private DataShapeDefinition getEffectiveDataShape(HashSet<String> visited) {
		visited.add(getName());
		ArrayList<FieldDefinition> alFields = getFields().getOrderedFieldsByOrdinal();

		String parentDataShapeName = getBaseDataShape();
		// A base already met in this chain, this shape's own name included, is ignored here, so a
		// self-reference or a cycle cannot recurse. An unresolved base name quietly yields only the own fields.
		if (StringUtilities.isNonEmpty(parentDataShapeName) && !visited.contains(parentDataShapeName)) {
			DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(parentDataShapeName);
			if (dataShape != null) {
				ArrayList<FieldDefinition> alParentFields = dataShape.getEffectiveDataShape(visited).getFields().getOrderedFieldsByOrdinal();
				// Inserting at index 0 places the whole ancestor list, already in effective order,
				// before this shape's own fields while keeping the relative order of both.
				alFields.addAll(0, alParentFields);
			}
		}

		int nFields = alFields.size();
		DataShapeDefinition dsd = new DataShapeDefinition();
		for (int i = 0; i < nFields; i++) {
			// Ordinals are reassigned densely in list order, so stored ordinal values only decide
			// order within each shape, never across the inheritance chain.
			FieldDefinition field = alFields.get(i).clone();
			field.setOrdinal(i + 1);
			dsd.getFields().put(field.getName(), field);
		}
		return dsd;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		super.validateConfiguration(importedEntities);

		if (StringUtilities.isNonEmpty(getBaseDataShape())) {
			if (getBaseDataShape().equals(getName())) {
				throw new Exception("Validation Failure: DataShape " + getName() + " Had An Self-Referencing Base DataShape");
			}
			DataShape baseDataShape = DataShapeManager.getInstance().getEntityDirect(getBaseDataShape());
			if (baseDataShape == null) {
				// When the manager does not know the name, the DataShapes collection of
				// importedEntities is searched, so a base supplied in the same collection still
				// validates.
				baseDataShape = (DataShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(getBaseDataShape());
				if (baseDataShape == null) {
					throw new Exception(
							"Validation Failure: DataShape " + getName() + " Had An Invalid BaseDataShape [" + getBaseDataShape() + "]");
				}
			}
		}

		for (FieldDefinition field : _dataShape.getFields().values()) {

			ThingShapeUtilities.validateName(field.getName());

			String dataShapeName = field.getDataShapeName();
			// A field that references this same shape skips the lookup, so self-nesting passes
			// even though the base-shape check rejects self-reference.
			if (dataShapeName != null && !dataShapeName.equals(getName())) {

				DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				if (dataShape == null) {
					dataShape = (DataShape) importedEntities.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
					if (dataShape == null) {
						throw new Exception("Validation Failure: DataShape " + getName() + " Had An Invalid DataShape [" + dataShapeName
								+ "] assigned to field [" + field.getName() + "]");
					}
				}
			}
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public DataShapeDefinition getDataShape() {
		// Returns the live own definition rather than the effective one, so changes made through
		// it alter this entity directly.
		return _dataShape;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	private boolean hasField(String name) {
		return _dataShape.hasField(name);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean hasPrimaryKey() {
		return _dataShape.hasPrimaryKey();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void addFieldDefinition(FieldDefinition field) {
		_dataShape.addFieldDefinition(field);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public FieldDefinition getFieldDefinition(String name) {
		return _dataShape.getFieldDefinition(name);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public FieldDefinitionCollection getFields() {
		// Own fields only. Callers that need inherited fields must go through
		// getEffectiveDataShape.
		return _dataShape.getFields();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void setFields(FieldDefinitionCollection fields) {
		_dataShape.setFields(fields);
	}

	@Override
	public DataShape clone() {
		// Copies the name, the description and clones of the own fields in getOrderedList order.
		// The base shape name is not copied, so the clone keeps the constructor's empty base and
		// its effective fields equal its own.
		DataShape td = new DataShape();

		td.setName(getName());
		td.setDescription(getDescription());

		ArrayList<FieldDefinition> fields = _dataShape.getFields().getOrderedList();
		for (FieldDefinition field : fields) {
			td.addFieldDefinition(field.clone());
		}

		return td;
	}

	public DataShapeDefinition toSimpleDataShape() {
		// Built from the own definition, so inherited fields are not included.
		return _dataShape.clone();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean matches(DataShapeDefinition ds) {
		return _dataShape.matches(ds);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "CreateValues", description = "Create an empty info table of the correct datashape for this data table", category = "Values")
	@BrilabexServiceResult(
			name = "Values",
			description = "Created Infotable",
			baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true"})
	public InfoTable CreateValues() throws Exception {
		// Columns come from the own definition only, so fields inherited from a base shape are not
		// columns of the table.
		return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
    }

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "CreateValuesWithData", description = "Create an info table of the correct datashape for this stream and include data values", category = "Crawl")
	@BrilabexServiceResult(
			name = "Values",
			description = "Created Infotable",
			baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true"})
	public InfoTable CreateValuesWithData(@BrilabexServiceParameter(
			name = "values",
			description = "Data values (JSON Object)",
			baseType = "JSON") JSONObject values) throws Exception {
		// Produces exactly one row. Only own fields whose names are keys in values are filled,
		// each converted to the field's base type. Example: fields id (INTEGER) and label (STRING)
		// with values {"id":"7","extra":1} give a row holding id converted from "7"; label is
		// absent and extra is ignored.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());

		ValueCollection valueCollection = new ValueCollection();
		for (FieldDefinition field : getDataShape().getFields().values()) {
			if (values.has(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
			}
		}
		it.addRow(valueCollection);

		return it;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetRelatedEntities", description = "Get the entities that use this data shape", category = "Queries")
	@BrilabexServiceResult(
			name = "result",
			description = "Related entities",
			baseType = "INFOTABLE",
			aspects = {"dataShape:EntityDescriptor"})
	public InfoTable GetRelatedEntities(@BrilabexServiceParameter(
			name = "maxItems",
			description = "Maximum number of items to return",
			baseType = "NUMBER",
			aspects = {"defaultValue:500"}) Double maxItems) throws Exception {
		if (maxItems == null) {
			// Matches the declared defaultValue aspect of 500. intValue truncates, so 12.9 becomes
			// 12.
			maxItems = new Double(500);
		}
		return EntityUtilities.getIncomingDependenciesAsInfoTable(this, maxItems.intValue());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetDataShapeMetadataAsJSON", description = "Get the metadata for this data shape as JSON", category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Field definitions", baseType = "JSON")
	public JSONObject GetDataShapeMetadataAsJSON() throws Exception {
		SerializationOptions options = new SerializationOptions();
		// Recursion starts at depth 0 on the own definition; the effective variant below differs
		// only in its source definition.
		return MetadataUtilities.toJSONMetadataRecursive(DataShapeManager.getInstance(), getDataShape(), 0, options);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveDataShapeMetadataAsJSON", description = "Get the effective metadata for this data shape as JSON", category = "Metadata")
	@BrilabexServiceResult(name = "result", description = "Field definitions", baseType = "JSON")
	public JSONObject GetEffectiveDataShapeMetadataAsJSON() throws Exception {
		SerializationOptions options = new SerializationOptions();
		return MetadataUtilities.toJSONMetadataRecursive(DataShapeManager.getInstance(), getEffectiveDataShape(), 0, options);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveFieldDefinitions", description = "Get the effective fields for this data shape", category = "Fields")
	@BrilabexServiceResult(
			name = "result",
			description = "Field definitions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:FieldDefinition"})
	public InfoTable GetEffectiveFieldDefinitions() throws Exception {
		// Because effective ordinals run 1..n, the ordered table lists ancestor fields before own
		// fields.
		return EntityMetadataUtilities.toOrderedInfoTable(getEffectiveDataShape().getFields());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetEffectiveFieldDefinition", description = "Get an effective field definition by name for this data shape", category = "Fields")
	@BrilabexServiceResult(
			name = "result",
			description = "Field definitions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:FieldDefinition"})
	public InfoTable GetEffectiveFieldDefinition(@BrilabexServiceParameter(name = "name", description = "Field name", baseType = "STRING") String name) throws Exception {
		// Searched in the effective definition, so an inherited field is found here but would not
		// be found by GetFieldDefinition.
		FieldDefinition field = getEffectiveDataShape().getFieldDefinition(name);
		if (field != null) {
			return EntityMetadataUtilities.toInfoTable(field);
		}
		throw new InvalidRequestException("Field " + name + " does not exist in data shape " + getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetFieldDefinitions", description = "Get the fields for this data shape", category = "Fields")
	@BrilabexServiceResult(
			name = "result",
			description = "Field definitions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:FieldDefinition"})
	public InfoTable GetFieldDefinitions() throws Exception {
		return EntityMetadataUtilities.toOrderedInfoTable(getFields());
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "GetFieldDefinition", description = "Get a field definition by name for this data shape", category = "Fields")
	@BrilabexServiceResult(
			name = "result",
			description = "Field definitions",
			baseType = "INFOTABLE",
			aspects = {"dataShape:FieldDefinition"})
	public InfoTable GetFieldDefinition(@BrilabexServiceParameter(name = "name", description = "Field name", baseType = "STRING") String name) throws Exception {
		// Own fields only; an inherited field name ends in the not-found error.
		FieldDefinition field = getFieldDefinition(name);
		if (field != null) {
			return EntityMetadataUtilities.toInfoTable(field);
		}
		throw new InvalidRequestException("Field " + name + " does not exist in data shape " + getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "AddFieldDefinition", description = "Add a field definition", category = "Fields")
	public void AddFieldDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = {"defaultValue:"}) String description,
			@BrilabexServiceParameter(name = "type", description = "Data type", baseType = "BASETYPENAME") String type,
			@BrilabexServiceParameter(name = "ordinal", description = "Ordinal/order", baseType = "INTEGER", aspects = {"defaultValue:0"}) Integer ordinal,
			@BrilabexServiceParameter(name = "primaryKey", description = "Is Primary Key", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean primaryKey,
			@BrilabexServiceParameter(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME") String dataShape) throws Exception {

		// Checks run in this order: missing name (bad request), duplicate name (not acceptable),
		// name syntax, missing type, unparseable type. A duplicate is therefore reported even when
		// the name would also fail validateName.
		if (StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("Must Specify A Field Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The duplicate test covers own fields only, so a name that matches an inherited base
		// field is not rejected here.
		if (hasField(name)) {
			throw new InvalidRequestException("Field " + name + " already exists in data shape " + getName(), RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		ThingShapeUtilities.validateName(name);

		if (StringUtilities.isNullOrEmpty(description)) {
			description = "";
		}

		if (StringUtilities.isNullOrEmpty(type)) {
			throw new InvalidRequestException("Must Specify A Field Type", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

        BaseTypes baseType = BaseTypes.NOTHING;
		try {
			// The type string must match an enum constant name exactly. Example: "STRING" parses,
			// while "string" throws and is reported as a bad request.
			baseType = BaseTypes.valueOf(type);
		} catch (Exception eType) {
			throw new InvalidRequestException("Invalid Field Type [" + type + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		FieldDefinition fieldDefinition = new FieldDefinition(name, description, baseType);
		// The dataShape argument takes effect only for INFOTABLE fields. For any other type it is
		// ignored without error.
		if (baseType == BaseTypes.INFOTABLE && StringUtilities.isNonEmpty(dataShape)) {
			DataShape ds = DataShapeManager.getInstance().getEntity(dataShape);
			if (ds == null) {
				throw new InvalidRequestException("Invalid Data Shape [" + dataShape + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			fieldDefinition.getAspects().put("dataShape", new StringPrimitive(dataShape));
		}

		// The ordinal is stored as given, with a declared default of 0. Ordering among fields then
		// follows these stored values.
		fieldDefinition.setOrdinal(ordinal);

		// The isPrimaryKey aspect is added only when true; false leaves no aspect at all.
		if (primaryKey) {
			fieldDefinition.getAspects().put("isPrimaryKey", new BooleanPrimitive(primaryKey));
		}

		// The field is stored before relationships are rebuilt so that a data shape it references
		// is seen by the dependency scan, and persistence comes last. Unlike update and remove,
		// existing relationships are not cleared first.
		getFields().addFieldDefinition(fieldDefinition);
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
		persistShape();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "UpdateFieldDefinition", description = "Update a field definition", category = "Fields")
	public void UpdateFieldDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "description", description = "Property description", baseType = "STRING", aspects = {"defaultValue:"}) String description,
			@BrilabexServiceParameter(name = "type", description = "Data type", baseType = "BASETYPENAME") String type,
			@BrilabexServiceParameter(name = "ordinal", description = "Ordinal/order", baseType = "INTEGER", aspects = {"defaultValue:0"}) Integer ordinal,
			@BrilabexServiceParameter(name = "primaryKey", description = "Is Primary Key", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean primaryKey,
			@BrilabexServiceParameter(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME") String dataShape) throws Exception {

		if (StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("Must Specify A Field Name", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		if (!hasField(name)) {
			throw new InvalidRequestException("Field " + name + " does not exist in data shape " + getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (StringUtilities.isNullOrEmpty(description)) {
			description = "";
		}

		if (StringUtilities.isNullOrEmpty(type)) {
			throw new InvalidRequestException("Must Specify A Field Type", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

        BaseTypes baseType = BaseTypes.NOTHING;
		try {
			baseType = BaseTypes.valueOf(type);
		} catch (Exception eType) {
			throw new InvalidRequestException("Invalid Field Type [" + type + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}

		// The definition is built from the arguments alone; nothing, including the previous
		// description or aspects, is carried over from the existing field.
		FieldDefinition fieldDefinition = new FieldDefinition(name, description, baseType);
		if (baseType == BaseTypes.INFOTABLE && StringUtilities.isNonEmpty(dataShape)) {
			DataShape ds = DataShapeManager.getInstance().getEntity(dataShape);
			if (ds == null) {
				throw new InvalidRequestException("Invalid Data Shape [" + dataShape + "]", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			fieldDefinition.getAspects().put("dataShape", new StringPrimitive(dataShape));
		}

		fieldDefinition.setOrdinal(ordinal);

		if (primaryKey) {
			fieldDefinition.getAspects().put("isPrimaryKey", new BooleanPrimitive(primaryKey));
		}

		getFields().addFieldDefinition(fieldDefinition);
		// Old dependency relationships are removed before being rebuilt, so a reference dropped by
		// this update, such as a changed dataShape aspect, does not remain registered.
		BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(new EntityReference(this));
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
		persistShape();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	@BrilabexServiceDefinition(name = "RemoveFieldDefinition", description = "Remove a field definition", category = "Fields")
	public void RemoveFieldDefinition(@BrilabexServiceParameter(name = "name", description = "Property name", baseType = "STRING") String name) throws Exception {

		if (!hasField(name)) {
			throw new InvalidRequestException("Field " + name + " does not exist in data shape " + getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		// The definition is saved before removal so the exact same object can be restored if a
		// dependent entity fails validation.
		FieldDefinition defn = getFieldDefinition(name);
		getFields().remove(name);

		// The check runs with the field already gone, so each dependent validates against the
		// reduced shape.
		RootEntity dependentEntity = checkDependency();
		if (dependentEntity != null) {
			// The field is restored under its name, and the error names the first dependent that
			// failed.
			getFields().put(name, defn);
			throw new InvalidRequestException("Cannot remove Field definition [" + name + "] from DataShape [" + getName() + "] : It is being used by ["
					+ dependentEntity.getName() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(new EntityReference(this));
		BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
		RelationshipSubsystem.initializeRelationshipsForEntity(this);
		persistShape();
	}

	/*
	 * Check if remove field creates any dependencies for things, thingshape,
	 * thingtemplates,mashups
	 */
	private RootEntity checkDependency() {
		// Builds one empty collection for each manager's collection type, then places only this
		// shape in the DataShapes collection. Each incoming dependency is resolved and validated
		// against that collection. The first entity whose validation throws is returned, and null
		// means all passed. The flag is needed because dependentEntity is reassigned on every pass
		// and would otherwise hold the last entity checked.
		ImportedEntityCollection importedEntityCollections = new ImportedEntityCollection();
		RootEntity dependentEntity = null;
		for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
			RootEntityCollection entityCollection = new RootEntityCollection(manager.getCollectionType());
			importedEntityCollections.put(manager.getCollectionType(), entityCollection);
		}
		// Makes this shape findable by name through the import-collection fallback that
		// validateConfiguration methods use.
		importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).put(this.getName(), this);
		boolean dependencyFound = false;
		EntityReferenceTypeMap allDependencies = EntityUtilities.getAllIncomingDependencies(this);
		for (EntityReference dependency : allDependencies.getEntityCollection()) {

			// Resolves each referencing entity by its type and name so that its own validation can
			// run.
			dependentEntity = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(dependency.getType(), dependency.getName());
			try {
				dependentEntity.validateConfiguration(importedEntityCollections);
			} catch (Exception e) {
				dependencyFound = true;
				break;
			}
		}
		if (dependencyFound) {
			return dependentEntity;
		}
		return null;
	}

	public boolean hasTextContent() {
		// Only own fields are checked; an empty field set returns false.
		for (FieldDefinition fieldDefinition : getFields().values()) {
			if (fieldDefinition.getBaseType() == BaseTypes.TEXT || fieldDefinition.getBaseType() == BaseTypes.HTML) {
				return true;
			}
		}
		return false;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public EntityReferenceTypeMap getDependencies() {
		// Collects the entities this shape points to: its base, any field data shapes, and
		// entities named by field defaults or aspects. Names that do not resolve are skipped.
		// Data-shape references are compared by ID so that a reference to this shape itself never
		// becomes a dependency.
		EntityReferenceTypeMap dependencies = new EntityReferenceTypeMap();

		if (StringUtilities.isNonEmpty(getBaseDataShape())) {
			RootEntity baseDataShape = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(RelationshipTypes.BrilabexRelationshipTypes.DataShape, getBaseDataShape());
			if (baseDataShape != null && !baseDataShape.getID().equals(this.getID())) {
				dependencies.addMember(baseDataShape);
			}
		}

		for (FieldDefinition fieldDefinition : getFields().values()) {

			// Depend on any field's DataShape
			String fieldDataShape = fieldDefinition.getDataShapeName();
			if (fieldDataShape != null) {
				RootEntity dataShape = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(RelationshipTypes.BrilabexRelationshipTypes.DataShape, fieldDataShape);
				if (dataShape != null && !dataShape.getID().equals(this.getID())) {
					dependencies.addMember(dataShape);
				}
			}

			// Depend on any field that defaults to a DataShape
			if (fieldDefinition.getBaseType() == BaseTypes.DATASHAPENAME && fieldDefinition.getDefaultValue() != null) {
				// For these field types the default value's string form is treated as an entity
				// name.
				String dataShapeName = fieldDefinition.getDefaultValue().getStringValue();
				DataShape defaultDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
				if (defaultDataShape != null && !defaultDataShape.getID().equals(this.getID())) {
					dependencies.addMember(defaultDataShape);
				}
			}

			// Depend on any field that defaults to a ThingShape
			if (fieldDefinition.getBaseType() == BaseTypes.THINGSHAPENAME && fieldDefinition.getDefaultValue() != null) {
				String thingShapeName = fieldDefinition.getDefaultValue().getStringValue();
				ThingShape defaultThingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
				if (defaultThingShape != null) {
					dependencies.addMember(defaultThingShape);
				}
			}

			// Depend on any field that points to a thing/thingshape/thingtemplate
			// or defaults to a thing
			if (fieldDefinition.getBaseType() == BaseTypes.THINGNAME) {

				// A thingShape aspect takes precedence; the thingTemplate aspect is consulted only
				// when no thingShape aspect is present.
				String thingShapeName = fieldDefinition.getAspects().getStringAspect("thingShape");
				if (thingShapeName != null) {
					ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
					if (thingShape != null) {
						dependencies.addMember(thingShape);
					}
				} else {
					String thingTemplateName = fieldDefinition.getAspects().getStringAspect("thingTemplate");
					if (thingTemplateName != null) {
						ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplateName);
						if (thingTemplate != null) {
							dependencies.addMember(thingTemplate);
						}
					}
				}

				// The default thing is added independently of which aspect was found.
				if (fieldDefinition.getDefaultValue() != null) {
					String thingName = fieldDefinition.getDefaultValue().getStringValue();
					Thing defaultThing = ThingUtilities.findThingDirect(thingName);
					if (defaultThing != null) {
						dependencies.addMember(defaultThing);
					}
				}
			}

			// Depend on any mashupname field default
			if (fieldDefinition.getBaseType() == BaseTypes.MASHUPNAME && fieldDefinition.getDefaultValue() != null) {
				String mashupName = fieldDefinition.getDefaultValue().getStringValue();
				Mashup defaultMashup = MashupManager.getInstance().getEntityDirect(mashupName);
				if (defaultMashup != null) {
					dependencies.addMember(defaultMashup);
				}
			}
		}

		return dependencies;
	}

	@Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ValueCollection toValueCollection()
    {
		ValueCollection values = super.toValueCollection();
		// Adds the own fields, as an infotable, under fieldDefinitions on top of the base entity
		// values.
		values.put("fieldDefinitions", new InfoTablePrimitive(EntityMetadataUtilities.toInfoTable(getFields())));

		return values;
    }
    
	@Override
	public InfoTable toInfoTable() {
		// Any exception while creating or filling the table makes this method return null instead
		// of propagating.
		try {
			InfoTable dt = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.DataShape);
			dt.addRow(toValueCollection());
			return dt;
		}
		catch (Exception ex) {
			return null;
		}
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.DataShape;
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 4 })
	public static DataShape fromJSON(JSONObject jsonObject) throws Exception {
		// The two-argument overload always returns a future that is already complete, so get
		// returns or throws at once. A failure arrives wrapped in an ExecutionException.
		return fromJSON(jsonObject, new SerializationOptions()).get(30L, SerializationUtilities.DEFAULT_UNIT);
	}

	public static CompletableFuture<DataShape> fromJSON(JSONObject jsonObject, SerializationOptions options) {
		try {
			DataShape entity = new DataShape();
			// Root entity properties are read first. A missing baseDataShape key becomes "",
			// because org.json's optString returns an empty string for absent keys. A missing
			// fieldDefinitions object makes getJSONObject throw, and that exception becomes the
			// exceptional future.
			entity.readRootEntityFromJSON(jsonObject, options);

			String baseDataShape = jsonObject.optString("baseDataShape");
			if (StringUtilities.isNullOrEmpty(baseDataShape)) {
				baseDataShape = "";
			}
			entity.setBaseDataShape(baseDataShape);

			JSONObject jsonFields = jsonObject.getJSONObject("fieldDefinitions");
			FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(jsonFields, options);
			entity.setFields(fields);

			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	@Override
	public final CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// The check sits outside the try, so anything it throws propagates directly instead of
		// becoming an exceptional future.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		try {
			JSONObject jsonObject = JSONUtilities.createJSON();
			writeRootEntityToJSON(jsonObject, options);
			// Both the own fields and the computed effectiveFieldDefinitions are written. fromJSON
			// reads back only fieldDefinitions, so the effective list is output only.
			jsonObject.put("baseDataShape", getBaseDataShape());

			JSONObject jsonFields = JSONUtilities.createJSON();
			for (FieldDefinition field : getFields().values()) {
				JSONObject jsonField = field.toJSON(options);
				jsonFields.put(field.getName(), jsonField);
			}
			jsonObject.put("fieldDefinitions", jsonFields);

			JSONObject jsonEffectiveFields = JSONUtilities.createJSON();
			// The effective fields are resolved through the manager at serialization time, so the
			// output reflects whichever base shapes are registered at that moment.
			for (FieldDefinition field : getEffectiveDataShape().getFields().values()) {
				JSONObject jsonField = field.toJSON(options);
				jsonEffectiveFields.put(field.getName(), jsonField);
			}
			jsonObject.put("effectiveFieldDefinitions", jsonEffectiveFields);

			// Configuration changes are written only for exports.
			if (options.isExport()) {
				writeConfigurationChangesToJSON(jsonObject);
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
			writeRootEntityToXML(element, options);
			element.setAttribute("baseDataShape", getBaseDataShape());

			Element elementFields = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
			// Own fields are written in ordered-list order. Unlike the JSON form, no effective
			// field list is written.
			for (FieldDefinition field : getFields().getOrderedList()) {
				Element elementField = field.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name(), options);
				elementFields.appendChild(elementField);
			}
			element.appendChild(elementFields);

			if (options.isExport()) {
				writeConfigurationChangesToXML(element);
			}

			return CompletableFuture.completedFuture(element);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	public static CompletableFuture<DataShape> fromXML(Element element, SerializationOptions options) {
		try {
			DataShape entity = new DataShape();
			entity.readRootEntityFromXML(element, options);

			// DOM getAttribute returns an empty string for an absent attribute, so a missing base
			// yields "".
			String baseDataShape = element.getAttribute("baseDataShape");
			if (StringUtilities.isNullOrEmpty(baseDataShape)) {
				baseDataShape = "";
			}
			entity.setBaseDataShape(baseDataShape);

			try {
				Element eFields = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
				// A missing FieldDefinitions element leaves the constructor's empty definition in
				// place. A parse error is rethrown with the shape name and the inner message,
				// without the original exception attached.
				if (eFields != null) {
					FieldDefinitionCollection fields = FieldDefinitionCollection.fromXML(eFields, options);
					entity.setFields(fields);
				}
			} catch (Exception err) {
				throw new Exception("Error reading datashape " + element.getAttribute("name").trim() + " from XML : " + err.getMessage());
			}

			return CompletableFuture.completedFuture(entity);
		} catch (Exception e) {
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	private void persistShape() throws Exception {
		// Entities without an ID are skipped. Only the own field set is written, under
		// fieldDefinitions; the base name and other properties are not written by this step.
		if (this.hasID()) {
			SerializationOptions options = new SerializationOptions();
			JSONObject jsonObject = getFields().toJSON(options);
			ModelProviderUtilities.setJSONPropertyFromID(this.getID(), "fieldDefinitions", jsonObject);
		}
	}

	/*
	 * @see com.brilabex.diff.IDiffableObject#getDifferences(com.brilabex.diff.IDiffableObject)
	 */
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// Fields are compared only against another DataShape; for any other object only the
		// base-class differences are reported.
		if (other instanceof DataShape) {
			difference.checkCollectionDifference(getFields(), ((DataShape) other).getFields(), "fieldDefinitions", this);
		}
		return difference;
	}

	@Override
	public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
		// The generic entity scan runs first, followed by the data-shape-specific scan.
		super.scanDependencies(entityDependencyContext);
		EntityDependencyHelper.scanDataShape(this, entityDependencyContext);
	}
}
