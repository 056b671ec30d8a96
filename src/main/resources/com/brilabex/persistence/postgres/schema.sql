-- PostgreSQL schema of the Brilabex PostgreSQL persistence provider.
--
-- Creates every table and function that the SQL of com.brilabex.persistence.postgres and of
-- com.brilabex.persistence (migrators) reads and writes. Load it once into an empty database,
-- connected as the role the platform uses, for example:
--   psql -h localhost -U brilabex -d brilabex -v ON_ERROR_STOP=1 -f schema.sql
-- The platform itself writes the rows (system_version, root_entity_collection, entities) on its
-- first start.
--
-- Notes on types:
-- * Model table columns are the @ModelProperty keys of each entity class (plus "type" and
--   "className", which the document model adds for every entity type), quoted because the DAOs
--   quote them. Values the DAOs bind as strings (JSON, INFOTABLE, TAGS) are text.
-- * The JDBC escapes {call f(...)} run as "select * from f(...)", so the upsert routines are
--   functions, not procedures.
-- * Some statements bind a string against a bigint id (data_table.entry_id) or a typed NULL
--   against another type; use "?stringtype=unspecified" in the jdbcUrl so the server infers those
--   parameter types.

-- System --------------------------------------------------------------------------------------

CREATE TABLE system_version (
    pid serial PRIMARY KEY,
    server_name text,
    server_code smallint,
    model_schema_version smallint,
    data_schema_version smallint,
    is_data_provider_supported boolean,
    is_model_provider_supported boolean,
    major_version text,
    minor_version text,
    revision text,
    build text,
    creationdate timestamp,
    is_property_provider_supported boolean,
    property_schema_version smallint
);

-- One row per start of a platform instance; the newest row owns the system.
CREATE TABLE system_ownership (
    id serial PRIMARY KEY,
    platform text
);

-- Raises SQLSTATE 28SOA when a newer platform instance has taken the ownership.
CREATE FUNCTION fail_if_not_system_owner(p_id integer) RETURNS void AS $$
BEGIN
    IF p_id IS DISTINCT FROM (SELECT max(id) FROM system_ownership) THEN
        RAISE EXCEPTION 'System ownership % has been taken over by another platform instance', p_id
            USING ERRCODE = '28SOA';
    END IF;
END;
$$ LANGUAGE plpgsql;

-- Model ---------------------------------------------------------------------------------------

-- One row per top-level entity collection (Things, Users, ...).
CREATE TABLE root_entity_collection (
    pid serial PRIMARY KEY,
    name text NOT NULL UNIQUE,
    type integer,
    description text,
    owner text,
    last_modified_time timestamp
);

-- Aspects of entities ("aspect.<name>" keys), keyed by entity name and type code.
CREATE TABLE aspect_model (
    entity_name text NOT NULL,
    entity_type integer NOT NULL,
    key text NOT NULL,
    value text,
    PRIMARY KEY (entity_name, entity_type, key)
);

CREATE FUNCTION upsert_aspect_model(p_entity_name text, p_entity_type integer, p_key text, p_value text)
RETURNS void AS $$
    INSERT INTO aspect_model (entity_name, entity_type, key, value)
    VALUES (p_entity_name, p_entity_type, p_key, p_value)
    ON CONFLICT (entity_name, entity_type, key) DO UPDATE SET value = EXCLUDED.value;
$$ LANGUAGE sql;

-- Search index over all entities.
CREATE TABLE model_index (
    id bigserial PRIMARY KEY,
    entity_name text NOT NULL,
    entity_type integer NOT NULL,
    last_modified_time timestamp,
    description text,
    identifier text,
    entity_id text,
    tags text,
    project_name text,
    UNIQUE (entity_name, entity_type)
);

CREATE TABLE vocabulary_terms (
    pid serial PRIMARY KEY,
    vocabulary_name text NOT NULL,
    term_name text NOT NULL,
    vocabulary_id text,
    vocabulary_type integer NOT NULL,
    UNIQUE (vocabulary_name, term_name, vocabulary_type)
);

