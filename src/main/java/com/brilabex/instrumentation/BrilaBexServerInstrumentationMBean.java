/*
 * Getter-only contract for the server figures offered for monitoring: event queue size, memory,
 * start and run times, versions and named user count.
 */
package com.brilabex.instrumentation;

public interface BrilaBexServerInstrumentationMBean
{
	public int getEventQueueSize();
	public long getMemoryInUse();
	public long getTotalMemoryAllocated();
	public long getSystemStartTime();
	public long getSystemRunTimeSinceLastRestart();
	public String getSoftwareVersion();
	public String getSchemaVersion();
	int getNamedUserCount();
}
