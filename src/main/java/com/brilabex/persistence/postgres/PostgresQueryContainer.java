/*
 * Holds the SQL text used by the Postgres persistence layer, grouped by area: root entity names,
 * tag index, system version info, property value/time/quality rows, vocabulary terms, extensions,
 * file transfer jobs, the offline job queue and transfer reservations. As interface fields these
 * are implicitly public static final constants. Callers prepare them through JDBC and bind every
 * "?" by position, so parameter indexes follow the order in each string. Some statements end in
 * RETURNING and must be run as queries to read the generated key. The ones in "{call ...}" form
 * use the JDBC escape syntax for stored procedures.
 */
package com.brilabex.persistence.postgres;

public interface PostgresQueryContainer
{
    // Entity Name Query Strings
	String COUNT_MODELCOLLECTION = "select count(pid) from root_entity_collection";

    String GET_ENTITY_SET = "select name from root_entity_collection where type = ?";
    
    // Tag Query Strings
	String SELECT_TERM_PID_FROM_TAG_INDEX = "select term_name, pid from tag_index " +
            "where vocabulary_name = ? and term_name = ? and tenant_id = ? and entity_name like ?";

	/**
	 * entity_name=vocabulary_name compares two columns of the same row, so only rows whose entity
	 * name equals their own vocabulary name match; only two parameters are bound.
	 */
	String SELECT_TERM_PID_FROM_TAG_INDEX_WHERE_ENTITY_NAME_EQUALS_VOCABULARY_NAME = "select term_name, pid from tag_index " +
            "where vocabulary_name = ? and tenant_id = ? and entity_name=vocabulary_name";
    
    // System Info Queries
    String GET_SYSTEMVERSION_BY_SERVER = "select pid from system_version where server_name = ?";
	
	/**
	 * Ordering by pid descending with limit 1 yields the most recently inserted row, or no row at
	 * all when system_version is empty.
	 */
	String GET_SYSTEM_INFO = "SELECT " +
            "server_name, " +
            "server_code, " +
            "model_schema_version, " +
            "data_schema_version, " +
            "major_version, " +
            "minor_version, " +
            "revision, " +
            "build " +
            "FROM system_version order by pid desc limit 1;";
	
	/**
	 * Thirteen columns take thirteen placeholders in the listed order; for example, index 11 binds
	 * creationDate and index 13 binds property_schema_version.
	 */
	String SET_SYSTEM_INFO = "INSERT into " +
            "system_version(" +
            "server_name, " +
            "server_code, " +
            "model_schema_version, " +
            "data_schema_version, " +
            "is_data_provider_supported, " +
            "is_model_provider_supported, " +
            "major_version, " +
            "minor_version, " +
            "revision, " +
            "build, " +
            "creationDate, " +
            "is_property_provider_supported, " +
            "property_schema_version) " +
            "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Binds six values in column order and returns the new pid as a one-row result.
     */
    String INSERT_INTO_TAG_INDEX = "INSERT INTO tag_index " +
            "(entity_name, vocabulary_name, term_name, entity_identifier, vocabulary_type, tenant_id) " +
            "VALUES (?,?,?,?,?,?) RETURNING pid";
    
    // Entity Name Queries
	String INSERT_MODELCOLLECTION = "insert into root_entity_collection (name, type, description, owner, last_modified_time) VALUES (?,?,?,?,?) RETURNING pid";

    /**
     * Removes every tag row of one entity identifier, whereas DELETE_FROM_TAG_INDEX below removes
     * a single tag by its four-part key.
     */
    String DELETE_TAG_INDEX = "DELETE FROM tag_index i WHERE i.entity_identifier = ?";

    String DELETE_FROM_TAG_INDEX =  "delete from tag_index " +
                                    "where entity_name = ? and " +
                                            "vocabulary_name = ? and " +
                                            "term_name = ? and " +
                                            "tenant_id = ?";
    
    // Property Value Queries
    String INSERT_UPSERT_PROPVTQ = "{call insert_with_upsert_property_vtq(?,?,?,?,?)}";

    /**
     * JDBC escape syntax, run through a CallableStatement with five arguments.
     */
    String UPSERT_PROPVTQ = "{call upsert_property_vtq(?,?,?,?,?)}";

    /**
     * Reads one named property of one id; the three queries below read the same row but return a
     * single column each.
     */
    String GET_PROPVTQ = "SELECT value, time, quality FROM property_vtq WHERE id = ? AND name = ?";

    String GET_PROPVALUE = "SELECT value FROM property_vtq WHERE id = ? AND name = ?";
    
    String GET_PROPTIME = "SELECT time FROM property_vtq WHERE id = ? AND name = ?";
    
    String GET_PROPQUALITY = "SELECT quality FROM property_vtq WHERE id = ? AND name = ?";

    /**
     * The whole name list is bound as one text array, so several properties of one id come back in
     * a single round trip.
     */
    String GET_PROPSVTQ = "SELECT name, value, time, quality FROM property_vtq WHERE id = ? AND name = ANY( ? ::TEXT[])";
    
    /**
     * Removes all properties of an id, unlike the next statement, which removes one named
     * property.
     */
    String DELETE_PROPSVTQBYID = "DELETE FROM property_vtq WHERE id = ?";

    String DELETE_PROPSVTQBYIDNAME = "DELETE FROM property_vtq WHERE id = ? AND name = ?";

