package com.brilabex.common.utils;

import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.EntityMetadataUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.JSONPrimitive;

import org.json.JSONObject;

/**
 * Resolves the data shapes of metadata definitions (service results, events, infotable
 * properties) and builds the metadata of entity definitions as JSON or InfoTables.
 */
public final class MetadataUtilities
{
	/** How deep toJSONMetadataRecursive follows nested infotable shapes (guards against cycles). */
	private static final int MAX_METADATA_DEPTH = 10;

	/** The field of the one-row table built by createJSONMetadata. */
	private static final String METADATA_FIELD = "result";

	/**
	 * Prevent construction of the object
	 */
	private MetadataUtilities()
	{
	}

	// ---------------------------------------------------------------------------------------
	// Data shapes of definitions
	// ---------------------------------------------------------------------------------------

	/**
	 * The data shape of a field. An INFOTABLE field has its local data shape, else the one named by
	 * its dataShape aspect (looked up in the provider), else none (an empty shape). Any other field
	 * gives a shape made of a copy of the field itself, the way a single value is carried in a
	 * table (e.g. the "result" field of a service).
	 *
	 * @return The shape; never null.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider provider, FieldDefinition field)
	{
		// A null fallback means an empty shape takes its place.
		return getDataShapeDefinition(provider, field, null);
	}

	private static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider provider, FieldDefinition field, DataShapeDefinition fallback)
	{
		// The fallback applies only when there is no field, or an INFOTABLE field has neither a
		// local shape nor a named one the provider knows.
		if (field == null)
			return (fallback != null) ? fallback : new DataShapeDefinition();

		// A non-INFOTABLE field ignores the fallback and always gives a one-field shape.
		if (field.getBaseType() != BaseTypes.INFOTABLE)
		{
			DataShapeDefinition shape = new DataShapeDefinition();
			shape.addFieldDefinition(field.clone());
			return shape;
		}

		if (field.getLocalDataShape() != null)
			return field.getLocalDataShape();

		DataShapeDefinition shape = getNamedDataShapeDefinition(provider, field.getDataShapeName());
		if (shape != null)
			return shape;
		return (fallback != null) ? fallback : new DataShapeDefinition();
	}

	private static DataShapeDefinition getNamedDataShapeDefinition(IDataShapeDefinitionProvider provider, String name)
	{
		// Null here makes the caller use its fallback or an empty shape.
		if (provider == null || StringUtilities.isNullOrEmpty(name))
			return null;
		return provider.getDataShapeDefinition(name);
	}

	/**
	 * The data shape of the result of a service (see {@link #getDataShapeDefinition(IDataShapeDefinitionProvider, FieldDefinition)}).
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider provider, ServiceDefinition serviceDefinition)
	{
		// A service with no result type gets an empty shape.
		return getDataShapeDefinition(provider, serviceDefinition.getResultType(), null);
	}

	/**
	 * The data shape of the result of a service, where dynamicShape (supplied by the thing that
	 * runs the service) stands for an INFOTABLE result that has no data shape of its own.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider provider, ServiceDefinition serviceDefinition, DataShapeDefinition dynamicShape)
	{
		return getDataShapeDefinition(provider, serviceDefinition.getResultType(), dynamicShape);
	}

	/**
	 * The data shape of an infotable property (see {@link #getDataShapeDefinition(IDataShapeDefinitionProvider, FieldDefinition)}).
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider provider, PropertyDefinition propertyDefinition)
	{
		return getDataShapeDefinition(provider, (FieldDefinition) propertyDefinition, null);
	}

	/**
	 * The data shape of an event, by the name it carries; an empty shape when it has none or the
	 * provider does not know it.
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider provider, EventDefinition eventDefinition)
	{
		DataShapeDefinition shape = getNamedDataShapeDefinition(provider, eventDefinition.getDataShapeName());
		return (shape != null) ? shape : new DataShapeDefinition();
	}

	// ---------------------------------------------------------------------------------------
	// InfoTable forms
	// ---------------------------------------------------------------------------------------

	/**
	 * @return a FieldDefinition table with the one row of the field.
	 */
	public static InfoTable createInfoTable(FieldDefinition field)
	{
		return EntityMetadataUtilities.toInfoTable(field);
	}

	/**
	 * @return a FieldDefinition table with one row per field (no rows for an empty collection).
	 */
	public static InfoTable createInfoTable(FieldDefinitionCollection fields)
	{
		return EntityMetadataUtilities.toInfoTable(fields);
	}

	/**
	 * The metadata of an entity as a ThingShape table: one row with its property, service and event
	 * definitions as nested tables.
	 *
	 * @param provider Resolves data shapes (not needed for this form).
	 * @param entity The entity the metadata belongs to.
	 * @param entityType The type of the entity.
	 * @param metadata The definitions to list.
	 * @param isInstance Whether the metadata is the instance metadata (not needed for this form).
	 * @param realtimeFeatureAvailable Whether the real-time data feature is licensed (not needed
	 * for this form).
	 */
	public static InfoTable createMetadata(IDataShapeDefinitionProvider provider, Object entity, BrilabexRelationshipTypes entityType,
		ThingShapeDefinition metadata, boolean isInstance, boolean realtimeFeatureAvailable)
	{
		return EntityMetadataUtilities.toInfoTable(metadata);
	}

	// ---------------------------------------------------------------------------------------
	// JSON forms
	// ---------------------------------------------------------------------------------------

