/*
 * Persists user entities in two places: known properties live as columns of the type's _model
 * table, and any other key is kept as a text row in user_model_properties, keyed by entity name.
 * Keys starting with PersistentValue are pulled out of the collection and upserted as such rows
 * before the inherited add or put sees them. Writes and removals pick a table by asking the
 * metadata container whether the property has a database type. Listing all entities preloads every
 * extra property so the returned iterator can merge them into each entity as it is consumed.
 */
package com.brilabex.persistence.postgres.dao;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.DateTime;
import org.slf4j.Logger;

class PostgresModelUserDao extends PostgresModelDao {
    /**
     * Used only by the merging iterator to report a property that could not be copied.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(PostgresModelUserDao.class);

    @Override
    PreparedStatement doGet(String id, String selectQuery) throws Exception {
        BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        String name = EntityIdHelper.getNameFromId(id);
        String query = selectQuery + " from " + type + "_model where name = ?";
        PreparedStatement ps = getConnection().prepareStatement(query);
        ps.setString(1, name);
        return ps;
    }

    @Override
    public String add(BrilabexRelationshipTypes type, ValueCollection properties) throws Exception {
        // Runs first because it removes the PersistentValue keys, so the inherited add stores only
        // the remaining properties; with no id yet, the row name is taken from the name property.
        handlePersistentFields(type, null, properties);
        return super.add(type, properties);
    }

    @Override
    public void put(String id, ValueCollection properties) throws Exception {
        // Here the existing id supplies the entity name for the extracted PersistentValue rows.
        handlePersistentFields(null, id, properties);
        super.put(id, properties);
    }

    @Override
    public void removeProperty(String id, String propertyName) throws Exception {
        BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        String name = EntityIdHelper.getNameFromId(id);

        // A null type means the property is not a column of the model table, so its row is deleted
        // from the key/value table instead.
        BaseTypes bt = getMetadataContainer().getDatabaseTypeByPropertyName(type, propertyName);
        if (bt != null) {
            super.removeProperty(id, propertyName);
        } else {
            String delete = "DELETE from user_model_properties where entity_name = ? and key = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(delete)) {
                ps.setString(1, name);
                ps.setString(2, propertyName);
                ps.execute();
            }
        }
    }

    @Override
    public void setProperty(String id, String propertyName, IPrimitiveType value) throws Exception {
        BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        String name = EntityIdHelper.getNameFromId(id);

        String table = type + "_model";

        if (getMetadataContainer().getDatabaseTypeByPropertyName(type, propertyName) != null) {
            String update = "update " + table + " SET \"" + propertyName + "\" = ? WHERE name = ?";
            try (PreparedStatement ps = getConnection().prepareStatement(update);) {
                // Binds the value by its base type: JSON as its string form, DATETIME converted
                // from a Joda DateTime to a Timestamp through its milliseconds, BLOB as raw bytes,
                // and anything else as the plain object.
                switch (value.getBaseType()) {
                    case JSON:
                        ps.setObject(1, value.getStringValue());
                        break;
                    case DATETIME:
                        ps.setTimestamp(1, new Timestamp(((DateTime) value.getValue()).getMillis()));
                        break;
                    case BLOB:
                        ps.setBytes(1, (byte[]) value.getValue());
                        break;
                    default:
                        ps.setObject(1, value.getValue());
                        break;
                }

                ps.setString(2, name);
                ps.execute();
            }
        } else {
            // Non-column properties go through the upsert_user_properties procedure, which
            // receives name, key and value, the value always as a string.
            String upsert = "{call upsert_user_properties (?,?,?)}";
            try (PreparedStatement ps = getConnection().prepareCall(upsert)) {
                ps.setString(1, name);
                ps.setString(2, propertyName);
                ps.setString(3, value.getStringValue());
                ps.execute();
            }
        }
    }

    @Override
    public List<String> getPropertyKeys(String id) throws Exception {
        List<String> properties = new ArrayList<>();

        BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        String name = EntityIdHelper.getNameFromId(id);

        // Aspect keys are matched on both the entity name and the type's numeric code.
        String selectAspects = "SELECT key from aspect_model where entity_name = ? and entity_type = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(selectAspects)) {
            ps.setString(1, name);
            ps.setInt(2, type.code());

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    properties.add(rs.getString(1));
                }
            }
        }

        // User property keys are matched on name only and are appended after the aspect keys
        // without removing duplicates; model table columns are not listed.
        String selectUserProperties = "SELECT key from user_model_properties where entity_name = ?";
        try (PreparedStatement ps = getConnection().prepareStatement(selectUserProperties)) {
            ps.setString(1, name);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    properties.add(rs.getString(1));
                }
            }
        }

        return properties;
    }

    @Override
    protected Object doGetPropertyValue(String id, String propertyName, BaseTypes baseType) {
        Object value = null;
        // Only the first matching row is read, converted to the requested base type.
        String selectUserProperties = "SELECT value from user_model_properties where entity_name=? and key=?";

        String name = EntityIdHelper.getNameFromId(id);
        try (PreparedStatement ps = getConnection().prepareStatement(selectUserProperties)) {
            ps.setString(1, name);
            ps.setString(2, propertyName);

            try (ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                    value = getValueFromResultSet(rs, baseType);
                }
            }
        } catch (Exception e) {
            // ignored; the value stays null
        }

        // Null here means either there is no row for the key or the query failed.
        return value;
    }

    @Override
    public void delete(String id) throws Exception {
        // The entity is deleted first; if that throws, its key/value rows are left in place.
        super.delete(id);
        String deleteUserProperties = "delete from user_model_properties where entity_name=?";
        try (PreparedStatement ps = getConnection().prepareStatement(deleteUserProperties)) {
            ps.setString(1, EntityIdHelper.getNameFromId(id));
            ps.execute();
        }
    }

    @Override
    public Iterator<Entry<String, ValueCollection>> getAllEntities(BrilabexRelationshipTypes type) throws Exception {
        //Get all user properties in advance
        final Map<String, ValueCollection> properties = new HashMap<String, ValueCollection>();

        // Reads the whole user_model_properties table, without filtering by type, and groups it
        // per entity.
        try (PreparedStatement preparedStatement = getConnection().prepareStatement("select * from user_model_properties");
                ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                String entityName = resultSet.getString("entity_name");
                // Keys are built as the entity name, a hash sign, then the type's string form;
                // properties reach an entity only when this matches the key the inherited iterator
                // yields.
                String id = entityName + "#" + type;
                if (!properties.containsKey(id)) {
                    ValueCollection vc = new ValueCollection();
                    properties.put(id, vc);
                }

                // Every value is stored as a STRING, whatever it was when written.
                properties.get(id).SetValue(resultSet.getString("key"), resultSet.getString("Value"), BaseTypes.STRING);
            }
        }

        Iterator<Entry<String, ValueCollection>> entitiesIterator = super.getAllEntities(type);

        //assign those properties to the delegating iterator

        Iterator<Entry<String, ValueCollection>> delegatingIterator = new Iterator<Entry<String, ValueCollection>>() {


            @Override
            public Entry<String, ValueCollection> next() {
                // Copies the preloaded properties into the entity's own collection before handing
                // it out; a key that fails is logged and skipped so the rest still merge.
                Entry<String, ValueCollection> entity = entitiesIterator.next();
                if (properties.containsKey(entity.getKey())) {
                    ValueCollection uvc = properties.get(entity.getKey());
                    for (String key : uvc.keySet()) {
                        try {
                            entity.getValue().SetValue(key, uvc.getValue(key), BaseTypes.STRING);
                        } catch (Exception e) {
                            _logger.error("Error trying to set user properties {}", e.getMessage(), e);
                        }
                    }
                }

                return entity;

            }

            @Override
            public boolean hasNext() {
                // Iteration length is exactly that of the inherited iterator.
                return entitiesIterator.hasNext();
            }
        };

        return delegatingIterator;
    }

    private void handlePersistentFields(BrilabexRelationshipTypes type, String id, ValueCollection properties) throws Exception {
        // Iterates over a copy of the keys because matching entries are removed from the
        // collection inside the loop.
        List<String> keySet = new ArrayList<String>(properties.keySet());

        String upsert = "{call upsert_user_properties (?,?,?)}";
        try (PreparedStatement ps = getConnection().prepareCall(upsert)) {
            for (String key : keySet) {
                // For a new entity with properties {name: bob, PersistentValueX: 1}, this calls
                // the procedure with (bob, PersistentValueX, 1) and leaves only name in the
                // collection.
                if (key.startsWith("PersistentValue")) {

                    IPrimitiveType value = properties.remove(key);
                    if (StringUtilities.isNonEmpty(id)) {
                        ps.setString(1, EntityIdHelper.getNameFromId(id));
                    } else {
                        ps.setString(1, properties.getStringValue("name"));
                    }
                    ps.setString(2, key);
                    ps.setString(3, value.getStringValue());

                    // One procedure call per matching key, all reusing the same prepared call.
                    ps.execute();

                }
            }
        }
    }
}
