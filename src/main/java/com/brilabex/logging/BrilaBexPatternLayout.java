package com.brilabex.logging;

import ch.qos.logback.classic.PatternLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Slight modification to pattern layout that uses BrilaBexMessageConverter for the message conversion words
 * (m, msg, message) and keeps every other registered converter
 */
public class BrilaBexPatternLayout extends PatternLayout {

    /**
     * Copy of logback's default converters with only m, msg and message remapped. It is filled
     * once, when the class loads.
     */
    public static final Map<String, String> defaultConverterMap = new HashMap<>();

    static {
        for (String key : PatternLayout.defaultConverterMap.keySet()) {
            if (key.equals("m") || key.equals("msg") || key.equals("message"))
                defaultConverterMap.put(key, BrilaBexMessageConverter.class.getName());
            else
                defaultConverterMap.put(key, PatternLayout.defaultConverterMap.get(key));
        }
    }

    /**
     * PatternLayout resolves conversion words through this map, so %m, %msg and %message use
     * BrilaBexMessageConverter.
     */
    @Override
    public Map<String, String> getDefaultConverterMap() {
        return defaultConverterMap;
    }
}
