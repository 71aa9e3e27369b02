package com.evtatec.iink.graphics;

/**
 * A mutable 2D point.
 */
public class Point
{
  public float x;
  public float y;

  public Point(float x, float y)
  {
    this.x = x;
    this.y = y;
  }
}
