/*
 * Row holder for the date headers of the history list. It inflates the slice layout once, and on
 * each bind turns the item's date slice into one of a fixed set of label strings.
 */
package com.evtatec.calculator.history;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

class DateItemViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final TextView mHistoryDateSlice;

    DateItemViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_date_slice, parent, false));
        // The label view is looked up once at construction, so bind only has to set text.
        mHistoryDateSlice = itemView.findViewById(R.id.history_date_slice);
    }

    /**
     * Picks the label resource for a slice with a plain switch that has no fallthrough; bind
     * passes the result straight to setText.
     */
    @StringRes
    private static int getStringRes(DateSlice dateSlice) {
        switch (dateSlice) {
            case YESTERDAY:
                return R.string.history_date_yesterday;
            case THIS_WEEK:
                return R.string.history_date_thisweek;
            case LAST_WEEK:
                return R.string.history_date_lastweek;
            case THIS_MONTH:
                return R.string.history_date_thismonth;
            case LAST_MONTH:
                return R.string.history_date_lastmonth;
            case THIS_YEAR:
                return R.string.history_date_thisyear;

            case FUTURE:
                return R.string.history_date_future;

            case TODAY:
                return R.string.history_date_today;

            // Every slice without a case of its own ends here and shows the history_date_older
            // label.
            default:
                return R.string.history_date_older;
        }
    }

    void bind(HistoryDateItem entry) {
        mHistoryDateSlice.setText(getStringRes(entry.getDateSlice()));
    }
}
