package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.util.Numbers;

/**
 * Glyph metrics.
 */
public class GlyphMetrics
{
  /**
   * Glyph bounding box.
   */
  public Rectangle boundingBox;
  /**
   * Left side bearing.
   */
  public float leftSideBearing;
  /**
   * Right side bearing.
   */
  public float rightSideBearing;

  /**
   * Create a GlyphMetrics object with all metrics set to zero.
   */
  public GlyphMetrics()
  {
    // Each instance gets its own rectangle, so changing one object's box never touches another's.
    boundingBox = new Rectangle(0f, 0f, 0f, 0f);
    leftSideBearing = 0f;
    rightSideBearing = 0f;
  }

  /**
   * Create a glyph metrics.
   * @param x bounding box x coordinate.
   * @param y bounding box y coordinate.
   * @param width bounding box width.
   * @param height bounding box height.
   * @param leftSideBearing left side bearing.
   * @param rightSideBearing right side bearing.
   */
  public GlyphMetrics(float x, float y, float width, float height, float leftSideBearing, float rightSideBearing)
  {
    boundingBox = new Rectangle(x, y, width, height);
    this.leftSideBearing = leftSideBearing;
    this.rightSideBearing = rightSideBearing;
  }


  @SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
  @Override
  public boolean equals(Object object)
  {
    if (object == this)
    {
      return true;
    }
    if (object == null || !(object instanceof GlyphMetrics))
    {
      return false;
    }
    GlyphMetrics glyphMetrics = (GlyphMetrics)object;
    return this.boundingBox.x == glyphMetrics.boundingBox.x && this.boundingBox.y == glyphMetrics.boundingBox.y && this.boundingBox.width == glyphMetrics.boundingBox.width && this.boundingBox.height == glyphMetrics.boundingBox.height && this.leftSideBearing == glyphMetrics.leftSideBearing && this.rightSideBearing == glyphMetrics.rightSideBearing;
  }

  @Override
  public int hashCode()
  {
    // boundingBox must be non-null here, in equals and in toString, which read it directly.
    return Numbers.hashCode(leftSideBearing) ^ Numbers.hashCode(rightSideBearing) ^ Numbers.hashCode(boundingBox.x)
        ^ Numbers.hashCode(boundingBox.y) ^ Numbers.hashCode(boundingBox.width) ^ Numbers.hashCode(boundingBox.height);
  }

  @Override
  public String toString()
  {
    // Values follow the same order as the six-argument constructor's parameters.
    return getClass().getSimpleName() + "(" + boundingBox.x + ", " + boundingBox.y + ", " + boundingBox.width + ", " + boundingBox.height + ", " + leftSideBearing + ", " + rightSideBearing + ")";
  }
}
