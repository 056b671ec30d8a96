/*
 * Immutable holder for a platform ID that Jackson can build from JSON through the annotated
 * creator constructor.
 */
package com.brilabex.system.clustering;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class BrilabexPayload {
	private final String platformId;
	
	@JsonCreator
	public BrilabexPayload(@JsonProperty("platformId") String platformId) {
		this.platformId = platformId;
	}
	public String getPlatformId() {
		return platformId;
	}
}
