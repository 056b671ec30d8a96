/*
 * Builds the remote-call functions a ThingWatcher uses to submit training jobs, poll their status,
 * fetch PMML models, store models and record training statistics. Every call goes to a remote
 * thing whose name is the Analytics Gateway configured in AlertProcessingSubsystem plus a training
 * or results suffix. Requests are packed into ValueCollections and InfoTables. Replies come back
 * as InfoTables, often serialized to JSON and walked by fixed paths. The lambdas log failures and
 * rethrow them wrapped in RuntimeException. getSelfTrainingFunctions and getPreTrainedFunctions
 * hand these lambdas to ThingWatcherServiceFunctions; the pre-trained set adds a supplier that
 * loads an existing model by name.
 */
package com.brilabex.system.subsystems.alerts.anomalyalert;

import com.brilabex.analytics.ccc.apipojos.AugmentedStatus;
import com.brilabex.analytics.ccc.apipojos.JobState;
import com.brilabex.analytics.ccc.data.ref.BodyRef;
import com.brilabex.analytics.ccc.data.ref.DatasetRefMetadata;
import com.brilabex.analytics.thingwatcher.EntityTimedValue;
import com.brilabex.analytics.thingwatcher.ThingStateModelDetails;
import com.brilabex.analytics.thingwatcher.ThingWatcherServiceFunctions;
import com.brilabex.analytics.thingwatcher.internal.utils.PmmlModelAttributeExtractor;
import com.brilabex.analytics.thingwatcher.training.PMMLModel;
import com.brilabex.analytics.thingwatcher.training.ThingWatcherTrainingRequest;
import com.brilabex.analytics.training.service.dto.request.LearnerParameters;
import com.brilabex.analytics.training.service.dto.shared.AnomalyDetectionParams;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.alerts.AlertProcessingSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.RemoteThing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dmg.pmml.PMML;
import org.jpmml.model.JAXBUtil;
import org.jpmml.model.SAXUtil;
import org.jpmml.model.filters.ImportFilter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.xml.sax.XMLFilter;

public class ThingWatcherServiceFunctionHelper {
    /**
     * Name of the repository thing where each model's XML is saved before the results thing is
     * asked to upload it.
     */
    static final String ANALYTICS_UPLOAD_STORAGE = "AnalyticsUploadStorage";
    /**
     * Appended to the gateway thing name to find the remote thing that lists, updates and uploads
     * model results.
     */
    public static final String SUFFIX_FOR_RESULTS_THING = "_ResultsThing";
    /**
     * Appended to the gateway thing name to find the remote thing that runs training jobs and
     * returns models.
     */
    public static final String SUFFIX_FOR_TRAINING_THING = "_TrainingThing";
    
