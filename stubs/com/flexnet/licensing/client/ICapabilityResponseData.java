package com.flexnet.licensing.client;

import java.util.List;

/**
 * Stand-in for the FlexNet licensing client: a processed capability response.
 */
public interface ICapabilityResponseData {
	List<IFeature> getFeatures();

	List<IResponseStatus> getResponseStatus();
}