    // Vocabulary Term Queries
    String SEARCH_VOCABULARY_TERMS = "select vocabulary_name,term_name,vocabulary_id from vocabulary_terms " +
                                         "where term_name ilike ? and vocabulary_type = ?";

    /**
     * Exact, case-sensitive term match, unlike SEARCH_VOCABULARY_TERMS above, which uses ilike for
     * a case-insensitive pattern.
     */
    String FIND_VOCABULARY_TERMS = "select vocabulary_name from vocabulary_terms where term_name = ? and vocabulary_type = ?";

    String INSERT_VOCABULARY_TERM = "insert into vocabulary_terms (vocabulary_name, term_name, vocabulary_id, " +
                                        "vocabulary_type) values (?,?,?,?)";

    String GET_VOCABULARY_TERM = "select pid from vocabulary_terms where " +
                                     "vocabulary_name = ? and term_name = ? and vocabulary_type = ?";

    String GET_VOCABULARY_TERMS = "select term_name,pid from vocabulary_terms where " +
                                      "vocabulary_name = ? and vocabulary_type = ?";

    String DELETE_TERM = "delete from vocabulary_terms where vocabulary_name = ? and " +
                            "term_name = ? and vocabulary_type = ?";

    /**
     * Removes every term of one vocabulary of the given type.
     */
    String DELETE_TERMS = "delete from vocabulary_terms where vocabulary_name = ? and vocabulary_type = ?";
 
    // Extension Queries
    String UPSERT_EXTENSION = "SELECT upsert_extension(?,?,?)";

    /**
     * Reads only the checksum, so a caller can compare it before fetching the larger resource
     * column.
     */
    String GET_EXTENSION_CHECKSUM = "SELECT checksum FROM extensions WHERE name = ?";

    String GET_EXTENSION_FILE = "SELECT resource FROM extensions WHERE name = ?";

    String DELETE_EXTENSION = "DELETE FROM extensions WHERE name = ?";
    
    // File Transfer Job Queries
    String INSERT_JOB = "insert into file_transfer_job (id, \"targetChecksum\", code, \"isAsync\", \"maxSize\", \"stagingDir\", " +
                            "\"sourceFile\", \"startPosition\", timeout, \"isRestartEnabled\", duration, \"targetFile\", \"startTime\", " +
                            "state, \"sourcePath\", \"sourceRepository\", \"blockCount\", \"bytesTransferred\", \"targetPath\", " +
                            "\"sourceChecksum\", \"transferId\", message, \"blockSize\", size, \"endTime\", \"targetRepository\", " +
                            "\"user\", \"isComplete\", \"reservationId\", \"isQueueable\",  \"enqueueTime\", \"enqueueCount\", \"metadata\") " +
                                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * select * returns the columns in table order, so readers should fetch by column name.
     */
    String GET_JOB = "select * from file_transfer_job where id = ?";
    
    String GET_JOBS = "select * from file_transfer_job";

    String DELETE_JOB = "delete from file_transfer_job where id = ?";

    /**
     * Has no where clause and removes every job row.
     */
    String DELETE_JOBS = "delete from file_transfer_job";

    /**
     * Returns the generated id of the ownership row.
     */
    String INSERT_SYSTEM_OWNERSHIP = "INSERT INTO system_ownership (platform) VALUES (?) RETURNING id";  

    /**
     * Stored-procedure call taking the ownership id; whether it fails is decided inside the
     * procedure.
     */
    String FAIL_IF_NOT_SYSTEM_OWNER = "{CALL fail_if_not_system_owner(?)}"; 

    // Offline File Transfer Job Queue
    String INSERT_QUEUED_JOB = "insert into file_transfer_job_offline_queue (id, \"targetChecksum\", code, \"isAsync\", \"maxSize\", \"stagingDir\", " +
                                "\"sourceFile\", \"startPosition\", timeout, \"isRestartEnabled\", duration, \"targetFile\", \"startTime\", " +
                                "state, \"sourcePath\", \"sourceRepository\", \"blockCount\", \"bytesTransferred\", \"targetPath\", " +
                                "\"sourceChecksum\", \"transferId\", message, \"blockSize\", size, \"endTime\", \"targetRepository\", " +
                                "\"user\", \"isComplete\", \"isQueueable\",  \"enqueueTime\", \"enqueueCount\", \"metadata\", \"thingName\") " +
                                    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * First parameter is the page size, second the rows skipped; for example, limit 50 offset 100
     * returns rows 101 to 150 of the scan.
     */
    String GET_QUEUED_JOBS = "select * from file_transfer_job_offline_queue limit ? offset ?";

    /**
     * Offset-only form for reading everything after the skipped rows.
     */
    String GET_QUEUED_JOBS_NO_LIMIT = "select * from file_transfer_job_offline_queue offset ?";

    String DELETE_QUEUED_JOB = "delete from file_transfer_job_offline_queue where id = ?";

    // File Transfer Reservation
    String INSERT_TRANSFER_RESERVATION = "insert into transfer_reservation (id, \"reservedBy\", \"reservedAt\") values (?, ?, ?)";

    String DELETE_TRANSFER_RESERVATION = "delete from transfer_reservation where id = ?";

    /**
     * Takes one array parameter, so several reservations are removed in one statement.
     */
    String DELETE_TRANSFER_RESERVATIONS = "delete from transfer_reservation where id = ANY (?)";

    String GET_TRANSFER_RESERVATION_BY_ID = "select * from transfer_reservation where id = ?";

    String GET_ALL_TRANSFER_RESERVATIONS = "select * from transfer_reservation";
}
