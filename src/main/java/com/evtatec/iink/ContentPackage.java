package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.IOException;

/**
 * A content package: a file of parts, opened or created by Engine.
 */
public class ContentPackage implements IAutoCloseable {

    private final Engine engine;

    /**
     * Reference to the native package object, 0 when closed.
     */
    long nativeRef;

    ContentPackage(Engine engine, long nativeRef) {
        this.engine = engine;
        this.nativeRef = nativeRef;
    }

    @Override
    public final void close() {
        if (nativeRef != 0) {
            NativeFunctions.destroyPackage(nativeRef);
            nativeRef = 0;
        }
    }

    public final boolean isClosed() {
        return nativeRef == 0;
    }

    private void checkNotClosed() {
        if (nativeRef == 0) {
            throw new IllegalStateException(getClass().getName() + " closed");
        }
    }

    public final ContentPart createPart(String partType) {
        checkNotClosed();
        return new ContentPart(this, NativeFunctions.packageCreatePart(nativeRef, partType));
    }

    /**
     * Throws IllegalArgumentException when the part is not in this package.
     */
    public final void removePart(ContentPart part) {
        checkNotClosed();
        NativeFunctions.packageRemovePart(nativeRef, part.nativeRef);
    }

    public final int getPartCount() {
        checkNotClosed();
        return NativeFunctions.packageGetPartCount(nativeRef);
    }

    public final ContentPart getPart(int index) {
        checkNotClosed();
        return new ContentPart(this, NativeFunctions.packageGetPart(nativeRef, index));
    }

    /**
     * Writes the package's current state, so that opening it again reads it back.
     */
    public final void saveToTemp() throws IOException {
        checkNotClosed();
        NativeFunctions.packageSaveToTemp(nativeRef);
    }
}
