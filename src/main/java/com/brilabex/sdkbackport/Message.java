/*
 * Common view of every message: its type byte, session and request ids, type checks, a checked
 * downcast through as, and its header. The constants name the method codes for get, put, post,
 * delete, bind, unbind, auth and clear-auth.
 */
package com.brilabex.sdkbackport;

public interface Message {

    byte METHOD_GET = 0x01;
    byte METHOD_PUT = 0x02;
    byte METHOD_POST = 0x03;
    byte METHOD_DELETE = 0x04;
    byte METHOD_BIND = 0x0A;
    byte METHOD_UNBIND = 0x0B;
    byte METHOD_AUTH = 0x14;
    byte METHOD_CLEAR_AUTH = 0x15;

    byte getMessageType();

    int getSessionId();

    int getRequestId();

    boolean isAuth();

    boolean isClearAuth();

    boolean isBind();

    boolean isUnbind();

    boolean isRequest();

    boolean isResponse();

    boolean isApiRequest();

    boolean isGetRequest();

    boolean isPutRequest();

    boolean isPostRequest();

    boolean isDeleteRequest();

    <T> T as(Class<T> type);

    MessageHeader getMessageHeader();

}
