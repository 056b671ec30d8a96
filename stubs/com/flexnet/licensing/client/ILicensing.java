package com.flexnet.licensing.client;

/**
 * Stand-in for the FlexNet licensing client: one licensing instance, giving its licence manager
 * and its administration.
 */
public interface ILicensing {
	ILicenseManager getLicenseManager();

	IAdministration getAdministration();
}
