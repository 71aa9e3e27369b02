package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.util.IAutoCloseable;

/**
 * A drag of content over an editor (one session per editor, see EditorPriv). Coordinates are in
 * editor view pixels; the dropped content arrives through the editor's import.
 */
public class DragAndDropSession implements IAutoCloseable {

    /**
     * Reference to the native session object, 0 when closed.
     */
    long nativeRef;

    DragAndDropSession(long nativeRef) {
        this.nativeRef = nativeRef;
    }

    @Override
    public final void close() {
        if (nativeRef != 0) {
            NativeFunctions.destroyDragAndDropSession(nativeRef);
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

    public final void setDragItemSize(Rectangle size) {
        checkNotClosed();
        NativeFunctions.dndSetDragItemSize(nativeRef, size.x, size.y, size.width, size.height);
    }

    public final void start(float x, float y) {
        checkNotClosed();
        NativeFunctions.dndStart(nativeRef, x, y);
    }

    /**
     * (x, y) is the top-left corner of the dragged item.
     */
    public final void update(float x, float y) {
        checkNotClosed();
        NativeFunctions.dndUpdate(nativeRef, x, y);
    }

    public final boolean canDrop(float x, float y) {
        checkNotClosed();
        return NativeFunctions.dndCanDrop(nativeRef, x, y);
    }

    public final void drop(float x, float y) {
        checkNotClosed();
        NativeFunctions.dndDrop(nativeRef, x, y);
    }

    public final void cancel() {
        checkNotClosed();
        NativeFunctions.dndCancel(nativeRef);
    }
}
