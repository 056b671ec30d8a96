package com.brilabex.logging;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.utils.predicate.FiltersPredicate;
import com.brilabex.utils.predicate.NameAndDatePredicate;

import java.io.BufferedReader;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.joda.time.DateTime;

/**
 * A singular log processor, which is instantiated per LogType and manages processing a request to access a particular types log file.
 */
public final class LogProcessor {

    /**
     * Delimiters of the sections in a log line.
     */
    private final static String endBracketDelimiter = "]";
    /**
     * A line is read as "<date> <time> [L: ...] ... [T: ...] <message>". Each section's value ends
     * at its first "]".
     */
    private final static String endBracketSpaceDelimiter = endBracketDelimiter + " ";
    private final static String levelDelimiter = "[L: ";
    private final static String originDelimiter = "[O: ";
    private final static String instanceDelimiter = "[I: ";
    private final static String threadDelimiter = "[T: ";
    private final static String sessionDelimiter = "[S: ";
    private final static String platformIdDelimiter = "[P: ";
    private final static String userDelimiter = "[U: ";

    /*
     *   Log type whose files are processed; its name selects the matching log files.
     */
    private final LogType _logType;

    LogProcessor(LogType logType) {
        this._logType = logType;
    }

    /**
     * Searches the log files for LogEntry rows matching the supplied time range and filters.
     */
    InfoTable queryLogEntries(final DateTime start, final DateTime end, IFilter filters, final int maxItems, boolean oldestFirst) throws Exception {
        // False makes a line that throws while parsing get skipped instead of aborting the query.
        final boolean failOnUnparsableLines = false; // throw exception on unparsable lines
        final InfoTable results = createEmptyInfoTable();
        if (filters != null) {
            // Resolved against the LogEntry data shape, so filter fields match the keys put into
            // each ValueCollection.
            filters.resolveFields(results.getDataShape());
        }
        String logDirectory = PlatformSettings.getInstance().getLogLocation();
        final boolean isStandaloneMode = BrilaBexServer.getInstance().isStandAloneMode();
        // Files.walk descends into subdirectories and holds directory handles until the stream is
        // closed, hence try-with-resources.
        try (Stream<Path> streamPath = Files.walk(Paths.get(logDirectory))
                .filter(path -> Files.isRegularFile(path))) {
            // scanLines stops only after a whole file, so it can return more than maxItems; limit
            // trims the excess. A negative maxItems makes limit throw IllegalArgumentException.
            ValueCollectionList logEntryList =
                    scanLines(
                            streamPath,
                            start,
                            end,
                            isStandaloneMode,
                            _logType.name(),
                            new FiltersPredicate(filters),
                            oldestFirst,
                            maxItems,
                            failOnUnparsableLines)
                            .stream()
                            .limit(maxItems)
                            .collect(
                                    ValueCollectionList::new,
                                    ArrayList::add,
                                    ArrayList::addAll
                            );
            results.setRows(logEntryList);
        }
        return results;
    }

    private DateTime parseTimestamp(final String logRecord) {

        DateTime dt = null;
        int dateBegin = 0;
        // No space gives -1 here, so substring throws and null is returned. Any line with an
        // unexpected layout yields null the same way.
        int dateEnd = logRecord.indexOf(' ');
        int timeBegin = dateEnd + 1;
        // The -1 drops the space before "[L: ". A missing "[L: " gives -2, which throws.
        int timeEnd = logRecord.indexOf(levelDelimiter) - 1;
        try {
            String d = logRecord.substring(dateBegin, dateEnd).trim();
            String t = logRecord.substring(timeBegin, timeEnd).trim();
            dt = new DateTime(d + "T" + t);
        } catch (Exception ignore) {
        }
        return dt;
    }

    private final String parseSection(final String logRecord, final String beginDelimiter, final String endDelimiter) {

        final int offset = beginDelimiter.length();
        final int start = logRecord.indexOf(beginDelimiter);
        // Searching from start finds the "]" that closes this section, not an earlier one.
        final int end = logRecord.indexOf(endDelimiter, start);
        return logRecord.substring(start + offset, end).trim();
    }

    private final String parseMessage(final String logRecord) {

        // The message is the text after the first "] " that follows the last "[T: ". The +1 below
        // skips the "]", and trim drops the space.
        int start = logRecord.lastIndexOf(threadDelimiter);
        int end = logRecord.indexOf(endBracketSpaceDelimiter, start);
        return logRecord.substring(end + 1).trim();
    }

    private final static InfoTable createEmptyInfoTable() {
        InfoTable dt;
        try {
            dt =
                    InfoTableInstanceFactory.createInfoTableFromDataShape(
                            RelationshipTypes.BrilabexRelationshipTypes.LogEntry.name());
        } catch (Exception ignore) {
            // if for any reason the data shape is not found, then return an empty InfoTable
            dt = new InfoTable();
        }

        return dt;
    }

