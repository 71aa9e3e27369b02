/*
 * Keeps a full set of stroke, fill and font drawing attributes, starting from the defaults in
 * clear(), together with a set of StyleFlag values naming the attributes that have changed. Each
 * setter compares the new value with the current one and adds its flag only on a real change.
 * applyTo then forwards to an ICanvas only the flagged attributes. It does not reset the flags, so
 * a caller that wants only later changes sent must call clearChangeFlags() after applying. equals
 * and hashCode compare attribute values and ignore the flags.
 */
package com.evtatec.iink.graphics;

import com.evtatec.util.Numbers;

import java.util.Arrays;
import java.util.EnumSet;

public class Style
{
  protected Color strokeColor;
  protected float strokeWidth;
  protected LineCap strokeLineCap;
  protected LineJoin strokeLineJoin;
  protected float strokeMiterLimit;
  protected float[] strokeDashArray;
  protected float strokeDashOffset;
  
  protected Color fillColor;
  protected FillRule fillRule;
  
  protected String fontFamily;
  protected float fontLineHeight;
  protected float fontSize;
  protected String fontStyle;
  protected String fontVariant;
  protected int fontWeight;
  
  /**
   * Never null: both constructors assign it, and clear() replaces it with a new empty set. Values
   * reset by clear() are therefore not flagged.
   */
  protected EnumSet<StyleFlag> changeFlags;

  public Style()
  {
    clear();
  }

  /**
   * Fields are copied by reference, so the dash array object is shared with the source. The flag
   * set is copied into a new EnumSet, so flags added to one style do not show up in the other.
   */
  public Style(final Style src)
  {
    strokeColor = src.strokeColor;
    strokeWidth = src.strokeWidth;
    strokeLineCap = src.strokeLineCap;
    strokeLineJoin = src.strokeLineJoin;
    strokeMiterLimit = src.strokeMiterLimit;
    strokeDashArray = src.strokeDashArray;
    strokeDashOffset = src.strokeDashOffset;

    fillColor = src.fillColor;
    fillRule = src.fillRule;

    fontFamily = src.fontFamily;
    fontLineHeight = src.fontLineHeight;
    fontSize = src.fontSize;
    fontStyle = src.fontStyle;
    fontVariant = src.fontVariant;
    fontWeight = src.fontWeight;

    changeFlags = EnumSet.copyOf(src.changeFlags);
  }

  public void clear()
  {
    strokeColor = Color.NONE;
    strokeWidth = 1.0f;
    strokeLineCap = LineCap.BUTT;
    strokeLineJoin = LineJoin.MITER;
    strokeMiterLimit = 4.0f;
    strokeDashArray = null;
    strokeDashOffset = 0.0f;

    fillColor = Color.BLACK;
    fillRule = FillRule.NONZERO;

    fontFamily = "sans-serif";
    fontLineHeight = 1.2f;
    fontSize = 10.0f;
    fontStyle = "normal";
    fontVariant = "normal";
    fontWeight = 400;

    changeFlags = EnumSet.noneOf(StyleFlag.class);
  }

  /**
   * Comparison goes through Color.equals on the current value. Because equals(null) returns false,
   * a null argument is stored and flagged.
   */
  public void setStrokeColor(Color strokeColor)
  {
    if (!this.strokeColor.equals(strokeColor)) {
      this.strokeColor = strokeColor;
      changeFlags.add(StyleFlag.STROKE_COLOR);
    }
  }

  public Color getStrokeColor()
  {
    return strokeColor;
  }

  /**
   * Uses plain float inequality, so setting 1.0f right after clear() adds no flag, while 2.0f
   * stores the value and adds STROKE_WIDTH. A NaN argument always counts as a change.
   */
  public void setStrokeWidth(float strokeWidth)
  {
    if (this.strokeWidth != strokeWidth) {
      this.strokeWidth = strokeWidth;
      changeFlags.add(StyleFlag.STROKE_WIDTH);
    }
  }

  public float getStrokeWidth()
  {
    return strokeWidth;
  }

  public void setStrokeLineCap(LineCap strokeLineCap)
  {
    if (this.strokeLineCap != strokeLineCap) {
      this.strokeLineCap = strokeLineCap;
      changeFlags.add(StyleFlag.STROKE_LINE_CAP);
    }
  }

  public LineCap getStrokeLineCap()
  {
    return strokeLineCap;
  }

  public void setStrokeLineJoin(LineJoin strokeLineJoin)
  {
    if (this.strokeLineJoin != strokeLineJoin) {
      this.strokeLineJoin = strokeLineJoin;
      changeFlags.add(StyleFlag.STROKE_LINE_JOIN);
    }
  }

  public LineJoin getStrokeLineJoin()
  {
    return strokeLineJoin;
  }

