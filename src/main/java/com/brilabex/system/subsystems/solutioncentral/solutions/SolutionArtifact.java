/*
 * Holds one file entry of a solution (name, size, download URL) read from JSON. Solution uses it
 * to index files by name and to compare sizes when deciding whether a file was already uploaded.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;

import org.json.JSONObject;

// This java class represents a file of a solution from solution central. 
public class SolutionArtifact {
	private String name = "";
	/**
	 * Stays 0 when the JSON has no size; a numeric size passes the optString check as text and is
	 * then read with getLong.
	 */
	private long size;
	private String downloadURL = "";

	public SolutionArtifact(JSONObject solutionArtifactJSON) {
		ArgumentValidator.validateNotNull(solutionArtifactJSON, "Argument [solutionArtifactJSON] can not be null.");
		if (StringUtilities.isNonEmpty(solutionArtifactJSON.optString("name"))) {
			this.name = solutionArtifactJSON.getString("name");
		}
		if (StringUtilities.isNonEmpty(solutionArtifactJSON.optString("size"))) {
			this.size = solutionArtifactJSON.getLong("size");
		}
		if (StringUtilities.isNonEmpty(solutionArtifactJSON.optString("downloadURL"))) {
			this.downloadURL = solutionArtifactJSON.getString("downloadURL");
		}
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
