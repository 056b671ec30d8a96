/*
 * Checked exception thrown by MessageStore when no permit is left for a new message; besides a
 * default message it offers the usual Exception constructor forms.
 */
package com.brilabex.system.subsystems.messagestore.store;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

@BrilabexExtensionApiClass(since = {7,4}, canInstantiate = true)
public final class MessageStoreFullException extends Exception{
    // MessageStore throws this form, with its fixed default text.
    public MessageStoreFullException(){
        super("Message Store is Full");
    }

    public MessageStoreFullException(String message) {
        super(message);
    }

    public MessageStoreFullException(Throwable cause) {
        super(cause);
    }

    public MessageStoreFullException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageStoreFullException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
