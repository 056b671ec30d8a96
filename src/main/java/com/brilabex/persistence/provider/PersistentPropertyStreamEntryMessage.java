/*
 * Carries one persistent property entry through the processing queue together with its
 * update-or-delete operation and a future that callers block on. The key is read from the entry
 * once, in the constructor, and its hash is cached with it. Sorting and deduplication use only
 * that cached pair, and the retry count is the only field that changes after construction.
 */
package com.brilabex.persistence.provider;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.things.PersistentPropertyEntry;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class PersistentPropertyStreamEntryMessage implements IStreamEntryMessage<PersistentPropertyEntry> {

    private final PersistentPropertyEntry entry;
    private final String key;
    private final Integer keyHashCode;
    private final PersistentPropertyStreamEntryMessage.OperationType operationType;
    /**
     * This future can be completed only once; any later complete or completeExceptionally call
     * returns false and changes nothing.
     */
    private final CompletableFuture<Void> messageResult = new CompletableFuture<>();

    private int retryCount = 0;

    public enum OperationType {
        UPDATE,
        DELETE
    }

    public PersistentPropertyStreamEntryMessage(PersistentPropertyEntry entry, PersistentPropertyStreamEntryMessage.OperationType operationType) {
        ArgumentValidator.validateNotNull(entry, "Argument [entry] can not be null.");
        ArgumentValidator.validateNotNull(operationType, "Argument [operationType] can not be null.");
        this.entry = entry;

        // The key is captured here, so later changes to the entry's key do not reach getKey, the
        // cached hash, or compareTo.
        this.key = this.entry.getKey();
        this.keyHashCode = key.hashCode();
        this.operationType = operationType;
    }

    public PersistentPropertyStreamEntryMessage.OperationType getOperationType() { return operationType; }

    public boolean isDelete() {
        return operationType.equals(PersistentPropertyStreamEntryMessage.OperationType.DELETE);
    }

    public String getStreamName() {
        return "";
    }

    public PersistentPropertyEntry getStreamEntry() { return entry; }

    public int getRetryCount() { return retryCount; }
    public void incrementRetryCount() { retryCount++; }

    public String getKey() { return key; }
    public Integer getKeyHashCode() { return keyHashCode; }

    @Override
    public int compareTo(IStreamEntryMessage<PersistentPropertyEntry> o) {

        if (o == null){
            throw new NullPointerException();
        }

        // The order is by hash, not alphabetical: "a" (hash 97) sorts before "b" (hash 98). Equal
        // hashes fall back to string order, so "Aa" and "BB", both with hash 2112, sort as "Aa"
        // first.
        int result = keyHashCode.compareTo(o.getKeyHashCode());

        if (result == 0){
            return key.compareTo(o.getKey());
        }

        return result;
    }

    /**
     * Throws TimeoutException if the message is not completed in time, and ExecutionException
     * wrapping the cause if it was completed exceptionally.
     */
    public void waitForCompletion(long queueTimeout, TimeUnit timeUnit) throws TimeoutException, ExecutionException, InterruptedException
    {
        messageResult.get(queueTimeout, timeUnit);
    }

    public boolean complete()
    {
        return messageResult.complete(null);
    }

    public boolean completeExceptionally(Exception ex)
    {
        return messageResult.completeExceptionally(ex);
    }
}
