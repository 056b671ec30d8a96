/*
 * Describes one change to dynamic subscriptions, tagged with the id of the platform that created
 * it, and converts it to and from a Tuple4 of strings. The first slot joins the operation name and
 * platform id with the separator. The other three slots hold the string forms of publisher,
 * subscriber and descriptor, or null. toTuple4 and the tuple constructor are inverses, so both
 * must agree on slot order and separator.
 */
package com.brilabex.store.subscription.impl;

import com.brilabex.cache.values.Tuple4;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.system.configuration.PlatformSettings;

import java.io.Serializable;

class DynamicSubscriptionChange implements Serializable {

    private static final long serialVersionUID = -6575846874883132395L;

    protected Operation operation;
    protected EntityReference publisher;
    protected SubscriberReference subscriber;
    protected String eventDescriptor;
    protected String platformId;

    public static String INVALID_OPERATION_PARAM_MSG = "Operation cannot be null";
    public static String INVALID_TUPLE_ERROR_MSG = "Could not instantiate DynamicSubscriptionChange from provided Tuple:";
    public static final String SEPARATOR = "*";


    /**
     * Constant names are written with toString and read back with valueOf, so renaming one stops
     * tuples carrying the old name from parsing.
     */
    public enum Operation {
        ADD,
        REMOVE,
        REMOVESUBSCRIPTIONS,
        REMOVEALLDYNAMICSUBSCRIPTIONS,
        REMOVEDYNAMICSUBSCRIPTIONSFOREVENT
    }

    public DynamicSubscriptionChange(Operation operation,
                                     EntityReference publisher,
                                     SubscriberReference subscriber,
                                     String eventDescriptor) {
        // Only the operation is required; a null publisher, subscriber or descriptor becomes a
        // null tuple slot.
        ArgumentValidator.validateNotNull(operation, INVALID_OPERATION_PARAM_MSG);
        this.operation = operation;
        this.publisher = publisher;
        this.subscriber = subscriber;
        this.eventDescriptor = eventDescriptor;
        this.platformId = PlatformSettings.getInstance().getPlatformId();
    }

    public DynamicSubscriptionChange(Tuple4<String, String, String, String> change) {
        try {
            // split takes a regex and the asterisk is a quantifier, hence the backslash; for
            // example "REMOVE*node1" splits into REMOVE and node1.
            String[] operationTypeandSource = change._1.split("\\" + SEPARATOR);
            if (operationTypeandSource.length > 1) {
                this.operation = Operation.valueOf(operationTypeandSource[0]);
                this.platformId = operationTypeandSource[1];
            } else {
                throw new Exception("Invalid Operation and platformId provided.");
            }
            this.publisher = change._2 == null? null : EntityReference.fromString(change._2);
            SubscriberReference ref = change._3 == null? null : SubscriberReference.fromString(change._3);
            this.subscriber = ref == null? null : new SubscriberReference(ref.getName(), ref.getType(), ref.getHandler(), ref.getIsDynamic());
            this.eventDescriptor = change._4 == null? null : change._4;
        } catch (Exception ex) {
            // Any failure, including an unknown operation name from valueOf or a null tuple, is
            // rethrown as IllegalArgumentException carrying the tuple's text, or null.
            throw new IllegalArgumentException(INVALID_TUPLE_ERROR_MSG + ( null == change? change : change.toString()), ex);
        }
    }

    public Tuple4<String, String, String, String> toTuple4() {
        String operationTypeAndSource = this.operation.toString() + SEPARATOR + this.platformId;
        String publisherStr = this.publisher == null? null : this.publisher.toString();
        String subscriberStr = this.subscriber == null? null : this.subscriber.toString();
        return new Tuple4<String, String, String, String>(operationTypeAndSource, publisherStr, subscriberStr, eventDescriptor);
    }

}
