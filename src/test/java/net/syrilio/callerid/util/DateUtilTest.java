/*
 * Checks that DateUtil.format with "yyD" gives one key for all times of a day and a new key the
 * next day.
 */
package net.syrilio.callerid.util;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class DateUtilTest {

    @Test
    public void cfuGroupsTimesByDay() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 18, 0, 5);
        long morning = day.getTimeInMillis();
        day.set(Calendar.HOUR_OF_DAY, 23);
        long evening = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // "26352" is the year's last two digits, 26, followed by the day of the year, 352.
        assertEquals("26352", DateUtil.format(morning, "yyD"));
        assertEquals(DateUtil.format(morning, "yyD"), DateUtil.format(evening, "yyD"));
        assertNotEquals(DateUtil.format(evening, "yyD"), DateUtil.format(day.getTimeInMillis(), "yyD"));
    }
}
