package com.evtatec.calculator.history;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class HistorySorterTest {

    private static long at(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void entriesGoUnderTheirDateHeadersNewestFirst() {
        long now = at(2026, Calendar.DECEMBER, 17);
        Entry today = new Entry("a", now - 1000, false, "1");
        Entry yesterday = new Entry("b", at(2026, Calendar.DECEMBER, 16), false, "2");
        Entry lastMonth = new Entry("c", at(2026, Calendar.NOVEMBER, 10), false, "3");

        List<HistoryItem> items = HistorySorterKt.getChronologicallySortedList(
                Arrays.asList(lastMonth, today, yesterday), now, false);

        assertEquals(Arrays.asList(
                new HistoryDateItem(DateSlice.TODAY), new HistoryEntryItem(today),
                new HistoryDateItem(DateSlice.YESTERDAY), new HistoryEntryItem(yesterday),
                new HistoryDateItem(DateSlice.LAST_MONTH), new HistoryEntryItem(lastMonth)), items);
    }
}
