/*
 * Declares acquiring and returning licences and reading features from trusted storage, trials or
 * buffers; each call may throw FlxException.
 */
package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the FlexNet licensing client: the licence manager of the client.
 */
public interface ILicenseManager {
	ILicense acquire(String featureName, String version, long count) throws FlxException;

	void returnAllLicenses() throws FlxException;

	List<IFeature> getFeaturesFromTrustedStorage(boolean validOnly) throws FlxException;

	ICapabilityResponseData processCapabilityResponse(InputStream response) throws FlxException;

	void addTrialLicenseSource() throws FlxException;

	List<IFeature> getFeaturesFromTrials() throws FlxException;

	Long trialIsLoaded(byte[] trialBuffer) throws FlxException;

	void processTrial(byte[] trialBuffer) throws FlxException;

	void addBufferLicenseSource(byte[] licenseBuffer) throws FlxException;

	List<IFeature> getFeaturesFromBuffer(byte[] licenseBuffer, boolean validOnly) throws FlxException;
}