CREATE TABLE tag_index (
    pid serial PRIMARY KEY,
    entity_name text,
    vocabulary_name text,
    term_name text,
    entity_identifier text,
    vocabulary_type integer,
    tenant_id text
);
CREATE INDEX tag_index_entity_identifier ON tag_index (entity_identifier);
CREATE INDEX tag_index_vocabulary_term ON tag_index (vocabulary_name, term_name);

-- User properties that are not columns of user_model ("PersistentValue.*" and extended ones).
CREATE TABLE user_model_properties (
    entity_name text NOT NULL,
    key text NOT NULL,
    value text,
    PRIMARY KEY (entity_name, key)
);

CREATE FUNCTION upsert_user_properties(p_entity_name text, p_key text, p_value text)
RETURNS void AS $$
    INSERT INTO user_model_properties (entity_name, key, value)
    VALUES (p_entity_name, p_key, p_value)
    ON CONFLICT (entity_name, key) DO UPDATE SET value = EXCLUDED.value;
$$ LANGUAGE sql;

-- Stored extension package files.
CREATE TABLE extensions (
    name text PRIMARY KEY,
    resource bytea,
    checksum text
);

CREATE FUNCTION upsert_extension(p_name text, p_resource bytea, p_checksum text)
RETURNS void AS $$
    INSERT INTO extensions (name, resource, checksum)
    VALUES (p_name, p_resource, p_checksum)
    ON CONFLICT (name) DO UPDATE SET resource = EXCLUDED.resource, checksum = EXCLUDED.checksum;
$$ LANGUAGE sql;

-- One table per entity type: <type>_model, named after the relationship type (unquoted, so
-- "Thing_model" in the SQL is thing_model). entity_id is the model_index id that the project
-- migrators match on.

CREATE TABLE thing_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "thingTemplate" text,
    "valueStream" text,
    "published" boolean,
    "implementedShapes" text,
    "remoteServiceBindings" text,
    "propertyBindings" text,
    "remotePropertyBindings" text,
    "remoteEventBindings" text,
    "alertConfigurations" text,
    "identifier" text,
    "thingShape" text,
    "enabled" boolean,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE thingtemplate_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "valueStream" text,
    "thingPackage" text,
    "baseThingTemplate" text,
    "implementedShapes" text,
    "thingShape" text,
    "sharedConfigurationTables" text,
    "remoteServiceBindings" text,
    "propertyBindings" text,
    "remotePropertyBindings" text,
    "remoteEventBindings" text,
    "alertConfigurations" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE thingshape_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "className" text,
    "propertyBindings" text,
    "remotePropertyBindings" text,
    "remoteServiceBindings" text,
    "remoteEventBindings" text,
    "alertConfigurations" text,
    "thingShape" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE thingpackage_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "className" text,
    "baseThingTemplate" text,
    "thingShape" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE thinggroup_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE datashape_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "fieldDefinitions" text,
    "baseDataShape" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE network_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "connections" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE project_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "version" text,
    "state" text,
    "groupId" text,
    "artifactId" text,
    "publishResult" text,
    "minPlatformVersion" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE modeltagvocabulary_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "isDynamic" boolean,
    "className" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE datatagvocabulary_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "isDynamic" boolean,
    "className" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE mashup_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "parameterDefinitions" text,
    "mashupContent" text,
    "rows" numeric,
    "columns" numeric,
    "relatedEntities" text,
    "preview" bytea,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE widget_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE styledefinition_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "content" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE styletheme_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "content" text,
    "preview" bytea,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE statedefinition_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "content" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE menu_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "menuLabel" text,
    "imageURL" text,
    "groupReferences" text,
    "menuItems" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE mediaentity_model (
    name text PRIMARY KEY,
    "content" bytea,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE dashboard_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "dashboard" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE localizationtable_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "languageCommon" text,
    "languageNative" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE log_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "logLevel" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE user_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "enabled" boolean,
    "locked" boolean,
    "lockedTime" timestamp,
    "mobileMashup" text,
    "password" text,
    "passwordHash" text,
    "passwordHashAlgorithm" text,
    "passwordHashSaltSizeInBytes" integer,
    "passwordHashSizeInBytes" integer,
    "passwordHashIterationCount" integer,
    "scimId" text,
    "scimExternalId" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE group_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "members" text,
    "scimId" text,
    "scimExternalId" text,
    "scimDisplayName" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE organization_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "organizationalUnits" text,
    "connections" text,
    "mobileMashup" text,
    "loginPrompt" text,
    "loginImage" bytea,
    "loginStyle" text,
    "loginButtonStyle" text,
    "loginResetPassword" boolean,
    "resetMailServer" text,
    "resetMailSubject" text,
    "resetMailContent" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE applicationkey_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "keyId" text,
    "clientName" text,
    "userNameReference" text,
    "ipWhitelist" text,
    "expirationDate" timestamp,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE directoryservice_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "className" text,
    "enabled" boolean,
    "priority" integer,
    "type" integer,
    entity_id bigint
);

