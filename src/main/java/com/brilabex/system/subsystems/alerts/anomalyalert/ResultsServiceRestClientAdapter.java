/*
 * Static client for the results service whose base URI is read from AlertProcessingSubsystem on
 * every call. storePmmlModel looks a model up by name and uploads it as a multipart form only when
 * that lookup's "values" array is empty. loadPmmlModel resolves the model's numeric id through the
 * same name lookup, then downloads the body from base/id/models.xml. checkAndGetResultsServiceUri
 * probes the base URI and accepts it only when a success reply parses as JSON holding "values".
 * Every request goes through RestClientUtils.execute, and failures are logged and rethrown as
 * Exception, with IO and JSON errors wrapped.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class ResultsServiceRestClientAdapter {
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ResultsServiceRestClientAdapter.class);

    /**
     * Used both as the query parameter of the name lookup and as a form field of the upload.
     */
    private static final String QUERYPARAM_MODELNAME = "name";
    private static final String PMMLMODEL_URI_EXTENSION = "models.xml";
    private static final String PMMLMODEL_URI_DELIMITER = "/";
    private static final String RESULTS_RESPONSE_KEY = "values";

    /**
     * The path is base, delimiter, id, delimiter, extension. For a base U whose lookup returns id
     * 7 as its first match, the result is U/7/models.xml.
     */
    public static URI getPmmlModelUri(String resultsServiceUri, String modelName) throws JSONException, URISyntaxException, Exception {

        if ( StringUtils.isBlank(resultsServiceUri) ) {
            throw new IllegalArgumentException("AnomalyMonitorModelServiceURI cannot be null/empty. Please provide valid modelURI.");
        }
        if( StringUtils.isBlank(modelName) ) {
            throw new IllegalArgumentException("Anomaly ModelName cannot be null/empty.");
        }

        String response = getModelFromResultsService(resultsServiceUri, modelName);
        int pmmlModelId = getPmmlModelIdFromResponse(response);
        // An empty "values" array yields 0, and any non-positive id is treated as not found.
        if ( pmmlModelId <= 0 ) {
            throw new Exception("PmmlModel not found in the Results Microservice. Please verify. ModelName: " + modelName);
        }

        String pmmlModelUri = new StringBuilder(resultsServiceUri)
                                        .append(PMMLMODEL_URI_DELIMITER)
                                        .append(pmmlModelId)
                                        .append(PMMLMODEL_URI_DELIMITER)
                                        .append(PMMLMODEL_URI_EXTENSION).toString();

        _logger.debug(String.format("Model URI for [%s] :: [%s]",modelName, pmmlModelUri));
        return new URI(pmmlModelUri);
    }

    private static int getPmmlModelIdFromResponse(String response) throws JSONException  {

        // JSONObject.get throws JSONException when "values" is absent. A non-array value fails the
        // cast with ClassCastException.
        JSONArray array  = (JSONArray) new JSONObject(response).get(RESULTS_RESPONSE_KEY);

        if (array != null && array.length() > 0) {
                // Only the first match is used: if several models share a name, the first entry's
                // "id" decides.
                JSONObject jsonObj = (JSONObject) array.get(0);
                return jsonObj.getInt("id");
        }

        return 0;
    }

    private static String getModelFromResultsService(String resultsServiceUri, String modelName) throws Exception {
        URIBuilder builder = new URIBuilder();
        // setParameter adds the single query parameter name=modelName to the request built on the
        // base URI.
        builder.setPath(resultsServiceUri).setParameter(QUERYPARAM_MODELNAME, modelName);

        HttpGet get = new HttpGet(builder.build());

        // try-with-resources closes the response after the body has been read inside the block.
        try (CloseableHttpResponse response = RestClientUtils.execute(get)) {

        if ( response.getStatusLine().getStatusCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode() ) {
            throw new Exception(String.format("Unable to get response from Results Microservice for modelID : [%s]. Status returned: [%s]",
                                              modelName,
                                              response.getStatusLine()));
        }

        // Returns the raw body text; callers parse it as a JSON object.
        return IOUtils.toString(response.getEntity().getContent());
        }
    }

    public static String checkAndGetResultsServiceUri() throws Exception {
        try {
        String resultsServiceUri = getResultsServiceUri();

        HttpGet get = new HttpGet(resultsServiceUri);

        CloseableHttpResponse response = RestClientUtils.execute(get);

        if (response.getStatusLine().getStatusCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
                throw new Exception(String.format("Exception occurred contacting Results microservice. Status returned: [%s].", response.getStatusLine()));
        }

        String responseString = IOUtils.toString(response.getEntity().getContent());
        JSONObject responseObject = new JSONObject(responseString);

        // Acceptance rule: the body must parse as a JSON object containing "values". A body that
        // is not JSON raises JSONException, which the catch below wraps.
        if(responseObject == null || !responseObject.has(RESULTS_RESPONSE_KEY)) {
                throw new Exception(String.format("Anomaly Detection Results Service URI provided is not a valid URI. Please verify Uri provided : %s", resultsServiceUri));
        }

        return resultsServiceUri;

        }catch(IOException e) {
                String message = String.format("Exception occurred contacting Results microservice. Exception message : [%s]", e.getMessage());
                _logger.error(message);
                throw new Exception(message, e);
        }catch(JSONException e) {
                String message = String.format("Exception occurred reading response from Results microservice. Exception message : [%s]", e.getMessage());
                _logger.error(message);
                throw new Exception(message, e);
        }catch(Exception e) {
                _logger.error(e.getMessage());
                throw e;
        }
    }

    /**
     * Idempotent by name: if a model with this name already exists, nothing is uploaded, even when
     * the bytes differ.
     */
    public static void storePmmlModel(byte[] model, String modelName) throws Exception {

        File tempFile = null;
        try {
            String resultsServiceUri = getResultsServiceUri();

            //check if model already exists
            if(checkIfModelAlreadyExist(resultsServiceUri, modelName)) {
                _logger.info(String.format("Pmml model already exists in Results microservice for modelID : [%s].", modelName));
                return;
            }

            //model doesn't exist. upload to the microservice
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xml");
            FileUtils.writeByteArrayToFile(tempFile, model);

            HttpPost post = new HttpPost(resultsServiceUri);
            post.setEntity(buildEntity(tempFile, modelName));

            CloseableHttpResponse response = RestClientUtils.execute(post);
            // Unlike the lookups, which expect the success status, the upload expects the created
            // status.
            if (response.getStatusLine().getStatusCode() != RESTAPIConstants.StatusCode.STATUS_CREATED.httpCode()) {
                throw new Exception(String.format("Pmml Model Upload is not successful for modelID : [%s]. Status returned from Results Microservice: [%s].", modelName, response.getStatusLine()));
            }

            String responseString = IOUtils.toString(response.getEntity().getContent());
            JSONObject responseObject = new JSONObject(responseString);
            // getString throws JSONException when "status" is missing, and that is wrapped below.
            // The value must equal UPLOAD_SUCCESS, ignoring case.
            String status = responseObject.getString("status");
             if ( StringUtils.isEmpty(status)
                  || !status.equalsIgnoreCase("UPLOAD_SUCCESS") ) {

               throw new Exception(String.format("Pmml Model Upload is not successful for modelID : [%s]. Status returned in response from Results Microservice: [%s].", modelName, status));
            }

            _logger.info(String.format("Successfully uploaded Pmml model : [%s] to Results microservice", modelName));

        } catch (IOException | JSONException | UnsupportedOperationException   e) {
            String message = String.format("Pmml Model Upload is not successful for modelID : [%s]. Exception : [%s]", modelName, e.getMessage());
            _logger.error(message);
            throw new Exception(message, e);
        } catch (Exception e) {
            _logger.error(e.getMessage());
            throw e;
        } finally {
            if(tempFile != null && tempFile.exists())
                tempFile.delete();
        }
    }


    /**
     * Makes two GETs: the name lookup inside getPmmlModelUri, then the download of the resolved
     * URI.
     */
    public static String loadPmmlModel(String modelName) throws Exception {

        try {
            String resultsServiceUri = getResultsServiceUri();

            // A model that is not found or a blank name surfaces here as an Exception, which
            // reaches the generic catch and is logged and rethrown.
            URI pmmlModelUri = getPmmlModelUri(resultsServiceUri, modelName);
            HttpGet get = new HttpGet(pmmlModelUri);

            try (CloseableHttpResponse response = RestClientUtils.execute(get)) {
            if (response.getStatusLine().getStatusCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
                throw new Exception(String.format("Error downloading Pmml model [%s] from Results Microservice. Status returned from Results Microservice: [%s]", modelName, response.getStatusLine()));
            }

            String responseString = IOUtils.toString(response.getEntity().getContent());

            // An empty body counts as a failed download rather than an empty model.
            if(StringUtils.isEmpty(responseString)) {
                throw new Exception(String.format("Error downloading Pmml model [%s] from Results Microservice. Empty response returned from Results Microservice.", modelName));
            }
            return responseString;
            }
        } catch (IOException | JSONException | UnsupportedOperationException  e) {
            String message = String.format("Error downloading Pmml model [%s] from Results Microservice. Exception : [%s]", modelName, e.getMessage());
            _logger.error(message);
            throw new Exception(message, e);
        } catch (Exception e) {
            _logger.error(e.getMessage());
            throw e;
        }
    }

    private static HttpEntity buildEntity (File file, String modelName){

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder = MultipartEntityBuilder.create();
        // The form carries three parts: name and description, both set to modelName, and the file
        // part.
        builder.addTextBody(QUERYPARAM_MODELNAME, modelName);
        builder.addTextBody("description", modelName);
        builder.addBinaryBody("file", file);

        return builder.build();
    }

    private static String getResultsServiceUri() throws Exception {

        // Read again on every call, so a changed setting takes effect on the next request.
        String resultsServiceUri = AlertProcessingSubsystem.getSubsystemInstance().getAnomalyMonitorModelServiceURI();
        // isEmpty lets a whitespace-only URI through here; getPmmlModelUri is where isBlank
        // rejects it.
        if(StringUtils.isEmpty(resultsServiceUri)) {
            throw new Exception("Anomaly Detection Results Service URI is null/empty. Please Verify.");
        }

        return resultsServiceUri;
    }

    private static boolean checkIfModelAlreadyExist(String resultsServiceUri, String modelName) throws Exception {

        String checkIfModelExistsResponse = getModelFromResultsService(resultsServiceUri, modelName);
        // Any non-empty "values" array counts as existing. This is the same lookup that
        // getPmmlModelIdFromResponse reads the id from.
        JSONArray array  = (JSONArray) new JSONObject(checkIfModelExistsResponse).get(RESULTS_RESPONSE_KEY);

        if (array != null && array.length() > 0) {
            return true;
        }

        return false;
    }
}
