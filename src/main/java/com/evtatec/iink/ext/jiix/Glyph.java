package com.evtatec.iink.ext.jiix;

import com.google.gson.annotations.SerializedName;

/**
 * A JIIX glyph; only its bounding box is read.
 */
public class Glyph {
  @SerializedName("bounding-box")
  public BoundingBox boundingBox;
}
