package com.brilabex.externalapplication;

import com.brilabex.common.utils.JSONUtilities;

import org.json.JSONObject;

/**
 * The user an external application service runs for. The request token is the key under which
 * the ExtensionSubsystem keeps the caller's security context while the service runs; the
 * external application sends userName and requestToken back to act as that user
 * (ExternalApplication.ProcessServiceRequestWithUserContext).
 */
public class UserContext {

    /**
     * Neither field is checked. A null value makes org.json leave that key out of the JSON.
     */
    private String _userName;
    private String _requestToken;

    public void setUserName(String userName) {
        _userName = userName;
    }

    /**
     * Only the token has a getter. The user name is only ever read through toJSON.
     */
    public String getRequestToken() {
        return _requestToken;
    }

    public void setRequestToken(String requestToken) {
        _requestToken = requestToken;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject json = JSONUtilities.createJSON();
        json.put("userName", _userName);
        json.put("requestToken", _requestToken);
        return json;
    }
}
