package com.evtatec.util;

/**
 * A test on one value, e.g. the class name filter of Editor.listStyleClasses.
 */
public interface IPredicate<T> {
    boolean test(T value);
}
