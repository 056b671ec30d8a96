/*
 * Parses a feature's comma-separated vendor string of key:value parts into a product name, model
 * type, enforcement flag, internal flag, version and delayed-enforcement days, with typed views of
 * the enforcement flag, the delay and the version.
 */
package com.brilabex.system.subsystems.licensing;

import com.flexnet.licensing.client.IFeature;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.platform.common.EntityVersion;

public class LicenseFeatureVendorString {

	private String _vendorString = null;
	private String _productName = null;
	private String _modelType = null;
	private String _isEnforced = null;
	private String _isInternal = null;
	private String _version = null;
	private String _delayedEnforcementDays = "0";

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	LicenseFeatureVendorString(IFeature feature) {
		parseVendorString(feature.getVendorString());
		// The feature's own version is used only when the vendor string did not supply one.
		if (StringUtilities.isNullOrEmpty(_version)) {
			_version = feature.getVersion();
		}
	}

	LicenseFeatureVendorString(String stringValue) {
		parseVendorString(stringValue);
	}

	private void parseVendorString(String stringValue) {
		_vendorString = stringValue;
		// Before parsing, internal defaults to "false" and the delay to "0"; the other fields stay
		// null unless the string sets them.
		_isInternal = "false";
		String[] parts = _vendorString.split(String.valueOf(','));
		for (String part : parts) {
			// The value is everything after the first colon, and parts without a colon are
			// ignored; keys match by substring in the order below, and a repeated key overwrites
			// the earlier value, so "ProductName:A,IsEnforced:TRUE" sets product A and enforced.
			int index = part.indexOf(":");
			if (index >= 0) {
				String value = part.substring(index + 1);
				if (part.contains("ProductName")) {
					_productName = value;
				} else if (part.contains("LicenseModel")) {
					_modelType = value;
				} else if (part.contains("IsEnforced")) {
					_isEnforced = value;
				} else if (part.contains("IsInternal")) {
					_isInternal = value;
				} else if (part.contains("Version")) {
					_version = value;
				} else if (part.contains("DelayedEnforcement")) {
					_delayedEnforcementDays = value;
				}
			}
		}
	}

	// =========================================================================
	// METHODS
	// =========================================================================

	public String getProductName() {
		return _productName;
	}

	public String getModelType() {
		return _modelType;
	}

	public String getIsEnforced() {
		return _isEnforced;
	}

	public String getIsInternal() {
		return _isInternal;
	}

	public String getVersion() {
		return _version;
	}

	public String getDelayedEnforcementDays() {
		return _delayedEnforcementDays;
	}

	public boolean isEnforced() {
		return "TRUE".equalsIgnoreCase(getIsEnforced());
	}

	public int getDelayedEnforcementDaysInt() {
		try {
			// A missing or non-numeric value falls back to 0.
			return Integer.parseInt(getDelayedEnforcementDays());
		} catch (Exception ex) {

		}
		return 0;
	}
	public EntityVersion getEntityVersion(){
	    if (_version != null) {
	        // The first two dot-separated numbers become major and minor, with 0 last, so "9.3"
	        // gives 9, 3, 0.
	        String[] parts = _version.split("\\.");
	        return new EntityVersion(null, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), 0);
	    }
	    return null;
	}

}
