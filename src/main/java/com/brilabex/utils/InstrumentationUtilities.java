/*
 * Times intervals with System.nanoTime and logs them at info level under the instrumentation
 * marker. resetElapsed sets the start, and each logElapsedTime(String) logs the time since then
 * and restarts the interval at its end, so repeated calls time consecutive steps. The last
 * interval is kept for the nanos and millis getters.
 */
package com.brilabex.utils;

import com.brilabex.logging.LogUtilities;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class InstrumentationUtilities 
{
  private static final Logger _logger = LogUtilities.getInstance().getApplicationLogger(InstrumentationUtilities.class);

  public static String LOG_MARKER_NAME = "INSTRUMENTATION"; 
  

  private long _startTime = 0;

  // log marker
  private static Marker _logMarker = MarkerFactory.getMarker(LOG_MARKER_NAME);
  
  public static Marker getLogMarker() { return _logMarker; }

  public InstrumentationUtilities()
  {

  }

  public void resetElapsed() 
  {
    _startTime = System.nanoTime();
  }

  public void logElapsedTime(String message) 
  {
    long start = _startTime;
    long end = System.nanoTime();
    logElapsedTime(start, end, message);
    // Reusing end instead of reading the clock again makes intervals adjoin, so logging time falls
    // into the next interval.
    _startTime = end;
  }

  public void logElapsedTime(long start, long end, String message)
  {
    long current = end;
    // Set even when info logging is off, so the getters still report the last interval.
    _elapsedNanos = current - start;
    // Integer division truncates: 2,999,999 nanos gives 2 millis.
    _elapsedMillis = _elapsedNanos/(1000L*1000L);

    if(_logger.isInfoEnabled())
    {
      Object[] logParams = new Object[]{LOG_MARKER_NAME, getElapsedNanos(), getElapsedMillis(), message};
      _logger.info(getLogMarker(), "{} [elapsed time: {} nanos, {} millis] {}", logParams);
    }
  }

  private long _elapsedNanos = 0;
  public long getElapsedNanos() { return _elapsedNanos; }

  private long _elapsedMillis = 0;
  public long getElapsedMillis() { return _elapsedMillis; }
  

  public void logSystemMessage(String message) 
  {
    if(_logger.isInfoEnabled())
    {
      _logger.info(getLogMarker(), message);
    }
  }

  
}
