/*
 * Holds AlertSummaryList instances keyed by string in a ConcurrentHashMap, so threads can look up
 * and replace whole lists concurrently.
 */
package com.brilabex.system.subsystems.alerts.summary;

import java.util.concurrent.ConcurrentHashMap;

/**
 * As a ConcurrentHashMap, it rejects null keys and null values with a NullPointerException.
 */
public final class AlertSummaryCollection  extends ConcurrentHashMap<String,AlertSummaryList> {
  // construction
  public AlertSummaryCollection() {
    super();
  }  
}
