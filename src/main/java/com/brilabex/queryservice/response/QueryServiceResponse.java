/*
 * Holds a status code, a description and an InfoTable value, and converts them to and from a
 * JSONObject keyed "status", "description" and "value". toJSON writes those keys and fromJSON
 * reads the same ones back, so the two must agree on the names. Neither method lets a failure
 * escape: each logs it, toJSON then returns whatever keys it had written, and fromJSON returns
 * null.
 */
package com.brilabex.queryservice.response;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.InfoTable;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Contains information returned from a QueryService's functions
 *
 */
@Deprecated
public class QueryServiceResponse {
    private QueryServiceResponseCode statusCode;
    private String description;
    private InfoTable value;

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryServiceResponse.class);

    public QueryServiceResponse(QueryServiceResponseCode statusCode, String description, InfoTable value) {
        this.statusCode = statusCode;
        this.description = description;
        this.value = value;
    }

    public QueryServiceResponseCode getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }

    public InfoTable getValue() {
        return value;
    }

    /**
     *
     * Convert a QueryServiceResponse object to a JSONObject
     *
     * @return A JSON representation of a QueryServiceResponse
     */
    public JSONObject toJSON() {
        JSONObject result = JSONUtilities.createJSON();

        try {
            // Keys are written in order, so a null value throws a NullPointerException after
            // status and description are stored, and the returned object holds only those two
            // keys.
            result.put("status", statusCode.toString());
            result.put("description", description);
            result.put("value", value.toJSONSerialized());
        }
        catch (Exception e) {
            LOGGER.error("Error converting QueryServiceResponse to string: ", e);
        }

        return result;
    }

    /**
     *
     * Creates a QueryServiceResponse from a JSONObject built by toJSON()
     *
     * @param object A JSONObject
     * @return A QueryServiceResponse object
     */
    public static QueryServiceResponse fromJSON(Object object) throws Exception {
        QueryServiceResponse result = null;

        try {
            JSONObject obj = (JSONObject) object;
            // getNames returns null for an object with no keys, so an empty JSONObject gives a
            // null result.
            String[] names = JSONObject.getNames(obj);

            if (names != null) {
                // A missing status defaults to FAILED, while a status string naming no constant
                // makes valueOf throw, which ends in a null result.
                QueryServiceResponseCode statusCode = QueryServiceResponseCode.valueOf(obj.optString("status", QueryServiceResponseCode.FAILED.toString()));
                String description = obj.optString("description", "");
                // Unlike the other keys, value has no default: if it is missing or not an object,
                // getJSONObject throws and the method returns null.
                InfoTable value = InfoTable.fromJSONSerialized(obj.getJSONObject("value"));

                result = new QueryServiceResponse(statusCode, description, value);
            }
        }
        catch (Exception e) {
            LOGGER.error("Error creating QueryServiceResponse from string: ", e);
        }

        return result;
    }
}