    /**
     * Selects the log files matching the log type and time range, orders them by path, and collects from each file
     * the entries within the time range that pass the given filter, until at least maxItems entries are collected.
     *
     * @param oldestFirst True if the oldest elements should be generated first, false if the newest elements should be generated first.
     * @return Returns a list of Value Collections, filtered by the given timestamp and filters.
     * @throws Exception If there was an unrecoverable error parsing a log entry and
     *                   failOnUnparsableLines is set to true, or if there was an error reading log entries from the given path.
     */
    private List<ValueCollection> scanLines(Stream<Path> paths, DateTime start, DateTime end, boolean isStandaloneMode, String logType, FiltersPredicate valueFilter, boolean oldestFirst, int maxItems, boolean failOnUnparsableLines) throws Exception {
        Stream<Path> filteredPaths = paths
                .filter(new NameAndDatePredicate(start, end, logType));

        List<Path> listOfFiles;
        DateTime today = DateTime.now();
        if (isStandaloneMode) {
            // Outside the predicate, the active file is added only if it exists and today is in
            // range. It goes last for oldest-first and first for newest-first.
            Path activeLogFileName = Paths.get(LogbackUtilities.getLogFilePath(PlatformSettings.getInstance().getLogLocation(), logType));
            // Save the active file for later because either it's the newest or the oldest file
            if (oldestFirst) {
                // Order is lexicographic by path, so files come out in time order only as far as
                // their names sort that way.
                listOfFiles = filteredPaths
                        .sorted()
                        .collect(
                                ArrayList::new,
                                ArrayList::add,
                                ArrayList::addAll
                        );
                if (DateUtilities.dateIsIncluded(today, start, end) && Files.exists(activeLogFileName)) {
                    listOfFiles.add(activeLogFileName);
                }
            } else {
                listOfFiles = filteredPaths
                        .sorted(Comparator.reverseOrder())
                        .collect(
                                ArrayList::new,
                                ArrayList::add,
                                ArrayList::addAll
                        );
                if (DateUtilities.dateIsIncluded(today, start, end) && Files.exists(activeLogFileName)) {
                    listOfFiles.add(0, activeLogFileName);
                }
            }
        } else {
            listOfFiles = oldestFirst
                    ? filteredPaths.sorted()
                    .collect(
                            ArrayList::new,
                            ArrayList::add,
                            ArrayList::addAll
                    )
                    : filteredPaths.sorted(Comparator.reverseOrder())
                    .collect(
                            ArrayList::new,
                            ArrayList::add,
                            ArrayList::addAll
                    );
        }

        List<ValueCollection> lines = new ArrayList<>();
        for (Path path : listOfFiles) {
            lines.addAll(getLines(path, valueFilter, start, end, oldestFirst, failOnUnparsableLines));
            // Checked only between files. For example, with maxItems 100 and files of 80 and 50
            // matches, 130 entries are returned and later trimmed to 100.
            if (lines.size() >= maxItems) {
                break;
            }
        }

        return lines;
    }

    private List<ValueCollection> getLines(Path path, FiltersPredicate valueFilter, DateTime start, DateTime end, boolean oldestFirst, boolean failOnUnparsableLines) throws Exception {
        // Malformed bytes are replaced rather than ending the read. The platform default charset
        // decides how the bytes are read.
        CharsetDecoder dec = Charset
                .defaultCharset()
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE);
        // Closing the reader also closes the FileChannel it wraps.
        try (
                Reader reader = Channels.newReader(FileChannel.open(path), dec, -1);
                BufferedReader br = new BufferedReader(reader);
        ) {
            return getLines(br, valueFilter, start, end, oldestFirst, failOnUnparsableLines);
        }
    }

    /*
     * This function extracts/parses the pertinent information from each logEntryLine into a ValueCollection in order to be searched by the
     * filter, if any.
     * Entry lines are gathered first, and later sorted all together
     */
    private List<ValueCollection> getLines(BufferedReader reader, FiltersPredicate valueFilter, DateTime start, DateTime end, boolean oldestFirst, boolean failOnUnparsableLines) {
        List<ValueCollection> valueCollections = new ArrayList<>();
        if (null != reader) {
            reader.lines()
                    .forEach(line -> {
                        try {
                            DateTime timestamp = parseTimestamp(line);
                            // The time window is checked before the sections are parsed, so lines
                            // outside it are never split.
                            if (DateUtilities.dateTimeIsIncluded(timestamp, start, end)) {
                                String level = parseSection(line, levelDelimiter, endBracketDelimiter);
                                String origin = parseSection(line, originDelimiter, endBracketDelimiter);
                                String instance = parseSection(line, instanceDelimiter, endBracketDelimiter);
                                String user = parseSection(line, userDelimiter, endBracketDelimiter);
                                String session = parseSection(line, sessionDelimiter, endBracketDelimiter);
                                String platformId = parseSection(line, platformIdDelimiter, endBracketDelimiter);
                                String thread = parseSection(line, threadDelimiter, endBracketDelimiter);
                                String message = parseMessage(line);

                                // Now create a value collection using the Datashape entry names,
                                // The filter can operate on the field names to determine which set of filters to apply, if any.
                                ValueCollection valueCollection = new ValueCollection();
                                // These keys must match the LogEntry data shape field names,
                                // because the filters were resolved against that shape.
                                valueCollection.put("timestamp", new DatetimePrimitive(timestamp));
                                valueCollection.put("thread", new StringPrimitive(thread));
                                valueCollection.put("session", new StringPrimitive(session));
                                valueCollection.put("instance", new StringPrimitive(instance));
                                valueCollection.put("user", new StringPrimitive(user));
                                valueCollection.put("level", new StringPrimitive(level));
                                valueCollection.put("origin", new StringPrimitive(origin));
                                valueCollection.put("content", new StringPrimitive(message));
                                valueCollection.put("platformId", new StringPrimitive(platformId));
                                /*
                                 * Full filtering does not require the timestamp predicate
                                 * as this has been performed above.
                                 */
                                if (valueFilter.test(valueCollection)) {
                                    valueCollections.add(valueCollection);
                                }
                            }
                        } catch (RuntimeException e) {
                            if (failOnUnparsableLines) {
                                throw e;
                            }
                        }
                    });
            // Sort within the same log file by timestamp
            GenericSorter sorter = new GenericSorter("timestamp", oldestFirst);
            Collections.sort(valueCollections, sorter);
        }
        return valueCollections;
    }
}
