package com.evtatec.calculator.util;

/**
 * Current time in milliseconds since the epoch.
 */
public interface IClock {
  long getTime();
}
