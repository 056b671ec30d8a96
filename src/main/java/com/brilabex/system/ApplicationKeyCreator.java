/*
 * Creates application keys at startup from the "application-keys" list in the platform
 * configuration. Each entry gives a name, a description, a duration, the name of a secret and an
 * associated user, and the duration becomes an expiration date counted from now. A failing entry
 * is logged and skipped, so it does not stop the rest. A key is created only when the named secret
 * resolves to a non-empty value, which becomes the key ID.
 */
package com.brilabex.system;

import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.SecurityManagerBootstrapper;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.applicationkeys.ApplicationKeyCollection;
import com.brilabex.security.groups.Group;
import com.brilabex.security.users.User;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.GroupManager;
import com.typesafe.config.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class ApplicationKeyCreator
{
    private static Logger LOG = LogUtilities.getInstance().getSecurityLogger(ApplicationKeyCreator.class);
    private static final String APPLICATION_KEYS = "application-keys";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_SECRET = "secret";
    private static final String ASSOCIATED_USER = "associated-user";

    protected static void createApplicationKeys()
    {
        Config rootConfig = PlatformSettings.getInstance().getTypesafeConfig();
        if (rootConfig.hasPath(APPLICATION_KEYS))
        {
            List<? extends Config> keyConfigs = rootConfig.getConfigList(APPLICATION_KEYS);

            for (Config config : keyConfigs)
            {
                try
                {
                    // getString throws when a path is missing, which sends the entry to the catch
                    // block below.
                    String name = config.getString(KEY_NAME);
                    String description = config.getString(KEY_DESCRIPTION);

                    // Duration.parse takes ISO-8601 text, e.g. "PT24H" is 1440 minutes, so
                    // expiration is now plus 1440 minutes; toMinutes drops any leftover seconds.
                    Duration duration = Duration.parse(config.getString(KEY_DURATION));

                    Calendar expiration = Calendar.getInstance();
                    expiration.add(Calendar.MINUTE, (int) duration.toMinutes());

                    String secretName = config.getString(KEY_SECRET);
                    String userName = config.getString(ASSOCIATED_USER);

                    createApplicationKey(name, description, expiration, secretName, userName);
                }
                catch (Exception e)
                {
                    // Logged and skipped; the loop goes on with the next entry.
                    LOG.error("Unable to create application key, {}", e.getMessage(), e);
                }
            }
        }
    }

    protected static void createApplicationKey(String name, String description, Calendar expiration, String secretName, String userName) throws Exception
    {
        // An empty or missing secret value means nothing is created for this entry, and nothing is
        // logged.
        String value = SecurityManagerBootstrapper.getInstance().getSecret(secretName);

        if (!StringUtilities.isNullOrEmpty(value))
        {
            LOG.info("{} application key secret found, validating application key", name);

            User user = UserUtilities.findUserDirect(userName);

            if (user == null)
            {
                LOG.info("Creating user {} for use with application key {}", userName, name);

                // The newly created user is then placed in the "Users" group fetched directly from
                // the group manager.
                user = UserCreator.createDefaultUserIfAbsent(userName, null, false);

                Group usersGroup = GroupManager.getInstance().getEntityDirect("Users");
                user.addGroup(usersGroup);
            }

            ApplicationKeyCollection appKeys = ApplicationKeyManager.getInstance().getApplicationKeysForUser(user);

            // Keys are looked up by the secret value among the user's keys; an existing match is
            // left untouched, so a rerun at startup neither duplicates it nor moves its
            // expiration.
            ApplicationKey appKey =appKeys.get(value);
            if (appKey == null)
            {
                LOG.info("Application key for {} will be created for user {}", name, userName);

                appKey = new ApplicationKey();
                appKey.setName(name);
                appKey.setKeyID(value);
                appKey.setDescription(description);
                appKey.setUserNameReference(user.getName());
                appKey.setExpirationDate(new DateTime(expiration.getTimeInMillis()));

                ApplicationKeyManager.getInstance().createEntity(appKey, "Created during initial startup for application usage", true);

            }
        }
    }
}
