package net.syrilio.callerid.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The time (ms) formatted with the pattern; "yyD" gives one key per day, e.g. "26352".
     */
    public static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Day header text, e.g. "18 Dec 2026".
     */
    public static String getDateTime(Date date) {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date);
    }
}
