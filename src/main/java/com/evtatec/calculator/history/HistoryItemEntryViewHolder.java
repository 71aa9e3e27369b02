/*
 * Binds one history Entry to a RecyclerView row: selection checkbox, click handling, optional date
 * and id text, and an asynchronously loaded thumbnail. Taps, long presses and swipe actions go to
 * a HistoryItemListener that the holder references weakly. A thumbnail that arrives late is
 * applied, as a copy, only if the holder is still bound to the same entry id.
 */
package com.evtatec.calculator.history;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;
import com.evtatec.calculator.util.ImageStorage;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

class HistoryItemEntryViewHolder extends RecyclerView.ViewHolder {

  /**
   * Positions passed here come from getAdapterPosition, which is RecyclerView.NO_POSITION (-1)
   * while the row is not laid out in the adapter.
   */
  interface HistoryItemListener {
    void onHistoryItemOpened(Entry entry, int position);
    void onHistoryItemShare(Entry entry);
    void onHistoryDeletionRequested(Entry entry);
    void onHistorySelectionChanged(Entry entry, int position);
  }

  @Nullable
  private final TextView mHistoryDate;
  @Nullable
  private final TextView mEntryId;

  @NonNull
  private final ImageView mThumbnail;

  private final CheckBox mSelectionIndicator;

  /**
   * Null until the first bind; every listener call passes it as is.
   */
  @Nullable
  private Entry mEntry;

  /**
   * Held weakly so a row doesn't keep its listener alive; each forward drops the event if the
   * listener is gone.
   */
  @NonNull
  private final WeakReference<HistoryItemListener> mListener;

  HistoryItemEntryViewHolder(ViewGroup parent, @NonNull HistoryItemListener listener) {
    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_layout, parent, false));
    mListener = new WeakReference<>(listener);

    mThumbnail = itemView.findViewById(R.id.history_thumbnail);
    mHistoryDate = itemView.findViewById(R.id.history_timestamp);
    mEntryId = itemView.findViewById(R.id.history_item_id);
    mSelectionIndicator = itemView.findViewById(R.id.history_entry_selection_indicator);
  }

  void bind(HistoryEntryItem item, ImageStorage imageStorage, boolean detailed) {
    mEntry = item.get();

    final Entry.SelectionState selectionState = mEntry.getSelectionState();
    final boolean selected = mEntry.isSelected();

    // On selectable rows a tap toggles selection; otherwise a tap opens the entry. The checkbox
    // listener is removed before setChecked so that rebinding a recycled row does not fire a
    // toggle.
    if (selectionState != Entry.SelectionState.NOT_SELECTABLE) {
      mSelectionIndicator.setOnCheckedChangeListener(null);
      mSelectionIndicator.setVisibility(View.VISIBLE);
      mSelectionIndicator.setChecked(selected);
      mSelectionIndicator.setOnCheckedChangeListener((v, c) -> toggleSelectionState(v));
      itemView.setOnClickListener(this::toggleSelectionState);
    } else {
      mSelectionIndicator.setOnCheckedChangeListener(null);
      mSelectionIndicator.setVisibility(View.INVISIBLE);
      itemView.setOnClickListener(this::onItemClicked);
    }
    itemView.setSelected(selected);

    // Stores the timestamp on the view itself, so code holding only the view can read it.
    itemView.setTag(R.id.history_item_timestamp_tag, mEntry.getTimestamp());
    // A long press toggles selection whatever the selection state.
    itemView.setOnLongClickListener(view -> onItemLongClicked(view));

    // Rows bound with detailed set to false skip the date, the id and the thumbnail request.
    if (detailed) {
      if (mHistoryDate != null) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        mHistoryDate.setText(sdf.format(mEntry.getTimestamp()));
      }
      if (mEntryId != null) {
        mEntryId.setText(mEntry.getId());
      }
      imageStorage.requestThumbnail(itemView.getContext(), mEntry.getId(), (id, bitmap) -> onThumbnailAvailable(id, bitmap));
    }
  }

  @WorkerThread
  private void onThumbnailAvailable(String id, Bitmap bitmap) {
    // Called on a worker thread, so the work is posted to the UI thread with a weak reference to
    // the holder.
    final WeakReference<HistoryItemEntryViewHolder> holderRef = new WeakReference<>(this);
    mThumbnail.post(() -> {
      final HistoryItemEntryViewHolder holder = holderRef.get();
      if (holder == null) {
        return;
      }

      final String entryId = holder.mEntry == null ? null : holder.mEntry.getId();
      // Check that the holder is still bound to the same entry.
      if (id.equals(entryId)) {
        holder.bindThumbnailCopy(bitmap);
      }
    });
  }

  private void bindThumbnailCopy(Bitmap bitmap) {
    // A null bitmap clears the image, and a recycled one leaves the current image unchanged.
    if (bitmap == null) {
      mThumbnail.setImageDrawable(null);
    } else if (!bitmap.isRecycled()) {
      // Make copy since bitmap could be recycled by storage.
      final BitmapDrawable bitmapDrawable = new BitmapDrawable(itemView.getResources(), bitmap.copy(bitmap.getConfig(), false));
      mThumbnail.setImageDrawable(bitmapDrawable);
    }
  }

  private boolean onItemLongClicked(View view) {
    toggleSelectionState(view);
    return true;
  }

  private void onItemClicked(View view) {
    final HistoryItemListener listener = mListener.get();
    if (listener != null) {
      listener.onHistoryItemOpened(mEntry, getAdapterPosition());
    }
  }

  void onItemDeletionRequested() {
    final HistoryItemListener listener = mListener.get();
    if (listener != null) {
      listener.onHistoryDeletionRequested(mEntry);
    }
  }

  public void onItemShared() {
    final HistoryItemListener listener = mListener.get();
    if (listener != null) {
      listener.onHistoryItemShare(mEntry);
    }
  }

  private void toggleSelectionState(View view) {
    final HistoryItemListener listener = mListener.get();
    if (listener != null) {
      listener.onHistorySelectionChanged(mEntry, getAdapterPosition());
    }
  }
}
