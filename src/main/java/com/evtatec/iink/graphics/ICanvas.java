package com.evtatec.iink.graphics;

/**
 * What native code draws on. Coordinates go through the current transform. Paths and rectangles
 * are filled with the fill colour and outlined with the stroke colour
 * and text with the fill colour; a colour with alpha 0 draws nothing.
 */
public interface ICanvas
{
  void setTransform(Transform transform);

  void setStrokeColor(Color color);

  void setStrokeWidth(float width);

  void setStrokeLineCap(LineCap lineCap);

  void setStrokeLineJoin(LineJoin lineJoin);

  void setStrokeMiterLimit(float limit);

  /**
   * null means a solid line.
   */
  void setStrokeDashArray(float[] array);

  void setStrokeDashOffset(float offset);

  void setFillColor(Color color);

  void setFillRule(FillRule rule);

  /**
   * The font for drawText; the size is in the units of the current transform.
   */
  void setFontProperties(String fontFamily, float fontLineHeight, float fontSize, String fontStyle, String fontVariant, int fontWeight);

  IPath createPath();

  void drawPath(IPath path);

  void drawRectangle(float x, float y, float width, float height);

  /**
   * Draws the label with the start of its baseline at (x, y).
   */
  void drawText(String label, float x, float y);
}