	private static JSONObject withDataShape(JSONObject json, DataShapeDefinition shape) throws Exception
	{
		// An empty shape adds no "dataShape" key, so readers must take a missing key to mean no
		// shape.
		if (shape != null && shape.getFields() != null && !shape.getFields().isEmpty())
			json.put("dataShape", shape.toJSON());
		return json;
	}

	/**
	 * The JSON of a service definition, with the data shape of an INFOTABLE result (one level,
	 * under "dataShape").
	 */
	public static JSONObject toJSONSimpleMetadata(IDataShapeDefinitionProvider provider, ServiceDefinition serviceDefinition, SerializationOptions options) throws Exception
	{
		JSONObject json = serviceDefinition.toJSON();
		// Without this check a scalar result would get a one-field "dataShape", since
		// getDataShapeDefinition gives one for any field.
		if (serviceDefinition.getResultType() != null && serviceDefinition.getResultType().getBaseType() == BaseTypes.INFOTABLE)
			withDataShape(json, getDataShapeDefinition(provider, serviceDefinition));
		return json;
	}

	/**
	 * The JSON of an event definition, with its data shape (under "dataShape").
	 */
	public static JSONObject toJSONSimpleMetadata(IDataShapeDefinitionProvider provider, EventDefinition eventDefinition, SerializationOptions options) throws Exception
	{
		return withDataShape(eventDefinition.toJSON(), getDataShapeDefinition(provider, eventDefinition));
	}

	/**
	 * The JSON of a property definition, with the data shape of an INFOTABLE property (under
	 * "dataShape").
	 */
	public static JSONObject toJSONSimpleMetadata(IDataShapeDefinitionProvider provider, PropertyDefinition propertyDefinition, SerializationOptions options) throws Exception
	{
		JSONObject json = propertyDefinition.toJSON();
		// As for services, only INFOTABLE properties carry a "dataShape".
		if (propertyDefinition.getBaseType() == BaseTypes.INFOTABLE)
			withDataShape(json, getDataShapeDefinition(provider, propertyDefinition));
		return json;
	}

	/**
	 * The JSON of a data shape where every INFOTABLE field that has a data shape carries it, in
	 * the same form, under "dataShape" (to a depth of {@value #MAX_METADATA_DEPTH}).
	 *
	 * @param depth The depth of this shape (0 for the outer one).
	 */
	public static JSONObject toJSONMetadataRecursive(IDataShapeDefinitionProvider provider, DataShapeDefinition shape, int depth, SerializationOptions options) throws Exception
	{
		JSONObject json = shape.toJSON();
		JSONObject jsonFields = json.optJSONObject("fieldDefinitions");
		// Depth starts at 0, and nested shapes are added only at depths 0 to 9. Even a shape that
		// contains itself therefore yields at most 11 levels.
		if (jsonFields == null || depth >= MAX_METADATA_DEPTH)
			return json;

		for (FieldDefinition field : shape.getFields().values())
		{
			// Fields missing from the serialized "fieldDefinitions" are skipped.
			JSONObject jsonField = jsonFields.optJSONObject(field.getName());
			if (jsonField != null && field.hasDataShape())
			{
				DataShapeDefinition nested = getDataShapeDefinition(provider, field);
				// Replaces any "dataShape" already in the field's own JSON.
				jsonField.put("dataShape", toJSONMetadataRecursive(provider, nested, depth + 1, options));
			}
		}
		return json;
	}

	/**
	 * The metadata of an entity definition as JSON: its name and description, and its service,
	 * event and property definitions (each as {@code toJSONSimpleMetadata}) keyed by name, in a
	 * table of one row (one JSON field, "result").
	 */
	public static InfoTable createJSONMetadata(IDataShapeDefinitionProvider provider, IEntityDefinition entity, SerializationOptions options) throws Exception
	{
		ThingShapeDefinition metadata = entity.getMetadata();

		JSONObject json = new JSONObject();
		// JSONObject.put drops the key for a null value, so a null name or description is left
		// out.
		json.put("name", entity.getName());
		json.put("description", entity.getDescription());

		JSONObject jsonServices = new JSONObject();
		for (ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values())
			jsonServices.put(serviceDefinition.getName(), toJSONSimpleMetadata(provider, serviceDefinition, options));
		json.put("serviceDefinitions", jsonServices);

		JSONObject jsonEvents = new JSONObject();
		for (EventDefinition eventDefinition : metadata.getEventDefinitions().values())
			jsonEvents.put(eventDefinition.getName(), toJSONSimpleMetadata(provider, eventDefinition, options));
		json.put("eventDefinitions", jsonEvents);

		JSONObject jsonProperties = new JSONObject();
		for (PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values())
			jsonProperties.put(propertyDefinition.getName(), toJSONSimpleMetadata(provider, propertyDefinition, options));
		json.put("propertyDefinitions", jsonProperties);

		FieldDefinition field = new FieldDefinition(METADATA_FIELD, "Metadata", BaseTypes.JSON);
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(field);
		InfoTable table = InfoTableInstanceFactory.createInfoTableFromDataShape(shape);
		ValueCollection row = new ValueCollection();
		// The value is a JSONPrimitive to match the JSON base type of the one field.
		row.put(METADATA_FIELD, new JSONPrimitive(json));
		table.addRow(row);
		return table;
	}

	/**
	 * As {@link #createJSONMetadata(IDataShapeDefinitionProvider, IEntityDefinition, SerializationOptions)}
	 * with default options.
	 */
	public static InfoTable createJSONMetadata(IEntityDefinition entity, IDataShapeDefinitionProvider provider) throws Exception
	{
		// The argument order is entity then provider, the reverse of the overload it calls.
		return createJSONMetadata(provider, entity, new SerializationOptions());
	}
}
