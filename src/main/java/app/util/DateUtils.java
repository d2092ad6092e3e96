/*
 * Converts between millisecond timestamps and display text in the device's default time zone. Both
 * methods build a new SimpleDateFormat on every call, so no formatter is shared between threads.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

    /**
     * 消息时间显示：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd"，更早 "yyyy-MM-dd"
     */
    public static String formatSmartTime(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar day = Calendar.getInstance();
        if (isSameDay(then, day)) {
            return new SimpleDateFormat("HH:mm", Locale.CHINA).format(then.getTime());
        }
        // Calendar.add rolls the year as needed, so on the first day of a year this lands on the
        // last day of the previous year and "昨天" still works.
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(then, day)) {
            return new SimpleDateFormat("昨天 HH:mm", Locale.CHINA).format(then.getTime());
        }
        // Timestamps later in the current year, including ones in the future, also get "MM-dd".
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd", Locale.CHINA).format(then.getTime());
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(then.getTime());
    }

    /**
     * ISO-8601 时间（如 2024-05-01T10:20:30.000+08:00 或 ...Z；无时区时按本地时间）转毫秒，无法解析时为 0
     */
    public static long parseIsoTime(String time) {
        if (time == null) {
            return 0;
        }
        // The formats are tried in order: with milliseconds and zone, then with zone only, then
        // with no zone, which parses in local time. XXX accepts "Z" or an offset such as "+08:00".
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                // parse(String) succeeds when the start of the text matches, so trailing
                // characters after a matching prefix are ignored.
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(time).getTime();
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        return 0;
    }

    /**
     * Compares calendar year and day-of-year, not a 24-hour distance, so 23:59 and 00:01 on the
     * next day count as different days.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
