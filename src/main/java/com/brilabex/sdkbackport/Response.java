/*
 * Streamable message carrying a result status code, optional message text and an InfoTable result.
 */
package com.brilabex.sdkbackport;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.types.InfoTable;

public interface Response extends Message, StreamSerializable {
    RESTAPIConstants.StatusCode getResultCode();

    String getResultMessage();

    InfoTable getResult();

    void setResultCode(RESTAPIConstants.StatusCode resultCode);
    void setResultMessage(String resultMessage);
    void setResult(InfoTable result);
}
