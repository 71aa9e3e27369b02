package com.evtatec.util;

/**
 * Something that releases a native object; close may be called more than once and throws no
 * checked exception.
 */
public interface IAutoCloseable {
    void close();
}
