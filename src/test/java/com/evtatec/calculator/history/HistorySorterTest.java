package com.evtatec.calculator.history;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evtatec.calculator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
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

    @Test
    public void everyDateSliceShowsItsHeader() {
        // Thursday; the weeks start on Sunday (locale en-US).
        long now = at(2026, Calendar.DECEMBER, 17);
        List<Entry> entries = new ArrayList<>();
        long[] times = {at(2026, Calendar.DECEMBER, 19), now, at(2026, Calendar.DECEMBER, 16),
                at(2026, Calendar.DECEMBER, 14), at(2026, Calendar.DECEMBER, 8), at(2026, Calendar.DECEMBER, 2),
                at(2026, Calendar.NOVEMBER, 10), at(2026, Calendar.MARCH, 5), at(2025, Calendar.JUNE, 30)};
        for (long time : times) {
            entries.add(new Entry("e" + time, time, false, "1"));
        }
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> headers = new ArrayList<>();
        for (HistoryItem item : HistorySorterKt.getChronologicallySortedList(entries, now, false)) {
            if (item instanceof HistoryDateItem) {
                DateItemViewHolder holder = new DateItemViewHolder(parent);
                holder.bind((HistoryDateItem) item);
                headers.add(((TextView) holder.itemView).getText().toString());
            }
        }

        assertEquals(Arrays.asList("Later", "Today", "Yesterday", "This week", "Last week", "This month",
                "Last month", "This year", "Older"), headers);
    }
}
