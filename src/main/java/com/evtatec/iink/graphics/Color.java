/*
 * Holds one color packed into a single int as 0xRRGGBBAA, red in the top byte and alpha in the
 * lowest. Accessors unpack each channel as an integer from 0 to 255 or as a float from 0 to 1.
 * Equality and hashing use only the packed value, so two instances with the same channels are
 * interchangeable.
 */
package com.evtatec.iink.graphics;

public class Color
{
  public static final Color NONE = new Color(0x00);
  public static final Color BLACK = new Color(0xff);
  public static final Color WHITE = new Color(0xffffffff);

  public final int rgba;  // packed as 0xRRGGBBAA

  public Color(final Color src)
  {
    rgba = src.rgba;
  }

  public Color(final int value)
  {
    this.rgba = value;
  }

  public Color(final int r, final int g, final int b, final int a)
  {
    // Each channel is masked to its low 8 bits before shifting, so out-of-range input wraps rather
    // than spilling into the next channel: r = 300 keeps 300 & 0xff = 44.
    rgba = (r&0xff) << 24 | (g&0xff) << 16 | (b&0xff) << 8 | (a&0xff);
  }
  
  public Color(final int r, final int g, final int b, final float a)
  {
    // Alpha is scaled to 0..255 and rounded: a = 0.5f gives Math.round(127.5f) = 128.
    this(r, g, b, Math.round(a * 255));
  }

  /**
   * The shift is arithmetic, so for values with the top bit set, such as WHITE, it pulls in sign
   * bits; the & 0xff mask drops them and keeps red within 0..255.
   */
  public final int r() { return rgba >> 24 & 0xff; }
  public final int g() { return rgba >> 16 & 0xff; }
  public final int b() { return rgba >>  8 & 0xff; }
  public final int a() { return rgba       & 0xff; }
  
  public final float r_f() { return (r() / 255.0f); }
  public final float g_f() { return (g() / 255.0f); }
  public final float b_f() { return (b() / 255.0f); }
  public final float a_f() { return (a() / 255.0f); }

  @Override
  public boolean equals(final Object obj)
  {
    if (obj == this) return true;
    if (obj == null || !(obj instanceof Color))
      return false;

    return rgba == ((Color)obj).rgba;
  }

  @Override
  public final int hashCode()
  {
    return rgba;
  }

  @Override
  public final String toString()
  {
    return getClass().getSimpleName() + '(' + r() + ", " + g() + ", " + b() + ", " + a() + ')';
  }
}
