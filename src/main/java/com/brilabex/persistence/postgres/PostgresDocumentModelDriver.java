/*
 * Persists the document model in Postgres: entity rows live in per-type tables named from the type
 * plus "_model", reference keys come from model_index, and further tables hold thing group
 * members, extension archives, vocabulary terms, the tag_index, file transfer jobs and their
 * offline queue, transfer reservations, system_version rows, root collections and system
 * ownership. Entity ids are split into name and type by EntityIdHelper, and per-entity property
 * work goes to a dao chosen by PostgresModelDaoFactory. Most methods run prepared statements on
 * getConnection() and pass any failure to EXCEPTION_TRANSLATOR. The nested
 * SystemDocumentModelInformation drives initialization, migration and ownership checks through
 * this driver.
 */
package com.brilabex.persistence.postgres;

import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.persistence.common.EntityIdTuple;
import com.brilabex.persistence.common.SQLStatementUtilities;
import com.brilabex.persistence.documentmodel.EntityValueCollection;
import com.brilabex.persistence.documentmodel.IDocumentModelSystemInformation;
import com.brilabex.persistence.postgres.dao.PostgresModelDao;
import com.brilabex.persistence.postgres.dao.PostgresModelDaoFactory;
import com.brilabex.persistence.provider.ICloseableIterator;
import com.brilabex.persistence.provider.IPersistenceConnection;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.QueryCriteria;
import com.brilabex.persistence.search.IModelElement;
import com.brilabex.platform.common.SchemaVersionInfo;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReservation;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.cache.PropertyValueCache;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.AbstractMap;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.postgresql.util.PGobject;
import org.slf4j.Logger;

/**
 * The Document model driver implementation for Postgres
 *
 */
public class PostgresDocumentModelDriver extends DocumentDriverSupport implements PostgresQueryContainer {

    private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(PostgresDocumentModelDriver.class);
    /**
     * Each constant is both a key of the transfer job JSON and the name of the matching column, so
     * the insert binders read the JSON with the same strings that the row readers use for
     * ResultSet column lookups.
     */
    private static final String ID = "id";
    private static final String TARGETCHECKSUM = "targetChecksum";
    private static final String CODE = "code";
    private static final String ISASYNC = "isAsync";
    private static final String MAXSIZE = "maxSize";
    private static final String STAGINGDIR = "stagingDir";
    private static final String SOURCEFILE = "sourceFile";
    private static final String STARTPOSITION = "startPosition";
    private static final String TIMEOUT = "timeout";
    private static final String ISRESTARTENABLED = "isRestartEnabled";
    private static final String DURATION = "duration";
    private static final String TARGETFILE = "targetFile";
    private static final String STARTTIME = "startTime";
    private static final String STATE = "state";
    private static final String SOURCEPATH = "sourcePath";
    private static final String SOURCEREPOSITORY = "sourceRepository";
    private static final String BLOCKCOUNT = "blockCount";
    private static final String BYTESTRANSFERRED = "bytesTransferred";
    private static final String TARGETPATH = "targetPath";
    private static final String SOURCECHECKSUM = "sourceChecksum";
    private static final String TRANSFERID = "transferId";
    private static final String MESSAGE = "message";
    private static final String BLOCKSIZE = "blockSize";
    private static final String SIZE = "size";
    private static final String ENDTIME = "endTime";
    private static final String TARGETREPOSITORY = "targetRepository";
    private static final String USER = "user";
    private static final String ISCOMPLETE = "isComplete";
    private static final String RESERVATIONID = "reservationId";
    private static final String ISQUEUEABLE = "isQueueable";
    private static final String ENQUEUETIME = "enqueueTime";
    private static final String ENQUEUECOUNT = "enqueueCount";
    private static final String METADATA = "metadata";
    private static final String THINGNAME = "thingName";
    /**
     * Type name given to the PGobject in buildJsonbObject, so the metadata text is sent to
     * Postgres as jsonb rather than as plain text.
     */
    private static final String JSONB_TYPE = "jsonb";
    /**
     * Keys of the reservation JSON read by addReservation, and also the column names of
     * transfer_reservation read back in getReservation and getAllReservations.
     */
    private static final String RESERVEDBY = "reservedBy";
    private static final String RESERVEDAT = "reservedAt";

    /**
     * Check to see if an entity exists in a collection
     *
     * @param name The name of the entity to look up
     * @param entityType The type of the model table being queried
     * @return A boolean which represents if the entity exists
     * @throws ModelAccessException If database access throws an error
     */
    private boolean entityExists(String name,RelationshipTypes.BrilabexRelationshipTypes entityType) throws ModelAccessException{
        // The table is chosen by appending "_model" to the type's toString(), so only the name is
        // bound as a parameter; for example, a type whose toString() is Thing queries Thing_model.
        PreparedStatement ps = null;
        try {
            Connection conn = getConnection();
            ps = conn.prepareStatement("SELECT count(*) from " + entityType.toString() +"_model where name = ?");
            ps.setString(1,name);
            ResultSet rs = ps.executeQuery();
            // count(*) without GROUP BY returns exactly one row, so next() is called without
            // checking its result.
            rs.next();
            int count = rs.getInt(1);
            // The result set is closed here only on the success path. The statement itself is
            // closed in the finally block through closeStatement.
            rs.close();
            return count > 0;
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        } finally {
            closeStatement(ps);
        }
        return false;
    }

    @Override
    public boolean entityExists(String id) throws ModelAccessException {
        // Splitting the id with EntityIdHelper sends the lookup to the model table of the id's own
        // type.
        String name = EntityIdHelper.getNameFromId(id);
        RelationshipTypes.BrilabexRelationshipTypes type = EntityIdHelper.getTypeFromId(id);
        return entityExists(name,type);
    }

