/*
 * Wraps an entry for a named stream along with a delete flag and a retry count. The key combines
 * the stream name and the entry key and is computed once, with its hash cached. Messages compare
 * by that hash first and then by the key string. The two-argument constructor makes a non-delete
 * message.
 */
package com.brilabex.persistence.provider;

import com.brilabex.datastorage.IEntry;

public final class StreamEntryMessage<T extends IEntry>  implements IStreamEntryMessage<T> {
    private String streamName;
    private T streamEntry;
    private boolean isDelete;
    private int retryCount=0;
    private final String key;
    private final Integer keyHashCode;

    public StreamEntryMessage(String name, T entry) {
        this.streamName = name;
        this.streamEntry = entry;
        this.isDelete = false;

        // Example: stream "orders" with entry key "42" gives the key "orders_42".
        this.key = this.streamName + "_" + this.streamEntry.getKey();
        this.keyHashCode = key.hashCode();
    }

    public StreamEntryMessage(String name, T entry,boolean isDelete) {
        this.streamName = name;
        this.streamEntry = entry;
        this.isDelete = isDelete;
        
        this.key = this.streamName + "_" + this.streamEntry.getKey();
        this.keyHashCode = key.hashCode();
    }
    
    public boolean isDelete() { return isDelete; }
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
    public Integer getKeyHashCode() { return keyHashCode; }

    @Override
    public int compareTo(IStreamEntryMessage<T> o) {
        // A null argument throws NullPointerException when o.getKeyHashCode() is called. Ordering
        // is by hash first, so it is not alphabetical.
        int result = keyHashCode.compareTo(o.getKeyHashCode());

        if (result == 0){
            return key.compareTo(o.getKey());
        }

        return result;
    }
}
