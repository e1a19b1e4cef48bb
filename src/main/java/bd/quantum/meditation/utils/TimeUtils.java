/*
 * Formats epoch milliseconds with the given SimpleDateFormat pattern, using US symbols and the
 * default time zone.
 */
package bd.quantum.meditation.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String getTimeStringFromMillis(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
