/*
 * Stroke end styles; AndroidCanvas maps each to Paint.Cap.
 */
package com.evtatec.iink.graphics;

public enum LineCap
{
  BUTT,
  ROUND,
  SQUARE
}
