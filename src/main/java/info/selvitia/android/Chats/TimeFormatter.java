package info.selvitia.android.Chats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Short label for a message stamp (MediaUtils.currentTimestamp format): "HH:mm" for today,
 * "dd/MM HH:mm" for another day; a stamp that does not parse is shown as it is.
 */
public class TimeFormatter {
    public static String relativeDate(String stamp) {
        try {
            Date date = new SimpleDateFormat(MediaUtils.TIMESTAMP_FORMAT, Locale.US).parse(stamp);
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            boolean today = day.format(date).equals(day.format(new Date()));
            return new SimpleDateFormat(today ? "HH:mm" : "dd/MM HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return stamp == null ? "" : stamp;
        }
    }
}
