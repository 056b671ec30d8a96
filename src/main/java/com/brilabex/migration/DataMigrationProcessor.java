/*
 * Runs version-gated JSON data migrators over one imported row, then, when the import flags ask
 * for passwords, replaces plain-text password values with their encrypted form. The singleton
 * builds its migrator list once. Each migrate call re-initialises every migrator and lets those
 * that accept the file version run their pre-migration step on the row, then applies the password
 * pass. That pass walks nested infotable fields recursively. It descends into a nested table's
 * rows only when that table's data shape may contain a password field, including shapes nested
 * further in and looked up by name.
 */
package com.brilabex.migration;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class DataMigrationProcessor {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataMigrationProcessor.class.getName());
    private static DataMigrationProcessor _singleton = null;
    /**
     * Static but filled by the constructor, so it stays null until getInstance has been called
     * once.
     */
    private static List<DataMigratorBase> _migrators = null;

    private DataMigrationProcessor() {
        // The order of addition is the order the migrators run in.
        DataMigrationProcessor._migrators = new ArrayList<DataMigratorBase>();
        DataMigrationProcessor._migrators.add(new ProtectedPasswordBasetypeDataMigrator());
    }

    public static DataMigrationProcessor getInstance() {
        // The first call creates the instance and its migrator list; later calls return the same
        // instance.
        if (null == DataMigrationProcessor._singleton) {
            DataMigrationProcessor._singleton = new DataMigrationProcessor();
        }
        return DataMigrationProcessor._singleton;
    }

    /**
     * The row is changed in place and the same reference is returned; any exception is logged with
     * its stack trace, one frame per line, and rethrown.
     */
    public JSONObject migrate(Version importFileVersion, JSONObject jsonObject, DataShapeDefinition dsd, String universalFlags) throws Exception {
        try {
            try {

                for (DataMigratorBase migrator : DataMigrationProcessor._migrators) {
                    // Every migrator is initialised, including those then skipped for this
                    // version, so a post-migrate marker left by an earlier call is cleared before
                    // initialize runs.
                    migrator.internalInit();
                    if (migrator.shouldMigrateGivenVersion(importFileVersion)) {
                        migrate(migrator, jsonObject, dsd, universalFlags); // only the pre-migration steps run here
                    }
                }

                // now we perform the post-migration actions (steps) if the user has selected the relevant universal flag (i.e. password)

                postMigrate(importFileVersion, jsonObject, dsd, universalFlags);

                // The returned object already holds the migrators' changes and any encrypted
                // passwords.
                return jsonObject;

            } catch (Exception x) {
                DataMigrationProcessor._logger.error("Migration failed, reason: {}", x.getMessage());
                StackTraceElement[] stack = x.getStackTrace();
                DataMigrationProcessor._logger.error("BEGIN STACK TRACE");
                for (int i = 0; i < stack.length; i++)
                    DataMigrationProcessor._logger.error(stack[i].toString());
                DataMigrationProcessor._logger.error("END STACK TRACE");
                // Rethrowing the same exception keeps its type and stack trace for the caller.
                throw x;
            }
        } finally {

        }
    }

    private void migrate(DataMigratorBase migrator, JSONObject jsonObject, DataShapeDefinition dsd, String universalFlags) throws Exception {
        DataMigrationProcessor._logger.info("Starting migration using [{}] ...", migrator.getMigratorName());
        // The log lines bracket the step, so a missing "Finished" line shows which migrator threw.
        migrator.doPreMigration(jsonObject, dsd, universalFlags);
        DataMigrationProcessor._logger.info("Finished running migration using [{}].", migrator.getMigratorName());
    }

    private void postMigrate(Version importFileVersion, JSONObject jsonObject, DataShapeDefinition dsd, String universalFlags) throws Exception {
        // user can choose not to import protected passwords (by not selecting the relevant universal import flag)
        // but, we should save the passwords in their encrypted or hashed format to prevent the plain text from entering the database.

        if (Version.isProtectedPasswordBasetypeSupported(importFileVersion) && DataMigrationUtilities.containsUniversalFlag(universalFlags, "password")) {
            // Runs only when the file version supports protected password base types and
            // "password" is one of the ';'-separated flags, matched after trimming and ignoring
            // case; for example, " Password ; x" matches.
            internalPostMigrateForUniversalData(jsonObject, dsd);
        }
    }

    /**
     * Recursive: in a row it encrypts each non-null password field in place, and for each
     * infotable field it repeats over that table's rows using the data shape embedded in the
     * table's JSON; a null row is skipped.
     */
    private void internalPostMigrateForUniversalData(JSONObject jsonObject, DataShapeDefinition dsd) throws Exception {
        if (jsonObject != null) {
            JSONObject jsonRow = jsonObject;

            // Only fields declared in the data shape are visited; row keys with no matching field
            // are left as they are.
            for (FieldDefinition field : dsd.getFields().values()) {
                if (field.getBaseType() == BaseTypes.PASSWORD) {
                    Object oValue = jsonRow.opt(field.getName());
                    // opt returns null for an absent key, and JSONObject.NULL stands for an
                    // explicit JSON null; both are left untouched.
                    if (oValue != null && oValue != JSONObject.NULL) {
                        // The value is cast to String, so a password field holding a non-string
                        // JSON value throws ClassCastException.
                        String decryptedValue = (String) oValue;
                        PasswordPrimitive plainTextValue = new PasswordPrimitive(decryptedValue);
                        String encryptedValue = plainTextValue.getEncryptedValue();
                        // put overwrites the plain text under the same key, so the row does not
                        // keep both values.
                        jsonRow.put(field.getName(), encryptedValue);
                    }
                } else if (field.getBaseType() == BaseTypes.INFOTABLE) {
                    Object oValue = jsonRow.opt(field.getName());
                    // Only infotable values stored as JSON objects are processed; values of any
                    // other form are skipped.
                    if (oValue != null && oValue != JSONObject.NULL && oValue instanceof JSONObject) {
                        JSONObject itJSON = (JSONObject) oValue;

                        JSONObject jsonDataShape = itJSON.getJSONObject("dataShape");

                        if (jsonDataShape == null) {
                            throw new IllegalStateException("The InfoTable json did not contain a datashape");
                        }

                        // See if the containing data shape actually has password fields
                        DataShapeDefinition dataShapeWithPwdFields = DataShapeDefinition.fromJSON(jsonDataShape, new SerializationOptions(new SerializationOption[0]));

                        // Rows are visited only when the embedded shape, or a named shape nested
                        // in it, may contain a password field.
                        if (DataMigrationProcessor.getInstance().hasPasswordFields(dataShapeWithPwdFields)) {
                            JSONArray itJSONRows = itJSON.optJSONArray("rows");
                            if (itJSONRows != null) {
                                int nRows = itJSONRows.length();
                                for (int rowNo = 0; rowNo < nRows; rowNo++) {
                                    // Each nested row is processed against the embedded shape, not
                                    // the outer one, so its password fields are found under their
                                    // own names.
                                    JSONObject itJSONRow = itJSONRows.getJSONObject(rowNo);

                                    internalPostMigrateForUniversalData(itJSONRow, dataShapeWithPwdFields);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The public entry point starts the nesting depth at zero.
     */
    public boolean hasPasswordFields(DataShapeDefinition dataShapeDefinition) {
        int recursionDepth = 0;
        return hasPasswordFields(dataShapeDefinition, recursionDepth);
    }

    /**
     * Returns true at the first password field, and also when the answer cannot be settled: an
     * unnamed or unresolvable child shape, or depth 100. An uncertain result therefore leads to
     * running the password pass. Child shapes are resolved by name through DataShapeManager.
     */
    private boolean hasPasswordFields(DataShapeDefinition dataShapeDefinition, int recursionDepth) {
        if (dataShapeDefinition == null) {
            return false;
        }

        // Depth counts nested infotable levels, and the cap bounds the recursion; for example, a
        // shape whose only infotable field names the shape itself recurses until depth 100 and
        // then returns true.
        if (recursionDepth >= 100) {
            DataMigrationProcessor._logger.warn("Maximum DataShape structure depth (i.e. 100 levels) has been reached/exceeded. Performance of Password migration may be affected.");
            return true; // we don't want to go any deeper, so we return
        }

        final Collection<FieldDefinition> fields = dataShapeDefinition.getFields().values();
        for (FieldDefinition field : fields) {
            final BaseTypes baseType = field.getBaseType();
            if (BaseTypes.PASSWORD == baseType) {
                return true;
            } else if (BaseTypes.INFOTABLE == baseType) {
                final String childDataShapeName = field.getDataShapeName();
                if (StringUtilities.isNotBlank(childDataShapeName)) {

                    final DataShapeManager dataShapeManager = DataShapeManager.getInstance();
                    final DataShapeDefinition childDataShapeDefinition = dataShapeManager.getDataShapeDefinition(childDataShapeName);

                    if (null != childDataShapeDefinition) {
                        // A child shape without passwords falls through, so the remaining fields
                        // of this shape are still checked.
                        if (hasPasswordFields(childDataShapeDefinition, (recursionDepth + 1))) {
                            return true;
                        } // else loop around
                    } else {
                        // we weren't able to resolve the data shape, so we'll assume that it has password fields
                        return true;
                    }
                } else {
                    // we weren't able to retrieve the child data shape name, so we'll assume that it has password fields
                    return true;
                }
            }
        }

        // Reached only when no field is a password and every infotable child was resolved and
        // found to have none; a shape with no fields also gives false.
        return false;
    }
}
