package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

/**
 * A part of a content package. getPackage still answers after close, and close still works after
 * the package was closed.
 */
public class ContentPart implements IAutoCloseable {

    private final ContentPackage contentPackage;

    /**
     * Reference to the native part object, 0 when closed.
     */
    long nativeRef;

    ContentPart(ContentPackage contentPackage, long nativeRef) {
        this.contentPackage = contentPackage;
        this.nativeRef = nativeRef;
    }

    @Override
    public final void close() {
        if (nativeRef != 0) {
            NativeFunctions.destroyPart(nativeRef);
            nativeRef = 0;
        }
    }

    public final boolean isClosed() {
        return nativeRef == 0;
    }

    final void checkNotClosed() {
        if (nativeRef == 0) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    public final String getId() {
        checkNotClosed();
        return NativeFunctions.partGetId(nativeRef);
    }

    public final ContentPackage getPackage() {
        return contentPackage;
    }
}
