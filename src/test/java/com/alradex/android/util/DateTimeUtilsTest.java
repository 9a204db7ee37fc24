/*
 * Checks that DateTimeUtils reads several timestamp spellings as one instant: offsets written as
 * +hh:mm, +hhmm or Z, with or without fractional seconds. It also checks that fractions keep only
 * milliseconds, that its own output format parses back, and that an unrecognised spelling gives
 * null.
 */
package com.alradex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    @Test
    public void readsTheServersOffsetsTheUtcDesignatorMicrosecondsAndItsOwnFormat() {
        long utc = 1571740200000L; // 2019-10-22 10:30:00 UTC
        for (String s : new String[]{"2019-10-22 10:30:00+00:00", "2019-10-22 19:30:00+09:00", "2019-10-22 10:30:00Z",
                "2019-10-22 10:30:00.000000+00:00", "2019-10-22 10:30:00+0000"}) {
            assertEquals(s, utc, DateTimeUtils.parseISO8601DateTime(s).getTime());
        }
        // A fraction of .123456 seconds adds 123 ms, so digits past the millisecond do not reach
        // the Date.
        assertEquals(utc + 123, DateTimeUtils.parseISO8601DateTime("2019-10-22 10:30:00.123456+00:00").getTime());
        String own = DateTimeUtils.formatISO8601DateTime(new Date(utc), TimeZone.getTimeZone("Asia/Seoul"));
        // Formatting for a zone nine hours ahead gives 19:30 local time with a "+0900" offset,
        // without a colon, and parsing that string returns the same instant.
        assertEquals("2019-10-22 19:30:00+0900", own);
        assertEquals(utc, DateTimeUtils.parseISO8601DateTime(own).getTime());
        assertNull(DateTimeUtils.parseISO8601DateTime("22/10/2019 10:30"));
    }
}
