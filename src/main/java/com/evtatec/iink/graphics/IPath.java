package com.evtatec.iink.graphics;

import java.util.EnumSet;

/**
 * A path built by native code and drawn with ICanvas.drawPath.
 */
public interface IPath
{
  /**
   * The order is read by native code as bit 1 << ordinal (see NativeLibrary).
   */
  enum OperationType
  {
    CURVE_OPS,
    QUAD_OPS,
    ARC_OPS
  }

  /**
   * The operations this path cannot do; native code then approximates them with lines.
   */
  EnumSet<OperationType> unsupportedOperations();

  void moveTo(float x, float y);

  void lineTo(float x, float y);
}
