package com.brilabex.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Simple class used to assist in time keeping of events.
 * This class can be used to store a start time for a specified key, and perform calculations for how much time elapsed.
 */
public class StopWatch {

    /**
     * A concurrent map lets several threads start and stop timers. Timers with the same key
     * overwrite each other.
     */
    private ConcurrentHashMap<String, Long> timers;

    public StopWatch() {
        timers = new ConcurrentHashMap<>();
    }

    /**
     * Starts a new timer for a specific key. If a timer with this key has already been started,
     * it is replaced with a start time of right now.
     * @param key the name of the timer to store the start time
     */
    public void start(String key) {
        // nanoTime is only meaningful as a difference between readings in the same JVM, never as a
        // wall-clock time.
        timers.put(key, System.nanoTime());
    }

    /**
     * Stops the timer associated with a specific key and removes it from storage.
     * @param key The timer to stop
     * @return Elapsed time in nanoseconds, 0 if never started
     */
    public long stop(String key) {
        Long start = timers.remove(key);
        if (start != null) {
            return (System.nanoTime() - start);
        }
        return 0;
    }

    /**
     * Calculates the elapsed time as of the moment this is called, but does not clear the timer
     * This allows this stopwatch to be reused.
     * @param key The timer to read
     * @return Elapsed time in nanoseconds, 0 if never started
     */
    public long elapsed(String key) {
        Long start = timers.get(key);
        if (start != null) {
            return (System.nanoTime() - start);
        }
        return 0;
    }

    /**
     * Calculates the elapsed time and returns it in a formatted string.
     * Does not remove the timer.
     * @param key The timer to report
     * @return Elapsed time as a formatted string
     */
    public String elapsedAndReport(String key) {
        long runtimeNS = elapsed(key);
        // An elapsed time of 0 is reported as nothing recorded, the same as a key that was never
        // started.
        if (runtimeNS > 0) {
            return report(runtimeNS);
        }
        return "No time recorded for " + key;
    }

    /**
     * Stops the timer and returns the elapsed time in a formatted string
     * @param key The timer to stop
     * @return Elapsed time as a formatted string
     */
    public String stopAndReport(String key) {
        // The timer is removed even when the report says nothing was recorded.
        long runtimeNS = stop(key);
        if (runtimeNS > 0) {
            return report(runtimeNS);
        }
        return "No time recorded for " + key;
    }

    /**
     * Formats a time in nanoseconds into a readable format
     * @param runtimeNS
     * @return runtimeNS broken into minutes, seconds, milliseconds
     */
    public String report(long runtimeNS) {
        // Example: 125500000000 ns gives "2m 5s 500ms". Anything under 1 ms is dropped, so input
        // under 1 ms gives an empty string. A zero milliseconds part leaves a trailing space, as
        // in "2m 5s ".
        StringBuffer buffer = new StringBuffer();

        // convert truncates, so each unit holds whole amounts only, and the remainder carries on
        // to the next smaller unit.
        long minutes = TimeUnit.MINUTES.convert(runtimeNS, TimeUnit.NANOSECONDS);
        if (minutes > 0) {
            buffer.append(minutes).append("m ");
            runtimeNS -= TimeUnit.MINUTES.toNanos(minutes);
        }
        long seconds = TimeUnit.SECONDS.convert(runtimeNS, TimeUnit.NANOSECONDS);
        if (seconds > 0) {
            buffer.append(seconds).append("s ");
            runtimeNS -= TimeUnit.SECONDS.toNanos(seconds);
        }
        long milliseconds = TimeUnit.MILLISECONDS.convert(runtimeNS, TimeUnit.NANOSECONDS);
        if (milliseconds > 0) {
            buffer.append(milliseconds).append("ms");
            runtimeNS -= TimeUnit.MILLISECONDS.toNanos(milliseconds);
        }

        return buffer.toString();
    }

}
