/*
 * Models one Solution Central solution read from a JSON object. The constructor copies optional
 * fields, flattens the nested dependency tree into one map keyed by solution id, and indexes file
 * entries and an optional repository. updateDeployStatus and updateDeployedDependencyDetails later
 * change the deployment state of the solution and its dependencies from installed data, and the
 * second asks each dependency to evaluate its anticipated action. toValueCollection and
 * toInfoTable export the current state, with the dependencies and the repository as nested tables.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.platform.common.EntityVersion;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

// This java class represents a solution from solution central. 
public class Solution {
	/**
	 * One logger shared by all instances, used for upload and solutionId warnings.
	 */
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(Solution.class);

	private SolutionIdentity solutionIdentity; // groupId, artifactId:version elements of solutionId field
	/**
	 * String fields default to "" so that a missing JSON key leaves an empty value, not null.
	 */
	private String publishedAt = "";
	private String downloadURL = "";
	private HashMap<String, SolutionArtifact> artifacts = new HashMap<>();
	private String displayName = "";
	private String description = "";
	private String targetPlatform = "";
	private String targetPlatformMinVersion = "";
	private String publishedBy = "";
	/**
	 * Stays null when the key is absent and is exported as a null INTEGER.
	 */
	private Integer otherVersionsCount = null;
	/**
	 * Keyed by dependency solutionId, so each id appears at most once after merging in
	 * addDependency.
	 */
	private Map<String, SolutionDependency> dependencies = new HashMap<>();
	private String href = "";
	/**
	 * Package-private, starts false, and is only ever set to true by updateDeployStatus.
	 */
	boolean deployStatus;
	private JSONObject packageMetadata = new JSONObject();
	/**
	 * Null when the JSON has no repository; getRepositoryInfoTable then supplies an empty table.
	 */
	private SolutionCentralRepository repository = null;

	public Solution(JSONObject solutionJSON) throws Exception {
		ArgumentValidator.validateNotNull(solutionJSON, "Argument [solutionJSON] can not be null.");
		solutionIdentity = new SolutionIdentity(solutionJSON);
		// optString returns "" for a missing key, so each field is overwritten only when the JSON
		// holds a non-empty value.
		if (StringUtilities.isNonEmpty(solutionJSON.optString("displayName"))) {
			this.displayName = solutionJSON.getString("displayName");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("description"))) {
			this.description = solutionJSON.getString("description");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("targetPlatform"))) {
			this.targetPlatform = solutionJSON.getString("targetPlatform");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("targetPlatformMinVersion"))) {
			this.targetPlatformMinVersion = solutionJSON.getString("targetPlatformMinVersion");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("otherVersionsCount"))) {
			// optString turns a number into text first. For example, 3 becomes "3", which is
			// non-empty, and getInt then reads 3; a non-numeric string would make getInt throw a
			// JSONException.
			this.otherVersionsCount = solutionJSON.getInt("otherVersionsCount");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("downloadURL"))) {
			this.downloadURL = solutionJSON.getString("downloadURL");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("publishedBy"))) {
			this.publishedBy = solutionJSON.getString("publishedBy");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("publishedAt"))) {
			this.publishedAt = solutionJSON.getString("publishedAt");
		}
		if (StringUtilities.isNonEmpty(solutionJSON.optString("href"))) {
			this.href = solutionJSON.getString("href");
		}
		// Collects direct and nested dependencies into the map before files and repository are
		// read.
		updateDependencies(solutionJSON);

		if (solutionJSON.opt("files") != null) {
			JSONArray files = solutionJSON.getJSONArray("files");
			this.artifacts = readArtifacts(files);
		}
		if (solutionJSON.opt("packageMetadata") != null) {
			this.packageMetadata = solutionJSON.getJSONObject("packageMetadata");
		}
		if (solutionJSON.opt("repository") != null) {
			this.repository = new SolutionCentralRepository(solutionJSON.getJSONObject("repository"));
		}
		// Deploy status is never taken from the JSON; it is only set later from the installations.
		this.deployStatus = false;
	}

	/**
	 * Walks the dependency tree recursively, depth-first. Each dependency entry is added, and when
	 * it embeds a "solution" object that object's dependencies are walked too. For example, A
	 * depends on B, and B's embedded solution depends on C, so A's map holds both B and C.
	 */
	private void updateDependencies(JSONObject solutionJSON) throws Exception {
		if (solutionJSON.opt("dependencies") != null) {
			JSONArray dependencies = solutionJSON.getJSONArray("dependencies");
			for (int j = 0; j < dependencies.length(); j++) {
				JSONObject subSolutionJSON = dependencies.getJSONObject(j);
				addDependency(new SolutionDependency(subSolutionJSON));

				if (subSolutionJSON.opt("solution") != null) {
					updateDependencies(subSolutionJSON.getJSONObject("solution"));
				}
			}

		}
	}

	/**
	 * Merges by solutionId, and the cyclic flag is the OR of the new and previous entries. When a
	 * cyclic entry arrives and one is already stored, the stored object is kept and marked cyclic.
	 * Otherwise the new object replaces it; for example, cyclic B followed by non-cyclic B stores
	 * the second B, still marked cyclic.
	 */
	public void addDependency(SolutionDependency dependency) {
		SolutionDependency previousOccurance = this.dependencies.get(dependency.getSolutionId());
		boolean isCyclic = dependency.isCyclic() || (previousOccurance != null && previousOccurance.isCyclic());

		if (dependency.isCyclic() && previousOccurance != null) {
			dependency = previousOccurance;
		}
		dependency.setCyclic(isCyclic);
		this.dependencies.put(dependency.getSolutionId(), dependency);
	}

	public String getSolutionId() {
		return solutionIdentity.getSolutionId();
	}

	/**
	 * HashMap.values() is a live view, so the returned dependencies are the stored objects
	 * themselves and their order is unspecified.
	 */
	public Collection<SolutionDependency> getDependencies() {
		return this.dependencies.values();
	}

	public void setDeployStatus(boolean deployStatus) {
		this.deployStatus = deployStatus;
	}

	public SolutionIdentity getSolutionIdentity() {
		return solutionIdentity;
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public HashMap<String, SolutionArtifact> getArtifacts() {
		return artifacts;
	}

	public String getPublishedBy() {
		return publishedBy;
	}

	public void setPublishedBy(String publishedBy) {
		this.publishedBy = publishedBy;
	}

	public String getGroupId() {
		return solutionIdentity.getGroupId();
	}

	public String getArtifactId() {
		return solutionIdentity.getArtifactId();
	}

	public String getVersion() {
		return solutionIdentity.getVersion();
	}

	/**
	 * Keyed by artifact name, so a later file with the same name replaces an earlier one.
	 */
	private HashMap<String, SolutionArtifact> readArtifacts(JSONArray files) {
		HashMap<String, SolutionArtifact> solutionArtifacts = new HashMap<String, SolutionArtifact>();
		for (int j = 0; j < files.length(); j++) {
			JSONObject innerRow = files.getJSONObject(j);
			SolutionArtifact artifact = new SolutionArtifact(innerRow);
			solutionArtifacts.put(artifact.getName(), artifact);
		}
		return solutionArtifacts;
	}

	public boolean isPublished() {
		// Publication is judged only by a non-empty publishedAt.
		if (StringUtilities.isNonEmpty(publishedAt)) {
			return true;
		}
		return false;
	}

	/**
	 * A file counts as uploaded only when it is listed among the artifacts and the packaged
	 * repository reports the same size. A missing artifact, a size mismatch or any exception while
	 * reading all return false, so the file is treated as needing upload.
	 */
	public boolean isFileUploadedToSC(String fileName) {
		SolutionRepository packagedSolRepo = SolutionCentralSubsystem.getSubsystemInstance().getPackagedSolRepo();
		try {
			SolutionArtifact artifact = artifacts.get(fileName);
			if (artifact == null || packagedSolRepo.getFileSize(getSolutionIdentity(), fileName) != artifact.getSize())
				return false;
			return true;
		} catch (Exception e) {
			logger.warn("Error reading the File. Will upload the file");
			return false;
		}
	}

	public InfoTable toInfoTable() throws Exception {
		// Single-row table in the SolutionInfo data shape.
		InfoTable solutionsInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionInfo");
		ValueCollection solutionDetails = toValueCollection();
		solutionsInfoTable.addRow(solutionDetails);
		return solutionsInfoTable;
	}

	public ValueCollection toValueCollection() throws Exception {
		ValueCollection solutionsVC = new ValueCollection();
		solutionsVC.SetValue("groupId", this.solutionIdentity.getGroupId(), BaseTypes.STRING);
		solutionsVC.SetValue("artifactId", this.solutionIdentity.getArtifactId(), BaseTypes.STRING);
		solutionsVC.SetValue("version", this.solutionIdentity.getVersion(), BaseTypes.STRING);
		solutionsVC.SetValue("solutionId", this.solutionIdentity.getSolutionId(), BaseTypes.STRING);
		solutionsVC.SetValue("displayName", this.displayName, BaseTypes.STRING);
		solutionsVC.SetValue("description", this.description, BaseTypes.STRING);
		solutionsVC.SetValue("targetPlatform", this.targetPlatform, BaseTypes.STRING);
		solutionsVC.SetValue("targetPlatformMinVersion", this.targetPlatformMinVersion, BaseTypes.STRING);
		solutionsVC.SetValue("otherVersionsCount", this.otherVersionsCount, BaseTypes.INTEGER);
		solutionsVC.SetValue("downloadURL", this.downloadURL, BaseTypes.STRING);
		solutionsVC.SetValue("publishedBy", this.publishedBy, BaseTypes.STRING);
		// publishedAt is kept as a string and handed over with the DATETIME type, so SetValue does
		// the conversion.
		solutionsVC.SetValue("publishedAt", this.publishedAt, BaseTypes.DATETIME);
		solutionsVC.SetValue("href", this.href, BaseTypes.STRING);

		// Dependencies and repository are nested as InfoTables inside the row.
		InfoTable dependenciesInfoTable = this.getDependenciesInfoTable();
		solutionsVC.SetValue("dependencies", dependenciesInfoTable, BaseTypes.INFOTABLE);

		solutionsVC.SetValue("deployStatus", this.deployStatus, BaseTypes.BOOLEAN);
		solutionsVC.SetValue("packageMetadata", this.packageMetadata, BaseTypes.JSON);

		InfoTable repositoryInfoTable = this.getRepositoryInfoTable();
		solutionsVC.SetValue("repository", repositoryInfoTable, BaseTypes.INFOTABLE);

		return solutionsVC;
	}

	/**
	 * One row per merged dependency, in HashMap iteration order.
	 */
	private InfoTable getDependenciesInfoTable() throws Exception {
		InfoTable dependenciesInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionDependency");
		for (Iterator<SolutionDependency> iterator = getDependencies().iterator(); iterator.hasNext();) {
			ValueCollection vc = iterator.next().toValueCollection();
			dependenciesInfoTable.addRow(vc);
		}
		return dependenciesInfoTable;
	}

	/**
	 * Returns an empty table of the same shape when there is no repository, so the row always
	 * holds a table.
	 */
	private InfoTable getRepositoryInfoTable() throws Exception {
		if (this.repository == null) {
			return InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionCentralRepository");
		}
		return this.repository.toInfoTable();
	}

	/**
	 * Only ever sets status to true: it never resets the solution or a dependency to false.
	 * Dependencies with a blank solutionId are skipped before the satisfaction check runs.
	 */
	public void updateDeployStatus(HashSet<String> installations) {
		if (installations.contains(getSolutionId())) {
			setDeployStatus(true);
		}
		for (Iterator<SolutionDependency> iterator = getDependencies().iterator(); iterator.hasNext();) {
			SolutionDependency dependency = iterator.next();
			String solutionId = dependency.getSolutionId();
			if (StringUtils.isNotBlank(solutionId) && SolutionUtilities.isDependencySatisfied(dependency.getSolutionIdentity())) {
				dependency.setDeployStatus(true);
			}
		}
	}

	private EntityVersion getEntityVersionForDependency(SolutionDependency dependency) {
		EntityVersion entityVersion = null;
		String semVerPattern = "(.+):(.+):(\\d+).(\\d+).(\\d+)((-|\\+)(.+))*";

		Pattern pattern = Pattern.compile(semVerPattern);
		Matcher matcher = pattern.matcher(dependency.getSolutionId());
		if (matcher.matches()) {
			// SolutionIdentifier is in the format groupId:artifactId:version.
			// Name is just groupId:artifactId. displayName overrides it. Version is the
			// version value.
			String name = dependency.getDisplayName();
			if (StringUtils.isBlank(name)) {
				name = matcher.group(1) + ":" + matcher.group(2);
			}
			entityVersion = new EntityVersion(name, Integer.valueOf(matcher.group(3)).intValue(), Integer.valueOf(matcher.group(4)).intValue(), Integer.valueOf(matcher.group(5)).intValue());
		} else {
			logger.warn("Solution: {} has a dependency with an invalid solutionId: {}", getSolutionId(), dependency.getSolutionId());
		}
		return entityVersion;
	}

	/**
	 * Copies name, deployed version, usedBy and satisfaction from the installed extension when one
	 * exists. evaluateAnticipatedAction then runs for every dependency, including those without an
	 * extension, which are evaluated with the values they were parsed with.
	 */
	public void updateDeployedDependencyDetails() {
		for (Iterator<SolutionDependency> iterator = getDependencies().iterator(); iterator.hasNext();) {
			SolutionDependency dependency = iterator.next();

			SolutionUtilities.getSolutionExtension(dependency.getSolutionIdentity()).ifPresent(depExtension -> {
				String deployedVersion = depExtension.getPackageVersion().getVersion();
				dependency.setDisplayName(depExtension.getName());
				dependency.setDeployedVersion(deployedVersion);
				dependency.setUsedBy(depExtension.getUsedBy());
				dependency.setDeployStatus(SolutionUtilities.isDependencySatisfied(dependency.getSolutionIdentity(), depExtension));
			});
			dependency.evaluateAnticipatedAction();
		}
	}
}
