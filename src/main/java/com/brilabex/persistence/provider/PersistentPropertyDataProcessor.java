/*
 * Turns queued persistent property messages into database writes. processEntries first
 * deduplicates the incoming messages by key. It completes the messages that lost the dedup, sorts
 * the survivors by key hash and then key, and passes them to the inherited processEntries.
 * persistEntries opens a transaction batch and checks each update against its thing and that
 * thing's property definition. It writes each valid value through the default property provider,
 * then runs every prepared statement collected in the batch map in sorted key order. Outcomes
 * reach waiting callers only through each message's future, either by complete or by
 * completeExceptionally.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.PersistentPropertyEntry;
import com.brilabex.things.Thing;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class PersistentPropertyDataProcessor extends DefaultStreamEntryProcessor<PersistentPropertyEntry, PersistentPropertyStreamEntryMessage>
{
    public static final String CONFIGURATION_TABLE_NAME ="PersistentPropertyProcessorSettings";
    public static final String PERSISTENT_PROPERTY_TYPE = "PersistentPropertyProcessing";


    private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(PersistentPropertyDataProcessor.class);

    @Override
    public String getConfigurationTableName() {
        return CONFIGURATION_TABLE_NAME;
    }

    @Override
    public String getDataProcessingType() {
        return PERSISTENT_PROPERTY_TYPE;
    }



    @Override
    public void initialize(ConfigurationTableCollection configurationSettings) {
        super.initialize(configurationSettings);
        // This is assigned after super.initialize returns, so it overrides any value the inherited
        // initialization set for this flag.
        this.blockOnFullQueue = true;
    }

    @Override
    protected void persistEntries(ArrayList<PersistentPropertyStreamEntryMessage> entries) {
        // startBatch is paired with endBatch in the outer finally, so the batch is closed even
        // when an exception escapes. Statements held in the map returned by getBatch are executed
        // only after the loop.
        TransactionFactory.startBatch();
        try {
            IPersistencePropertyProvider javaPropertyPersistenceProvider = PlatformSubsystem.getDefaultPropertyProvider();
            Map<String, PreparedStatement> batch = TransactionFactory.getBatch();

            for (PersistentPropertyStreamEntryMessage entryMessage : entries) {
                PersistentPropertyEntry entry = entryMessage.getStreamEntry();
                // An update must pass five checks in order: the thing exists, it has an ID, that
                // ID equals the entry's ID, the property is defined on the thing, and the property
                // is persistent. The first failed check logs and skips the entry without
                // completing its future here.
                if (!entryMessage.isDelete()) {

                    Thing thing = ThingUtilities.findThingDirect(entry.getSource());

                    if (thing == null) {
                        LOG.error("Unable to process persistent property entry from source [{}] at {} [ THING NOT FOUND ]", entry.getSource(), DateUtilities.formatDateTime(entry.getTimestamp()));
                        continue;
                    }

                    if (!thing.hasID()) {
                        LOG.error("Unable to process persistent property entry from source [{}] at {} [ THING ID NOT FOUND ]", entry.getSource(), DateUtilities.formatDateTime(entry.getTimestamp()));
                        continue;
                    }

                    if (!thing.getID().equals(entry.getID())) {
                        LOG.error("Unable to process persistent property entry from source [{}] at {} [ THING ID MISMATCH ]", entry.getSource(), DateUtilities.formatDateTime(entry.getTimestamp()));
                        continue;
                    }

                    PropertyDefinition propertyDefinition = thing.getInstancePropertyDefinition(entry.getPropertyName());

                    if (propertyDefinition == null) {
                        LOG.warn("Unable to process persistent property entry from source [{}] at {} [ Thing property {} does not exist ]", entry.getSource(), DateUtilities.formatDateTime(entry.getTimestamp()), entry.getPropertyName());
                        continue;
                    }

                    if (!propertyDefinition.isPersistent()) {
                        LOG.warn("Unable to process persistent property entry from source [{}] at {} [ Thing property {} is not persistent ]", entry.getSource(), DateUtilities.formatDateTime(entry.getTimestamp()), entry.getPropertyName());
                        continue;
                    }

                    // A provider failure fails only this message's future and the loop goes on to
                    // the next entry.
                    try{
                        javaPropertyPersistenceProvider.setPropertyVTQ(entry.getID(), entry.getPropertyDefinition(), entry.getPropertyVTQ().getValue(),
                                entry.getPropertyVTQ().getTime().getMillis(), entry.getPropertyVTQ().getQuality(), entry.isForceOverwrite());
                    } catch(Exception ex){
                        LOG.error("Unable to persist entries because {}",ex.getMessage(), ex);
                        entryMessage.completeExceptionally(ex);
                    }

                } else if (entryMessage.isDelete()) {
                    // Delete messages skip the thing checks. A failure here is only logged, so the
                    // message's future is not failed at this point.
                    try {
                        javaPropertyPersistenceProvider.setPropertyVTQ(entry.getID(), entry.getPropertyDefinition(), entry.getPropertyVTQ().getValue(),
                                entry.getPropertyVTQ().getTime().getMillis(), entry.getPropertyVTQ().getQuality(), entry.isForceOverwrite());
                        javaPropertyPersistenceProvider.deletePropertiesVTQByIdAndName(entry.getID(), entry.getPropertyDefinition());
                    } catch (Exception ex) {
                        LOG.error("Unable to delete entries from propertyVTQ because {}", ex.getMessage());
                    }

                }
            }
            // The keys are sorted so that batches run in a fixed string order; for example, keys
            // "b" and "a" run "a" first.
            List<String> batchKeys = new ArrayList<String>(batch.keySet());
            Collections.sort(batchKeys);

            for (String streamName : batchKeys) {
                PreparedStatement preparedStatement = batch.get(streamName);
                try {
                    // A failing batch is logged and fails the entries, and the remaining batches
                    // still execute; each statement is closed whatever the outcome.
                    preparedStatement.executeBatch();
                } catch (BatchUpdateException batchEx) {
                    LOG.error("BatchUpdateException error occurred executing batch update of persistent properties", batchEx);
                    // This fails every message in the input list, not only those in the failing
                    // batch. A future that has already completed keeps its first outcome, because
                    // completeExceptionally has no effect on a completed CompletableFuture.
                    entries.stream().forEach(entryMessage -> entryMessage.completeExceptionally(batchEx));
                } catch (Exception ex) {
                    LOG.error("Unexpected error occurred while doing a batch update of persistent properties", ex);
                    entries.stream().forEach(entryMessage -> entryMessage.completeExceptionally(ex));
                } finally {
                    try {
                        preparedStatement.close();
                    } catch (Exception ex) {
                        LOG.error("Error closing statement", ex);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception outside the per-entry and per-batch handlers fails every message
            // before the batch is ended.
            LOG.error("Failed to persist entries because {}",ex.getMessage());
            entries.stream().forEach(entryMessage -> entryMessage.completeExceptionally(ex));
        } finally {
            TransactionFactory.endBatch();
        }
    }

    /**
     * Builds one map entry per message key. When two messages share a key, merge passes the
     * message already stored as first and the newcomer as second to dedupMessage. HashMap keeps no
     * order, which is why the caller sorts the values afterwards.
     */
    private Map<String, PersistentPropertyStreamEntryMessage> dedupEntryMessages(List<PersistentPropertyStreamEntryMessage> entryMessages)
    {
        Map<String, PersistentPropertyStreamEntryMessage> entryMessageMap = new HashMap<>();

        entryMessages.stream().forEach(entryMessage -> entryMessageMap.merge(entryMessage.getKey(), entryMessage, this::dedupMessage));

        return entryMessageMap;
    }


    /**
     * The second message wins if it forces an overwrite, or if either message is a delete.
     * Otherwise the later timestamp wins, and a tie goes to second. Example: first at 10:00 and
     * second at 09:59, with no delete and no force, keeps first.
     */
    private PersistentPropertyStreamEntryMessage dedupMessage(PersistentPropertyStreamEntryMessage first, PersistentPropertyStreamEntryMessage second)
    {
        if (second.getStreamEntry().isForceOverwrite() ||
                first.getOperationType() == PersistentPropertyStreamEntryMessage.OperationType.DELETE ||
                second.getOperationType() == PersistentPropertyStreamEntryMessage.OperationType.DELETE
                ){
            return second;
        }

        DateTime firstTimestamp = first.getStreamEntry().getTimestamp();
        DateTime secondTimestamp = second.getStreamEntry().getTimestamp();

        if(secondTimestamp.isAfter(firstTimestamp) || secondTimestamp.isEqual(firstTimestamp))
        {
            return second;
        }

        return first;
    }

    @Override
    public String getCollationKey(PersistentPropertyStreamEntryMessage streamEntryMessage) {

        return getCollationKey(streamEntryMessage.getStreamEntry());
    }


    /**
     * Prefer to get the collation key from the persistence provider,
     * but use the entry ID as the default collation key if the provider throws an exception
     * @param persistentPropertyEntry the entry to get the collation key for
     * @return the collation key
     */
    private String getCollationKey(PersistentPropertyEntry persistentPropertyEntry)
    {
        try{

            // If the provider throws, the warning is logged and the entry ID is used as the
            // collation key instead.
            return PlatformSubsystem.getDefaultPropertyProvider().getCollationKey(persistentPropertyEntry);
        }catch (Exception ex){

            LOG.warn("Cannnot get collation key for persistentPropertyDataProcessor using default");
        }

        return persistentPropertyEntry.getID();
    }

    @Override
    public void processEntries(ArrayList<PersistentPropertyStreamEntryMessage> entries) throws Exception {

            Map<String, PersistentPropertyStreamEntryMessage> deduppedEntryMessages = dedupEntryMessages(entries);

            // The figure is the share of messages removed by dedup. Example: 10 messages with 4
            // distinct keys give 100*(10-4)/10 = 60.
            LOG.debug("Persisted properties dedupped by {}%", 100*(entries.size()-deduppedEntryMessages.size()) / entries.size());

            //Mark deduped entries as complete
            entries.stream()
                    .filter(entryMessage -> (deduppedEntryMessages.get(entryMessage.getKey()) != null && deduppedEntryMessages.get(entryMessage.getKey()) != entryMessage))
                    .forEach(entryMessage -> entryMessage.complete());

            List<PersistentPropertyStreamEntryMessage> entryMessages = deduppedEntryMessages.values().stream().collect(Collectors.toList());
            // The sort uses compareTo, which orders by key hash first and then by key string.
            Collections.sort(entryMessages);
        try{
            // The outcome applies only to the surviving messages. Any future already completed
            // during processing keeps that first result, because complete and
            // completeExceptionally do nothing on a completed future.
            super.processEntries(new ArrayList<>(entryMessages));

            //mark entries as complete once processing is complete
            entryMessages.stream().forEach(entryMessage -> entryMessage.complete());
        } catch (Exception e){
            //fail entries that got an exception
            entryMessages.stream().forEach(entryMessage -> entryMessage.completeExceptionally(e));
        }

    }
}
