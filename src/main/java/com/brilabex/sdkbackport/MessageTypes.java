/*
 * Static predicates that classify a message type byte against the method codes defined on Message.
 */
package com.brilabex.sdkbackport;

public class MessageTypes {
    public static boolean isAuth(byte messageType) {
        return messageType == Message.METHOD_AUTH;
    }

    public static boolean isClearAuth(byte messageType) {
        return messageType == Message.METHOD_CLEAR_AUTH;
    }

    public static boolean isBind(byte messageType) {
        return messageType == Message.METHOD_BIND;
    }

    public static boolean isUnbind(byte messageType) {
        return messageType == Message.METHOD_UNBIND;
    }

    public static boolean isRequest(byte messageType) {
        // Requests are the codes from 1 up to METHOD_CLEAR_AUTH inclusive, so this range relies on
        // the numeric order of those codes.
        return messageType > 0 && messageType <= Message.METHOD_CLEAR_AUTH;
    }

    public static boolean isResponse(byte messageType) {
        // Every byte outside the request range counts as a response, including zero and negative
        // values.
        return !isRequest(messageType);
    }

    public static boolean isApiRequest(byte messageType) {
        // An API request is any code from METHOD_GET to METHOD_DELETE inclusive.
        return messageType >= Message.METHOD_GET && messageType <= Message.METHOD_DELETE;
    }

    public static boolean isGetRequest(byte messageType) {
        return messageType == Message.METHOD_GET;
    }

    public static boolean isPutRequest(byte messageType) {
        return messageType == Message.METHOD_PUT;
    }

    public static boolean isPostRequest(byte messageType) {
        return messageType == Message.METHOD_POST;
    }

    public static boolean isDeleteRequest(byte messageType) {
        return messageType == Message.METHOD_DELETE;
    }
}
