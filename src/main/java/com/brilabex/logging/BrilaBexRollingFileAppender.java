/*
 * A Logback rolling file appender that writes each event as usual, then counts ERROR and WARN
 * events in static counters shared by every instance.
 */
package com.brilabex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

public final class BrilaBexRollingFileAppender<E> extends RollingFileAppender<E> {
    // *********************** DATA MEMBERS ******************************
    private static int _errorCount = 0;
    private static int _warnCount = 0;

    @Override
    protected void append(E eventObject) {
        super.append(eventObject);
        // The cast assumes every event is a classic LoggingEvent; any other event type throws
        // ClassCastException here, after the event is already written.
        LoggingEvent evt = (LoggingEvent) eventObject;
        // Any other level, such as INFO, leaves both counters unchanged.
        if (evt.getLevel() == Level.ERROR) {
            _errorCount++;
        } else if (evt.getLevel() == Level.WARN) {
            _warnCount++;
        }
    }

}
