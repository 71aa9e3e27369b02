package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.text.GlyphMetrics;
import com.evtatec.iink.text.IFontMetricsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Measures glyphs with Android's text layout: in pixels at the screen's dpi, given back in
 * millimetres.
 */
public class FontMetricsProvider implements IFontMetricsProvider
{
  private static final float MM_PER_INCH = 25.4f;

  private final float mXdpi;
  private final float mYdpi;
  private final Map<String, Typeface> mTypefaces;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private final Rect mBounds = new Rect();

  public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaces)
  {
    mXdpi = displayMetrics.xdpi;
    mYdpi = displayMetrics.ydpi;
    mTypefaces = typefaces;
  }

  // Native code may measure from any thread; the paint is shared.
  @Override
  public synchronized List<GlyphMetrics> getGlyphMetrics(String text, Style style)
  {
    mPaint.setTypeface(FontUtils.getTypeface(mTypefaces, style.getFontFamily(), style.getFontStyle(), style.getFontWeight()));
    mPaint.setTextSize(style.getFontSize() * mYdpi / MM_PER_INCH);
    float[] advances = new float[text.length()];
    mPaint.getTextWidths(text, advances);

    List<GlyphMetrics> glyphs = new ArrayList<>(text.length());
    float penX = 0;
    for (int i = 0; i < text.length(); i++) {
      mPaint.getTextBounds(text, i, i + 1, mBounds);
      glyphs.add(new GlyphMetrics(toMmX(penX + mBounds.left), toMmY(mBounds.top),
          toMmX(mBounds.width()), toMmY(mBounds.height()),
          toMmX(mBounds.left), toMmX(advances[i] - mBounds.right)));
      penX += advances[i];
    }
    return glyphs;
  }

  private float toMmX(float px)
  {
    return px * MM_PER_INCH / mXdpi;
  }

  private float toMmY(float px)
  {
    return px * MM_PER_INCH / mYdpi;
  }
}
