/*
 * Checks that getChronologicallySortedList places history entries under date headers counted back
 * from a fixed "now", newest first. Each header is bound through DateItemViewHolder and compared
 * by the text a user would see. The entry times are picked so that exactly one entry falls into
 * each of the nine header ranges, from "Later" to "Older", with "Today" getting two.
 */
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

    /**
     * clear() drops the current time's fields, so the result depends only on the arguments. Noon
     * keeps each day well away from midnight. Months are Calendar's zero-based constants.
     */
    private static long at(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void entriesGoUnderTheirDateHeadersNewestFirst() {
        // Thursday; the weeks start on Sunday (locale en-US).
        long now = at(2026, Calendar.DECEMBER, 17);
        List<Entry> entries = new ArrayList<>();
        // With now on Thursday 17 December and weeks starting Sunday: the 19th is after now
        // (Later); now and one second before are Today; the 16th is Yesterday; the 14th is This
        // week (from Sunday the 13th); the 8th is Last week (the 6th to the 12th); the 2nd is This
        // month; 10 November is Last month; 5 March is This year; and 2025 is Older.
        long[] times = {at(2026, Calendar.DECEMBER, 19), now, now - 1000, at(2026, Calendar.DECEMBER, 16),
                at(2026, Calendar.DECEMBER, 14), at(2026, Calendar.DECEMBER, 8), at(2026, Calendar.DECEMBER, 2),
                at(2026, Calendar.NOVEMBER, 10), at(2026, Calendar.MARCH, 5), at(2025, Calendar.JUNE, 30)};
        // The entries are added oldest first, so the sort has to reverse them; e0 is the newest.
        for (int i = times.length - 1; i >= 0; i--) {
            entries.add(new Entry("e" + i, times[i], false, "1"));
        }
        // Inflating the header view needs a context carrying the app theme.
        FrameLayout parent = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> rows = new ArrayList<>();
        for (HistoryItem item : HistorySorterKt.getChronologicallySortedList(entries, now, false)) {
            if (item instanceof HistoryDateItem) {
                DateItemViewHolder holder = new DateItemViewHolder(parent);
                holder.bind((HistoryDateItem) item);
                rows.add(((TextView) holder.itemView).getText().toString());
            } else {
                rows.add(((HistoryEntryItem) item).getItem().getId());
            }
        }

        // The headers that do appear keep their fixed order, and each entry sits under its own
        // header, in the order of the trace above.
        assertEquals(Arrays.asList("Later", "e0", "Today", "e1", "e2", "Yesterday", "e3", "This week", "e4",
                "Last week", "e5", "This month", "e6", "Last month", "e7", "This year", "e8", "Older", "e9"), rows);
    }
}
