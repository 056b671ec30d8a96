/*
 * Static client for the training service whose URI is read from AlertProcessingSubsystem.
 * checkAndGetTrainingServiceUri probes that URI and accepts it when a success reply is JSON
 * holding "values". getTrainingDataCollectionStartStopTime first runs that probe, then queries
 * jobs tagged with the model name. From the first job's config.dataSource.data, a JSON array
 * stored as a string, it copies the "Time" of the first and last rows into the statistics object
 * as the start and stop times. Any missing level leaves the statistics untouched, and any
 * exception is rethrown with the model name added.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class TrainingServiceRestClientAdapter {

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(TrainingServiceRestClientAdapter.class);

    /**
     * Query parameter that carries the model name when selecting training jobs.
     */
    private static final String QUERYPARAM_TAG = "tag";

    public static String checkAndGetTrainingServiceUri() throws Exception {
        try {
            String trainingServiceUri = getTrainingServiceUri();

            HttpGet get = new HttpGet(trainingServiceUri);

            CloseableHttpResponse response = RestClientUtils.execute(get);

            if (response.getStatusLine().getStatusCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
                throw new Exception(String.format("Exception occurred contacting Training microservice. Status returned: [%s].", response.getStatusLine()));
            }

            String responseString = IOUtils.toString(response.getEntity().getContent());
            JSONObject responseObject = new JSONObject(responseString);

            // Same acceptance rule as the results service probe: the body must be a JSON object
            // containing "values".
            if (responseObject == null || !responseObject.has("values")) {
                throw new Exception(String.format("Anomaly Detection Training Service URI provided is not a valid URI. Please verify Uri provided : %s", trainingServiceUri));
            }

            return trainingServiceUri;

        } catch (IOException e) {
            String message = String.format("Exception occurred contacting Training microservice. Exception message : [%s]", e.getMessage());
            _logger.error(message);
            throw new Exception(message, e);
        } catch (JSONException e) {
            String message = String.format("Exception occurred reading response from Training microservice. Exception message : [%s]", e.getMessage());
            _logger.error(message);
            throw new Exception(message, e);
        } catch (Exception e) {
            _logger.error(e.getMessage());
            throw e;
        }
    }


    private static String getTrainingServiceUri() throws Exception {

        // isEmpty only: a whitespace-only value passes this check.
        String trainingServiceUri = AlertProcessingSubsystem.getSubsystemInstance().getThingWatcherTrainingURI();
        if(StringUtils.isEmpty(trainingServiceUri)) {
            throw new Exception("Anomaly Detection Training Service URI is not set. Please Verify.");
        }

        return trainingServiceUri;
    }

    /**
     * A non-success status, an empty body, or any missing JSON level ends the method quietly
     * without setting any time; that is not treated as an error.
     */
    public static void getTrainingDataCollectionStartStopTime(AnomalyAlertTrainingStatistics anomalyAlertTrainingStatistics, String modelName) throws Exception {
        try {
        // The probe throws when the URI is unset or its reply lacks "values", so the tag query
        // never runs against an unverified URI.
        String trainingServiceUri = checkAndGetTrainingServiceUri();

        //get training job details
        URIBuilder builder = new URIBuilder();
        builder.setPath(trainingServiceUri).setParameter(QUERYPARAM_TAG, modelName);
        HttpGet get = new HttpGet(builder.build());

        CloseableHttpResponse response = RestClientUtils.execute(get);
        // Unlike the probe, a non-success status here is silently ignored.
        if (response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {

            String responseString = IOUtils.toString(response.getEntity().getContent());
            if (StringUtils.isNotEmpty(responseString)) {
                JSONArray array  = (JSONArray) new JSONObject(responseString).get("values");

                if (array != null && array.length() > 0) {

                    JSONObject trainingJob = (JSONObject) array.get(0);
                    if (trainingJob.has("config")) {
                        JSONObject config = (JSONObject) trainingJob.get("config");
                        if (config.has("dataSource")) {
                            JSONObject dataSource = (JSONObject) config.get("dataSource");
                            if (dataSource.has("data")) {
                                String data = dataSource.getString("data");

                                if (StringUtils.isNotEmpty(data)) {
                                    // The data value is a string holding JSON, so it is parsed a
                                    // second time into an array of rows.
                                    JSONArray dataArray = new JSONArray(data);

                                    if (dataArray != null && dataArray.length() > 0) {

                                        // Start and stop are taken by position in the array, not
                                        // as the smallest and largest Time. A single row gives the
                                        // same start and stop.
                                        JSONObject firstDataRow = (JSONObject) dataArray.get(0); // first row
                                        JSONObject lastDataRow = (JSONObject) dataArray.get(dataArray.length()-1); //last row

                                        if (firstDataRow.has("Time")) {
                                            // Time is read as a long and given to the Joda
                                            // DateTime(long) constructor, which treats it as
                                            // milliseconds since the epoch.
                                            Long trainingDataCollectionStartTime = firstDataRow.getLong("Time");
                                            anomalyAlertTrainingStatistics.setTrainingDataCollectionStartTime(new DateTime(trainingDataCollectionStartTime));
                                        }

                                        if (lastDataRow.has("Time")) {
                                            Long trainingDataCollectionStopTime = lastDataRow.getLong("Time");
                                            anomalyAlertTrainingStatistics.setTrainingDataCollectionStopTime(new DateTime(trainingDataCollectionStopTime));
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
       } catch(Exception e) {
           // Wraps every failure, including those from the probe that were already logged there,
           // adding the model name to the message.
           String message = String.format("Unable to get Training Data Collection Time Statistics for modelID : [%s]. " +
                                                  "Exception: [%s]", modelName, e.getMessage());
           _logger.error(message);
           throw new Exception(message, e);
       }
    }
}
