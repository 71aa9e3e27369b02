package com.evtatec.calculator.history;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The history manager, class in charge of loading and saving history through its
 * {@link HistoryStorage} and notifying the registered {@link View} of changes
 */
public class History {

    interface View {

        /**
         * update the relevant connected views with the most recent data
         *
         * @param animate true if you want to animate the diff views
         */
        void historyUpdated(final List<Entry> entries, boolean animate);

        /**
         * invalidate a specific history entry once its image has been modified
         *
         * @param entryId which id was invalidated?
         */
        void historyEntryUpdated(String entryId);
    }

    /**
     * The interface that allows to acquire HistoryEntry and extracting/Injecting them from the
     * history.
     */
    @NonNull
    private final HistoryStorage mHistoryStorage;

    /**
     * Maximum number of entries kept. When it is exceeded, the extra entries are dropped on add
     * and on reload.
     */
    private final int mSizeLimit;

    /**
     * List of entries currently selected
     */
    @NonNull
    private final List<Entry> mSelected;

    /**
     * List of entries to be deleted
     */
    @NonNull
    private final List<Entry> mPendingDelete;

    /**
     * Is the history currently operating in selection mode?
     */
    private boolean mIsInSelectionMode;

    /**
     * list of all entries currently present in history
     */
    @NonNull
    private List<Entry> mEntries;

    /**
     * the current history view that should be updated
     */
    @Nullable
    private View mHistoryView;

    /**
     * Create a new Model and load History from the storage
     * @param historyStorage dao for accessing History data
     * @param sizeLimit size limit (number of items) to apply to History
     */
    public History(@NonNull HistoryStorage historyStorage, int sizeLimit) {
        mSelected = new ArrayList<>();
        mPendingDelete = new ArrayList<>();
        mIsInSelectionMode = false;

        mHistoryStorage = historyStorage;
        mSizeLimit = sizeLimit;

        // Storage is read synchronously during construction.
        mEntries = mHistoryStorage.deserializeHistory();

    }

    synchronized void registerView(View historyView) {
        mHistoryView = historyView;
    }

    synchronized void unregisterView(View historyView) {
        if (mHistoryView == historyView) {
            mHistoryView = null;
        }
    }

    /**
     * Reload entries from storage
     *
     * Handles sync between in-memory store and persistent store.
     */
    public synchronized void reload() {
        // refresh history
        List<Entry> toBeRemoved = new ArrayList<>();

        // Selection state is carried over from mSelected by equals(), because the reloaded entries
        // are new instances.
        List<Entry> entries = mHistoryStorage.deserializeHistory();

        // collect entries flagged for removal and keep the selection state of selected ones
        for (Entry entry : entries) {
            // An entry still flagged here was pending deletion when it was last saved. It is
            // dropped now and deleted from storage below.
            if (entry.getToBeRemoved()) {
                toBeRemoved.add(entry);
            }
            if (mSelected.contains(entry)) {
                entry.setSelectionState(mSelected.get(mSelected.indexOf(entry)).getSelectionState());
            }
        }

        mEntries = entries;

        // entries flagged for removal are deleted from storage on the following step
        mEntries.removeAll(toBeRemoved);

        final List<Entry> entriesDeletedByLimit = processHistorySizeLimit();
        toBeRemoved.addAll(entriesDeletedByLimit);

        // The view is notified before the storage deletions run, so the list it shows never
        // includes removed entries.
        notifyView();

        for (Entry entry : toBeRemoved) {
            mHistoryStorage.deleteEntry(entry.getId());
        }

        // save the updated history
        if (!mEntries.isEmpty()) {
            save();
        }

    }

    /**
     * Limit number of History items. Outdated items are flagged as "to be deleted".
     *
     * @return List of Entries that should be deleted (were truncated)
     */
    private synchronized List<Entry> processHistorySizeLimit() {
        // Example: 12 entries with a limit of 10 gives 2 to delete. Below the limit the value is
        // negative, and Math.max keeps the list capacity from going negative, which would throw.
        int nbEntryToDelete = mEntries.size() - mSizeLimit;
        List<Entry> deleted = new ArrayList<>(Math.max(0, nbEntryToDelete));

        if (nbEntryToDelete > 0) {
            List<Entry> entries = new ArrayList<>(mEntries);
            // A sorted copy leaves mEntries in its own order. Entries are removed from the front
            // of Entry's natural ordering.
            Collections.sort(entries);

            while (--nbEntryToDelete >= 0) {
                Entry entry = entries.get(0);
                // With save false, the entry is only moved to mPendingDelete. The caller saves and
                // notifies.
                requestDeletion(entry, false);
                deleted.add(entry);
                entries.remove(entry);
            }
        }
        return deleted;
    }

