/*
 * A single memory entry holding a display label, its LaTeX and JIIX forms, and a timestamp; Gson
 * serializes it under the annotated names. The label alone decides equals and hashCode. Memory
 * relies on this to reject duplicates, and the adapter relies on it for stable ids and diffing.
 * toClipData turns the entry into clipboard or drag data.
 */
package com.evtatec.calculator.memory;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.iink.MimeType;

public class MemoryItem
{
  @SerializedName("label")
  public final String label;

  @SerializedName("latex")
  public final String latex;

  @SerializedName("jiix")
  public final String jiix;

  @SerializedName("timestamp")
  public final long timestamp;

  /**
   * Drives the activated state of the row; new items start selected, and Memory.setSelectedEntry
   * rewrites the flag.
   */
  boolean selected;

  public MemoryItem(String label, String latex, String jiix, long timestamp)
  {
    this.label = label;
    this.latex = latex;
    this.jiix = jiix;
    this.timestamp = timestamp;
    selected = true;
  }

  @Override
  public int hashCode()
  {
    return label.hashCode();
  }

  @Override
  public boolean equals(Object object)
  {
    if (object == null || !(object instanceof MemoryItem))
    {
      return false;
    }
    MemoryItem other = (MemoryItem) object;
    return label.equals(other.label);
  }

  @Override
  public String toString()
  {
    return label;
  }

  public ClipData toClipData(String itemId, boolean hasPngInClipboard)
  {
    // The plain-text type always comes first, matching the label item. The two extra types are
    // declared only when a PNG item is appended below.
    String[] mimeTypes = (hasPngInClipboard ? new String[] {
            ClipDescription.MIMETYPE_TEXT_PLAIN,
            "image/png",
            "application/x-arc-uri-list"
    } : new String[] {
            ClipDescription.MIMETYPE_TEXT_PLAIN
    });

    ClipData clipData = new ClipData(label, mimeTypes, new ClipData.Item(label));

    if (hasPngInClipboard)
    {
      // The PNG is referenced by a content URI built from itemId, the PNG type and the timestamp,
      // so the clip data carries only that URI.
      Uri uri = ExportContentProvider.getUri(itemId, MimeType.PNG, timestamp);
      ClipData.Item pngItem = new ClipData.Item(uri);
      clipData.addItem(pngItem);
    }
    return clipData;
  }
}
