/*
 * Holds a 2D affine transform as a 2x3 matrix and changes it in place: a point (x, y) maps to
 * (xx*x + yx*y + tx, xy*x + yy*y + ty). Translate, scale and rotate each post-multiply the current
 * matrix, so the step added last is the first one applied to points. Instances are mutable and
 * every composing method overwrites the fields, so a caller who needs the old value copies it
 * first with the copy constructor.
 */
package com.evtatec.iink.graphics;

import com.evtatec.util.Numbers;

public class Transform
{
  public double xx;
  public double yx;
  public double tx;
  public double xy;
  public double yy;
  public double ty;

  /**
   * Arguments run row by row: the first three produce x', the last three produce y'.
   */
  public Transform(double xx, double yx, double tx, double xy, double yy, double ty)
  {
    this.xx = xx;
    this.yx = yx;
    this.tx = tx;

    this.xy = xy;
    this.yy = yy;
    this.ty = ty;
  }

  public Transform()
  {
    // Identity matrix, which maps every point to itself.
    this(1., 0., 0.,
        0., 1., 0.);
  }

  public Transform(Transform t)
  {
    this(t.xx, t.yx, t.tx,
        t.xy, t.yy, t.ty);
  }


  public final boolean isNear(Transform t)
  {
    return  Numbers.isNear(xx, t.xx) && Numbers.isNear(yx, t.yx) && Numbers.isNear(tx, t.tx)&&
            Numbers.isNear(xy, t.xy) && Numbers.isNear(yy, t.yy) && Numbers.isNear(ty, t.ty);
  }

  public final void invert()
  {
    double a = xx;
    double b = yx;
    double c = tx;

    double d = xy;
    double e = yy;
    double f = ty;

    // The inverse of the 2x2 part is [e, -b; -d, a] / det, and the new translation is minus that
    // inverse applied to (c, f). A determinant below 1e-10 in size throws before any field is
    // written, so the transform is left unchanged.
    double det = a * e - b * d;
    if (Math.abs(det) < 1e-10){
      throw new IllegalStateException("non invertible matrix");
    }

    xx =  e / det;
    yx = -b / det;
    tx = (b * f - e * c) / det;
    xy = -d / det;
    yy =  a / det;
    ty =-(a * f - c * d) / det;
  }

  public final void multiply(Transform t) {
    multiply(t.xx, t.yx, t.tx,
        t.xy, t.yy, t.ty);
  }

  public final void multiply(double xx1, double yx1, double tx1, double xy1, double yy1, double ty1) {
    double xx0 = xx, yx0 = yx;
    double xy0 = xy, yy0 = yy;

    // Translation is computed as the old 2x2 part applied to (tx1, ty1) plus the old translation,
    // so the argument acts on points before this transform does.
    tx = xx0 * tx1 + yx0 * ty1 + tx;
    ty = xy0 * tx1 + yy0 * ty1 + ty;

    xx = xx0 * xx1 + yx0 * xy1;
    yx = xx0 * yx1 + yx0 * yy1;

    xy = xy0 * xx1 + yy0 * xy1;
    yy = xy0 * yx1 + yy0 * yy1;
  }

  // Multiplies by a transform that has no translation part.
  private final void multiply_XY(double xx1, double yx1, double xy1, double yy1) {
    double xx0 = xx, yx0 = yx;
    double xy0 = xy, yy0 = yy;

    xx = xx0 * xx1 + yx0 * xy1;
    yx = xx0 * yx1 + yx0 * yy1;

    xy = xy0 * xx1 + yy0 * xy1;
    yy = xy0 * yx1 + yy0 * yy1;
  }

  // Multiplies by a pure translation.
  private final void multiply_T(double tx1, double ty1) {
    double xx0 = xx, yx0 = yx;
    double xy0 = xy, yy0 = yy;
    tx = xx0 * tx1 + yx0 * ty1 + tx;
    ty = xy0 * tx1 + yy0 * ty1 + ty;
  }

  public final void translate(double tx1, double ty1) {
    multiply_T(tx1, ty1);
  }

  public final void scale(double xx1) {
    multiply_XY(xx1, 0, 0, xx1);
  }

  public final void scale(double xx1, double yy1) {
    multiply_XY(xx1, 0, 0, yy1);
  }

  public final void rotate(double rad) {
    rotate(Math.cos(rad), Math.sin(rad));
  }

  public final void rotate(double rad, double sx, double sy) {
    rotate(Math.cos(rad), Math.sin(rad), sx, sy);
  }

  /**
   * A positive sin turns the x axis toward the y axis: cos 0 and sin 1 map (1, 0) to (0, 1).
   */
  public final void rotate(double cos, double sin) {
    multiply_XY(cos, -sin, sin, cos);
  }

  // Rotates around the point (sx, sy).
  public final void rotate(double cos, double sin, double sx, double sy) {
    double xx = cos;
    double xy = sin;
    double yx = -sin;
    double yy = cos;
    // Builds translate(sx, sy) times rotation times translate(-sx, -sy) in one matrix. For
    // example, cos 0 and sin 1 about (1, 0) give tx 1 and ty -1, which sends (2, 0) to (1, 1).
    double tx = -xx * sx + xy * sy + sx;
    double ty = yx * sx - yy * sy + sy;
    multiply(xx, yx, tx, xy, yy, ty);
  }

  public final Point apply(float x, float y) {
    double x1 = xx * x + yx * y + tx;
    double y1 = xy * x + yy * y + ty;
    return new Point((float)x1, (float)y1);
  }

  public final void apply(Point point) {
    // Both results are computed before either field is written, because y still needs the original
    // point.x.
    float x = (float)(xx * point.x + yx * point.y + tx);
    float y = (float)(xy * point.x + yy * point.y + ty);
    point.x = x;
    point.y = y;
  }

  public final void apply(Point[] point) {
    apply(point, 0, point.length);
  }

  public final void apply(Point[] points, int offset, int count) {
    // Transforms count points in place, starting at offset; offset plus count must not exceed the
    // array length.
    for (int iPoint = 0; iPoint < count; ++iPoint) {
      Point point = points[offset + iPoint];
      apply(point);
    }
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if ((object != null) && (object instanceof Transform)) {
      Transform transform = (Transform) object;
      // Exact comparison, unlike the tolerance used by isNear.
      return (this.xx == transform.xx)
          && (this.yx == transform.yx)
          && (this.tx == transform.tx)
          && (this.xy == transform.xy)
          && (this.yy == transform.yy)
          && (this.ty == transform.ty);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Numbers.hashCode(xx) ^
        Numbers.hashCode(yx) ^
        Numbers.hashCode(tx) ^
        Numbers.hashCode(xy) ^
        Numbers.hashCode(yy) ^
        Numbers.hashCode(ty);
  }

  @Override
  public final String toString() {
    // Prints column by column, so the order differs from the constructor's argument order.
    return String.format("Transform(%g, %g, %g, %g, %g, %g)",
        xx, xy,
        yx, yy,
        tx, ty);
  }
}
