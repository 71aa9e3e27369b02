/*
 * Wraps a native parameter set handle with typed getters and setters for strings, booleans,
 * numbers and string arrays, each keyed by a string and forwarded to native code. Every accessor
 * calls checkNotClosed first, so after close they throw IllegalStateException. Numbers cross to
 * native code as doubles, and inject passes a whole JSON string to the native set.
 */
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

public class ParameterSet implements IAutoCloseable {

    /**
     * Reference to the native parameter set object.
     */
    long nativeRef;

    /**
     * Takes ownership of the handle: close destroys it once and zeroes it, so later close calls do
     * nothing.
     */
    ParameterSet(long nativeRef) {
        this.nativeRef = nativeRef;
    }

    @Override
    public final void close() {
        if (nativeRef != 0) {
            NativeFunctions.destroyParameterSet(nativeRef);
            nativeRef = 0;
        }
    }

    /**
     * Returns if the destruction has already started.
     *
     * @return true if closed.
     */
    public final boolean isClosed() {
        return (nativeRef == 0);
    }

    /**
     * Throw an IllegalStateException if the destruction has already started.
     */
    protected final void checkNotClosed() {
        if (nativeRef == 0) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    public final ParameterSet getSection(String key) {
        checkNotClosed();
        // The section is a new wrapper with its own handle, closed separately from this set.
        return new ParameterSet(NativeFunctions.getSection(nativeRef, key));
    }

    public final String getString(String key) {
        checkNotClosed();
        return NativeFunctions.getString(nativeRef, key);
    }

    public final String getString(String key, String defaultValue) {
        checkNotClosed();
        // The overloads that take a default call separate native functions; the one-argument forms
        // pass no fallback.
        return NativeFunctions.getString2(nativeRef, key, defaultValue);
    }

    public final void setString(String key, String value) {
        checkNotClosed();
        NativeFunctions.setString(nativeRef, key, value);
    }

    public final Boolean getBoolean(String key) {
        checkNotClosed();
        return NativeFunctions.getBoolean(nativeRef, key);
    }

    public final Boolean getBoolean(String key, boolean defaultValue) {
        checkNotClosed();
        return NativeFunctions.getBoolean2(nativeRef, key, defaultValue);
    }

    public final void setBoolean(String key, Boolean value) {
        checkNotClosed();
        NativeFunctions.setBoolean(nativeRef, key, value);
    }

    public final Number getNumber(String key) {
        checkNotClosed();
        return NativeFunctions.getNumber(nativeRef, key);
    }

    public final Number getNumber(String key, Number defaultValue) {
        checkNotClosed();
        // A null defaultValue throws NullPointerException here, before the native call. Long
        // values above 2^53 lose precision when converted to double.
        return NativeFunctions.getNumber2(nativeRef, key, defaultValue.doubleValue());
    }

    public final void setNumber(String key, Number value) {
        checkNotClosed();
        // Any Number subtype is sent as a double; for example, an Integer 3 becomes 3.0.
        NativeFunctions.setNumber(nativeRef, key, value.doubleValue());
    }

    public final String[] getStringArray(String key) {
        checkNotClosed();
        return NativeFunctions.getStringArray(nativeRef, key);
    }

    public final String[] getStringArray(String key, String[] defaultValues) {
        checkNotClosed();
        return NativeFunctions.getStringArray2(nativeRef, key, defaultValues);
    }

    public final void setStringArray(String key, String[] values) {
        checkNotClosed();
        NativeFunctions.setStringArray(nativeRef, key, values);
    }

    public final void inject(String json) {
        checkNotClosed();
        NativeFunctions.injectJson(nativeRef, json);
    }
}
