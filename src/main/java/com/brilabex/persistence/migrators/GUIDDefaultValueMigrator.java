package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.migration.BaseSQLMigrator;
import com.brilabex.persistence.migration.IMigratorTask;
import com.brilabex.persistence.migration.SQLTask;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * This class is being added to migrate any GUID default values to "real" values.
 */
public class GUIDDefaultValueMigrator extends BaseSQLMigrator {
    private static final Logger logger = LogUtilities.getInstance().getApplicationLogger(GUIDDefaultValueMigrator.class);

    @Override
    public String getMigratorName() {
        return "GUID Default Value Migrator for 9.3.0";
    }

    @Override
    public Collection<? extends IMigratorTask<Statement>> prepareMigration(Connection conn) {
        return Collections.singletonList(this.migrateGuidDefaultValues(conn));
    }

    /**
     * This method will prepare and return a SQL task to update the default values of GUIDs from "fake" uninitialized values
     * to real values. Properties whose value is the nil GUID are left unchanged.
     * @param conn JDBC connection
     * @return SQL Task that updates the property_vtq table for GUID default values
     */
    private SQLTask migrateGuidDefaultValues(Connection conn) {
        logger.debug("Modifying GUID default values to real values...");
        // The nil GUID has both UUID halves zero. It is serialized below the same way stored
        // values are, so the value column can be compared byte for byte.
        GUIDPrimitive nilGuid = new GUIDPrimitive(new UUID(0L, 0L).toString());
        // Matches only rows still in their initial state: time 0 and UNKNOWN quality. Rows with a
        // nonzero time or another quality are left alone. Only time and quality change; the value
        // bytes are kept.
        String updateQuery = "update property_vtq set time = ?, quality = ? where time = ? and quality = ? and " + getBasetypeExtractionExpression() + " = ? and value != ?;";

        try {
            PreparedStatement st = conn.prepareStatement(updateQuery);
            // set the current time and GOOD quality on rows with time 0 and UNKNOWN quality
            st.setLong(1, System.currentTimeMillis());
            st.setString(2, QualityStatus.GOOD.name());
            st.setLong(3, 0L);
            st.setString(4, QualityStatus.UNKNOWN.name());
            // Where the property has basetype of GUID
            st.setBytes(5, new byte[] { BaseTypes.GUID.code() });
            // And the current value is not the nil GUID
            st.setBytes(6, BaseTypes.WritePrimitiveToByteArray((IPrimitiveType)nilGuid, new SerializationOptions(new SerializationOption[]{})));
            st.addBatch();
            return new SQLTask("Convert GUID default values to real values", st);
        } catch (Exception e) {
            logger.error("Error preparing task for updating GUID default values to real values.", e);
            throw new BrilabexRuntimeException(e);
        }
    }

    /**
     * Must yield the first byte of value. A subclass can override this to supply a different SQL
     * function.
     */
    protected String getBasetypeExtractionExpression() {
        return "substring(value, 1, 1)";
    }
}
