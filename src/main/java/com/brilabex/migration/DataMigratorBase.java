package com.brilabex.migration;

import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A migrator's post-migrate marker is cleared by internalInit and set only after doMigration
 * returns without throwing.
 */
public abstract class DataMigratorBase {
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataMigratorBase.class.getName());

    public abstract String getMigratorName(); // specific migrators will need to override this method

    public abstract boolean shouldMigrateGivenVersion(Version importFileVersion); // The version of the import file. This indicates what version the file was saved in.

    public abstract void doMigration(JSONObject jsonObject, DataShapeDefinition dsd, String universalFlags) throws Exception;

    /**
     * Final, so the marker reset always runs before the subclass hook.
     */
    final void internalInit() throws Exception {
        setShouldPostMigrate(false);
        initialize(); // extending classes may optionally override this method
    }

    public void initialize() throws Exception {}

    /**
     * If doMigration throws, the marker stays false.
     */
    final void doPreMigration(JSONObject jsonObject, DataShapeDefinition dsd, String universalFlags) throws Exception {
        doMigration(jsonObject, dsd, universalFlags);
        setShouldPostMigrate(true);
    }

    // make marker for whether data requires post-migration
    private boolean _shouldPostMigrate = false;

    boolean getShouldPostMigrate() {
        return _shouldPostMigrate;
    }

    private void setShouldPostMigrate(boolean value) {
        _shouldPostMigrate = value;
    }

    /**
     * Does nothing unless overridden.
     */
    void doPostMigration() throws Exception {} // extending classes will optionally have to override this method
}
