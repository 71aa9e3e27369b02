package com.evtatec.iink.ext.jiix;

/**
 * The JIIX "bounding-box" object, in millimetres.
 */
public class BoundingBox {
  public float x;
  public float y;
  public float width;
  public float height;
}
