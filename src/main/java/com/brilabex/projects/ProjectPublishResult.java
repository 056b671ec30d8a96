/*
 * Holds a project's publish result as JSON and lets callers update its fields in a chained,
 * builder style. The constructor parses a stored string, and if that string is malformed it starts
 * from a default object instead. Every setter fetches the nested object under the PUBLISH_RESULT
 * key, writes one field and returns this. getJSONResult hands back the whole outer object.
 */
package com.brilabex.projects;

import org.json.JSONException;
import org.json.JSONObject;

class ProjectPublishResult {

    /**
     * This is the outer object, and the fields live one level down, for example
     * {"publishResult":{"statusCode":200,"status":"",...}}.
     */
    private JSONObject publishResultJSON;

    /**
     * Creates a JSON object with default values 
     * @return JSONObject
     */
    private JSONObject getDefaultPublishResult() {
        // Defaults are status code 200, empty strings for the text fields and 0 for both
        // timestamps.
        JSONObject publishResultJSON = new JSONObject();
        publishResultJSON.put(ProjectConstants.PUBLISH_STATUS_CODE, 200);
        publishResultJSON.put(ProjectConstants.PUBLISH_STATUS, "");
        publishResultJSON.put(ProjectConstants.PUBLISH_MSG, "");
        publishResultJSON.put("version", "");
        publishResultJSON.put(ProjectConstants.PACKAGED_AT, 0L);
        publishResultJSON.put(ProjectConstants.PUBLISHED_AT, 0L);
        publishResultJSON.put(ProjectConstants.PACKAGED_VERSION, "");
        publishResultJSON.put(ProjectConstants.PUBLISHED_VERSION, "");
        // The defaults are wrapped one level down so that the setters'
        // getJSONObject(PUBLISH_RESULT) lookup also succeeds on this fallback.
        return new JSONObject().put(ProjectConstants.PUBLISH_RESULT, publishResultJSON);
    }
    /**
     *  Create an instance of ProjectPublishResult
     * initializes JSONObject <b>publishResultJSON</b> with the publish result String. 
     * @param publishResultString
     */
    ProjectPublishResult(String publishResultString) {
        try {
            // Valid JSON is kept as it is. It must already contain a PUBLISH_RESULT object, or
            // every setter's getJSONObject call throws JSONException.
            publishResultJSON = new JSONObject(publishResultString);
        } catch (JSONException ex) {
            // Malformed text falls back to the defaults instead of propagating the exception.
            publishResultJSON = getDefaultPublishResult();
        }
    }
    
    /**
     * sets  <code>statusCode</code> to the publish result 
     * @param statusCode
     * @return ProjectPublishResult
     */
    ProjectPublishResult setStatusCode(short statusCode) {
        JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
        // The short is stored as a JSON number, so setStatusCode((short) 404) replaces the default
        // 200.
        publishResult.put(ProjectConstants.PUBLISH_STATUS_CODE, statusCode);
        return this;
    }

    /**
     * sets <code>status</code> to the publish result
     * @param status
     * @return ProjectPublishResult
     */
    
    ProjectPublishResult setStatus(String status) {
        JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
        publishResult.put(ProjectConstants.PUBLISH_STATUS, status);
        return this;
    }
    
    /**
     * sets <code>message</code> to the the publish result
     * @param msg
     * @return ProjectPublishResult
     */
    ProjectPublishResult setMessage(String msg) {
        JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
        publishResult.put(ProjectConstants.PUBLISH_MSG, msg);
        return this;
    }

    /**
     * sets <code>version</code> to the publish result 
     * @param version
     * @return ProjectPublishResult
     */
    ProjectPublishResult setVersion(String version) {
        JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
        // The key is written as a literal, with the same text getDefaultPublishResult uses, so
        // both address one field.
        publishResult.put("version", version);
        return this;
    }
    
    ProjectPublishResult setPackagedAt(long packagedAt) {
    	JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
    	// The literal key has the same text as ProjectConstants.PACKAGED_AT, so this overwrites
    	// the default set under that constant.
    	publishResult.put("packagedAt", packagedAt);
    	return this;
    }
    
    ProjectPublishResult setPackagedVersion(String packagedVersion) {
    	JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
    	publishResult.put("packagedVersion", packagedVersion);
    	return this;
    }
    
    ProjectPublishResult setPublishedAt(long publishedAt) {
    	JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
    	publishResult.put("publishedAt", publishedAt);
    	return this;
    }
    
    ProjectPublishResult setPublishedVersion(String publishedVersion) {
    	JSONObject publishResult = publishResultJSON.getJSONObject(ProjectConstants.PUBLISH_RESULT);
    	publishResult.put("publishedVersion", publishedVersion);
    	return this;
    }
    
    JSONObject getJSONResult() {
        // The live outer object is returned, so setter calls made afterwards remain visible to any
        // holder of this reference.
        return publishResultJSON;
    }
}
