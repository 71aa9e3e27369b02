/*
 * Stand-in for the native ink engine (its library is not available): an editor's drag-and-drop
 * session. Coordinates are view pixels; the dropped content arrives through the editor's import.
 */
package com.evtatec.iink;

final class StubDragAndDrop {

    final StubEditor editor;
    long handle;
    /** The dragged item's box relative to its top-left corner (x, y, width, height). */
    float[] item = new float[4];
    boolean ended;

    StubDragAndDrop(StubEditor editor) {
        this.editor = editor;
    }

    /** The session of editor, or null. */
    static StubDragAndDrop of(StubEditor editor) {
        for (Object o : NativeFunctions.HANDLES.values()) {
            if (o instanceof StubDragAndDrop && ((StubDragAndDrop) o).editor == editor) {
                return (StubDragAndDrop) o;
            }
        }
        return null;
    }

    void start(float x, float y) {
        checkNotEnded();
    }

    void update(float x, float y) {
        checkNotEnded();
    }

    /** Inside the view and the item, centred on (x, y) as the drop puts it, over no expression. */
    boolean canDrop(float x, float y) {
        StubRenderer r = editor.renderer;
        if (ended || x < 0 || y < 0 || r.viewWidth > 0 && x > r.viewWidth || r.viewHeight > 0 && y > r.viewHeight) {
            return false;
        }
        float[] p = {x - item[2] / 2, y - item[3] / 2};
        float[] a = r.viewToModel(p[0] + item[0], p[1] + item[1]);
        float[] b = r.viewToModel(p[0] + item[0] + item[2], p[1] + item[1] + item[3]);
        for (StubMathNode n : editor.expressions) {
            if (a[0] < n.x + n.width && n.x < b[0] && a[1] < n.y + n.height && n.y < b[1]) {
                return false;
            }
        }
        return true;
    }

    /** Ends the session; a cancel of an ended session does nothing. */
    void end(boolean drop) {
        if (drop) {
            checkNotEnded();
        }
        ended = true;
    }

    private void checkNotEnded() {
        if (ended) {
            throw new IllegalStateException("drag and drop session already dropped or cancelled");
        }
    }
}