    /**
     * Add a new entry to the History and save it
     *
     * @param id           the id of the entry, the name of its content package
     * @param latex        the latex of the entry
     * @param hasMiddleDot {@code true} if the latex of the entry contains a middle dot
     */
    public synchronized void addToHistory(String id,
                                          String latex,
                                          boolean hasMiddleDot) {

        final long currentTime = mHistoryStorage.getTime();

        final Entry entry = new Entry(
                id,
                currentTime,
                hasMiddleDot,
                latex);
        mEntries.add(entry);

        List<Entry> deleted = processHistorySizeLimit();

        notifyView(true);

        // purge only when the size limit removed entries
        if (deleted.isEmpty()) {
            save();
        } else {
            // purge deletes every pending entry, including ones pending from earlier user
            // deletions, and then saves.
            purge();
        }
    }

    /**
     * Set the timestamp of an entry to the current time.
     *
     * @param entry entry we want to update date for
     * @return new timestamp of the entry
     */
    public synchronized long updateTimestamp(Entry entry) {
        long timestamp = mHistoryStorage.getTime();
        entry.setTimestamp(timestamp);
        save();
        notifyView(true);
        return timestamp;
    }

    /**
     * Save entry list through the history storage
     */
    private void save() {
        mHistoryStorage.serializeHistory(this);
    }

    /**
     * Restore specific entries that have been deleted pending
     */
    synchronized void restoreDeletedEntries() {
        // Restored entries are appended to the end of mEntries. The view is notified before their
        // removal flags are cleared.
        mEntries.addAll(mPendingDelete);
        notifyView(true);
        for (Entry entry : mPendingDelete) {
            entry.setToBeRemoved(false);
        }
        mPendingDelete.clear();
        save();
    }

    /**
     * Move an entry from the history to the pending deletion list. If {@code save} is true, the
     * history is saved and the view notified.
     */
    synchronized void requestDeletion(Entry entry, boolean save) {
        // Besides moving the entry, this clears its selection and flags it, so a reload drops it
        // if it is never restored.
        mEntries.remove(entry);
        mPendingDelete.add(entry);
        entry.setSelectionState(Entry.SelectionState.DESELECTED);
        mSelected.remove(entry);
        entry.setToBeRemoved(true);
        if (save) {
            save();
            notifyView(true);
        }
    }

