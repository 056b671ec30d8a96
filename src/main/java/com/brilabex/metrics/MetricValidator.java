package com.brilabex.metrics;

import com.google.common.collect.ImmutableList;
import com.brilabex.exceptions.ValidationException;

import java.util.regex.Pattern;

/**
 * Implements a 'denyList' for metric name prefixes, restricting direct access to system (platform) metrics.
 */
public class MetricValidator {
    private static final String PLATFORM = "Platform";

    private MetricValidator() {
    }

    /**
     * Platform is the only denied prefix.
     */
    private static final ImmutableList<String> PLATFORM_BLACKLIST = ImmutableList.of(PLATFORM);

    /**
     * Determine whether access to the given metric name prefix is allowed.
     *
     * Denied access to platform metrics.
     *
     * @param metricNamePrefix to do blacklist verification.
     * @return true if metric access is ok.
     */
    public static boolean isAccessAllowed(String metricNamePrefix) {
        // Each entry is quoted and matched case-insensitively at the start only. "platform.x" and
        // "PlatformFoo" are denied, while "my.Platform" is allowed.
        return PLATFORM_BLACKLIST.stream()
                .noneMatch(blacklistedItem -> Pattern.compile(Pattern.quote(blacklistedItem), Pattern.CASE_INSENSITIVE)
                        .matcher(metricNamePrefix).lookingAt());
    }

    /**
     * Throws validation exception if the given metric name prefix has been blacklisted.
     *
     * @param metricNamePrefix to do blacklist verification.
     */
    public static void throwIfMetricPrefixIsBlacklisted(String metricNamePrefix) {
        // Denied prefixes are rejected with a ValidationException naming the key.
        if (!isAccessAllowed(metricNamePrefix)) {
            throw new ValidationException("Invalid Key Requested: " + metricNamePrefix);
        }
    }
}
