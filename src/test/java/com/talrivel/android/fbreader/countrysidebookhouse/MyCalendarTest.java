/*
 * Checks that the lunar calendar changes year at the lunar new year, not on January 1. Two noon
 * dates one day apart get different lunar and numeric years, while both keep the same solar year.
 */
package com.talrivel.android.fbreader.countrysidebookhouse;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCalendarTest {

    @Test
    public void lunarNewYearAndTheDayBeforeBelongToDifferentYears() {
        // GregorianCalendar counts months from zero, so month 1 is February.
        MyCalendar newYear = new MyCalendar(new GregorianCalendar(2024, 1, 10, 12, 0).getTime());
        assertEquals("正月", newYear.getLunarMonth());
        assertEquals("初一", newYear.getLunarDay());
        assertEquals(2024, newYear.getNumberYear());
        assertEquals("甲辰(龙)年", newYear.getLunarYear());

        MyCalendar eve = new MyCalendar(new GregorianCalendar(2024, 1, 9, 12, 0).getTime());
        assertEquals("腊月", eve.getLunarMonth());
        assertEquals("三十", eve.getLunarDay());
        assertEquals(30, eve.getDays());
        assertEquals(2023, eve.getNumberYear());
        assertEquals(2024, eve.solarYear);
    }
}