    /**
     * purge all pending
     */
    synchronized void purge() {
        // The iterator's remove() empties mPendingDelete while it is being walked.
        Iterator<Entry> iterator = mPendingDelete.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();

            // prevents History from trying to save a deleted entry
            mEntries.remove(entry);
            mSelected.remove(entry);
            mHistoryStorage.deleteEntry(entry.getId());
            iterator.remove();
        }
        save();
    }

    /**
     * Toggle selection of a history entry
     *
     * @param entry value of the entry to be inverted
     * @return current number of selected history
     */
    synchronized int toggleSelection(Entry entry) {
        // The entry must be in mEntries, otherwise indexOf gives -1 and get throws. If its state
        // and mSelected disagree, nothing changes.
        Entry historyEntry = mEntries.get(mEntries.indexOf(entry));
        if (historyEntry.isSelected() && mSelected.contains(historyEntry)) {
            historyEntry.setSelectionState(Entry.SelectionState.DESELECTED);
            mSelected.remove(historyEntry);
        } else if (!historyEntry.isSelected() && !mSelected.contains(historyEntry)) {
            historyEntry.setSelectionState(Entry.SelectionState.SELECTED);
            mSelected.add(historyEntry);
            mIsInSelectionMode = true;
        }
        return mSelected.size();
    }

    /**
     * Delete the current selection
     */
    synchronized void requestDeleteSelection() {
        // Every pending entry gets flagged below, not only the ones from this selection.
        mEntries.removeAll(mSelected);
        mPendingDelete.addAll(mSelected);
        // Must run before mSelected.clear(), because the helper only visits entries in mSelected.
        updateAllEntriesSelectionState(Entry.SelectionState.DESELECTED);
        mSelected.clear();
        notifyView(true);
        for (Entry entry : mPendingDelete) {
            entry.setToBeRemoved(true);
        }
        save();
    }

    /**
     * Clear current selection
     */
    public synchronized void dismissSelection() {
        // Only entries currently in mSelected become NOT_SELECTABLE. Other entries keep their
        // state.
        updateAllEntriesSelectionState(Entry.SelectionState.NOT_SELECTABLE);
        mSelected.clear();
        mIsInSelectionMode = false;
        notifyView();
    }

    /**
     * Select all alive entries
     */
    synchronized void selectAll() {
        for (Entry item : mEntries) {
            item.setSelectionState(Entry.SelectionState.SELECTED);
            mSelected.clear();
            mSelected.addAll(mEntries);
        }
        notifyView();
    }

    /**
     * Unselect everything
     */
    synchronized void unselectAll() {
        updateAllEntriesSelectionState(Entry.SelectionState.DESELECTED);
        mSelected.clear();
        notifyView();
    }

    /**
     * Updates both the selected instance and the equal instance in mEntries, because after reload
     * they can be different objects.
     */
    private void updateAllEntriesSelectionState(Entry.SelectionState selectionState) {
        for (Entry item : mSelected) {
            item.setSelectionState(selectionState);
            if (mEntries.contains(item)) {
                mEntries.get(mEntries.indexOf(item)).setSelectionState(selectionState);
            }
        }
    }

    /**
     * Are we in selection mode or new create mode?
     */
    synchronized boolean isInSelectionMode() {
        return mIsInSelectionMode;
    }

    /**
     * return number of selected history
     */
    synchronized int getSelectedCount() {
        return mSelected.size();
    }

    /**
     * return current selection
     */
    public synchronized List<Entry> getSelection() {
        return new ArrayList<>(mSelected);
    }

    /**
     * clear out the complete history
     */
    @VisibleForTesting
    public synchronized void clearAll() {
        // The entries are copied first so the view sees an empty list before storage deletions
        // start.
        final List<Entry> entries;
        synchronized (this) {
            entries = new ArrayList<>(mEntries);
            mEntries.clear();
            mPendingDelete.clear();
        }
        notifyView();
        for (Entry item : entries) {
            mHistoryStorage.deleteEntry(item.getId());
        }
        save();
    }

    /**
     * Notify the view without animating history changes
     */
    private void notifyView() {
        notifyView(false);
    }

    /**
     * Notify view with specific param to animate (or not) the history changes
     *
     * @param animate {@code true} if view should be updated with DiffUtil.dispatchUpdatesTo
     */
    private synchronized void notifyView(boolean animate) {
        // Runs under the History lock, so the view callback executes while that lock is held.
        if (mHistoryView != null) {
            mHistoryView.historyUpdated(getEntries(), animate);
        }
    }

    /**
     * Request a specific item to be updated, this is called once the history image such entry was
     * modified
     *
     * @param entryId id of the item being modified
     */
    public synchronized void invalidate(final String entryId) {
        if (mHistoryView != null) {
            mHistoryView.historyEntryUpdated(entryId);
        }
    }

    /**
     * @return all entries
     */
    public synchronized List<Entry> getEntries() {
        // Returns a copy, so callers cannot change mEntries.
        return new ArrayList<>(mEntries);
    }

    /**
     * Returns the first entry whose latex matches, or null. TextUtils.equals also matches two
     * nulls.
     */
    public synchronized Entry getEntryFromLatex(String latex) {
        for (Entry entry : mEntries)
            if (TextUtils.equals(entry.getLatex(), latex))
                return entry;
        return null;
    }

    /**
     * Also true on an empty history, or when another entry has the same timestamp.
     */
    public synchronized boolean isMostRecent(Entry entry) {
        for (Entry currentEntry : mEntries)
            if (currentEntry.getTimestamp() > entry.getTimestamp())
                return false;
        return true;
    }
}
