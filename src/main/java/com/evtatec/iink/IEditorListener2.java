package com.evtatec.iink;

/**
 * An editor listener that also receives selection and active block changes.
 */
public interface IEditorListener2 extends IEditorListener {
    void selectionChanged(Editor editor, String[] blockIds);

    void activeBlockChanged(Editor editor, String blockId);
}
