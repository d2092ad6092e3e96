/*
 * Checks DateUtils' relative time labels and its ISO-8601 parsing; where the expected text depends
 * on today's date, it is built with SimpleDateFormat in the China locale.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;

public class DateUtilsTest {

    private static String format(String pattern, Calendar time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(time.getTime());
    }

    @Test
    public void smartTimeShortensByAge() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 5);
        assertEquals("00:05", DateUtils.formatSmartTime(time.getTimeInMillis()));

        time.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("昨天 00:05", DateUtils.formatSmartTime(time.getTimeInMillis()));

        time.add(Calendar.YEAR, -1);
        assertEquals(format("yyyy-MM-dd", time), DateUtils.formatSmartTime(time.getTimeInMillis()));

        Calendar earlierThisYear = Calendar.getInstance();
        // On 1 or 2 January, day 1 would be today or yesterday and get a time instead of MM-dd, so
        // the check is skipped then.
        assumeTrue(earlierThisYear.get(Calendar.DAY_OF_YEAR) > 2);
        earlierThisYear.set(Calendar.DAY_OF_YEAR, 1);
        assertEquals(format("MM-dd", earlierThisYear), DateUtils.formatSmartTime(earlierThisYear.getTimeInMillis()));
    }

    @Test
    public void isoTimeHonoursItsOffset() {
        // Both strings are the same instant, since 10:20:30 at +08:00 is 02:20:30 UTC; text that
        // does not parse yields 0.
        assertEquals(1714530030000L, DateUtils.parseIsoTime("2024-05-01T10:20:30.000+08:00"));
        assertEquals(1714530030000L, DateUtils.parseIsoTime("2024-05-01T02:20:30Z"));
        assertEquals(0L, DateUtils.parseIsoTime("not a time"));
    }
}
