package com.flexnet.licensing.client;

/**
 * Stand-in for the FlexNet licensing client: one status entry of a capability response.
 */
public interface IResponseStatus {
	String getDetails();
}
