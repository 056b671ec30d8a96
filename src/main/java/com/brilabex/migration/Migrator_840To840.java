/*
 * Migrates the profile configuration of each imported user at 8.4.0 by calling each user's own
 * profile migration with false. It also offers a static method that reads a profile template once
 * from a bundled JSON resource, caches it and gives every caller a fresh copy. The migration path
 * and the template loader share no state in this class.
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

/*
 * Migrator for version 8.4.0
 */
public final class Migrator_840To840 extends MigratorBase
{
    private final Version _fromVersion = new Version(8, 4, 0);
    private final Version _toVersion = new Version(8, 4, 0);
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Migrator_840To840.class.getName());

    /**
     * Classpath resource path; the leading '/' makes it resolve from the classpath root, not from
     * this class's package.
     */
    private static final String PROFILE_FEATURES_FILE_PATH = "/com/brilabex/migration/UserProfileTemplateForMigration.json";
    /**
     * Lazily filled cache that holds only the profileConfiguration entry; a failed load leaves it
     * null, so the next call tries again.
     */
    private static JSONObject _optionsDisabledProfileJson = null;

    //Constructor
    Migrator_840To840()
    {
        super();
    };

    @Override
    public Version getFromVersion()
    {
        return this._fromVersion;
    }

    @Override
    public Version getToVersion()
    {
        return this._toVersion;
    }

    @Override
    public void doMigration(ImportedEntityCollection importedEntityCollection) throws Exception
    {
        // A null collection is a no-op.
        if (importedEntityCollection == null)
        {
            return;
        }

        migrateUserProfileConfiguration(importedEntityCollection);
    }

    /**
     * Returns a json object which contains the disabled profile template for profile migration
     * @return The default disabled profile template
     * @throws Exception
     */
    public static JSONObject getDisabledProfileTemplateForMigration() throws Exception
    {
        final ObjectMapper objectMapper;
        InputStream is;

        if(_optionsDisabledProfileJson == null)
        {
            objectMapper = new ObjectMapper();
            is = Migrator_840To840.class.getResourceAsStream(PROFILE_FEATURES_FILE_PATH);

            try
            {
                // Jackson reads the whole resource into a map, and only the "profileConfiguration"
                // entry is kept; if that key is missing, org.json's put with a null value leaves
                // the key out.
                HashMap<String, Object> map = (HashMap<String, Object>) objectMapper.readValue(is, HashMap.class);
                final String key = "profileConfiguration";
                final Object value = map.get(key);

                _optionsDisabledProfileJson = new JSONObject()
                        .put(key, value);

            }
            catch (IOException e1)
            {
                _logger.error("Could not read default user profile " + PROFILE_FEATURES_FILE_PATH);
                // Rethrowing leaves the cache unset.
                throw e1;
            }
            catch (JSONException je)
            {
                _logger.error("Failed to create default user profile json object.");
                throw je;
            }
            finally
            {
                // The stream is closed whether or not reading succeeded; a failure to close is
                // only logged and does not hide the result.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        _logger.error("Failed to close default user profile inputstream.");
                        e.printStackTrace();
                    }
                }
            }
        }

        // Re-parsing the serialised cache gives a deep copy, so callers can change their template
        // without changing the cached one.
        return new JSONObject(_optionsDisabledProfileJson.toString());
    }

    /**
     * Migrates the profile configuration of every user in the imported entity collection
     * @param importedEntityCollection
     * @throws Exception
     */

    private void migrateUserProfileConfiguration(ImportedEntityCollection importedEntityCollection) throws Exception
    {
        final RootEntityCollection userRootEntityCollection = importedEntityCollection.get(RelationshipTypes.BrilabexRelationshipTypes.Users);

        // An import with no user collection leaves nothing to migrate.
        if(userRootEntityCollection == null)
        {
            return;
        }

        for(RootEntity userRootEntity: userRootEntityCollection.values())
        {
            User user = (User) userRootEntity;
            // The cast assumes every entity in the Users collection is a User.
            user.migrateProfileConfiguration(false);
        }
    }
}