    /**
     * These five keys are written into a result's description by trainingStatisticsUpdater and
     * read back by getTrainingStatistics.
     */
    static final String TRAINING_STATISTIC_START_TIME = "trainingDataCollectionStartTime";
    static final String TRAINING_STATISTIC_END_TIME = "trainingDataCollectionEndTime";
    static final String TRAINING_STATISTIC_TRAINING_DATA_CYCLES = "trainingDataCycles";
    static final String TRAINING_STATISTIC_PEARSONS_CORRELATION = "validationPearsonsCorrelation";
    static final String TRAINING_STATISTIC_VALIDATION_DATA_CYCLES = "validationSetDataCycles";
    /**
     * Matches the whole description and captures the text between braces, such as the output of
     * HashMap.toString. Because '.' does not match line breaks, a description that spans lines
     * does not match.
     */
    public static final Pattern TRAINING_STATS_PATTERN = Pattern.compile(".*\\{(.*)\\}.*");

    
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingWatcherServiceFunctionHelper.class);
    
    /**
     * Adds one row per metadata entry to a table with the AnalyticsDatasetMetadata data shape; an
     * empty list gives a table with no rows.
     */
    static final InfoTable createMetadataInfoTable(List<DatasetRefMetadata> metadata) throws Exception{
        InfoTable metadataInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("AnalyticsDatasetMetadata");
        
        for(DatasetRefMetadata m : metadata) {
            ValueCollection vc = new ValueCollection();
            vc.SetStringValue("fieldName", m.fieldName);
            vc.SetStringValue("dataType", m.dataType);
            vc.SetStringValue("opType", m.opType);
            vc.SetLongValue("timeSamplingInterval", m.timeSamplingInterval);
            vc.SetBooleanValue("isStatic", m.isStatic);
            metadataInfoTable.addRow(vc);
        }
        
        return metadataInfoTable;
    }
    
    /**
     * Builds a three-column table on the fly, with one row per sample: its entity id, its
     * timestamp as Time and its value as the Goal number.
     */
    static final InfoTable createDataInfoTable(List<EntityTimedValue> dataset) throws Exception{
        DataShapeDefinition ds = new DataShapeDefinition();
        ds.addFieldDefinition(new FieldDefinition("EntityId", BaseTypes.STRING));
        ds.addFieldDefinition(new FieldDefinition("Time", BaseTypes.LONG));
        ds.addFieldDefinition(new FieldDefinition("Goal", BaseTypes.NUMBER));
        
        InfoTable dataInfoTable = new InfoTable(ds);
        
        for(EntityTimedValue tv : dataset) {
            ValueCollection vc = new ValueCollection();
            vc.SetStringValue("EntityId", tv.entityId);
            vc.SetLongValue("Time", tv.timedValue.getTimestamp());
            vc.SetNumberValue("Goal", tv.timedValue.getValue());
            dataInfoTable.addRow(vc);
        }
        
        return dataInfoTable;
    }
    
    /**
     * Returns a single-row AnalyticsDatasetRef table with the data and metadata tables nested in
     * that row, tagged as csv at BodyRef.BODY_URI. Both lists must be non-null, because the
     * for-each loops in the helpers dereference them.
     */
    static final InfoTable createDatasetInfoTable(List<DatasetRefMetadata> metadata, List<EntityTimedValue> dataset) throws Exception{
        ValueCollection datasetVC = new ValueCollection();
        datasetVC.SetStringValue("datasetUri", BodyRef.BODY_URI);
        datasetVC.SetStringValue("format", "csv");
        datasetVC.SetInfoTableValue("data", createDataInfoTable(dataset));
        datasetVC.SetInfoTableValue("metadata", createMetadataInfoTable(metadata));
        
        InfoTable datasetInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("AnalyticsDatasetRef");
        datasetInfoTable.addRow(datasetVC);
        
        return datasetInfoTable;
    }
    
    /**
     * Adds one row per learner, copying the technique and its arguments. The array and each
     * learner's args must be non-null, or the loop throws NullPointerException.
     */
    static final InfoTable createLearnersInfoTable(LearnerParameters[] learners) throws Exception{
        InfoTable learnersInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("AnalyticsTrainingLearner");
        for(LearnerParameters lp : learners) {
            ValueCollection vc = new ValueCollection();
            vc.SetStringValue("learningTechnique", lp.learningTechnique);
            vc.SetIntegerValue("maxDepth", lp.args.maxDepth);
            vc.SetIntegerValue("treeCount", lp.args.treeCount);
            vc.SetIntegerValue("layerCount", lp.args.layerCount);
            vc.SetNumberValue("hiddenUnitPercentage", lp.args.hiddenUnitPercentage);
            vc.SetBooleanValue("removeDuplicatesAndUniformColumns", lp.args.removeDuplicatesAndUniformColumns);
            vc.SetIntegerValue("maximumAllowedFields", lp.args.maxAllowedFields);
            learnersInfoTable.addRow(vc);
        }
        return learnersInfoTable;
    }
    
    /**
     * Always yields exactly one row, holding both data-point counts; params must be non-null.
     */
    static final InfoTable createAnomalyDetectionParamsInfoTable(AnomalyDetectionParams params) throws Exception{
        InfoTable anomalyDetectionInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("AnalyticsAnomalyDetectionParams");
        ValueCollection vc = new ValueCollection();
        vc.SetIntegerValue("numberOfDataPointsForTraining", params.numberOfDataPointsForTraining);
        vc.SetIntegerValue("numberOfDataPointsPerCycle", params.numberOfDataPointsPerCycle);
        anomalyDetectionInfoTable.addRow(vc);
        return anomalyDetectionInfoTable;
    }
    
    /**
     * Returns false without writing anything when a model of that name already exists. Otherwise
     * it decodes the bytes as UTF-8 and hands them to analyticsModelWriter, which saves the file
     * and then uploads it. It returns true only when the upload gives back a non-null result id;
     * errors inside the writer arrive as RuntimeException.
     */
    public static boolean storePmmlModel(byte[] model, String modelName) throws Exception {
        if(checkIfModelAlreadyExists(modelName)) {
            _logger.info(String.format("Pmml model with model name [%s] already exists in Results microservice.", modelName));
            return false;
        }
        String pmmlString = new String(model,"UTF-8");
        String resultId = analyticsModelWriter.apply(modelName, pmmlString);
        if(resultId!=null) {
            _logger.info(String.format("Successfully uploaded Pmml model : [%s] to Results microservice. ResultId: [%s]", modelName, resultId));
        	return true;
        }
        return false;
    }
    
    /**
     * Queries GetDetailsList for results of type "models" with this name and looks at
     * rows[0].values.rows[0]. The model counts as present only if that first nested row has a
     * resultId. A missing values object or nested rows array gives false, but an empty outer rows
     * array makes getJSONObject(0) throw.
     */
    static boolean checkIfModelAlreadyExists(String modelName) throws Exception {
        ValueCollection resultVC = createModelValueCollection(modelName);
        Thing remoteResultsThing = getAnalyticsMicroserverRemoteThing(SUFFIX_FOR_RESULTS_THING);
        JSONObject paginatedResults = remoteResultsThing.processServiceRequest("GetDetailsList", resultVC).toJSON(new SerializationOptions(new SerializationOption[0]));
        JSONObject values = paginatedResults.getJSONArray("rows").getJSONObject(0).optJSONObject("values");
        JSONObject response = (values == null || values.optJSONArray("rows") == null) ? null : values.getJSONArray("rows").optJSONObject(0);
        if(response != null) {
            return response.has("resultId");
        }
        else {
            return false;
        }
    }
    
    /**
     * Turns a training request into a CreateJob call on the training thing and returns the string
     * that call gives back, the job id later passed to the status retriever.
     */
    private static final Function<ThingWatcherTrainingRequest,String> trainingJobSubmitter = (tr) -> {
        try {
            ValueCollection vc = new ValueCollection();
            vc.SetStringValue("jobName", tr.modelName);
            vc.SetStringValue("description", tr.description);
            vc.SetInfoTableValue("datasetRef", createDatasetInfoTable(tr.metadata, tr.trainingData));
            vc.SetStringValue("goalField", tr.goalName);
            vc.SetStringValue("ensembleTechnique", tr.ensembleTechnique);
            vc.SetInfoTableValue("learners", createLearnersInfoTable(tr.learners));
            vc.SetIntegerValue("lookbackSize", tr.timeSeries.lookbackSize);
            // Sends the inverse of useGoalHistory, treating null as true: null or true sends
            // false, and false sends true.
            vc.SetBooleanValue("virtualSensor", !Optional.ofNullable(tr.timeSeries.useGoalHistory).orElse(true));
            vc.SetInfoTableValue("anomalyDetectionParams", createAnomalyDetectionParamsInfoTable(tr.anomalyDetectionParams));
            
            // The remote thing is resolved again on every call rather than cached, so its
            // connection is checked each time.
            Thing remoteTrainingThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_TRAINING_THING);

            return (String) remoteTrainingThing.processServiceRequest("CreateJob", vc).getReturnValue();
        } catch(Exception e) {
            _logger.error("Error submitting the training request: " + e.getMessage());
            throw new RuntimeException(e);
        }
    };
    
    /**
     * Reads the first row of GetJobStatus for the job id and copies nine of its string fields into
     * an AugmentedStatus; the state string becomes a JobState by enum name.
     */
    private static final Function<String,AugmentedStatus> trainingJobStatusRetriever = (jobId) -> {
        try {
            ValueCollection vc = new ValueCollection();
            vc.SetStringValue("jobId", jobId);

            Thing remoteTrainingThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_TRAINING_THING);
            ValueCollection status = remoteTrainingThing.processServiceRequest("GetJobStatus", vc).getFirstRow();

            // TODO JobState.valueOf may fail if return JobState doesn't match the names of the enum.
            // Worth handling.
            return new AugmentedStatus(JobState.valueOf(status.getStringValue("state")), status.getStringValue("message"), status.getStringValue("startDateTime"), status.getStringValue("endDateTime"), status.getStringValue("runTime"), status.getStringValue("queuedStartDateTime"), status.getStringValue("queuedDuration"), status.getStringValue("resultUri"), status.getStringValue("id"));
        } catch(Exception e) {
            _logger.error("Error retrieving the training job status for id '" + jobId + "': " + e.getMessage());
            throw new RuntimeException(e);
        }
    };
    
    /**
     * Fetches a model in two steps. It looks up the result by name on the results thing to get its
     * resultId, then passes that id as jobId to RetrieveModel on the training thing. It throws if
     * no result has that name, because the getters along the JSON path require each element.
     */
    private static final Function<String,PMML> pmmlRetriever = (modelName) -> {
        try {
            ValueCollection resultVC = createModelValueCollection(modelName);
            
            Thing remoteResultsThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_RESULTS_THING);
            JSONObject paginatedResults = remoteResultsThing.processServiceRequest("GetDetailsList", resultVC).toJSON(new SerializationOptions(new SerializationOption[0]));
            String jobId = paginatedResults.getJSONArray("rows").getJSONObject(0).getJSONObject("values").getJSONArray("rows").getJSONObject(0).getString("resultId");
            
            ValueCollection trainingVC = new ValueCollection();
            trainingVC.SetStringValue("jobId", jobId);

            Thing remoteTrainingThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_TRAINING_THING);
            String pmml = (String) remoteTrainingThing.processServiceRequest("RetrieveModel", trainingVC).getReturnValue();
            
            // The PMML text is parsed through JPMML's ImportFilter, which lets documents written
            // against older PMML schema versions be read as the current one.
            SAXSource source = SAXUtil.createFilteredSource(IOUtils.toInputStream(pmml), new XMLFilter[]{new ImportFilter()});
            return JAXBUtil.unmarshalPMML(source);
        } catch(Exception e) {
            _logger.error("Error retrieving the PMML model with name '" + modelName + "': " + e.getMessage());
            throw new RuntimeException(e);
        }
    };
    
    /**
     * Saves the PMML as "<modelName>.xml" in AnalyticsUploadStorage, so "PumpModel" becomes
     * "PumpModel.xml". It then asks the results thing to UploadModel from that same path, so the
     * save must come first. It returns the result id the upload gives back.
     */
    private static final BiFunction<String,String,String> analyticsModelWriter = (modelName, pmmlString) -> {
        try {
        	Thing analyticsUploadStorage = ThingManager.getInstance().getEntity(ANALYTICS_UPLOAD_STORAGE);
        	// Without the storage repository there is nowhere to put the file the upload reads, so
        	// the method stops before any remote call.
        	if(analyticsUploadStorage == null) {
        		String message = "Failed to locate " + ANALYTICS_UPLOAD_STORAGE + " repository";
        		_logger.error(message);
        		throw new RuntimeException(message);
        	}
        	
            ValueCollection analyticsUploadStorageVC = new ValueCollection();
            String fileName = modelName + ".xml";
            analyticsUploadStorageVC.SetStringValue("path", fileName);
            analyticsUploadStorageVC.SetStringValue("content", pmmlString);
            
            analyticsUploadStorage.processServiceRequest("SaveText", analyticsUploadStorageVC);

            Thing remoteResultsThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_RESULTS_THING);
            ValueCollection remoteResultsVC = new ValueCollection();
            remoteResultsVC.SetStringValue("filePath", fileName);
            remoteResultsVC.SetStringValue("name", modelName);
            remoteResultsVC.SetStringValue("description", "Anomaly detection generated model");
            return (String)remoteResultsThing.processServiceRequest("UploadModel", remoteResultsVC).getReturnValue();
        } catch(Exception e) {
            _logger.error("Failed to write or upload model from '" + ThingWatcherServiceFunctionHelper.ANALYTICS_UPLOAD_STORAGE + "' to the configured Results Microservice : " + e.getMessage());
            throw new RuntimeException(e);
        }
    };
    
    /**
     * Collects five training statistics into a map and writes the map's toString, e.g.
     * "{trainingDataCycles=3, ...}", as the result's description. It then checks that the
     * description echoed back is the same string and throws if it differs. The map is returned on
     * success, and createTrainingStatisticsHashMap parses this same format.
     */
    private static final Function<ThingStateModelDetails, HashMap<String, Object>> trainingStatisticsUpdater = (modelDetails) -> {
        HashMap<String, Object> newDescription = new HashMap<String, Object>();
        newDescription.put(TRAINING_STATISTIC_START_TIME, modelDetails.trainingDataCollectionStartTime);
        newDescription.put(TRAINING_STATISTIC_END_TIME, modelDetails.trainingDataCollectionEndTime);
        newDescription.put(TRAINING_STATISTIC_TRAINING_DATA_CYCLES, modelDetails.trainingDataCycles);
        newDescription.put(TRAINING_STATISTIC_PEARSONS_CORRELATION, modelDetails.validationPearsonsCorrelation);
        newDescription.put(TRAINING_STATISTIC_VALIDATION_DATA_CYCLES, modelDetails.validationSetDataCycles);
        
        try {
            Thing remoteResultsThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_RESULTS_THING);
            ValueCollection resultVC = new ValueCollection();
            resultVC.SetStringValue("resultType", "models");
            // This lookup is a separate GetDetailsList call and throws if no model result carries
            // that name.
            resultVC.SetStringValue("resultId", getResultIdUsingResultName(modelDetails.pmmlModelName));
            resultVC.SetStringValue("description", newDescription.toString());
            
            JSONObject paginatedResults = remoteResultsThing.processServiceRequest("UpdateNameAndDescription", resultVC).toJSON(new SerializationOptions(new SerializationOption[0]));
            String responseDescription = paginatedResults.getJSONArray("rows").getJSONObject(0).getString("description");
            
            // The same map's toString is compared again, so the check depends on one HashMap
            // giving the same iteration order across both calls.
            if(responseDescription != null && responseDescription.equals(newDescription.toString())) {
                _logger.info("Successfully updated training statistics.");
            }
            else {
                throw new RuntimeException("Failed to update description of the Result. Either the response received was null or the training statistics were not correctly updated.");
            }

            return newDescription;
        } catch(Exception e) {
            _logger.error("Failed to update training statistics: " + e.getMessage());
            throw new RuntimeException(e);
        }
    };
    
    /**
     * Follows the same JSON path as pmmlRetriever, taking the first nested row when several
     * results match the name. It throws a JSONException when there is none.
     */
    public static String getResultIdUsingResultName(String modelName) throws Exception{
        ValueCollection resultVC = createModelValueCollection(modelName);
        Thing remoteResultsThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_RESULTS_THING);
        JSONObject paginatedResults = remoteResultsThing.processServiceRequest("GetDetailsList", resultVC).toJSON(new SerializationOptions(new SerializationOption[0]));
        return paginatedResults.getJSONArray("rows").getJSONObject(0).getJSONObject("values").getJSONArray("rows").getJSONObject(0).getString("resultId");
    }
    
    /**
     * Reads the description of the first result matching the name and parses it. The values come
     * back as strings, not as the types stored by the updater.
     */
    public static HashMap<String, Object> getTrainingStatistics(String modelName) throws Exception {
        ValueCollection resultVC = createModelValueCollection(modelName);
        Thing remoteResultsThing = ThingWatcherServiceFunctionHelper.getAnalyticsMicroserverRemoteThing(ThingWatcherServiceFunctionHelper.SUFFIX_FOR_RESULTS_THING);
        JSONObject paginatedResults = remoteResultsThing.processServiceRequest("GetDetailsList", resultVC).toJSON(new SerializationOptions(new SerializationOption[0]));
        String description = paginatedResults.getJSONArray("rows").getJSONObject(0).getJSONObject("values").getJSONArray("rows").getJSONObject(0).getString("description");

        return createTrainingStatisticsHashMap(description);
    }
    
    /**
     * The filter shared by every lookup by name: result type "models" plus the exact model name.
     */
    static ValueCollection createModelValueCollection(String modelName) throws Exception{
        ValueCollection resultVC = new ValueCollection();
        resultVC.SetStringValue("resultType", "models");
        resultVC.SetStringValue("name", modelName);
        
        return resultVC;
    }
    
    /**
     * Splits the captured text on ',' and then on '=', trimming both sides.
     * "{trainingDataCycles=3, validationSetDataCycles=1}" gives trainingDataCycles→"3" and
     * validationSetDataCycles→"1". A description that does not match the pattern gives an empty
     * map, and each comma-separated pair must contain '='.
     */
    static HashMap<String, Object> createTrainingStatisticsHashMap(String description){
        Matcher m = TRAINING_STATS_PATTERN.matcher(description);
        HashMap<String, Object> map = new HashMap<String, Object>();
        if(m.matches()) {
            String match = m.group(1);
            String[] keyValuePairs = match.split(",");
            for(String pair : keyValuePairs) {
                String[] entry = pair.split("=");
                map.put(entry[0].trim(), entry[1].trim());
            }
        }
        
        return map;
    }
    
    /**
     * For models trained here: there is no pre-existing model supplier (null), and the statistics
     * updater is included so each trained model's description gets its statistics.
     */
    public static ThingWatcherServiceFunctions getSelfTrainingFunctions() {
        return new ThingWatcherServiceFunctions(
                trainingJobSubmitter,
                trainingJobStatusRetriever,
                pmmlRetriever,
                null,
                analyticsModelWriter,
                trainingStatisticsUpdater);
    }
    
    /**
     * For a model that already exists under modelName; a null or blank name is rejected at once.
     */
    public static ThingWatcherServiceFunctions getPreTrainedFunctions(String modelName) {
        if(modelName==null || "".equals(modelName.trim())) {
            throw new IllegalArgumentException("Provided modelName cannot be null or blank.");
        }
        // Fetches and converts the model on each get() call rather than once. This set passes no
        // statistics updater to ThingWatcherServiceFunctions.
        Supplier<PMMLModel> preexistingPmmlModelSupplier = () -> 
        {
            try {
                return PmmlModelAttributeExtractor.generateNewPmmlModelFrom(pmmlRetriever.apply(modelName));
            } catch(Exception e) {
                _logger.error("Error generating the PMMLModel: " + e.getMessage());
                throw new RuntimeException(e);
            }
        };

        return new ThingWatcherServiceFunctions(
                trainingJobSubmitter,
                trainingJobStatusRetriever,
                pmmlRetriever,
                preexistingPmmlModelSupplier,
                analyticsModelWriter);
    }
    
    /**
     * Resolves the remote thing named gateway name plus suffix, e.g. "AnalyticsGateway" +
     * "_TrainingThing" gives "AnalyticsGateway_TrainingThing". It throws IllegalStateException
     * when no gateway is configured, when the thing is absent, or when it is not connected.
     */
    static Thing getAnalyticsMicroserverRemoteThing(String suffix) throws Exception {
        String analyticsGatewayThingName=AlertProcessingSubsystem.getSubsystemInstance().getAnalyticsGatewayThingName();
        
        if(StringUtils.isEmpty(analyticsGatewayThingName)) {
            String errorMessage = "The Analytics Gateway is not configured inside the AlertProcessingSubsystem. To resolve, open the AlertProcessingSubsystem and set the Analytics Gateway.";
            _logger.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        
        String microserverThingName = analyticsGatewayThingName + suffix;
        
        Thing remoteThing = ThingManager.getInstance().getEntity(microserverThingName);
        if(remoteThing==null) {
            String errorMessage="The microserver [" + microserverThingName + "] remote thing was not found. To resolve, restart the Analytics Adapter service.";
            _logger.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        
        // The cast requires the entity to be a RemoteThing; any other Thing type throws
        // ClassCastException here.
        if(!((RemoteThing) remoteThing).isConnected()) {
            String errorMessage="The microserver ["+ microserverThingName +"] is not connected. To resolve, make sure the Analytics Adapter service is started and is configured wih an unexpired app key.";
            _logger.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        
        return remoteThing;
    }
}
