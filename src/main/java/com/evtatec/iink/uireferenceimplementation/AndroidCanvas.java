/*
 * Carries out native drawing calls on an Android Canvas for one layer. The constructor saves the
 * canvas and keeps the save count. setTransform and restore both rewind to that count, so a
 * transform replaces the last one and the caller's canvas ends as it began. Stroke and fill each
 * have their own Paint. Drawing fills first and strokes second, and skips a paint with alpha 0.
 * The dash pattern and fill rule are kept in fields and applied when they change or when a path is
 * drawn.
 */
package com.evtatec.iink.uireferenceimplementation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.FillRule;
import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.LineCap;
import com.evtatec.iink.graphics.LineJoin;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.graphics.Transform;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

/**
 * An ICanvas over an Android canvas, starting in the state of a cleared Style (which sends only
 * what differs from it). restore() gives the Android canvas back as it was.
 */
final class AndroidCanvas implements ICanvas
{
  private final Canvas mCanvas;
  private final Map<String, Typeface> mTypefaces;
  /**
   * Both setTransform and restore rewind the canvas to this count.
   */
  private final int mSaveCount;
  private final Matrix mMatrix = new Matrix();
  private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private Path.FillType mFillType = Path.FillType.WINDING;
  private float[] mDashArray;
  private float mDashOffset;

  AndroidCanvas(Canvas canvas, Map<String, Typeface> typefaces)
  {
    mCanvas = canvas;
    mTypefaces = typefaces;
    // The canvas is saved before any change, so restore undoes the transforms too.
    mSaveCount = canvas.save();
    mStrokePaint.setStyle(Paint.Style.STROKE);
    mFillPaint.setStyle(Paint.Style.FILL);
    // Only colours, width, miter limit and font come from the Style here. Cap, join, dash and fill
    // rule keep their own starting values.
    Style style = new Style();
    setStrokeColor(style.getStrokeColor());
    setStrokeWidth(style.getStrokeWidth());
    setStrokeMiterLimit(style.getStrokeMiterLimit());
    setFillColor(style.getFillColor());
    setFontProperties(style.getFontFamily(), style.getFontLineHeight(), style.getFontSize(), style.getFontStyle(),
        style.getFontVariant(), style.getFontWeight());
  }

  void restore()
  {
    mCanvas.restoreToCount(mSaveCount);
  }

  @Override
  public void setTransform(Transform transform)
  {
    // The matrix is laid out row by row, so tx and ty are the shift. With xx = yy = 2, tx = 10 and
    // the rest 0, the point (1, 1) lands at (12, 2).
    mMatrix.setValues(new float[] {
        (float) transform.xx, (float) transform.yx, (float) transform.tx,
        (float) transform.xy, (float) transform.yy, (float) transform.ty,
        0, 0, 1 });
    // Rewinding first drops the previous transform, so transforms never add up. The fresh save
    // keeps restore able to undo this one.
    mCanvas.restoreToCount(mSaveCount);
    mCanvas.save();
    mCanvas.concat(mMatrix);
  }

  // 0xRRGGBBAA to Android's 0xAARRGGBB.
  private static int toArgb(Color color)
  {
    // 0x11223344, which is RR 11, GG 22, BB 33 and AA 44, becomes 0x44112233.
    return Integer.rotateRight(color.rgba, 8);
  }

  @Override
  public void setStrokeColor(Color color)
  {
    mStrokePaint.setColor(toArgb(color));
  }

  @Override
  public void setStrokeWidth(float width)
  {
    mStrokePaint.setStrokeWidth(width);
  }

