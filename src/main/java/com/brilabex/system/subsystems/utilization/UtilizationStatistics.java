/*
 * Each constant of this enum owns a metric-name prefix and decides how metrics under that prefix
 * are timed, removed and reported. beginStatistic stores a System.nanoTime() start in
 * ThreadLocalContext under the statistic name. endStatistic reads that start back and adds the
 * elapsed nanoseconds to a uniform long statistic in Metrics; both steps run only while
 * getStatisticsEnabled() is true. resetStatistics and reportStatistics turn their components into
 * a predicate on metric names and pass it to MetricsStateManager.removeMatchingMetrics or
 * UtilizationInfoTableReporter.report. The predicate is either a case-insensitive prefix test or a
 * full match against the regex from buildRegex. Settings come from the UtilizationSubsystem found
 * through SubsystemManager on each call, with fixed fallbacks when it is absent.
 */
package com.brilabex.system.subsystems.utilization;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metrics.IStatistic;
import com.brilabex.metrics.Metrics;
import com.brilabex.metrics.MetricsStateManager;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Every constant must implement resetStatistics and reportStatistics. buildRegex is overridden
 * only by ENTITY and UITELEMETRY, and writeBatchStatistics only by UITELEMETRY; on any other
 * constant both throw UnsupportedOperationException.
 */
public enum UtilizationStatistics {

    /**
     * The prefix equals STATISTICS_PREFIX, and every other constant's prefix starts with it, so
     * ALL's prefix test covers the names of all the other constants.
     */
    ALL("twx.stats") {
        /**
         * {@code ALL} is a collection of statistics and as such no timings are captured for it
         *
         * @return {@code false}
         */
        @Override
        protected boolean getStatisticsEnabled() {
            return false;
        }

        // With getStatisticsEnabled() returning false, the inherited method would silently do
        // nothing; overriding it turns any attempt to time ALL into an error.
        @Override
        public void beginStatistic(String statisticName) {
            throw new BrilabexRuntimeException(
                    "beginStatistic not supported for this statistic type '" + name() + "'");
        }

        @Override
        public void endStatistic(String statisticName) {
            throw new BrilabexRuntimeException(
                    "endStatistic not supported for this statistic type '" + name() + "'");
        }

        @Override
        protected void resetStatistics(final String... components) throws Exception {

            // Only components[0] is read; any further components are ignored. A missing or blank
            // first component removes every metric under the prefix.
            if (components == null || components.length == 0 || StringUtilities.isBlank(components[0])) {

                MetricsStateManager.getInstance().removeMatchingMetrics(
                        (name, statistic) ->
                                name.toLowerCase().startsWith(getPrefix().toLowerCase()
                                )
                );

            } else {

                final String filterNamePrefix = components[0];

                // The filter must itself carry the prefix, compared case-insensitively:
                // "TWX.Stats.query" is accepted, while "query" is rejected with a bad-request
                // InvalidRequestException.
                if (!filterNamePrefix.toLowerCase().startsWith(getPrefix().toLowerCase())) {

                    throw new InvalidRequestException(
                            "The filterNamePrefix must start with " + getPrefix(),
                            RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
                    );

                }

                // Both sides are lowercased, so the filter "twx.stats.query" also removes
                // "TWX.STATS.Query.x".
                MetricsStateManager.getInstance().removeMatchingMetrics(
                        (name, statistic) ->
                                name.toLowerCase().startsWith(
                                        filterNamePrefix.toLowerCase()
                                )
                );

            }

        }

        @Override
        protected InfoTable reportStatistics(final String... components) throws Exception {

            // Uses the same component rules as resetStatistics, but selects rows for the report
            // instead of deleting metrics.
            if (components == null || components.length == 0 || StringUtilities.isBlank(components[0])) {

                return UtilizationInfoTableReporter.report(
                        (name, statistic) ->
                                name.toLowerCase().startsWith(
                                        getPrefix().toLowerCase()
                                ),
                        this
                );

            } else {

                final String filterNamePrefix = components[0];

                // Rejects a filter that does not begin with the prefix, before any reporting is
                // done.
                if (!filterNamePrefix.toLowerCase().startsWith(getPrefix().toLowerCase())) {

                    throw new InvalidRequestException(
                            "The filterNamePrefix must start with " + getPrefix().toLowerCase(),
                            RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST
                    );

                }

                return UtilizationInfoTableReporter.report(
                        (name, statistic) ->
                                name.toLowerCase().startsWith(
                                        filterNamePrefix.toLowerCase()
                                ),
                        this
                );

            }
        }
    },

