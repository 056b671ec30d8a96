package com.flexnet.licensing.client;

import com.flexnet.lm.FlxException;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the FlexNet licensing client, which no registry serves. It holds no licence and
 * can validate none: trusted storage and trials are always empty, and every licence file,
 * capability response, trial or acquisition is refused with a FlxException. A platform on this
 * stand-in therefore runs without a licence (installation grace period, then refusal).
 */
public final class LicensingFactory {
	static final String REFUSED = "Licence refused: the FlexNet licensing client is a stand-in and validates no licence";

	private LicensingFactory() {
	}

	/**
	 * The identity data and storage path are accepted and not read.
	 */
	public static ILicensing getLicensing(byte[] identityData, String trustedStoragePath, String hostId) throws FlxException {
		final ILicenseManager licenseManager = new RefusingLicenseManager();
		final IAdministration administration = option -> {
			// nothing is stored, so there is nothing to delete
		};
		return new ILicensing() {
			@Override
			public ILicenseManager getLicenseManager() {
				return licenseManager;
			}

			@Override
			public IAdministration getAdministration() {
				return administration;
			}
		};
	}

	private static final class RefusingLicenseManager implements ILicenseManager {
		@Override
		public ILicense acquire(String featureName, String version, long count) throws FlxException {
			throw new FlxException(REFUSED + " (feature " + featureName + ")");
		}

		@Override
		public void returnAllLicenses() {
			// nothing was acquired
		}

		@Override
		public List<IFeature> getFeaturesFromTrustedStorage(boolean validOnly) {
			return Collections.emptyList();
		}

		@Override
		public ICapabilityResponseData processCapabilityResponse(InputStream response) throws FlxException {
			throw new FlxException(REFUSED);
		}

		@Override
		public void addTrialLicenseSource() {
			// trials are never loaded, see processTrial
		}

		@Override
		public List<IFeature> getFeaturesFromTrials() {
			return Collections.emptyList();
		}

		@Override
		public Long trialIsLoaded(byte[] trialBuffer) {
			return null;
		}

		@Override
		public void processTrial(byte[] trialBuffer) throws FlxException {
			throw new FlxException(REFUSED);
		}

		@Override
		public void addBufferLicenseSource(byte[] licenseBuffer) throws FlxException {
			throw new FlxException(REFUSED);
		}

		@Override
		public List<IFeature> getFeaturesFromBuffer(byte[] licenseBuffer, boolean validOnly) throws FlxException {
			throw new FlxException(REFUSED);
		}
	}
}
