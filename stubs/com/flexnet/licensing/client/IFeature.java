package com.flexnet.licensing.client;

import java.util.Date;

/**
 * Stand-in for the FlexNet licensing client: a licensed feature. The stand-in client never
 * yields one.
 */
public interface IFeature {
	enum AcquisitionStatus {
		ACQUIRABLE,
		NOT_ACQUIRABLE
	}

	String getName();

	String getVersion();

	String getVendorString();

	String getNotice();

	AcquisitionStatus getAcquisitionStatus();

	long getAvailableAcquisitionCount();

	long getMaxCount();

	long getCount();

	Date getExpiration();
}
