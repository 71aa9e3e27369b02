/*
 * Holds the calculator's memory entries as an ordered list that Gson can save to JSON and restore
 * from JSON. It also tracks one item being dragged so that item can be dropped into the list at a
 * position. Duplicates are judged by MemoryItem.equals, which compares labels, so addItem and drop
 * both refuse an item whose label is already stored. Selection flags live on the items themselves,
 * and setSelectedEntry resets them all together.
 */
package com.evtatec.calculator.memory;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Memory
{
  /**
   * Returned by drop when nothing was inserted; it is never a valid list index.
   */
  public static final int NO_POSITION = -1;

  public interface MemoryListener
  {
    void onMemorySelected(MemoryItem memoryItem, View view);
    void onMemoryDragged(MemoryItem memoryItem, View view);
  }

  private List<MemoryItem> mItems;
  /**
   * Item picked up by a long press; null when no drag is in progress, and set back to null by a
   * successful drop.
   */
  private MemoryItem mCurrentlyDraggedData;

  public Memory()
  {
    mItems = new ArrayList<>();
  }

  public String toJson()
  {
    // An empty memory serializes to the empty string rather than "[]", and fromJson reads that
    // back as no items.
    return mItems.isEmpty() ? "" : new Gson().toJson(mItems);
  }

  public void fromJson(String jsonData)
  {
    // Clears first, so a null or blank input leaves the memory empty instead of keeping the old
    // items.
    mItems.clear();
    if (jsonData == null || jsonData.trim().isEmpty())
      return;

    TypeToken<Collection<MemoryItem>> token = new TypeToken<Collection<MemoryItem>>(){};
    mItems.addAll(new Gson().fromJson(jsonData, token.getType()));
  }

  public int getCount()
  {
    return mItems.size();
  }

  public boolean hasItem(MemoryItem memoryItem)
  {
    // A null item never counts as contained; otherwise contains uses equals, so any item with the
    // same label counts as present.
    return memoryItem != null && mItems.contains(memoryItem);
  }

  public void addItem(MemoryItem memoryItem)
  {
    if (memoryItem == null || hasItem(memoryItem))
    {
      throw new IllegalArgumentException(memoryItem == null ? "null" : memoryItem.label);
    }
    mItems.add(memoryItem);
  }

  public boolean removeItem(MemoryItem memoryItem)
  {
    return mItems.remove(memoryItem);
  }

  public MemoryItem getItem(int position)
  {
    if (position < 0 || position >= mItems.size())
      throw new IllegalArgumentException("Invalid index " + position);
    return mItems.get(position);
  }

  public void clear()
  {
    mItems.clear();
  }

  public List<MemoryItem> getAllItems()
  {
    // Returns the live backing list, so changes made through it bypass the duplicate check in
    // addItem.
    return mItems;
  }

  public boolean isEmpty()
  {
    return mItems.isEmpty();
  }

  public void setDraggedData(MemoryItem memoryItem)
  {
    mCurrentlyDraggedData = memoryItem;
  }

  public MemoryItem getDraggedData()
  {
    return mCurrentlyDraggedData;
  }

  public boolean canDrop()
  {
    // Also true when no drag is in progress, since hasItem(null) is false; drop checks for null
    // separately.
    return !hasItem(mCurrentlyDraggedData);
  }

  public int drop(int position)
  {
    if (canDrop() && mCurrentlyDraggedData != null)
    {
      // Inserts before the item currently at position, so position may equal getCount() to append;
      // ArrayList.add throws if position is outside 0..getCount().
      mItems.add(position, mCurrentlyDraggedData);
      mCurrentlyDraggedData = null;
      return position;
    }
    else
    {
      return NO_POSITION;
    }
  }

  public void setSelectedEntry(MemoryItem memoryItem)
  {
    for (MemoryItem item : mItems)
    {
      // Identity, not equals, picks the selected item, and a null argument marks every item
      // selected. For example, with items A and B, setSelectedEntry(B) leaves A false and B true.
      item.selected = (memoryItem == null || item == memoryItem);
    }
  }
}
