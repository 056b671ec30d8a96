package com.brilabex.analytics.ccc.apipojos;

/**
 * Stand-in for an anomaly-detection library that is not available: the status of a training job
 * as the training service reports it. Times and durations are kept as the service wrote them.
 */
public class AugmentedStatus {
	private final JobState state;
	private final String message;
	private final String startDateTime;
	private final String endDateTime;
	private final String runTime;
	private final String queuedStartDateTime;
	private final String queuedDuration;
	private final String resultUri;
	private final String id;

	public AugmentedStatus(JobState state, String message, String startDateTime, String endDateTime, String runTime,
			String queuedStartDateTime, String queuedDuration, String resultUri, String id) {
		this.state = state;
		this.message = message;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.runTime = runTime;
		this.queuedStartDateTime = queuedStartDateTime;
		this.queuedDuration = queuedDuration;
		this.resultUri = resultUri;
		this.id = id;
	}

	@Override
	public String toString() {
		return "job " + id + " " + state + (message == null ? "" : ": " + message) + " (queued " + queuedStartDateTime + " for "
				+ queuedDuration + ", ran " + startDateTime + " to " + endDateTime + " in " + runTime + ", result " + resultUri + ")";
	}
}
