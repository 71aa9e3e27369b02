package com.evtatec.iink;

/**
 * Sent to native code by ordinal.
 */
public enum PointerType {
    PEN,
    TOUCH
}
