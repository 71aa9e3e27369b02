package com.evtatec.iink.text;

import com.evtatec.iink.graphics.Style;

import java.util.List;

/**
 * Measures text for native layout. Sizes are in millimetres, like the style's font size.
 */
public interface IFontMetricsProvider
{
  /**
   * Returns one GlyphMetrics per char of text, laid out in the style's font family, size, style
   * and weight: each box is placed from the start of the baseline (x to the right, y downwards,
   * so negative above the baseline), with the glyph's side bearings.
   */
  List<GlyphMetrics> getGlyphMetrics(String text, Style style);
}
