/*
 * Sorts names with compare2, which orders digit runs by numeric value: 2 comes before 10, and a
 * name that is a prefix of another sorts first.
 */
package com.talrivel.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class NumberStringComparatorTest {

    @Test
    public void digitRunsCompareByValueSoShelfNamesSortNaturally() {
        List<String> names = Arrays.asList("book10", "book2", "book1", "a", "book2b");
        names.sort(NumberStringComparator::compare2);
        assertEquals(Arrays.asList("a", "book1", "book2", "book2b", "book10"), names);
    }

    @Test
    public void digitRunsBeyondTheIntRangeSortByValue() {
        // The 14-digit runs are too large for an int, yet scan9 must still come before both.
        List<String> names = Arrays.asList("scan20140101120000", "scan9", "scan20131231235959");
        names.sort(NumberStringComparator::compare2);
        assertEquals(Arrays.asList("scan9", "scan20131231235959", "scan20140101120000"), names);
    }
}