CREATE TABLE authenticator_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "className" text,
    "enabled" boolean,
    "priority" integer,
    "type" integer,
    entity_id bigint
);

CREATE TABLE resource_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "className" text,
    "serviceDefinitions" text,
    "serviceImplementations" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE scriptfunctionlibrary_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "functionDefinitions" text,
    "className" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE extensionpackage_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "extensionPackageManifest" text,
    "packageVersion" text,
    "buildNumber" text,
    "minimumBrilaBexVersion" text,
    "haCompatible" boolean,
    "migratorClass" text,
    "vendor" text,
    "groupId" text,
    "artifactId" text,
    "applicationRuntimeRequired" boolean,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE subsystem_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "enabled" boolean,
    "autoStart" boolean,
    "dependsOn" text,
    "friendlyName" text,
    "className" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE persistenceproviderpackage_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "className" text,
    "type" integer,
    entity_id bigint
);

CREATE TABLE persistenceprovider_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "persistenceProviderPackage" text,
    "enabled" boolean,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE notificationdefinition_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "events" text,
    "recipients" text,
    "contents" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE notificationcontent_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "serviceDefinitions" text,
    "serviceImplementations" text,
    "handlerID" text,
    "handlerEntity" text,
    "type" integer,
    "className" text,
    entity_id bigint
);

CREATE TABLE dataanalysisdefinition_model (
    name text PRIMARY KEY,
    "description" text,
    "tags" text,
    "owner" text,
    "tenantId" text,
    "configurationTables" text,
    "configurationTableDefinitions" text,
    "avatar" bytea,
    "homeMashup" text,
    "documentationContent" text,
    "lastModifiedDate" timestamp,
    "configurationChanges" text,
    "projectName" text,
    "dataAnalysisDefinition" text,
    "type" integer,
    "className" text,
    "instanceRunTimePermissions" text,
    "instanceDesignTimePermissions" text,
    "instanceVisibilityPermissions" text,
    "sharedConfigurationTables" text,
    entity_id bigint
);
-- Persisted property values ----------------------------------------------------------------------

CREATE TABLE property_vtq (
    id text NOT NULL,
    name text NOT NULL,
    value bytea,
    time bigint,
    quality text,
    PRIMARY KEY (id, name)
);

-- Updates the row, or inserts it when there is none.
CREATE FUNCTION upsert_property_vtq(p_id text, p_name text, p_value bytea, p_time bigint, p_quality text)
RETURNS void AS $$
BEGIN
    UPDATE property_vtq SET value = p_value, time = p_time, quality = p_quality
    WHERE id = p_id AND name = p_name;
    IF NOT FOUND THEN
        INSERT INTO property_vtq (id, name, value, time, quality)
        VALUES (p_id, p_name, p_value, p_time, p_quality)
        ON CONFLICT (id, name) DO UPDATE SET value = EXCLUDED.value, time = EXCLUDED.time, quality = EXCLUDED.quality;
    END IF;
END;
$$ LANGUAGE plpgsql;

-- Inserts the row, or updates it when it exists.
CREATE FUNCTION insert_with_upsert_property_vtq(p_id text, p_name text, p_value bytea, p_time bigint, p_quality text)
RETURNS void AS $$
    INSERT INTO property_vtq (id, name, value, time, quality)
    VALUES (p_id, p_name, p_value, p_time, p_quality)
    ON CONFLICT (id, name) DO UPDATE SET value = EXCLUDED.value, time = EXCLUDED.time, quality = EXCLUDED.quality;
