package com.flexnet.licensing.client;

/**
 * Stand-in for the FlexNet licensing client: a licence that was acquired.
 */
public interface ILicense {
	String getName();

	String getVersion();

	long getCount();
}
