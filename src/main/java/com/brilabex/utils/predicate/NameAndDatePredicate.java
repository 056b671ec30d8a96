/*
 * Accepts a file path only when its file name starts with the given prefix and contains a
 * yyyy-MM-dd date that falls between the start and end dates inclusive. The comparison uses
 * calendar days only, so the times of day on start and end are ignored.
 */
package com.brilabex.utils.predicate;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NameAndDatePredicate implements Predicate<Path> {

    private final DateTime start;
    private final DateTime end;
    private final String prefix;
    /**
     * The lookbehind needs a lowercase letter and then any one character just before the digits,
     * so a name that begins with the date never matches.
     */
    private final static Pattern DATE_PATTERN = Pattern.compile("(?<=[a-z].)\\d{4}-\\d{2}-\\d{2}");
    private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");

    public NameAndDatePredicate(final DateTime start, final DateTime end, final String prefix) {
        this.start = start;
        this.end = end;
        this.prefix = prefix;
    }

    @Override
    public boolean test(final Path path) {
        final String fileName = path.getFileName().toString();
        final boolean hasSamePrefix = fileName.startsWith(this.prefix);
        if (!hasSamePrefix) {
            return false;
        }
        final Matcher matcher = DATE_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            return false;
        }

        // The regex checks only the digit layout, so an impossible month or day makes parse throw
        // out of test.
        final LocalDate dateTime = LocalDate.parse(matcher.group(), DATE_FORMATTER);

        return !dateTime.isBefore(this.start.toLocalDate()) && !dateTime.isAfter(this.end.toLocalDate());
    }
}