  public void setStrokeMiterLimit(float strokeMiterLimit)
  {
    if (this.strokeMiterLimit != strokeMiterLimit) {
      this.strokeMiterLimit = strokeMiterLimit;
      changeFlags.add(StyleFlag.STROKE_MITER_LIMIT);
    }
  }

  public float getStrokeMiterLimit()
  {
    return strokeMiterLimit;
  }

  /**
   * Treats one null and one non-null array as a change, and otherwise compares contents with
   * Arrays.equals. Passing a new array {4, 2} when {4, 2} is already held adds no flag and keeps
   * the old array object. A changed array is stored by reference, not copied.
   */
  public void setStrokeDashArray(float[] strokeDashArray)
  {
    if ((this.strokeDashArray == null && strokeDashArray != null) || (this.strokeDashArray != null && strokeDashArray == null) || (this.strokeDashArray != null && strokeDashArray != null && !Arrays.equals(this.strokeDashArray, strokeDashArray)))
    {
      this.strokeDashArray = strokeDashArray;
      changeFlags.add(StyleFlag.STROKE_DASH_ARRAY);
    }
  }

  public float[] getStrokeDashArray()
  {
    return strokeDashArray;
  }

  public void setStrokeDashOffset(float strokeDashOffset)
  {
    if (this.strokeDashOffset != strokeDashOffset) {
      this.strokeDashOffset = strokeDashOffset;
      changeFlags.add(StyleFlag.STROKE_DASH_OFFSET);
    }
  }

  public float getStrokeDashOffset()
  {
    return strokeDashOffset;
  }

  public void setFillColor(Color fillColor)
  {
    if (!this.fillColor.equals(fillColor)) {
      this.fillColor = fillColor;
      changeFlags.add(StyleFlag.FILL_COLOR);
    }
  }

  public Color getFillColor()
  {
    return fillColor;
  }

  public void setFillRule(FillRule fillRule)
  {
    if (this.fillRule != fillRule) {
      this.fillRule = fillRule;
      changeFlags.add(StyleFlag.FILL_RULE);
    }
  }
  
  public FillRule getFillRule()
  {
    return fillRule;
  }

  /**
   * Compares by String.equals on the current value, so an equal but distinct string is not
   * flagged. The same holds for fontStyle and fontVariant.
   */
  public void setFontFamily(String fontFamily)
  {
    if (!this.fontFamily.equals(fontFamily)) {
      this.fontFamily = fontFamily;
      changeFlags.add(StyleFlag.FONT_FAMILY);
    }
  }

  public String getFontFamily()
  {
    return fontFamily;
  }

  public void setFontLineHeight(float fontLineHeight)
  {
    if (this.fontLineHeight != fontLineHeight) {
      this.fontLineHeight = fontLineHeight;
      changeFlags.add(StyleFlag.FONT_LINE_HEIGHT);
    }
  }

  public float getFontLineHeight()
  {
    return fontLineHeight;
  }

  public void setFontSize(float fontSize)
  {
    if (this.fontSize != fontSize) {
      this.fontSize = fontSize;
      changeFlags.add(StyleFlag.FONT_SIZE);
    }
  }

  public float getFontSize()
  {
    return fontSize;
  }

  public void setFontStyle(String fontStyle)
  {
    if (!this.fontStyle.equals(fontStyle)) {
      this.fontStyle = fontStyle;
      changeFlags.add(StyleFlag.FONT_STYLE);
    }
  }

  public String getFontStyle()
  {
    return fontStyle;
  }

  public void setFontVariant(String fontVariant)
  {
    if (!this.fontVariant.equals(fontVariant)) {
      this.fontVariant = fontVariant;
      changeFlags.add(StyleFlag.FONT_VARIANT);
    }
  }

  public String getFontVariant()
  {
    return fontVariant;
  }

  public void setFontWeight(int fontWeight)
  {
    if (this.fontWeight != fontWeight) {
      this.fontWeight = fontWeight;
      changeFlags.add(StyleFlag.FONT_WEIGHT);
    }
  }

  public int getFontWeight()
  {
    return fontWeight;
  }

  /**
   * Returns a copy, so callers may modify the result without changing what applyTo will send.
   */
  public EnumSet<StyleFlag> getChangeFlags()
  {
    return EnumSet.copyOf(changeFlags);
  }

  public void clearChangeFlags()
  {
    changeFlags.clear();
  }