    /**
     * Components are ignored in both methods; reset and report always act on every name under this
     * prefix, compared case-insensitively.
     */
    AUTHENTICATION("twx.stats.authentication") {
        @Override
        protected void resetStatistics(String... components) throws Exception {

            MetricsStateManager.getInstance().removeMatchingMetrics(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase())
            );

        }

        @Override
        protected InfoTable reportStatistics(String... components) throws Exception {

            return UtilizationInfoTableReporter.report(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase()),
                    this
            );
        }
    },

    ENTITY("twx.stats.entity") {

        // Builds an anchored regex for names shaped prefix.name.characteristic.target, optionally
        // followed by ".timedout". A missing, blank or "*" name or target becomes ".*". For
        // example, prefix "twx.stats.entity" with ("Thing1", "*", "") gives
        // ^\Qtwx.stats.entity\E\Q.\EThing1\Q.\E.*\Q.\E.*(\Q.\Etimedout)?$.
        @Override
        protected String buildRegex(String prefix, String... components) {

            final StringBuilder regexBuilder = new StringBuilder();

            regexBuilder.append("^");
            regexBuilder.append(Pattern.quote(prefix));
            regexBuilder.append(Pattern.quote("."));

            String name = FILTER_WILDCARD;

            // Varargs called with no arguments give an empty array, so each component is read only
            // after a length check.
            if (components.length > 0) {

                name = components[0];
            }

            if (StringUtilities.isBlank(name)) {

                name = FILTER_WILDCARD;
            }

            if (FILTER_WILDCARD.equals(name)) {

                regexBuilder.append(REGEX_WILDCARD);
            } else {

                // The name is appended unquoted, so any regex metacharacters in it act as regex
                // syntax.
                regexBuilder.append(name);
            }

            regexBuilder.append(Pattern.quote(COMPONENT_DELIMETER));

            String characterisic = FILTER_WILDCARD;

            if (components.length > 1) {

                characterisic = components[1];
            }

            // The characteristic has no blank check, unlike the name and target: an empty string
            // is quoted and matches only an empty segment.
            if (FILTER_WILDCARD.equals(characterisic)) {

                regexBuilder.append(REGEX_WILDCARD);
            } else {

                // Quoting makes the characteristic match literally.
                regexBuilder.append(Pattern.quote(characterisic));
            }

            regexBuilder.append(Pattern.quote(COMPONENT_DELIMETER));

            String target = FILTER_WILDCARD;

            if (components.length > 2) {

                target = components[2];
            }

            if (StringUtilities.isBlank(target)) {

                target = FILTER_WILDCARD;
            }

            if (FILTER_WILDCARD.equals(target)) {

                regexBuilder.append(REGEX_WILDCARD);
            } else {

                // Like the name, the target is inserted as regex text rather than quoted.
                regexBuilder.append(target);
            }

            // adds optional component for timed-out statistics
            regexBuilder.append("(" + Pattern.quote(COMPONENT_DELIMETER) + RESULT_TIMEDOUT + ")?");

            // Together with "^", this forces String.matches to cover the whole metric name.
            regexBuilder.append("$");

            return regexBuilder.toString();
        }

        @Override
        protected void resetStatistics(String... components) throws Exception {

            // A blank first component removes everything under the prefix, compared
            // case-insensitively.
            if (components == null || components.length == 0 || StringUtilities.isBlank(components[0])) {

                MetricsStateManager.getInstance().removeMatchingMetrics(
                        (name, statistic) ->
                                name.toLowerCase().startsWith(getPrefix().toLowerCase())
                );

            } else if (components.length == 3) {

                // String.matches is case-sensitive, unlike the prefix branch above.
                MetricsStateManager.getInstance().removeMatchingMetrics(
                        (name, statistic) ->
                                name.matches(buildRegex(getPrefix(), components))
                );
            }
        }

        @Override
        protected InfoTable reportStatistics(String... components) throws Exception {

            // The regex is always used here. With no components it is prefix.(.*).(.*).(.*), which
            // needs at least three more delimiters after the prefix, matching the
            // name.characteristic.target form produced by buildStatisticName.
            return UtilizationInfoTableReporter.report(
                    (name, statistic) ->
                            name.matches(buildRegex(getPrefix(), components)),
                    this
            );

        }

    },

    /**
     * Timing is switched off for this constant, so the inherited beginStatistic and endStatistic
     * do nothing; reset and report still act on the prefix.
     */
    PERSISTENCE("twx.stats.persistence") {

        @Override
        protected boolean getStatisticsEnabled() {

            return false;
        }

        @Override
        protected void resetStatistics(String... components) throws Exception {

            MetricsStateManager.getInstance().removeMatchingMetrics(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase())
            );
        }

        @Override
        protected InfoTable reportStatistics(String... components) throws Exception {

            return UtilizationInfoTableReporter.report(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase()),
                    this
            );

        }

    },

    QUERY("twx.stats.query") {

        @Override
        protected void resetStatistics(String... components) throws Exception {

            MetricsStateManager.getInstance().removeMatchingMetrics(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase())
            );
        }

        @Override
        protected InfoTable reportStatistics(String... components) throws Exception {

            return UtilizationInfoTableReporter.report(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase()),
                    this
            );
        }
    },

    /**
     * Timing is off here as well, and reportStatistics returns null instead of a table, so callers
     * must handle a null result.
     */
    TRANSMISSION("twx.stats.transmission") {

        @Override
        protected boolean getStatisticsEnabled() {

            return false;
        }

        @Override
        protected void resetStatistics(String... components) {

            MetricsStateManager.getInstance().removeMatchingMetrics(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase())
            );
        }

        @Override
        protected InfoTable reportStatistics(String... components) {

            return null;
        }
    },

    UITELEMETRY("twx.stats.ui") {

        // Each row must hold a String "key", a JSONObject "value" with a "values" array, and an
        // Integer "type" code. Any failure within a row is caught and logged at debug level, and
        // processing moves on to the next row. Metrics already updated from that row are kept.
        @Override
        public void writeBatchStatistics(InfoTable statisticsData) {

            // A null table is logged at debug level and treated as an empty batch.
            if (statisticsData == null) {

                _logger.debug(
                        "{}.writeBatchStatistics - statisticsData was null. No statistics registered.",
                        name()
                );

                return;
            }

            final ValueCollectionList rows = statisticsData.getRows();
            final int rowsCount = rows.getRowCount();

            for (int i = 0; i < rowsCount; i++) {

                final ValueCollection row = rows.getRow(i);

                try {

                    final String key = (String) row.getValue("key");
                    final JSONObject value = (JSONObject) row.getValue("value");
                    final JSONArray arrayValues = value.getJSONArray("values");
                    // The code is narrowed to a byte, so values outside -128..127 wrap; for
                    // example, 257 becomes 1.
                    final Byte code = ((Integer) row.getValue("type")).byteValue();

                    int count = arrayValues.length();

                    BatchStatisticType bsType = BatchStatisticType.getBatchStatisticType(code);

                    // An unknown code skips the whole row after logging it.
                    if (bsType == null) {
                        logRowMessage(
                                i,
                                String.format(
                                        "The type \"%d\" is an invalid statistic type.",
                                        code
                                )
                        );

                    } else {

                        // Each element of the values array produces one update of the statistic
                        // named by key.
                        for (int j = 0; j < count; j++) {

                            switch (bsType) {

                                // The element's content is ignored here; each element adds one
                                // fixed sample of 1 ms (1,000,000 ns). A values array of three
                                // entries therefore raises the statistic's count by three.
                                case COUNT:
                                    IStatistic<Long, Double> stat =
                                            Metrics.longValue()
                                                    .statistic()
                                                    .uniform(key);

                                    stat.update(
                                            TimeUnit.MILLISECONDS.toNanos(1),
                                            getStatisticsPersistenceEnabled()
                                    );

                                    break;

                                // Each element is read as milliseconds and stored as nanoseconds;
                                // for example, 250 becomes 250,000,000 ns.
                                case DURATION:
                                    try {

                                        long time = arrayValues.getLong(j);
                                        long duration = TimeUnit.MILLISECONDS.toNanos(time);

                                        Metrics.longValue().statistic().uniform(key).update(
                                                duration,
                                                getStatisticsPersistenceEnabled()
                                        );

                                    } catch (JSONException jse) {

                                        // A non-numeric element is logged and skipped, and the
                                        // remaining elements of the row are still recorded.
                                        logRowMessage(
                                                i,
                                                String.format(
                                                        "The value at index %d is not a long value",
                                                        j
                                                )
                                        );

                                    }

                                    break;

                                // Sits inside the element loop, so this message is logged once per
                                // array element.
                                default:
                                    logRowMessage(
                                            i,
                                            String.format(
                                                    "The type \"%s\" is valid but not supported for %s.",
                                                    bsType.toString(),
                                                    name()
                                            )
                                    );
                            }
                        }
                    }

                } catch (Exception e) {

                    // The exception text is appended to the row message and logged at debug level
                    // only.
                    logRowMessage(
                            i,
                            String.format(
                                    "Message is %s",
                                    e
                            )
                    );
                }
            }
        }

        // Formats a debug message that names the constant and the zero-based row index.
        private void logRowMessage(int row, String message) {

            String msg = String.format(
                    "%s.writeBatchStatistics - Row %d is invalid. %s",
                    name(),
                    row,
                    message
            );

            _logger.debug(msg);

        }

        // Builds an anchored regex under "prefix." from the filter components, where "*" inside a
        // component is a wildcard and all other text is matched literally. For example,
        // "twx.stats.ui.page*load" loses its leading prefix and becomes
        // ^\Qtwx.stats.ui.\E\Qpage\E.*\Qload\E$. With null or no components the result is prefix
        // followed by ".*".
        @Override
        protected String buildRegex(String prefix, String... components) {

            final StringBuilder regexBuilder = new StringBuilder(64);

            regexBuilder.append('^').append(Pattern.quote(prefix + "."));

            if (components != null && components.length > 0) {

                String pattern;

                // Successive components are appended directly after one another, with no delimiter
                // inserted between them.
                for (int i = 0; i < components.length; i++) {

                    pattern = components[i];

                    // A blank component means "*". Only the first component has a leading
                    // "prefix." stripped, and that test is case-sensitive.
                    if (StringUtilities.isBlank(pattern)) pattern = FILTER_WILDCARD;

                    else if (i == 0 && (pattern.startsWith(prefix + ".")))
                        pattern = pattern.substring(prefix.length() + 1);    //strip prefix

                    if (FILTER_WILDCARD.equals(pattern)) regexBuilder.append(".*");
                    else {

                        // A leading asterisk yields an empty first token, so "*load" becomes
                        // \Q\E.*\Qload\E, which works as a leading wildcard.
                        String[] tokens = pattern.split("\\*");

                        // A component made only of asterisks, such as "**", splits to no tokens
                        // and is matched literally as asterisks.
                        if (tokens.length == 0)  //if it saw only asterisks
                            regexBuilder.append(Pattern.quote(pattern));
                        else {
                            for (int j = 0; j < tokens.length; j++) {
                                regexBuilder.append(Pattern.quote(tokens[j]));

                                if (j < tokens.length - 1) regexBuilder.append(".*");
                            }

                            //the split operation drops a trailing asterisk, so a trailing wildcard
                            //has to be added explicitly
                            if (pattern.endsWith("*")) regexBuilder.append(".*");
                        }
                    }
                }
            } else regexBuilder.append(".*");

            regexBuilder.append('$');

            return regexBuilder.toString();
        }

        @Override
        protected void resetStatistics(String... components) throws Exception {

            // The regex is built once and reused for every name, and the match is case-sensitive.
            final String regex = buildRegex(getPrefix(), components);

            MetricsStateManager.getInstance().removeMatchingMetrics(
                    (name, statistic) -> name.matches(regex)
            );
        }

        @Override
        protected InfoTable reportStatistics(String... components) throws Exception {

            // Uses the same regex rules as resetStatistics for choosing the rows to report.
            final String regex = buildRegex(getPrefix(), components);

            return UtilizationInfoTableReporter.report(
                    (name, statistic) -> name.matches(regex),
                    this
            );

        }
    },

    /**
     * Components are ignored; reset and report act on every name under this prefix, compared
     * case-insensitively.
     */
    VISIBILITYPERMISSIONS("twx.stats.perms.vis") {

        @Override
        protected void resetStatistics(String... components) throws Exception {

            MetricsStateManager.getInstance().removeMatchingMetrics(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase())
            );
        }

        @Override
        protected InfoTable reportStatistics(String... components) throws Exception {

            return UtilizationInfoTableReporter.report(
                    (name, statistic) -> name.toLowerCase().startsWith(getPrefix().toLowerCase()),
                    this
            );
        }
    };

    /**
     * Separates the prefix and components in built names and in the ENTITY regex.
     */
    private static final String COMPONENT_DELIMETER = ".";

    public static final String STATISTICS_PREFIX = "twx.stats";
    public static final String CHARACTERISTIC_SUBSCRIPTIONS = "subscriptions";
    /**
     * Used as an optional final name component that the ENTITY regex accepts.
     */
    public static final String RESULT_TIMEDOUT = "timedout";

    private static final Logger _logger = LogUtilities.getInstance()
            .getApplicationLogger(UtilizationStatistics.class);

    /**
     * This is the regex fragment that is substituted for the user-facing "*" token below.
     */
    private static final String REGEX_WILDCARD = ".*";
    private static final String FILTER_WILDCARD = "*";

    /**
     * The subsystem is looked up afresh on every call, so each setting getter sees the current
     * instance. The result is empty when no entity is registered under the subsystem name.
     */
    private static Optional<UtilizationSubsystem> getUtilizationSubsystem() {

        return Optional.ofNullable(
                (UtilizationSubsystem) SubsystemManager
                        .getInstance()
                        .getEntityDirect(
                                UtilizationSubsystem.getSubsystemName()
                        )
        );
    }

    /**
     * Every name built, reset or reported by a constant begins with this value.
     */
    private final String prefix;

    UtilizationStatistics(String prefix) {

        this.prefix = prefix;
    }

    public String getPrefix() {

        return prefix;
    }

    /**
     * Records the current time for the specified statisticName if statistics are enabled. If the
     * statisticName is blank nothing is done. This method should not perform any name manipulation
     * (building/validating) outside of whitespace; any manipulation/built logic correct to a given
     * {@link com.brilabex.system.subsystems.utilization.UtilizationStatistics} should be done
     * prior to passing in the statisticName. If no name prefix is expected for the invoking type it
     * should be added before passing the statisticName; see {@link #reportStatistics(String[])} and
     * {@link #resetStatistics(String[])} for more information.
     *
     * @param statisticName name of statistic to be recorded
     * @see #endStatistic(String)
     */
    public void beginStatistic(String statisticName) {

        // Uses nanoTime because only the difference matters to endStatistic; it is not a
        // wall-clock time.
        if (getStatisticsEnabled() && StringUtilities.isNotBlank(statisticName))
            ThreadLocalContext.setStatisticStartTime(statisticName, System.nanoTime());
    }

    /**
     * Computes and registers the elapsed time (end of the specified statisticName minus its start
     * time) if statistics are enabled. If the specified statisticName was never started or the
     * statistic name is blank, no elapsed time is computed. This method should not perform any name
     * manipulation (building/validating) outside of whitespace; any manipulation/built logic correct
     * to a given {@link UtilizationStatistics} should be done prior to passing in the statisticName.
     * If no name prefix is expected for the invoking type it should be added before passing the
     * statisticName; see {@link #reportStatistics(String[])} and {@link #resetStatistics(String[])}
     * for more information.
     *
     * @param statisticName name of statistic to be recorded
     * @see #beginStatistic(String)
     */
    public void endStatistic(String statisticName) {

        // No duration is recorded when statistics are disabled at end time, even if beginStatistic
        // stored a start.
        if (getStatisticsEnabled() && StringUtilities.isNotBlank(statisticName)) {

            final Long startTime = ThreadLocalContext.getStatisticStartTime(statisticName);

            if (startTime != null) {

                // The elapsed time is in nanoseconds, the same unit that UITELEMETRY's batch
                // writes use.
                long duration = System.nanoTime() - startTime;

                Metrics.longValue().statistic().uniform(statisticName).update(
                        duration,
                        getStatisticsPersistenceEnabled()
                );
            }
        }
    }

    /**
     * Falls back to false, so no timings are taken while the subsystem is not registered.
     */
    protected boolean getStatisticsEnabled() {

        final Optional<UtilizationSubsystem> utilizationSubsystem = getUtilizationSubsystem();

        if (utilizationSubsystem.isPresent()) {

            return utilizationSubsystem.get().getStatisticsEnabled();
        }

        return false;
    }

    /**
     * Unlike the other getters, this falls back to true, so entity names collapse to "aggregate"
     * when the subsystem is absent.
     */
    protected boolean getEntityNameAggregationEnabled() {

        final Optional<UtilizationSubsystem> utilizationSubsystem = getUtilizationSubsystem();

        if (utilizationSubsystem.isPresent()) {

            return utilizationSubsystem.get().getEntityNameAggregationEnabled();
        }

        return true;
    }

    public static Boolean getShowPercentiles() {

        final Optional<UtilizationSubsystem> utilizationSubsystem = getUtilizationSubsystem();

        if (utilizationSubsystem.isPresent()) {

            return utilizationSubsystem.get().getShowPercentiles();
        }

        return false;
    }

    /**
     * Passed as the second argument of every statistic update in this enum; it falls back to
     * false.
     */
    protected Boolean getStatisticsPersistenceEnabled() {

        final Optional<UtilizationSubsystem> utilizationSubsystem = getUtilizationSubsystem();

        if (utilizationSubsystem.isPresent()) {

            return utilizationSubsystem.get().getStatisticsPersistenceEnabled();
        }

        return false;
    }

    protected abstract void resetStatistics(String... components) throws Exception;

    protected abstract InfoTable reportStatistics(String... components) throws Exception;

    /**
     * Passing a null result produces a three-component name.
     */
    public String buildStatisticName(IServiceProvider serviceProvider,
                                     String characteristic,
                                     String target) {

        return buildStatisticName(
                serviceProvider,
                characteristic,
                target,
                null
        );
    }

    public String buildStatisticName(IServiceProvider serviceProvider,
                                     String characteristic,
                                     String target,
                                     String result) {

        characteristic = characteristic.toLowerCase();

        // Only a RootEntity goes through the overload that applies aggregation and replaces blanks
        // with "unknown". Any other provider is named directly, and its blank characteristic or
        // target is passed through unchanged.
        if (serviceProvider instanceof RootEntity) {

            return buildStatisticName(
                    (RootEntity) serviceProvider,
                    characteristic,
                    target,
                    result
            );
        } else if (serviceProvider == null) {

            // A null provider is named "unknown"; the result is added as a fourth component only
            // if it is non-blank.
            if (StringUtilities.isNotBlank(result)) {

                return buildStatisticName(
                        "unknown",
                        characteristic,
                        target,
                        result
                );
            } else {

                return buildStatisticName(
                        "unknown",
                        characteristic,
                        target
                );
            }
        } else {

            if (StringUtilities.isNotBlank(result)) {

                return buildStatisticName(
                        serviceProvider.getName(),
                        characteristic,
                        target,
                        result
                );
            } else {

                return buildStatisticName(
                        serviceProvider.getName(),
                        characteristic,
                        target
                );
            }
        }
    }

    public String buildStatisticName(RootEntity rootEntity,
                                     String characteristic,
                                     String target) {

        return buildStatisticName(
                rootEntity,
                characteristic,
                target,
                null
        );
    }

    /**
     * Builds prefix.entity.characteristic.target with an optional .result. For example, ENTITY
     * with aggregation on, characteristic "Subscriptions", blank target and result "timedout"
     * gives "twx.stats.entity.aggregate.subscriptions.unknown.timedout".
     */
    public String buildStatisticName(RootEntity rootEntity,
                                     String characteristic,
                                     String target,
                                     String result) {

        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(getPrefix());

        // The array has a fourth slot only for a non-blank result, so no empty trailing component
        // is ever joined.
        final String[] components = new String[StringUtilities.isNotBlank(result) ? 4 : 3];

        // A null entity takes priority over aggregation and is named "unknown".
        if (rootEntity == null) {

            components[0] = "unknown";

        } else if (getEntityNameAggregationEnabled()) {

            components[0] = "aggregate";
        } else {

            components[0] = rootEntity.getName();
        }

        if (StringUtilities.isNotBlank(characteristic)) {
            components[1] = characteristic.toLowerCase();
        } else {
            components[1] = "unknown";
        }

        if (StringUtilities.isNotBlank(target)) {

            components[2] = target;
        } else {

            components[2] = "unknown";
        }

        if (StringUtilities.isNotBlank(result)) {

            components[3] = result;
        }

        return buildStatisticName(components);
    }

    /**
     * Joins the prefix and each component with "."; for example, QUERY with ("a", "b") gives
     * "twx.stats.query.a.b", and with no components it gives the prefix alone.
     */
    public String buildStatisticName(String... components) {

        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(getPrefix());

        for (String component : components) {

            stringBuilder.append(COMPONENT_DELIMETER);
            stringBuilder.append(component);
        }

        return stringBuilder.toString();
    }

    /**
     * Processes the content in the {@link InfoTable} and stores it in the metric registry. This
     * method will not return a value upon successfully storing the metrics i.e. {@code null}.
     * <p>
     * All other invoking classes of this method should throw an
     * {@link UnsupportedOperationException} or other similar error.
     * <p>
     * The primary use of this method is to process client-side metrics batch submissions.
     *
     * @param statisticsData {@link InfoTable} containing a collection of entries to be stored as
     *                       metrics
     */
    public void writeBatchStatistics(InfoTable statisticsData) {

        // Only UITELEMETRY accepts batch submissions; every other constant rejects them here.
        throw new UnsupportedOperationException();
    }

    protected String buildRegex(String prefix, String... components) {

        // Only ENTITY and UITELEMETRY supply a regex, and the prefix-only constants never call
        // this method.
        throw new UnsupportedOperationException();
    }
}
