/*
 * Builds a configuration table named CommonConfigTable with a fixed data shape and one row seeded
 * with defaults, so that subclasses can add their own tables in build(). The constructor sets the
 * name, then the shape, then adds the row. The setters only work after that, because they all
 * write into the table's first row. Each setter ignores null and turns any failure into a logged
 * warning rather than an exception.
 */
package com.brilabex.communications.common.modules;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommunicationConfigurationBuilderBase {

    /**
     * Every subclass shares one logger named after this base class; warnings name the concrete
     * subclass through getClass().getSimpleName().
     */
    protected static Logger _logger = LoggerFactory.getLogger(CommunicationConfigurationBuilderBase.class);

    /**
     * Initialised at declaration, so the table exists before the constructor body runs, and every
     * instance owns its own table.
     */
    private ConfigurationTable _commonConfig = new ConfigurationTable();
    protected ConfigurationTable getCommonTable() {
        return _commonConfig;
    }

    /**
     * The shape must be set before the default row is added, and that row must exist before any
     * setter runs. Otherwise getFirstRow() has nothing to write into, and the setter only logs a
     * warning.
     */
    protected CommunicationConfigurationBuilderBase() {
        getCommonTable().setName(CommunicationConfigConstants.CommonConfigTable);
        initializeConfigurationTable();
        initializeCommonSettings();
    }

    /**
     * Subclasses assemble and return the full collection of tables, typically including
     * getCommonTable().
     */
    protected abstract ConfigurationTableCollection build();

    /**
     * Declares ten columns, seven INTEGER and three BOOLEAN. PingTimeout, AuthTimeout,
     * RequestTimeout and ShareNettyEventProcessor have keys but are not part of this shape.
     */
    private void initializeConfigurationTable() {
        FieldDefinitionCollection fields = new FieldDefinitionCollection();
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.ConnectTimeout,
                BaseTypes.INTEGER));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.IdleSessionTimeout,
                BaseTypes.INTEGER));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.IdlePingRate,
                BaseTypes.INTEGER));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.ClientIOThreads,
                BaseTypes.INTEGER));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.UseOIO,
                BaseTypes.BOOLEAN));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.IgnoreSSLErrors,
                BaseTypes.BOOLEAN));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.EnableNettyServer,
                BaseTypes.BOOLEAN));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.AcceptThreads,
                BaseTypes.INTEGER));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.WorkerThreads,
                BaseTypes.INTEGER));
        fields.addFieldDefinition(new FieldDefinition(CommunicationConfigConstants.DispatcherThreads,
                BaseTypes.INTEGER));

        DataShapeDefinition tableShape = new DataShapeDefinition(fields);
        getCommonTable().setDataShape(tableShape);
    }

    /**
     * Seeds only three of the ten columns: ConnectTimeout 10000, IdleSessionTimeout 600 and
     * IdlePingRate 480. The other seven start with no value in the row.
     */
    private void initializeCommonSettings() {
        ValueCollection vc = new ValueCollection();
        vc.put(CommunicationConfigConstants.ConnectTimeout,
                new IntegerPrimitive(CommunicationConfigConstants.DefaultValues.ConnectTimeout));
        vc.put(CommunicationConfigConstants.IdleSessionTimeout,
                new IntegerPrimitive(CommunicationConfigConstants.DefaultValues.IdleSessionTimeout));
        vc.put(CommunicationConfigConstants.IdlePingRate,
                new IntegerPrimitive(CommunicationConfigConstants.DefaultValues.IdlePingRate));
        getCommonTable().addRow(vc);
    }

    /**
     * A null value leaves the seeded value in place. An exception from SetIntegerValue is caught
     * and logged with its message, so the caller is never told that the set failed.
     */
    public void setConnectTimeout(Integer value) {
        if (value != null)
            try {
                getCommonTable().getFirstRow().SetIntegerValue(CommunicationConfigConstants.ConnectTimeout, value);
            } catch (Exception e) {
                _logger.warn("Unable to set Connect Timeout [module: {}] {}", this.getClass().getSimpleName(),
                        e.getMessage());
            }
    }

    /**
     * Same null and failure handling as setConnectTimeout, applied to the IdleSessionTimeout
     * column.
     */
    public void setIdleSessionTimeout(Integer value) {
        if (value != null)
            try {
                getCommonTable().getFirstRow().SetIntegerValue(CommunicationConfigConstants.IdleSessionTimeout, value);
            } catch (Exception e) {
                _logger.warn("Unable to set Idle Session Timeout [module: {}] {}", this.getClass().getSimpleName(),
                        e.getMessage());
            }
    }

    /**
     * Same pattern for IdlePingRate, whose seeded default is 480.
     */
    public void setIdlePingRate(Integer value) {
        if (value != null)
            try {
                getCommonTable().getFirstRow().SetIntegerValue(CommunicationConfigConstants.IdlePingRate, value);
            } catch (Exception e) {
                _logger.warn("Unable to set Idle Ping Rate [module: {}] {}", this.getClass().getSimpleName(),
                        e.getMessage());
            }
    }

    /**
     * DispatcherThreads is in the shape but not seeded, so this setter is the only way this class
     * gives it a value.
     */
    public void setDispatcherThreads(Integer value) {
        if (value != null)
            try {
                getCommonTable().getFirstRow().SetIntegerValue(CommunicationConfigConstants.DispatcherThreads, value);
            } catch (Exception e) {
                _logger.warn("Unable to set DispatcherThreads [module: {}] {}", this.getClass().getSimpleName(),
                        e.getMessage());
            }
    }
}