  /**
   * An empty flag set sends nothing to the canvas. Each stroke and fill flag maps to exactly one
   * canvas setter.
   */
  public void applyTo(final ICanvas canvas)
  {
    if (changeFlags.isEmpty())
      return;

    if (changeFlags.contains(StyleFlag.STROKE_COLOR))
      canvas.setStrokeColor(strokeColor);

    if (changeFlags.contains(StyleFlag.STROKE_WIDTH))
      canvas.setStrokeWidth(strokeWidth);

    if (changeFlags.contains(StyleFlag.STROKE_LINE_CAP))
      canvas.setStrokeLineCap(strokeLineCap);

    if (changeFlags.contains(StyleFlag.STROKE_LINE_JOIN))
      canvas.setStrokeLineJoin(strokeLineJoin);

    if (changeFlags.contains(StyleFlag.STROKE_MITER_LIMIT))
      canvas.setStrokeMiterLimit(strokeMiterLimit);

    if (changeFlags.contains(StyleFlag.STROKE_DASH_ARRAY))
      canvas.setStrokeDashArray(strokeDashArray);

    if (changeFlags.contains(StyleFlag.STROKE_DASH_OFFSET))
      canvas.setStrokeDashOffset(strokeDashOffset);

    if (changeFlags.contains(StyleFlag.FILL_COLOR))
      canvas.setFillColor(fillColor);

    if (changeFlags.contains(StyleFlag.FILL_RULE))
      canvas.setFillRule(fillRule);

    // The canvas takes all six font attributes in one call, so a change to any one of them resends
    // them all. For example, if only FONT_SIZE is flagged, setFontProperties still receives the
    // current family, line height, style, variant and weight.
    if (changeFlags.contains(StyleFlag.FONT_FAMILY) ||
        changeFlags.contains(StyleFlag.FONT_LINE_HEIGHT) ||
        changeFlags.contains(StyleFlag.FONT_SIZE) ||
        changeFlags.contains(StyleFlag.FONT_STYLE) ||
        changeFlags.contains(StyleFlag.FONT_VARIANT) ||
        changeFlags.contains(StyleFlag.FONT_WEIGHT))
    {
      canvas.setFontProperties(fontFamily, fontLineHeight, fontSize, fontStyle, fontVariant, fontWeight);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (obj == null || !(obj instanceof Style))
      return false;
    
    final Style other = (Style)obj;
    // Dash arrays are compared by content, so two styles holding different arrays with the same
    // elements are equal. Floats are compared with ==.
    return strokeColor.equals(other.strokeColor)
           && strokeWidth == other.strokeWidth
           && strokeLineCap == other.strokeLineCap
           && strokeLineJoin == other.strokeLineJoin
           && strokeMiterLimit == other.strokeMiterLimit
           && Arrays.equals(strokeDashArray, other.strokeDashArray)
           && strokeDashOffset == other.strokeDashOffset
           && fillColor.equals(other.fillColor)
           && fillRule == other.fillRule
           && fontFamily.equals(other.fontFamily)
           && fontLineHeight == other.fontLineHeight
           && fontSize == other.fontSize
           && fontStyle.equals(other.fontStyle)
           && fontVariant.equals(other.fontVariant)
           && fontWeight == other.fontWeight;
  }
  
  @Override
  public int hashCode()
  {    
    // XORs the hash of each field that equals compares, with the same content-based Arrays hash
    // for the dash array. Arrays.hashCode returns 0 for a null array.
    return strokeColor.hashCode() ^ Numbers.hashCode(strokeWidth) ^ strokeLineCap.hashCode()
        ^ strokeLineJoin.hashCode() ^ Numbers.hashCode(strokeMiterLimit) ^ Arrays.hashCode(strokeDashArray)
        ^ Numbers.hashCode(strokeDashOffset) ^ fillColor.hashCode() ^ fillRule.hashCode()
        ^ fontFamily.hashCode() ^ Numbers.hashCode(fontLineHeight) ^ Numbers.hashCode(fontSize)
        ^ fontStyle.hashCode() ^ fontVariant.hashCode() ^ Numbers.hashCode(fontWeight);
  }
  
  @Override
  public String toString()
  {
    // strokeDashArray is concatenated directly, so its elements are not listed; Java prints an
    // array's type and identity hash instead.
    return getClass().getSimpleName() + "(" + " strokeColor=" + strokeColor + ", strokeWidth=" + strokeWidth + ", strokeLineCap=" + strokeLineCap + ", strokeLineJoin=" + strokeLineJoin
        + ", strokeMiterLimit=" + strokeMiterLimit + ", strokeDashArray=" + strokeDashArray + ", strokeDashOffset=" + strokeDashOffset + ", fillColor=" + fillColor + ", fillRule=" + fillRule
        + ", fontFamily=" + fontFamily + ", fontLineHeight=" + fontLineHeight + ", fontSize=" + fontSize + ", fontStyle=" + fontStyle + ", fontVariant=" + fontVariant + ", fontWeight="
        + fontWeight + ")";
  }
}
