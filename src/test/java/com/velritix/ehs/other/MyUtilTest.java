/*
 * Checks MyUtil's date helpers under Robolectric. These cover formatting in a fixed zone through
 * the singleton and the static day difference, which counts UTC midnights crossed rather than
 * elapsed 24-hour spans. They also cover a packed date/time pair checked against the string
 * parser, and the parser returning the current time for text it cannot read.
 */
package com.velritix.ehs.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyUtilTest {
    private final MyUtil util = MyUtil.getInstance();

    @Test
    public void datesAreShownInKualaLumpurTime() {
        // 2026-12-31 16:30 UTC is already the next day in Kuala Lumpur (UTC+8).
        Date date = new Date(1798734600000L);
        assertEquals("01/01/2027 00:30", util.convertDateToString("dd/MM/yyyy HH:mm", date));
    }

    @Test
    public void dayDifferenceCountsUtcDayBoundaries() {
        long dayStart = 1798675200000L; // 2026-12-31 00:00 UTC
        long hour = 3600 * 1000L;
        // Hours 23 and 25 lie on either side of one UTC midnight, so two hours apart still give 1
        // day.
        assertEquals(1, MyUtil.getDifferenceDays(new Date(dayStart + 23 * hour), new Date(dayStart + 25 * hour)));
        // Hours 1 and 23 fall on the same UTC day, so 22 hours apart give 0.
        assertEquals(0, MyUtil.getDifferenceDays(new Date(dayStart + hour), new Date(dayStart + 23 * hour)));
        // The later date comes first, 48 hours and two midnights apart, so the result is negative:
        // -2.
        assertEquals(-2, MyUtil.getDifferenceDays(new Date(dayStart + 49 * hour), new Date(dayStart + hour)));
    }

    @Test
    public void cardDatesDecodeAndBadTextGivesNow() {
        assertEquals(util.convertStringDateToUnixTime("2017:01:01 13:30:20"), util.convertFlashAirDateToUnixDate(0x4A21, 0x6BCA));
        long before = System.currentTimeMillis();
        long parsed = util.convertStringDateToUnixTime("not a date");
        // Reading the clock before and after the call brackets the fallback value between those
        // two times.
        assertTrue(parsed >= before && parsed <= System.currentTimeMillis());
    }
}
