/*
 * Checks the comparators that RepeatingSectionSortFactory builds for each kind of sort
 * description, by sorting small string lists through a helper and comparing the resulting order.
 * Each assertion pins one behaviour: alphanumeric, string, number and date ordering, the
 * direction, and where an empty value lands. The last case expects a non-numeric value under a
 * number sort to be refused with an IllegalArgumentException.
 */
package com.lanrarix.template.population.openoffice.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrarix.template.analysis.sorting.SortDescription;
import com.lanrarix.template.analysis.sorting.SortDescriptionAlphaNum;
import com.lanrarix.template.analysis.sorting.SortDescriptionDate;
import com.lanrarix.template.analysis.sorting.SortDescriptionNumber;
import com.lanrarix.template.analysis.sorting.SortDescriptionString;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RepeatingSectionSortFactoryTest {

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, which can still be sorted in
     * place, so the list returned is the caller's values reordered.
     */
    static List<String> sort(SortDescription sd, String format, String... values) {
        RepeatingSectionSortComparator c = RepeatingSectionSortFactory.getComparator(sd, format, "en_GB", null);
        List<String> list = Arrays.asList(values);
        list.sort(c::compare);
        return list;
    }

    @Test
    void ordersByTypeDirectionAndNulls() {
        assertEquals(Arrays.asList("", "a2", "A10", "b1"),
                sort(new SortDescriptionAlphaNum(true, true, false, "x"), null, "b1", "A10", "", "a2"));
        assertEquals(Arrays.asList("b", "a", "B", ""),
                sort(new SortDescriptionString(false, false, true, "x"), null, "a", "", "B", "b"));
        assertEquals(Arrays.asList("-1", "2.5", "10"),
                sort(new SortDescriptionNumber(true, true, "x"), null, "10", "-1", "2.5"));
        // The format reads the day first, so the value in the second month is the later one, and
        // this description puts it first.
        assertEquals(Arrays.asList("03/02/2024", "01/01/2024"),
                sort(new SortDescriptionDate(false, true, "x", null, null, null), "dd/MM/yyyy", "01/01/2024",
                        "03/02/2024"));
        assertThrows(IllegalArgumentException.class,
                () -> sort(new SortDescriptionNumber(true, true, "x"), null, "1", "two"));
    }
}