$$ LANGUAGE sql;

-- Data of streams, value streams and data tables; entity_id is the name of the owning thing ----

CREATE TABLE stream (
    entry_id bigserial PRIMARY KEY,
    entity_id text NOT NULL,
    source_id text,
    source_type text,
    time timestamp,
    location text,
    field_values jsonb,
    tags jsonb,
    UNIQUE (entity_id, source_id, time)
);

-- Writes the entry of the stream at the source and time (replacing one already there) and returns
-- its entry_id.
CREATE FUNCTION upsert_stream_entry(p_entity_id text, p_source_id text, p_time timestamp, p_field_values jsonb,
                                    p_location text, p_source_type text, p_tags jsonb)
RETURNS bigint AS $$
    INSERT INTO stream (entity_id, source_id, time, field_values, location, source_type, tags)
    VALUES (p_entity_id, p_source_id, p_time, p_field_values, p_location, p_source_type, p_tags)
    ON CONFLICT (entity_id, source_id, time) DO UPDATE SET field_values = EXCLUDED.field_values,
        location = EXCLUDED.location, source_type = EXCLUDED.source_type, tags = EXCLUDED.tags
    RETURNING entry_id;
$$ LANGUAGE sql;

CREATE TABLE value_stream (
    entry_id bigserial PRIMARY KEY,
    entity_id text NOT NULL,
    source_id text,
    time timestamp,
    property_type integer,
    property_name text,
    property_value text,
    UNIQUE (entity_id, source_id, property_name, time)
);
CREATE INDEX value_stream_source_name ON value_stream (source_id, property_name);

-- Writes the value of the property of the source at the time (replacing one already there) and
-- returns its entry_id.
CREATE FUNCTION upsert_value_stream_entry(p_entity_id text, p_source_id text, p_time timestamp, p_property_type integer,
                                          p_property_name text, p_property_value text)
RETURNS bigint AS $$
    INSERT INTO value_stream (entity_id, source_id, time, property_type, property_name, property_value)
    VALUES (p_entity_id, p_source_id, p_time, p_property_type, p_property_name, p_property_value)
    ON CONFLICT (entity_id, source_id, property_name, time) DO UPDATE SET property_type = EXCLUDED.property_type,
        property_value = EXCLUDED.property_value
    RETURNING entry_id;
$$ LANGUAGE sql;

-- The DAO binds a missing value as a NULL typed integer (and its type code as a NULL string);
-- with stringtype=unspecified this overload takes that call and stores both as NULL.
CREATE FUNCTION upsert_value_stream_entry(p_entity_id text, p_source_id text, p_time timestamp, p_property_type integer,
                                          p_property_name text, p_property_value integer)
RETURNS bigint AS $$
    SELECT upsert_value_stream_entry(p_entity_id, p_source_id, p_time, p_property_type, p_property_name, p_property_value::text);
$$ LANGUAGE sql;

CREATE TABLE data_table (
    entry_id bigserial PRIMARY KEY,
    entity_id text NOT NULL,
    entity_key text,
    field_values jsonb,
    location text,
    source_id text,
    source_type text,
    tags jsonb,
    time timestamp,
    full_text text
);
-- One entry per key in a data table: adding a key that exists is refused.
CREATE UNIQUE INDEX data_table_entity_key ON data_table (entity_id, entity_key);

-- Blogs and wikis; entity_id is the name of the owning thing ---------------------------------------

CREATE TABLE blog (
    entry_id bigserial PRIMARY KEY,
    entity_id text NOT NULL,
    title text,
    content text,
    rating_average double precision,
    rating_count integer,
    location text,
    source_id text,
    source_type text,
    tags jsonb,
    time timestamp,
    last_updated timestamp,
    is_sticky boolean
);
CREATE INDEX blog_entity_id ON blog (entity_id);

CREATE TABLE blog_comment (
    entry_id bigserial PRIMARY KEY,
    blog_entry_id bigint NOT NULL,
    parent_entry_id bigint,
    content text,
    location text,
    source_id text,
    source_type text,
    tags jsonb,
    time timestamp
);
CREATE INDEX blog_comment_blog_entry_id ON blog_comment (blog_entry_id);

