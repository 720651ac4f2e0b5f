package info.selvitia.android.xl;

import info.selvitia.android.Chats.TimeFormatter;

/**
 * The chats list's "last seen" text of a stored message stamp.
 */
public class TimestampFormatter {
    public static String format(String stamp) {
        return TimeFormatter.relativeDate(stamp);
    }
}
