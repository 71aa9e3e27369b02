/*
 * Fill rules; AndroidCanvas maps them to winding and even-odd.
 */
package com.evtatec.iink.graphics;

public enum FillRule
{
  NONZERO,
  EVENODD
}
