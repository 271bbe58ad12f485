/*
 * Checks TimeUtil.calculateTime's Korean "ago" labels, one for each unit from seconds to years.
 */
package com.cyrabex.gametools.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilTest {

    /**
     * Timestamp in milliseconds for the given number of seconds before now.
     */
    private static String ago(long seconds) {
        return TimeUtil.calculateTime(System.currentTimeMillis() - seconds * 1000);
    }

    @Test
    public void labelsTheAgeInItsLargestUnit() {
        assertEquals("30초전", ago(30));
        assertEquals("2분전", ago(150));
        assertEquals("2시간전", ago(7500));
        assertEquals("3일전", ago(3 * 86400L + 100));
        // Whole units are counted down: 65 days give 2 months, 400 days 1 year and 750 days 2
        // years.
        assertEquals("2달전", ago(65 * 86400L));
        assertEquals("1년전", ago(400 * 86400L));
        assertEquals("2년전", ago(750 * 86400L));
    }
}