    @Override
    public boolean modelTagVocabularyExists(String vocabularyName) throws ModelAccessException {
        // A model tag vocabulary exists when its name has a row in the ModelTagVocabulary model
        // table. Data tag vocabularies are not checked by this method.
        return this.entityExists(vocabularyName,RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
    }

    // The dao tells plain columns from extended (user) properties by the metadata, so the flag
    // changes nothing here.
    @Override
    public void setProperty(String id, String propertyName,IPrimitiveType value, boolean bProvider) throws ModelAccessException {
            try {
                // The factory chooses the dao from the id, and that dao writes the single
                // property.
                PostgresModelDao dao = PostgresModelDaoFactory.create(id);
                dao.setProperty(id, propertyName, value);
            } catch (Exception e) {
                EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
    }

    public Object getPropertyValue(String id,String propertyName, Object defaultValue, com.brilabex.types.BaseTypes baseType)  throws ModelAccessException {
        // A null id returns the default without touching the database.
        if (id == null) return defaultValue;
        PostgresModelDao dao = PostgresModelDaoFactory.create(id);
        Object value =  dao.getPropertyValue(id, propertyName, baseType);
        // A missing property and one stored as null both come back from the dao as null here, so
        // both yield defaultValue. getContainerType relies on this to receive the Unknown code.
        if(value == null) value = defaultValue;
        return value;
    }
    // Only the value is stored here, so removing it is the same whether or not the VTQ should
    // stay valid.
    @Override
    public void removeProperty(String id, String propertyName, boolean bDeleteOnly) throws ModelAccessException {
            try {
                PostgresModelDao dao = PostgresModelDaoFactory.create(id);
                dao.removeProperty(id,propertyName);
                } catch (Exception e) {
                 EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
    }

    public EntityIdTuple toStorage(String id, RelationshipTypes.BrilabexRelationshipTypes type, ValueCollection properties) throws ModelAccessException {
            try {
                // The dao is chosen by type rather than by id, because the id may be empty when a
                // new entity is being created.
                PostgresModelDao dao = PostgresModelDaoFactory.create(type);
                // A non-empty id means the row already exists and is updated with put. A null or
                // empty id makes dao.add create the row, and the id it returns replaces the local
                // id, so the reference key lookup below uses the new id.
                if(StringUtilities.isNonEmpty(id))
                    dao.put(id,properties);
                else
                    id = dao.add(type,properties);
            } catch (Exception e) {
                EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
        // The referential id is the entity's model_index id.
        return new EntityIdTuple(id, getReferenceKey(id));
    }

    /**
     * The reference key of an entity: its model_index id, which its model row keeps as entity_id.
     */
    private BaseIdToken<Long> getReferenceKey(String id) throws ModelAccessException {
        // The index row is matched by the entity name and by the numeric type code, both taken
        // from the id.
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT id FROM model_index WHERE entity_name = ? AND entity_type = ?")) {
            ps.setString(1, EntityIdHelper.getNameFromId(id));
            ps.setInt(2, EntityIdHelper.getTypeFromId(id).code());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The empty braces make an anonymous subclass of BaseIdToken that wraps the
                    // long index id. When no row matches, the method falls through to return null,
                    // so callers can receive a value collection whose entity id is null.
                    return new BaseIdToken<Long>(rs.getLong(1)) {};
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    public void deleteFromStorage(String id) throws ModelAccessException {
            try {
                // Deletion goes through the dao chosen from the id's type.
                PostgresModelDao dao = PostgresModelDaoFactory.create(id);
                dao.delete(id);
            } catch (Exception e) {
                 EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
    }

    public EntityValueCollection fromStorage(String id, List<String> properties) throws ModelAccessException {
        EntityValueCollection vc = new EntityValueCollection();
        try {
            PostgresModelDao dao = PostgresModelDaoFactory.create(id);
            // The dao returns the values for the requested property names. The reference key is
            // then attached, which costs one more query against model_index.
            vc.putAll(dao.get(id,properties));
            vc.setEntityId(getReferenceKey(id));
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return vc;
    }

    /**
     * Only the dao iterator is created up front. Each next() converts one row and runs one
     * model_index lookup, so iterating N entities issues N extra queries, spread over the
     * iteration.
     */
    public Iterator<Map.Entry<String, EntityValueCollection>> getAllEntitiesOfType(RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {
            Iterator<Map.Entry<String, ValueCollection>> entities = PostgresModelDaoFactory.create(type).getAllEntities(type);
            // Wraps each row's values as they are read, keeping the dao iterator lazy.
            return new Iterator<Map.Entry<String, EntityValueCollection>>() {
                @Override
                public boolean hasNext() {
                    return entities.hasNext();
                }

                @Override
                public Map.Entry<String, EntityValueCollection> next() {
                    Map.Entry<String, ValueCollection> entry = entities.next();
                    EntityValueCollection values = new EntityValueCollection();
                    // A null value collection from the dao becomes an empty EntityValueCollection
                    // rather than a null entry value.
                    if (entry.getValue() != null) {
                        values.putAll(entry.getValue());
                    }
                    // Iterator.next cannot throw checked exceptions, so a failed reference key
                    // lookup is wrapped in RuntimeException and surfaces in the caller's loop.
                    try {
                        values.setEntityId(getReferenceKey(entry.getKey()));
                    } catch (ModelAccessException e) {
                        throw new RuntimeException(e);
                    }
                    // An immutable entry is returned, so callers cannot replace the value through
                    // setValue.
                    return new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), values);
                }
            };
    }

    /**
     * Media content is kept in the "content" column of the media entity's row.
     */
    public byte[] getMediaEntityContent(String id) throws Exception {
        // "content" is no model property of the type, so getPropertyValue would look in the aspects.
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT \"content\" FROM " + EntityIdHelper.getTypeFromId(id) + "_model WHERE name = ?")) {
            // The table comes from the id's type and the row is matched by the id's name. A
            // missing row returns null, and so does a NULL content column, because getBytes yields
            // null for SQL NULL.
            ps.setString(1, EntityIdHelper.getNameFromId(id));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    public void setMediaEntityContent(String id, byte[] content) throws Exception {
        // Stores the bytes as a BlobPrimitive under the "content" property, which is the column
        // that getMediaEntityContent reads directly.
        setProperty(id, "content", new BlobPrimitive(content));
    }

    /**
     * Avatars of every entity of the type that has one, keyed by entity name.
     */
    @Override
    public Map<String, byte[]> getAvatars(RelationshipTypes.BrilabexRelationshipTypes type) throws ModelAccessException {
        Map<String, byte[]> avatars = new HashMap<>();
        // Rows with a NULL avatar are filtered in SQL, so every map value is non-null. An entity
        // type with no avatars yields an empty map.
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT name, \"avatar\" FROM " + type + "_model WHERE \"avatar\" IS NOT NULL")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    avatars.put(rs.getString(1), rs.getBytes(2));
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return avatars;
    }

    public EntityReference documentIdToEntityReference(String id) {
        // Builds the reference from the id's name and type without any database access.
        return new EntityReference(EntityIdHelper.getNameFromId(id), EntityIdHelper.getTypeFromId(id));
    }

    /**
     * Written to the entity row and to the model index, like the project name.
     */
    public void setDescription(String documentModelId, StringPrimitive descriptionPrimitive) throws ModelAccessException {
        // The entity row is written before the index. If setProperty throws, the model_index
        // description stays as it was.
        setProperty(documentModelId, "description", descriptionPrimitive);
        PostgresModelDao entityDao = PostgresModelDaoFactory.create(documentModelId);
        try {
            entityDao.setModelIndexProperty(documentModelId, "description", descriptionPrimitive);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    /**
     * Written to the entity row and to the model index, like the description.
     */
    @Override
    public void setLastModified(String id, DatetimePrimitive datetime) throws ModelAccessException {
        // The same value goes to two differently named places: the lastModifiedDate property of
        // the row and the last_modified_time column of model_index.
        setProperty(id, "lastModifiedDate", datetime);
        PostgresModelDao entityDao = PostgresModelDaoFactory.create(id);
        try {
            entityDao.setModelIndexProperty(id, "last_modified_time", datetime);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    /**
     * Thing group members are rows of thing_group_members (thing_group_name, member_name,
     * member_type), one row per group and member.
     */
    public void addThingGroupMember(String thingName, String memberName, short memberType) throws ModelAccessException {
        // Inserts one row per call. The member type is the short code of the member's entity type,
        // the same code that addThingGroupMembers takes from each reference.
        try (PreparedStatement ps = getConnection().prepareStatement("INSERT INTO thing_group_members (thing_group_name, member_name, member_type) VALUES (?,?,?)")) {
            ps.setString(1, thingName);
            ps.setString(2, memberName);
            ps.setShort(3, memberType);
            ps.execute();
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void addThingGroupMembers(String thingName, EntityReferenceCollection thingreferenceCollection) throws ModelAccessException {
        try (PreparedStatement ps = getConnection().prepareStatement("INSERT INTO thing_group_members (thing_group_name, member_name, member_type) VALUES (?,?,?)")) {
            // Each member adds one batched insert on the same statement. The group name is bound
            // again on every pass because every batch entry needs all three parameters.
            for (EntityReference member : thingreferenceCollection) {
                ps.setString(1, thingName);
                ps.setString(2, member.getName());
                ps.setShort(3, member.getType().code());
                ps.addBatch();
            }
            // An empty collection adds nothing to the batch, so executing it is skipped.
            if (!thingreferenceCollection.isEmpty()) {
                SQLStatementUtilities.executeBatch(_logger, ps);
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void deleteThingGroupMember(String thingName, String memberName, short memberType) throws ModelAccessException {
        // All three columns must match, so removing a member with the wrong type code deletes
        // nothing and raises no error.
        try (PreparedStatement ps = getConnection().prepareStatement("DELETE FROM thing_group_members WHERE thing_group_name = ? AND member_name = ? AND member_type = ?")) {
            ps.setString(1, thingName);
            ps.setString(2, memberName);
            ps.setShort(3, memberType);
            ps.execute();
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void deleteThingGroupMembers(String thingName, EntityReferenceCollection erc) throws ModelAccessException {
        try (PreparedStatement ps = getConnection().prepareStatement("DELETE FROM thing_group_members WHERE thing_group_name = ? AND member_name = ? AND member_type = ?")) {
            for (EntityReference member : erc) {
                ps.setString(1, thingName);
                ps.setString(2, member.getName());
                ps.setShort(3, member.getType().code());
                ps.addBatch();
            }
            // As in addThingGroupMembers, the batch is executed only when at least one member was
            // added to it.
            if (!erc.isEmpty()) {
                SQLStatementUtilities.executeBatch(_logger, ps);
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void deleteAllThingGroupMembers(String thingGroupMemberId) throws ModelAccessException {
        // The value is matched against thing_group_name, so the caller passes the group's name,
        // and every member row of that group is removed.
        try (PreparedStatement ps = getConnection().prepareStatement("DELETE FROM thing_group_members WHERE thing_group_name = ?")) {
            ps.setString(1, thingGroupMemberId);
            ps.execute();
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public EntityReferenceCollection getThingGroupMembers(String thingName) throws ModelAccessException {
        EntityReferenceCollection members = new EntityReferenceCollection();
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT member_name, member_type FROM thing_group_members WHERE thing_group_name = ?")) {
            ps.setString(1, thingName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes a reference built from the member name and its stored short
                    // type code.
                    members.add(new EntityReference(rs.getString(1), rs.getShort(2)));
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return members;
    }

    public Set<String> getThingGroupParents(String memberId, short memberType) throws ModelAccessException {
        // Works in reverse of getThingGroupMembers and finds every group that lists this member.
        // The set collapses duplicate rows for the same group.
        Set<String> parents = new HashSet<>();
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT thing_group_name FROM thing_group_members WHERE member_name = ? AND member_type = ?")) {
            ps.setString(1, memberId);
            ps.setShort(2, memberType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    parents.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return parents;
    }

    /**
     * Puts name, description, thingTemplate and tags of every thing into the cache.
     */
    public void insertAllBuiltInPropertiesVTQIntoCache(PropertyValueCache cache) throws ModelAccessException {
        // One query over the whole Thing model table reads only the four built-in columns. The
        // tags column holds the JSON text that writeTags stores.
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT name, description, \"thingTemplate\", tags FROM " + RelationshipTypes.BrilabexRelationshipTypes.Thing + "_model")) {
            // The dao's fetch size asks the JDBC driver to pull rows in chunks of that size
            // instead of all at once, which matters for large thing tables.
            ps.setFetchSize(PostgresModelDao.getFetchSize());
            SQLStatementUtilities.ResultProcessing.transferBuiltInPropertiesToPropertyValueCache(ps, cache, _logger);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public List<String> getPropertyKeys(String id) throws ModelAccessException {
        PostgresModelDao dao = PostgresModelDaoFactory.create(id);
        // keys starts as an empty list and is replaced by the dao's list when the lookup succeeds.
        List<String> keys = new ArrayList<>();
        try {
            keys = dao.getPropertyKeys(id);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return keys;
    }

    public final void sendExtensionToStorage(String extensionPackageName, InputStream inputStream, String checksum) throws ModelAccessException {
        try {
            // The null check sits inside the try, so its NullPointerException is also passed to
            // EXCEPTION_TRANSLATOR.
            if (null == inputStream) {
                throw new NullPointerException("Parameter [inputStream] can not be null.");
            }
            Connection conn = getConnection();
            // The stored function upsert_extension receives the name, the stream contents and the
            // checksum in that order. The JDBC driver reads the stream while the statement
            // executes, and the stream is not closed here.
            try (PreparedStatement ps = conn.prepareStatement("SELECT upsert_extension(?,?,?)")) {
                ps.setString(1, extensionPackageName);
                ps.setBinaryStream(2, inputStream);
                ps.setString(3, checksum);
                ps.execute();
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
       }
    }

    /**
     * Delete an extension by name
     *
     * @param extensionPackageName The name of the extension to be deleted
     * @throws ModelAccessException if the Postgres call throws an error
     */
    public final void deleteExtensionFromStorage(String extensionPackageName) throws ModelAccessException {
        // A null name returns before any connection is taken. An unknown name deletes zero rows
        // and raises no error.
        if(extensionPackageName==null) return;
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM extensions WHERE name = ?")) {
                ps.setString(1,extensionPackageName);
                ps.executeUpdate();
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public final long retrieveExtensionFromStorage(String extensionPackageName, OutputStream outputStream) throws ModelAccessException {
        long bytesWritten = 0;
        try {
            // As in sendExtensionToStorage, the null check is inside the try and goes through
            // EXCEPTION_TRANSLATOR.
            if (null == outputStream) {
                throw new NullPointerException("Parameter [outputStream] can not be null.");
            }
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("SELECT resource FROM extensions WHERE name = ?")) {
                ps.setString(1,extensionPackageName);
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first matching row is read. When none matches, the not-found
                    // exception is thrown inside the try and so also passes through
                    // EXCEPTION_TRANSLATOR.
                    if(rs.next()){
                        try(
                            BufferedInputStream inputStream = new BufferedInputStream(rs.getBinaryStream(1))
                        ){

                            // Copies one byte per read from the buffered stream and counts as it
                            // goes. For example, a 2048-byte resource makes 2048 write calls and
                            // returns 2048. The output stream is left open for the caller.
                            int c;
                            while((c = inputStream.read()) != -1) {
                                outputStream.write(c);
                                bytesWritten++;
                            }

                        }
                    } else {
                        //There was no rows for the specified extension name
                        throw new ModelAccessException(ErrorCode.ERROR_MODELACCESS_EXTENSION_NOT_FOUND, "Extension [" + extensionPackageName + "] not found.");
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return bytesWritten;
    }

    @Override
    public final String retrieveExtensionChecksumFromStorage(String extensionPackageName) throws ModelAccessException {
        // checksum stays null when no row matches, so a missing extension fails the check below as
        // an integrity violation rather than as a not-found error.
        String checksum = null;
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("SELECT checksum FROM extensions WHERE name = ?")) {
                ps.setString(1,extensionPackageName);
                try (ResultSet rs = ps.executeQuery()) {
                    if(rs.next()){
                        checksum = rs.getString(1);
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }

        // Trimming first makes whitespace-only values fail too: "  " trims to an empty string and
        // throws. " ab " passes and is returned untrimmed.
        if(StringUtilities.isNullOrEmpty(StringUtilities.trim(checksum))){
            throw new ModelAccessException(ErrorCode.ERROR_MODELACCESS_INTEGRITY_VIOLATION, "Persisted checksum for Extension [" + extensionPackageName + "] is invalid. It can not be null, empty or contain only whitespace.");
        }
        return checksum;
    }

    public void writeDataTags(String id, TagCollection tags) throws ModelAccessException {
        try {
            // Data tags are checked against DataTagVocabulary model rows. writeModelTags makes the
            // same call with ModelTagVocabulary.
            writeTags(id,tags, RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void writeModelTags(String id, TagCollection tags) throws ModelAccessException {
        try {
            writeTags(id, tags, RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    @Override
    public VocabularyTerm getTerm(Vocabulary vocabulary, String vocabularyTerm) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            // A term is found by vocabulary name, term name and the vocabulary's type code, so a
            // lookup under a data vocabulary does not find a model vocabulary term with the same
            // names.
            try (PreparedStatement ps = conn.prepareStatement("select pid from vocabulary_terms where vocabulary_name = ? and term_name = ? and vocabulary_type = ?")) {
                ps.setString(1,vocabulary.getName());
                ps.setString(2,vocabularyTerm);
                ps.setInt(3,vocabulary.getEntityType().code());
                try (ResultSet rs = ps.executeQuery()) {
                    if(rs.next()) {
                        String id = rs.getString(1);
                        // The returned term carries the row's pid as its id and an empty
                        // description. Null is returned when there is no row, and writeTags treats
                        // that as a missing term.
                        VocabularyTerm term = new VocabularyTerm(vocabularyTerm, "");
                        term.setID(id);
                        return term;
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    @Override
    public int getLinkCount(RelationshipTypes.BrilabexRelationshipTypes vocabularyType,String vocabularyName, String vocabularyTermName) throws ModelAccessException {
        int linkCount = 0;
        try {
            Connection conn = getConnection();
            // Counts the tag_index rows with this vocabulary name and term name, which is how many
            // tag links use the term.
            String query = "select count(*) from tag_index where vocabulary_name=? and term_name=?";
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ps.setString(1,vocabularyName);
                ps.setString(2,vocabularyTermName);
                try (ResultSet rs = ps.executeQuery()) {
                    if(rs.next()) linkCount = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return linkCount;
    }
    @Override
    public void addTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            // vocabulary_id stores vocabulary.getID(). For vocabularies built in writeTags, that
            // id is the name, then '~', then the type's toString().
            try (PreparedStatement pstmt = conn.prepareStatement("insert into vocabulary_terms (vocabulary_name, term_name, vocabulary_id, vocabulary_type) values (?,?,?,?)")) {
                pstmt.setString(1,vocabulary.getName());
                pstmt.setString(2,term.getName());
                pstmt.setString(3,vocabulary.getID());
                pstmt.setInt(4,vocabulary.getEntityType().code());
                pstmt.executeUpdate();
            }
        } catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
    }

    @Override
    public void deleteTerm(Vocabulary vocabulary, VocabularyTerm term) throws ModelAccessException {
        try {
            Connection conn = getConnection();

            //Get a list of everything with the term
            TagCollection tagCollection = new TagCollection();
            // A tag collection holding only this vocabulary and term link serves as the search
            // filter for the tagged model elements.
            tagCollection.add(new TagLink(vocabulary.getName(),term.getName()));

            PostgresModelSearchProvider searchProvider = new PostgresModelSearchProvider(this);
            // The filter is converted to its string form and parsed back before it is passed to
            // searchModel. The iterator is closed by try-with-resources even when a write fails.
            // The term row below is deleted only after every matched entity has been rewritten, so
            // a failed rewrite leaves the term in place.
            try (ICloseableIterator<IModelElement> modelElementsItr = searchProvider.searchModel(TagCollection.fromString(tagCollection.toString()))) {
                while (modelElementsItr.hasNext()) {
                    final IModelElement element = modelElementsItr.next();
                    final String entityId = element.getID();

                    //Remove the tag from data or model
                    TagCollection existingTags = element.getTags();
                    TagCollection newTags = new TagCollection();
                    // This drops only the tag for the deleted term on the matched entity.
                    // writeTags then rebuilds its index from what is left.
                    for (TagLink tag : existingTags) {
                        if (!(tag.getVocabulary().equals(vocabulary.getName()) && tag.getVocabularyTerm().equals(term.getName()))) {
                            newTags.add(tag);
                        }
                    }
                    // writeTags receives the entity's remaining tags and the vocabulary's entity
                    // type. It rewrites that entity's tags property and tag_index rows without the
                    // deleted term.
                    writeTags(entityId,newTags,vocabulary.getEntityType());
                }
            }

            //delete rest of entries in terms table
            try (PreparedStatement ps = conn.prepareStatement("delete from vocabulary_terms where vocabulary_name = ? and term_name = ? and vocabulary_type = ?")) {
                ps.setString(1, vocabulary.getName());
                ps.setString(2, term.getName());
                ps.setInt(3,vocabulary.getEntityType().code());
                ps.execute();
            }
        } catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
    }

    @Override
    public VocabularyTermCollection getTerms(Vocabulary vocabulary) throws ModelAccessException {
        // Terms are keyed by name in the result, so the collection holds one entry per distinct
        // term name of the vocabulary and type.
        VocabularyTermCollection allTerms = new VocabularyTermCollection();
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("select term_name,pid from vocabulary_terms where vocabulary_name = ? and vocabulary_type = ?")) {
                ps.setString(1,vocabulary.getName());
                ps.setInt(2, vocabulary.getEntityType().code());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String termName = rs.getString(1);
                        String id = rs.getString(2);
                        VocabularyTerm term = new VocabularyTerm(termName, "");
                        term.setID(id);
                        allTerms.put(term.getName(), term);
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return allTerms;
    }

    @Override
    public List<EntityDescriptor> getTaggedEntities(VocabularyTerm vocabularyTerm, int maxItems) throws ModelAccessException {
        List<EntityDescriptor> documents = new ArrayList<>();
        try {
            Connection conn = getConnection();
            // The entity_name <> vocabulary_name condition skips tag rows whose entity has the
            // vocabulary's own name.
            StringBuilder sb = new StringBuilder("SELECT entity_identifier from tag_index where vocabulary_name=? and term_name=? and entity_name <> vocabulary_name");
            // A maxItems of -1 means no limit. Any other value is appended as a LIMIT clause; for
            // example, 5 ends the query with "LIMIT 5", and 0 returns nothing.
            if (maxItems != -1) {
                sb.append(" LIMIT " + maxItems);
            }
            try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
                ps.setString(1, vocabularyTerm.getVocabulary().getName());
                ps.setString(2, vocabularyTerm.getName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String id = rs.getString(1);
                        List<String> propertyNames = new ArrayList<>();
                        propertyNames.add("name");
                        propertyNames.add("type");
                        propertyNames.add("description");
                        // Each match costs one fromStorage call for name, type and description,
                        // which also looks up the reference key, before the descriptor is built.
                        ValueCollection map = fromStorage(id, propertyNames);
                        documents.add(getEntityDescriptorFromValueCollection(map, id));
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return documents;
    }

    @Override
    public List<EntityDescriptor> getTaggedEntities(Vocabulary vocabulary, int maxItems) throws ModelAccessException {
        List<EntityDescriptor> documents = new ArrayList<>();
        try {
            Connection conn = getConnection();
            // Works like the term variant but matches every term of the vocabulary. The name
            // comparison again leaves out rows for an entity that has the vocabulary's name.
            StringBuilder sb = new StringBuilder("SELECT entity_identifier from tag_index where vocabulary_name=? AND vocabulary_name <> entity_name");
            if (maxItems != -1) {
                sb.append(" LIMIT " + maxItems);
            }
            try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
                ps.setString(1, vocabulary.getName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String id = rs.getString(1);
                        List<String> propertyNames = new ArrayList<>();
                        propertyNames.add("name");
                        propertyNames.add("type");
                        propertyNames.add("description");
                        ValueCollection map = fromStorage(id, propertyNames);
                        documents.add(getEntityDescriptorFromValueCollection(map, id));
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return documents;
    }
    @Override
    public void updateTerm(Vocabulary vocabulary,VocabularyTerm term) throws ModelAccessException {

    }

    @Override
    public void deleteTerms(Vocabulary vocabulary) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            // Only vocabulary_terms rows are deleted. Tag links in tag_index and the tags
            // properties of entities are left as they are.
            try (PreparedStatement ps = conn.prepareStatement("delete from vocabulary_terms where vocabulary_name = ? and vocabulary_type = ?")) {
                ps.setString(1, vocabulary.getName());
                ps.setInt(2, vocabulary.getEntityType().code());
                ps.execute();
            }
        } catch (Exception ex) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(ex);
        }
    }
    @Override
    public IDocumentModelSystemInformation getSystemInformation() throws ModelAccessException {
        // A new wrapper is built on each call, and it holds no state besides this driver.
        return new SystemDocumentModelInformation(this);
    }

    public String getRootEntityCollectionId(RelationshipTypes.BrilabexRelationshipTypes collectionType) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            // Only the first row for the type code is used, and it is turned into an entity id
            // from its name and collectionType. Null is returned when the type has no root
            // collection.
            try (PreparedStatement ps = conn.prepareStatement("select name from root_entity_collection where type = ?",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
                ps.setInt(1,collectionType.code());
                try (ResultSet rs = ps.executeQuery()) {
                    if(rs.next()) {
                        return EntityIdHelper.generateId(rs.getString(1),collectionType);
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    public List<String> getEntityIds(RelationshipTypes.BrilabexRelationshipTypes entityType) throws ModelAccessException {
        List<String> entityIds = new ArrayList<>();
        try {
            Connection conn = getConnection();
            // No parameters are needed, so a plain Statement runs the query. Every name in the
            // type's model table is turned back into a full id with generateId.
            String getEntities = "SELECT name from " + entityType.toString() + "_model;";
            try (Statement s = conn.createStatement()) {
                try (ResultSet rs = s.executeQuery(getEntities)) {
                    while (rs.next()) {
                        entityIds.add(EntityIdHelper.generateId(rs.getString(1), entityType));
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return entityIds;
    }

    public void addFileTransferJob(String id,String job) throws ModelAccessException {
        try {
            // The job string is parsed before a connection is taken, so malformed JSON fails
            // before any database work.
            JSONObject json = new JSONObject(job);
            Connection conn = getConnection();
            // The 33 columns here and the 33 bindings in setInsertTransferJobParameters must stay
            // in the same order; adding a column means changing both places.
            try (PreparedStatement ps = conn.prepareStatement("insert into file_transfer_job (id, \"targetChecksum\", code, \"isAsync\", \"maxSize\", \"stagingDir\", \"sourceFile\", \"startPosition\", timeout, \"isRestartEnabled\", duration, \"targetFile\", \"startTime\", state, \"sourcePath\", \"sourceRepository\", \"blockCount\", \"bytesTransferred\", \"targetPath\", \"sourceChecksum\", \"transferId\", message, \"blockSize\", size, \"endTime\", \"targetRepository\", \"user\", \"isComplete\", \"reservationId\", \"isQueueable\",  \"enqueueTime\", \"enqueueCount\", \"metadata\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                setInsertTransferJobParameters(ps, id, json);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void removeFileTransferJob(String jobId) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("delete from file_transfer_job where id = ?")) {
                ps.setString(1,jobId);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }
    /**
     * Remove all file transfer jobs from postgres
     * @throws ModelAccessException if the database call fails
     */
    public void removeFileTransferJobs() throws ModelAccessException {
        try {
            Connection conn = getConnection();
            // Deletes every row of file_transfer_job. The offline queue table is not touched.
            try (PreparedStatement ps = conn.prepareStatement("delete from file_transfer_job")) {
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }
    /**
     * Obtain a list of file transfer jobs from postgres
     * @return List of json transfer jobs
     * @throws ModelAccessException if the database call fails
     */
    public List<String> getFileTransferJobs() throws ModelAccessException {
        List<String> jobs = new ArrayList<>();
        try {
            Connection conn = getConnection();
            // Rows come back in no fixed order because there is no ORDER BY. Each row is turned
            // into a JSON string by buildTransferJobJson.
            try (PreparedStatement ps = conn.prepareStatement("select * from file_transfer_job")) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject json = buildTransferJobJson(rs);
                        jobs.add(json.toString());
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return jobs;
    }

    public void writeProject(String documentId, String projectName) throws ModelAccessException {
        // Uses the same two-step write as setDescription: the projectName property on the row
        // first, then the project_name column of model_index.
        StringPrimitive projectPrimitive = new StringPrimitive(projectName);
        setProperty(documentId, "projectName", projectPrimitive);
        PostgresModelDao entityDao = PostgresModelDaoFactory.create(documentId);
        try {
            entityDao.setModelIndexProperty(documentId, "project_name", projectPrimitive);
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void addQueuedFileTransferJob(String jobId, String json) throws ModelAccessException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Connection conn = getConnection();
            // The offline queue insert has no reservationId column and adds thingName last.
            // setInsertQueuedTransferJobParameters binds the 33 values in this order.
            try (PreparedStatement ps = conn.prepareStatement("insert into file_transfer_job_offline_queue (id, \"targetChecksum\", code, \"isAsync\", \"maxSize\", \"stagingDir\", \"sourceFile\", \"startPosition\", timeout, \"isRestartEnabled\", duration, \"targetFile\", \"startTime\", state, \"sourcePath\", \"sourceRepository\", \"blockCount\", \"bytesTransferred\", \"targetPath\", \"sourceChecksum\", \"transferId\", message, \"blockSize\", size, \"endTime\", \"targetRepository\", \"user\", \"isComplete\", \"isQueueable\",  \"enqueueTime\", \"enqueueCount\", \"metadata\", \"thingName\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                setInsertQueuedTransferJobParameters(ps, jobId, jsonObject);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void removeQueuedFileTransferJob(String jobId) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("delete from file_transfer_job_offline_queue where id = ?")) {
                ps.setString(1,jobId);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public List<String> getQueuedFileTransferJobs(QueryCriteria queryCriteria) throws ModelAccessException, IllegalArgumentException, NullPointerException {
        List<String> queuedJobs = new ArrayList<>();
        try {
            // The null check and the range checks run inside the try, so the exceptions they throw
            // are also passed to EXCEPTION_TRANSLATOR.
            ArgumentValidator.checkNotNull(queryCriteria, "queryCriteria cannot be null");
            //Verify values for maxItems and firstResult
            List<String> errors = new ArrayList<String>(2);
            if(queryCriteria.getMaxItems() < 0) {
                errors.add("queryCriteria max items parameter must be >= 0");
            }
            if(queryCriteria.getFirstResult() < 0) {
                errors.add("queryCriteria first result parameter must be >= 0");
            }
            //throw if there were errors
            if(!errors.isEmpty()) {
                // Joins both messages into one. The list text "[a, b]" loses its brackets and its
                // comma becomes " and", giving "a and b". The messages themselves contain no
                // commas, so only the separator changes.
                throw new IllegalArgumentException(errors.toString().replace("[", "").replace("]", "").replace(",", " and"));
            }

            String sql = "select * from file_transfer_job_offline_queue limit ? offset ?";
            //If we want all items, then exclude the limit clause
            if(queryCriteria.getMaxItems() == 0) {
                sql = "select * from file_transfer_job_offline_queue offset ?";
            }
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // The SQL text decides the binding: with LIMIT there are two parameters, and
                // without it the offset is the only one.
                if(sql.equals("select * from file_transfer_job_offline_queue limit ? offset ?")) {
                    ps.setInt(1,queryCriteria.getMaxItems());
                    ps.setInt(2,queryCriteria.getFirstResult());
                } else {
                    ps.setInt(1,queryCriteria.getFirstResult());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject json = buildQueuedTransferJobJson(rs);
                        queuedJobs.add(json.toString());
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return queuedJobs;
    }

    public void addReservation(String reservationId, String json) throws ModelAccessException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                    "insert into transfer_reservation (id, \"reservedBy\", \"reservedAt\") values (?, ?, ?)")) {
                ps.setString(1, reservationId);
                // reservedBy is required, since getString throws when the key is missing.
                // reservedAt is optional and defaults to the current time in epoch milliseconds,
                // stored as a long.
                ps.setString(2, jsonObject.getString(RESERVEDBY));

                Long date = System.currentTimeMillis();
                if(jsonObject.has(RESERVEDAT)){
                    date = jsonObject.getLong(RESERVEDAT);
                }
                ps.setLong(3, date);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void removeReservation(String reservationId) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                    "delete from transfer_reservation where id = ?")) {
                ps.setString(1, reservationId);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void removeReservations(Set<String> reservationIds) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement(
                    "delete from transfer_reservation where id = ANY (?)")) {
                // All ids go into one text array compared with ANY, so the whole set is removed in
                // a single statement. An empty set matches nothing.
                Array array =  conn.createArrayOf("text", reservationIds.toArray());
                ps.setArray(1, array);
                ps.execute();
            }
        }catch(Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public TransferReservation getReservation(String reservationId) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("select * from transfer_reservation where id = ?")) {
                ps.setString(1,reservationId);
                try (ResultSet resultSet = ps.executeQuery()) {
                    if(resultSet.next()){
                       String resId = resultSet.getString("id");
                       String reservedBy = resultSet.getString(RESERVEDBY);
                       // getLong returns 0 for SQL NULL, so wasNull is what detects a missing
                       // reservedAt. A missing value is replaced with the current time.
                       Long date = resultSet.getLong(RESERVEDAT);
                       if(resultSet.wasNull()) {
                           date = System.currentTimeMillis();
                       }
                        // The row is copied into a ValueCollection so that
                        // TransferReservation.fromValueCollection can build the object. Null is
                        // returned when the id has no row.
                        ValueCollection vc = new ValueCollection();
                        vc.put("id",new StringPrimitive(resId));
                        vc.put(RESERVEDBY,new StringPrimitive(reservedBy));
                        vc.put(RESERVEDAT, new DatetimePrimitive(date));
                        return TransferReservation.fromValueCollection(vc);
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }

    public List<TransferReservation> getAllReservations() throws ModelAccessException {
        List<TransferReservation> result = new LinkedList<>();
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("select * from transfer_reservation")) {
                try (ResultSet resultSet = ps.executeQuery()) {
                    while (resultSet.next()) {
                        String resId = resultSet.getString("id");
                        String reservedBy = resultSet.getString(RESERVEDBY);

                        // Here a NULL reservedAt becomes 1 millisecond after the epoch, not the
                        // current time as in getReservation.
                        long date = resultSet.getLong(RESERVEDAT);
                        if (resultSet.wasNull()) {
                            date = 1L;
                        }
                        ValueCollection vc = new ValueCollection();
                        vc.put("id", new StringPrimitive(resId));
                        vc.put(RESERVEDBY, new StringPrimitive(reservedBy));
                        vc.put(RESERVEDAT, new DatetimePrimitive(date));
                        result.add(TransferReservation.fromValueCollection(vc));
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }

        return result;
    }

    /**
     * Gets the index term denoted by the entity identifier, vocabulary_name and term_name
     */
    private VocabularyTerm getIndexedTerm(Vocabulary vocabulary, String vocabularyTerm, String entity_name) throws ModelAccessException {
        // Returns the term with the tag_index row's term name and pid, or null when the entity has
        // no index row for this vocabulary and term. writeTags uses the null to decide whether to
        // insert.
        try {
            Connection conn = getConnection();
            // This only matches tenant "0", which is the tenant writeTags always inserts.
            // The entity is matched exactly by its entity_identifier.
            try (PreparedStatement ps = conn.prepareStatement("select term_name, pid from tag_index where vocabulary_name = ? and term_name = ? and tenant_id = ? and entity_identifier = ?")) {
                ps.setString(1,vocabulary.getName());
                ps.setString(2,vocabularyTerm);
                ps.setString(3,"0");
                ps.setString(4,entity_name);
                try (ResultSet rs = ps.executeQuery()) {
                    if(rs.next()) {

                        String termName = rs.getString(1);
                        String id = rs.getString(2);
                        VocabularyTerm term = new VocabularyTerm(termName, "");
                        term.setID(id);
                        return term;
                    }
                }
            }
        }catch (Exception e){
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return null;
    }
    /**
     * Each call inserts a new row rather than updating one. getSystemInformation reads only the
     * row with the highest pid, so the latest call wins.
     */
    private void setSystemInformation(ValueCollection vc) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement statement = conn.prepareStatement("INSERT into system_version(server_name, server_code, model_schema_version, data_schema_version, is_data_provider_supported, " +
                    "is_model_provider_supported, major_version, minor_version, revision, build, creationDate, is_property_provider_supported, property_schema_version) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                statement.setString(1,vc.getStringValue("name"));
                // type and schemaVersion must be IntegerPrimitive values, since they are cast and
                // narrowed to short. data_schema_version, property_schema_version and the three
                // support flags are fixed values, not read from vc.
                statement.setShort(2,((IntegerPrimitive)vc.getPrimitive("type")).getValue().shortValue());
                statement.setShort(3,((IntegerPrimitive)vc.getPrimitive("schemaVersion")).getValue().shortValue());
                statement.setShort(4,(short) 1);
                statement.setBoolean(5,true);
                statement.setBoolean(6,true);
                statement.setString(7,vc.getStringValue("majorVersion"));
                statement.setString(8,vc.getStringValue("minorVersion"));
                statement.setString(9,vc.getStringValue("revision"));
                statement.setString(10,vc.getStringValue("build"));
                statement.setTimestamp(11,new Timestamp(DateTime.now().getMillis()));
                statement.setBoolean(12,true);
                statement.setShort(13,(short) 1);
                statement.execute();
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }

    public void beginInitialization() throws Exception {
        // Initialization here consists only of the schema migration check.
        Connection conn = getConnection();
        checkMigration(conn);
    }

    private void checkMigration(Connection conn){
        try {
            // The schema version comes from the newest system_version row. When there is no row,
            // schemaVersion is absent and no migration runs. Only versions below
            // SCHEMA_VERSION_7_1_0 trigger migrateTo710.
            IDocumentModelSystemInformation info = getSystemInformation();
            ValueCollection systemInfo = info.getSystemInformation();
            IntegerPrimitive version = (IntegerPrimitive) systemInfo.get("schemaVersion");
            if(version != null && version.getValue() < SchemaVersionInfo.SCHEMA_VERSION_7_1_0){
                migrateTo710(conn);
            }
        }  catch(Exception e) {
            // Migration errors are logged and not rethrown, so beginInitialization continues even
            // when the migration fails.
            _logger.error("Problems migrating database",e);
        }
    }

    private void migrateTo710(Connection conn) throws Exception {
        // The migration adds one root collection of type Projects. It is named and described by
        // the type's name and owned by a super user security context.
        ValueCollection rootEntity = new ValueCollection();
        RelationshipTypes.BrilabexRelationshipTypes relType = RelationshipTypes.BrilabexRelationshipTypes.Projects;
        rootEntity.put("name", new StringPrimitive(relType.name()));
        rootEntity.put("description", new StringPrimitive(relType.name()));
        rootEntity.put("type", new IntegerPrimitive((int)relType.code()));
        rootEntity.put("owner", new JSONPrimitive(SecurityContext.createSuperUserContext().toJSON()));
        ValueCollectionList rootEntities = new ValueCollectionList();
        rootEntities.add(rootEntity);
        createNewModelCollection(rootEntities);
    }

    private void createNewModelCollection(ValueCollectionList vcList) throws ModelAccessException {
        try {
            Connection conn = getConnection();
            try (PreparedStatement ps = conn.prepareStatement("insert into root_entity_collection (name, type, description, owner, last_modified_time) " +
                    "VALUES (?,?,?,?,?) RETURNING pid", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                // Called from migrateTo710 and initializeRootEntityCollection. Each map makes one
                // insert, and execute() leaves the result set produced by RETURNING pid unread.
                for(ValueCollection map : vcList) {
                    // The type value must be an Integer, since it is cast before being narrowed to
                    // the short code that fromCode expects.
                    RelationshipTypes.BrilabexRelationshipTypes relType = RelationshipTypes.BrilabexRelationshipTypes.fromCode(new Integer((Integer) map.getValue("type")).shortValue());
                    // The stored name is the type's enum name, not any name value in the map.
                    // Description and owner are read from the map, with owner taken as the string
                    // value of its JSON primitive.
                    ps.setString(1, relType.name());
                    ps.setInt(2, relType.code());
                    ps.setString(3, map.getStringValue("description"));
                    ps.setString(4, map.getStringValue("owner"));
                    ps.setTimestamp(5, new Timestamp(new Date().getTime()));
                    ps.execute();
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
    }
    private boolean isInitialized() throws ModelAccessException {
        int count = 0;
        try {
            Connection conn = getConnection();
            // The system counts as initialized once root_entity_collection has at least one row.
            try (PreparedStatement ps = conn.prepareStatement("select count(pid) from root_entity_collection")) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    count = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            EXCEPTION_TRANSLATOR.rethrowTranslated(e);
        }
        return  count > 0;
    }

    private void removeFromModelTagIndex(String id) throws Exception {
        // A null id returns without any work. Otherwise every tag_index row for the entity is
        // removed, whatever vocabulary type it belongs to.
        if (id == null) {
            return;
        }
        //remove all previous tag links for this entity
        Connection conn = getConnection();
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM tag_index i WHERE i.entity_identifier = ?")) {
            ps.setString(1, id);
            ps.execute();
        }
    }

    private void writeTags(String id,TagCollection tags,RelationshipTypes.BrilabexRelationshipTypes vocabularyType) throws Exception {
        // The index is cleared first, so the rows inserted below are exactly the given tags, and
        // tags dropped from the collection lose their index rows.
        removeFromModelTagIndex(id);
        PostgresModelDao entityDao = PostgresModelDaoFactory.create(id);
        // The whole collection is stored as JSON text in the row's tags property and in
        // model_index before any vocabulary or term is checked.
        StringPrimitive tagsPrimitive = new StringPrimitive(tags.toJSON().toString());
        entityDao.setProperty(id, "tags", tagsPrimitive);
        entityDao.setModelIndexProperty(id, "tags", tagsPrimitive);

        String entityName = EntityIdHelper.getNameFromId(id);

        Connection conn = getConnection();
        // With an empty collection nothing is inserted, so the entity ends up with an empty tags
        // value and no index rows.
        if (tags.size() > 0) {
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO tag_index (entity_name, vocabulary_name, term_name, entity_identifier, vocabulary_type, tenant_id) VALUES (?,?,?,?,?,?) RETURNING pid")) {
                for (TagLink tag : tags) {
                    /*For each tag check if the vocabulary is in the DB.*/
                    Vocabulary vocabulary = null;
                    // The vocabulary is looked up for each tag in the model table of
                    // vocabularyType. Its isDynamic flag decides whether unknown terms may be
                    // added.
                    String getVocabulary = "select \"isDynamic\" from " + vocabularyType.toString() + "_model where name=?";
                    try (PreparedStatement psGetVocabulary = conn.prepareStatement(getVocabulary)) {
                        psGetVocabulary.setString(1, tag.getVocabulary());
                        try (ResultSet rs = psGetVocabulary.executeQuery()) {
                            if (rs.next()) {
                                vocabulary = new Vocabulary();
                                // The id is built as the name, then '~', then the type's
                                // toString(). addTerm stores this id in vocabulary_terms when it
                                // adds a term.
                                vocabulary.setID(tag.getVocabulary() + '~' + vocabularyType.toString());
                                vocabulary.setName(tag.getVocabulary());
                                vocabulary.setVocabularyType(vocabularyType);
                                vocabulary.setDynamic(rs.getBoolean(1));
                            } else
                                throw new ModelAccessException(ErrorCode.ERROR_MODELACCESS_VOCABULARY_NOT_FOUND, "Vocabulary " + tag.getVocabulary() + " not found");
                        }
                    }

                    // A missing term is created when the vocabulary is dynamic and rejected
                    // otherwise. For example, the tag Colors:Teal on a dynamic Colors vocabulary
                    // first adds Teal to vocabulary_terms, and is then indexed.
                    if (getTerm(vocabulary, tag.getVocabularyTerm()) == null) {
                        if (vocabulary.isDynamic()) {
                            addTerm(vocabulary, new VocabularyTerm(tag.getVocabularyTerm(), ""));
                        }
                        else
                            throw new ModelAccessException(ErrorCode.ERROR_MODELACCESS_TERM_NOT_FOUND, "Term " + tag.getVocabularyTerm() + " not found");
                    }

                    // Because the index was cleared at the start, this check only skips repeats
                    // within this collection: the tags [Colors:Red, Colors:Red] insert one row,
                    // since the second finds the row the first created.
                    if (getIndexedTerm(vocabulary, tag.getVocabularyTerm(), id) == null) { //don't index if you find it already indexed
                        ps.setString(1, entityName);
                        ps.setString(2, tag.getVocabulary());
                        ps.setString(3, tag.getVocabularyTerm());
                        ps.setString(4, id);
                        ps.setInt(5, vocabularyType.code());
                        ps.setString(6, "0");
                        // executeQuery is used because RETURNING pid makes the insert return a
                        // result set. The returned pid is not read.
                        ps.executeQuery();
                    }
                }
            }
        }
    }

    private EntityDescriptor getEntityDescriptorFromValueCollection(ValueCollection map,String id) throws ModelAccessException {
        // The type value must be an Integer. For entity types, the container name is the name of
        // the type's container type; for other types, the container is looked up through the
        // containerID value.
        RelationshipTypes.BrilabexRelationshipTypes type  = RelationshipTypes.BrilabexRelationshipTypes.fromCode(new Integer((Integer) map.getValue("type")).shortValue());
        if(type.isEntity()) {
            return new EntityDescriptor(id,map.getStringValue("name"),map.getStringValue("description"),type,type.getContainerType().name(),type.getContainerType());
        } else {
            return new EntityDescriptor(id,map.getStringValue("name"),map.getStringValue("description"),type,getContainerName(map),getContainerType(map));
        }
    }

    private String getContainerName(ValueCollection map) throws ModelAccessException {
        IPrimitiveType containerId =map.get("containerID");
        if(containerId != null) {
            // Reads the container entity's name with one extra query. An entity without
            // containerID gets an empty container name.
            return (String) getPropertyValue(containerId.getStringValue(), "name", null, BaseTypes.STRING);
        } else
            return "";
    }

    private RelationshipTypes.BrilabexRelationshipTypes getContainerType(ValueCollection map) throws ModelAccessException {
        IPrimitiveType containerId = map.get("containerID");
        if(containerId != null) {
            // The default is returned only when the stored value is null. It is the Unknown
            // type code, so it passes the Integer cast.
            Integer type = (Integer) getPropertyValue(containerId.getStringValue(),"type", Integer.valueOf(RelationshipTypes.BrilabexRelationshipTypes.Unknown.code()),BaseTypes.INTEGER);
            // For example, a container whose stored type is null yields the Unknown code as the
            // default, so fromCode returns Unknown. An entity with no containerID at all also gets
            // Unknown.
            return RelationshipTypes.BrilabexRelationshipTypes.fromCode(type.shortValue());
        } else
            return RelationshipTypes.BrilabexRelationshipTypes.Unknown;
    }

    private PGobject buildJsonbObject(String metadata) throws SQLException {
        // Wrapping the string in a PGobject typed as jsonb lets it bind to the jsonb metadata
        // column. The value is null when the job has no metadata.
        PGobject jsonbObj = new PGobject();
        jsonbObj.setType(JSONB_TYPE);
        jsonbObj.setValue(metadata);
        return jsonbObj;
    }

    private void setInsertTransferJobParameters(PreparedStatement ps, String jobId, JSONObject json) throws SQLException, JSONException {
        ps.setString(1,jobId);
        // Every key except metadata is required: the JSONObject getters throw JSONException when a
        // key is missing, which stops the insert. startPosition, bytesTransferred and size are
        // bound as doubles.
        ps.setString(2,json.getString(TARGETCHECKSUM));
        ps.setInt(3,json.getInt(CODE));
        ps.setBoolean(4,json.getBoolean(ISASYNC));
        ps.setInt(5,json.getInt(MAXSIZE));
        ps.setString(6,json.getString(STAGINGDIR));
        ps.setString(7,json.getString(SOURCEFILE));
        ps.setDouble(8,json.getDouble(STARTPOSITION));
        ps.setInt(9,json.getInt(TIMEOUT));
        ps.setBoolean(10,json.getBoolean(ISRESTARTENABLED));
        ps.setInt(11,json.getInt(DURATION));
        ps.setString(12,json.getString(TARGETFILE));
        ps.setLong(13,json.getLong(STARTTIME));
        ps.setString(14,json.getString(STATE));
        ps.setString(15,json.getString(SOURCEPATH));
        ps.setString(16,json.getString(SOURCEREPOSITORY));
        ps.setInt(17,json.getInt(BLOCKCOUNT));
        ps.setDouble(18,json.getDouble(BYTESTRANSFERRED));
        ps.setString(19,json.getString(TARGETPATH));
        ps.setString(20,json.getString(SOURCECHECKSUM));
        ps.setString(21,json.getString(TRANSFERID));
        ps.setString(22,json.getString(MESSAGE));
        ps.setInt(23,json.getInt(BLOCKSIZE));
        ps.setDouble(24,json.getDouble(SIZE));
        ps.setLong(25,json.getLong(ENDTIME));
        ps.setString(26,json.getString(TARGETREPOSITORY));
        ps.setString(27,json.getString(USER));
        ps.setBoolean(28,json.getBoolean(ISCOMPLETE));
        // reservationId is bound only in this variant, because the offline queue insert has no
        // such column.
        ps.setString(29,json.getString(RESERVATIONID));
        ps.setBoolean(30,json.getBoolean(ISQUEUEABLE));
        ps.setLong(31,json.getLong(ENQUEUETIME));
        ps.setLong(32,json.getLong(ENQUEUECOUNT));
        String metadata = null;
        if (json.has(METADATA)) {
            // When present, metadata must be a JSON object, since getJSONObject is used. It is
            // serialized again with toString before binding.
            JSONObject jsonObject = json.getJSONObject(METADATA);
            metadata = jsonObject.toString();
        }
        ps.setObject(33, buildJsonbObject(metadata));
    }

    private void setInsertQueuedTransferJobParameters(PreparedStatement ps, String jobId, JSONObject json) throws SQLException, JSONException {
        ps.setString(1,jobId);
        ps.setString(2,json.getString(TARGETCHECKSUM));
        ps.setInt(3,json.getInt(CODE));
        ps.setBoolean(4,json.getBoolean(ISASYNC));
        ps.setInt(5,json.getInt(MAXSIZE));
        ps.setString(6,json.getString(STAGINGDIR));
        ps.setString(7,json.getString(SOURCEFILE));
        ps.setDouble(8,json.getDouble(STARTPOSITION));
        ps.setInt(9,json.getInt(TIMEOUT));
        ps.setBoolean(10,json.getBoolean(ISRESTARTENABLED));
        ps.setInt(11,json.getInt(DURATION));
        ps.setString(12,json.getString(TARGETFILE));
        ps.setLong(13,json.getLong(STARTTIME));
        ps.setString(14,json.getString(STATE));
        ps.setString(15,json.getString(SOURCEPATH));
        ps.setString(16,json.getString(SOURCEREPOSITORY));
        ps.setInt(17,json.getInt(BLOCKCOUNT));
        ps.setDouble(18,json.getDouble(BYTESTRANSFERRED));
        ps.setString(19,json.getString(TARGETPATH));
        ps.setString(20,json.getString(SOURCECHECKSUM));
        ps.setString(21,json.getString(TRANSFERID));
        ps.setString(22,json.getString(MESSAGE));
        ps.setInt(23,json.getInt(BLOCKSIZE));
        ps.setDouble(24,json.getDouble(SIZE));
        ps.setLong(25,json.getLong(ENDTIME));
        ps.setString(26,json.getString(TARGETREPOSITORY));
        ps.setString(27,json.getString(USER));
        ps.setBoolean(28,json.getBoolean(ISCOMPLETE));
        // From parameter 29 on, the positions are one lower than in setInsertTransferJobParameters
        // because reservationId is absent. thingName is bound last, as parameter 33.
        ps.setBoolean(29,json.getBoolean(ISQUEUEABLE));
        ps.setLong(30,json.getLong(ENQUEUETIME));
        ps.setLong(31,json.getLong(ENQUEUECOUNT));
        String metadata = null;
        if (json.has(METADATA)) {
            JSONObject jsonObject = json.getJSONObject(METADATA);
            metadata = jsonObject.toString();
        }
        ps.setObject(32, buildJsonbObject(metadata));
        ps.setString(33,json.getString(THINGNAME));
    }

    private JSONObject buildTransferJobJson(ResultSet rs) throws SQLException, JSONException {
        JSONObject json = new JSONObject();
        // Columns are read by name, so the column order of select * does not matter. NULL numbers
        // and booleans come back as 0 or false from the JDBC getters.
        json.put(ID,rs.getString(ID));
        json.put(TARGETCHECKSUM,rs.getString(TARGETCHECKSUM));
        json.put(CODE, rs.getInt(CODE));
        json.put(ISASYNC, rs.getBoolean(ISASYNC));
        json.put(MAXSIZE, rs.getInt(MAXSIZE));
        json.put(STAGINGDIR, rs.getString(STAGINGDIR));
        json.put(SOURCEFILE, rs.getString(SOURCEFILE));
        json.put(STARTPOSITION, rs.getDouble(STARTPOSITION));
        json.put(TIMEOUT, rs.getInt(TIMEOUT));
        json.put(ISRESTARTENABLED, rs.getBoolean(ISRESTARTENABLED));
        json.put(DURATION, rs.getInt(DURATION));
        json.put(TARGETFILE, rs.getString(TARGETFILE));
        json.put(STARTTIME, rs.getLong(STARTTIME));
        json.put(STATE, rs.getString(STATE));
        json.put(SOURCEPATH, rs.getString(SOURCEPATH));
        json.put(SOURCEREPOSITORY, rs.getString(SOURCEREPOSITORY));
        json.put(BLOCKCOUNT, rs.getInt(BLOCKCOUNT));
        json.put(BYTESTRANSFERRED, rs.getDouble(BYTESTRANSFERRED));
        json.put(TARGETPATH, rs.getString(TARGETPATH));
        json.put(SOURCECHECKSUM, rs.getString(SOURCECHECKSUM));
        json.put(TRANSFERID, rs.getString(TRANSFERID));
        json.put(MESSAGE, rs.getString(MESSAGE));
        json.put(BLOCKSIZE, rs.getInt(BLOCKSIZE));
        json.put(SIZE, rs.getDouble(SIZE));
        json.put(ENDTIME, rs.getLong(ENDTIME));
        json.put(TARGETREPOSITORY, rs.getString(TARGETREPOSITORY));
        json.put(USER, rs.getString(USER));
        json.put(ISCOMPLETE, rs.getBoolean(ISCOMPLETE));
        json.put(RESERVATIONID, rs.getString(RESERVATIONID));
        json.put(ISQUEUEABLE, rs.getBoolean(ISQUEUEABLE));
        json.put(ENQUEUETIME, rs.getLong(ENQUEUETIME));
        json.put(ENQUEUECOUNT, rs.getLong(ENQUEUECOUNT));
        // metadata is parsed back into a JSONObject and left out of the JSON entirely when the
        // column is NULL, matching the optional key on insert.
        String metadata = rs.getString(METADATA);
        if(metadata != null) {
            json.put(METADATA, new JSONObject(metadata));
        }
        return json;
    }

    private JSONObject buildQueuedTransferJobJson(ResultSet rs) throws SQLException, JSONException {
        JSONObject json = new JSONObject();
        // Uses the same mapping as buildTransferJobJson without reservationId, and adds thingName
        // at the end.
        json.put(ID,rs.getString(ID));
        json.put(TARGETCHECKSUM,rs.getString(TARGETCHECKSUM));
        json.put(CODE, rs.getInt(CODE));
        json.put(ISASYNC, rs.getBoolean(ISASYNC));
        json.put(MAXSIZE, rs.getInt(MAXSIZE));
        json.put(STAGINGDIR, rs.getString(STAGINGDIR));
        json.put(SOURCEFILE, rs.getString(SOURCEFILE));
        json.put(STARTPOSITION, rs.getDouble(STARTPOSITION));
        json.put(TIMEOUT, rs.getInt(TIMEOUT));
        json.put(ISRESTARTENABLED, rs.getBoolean(ISRESTARTENABLED));
        json.put(DURATION, rs.getInt(DURATION));
        json.put(TARGETFILE, rs.getString(TARGETFILE));
        json.put(STARTTIME, rs.getLong(STARTTIME));
        json.put(STATE, rs.getString(STATE));
        json.put(SOURCEPATH, rs.getString(SOURCEPATH));
        json.put(SOURCEREPOSITORY, rs.getString(SOURCEREPOSITORY));
        json.put(BLOCKCOUNT, rs.getInt(BLOCKCOUNT));
        json.put(BYTESTRANSFERRED, rs.getDouble(BYTESTRANSFERRED));
        json.put(TARGETPATH, rs.getString(TARGETPATH));
        json.put(SOURCECHECKSUM, rs.getString(SOURCECHECKSUM));
        json.put(TRANSFERID, rs.getString(TRANSFERID));
        json.put(MESSAGE, rs.getString(MESSAGE));
        json.put(BLOCKSIZE, rs.getInt(BLOCKSIZE));
        json.put(SIZE, rs.getDouble(SIZE));
        json.put(ENDTIME, rs.getLong(ENDTIME));
        json.put(TARGETREPOSITORY, rs.getString(TARGETREPOSITORY));
        json.put(USER, rs.getString(USER));
        json.put(ISCOMPLETE, rs.getBoolean(ISCOMPLETE));
        json.put(ISQUEUEABLE, rs.getBoolean(ISQUEUEABLE));
        json.put(ENQUEUETIME, rs.getLong(ENQUEUETIME));
        json.put(ENQUEUECOUNT, rs.getLong(ENQUEUECOUNT));
        String metadata = rs.getString(METADATA);
        if(metadata != null) {
            json.put(METADATA, new JSONObject(metadata));
        }
        json.put(THINGNAME, rs.getString(THINGNAME));
        return json;
    }

    /**
     * System information, root collection setup and system ownership handling backed by the Postgres model store.
     */
    private static final class SystemDocumentModelInformation implements IDocumentModelSystemInformation, PostgresQueryContainer {
        /**
         * Instance logger, separate from the driver's static one, used for ownership failures.
         */
        private final Logger _logger = LogUtilities.getInstance().getApplicationLogger(this.getClass());
        /**
         * All database work except takeSystemOwnership goes through this driver and its
         * connection.
         */
        private PostgresDocumentModelDriver driver;
        public SystemDocumentModelInformation(PostgresDocumentModelDriver driver) {
           this.driver = driver;
        }
        public boolean isInitialized() throws Exception {
            // Delegates to the driver's count of root_entity_collection rows.
            return driver.isInitialized();
        }

        @Override
        public ValueCollection getSystemInformation() throws Exception {
            // Reads the newest system_version row by pid. With an empty table the collection is
            // returned empty, which checkMigration treats as having no stored schema version.
            ValueCollection vc = new ValueCollection();
            Connection conn = driver.getConnection();
            try {
                try (PreparedStatement ps = conn.prepareStatement("SELECT server_name, server_code, model_schema_version, data_schema_version, major_version, minor_version, revision, build FROM system_version order by pid desc limit 1;", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    try (ResultSet rs = ps.executeQuery()) {
                        if(rs.next()){
                            vc.put("name",new StringPrimitive(rs.getString("server_name")));
                            vc.put("type",new IntegerPrimitive(rs.getInt("server_code")));
                            vc.put("schemaVersion",new IntegerPrimitive(rs.getInt("model_schema_version")));
                            vc.put("majorVersion",new StringPrimitive(rs.getString("major_version")));
                            vc.put("minorVersion",new StringPrimitive(rs.getString("minor_version")));
                            vc.put("revision",new StringPrimitive(rs.getString("revision")));
                            vc.put("build",new StringPrimitive(rs.getString("build")));
                        }
                    }
                }
            } catch (Exception e) {
               DocumentDriverSupport.EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
            return vc;
        }

        @Override
        public void initializeRootEntityCollection(List<RelationshipTypes.BrilabexRelationshipTypes> values, SecurityContext owner) throws Exception {
            // Root collections are created only when the table is empty. On a populated database
            // this does nothing, so running initialization again adds no duplicates.
            try (Statement s = driver.getConnection().createStatement()) {
                try (ResultSet rs = s.executeQuery("select count(*) from root_entity_collection;")) {
                    if(rs.next()){
                        int count = rs.getInt(1);
                        if(count == 0){
                            //create default root entity collections if there are no collections in the DB
                            ValueCollectionList vcList = new ValueCollectionList();
                            for(RelationshipTypes.BrilabexRelationshipTypes relType : values) {
                                // Only types flagged as top-level entity collections get a row.
                                // For example, values with three types of which two are top-level
                                // produce two rows, each named after its type and owned by owner.
                                if(relType.isTopLevelEntityCollection()) {
                                    ValueCollection vc = new ValueCollection();
                                    vc.put("name", new StringPrimitive(relType.name()));
                                    vc.put("description", new StringPrimitive(relType.name()));
                                    vc.put("type", new IntegerPrimitive((int) relType.code()));
                                    vc.put("owner", new JSONPrimitive(owner.toJSON()));
                                    vcList.add(vc);
                                }
                           }
                           // The collected rows are inserted by the same createNewModelCollection
                           // that the migration uses.
                           driver.createNewModelCollection(vcList);
                        }
                    }
                }
            }
        }

        @Override
        public void setSystemInformation(ValueCollection valueCollection) throws Exception {
            // Each call appends a system_version row through the driver.
            driver.setSystemInformation(valueCollection);
        }

        @Override
        public void backup(String mode) throws Exception {

        }

        @Override
        public void beginInitialization() throws Exception {
              // Runs the driver's migration check.
              driver.beginInitialization();
        }

        @Override
        public void endInitialization() throws Exception {
        }

        /**Take over the System Ownership for the specified platform instance
         * @return the Id of the created System Ownership Record
         */
        public Object takeSystemOwnership() {
            // The platform value is the text form of the local host address. If the lookup fails,
            // it stays null and the insert stores NULL.
            Object systemOwnershipId = null;
            String platform = null;
            String machine = null;
            //get the machine.
            try {
                machine = Inet4Address.getLocalHost().toString();
            } catch(Exception e){
                //ignore
            }
             platform = machine;
            try {
                // Uses its own connection from the model persistence provider, closed by
                // try-with-resources, instead of the driver's connection.
                PersistenceProvider pp = PlatformSubsystem.getModelPersistenceProvider();
                IPersistenceConnection pc = pp.getPersistenceConnection();
                try (final Connection connection = (Connection) pc.getConnection()) {
                    try (PreparedStatement ps = connection.prepareStatement("INSERT INTO system_ownership (platform) VALUES (?) RETURNING id")) {
                        if (null != platform) {
                            ps.setString(1, platform);
                        } else {
                            ps.setNull(1, Types.VARCHAR);
                        }

                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            // The generated id is returned as a boxed Integer, which is the form
                            // failIfNotSystemOwner expects when it casts to int.
                            systemOwnershipId = rs.getInt(1);
                        }
                    }
                }
            } catch(Exception e) {
                // Any failure ends in shutDownPlatform, which exits the JVM, so this method does
                // not return null after a failed insert.
                _logger.error("Platform being shut down because System Ownership can not be acquired.",e);
                shutDownPlatform();
            }
            return systemOwnershipId;
        }

        /**Check if the specified system id still owns the system.  If not, shutdown self.
         * @param systemOwnershipId.
         */
        public final void failIfNotSystemOwner(Object systemOwnershipId) throws Exception {
            //28 = 'invalid_authorization_specification'
            //S=System
            //O=Ownership
            //A=Authorization
            String SYSTEM_OWNERSHIP_AUTHORIZATION_ERROR = "28" + "SOA";
            try {
                // The id must be an Integer, as returned by takeSystemOwnership. Any other object
                // fails the cast and becomes an SQLException with the ownership authorization
                // state, so it takes the same shutdown path below.
                int id = 0;
                try {
                    id = (int) systemOwnershipId;
                } catch (Exception e) {
                    throw new SQLException("Malformed System Ownership Id specified [" + systemOwnershipId + "].", SYSTEM_OWNERSHIP_AUTHORIZATION_ERROR, e);
                }
                Connection connection = driver.getConnection();
                // The stored procedure is called with the id. A failure carrying the ownership
                // authorization SQL state shuts the platform down; other errors are only
                // translated and rethrown.
                try (PreparedStatement s = connection.prepareCall("{CALL fail_if_not_system_owner(?)}")) {
                    s.setInt(1,id);
                    s.execute();
                }
            }catch(Exception e) {
                if (e instanceof SQLException) {
                    String sqlState = ((SQLException) e).getSQLState();
                    if (SYSTEM_OWNERSHIP_AUTHORIZATION_ERROR.equalsIgnoreCase(sqlState)) {
                        _logger.error("Platform being shut down because System Ownership has been lost.",e);
                        shutDownPlatform();
                     }
                }
                DocumentDriverSupport.EXCEPTION_TRANSLATOR.rethrowTranslated(e);
            }
        }

        private final void shutDownPlatform() {
                            /*Shut down the platform*/
                int systemExitCode = 1;
                // The server instance is asked to shut down when one exists. The finally block
                // then exits the JVM with status 1 even if that call throws.
                try {
                    BrilaBexServer server = BrilaBexServer.getInstance();
                    if (null != server) {
                        server.shutDownPlatform(1);
                    }
                } finally {
                    System.exit(1);
                }
             }
    }


}
