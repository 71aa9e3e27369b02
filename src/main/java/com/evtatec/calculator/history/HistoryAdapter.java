/*
 * Bridges the History model to a RecyclerView. invalidateHistory takes a snapshot of the model's
 * entries and has HistorySorterKt turn it into a chronological list of date headers and entry
 * rows. It diffs that list against the previous one and dispatches the changes either straight to
 * the adapter or through this class's own ListUpdateCallback methods. Clicks and gestures reported
 * by entry view holders are forwarded unchanged to the optional Callback. The adapter model list
 * alone answers counts, view types and ids, and each invalidation replaces it wholesale.
 */
package com.evtatec.calculator.history;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.util.ImageStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History adapter keeping a copy of the history model.
 * To update content, call {@link #invalidateHistory(History, boolean)}
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements HistoryItemEntryViewHolder.HistoryItemListener, ListUpdateCallback {

    /**
     * Marker payload attached by the diff when partial rebinds are on. onBindViewHolder finds it
     * with contains, which for a plain Object is an identity check, and then rebinds entry rows in
     * the lighter, non-detailed way.
     */
    static final Object SELECTION_TOGGLE_PAYLOAD = new Object();
    /**
     * Passed to every entry view holder on bind.
     */
    private final ImageStorage mImageStorage;

    /**
     * Stored copy of history from History model
     */
    @NonNull
    private final List<HistoryItem> mAdapterModel;

    /**
     * The current callback being notified of any click/event in the history list
     */
    @Nullable
    private HistoryAdapter.Callback mCallback;

    /**
     * Selection mode seen at the previous invalidateHistory call, kept only to detect when the
     * mode flips between calls.
     */
    private boolean mInSelectionMode = false;

    /**
     * Create a new adapter for history list, should momentarily be empty until
     * {@link #invalidateHistory(History, boolean)} is called.
     * @see com.evtatec.calculator.history.HistoryAdapter.Callback
     * @param callback a callback for adapter interaction
     */
    HistoryAdapter(ImageStorage imageStorage, HistoryAdapter.Callback callback) {
        mAdapterModel = new ArrayList<>();
        mCallback = callback;
        mImageStorage = imageStorage;
        // Stable ids come from each HistoryItem's getId, which lets RecyclerView match rows across
        // the diff-driven notifications.
        setHasStableIds(true);
    }

    /**
     * Interface observer interested in listening to History operations.
     */
    public interface Callback {

        void onHistoryItemOpened(Entry entry, int position);

        void onHistoryItemShare(Entry entry);

        void onHistoryItemAdded(int position);

        void onHistoryDeletionRequested(Entry entry);

        void onHistorySelectionChanged(Entry entry, int position);
    }

    public void setCallback(@Nullable HistoryAdapter.Callback callback) {
        mCallback = callback;
    }

    /**
     * Request invalidating a specific History Entry
     *
     * @param entryId which id was invalidated?
     */
    void invalidateHistoryEntry(final String entryId) {
        // Counts positions over all items, headers included, so the index matches the RecyclerView
        // position. Only the first entry with a matching id is refreshed, and nothing happens if
        // none match.
        int position = 0;
        for (HistoryItem item : mAdapterModel) {
            if (item instanceof HistoryEntryItem) {
                Entry entry = ((HistoryEntryItem) item).get();
                if (entry.getId().equals(entryId)) {
                    notifyItemChanged(position);
                    break;
                }
            }
            ++position;
        }
    }

    /**
     * update our UI-bound Adapter Model with the given history
     *
     * @param newModel the latest History Object (representing the model)
     *
     * @param animate if they are animations should we dispatch changes to the records or directly
     *                the adapter
     */
    void invalidateHistory(final History newModel, boolean animate) {
        // Compares against the mode from the previous call before overwriting it; for example,
        // false before and true now makes selectionModeChanged true for this call only.
        final boolean inSelectionModeNew = newModel.isInSelectionMode();
        final boolean selectionModeChanged = mInSelectionMode != inSelectionModeNew;
        mInSelectionMode = inSelectionModeNew;

        // The current time decides which date slice each entry falls into, so the same entries can
        // be grouped differently on a later call.
        final List<HistoryItem> dateList =
                HistorySorterKt.getChronologicallySortedList(newModel.getEntries(),
                        System.currentTimeMillis(),
                        inSelectionModeNew);

        DiffUtil.DiffResult diffResult;
        synchronized (mAdapterModel) {
            // use partial rebinds when the selection mode changed or is active
            final boolean partialChanges = selectionModeChanged || inSelectionModeNew;
            // The diff is computed while the callback still holds the old list, so it must run
            // before mAdapterModel is cleared and refilled.
            diffResult = DiffUtil.calculateDiff(
                    new HistoryDiffUtilCallback(mAdapterModel, dateList, partialChanges));

            // replace the model before the updates are dispatched
            mAdapterModel.clear();
            mAdapterModel.addAll(dateList);
        }

        // Animated updates pass through onInserted and the other ListUpdateCallback methods below,
        // which also report insertions to the callback. The direct path only notifies the adapter,
        // so onHistoryItemAdded is not called.
        if (animate) {
            diffResult.dispatchUpdatesTo(((ListUpdateCallback) this));
        } else {
            diffResult.dispatchUpdatesTo(((RecyclerView.Adapter<RecyclerView.ViewHolder>) this));
        }
    }

    /**
     * Diff callback over header and entry items: identity uses HistoryItem.equals, while contents
     * compare only the selection state of entry rows.
     */
    static class HistoryDiffUtilCallback extends DiffUtil.Callback {

        private final List<HistoryItem> mOldItems;
        private final List<HistoryItem> mNewItems;
        private final boolean mUsePartialRebind;

        HistoryDiffUtilCallback(List<HistoryItem> oldList,
                                List<HistoryItem> newList, final boolean partialRebinds) {
            mOldItems = oldList;
            mNewItems = newList;
            mUsePartialRebind = partialRebinds;
        }

        @Override
        public int getOldListSize() {
            return mOldItems.size();
        }

        @Override
        public int getNewListSize() {
            return mNewItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final HistoryItem oldItem = mOldItems.get(oldItemPosition);
            final HistoryItem newItem = mNewItems.get(newItemPosition);
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final HistoryItem oldHistoryItem = mOldItems.get(oldItemPosition);
            final HistoryItem newHistoryItem = mNewItems.get(newItemPosition);
            final int type = oldHistoryItem.getType();
            // Both items must be entries before the casts. For example, an entry going from
            // SELECTED to DESELECTED reports changed contents and is rebound.
            if (type == HistoryItem.HISTORY_ENTRY_VIEW_TYPE
                    && mNewItems.get(newItemPosition).getType() == HistoryItem.HISTORY_ENTRY_VIEW_TYPE) {
                Entry.SelectionState state =
                        ((Entry) oldHistoryItem.get()).getSelectionState();
                return state == ((Entry) newHistoryItem.get()).getSelectionState();
            }
            // only entries carry a selection state to compare
            return true;
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // With partial rebinds on, every changed row gets the toggle payload; otherwise the
            // default null payload asks for a full rebind.
            return mUsePartialRebind
                    ? SELECTION_TOGGLE_PAYLOAD : super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int viewType) {
        // View types come from getItemViewType, so only the two HistoryItem types are expected;
        // any other value throws.
        switch (viewType) {
            case HistoryItem.DATE_VIEW_TYPE:
                return new DateItemViewHolder(parent);

            case HistoryItem.HISTORY_ENTRY_VIEW_TYPE:
                return new HistoryItemEntryViewHolder(parent, this /* HistoryItemListener */);

            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // An empty payload list means a full, detailed bind.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
            @NonNull List<Object> payloads) {
        HistoryItem oldItem;
        synchronized (this) {
            oldItem = mAdapterModel.get(position);
        }

        if (holder instanceof DateItemViewHolder) {
            HistoryDateItem item = (HistoryDateItem) oldItem;
            DateItemViewHolder bindable = ((DateItemViewHolder) holder);
            bindable.bind(item);

        } else if (holder instanceof HistoryItemEntryViewHolder) {
            HistoryItemEntryViewHolder bindable = ((HistoryItemEntryViewHolder) holder);
            HistoryEntryItem item = (HistoryEntryItem) oldItem;
            // A row is bound in detailed mode unless the diff tagged it with the selection toggle
            // payload.
            boolean detailed = !payloads.contains(SELECTION_TOGGLE_PAYLOAD);
            bindable.bind(item, mImageStorage, detailed);

        }
    }

    @Override
    public synchronized long getItemId(int position) {
        // getItemId may be called with a stale position
        if (position >= 0 && position < mAdapterModel.size()) {
            return mAdapterModel.get(position).getId();
        }
        // Positions outside the current list fall back to the base adapter's id.
        return super.getItemId(position);
    }

    @Override
    public synchronized int getItemViewType(int position) {
        return mAdapterModel.get(position).getType();
    }

    @Override
    public synchronized int getItemCount() {
        return mAdapterModel.size();
    }

    /**
     * Refreshes after a selection change without animation, so no insertion is reported to the
     * callback.
     */
    public void selectionChanged(History model) {
        invalidateHistory(model, false);
    }

    @Override
    public void onHistoryItemOpened(Entry entry, int position) {
        if (mCallback != null) {
            mCallback.onHistoryItemOpened(entry, position);
        }
    }

    @Override
    public void onHistoryItemShare(Entry entry) {
        if (mCallback != null) {
            mCallback.onHistoryItemShare(entry);
        }
    }

    @Override
    public void onHistoryDeletionRequested(Entry entry) {
        if (mCallback != null) {
            mCallback.onHistoryDeletionRequested(entry);
        }
    }

    @Override
    public void onHistorySelectionChanged(Entry entry, int position) {
        if (mCallback != null) {
            mCallback.onHistorySelectionChanged(entry, position);
        }
    }

    /**
     * Forwards the payload so that a selection toggle reaches onBindViewHolder.
     */
    @Override
    public void onChanged(int position, int count, Object payload) {
        notifyItemRangeChanged(position, count, payload);
    }

    @Override
    public void onInserted(int position, int count) {
        notifyItemRangeInserted(position, count);
        // Insertions are the only changes reported to the callback, giving the start position of
        // the inserted range; this happens only for animated invalidations.
        if (mCallback != null) {
            mCallback.onHistoryItemAdded(position);
        }
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRemoved(int position, int count) {
        notifyItemRangeRemoved(position, count);
    }
}
