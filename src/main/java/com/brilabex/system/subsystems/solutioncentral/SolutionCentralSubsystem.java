/*
 * Connects a platform instance to Solution Central, a remote REST service, and offers that link as
 * platform services. State lives in the SolutionCentralInfo configuration table: the enabled flag
 * and the Azure AD ids stored at registration. Each authenticated call reads those ids to get a
 * bearer token through ADAL, signing with the keystore certificate. Requests go through
 * makeSolutionCentralApiCall, which refuses to run while the connection is disabled, so
 * registration sets the flag first. Solutions are listed, published from the packaged repository,
 * or downloaded into the downloaded repository, checked against their SHA file and imported.
 * initializeSubsystem must run before any keystore use, and startSubsystem creates the executor
 * that reports installations.
 */
package com.brilabex.system.subsystems.solutioncentral;

import com.microsoft.aad.adal4j.AsymmetricKeyCredential;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.ExecutorServiceUtilities;
import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.security.io.SafeFile;
import com.brilabex.system.ContextType;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.ProjectManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.SubsystemSingleton;
import com.brilabex.system.subsystems.licensing.LicensingSubsystem;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.solutioncentral.solutions.Solution;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionDependencyQuery;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionIdentity;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionRepository;
import com.brilabex.system.subsystems.solutioncentral.solutions.SolutionUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.webservices.ExtensionPackageUploader;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.net.URLEncoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the hidden SolutionCentralInfo configuration table. Its field names must match the
 * SolutionCentralInfoField constants, because updateSCInfoConfigTable writes values by constant
 * name() and the getters read them by these literal names.
 */
@BrilabexConfigurationTableDefinitions(tables = {
    @BrilabexConfigurationTableDefinition(
			name = "SolutionCentralInfo",
			description = "Solution Central Information",
			isHidden = true,
	        dataShape = @BrilabexDataShapeDefinition ( fields = {
	           @BrilabexFieldDefinition(name = "applicationId", description = "Instance Application-Id in Azure AD", baseType = "STRING", aspects = {}),
				@BrilabexFieldDefinition(name = "isEnabled", description = "Subsystem state", baseType = "BOOLEAN", aspects = {}),
				@BrilabexFieldDefinition(name = "displayName", description = "Instance display name in Solution Central", baseType = "STRING", aspects = {}),
				@BrilabexFieldDefinition(name = "description", description = "Instance description in Solution Central", baseType = "STRING", aspects = {}),
				@BrilabexFieldDefinition(name = "solutionCentralAppId", description = "Solution Central Application-id in Azure AD", baseType = "STRING", aspects = {}),
				@BrilabexFieldDefinition(name = "tenantDomainName", description = "Tenant Domain Name from Solution Central", baseType = "STRING", aspects = {}),
				@BrilabexFieldDefinition(name = "oAuthOrigin", description = "OAuth origin from Solution Central", baseType = "STRING", aspects = {})
	        })
		)
} )
public class SolutionCentralSubsystem extends Subsystem {
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(SolutionCentralSubsystem.class);
	private static final long serialVersionUID = 1L;
	// Holds the single subsystem instance that getSubsystemInstance hands out to callers.
	private static final SubsystemSingleton<SolutionCentralSubsystem> singleton = new SubsystemSingleton<>(SolutionCentralSubsystem.class);
	// Endpoint paths are relative: makeSolutionCentralApiCall prefixes them with the configured
	// URL and "/api/", so this one becomes "<url>/api/instances/me".
	private static final String INSTANCES_ME_ENDPOINT = "instances/me";
	private static final String INSTANCES_CERT_ENDPOINT = "instances/me/certificates";
	// Created in initializeSubsystem from the configured keystore path and password. Every
	// certificate, private key and expiry check goes through it, so methods that use it fail with
	// a NullPointerException if called before initialization.
	private SecurityHandler securityHandler;

	// Single-thread executor for background installation reports. It is created in startSubsystem,
	// then shut down and nulled in stopSubsystem, and its presence is part of what IsLocalRunning
	// reports.
	private ExecutorService updateInstanceExecutorService = null;
	// Both repositories are created lazily by their getters. Read them through getPackagedSolRepo
	// and getDownloadedSolRepo, not the fields, since the fields stay null until first use.
	private SolutionRepository packagedSolRepo=null;
	private SolutionRepository downloadedSolRepo=null;
	// Maximum lengths per JSON key, applied by applySolutionCentralLengthLimits.
	// initializeSubsystem sets description and createdBy to 100 each; before that the map is empty
	// and nothing is truncated.
	private Map<String, Integer> lengthLimits = new HashMap<>();


	// Mirrors the configuration table fields; the name() of each constant is used as the column
	// key when values are written.
	private enum SolutionCentralInfoField {
		applicationId,
		isEnabled,
		displayName,
		description,
		solutionCentralAppId,
		tenantDomainName,
		oAuthOrigin
	}

    // Returns the repository of solutions built on this instance for publishing, creating it on
    // the first call.
    public SolutionRepository getPackagedSolRepo() {
		if(packagedSolRepo==null){
			packagedSolRepo = new SolutionRepository(SolutionRepository.Repository.PACKAGED_SOLUTIONS);
		}
        return packagedSolRepo;
    }

    // Returns the repository that holds downloaded artifacts awaiting import, creating it on the
    // first call.
    public SolutionRepository getDownloadedSolRepo() {
		if(downloadedSolRepo==null){
			downloadedSolRepo = new SolutionRepository(SolutionRepository.Repository.DOWNLOADED_SOLUTIONS);
		}
        return downloadedSolRepo;
    }

    public static SolutionCentralSubsystem getSubsystemInstance() {
		return singleton.getInstance();
	}

	// Reads the settings from PlatformSettings on every call instead of keeping them in a field.
	private PlatformSettings.SolutionCentralSettings getSolutionCentralSettings() {
		return PlatformSettings.getInstance().getSolutionCentralSettings();
	}

	// Shorthand that always attaches the bearer token.
	private JSONObject makeSolutionCentralApiCall(String endPoint, RESTAPIConstants.Method methodType, JSONObject content) throws Exception {
		return makeSolutionCentralApiCall(endPoint, methodType, true, content);
	}

