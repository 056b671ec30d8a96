package com.brilabex.sdkbackport;

public class MessageTypes {
    public static boolean isAuth(byte messageType) {
        return messageType == 20;
    }

    public static boolean isClearAuth(byte messageType) {
        return messageType == 21;
    }

    public static boolean isBind(byte messageType) {
        return messageType == 10;
    }

    public static boolean isUnbind(byte messageType) {
        return messageType == 11;
    }

    public static boolean isRequest(byte messageType) {
        return messageType > 0 && messageType <= 21;
    }

    public static boolean isResponse(byte messageType) {
        return !isRequest(messageType);
    }

    public static boolean isApiRequest(byte messageType) {
        return messageType >= 1 && messageType <= 4;
    }

    public static boolean isGetRequest(byte messageType) {
        return messageType == 1;
    }

    public static boolean isPutRequest(byte messageType) {
        return messageType == 2;
    }

    public static boolean isPostRequest(byte messageType) {
        return messageType == 3;
    }

    public static boolean isDeleteRequest(byte messageType) {
        return messageType == 4;
    }
}
