/*
 * Shows a snapshot of memory items in a RecyclerView and forwards clicks and long presses from its
 * view holders to one registered listener. Each holder gets the adapter itself as its listener.
 * The adapter relays onMemorySelected and onMemoryDragged to the listener setListener stored last,
 * and does nothing when none is set. swapData copies the given list into the adapter's own
 * snapshot and lets DiffUtil work out the notifications. The binding methods read that snapshot
 * under its own lock.
 */
package com.evtatec.calculator.memory;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MemoryAdapter extends RecyclerView.Adapter<MemoryViewHolder> implements Memory.MemoryListener
{
  @NonNull
  private final List<MemoryItem> mMemoryItems = new ArrayList<>();

  private Memory.MemoryListener mListener;

  public MemoryAdapter()
  {
    // Stable ids let RecyclerView keep row views across swapData; they come from getItemId.
    setHasStableIds(true);
  }

  @Override
  public long getItemId(int position)
  {
    synchronized (mMemoryItems)
    {
      // The id is the item's hashCode, which MemoryItem derives from its label, so an item keeps
      // its id as long as its label is the same.
      return mMemoryItems.get(position).hashCode();
    }
  }

  @NonNull
  @Override
  public MemoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    return new MemoryViewHolder(parent, this);
  }

  @Override
  public void onBindViewHolder(@NonNull MemoryViewHolder holder, int position)
  {
    MemoryItem memoryItem;
    synchronized (mMemoryItems)
    {
      memoryItem = mMemoryItems.get(position);
    }
    holder.bind(memoryItem);
  }

  @Override
  public int getItemCount()
  {
    synchronized (mMemoryItems)
    {
      return mMemoryItems.size();
    }
  }

  public void swapData(@NonNull List<MemoryItem> memoryItems)
  {
    DiffUtil.DiffResult diffResult;
    synchronized (mMemoryItems)
    {
      // The diff must be calculated before the snapshot is cleared, because the callback reads
      // mMemoryItems itself as the old list rather than a copy.
      diffResult = DiffUtil.calculateDiff(new MemoryDiffUtilCallback(mMemoryItems, memoryItems));
      mMemoryItems.clear();
      mMemoryItems.addAll(memoryItems);
    }
    // Notifications go out after the lock is released, when the snapshot already holds the new
    // items that RecyclerView reads back while rebinding.
    diffResult.dispatchUpdatesTo(this);
  }

  @Override
  public void onMemorySelected(MemoryItem memoryItem, View view)
  {
    Memory.MemoryListener listener;
    synchronized (this)
    {
      // Copies the listener under the lock, then calls it outside the lock, so the callback does
      // not run while the lock is held.
      listener = mListener;
    }
    if (listener != null)
      listener.onMemorySelected(memoryItem, view);
  }

  @Override
  public void onMemoryDragged(MemoryItem memoryItem, View view)
  {
    Memory.MemoryListener listener;
    synchronized (this)
    {
      listener = mListener;
    }
    if (listener != null)
      listener.onMemoryDragged(memoryItem, view);
  }

  public void setListener(Memory.MemoryListener listener)
  {
    synchronized (this)
    {
      mListener = listener;
    }
  }

  static class MemoryDiffUtilCallback extends DiffUtil.Callback
  {
    private final List<MemoryItem> mOldItems;
    private final List<MemoryItem> mNewItems;

    MemoryDiffUtilCallback(List<MemoryItem> oldItems, List<MemoryItem> newItems)
    {
      mOldItems = oldItems;
      mNewItems = newItems;
    }

    @Override
    public int getOldListSize()
    {
      return mOldItems.size();
    }

    @Override
    public int getNewListSize()
    {
      return mNewItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
      MemoryItem oldItem = mOldItems.get(oldItemPosition);
      MemoryItem newItem = mNewItems.get(newItemPosition);
      // Items are matched by equals, that is by label, so an entry whose label shows up at another
      // position is reported as a move.
      return oldItem.equals(newItem);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
      // Contents always count as unchanged, so matched items get no change notification and the
      // diff does not rebind them.
      return true;
    }
  }
}
