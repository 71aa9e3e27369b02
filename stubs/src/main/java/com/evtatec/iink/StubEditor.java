/*
 * Stand-in for the native ink engine (its library is not available): the state of one editor.
 */
package com.evtatec.iink;

import java.util.ArrayList;
import java.util.List;

final class StubEditor {

    final StubEngine engine;
    final StubRenderer renderer;
    /** The Java editor, for its contentChanged/partChanged callbacks. */
    final Editor editor;
    /** Reads through to the engine's configuration. */
    final StubParams configuration;
    /** Finished ink strokes, unrecognized: each x0, y0, x1, y1, ... in millimetres. */
    final List<float[]> strokes = new ArrayList<>();
    /** The stroke being written (capture), in millimetres; null when none. */
    float[] captureStroke;
    /** Typed math: the roots of the expressions (StubMath), laid out in millimetres. */
    final List<StubMathNode> expressions = new ArrayList<>();
    /** Theme CSS (setTheme), pen style CSS declarations and pen style classes. */
    String theme = "";
    String penStyle = "";
    String penStyleClasses = "";

    StubEditor(StubEngine engine, StubRenderer renderer, Editor editor) {
        this.engine = engine;
        this.renderer = renderer;
        this.editor = editor;
        this.configuration = new StubParams(engine.configuration);
    }
}
