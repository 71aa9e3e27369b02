/*
 * Binds one memory item to a row that shows its label. A click becomes onMemorySelected and a long
 * press becomes onMemoryDragged on the listener passed in, which the adapter supplies. The
 * listener is held through a weak reference, so events are dropped once nothing else keeps it
 * reachable.
 */
package com.evtatec.calculator.memory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.R;

import java.lang.ref.WeakReference;

class MemoryViewHolder extends RecyclerView.ViewHolder
{
  @Nullable
  private MemoryItem mItem;
  @NonNull
  private final WeakReference<Memory.MemoryListener> mListener;
  @NonNull
  private final TextView mLabel;

  MemoryViewHolder(ViewGroup parent, @NonNull Memory.MemoryListener listener)
  {
    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.memory_item_layout, parent, false));
    mListener = new WeakReference<>(listener);
    mLabel = itemView.findViewById(R.id.memory_item_label);
  }

  void bind(MemoryItem item)
  {
    mItem = item;
    mLabel.setText(item.label);
    // The LaTeX rides on the label view as a tag under memory_item_latex_data, so it can be read
    // from the view alone.
    mLabel.setTag(R.id.memory_item_latex_data, item.latex);
    mLabel.requestLayout();
    itemView.setActivated(item.selected);
    // Listeners are set again on every bind and read mItem when they fire, so a recycled holder
    // reports the item it was bound to last.
    itemView.setOnLongClickListener(this::onItemLongClicked);
    itemView.setOnClickListener(this::onItemClicked);
  }

  private void onItemClicked(View view)
  {
    Memory.MemoryListener listener = mListener.get();
    if (listener != null)
    {
      // Passes itemView rather than the clicked view; the two are the same here because the
      // listener is set on itemView.
      listener.onMemorySelected(mItem, itemView);
    }
  }

  private boolean onItemLongClicked(View view)
  {
    Memory.MemoryListener listener = mListener.get();
    if (listener != null)
    {
      listener.onMemoryDragged(mItem, view);
    }
    // Returning true consumes the long press, so no click follows it.
    return true;
  }
}