	// Central request path: builds "<url>/api/<endPoint>", adds JSON content headers and, when
	// asked, a bearer token, then dispatches on methodType. It does not check status codes, so
	// callers inspect the returned responseStatus object themselves.
	private JSONObject makeSolutionCentralApiCall(String endPoint, RESTAPIConstants.Method methodType, boolean includeAuthToken, JSONObject content) throws Exception {

		// Every outbound call is blocked while disabled, which is why RegisterOrUpdateInstance
		// sets the flag to true before registering.
		if(!IsSCEnabled()) {
			logger.error("Solution Central connection is set to disabled state");
			throw new Exception("Solution Central connection is set to disabled state");
		}

		String uri = getSolutionCentralSettings().getURL() + "/api/" + endPoint;

		JSONObject header = JSONUtilities.createJSON();
		header.put("Content-type", "application/json");
		header.put("Accept", "application/json");

		// Only the register call passes false, because no token can be fetched before the Azure AD
		// ids from registration are stored.
		if(includeAuthToken){
			// The token is fetched outside the try below, so token failures reach the caller with
			// their own message instead of the generic one.
			String token = fetchAADAccessToken("solution-central.certificate",  false);
			header.put("Authorization", "Bearer " + token);
		}

		logger.debug("Sending {} request to Solution Central at {}, with content: {}", methodType, endPoint, content);
		// Any failure here, including an unsupported method, is logged with the URI and cause and
		// then replaced by a generic exception, so callers never receive the original cause.
		try {
			JSONObject response;
			switch (methodType) {
				case GET:
					response = HttpUtilities.LoadJSON(uri, null, null, header, false, false, null, false, null, null, false, null, null, null, true);
					break;
				case POST:
					response = HttpUtilities.PostJSON(uri, content, null, null, header, false, false, null, false, null, null, false, null, null, null, true);
					break;
				case PATCH:
					response = HttpUtilities.PatchJSON(uri, content, null, null, header, false, false, null, false, null, null, false, null, null, null, true);
					break;
				case PUT:
					response = HttpUtilities.PutJSON(uri, content, null, null, header, false, false, null, false, null, null, false, null, null, null, true);
					break;
				case DELETE:
					response = HttpUtilities.Delete(uri, null, null, header, false, false, null, null, null, null, false, null, null, null, true);
					break;
				default:
					throw new Exception("Unsupported HTTP method [" + methodType + "]");
			}
			return response;
		} catch (Exception exp) {
			logger.error("Failed to execute HTTP " + methodType + " on " + uri + ", Reason : " + exp.getMessage());
			throw new Exception("Interaction with Solution Central failed, check logs for details.");
		}
	}

	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="ListSolutions", description="List the solutions from Solution Central", isPrivate = true)
	@BrilabexServiceResult(name="result", description="Successful solutions retrieval", baseType="INFOTABLE", aspects={"dataShape:SolutionInfo"})
	public final InfoTable ListSolutions(
		@BrilabexServiceParameter(name = "groupId", description = "Filter the results by Solution groupId", baseType = "STRING", aspects = {"isRequired:false"}) String groupId,
		@BrilabexServiceParameter(name = "artifactId", description = "Filter the results by Solution artifactId.", baseType = "STRING", aspects = {"isRequired:false"}) String artifactId,
		@BrilabexServiceParameter(name = "returnOtherVersionsCount", description = "Return available versions count", baseType = "BOOLEAN", aspects = {"isRequired:false"}) Boolean returnOtherVersionsCount,
		@BrilabexServiceParameter(name = "limit", description = "Number of results to display", baseType = "INTEGER", aspects = {"isRequired:false"}) Integer limit,
		@BrilabexServiceParameter(name = "topResult", description = "Return one or all results of given group/artifact pair", baseType = "BOOLEAN", aspects = {"isRequired:false"}) Boolean topResult,
		@BrilabexServiceParameter(name = "sortBy", description = "Sort the results by \"publishedAt\" or \"version\"", baseType = "STRING", aspects = {"isRequired:false"}) String sortBy,
		@BrilabexServiceParameter(name = "from", description = "Return solutions based on origination: any, ptcGlobal or local", baseType = "STRING", aspects = { "isRequired:false" }) String from,
		@BrilabexServiceParameter(name = "packageMetadataQuery", description = "Return solutions with specific metadata", baseType = "INFOTABLE", aspects = { "dataShape:PackageMetadataQuery", "isRequired:false" }) InfoTable packageMetadataQuery) throws Exception {
		// Builds the query string from the non-null filters. For example, groupId "a b" with limit
		// 10 gives "solutions?groupId=a+b&limit=10"; with no filters the bare "solutions" path is
		// sent.
		String url = "solutions";

		// Local pair type that keeps the parameters in insertion order until they are joined into
		// the query string.
		class KeyValuePair {
			private String key, value;

			public KeyValuePair(String key, String value){
				this.key = key;
				this.value = value;
			}

			public String getKey() {
				return key;
			}

			public String getValue() {
				return value;
			}
		}

		List<KeyValuePair> argKeyValuePairs = new ArrayList<KeyValuePair>();

		if (groupId != null) {
			argKeyValuePairs.add(new KeyValuePair("groupId", URLEncoder.encode(groupId, "UTF-8")));
		}

		if(artifactId!=null){
			argKeyValuePairs.add(new KeyValuePair("artifactId", URLEncoder.encode(artifactId, "UTF-8")));
		}

		if(sortBy!=null){
			argKeyValuePairs.add(new KeyValuePair("sortBy", URLEncoder.encode(sortBy, "UTF-8")));
		}

		if(topResult!=null){
			// Boolean and integer values are not encoded, since their toString holds only letters,
			// digits and a minus sign.
			argKeyValuePairs.add(new KeyValuePair("topResult", topResult.toString()));
		}

		if (limit != null) {
			argKeyValuePairs.add(new KeyValuePair("limit", limit.toString()));
		}

		if (returnOtherVersionsCount != null) {
			argKeyValuePairs.add(new KeyValuePair("returnOtherVersionsCount", returnOtherVersionsCount.toString()));
		}

		// The literal string "null" is treated like an absent value, so no from filter is sent for
		// it.
		if (StringUtilities.isNotBlank(from) && !("null").equals(from)) {
			argKeyValuePairs.add(new KeyValuePair("from", URLEncoder.encode(from, "UTF-8")));
		}

		// Each metadata row becomes one "packageMetadata.<key>=<value>" parameter. Only the value
		// is URL-encoded; the key is appended as given.
		if (packageMetadataQuery != null) {
			for (ValueCollection metadata : packageMetadataQuery.getRows()) {
				argKeyValuePairs.add(new KeyValuePair("packageMetadata." + metadata.getStringValue("key"), URLEncoder.encode(metadata.getStringValue("value"), "UTF-8")));
			}
		}

		if (!argKeyValuePairs.isEmpty()) {
			// Joins with "&" behind a single "?", so [groupId=g, limit=5] becomes
			// "?groupId=g&limit=5".
			url += argKeyValuePairs.stream().map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.joining("&", "?", ""));
		}

		// The installed set is gathered before the request so that each listed solution can be
		// marked as deployed or not.
		HashSet<String> installations = getListOfInstalledSolutions();

		JSONObject response = makeSolutionCentralApiCall(url, RESTAPIConstants.Method.GET, true , null);

		JSONObject responseStatus = response.getJSONObject("responseStatus");
		// Only a 200 statusCode inside responseStatus counts as success. Any other code is
		// reported as an internal error carrying the server's message.
		if (responseStatus != null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
			JSONArray result = response.getJSONArray("result");

			InfoTable solutionsInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionInfo");
			for(int i=0;i<result.length();i++){
				JSONObject row = result.getJSONObject(i);
				// Each row becomes a Solution whose deploy status is set from the installed ids
				// before it is turned into an InfoTable row.
				Solution sol = new Solution(row);
				sol.updateDeployStatus(installations);

				ValueCollection solutionsVC = sol.toValueCollection();
				solutionsInfoTable.addRow(solutionsVC);
			}
			return solutionsInfoTable;
		}
		else {
			String message = getMessageFromJSONResponse(response);
			logger.error("Solutions Listing failed: {}, StatusCode: {}", message, getStatusCodeFromJSONResponse(response));
			throw new InvalidRequestException("Solutions Listing failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
	}

	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="GetSolutionDeliveries", description="Get list of Solution Deliveries marked for this instance", isPrivate = true)
	@BrilabexServiceResult(name="result", description="Get Solution Deliveries", baseType="INFOTABLE", aspects={"dataShape:SolutionDelivery"})
	public final InfoTable GetSolutionDeliveries() throws Exception {
		String url = "instances/me/solution_deliveries";
		JSONObject response = makeSolutionCentralApiCall(url, RESTAPIConstants.Method.GET, true , null);

		JSONObject responseStatus = response.getJSONObject("responseStatus");
		// Result rows are mapped field by field to the SolutionDelivery shape. optString yields an
		// empty string for a missing key, and empty values are left unset instead of being stored
		// as blanks.
		if(responseStatus!=null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()){
			JSONArray result = (JSONArray) response.get("result");
			InfoTable solutionDeliveriesInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionDelivery");

			for(int i=0;i<result.length();i++){
				JSONObject row = (JSONObject) result.get(i);
				ValueCollection solDeliveryVC=new ValueCollection();

				String prop = row.optString("solutionDeliveryId");
				if(StringUtilities.isNonEmpty(prop)){
					solDeliveryVC.SetValue("solutionDeliveryId",prop,BaseTypes.STRING);
				}
				prop = row.optString("href");
				if(StringUtilities.isNonEmpty(prop)){
					solDeliveryVC.SetValue("href",prop,BaseTypes.STRING);
				}
				prop = row.optString("state");
				if(StringUtilities.isNonEmpty(prop)){
					solDeliveryVC.SetValue("state",prop,BaseTypes.STRING);
				}
				prop = row.optString("createdBy");
				if(StringUtilities.isNonEmpty(prop)){
					solDeliveryVC.SetValue("createdBy",prop,BaseTypes.STRING);
				}
				// Dates are handed over as strings with the DATETIME type, leaving the conversion
				// to ValueCollection.
				prop = row.optString("creationDate");
				if(StringUtilities.isNonEmpty(prop)){
					solDeliveryVC.SetValue("creationDate",prop,BaseTypes.DATETIME);
				}
				prop = row.optString("lastUpdateDate");
				if(StringUtilities.isNonEmpty(prop)){
					solDeliveryVC.SetValue("lastUpdateDate",prop,BaseTypes.DATETIME);
				}
				// optString on a nested object returns its JSON text, so a non-empty value means
				// the solution object is present and can be cast. Its fields are flattened into
				// the same row.
				prop = row.optString("solution");
				if(StringUtilities.isNonEmpty(prop)){
					JSONObject solution =(JSONObject) row.get("solution");
					String solProp = solution.optString("solutionId");
					if(StringUtilities.isNonEmpty(solProp)){
						solDeliveryVC.SetValue("solutionId",solProp,BaseTypes.STRING);
					}
					solProp = solution.optString("displayName");
					if(StringUtilities.isNonEmpty(solProp)){
						solDeliveryVC.SetValue("displayName",solProp,BaseTypes.STRING);
					}
					solProp = solution.optString("version");
					if(StringUtilities.isNonEmpty(solProp)){
						solDeliveryVC.SetValue("version",solProp,BaseTypes.STRING);
					}
					solProp = solution.optString("description");
					if(StringUtilities.isNonEmpty(solProp)){
						solDeliveryVC.SetValue("description",solProp,BaseTypes.STRING);
					}
					solProp = solution.optString("downloadURL");
					if(StringUtilities.isNonEmpty(solProp)){
						solDeliveryVC.SetValue("downloadURL",solProp,BaseTypes.STRING);
					}
				}
				solutionDeliveriesInfoTable.addRow(solDeliveryVC);
			}
			return solutionDeliveriesInfoTable;
		}
		else {
			String message = getMessageFromJSONResponse(response);
			logger.error("Get Solution Deliveries failed: {}, StatusCode: {}", message, getStatusCodeFromJSONResponse(response));
			throw new InvalidRequestException("Get Solution Deliveries failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
	}

	// Enabling registers the instance on first use, or updates it when an applicationId is already
	// stored, sending the current installations either way. Disabling removes the instance from
	// Solution Central and wipes the stored connection ids. The configuration table is returned
	// afterwards so the caller sees the resulting state.
	@BrilabexServiceDefinition(name="RegisterOrUpdateInstance", description="Register or update instance with Solution Central", isPrivate = true)
	@BrilabexServiceResult(name="result", description="An infotable with the values of the Solution Central Information Configuration", baseType="INFOTABLE")
	public InfoTable RegisterOrUpdateInstance(
			@BrilabexServiceParameter(name = "isEnabled", description = "Enable or disable connection to Solution Central and delete instance related information if disabled.", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean isEnabled,
			@BrilabexServiceParameter(name = "displayName", description = "Name of the instance", baseType = "STRING") String displayName,
			@BrilabexServiceParameter(name = "description", description = "Description of the instance", baseType = "STRING") String description) throws Exception {

		if(isEnabled) { // enable SC connection

			// The flag must be true before any request, because makeSolutionCentralApiCall refuses
			// to run while disabled.
			setSCEnabled(true);
			if (!StringUtilities.isNullOrEmpty(getApplicationId())) {   // already added
				updateInstance(displayName, description, fetchInstallations());
			} else {
				// A failed registration turns the flag back off, so the instance is not left
				// enabled without connection ids. A failed update leaves the flag on.
				try {
					registerInstance(displayName, description, fetchInstallations());
				} catch (Exception e) {
					setSCEnabled(false);
					logger.error("Setting isEnabled to false due to exception encountered while trying to register with SolutionCentral : {}", e.getMessage());
					throw e;
				}
			}
		}
		else { // disable SC connection

			try {
				// Deletion is only attempted for a registered and enabled instance; otherwise only
				// the local cleanup below runs.
				if (!StringUtilities.isNullOrEmpty(getApplicationId()) && IsSCEnabled()) {
					deleteInstance();
				}
			} finally { // other config fields are saved first, then the isEnabled flag is set to false
				// The finally block runs even when deletion fails, so local state is cleared and
				// disabled before the deletion error propagates. Display name and description are
				// kept, while the four connection ids are blanked.
				updateScMetadataFields(displayName, description);
				clearScConnectionInfo(); // clear all SC connection info
				setSCEnabled(false); // set isEnabled to: false
			}
		}
		return GetConfigurationTable("SolutionCentralInfo");
	}

	@BrilabexServiceDefinition(name="IsSCEnabled", description="Get enabled status of Solution Central")
	@BrilabexServiceResult(name="result", baseType="BOOLEAN")
	public boolean IsSCEnabled(){
		// A missing value defaults to false, so a fresh instance starts disabled.
		return (Boolean) getConfigurationData().getValueWithDefault("SolutionCentralInfo", SolutionCentralInfoField.isEnabled.name(), Boolean.FALSE);
	}

	// Rotates the client certificate. The key pair under solution-central.certificate.new is sent
	// to Solution Central and verified by fetching a fresh Azure AD token with it. Only then is it
	// moved into the solution-central.certificate alias, after which the old certificate is
	// removed from Solution Central.
	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="UpdateCertificate", description="Updates new certificate to Solution Central")
	public void UpdateCertificate(
			@BrilabexServiceParameter(name = "forceUpdate", description = "Update certificate forcefully", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean forceUpdate,
			@BrilabexServiceParameter(name = "verificationTimeout", description = "Number of milliseconds as timeout to verify certificate update", baseType = "LONG", aspects = {"defaultValue:60000"}) Long verificationTimeout) throws Exception {

		// The keystore is reloaded first so that a certificate added to the file after startup is
		// seen.
		securityHandler.resetKeyStoreInstance();
		if(! securityHandler.keyStoreHasAlias("solution-central.certificate.new")) {
			throw new InvalidRequestException("Certificate associated to alias [solution-central.certificate.new] not found in KeyStore", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		}
		else if(securityHandler.isCertificateExpired("solution-central.certificate.new")){
			throw new InvalidRequestException("Certificate associated to alias [solution-central.certificate.new] is expired", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}

		// forceUpdate deletes the new certificate from Solution Central first, ignoring failures,
		// so the check below finds it missing and posts it again.
		if(forceUpdate) {
			try {
				removeCertificateFromSC(securityHandler.getCertificateId("solution-central.certificate.new"));
				logger.info("New certificate forcefully removed from SC");
			}catch (Exception exp){
				// ignore the exception and proceed to update certificate normally/as-is
				logger.warn("Unable to remove new certificate forcefully from SC");
			}
		}

		JSONObject response;
		JSONObject responseStatus = null;
		String message = null;
		// Posting is skipped when Solution Central already lists the certificate id. In that case
		// a 204 status is made up so both paths share the verification step below.
		if(! isCertificateUpdatedToSC("solution-central.certificate.new")) {
			logger.info("Updating new certificate");
			String newCertificate = securityHandler.getStringifiedX509CertificateFromKeyStore("solution-central.certificate.new");
			response = makeSolutionCentralApiCall(INSTANCES_CERT_ENDPOINT, RESTAPIConstants.Method.POST, true,
					new JSONObject().put("clientCertificate", newCertificate));
			responseStatus = response.getJSONObject("responseStatus");
			message = getMessageFromJSONResponse(response);
		}
		else {  // certificate already updated to SC
			responseStatus =  JSONUtilities.createJSON().put("statusCode", 204);
		}

		// The certificate POST signals success with 204 No Content, not 200.
		if (responseStatus != null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()) {
			logger.info("Updated new certificate to Solution Central");

			// Verification retries with doubling delays until the timeout budget runs out. With
			// the default 60000 ms, checks happen after 0, 1, 3, 7 and 15 seconds. That leaves
			// 29000 ms, which is slept before one last check: six checks in 60 s. A null timeout
			// or one under 1000 is raised to 1000, which gives one check, a one-second sleep and
			// no final check.
			long retryDelay = 1000;
			if (verificationTimeout == null || verificationTimeout < retryDelay) {
				verificationTimeout = 1000L;
			}
			boolean successFlag = false;
			while (verificationTimeout >= retryDelay) {
				if(verifyCertificateUpdatedToAAD("solution-central.certificate.new")) {
					successFlag = true;
					break;
				}
				Thread.sleep(retryDelay);
				verificationTimeout = verificationTimeout - retryDelay;
				retryDelay *= 2;
			}
			if(!successFlag && verificationTimeout > 0) {
				Thread.sleep(verificationTimeout);
				successFlag = verifyCertificateUpdatedToAAD("solution-central.certificate.new");
			}
			if(!successFlag)
			{
				logger.error("Verification failed for \"UpdateCertificate\" service, verificationTimeout = " + verificationTimeout);
				throw new InvalidRequestException("Verification failed for \"UpdateCertificate\" service." +
						"Retry after increasing verificationTimeout parameter.",
						RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			}

			// The old certificate id is read before the swap, because afterwards the
			// solution-central.certificate alias holds the new key pair.
			String oldCertificateId = securityHandler.getCertificateId("solution-central.certificate"); // to be removed from SC
			// replace new certificate under name solution-central.certificate in keystore
			try {
				// If the keystore swap fails, the new certificate is removed from Solution Central
				// again, and the old one stays in use on both sides.
				securityHandler.replaceKeyPairEntryInKeyStore("solution-central.certificate.new", "solution-central.certificate");
				logger.info("Certificate successfully replaced in keystore with new one");
			} catch (Exception exp) {
				logger.error("Unable to replace old certificate with new one in keystore, cause : " + exp.getMessage());

				// rollback/cleanup: remove new certificate from SC
				removeCertificateFromSC(securityHandler.getCertificateId("solution-central.certificate.new"));

				throw new InvalidRequestException("Unable to replace old certificate with new one in keystore, " +
						"falling back to use old certificate", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			}

			// try to remove old certificate from SC
			try {
				// A failure to remove the old certificate only logs a warning; the rotation still
				// counts as successful.
				removeCertificateFromSC(oldCertificateId);
				logger.info("Old certificate successfully removed from SC");
			} catch (Exception exp) {
				logger.warn("Old certificate removal failed from SC, needs manual removal from AAD for proper cleanup");
			}
		}
		else {
			// Reached when the POST returned anything but 204; message holds the server's reason.
			logger.info("Update of new certificate failed, falling back to use old certificate");
			logger.error("Unable to update new certificate, Reason : {} , StatusCode: {}", message, responseStatus != null ? responseStatus.optInt("statusCode") : null);
			throw new InvalidRequestException("Certificate update failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
	}

    // Lists the certificates registered for this instance and reports whether one has the same id
    // as the keystore certificate under alias. A listing that does not return 200 throws instead
    // of returning false.
    boolean isCertificateUpdatedToSC(String alias) throws Exception {
		JSONObject response = makeSolutionCentralApiCall(INSTANCES_CERT_ENDPOINT, RESTAPIConstants.Method.GET, true, null);

		JSONObject responseStatus = response.optJSONObject("responseStatus");
		boolean returnResult = false;
		if(responseStatus!=null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()){
			String newCertificateId = securityHandler.getCertificateId(alias);
			JSONArray result = response.getJSONArray("result");
			for(int i =0; i< result.length(); i++) {
				JSONObject certificateDetail = result.getJSONObject(i);
				String certificateId = certificateDetail.getString("certificateId");
				if (StringUtilities.areEquivalent(newCertificateId, certificateId)) {
					returnResult = true;
					break;
				}
			}
			return returnResult;
		}

		String message = getMessageFromJSONResponse(response);
		throw new InvalidRequestException("Fetching list of certificates from SC failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
	}

	// A forced token fetch with the given alias succeeds only if Azure AD accepts that
	// certificate, so success shows the certificate reached Azure AD. Any failure, after the
	// fetch's own three attempts, yields false.
	private boolean verifyCertificateUpdatedToAAD(String keyStoreAlias) {
		boolean result = false;
		try{
			logger.info("Verify if new certificate was updated to Azure Active Directory");
			fetchAADAccessToken(keyStoreAlias, true);
			logger.info("Verification successful");
			result = true;
		}
		catch (Exception exp){
			logger.info("Verification failed");
			logger.warn("Unable to fetch Azure Active Directory access token, cause : " + exp.getMessage());
		}
		return result;
	}

	// Deletes one certificate by id. 204 is the only success code; anything else throws with the
	// server's message.
	void removeCertificateFromSC(String certificateId) throws Exception {
		String restEndPoint =  INSTANCES_CERT_ENDPOINT + "/" + certificateId;
		JSONObject response = makeSolutionCentralApiCall(restEndPoint, RESTAPIConstants.Method.DELETE, true, null);

		JSONObject responseStatus = response.getJSONObject("responseStatus");
		if(responseStatus!=null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()){
			logger.info("Removed certificate with Id [" + certificateId + "] from SC");
			return;
		}

		String message = getMessageFromJSONResponse(response);
		logger.error("Unable to remove certificate with Id [" + certificateId + "] from SC: " + message);
		throw new InvalidRequestException("Certificate Removal from SC failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
	}

	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="GetCertExpirationDate", description="Get the expiration date of certificate used to communicate with Solution Central")
	@BrilabexServiceResult(name="GetCertExpirationDate", description="SC certifiacte expiration date", baseType="DATETIME")
	public DateTime GetCertExpirationDate() throws Exception{
		// Reports the expiry of the active certificate, not of the pending .new one.
		return securityHandler.getCertificateExpiryDate("solution-central.certificate");
	}

	// Blanks the four connection ids with empty strings rather than nulls. updateSCInfoConfigTable
	// drops null values, so nulls would leave the old ids in place.
	private void clearScConnectionInfo() throws Exception {
		Map<SolutionCentralInfoField, Object> configValueMap = new HashMap<>();
		configValueMap.put(SolutionCentralInfoField.applicationId, "");
		configValueMap.put(SolutionCentralInfoField.tenantDomainName,"");
		configValueMap.put(SolutionCentralInfoField.oAuthOrigin, "");
		configValueMap.put(SolutionCentralInfoField.solutionCentralAppId, "");
		updateSCInfoConfigTable(configValueMap);
	}

	// Null arguments leave the stored display name or description untouched, because null entries
	// are filtered out before saving.
	private void updateScMetadataFields(String displayName, String description) throws Exception {
		Map<SolutionCentralInfoField, Object> configValueMap = new HashMap<>();
		configValueMap.put(SolutionCentralInfoField.displayName, displayName);
		configValueMap.put(SolutionCentralInfoField.description, description);
		updateSCInfoConfigTable(configValueMap);
	}

	// Null values are filtered out before Collectors.toMap, which throws on null values, so a null
	// means no change to that field. The table is persisted after every call.
	private void updateSCInfoConfigTable(Map<SolutionCentralInfoField, Object> valueMap) throws Exception {
		Map<String, Object> configTableMap = valueMap.entrySet().stream()
				.filter(e-> Objects.nonNull(e.getValue()))
				.collect(Collectors.toMap(e->e.getKey().name(), Map.Entry::getValue));
		getConfigurationData().setValues("SolutionCentralInfo", configTableMap);
		persistConfigurationTables();
	}

	// Registers only under a paid license. It posts the instance identity and certificate without
	// a bearer token, proves the returned Azure AD app id works by fetching a token, and only then
	// stores the connection ids.
	private void registerInstance(String displayName, String description , JSONArray installations) throws Exception {
		// Reloaded so the current certificate file is used for both the expiry check and the
		// payload.
		securityHandler.resetKeyStoreInstance();
		logger.info("Registering BrilaBex instance with Solution Central");
		LicensingSubsystem licensingSubsystem = LicensingSubsystem.getSubsystemInstance();
		String currentLicenseModelType = licensingSubsystem.GetCurrentLicenseModelType();
		if(currentLicenseModelType != null && currentLicenseModelType.equals("paid")) {

			if(securityHandler.isCertificateExpired("solution-central.certificate")){
				logger.error("Certificate associated to alias [solution-central.certificate] is expired.");
				throw new Exception("Certificate associated to alias [solution-central.certificate] is expired.");
			}

			String restEndPoint = "register";
			String certificateString = securityHandler.getStringifiedX509CertificateFromKeyStore("solution-central.certificate");
			String customerId = licensingSubsystem.GetCustomerId();
			String instanceId = licensingSubsystem.GetInstanceId();
			String platformVersion = PlatformSubsystem.getSubsystemInstance().GetBrilabexVersion();

			JSONObject jsonContent = JSONUtilities.createJSON();
			if (displayName != null) {
				jsonContent.put("displayName", displayName);
			}
			if (description != null) {
				jsonContent.put("description", description);
			}
			// customerId and instanceId come from the licensing subsystem and identify this
			// instance to Solution Central.
			jsonContent
					.put("customerId", customerId)
					.put("instanceId", instanceId)
					.put("clientCertificate", certificateString)
					.put("platformVersion", platformVersion)
					.put("platform", "BrilaBex");

			if(installations!=null) {
				jsonContent.put("installations", installations);
			}

			// includeAuthToken is false because no Azure AD ids are stored yet, so no token could
			// be fetched.
			JSONObject response = makeSolutionCentralApiCall(restEndPoint, RESTAPIConstants.Method.POST, false , jsonContent);

			JSONObject responseStatus = response.optJSONObject("responseStatus");
			if(responseStatus!=null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()){

				// The reply carries this instance's Azure AD app id plus Solution Central's own
				// app id, authority origin and tenant. All of these are needed to build later
				// token requests.
				String appId = response.getString("azureADAppId");
				JSONObject solutionCentralInfo = response.optJSONObject("solutionCentral");
				String scAppId = solutionCentralInfo.getString("azureADAppId");
				String oAuthOrigin = solutionCentralInfo.getString("azureADOrigin");
				String tenantDomainName = solutionCentralInfo.getString("azureADTenantName");

				// Display name and description are saved before verification, so they persist even
				// when verification fails and registration is reported as incomplete.
				updateScMetadataFields(displayName, description);

				try{
					logger.info("Verify if twx instance is registered with Azure Active Directory");
					// Uses the explicit-argument overload because the ids are not in configuration
					// yet; forceFetch skips the session cache. This call itself makes up to three
					// attempts with five-second pauses.
					fetchAADAccessToken(appId, oAuthOrigin, tenantDomainName, scAppId, "solution-central.certificate", true);
					logger.info("Verification successful");
				}
				catch (Exception exp){
					logger.info("Verification failed");
					logger.error("Unable to verify Brilabex instance in Azure Active Directory, max retries = 3");
					throw new Exception("Registration is not completed successfully. " +
							"Try \"Update Registration\" functionality after some time.");
				}

				// Connection ids are stored only after verification. A failed verification
				// therefore leaves applicationId empty, and the next enable tries registration
				// again.
				Map<SolutionCentralInfoField, Object> configValueMap = new HashMap<>();
				configValueMap.put(SolutionCentralInfoField.applicationId, appId);
				configValueMap.put(SolutionCentralInfoField.tenantDomainName, tenantDomainName);
				configValueMap.put(SolutionCentralInfoField.oAuthOrigin, oAuthOrigin);
				configValueMap.put(SolutionCentralInfoField.solutionCentralAppId, scAppId);
				updateSCInfoConfigTable(configValueMap);

				logger.info("Registration successful");
			}
			else {
				String message = getMessageFromJSONResponse(response);
				logger.error("Registration failed - Reason : {}, StatusCode: {}", message, getStatusCodeFromJSONResponse(response));
				throw new InvalidRequestException("Registration failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			}
		}
		else {
			logger.error("Registration failed: Unsupported license model type - " + currentLicenseModelType);
			throw new Exception("Unsupported license model type - " + currentLicenseModelType);
		}
	}

	// Sends a PATCH to instances/me with the platform version and whichever of name, description
	// and installations is non-null. Name and description are saved locally only after the request
	// succeeds.
	private void updateInstance(String displayName, String description, JSONArray installations) throws Exception {
		logger.info("Updating BrilaBex instance with Solution Central");

		JSONObject jsonContent = JSONUtilities.createJSON();
		String platformVersion = PlatformSubsystem.getSubsystemInstance().GetBrilabexVersion();
		jsonContent.put("platformVersion", platformVersion).put("platform", "BrilaBex");
		if (displayName != null) {
			jsonContent.put("displayName", displayName);
		}
		if (description != null) {
			jsonContent.put("description", description);
		}
		if(installations!=null) {
			jsonContent.put("installations", installations);
		}

		makeUpdateInstanceRequest(jsonContent);

		updateScMetadataFields(displayName, description);
		logger.info("Update successful");
	}

	// Shared PATCH sender for updateInstance and updateInstallations. Only a 200 status passes;
	// anything else throws with the server's message.
	private void makeUpdateInstanceRequest(JSONObject jsonContent) throws Exception {
		String restEndPoint = INSTANCES_ME_ENDPOINT;
		JSONObject response = makeSolutionCentralApiCall(restEndPoint, RESTAPIConstants.Method.PATCH, jsonContent);

		JSONObject responseStatus = response.getJSONObject("responseStatus");
		if(responseStatus!=null && (short)responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()){
			return;
		}

		String message = getMessageFromJSONResponse(response);
		logger.error("Update failed - Reason : {}, StatusCode: {}", message, getStatusCodeFromJSONResponse(response));
		throw new InvalidRequestException("Update failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
	}

	// Treats 204 as clean success and 200 as success with a warning. A reply with no
	// responseStatus, or with any other code, throws.
	private void deleteInstance() throws Exception {
		logger.info("Deleting BrilaBex instance from Solution Central");
		JSONObject response = makeSolutionCentralApiCall(INSTANCES_ME_ENDPOINT, RESTAPIConstants.Method.DELETE, null);

		Integer statusCode = getStatusCodeFromJSONResponse(response);
		if(statusCode == null) {
			// the reply carries no response status
			logger.error("Could not retrieve response status from delete instance request to SolutionCentral");
			throw new InvalidRequestException("Deletion of BrilaBex instance from Solution Central failed: Could not determine response status from Solution Central", RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
		if (statusCode != RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()) {
			String message = getMessageFromJSONResponse(response);

			// a success status with a message is treated as success with errors
			if(statusCode != RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {
				logger.error("Deletion of BrilaBex instance from Solution Central failed - Reason : {} , StatusCode: {}", message, statusCode);
				throw new InvalidRequestException("Deletion of BrilaBex instance from Solution Central failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
			}
			logger.warn("Deletion of BrilaBex instance from Solution Central succeeded with errors - Reason : {} , StatusCode: {}", message, statusCode);
		}
	}

	// Sends only the installations list, leaving the instance's other fields untouched. A null
	// list is rejected before any request is made.
	private void updateInstallations(JSONArray installations) throws Exception {
		logger.info("Updating installations with Solution Central");
		Objects.requireNonNull(installations, "installations must not be null");

		JSONObject jsonContent = JSONUtilities.createJSON();
		jsonContent.put("installations", installations);
		makeUpdateInstanceRequest(jsonContent);
		logger.info("Updating installations successful");
	}

	// Builds one JSON entry per extension package known to the manager, with group, artifact and
	// version. installationDate is the package's last modified time in epoch milliseconds. Every
	// entity is cast to ExtensionPackage.
	private JSONArray fetchInstallations() {
		logger.info("Fetching installations");

		JSONArray installations = JSONUtilities.createJSONArray();
		ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
		for(RootEntity entity: manager.getEntityCollection().values()) {
			ExtensionPackage extension = (ExtensionPackage) entity;
			String extensionPackageName = extension.getName();

			// SolutionIdentity supplies the group, artifact and version of the package.
			SolutionIdentity identity = new SolutionIdentity(extension);
			JSONObject solution = JSONUtilities.createJSON()
					.put("groupId", identity.getGroupId())
					.put("artifactId", identity.getArtifactId())
					.put("version", identity.getVersion())
					.put("installationDate", extension.getLastModifiedDate().getMillis());
			logger.debug("Solution found - " + extensionPackageName + " : " + solution.toString());

			installations.put(solution);
		}

		return installations;
	}

	// An empty or null value means the instance is not registered; RegisterOrUpdateInstance and
	// reportInstalledSolutions branch on this.
	private String getApplicationId() {
		return  (String) getConfigurationData().getValue("SolutionCentralInfo", "applicationId");
	}

	private String getTenantDomainName() {
		return (String) getConfigurationData().getValue("SolutionCentralInfo", "tenantDomainName");
	}


	// Persists at once, so the flag survives a restart even if a later step fails.
	private void setSCEnabled(Boolean isEnabled) throws Exception{
		getConfigurationData().setValue("SolutionCentralInfo", "isEnabled", isEnabled);
		persistConfigurationTables();
	}

    private String getSCAppId() {
		return (String) getConfigurationData().getValue("SolutionCentralInfo", "solutionCentralAppId");
    }

    private String getOAuthOrigin() {
        return (String) getConfigurationData().getValue("SolutionCentralInfo", "oAuthOrigin");
    }

	// Reads the four connection ids from configuration and delegates to the overload below. Before
	// registration the ids are empty, and the overload throws IllegalArgumentException.
	private String fetchAADAccessToken(String keyStoreAlias, boolean forceFetch) throws Exception {
		String appId = getApplicationId();
		String oAuthOrigin = getOAuthOrigin();
		String tenantDomainName = getTenantDomainName();
		String scAppId = getSCAppId();

		return fetchAADAccessToken(appId, oAuthOrigin, tenantDomainName, scAppId, keyStoreAlias,
				forceFetch);
	}

	// Returns an Azure AD access token for Solution Central's app id, authenticating as
	// applicationId with the private key and certificate under keyStoreAlias. All four ids must be
	// non-empty, and the solution-central.certificate entry must not be expired.
	private String fetchAADAccessToken(String applicationId, String oAuthOrigin, String tenantDomainName,
									   String solutionCentralAppId, String keyStoreAlias, boolean forceFetch) throws Exception {

		if (StringUtilities.isNullOrEmpty(applicationId)) {
			throw new IllegalArgumentException("applicationId is not initialized");
		} else if (StringUtilities.isNullOrEmpty(oAuthOrigin)) {
			throw new IllegalArgumentException("oAuthOrigin is not initialized");
		} else if (StringUtilities.isNullOrEmpty(tenantDomainName)) {
			throw new IllegalArgumentException("tenantDomainName is not initialized");
		} else if (StringUtilities.isNullOrEmpty(solutionCentralAppId)) {
			throw new IllegalArgumentException("solutionCentralAppId is not initialized");
		} else if (securityHandler.isCertificateExpired("solution-central.certificate")) {
			throw new Exception("Certificate has expired, please contact Example Vendor support.");
		}

		// Without forceFetch, a token cached in the current HTTP session is reused until its
		// expiry time. Calls with no session bound to the thread always fetch a new one.
		if(!forceFetch) {
			AuthenticationResult authResult = getAuthResultInfoFromSession();
			if (authResult != null && authResult.getExpiresOnDate().after(new Date())) {
				return authResult.getAccessToken();
			}
		}

		String accessToken = null;
		// The authority is "<origin>/<tenant>/", built from the values stored at registration.
		String authority = oAuthOrigin + "/" + tenantDomainName + "/";
		// Up to three attempts. Each failure sleeps five seconds before counting down, the last
		// one included, so a total failure takes about 15 seconds before the generic exception.
		int retryCount = 3;
		while (retryCount > 0) {
			ExecutorService executor = null;
			try {
				// A fresh single-thread executor per attempt backs the asynchronous token request.
				// The finally block shuts it down whether the attempt succeeded, failed or
				// continued.
				executor = Executors.newSingleThreadExecutor();
				AuthenticationContext adContext = new AuthenticationContext(authority, true, executor);
				// Reloading the keystore on each attempt picks up a key pair replaced by
				// UpdateCertificate.
				securityHandler.resetKeyStoreInstance();
				AsymmetricKeyCredential credential = AsymmetricKeyCredential.create(applicationId,
						securityHandler.getPrivateKeyFromKeyStore(keyStoreAlias),
						securityHandler.getX509CertificateFromKeyStore(keyStoreAlias));
				// get() blocks until Azure AD answers. The result is also cached in the session
				// for later non-forced calls.
				AuthenticationResult authResult = adContext.acquireToken(solutionCentralAppId, credential, null).get();
                accessToken = authResult.getAccessToken();
                setAuthResultInfoToSession(authResult);
			} catch (Exception exp) {
				Thread.sleep(5000);
				--retryCount;
				if (retryCount == 0) {
					logger.error("Unable to fetch Access Token - Reason : " + exp.getMessage());
					throw new Exception("Unable to fetch Access Token, check logs for details");
				}
				continue;
			} finally {
				ExecutorServiceUtilities.attemptShutdown(executor);
			}
			// Reached only after a successful attempt, since failures either continue or throw.
			break;
		}
		return accessToken;
	}

	// Altered methods from ...brilabex.system.subsystems.Subsystem
	// ======================================================================================================================================
	@Override
	public void initializeSubsystem() throws Exception {
		// The security handler and length limits are set up here, so services that touch the
		// keystore or build solution content depend on this having run.
		super.initializeSubsystem();
		PlatformSettings.SolutionCentralSettings scs = getSolutionCentralSettings();
		securityHandler = new SecurityHandler(scs.getKeyStorePath(), scs.getKeyStorePass());
		this.lengthLimits.put("description", 100);
        this.lengthLimits.put("createdBy", 100);

		// When the server is not yet running, the installation report is registered as a
		// platform-started listener instead of running now.
		if(!BrilaBexServer.getInstance().isRunning() && isEnabled()) {
			BrilaBexServer.getInstance().addPlatformStartedListener(this::reportInstalledSolutions);
		}
	}

    // Queues a background PATCH of the current installations. It does nothing while disabled, or
    // when the executor is missing or shut down as IsLocalRunning checks. Inside the task,
    // unregistered instances are also skipped. Errors are logged, never thrown.
    public void reportInstalledSolutions() {
		try {
			if(!IsSCEnabled() || !IsLocalRunning()) {
				logger.debug("reportInstalledSolutions - SolutionCentral not enabled or subsystem not running; skipping");
				return;
			}
			// The task runs on the single-thread executor, so reports go out one at a time and the
			// caller is not blocked by the HTTP request.
			updateInstanceExecutorService.submit(() -> {
				try {
					if (!StringUtilities.isNullOrEmpty(getApplicationId())) {
						updateInstallations(fetchInstallations());
					}
				} catch (Exception exp) {
					logger.error("reportInstalledSolutions - Update failed Reason : " + exp.getMessage(), exp);
				}
			});
		}	catch (Exception exp) {
			logger.error("reportInstalledSolutions - Update scheduling failed Reason : " + exp.getMessage(), exp);
		}
	}

    @Override
	public void startSubsystem(ContextType contextType) throws Exception {
		super.startSubsystem(contextType);

		// Must exist for reportInstalledSolutions; IsLocalRunning reports false until it is
		// created.
		updateInstanceExecutorService =  Executors.newSingleThreadExecutor();
    }

	@Override
	public void stopSubsystem(ContextType contextType) throws Exception {
		super.stopSubsystem(contextType);

		if(updateInstanceExecutorService != null) {
			ExecutorServiceUtilities.attemptShutdown(updateInstanceExecutorService);
			// Nulling the field makes IsLocalRunning false and stops further reports from being
			// queued.
			updateInstanceExecutorService = null;
		}
	}

	// The session attribute AuthenticationResult holds the last token result; with no session on
	// this thread, nothing is cached.
	private AuthenticationResult getAuthResultInfoFromSession(){
		HttpSession session = ThreadLocalContext.getSession();
		if(session==null){
			return null;
		}
		return (AuthenticationResult) session.getAttribute("AuthenticationResult");
	}

	private void setAuthResultInfoToSession(AuthenticationResult authResult){
		HttpSession session = ThreadLocalContext.getSession();
		if(session != null) {
			session.setAttribute("AuthenticationResult", authResult);
		}
	}

	// Tells Solution Central the solution is published by the recorded user. 201 is the only
	// success; every failure, exceptions included, is logged and turned into false.
	boolean markSolutionAsPublished(Solution sol) {
		JSONObject content = new JSONObject();
		content.put("publishedBy",sol.getPublishedBy());

		try {
			String solutionId = sol.getSolutionId();
			JSONObject response = makeSolutionCentralApiCall("solutions/" + solutionId + "/" + "publish", RESTAPIConstants.Method.PUT, true, content);

			JSONObject responseStatus = response.optJSONObject("responseStatus");
			if (responseStatus != null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_CREATED.httpCode()) {
				logger.info("Solution {} marked as published", solutionId);
				return true;
			}

			String message = getMessageFromJSONResponse(response);
			logger.warn("Solution could not be marked as published on SC, Failed: {}, StatusCode: {}", message, getStatusCodeFromJSONResponse(response));
			return false;
		} catch(Exception e) {
			logger.warn("Solution could not be marked as published on SC, Failed: " + e.getMessage());
			return false;
		}
	}

	// Looks a solution up by its URL-encoded id. 200 gives a Solution built from the reply, 404
	// gives null, and any other code throws, so null always means not found.
	public Solution existsOnSC(SolutionIdentity solutionIdentity) throws Exception {
		String solutionId = solutionIdentity.getSolutionId();
        String restEndPoint =  "solutions/" + URLEncoder.encode(solutionId, "UTF-8");
        JSONObject response = makeSolutionCentralApiCall(restEndPoint, RESTAPIConstants.Method.GET, true, null);

        JSONObject responseStatus = response.optJSONObject("responseStatus");

        if(responseStatus!=null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()){
			return new Solution(response);
		}
        else if (responseStatus!=null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_NOT_FOUND.httpCode()) {
        	return null;
		}
        else{
			String message = getMessageFromJSONResponse(response);
			throw new GenericHTTPException("Searching Solution " + solutionId + " on Solution Central failed, Reason : " + message + ", StatusCode: " + getStatusCodeFromJSONResponse(response), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
	}

	// Uploads the zip and its SHA file only when Solution Central does not already list them, then
	// marks the solution published. Upload errors throw, while a failed publish mark returns
	// false.
	public  boolean publishSolution(Solution sol) throws Exception {
		String solutionZIP = SolutionUtilities.getArtifactName(sol.getSolutionIdentity());
		String solutionSHA = SolutionUtilities.getArtifactSHAName(sol.getSolutionIdentity());

		// upload the zip file if not already uploaded
		if(!sol.isFileUploadedToSC(solutionZIP)){
			uploadArtifact(solutionZIP, sol.getSolutionIdentity());
		}

		// upload the sha file if not already uploaded
		if(!sol.isFileUploadedToSC(solutionSHA)){
			uploadArtifact(solutionSHA, sol.getSolutionIdentity());
		}

		return markSolutionAsPublished(sol);
	}

	// PUTs one file from the packaged repository to the solution's endpoint, with its MD5 in the
	// Content-MD5 header. The .zip is flagged as the primary file.
	void uploadArtifact(String fileName, SolutionIdentity solutionIdentity) throws Exception {
		// The checksum is read outside the try, so a missing file fails with its own exception
		// instead of the wrapped upload error.
		String checksum = getPackagedSolRepo().getFileCheckSum(solutionIdentity, fileName, "MD5");
		try {
			String url = getSolutionCentralSettings().getURL() + "/api/" + "solutions" + "/" + solutionIdentity.getSolutionId();

			JSONObject header = new JSONObject();
			String token = fetchAADAccessToken("solution-central.certificate", false);
			header.put("Authorization", "Bearer " + token);
			header.put("x-sc-filename", fileName);
			if(fileName.endsWith(".zip")) { // the primary file for Solution is .zip
				header.put("x-sc-primary-file", true);
			}
			header.put("Content-MD5", checksum);

			logger.debug("Sending {} request to Solution Central at {}, uploading content: {}", "PUT", url, fileName);

			byte[] response = HttpUtilities.PutBinary(url,
					getPackagedSolRepo().readFile(solutionIdentity, fileName),
					null, null, header, false, null,
					false, null, null, false, null,
					null, null);

			// A reply that contains a message field is treated as an error, and its code field
			// gives the status.
			String res = StringUtilities.byteArrayToString(response);
			JSONObject responseJSON = JSONUtilities.readJSON(res);
            if(responseJSON.has("message")){
                String message = getMessageFromJSONResponse(responseJSON);
                logger.error("Uploading Artifact "+ fileName + " Failed, Reason : "+message+", StatusCode : "+responseJSON.getInt("code"));
                throw new GenericHTTPException("Uploading Artifact Failed, Reason : "+message+", StatusCode : "+responseJSON.getInt("code"), RESTAPIConstants.StatusCode.fromHttpCode((short) responseJSON.getInt("code")));
            }

			logger.info("Uploading Artifact {} (for Solution {}) Successful", fileName, solutionIdentity);

		} catch (Exception e) {
			// Every failure in the try, including the GenericHTTPException thrown just above, is
			// rewrapped here. Callers therefore always see STATUS_INTERNAL_ERROR, with the cause
			// text in the message.
			logger.error("Uploading Artifact {} Failed, Reason : {}", fileName, e.getMessage());
			throw new GenericHTTPException("Uploading Artifact " + fileName + " Failed : " + e.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
		}
	}

	@Override
    public Boolean IsLocalRunning() throws Exception {
	    // Running also requires the installation-report executor to exist and not be shut down.
	    return super.IsLocalRunning()&&(updateInstanceExecutorService != null && !updateInstanceExecutorService.isShutdown());
    }

	// Installs one solution from a Solution Central download URL. It refuses if the solution is
	// already installed, downloads and checks it, imports the zip and then deletes the downloaded
	// folder.
	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="DeploySolution",description="Deploy the artifact on the instance", isPrivate = true)
	@BrilabexServiceResult(name="result",baseType="JSON")
	public JSONObject DeploySolution(
			@BrilabexServiceParameter(name = "downloadURL", description = "Solution download URL", baseType = "STRING", aspects = {"isRequired:true"}) String downloadURL,
			@BrilabexServiceParameter(name = "solutionId", description = "Solution ID", baseType = "STRING", aspects = {"isRequired:true"}) String solutionId) throws Exception{
		if(IsSCEnabled()) {
            JSONObject result = new JSONObject();
			try {

				if (isDeployed(solutionId)) {
					logger.error("Solution with solutionId {} already deployed", solutionId);
					throw new Exception("Solution with ID: " + solutionId + ", already deployed");
				}

				SolutionIdentity solutionIdentity = downloadAndValidateSolution(downloadURL, solutionId);
				String artifactName = getArtifactNameFromDownloadURL(downloadURL);
				ExtensionPackageUploader extPkgUploader = new ExtensionPackageUploader();
                // The downloaded file is found under the solution's folder by the URL's last path
                // segment. The import result is stored under the solutionId key.
                result.put(solutionId,extPkgUploader.importSolutionFromRepository(Arrays.asList(getDownloadedSolRepo().getSolutionDir(solutionIdentity).getChild(artifactName))));
				// Cleanup happens only after a successful import; when the import throws, the
				// downloaded folder stays in the repository.
				deleteDownloadedSolution(solutionIdentity);

			    return result;
            }
			catch (InvalidRequestException e) {
				// Request errors keep their original message and status code. Other failures are
				// rethrown as new exceptions with a "Deploy failed: " prefix and no cause
				// attached.
				String msg = e.getMessage();
				logger.error("Deploy failed: " + msg);
				throw new InvalidRequestException(msg, e.getStatusCode());
			}
			catch (IllegalArgumentException e) {  // for import from repository
				String msg = "Deploy failed: " + e.getMessage();
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}
			catch (Exception e) {
				String msg ="Deploy failed: " + e.getMessage();
				logger.error(msg);
				throw new Exception(msg);
			}
		}
		else{
			logger.error("Deploy failed: " + "Solution Central connection is set to disabled state. ");
			throw new Exception("Deploy failed: Solution Central connection is set to disabled state");
		}
	}

	// Checks that the URL belongs to solutionId before any download, then fetches the zip and its
	// .sha and compares checksums. On a mismatch the solution folder is deleted, so no unchecked
	// artifact remains.
	private SolutionIdentity downloadAndValidateSolution(String downloadURL, String solutionId) throws Exception {
		logger.debug("Input provided is Download URL :"+downloadURL+", Solution ID :"+solutionId);
		SolutionIdentity solutionIdentity = new SolutionIdentity(solutionId);
		validateDownloadURL(downloadURL, solutionIdentity);  									    // throws exception

		downloadSolution(downloadURL, solutionIdentity);
		String artifactName = getArtifactNameFromDownloadURL(downloadURL);

		if(!getDownloadedSolRepo().checkSumMatch(solutionIdentity, artifactName)) {
			getDownloadedSolRepo().deleteFolder(solutionIdentity);
			throw new Exception("CheckSum verification failed, Solution downloaded is different than what is available on the source server");
		}
		return solutionIdentity;
	}

	// Decides whether an earlier download can be reused: the zip must exist locally, and its
	// SHA256 must match the .sha text served by Solution Central. Any error counts as invalid,
	// which makes the caller download again.
	private boolean isChecksumValidForDownloadedSolution(String downloadLink, SolutionIdentity solutionIdentity) {

		try {
			String artifactName = getArtifactNameFromDownloadURL(downloadLink);
			boolean fileExists = getDownloadedSolRepo().fileExists(solutionIdentity, artifactName);
			if(!fileExists)
				return false;
			byte[] response = getByteResponseFromDownloadURL(getSHAFileURLFromDownloadURL(downloadLink));
			String originalFileChecksumFromSC = StringUtilities.byteArrayToString(response);

			String downloadedArtifactChecksum = getDownloadedSolRepo().getFileCheckSum(solutionIdentity, artifactName, "SHA256");
			if(!StringUtilities.areEquivalent(originalFileChecksumFromSC, downloadedArtifactChecksum))
				return false;

		} catch (Exception ex) {
			logger.warn("Failed to use solution from downloaded solutions repository.");
			return false;
		}

		return true;
	}

	// A cleanup failure is only logged, so a completed import is not reported as failed.
	private void deleteDownloadedSolution(SolutionIdentity solutionIdentity) {
		try {
			getDownloadedSolRepo().deleteFolder(solutionIdentity);
		} catch(Exception e) {
			logger.warn("Deploy artifacts were not deleted from Repository");
		}
	}

	// Returns the text after the last slash, so ".../files/a.zip" gives "a.zip"; a URL without a
	// slash is returned whole.
	private static String getArtifactNameFromDownloadURL(String downloadURL) {
		return downloadURL.substring(downloadURL.lastIndexOf("/") + 1);
	}

	// Deploys several solutions together. Downloads run in parallel, all files are imported in one
	// call, and the downloads are removed after success.
	@BrilabexExtensionApiMethod(since={9,1})
	@BrilabexServiceDefinition(name="DeploySolutionWithDependencies", description="Deploy the artifact along with dependent artifacts on the instance", isPrivate = true)
	@BrilabexServiceResult(name="result",baseType="JSON")
	public JSONObject DeploySolutionWithDependencies(
			@BrilabexServiceParameter(name = "deploySolutionEntriesInfoTable", description = "Infotable containing solution ID and corresponding download URL", baseType = "INFOTABLE", aspects = {"dataShape:DeploySolutionEntry"}) InfoTable deploySolutionEntriesInfoTable) throws Exception {

		// A null table is rejected before the enabled check.
		if(deploySolutionEntriesInfoTable==null)
			throw new IllegalArgumentException("InfoTable is null");
		if(IsSCEnabled()) {
			List<SolutionIdentity> downloadedSolutions = new ArrayList<>();
            List<SafeFile> files = new ArrayList<>();
            // At most five downloads run at once, and the pool is always shut down in the finally
            // block.
            ExecutorService executorService = Executors.newFixedThreadPool(5);
            List<Future<Tuple2<SolutionIdentity, String>>> futures = new ArrayList<>();
			String deployFailed = "Deploy failed: ";
			try {
				for (ValueCollection vc : deploySolutionEntriesInfoTable.getRows()) {
					String solutionId = vc.getStringValue("solutionId");

					// Solutions already installed are skipped with a warning instead of failing
					// the whole batch.
					if (isDeployed(solutionId)) {
						logger.warn("Solution with solutionId {} already deployed", solutionId);
						continue;
					}
					SolutionIdentity solutionIdentity = new SolutionIdentity(solutionId);
                    String downloadLink = vc.getStringValue("downloadURL");

					// Each task reuses an earlier download whose checksum still matches, or else
					// downloads and validates it. Either way it returns the identity and the
					// download link.
					Future<Tuple2<SolutionIdentity, String>> future = executorService.submit(() -> {

						if (!isChecksumValidForDownloadedSolution(downloadLink, solutionIdentity)) {
							SolutionIdentity downloadedSolution = downloadAndValidateSolution(downloadLink, solutionIdentity.getSolutionId());
							return new Tuple2(downloadedSolution, downloadLink);
						} else {
							logger.info("Solution {} already exists. Using the existing solution from download repository", solutionIdentity);
							return new Tuple2(solutionIdentity, downloadLink);
						}
					});
					futures.add(future);
				}
				// Results are collected in submission order, so the files list follows the table's
				// row order. The first failed task surfaces here as an ExecutionException.
				for(Future<Tuple2<SolutionIdentity, String>> future: futures){
					Tuple2<SolutionIdentity, String> result = future.get();
					downloadedSolutions.add(result._1);
					files.add(getDownloadedSolRepo().getSolutionDir(result._1).getChild(getArtifactNameFromDownloadURL(result._2)));
					logger.debug("Solution {} is ready for installation", result._1);
				}
				ExtensionPackageUploader extensionPackageUploader = new ExtensionPackageUploader();
				// All artifacts are imported in one call, and the downloads are deleted only after
				// it returns.
				JSONObject result = extensionPackageUploader.importSolutionFromRepository(files);
				for (SolutionIdentity soln : downloadedSolutions) {
					deleteDownloadedSolution(soln);
					logger.trace("Deleted Solution {} after successful installation", soln.getSolutionId());

				}
				return result;
			} catch (InvalidRequestException e) {
				String msg = deployFailed + e.getMessage();
				logger.error(msg, e);
				throw new InvalidRequestException(msg, e.getStatusCode(), e.getCause());
			} catch (IllegalArgumentException e) {
				String msg = deployFailed + e.getMessage();
				logger.error(msg, e);
				throw new IllegalArgumentException(msg, e.getCause());
			} catch (InterruptedException e) {
				String msg = deployFailed + e.getMessage();
				logger.error(msg, e);
				throw new InterruptedException(msg);
			} catch (ExecutionException e) {
				// Unwraps task failures so that request and argument errors keep their types and
				// status codes, with a "Deploy failed: " prefix.
				String msg = deployFailed + e.getMessage();
                logger.error(msg, e);
                if(e.getCause() instanceof InvalidRequestException) {
                    throw new InvalidRequestException(msg, ((InvalidRequestException) e.getCause()).getStatusCode(), e.getCause());
                }else if(e.getCause() instanceof IllegalArgumentException){
                    throw new IllegalArgumentException(msg, e.getCause());
                }
                throw new ExecutionException(msg, e.getCause());
            } catch (Exception e) {
				String msg = deployFailed + e.getMessage();
				logger.error(msg, e);
				throw new Exception(msg, e.getCause());
			} finally {
                // Pending downloads are cancelled without interrupting running ones. The wait
                // below blocks until every running task has finished, before the method returns or
                // throws.
                for(Future<Tuple2<SolutionIdentity, String>> future: futures){
                    future.cancel(false);
                }
                executorService.shutdown();
                executorService.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            }
		}
		// Reached only when the connection is disabled, since the enabled branch always returns or
		// throws.
		String msg = "Can not deploy Solutions: Connection to Solution Central is not enabled on this system. Check the SolutionCentralSubsystem for connection details.";
		logger.error(msg);
		throw new Exception(msg);
	}

	private void validateDownloadURL(String downloadURL, SolutionIdentity solutionIdentity) throws InvalidRequestException {
		String solutionId = solutionIdentity.getSolutionId();
		String url =  getSolutionCentralSettings().getURL() + "/api" + "/" + "solutions" + "/" + solutionId + "/" + "files";
		// The URL must start with "<SC URL>/api/solutions/<solutionId>/files/" and must
		// end with ".zip". For example, ".../solutions/<solutionId>/files/a.zip" passes, while the
		// matching ".sha" URL fails.
		if(downloadURL.startsWith(url + "/") && downloadURL.endsWith(".zip")){
			return;
		}
		logger.error("Download URL {} does not correspond to the solutionId {}", downloadURL, solutionId);
		throw new InvalidRequestException("Download URL: " + downloadURL + ", does not correspond to the solution with given ID: " + solutionId, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	}

	// Compares against the solution ids of all installed extension packages, which are rebuilt on
	// each call.
	boolean isDeployed(String solutionId) throws Exception {
    	HashSet<String> installedSolutions = getListOfInstalledSolutions();
		return installedSolutions.contains(solutionId);
	}

	// Fetches the zip and then its .sha file into the downloaded repository; the checksum check
	// that follows needs both.
	public void downloadSolution(String downloadURL, SolutionIdentity solutionIdentity) throws Exception{
		//Download SHA file and solution file
		String shaURL = getSHAFileURLFromDownloadURL(downloadURL);

		logger.trace("Started downloading SHA file for solution : {} ", solutionIdentity.getSolutionId());
		downloadArtifact(downloadURL, solutionIdentity);
		logger.trace("Completed downloading SHA file for solution : {} ", solutionIdentity.getSolutionId());

		logger.trace("Started downloading solution : {} ", solutionIdentity.getSolutionId());
		downloadArtifact(shaURL, solutionIdentity);
		logger.info("Completed downloading solution : {} ", solutionIdentity.getSolutionId());
	}

	// Replaces everything after the last dot, so ".../files/a.zip" gives ".../files/a.sha"; a URL
	// with no dot makes substring throw.
	public String getSHAFileURLFromDownloadURL(String downloadURL) throws Exception {
		return downloadURL.substring(0, downloadURL.lastIndexOf('.')) + ".sha";
	}

	// Downloads one file with a bearer token and stores it under the solution's folder, named
	// after the URL's last path segment. A body readable as JSON with a message field is treated
	// as an error whose code field sets the status.
	void downloadArtifact(String url, SolutionIdentity solutionIdentity) throws Exception {

		byte[] response = getByteResponseFromDownloadURL(url);
		String res = StringUtilities.byteArrayToString(response);
		JSONObject responseJSON = JSONUtilities.readJSON(res);
		if(responseJSON.has("message")) {
			String message = getMessageFromJSONResponse(responseJSON);
			logger.error("Downloading Artifact Failed : "+responseJSON.getInt("code")+" : "+message);
			throw new InvalidRequestException("Downloading Artifact Failed : "+message, RESTAPIConstants.StatusCode.fromHttpCode((short) responseJSON.getInt("code")));
		}
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String path = getDownloadedSolRepo().getSolutionDirRelativePath(solutionIdentity)+"/"+fileName;
		getDownloadedSolRepo().getRepository().createBinaryFile(path, response, true);
		logger.trace("Downloaded solution : {} ", solutionIdentity.getSolutionId());
	}

	// Authenticated GET that returns the raw body; status handling is left to the callers, which
	// inspect the bytes.
	private byte[] getByteResponseFromDownloadURL(String url) throws Exception {
		JSONObject header = new JSONObject();
		String token = fetchAADAccessToken("solution-central.certificate"
				, false);
		header.put("Authorization", "Bearer "+token);
		logger.debug("Sending GET request to Solution Central at {}", url);
		byte[] response = HttpUtilities.LoadBinary(url,
					null, null, header, null, null, null,
					null, null, null, null, null, null);
		return response;
	}

	// Fetches one solution by id with recursive dependencies, marks whether it is installed,
	// updates its dependency details and returns it as a SolutionInfo table.
	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="GetSolutionDetails",description="Get Solution details with ID", isPrivate = true)
	@BrilabexServiceResult(name="result", description="Solution Details", baseType="INFOTABLE", aspects={"dataShape:SolutionInfo"})
	public InfoTable GetSolutionDetails(
			@BrilabexServiceParameter(name="solutionId", description="SolutionId of the solution", baseType="STRING", aspects={"isRequired:true"}) String solutionId,
			@BrilabexServiceParameter(name = "returnOtherVersionsCount", description = "Flag to get other version count of Solution", baseType = "BOOLEAN", aspects = {"defaultValue:true"}) Boolean returnOtherVersionsCount) throws Exception{
		if(StringUtilities.isBlank(solutionId)) {
			throw new InvalidRequestException("solutionId cannot be null or empty", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		else if(returnOtherVersionsCount==null){
			throw new InvalidRequestException("returnOtherVersionsCount cannot be null", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// The query string is appended to the id without encoding, so "<id> " with true becomes
		// "<id>?includeRecursiveDependencies=true&returnOtherVersionsCount=true". This combined
		// text is also what appears in log and error messages.
		solutionId = solutionId.trim() + "?includeRecursiveDependencies=true&returnOtherVersionsCount=" + returnOtherVersionsCount.toString();

		logger.debug("Getting details of solution with id: {}", solutionId);
		String restEndPoint = "solutions" + "/" + solutionId;

		JSONObject response = makeSolutionCentralApiCall(restEndPoint, RESTAPIConstants.Method.GET, true, null);
		JSONObject responseStatus = response.getJSONObject("responseStatus");
		if(responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_SUCCESS.httpCode()) {

			Solution sol = new Solution(response);
			// The deploy flag is only ever set to true here, and only when the solution's own id
			// is installed.
			HashSet<String> installations = getListOfInstalledSolutions();
			if(installations.contains(sol.getSolutionId())){
				sol.setDeployStatus(true);
			}
			sol.updateDeployedDependencyDetails();
			return sol.toInfoTable();
		}
		String message =getMessageFromJSONResponse(response);
		logger.error("Fetching solution details for solution: {} failed: {}, StatusCode: {}", solutionId, message, getStatusCodeFromJSONResponse(response));
		throw new InvalidRequestException("Fetching solution details for solution: " + solutionId + " failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
	}

	@BrilabexExtensionApiMethod(since={8,5})
	@BrilabexServiceDefinition(name="PublishLegacyExtension", description="Publishes legacy extension to Solution Central", isPrivate = true)
	public void PublishLegacyExtension(
			@BrilabexServiceParameter(name = "extensionPackageName", description = "Extension Package Name",baseType ="STRING") String extensionPackageName) throws Exception {

		// A missing package is reported with STATUS_NOT_ACCEPTABLE.
		ExtensionPackage extensionPackage = ExtensionPackageManager.getInstance().getEntityDirect(extensionPackageName);
		if (extensionPackage == null) {
			throw new InvalidRequestException("Extension Package [" + extensionPackageName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Only packages with both ids blank count as legacy; a package with either id is rejected
		// below. A legacy package is published under group "legacy", with its name as artifact and
		// its package version.
		if(StringUtilities.isBlank(extensionPackage.getGroupId()) && StringUtilities.isBlank(extensionPackage.getArtifactId())) {
			String extensionVersion = extensionPackage.getPackageVersion().getVersion();
			SolutionIdentity solutionIdentity = new SolutionIdentity("legacy", extensionPackageName, extensionVersion);
			// Publishing is refused when Solution Central already has this identity, so an
			// existing legacy solution is never overwritten.
			if (existsOnSC(solutionIdentity) != null) {
				logger.warn("Rejected attempt to publish {} because it already exists on SC", solutionIdentity);
				throw new Exception("Solution [" + solutionIdentity.toString() + "] already exists on SC");
			} else {
				SolutionRepository solutionRepository = getPackagedSolRepo();
				solutionRepository.createSolutionDir(solutionIdentity);
				try {
					Path installLocation = FileSystems.getDefault().getPath(extensionPackage.getInstallLocation());
					// Files.walk holds directory handles open, so try-with-resources closes the
					// stream.
					try (Stream<Path> contents = Files.walk(installLocation)) {
						// The zip holds every regular file below the install folder except the
						// package's own "<name>.chk" file. Directories are not added as entries.
						Predicate<Path> isNotChecksum = path -> !StringUtilities.areEquivalent(path.getFileName().toString(), extensionPackageName + ".chk");
						Predicate<Path> isNotDirectory = path -> !path.toFile().isDirectory();
						Stream<Path> filteredContents = contents.filter(isNotDirectory.and(isNotChecksum));
						ExtensionPackageUtilities.writeZipFile(installLocation, solutionRepository.getSolutionDir(solutionIdentity).getChild(SolutionUtilities.getArtifactName(solutionIdentity)), filteredContents);
					}
				}catch(Exception exp){
					logger.error("Exception while zipping legacy extension {}: {}", extensionPackageName, exp.getMessage());
					throw exp;
				}

				// The .sha file holds the zip's SHA256 checksum as text, the same form
				// isChecksumValidForDownloadedSolution compares after a download.
				String checksum = solutionRepository.getFileCheckSum(solutionIdentity,
						SolutionUtilities.getArtifactName(solutionIdentity), "SHA256");
				String artifactSHAName = SolutionUtilities.getArtifactSHAName(solutionIdentity);
				solutionRepository.writeFile(solutionIdentity, artifactSHAName, StringUtilities.stringToByteArray(checksum));
				// The current user is recorded as the creator and, below, as the publisher.
				String createdBy = ThreadLocalContext.getSecurityContext().getName();
				try {
					JSONObject content =buildLegacySolutionContent(createdBy, solutionIdentity, extensionPackage);
					createSolution(content);
					// The solution is read back after creation so that publishing works on the
					// object Solution Central returns. Null here means it could not be found right
					// after being created.
					Solution solution = existsOnSC(solutionIdentity);
					if (solution == null) {
						logger.error("Could not retrieve Solution {} after successful create?! SC may be in an inconsistent state", solutionIdentity);
						throw new Exception("Unable to fetch solution from SC");
					}
					solution.setPublishedBy(createdBy);
					publishSolution(solution);
				} catch (Exception exp) {
					String msg = "Publish Failure : " + exp.getMessage();
					logger.error(msg);
					throw exp;
				}
			}
		}
		else{
			logger.warn("PublishLegacyExtension rejecting non-legacy extension {}. It has a GroupId or ArtifactId", extensionPackageName);
			throw new Exception("PublishLegacyExtension can only publish Legacy extensions");
		}
	}

	// Builds the creation body for a legacy solution. Each dependency is mapped into the legacy
	// group by entity name and version, and the result passes through the length limits before it
	// is sent.
	JSONObject buildLegacySolutionContent(String createdBy, SolutionIdentity identity, ExtensionPackage extensionPackage) {
        JSONObject dependencyJSON = new JSONObject();
		dependencyJSON.put("groupId",identity.getGroupId());
		dependencyJSON.put("artifactId",identity.getArtifactId());
		dependencyJSON.put("version",identity.getVersion());
		dependencyJSON.put("displayName",extensionPackage.getName());
		dependencyJSON.put("description",extensionPackage.getDescription());
		dependencyJSON.put("packageType","brilabex-extension");
		dependencyJSON.put("targetPlatform","BrilaBex");
		dependencyJSON.put("targetPlatformMinVersion",extensionPackage.getMinimumBrilabexVersion());

		JSONArray dependencies = JSONUtilities.createJSONArray();
		for (EntityVersion dependency : extensionPackage.getPackageVersion().getDependents()) {
			JSONObject dependencyObject = new JSONObject();
			dependencyObject.put("groupId","legacy");
			dependencyObject.put("artifactId",dependency.getEntityName());
			dependencyObject.put("version",dependency.getVersion());
			dependencies.put(dependencyObject);
		}
		dependencyJSON.put("dependencies",dependencies);
		dependencyJSON.put("createdBy",createdBy);
        return applySolutionCentralLengthLimits(dependencyJSON);
	}

	// Truncates in place and returns the same object. A 150-character description becomes its
	// first 100 characters, while absent or shorter keys are left as they are.
	JSONObject applySolutionCentralLengthLimits(JSONObject input) {

        // truncate configured fields to their maximum length
        for (Map.Entry<String, Integer> setting : this.lengthLimits.entrySet()) {
            String key = setting.getKey();
            Integer limit = setting.getValue();
            // optString with a null default returns null for a missing key, so absent fields are
            // never added.
            String value = input.optString(key, null);
            if (value != null && value.length() > limit) {
                input.put(key, value.substring(0, limit));
            }
        }
        return input;
    }

    // Solution ids of the installed packages. An entry that cannot become a SolutionIdentity is
    // logged and left out instead of failing the caller.
    HashSet<String> getListOfInstalledSolutions(){
		JSONArray installationsJSON = fetchInstallations();
		HashSet<String> installations =new HashSet<>();
		for(int i=0;i<installationsJSON.length();i++){
			JSONObject solution =(JSONObject) installationsJSON.get(i);
			try {
				SolutionIdentity solutionIdentity =new SolutionIdentity(solution);
				installations.add(solutionIdentity.getSolutionId());
			}catch(Exception exp){
				logger.warn("Unable to create SolutionIdentity instance from JSON solution : " +solution.toString());
			}
		}

		return installations;
	}

	// Prefers a non-blank top-level message and falls back to responseStatus.reasonPhrase.
	// getJSONObject and getString throw JSONException when those are missing.
	private String getMessageFromJSONResponse(JSONObject response)
	{
		String message = response.optString("message") ;
		if(!StringUtilities.isBlank(message))
			return message;

		JSONObject responseStatus = response.getJSONObject("responseStatus");
		return responseStatus.getString("reasonPhrase");
	}

    // Returns null when there is no responseStatus object, and 0 when it lacks a statusCode,
    // because optInt defaults to 0.
    private Integer getStatusCodeFromJSONResponse(JSONObject response)
    {
        JSONObject responseStatus = response.optJSONObject("responseStatus");
        if(responseStatus == null)
            return null;
        else
            return responseStatus.optInt("statusCode");
    }

    // Creates a solution from content; only 201 Created counts as success.
    public void createSolution(JSONObject content) throws Exception{

        String restEndPoint = "solutions" + "/";
        JSONObject response = makeSolutionCentralApiCall(restEndPoint, RESTAPIConstants.Method.POST, true, content);
        JSONObject responseStatus = response.getJSONObject("responseStatus");
        if (responseStatus != null && responseStatus.getInt("statusCode") == RESTAPIConstants.StatusCode.STATUS_CREATED.httpCode()) {
            return;
        }

        String message = getMessageFromJSONResponse(response);
        logger.error("Solution creation failed: {}, StatusCode: {}", message, getStatusCodeFromJSONResponse(response));
        throw new GenericHTTPException("Solution creation failed: " + message, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
    }

    // Returns the raw reply without checking its status, so callers must inspect responseStatus.
    public JSONObject getSolution(String id) throws Exception{
        String endpoint = "solutions" +"/"+id;
        return makeSolutionCentralApiCall(endpoint, RESTAPIConstants.Method.GET, null);
    }

	// Delegates the availability check for the given entity rows to SolutionDependencyQuery,
	// handing it this subsystem and the project manager. The disabled check comes first, so no
	// query runs without a connection.
	@BrilabexServiceDefinition( name = "ConfirmCloudDependencyAvailability", description = "Confirms availability in Solution Central for dependencies contained in Projects" )
	@BrilabexServiceResult(name = "result", description = "Lists availability of the given containers", baseType = "INFOTABLE", aspects = {"dataShape:EntityDependencyAvailability"})
	public InfoTable ConfirmCloudDependencyAvailability(
			@BrilabexServiceParameter(name = "entities", description = "Entity list", baseType = "INFOTABLE", aspects = {"dataShape:EntityDependency"}) InfoTable input
	) throws Exception {
		if (!IsSCEnabled()) {
			logger.error("Cannot confirm cloud dependencies with disabled connection to Solution Central");
			throw new Exception("Cannot confirm cloud dependencies with disabled connection to Solution Central");
		}
		return new SolutionDependencyQuery(this, ProjectManager.getInstance()).query(input.getRows());
	}
}
