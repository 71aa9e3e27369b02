/*
 * Stroke corner styles; AndroidCanvas maps each to Paint.Join.
 */
package com.evtatec.iink.graphics;

public enum LineJoin
{
  MITER,
  ROUND,
  BEVEL
}
