package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.evtatec.iink.text.IFontMetricsProvider;

import java.util.Map;

/**
 * The font metrics handed to an editor (Editor.setFontMetricsProvider). The engine stand-in asks
 * nothing of it (see IFontMetricsProvider).
 */
public class FontMetricsProvider implements IFontMetricsProvider
{
  public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaces)
  {
  }
}