CREATE TABLE wiki (
    entry_id bigserial PRIMARY KEY,
    entity_id text NOT NULL,
    parent_entry_id text,
    title text,
    content text,
    rating_average double precision,
    rating_count integer,
    location text,
    source_id text,
    source_type text,
    tags jsonb,
    time timestamp
);
CREATE INDEX wiki_entity_id ON wiki (entity_id);

CREATE TABLE wiki_comment (
    entry_id bigserial PRIMARY KEY,
    wiki_entry_id bigint NOT NULL,
    parent_entry_id bigint,
    content text,
    location text,
    source_id text,
    source_type text,
    tags jsonb,
    time timestamp
);
CREATE INDEX wiki_comment_wiki_entry_id ON wiki_comment (wiki_entry_id);

-- Earlier versions of wiki pages.
CREATE TABLE wiki_history (
    entry_id bigserial PRIMARY KEY,
    wiki_entry_id bigint NOT NULL,
    entity_id text,
    content text,
    location text,
    source_id text,
    source_type text,
    tags jsonb,
    time timestamp
);
CREATE INDEX wiki_history_wiki_entry_id ON wiki_history (wiki_entry_id);

-- File transfers ------------------------------------------------------------------------------

CREATE TABLE file_transfer_job (
    id text PRIMARY KEY,
    "targetChecksum" text,
    code integer,
    "isAsync" boolean,
    "maxSize" integer,
    "stagingDir" text,
    "sourceFile" text,
    "startPosition" double precision,
    timeout integer,
    "isRestartEnabled" boolean,
    duration integer,
    "targetFile" text,
    "startTime" bigint,
    state text,
    "sourcePath" text,
    "sourceRepository" text,
    "blockCount" integer,
    "bytesTransferred" double precision,
    "targetPath" text,
    "sourceChecksum" text,
    "transferId" text,
    message text,
    "blockSize" integer,
    size double precision,
    "endTime" bigint,
    "targetRepository" text,
    "user" text,
    "isComplete" boolean,
    "reservationId" text,
    "isQueueable" boolean,
    "enqueueTime" bigint,
    "enqueueCount" bigint,
    "metadata" jsonb
);

-- Jobs queued for things that are offline.
CREATE TABLE file_transfer_job_offline_queue (
    id text PRIMARY KEY,
    "targetChecksum" text,
    code integer,
    "isAsync" boolean,
    "maxSize" integer,
    "stagingDir" text,
    "sourceFile" text,
    "startPosition" double precision,
    timeout integer,
    "isRestartEnabled" boolean,
    duration integer,
    "targetFile" text,
    "startTime" bigint,
    state text,
    "sourcePath" text,
    "sourceRepository" text,
    "blockCount" integer,
    "bytesTransferred" double precision,
    "targetPath" text,
    "sourceChecksum" text,
    "transferId" text,
    message text,
    "blockSize" integer,
    size double precision,
    "endTime" bigint,
    "targetRepository" text,
    "user" text,
    "isComplete" boolean,
    "isQueueable" boolean,
    "enqueueTime" bigint,
    "enqueueCount" bigint,
    "metadata" jsonb,
    "thingName" text
);

CREATE TABLE transfer_reservation (
    id text PRIMARY KEY,
    "reservedBy" text,
    "reservedAt" bigint
);

-- Permissions kept by the provider's permission store, one row per permission entry.
CREATE TABLE entity_permissions (
    entity_name text NOT NULL,
    entity_type integer NOT NULL,
    is_instance boolean NOT NULL,
    permission_type integer NOT NULL,
    resource text,
    principal_name text NOT NULL,
    principal_type integer NOT NULL,
    permitted boolean NOT NULL
);
CREATE INDEX entity_permissions_entity ON entity_permissions (entity_name, entity_type);

-- Members of thing groups.
CREATE TABLE thing_group_members (
    thing_group_name text NOT NULL,
    member_name text NOT NULL,
    member_type smallint NOT NULL,
    PRIMARY KEY (thing_group_name, member_name, member_type)
);
