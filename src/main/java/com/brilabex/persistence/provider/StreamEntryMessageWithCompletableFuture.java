/*
 * Stream entry message that is itself a CompletableFuture, so a caller can wait on the message
 * directly for its String result. It carries the stream name, entry, service provider and
 * operation type. It also holds a returnId, which stays null until setReturnId is called. The key
 * and its cached hash are built as stream name, underscore, entry key, and ordering compares the
 * hash before the key string. Of the six operation types, only DELETE makes isDelete true.
 */
package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;
import com.brilabex.persistence.common.ServiceProvider;

import java.util.concurrent.CompletableFuture;

public final class StreamEntryMessageWithCompletableFuture<T extends IEntry> extends CompletableFuture<String>  implements IStreamEntryMessage<T> {

    public enum OperationType {
        ADD,
        UPDATE,
        UPSERT,
        DELETE,
        PURGE,
        MIGRATE
    }
    private String streamName;
    private T streamEntry;
    private int retryCount=0;
    private String returnId;
    private final String key;
    private final Integer keyHashCode;
    private ServiceProvider serviceProvider;
    private OperationType operationType;

    public StreamEntryMessageWithCompletableFuture(String name, T entry, ServiceProvider serviceProvider, OperationType operationType) {
        this.streamName = name;
        this.streamEntry = entry;
        this.serviceProvider = serviceProvider;

        this.key = this.streamName + "_" + this.streamEntry.getKey();
        this.keyHashCode = key.hashCode();
        this.operationType = operationType;
    }

    public StreamEntryMessageWithCompletableFuture(T entry, ServiceProvider serviceProvider, OperationType operationType) {
        // With no stream name the key still gets the separator: entry key "42" gives "_42".
        this("", entry, serviceProvider, operationType);

    }

    public OperationType getOperationType() { return operationType; }

    /**
     * PURGE and MIGRATE return false here. A null operationType makes this call throw
     * NullPointerException.
     */
    public boolean isDelete() { return operationType.equals(OperationType.DELETE); }
    public String getStreamName() {
        return streamName;
    }

    public T getStreamEntry() {
        return streamEntry;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public String getKey() { return key; }

    public Integer getKeyHashCode() { return keyHashCode;  }

    @Override
    public int compareTo(IStreamEntryMessage<T> o) {
        // Equal hashes fall back to comparing the key strings, so two messages compare as 0 only
        // when their keys match.
        int result = keyHashCode.compareTo(o.getKeyHashCode());

        if (result == 0){
            return key.compareTo(o.getKey());
        }

        return result;
    }

    public ServiceProvider getServiceProvider() { return serviceProvider; }


    public String getReturnId() {
        return returnId;
    }

    public void setReturnId(String returnId) {
        this.returnId = returnId;
    }


}
