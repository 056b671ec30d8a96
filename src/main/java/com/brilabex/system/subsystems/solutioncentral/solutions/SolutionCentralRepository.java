/*
 * Holds the repository a solution came from, read from JSON. It exports itself as a one-row table
 * in the SolutionCentralRepository data shape, which Solution nests into its own exported row.
 */
package com.brilabex.system.subsystems.solutioncentral.solutions;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;

// This java class represents a repository from solution central. 


public class SolutionCentralRepository {

	/**
	 * Unlike Solution's string fields, the id has no default and stays null when repositoryId is
	 * absent or empty.
	 */
	private String id;
	private boolean isPtcGlobal;

	public SolutionCentralRepository(JSONObject json) {
		ArgumentValidator.validateNotNull(json, "Argument [repositoryJSON] can not be null.");
		if (StringUtilities.isNonEmpty(json.optString("repositoryId"))) {
			this.id = json.getString("repositoryId");
		}
		// Remains false unless the key holds a non-empty value; getBoolean accepts a JSON boolean
		// or the strings "true" and "false".
		if (StringUtilities.isNonEmpty(json.optString("isPtcGlobal"))) {
			this.isPtcGlobal = json.getBoolean("isPtcGlobal");
		}
	}

	public ValueCollection toValueCollection() throws Exception {
		ValueCollection solutionsVC = new ValueCollection();
		solutionsVC.SetValue("repositoryId", this.id, BaseTypes.STRING);
		solutionsVC.SetValue("isPtcGlobal", this.isPtcGlobal, BaseTypes.BOOLEAN);
		return solutionsVC;
	}

	public InfoTable toInfoTable() throws Exception {
		// Always exactly one row, built from toValueCollection.
		InfoTable solutionsInfoTable = InfoTableInstanceFactory.createInfoTableFromDataShape("SolutionCentralRepository");
		ValueCollection solutionDetails = toValueCollection();
		solutionsInfoTable.addRow(solutionDetails);
		return solutionsInfoTable;
	}

}
