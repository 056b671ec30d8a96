/*
 * Binds the shared stream-processing subsystem to data table entries, whose messages carry a
 * CompletableFuture. It draws processors from providers that report data table processing support
 * and exposes one shared instance through a static accessor.
 */
package com.brilabex.system.subsystems.streamprocessing;

import com.brilabex.datatables.DataTableEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.provider.IStreamEntryDataProcessor;
import com.brilabex.persistence.provider.PersistenceProvider;
import com.brilabex.persistence.provider.StreamEntryMessageWithCompletableFuture;
import com.brilabex.system.subsystems.SubsystemSingleton;

import java.util.Map;

import org.slf4j.Logger;

public class DataTableProcessingSubsystem extends BaseStreamProcessingSubsystem<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>> {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTableProcessingSubsystem.class);

    /**
     * Instance creation is left to SubsystemSingleton, and getSubsystemInstance returns the object
     * that it holds.
     */
    private static final SubsystemSingleton<DataTableProcessingSubsystem> singleton = new SubsystemSingleton(DataTableProcessingSubsystem.class);

    public static DataTableProcessingSubsystem getSubsystemInstance() {
        return singleton.getInstance();
    }
    
    @Override
    Logger getLogger() {
        return _logger;
    }

    @Override
    void getDataProcessor(PersistenceProvider pp,
            Map<String, IStreamEntryDataProcessor<DataTableEntry, StreamEntryMessageWithCompletableFuture<DataTableEntry>>> processors) {
        // Only providers that report support are added, and they are keyed by provider name. A
        // later provider with the same name replaces the earlier entry.
        if (pp.isDataTableDataProcessingSupported()) {
            processors.put(pp.getName(), pp.getDataTableDataProcessor());
        }
    }

}