  @Override
  public void setStrokeLineCap(LineCap lineCap)
  {
    // Any other value, null included, gives BUTT.
    mStrokePaint.setStrokeCap((lineCap == LineCap.ROUND) ? Paint.Cap.ROUND : (lineCap == LineCap.SQUARE) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
  }

  @Override
  public void setStrokeLineJoin(LineJoin lineJoin)
  {
    // Any other value, null included, gives MITER.
    mStrokePaint.setStrokeJoin((lineJoin == LineJoin.ROUND) ? Paint.Join.ROUND : (lineJoin == LineJoin.BEVEL) ? Paint.Join.BEVEL : Paint.Join.MITER);
  }

  @Override
  public void setStrokeMiterLimit(float limit)
  {
    mStrokePaint.setStrokeMiter(limit);
  }

  @Override
  public void setStrokeDashArray(float[] array)
  {
    mDashArray = array;
    updateDash();
  }

  @Override
  public void setStrokeDashOffset(float offset)
  {
    mDashOffset = offset;
    updateDash();
  }

  private void updateDash()
  {
    // A null or empty array turns dashing off, so the line is solid.
    if (mDashArray == null || mDashArray.length == 0) {
      mStrokePaint.setPathEffect(null);
      return;
    }
    // Android wants an even count; an odd list repeats, as in SVG.
    float[] intervals = mDashArray;
    // [4, 2, 1] becomes [4, 2, 1, 4, 2, 1].
    if (intervals.length % 2 != 0) {
      intervals = Arrays.copyOf(mDashArray, 2 * mDashArray.length);
      System.arraycopy(mDashArray, 0, intervals, mDashArray.length, mDashArray.length);
    }
    // Both setters rebuild the effect, so a new offset works with the current array.
    mStrokePaint.setPathEffect(new DashPathEffect(intervals, mDashOffset));
  }

  @Override
  public void setFillColor(Color color)
  {
    mFillPaint.setColor(toArgb(color));
  }

  @Override
  public void setFillRule(FillRule rule)
  {
    // Anything but EVENODD, null included, means nonzero winding.
    mFillType = (rule == FillRule.EVENODD) ? Path.FillType.EVEN_ODD : Path.FillType.WINDING;
  }

  @Override
  public void setFontProperties(String fontFamily, float fontLineHeight, float fontSize, String fontStyle, String fontVariant, int fontWeight)
  {
    // Only family, style, weight and size change the text; line height and variant have no effect
    // here.
    mFillPaint.setTypeface(FontUtils.getTypeface(mTypefaces, fontFamily, fontStyle, fontWeight));
    mFillPaint.setTextSize(fontSize);
  }

  @Override
  public IPath createPath()
  {
    return new AndroidPath();
  }

  @Override
  public void drawPath(IPath path)
  {
    // The path must come from createPath on an AndroidCanvas.
    Path androidPath = ((AndroidPath) path).mPath;
    // The rule is set when the path is drawn, because it may change after the path was built.
    androidPath.setFillType(mFillType);
    // The fill is drawn first, so the outline lies on top of it.
    if (mFillPaint.getAlpha() != 0) {
      mCanvas.drawPath(androidPath, mFillPaint);
    }
    if (mStrokePaint.getAlpha() != 0) {
      mCanvas.drawPath(androidPath, mStrokePaint);
    }
  }

  @Override
  public void drawRectangle(float x, float y, float width, float height)
  {
    if (mFillPaint.getAlpha() != 0) {
      mCanvas.drawRect(x, y, x + width, y + height, mFillPaint);
    }
    if (mStrokePaint.getAlpha() != 0) {
      mCanvas.drawRect(x, y, x + width, y + height, mStrokePaint);
    }
  }

  @Override
  public void drawText(String label, float x, float y)
  {
    // Text is drawn with the fill paint only; the stroke colour does not touch it.
    if (mFillPaint.getAlpha() != 0) {
      mCanvas.drawText(label, x, y, mFillPaint);
    }
  }

  /**
   * Lines only: curves, quads and arcs come approximated by lines.
   */
  static final class AndroidPath implements IPath
  {
    final Path mPath = new Path();

    @Override
    public EnumSet<OperationType> unsupportedOperations()
    {
      // Every operation is reported unsupported, so native code only calls moveTo and lineTo.
      return EnumSet.allOf(OperationType.class);
    }

    @Override
    public void moveTo(float x, float y)
    {
      mPath.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y)
    {
      mPath.lineTo(x, y);
    }
  }
}
