/*
 * Runs the 8.3.0-to-8.3.0 migration step on imported entities. doMigration skips a null
 * collection, then passes each imported user to its own profile-configuration migration. A static
 * helper loads a profile template from a classpath JSON resource once, caches it in a static field
 * shared by every instance, and hands out independent copies.
 */
package com.brilabex.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Common migrator for 8.3.0 releases
 */

public final class Migrator_830To830 extends MigratorBase {
    /**
     * Both versions are 8.3.0, and getFromVersion and getToVersion return these same objects.
     */
    private final Version _fromVersion = new Version(8, 3, 0);
    private final Version _toVersion = new Version(8, 3, 0);
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Migrator_830To830.class.getName());
    private static final String PROFILE_FEATURES_FILE_PATH = "/com/brilabex/migration/UserProfileTemplateForMigration.json";
    /**
     * Cached template built by getDisabledProfileTemplateForMigration. It stays null until a load
     * succeeds, so a failed load is retried on the next call.
     */
    private static JSONObject _optionsDisabledProfileJson = null;


    /**
     * Default Constructor
     */
    Migrator_830To830() {
        super();
    }

    @Override
    public Version getFromVersion() {
        return _fromVersion;
    }

    @Override
    public Version getToVersion() {
        return _toVersion;
    }

    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception {
        if (importedEntityCollection == null)
            return;

        // Migrate the profile configuration of the imported users
        migrateUserProfileConfiguration(importedEntityCollection);
    }

    /**
     * Parses the resource with Jackson into a map and keeps only its profileConfiguration entry,
     * wrapped in a new JSONObject under that same key. IO and JSON errors are logged and rethrown,
     * which leaves the cache empty.
     */
    public static JSONObject getDisabledProfileTemplateForMigration() throws Exception {
        if (_optionsDisabledProfileJson == null) {
            final ObjectMapper objectMapper = new ObjectMapper();
            InputStream is = Migrator_830To830.class.getResourceAsStream(PROFILE_FEATURES_FILE_PATH);
            try {
                @SuppressWarnings("unchecked")
                HashMap<String,Object> map = objectMapper.readValue(is, HashMap.class);
                String key = "profileConfiguration";
                Object value = map.get(key);
                _optionsDisabledProfileJson = new JSONObject().put(key, value);
            } catch (IOException e) {
                _logger.error("Could not read default user profile " + PROFILE_FEATURES_FILE_PATH);
                throw e;
            } catch (JSONException e) {
                _logger.error("Failed to create default user profile json object.");
                throw e;
            } finally {
                // Closing runs whether parsing succeeded or not. A close failure is logged and
                // printed but not thrown, so it cannot replace the result or the earlier
                // exception.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        _logger.error("Failed to close default user profile inputstream.");
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns a copy reparsed from the cached text, so a caller that changes the result never
        // alters the cached template.
        return new JSONObject(_optionsDisabledProfileJson.toString());
    }

    private void migrateUserProfileConfiguration(ImportedEntityCollection importedEntityCollection) throws Exception {
        RootEntityCollection userRootEntityCollection =
                importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Users);
        if(userRootEntityCollection == null) {
            return;
        }
        for(RootEntity userRootEntity : userRootEntityCollection.values()) {
            // Every entry in the Users collection must be a User; otherwise this cast throws
            // ClassCastException and stops the migration.
            User user = (User) userRootEntity;
            user.migrateProfileConfiguration(false);
        }
    }
}
