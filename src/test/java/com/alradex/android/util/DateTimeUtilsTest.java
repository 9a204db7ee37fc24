package com.alradex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's datetimes ("2019-09-30 09:00:00+00:00") as the record fields read them. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {
    @Test
    public void parsesTheServersOffsetsAndUtcDesignator() {
        long utc = 1569834000000L; // 2019-09-30 09:00:00 UTC
        assertEquals(utc, DateTimeUtils.parseISO8601DateTime("2019-09-30 09:00:00+00:00").getTime());
        assertEquals(utc, DateTimeUtils.parseISO8601DateTime("2019-09-30 18:00:00+09:00").getTime());
        assertEquals(utc, DateTimeUtils.parseISO8601DateTime("2019-09-30 09:00:00Z").getTime());
        assertNull(DateTimeUtils.parseISO8601DateTime("yesterday"));
        assertEquals("yesterday", DateTimeUtils.getHumanReadableDate("yesterday"));
    }
}
