package com.evtatec.iink;

/**
 * Editor operations outside Editor's public API: the editor's drag-and-drop session.
 */
public class EditorPriv {

    private EditorPriv() {
    }

    /**
     * Starts a new session on the editor; null when none can be made.
     */
    public static DragAndDropSession createDragAndDropSession(Editor editor) {
        long nativeSession = NativeFunctions.createDragAndDropSession(editor.nativeRef);
        return nativeSession == 0 ? null : new DragAndDropSession(nativeSession);
    }

    /**
     * The editor's current session, or null.
     */
    public static DragAndDropSession getDragAndDropSession(Editor editor) {
        long nativeSession = NativeFunctions.getDragAndDropSession(editor.nativeRef);
        return nativeSession == 0 ? null : new DragAndDropSession(nativeSession);
    }
}
