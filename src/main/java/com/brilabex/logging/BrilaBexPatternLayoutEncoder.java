package com.brilabex.logging;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

/**
 * Pattern layout encoder whose layout is a BrilaBexPatternLayout, so %m, %msg and %message go
 * through BrilaBexMessageConverter.
 */
public class BrilaBexPatternLayoutEncoder extends PatternLayoutEncoder {

    /**
     * Same as PatternLayoutEncoder.start, with BrilaBexPatternLayout in place of PatternLayout.
     */
    @Override
    public void start() {
        BrilaBexPatternLayout patternLayout = new BrilaBexPatternLayout();
        patternLayout.setContext(context);
        patternLayout.setPattern(getPattern());
        patternLayout.setOutputPatternAsHeader(isOutputPatternAsHeader());
        patternLayout.start();
        // The layout and started are set only after the new layout has started, replacing any
        // layout set before.
        this.layout = patternLayout;
        started = true;
    }
}
