/*
 * Turns OneDrive ISO-8601 timestamp strings into epoch milliseconds and shows those values with
 * the device's date and time formats. parse rewrites a matching string into one fixed pattern and
 * parses it strictly, returning UNKNOWN for anything it cannot read. Display takes that long value
 * and shows UNKNOWN as a dash or as empty text instead of formatting it.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Exact ISO parsing plus locale-aware rendering for OneDrive timestamps. */
final class OneDriveDates {
    /**
     * Sentinel for an absent or unreadable timestamp; no four-digit-year value that parse returns
     * can equal Long.MIN_VALUE.
     */
    static final long UNKNOWN = Long.MIN_VALUE;
    /**
     * Group 1 is the date-time to whole seconds, group 2 an optional fraction of 1 to 9 digits,
     * and group 3 the zone: either Z or a signed offset with or without a colon, such as +02:00 or
     * -0530.
     */
    private static final Pattern ISO = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})" +
            "(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})$");

    static long parse(String value) {
        if (value == null) return UNKNOWN;
        Matcher matcher = ISO.matcher(value);
        if (!matcher.matches()) return UNKNOWN;
        // A fraction of "5" pads to "500", "1234567" cuts to "123", and no fraction gives "000".
        String fraction = matcher.group(2);
        // The formatter has millisecond precision, so the fraction is
        // truncated to three digits.
        String milliseconds = fraction == null ? "000" : (matcher.group(2) + "000").substring(0, 3);
        // Z becomes +0000 and +05:30 becomes +0530, the four-digit form that the Z pattern letter
        // parses.
        String zone = matcher.group(3).equals("Z") ? "+0000"
                : matcher.group(3).replace(":", "");
        // Reject offsets whose hours or minutes are out of range.
        if (Integer.parseInt(zone.substring(1, 3)) > 23
                || Integer.parseInt(zone.substring(3)) > 59) {
            return UNKNOWN;
        }
        // Group 1, a dot, three millisecond digits and the four-digit offset always give exactly
        // the shape of the pattern below.
        String normalized = matcher.group(1) + "." + milliseconds + zone;
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(normalized, position);
        // Strict parsing rejects impossible fields such as month 13, and the index check rejects
        // any input left partly unread.
        if (parsed == null || position.getIndex() != normalized.length()) return UNKNOWN;
        return parsed.getTime();
    }

    /**
     * The device formats are read once in the constructor, so every call on one Display uses the
     * same formats.
     */
    static final class Display {
        final DateFormat date;
        final DateFormat time;

        Display(Context context) {
            date = android.text.format.DateFormat.getMediumDateFormat(context);
            time = android.text.format.DateFormat.getTimeFormat(context);
        }

        String date(long value) {
            return value == UNKNOWN ? "—" : date.format(new Date(value));
        }

        String time(long value) {
            return value == UNKNOWN ? "" : time.format(new Date(value));
        }

        /**
         * UNKNOWN gives a single dash rather than the dash followed by a space and an empty time
         * that joining date and time would give.
         */
        String full(long value) {
            if (value == UNKNOWN) return "—";
            return date(value) + " " + time(value);
        }
    }
}
